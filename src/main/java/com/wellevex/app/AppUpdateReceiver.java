/*
 * When this app has been replaced by a newer install of itself, it starts SplashActivity in a
 * fresh task and posts a high-importance notification that opens the same screen when tapped.
 * Every other broadcast action is ignored. Failures in either step are swallowed, so onReceive
 * never throws.
 */
package com.wellevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * ══════════════════════════════════════════════════════════════════════
 * PURPOSE  : Update hone ke baad automatically app open karo
 *            + user ko notification bhejo "update complete"
 * ══════════════════════════════════════════════════════════════════════
 */
public class AppUpdateReceiver extends BroadcastReceiver {

    /**
     * Channel registered on Android 8 and above. The older "psc_update_done" channel is deleted
     * each time this one is created.
     */
    private static final String CHANNEL_ID = "psc_update_done_v2";
    /**
     * A fixed id, so a later update replaces the previous notification instead of adding a second
     * one.
     */
    private static final int NOTIF_ID = 9001;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the package-replaced action continues; every other action returns at once.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        // ── 1. App automatically open karo ──────────────────────────────
        Intent launchIntent = new Intent(context, SplashActivity.class);
        // A receiver context is not an activity, so NEW_TASK is needed. CLEAR_TASK also removes
        // any activities already in that task.
        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        try {
            // If starting the activity throws, the notification step still runs.
            context.startActivity(launchIntent);
        } catch (Exception ignored) {}

        // ── 2. Notification bhejo ────────────────────────────────────────
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE
                    );
            // Without a notification manager, no notification is posted.
            if (nm == null) return;

            // Android 8+ ke liye channel banana zaroori hai
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch =
                        new NotificationChannel(
                                CHANNEL_ID,
                                "ऐप अपडेट",              // naam jo user ko dikhega
                                NotificationManager.IMPORTANCE_HIGH
                        );
                NotificationTune.applySound(ch, context);
                NotificationTune.deleteOldChannel(nm, "psc_update_done");
                // Re-creating an existing channel id does not change its importance or sound, so
                // these settings take effect only the first time.
                nm.createNotificationChannel(ch);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this launch
            // intent. FLAG_IMMUTABLE keeps its contents fixed.
            PendingIntent pi = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE
            );

            Notification n;
            // Both branches build the same notification. Only the constructor that takes a channel
            // id needs API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                n = new Notification.Builder(context, CHANNEL_ID)
                        .setContentTitle("✅ अपडेट पूरा हुआ")
                        .setContentText("नया वर्शन तैयार है — खोलने के लिए टैप करें")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build();
            } else {
                n = new Notification.Builder(context)
                        .setContentTitle("✅ अपडेट पूरा हुआ")
                        .setContentText("नया वर्शन तैयार है — खोलने के लिए टैप करें")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build();
            }

            nm.notify(NOTIF_ID, n);

        } catch (Exception ignored) {}
    }
}
