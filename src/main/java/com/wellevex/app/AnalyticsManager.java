package com.wellevex.app;

import android.content.Context;

import org.json.JSONObject;

/** 📊 Events Firestore (analytics_events) mein — background mein, kabhi throw ya block nahi. */
public final class AnalyticsManager {

    private AnalyticsManager() {}

    public static void logEbookOpen(Context ctx, String title) {
        log(ctx, "ebook_open", title);
    }

    public static void logQuizDone(Context ctx) {
        log(ctx, "quiz_done", "");
    }

    private static void log(Context ctx, final String event, final String detail) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject f = new JSONObject();
                f.put("event", FirestoreRest.fvS(event));
                f.put("detail", FirestoreRest.fvS(detail == null ? "" : detail));
                f.put("time", FirestoreRest.fvTsNow());
                FirestoreRest.createDocument(app, "analytics_events",
                        event + "_" + System.currentTimeMillis(), f);
            } catch (Throwable ignored) {}
        }).start();
    }
}
