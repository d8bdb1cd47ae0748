package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-action fixed-window rate limiter backed by SharedPreferences.
 * Usage: RateLimiter.tryAcquire(ctx, "comments", 5, 60*60*1000L) — 5 per hour
 */
public final class RateLimiter {

    private RateLimiter() {}

    private static final String PREFS = "psc_rate_limit";

    /**
     * Tries to consume one token for this action. Returns true if allowed.
     * @param action stable identifier for the action
     * @param maxPerWindow max actions allowed per window
     * @param windowMs window length in ms (e.g. 3_600_000 for 1 hour)
     */
    public static synchronized boolean tryAcquire(Context ctx, String action,
                                                  int maxPerWindow, long windowMs) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String startKey = action + "_start";
        String hitsKey = action + "_hits";
        // A missing start of 0 makes the first call open a fresh window for any realistic window
        // length.
        long windowStart = p.getLong(startKey, 0);
        int hits = p.getInt(hitsKey, 0);

        // Strictly greater, so exactly windowMs after the start still counts as the old window. A
        // new window starts at the first call after expiry.
        if (now - windowStart > windowMs) {
            windowStart = now;
            hits = 0;
        }

        // Rejected calls write nothing and use up no quota.
        if (hits >= maxPerWindow) return false;

        p.edit()
         .putLong(startKey, windowStart)
         .putInt(hitsKey, hits + 1)
         .apply();
        return true;
    }

    /** Minutes (at least 1) until the current window resets (for error messages). */
    public static synchronized long minutesUntilReset(Context ctx, String action, long windowMs) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long windowStart = p.getLong(action + "_start", 0);
        long remainingMs = windowMs - (now - windowStart);
        if (remainingMs < 0) remainingMs = 0;
        // Rounds up to whole minutes; for example, 61000 ms gives 2. An expired window still
        // reports 1.
        return Math.max(1, (remainingMs + 59_999) / 60_000);
    }
}
