package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RevisionQuizActivityTest {

    @Test public void weakTopicComesFirstAndWrongAnswersReachTheMistakeBook() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> right = new HashMap<>();
        for (String f : app.getAssets().list("quiz-data")) right.putAll(answers(read("quiz-data/" + f)));
        QuizHistory.record(app, "ssc-geography", "सामान्य ज्ञान", "भूगोल", 2, 3);   // a past mistake in the same topic
        RevisionQuizActivity a = Robolectric.buildActivity(RevisionQuizActivity.class,
                new Intent(app, RevisionQuizActivity.class).putExtra("weak_topic", "भूगोल")).setup().get();
        waitFor(() -> a.findViewById(R.id.quiz_play).getVisibility() == View.VISIBLE);
        for (int i = 0; i < 10; i++) {
            String r = right.get(((TextView) a.findViewById(R.id.quiz_question)).getText().toString());
            LinearLayout opts = a.findViewById(R.id.quiz_options);
            for (int k = 0; k < 4; k++) {
                Button b = (Button) opts.getChildAt(k);
                if (!b.getText().toString().endsWith(". " + r)) { click(b); break; }
            }
            tap(a, i < 9 ? "अगला" : "रिजल्ट देखें");
        }
        assertEquals("0 / 10", ((TextView) a.findViewById(R.id.quiz_score)).getText().toString());
        assertEquals("भूगोल", QuizHistory.getAll(app).get(1).topic);   // listed once
        int geo = 0;
        for (MistakeBook.Question q : MistakeBook.getByFilter(app, MistakeBook.FILTER_WRONG)) {
            if (q.topic.equals("भूगोल")) geo++;
        }
        assertEquals(10, MistakeBook.count(app));
        assertEquals(2, geo);
    }

    @Test public void backWhileLoadingStartsNoQuizAndSavesNoMistake() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<RevisionQuizActivity> first = Robolectric.buildActivity(RevisionQuizActivity.class).create();
        click(first.get().findViewById(R.id.quiz_back));   // back while the questions still load
        first.pause().stop().destroy();
        ActivityController<RevisionQuizActivity> again = Robolectric.buildActivity(RevisionQuizActivity.class).setup();
        waitFor(() -> again.get().findViewById(R.id.quiz_play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, first.get().findViewById(R.id.quiz_play).getVisibility());
        again.pause().stop().destroy();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(0, MistakeBook.count(app));
    }
}
