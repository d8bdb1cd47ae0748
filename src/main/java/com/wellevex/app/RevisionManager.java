package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 🔁 Spaced revision — topic padha to yaad rakho; 1, 3, 7, 15 din ke badhte gap par
 * dobara revision ke liye "due" hota hai.
 */
public final class RevisionManager {

    private static final String PREFS = "psc_revision";
    private static final String KEY_TOPICS = "topics";
    private static final int[] GAP_DAYS = {1, 3, 7, 15};
    private static final long DAY = 86400000L;

    private RevisionManager() {}

    public static void recordTopicStudied(Context ctx, String topic, String subject) {
        if (ctx == null || topic == null || topic.trim().isEmpty()) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject all = new JSONObject(sp.getString(KEY_TOPICS, "{}"));
            JSONObject t = all.optJSONObject(topic);
            long now = System.currentTimeMillis();
            // Pehli baar ya due hone ke baad padha → agla (lamba) gap; usse pehle dobara padha → wahi gap
            int stage = t == null ? 0 : t.optInt("stage", 0);
            if (t != null && now >= t.optLong("due", 0)) stage = Math.min(stage + 1, GAP_DAYS.length - 1);
            JSONObject n = new JSONObject();
            n.put("subject", subject == null ? "" : subject);
            n.put("stage", stage);
            n.put("due", now + GAP_DAYS[stage] * DAY);
            all.put(topic, n);
            sp.edit().putString(KEY_TOPICS, all.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Aaj revision ke liye due topics: {topic, subject}. */
    public static List<String[]> dueToday(Context ctx) {
        List<String[]> out = new ArrayList<>();
        try {
            JSONObject all = new JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_TOPICS, "{}"));
            long now = System.currentTimeMillis();
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String topic = it.next();
                JSONObject t = all.getJSONObject(topic);
                if (t.optLong("due", Long.MAX_VALUE) <= now) out.add(new String[]{topic, t.optString("subject")});
            }
        } catch (Exception ignored) {}
        return out;
    }
}
