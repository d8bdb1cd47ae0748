/*
 * Unit checks for JobData's static helpers. They cover parsing with default values and skipping of
 * unusable entries, day arithmetic and date formatting against today, labels by job type, and the
 * seen ids and update keys kept in preferences that decide what counts as new.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobDataTest {

    /**
     * Formats today plus offset days as yyyy-MM-dd in Locale.US so the digits are ASCII.
     * JobAlarmReceiverTest uses it too.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void parsesJobsWithNoNullFieldsAndSkipsBadOnes() {
        // Three entries: a full job, an object with only an id, and the number 5. Only the first
        // survives. The numeric posts value 120 comes back as the string "120".
        List<JobData.Job> jobs = JobData.parseJobs("[{\"id\":\"a\",\"title\":\"A\",\"posts\":120,"
                + "\"updates\":[{\"date\":\"2026-01-02\",\"text\":\"admit card\"}]},{\"id\":\"b\"},5]");
        assertEquals(1, jobs.size());
        JobData.Job j = jobs.get(0);
        assertEquals("120", j.posts);
        // Missing fields take defaults rather than null: type sarkari_job, status active, empty
        // lastDate and applyLink, and update type general.
        assertEquals("sarkari_job", j.type);
        assertEquals("active", j.status);
        assertEquals("", j.lastDate);
        assertEquals("", j.applyLink);
        assertEquals("general", j.updates.get(0).type);
        // Text that is not JSON, and null, both give an empty list instead of throwing.
        assertTrue(JobData.parseJobs("not json").isEmpty());
        assertTrue(JobData.parseJobs(null).isEmpty());
    }

    @Test
    public void countsDaysToLastDateAndRecentStarts() {
        // Whole days from today: today gives 0 and three days ahead gives 3. Past dates, non-date
        // text and a day that does not exist in its month all give a negative value.
        assertEquals(0, JobData.daysUntil(day(0)));
        assertEquals(3, JobData.daysUntil(day(3)));
        assertTrue(JobData.daysUntil(day(-1)) < 0);
        assertTrue(JobData.daysUntil("जल्द") < 0);
        assertTrue(JobData.daysUntil("2026-02-30") < 0);
        // The window is inclusive from seven days ago through today. Eight days ago, future dates
        // and an empty string are all outside it.
        assertTrue(JobData.isRecent(day(0), 7));
        assertTrue(JobData.isRecent(day(-7), 7));
        assertFalse(JobData.isRecent(day(-8), 7));
        assertFalse(JobData.isRecent(day(2), 7));
        assertFalse(JobData.isRecent("", 7));
        assertEquals("5 मार्च 2026", JobData.prettyDate("2026-03-05"));
        assertEquals("सीटें", JobData.postsLabel("admission"));
        assertEquals("पद", JobData.postsLabel("exam"));
    }

    @Test
    public void markAllSeenAddsIdsAndUpdateKeysToTheSeenState() {
        Context app = RuntimeEnvironment.getApplication();
        // Seeding "old" shows that markAllSeen adds to the stored ids instead of replacing them.
        JobData.putSeenIds(app, new java.util.HashSet<>(Arrays.asList("old")));
        List<JobData.Job> jobs = JobData.parseJobs("[{\"id\":\"a\",\"title\":\"A\","
                + "\"updates\":[{\"date\":\"2026-01-02\",\"text\":\"x\",\"type\":\"result\"}]}]");
        JobData.markAllSeen(app, jobs);
        assertTrue(JobData.getSeenIds(app).containsAll(Arrays.asList("old", "a")));
        assertTrue(JobData.getSeenUpdates(app).contains(JobData.updateKey("a", jobs.get(0).updates.get(0))));
        JobData.JobUpdate changed = new JobData.JobUpdate();
        changed.date = "2026-01-02"; changed.type = "result"; changed.text = "y";
        // The key includes the update text, so the same date and type with edited text counts as a
        // new update.
        assertNotEquals(JobData.updateKey("a", jobs.get(0).updates.get(0)), JobData.updateKey("a", changed));
        // The key includes the date, so a moved last date counts as new.
        assertNotEquals(JobData.lastDateKey("a", "2026-01-02"), JobData.lastDateKey("a", "2026-01-09"));
        // markAllSeen leaves the initialized flag unset.
        assertFalse(JobData.isInitialized(app));
    }
}
