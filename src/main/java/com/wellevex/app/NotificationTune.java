package com.wellevex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/** 🔔 Notification channels ke liye default notification tone. */
public final class NotificationTune {

    private NotificationTune() {}

    public static void applySound(NotificationChannel ch, Context ctx) {
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
    }

    /** Purana channel (bina tone wala) hata do, taaki naya setting lage. */
    public static void deleteOldChannel(NotificationManager nm, String oldId) {
        if (nm.getNotificationChannel(oldId) != null) nm.deleteNotificationChannel(oldId);
    }
}
