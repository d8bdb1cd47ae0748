/*
 * Runs on an alarm broadcast: it fetches a job feed, compares it with ids stored through JobData,
 * and posts notifications for new jobs, new updates and deadlines that are close. onReceive calls
 * goAsync and runs checkJobs on a plain thread. checkJobs caches the body only after it parses to
 * at least one job, walks the jobs while counting posted notifications, then writes back the
 * seen-id, seen-update and last-date sets and marks the store initialized. On the first run
 * nothing is posted; the sets are only recorded as a starting baseline.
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Alarm aane par chalta hai:
 *  - jobs.json laata hai
 *  - naye jobs + bhartee (notification) me changes => notification dikhata hai
 *  - last date 3 din ke andar ho to reminder
 *  - cache + seen ids update karta hai (taki dobara na aaye)
 */
public class JobAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "psc_jobs_channel_v2";
    /**
     * Ids start here and count up from zero on each run, so a later run's notifications replace
     * earlier ones that have the same id.
     */
    private static final int NOTIF_BASE = 9300;

    @Override public void onReceive(Context context, Intent intent) {
        // network kaam background thread me — isliye goAsync
        final PendingResult pr = goAsync();
        // goAsync keeps the broadcast alive past onReceive, and the network work runs on its own
        // thread.
        new Thread(() -> {
            try {
                checkJobs(context.getApplicationContext());
            } catch (Exception e) {
                // silent
            } finally {
                // Calling finish in finally releases the broadcast even when checkJobs throws or
                // returns early.
                pr.finish();
            }
        }).start();
    }

    private void checkJobs(Context ctx) throws Exception {
        String body = fetchBody();
        if (body == null || body.isEmpty()) return;
        List<JobData.Job> jobs = JobData.parseJobs(body);
        if (jobs.isEmpty()) return; // bahut chhota tha yaa kharab => overwrite mat karo
        // Because of the early returns, a failed fetch or an empty parse leaves the stored cache
        // and sets unchanged.
        JobData.saveCache(ctx, body);

        // HAR changes (naya job + bhartee notification) => seedha popup
        int shown = 0;
        Set<String> seenIds = JobData.getSeenIds(ctx);
        Set<String> seenUpd = JobData.getSeenUpdates(ctx);
        Set<String> lastNotified = JobData.getLastDateNotified(ctx);
        // On a first run nothing is posted, but every id is still stored, so an existing feed does
        // not flood the user with notifications.
        boolean firstRun = !JobData.isInitialized(ctx);
        // Seen sets are rebuilt from this feed alone, so ids missing from it are forgotten. Jobs
        // and updates not reached before the five-notification break are kept only if already seen,
        // so the next run treats the rest as unseen.
        Set<String> newIds = new HashSet<>();
        Set<String> newUpd = new HashSet<>();

        for (JobData.Job j : jobs) {
            // The id is added before any post, so each job the loop reaches counts as seen whether
            // or not it notified.
            newIds.add(j.id);
            if (!firstRun && !seenIds.contains(j.id)) {
                String[] m = notificationForNew(j);
                postNotification(ctx, NOTIF_BASE + (shown++), m[0], m[1]);
            }
            for (JobData.JobUpdate u : j.updates) {
                // The key combines the job id with the update, so the same update text under two
                // jobs gives two separate keys.
                String key = JobData.updateKey(j.id, u);
                newUpd.add(key);
                if (!firstRun && !seenUpd.contains(key)) {
                    String[] m = notificationForUpdate(j.title, u);
                    postNotification(ctx, NOTIF_BASE + (shown++), m[0], m[1]);
                }
                // The cap is checked only after a post. A job that enters with four posted can
                // post a new-job notice and then one update, which takes the count to six.
                if (shown >= 5) break;
            }
            if (shown >= 5) break;

            // Example: a last date two days away gives days = 2 and the text "2 दिन बचे", while 0
            // gives "आज". Past dates give a negative value and are skipped.
            int days = JobData.daysUntil(j.lastDate);
            if (!firstRun && "active".equals(j.status) && days >= 0 && days <= 3) {
                // Reminder window is 0 to 3 days inclusive, active jobs only, none on the first
                // run; the key holds the date, so a changed last date reminds again.
                String key = JobData.lastDateKey(j.id, j.lastDate);
                if (!lastNotified.contains(key)) {
                    String when = days == 0 ? "आज" : (days + " दिन बचे");
                    String msg = "आवेदन की अंतिम तिथि " + when + " है ("
                            + JobData.prettyDate(j.lastDate) + ")। जल्दी apply करें!";
                    if (!j.fees.isEmpty()) msg += " फीस: " + j.fees + "।";
                    postNotification(ctx, NOTIF_BASE + (shown++), "⏰ " + j.title + " की last date नज\u093cदीक!", msg);
                    // Unlike the other two sets, this set is extended rather than rebuilt, so keys
                    // for jobs that drop out of the feed stay stored.
                    lastNotified.add(key);
                }
            }
            if (shown >= 5) break;
        }

        for (JobData.Job j : jobs) {
            if (seenIds.contains(j.id)) newIds.add(j.id);
            for (JobData.JobUpdate u : j.updates) {
                String key = JobData.updateKey(j.id, u);
                if (seenUpd.contains(key)) newUpd.add(key);
            }
        }

        JobData.putSeenIds(ctx, newIds);
        JobData.putSeenUpdates(ctx, newUpd);
        JobData.putLastDateNotified(ctx, lastNotified);
        // This runs last, so an exception before it leaves the next run as a first run that posts
        // nothing.
        JobData.markInitialized(ctx);
    }

    /** Naya job mila => notification title + body */
    private String[] notificationForNew(JobData.Job j) {
        // A null type is treated as a government job. Any other unknown type also gets the
        // government title, but postsLabel receives the raw type.
        String type = j.type == null ? "sarkari_job" : j.type;
        String t;
        if ("private_job".equals(type)) t = "🔔 Nayi Private Job: " + j.title;
        else if ("exam".equals(type)) t = "📝 Exam Alert: " + j.title;
        else if ("admission".equals(type)) t = "🎓 Admission Alert: " + j.title;
        else t = "🔔 Nayi Sarkari Naukri: " + j.title;
        // Example: organization "X", 120 posts and a last date give "X • 120 <label> • अंतिम तिथि:
        // <pretty date>".
        String b = j.organization + " • " + j.posts + " " + JobData.postsLabel(type)
                + " • अंतिम तिथि: " + JobData.prettyDate(j.lastDate);
        if (!j.fees.isEmpty()) b += " • फीस: " + j.fees;
        return new String[]{t, b};
    }

    /** Purane job me badlaav => title + text */
    private String[] notificationForUpdate(String jobTitle, JobData.JobUpdate u) {
        String type = u.type == null ? "general" : u.type;
        String t;
        if ("exam_date".equals(type)) t = "📅 " + jobTitle + ": exam date बदल गई";
        else if ("postponement".equals(type)) t = "📅 " + jobTitle + ": exam postpone हो गया";
        else if ("admit_card".equals(type)) t = "🎫 " + jobTitle + " का admit card आ गया!";
        else if ("result".equals(type)) t = "📊 " + jobTitle + " का result आ गया!";
        else if ("fees".equals(type)) t = "💰 " + jobTitle + ": fees में बदलाव";
        else if ("eligibility".equals(type)) t = "📝 " + jobTitle + ": eligibility में बदलाव";
        else if ("vacancy".equals(type)) t = "📈 " + jobTitle + ": vacancy में बदलाव";
        else if ("last_date".equals(type)) t = "⏰ " + jobTitle + ": last date बदल गई";
        else t = "🔔 " + jobTitle + ": नया अपडेट";
        return new String[]{t, u.text};
    }

    // ---- network: chhota text download (URLConnection) ----
    private String fetchBody() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HttpUtil.url("https://jobs-feed.example/jobs.json")).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "PSC-App/2.1");
            // A non-200 reply returns null, and checkJobs then stops without touching any stored
            // state.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close();
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---- notification post ----
    private void postNotification(Context ctx, int id, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is rebuilt on every post, and the channel under the older id is deleted
        // first.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "सरकारी नौकरी अलर्ट",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("नई भर्तियों, exam dates, admit card और results की सूचना");
            NotificationTune.applySound(ch, ctx);
            NotificationTune.deleteOldChannel(nm, "psc_jobs_channel");
            nm.createNotificationChannel(ch);
        }
        Intent intent = new Intent(ctx, JobAlertsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code per notification id keeps the pending intents apart. FLAG_IMMUTABLE is
        // required from Android 12.
        PendingIntent pi = PendingIntent.getActivity(ctx, 9400 + id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        // Before API 26 there are no channels, so the builder is created without one.
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CHANNEL_ID);
        else b = new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setAutoCancel(true);
        // BigTextStyle shows the full body when expanded, because a single content line would be
        // cut off.
        b.setStyle(new Notification.BigTextStyle().bigText(text));
        nm.notify(id, b.build());
    }
}
