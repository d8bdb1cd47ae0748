package com.wellevex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the full catalogue (PDFs, videos, exams, exam topics) into memory, then filters it
 * by a text query.
 *
 * PDFs come from the {@link CatalogStore}.
 */
public final class SearchIndex {

    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_EXAM = "exam";
    public static final String TYPE_TOPIC = "topic";

    /** id, emoji, label */
    private static final String[][] EXAMS = {
            {"ssc_cgl", "📝", "एसएससी CGL"},
            {"ssc_gd", "🪖", "एसएससी GD"},
            {"upsc", "🏛️", "यूपीएससी"},
            {"banking", "🏦", "बैंकिंग"},
            {"railway", "🚂", "रेलवे"},
            {"neet", "🩺", "नीट"},
            {"jee", "⚙️", "जेईई"},
            {"rajasthan", "🏰", "राजस्थान परीक्षाएँ"},
            {"other", "📋", "अन्य सरकारी परीक्षाएँ"},
    };

    // {course, section, topicTitle}
    static final String[][] TOPICS = new String[][]{
            {"BA/कॉलेज", "इतिहास", "गांधी युग"},
            {"BA/कॉलेज", "इतिहास", "1857 की क्रांति"},
            {"BA/कॉलेज", "इतिहास", "राष्ट्रीय आंदोलन"},
            {"BA/कॉलेज", "इतिहास", "संक्षिप्त नोट्स"},
            {"BA/कॉलेज", "इतिहास", "वन शॉट"},
            {"BA/कॉलेज", "राजनीति विज्ञान", "राजनीतिक विचारक"},
            {"BA/कॉलेज", "राजनीति विज्ञान", "राजनीतिक विचारधारा"},
            {"BA/कॉलेज", "समाजशास्त्र", "सामाजिक सिद्धांत"},
            {"BA/कॉलेज", "हिंदी साहित्य", "मध्यकालीन काव्य"},
            {"BA/कॉलेज", "हिंदी साहित्य", "आधुनिक गद्य"},
            {"BA/कॉलेज", "हिंदी साहित्य", "वन शॉट"},
            {"BA/कॉलेज", "इतिहास", "स्रोत व विधि"},
            {"UPSC", "इतिहास", "आधुनिक भारत"},
            {"UPSC", "राजव्यवस्था", "संविधान"},
            {"UPSC", "राजव्यवस्था", "संघीय ढांचा"},
            {"UPSC", "भूगोल", "भौतिक भूगोल"},
            {"UPSC", "भूगोल", "भारतीय भूगोल"},
            {"UPSC", "अर्थव्यवस्था", "भारतीय अर्थव्यवस्था"},
            {"SSC", "गणित", "अंकगणित"},
            {"SSC", "गणित", "बीजगणित"},
            {"SSC", "गणित", "ज्यामिति"},
            {"SSC", "रीजनिंग", "मौखिक रीजनिंग"},
            {"SSC", "रीजनिंग", "विश्लेषणात्मक"},
            {"SSC", "सामान्य ज्ञान", "इतिहास"},
            {"SSC", "सामान्य ज्ञान", "विज्ञान"},
            {"SSC", "हिंदी", "व्याकरण"},
            {"SSC", "अंग्रेज़ी", "वोकैबुलरी"},
            {"Railway", "गणित", "अंकगणित"},
            {"Railway", "गणित", "वाणिज्य गणित"},
            {"Railway", "रीजनिंग", "पजल"},
            {"Railway", "सामान्य विज्ञान", "भौतिकी"},
            {"Railway", "सामान्य विज्ञान", "रसायन विज्ञान"},
            {"Railway", "सामान्य विज्ञान", "जीव विज्ञान"},
            {"Railway", "करेंट अफेयर्स", "राष्ट्रीय"},
            {"Banking", "क्वांट", "संख्या श्रृंखला"},
            {"Banking", "क्वांट", "सरलीकरण"},
            {"Banking", "क्वांट", "डेटा व्याख्या"},
            {"Banking", "रीजनिंग", "पजल"},
            {"Banking", "रीजनिंग", "तार्किक रीजनिंग"},
            {"Banking", "अंग्रेज़ी", "रीडिंग"},
            {"Banking", "बैंकिंग जागरूकता", "वित्तीय ज्ञान"},
            {"RPSC", "इतिहास", "राजस्थान इतिहास"},
            {"RPSC", "इतिहास", "किले व स्मारक"},
            {"RPSC", "भूगोल", "राजस्थान भूगोल"},
            {"RPSC", "भूगोल", "संसाधन"},
            {"RPSC", "कला-संस्कृति", "मेले व त्योहार"},
            {"RPSC", "कला-संस्कृति", "लोक कला"},
            {"RPSC", "राजव्यवस्था", "पंचायती राज"},
            {"RPSC", "राजव्यवस्था", "राज्य प्रशासन"},
            {"Teaching", "बाल विकास", "विकास मनोविज्ञान"},
            {"Teaching", "बाल विकास", "बुद्धि व व्यक्तित्व"},
            {"Teaching", "हिंदी शिक्षण", "भाषा शिक्षण"},
            {"Teaching", "हिंदी शिक्षण", "व्याकरण शिक्षण"},
            {"Teaching", "गणित शिक्षण", "संख्या शिक्षण"},
            {"Teaching", "पर्यावरण अध्ययन", "परिवार व भोजन"},
            {"Defence", "गणित", "त्रिकोणमिति"},
            {"Defence", "गणित", "बीजगणित"},
            {"Defence", "अंग्रेज़ी", "वोकैबुलरी"},
            {"Defence", "सामान्य योग्यता", "इतिहास व भूगोल"},
            {"Police", "हिंदी", "व्याकरण"},
            {"Police", "हिंदी", "साहित्य"},
            {"Police", "सामान्य ज्ञान", "इतिहास व संविधान"},
            {"Police", "गणित", "अंकगणित"},
            {"Police", "रीजनिंग", "मौखिक"},
    };

    public static final class Result {
        public final String type;
        public final String title;
        public final String subtitle;
        public final String payload;

        Result(String type, String title, String subtitle, String payload) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.payload = payload;
        }
    }

    private final List<Result> mAll = new ArrayList<>();
    private volatile boolean mLoaded = false;

    public boolean isLoaded() {
        return mLoaded;
    }

    /** Build the full index. */
    public void load(Context context) {
        try {
            List<Result> fresh = new ArrayList<>();
            try { loadPdfs(context, fresh); } catch (Throwable ignored) { }
            try { loadVideos(context, fresh); } catch (Throwable ignored) { }
            try { loadExams(fresh); } catch (Throwable ignored) { }
            try { loadTopics(fresh); } catch (Throwable ignored) { }
            synchronized (mAll) {
                mAll.clear();
                mAll.addAll(fresh);
            }
        } catch (Throwable ignored) {
            // never crash — worst case the index stays empty / partial
        }
        mLoaded = true;
    }

    /** Filter the in-memory index. */
    public List<Result> search(String query) {
        List<Result> out = new ArrayList<>();
        try {
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) return out;
            synchronized (mAll) {
                // Preserve group order: pdf, video, exam, topic; cap each group.
                String[] order = {TYPE_PDF, TYPE_VIDEO, TYPE_EXAM, TYPE_TOPIC};
                for (String type : order) {
                    int taken = 0;
                    for (Result r : mAll) {
                        if (!type.equals(r.type)) continue;
                        if (taken >= 40) break;
                        if (matches(r, q)) {
                            out.add(r);
                            taken++;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static boolean matches(Result r, String q) {
        try {
            String t = (r.title + " " + r.subtitle).toLowerCase(Locale.ROOT);
            return t.contains(q);
        } catch (Throwable e) {
            return false;
        }
    }

    private void loadPdfs(Context context, List<Result> out) {
        CatalogStore store = CatalogStore.get(context);
        for (CatalogStore.ExamCategory cat : store.categories) {
            if (cat == null || cat.exams == null) continue;
            for (CatalogStore.ExamItem item : cat.exams) {
                if (item == null || item.title == null) continue;
                String sub = (cat.name == null ? "" : cat.name)
                        + (item.pages > 0 ? " • " + item.pages + " पेज" : "")
                        + (item.isFree() ? " • FREE" : "");
                // Fields separated by \u0001: key, title, pages, price, drive link, category
                String payload = safe(item.key) + "\u0001" + safe(item.title) + "\u0001"
                        + item.pages + "\u0001" + item.price + "\u0001"
                        + safe(item.driveLink) + "\u0001" + safe(cat.name);
                out.add(new Result(TYPE_PDF, item.title, sub, payload));
            }
        }
        for (CatalogStore.EbookItem eb : store.ebooks) {
            if (eb == null || eb.title == null) continue;
            String sub = (eb.subject != null && !eb.subject.isEmpty()
                    ? "📖 " + eb.subject : "📖 ईबुक")
                    + (eb.pages > 0 ? " • " + eb.pages + " पेज" : "");
            String payload = safe(eb.id) + "\u0001" + safe(eb.title) + "\u0001"
                    + eb.pages + "\u0001" + eb.price + "\u0001"
                    + safe(eb.driveLink) + "\u0001" + safe(eb.subject);
            out.add(new Result(TYPE_PDF, eb.title, sub, payload));
        }
    }

    private void loadVideos(Context context, List<Result> out) {
        String json = CatalogStore.readAsset(context, "videos.json");
        if (json == null) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject v = arr.optJSONObject(i);
                if (v == null) continue;
                String id = v.optString("id", "");
                String title = v.optString("title", "");
                if (id.isEmpty() || title.isEmpty()) continue;
                String published = v.optString("published", "");
                String sub = "🎥 YouTube"
                        + (published.length() >= 10 ? " • " + published.substring(0, 10) : "");
                out.add(new Result(TYPE_VIDEO, title, sub, id));
            }
        } catch (Exception ignored) {
        }
    }

    private void loadExams(List<Result> out) {
        for (String[] e : EXAMS) {
            out.add(new Result(TYPE_EXAM, e[1] + " " + e[2], "🎯 परीक्षा चुनें", e[0]));
        }
    }

    private void loadTopics(List<Result> out) {
        Set<String> seen = new HashSet<>();
        for (String[] t : TOPICS) {
            String sectionTopic = t[1] + " › " + t[2];
            if (seen.add(t[0] + "|" + sectionTopic)) {
                out.add(new Result(TYPE_TOPIC, "📚 " + sectionTopic,
                        "📚 " + t[0] + " • टॉपिक",
                        t[0] + "|" + t[1] + "|" + t[2]));
            }
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
