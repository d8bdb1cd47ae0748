/*
 * Covers the leaderboard screen's local and global tabs and the score upload with its offline
 * queue, all against a StubServer. offline() points wellevex.server at a closed loopback port, and
 * the saved URL switches it back. serverXp reads the device's own scores document so waits can
 * poll for an upload. Quiz runs from QuizActivityTest feed GamificationManager XP into
 * LeaderboardManager pushes, and failed pushes sit in ScoreSyncQueue until flush is called.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Leaderboard tabs and the score upload with its offline queue, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String serverUrl;

    @Before public void setUp() throws Exception {
        server = Stub.start();
        // Keeps the address Stub.start left in the property so tests can return to it after
        // offline().
        serverUrl = System.getProperty("wellevex.server");
    }

    @After public void tearDown() { Stub.stop(server); }

    /**
     * Port 1 on loopback has nothing listening, so requests made while this is set fail.
     */
    private static void offline() { System.setProperty("wellevex.server", "http://127.0.0.1:1"); }

    /** The xp of the scores document this device writes, or -1. */
    private int serverXp() {
        // Lists up to 50 scores documents and picks the one whose name ends with this device's
        // lb_uid. Any failure yields -1, so waitFor loops just keep polling.
        try {
            JSONArray docs = FirestoreRest.listDocuments(ctx, "scores", null, 50);
            String uid = ctx.getSharedPreferences("psc_board", Context.MODE_PRIVATE).getString("lb_uid", "");
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject d = docs.getJSONObject(i);
                if (d.getString("name").endsWith("/scores/" + uid)) return FirestoreRest.intField(d, "xp");
            }
        } catch (Exception ignored) {}
        return -1;
    }

    @Test public void localAndGlobalTabsWithCachedGlobalListOffline() throws Exception {
        // Two scores are saved locally. The third exists only on the server under another id, so
        // it can appear only on the global tab.
        LeaderboardManager.saveScore(ctx, "राम", 120, "🎮 क्विज़");
        LeaderboardManager.saveScore(ctx, "सीता", 300, "🎮 क्विज़");
        JSONObject f = new JSONObject();
        f.put("name", FirestoreRest.fvS("Arjun"));
        f.put("xp", FirestoreRest.fvI(900));
        f.put("category", FirestoreRest.fvS("🎮 क्विज़"));
        FirestoreRest.patchDocument(ctx, "scores", "someone-else", f);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening through the home tile also checks that the tile starts LeaderboardActivity.
        Eng.tap(QuickLaunchCards.build(home), TextView.class, "Leaderboard");   // the home tile
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), open.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(LeaderboardActivity.class, open).setup().get();
        View root = a.findViewById(android.R.id.content);
        String local = Eng.text(root);
        // On the local tab, 300 is listed above 120, and the server-only name is absent.
        assertTrue(local, local.indexOf("सीता") < local.indexOf("राम") && !local.contains("Arjun"));
        assertTrue(local.contains("⚡ 300 XP"));

        Eng.tap(root, Button.class, "ग्लोबल");
        Eng.waitFor(() -> Eng.text(root).contains("Arjun"));
        assertTrue(Eng.text(root).contains("⚡ 900 XP"));
        Eng.tap(root, Button.class, "लोकल");
        assertTrue(Eng.text(root).contains("सीता"));

        // A new screen with the server unreachable still shows the global list, cached during the
        // online visit above, along with the offline note.
        offline();
        Activity b = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        View root2 = b.findViewById(android.R.id.content);
        Eng.tap(root2, Button.class, "ग्लोबल");
        Eng.waitFor(() -> Eng.text(root2).contains("Arjun"));
        assertTrue(Eng.text(root2).contains("ऑफलाइन — पुरानी सूची"));
    }

    /** Answers every question with its first option and opens the result. */
    private static void playToResult(QuizActivity a) {
        LinearLayout opts = a.findViewById(R.id.quiz_options);
        // At most 20 rounds. Each round picks the first option, then taps the result button if it
        // is shown, otherwise next.
        for (int i = 0; i < 20; i++) {
            QuizUi.click(opts.getChildAt(0));
            boolean last = !Eng.find(a.getWindow().getDecorView(), Button.class, "रिजल्ट देखें").isEmpty();
            QuizUi.tap(a, last ? "रिजल्ट देखें" : "अगला");
            if (last) return;
        }
    }

    @Test public void quizScoreIsPushedAndAFailedPushIsQueuedThenUploadedAtNextStart() throws Exception {
        offline();   // the quiz plays from its bundled bank; no sign-in possible
        // The push made at the end of the quiz cannot reach the server, so it waits in the queue.
        playToResult(QuizActivityTest.openHistoryBank(false));
        int first = GamificationManager.getXP(ctx);
        assertTrue(first > 0);
        Eng.waitFor(() -> ScoreSyncQueue.pendingCount(ctx) == 1);

        System.setProperty("wellevex.server", serverUrl);
        ScoreSyncQueue.flush(ctx);   // as PscApp does at start
        Eng.waitFor(() -> ScoreSyncQueue.pendingCount(ctx) == 0);
        // After the flush, the server's xp equals the XP earned locally.
        assertEquals(first, serverXp());

        // Online now, the second quiz's push goes straight through without the queue.
        playToResult(QuizActivityTest.openHistoryBank(false));
        int second = GamificationManager.getXP(ctx);
        assertTrue(second > first);
        Eng.waitFor(() -> serverXp() == second);

        offline();   // signed in now, but the upload fails
        // Even after sign-in, a push that cannot connect is queued, and the later flush uploads
        // the new value.
        LeaderboardManager.pushScore(ctx, "राम", second + 50, "🎮 क्विज़");
        Eng.waitFor(() -> ScoreSyncQueue.pendingCount(ctx) == 1);
        System.setProperty("wellevex.server", serverUrl);
        ScoreSyncQueue.flush(ctx);
        Eng.waitFor(() -> ScoreSyncQueue.pendingCount(ctx) == 0);
        assertEquals(second + 50, serverXp());
    }
}
