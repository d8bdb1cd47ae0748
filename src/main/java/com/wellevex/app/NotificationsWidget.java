/*
 * Loads up to five notifications on a background thread, renders them as a styled vertical card,
 * and keeps a copy in SharedPreferences so there is something to show when a fetch yields nothing.
 * fetchLatest fetches through FirestoreRest, saves a non-empty result to the cache, and otherwise
 * reads the cache back. It then delivers the list on the main thread through Callback.
 * buildNotificationCard turns that list into a LinearLayout, and attachAsync chains the two to
 * insert the card into a container.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationsWidget {

    /**
     * The cache is a single JSON array string stored under KEY_CACHE in this private preferences
     * file.
     */
    private static final String PREFS_NOTIF = "psc_notif";
    private static final String KEY_CACHE = "cached_notes";
    /**
     * Passed to listDocuments as the maximum count, so the cache holds at most what one fetch
     * returned.
     */
    private static final int LIMIT = 5;

    private static final int C_GOLD = 0xFFD4AF37;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFF8A94B8;

    private NotificationsWidget() {}

    /**
     * Null fields become empty strings, so the rest of the class calls isEmpty on them without
     * null checks.
     */
    public static final class Note {
        public final String title;
        public final String body;
        public final String date;
        public Note(String title, String body, String date) {
            this.title = title == null ? "" : title;
            this.body = body == null ? "" : body;
            this.date = date == null ? "" : date;
        }
    }

    /**
     * Called once per fetchLatest call, on the main thread; fromCache is true only when the cached
     * list replaced an empty fetch.
     */
    public interface Callback {
        void onResult(List<Note> notes, boolean fromCache);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
    }

    /** Fetch the latest notifications (max 5, newest first), falling back to the cached copy when nothing could be fetched. */
    public static void fetchLatest(Context context, Callback cb) {
        // The application context keeps the worker thread from holding an Activity. A null context
        // skips both fetch and cache, so the callback gets an empty list with fromCache false.
        final Context ctx = context == null ? null : context.getApplicationContext();
        // Created on the calling thread but bound to the main looper, so the callback may touch
        // views.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                List<Note> notes = new ArrayList<>();
                boolean fromCache = false;
                try {
                    if (ctx != null) {
                        JSONArray arr = FirestoreRest.listDocuments(ctx, "notifications", "date desc", LIMIT);
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject d = arr.optJSONObject(i);
                                if (d == null) continue;
                                String title = FirestoreRest.stringField(d, "title");
                                String body = FirestoreRest.stringField(d, "body");
                                String date = FirestoreRest.fmtDate(FirestoreRest.stringField(d, "date"));
                                // An entry is kept if it has a title or a body; a date alone is
                                // not enough.
                                if (title.isEmpty() && body.isEmpty()) continue;
                                notes.add(new Note(title, body, date));
                            }
                        }
                        // Only a non-empty result is saved, so a fetch that yields nothing leaves
                        // the previous cache in place.
                        if (!notes.isEmpty()) saveCache(ctx, notes);
                    }
                } catch (Exception e) {
                    // Any failure while fetching or parsing drops the partial list, which sends
                    // control to the cache fallback below.
                    notes.clear();
                }
                // Example: the fetch yields 0 usable notes and the cache holds 3, so 3 notes go
                // out with fromCache true. If the cache is also empty, an empty list goes out with
                // fromCache false.
                if (notes.isEmpty() && ctx != null) {
                    List<Note> cached = readCache(ctx);
                    if (!cached.isEmpty()) {
                        notes = cached;
                        fromCache = true;
                    }
                }
                // Final copies are needed because the anonymous Runnable captures them.
                final List<Note> out = notes;
                final boolean isOff = fromCache;
                main.post(new Runnable() { @Override public void run() {
                    // Exceptions thrown by the callback are swallowed so they cannot escape into
                    // the main looper.
                    try { cb.onResult(out, isOff); } catch (Exception ignored) {}
                } });
            }
        }).start();
    }

    private static void saveCache(Context ctx, List<Note> notes) {
        try {
            JSONArray a = new JSONArray();
            for (Note n : notes) {
                JSONObject o = new JSONObject();
                // Short keys t, b and d; readCache must read the same names.
                o.put("t", n.title); o.put("b", n.body); o.put("d", n.date);
                a.put(o);
            }
            // apply writes asynchronously and ignores failures; any JSON error above is also
            // swallowed.
            prefs(ctx).edit().putString(KEY_CACHE, a.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static List<Note> readCache(Context ctx) {
        List<Note> out = new ArrayList<>();
        try {
            // A missing cache defaults to an empty array. Malformed JSON is caught and returns
            // whatever was parsed before the error.
            JSONArray a = new JSONArray(prefs(ctx).getString(KEY_CACHE, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                // optString yields an empty string for a missing key, which Note then treats as
                // blank.
                out.add(new Note(o.optString("t"), o.optString("b"), o.optString("d")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Build a styled notification card.
     * If context is null or notes is null or empty, returns null (so callers can skip adding it).
     */
    public static View buildNotificationCard(Context context, List<Note> notes, boolean fromCache) {
        // A null return lets callers such as attachAsync skip insertion instead of adding an empty
        // card.
        if (context == null || notes == null || notes.isEmpty()) return null;
        try {
            float d = context.getResources().getDisplayMetrics().density;
            // Converts dp to px with rounding, for example density 2.0 gives 12 * 2 + 0.5 = 24.5,
            // which truncates to 24 px.
            int gap = (int)(12 * d + 0.5f);
            int pad = (int)(16 * d + 0.5f);
            int small = (int)(8 * d + 0.5f);

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            try {
                // If setting the drawable throws, a plain background colour is used instead.
                card.setBackgroundResource(R.drawable.card_dark);
            } catch (Exception ignored) {
                card.setBackgroundColor(0xFF1B2340);
            }
            card.setPadding(pad, pad, pad, pad);

            TextView header = new TextView(context);
            // The header shows a different label when the notes came from the cache.
            header.setText(fromCache ? "\uD83D\uDD14 \u0938\u0942\u091A\u0928\u093E\u090F\u0902 (\u0911\u092B\u0932\u093E\u0907\u0928)" : "\uD83D\uDD14 \u0938\u0942\u091A\u0928\u093E\u090F\u0902");
            header.setTextColor(C_GOLD);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            header.setTypeface(null, Typeface.BOLD);
            card.addView(header);

            for (Note n : notes) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rp.topMargin = gap;
                row.setLayoutParams(rp);

                TextView title = new TextView(context);
                // A note with only a body still gets a bold title line, using a fixed placeholder
                // text.
                title.setText(n.title.isEmpty() ? "\u0938\u0942\u091A\u0928\u093E" : n.title);
                title.setTextColor(C_WHITE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                title.setTypeface(null, Typeface.BOLD);
                row.addView(title);

                if (!n.body.isEmpty()) {
                    TextView body = new TextView(context);
                    body.setText(n.body);
                    body.setTextColor(C_MUTED);
                    body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Half the small spacing, for example density 3.0 gives small 24 px, so the
                    // margin is 12 px.
                    bp.topMargin = small / 2;
                    body.setLayoutParams(bp);
                    row.addView(body);
                }

                if (!n.date.isEmpty()) {
                    TextView when = new TextView(context);
                    when.setText(n.date);
                    when.setTextColor(C_GOLD);
                    when.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                    // END aligns the date to the trailing edge, which follows the layout
                    // direction.
                    when.setGravity(Gravity.END);
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    cp.topMargin = small / 2;
                    when.setLayoutParams(cp);
                    row.addView(when);
                }

                card.addView(row);
            }

            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The bottom margin separates the card from whatever sibling follows it in the
            // container.
            cardLp.bottomMargin = gap;
            card.setLayoutParams(cardLp);
            return card;
        } catch (Exception e) {
            // Any layout failure is reported the same way as having no notes.
            return null;
        }
    }

    /**
     * Fetch notifications and add the card into the given container at the requested index.
     * Inserts only if there is at least one notification.
     */
    public static void attachAsync(final Context ctx, final ViewGroup container, final int index) {
        if (ctx == null || container == null) return;
        fetchLatest(ctx, new Callback() {
            @Override public void onResult(List<Note> notes, boolean fromCache) {
                try {
                    View card = buildNotificationCard(ctx, notes, fromCache);
                    if (card == null) return;
                    // Clamps the index to the valid insertion range, so an index of 7 with 3
                    // children appends at 3, and -1 inserts at 0.
                    int at = Math.max(0, Math.min(index, container.getChildCount()));
                    container.addView(card, at);
                } catch (Exception ignored) {}
            }
        });
    }
}
