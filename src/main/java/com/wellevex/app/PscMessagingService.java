package com.wellevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase Cloud Messaging service.
 *
 * {@link #onNewToken(String)} caches the new FCM token locally and triggers
 * FcmTokenSync. {@link #onMessageReceived(RemoteMessage)} shows the message's
 * notification title/body as a local system notification.
 */
public class PscMessagingService extends FirebaseMessagingService {

    private static final String PREFS_NAME = "psc_settings";
    private static final String PREF_FCM_TOKEN = "fcm_token";
    private static final String CHANNEL_ID = "psc_push_v2";
    private static final String CHANNEL_NAME = "Pramod Study Center";

    /**
     * @param token the new FCM registration token for this install.
     */
    @Override
    public void onNewToken(String token) {
        try {
            // A null token leaves the previously cached token untouched.
            if (token == null) return;
            // Cache locally first, then attempt the sync.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit().putString(PREF_FCM_TOKEN, token).apply();
            try {
                // The token is already saved before this call, so a sync failure here still leaves
                // it cached for later syncs.
                FcmTokenSync.sync(this);
            } catch (Exception ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the message's notification title/body (when present) and shows it
     * as a local notification; falls back to the app label as title.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title = null;
        String body = null;
        try {
            RemoteMessage.Notification n = message.getNotification();
            if (n != null) {
                title = n.getTitle();
                body = n.getBody();
            }
        } catch (Throwable ignored) {}
        try {
            // Data-only messages carry no notification part, so they still post a notification
            // titled with the app label and an empty body.
            if (title == null) title = getString(getApplicationInfo().labelRes);
            if (body == null) body = "";

            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            // A channel's sound and importance cannot be changed once it exists, so changing them
            // needs a new CHANNEL_ID. Recreating an existing channel on every message does not
            // change its settings.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationTune.applySound(ch, this);
                // Remove the older channel this one replaces.
                NotificationTune.deleteOldChannel(nm, "psc_push");
                try { nm.createNotificationChannel(ch); } catch (Throwable ignored) {}
            }
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(this, CHANNEL_ID)
                    : new Notification.Builder(this);
            b.setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setAutoCancel(true);
            Notification notif = b.build();
            // The cast keeps the low 32 bits of the clock, so messages arriving in different
            // milliseconds get different ids. Each push then shows as its own notification instead
            // of replacing the previous one.
            nm.notify((int) System.currentTimeMillis(), notif);
        } catch (Throwable ignored) {}
    }
}
