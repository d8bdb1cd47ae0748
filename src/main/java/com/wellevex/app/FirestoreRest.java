/*
 * Reads and writes documents in a Firestore database over its REST API with plain
 * HttpURLConnection calls, plus helpers that build and read Firestore's typed value JSON. Each
 * public network call first sends its request without credentials. If that fails, it gets an
 * idToken by anonymous sign-in, using the API key read from the bundled google-services.json, and
 * retries once with a Bearer header. The idToken is cached in SharedPreferences and shared by all
 * these calls; a retry whose error message contains 401 or 403 removes it, so the next call signs
 * in again. The network methods block on I/O.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FirestoreRest — Firestore REST API access.
 *
 * Every request is first tried without authentication. If it fails, the
 * request is retried with an idToken from Firebase Anonymous Authentication,
 * which is cached in SharedPreferences and sent as:
 *   Authorization: Bearer {idToken}
 */
public final class FirestoreRest {

    /**
     * PROJECT is spliced into both FS_BASE and the full document names used by commit writes, so
     * URLs and resource names always refer to the same project.
     */
    private static final String PROJECT  = "your-project-id";
    /**
     * Document paths append a slash plus collection and id to this base, and batch writes append
     * ":commit".
     */
    private static final String FS_BASE  = "https://firestore.googleapis.com/v1/projects/" +
                                            PROJECT + "/databases/(default)/documents";
    /**
     * Used separately for the connect and read timeouts, so each phase may take up to 12 seconds
     * and a whole request can run longer.
     */
    private static final long   NET_TIMEOUT_MS = 12000;

    /**
     * This preference file holds only the cached idToken under KEY_ID_TOKEN, where an empty string
     * means no token.
     */
    private static final String PREFS_FS = "psc_fs_common";
    private static final String KEY_ID_TOKEN = "fs_id_token";
    private FirestoreRest() {}

    // ── Storage ─────────────────────────────────────────────────────────────
    private static SharedPreferences prefs(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ctx.getSharedPreferences(PREFS_FS, Context.MODE_PRIVATE);
    }

    // ── API Key ──────────────────────────────────────────────────────────────
    public static String readApiKey(Context ctx) {
        // Takes the key from client[0].api_key[0].current_key in the asset. A missing level, an
        // empty key, or a read or parse error gives null, which listDocuments turns into an
        // exception and authToken turns into no retry.
        try {
            InputStream is = ctx.getAssets().open("google-services.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads the whole asset into memory 4 KB at a time until read returns -1.
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            is.close();
            JSONObject root = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
            JSONArray clients = root.optJSONArray("client");
            if (clients == null || clients.length() == 0) return null;
            // If the first client entry is not an object, optJSONObject gives null and the
            // resulting exception is caught, returning null.
            JSONArray keys = clients.optJSONObject(0).optJSONArray("api_key");
            if (keys == null || keys.length() == 0) return null;
            String k = keys.optJSONObject(0).optString("current_key", "");
            return k.isEmpty() ? null : k;
        } catch (Exception e) { return null; }
    }

    // ── HTTP GET ─────────────────────────────────────────────────────────────
    private static String httpGet(String urlStr, String bearerToken) throws Exception {
        // Returns the body for a 2xx status and otherwise throws an Exception whose message starts
        // "HTTP <code>: ". Callers scan that message for "401", "403" and "404" to decide how to
        // react.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(HttpUtil.url(urlStr)).openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout((int) NET_TIMEOUT_MS);
            c.setReadTimeout((int) NET_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "SampleClassApp/2.9.27");
            c.setRequestProperty("Accept", "application/json");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            int code = c.getResponseCode();
            // For non-2xx statuses the body comes from the error stream, which can be null and
            // leaves body empty.
            InputStream is = (code >= 200 && code < 300)
                    ? c.getInputStream() : c.getErrorStream();
            String body = "";
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
                is.close();
                body = new String(bos.toByteArray(), "UTF-8");
            }
            if (code < 200 || code >= 300) {
                // The body is cut to 200 characters to keep the message short, e.g. a missing
                // document gives "HTTP 404: " followed by at most 200 characters of JSON.
                throw new Exception("HTTP " + code + ": " +
                    (body.length() > 200 ? body.substring(0, 200) : body));
            }
            return body;
        } finally { if (c != null) c.disconnect(); }
    }

    // ── Anonymous Sign-In ────────────────────────────────────────────────────
    private static String anonymousSignIn(String apiKey) {
        // Creates a new anonymous account through the Identity Toolkit signUp endpoint and returns
        // its idToken. It gives null on a non-2xx status, a missing field or any exception, and
        // never throws, so callers only test for null.
        HttpURLConnection c = null;
        try {
            String urlStr = "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key="
                    + URLEncoder.encode(apiKey, "UTF-8");
            c = (HttpURLConnection) new URL(HttpUtil.url(urlStr)).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout((int) NET_TIMEOUT_MS);
            c.setReadTimeout((int) NET_TIMEOUT_MS);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            // returnSecureToken true asks the endpoint to include the idToken in its response.
            os.write("{\"returnSecureToken\":true}".getBytes("UTF-8"));
            os.close();
            int code = c.getResponseCode();
            // On an error status the error stream is read only to drain it; a null stream raises
            // an exception that the catch turns into null.
            InputStream is = (code >= 200 && code < 300)
                    ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            is.close();
            if (code >= 200 && code < 300) {
                JSONObject resp = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
                // The null fallback makes a response without idToken return null rather than an
                // empty string.
                return resp.optString("idToken", null);
            }
            return null;
        } catch (Exception e) { return null;
        } finally { if (c != null) c.disconnect(); }
    }

    // ── listDocuments ─────────────────────────────────────────────────────────
    public static JSONArray listDocuments(Context ctx, String collection,
                                          String orderBy, int pageSize) throws Exception {
        // The key is required up front even though the first attempt sends none, because the
        // fallback needs it to sign in.
        String apiKey = readApiKey(ctx);
        if (apiKey == null) throw new Exception("no api key");

        StringBuilder url = new StringBuilder(FS_BASE + "/" +
                URLEncoder.encode(collection, "UTF-8"));
        // pageSize below 1 is raised to 1, so 0 or -5 both send pageSize=1.
        url.append("?pageSize=").append(Math.max(1, pageSize));
        if (orderBy != null && !orderBy.isEmpty()) {
            // orderBy is URL-encoded as a whole, so "date desc" is sent as "date+desc".
            url.append("&orderBy=").append(URLEncoder.encode(orderBy, "UTF-8"));
        }

        // Attempt 1: no auth
        try {
            // Any failure here, including a network error or a JSON parse error, falls through to
            // the authenticated retry.
            String body = httpGet(url.toString(), null);
            JSONObject json = new JSONObject(body);
            // Returns null, not an empty array, when the response has no "documents" key, e.g. a
            // bare {} body.
            return json.optJSONArray("documents");
        } catch (Exception e1) {
            // Attempt 2: with anonymous auth token
            SharedPreferences p = prefs(ctx);
            // This inline logic matches authToken: reuse the cached token, or sign in once and
            // cache the result.
            String idToken = p.getString(KEY_ID_TOKEN, "");
            if (idToken.isEmpty()) {
                idToken = anonymousSignIn(apiKey);
                if (idToken != null) p.edit().putString(KEY_ID_TOKEN, idToken).apply();
            }
            // With no token the first attempt's error is rethrown, so the caller sees why the
            // unauthenticated call failed.
            if (idToken == null || idToken.isEmpty()) throw e1;
            try {
                String body = httpGet(url.toString(), idToken);
                JSONObject json = new JSONObject(body);
                return json.optJSONArray("documents");
            } catch (Exception e2) {
                // A 401 or 403 on the authenticated call means the cached token was rejected, so
                // it is removed and the next call signs in again. Other errors keep the token, and
                // String.valueOf guards against a null message.
                if (String.valueOf(e2.getMessage()).contains("401") || String.valueOf(e2.getMessage()).contains("403")) {
                    p.edit().remove(KEY_ID_TOKEN).apply();
                }
                throw e2;
            }
        }
    }

    // ── Field readers ────────────────────────────────────────────────────────
    public static String stringField(JSONObject doc, String key) {
        // Reads fields.<key> of a Firestore document JSON. It returns the stringValue, or the
        // timestampValue text when there is no stringValue, and "" for a missing field or any
        // other value type.
        try {
            JSONObject f = doc.optJSONObject("fields");
            if (f == null) return "";
            JSONObject v = f.optJSONObject(key);
            if (v == null) return "";
            if (v.has("stringValue")) return v.optString("stringValue", "");
            if (v.has("timestampValue")) return v.optString("timestampValue", "");
            return v.optString("stringValue", "");
        } catch (Exception e) { return ""; }
    }

    /**
     * integerValue arrives as a decimal string and is parsed, so {"integerValue":"42"} gives 42,
     * while doubleValue 3.9 truncates to 3. A value beyond int range makes parseInt throw, giving
     * 0.
     */
    public static int intField(JSONObject doc, String key) {
        try {
            JSONObject f = doc.optJSONObject("fields");
            if (f == null) return 0;
            JSONObject v = f.optJSONObject(key);
            if (v == null) return 0;
            if (v.has("integerValue")) return Integer.parseInt(v.optString("integerValue", "0"));
            if (v.has("doubleValue")) return (int) v.optDouble("doubleValue", 0);
            // Reached only when neither key is present, so this always yields 0.
            return v.optInt("integerValue", 0);
        } catch (Exception e) { return 0; }
    }

    /**
     * Gives false when the document has no fields, the field is absent, or it holds no
     * booleanValue.
     */
    public static boolean boolField(JSONObject doc, String key) {
        try {
            JSONObject f = doc.optJSONObject("fields");
            if (f == null) return false;
            JSONObject v = f.optJSONObject(key);
            if (v == null) return false;
            return v.optBoolean("booleanValue", false);
        } catch (Exception e) { return false; }
    }

    // ── Build Firestore REST value objects ───────────────────────────────────
    public static JSONObject fvS(String s) {
        // The fv helpers build Firestore typed values to place in a fields object; a null string
        // becomes "".
        JSONObject v = new JSONObject();
        try { v.put("stringValue", s == null ? "" : s); } catch (Exception ignored) {}
        return v;
    }

    public static JSONObject fvI(long n) {
        JSONObject v = new JSONObject();
        // The integer is written as a string, the REST encoding of 64-bit integers, so 7 becomes
        // {"integerValue":"7"}.
        try { v.put("integerValue", String.valueOf(n)); } catch (Exception ignored) {}
        return v;
    }

    public static JSONObject fvB(boolean b) {
        JSONObject v = new JSONObject();
        try { v.put("booleanValue", b); } catch (Exception ignored) {}
        return v;
    }

    /**
     * Builds {"arrayValue":{"values":[...]}} of string values. No arguments or a null array give
     * an empty array, which commitArrayUnion uses to create the field.
     */
    public static JSONObject fvArr(String... items) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject arr = new JSONObject();
            JSONArray values = new JSONArray();
            if (items != null) {
                for (String s : items) {
                    JSONObject v = new JSONObject();
                    v.put("stringValue", s == null ? "" : s);
                    values.put(v);
                }
            }
            arr.put("values", values);
            obj.put("arrayValue", arr);
        } catch (Exception ignored) {}
        return obj;
    }

    /**
     * Wraps fields as {"mapValue":{"fields":...}}, using an empty object for null.
     */
    public static JSONObject fvMap(JSONObject fields) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject map = new JSONObject();
            map.put("fields", fields == null ? new JSONObject() : fields);
            obj.put("mapValue", map);
        } catch (Exception ignored) {}
        return obj;
    }

    public static JSONObject fvTsNow() {
        JSONObject v = new JSONObject();
        try {
            // Formats the current time in UTC to whole seconds with a literal Z and no fraction. A
            // new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            v.put("timestampValue", iso.format(new Date()));
        } catch (Exception ignored) {}
        return v;
    }

    // ── HTTP POST / PATCH ────────────────────────────────────────────────────
    private static String httpPost(String urlStr, String jsonBody, String bearerToken) throws Exception {
        return httpWrite("POST", urlStr, jsonBody, bearerToken);
    }

    private static String httpPatch(String urlStr, String jsonBody, String bearerToken) throws Exception {
        return httpWrite("PATCH", urlStr, jsonBody, bearerToken);
    }
    /**
     * Handles status and error messages the same way as httpGet, but also sends a JSON request
     * body. The "HTTP <code>: " prefix lets commitIncrement tell server rejections from transport
     * errors.
     */
    private static String httpWrite(String method, String urlStr, String jsonBody,
                                     String bearerToken) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(HttpUtil.url(urlStr)).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout((int) NET_TIMEOUT_MS);
            c.setReadTimeout((int) NET_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "SampleClassApp/2.9.27");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            // jsonBody must not be null; a null raises NullPointerException before any response is
            // read.
            os.write(jsonBody.getBytes("UTF-8"));
            os.close();
            int code = c.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            String body = "";
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
                is.close();
                body = new String(bos.toByteArray(), "UTF-8");
            }
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code + ": " +
                    (body.length() > 200 ? body.substring(0, 200) : body));
            }
            return body;
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * This reuses or creates the cached token but never removes it. Callers clear it on 401 or
     * 403.
     */
    private static String authToken(Context ctx) {
        // Returns null instead of throwing, so callers rethrow their first-attempt error when no
        // token is available.
        try {
            String apiKey = readApiKey(ctx);
            if (apiKey == null) return null;
            SharedPreferences p = prefs(ctx);
            String t = p.getString(KEY_ID_TOKEN, "");
            // The token is stored only after a successful sign-in, so a failed sign-in is tried
            // again on the next call.
            if (t.isEmpty()) { t = anonymousSignIn(apiKey); if (t != null) p.edit().putString(KEY_ID_TOKEN, t).apply(); }
            return (t == null || t.isEmpty()) ? null : t;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns the same exception so callers can write throw dropStaleToken(ctx, e2). The token is
     * cleared only when the message contains 401 or 403.
     */
    private static Exception dropStaleToken(Context ctx, Exception e) {
        String m = String.valueOf(e.getMessage());
        if (m.contains("401") || m.contains("403")) prefs(ctx).edit().remove(KEY_ID_TOKEN).apply();
        return e;
    }

    // ── getDocument ──────────────────────────────────────────────────────────
    public static JSONObject getDocument(Context ctx, String collection, String docId) throws Exception {
        // Both segments are URL-encoded, so a docId containing "/" is sent as %2F and stays a
        // single path segment.
        String url = FS_BASE + "/" + URLEncoder.encode(collection, "UTF-8") + "/" + URLEncoder.encode(docId, "UTF-8");
        try {
            return new JSONObject(httpGet(url, null));
        } catch (Exception e1) {
            // A 404 on either attempt means the document does not exist, so the method returns
            // null instead of throwing; commitArrayUnion relies on this.
            if (String.valueOf(e1.getMessage()).contains("404")) return null;
            String t = authToken(ctx); if (t == null) throw e1;
            try { return new JSONObject(httpGet(url, t)); }
            catch (Exception e2) { if (String.valueOf(e2.getMessage()).contains("404")) return null; throw dropStaleToken(ctx, e2); }
        }
    }

    // ── createDocument ───────────────────────────────────────────────────────
    public static void createDocument(Context ctx, String collection, String docId, JSONObject fields) throws Exception {
        // Firestore expects typed values under "fields", e.g.
        // {"fields":{"name":{"stringValue":"x"}}}.
        JSONObject body = new JSONObject(); body.put("fields", fields);
        // The documentId query parameter names the new document. Firestore refuses the POST if
        // that document already exists, and that error passes through the same auth retry.
        String url = FS_BASE + "/" + URLEncoder.encode(collection, "UTF-8") + "?documentId=" + URLEncoder.encode(docId, "UTF-8");
        try { httpPost(url, body.toString(), null); return; } catch (Exception e1) {
            String t = authToken(ctx); if (t == null) throw e1;
            try { httpPost(url, body.toString(), t); } catch (Exception e2) { throw dropStaleToken(ctx, e2); }
        }
    }

    // ── patchDocument ────────────────────────────────────────────────────────
    public static void patchDocument(Context ctx, String collection, String docId, JSONObject fields, String... updateFields) throws Exception {
        JSONObject body = new JSONObject(); body.put("fields", fields);
        StringBuilder url = new StringBuilder(FS_BASE + "/" + URLEncoder.encode(collection, "UTF-8") + "/" + URLEncoder.encode(docId, "UTF-8"));
        // Each updateFields entry adds one updateMask.fieldPaths parameter, so "a","b" gives
        // ?updateMask.fieldPaths=a&updateMask.fieldPaths=b. With no entries, the PATCH replaces
        // all of the document's fields.
        if (updateFields != null) for (String f : updateFields) {
            // The base URL has no query string, so the first parameter gets "?" and later ones
            // "&".
            url.append(url.indexOf("?") >= 0 ? "&" : "?").append("updateMask.fieldPaths=").append(URLEncoder.encode(f, "UTF-8"));
        }
        String u = url.toString();
        String bodyStr = body.toString();
        // The URL and body are built once so both attempts send identical requests.
        try { httpPatch(u, bodyStr, null); return; } catch (Exception e1) {
            String t = authToken(ctx); if (t == null) throw e1;
            try { httpPatch(u, bodyStr, t); } catch (Exception e2) { throw dropStaleToken(ctx, e2); }
        }
    }

    // ── commitIncrement ──────────────────────────────────────────────────────
    public static void commitIncrement(Context ctx, String collection, String docId, String field, long delta) throws Exception {
        // Commit writes name the document by its full resource path rather than a URL, with
        // collection and docId inserted as given.
        String fullName = "projects/" + PROJECT + "/databases/(default)/documents/" + collection + "/" + docId;
        JSONObject transform = new JSONObject();
        transform.put("document", fullName);
        JSONArray ft = new JSONArray(); JSONObject ftObj = new JSONObject();
        ftObj.put("fieldPath", field);
        // The operand is an integerValue string, so a delta of -3 sends "-3" and subtracts.
        JSONObject incVal = new JSONObject(); incVal.put("integerValue", String.valueOf(delta));
        ftObj.put("increment", incVal); ft.put(ftObj);
        transform.put("fieldTransforms", ft);
        // A write holding only a transform makes the server apply fieldTransforms, so increments
        // from several clients at once all count.
        JSONObject write = new JSONObject(); write.put("transform", transform);
        JSONArray writes = new JSONArray(); writes.put(write);
        JSONObject body = new JSONObject(); body.put("writes", writes);
        String url = FS_BASE + ":commit";
        String bodyStr = body.toString();
        try { httpPost(url, bodyStr, null); return; } catch (Exception e1) {
            // Only a server rejection is retried; a lost response may already have applied the increment.
            if (!String.valueOf(e1.getMessage()).startsWith("HTTP ")) throw e1;
            String t = authToken(ctx); if (t == null) throw e1;
            try { httpPost(url, bodyStr, t); } catch (Exception e2) { throw dropStaleToken(ctx, e2); }
        }
    }

    // ── commitArrayUnion ─────────────────────────────────────────────────────
    public static void commitArrayUnion(Context ctx, String collection, String docId, String field, JSONArray items) throws Exception {
        // Create the document with an empty array first if it does not exist yet
        try {
            // The existence check and create are best-effort. Any error, such as the document
            // appearing between check and create, is swallowed, and the commit below still runs.
            if (getDocument(ctx, collection, docId) == null) {
                JSONObject fields = new JSONObject();
                fields.put(field, fvArr());
                createDocument(ctx, collection, docId, fields);
            }
        } catch (Exception ignored) {}
        String fullName = "projects/" + PROJECT + "/databases/(default)/documents/" + collection + "/" + docId;
        JSONObject transform = new JSONObject();
        transform.put("document", fullName);
        JSONArray ft = new JSONArray(); JSONObject ftObj = new JSONObject();
        ftObj.put("fieldPath", field);
        // appendMissingElements adds only items not already present, so adding ["a","b"] to
        // ["b","c"] gives ["b","c","a"]. Items must already be Firestore value objects such as fvS
        // results, and null sends an empty list.
        JSONObject elems = new JSONObject(); elems.put("values", items == null ? new JSONArray() : items);
        ftObj.put("appendMissingElements", elems); ft.put(ftObj);
        transform.put("fieldTransforms", ft);
        JSONObject write = new JSONObject(); write.put("transform", transform);
        JSONArray writes = new JSONArray(); writes.put(write);
        JSONObject body = new JSONObject(); body.put("writes", writes);
        String url = FS_BASE + ":commit";
        String bodyStr = body.toString();
        // Unlike commitIncrement, every failure is retried here, because appending missing
        // elements twice leaves the same array.
        try { httpPost(url, bodyStr, null); return; } catch (Exception e1) {
            String t = authToken(ctx); if (t == null) throw e1;
            try { httpPost(url, bodyStr, t); } catch (Exception e2) { throw dropStaleToken(ctx, e2); }
        }
    }

    // ── fmtDate ──────────────────────────────────────────────────────────────
    public static String fmtDate(String iso) {
        // Rearranges the first 10 characters from yyyy-MM-dd to dd-MM-yyyy. Shorter input gives
        // "", and a prefix with fewer than two dashes makes p[2] throw, which also gives "".
        if (iso == null || iso.length() < 10) return "";
        try { String[] p = iso.substring(0,10).split("-"); return p[2]+"-"+p[1]+"-"+p[0]; }
        catch (Exception e) { return ""; }
    }
}
