/*
 * Keeps one device's referral identity, referral rewards, unlocked e-books and coin wallet in a
 * private SharedPreferences file, and mirrors them to per-user documents in Firestore through
 * FirestoreRest calls. The id from getUserId keys the user's document in the referrals collection,
 * and a separate referral_codes collection maps each code back to its owner's id so
 * applyReferralCode can find the referrer. Network work runs on a new thread via bg and reports
 * back on the main thread via post, while the cached getters let UI code render synchronously from
 * the last stored values. Server reads flow into the cache through syncCacheFromDoc or
 * refreshCoins, and the claim, credit and redeem methods write to Firestore first and patch the
 * cache afterwards.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Referral Reward System.
 * - Har installer ko ek unique referral code milta hai (Firestore: referrals/{uid})
 * - Dosra device code se join karega to referrer ka count +1 hota hai
 * - REFERRAL_TARGET (10) referrals pe "2 e-books free" reward claim hota hai (once)
 * - Unlocked ebooks 'unlockedEbooks' array me save (Firestore + SharedPrefs)
 *
 * Anonymous stable UID SharedPreferences me banta hai.
 */
public final class ReferralManager {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private ReferralManager() {}

    /**
     * Compared with >= in applyReferralCode and refreshStatus, so a count that jumps past 10 still
     * raises the reward flag, provided the flag was neither raised nor claimed before.
     */
    public static final int REFERRAL_TARGET = 10;
    public static final int REWARD_EBOOK_COUNT = 2;
    /** Har referral pe 1 ebook free */
    public static final int WELCOME_EBOOK_COUNT = 1;

    /** Purchase commission: 5% coins credit in referrer's wallet */
    public static final double COMMISSION_RATE = 0.05;
    /** Coin value: 200 coins = ₹1 (1 coin = ₹0.005) */
    public static final int COINS_PER_RUPEE = 200;
    /** Koi bhi ebook 5000 coins me unlock (~₹25 jitne coins) */
    public static final int COINS_PER_EBOOK = 5000;

    /**
     * Name of the single private preferences file behind every key below and behind the welcome,
     * bonus and coin keys declared further down; every accessor goes through prefs, so all methods
     * share the same stored state.
     */
    private static final String PREFS = "psc_referral";
    private static final String K_USER_ID = "user_id";
    private static final String K_CODE = "code";
    private static final String K_COUNT = "referral_count";
    private static final String K_REWARD_AVAILABLE = "reward_available";
    private static final String K_REWARD_CLAIMED = "reward_claimed";
    private static final String K_REFERRED_BY = "referred_by";
    private static final String K_UNLOCKED = "unlocked_ebooks";
    private static final String K_PENDING_CODE = "pending_code";

    /**
     * Going through the application context yields the same file whichever Activity or Service
     * context a caller passes in.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stable anonymous device id. */
    public static synchronized String getUserId(Context c) {
        // Synchronized on the class so two background threads calling this at first launch cannot
        // both see an empty id and store different ones; apply updates the in-memory preferences
        // at once, so the second caller reads the id the first one stored.
        SharedPreferences p = prefs(c);
        // An empty default means no id has been stored yet; once stored, the same id is returned
        // on every later call until the app's preferences are cleared.
        String id = p.getString(K_USER_ID, "");
        if (id.isEmpty()) {
            // ANDROID_ID se stable id; na mile to random UUID
            try {
                String aid = android.provider.Settings.Secure.getString(
                        c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // "9774d56d682e549c" kai devices pe same aata hai, isliye skip
                if (aid != null && !aid.isEmpty() && !"9774d56d682e549c".equals(aid)) {
                    // Ids taken from ANDROID_ID carry a dev- prefix, which keeps them apart in
                    // form from the bare UUID fallback below.
                    id = "dev-" + aid;
                }
            } catch (Exception ig) { /* ignore */ }
            // Reached when ANDROID_ID is null, empty, the skipped value, or reading it threw.
            if (id.isEmpty()) id = UUID.randomUUID().toString();
            // Persisted immediately, so a random UUID is generated at most once until the
            // preferences are cleared.
            p.edit().putString(K_USER_ID, id).apply();
        }
        return id;
    }

    /**
     * Device-stable referral code: ANDROID_ID (na mile to persisted user id) ke
     * SHA-256 hash se deterministic banta hai. Error pe "" return.
     */
    public static String deviceStableCode(Context c) {
        // Unlike getUserId, this reads ANDROID_ID on every call and falls back to the stored id
        // only when ANDROID_ID is null or empty, so the same ANDROID_ID always yields the same
        // code.
        try {
            String aid = android.provider.Settings.Secure.getString(
                    c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (aid == null || aid.isEmpty()) aid = getUserId(c); // ANDROID_ID null → persisted id se stable
            // The fixed PSC-REF: text is hashed together with the id; SHA-256 gives 32 bytes, of
            // which only the first CODE_LEN are used.
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(("PSC-REF:" + aid).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(CODE_PREFIX);
            for (int i = 0; i < CODE_LEN; i++) {
                // Each byte is made unsigned with & 0xFF and reduced modulo the 31-character
                // alphabet: a byte 0xC8 is 200, 200 % 31 is 14, and index 14 is R. The result is
                // PSC- plus six characters, the same shape normalizeCode accepts.
                sb.append(CODE_ALPHABET.charAt((h[i] & 0xFF) % CODE_ALPHABET.length()));
            }
            return sb.toString();
        } catch (Exception e) {
            // Callers treat the empty string as failure; ensureCode then takes its
            // Firestore-generated code path.
            return "";
        }
    }

    // ---- Join link se aaya pending code ----
    public static void setPendingCode(Context c, String code) {
        // Only codes that pass normalizeCode are stored, so a malformed join-link value leaves any
        // earlier pending code in place.
        String n = normalizeCode(code);
        if (n.isEmpty()) return;
        prefs(c).edit().putString(K_PENDING_CODE, n).apply();
    }

    /**
     * Returns the normalized PSC- form, or empty when nothing is pending; applyReferralCode clears
     * it only after a successful referral.
     */
    public static String getPendingCode(Context c) {
        return prefs(c).getString(K_PENDING_CODE, "");
    }

    public static void clearPendingCode(Context c) {
        prefs(c).edit().remove(K_PENDING_CODE).apply();
    }

    private static final String CODE_PREFIX = "PSC-";
    /**
     * 31 characters, which gives 31^6, about 887 million, possible six-character bodies.
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"; // ambiguous chars hata diye
    private static final int CODE_LEN = 6;

    /**
     * Accepts codes typed by users or carried in links in loose form: case, outer whitespace,
     * inner spaces and hyphens are ignored, and a leading PSC is dropped before the six-character
     * body is checked. For example, " psc-ab c23 4 " becomes PSCABC234, then ABC234, which passes
     * and returns PSC-ABC234; a body containing 0 or O fails the alphabet check and returns empty,
     * as does null.
     */
    public static String normalizeCode(String raw) {
        if (raw == null) return "";
        String u = raw.trim().toUpperCase().replace(" ", "").replace("-", "");
        if (u.startsWith("PSC")) u = u.substring(3);
        if (u.length() != CODE_LEN) return "";
        for (int i = 0; i < u.length(); i++) {
            if (CODE_ALPHABET.indexOf(u.charAt(i)) < 0) return "";
        }
        // Re-adding the prefix with its hyphen gives one canonical form, which is also the form
        // used as the referral_codes document id.
        return CODE_PREFIX + u;
    }

    /**
     * Produces a random body of the same shape as deviceStableCode output; it is not unique by
     * itself, so callers check referral_codes before using it, except in ensureCode's offline
     * fallback.
     */
    private static String randomCode() {
        StringBuilder sb = new StringBuilder(CODE_PREFIX);
        Random r = new Random();
        for (int i = 0; i < CODE_LEN; i++) {
            sb.append(CODE_ALPHABET.charAt(r.nextInt(CODE_ALPHABET.length())));
        }
        return sb.toString();
    }

    // ---- Cached getters (UI sync render ke liye) ----
    public static String getCachedCode(Context c) { return prefs(c).getString(K_CODE, ""); }
    /**
     * These cached getters read only local preferences and never touch the network, so they return
     * defaults (empty, 0, false) until a sync or claim has written the key.
     */
    public static int getCachedCount(Context c) { return prefs(c).getInt(K_COUNT, 0); }
    public static boolean isRewardAvailable(Context c) { return prefs(c).getBoolean(K_REWARD_AVAILABLE, false); }
    public static boolean isRewardClaimed(Context c) { return prefs(c).getBoolean(K_REWARD_CLAIMED, false); }

    /**
     * The cache holds a JSON array string; a corrupt value yields the entries added before the
     * failure, usually none, and a null entry becomes an empty string through optString.
     */
    public static List<String> getUnlockedEbookIds(Context c) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(c).getString(K_UNLOCKED, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i, ""));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Null or empty ids are never treated as unlocked; otherwise this is a linear search of the
     * cached list, which is only as fresh as the last sync or local unlock.
     */
    public static boolean isEbookUnlocked(Context c, String ebookId) {
        if (ebookId == null || ebookId.isEmpty()) return false;
        return getUnlockedEbookIds(c).contains(ebookId);
    }

    /**
     * Falls back to the device user id when no code is cached yet, so the text always carries some
     * identifier in both the link and the code line.
     */
    public static String buildShareText(Context c) {
        String code = getCachedCode(c);
        if (code.isEmpty()) code = getUserId(c);
        String link = LINK_BASE + code;
        return "📚 BRIGHT LEARNING HUB — India's Trusted Education App!\n\n"
                + "Free PDFs, E-Books, Mock Tests, Videos sab kuch ek jagah! 🎯\n\n"
                + "Mere referral link se download karo:\n" + link + "\n\n"
                + "Referral Code: " + code + "\n"
                + "🎁 Join karte hi 1 E-Book FREE + 🪙 Coins kamao!\n"
                + "Learn • Practice • Test • Analyze • Improve 🚀";
    }

    /** Network call ke baad main thread pe callback. */
    public interface Callback { void onDone(boolean ok, String msg); }

    /**
     * A Handler on the main looper lets UI code in the callback touch views. A null callback is
     * allowed, and an exception thrown by the callback is swallowed rather than propagating on the
     * main thread.
     */
    private static void post(Callback cb, boolean ok, String msg) {
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(() -> { try { cb.onDone(ok, msg); } catch (Exception ignored) {} });
    }

    /**
     * Starts a fresh thread per call with no pool or ordering; an uncaught exception in the task
     * is dropped, so each flow must post its own failure callback before it returns.
     */
    private static void bg(Runnable r) {
        new Thread(() -> { try { r.run(); } catch (Exception ignored) {} }).start();
    }

    // =====================================================================
    //  MAIN FLOWS
    // =====================================================================

    /** Dashboard khulte hi: code ensure karo (exist ho to, warna naya banao). */
    public static void ensureCode(Context ctx, Callback cb) {
        // Only the application context is captured by the background lambdas below.
        final Context app = ctx.getApplicationContext();
        // Pehle local cache, warna ANDROID_ID se deterministic code turant
        // (Firestore ka wait nahi).
        String fast = getCachedCode(app);
        // Fast path: the callback still goes through post, so it arrives on the main thread even
        // here.
        if (!fast.isEmpty()) { post(cb, true, fast); return; }
        // Naye device/install pe bhi device-stable code. Background me isi code ko
        // Firestore me backup bhi kar denge.
        String devCode = deviceStableCode(app);
        // Second path: the device-stable code is cached and reported at once, and the Firestore
        // round trip happens afterwards; if the existing document stores a different non-empty
        // code, syncCacheFromDoc replaces the cached one.
        if (!devCode.isEmpty()) {
            prefs(app).edit().putString(K_CODE, devCode).apply();
            String uid0 = getUserId(app);
            // Background: Firestore me doc nahi → is code se bana do,
            // aur existing doc ho to baaki state (count/reward/unlocked) sync ho jaye
            bg(() -> {
                try {
                    JSONObject existing = FirestoreRest.getDocument(app, "referrals", uid0);
                    // No document yet: create both the user's referrals document and the
                    // code-to-owner mapping for this code.
                    if (existing == null) {
                        // doc missing → is stable code se backup bana do
                        trySyncCodeToFirestore(app, uid0, devCode);
                    } else {
                        syncCacheFromDoc(app, existing);
                    }
                } catch (Exception ignored) {}
            });
            // Posted without waiting for the background work, so the caller gets devCode even if
            // the server document later turns out to hold another code.
            post(cb, true, devCode);
            return;
        }
        // Third path, reached only when deviceStableCode returned empty: the code is looked up or
        // created entirely in the background.
        bg(() -> {
            String uid = getUserId(app);
            try {
                JSONObject doc = FirestoreRest.getDocument(app, "referrals", uid);
                if (doc != null) {
                    syncCacheFromDoc(app, doc);
                    String c = FirestoreRest.stringField(doc, "code");
                    if (!c.isEmpty()) { post(cb, true, c); return; }
                }
                // Naya code: unique check karo (retry loop)
                String newCode = null;
                // Up to 8 random candidates are tried; a candidate is accepted when referral_codes
                // returns no document for it.
                for (int i = 0; i < 8; i++) {
                    String cand = randomCode();
                    if (FirestoreRest.getDocument(app, "referral_codes", cand) == null) {
                        newCode = cand; break;
                    }
                }
                // All eight candidates already had a document: report failure rather than reuse a
                // taken code.
                if (newCode == null) { post(cb, false, "code nahi ban paya"); return; }

                // Initial state of a new user: zero referrals, no referrer, no unlocks, reward
                // neither available nor claimed, and a creation timestamp; trySyncCodeToFirestore
                // and ensureCodeSync write the same set.
                JSONObject dfields = new JSONObject();
                dfields.put("code", FirestoreRest.fvS(newCode));
                dfields.put("referralCount", FirestoreRest.fvI(0L));
                dfields.put("referredBy", FirestoreRest.fvS(""));
                dfields.put("unlockedEbooks", FirestoreRest.fvArr());
                dfields.put("rewardAvailable", FirestoreRest.fvB(false));
                dfields.put("rewardClaimed", FirestoreRest.fvB(false));
                dfields.put("createdAt", FirestoreRest.fvTsNow());
                FirestoreRest.createDocument(app, "referrals", uid, dfields);

                // This reverse mapping from code to user id is what applyReferralCode reads to
                // find a referrer.
                JSONObject cfields = new JSONObject();
                cfields.put("userId", FirestoreRest.fvS(uid));
                FirestoreRest.createDocument(app, "referral_codes", newCode, cfields);

                // Cached only after both creates return, so a failure before this line lands in
                // the catch below.
                prefs(app).edit().putString(K_CODE, newCode).apply();
                post(cb, true, newCode);
            } catch (Exception e) {
                // Offline/Firebase issue — random code fallback
                String fb = randomCode();
                prefs(app).edit().putString(K_CODE, fb).apply();
                // Background me register karne ki koshish (best-effort)
                bg(() -> trySyncCodeToFirestore(app, getUserId(app), fb));
                post(cb, true, fb);
            }
        });
    }

    /**
     * Code ko Firestore me (referrals + referral_codes) register karne ki best-effort try.
     * Error chupchap ignore hota hai.
     */
    private static void trySyncCodeToFirestore(Context app, String uid, String code) {
        // Writes the same initial fields as a new user. Any exception is swallowed, and if the
        // first create throws, the referral_codes mapping is not attempted at all.
        try {
            JSONObject dfields = new JSONObject();
            dfields.put("code", FirestoreRest.fvS(code));
            dfields.put("referralCount", FirestoreRest.fvI(0L));
            dfields.put("referredBy", FirestoreRest.fvS(""));
            dfields.put("unlockedEbooks", FirestoreRest.fvArr());
            dfields.put("rewardAvailable", FirestoreRest.fvB(false));
            dfields.put("rewardClaimed", FirestoreRest.fvB(false));
            dfields.put("createdAt", FirestoreRest.fvTsNow());
            FirestoreRest.createDocument(app, "referrals", uid, dfields);
            JSONObject cfields = new JSONObject();
            cfields.put("userId", FirestoreRest.fvS(uid));
            FirestoreRest.createDocument(app, "referral_codes", code, cfields);
        } catch (Exception e) {
            // exist ho gaya ya offline — kuch na bigado
        }
    }

    /** Naya user apna referrer join karega. */
    public static void applyReferralCode(Context ctx, String rawCode, Callback cb) {
        // Normalizing first rejects malformed input on the caller's thread, before any thread or
        // network call starts.
        final Context app = ctx.getApplicationContext();
        final String code = normalizeCode(rawCode);
        if (code.isEmpty()) { post(cb, false, "गलत कोड है 🙏"); return; }
        bg(() -> {
            try {
                // The user's own document is made to exist before anything else, so the referredBy
                // patch below has a target; a failure there aborts with the offline message.
                String uid = getUserId(app);
                // Sabse pehle apna khud ka code+doc ensure (taki count update ho sake)
                ensureCodeSync(app);

                // Self-refer block + already referred block
                JSONObject mine = FirestoreRest.getDocument(app, "referrals", uid);
                // A missing own document counts as not yet referred; any non-empty referredBy
                // blocks a second referral.
                String already = mine != null ? FirestoreRest.stringField(mine, "referredBy") : "";
                if (!already.isEmpty()) { post(cb, false, "आप पहले ही referral use kar chuke hain 🙂"); return; }

                JSONObject codeDoc = FirestoreRest.getDocument(app, "referral_codes", code);
                // The code must be registered in referral_codes; a code held only in some device's
                // local cache cannot be redeemed.
                if (codeDoc == null) { post(cb, false, "ये कोड मिला नहीं 🙏"); return; }
                String referrerUid = FirestoreRest.stringField(codeDoc, "userId");
                // An empty owner id or the user's own id is refused, so a device cannot refer
                // itself with its own code.
                if (referrerUid.isEmpty() || referrerUid.equals(uid)) {
                    post(cb, false, "अपना खुद का कोड नहीं लगा सकते 🙂"); return;
                }

                // 1) Khud ke doc me referredBy set
                JSONObject patch = new JSONObject();
                // Steps run in order: own referredBy, then the referrer's count, then the reward
                // check, which depends on the incremented count.
                patch.put("referredBy", FirestoreRest.fvS(referrerUid));
                FirestoreRest.patchDocument(app, "referrals", uid, patch, "referredBy");
                // The local referrer cache is written only after the server patch returns.
                prefs(app).edit().putString(K_REFERRED_BY, referrerUid).apply();

                // 2) Referrer ka count +1
                FirestoreRest.commitIncrement(app, "referrals", referrerUid, "referralCount", 1);

                // 3) Agar referrer target cross/hit kar gaya to rewardAvailable true (one-time)
                JSONObject ref = FirestoreRest.getDocument(app, "referrals", referrerUid);
                // The referrer's document is re-read after the increment so the check sees the new
                // count; a missing document gives count 0, and no flag is set.
                int count = ref != null ? FirestoreRest.intField(ref, "referralCount") : 0;
                boolean rewardClaimed = ref != null && FirestoreRest.boolField(ref, "rewardClaimed");
                boolean rewardAvail = ref != null && FirestoreRest.boolField(ref, "rewardAvailable");
                // Raised once: count 10 with both flags false sets rewardAvailable, while count 11
                // with the flag already true or the reward already claimed changes nothing.
                if (count >= REFERRAL_TARGET && !rewardClaimed && !rewardAvail) {
                    JSONObject mp = new JSONObject();
                    mp.put("rewardAvailable", FirestoreRest.fvB(true));
                    FirestoreRest.patchDocument(app, "referrals", referrerUid, mp, "rewardAvailable");
                }

                // ★ Naye user ko 1 free e-book credit (welcomeEbookAvailable) — har referral pe milega
                try {
                    // Kept in its own try so a failed welcome credit does not fail the referral
                    // already recorded; the cache flag is set only if the patch returned.
                    JSONObject wp = new JSONObject();
                    wp.put("welcomeEbookAvailable", FirestoreRest.fvB(true));
                    FirestoreRest.patchDocument(app, "referrals", uid, wp, "welcomeEbookAvailable");
                    prefs(app).edit().putBoolean(K_WELCOME_AVAILABLE, true).apply();
                } catch (Exception ignored) {}
                // ★ Referrer ko bonusEbooks credit bhi do (wo bhi pick kar sake)
                try {
                    // Each successful referral adds one bonus credit to the referrer; a failure
                    // here is ignored for the same reason.
                    FirestoreRest.commitIncrement(app, "referrals", referrerUid, "bonusEbooks", 1);
                } catch (Exception ignored) {}

                // The pending code is cleared only on success, so a failed attempt can be retried
                // with the same code.
                clearPendingCode(app);
                post(cb, true, "Referral lag gaya! 🎉");
            } catch (Exception e) {
                // Any exception from the network steps is reported as offline, whatever its cause.
                post(cb, false, "offline — baad me try karein");
            }
        });
    }

    /** ensureCode ka sync version: referrals doc na ho to naya code + doc bana de. */
    private static void ensureCodeSync(Context app) throws Exception {
        // Throws instead of posting, so each caller decides how to report; when the document
        // already exists, it only refreshes the cache and returns.
        String uid = getUserId(app);
        JSONObject doc = FirestoreRest.getDocument(app, "referrals", uid);
        if (doc != null) { syncCacheFromDoc(app, doc); return; }
        // A cached code, such as the device-stable one, is reused as it is without a uniqueness
        // check; only when none is cached does the loop try up to 8 random candidates.
        String newCode = getCachedCode(app).isEmpty() ? null : getCachedCode(app);
        for (int i = 0; newCode == null && i < 8; i++) {
            String cand = randomCode();
            if (FirestoreRest.getDocument(app, "referral_codes", cand) == null) { newCode = cand; break; }
        }
        // Every candidate was taken: the exception reaches the caller's catch.
        if (newCode == null) throw new Exception("code collision");
        JSONObject dfields = new JSONObject();
        dfields.put("code", FirestoreRest.fvS(newCode));
        dfields.put("referralCount", FirestoreRest.fvI(0L));
        dfields.put("referredBy", FirestoreRest.fvS(""));
        dfields.put("unlockedEbooks", FirestoreRest.fvArr());
        dfields.put("rewardAvailable", FirestoreRest.fvB(false));
        dfields.put("rewardClaimed", FirestoreRest.fvB(false));
        dfields.put("createdAt", FirestoreRest.fvTsNow());
        FirestoreRest.createDocument(app, "referrals", uid, dfields);
        JSONObject cfields = new JSONObject();
        cfields.put("userId", FirestoreRest.fvS(uid));
        FirestoreRest.createDocument(app, "referral_codes", newCode, cfields);
        // The cache is updated last, after both creates have returned.
        prefs(app).edit().putString(K_CODE, newCode).apply();
    }

    /** Firestore se latest referral status fetch + cache update (dashboard refresh). */
    public static void refreshStatus(Context ctx, Callback cb) {
        // Creates the user's documents on demand when they are missing, then re-reads them so the
        // cache is synced from the stored document rather than from local values.
        final Context app = ctx.getApplicationContext();
        bg(() -> {
            try {
                String uid = getUserId(app);
                JSONObject doc = FirestoreRest.getDocument(app, "referrals", uid);
                if (doc == null) { ensureCodeSync(app); doc = FirestoreRest.getDocument(app, "referrals", uid); }
                if (doc != null) {
                    syncCacheFromDoc(app, doc);
                    // Catch-up: count target hit but rewardAvailable flag missed → set it now
                    int count = FirestoreRest.intField(doc, "referralCount");
                    boolean rewardAvail = FirestoreRest.boolField(doc, "rewardAvailable");
                    boolean rewardClaimed = FirestoreRest.boolField(doc, "rewardClaimed");
                    // Same one-time rule as in applyReferralCode, applied here to the user's own
                    // document, with both server and cache updated.
                    if (count >= REFERRAL_TARGET && !rewardClaimed && !rewardAvail) {
                        JSONObject mp = new JSONObject();
                        mp.put("rewardAvailable", FirestoreRest.fvB(true));
                        FirestoreRest.patchDocument(app, "referrals", uid, mp, "rewardAvailable");
                        prefs(app).edit().putBoolean(K_REWARD_AVAILABLE, true).apply();
                    }
                    // Success is posted only after the cache has been synced.
                    post(cb, true, "ok");
                } else {
                    post(cb, false, "offline");
                }
            } catch (Exception e) { post(cb, false, "offline"); }
        });
    }

    /**
     * Copies server values into one editor and applies them together; every cached field except
     * the code is overwritten with whatever the FirestoreRest field helpers return for this
     * document.
     */
    private static void syncCacheFromDoc(Context app, JSONObject doc) {
        try {
            SharedPreferences.Editor ed = prefs(app).edit();
            String code = FirestoreRest.stringField(doc, "code");
            // An empty code in the document leaves the cached code in place.
            if (!code.isEmpty()) ed.putString(K_CODE, code);
            ed.putInt(K_COUNT, FirestoreRest.intField(doc, "referralCount"));
            ed.putString(K_REFERRED_BY, FirestoreRest.stringField(doc, "referredBy"));
            ed.putBoolean(K_REWARD_AVAILABLE, FirestoreRest.boolField(doc, "rewardAvailable"));
            ed.putBoolean(K_REWARD_CLAIMED, FirestoreRest.boolField(doc, "rewardClaimed"));
            // ★ welcome/bonus credits cache
            ed.putBoolean(K_WELCOME_AVAILABLE, FirestoreRest.boolField(doc, "welcomeEbookAvailable"));
            ed.putInt(K_BONUS_COUNT, FirestoreRest.intField(doc, "bonusEbooks"));
            // unlockedEbooks array (REST format: fields.unlockedEbooks.arrayValue.values)
            try {
                // Walks the raw REST structure by hand; each array element is an object, and only
                // non-empty stringValue entries are kept.
                JSONArray vals = null;
                JSONObject f = doc.optJSONObject("fields");
                if (f != null) {
                    JSONObject ue = f.optJSONObject("unlockedEbooks");
                    if (ue != null) {
                        JSONObject arr = ue.optJSONObject("arrayValue");
                        if (arr != null) vals = arr.optJSONArray("values");
                    }
                }
                JSONArray ids = new JSONArray();
                if (vals != null) {
                    for (int i = 0; i < vals.length(); i++) {
                        JSONObject v = vals.optJSONObject(i);
                        String s = v != null ? v.optString("stringValue", "") : "";
                        if (!s.isEmpty()) ids.put(s);
                    }
                }
                // The cached unlock list is replaced, not merged, and a document without the array
                // stores an empty list; if parsing throws, only this key is skipped and the other
                // fields are still applied.
                ed.putString(K_UNLOCKED, ids.toString());
            } catch (Exception ignored) {}
            // Nothing is written if an earlier step throws outside the inner try, because apply is
            // the only commit.
            ed.apply();
        } catch (Exception ignored) {}
    }

    /** Reward claim: 2 alag e-books chune. Firestore me patch karo. ONE-TIME. */
    public static void claimReward(Context ctx, String book1Id, String book2Id, Callback cb) {
        final Context app = ctx.getApplicationContext();
        // Both ids must be non-empty and different; this is checked before any thread starts.
        if (book1Id == null || book1Id.isEmpty() || book2Id == null || book2Id.isEmpty() || book1Id.equals(book2Id)) {
            post(cb, false, "2 alag ebooks चुनें 📚"); return;
        }
        bg(() -> {
            try {
                String uid = getUserId(app);
                JSONObject doc = FirestoreRest.getDocument(app, "referrals", uid);
                if (doc == null) { post(cb, false, "offline"); return; }
                // Flags come from the server document, not the cache, so the claim needs
                // rewardAvailable true and rewardClaimed false as stored remotely.
                boolean avail = FirestoreRest.boolField(doc, "rewardAvailable");
                boolean claimed = FirestoreRest.boolField(doc, "rewardClaimed");
                if (!avail || claimed) { post(cb, false, "reward abhi available nahi hai"); return; }

                // Dono ebooks unlockedEbooks me add (pehle ke unlocks rehte hain)
                appendUnlockedEbook(app, book1Id);
                // Each append updates Firestore and then the cache; the flags are patched only
                // after both appends return.
                appendUnlockedEbook(app, book2Id);
                JSONObject patch = new JSONObject();
                patch.put("rewardAvailable", FirestoreRest.fvB(false));
                patch.put("rewardClaimed", FirestoreRest.fvB(true));
                // Both flags are named in one patch so they change together.
                FirestoreRest.patchDocument(app, "referrals", uid, patch, "rewardAvailable", "rewardClaimed");

                // Local cache update
                prefs(app).edit()
                        .putBoolean(K_REWARD_AVAILABLE, false)
                        .putBoolean(K_REWARD_CLAIMED, true)
                        .apply();
                post(cb, true, "🎉 2 ई-बुक्स unlock ho gayi!");
            } catch (Exception e) {
                post(cb, false, "offline — baad me try karein");
            }
        });
    }

    /**
     * Declared here but used earlier as well: applyReferralCode and syncCacheFromDoc write these
     * keys.
     */
    private static final String K_WELCOME_AVAILABLE = "welcome_available";
    private static final String K_BONUS_COUNT = "bonus_count";

    /** Naya user ke paas abhi 1 free ebook credit hai ya nahi. */
    public static boolean isWelcomeAvailable(Context c) {
        // Cache-only read; claimWelcomeEbook checks the server flag instead.
        try { return prefs(c).getBoolean(K_WELCOME_AVAILABLE, false); } catch (Exception e) { return false; }
    }

    /** Referrer ko kitne bonus ebook credits hain. */
    public static int getBonusCount(Context c) {
        // Cache-only read; claimBonusEbook decides from the server's bonusEbooks value.
        try { return prefs(c).getInt(K_BONUS_COUNT, 0); } catch (Exception e) { return 0; }
    }

    /** Helper: ek ebookId Firestore unlockedEbooks array me append + local cache. */
    private static void appendUnlockedEbook(Context app, String ebookId) throws Exception {
        // Wraps the id as a stringValue object, the same shape syncCacheFromDoc reads back, and
        // sends it through commitArrayUnion on the user's unlockedEbooks field.
        String uid = getUserId(app);
        JSONObject one = new JSONObject();
        one.put("stringValue", ebookId);
        JSONArray add = new JSONArray();
        add.put(one);
        FirestoreRest.commitArrayUnion(app, "referrals", uid, "unlockedEbooks", add);
        java.util.List<String> ids = getUnlockedEbookIds(app);
        // The local list skips an id already present, so repeated unlocks of one book leave a
        // single entry.
        if (!ids.contains(ebookId)) ids.add(ebookId);
        JSONArray arr = new JSONArray();
        for (String id : ids) arr.put(id);
        // The cache is written only after the server call returns; an exception there leaves the
        // cache untouched.
        prefs(app).edit().putString(K_UNLOCKED, arr.toString()).apply();
    }

    /** NAYA USER: apna 1 free welcome e-book chune (refer karne ke baad). */
    public static void claimWelcomeEbook(Context ctx, String ebookId, Callback cb) {
        final Context app = ctx.getApplicationContext();
        // An empty id is refused before any thread starts.
        if (ebookId == null || ebookId.isEmpty()) { post(cb, false, "1 ebook चुनो 🙂"); return; }
        bg(() -> {
            try {
                String uid = getUserId(app);
                JSONObject doc = FirestoreRest.getDocument(app, "referrals", uid);
                // The server flag decides; a missing document counts as no credit.
                if (doc == null || !FirestoreRest.boolField(doc, "welcomeEbookAvailable")) {
                    post(cb, false, "welcome ebook abhi available nahi hai"); return;
                }
                appendUnlockedEbook(app, ebookId);
                JSONObject patch = new JSONObject();
                patch.put("welcomeEbookAvailable", FirestoreRest.fvB(false));
                // The flag is cleared only after the unlock returned, so one credit yields one
                // book.
                FirestoreRest.patchDocument(app, "referrals", uid, patch, "welcomeEbookAvailable");
                prefs(app).edit().putBoolean(K_WELCOME_AVAILABLE, false).apply();
                post(cb, true, "🎉 Welcome ebook unlock ho gayi!");
            } catch (Exception e) { post(cb, false, "offline — baad me try karein"); }
        });
    }

    /** REFERRER: apna 1 bonus ebook chune (har referral pe 1). */
    public static void claimBonusEbook(Context ctx, String ebookId, Callback cb) {
        final Context app = ctx.getApplicationContext();
        if (ebookId == null || ebookId.isEmpty()) { post(cb, false, "1 ebook चुनो 🙂"); return; }
        bg(() -> {
            try {
                String uid = getUserId(app);
                JSONObject doc = FirestoreRest.getDocument(app, "referrals", uid);
                // The credit count is read from the server; zero, a negative value or a missing
                // document refuses the claim.
                int bonus = doc != null ? FirestoreRest.intField(doc, "bonusEbooks") : 0;
                if (bonus <= 0) { post(cb, false, "bonus credit nahi hai 🙂"); return; }
                appendUnlockedEbook(app, ebookId);
                // bonusEbooks -1
                FirestoreRest.commitIncrement(app, "referrals", uid, "bonusEbooks", -1);
                // After the server decrement, the cache is lowered by one but never below 0; for
                // example, a cached 0 stays 0 while a cached 3 becomes 2.
                int bonusCount = getBonusCount(app);
                prefs(app).edit().putInt(K_BONUS_COUNT, Math.max(0, bonusCount - 1)).apply();
                post(cb, true, "🎉 Bonus ebook unlock ho gayi!");
            } catch (Exception e) { post(cb, false, "offline — baad me try karein"); }
        });
    }

    /** Share/copy link helpers */
    public static final String LINK_BASE = "https://studyapp.example/app?ref=";

    /**
     * Waits for ensureCode, then reads the cache rather than the code passed to the callback; the
     * callback runs on the main thread, where Toast and the clipboard are used.
     */
    public static void copyLink(Context ctx) {
        ensureCode(ctx, (ok, code) -> {
            try {
                String c = getCachedCode(ctx);
                // An empty cache means no code has been stored yet, so the user is asked to try
                // again.
                if (c.isEmpty()) { android.widget.Toast.makeText(ctx, "कोड बन रहा है — थोड़ी देर में try करें", android.widget.Toast.LENGTH_SHORT).show(); return; }
                String link = LINK_BASE + c;
                android.content.ClipboardManager cm = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(android.content.ClipData.newPlainText("referral", link));
                android.widget.Toast.makeText(ctx, "📋 लिंक कॉपी हो गया!", android.widget.Toast.LENGTH_SHORT).show();
            } catch (Exception e) { android.widget.Toast.makeText(ctx, "कॉपी नहीं हो पाया", android.widget.Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * The outer try covers exceptions thrown synchronously by ensureCode itself; the inner one
     * covers building and launching the chooser inside the callback.
     */
    public static void shareReferral(Context ctx) {
        try {
            ensureCode(ctx, (ok, code) -> {
                try {
                    android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, "BRIGHT LEARNING HUB");
                    // The text is built after ensureCode reports, so it uses whatever code the
                    // cache holds at that point.
                    share.putExtra(android.content.Intent.EXTRA_TEXT, buildShareText(ctx));
                    ctx.startActivity(android.content.Intent.createChooser(share, "📤 शेयर करें"));
                } catch (Exception e) { android.widget.Toast.makeText(ctx, "शेयर नहीं हो पाया", android.widget.Toast.LENGTH_SHORT).show(); }
            });
        } catch (Exception e) { android.widget.Toast.makeText(ctx, "शेयर नहीं हो पाया", android.widget.Toast.LENGTH_SHORT).show(); }
    }

    // =====================================================================
    //  REFERRAL EBOOK CATALOG (assets/referral_ebooks.json)
    // =====================================================================
    public static final class ReferralEbook {
        /**
         * An immutable catalog entry; the constructor is package-private, so instances come from
         * getReferralEbooks or other code in this package.
         */
        public final String id, title, subject, driveLink, cover; public final int pages;
        ReferralEbook(String id, String t, String s, int p, String d, String cv) {
            this.id=id; this.title=t; this.subject=s; this.pages=p; this.driveLink=d; this.cover=cv;
        }
    }

    /**
     * Reads the whole asset into memory and parses it as an object holding an ebooks array; a
     * missing array returns an empty list, and null entries are skipped.
     */
    public static java.util.List<ReferralEbook> getReferralEbooks(Context ctx) {
        java.util.List<ReferralEbook> out = new java.util.ArrayList<>();
        try {
            java.io.InputStream is = ctx.getAssets().open("referral_ebooks.json");
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n=is.read(buf))>=0) bos.write(buf,0,n);
            is.close();
            JSONObject root = new JSONObject(new String(bos.toByteArray(),"UTF-8"));
            JSONArray arr = root.optJSONArray("ebooks");
            if (arr == null) return out;
            for (int i=0;i<arr.length();i++){
                JSONObject o = arr.optJSONObject(i); if (o==null) continue;
                String id = o.optString("id","");
                if (id.isEmpty() || id.startsWith("SAMPLE-")) continue; // sample skip
                // A missing title falls back to the id; the other missing fields become empty
                // strings or 0.
                out.add(new ReferralEbook(id, o.optString("title",id), o.optString("subject",""),
                        o.optInt("pages",0), o.optString("driveLink",""), o.optString("cover","")));
            }
        } catch (Exception ignored) {}
        // Whatever was collected before a read or parse failure is returned, possibly nothing.
        return out;
    }

    // =====================================================================
    //  COIN WALLET SYSTEM
    // =====================================================================
    private static final String K_COINS = "coin_balance";
    /**
     * Running total of coins credited, kept apart from the spendable balance that redeeming
     * lowers.
     */
    private static final String K_COINS_EARNED = "coins_earned_total";
    private static final String K_COIN_TXN = "coin_txns"; // JSONArray [{label,coins,time}]

    /**
     * Cache-only reads; refreshCoins replaces both values with the server's.
     */
    public static int getCoinBalance(Context c) { return prefs(c).getInt(K_COINS, 0); }
    public static int getCoinsEarnedTotal(Context c) { return prefs(c).getInt(K_COINS_EARNED, 0); }
    /** ₹ → coins (200 coins = ₹1) */
    public static int rupeesToCoins(double r) { return (int) Math.round(r * COINS_PER_RUPEE); }
    /** coins → ₹ */
    public static double coinsToRupees(int coins) { return coins / (double) COINS_PER_RUPEE; }

    /**
     * An immutable history row; time is the display string formatted by addTxn.
     */
    public static final class CoinTxn {
        public final String label; public final int coins; public final String time;
        CoinTxn(String l, int c, String t) { label = l; coins = c; time = t; }
    }

    /**
     * Returned newest first, because addTxn puts each new entry at the front; non-object entries
     * are skipped.
     */
    public static java.util.List<CoinTxn> getCoinHistory(Context c) {
        java.util.List<CoinTxn> out = new java.util.ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString(K_COIN_TXN, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i); if (o == null) continue;
                out.add(new CoinTxn(o.optString("label", ""), o.optInt("coins", 0), o.optString("time", "")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Prepends the new entry and copies at most 49 older ones, so the history holds at most 50,
     * newest first; with 50 already stored, the oldest is dropped.
     */
    private static void addTxn(Context c, String label, int coins) {
        try {
            JSONArray a = new JSONArray(prefs(c).getString(K_COIN_TXN, "[]"));
            JSONObject o = new JSONObject();
            o.put("label", label);
            o.put("coins", coins);
            // Time is stored as text formatted in the device locale and is shown as it is, not
            // parsed back.
            o.put("time", new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(new Date()));
            JSONArray n = new JSONArray(); n.put(o);
            for (int i = 0; i < a.length() && i < 49; i++) n.put(a.get(i));
            prefs(c).edit().putString(K_COIN_TXN, n.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Ek purchase pe referrer ko 5% commission (coins me) credit karo.
     * Firestore me referrals/{referrerId}.coinBalance + coinsEarnedTotal increment.
     * Agar referrer ISI device ka user ho to local mirror bhi update.
     */
    public static void creditPurchaseCommission(Context ctx, String referrerId,
                                                 String buyerName, double price, Callback cb) {
        final Context app = ctx.getApplicationContext();
        // Coins are price × 0.05 × 200, rounded: price 199 gives 9.95 rupees, which is 1990 coins,
        // while price 0.04 gives 0.4, which rounds to 0 and is refused.
        int coins = (int) Math.round(price * COMMISSION_RATE * COINS_PER_RUPEE);
        if (coins <= 0) { post(cb, false, "commission nahi ban paya"); return; }
        bg(() -> {
            try {
                // Both server counters are raised on the referrer's document, which may belong to
                // another device.
                FirestoreRest.commitIncrement(app, "referrals", referrerId, "coinBalance", coins);
                FirestoreRest.commitIncrement(app, "referrals", referrerId, "coinsEarnedTotal", coins);
                // Agar referrer khud isi device ka user hai → local mirror + history
                if (referrerId.equals(getUserId(app))) {
                    SharedPreferences.Editor ed = prefs(app).edit();
                    ed.putInt(K_COINS, getCoinBalance(app) + coins);
                    ed.putInt(K_COINS_EARNED, getCoinsEarnedTotal(app) + coins);
                    ed.apply();
                    addTxn(app, "🎁 Referral commission: " + buyerName, coins);
                }
                post(cb, true, "+" + coins + " coins mile! 🪙");
            } catch (Exception e) { post(cb, false, "offline — baad me try karein"); }
        });
    }

    /**
     * COINS SE EBOOK REDEEM: ek ebook 5000 coins me unlock.
     * Firestore: coinBalance -5000, unlockedEbooks me ebook add.
     */
    public static void redeemEbookWithCoins(Context ctx, String ebookId, String ebookTitle, Callback cb) {
        final Context app = ctx.getApplicationContext();
        bg(() -> {
            try {
                // The balance check uses the cached value, so it is only as fresh as the last
                // refreshCoins or local credit.
                int bal = getCoinBalance(app);
                if (bal < COINS_PER_EBOOK) {
                    post(cb, false, "Coins kam hain — " + COINS_PER_EBOOK + " coins chahiye 🙂");
                    return;
                }
                String uid = getUserId(app);
                FirestoreRest.getDocument(app, "referrals", uid);
                // unlocked list update (local + Firestore union)
                appendUnlockedEbook(app, ebookId);
                // coin deduct
                FirestoreRest.commitIncrement(app, "referrals", uid, "coinBalance", -COINS_PER_EBOOK);
                SharedPreferences.Editor ed = prefs(app).edit();
                // The local balance is lowered from the value read at the start, after the server
                // decrement has returned.
                ed.putInt(K_COINS, bal - COINS_PER_EBOOK);
                ed.apply();
                // Recorded as a negative amount, so the history shows the spend.
                addTxn(app, "📚 Redeem: " + ebookTitle, -COINS_PER_EBOOK);
                post(cb, true, "🎉 Ebook unlock ho gayi!");
            } catch (Exception e) { post(cb, false, "offline — baad me try karein"); }
        });
    }

    /** Firestore se latest coin balance cache me sync karo (dashboard refresh). */
    public static void refreshCoins(Context ctx, Callback cb) {
        final Context app = ctx.getApplicationContext();
        bg(() -> {
            try {
                // Server values replace the cache outright, including any local mirrors written by
                // commission or redeem.
                JSONObject doc = FirestoreRest.getDocument(app, "referrals", getUserId(app));
                if (doc != null) {
                    int bal = FirestoreRest.intField(doc, "coinBalance");
                    int earned = FirestoreRest.intField(doc, "coinsEarnedTotal");
                    prefs(app).edit().putInt(K_COINS, bal).putInt(K_COINS_EARNED, earned).apply();
                    post(cb, true, "ok");
                } else post(cb, false, "offline");
            } catch (Exception e) { post(cb, false, "offline"); }
        });
    }

}
