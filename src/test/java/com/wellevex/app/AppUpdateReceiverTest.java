package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After an update the system sends MY_PACKAGE_REPLACED to the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateReceiverTest {

    @Test public void packageReplacedOpensAppAndNotifiesUpdated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the system does after the update: delivers MY_PACKAGE_REPLACED to the receiver
        // the manifest declares for it.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(1, declared.size());
        ((BroadcastReceiver) Class.forName(declared.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, replaced);

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(9001);
        assertEquals("psc_update_done_v2", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("psc_update_done_v2"));
        assertEquals("✅ अपडेट पूरा हुआ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
