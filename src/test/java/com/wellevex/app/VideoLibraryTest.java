package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Videos tab and the video library, with the served feed and with the server off. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    /** Each row's title (row views are made through the adapter, as the list would). */
    private static List<String> rows(ListView list, int titleId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, new FrameLayout(list.getContext()));
            out.add(((TextView) row.findViewById(titleId)).getText().toString());
        }
        return out;
    }

    @Test public void videosTabMergesAdminVideosShowsThumbsAndOpensYouTube() throws Exception {
        Activity a = Lib.host(new VideosFragment());   // admin_videos holds one video on the stand-in server
        ListView list = a.findViewById(R.id.videos_list);
        Lib.await(() -> list.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("[लाइव क्लास: दिसंबर करंट अफेयर्स, गांधी युग और सत्याग्रह | इतिहास, 1857 की क्रांति — संपूर्ण अध्याय, "
                + "कबीर और भक्ति काव्य | हिंदी साहित्य]", rows(list, R.id.video_title).toString());
        View row = list.getAdapter().getView(1, null, new FrameLayout(a));
        assertEquals("12-12-2026", ((TextView) row.findViewById(R.id.video_date)).getText().toString());
        ImageView thumb = row.findViewById(R.id.video_thumb);
        assertEquals("https://i.ytimg.com/vi/vid-gandhi01/hqdefault.jpg", thumb.getTag());

        DataSaver.setEnabled(a, true);
        thumb = list.getAdapter().getView(1, null, new FrameLayout(a)).findViewById(R.id.video_thumb);
        assertNull(thumb.getTag());
        assertEquals(R.drawable.video_placeholder, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        list.performItemClick(null, 0, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://www.youtube.com/watch?v=admLive001", it.getDataString());
    }

    @Test public void videosTabFallsBackToTheBundledListWithTheServerOff() {
        System.setProperty("wellevex.server", "http://127.0.0.1:1");
        Activity a = Lib.host(new VideosFragment());
        ListView list = a.findViewById(R.id.videos_list);
        Lib.await(() -> list.getAdapter().getCount() > 0);
        List<String> t = rows(list, R.id.video_title);
        assertEquals(5, t.size());
        assertEquals("SSC गणित: प्रतिशत (Percentage) की आसान ट्रिक्स", t.get(0));
        assertEquals(View.GONE, a.findViewById(R.id.videos_error).getVisibility());
    }

    @Test public void libraryFiltersByExamSubjectTopicAndKeepsStatus() {
        System.setProperty("wellevex.server", "http://127.0.0.1:1");   // bundled list: several exams
        VideoLibraryActivity a = Robolectric.buildActivity(VideoLibraryActivity.class).setup().get();
        ListView list = a.findViewById(R.id.library_list);
        Lib.await(() -> list.getAdapter().getCount() == 5);
        Spinner exam = a.findViewById(R.id.library_exam_spinner);
        Spinner subject = a.findViewById(R.id.library_subject_spinner);
        Spinner topic = a.findViewById(R.id.library_topic_spinner);
        assertEquals(6, exam.getAdapter().getCount());   // all + SSC, UPSC, Railway, BA/कॉलेज, RPSC

        exam.setSelection(1);   // SSC
        Lib.idle();
        assertEquals("SSC", exam.getSelectedItem());
        assertEquals(2, subject.getAdapter().getCount());
        assertEquals("गणित", subject.getAdapter().getItem(1));
        assertEquals("अंकगणित", topic.getAdapter().getItem(1));
        View row = list.getAdapter().getView(0, null, new FrameLayout(a));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SSC • गणित • अंकगणित • 10-12-2026", ((TextView) row.findViewById(R.id.row_meta)).getText().toString());

        Button status = row.findViewById(R.id.row_status);
        assertEquals("⚪", status.getText().toString());
        status.performClick();
        status.performClick();
        row = list.getAdapter().getView(0, null, new FrameLayout(a));
        assertEquals("▶ चल रहा", ((Button) row.findViewById(R.id.row_status)).getText().toString());

        list.performItemClick(null, 0, 0);
        assertEquals("https://www.youtube.com/watch?v=vidSscPct01", shadowOf(a).getNextStartedActivity().getDataString());

        VideoLibraryActivity again = Robolectric.buildActivity(VideoLibraryActivity.class).setup().get();
        ListView l2 = again.findViewById(R.id.library_list);
        Lib.await(() -> l2.getAdapter().getCount() == 5);
        for (int i = 0; i < 5; i++) {
            View r = l2.getAdapter().getView(i, null, new FrameLayout(again));
            String label = ((Button) r.findViewById(R.id.row_status)).getText().toString();
            String title = ((TextView) r.findViewById(R.id.row_title)).getText().toString();
            assertEquals(title, title.startsWith("SSC") ? "▶ चल रहा" : "⚪", label);
        }
    }

    @Test public void topicFilterOpensPreFilteredOnTheServedFeed() {
        Intent in = new Intent(Lib.app(), VideoLibraryActivity.class)
                .putExtra(VideoLibraryActivity.EXTRA_TOPIC_FILTER, "BA/कॉलेज|हिंदी साहित्य|मध्यकालीन काव्य");
        VideoLibraryActivity a = Robolectric.buildActivity(VideoLibraryActivity.class, in).setup().get();
        ListView list = a.findViewById(R.id.library_list);
        Lib.await(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < 5; i++) Lib.idle();   // the spinners' own selection callbacks
        assertEquals("[कबीर और भक्ति काव्य | हिंदी साहित्य]", rows(list, R.id.row_title).toString());
        assertEquals("हिंदी साहित्य", ((Spinner) a.findViewById(R.id.library_subject_spinner)).getSelectedItem());
        assertTrue(!a.getIntent().hasExtra(VideoLibraryActivity.EXTRA_TOPIC_FILTER));   // applied once
    }
}
