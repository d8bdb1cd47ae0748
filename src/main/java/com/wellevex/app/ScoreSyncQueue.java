package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ScoreSyncQueue — offline-first scoreboard sync.
 *
 * Scores are stored durably in SharedPreferences by {@link #enqueue} and
 * HTTP-PATCHed to Firestore `/scores/{uid}` by {@link #flush} when online,
 * using an anonymous-auth ID token. Successfully uploaded items are removed;
 * after the first failed upload the item and everything after it stay queued.
 */
public final class ScoreSyncQueue {

	private static final String PREFS_QUEUE = "psc_score_queue";
	/**
	 * The whole queue is one JSON string. Elements are appended, so index 0 is always the oldest.
	 */
	private static final String KEY_QUEUE = "queue";   // JSON array of {json,enqueuedAt}

	private static final String PREFS_BOARD = "psc_board";
	private static final String KEY_UID = "lb_uid";       // locally generated document uid
	private static final String KEY_LAST_PUSHED_XP = "last_pushed_xp";
	private static final String KEY_ID_TOKEN = "fs_id_token";

	private static final String PROJECT = "sample-quiz-hub"; // LeaderboardManager reads scores/{uid} from this project
	private static final String FS_BASE =
			"https://firestore.googleapis.com/v1/projects/" + PROJECT
			+ "/databases/(default)/documents/scores";

	private static final long NET_TIMEOUT_MS = 12_000;
	/**
	 * With a cap of 50, the 51st enqueue drops the oldest entry.
	 */
	private static final int MAX_QUEUE = 50; // cap so a stuck offline user can't bloat storage

	private static final Object LOCK = new Object(); // guards the stored queue and the two fields below
	private static boolean flushing; // a flush thread is running
	private static int added;        // items enqueued since the running flush read the queue

	private ScoreSyncQueue() {}

	/**
	 * Queue an already-built Firestore fields-JSON body for later sync. Durable:
	 * survives process death and offline periods. Never throws.
	 */
	public static void enqueue(android.content.Context ctx, String fieldsJson) {
		// A null context or a null or empty body stores nothing, which includes the "" that
		// buildScoreJson returns on failure.
		if (ctx == null || fieldsJson == null || fieldsJson.isEmpty()) return;
		try {
			synchronized (LOCK) {
			SharedPreferences sp = ctx.getSharedPreferences(PREFS_QUEUE, Context.MODE_PRIVATE);
			JSONArray q;
			// An unparsable stored queue is replaced by an empty one, so its old contents are lost
			// on this write.
			try { q = new JSONArray(sp.getString(KEY_QUEUE, "[]")); }
			catch (Exception e) { q = new JSONArray(); }
			JSONObject item = new JSONObject();
			item.put("json", fieldsJson);
			item.put("enqueuedAt", utcNow());
			q.put(item);
			// bound the queue (drop oldest) so it can't grow forever
			while (q.length() > MAX_QUEUE) q.remove(0);
			sp.edit().putString(KEY_QUEUE, q.toString()).apply();
			added++;
			}
		} catch (Exception ignored) {}
	}

	/** Number of scores waiting to be uploaded (diagnostics). */
	public static int pendingCount(android.content.Context ctx) {
		if (ctx == null) return 0;
		try {
			return new JSONArray(ctx.getSharedPreferences(PREFS_QUEUE, Context.MODE_PRIVATE)
					.getString(KEY_QUEUE, "[]")).length();
		} catch (Exception e) { return 0; }
	}

	/** Build the Firestore fields-JSON for a score. */
	public static String buildScoreJson(String name, int xp, String category) {
		try {
			// xp is clamped at zero, e.g. -5 is sent as "0". Firestore's REST format carries
			// integerValue as a string. ts records build time, not upload time.
			return "{\"fields\":{"
					+ "\"name\":{\"stringValue\":\"" + esc(name) + "\"},"
					+ "\"xp\":{\"integerValue\":\"" + Math.max(0, xp) + "\"},"
					+ "\"category\":{\"stringValue\":\"" + esc(category) + "\"},"
					+ "\"ts\":{\"timestampValue\":\"" + utcNow() + "\"}"
					+ "}}";
		} catch (Exception e) { return ""; }
	}

	/**
	 * Flush all pending scores. Fire-and-forget; safe to call on the main thread
	 * (does its work on a background thread).
	 */
	public static void flush(final android.content.Context context) {
		if (context == null) return;
		// The application context is used so the background thread holds no Activity.
		final android.content.Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override public void run() {
				synchronized (LOCK) { if (flushing) return; flushing = true; }
				try {
					// Each of these early returns (offline, empty queue, no key, no token) leaves
					// the stored queue untouched, so every item waits for a later flush.
					if (!isOnline(app)) return;
					SharedPreferences sp = app.getSharedPreferences(PREFS_QUEUE, Context.MODE_PRIVATE);
					JSONArray q;
					synchronized (LOCK) {
						try { q = new JSONArray(sp.getString(KEY_QUEUE, "[]")); } catch (Exception e) { return; }
						added = 0;
					}
					if (q.length() == 0) return;

					String apiKey = readApiKey(app);
					if (apiKey == null) return;
					String token = getToken(app, apiKey);
					if (token == null) return; // can't write without auth

					// Every item patches the same per-install document, and the queue is walked
					// oldest first. The newest queued score is therefore the one left in the
					// document.
					String docUid = URLEncoder.encode(localUid(app), "UTF-8");
					String patchUrl = FS_BASE + "/" + docUid;

					// Walk the queue; uploaded items are removed, and after the first
					// failure that item and all later ones are kept for the next flush.
					JSONArray remaining = new JSONArray();
					boolean networkDown = false; // once an upload fails, stop dialing for this flush
					for (int i = 0; i < q.length(); i++) {
						JSONObject item = q.optJSONObject(i);
						if (item == null) continue;
						if (networkDown) { // keep remaining items queued without dialing
							remaining.put(item);
							continue;
						}
						String json = item.optString("json", null);
						// Items without a json body are dropped, not re-queued.
						if (json == null || json.isEmpty()) continue; // drop malformed
						try {
							httpPatch(patchUrl, json, token);
							// success — record the highest pushed xp
							try { markPushed(app, item); } catch (Exception ignoreME) {}
							// uploaded; do not keep
						} catch (Exception e) {
							String msg = String.valueOf(e.getMessage());
							// This relies on httpPatch's exception message starting "HTTP <code>".
							// Changing that text disables the token refresh.
							if (msg.contains("HTTP 401") || msg.contains("HTTP 403")) {
								// expired/invalid cached token — refresh once and retry
								clearToken(app);
								// Each failing item gets at most one fresh sign-in. On success the
								// fresh token is kept for the remaining items.
								String fresh = anonymousSignIn(apiKey);
								if (fresh != null) {
									saveToken(app, fresh);
									try {
										httpPatch(patchUrl, json, fresh);
										markPushed(app, item);
										token = fresh;
										continue; // uploaded
									} catch (Exception ignoreMe) { /* fall through */ }
								}
							}
							// Upload failed → keep this item and everything after it;
							// stop dialing for the rest of this flush.
							networkDown = true;
							remaining.put(item);
						}
					}
					// The stored queue is replaced with only the kept items, so it becomes [] when
					// every upload succeeds.
					synchronized (LOCK) {
						JSONArray cur;
						try { cur = new JSONArray(sp.getString(KEY_QUEUE, "[]")); } catch (Exception e) { cur = new JSONArray(); }
						for (int i = Math.max(0, cur.length() - added); i < cur.length(); i++) remaining.put(cur.opt(i));
						while (remaining.length() > MAX_QUEUE) remaining.remove(0);
						sp.edit().putString(KEY_QUEUE, remaining.toString()).apply();
					}
				} catch (Exception ignored) {
				} finally { synchronized (LOCK) { flushing = false; } }
			}
		}).start();
	}

	/**
	 * After a successful upload, read back xp from the patch body and raise
	 * last_pushed_xp in psc_board if it is higher. Never throws.
	 */
	private static void markPushed(android.content.Context ctx, JSONObject item) {
		try {
			String jsonBody = item.optString("json", "");
			JSONObject fields = new JSONObject(jsonBody).optJSONObject("fields");
			if (fields == null) return;
			JSONObject xpField = fields.optJSONObject("xp");
			if (xpField == null) return;
			// A non-numeric integerValue throws and is swallowed, leaving last_pushed_xp
			// unchanged.
			int xp = Integer.parseInt(xpField.optString("integerValue", "0"));
			android.content.SharedPreferences sp =
					ctx.getSharedPreferences(PREFS_BOARD, Context.MODE_PRIVATE);
			// The stored value only ever rises: with 120 stored and 80 pushed, it stays 120.
			if (xp > sp.getInt(KEY_LAST_PUSHED_XP, 0)) {
				sp.edit().putInt(KEY_LAST_PUSHED_XP, xp).apply();
			}
		} catch (Exception ignored) {}
	}

	// ── helpers ──────────────────────────────────────────────────

	private static String localUid(android.content.Context ctx) {
		// The uid is generated once per install and persisted. If prefs fail, each call returns a
		// new random uid and so targets a different document.
		try {
			SharedPreferences sp = ctx.getSharedPreferences(PREFS_BOARD, Context.MODE_PRIVATE);
			String uid = sp.getString(KEY_UID, "");
			if (uid.isEmpty()) {
				uid = UUID.randomUUID().toString();
				sp.edit().putString(KEY_UID, uid).apply();
			}
			return uid;
		} catch (Exception e) { return UUID.randomUUID().toString(); }
	}

	private static boolean isOnline(android.content.Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager)
					ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) { return false; }
	}

	/**
	 * Locale.US keeps the digits ASCII. The output is UTC with millisecond precision and a literal
	 * Z.
	 */
	private static String utcNow() {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.format(new Date());
		} catch (Exception e) { return "2026-01-01T00:00:00.000Z"; }
	}

	/**
	 * Backslashes are escaped first so the backslashes added before quotes are not doubled.
	 */
	private static String esc(String s) {
		if (s == null) return "";
		String r = s.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
		StringBuilder b = new StringBuilder();
		for (char c : r.toCharArray()) {
			if (c < 0x20) b.append(String.format(Locale.US, "\\u%04x", (int) c)); else b.append(c);
		}
		return b.toString();
	}

	/**
	 * Only the first client's first api_key.current_key is read. A missing or empty key returns
	 * null, and flush then uploads nothing.
	 */
	private static String readApiKey(android.content.Context ctx) {
		try {
			InputStream in = ctx.getAssets().open("google-services.json");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096]; int n;
			while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
			in.close();
			JSONObject root = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
			JSONArray clients = root.optJSONArray("client");
			if (clients == null || clients.length() == 0) return null;
			JSONArray keys = clients.optJSONObject(0).optJSONArray("api_key");
			if (keys == null || keys.length() == 0) return null;
			String k = keys.optJSONObject(0).optString("current_key", "");
			return k.isEmpty() ? null : k;
		} catch (Exception e) { return null; }
	}

	/**
	 * A cached token is returned without any expiry check. An expired token surfaces as HTTP
	 * 401/403 in flush, which clears it and signs in again.
	 */
	private static String getToken(android.content.Context ctx, String apiKey) {
		try {
			SharedPreferences sp = ctx.getSharedPreferences(PREFS_BOARD, Context.MODE_PRIVATE);
			String t = sp.getString(KEY_ID_TOKEN, "");
			if (!t.isEmpty()) return t;
			t = anonymousSignIn(apiKey);
			if (t != null) sp.edit().putString(KEY_ID_TOKEN, t).apply();
			return t;
		} catch (Exception e) { return null; }
	}

	private static void saveToken(android.content.Context ctx, String t) {
		try { ctx.getSharedPreferences(PREFS_BOARD, Context.MODE_PRIVATE)
				.edit().putString(KEY_ID_TOKEN, t).apply(); } catch (Exception ignored) {}
	}

	private static void clearToken(android.content.Context ctx) {
		try { ctx.getSharedPreferences(PREFS_BOARD, Context.MODE_PRIVATE)
				.edit().remove(KEY_ID_TOKEN).apply(); } catch (Exception ignored) {}
	}

	/**
	 * Any non-2xx status or exception yields null, including a null error stream.
	 */
	private static String anonymousSignIn(String apiKey) {
		HttpURLConnection conn = null;
		try {
			String urlStr = "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key="
					+ URLEncoder.encode(apiKey, "UTF-8");
			conn = (HttpURLConnection) new URL(HttpUtil.url(urlStr)).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout((int) NET_TIMEOUT_MS);
			conn.setReadTimeout((int) NET_TIMEOUT_MS);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write("{\"returnSecureToken\":true}".getBytes("UTF-8"));
			os.close();
			int code = conn.getResponseCode();
			InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096]; int n;
			while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
			is.close();
			if (code >= 200 && code < 300) {
				return new JSONObject(new String(bos.toByteArray(), "UTF-8")).optString("idToken", null);
			}
			return null;
		} catch (Exception e) { return null; }
		finally { if (conn != null) conn.disconnect(); }
	}

	/**
	 * Throws on any non-2xx status with the message "HTTP <code>: " plus at most 200 characters of
	 * the response body. flush matches on this prefix.
	 */
	private static void httpPatch(String urlStr, String body, String idToken) throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpUtil.url(urlStr)).openConnection();
			conn.setRequestMethod("PATCH");
			conn.setConnectTimeout((int) NET_TIMEOUT_MS);
			conn.setReadTimeout((int) NET_TIMEOUT_MS);
			conn.setRequestProperty("User-Agent", "ExampleLearn-App/2.9.30");
			conn.setRequestProperty("Accept", "application/json");
			// With a null or empty token the request goes out without an Authorization header.
			if (idToken != null && !idToken.isEmpty()) {
				conn.setRequestProperty("Authorization", "Bearer " + idToken);
			}
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();

			int code = conn.getResponseCode();
			InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
			String respBody = "";
			if (is != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192]; int n;
				while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
				is.close();
				respBody = new String(bos.toByteArray(), "UTF-8");
			}
			if (code < 200 || code >= 300) {
				throw new Exception("HTTP " + code + ": "
						+ (respBody.length() > 200 ? respBody.substring(0, 200) : respBody));
			}
		} finally { if (conn != null) conn.disconnect(); }
	}
}
