/*
 * Builds and caches the doctor catalog: six fixed categories filled with items parsed from the
 * doctor.json asset. getCategories creates the categories in a set order and reads the asset
 * through CatalogStore.readAsset. It files each JSON object under the category named by its
 * "category" field, using "study" when that category is absent or unknown. The result stays in a
 * static field, so later calls and every getItem lookup reuse the same list and objects without
 * reading the asset again.
 */
package com.wellevex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorData {

    /**
     * id is matched against each item's "category" value. items holds that category's entries in
     * asset order.
     */
    public static class DoctorCategory {
        public String id, name, icon;
        public List<DoctorItem> items = new ArrayList<>();
    }

    /**
     * All string fields are filled with optString defaults, so after loading none of them is null.
     * eligibility, pattern and syllabus stay empty unless a "details" object supplies them.
     */
    public static class DoctorItem {
        public String id, name, nameHindi, category;
        public String desc, org;
        public String website;
        public List<String> topics = new ArrayList<>();
        public String eligibility = "", pattern = "", syllabus = "";
    }

    /**
     * Null until the first getCategories call. After that, every caller in the process gets this
     * same mutable list.
     */
    private static List<DoctorCategory> cache = null;

    public static List<DoctorCategory> getCategories(Context ctx) {
        if (cache != null) return cache;

        // The cache is assigned before the asset is read. If reading or parsing throws partway
        // through, the categories with whatever items were added so far remain cached and are what
        // all later calls return.
        cache = new ArrayList<>();
        // Insertion-ordered index from category id to category, used to file each item under its
        // category.
        Map<String, DoctorCategory> catMap = new LinkedHashMap<>();

        // Create categories
        String[][] meta = {
            {"entrance", "प्रवेश परीक्षा", "📝"},
            {"government", "सरकारी परीक्षा", "🏛️"},
            {"mbbs", "MBBS यूनिवर्सिटी", "🎓"},
            {"state", "राज्य नौकरी", "📍"},
            {"international", "विदेश", "🌍"},
            {"study", "स्टडी मटेरियल", "📚"}
        };
        // Each row is id, display name and icon, in that order.
        for (String[] m : meta) {
            DoctorCategory c = new DoctorCategory();
            c.id = m[0]; c.name = m[1]; c.icon = m[2];
            catMap.put(c.id, c);
            cache.add(c);
        }

        // Load doctor.json
        try {
            String json = CatalogStore.readAsset(ctx, "doctor.json");
            // A null asset leaves all six categories empty but still cached.
            if (json == null) return cache;

            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                DoctorItem item = new DoctorItem();
                // optString returns an empty string for a missing key, so id and name are never
                // null. name_hindi defaults to name.
                item.id = o.optString("id");
                item.name = o.optString("name");
                item.nameHindi = o.optString("name_hindi", item.name);
                item.category = o.optString("category", "study");
                item.desc = o.optString("desc", "");
                item.org = o.optString("org", "");
                item.website = o.optString("website", "");

                JSONArray topics = o.optJSONArray("topics");
                if (topics != null) {
                    for (int j = 0; j < topics.length(); j++) {
                        item.topics.add(topics.optString(j));
                    }
                }

                JSONObject details = o.optJSONObject("details");
                if (details != null) {
                    item.eligibility = details.optString("eligibility", "");
                    item.pattern = details.optString("pattern", "");
                    item.syllabus = details.optString("syllabus", "");
                }

                // An item whose category is missing from the map, say "dental", lands in "study".
                // Because "study" is always created above, c cannot be null here.
                DoctorCategory c = catMap.get(item.category);
                if (c == null) c = catMap.get("study");
                c.items.add(item);
            }
        } catch (Exception e) { e.printStackTrace(); }

        return cache;
    }

    /**
     * Scans every item in every category and returns the first id match. item.id is never null, so
     * equals is safe here; a null or unknown id returns null.
     */
    public static DoctorItem getItem(Context ctx, String id) {
        for (DoctorCategory cat : getCategories(ctx)) {
            for (DoctorItem item : cat.items) {
                if (item.id.equals(id)) return item;
            }
        }
        return null;
    }
}
