/*
 * Tests TTSBridge against a shadowed TextToSpeech, and AuthManager's local accounts. The speech
 * test queues text before the engine is ready and fires onInit by hand. It then checks that long
 * text is split into chunks, that pause stops the engine, and that resume speaks the interrupted
 * chunk again. The account test covers registration, login with a trimmed number, wrong
 * credentials, persistence across AuthManager instances, logout, and a password reset through
 * verifyIdentity.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

/** TTSBridge (speech chunks, pause and resume) and the local accounts of AuthManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechAndAccountsTest.SpeakingTts.class)
public class SpeechAndAccountsTest {

    /** Robolectric's engine records speech; this one also says it is speaking until stopped. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        /**
         * Reports speaking once anything has been spoken and stop has not been called, so
         * TTSBridge's pause and isSpeaking logic can be tested.
         */
        @Implementation protected boolean isSpeaking() { return !isStopped() && !getSpokenTextList().isEmpty(); }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks posted to the main looper, which is how the bridge's speak and init work take
     * effect in these tests.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * new char[n] holds n NUL characters, and each one is replaced by s; for example, repeat("क",
     * 2000) gives 2000 copies of क.
     */
    private static String repeat(String s, int n) { return new String(new char[n]).replace("\0", s); }

    @Test public void textSpokenInSentenceChunksPausedAndResumed() {
        TTSBridge bridge = new TTSBridge(ctx);
        bridge.speak("पहले से कतार में।");   // before the engine is ready: kept for later
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        SpeakingTts engine = Shadow.extract(tts);
        assertTrue(engine.getSpokenTextList().isEmpty());
        // Robolectric does not call onInit on its own, so success is signalled by hand; the queued
        // sentence must be spoken only after this.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals(Arrays.asList("पहले से कतार में।"), engine.getSpokenTextList());

        // s1 is 2001 characters and s3 is 1601, both ending with the danda, and s2 contains the
        // decimal point of 3.5.
        String s1 = repeat("क", 2000) + "।", s2 = "दूसरा वाक्य 3.5 प्रतिशत है।", s3 = repeat("ख", 1600) + "।";
        bridge.speak(s1 + " " + s2 + "\n" + s3 + " आखिरी");
        idle();
        // The expected chunks keep s1 and s2 together, so the decimal point does not split them.
        // s3 and the trailing fragment without a sentence end form the last chunk.
        assertEquals(Arrays.asList("पहले से कतार में।", s1 + " " + s2, s3 + " आखिरी"), engine.getSpokenTextList());
        assertTrue(bridge.isSpeaking());

        // the engine has started the second chunk when the user pauses
        bridge.pause();
        idle();
        assertTrue(engine.isStopped());
        assertFalse(bridge.isSpeaking());
        bridge.resume();
        idle();
        // Resume speaks the last chunk again, so the list grows from 3 to 4. It uses QUEUE_FLUSH,
        // which drops whatever the engine still has queued.
        assertEquals(4, engine.getSpokenTextList().size());
        assertEquals(s3 + " आखिरी", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        bridge.stop();
        bridge.resume();   // nothing paused after stop
        idle();
        assertEquals(4, engine.getSpokenTextList().size());
    }

    @Test public void registerLoginWrongPasswordResetAndLogout() {
        AuthManager auth = new AuthManager(ctx);
        // The number is registered trimmed, as the later logins without spaces show.
        assertTrue(auth.register("सीमा", " 9876543210 ", "pass123"));
        // A second registration with the same number is refused whatever the name.
        assertFalse(auth.register("दूसरी", "9876543210", "x"));
        assertNull(auth.login("9876543210", "wrong"));
        assertNull(auth.login("9999999999", "pass123"));
        assertNull(auth.currentUser());
        assertEquals("9876543210", auth.login("9876543210 ", "pass123"));
        // A new AuthManager sees the logged-in user, so the session is stored outside the
        // instance.
        assertEquals("सीमा", new AuthManager(ctx).currentUser().optString("name"));

        auth.logout();
        assertNull(auth.currentSession());
        assertNull(auth.verifyIdentity("9999999999"));
        // verifyIdentity returns the trimmed number for a known account and null for an unknown
        // one. Its result is what updatePassword and login take.
        String m = auth.verifyIdentity(" 9876543210");
        assertTrue(auth.updatePassword(m, "naya456"));
        assertNull(auth.login(m, "pass123"));
        assertEquals(m, auth.login(m, "naya456"));
        assertFalse(auth.updatePassword("9999999999", "x"));
    }
}
