/*
 * Answers a typed study question offline by trying three sources in turn and returning the first
 * that matches, or null if none does. solve normalizes the query and first tries solveNumeric,
 * whose regexes cover percentage, discount, speed and simple-interest sums and build step-by-step
 * working. If no sum matches, it scores the static topic list KB by keyword hits. Only then does
 * it scan the doctor.json asset by word overlap. KB is filled once by the static initializer and
 * only read after that; each result is an Answer holding a title, a body with ** around key
 * values, and a source label.
 */
package com.wellevex.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DoubtEngine — पूर्णतः ऑफ़लाइन संदेह-निवारण इंजन
 * - यह इंटरनेट/API के बिना काम करता है।
 * - पहले संख्यात्मक/गणितीय समस्याओं को हल करता है।
 * - फिर विषय-ज्ञान-आधार में संबंधित उत्तर खोजता है।
 * - अंत में ऐप की doctor.json फ़ाइल (assets) में खोजता है।
 */
public class DoubtEngine {

    /**
     * Immutable result of every successful path; the body uses \n line breaks and wraps the final
     * value in ** markers.
     */
    public static class Answer {
        public final String title;
        public final String body;
        public final String sourceTag;
        public Answer(String t, String b, String s) {
            this.title = t; this.body = b; this.sourceTag = s;
        }
    }

    /**
     * Filled only by the static block below and read by solve, so topic order decides ties:
     * scoring uses a strict greater-than, so an earlier topic keeps the lead on an equal score.
     */
    private static final List<Topic> KB = new ArrayList<>();

    /**
     * Every call here passes a non-null points array, while example and trick may be null;
     * formatTopic skips the null ones.
     */
    private static void kb(String t, String[] k, String d, String[] p, String e, String tr) {
        KB.add(new Topic(t, k, d, p, e, tr));
    }

    static {
        kb("📊 प्रतिशत (Percentage)", new String[]{"प्रतिशत", "percent", "percentage"},
                "प्रतिशत का अर्थ है \"प्रति सौ\" — किसी संख्या को 100 के भाग के रूप में लिखना।",
                new String[]{"x का y% = (x × y) ÷ 100", "भिन्न → प्रतिशत: × 100", "1/2 = 50%, 1/4 = 25%, 1/5 = 20%"},
                "200 का 15% = 200 × 15 ÷ 100 = **30**",
                "💡 ट्रिक: 10% निकालो (एक अंक हटाओ), फिर उसी से 5%, 15%, 20% बनाओ।");
        kb("⚖️ अनुच्छेद 21 — जीवन का अधिकार", new String[]{"अनुच्छेद 21", "article 21", "जीवन का अधिकार"},
                "अनुच्छेद 21: किसी व्यक्ति को विधि द्वारा स्थापित प्रक्रिया के अनुसार ही उसके प्राण या दैहिक स्वतंत्रता से वंचित किया जाएगा, अन्यथा नहीं।",
                new String[]{"मौलिक अधिकार (भाग 3) का हिस्सा", "नागरिक और विदेशी दोनों को प्राप्त", "मेनका गांधी केस (1978) से दायरा बढ़ा", "21A: 6-14 वर्ष के बच्चों को निःशुल्क शिक्षा"},
                null, "💡 याद रखें: 21 = जीवन, 21A = शिक्षा।");
        kb("⚡ चाल, दूरी और समय", new String[]{"चाल", "दूरी", "speed", "distance"},
                "चाल = दूरी ÷ समय; दूरी = चाल × समय; समय = दूरी ÷ चाल।",
                new String[]{"km/h → m/s: × 5/18", "m/s → km/h: × 18/5", "औसत चाल (समान दूरी) = 2xy ÷ (x + y)"},
                "120 km, 2 घंटे में → चाल = 120 ÷ 2 = **60 km/h**", null);
        kb("📜 1857 की क्रांति", new String[]{"1857", "क्रांति", "सिपाही विद्रोह"},
                "1857 की क्रांति 10 मई 1857 को मेरठ से शुरू हुई — इसे भारत का प्रथम स्वतंत्रता संग्राम कहा जाता है।",
                new String[]{"तात्कालिक कारण: चर्बी वाले कारतूस", "मंगल पांडे — बैरकपुर (29 मार्च 1857)", "दिल्ली: बहादुर शाह ज़फ़र; झांसी: रानी लक्ष्मीबाई", "उस समय गवर्नर जनरल: लॉर्ड कैनिंग"},
                null, "💡 याद रखें: 10 मई 1857, मेरठ।");
        kb("🏦 साधारण ब्याज (Simple Interest)", new String[]{"साधारण ब्याज", "ब्याज", "simple interest"},
                "साधारण ब्याज = (मूलधन × दर × समय) ÷ 100; मिश्रधन = मूलधन + ब्याज।",
                new String[]{"P = मूलधन, R = वार्षिक दर %, T = वर्ष", "ब्याज हर साल मूलधन पर ही लगता है"},
                "5000 पर 10% से 2 साल का ब्याज = 5000 × 10 × 2 ÷ 100 = **₹1000**", null);
        kb("💰 लाभ और हानि", new String[]{"लाभ", "हानि", "profit", "loss"},
                "लाभ = विक्रय मूल्य − क्रय मूल्य; हानि = क्रय मूल्य − विक्रय मूल्य।",
                new String[]{"लाभ% = लाभ ÷ क्रय मूल्य × 100", "हानि% = हानि ÷ क्रय मूल्य × 100", "विक्रय मूल्य = क्रय मूल्य × (100 + लाभ%) ÷ 100"},
                "क्रय 400, विक्रय 500 → लाभ 100, लाभ% = **25%**",
                "💡 प्रतिशत हमेशा क्रय मूल्य पर निकलता है।");
        kb("👑 मुगल साम्राज्य", new String[]{"मुगल", "mughal", "बाबर", "अकबर"},
                "मुगल साम्राज्य की स्थापना बाबर ने पानीपत के प्रथम युद्ध (1526) में इब्राहीम लोदी को हराकर की।",
                new String[]{"क्रम: बाबर → हुमायूँ → अकबर → जहाँगीर → शाहजहाँ → औरंगज़ेब", "अकबर: दीन-ए-इलाही, मनसबदारी", "शाहजहाँ: ताजमहल"},
                null, "💡 ट्रिक: \"बाहु अजश औ\" — बाबर, हुमायूँ, अकबर, जहाँगीर, शाहजहाँ, औरंगज़ेब।");
        kb("🌿 प्रकाश संश्लेषण", new String[]{"प्रकाश संश्लेषण", "photosynthesis"},
                "हरे पौधे सूर्य के प्रकाश में CO₂ और जल से क्लोरोफिल की मदद से ग्लूकोज़ बनाते हैं और ऑक्सीजन छोड़ते हैं।",
                new String[]{"6CO₂ + 6H₂O → C₆H₁₂O₆ + 6O₂", "क्लोरोप्लास्ट में होता है", "निकलने वाली O₂ जल से आती है"},
                null, null);
    }

    /**
     * Returns null for a null query or one under 2 characters after normalize; ctx is used only by
     * the asset fallback.
     */
    public static Answer solve(Context ctx, String query) {
        if (query == null) return null;
        String q = normalize(query);
        if (q.length() < 2) return null;

        Answer numeric = solveNumeric(q);
        if (numeric != null) return numeric;

        // Keyword scoring: longer keys weigh more
        Topic best = null; int bestScore = 0;
        for (Topic t : KB) {
            int s = 0;
            for (String k : t.keys) {
                String nk = normalize(k);
                if (nk.isEmpty()) continue;
                // String length counts UTF-16 units, including vowel signs, so "हानि" has 4 and
                // "लाभ" has 3: the query "लाभ हानि का फॉर्मूला" scores 1 + 3 = 4. Matching is by
                // substring, so a single short key alone (score 1) never passes the threshold
                // below.
                if (q.contains(nk)) s += nk.length() >= 4 ? 3 : 1;
            }
            if (s > bestScore) { bestScore = s; best = t; }
        }
        // Needs one key of 4+ characters or two short ones; otherwise control falls through to the
        // asset search.
        if (best != null && bestScore >= 2) {
            return new Answer(best.title, formatTopic(best), "📚 ऐप स्टडी मटेरियल");
        }

        return searchAssets(ctx, q);
    }

    /**
     * Four patterns are tried in a fixed order, and the first that matches anywhere in the query
     * wins. Every number may carry a decimal part, which survives because normalize keeps '.' and
     * '%'.
     */
    private static Answer solveNumeric(String q) {
        // Number, then का/ka/of, then a percent: "200 का 15%" gives x = 200, p = 15, prod = 3000,
        // result 30. Because this runs first, "500 का 20% छूट" is answered here as 100, not by the
        // discount branch.
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:का|ka|of)\\s*(\\d+(?:\\.\\d+)?)\\s*%").matcher(q);
        if (m.find()) {
            double x = Double.parseDouble(m.group(1));
            double p = Double.parseDouble(m.group(2));
            double prod = x * p;
            double res = prod / 100.0;
            String body = "चरण \u2460: " + fmt(x) + " × " + fmt(p) + " = " + fmt(prod) + "\n"
                    + "चरण \u2461: " + fmt(prod) + " ÷ 100 = **" + fmt(res) + "**\n\n"
                    + "सूत्र: x का y% = (x × y) ÷ 100\n"
                    + "💡 ट्रिक: \"%\" दिखे तो ÷100, \"का\" दिखे तो × (गुणा)!";
            return new Answer("📊 प्रतिशत — हल सहित", body, "🧮 स्टेप-बाय-स्टेप हल");
        }

        Matcher m2 = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*%[^\\d]{0,10}(\\d+(?:\\.\\d+)?)").matcher(q);
        // Here the percent comes first, as in "15% of 200": p = 15, x = 200, result 30. A query
        // containing "का", "ब्याज" or "interest" gets no answer from this branch.
        if (m2.find() && q.contains("%") && !q.contains("का") && !q.contains("ब्याज") && !q.contains("interest")) {
            double p = Double.parseDouble(m2.group(1));
            double x = Double.parseDouble(m2.group(2));
            double prod = x * p;
            double res = prod / 100.0;
            String body = "चरण \u2460: " + fmt(x) + " × " + fmt(p) + " = " + fmt(prod) + "\n"
                    + "चरण \u2461: ÷ 100 = **" + fmt(res) + "**";
            return new Answer("📊 प्रतिशत — हल सहित", body, "🧮 स्टेप-बाय-स्टेप हल");
        }

        // MRP first, then the discount percent followed by a discount word. The lookbehind stops
        // group 2 from starting right after a digit or point, so group 1 cannot be cut short to
        // hand part of its number to group 2. "500 पर 20% छूट" gives dv = 100 and sp = 400.
        Matcher disc = Pattern.compile("(\\d+(?:\\.\\d+)?)[^\\d%]{0,15}(?<![\\d.])(\\d+(?:\\.\\d+)?)\\s*%\\s*(?:छूट|discount|बट्टा)").matcher(q);
        if (disc.find()) {
            double mrp = Double.parseDouble(disc.group(1));
            double d   = Double.parseDouble(disc.group(2));
            double dv = d * mrp / 100.0;
            double sp = (100.0 - d) * mrp / 100.0;
            String body = "चरण \u2460: छूट = " + fmt(mrp) + " × " + fmt(d) + " ÷ 100 = " + fmt(dv) + "\n"
                    + "चरण \u2461: विक्रय मूल्य = " + fmt(mrp) + " − " + fmt(dv) + " = **₹" + fmt(sp) + "**\n\n"
                    + "सीधा सूत्र: विक्रय मूल्य = MRP × (100 − छूट%) ÷ 100";
            return new Answer("🏷️ छूट — हल सहित", body, "🧮 स्टेप-बाय-स्टेप हल");
        }

        // Distance in km/किमी, then hours: "120 km 2 घंटे" gives 60. A time of 0 makes the result
        // infinite, and fmt prints it through its %.2f path.
        Matcher sp = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:km|किमी)[^\\d]{0,15}(\\d+(?:\\.\\d+)?)\\s*(?:घंटे|घण्टे|घंटा|hour)").matcher(q);
        if (sp.find()) {
            double d = Double.parseDouble(sp.group(1));
            double t = Double.parseDouble(sp.group(2));
            double s = d / t;
            String body = "सूत्र: चाल = दूरी ÷ समय\n"
                    + "चरण \u2460: दूरी = " + fmt(d) + " km, समय = " + fmt(t) + " घंटे\n"
                    + "चरण \u2461: चाल = " + fmt(d) + " ÷ " + fmt(t) + " = **" + fmt(s) + " km/h**";
            return new Answer("⚡ चाल — हल सहित", body, "🧮 स्टेप-बाय-स्टेप हल");
        }

        // Principal, rate percent, then years, but only if the query names ब्याज or interest.
        // "5000 पर 10% से 2 साल का ब्याज" gives num = 100000, I = 1000 and A = 6000. The का there
        // is not followed by a number, so the first branch does not match.
        Matcher si = Pattern.compile("(\\d+(?:\\.\\d+)?)[^\\d%]{0,20}(\\d+(?:\\.\\d+)?)\\s*%[^\\d]{0,20}(\\d+(?:\\.\\d+)?)\\s*(?:साल|वर्ष|year)").matcher(q);
        if (si.find() && (q.contains("ब्याज") || q.contains("interest"))) {
            double P = Double.parseDouble(si.group(1));
            double R = Double.parseDouble(si.group(2));
            double T = Double.parseDouble(si.group(3));
            double num = P * R * T;
            double I = num / 100.0;
            double A = P + I;
            String body = "सूत्र: SI = (P × R × T) ÷ 100\n"
                    + "चरण \u2460: " + fmt(P) + " × " + fmt(R) + " × " + fmt(T) + " = " + fmt(num) + "\n"
                    + "चरण \u2461: ÷ 100 = **₹" + fmt(I) + "**\n"
                    + "मिश्रधन = " + fmt(P) + " + " + fmt(I) + " = ₹" + fmt(A);
            return new Answer("🏦 साधारण ब्याज — हल सहित", body, "🧮 स्टेप-बाय-स्टेप हल");
        }
        return null;
    }

    /**
     * Whole values print without a decimal point through the long cast, so 30.0 prints as "30".
     * Other values get two decimals, so 2.5 prints as "2.50". Locale.US keeps '.' as the separator
     * on every device.
     */
    private static String fmt(double d) {
        if (d == Math.floor(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * Reads the whole asset into memory and parses it as a UTF-8 JSON array of objects. Any
     * exception, such as a missing file, bad JSON or a non-object element, is swallowed and the
     * method returns null.
     */
    private static Answer searchAssets(Context ctx, String q) {
        try {
            InputStream in = ctx.getAssets().open("doctor.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            JSONArray arr = new JSONArray(new String(bos.toByteArray(), "UTF-8"));

            // This split also treats '%' and '.' as separators, unlike normalize, so "2.5" becomes
            // two words here.
            String[] words = q.split("[^a-zA-Z\u0900-\u097f0-9]+");
            List<String> hits = new ArrayList<>();
            // Stops after two hits, so only the first two matching entries in file order are
            // shown.
            for (int i = 0; i < arr.length() && hits.size() < 2; i++) {
                JSONObject o = arr.getJSONObject(i);
                String hay = normalize(o.optString("name","") + " "
                        + o.optString("name_hindi","") + " "
                        + o.optString("desc",""));
                int s = 0;
                for (String w : words) {
                    String nw = normalize(w);
                    // A word of 4+ characters adds 2 and a 3-character word adds 1; shorter words
                    // count nothing. A hit therefore needs one long word or two 3-character words
                    // found in name, name_hindi or desc.
                    if (nw.length() >= 4 && hay.contains(nw)) s += 2;
                    else if (nw.length() >= 3 && hay.contains(nw)) s += 1;
                }
                if (s >= 2) {
                    StringBuilder sb = new StringBuilder();
                    // Uses name_hindi as the heading and falls back to name when it is absent.
                    sb.append("📌 ").append(o.optString("name_hindi", o.optString("name",""))).append("\n");
                    String desc = o.optString("desc","");
                    if (!desc.isEmpty()) {
                        // Long descriptions are cut to their first 220 characters, with "..."
                        // appended.
                        if (desc.length() > 220) desc = desc.substring(0,220) + "...";
                        sb.append(desc).append("\n");
                    }
                    JSONArray tp = o.optJSONArray("topics");
                    if (tp != null && tp.length() > 0) {
                        sb.append("\n📝 मुख्य टॉपिक्स:\n");
                        // Lists at most the first five topics.
                        for (int t=0; t<Math.min(5,tp.length()); t++) {
                            sb.append("• ").append(tp.optString(t)).append("\n");
                        }
                    }
                    // Only a pointer line is added when website is non-empty; the URL itself is
                    // not copied into the answer.
                    if (!o.optString("website","").isEmpty()) {
                        sb.append("\n🌐 आधिकारिक वेबसाइट डॉक्टर सेक्शन में देखें।");
                    }
                    hits.add(sb.toString().trim());
                }
            }
            if (!hits.isEmpty()) {
                StringBuilder body = new StringBuilder();
                body.append("\u0924\u0941\u092e\u094d\u0939\u093e\u0930\u0947 \u0938\u0935\u093e\u0932 \u0938\u0947 \u091c\u0941\u0921\u093c\u0940 \u091c\u093e\u0928\u0915\u093e\u0930\u0940 \u0910\u092a \u0915\u0947 **\u0921\u0949\u0915\u094d\u091f\u0930 \u0938\u0947\u0915\u094d\u0936\u0928** \u092e\u0947\u0902 \u092e\u093f\u0932\u0940:\n\n");
                for (String h : hits) body.append(h).append("\n\n");
                body.append("💡 पूरा विवरण देखने के लिए होम → 🩺 डॉक्टर सेक्शन खोलो।");
                // Uses the same source label as the built-in topic branch, so the label does not
                // tell the two apart.
                return new Answer("🩺 ऐप में मिला", body.toString().trim(), "📚 ऐप स्टडी मटेरियल");
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * defn always comes first. Points, example and trick are each added only when non-null and
     * non-empty, and the final trim drops the trailing newline.
     */
    private static String formatTopic(Topic t) {
        StringBuilder sb = new StringBuilder();
        sb.append(t.defn).append("\n");
        if (t.points != null && t.points.length > 0) {
            sb.append("\n⭐ मुख्य बातें:\n");
            for (String p : t.points) sb.append("• ").append(p).append("\n");
        }
        if (t.example != null && !t.example.isEmpty()) {
            sb.append("\n✏️ उदाहरण:\n").append(t.example).append("\n");
        }
        if (t.trick != null && !t.trick.isEmpty()) {
            sb.append("\n").append(t.trick);
        }
        return sb.toString().trim();
    }

    /**
     * Returns "" for null, and solve applies it to both the query and each KB key, so both sides
     * are compared in the same lower-cased, space-collapsed form.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        // Anything outside a–z, digits, the Devanagari block, %, the decimal point and space
        // becomes a space, so punctuation splits words while % and 2.5 stay for the numeric
        // patterns.
        return s.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9\u0900-\u097f%. ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Plain holder created only through kb; example and trick may be null.
     */
    private static class Topic {
        String title; String[] keys; String defn; String[] points; String example; String trick;
        Topic(String t, String[] k, String d, String[] p, String e, String tr) {
            title=t; keys=k; defn=d; points=p; example=e; trick=tr;
        }
    }

    /**
     * Returns a new array on each call. "200 का 15% कितना होगा?" is answered by the first numeric
     * branch, while "NEET क्या है?" matches no built-in key and reaches the asset search.
     */
    public static String[] sampleQuestions() {
        return new String[]{
                "प्रतिशत क्या है?",
                "200 का 15% कितना होगा?",
                "अनुच्छेद 21 क्या है?",
                "चाल दूरी समय का सूत्र बताओ",
                "1857 की क्रांति कब हुई?",
                "साधारण ब्याज कैसे निकालें?",
                "लाभ हानि का फॉर्मूला",
                "मुगल साम्राज्य के बारे में बताओ",
                "प्रकाश संश्लेषण क्या है?",
                "NEET क्या है?"
        };
    }
}
