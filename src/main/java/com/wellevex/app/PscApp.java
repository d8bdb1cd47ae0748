package com.wellevex.app;

import android.app.Application;

/**
 * Application entry point. Runs each startup task in its own try/catch so a
 * failure in one can never break startup or the tasks after it.
 */
public class PscApp extends Application {

    @Override
    public void onCreate() {
        // super.onCreate() must run before any task touches the Application context.
        super.onCreate();
        // Each task has its own catch, so one failing task does not skip the later ones. Only
        // Exception is caught, so an Error still aborts onCreate.
        try { AppHeartbeat.ping(this); } catch (Exception ignored) {}

        // FCM token sync.
        try { FcmTokenSync.sync(this); } catch (Exception ignored) {}

        // Crash / error reporting.
        try { CrashReporter.init(this); } catch (Exception ignored) {}

        // Daily reminder alarms.
        try { ReminderScheduler.schedule(this); } catch (Exception ignored) {}

        // Retry uploading locally queued scores.
        try { ScoreSyncQueue.flush(this); } catch (Exception ignored) {}

        // Background bilingual question-bank updater.
        try { BilingualBankUpdater.startIfNeeded(this); } catch (Exception ignored) {}

        // Online content-library sync.
        try { ContentSyncManager.sync(this); } catch (Exception ignored) {}
    }
}
