package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BilingualBankUpdaterTest {

    private StubServer server;

    @After public void tearDown() {
        if (server != null) Stub.stop(server);
        System.clearProperty("wellevex.server");
    }

    /** One update check, as at app start (once per process, so the flag is reset first). */
    private static void check(Context app) throws Exception {
        Field started = BilingualBankUpdater.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        BilingualBankUpdater.startIfNeeded(app);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("bilingual-bank-update")) t.join(10000);
        }
    }

    @Test public void fetchesTheNewerServedSetWhichTheQuizThenUsesAndKeepsTheBundledOneOnFailure() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.setProperty("wellevex.server", "http://127.0.0.1:1");
        check(app);
        assertNull(BilingualBankUpdater.getLocalFile(app, "history.json"));
        assertEquals(0, app.getSharedPreferences("psc_bilingual_bank", 0).getInt("bilingual_bank_version", 0));

        server = Stub.start();
        check(app);
        assertNotNull(BilingualBankUpdater.getLocalFile(app, "history.json"));
        assertEquals(2, app.getSharedPreferences("psc_bilingual_bank", 0).getInt("bilingual_bank_version", 0));

        QuizActivity a = QuizActivityTest.openHistoryBank(false);
        assertTrue(text(a).contains("सवाल 1 / 2"));
        String q = ((TextView) a.findViewById(R.id.quiz_question)).getText().toString();
        assertTrue(answers(readFile("stubs/data/studyapp.example/quiz-data/history.json")).containsKey(q));
    }
}
