package com.wellevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** ReminderScheduler का alarm आने पर पढ़ाई की याद वाली notification दिखाता है। */
public class ReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "psc_study_reminder";

    @Override public void onReceive(Context context, Intent intent) {
        Context ctx = LanguageManager.wrap(context);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationTune.applySound(ch, ctx);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(ctx.getString(R.string.reminder_notif_title))
                .setContentText(ctx.getString(R.string.reminder_notif_text))
                .setAutoCancel(true);
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (open != null) b.setContentIntent(PendingIntent.getActivity(ctx, 7100, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(7100, b.build());
    }
}
