package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CaQuizActivityTest {

    private StubServer server;

    @After public void tearDown() {
        if (server != null) Stub.stop(server);
        System.clearProperty("wellevex.server");
    }

    @Test public void quizFromCachedNewsIsPlayedToTheResult() throws Exception {
        System.setProperty("wellevex.server", "http://127.0.0.1:1");
        Context app = RuntimeEnvironment.getApplication();
        CurrentAffairsData.saveCache(app, readFile("stubs/data/ca-content.example/current-affairs.json"));
        CaQuizActivity a = Robolectric.buildActivity(CaQuizActivity.class).setup().get();
        LinearLayout box = a.findViewById(R.id.ca_quiz_content);
        String first = text(box);
        assertTrue(first.contains("प्रश्न 1 / "));
        int n = Integer.parseInt(first.substring(first.indexOf("प्रश्न 1 / ") + 10, first.indexOf('\n')).trim());
        for (int i = 0; i < n; i++) {
            click(button(box, "A. "));
            click(button(box, i < n - 1 ? "अगला प्रश्न" : "रिजल्ट देखें"));
        }
        assertTrue(text(box).contains("स्कोर: "));
        assertEquals("current_affairs", QuizHistory.getAll(app).get(0).bank);
        assertEquals(n, QuizHistory.getAll(app).get(0).total);
    }

    @Test public void withoutCacheTheQuizIsBuiltFromTheFirestoreCollection() throws Exception {
        server = Stub.start();
        CaQuizActivity a = Robolectric.buildActivity(CaQuizActivity.class).setup().get();
        LinearLayout box = a.findViewById(R.id.ca_quiz_content);
        waitFor(() -> text(box).contains("प्रश्न 1 / 10"));
        String s = text(box);
        assertTrue(s.contains("RBI ने रेपो दर") || s.contains("हॉकी एशिया कप") || s.contains("नौसेना में")
                || s.contains("डॉकिंग") || s.contains("ऊर्जा संरक्षण"));
    }
}
