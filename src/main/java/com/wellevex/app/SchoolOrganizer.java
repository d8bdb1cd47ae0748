/*
 * Turns a flat list of school exam items into a menu tree of Node objects, judging each item only
 * by the lowercased last path segment of its driveLink. build first drops every item into exactly
 * one bucket (board plus class 10/12, a special exam, a class band from a "school-classN[-M]"
 * name, or the catch-all), then walks fixed subject tables per class and copies band items into
 * subject nodes by keyword match. RBSE and CBSE each get twelve class nodes, UP gets only
 * board-paper nodes, and special exams come last. Nothing is cached, so every call builds fresh
 * lists and nodes.
 */
package com.wellevex.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * स्कूल खंड की मेन्यू जिद्द —
 *   School → बोर्ड → कक्षा → स्ट्रीम/विषय → मेटीरियल
 *
 * अलग-अलग कक्षाओं के विषय अलग-अलग लिफाफे हैं (1-2 ➜ 3-5 ➜ 6-8 ➜ 9-10
 * ➜ 11-12 विज्ञान/वाणिज्य/कला)। कैटलॉग फ़ाइल-नाम से सब ऑटो-सॉर्ट होता है।
 */
public final class SchoolOrganizer {

    /**
     * A menu entry whose emoji and title are fixed at creation, while children and pdfs are filled
     * in by build after construction.
     */
    public static final class Node {
        public final String emoji, title;
        public final List<Node> children = new ArrayList<>();
        public final List<CatalogStore.ExamItem> pdfs = new ArrayList<>();

        Node(String e, String t) { emoji = e; title = t; }

        /**
         * Counts PDFs over the whole subtree, so a class node with no direct PDFs whose subjects
         * hold 1 and 0 items shows "1 PDF", and an empty one shows "0 PDFs"; an item placed under
         * several subjects is counted once per placement.
         */
        public String subtitle() {
            int n = countPdfs();
            return n + (n == 1 ? " PDF" : " PDFs");
        }
        private int countPdfs() {
            int t = pdfs.size();
            for (Node c : children) t += c.countPdfs();
            return t;
        }
    }

    /** एक विषय — दिखाने वाला नाम/आइकन + file-name keywords */
    private static final class Subj {
        /**
         * keys are compared against file-name tokens by matches, exactly or, for keys longer than
         * two characters, as a token prefix.
         */
        final String name, emoji; final String[] keys;
        Subj(String n, String e, String... k) { name = n; emoji = e; keys = k; }
    }

    // ---------- विषय-लिफाफे (कक्षा-ग्रुप वार) ----------
    private static List<Subj> primarySubjects() { // 1-5
        List<Subj> s = new ArrayList<>();
        s.add(new Subj("हिंदी", "📝", "hindi"));
        s.add(new Subj("English", "🔤", "english"));
        s.add(new Subj("गणित", "🔢", "maths"));
        s.add(new Subj("EVS", "🌱", "evs"));
        s.add(new Subj("कंप्यूटर", "💻", "computer", "ict"));
        s.add(new Subj("कला / गतिविधि", "🎨", "art"));
        s.add(new Subj("शारीरिक शिक्षा", "🏃", "physical", "sport"));
        return s;
    }
    private static List<Subj> middleSubjects() { // 6-8
        List<Subj> s = new ArrayList<>();
        s.add(new Subj("हिंदी", "📝", "hindi"));
        s.add(new Subj("English", "🔤", "english"));
        s.add(new Subj("गणित", "🔢", "maths"));
        s.add(new Subj("विज्ञान", "🔬", "science", "evssci"));
        s.add(new Subj("सामाजिक विज्ञान", "🌍", "sst"));
        // "lang" and "third" are longer than two characters, so they also match tokens that merely
        // start with them, such as "language".
        s.add(new Subj("संस्कृत / तृतीय भाषा", "🕉️", "sanskrit", "third", "lang"));
        // "ai" is only two characters long, so it matches only a token that is exactly "ai", while
        // "ict" and "computer" also match as prefixes.
        s.add(new Subj("कंप्यूटर / AI", "💻", "computer", "ai", "ict"));
        s.add(new Subj("कला", "🎨", "art"));
        s.add(new Subj("शारीरिक एवं स्वास्थ्य शिक्षा", "🏃", "physical", "sport"));
        s.add(new Subj("कार्य / गतिविधि", "🛠️", "work"));
        return s;
    }
    private static List<Subj> class9Subjects() {
        List<Subj> s = new ArrayList<>();
        s.add(new Subj("हिंदी", "📝", "hindi"));
        s.add(new Subj("English", "🔤", "english"));
        s.add(new Subj("गणित", "🔢", "maths"));
        s.add(new Subj("विज्ञान", "🔬", "science", "evssci"));
        s.add(new Subj("सामाजिक विज्ञान", "🌍", "sst"));
        s.add(new Subj("तृतीय भाषा", "🗣️", "third", "lang", "sanskrit"));
        s.add(new Subj("व्यावसायिक शिक्षा", "🛠️", "vocation", "skill"));
        s.add(new Subj("फाउंडेशन ऑफ IT", "💻", "computer", "cs"));
        s.add(new Subj("शारीरिक एवं स्वास्थ्य शिक्षा", "🏃", "physical", "sport"));
        s.add(new Subj("कला शिक्षा", "🎨", "art"));
        s.add(new Subj("उत्पादक कार्य एवं समाज सेवा", "🤝", "productive", "service"));
        s.add(new Subj("राजस्थान इतिहास, संस्कृति एवं परंपरा", "🏰", "rajhist", "rajasthan"));
        return s;
    }
    private static List<Subj> class10Subjects() {
        List<Subj> s = new ArrayList<>();
        s.add(new Subj("हिंदी", "📝", "hindi"));
        s.add(new Subj("English", "🔤", "english"));
        s.add(new Subj("गणित", "🔢", "maths"));
        s.add(new Subj("विज्ञान", "🔬", "science", "evssci"));
        s.add(new Subj("सामाजिक विज्ञान", "🌍", "sst"));
        s.add(new Subj("तृतीय भाषा", "🗣️", "third", "lang", "sanskrit"));
        s.add(new Subj("व्यावसायिक / कौशल", "🛠️", "vocation", "skill"));
        s.add(new Subj("IT / कंप्यूटर", "💻", "computer", "cs"));
        s.add(new Subj("शारीरिक एवं स्वास्थ्य शिक्षा", "🏃", "physical", "sport"));
        s.add(new Subj("कला शिक्षा", "🎨", "art"));
        return s;
    }

    // 11-12 स्ट्रीम → विषय
    private static Map<String, List<Subj>> streams() {
        // LinkedHashMap keeps insertion order, so the stream menu always lists Science, Commerce,
        // then Arts.
        Map<String, List<Subj>> st = new LinkedHashMap<>();
        List<Subj> sci = new ArrayList<>();
        sci.add(new Subj("हिंदी / English", "📝", "hindi", "english"));
        sci.add(new Subj("भौतिक विज्ञान", "⚛️", "physics"));
        sci.add(new Subj("रसायन विज्ञान", "⚗️", "chemistry"));
        sci.add(new Subj("गणित", "🔢", "maths"));
        sci.add(new Subj("जीव विज्ञान", "🧬", "biology"));
        sci.add(new Subj("कंप्यूटर साइंस", "💻", "computer", "cs", "ict"));
        sci.add(new Subj("शारीरिक शिक्षा", "🏃", "physical", "sport"));
        sci.add(new Subj("कौशल / व्यावसायिक", "🛠️", "skill", "vocation"));
        st.put("\uD83D\uDD2C Science", sci);

        List<Subj> com = new ArrayList<>();
        com.add(new Subj("हिंदी / English", "📝", "hindi", "english"));
        com.add(new Subj("लेखाशास्त्र", "📒", "account"));
        com.add(new Subj("व्यवसाय अध्ययन", "💼", "business"));
        // "econom" is a stem, so by prefix it matches tokens like "economics".
        com.add(new Subj("अर्थशास्त्र", "📈", "econom"));
        com.add(new Subj("गणित", "🔢", "maths"));
        com.add(new Subj("शारीरिक शिक्षा", "🏃", "physical", "sport"));
        com.add(new Subj("कौशल / व्यावसायिक", "🛠️", "skill", "vocation"));
        st.put("\uD83D\uDCB0 Commerce", com);

        List<Subj> arts = new ArrayList<>();
        arts.add(new Subj("हिंदी / English", "📝", "hindi", "english"));
        arts.add(new Subj("इतिहास", "🏰", "history"));
        arts.add(new Subj("राजनीति विज्ञान", "🏛️", "political"));
        arts.add(new Subj("भूगोल", "🗺️", "geograph"));
        arts.add(new Subj("अर्थशास्त्र", "📈", "econom"));
        arts.add(new Subj("समाजशास्त्र", "👥", "socio"));
        arts.add(new Subj("मनोविज्ञान", "🧠", "psycho"));
        arts.add(new Subj("शारीरिक शिक्षा", "🏃", "physical", "sport"));
        arts.add(new Subj("कौशल / व्यावसायिक", "🛠️", "skill", "vocation"));
        st.put("\uD83C\uDFA8 Arts", arts);
        return st;
    }
    /**
     * Returns null from class 11 upward; build calls this only for classes 1 to 10, so its loops
     * never iterate over null.
     */
    private static List<Subj> subjectsForClass(int c) {
        if (c <= 5) return primarySubjects();
        if (c <= 8) return middleSubjects();
        if (c == 9) return class9Subjects();
        if (c == 10) return class10Subjects();
        return null; // 11-12 → स्ट्रीम मेन्यू
    }

    /** कक्षा → जिन मटीरियल बैंड्स का कंटेंट दिखाना है */
    private static String[] bandsForClass(int c) {
        // A class may read several buckets: class 1 reads "1-2" and the shared "1-5", and class 10
        // also reads "mock:10", so mock items can show up in subject nodes as well as in the mock
        // node.
        switch (c) {
            case 1: case 2: return new String[]{"1-2", "1-5"};
            case 3: case 4: case 5: return new String[]{"3-5", "1-5"};
            case 6: case 7: case 8: return new String[]{"6-8"};
            case 9: return new String[]{"9-10"};
            case 10: return new String[]{"9-10", "mock:10"};
            case 11: return new String[]{"11", "11-12"};
            case 12: return new String[]{"12", "11-12", "mock:12"};
            default: return new String[0];
        }
    }

    /**
     * Example: "school-class9-10-maths" gives groups "9" and "10" and band "9-10";
     * "school-class11-physics" has no second number, so the band is "11".
     */
    private static final Pattern CLASS_PAT = Pattern.compile("school-class(\\d+)(?:-(\\d+))?");

    /** मुख्य: सब स्कूल एग्ज़ाम-आइटम से मेन्यू ट्री — हर बोर्ड का अपना पूरा तार */
    public static List<Node> build(List<CatalogStore.ExamItem> exams) {
        // bucket — फ़ाइल-नाम से board-band / class-band / mock वाइज़
        Map<String, List<CatalogStore.ExamItem>> boardBand = new LinkedHashMap<>();
        Map<String, List<CatalogStore.ExamItem>> classBand = new LinkedHashMap<>();
        // Keyed by the special name ("Navodaya", "NTSE", "Olympiad", "PYQ") or "अन्य"; each value
        // node collects its items directly.
        Map<String, Node> simple = new LinkedHashMap<>(); // PYQ / Navodaya / NTSE / Olympiad / अन्य

        // Order matters: a board name with class 10 or 12 beats a special exam, which beats a class
        // pattern, so a name with "cbse", "class10" and "olympiad" lands under the board only. Each
        // item goes to exactly one bucket.
        for (CatalogStore.ExamItem e : exams) {
            String fn = fileName(e);
            String board = boardOf(fn);
            String bc = boardClass(fn);
            // Only class 10 and 12 board items go here; a board name with another class, for
            // example "rbse-class9", falls through to the special, class-pattern and catch-all
            // rules.
            if (board != null && ("10".equals(bc) || "12".equals(bc))) {
                // बोर्ड + कक्षा (10/12) की कुंजी; बाकी नीचे के नियमों से छँटते हैं
                String k = board + ":" + bc;
                putList(boardBand, k, e);
                continue;
            }
            String special = specialOf(fn);
            if (special != null) {
                nodeFor(simple, special, "\uD83C\uDFAF", special).pdfs.add(e);
                continue;
            }
            Matcher m = CLASS_PAT.matcher(fn);
            if (m.find()) {
                // The mock override keeps only the first number, so "school-class10-mock-maths"
                // lands in "mock:10", not "10".
                String band = m.group(1) + (m.group(2) != null ? "-" + m.group(2) : "");
                if (fn.contains("-mock-")) band = "mock:" + m.group(1);
                putList(classBand, band, e);
                continue;
            }
            // Anything matching no rule, including an item with a null driveLink, ends up in the
            // "अन्य" node.
            nodeFor(simple, "अन्य", "\uD83D\uDCE6", "अन्य").pdfs.add(e);
        }

        List<Node> roots = new ArrayList<>();

        // ── बोर्ड 1: RBSE — 1 से 12 तक पूरा तार (कक्षा → विषय → मॉक + बोर्ड परीक्षा) ──
        Node rbse = new Node("\uD83C\uDFEB", "RBSE बोर्ड");
        // The RBSE root is always added, with all twelve classes and their subject nodes even when
        // those hold no items.
        for (int g = 1; g <= 12; g++) {
            Node cls = new Node("\uD83C\uDF92", "कक्षा " + g);
            if (g <= 10) {
                for (Subj s : subjectsForClass(g)) {
                    Node subj = new Node(s.emoji, s.name);
                    // The band list is rebuilt for every subject, and each subject scans all of
                    // it, so one item whose tokens hit keys of two subjects is listed under both.
                    for (CatalogStore.ExamItem e : bandExams(classBand, bandsForClass(g)))
                        if (matches(e, s.keys)) subj.pdfs.add(e);
                    cls.children.add(subj);
                }
                // Mock and board-exam nodes are appended after the subjects, and each is added
                // only when its bucket is non-empty.
                if (g == 10) {
                    addMockNode(cls, classBand, "mock:10");
                    addBoardExamNode(cls, boardBand, "RBSE बोर्ड", "10");
                }
            } else {
                for (Map.Entry<String, List<Subj>> st : streams().entrySet()) {
                    // Empty emoji because the stream name used as title already begins with its
                    // own emoji.
                    Node sNode = new Node("", st.getKey());
                    for (Subj s : st.getValue()) {
                        Node subj = new Node(s.emoji, s.name);
                        for (CatalogStore.ExamItem e : bandExams(classBand, bandsForClass(g)))
                            if (matches(e, s.keys)) subj.pdfs.add(e);
                        sNode.children.add(subj);
                    }
                    cls.children.add(sNode);
                }
                if (g == 12) {
                    addMockNode(cls, classBand, "mock:12");
                    addBoardExamNode(cls, boardBand, "RBSE बोर्ड", "12");
                }
            }
            rbse.children.add(cls);
        }
        roots.add(rbse);

        // ── बोर्ड 2: CBSE — 1 से 12 (वही तार) ──
        Node cbse = new Node("\uD83C\uDFEB", "CBSE बोर्ड");
        // The same class-band items feed CBSE as RBSE, so non-board class material appears under
        // both boards; only the board-paper bucket differs.
        for (int g = 1; g <= 12; g++) {
            Node cls = new Node("\uD83C\uDF92", "कक्षा " + g);
            if (g <= 10) {
                for (Subj s : subjectsForClass(g)) {
                    Node subj = new Node(s.emoji, s.name);
                    for (CatalogStore.ExamItem e : bandExams(classBand, bandsForClass(g)))
                        if (matches(e, s.keys)) subj.pdfs.add(e);
                    cls.children.add(subj);
                }
                if (g == 10) {
                    addMockNode(cls, classBand, "mock:10");
                    // Unlike RBSE, the board papers get a titled node "कक्षा 10 (बोर्ड परीक्षा)"
                    // via addBoardClassNode.
                    addBoardClassNode(cls, boardBand, "CBSE बोर्ड", "10", "कक्षा 10 (बोर्ड परीक्षा)");
                }
            } else {
                for (Map.Entry<String, List<Subj>> st : streams().entrySet()) {
                    Node sNode = new Node("", st.getKey());
                    for (Subj s : st.getValue()) {
                        Node subj = new Node(s.emoji, s.name);
                        for (CatalogStore.ExamItem e : bandExams(classBand, bandsForClass(g)))
                            if (matches(e, s.keys)) subj.pdfs.add(e);
                        sNode.children.add(subj);
                    }
                    cls.children.add(sNode);
                }
                if (g == 12) {
                    addMockNode(cls, classBand, "mock:12");
                    addBoardClassNode(cls, boardBand, "CBSE बोर्ड", "12", "कक्षा 12 (बोर्ड परीक्षा)");
                }
            }
            cbse.children.add(cls);
        }
        if (!cbse.children.isEmpty()) roots.add(cbse);

        // ── बोर्ड 3: UP — कक्षा 10 और 12 के पेपर ──
        Node up = new Node("\uD83C\uDFEB", "UP बोर्ड");
        // UP has no class tree; each grade node exists only if "UP बोर्ड:10" or "UP बोर्ड:12"
        // holds items, and the root only if at least one does.
        addBoardClassNode(up, boardBand, "UP बोर्ड", "10", "कक्षा 10");
        addBoardClassNode(up, boardBand, "UP बोर्ड", "12", "कक्षा 12");
        if (!up.children.isEmpty()) roots.add(up);

        // ── विशेष मटीरियल ──
        if (!simple.isEmpty()) {
            Node misc = new Node("\uD83C\uDFAF", "विशेष परीक्षा");
            // Listed special exams come first in this fixed order, then any remaining nodes in
            // first-seen order.
            String[] order = {"Navodaya", "NTSE", "Olympiad", "PYQ", "अन्य"};
            for (String o : order) { Node n = simple.get(o); if (n != null) misc.children.add(n); }
            for (Node n : simple.values()) if (!misc.children.contains(n)) misc.children.add(n);
            roots.add(misc);
        }
        return roots;
    }

    // ---------- हेल्पर ----------
    private static void putList(Map<String, List<CatalogStore.ExamItem>> m, String k, CatalogStore.ExamItem e) {
        // Creates the list on first use of a key, so every stored list has at least one item.
        List<CatalogStore.ExamItem> l = m.get(k); if (l == null) { l = new ArrayList<>(); m.put(k, l); } l.add(e);
    }
    private static List<CatalogStore.ExamItem> bandExams(Map<String, List<CatalogStore.ExamItem>> m, String[] bands) {
        List<CatalogStore.ExamItem> r = new ArrayList<>();
        // Concatenates buckets in the order given; a missing band is skipped, and since each item
        // sits in one bucket the result has no repeats from bucketing.
        for (String b : bands) { List<CatalogStore.ExamItem> l = m.get(b); if (l != null) r.addAll(l); }
        return r;
    }
    /** RBSE जैसा सिंगल-बोर्ड ढाँचा — सीधे "कक्षा X" नोड पर बोर्ड परीक्षा */
    private static void addBoardExamNode(Node cls, Map<String, List<CatalogStore.ExamItem>> bb, String board, String grade) {
        List<CatalogStore.ExamItem> l = bb.get(board + ":" + grade);
        // Returns without adding a node, so a class never shows an empty "बोर्ड परीक्षा" entry.
        if (l == null || l.isEmpty()) return;
        Node n = new Node("\uD83D\uDCDD", "बोर्ड परीक्षा");
        n.pdfs.addAll(l); cls.children.add(n);
    }
    private static void addMockNode(Node cls, Map<String, List<CatalogStore.ExamItem>> cb, String key) {
        List<CatalogStore.ExamItem> l = cb.get(key);
        if (l == null || l.isEmpty()) return;
        Node mock = new Node("\uD83D\uDCDD", "मॉक टेस्ट");
        mock.pdfs.addAll(l); cls.children.add(mock);
    }
    /** दिए गए शीर्षक वाले नोड में बोर्ड परीक्षा पेपर */
    private static void addBoardClassNode(Node cls, Map<String, List<CatalogStore.ExamItem>> boardBand,
                                          String board, String grade, String title) {
        List<CatalogStore.ExamItem> l = boardBand.get(board + ":" + grade);
        if (l == null || l.isEmpty()) return;
        Node n = new Node("\uD83D\uDCDD", title);
        n.pdfs.addAll(l); cls.children.add(n);
    }
    private static boolean matches(CatalogStore.ExamItem e, String[] keys) {
        // Tokens split on '-', '_' and '.', e.g. "school-class6-science-ch1" gives school, class6,
        // science, ch1, and key "science" hits exactly; "art" would also hit any token starting
        // with "art".
        String[] toks = fileName(e).split("[-_.]");
        for (String k : keys)
            for (String t : toks) {
                if (t.equals(k)) return true;
                if (k.length() > 2 && t.startsWith(k)) return true;
            }
        return false;
    }
    private static String fileName(CatalogStore.ExamItem e) {
        // A null driveLink becomes an empty name, which matches no board, special or class rule.
        String s = e.driveLink != null ? e.driveLink : "";
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        // Locale.US keeps lowercasing independent of the device locale, where Turkish rules would
        // change how 'I' lowers.
        s = s.toLowerCase(Locale.US);
        // Runs after lowercasing, so ".PDF" is stripped too.
        if (s.endsWith(".pdf")) s = s.substring(0, s.length() - 4);
        return s;
    }
    private static String boardOf(String fn) {
        // Substring checks in this order, so a name containing both "cbse" and "rbse" counts as
        // CBSE.
        if (fn.contains("cbse")) return "CBSE बोर्ड";
        if (fn.contains("rbse")) return "RBSE बोर्ड";
        if (fn.contains("upboard")) return "UP बोर्ड";
        return null;
    }
    private static String boardClass(String fn) {
        // Takes the first "class" followed by digits anywhere in the name, e.g.
        // "rbse-class12-hindi" gives "12".
        Matcher m = Pattern.compile("class(\\d+)").matcher(fn); return m.find() ? m.group(1) : null;
    }
    private static String specialOf(String fn) {
        if (fn.contains("navodaya")) return "Navodaya";
        if (fn.contains("ntse")) return "NTSE";
        if (fn.contains("olympiad")) return "Olympiad";
        // Only PYQ needs a prefix; the other special names may appear anywhere in the file name.
        if (fn.startsWith("pyq-school")) return "PYQ";
        return null;
    }
    private static Node nodeFor(Map<String, Node> m, String key, String emoji, String title) {
        // Get-or-create, so all items of one special kind share a single node.
        Node n = m.get(key); if (n == null) { n = new Node(emoji, title); m.put(key, n); } return n;
    }

    /**
     * Only static methods exist, so the class is never instantiated.
     */
    private SchoolOrganizer() { }
}
