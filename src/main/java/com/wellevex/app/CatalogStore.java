package com.wellevex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 📚 PDF aur e-book catalogue — assets/catalog.json se ek baar load hota hai.
 */
public final class CatalogStore {

    private static final String ASSET = "catalog.json";
    private static CatalogStore sInstance;

    public static final class ExamItem {
        public final String key, title, driveLink;
        public final int pages, price;

        public ExamItem(String key, String title, String driveLink, int pages, int price) {
            this.key = key; this.title = title; this.driveLink = driveLink;
            this.pages = pages; this.price = price;
        }

        public boolean isFree() { return price <= 0; }
    }

    public static final class ExamCategory {
        public final String name;
        public final List<ExamItem> exams = new ArrayList<>();

        ExamCategory(String name) { this.name = name; }
    }

    public static final class EbookItem {
        public final String id, title, subject, driveLink;
        public final int pages, price;

        EbookItem(JSONObject o) {
            id = o.optString("id"); title = o.optString("title"); subject = o.optString("subject");
            driveLink = o.optString("driveLink"); pages = o.optInt("pages"); price = o.optInt("price");
        }
    }

    public final List<ExamCategory> categories = new ArrayList<>();
    public final List<EbookItem> ebooks = new ArrayList<>();
    public int totalExams, freeExams;

    public static synchronized CatalogStore get(Context ctx) {
        if (sInstance == null) sInstance = new CatalogStore(readAsset(ctx, ASSET));
        return sInstance;
    }

    private CatalogStore(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray cats = root.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                ExamCategory cat = new ExamCategory(c.optString("name"));
                JSONArray ex = c.getJSONArray("exams");
                for (int j = 0; j < ex.length(); j++) {
                    JSONObject e = ex.getJSONObject(j);
                    ExamItem it = new ExamItem(e.optString("key"), e.optString("title"),
                            e.optString("driveLink"), e.optInt("pages"), e.optInt("price"));
                    cat.exams.add(it);
                    totalExams++;
                    if (it.isFree()) freeExams++;
                }
                categories.add(cat);
            }
            JSONArray eb = root.optJSONArray("ebooks");
            for (int i = 0; eb != null && i < eb.length(); i++) ebooks.add(new EbookItem(eb.getJSONObject(i)));
        } catch (Exception ignored) {}
    }

    public List<ExamItem> allExams() {
        List<ExamItem> all = new ArrayList<>();
        for (ExamCategory c : categories) all.addAll(c.exams);
        return all;
    }

    /** PDF kis category mein hai (key se, warna title se); na mile to null. */
    public String findCategoryFor(String key, String title) {
        for (ExamCategory c : categories)
            for (ExamItem e : c.exams)
                if (key != null ? key.equals(e.key) : e.title.equals(title)) return c.name;
        return null;
    }

    /** Usi category ke doosre PDFs (excludeKey chhodkar), max tak. */
    public List<ExamItem> relatedPdfs(String category, String excludeKey, int max) {
        List<ExamItem> out = new ArrayList<>();
        for (ExamCategory c : categories) {
            if (!c.name.equals(category)) continue;
            for (ExamItem e : c.exams) {
                if (out.size() >= max) break;
                if (!e.key.equals(excludeKey)) out.add(e);
            }
        }
        return out;
    }

    private static final Pattern DRIVE_ID = Pattern.compile("(?:/file/d/|[?&]id=)([A-Za-z0-9_-]+)");

    /** Google Drive share link → seedha download URL; baaki links jaise ke taise. */
    public static String driveDirectLink(String link) {
        if (link == null || link.trim().isEmpty()) return null;
        link = link.trim();
        if (!link.contains("drive.google.com")) return link;
        Matcher m = DRIVE_ID.matcher(link);
        return m.find() ? "https://drive.google.com/uc?export=download&id=" + m.group(1) : null;
    }

    public static String readAsset(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } catch (Exception e) { return null; }
    }
}
