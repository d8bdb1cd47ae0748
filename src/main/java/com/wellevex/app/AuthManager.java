/*
 * Keeps local accounts in one private SharedPreferences file. Each account is a JSON string stored
 * under "user:" plus the trimmed mobile number, holding the name, the mobile number and a SHA-256
 * hex hash of the password. A separate key records which mobile number is logged in. register,
 * login and updatePassword all hash through sha256, so stored and entered passwords are compared
 * as hashes. The session methods read and write the session key, and currentUser joins it to the
 * account record.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * ══════════════════════════════════════════════════════════════════════
 *  AuthManager.java  —  Local Auth Engine
 *
 *  ➤ Android SharedPreferences mein mobile-based accounts store karta hai
 *  ➤ Password ko SHA-256 se hash karke store karta hai
 *  ➤ Session management (login/logout) bhi handle karta hai
 * ══════════════════════════════════════════════════════════════════════
 */
public class AuthManager {

    private static final String PREFS        = "psc_auth";
    private static final String KEY_SESSION  = "session_mobile";

    /**
     * The only state kept. Every instance built from contexts of the same app sees the same
     * accounts and session.
     */
    private final SharedPreferences prefs;

    public AuthManager(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── SHA-256 password hash ─────────────────────────────────────────────
    public static String sha256(String raw) {
        // Hashes the UTF-8 bytes of raw and writes each byte as two lowercase hex digits, giving
        // 64 characters. The "!" form is used only if SHA-256 or UTF-8 is unavailable.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(raw.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte x : b) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception e) {
            return "!" + raw.hashCode();
        }
    }

    // ── Account exists check ──────────────────────────────────────────────
    public boolean userExists(String mobile) {
        // The number is trimmed, so " 98765" and "98765" name the same account.
        return prefs.contains("user:" + mobile.trim());
    }

    // ── Register new account ──────────────────────────────────────────────
    public boolean register(String name, String mobile, String password) {
        String m = mobile.trim();
        // A duplicate mobile number returns false and leaves the existing record unchanged.
        if (userExists(m)) return false;
        try {
            JSONObject o = new JSONObject();
            o.put("name",   name.trim());
            o.put("mobile", m);
            // Only the hash is stored, never the raw password.
            o.put("pass",   sha256(password));
            prefs.edit().putString("user:" + m, o.toString()).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    // ── Login ─────────────────────────────────────────────────────────────
    /** @return mobile number on success, null on failure */
    public String login(String mobile, String password) {
        String m = mobile.trim();
        String stored = prefs.getString("user:" + m, null);
        if (stored == null) return null;
        try {
            JSONObject o = new JSONObject(stored);
            // On a match, the trimmed number becomes the session. A wrong password leaves any
            // existing session as it was.
            if (o.optString("pass","").equals(sha256(password))) {
                prefs.edit().putString(KEY_SESSION, m).apply();
                return m;
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ── Verify identity for forgot-password (mobile enough) ───────────────
    /** @return mobile if account found, null if not */
    public String verifyIdentity(String mobile) {
        String m = mobile.trim();
        // Checks only that the account exists; no password is involved.
        return userExists(m) ? m : null;
    }

    // ── Logout ────────────────────────────────────────────────────────────
    public void logout() { prefs.edit().remove(KEY_SESSION).apply(); }

    // ── Current session ───────────────────────────────────────────────────
    public String currentSession() { return prefs.getString(KEY_SESSION, null); }

    public JSONObject currentUser() {
        String m = currentSession();
        if (m == null) return null;
        // The returned JSON includes the pass hash. If the session names a mobile number with no
        // record, the result is an empty JSONObject rather than null.
        try { return new JSONObject(prefs.getString("user:" + m, "{}")); }
        catch (Exception e) { return null; }
    }

    // ── Update password (forgot-password flow) ────────────────────────────
    public boolean updatePassword(String mobile, String newPass) {
        // The mobile number is not trimmed here, so callers must pass the stored form, such as the
        // value returned by verifyIdentity.
        String stored = prefs.getString("user:" + mobile, null);
        if (stored == null) return false;
        try {
            JSONObject o = new JSONObject(stored);
            // Only the hash changes; the name, the mobile number and the session stay as they
            // were.
            o.put("pass", sha256(newPass));
            prefs.edit().putString("user:" + mobile, o.toString()).apply();
            return true;
        } catch (Exception e) { return false; }
    }
}
