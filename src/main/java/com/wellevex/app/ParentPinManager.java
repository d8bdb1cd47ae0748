package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Parent PIN manager.
 * Every method is defensive: storage failures return safe defaults
 * (false) instead of throwing.
 */
public final class ParentPinManager {

    private static final String PREFS = "psc_parent";
    private static final String KEY_PIN_HASH = "pin_hash";
    /**
     * Appended to every PIN before hashing; changing it makes every stored hash fail to verify.
     */
    private static final String SALT = "<PIN_SALT_PLACEHOLDER>";

    private ParentPinManager() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True ONLY if a PIN hash has been stored. */
    public static boolean isPinSet(Context ctx) {
        if (ctx == null) return false;
        try {
            // Only the key's presence counts; the stored value is not checked here.
            return prefs(ctx).contains(KEY_PIN_HASH);
        } catch (Exception e) {
            return false;
        }
    }

    /** Valid iff exactly 4 chars and all are digits (Character.isDigit). */
    public static boolean isValidPinFormat(String pin) {
        // Character.isDigit also accepts digits from non-Latin scripts, so those pass this check
        // too.
        if (pin == null || pin.length() != 4) return false;
        for (int i = 0; i < 4; i++) {
            char c;
            try {
                c = pin.charAt(i);
            } catch (Exception e) {
                return false;
            }
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /** Deterministic 32-bit hash of pin + salt (String.hashCode). */
    private static String hash(String pin) {
        // String.hashCode is fixed by the Java spec, so the same PIN gives the same decimal
        // string, possibly negative, on every run.
        return String.valueOf((pin + SALT).hashCode());
    }

    /**
     * Store hashed PIN. Returns false when invalid format or edit/apply
     * fails — never throws. On storage failure returns false so the caller
     * can show a "retry" message and finish() gracefully.
     */
    public static boolean setPin(Context ctx, String pin) {
        if (ctx == null) return false;
        try {
            if (!isValidPinFormat(pin)) return false;
            // apply() writes in the background, so true means the edit was queued, not that it
            // reached disk.
            prefs(ctx).edit().putString(KEY_PIN_HASH, hash(pin)).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True iff pin matches stored hash. False for invalid format, no PIN
     * set, or any storage exception — NEVER throws.
     */
    public static boolean verifyPin(Context ctx, String entered) {
        if (ctx == null) return false;
        try {
            // Malformed input is rejected before any storage read.
            if (!isValidPinFormat(entered)) return false;
            String stored = prefs(ctx).getString(KEY_PIN_HASH, null);
            if (stored == null) return false;
            return stored.equals(hash(entered));
        } catch (Exception e) {
            return false;
        }
    }
}
