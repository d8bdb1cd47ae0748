/*
 * Reads one sector JSON asset into an in-memory model of a title, a subtitle, categories, items
 * and PDF entries, then answers lookups by category id or item id with linear scans over the
 * parsed lists. load is the only place these lists are filled. It returns an empty model instead
 * of throwing when the asset is absent or malformed, and keeps whatever was parsed before the
 * failure. Items and PDFs link to a category only through their category string, compared with
 * equals, so "" marks the uncategorized level.
 */
package com.wellevex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses sector assets (title, categories, items with details, PDFs). */
public class SectorData {

    public static class Category {
        public String id;
        public String name;
        public String icon;
        public String desc;
    }

    /**
     * Both start as "" so the getters never return null, even when load stops early.
     */
    private String sectorTitle = "";
    private String sectorSubtitle = "";
    public static class Item {
        public String id;
        public String name;
        public String nameHindi;
        public String org;
        public String website;
        public String category;   // category id, "" if uncategorized
        public String desc;
        public List<String> topics = new ArrayList<>();
        // linked hash → keeps eligibility/pattern/… in order
        public Map<String, String> details = new LinkedHashMap<>();
    }

    /**
     * load fills these in JSON order, and the getters hand out these lists themselves, not copies.
     */
    private List<Category> categories = new ArrayList<>();
    private List<Item> items = new ArrayList<>();

    public String getSectorTitle() { return sectorTitle; }
    public String getSectorSubtitle() { return sectorSubtitle; }

    public List<Category> getCategories() { return categories; }

    /** Items at a given category level. */
    public List<Item> getItems(String catId) {
        List<Item> out = new ArrayList<>();
        // catId must be non-null because equals is called on it. Matching is exact, so "" selects
        // the items whose JSON had no category.
        for (Item it : items) if (catId.equals(it.category)) out.add(it);
        return out;
    }

    public int getItemCount(String catId) {
        int n = 0;
        // Uses the same filter as getItems but counts without building a list.
        for (Item it : items) if (catId.equals(it.category)) n++;
        return n;
    }

    // ── Sector PDFs (shipped in the sector json file) ──
    public static class Pdf {
        /**
         * load keeps an entry only when both title and url are non-empty; pages is 0 when the JSON
         * has none.
         */
        public String title, category, file, dir, url;
        public int pages;
    }
    private List<Pdf> pdfs = new ArrayList<>();

    /** Sector PDFs available at a given category level. */
    public List<Pdf> getPdfs(String catId) {
        List<Pdf> out = new ArrayList<>();
        for (Pdf p : pdfs) if (catId.equals(p.category)) out.add(p);
        return out;
    }

    public int getPdfCount(String catId) {
        // Builds the whole filtered list just to take its size.
        return getPdfs(catId).size();
    }

    public Item getItem(String id) {
        // Returns the first match in file order, so a later item with a duplicate id is never
        // returned; returns null when nothing matches.
        for (Item it : items) if (id.equals(it.id)) return it;
        return null;
    }

    public static SectorData load(Context ctx, String asset) {
        SectorData d = new SectorData();
        try {
            String raw = CatalogStore.readAsset(ctx, asset);
            // A null read gives back the empty model, with title and subtitle still "".
            if (raw == null) return d;
            JSONObject root = new JSONObject(raw);
            d.sectorTitle = root.optString("title", "");
            d.sectorSubtitle = root.optString("subtitle", "");

            JSONArray cats = root.optJSONArray("categories");
            if (cats != null) for (int i = 0; i < cats.length(); i++) {
                JSONObject o = cats.getJSONObject(i);
                Category c = new Category();
                c.id = o.optString("id");
                c.name = o.optString("name");
                c.icon = o.optString("icon", "📚");
                c.desc = o.optString("desc", "");
                d.categories.add(c);
            }

            JSONArray arr = root.optJSONArray("items");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Item it = new Item();
                it.id = o.optString("id");
                it.name = o.optString("name");
				// The Hindi name falls back to name when name_hindi is absent, which is why the
				// detail screen can test the two for equality.
				it.nameHindi = o.optString("name_hindi", it.name);
                it.category = o.optString("category", "");
                it.desc = o.optString("desc", "");
				it.org = o.optString("org", "");
				it.website = o.optString("website", "");
                JSONArray topics = o.optJSONArray("topics");
                if (topics != null) for (int t = 0; t < topics.length(); t++)
                    it.topics.add(topics.optString(t));
                JSONObject details = o.optJSONObject("details");
                if (details != null) {
                    // known keys in display order, then any extra keys
                    String[] known = {"eligibility", "pattern", "syllabus", "dates",
                            "fees", "books", "tips"};
                    String[] labels = {"योग्यता", "परीक्षा पैटर्न", "सिलेबस",
                            "महत्वपूर्ण तिथियां", "फीस", "किताबें", "तैयारी टिप्स"};
                    // Walks the known keys in this fixed order and stores each value under the
                    // label at the same index, so the two arrays must stay the same length and
                    // aligned. Empty values are dropped.
                    for (int k = 0; k < known.length; k++) {
                        String v = details.optString(known[k], "");
                        if (!v.isEmpty()) it.details.put(labels[k], v);
                    }
                    JSONArray names = details.names();
                    // Any other keys are appended after the labelled ones under their raw JSON
                    // key, in the order names() returns them. Known keys are skipped here so they
                    // are not added twice.
                    if (names != null) for (int k = 0; k < names.length(); k++) {
                        String key = names.optString(k);
                        boolean isKnown = false;
                        for (String x : known) if (x.equals(key)) isKnown = true;
                        if (!isKnown) {
                            String v = details.optString(key, "");
                            if (!v.isEmpty()) it.details.put(key, v);
                        }
                    }
                }
                d.items.add(it);
            }

            JSONArray parr = root.optJSONArray("pdfs");
            if (parr != null) for (int i = 0; i < parr.length(); i++) {
                // The per-entry try skips one bad PDF object and keeps the rest. In categories and
                // items, by contrast, a bad entry throws to the outer catch and ends the parse.
                try {
                    JSONObject o = parr.getJSONObject(i);
                    Pdf p = new Pdf();
                    p.title = o.optString("title", "");
                    p.file = o.optString("file", "");
                    p.dir = o.optString("dir", "sector-pdfs");
                    p.url = o.optString("url", "");
					try {
						p.pages = o.optInt("pages", 0);
						p.category = o.optString("category", "");
						if (!p.title.isEmpty() && !p.url.isEmpty()) d.pdfs.add(p);
					} catch (Exception e) {}
                } catch (Exception e) {}
            }

        } catch (Exception e) { e.printStackTrace(); }
        // Also reached after an exception, holding everything parsed up to that point.
        return d;
    }
}
