/*
 * Runs CurrentAffairsActivity against a local StubServer that serves a copy of the stub news files
 * from a temporary folder. It checks the full feed and its MCQ quiz. Once day files named for
 * today and yesterday appear, it checks the today and yesterday tabs, the category chips, search
 * and bookmarks. It then checks the week and month summaries with a tap into one day, and a reopen
 * from the saved copy after the server stops. Results arrive asynchronously, so each step polls
 * the counter line until the expected text shows.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentAffairsActivityTest {

    /**
     * The stub data is copied here, so the test can add day files without touching the source
     * folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private CurrentAffairsActivity a;
    private TextView count;
    private LinearLayout list;

    /**
     * Stops the server even when an assertion fails partway; the test clears the field after
     * stopping it early, so it is never stopped twice.
     */
    @After public void tearDown() { if (server != null) Stub.stop(server); }

    /**
     * Gives the yyyy-MM-dd date daysAgo days before now in the Asia/Kolkata zone; the test names
     * its added day files with these dates.
     */
    private static String istDay(int daysAgo) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        c.add(Calendar.DATE, -daysAgo);
        return f.format(c.getTime());
    }

    /** Taps a view, then waits until the counter line holds the text. */
    private void tapAndWait(View v, String countText) throws InterruptedException {
        if (v != null) v.performClick();
        // Polls up to 200 times at 50 ms, about ten seconds, sleeping for background work and then
        // idling the main looper so posted results reach the views; the final assertion reports
        // the last counter text.
        for (int i = 0; i < 200 && !count.getText().toString().contains(countText); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(count.getText().toString(), count.getText().toString().contains(countText));
    }

    private void open(String countText) throws InterruptedException {
        // Each call builds a new activity and replaces the fields, so the helpers act on the
        // newest screen.
        a = Robolectric.buildActivity(CurrentAffairsActivity.class).setup().get();
        count = a.findViewById(R.id.count_view);
        list = a.findViewById(R.id.list_container);
        tapAndWait(null, countText);
    }

    private View tab(String label) { return GuidesViews.find(a.getWindow().getDecorView(), label); }

    /**
     * In the newest dialog, taps every option labelled A. to D. whose text contains the answer,
     * then taps the result button if it is there, otherwise the next-question button.
     */
    private static void answer(String correct) {
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (TextView t : GuidesViews.texts(d))
            if (t.getText().toString().matches("[A-D]\\. .*") && t.getText().toString().contains(correct)) t.performClick();
        GuidesViews.find(d, GuidesViews.all(d).contains("रिजल्ट देखें") ? "रिजल्ट देखें" : "अगला प्रश्न").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsDaysWeekMonthCategoriesSearchBookmarksQuizAndCachedCopy() throws Exception {
        File data = tmp.getRoot();
        // Copies the tree under stubs/data/ca-content.example into the temp folder; Files.walk
        // visits a directory before its contents, so each file's parent already exists when it is
        // copied.
        Path src = new File("stubs/data/ca-content.example").toPath();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path to = data.toPath().resolve("ca-content.example").resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        // Port 0 lets the server pick a free port, and the app is pointed at it through the
        // wellevex.server system property.
        server = StubServer.start(0, data);
        System.setProperty("wellevex.server", "http://127.0.0.1:" + server.port());

        open("4 खबरें");                           // no file for today yet: the whole served feed
        GuidesViews.find(list, "❓ MCQ प्रैक्टिस").performClick();
        answer("विज्ञान-तकनीक");
        answer("भारत ने अंतरिक्ष में डॉकिंग परीक्षण पूरा किया");
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both answers were correct, so the result dialog's title reads 2 / 2.
        assertEquals("🎯 स्कोर: 2 / 2", shadowOf(result).getTitle().toString());

        File daily = new File(data, "ca-content.example/current-affairs");
        // Two stub days are copied under today's and yesterday's names in that zone, replacing any
        // file already there, so the tabs find data for those dates.
        Files.copy(new File(daily, "2026-12-15.json").toPath(), new File(daily, istDay(0) + ".json").toPath(), REPLACE_EXISTING);
        Files.copy(new File(daily, "2026-12-14.json").toPath(), new File(daily, istDay(1) + ".json").toPath(), REPLACE_EXISTING);

        tapAndWait(tab("📅 आज"), "2 खबरें • " + CurrentAffairsData.prettyDate(istDay(0)));
        assertTrue(GuidesViews.all(list).contains("भारत ने अंतरिक्ष में डॉकिंग"));
        LinearLayout chips = a.findViewById(R.id.chip_row);
        // With today's news shown, the chip row holds four chips.
        assertEquals(4, chips.getChildCount());
        tapAndWait(GuidesViews.find(chips, "विज्ञान-तकनीक"), "1 खबरें");
        tapAndWait(GuidesViews.find(chips, "📰 सब"), "2 खबरें");
        ((EditText) a.findViewById(R.id.search_box)).setText("सौर");
        tapAndWait(null, "1 खबरें");
        // The one search hit is bookmarked; after the search is cleared, the bookmarks chip must
        // list only that item.
        GuidesViews.find(list, "🔖 बुकमार्क").performClick();
        ((EditText) a.findViewById(R.id.search_box)).setText("");
        tapAndWait(GuidesViews.find(chips, "🔖 बुकमार्क ("), "1 खबरें");
        assertTrue(GuidesViews.all(list).contains("राजस्थान में नई सौर ऊर्जा नीति लागू"));

        tapAndWait(tab("कल"), "2 खबरें • " + CurrentAffairsData.prettyDate(istDay(1)));
        assertTrue(GuidesViews.all(list).contains("हॉकी जूनियर विश्व कप"));
        tapAndWait(tab("🗓️ सप्ताह"), "🗓️ इस सप्ताह • 2 दिन");
        tapAndWait(tab("📆 महीना"), "📆 इस महीने • 2 दिन");
        // The summaries list days as rows; tapping the second row opens that day's news with its
        // date in the counter.
        tapAndWait(list.getChildAt(1), "2 खबरें • 14 दिसंबर 2026");

        // With the server stopped, a new screen must still show today's news from the copy saved
        // earlier, marked offline.
        Stub.stop(server);
        server = null;
        open("2 खबरें • " + CurrentAffairsData.prettyDate(istDay(0)) + " • 📴 ऑफलाइन");
    }
}
