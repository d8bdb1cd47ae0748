/*
 * Tests the reminder settings screen and the study reminder broadcast. Toggling the daily switch
 * saves the "enabled" preference and cancels or schedules the two daily ReminderReceiver alarms,
 * while the time picker stores the new morning time and relabels its row. Calling ReminderReceiver
 * directly posts a notification on its own channel. Alarms are inspected through Robolectric's
 * shadow AlarmManager and filtered by the receiver class their PendingIntent targets.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Scheduled alarms that reach the given receiver (the screen's own AlarmManager). */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context ctx, Class<?> receiver) {
        // Matches each scheduled alarm by the component class name of the intent saved in its
        // PendingIntent. Alarms aimed at other receivers are skipped.
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(s.operation).getSavedIntent().getComponent().getClassName()))
                out.add(s);
        return out;
    }

    @Test
    public void savesSettingsAndSetsOrCancelsTheAlarms() {
        ReminderSettingsActivity a = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        // On first open the screen shows 08:00 for morning and 20:00 for evening, with reminders
        // switched on.
        String shown = GuidesViews.all(a.getWindow().getDecorView());
        assertTrue(shown.contains("🌅 सुबह का समय : 08:00"));
        assertTrue(shown.contains("🌙 शाम का समय : 20:00"));
        Switch sw = (Switch) GuidesViews.find(a.getWindow().getDecorView(), "रोज़ याद दिलाएं");
        assertTrue(sw.isChecked());

        // Turning the switch off stores enabled=false, removes every ReminderReceiver alarm, and
        // confirms with a toast.
        sw.performClick();
        assertFalse(ReminderScheduler.prefs(app).getBoolean("enabled", true));
        assertEquals(0, alarms(a, ReminderReceiver.class).size());
        assertEquals("✅ सेटिंग सेव हो गई", ShadowToast.getTextOfLatestToast());

        // Turns reminders back on, then sets the morning time to 06:45 through the dialog's
        // positive button. Idling the looper lets the stored hour and the relabelled row reach the
        // screen before the checks.
        sw.performClick();
        GuidesViews.find(a.getWindow().getDecorView(), "🌅 सुबह का समय").performClick();
        TimePickerDialog dlg = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dlg.updateTime(6, 45);
        dlg.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ReminderScheduler.prefs(app).getInt("morningHour", 0));
        assertTrue(GuidesViews.all(a.getWindow().getDecorView()).contains("🌅 सुबह का समय : 06:45"));

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms(a, ReminderReceiver.class);
        // Exactly two reminder alarms exist, morning and evening, and each repeats every
        // INTERVAL_DAY.
        assertEquals(2, set.size());
        List<String> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm s : set) {
            assertEquals(AlarmManager.INTERVAL_DAY, s.interval);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(s.triggerAtTime);
            // Hours and minutes are not zero-padded, so the evening alarm reads "20:0".
            times.add(c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
        }
        assertTrue(times.contains("6:45") && times.contains("20:0"));
        // Exactly one JobAlarmReceiver alarm is scheduled as well, apart from the two reminders.
        assertEquals(1, alarms(a, JobAlarmReceiver.class).size());
    }

    @Test
    public void alarmPostsTheStudyReminder() {
        // onReceive is called directly, without an alarm firing. The first posted notification
        // must carry the study title and sit on a channel with the given name.
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("📚 पढ़ाई का समय!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("पढ़ाई की याद", nm.getNotificationChannel(n.getChannelId()).getName().toString());
    }
}
