/*
 * Keeps two score boards: a device-local list in SharedPreferences and a shared list of Firestore
 * documents reached through plain REST calls. Local scores are appended as JSON and read back
 * sorted by xp. Global pushes and fetches each run on a new thread. They read the Web API key from
 * the bundled google-services.json, reuse or obtain an anonymous Firebase ID token cached in the
 * same preferences file, and send every request through the one blocking http helper. A push
 * overwrites the single document named by this device's stored id, and a successful fetch rewrites
 * the offline cache that later failed fetches fall back to.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LeaderboardManager — global leaderboard over the Firestore REST API
 * plus a device-local board.
 *
 *  • pushScore(ctx,name,xp,cat): anonymous-auth → PATCH own doc scores/<uid>
 *    (1 doc per device, overwritten on every successful push).
 *  • fetchGlobalTop(ctx,cb): GET top docs → UI thread callback; on failure
 *    falls back to the last cached global list (marked fromCache).
 *  • saveScore/getLocalTop: 50-entry local list.
 *  • readXpDefensive: persisted-XP probe over several candidate keys,
 *    returns 0 if none match.
 */
public final class LeaderboardManager {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private LeaderboardManager() {}

    /**
     * All board state lives in this one preferences file: device id, cached token, local entries,
     * global cache and last pushed xp. Clearing it yields a new document id and forces a fresh
     * anonymous sign-in.
     */
    private static final String PREFS_BOARD    = "psc_board";
    private static final String KEY_UID        = "lb_uid";          // per-device doc id
    private static final String KEY_ID_TOKEN   = "fs_id_token";
    private static final String KEY_ENTRIES    = "entries";          // local JSON array
    private static final String KEY_GLOBAL_CACHE = "global_cache";   // last successful global top
    private static final String KEY_LAST_PUSHED_XP = "last_pushed_xp"; // skip-if-unchanged
    private static final int    MAX_LOCAL      = 50;
    /**
     * Applied separately to the connect and read phases in http, so each phase may wait this long
     * before the request fails.
     */
    private static final long   NET_TIMEOUT_MS = 12000;
    private static final String PROJECT  = "sample-quiz-hub";
    /**
     * Collection URL: pushScore appends /<uid> to address one document, and fetchGlobalTop appends
     * a pageSize query to list documents.
     */
    private static final String FS_BASE  =
            "https://firestore.googleapis.com/v1/projects/" + PROJECT
            + "/databases/(default)/documents/scores";

    // ---------------- Local board (device) ----------------

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_BOARD, Context.MODE_PRIVATE);
    }

    /**
     * Immutable row shared by both boards. The constructor normalises its input so readers never
     * see a null category or negative xp; for example new Entry("", -5, null) yields the default
     * name, 0 and "".
     */
    public static final class Entry {
        public final String name;
        public final int xp;
        public final String category;
        public Entry(String name, int xp, String category) {
            this.name = (name == null || name.isEmpty()) ? "अतिथि" : name;
            this.xp = Math.max(0, xp);
            this.category = category == null ? "" : category;
        }
    }

    /** Append one score to the local board. Never throws. */
    public static void saveScore(Context ctx, String name, int xp, String category) {
        // Only a null name is replaced here. An empty name is stored as is and becomes the default
        // later, when the Entry constructor reads it back.
        if (ctx == null) return;
        try {
            SharedPreferences p = prefs(ctx);
            JSONArray arr;
            // A corrupt stored array is replaced by an empty one, so one bad write does not block
            // every later save.
            try { arr = new JSONArray(p.getString(KEY_ENTRIES, "[]")); }
            catch (Exception e) { arr = new JSONArray(); }
            JSONObject o = new JSONObject();
            o.put("n", name == null ? "अतिथि" : name);
            o.put("xp", Math.max(0, xp));
            o.put("c", category == null ? "" : category);
            o.put("ts", System.currentTimeMillis());
            arr.put(o);
            while (arr.length() > MAX_LOCAL) arr.remove(0); // keep latest 50
            p.edit().putString(KEY_ENTRIES, arr.toString()).apply();
        } catch (Exception ignore) { /* best-effort */ }
    }

    /**
     * Returns entries best-first regardless of save order. A limit of zero or less means no cap;
     * for example, 30 stored with limit 10 returns the top 10.
     */
    public static List<Entry> getLocalTop(Context ctx, int limit) {
        List<Entry> out = new ArrayList<>();
        if (ctx == null) return out;
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_ENTRIES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                out.add(new Entry(o.optString("n"), o.optInt("xp", 0), o.optString("c")));
            }
        } catch (Exception ignore) { }
        // Collections.sort is stable, so entries with equal xp keep their save order, older first.
        Collections.sort(out, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) { return Integer.compare(b.xp, a.xp); }
        });
        if (limit > 0 && out.size() > limit) return out.subList(0, limit);
        return out;
    }

    // ---------------- defensive XP probe ----------------
    // Tries several candidate keys in "psc_game" (int and long storage for "xp")
    // and returns the first non-negative value; 0 if nothing readable is found.
    public static int readXpDefensive(Context ctx) {
        if (ctx == null) return 0;
        SharedPreferences g;
        try { g = ctx.getSharedPreferences("psc_game", Context.MODE_PRIVATE); }
        catch (Exception e) { return 0; }
        // int probes
        try { int v = g.getInt("xp", -1); if (v >= 0) return v; } catch (Exception ignore) { }
        // Reached when "xp" is absent or holds another type. getInt on a stored long throws
        // ClassCastException, which is caught, and this read then succeeds. Values beyond int
        // range are clamped; for example, 3000000000 becomes 2147483647.
        try { long v = g.getLong("xp", -1); if (v >= 0) return (int) Math.min(v, Integer.MAX_VALUE); } catch (Exception ignore) { }
        // The remaining keys are tried in fixed order and the first non-negative value wins. A
        // stored negative is treated the same as a missing key.
        try { int v = g.getInt("total_xp", -1); if (v >= 0) return v; } catch (Exception ignore) { }
        try { int v = g.getInt("XP", -1); if (v >= 0) return v; } catch (Exception ignore) { }
        try { int v = g.getInt("score", -1); if (v >= 0) return v; } catch (Exception ignore) { }
        // Nothing parseable / all keys absent → 0.
        return 0;
    }

    // ---------------- Firestore client (org.json) ----------------

    /** Stable per-device Firestore doc id. */
    private static String localUid(Context ctx) {
        // The generated id is persisted on first use, so every later push overwrites the same
        // document. If preferences fail, a throwaway id is returned and that push writes a
        // separate document.
        try {
            SharedPreferences p = prefs(ctx);
            String uid = p.getString(KEY_UID, "");
            if (uid.isEmpty()) {
                uid = UUID.randomUUID().toString();
                p.edit().putString(KEY_UID, uid).apply();
            }
            return uid;
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    /** Firebase Web API key = current_key from assets/google-services.json. Null if unreadable.
     *  google-services.json structure: s.client[0].api_key[0].current_key */
    private static String readApiKey(Context ctx) {
        // Reads the whole asset and then follows client[0].api_key[0].current_key. A missing level
        // or an empty key yields null, and push and fetch then skip the network.
        try {
            java.io.InputStream is = ctx.getAssets().open("google-services.json");
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            is.close();
            JSONObject s = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
            JSONArray clients = s.optJSONArray("client");
            if (clients == null || clients.length() == 0) return null;
            JSONArray apiKeys = clients.optJSONObject(0).optJSONArray("api_key");
            if (apiKeys == null || apiKeys.length() == 0) return null;
            String k = apiKeys.optJSONObject(0).optString("current_key", "");
            return k.isEmpty() ? null : k;
        } catch (Exception e) {
            return null;
        }
    }

    /** Blocking HTTPS request (caller is already off the UI thread). Returns body
     *  on 2xx; throws on any non-2xx or connection failure. */
    private static String http(String method, String url, String body, String bearerToken) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(HttpUtil.url(url)).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout((int) NET_TIMEOUT_MS);
            c.setReadTimeout((int) NET_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "SampleQuizHub-App/2.9.25");
            c.setRequestProperty("Accept", "application/json");
            // A null or empty token sends no Authorization header; fetchGlobalTop relies on this
            // for its first unauthenticated read.
            if (bearerToken != null && !bearerToken.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            // A non-null body switches the request to output mode and sends it as UTF-8 JSON. GET
            // callers pass null.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = c.getResponseCode();
            // For non-2xx codes the text comes from the error stream, which can be null, leaving
            // resp empty.
            InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            String resp = "";
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
                is.close();
                resp = new String(bos.toByteArray(), "UTF-8");
            }
            // The message always starts with "HTTP <code>", which pushScore searches for 401 and
            // 403. The body is cut to 200 characters to keep the message short.
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code + ": "
                        + (resp.length() > 200 ? resp.substring(0, 200) : resp));
            }
            return resp;
        } finally {
            // Runs on both success and failure, so each call releases its connection.
            if (c != null) c.disconnect();
        }
    }

    /** Anonymous Firebase Auth → idToken, or null on failure (offline-safe). */
    private static String anonymousSignIn(String apiKey) {
        // Every call creates a new anonymous account, which is why callers cache the returned
        // token. A missing idToken field or any failure returns null.
        try {
            String url = "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key="
                    + URLEncoder.encode(apiKey, "UTF-8");
            String resp = http("POST", url, "{\"returnSecureToken\":true}", null);
            JSONObject o = new JSONObject(resp);
            return o.optString("idToken", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Push this device's score to the global board. Only pushes when xp is HIGHER
     * than the last pushed xp (skip saves network). Own spawned thread; every
     * failure silent. xp <= 0 → no-op. A score that could not be uploaded goes to
     * ScoreSyncQueue (flushed at the next start); the NEXT call also retries because
     * lastPushed was not advanced.
     */
    public static void pushScore(Context ctx, final String name, final int xp, final String category) {
        // Zero or negative xp never reaches the network. The application context is captured
        // because the worker thread may outlive the caller.
        if (ctx == null || xp <= 0) return;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                synchronized (LeaderboardManager.class) {
                try {
                    SharedPreferences p = prefs(app);
                    // Compares against the last successfully pushed value: with 120 stored, xp 120
                    // is skipped and 150 is pushed. The stored value only advances after a 2xx, so
                    // a failed push is retried on the next call.
                    if (xp <= p.getInt(KEY_LAST_PUSHED_XP, 0)) return; // doc already holds >=this xp
                    String apiKey = readApiKey(app);
                    if (apiKey == null) return;

                    // idToken (cached; one re-auth retry on 401/403)
                    String token = p.getString(KEY_ID_TOKEN, "");
                    // A cached token is reused without checking its age; an expired one is
                    // detected only through a 401 or 403 below.
                    if (token.isEmpty()) {
                        token = anonymousSignIn(apiKey);
                        // offline — ScoreSyncQueue uploads it at the next start
                        if (token == null) { ScoreSyncQueue.enqueue(app, ScoreSyncQueue.buildScoreJson(name, xp, category)); return; }
                        p.edit().putString(KEY_ID_TOKEN, token).apply();
                    }
                    // The id is URL-encoded because it becomes a path segment of the document URL.
                    String uid = URLEncoder.encode(localUid(app), "UTF-8");
                    // The same Firestore fields-JSON that is queued when the push fails.
                    String body = ScoreSyncQueue.buildScoreJson(name, xp, category);
                    String url = FS_BASE + "/" + uid; // PATCH without updateMask = create-or-full-overwrite

                    boolean ok = false;
                    // At most two PATCH attempts are made. A 401 or 403 on the first drops the
                    // cached token, signs in again and loops once more, while any other error ends
                    // the push. A second 401 or 403 also refreshes the token, but the loop then
                    // ends with ok false, and the score is queued.
                    for (int attempt = 0; attempt < 2 && !ok; attempt++) {
                        try {
                            http("PATCH", url, body, token);
                            ok = true;
                        } catch (Exception e) {
                            String m = String.valueOf(e.getMessage());
                            if (m.contains("HTTP 401") || m.contains("HTTP 403")) {
                                // stale token → drop, re-auth once, retry
                                p.edit().remove(KEY_ID_TOKEN).apply();
                                token = anonymousSignIn(apiKey);
                                if (token == null) break;
                                p.edit().putString(KEY_ID_TOKEN, token).apply();
                            } else {
                                break; // offline / timeout / rules — queued below
                            }
                        }
                    }
                    if (ok) p.edit().putInt(KEY_LAST_PUSHED_XP, xp).apply();
                    else ScoreSyncQueue.enqueue(app, ScoreSyncQueue.buildScoreJson(name, xp, category));
                } catch (Exception ignore) { /* never surfaces to user */ }
                }
            }
        }).start();
    }

    // ---------------- Global fetch (UI-thread callback) ----------------

    public interface GlobalCallback {
        /** entries sorted xp desc; fromCache=true when offline-cache used; note = hint text ("" if none). */
        void onResult(List<Entry> top, boolean fromCache, String note);
    }

    /**
     * Fetch the global top board. Worker thread does network + cache fallback;
     * callback is delivered on the main thread. Never throws, never blocks UI.
     */
    public static void fetchGlobalTop(Context ctx, final GlobalCallback cb) {
        // A null context is tolerated: readApiKey then returns null and every step that needs
        // preferences is skipped.
        final Context app = ctx == null ? null : ctx.getApplicationContext();
        // The Handler is bound to the main looper, so the result is posted to the main thread
        // whichever thread called this method.
        final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                List<Entry> top = new ArrayList<>();
                boolean cache = false;
                // The hint survives only when the network gives no entries and the cache for a
                // non-null context is also empty. A fresh list clears it, and a cached list swaps
                // in the offline hint.
                String note = "🌍 Global लीडरबोर्ड जल्द आ रहा है";
                try {
                    String apiKey = readApiKey(app);
                    if (apiKey != null) {
                        // Up to 50 documents are requested, but parseScores keeps only the best
                        // 20.
                        String url = FS_BASE + "?orderBy=xp%20desc&pageSize=50";
                        String body = null;
                        try {
                            // The first GET is sent without a token. On any failure, the cached or
                            // a newly signed-in token is used for one more GET, repeated once with
                            // a new token on 401 or 403.
                            body = http("GET", url, null, null); // unauthenticated read first
                        } catch (Exception e) {
                            // rules may require the signed-in token — one attempt with it
                            try {
                                SharedPreferences p = prefs(app);
                                String token = p.getString(KEY_ID_TOKEN, "");
                                if (token.isEmpty()) {
                                    token = anonymousSignIn(apiKey);
                                    // A new token is cached here as well, so a later pushScore
                                    // reuses it.
                                    if (token != null) p.edit().putString(KEY_ID_TOKEN, token).apply();
                                }
                                if (token != null && !token.isEmpty()) {
                                    try { body = http("GET", url, null, token); }
                                    catch (Exception e3) {
                                        String m = String.valueOf(e3.getMessage());
                                        if (!m.contains("HTTP 401") && !m.contains("HTTP 403")) throw e3;
                                        token = anonymousSignIn(apiKey);
                                        if (token == null) throw e3;
                                        p.edit().putString(KEY_ID_TOKEN, token).apply();
                                        body = http("GET", url, null, token);
                                    }
                                }
                            } catch (Exception e2) { body = null; }
                        }
                        if (body != null) {
                            top = parseScores(body);
                            // refresh the offline cache
                            try {
                                // Only a non-empty result overwrites the cache, so an empty board
                                // response leaves the previous cached list intact.
                                if (!top.isEmpty() && app != null) {
                                    JSONArray arr = new JSONArray();
                                    for (Entry e : top) {
                                        JSONObject o = new JSONObject();
                                        o.put("n", e.name); o.put("xp", e.xp); o.put("c", e.category);
                                        arr.put(o);
                                    }
                                    prefs(app).edit().putString(KEY_GLOBAL_CACHE, arr.toString()).apply();
                                }
                            } catch (Exception ignore) { }
                        }
                    }
                } catch (Exception ignore) { /* falls back to the cached list below */ }
                // A successful but empty response is handled like a failure and falls back to the
                // cached list. fromCache is true only when that list has entries.
                if (top.isEmpty() && app != null) {
                    top = readCache(app);
                    cache = !top.isEmpty();
                    if (cache) note = "ऑफलाइन — पुरानी सूची";
                } else {
                    note = "";
                }
                final List<Entry> fTop = top;
                final boolean fCache = cache;
                final String fNote = note;
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Exceptions thrown by the callback are swallowed, so they cannot crash
                        // the main thread.
                        try { cb.onResult(fTop, fCache, fNote); } catch (Exception ignore) { }
                    }
                });
            }
        }).start();
    }

    /** Parse a Firestore REST "documents" list into entries sorted xp desc. */
    private static List<Entry> parseScores(String body) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(body);
            JSONArray docs = root.optJSONArray("documents");
            if (docs == null) return out;
            for (int i = 0; i < docs.length(); i++) {
                // Each document keeps its values under "fields" as typed wrappers, and xp arrives
                // as a string under integerValue.
                JSONObject f = docs.optJSONObject(i).optJSONObject("fields");
                if (f == null) continue;
                String name = "";
                JSONObject nf = f.optJSONObject("name");
                if (nf != null) name = nf.optString("stringValue", "");
                int xp = 0;
                JSONObject xf = f.optJSONObject("xp");
                if (xf != null) {
                    // A non-numeric or out-of-int-range value fails parseInt and becomes 0, which
                    // drops the entry below.
                    try { xp = Integer.parseInt(xf.optString("integerValue", "0")); }
                    catch (Exception ignore) { xp = 0; }
                }
                String cat = "";
                JSONObject cf = f.optJSONObject("category");
                if (cf != null) cat = cf.optString("stringValue", "");
                // Only positive xp is kept, so documents that are missing xp or hold 0 never
                // appear on the board.
                if (xp > 0) out.add(new Entry(name, xp, cat));
            }
        } catch (Exception ignore) { }
        Collections.sort(out, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) { return Integer.compare(b.xp, a.xp); }
        });
        // Applied after sorting, so the 20 highest remain; for example, 35 valid documents yield
        // the top 20.
        if (out.size() > 20) return out.subList(0, 20); // top-20
        return out;
    }

    /**
     * Reads the list fetchGlobalTop stored, which was already sorted, so the order is kept without
     * sorting again. Corrupt JSON yields an empty list, and the caller then keeps its default
     * hint.
     */
    private static List<Entry> readCache(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_GLOBAL_CACHE, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                out.add(new Entry(o.optString("n"), o.optInt("xp", 0), o.optString("c")));
            }
        } catch (Exception ignore) { }
        return out;
    }
}
