package com.wellevex.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Android native Hindi Text-to-Speech bridge for the WebView.
 *
 * <p>Exposes speak / pause / resume / stop / setRate / isSpeaking to JavaScript
 * and drives the OS {@link TextToSpeech} engine.
 *
 * <ul>
 *   <li>Long text is CHUNKED at sentence boundaries so pause lands on a
 *       sentence end.</li>
 *   <li>{@code pause()} STOPS playback and remembers the chunks + chunk index.
 *       {@code resume()} re-speaks from that chunk.</li>
 *   <li>{@code stop()} clears pending text and the paused state.</li>
 *   <li>{@code onStart} of an utterance id reveals which chunk is playing and
 *       keeps {@code jobIndex} current so resume is accurate.</li>
 * </ul>
 *
 * <p>Rate is applied via
 * {@link android.speech.tts.TextToSpeech#setSpeechRate(float)}.
 *
 * <p>Every TTS call is wrapped; the {@code tts} field can be {@code null} if the
 * engine failed to initialise — all public methods guard against that. Never
 * throws to JS.
 */
public class TTSBridge {

  // Strategy: chunk at sentence boundaries, hard-split any chunk above this
  // length, then QUEUE all chunks to the engine, flushing only at the first
  // chunk.
  private static final int MAX_CHUNK = 3500;

  /**
   * Assigned only inside main-thread posts and nulled by shutdown(), so it is null before the
   * posted construction runs and after shutdown; every use checks it first.
   */
  private TextToSpeech tts;
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean ready = false;
  private float rate = 1.0f;
  /**
   * Grows with every enqueued chunk, so utterance ids stay unique across jobs even when chunk
   * indices repeat.
   */
  private int utteranceSeq = 0;   // unique utterance IDs for progress callbacks

  // speak() texts queued before the engine is ready.
  private final Deque<String> pendingTexts = new ArrayDeque<>();
  /**
   * Set by speak() so the next drain stops current playback before queuing the new text; stop()
   * clears it along with the queue.
   */
  private boolean pendingStop = false;

  // -- Job state for pause/resume --
  // We chunk the full text once; the speaking chunk is tracked via onStart
  // (which utteranceId is speaking). pause() stops the engine and records the
  // job; resume() re-queues from that chunk.
  private List<String> jobChunks = new ArrayList<>();
  private int jobIndex = 0;   // chunk currently being spoken (0-based)
  private boolean paused = false;
  private int pausedIndex = 0;
  private List<String> pausedChunks = new ArrayList<>();

  public TTSBridge(Context ctx) {
    final Context app = ctx.getApplicationContext();
    // Construction is posted to the main thread, so the bridge can be built from any thread; until
    // onInit succeeds, ready stays false and speak() only queues text.
    main.post(() -> {
      try {
        tts = new TextToSpeech(app, status -> {
          // Engine init callback can fire on a binder thread; post to main.
          main.post(() -> onInit(status));
        });
      } catch (Exception ignored) {}
    });
  }

  private void onInit(int status) {
    try {
      // A failed init leaves ready false, so queued texts stay in pendingTexts and nothing is
      // spoken.
      if (status != TextToSpeech.SUCCESS || tts == null) return;
      Locale hi = new Locale("hi", "IN");
      int r = tts.setLanguage(hi);
      if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
        // hi-IN not available; try plain "hi".
        tts.setLanguage(Locale.forLanguageTag("hi"));
      }
      // Pick a MALE Hindi voice if the device has one, preferring offline
      // voices; otherwise fall back to any Hindi voice.
      pickHindiMaleVoice();
      tts.setSpeechRate(rate);
      // Subscribe to progress so we can track which chunk is currently speaking.
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) {
          // Map utteranceId -> chunk index. IDs look like "psc12_3".
          int idx = parseIndex(utteranceId);
          // Ids without a numeric suffix parse to -1 and leave jobIndex as it was.
          if (idx >= 0) main.post(() -> jobIndex = idx);
        }
        @Override public void onDone(String utteranceId) {}
        @Override public void onError(String utteranceId) {}
        @Override public void onError(String utteranceId, int errorCode) {}
      });
      // Set only after language, voice, rate and listener are in place, so the first drained chunk
      // already uses them.
      ready = true;
      drainPending();
    } catch (Exception ignored) {}
  }

  /** Best-effort: pick a male-sounding Hindi voice. Falls back silently. */
  private void pickHindiMaleVoice() {
    try {
      TextToSpeech t = tts;
      if (t == null) return;
      Set<Voice> voices = t.getVoices();
      if (voices == null) return;
      Voice best = null;
      Voice maleCandidate = null;
      Voice firstHindi = null;
      Voice hindiOffline = null;
      for (Voice v : voices) {
        Locale l = v.getLocale();
        if (l == null) continue;
        if (!"hi".equals(l.getLanguage())) continue;
        if (firstHindi == null) firstHindi = v;
        String name = v.getName() == null ? "" : v.getName().toLowerCase(Locale.US);
        boolean isMale = (name.contains("male") && !name.contains("female")) || name.contains("पुरुष");
        boolean offline = !v.isNetworkConnectionRequired();
        // Selection order: the first male offline voice ends the scan; otherwise the first male
        // voice, then the first offline Hindi voice, then the first Hindi voice in set iteration
        // order.
        if (isMale && offline) { maleCandidate = v; break; }
        if (isMale && maleCandidate == null) maleCandidate = v;
        if (offline && hindiOffline == null) hindiOffline = v;
      }
      if (maleCandidate != null) best = maleCandidate;
      else if (hindiOffline != null) best = hindiOffline;
      else if (firstHindi != null) best = firstHindi;
      if (best != null) t.setVoice(best);
    } catch (Exception ignored) {}
  }

  private static int parseIndex(String utteranceId) {
    try {
      // The last underscore is used, so "psc12_3" gives 3; a null id throws inside the try and
      // yields -1.
      int us = utteranceId.lastIndexOf('_');
      if (us >= 0) return Integer.parseInt(utteranceId.substring(us + 1));
    } catch (Exception ignored) {}
    return -1;
  }

  // ------- JavaScript-exposed API ----------------------------------------
  // Called from the JS thread. The actual TTS call happens on the main thread
  // via handler.post. Every implementation swallows exceptions.

  @JavascriptInterface
  public void speak(final String text) {
    // Blank text is dropped before posting, so it does not interrupt whatever is playing.
    if (text == null || text.trim().isEmpty()) return;
    main.post(() -> {
      // A new speak() replaces, not appends: stop any in-flight utterance
      // and drop the paused state.
      pendingStop = true;
      // Each drained text flushes the queue with its first chunk, so when several texts drain
      // together only the last one is left playing.
      pendingTexts.add(text);
      if (ready) drainPending();
      // If not ready yet, drainPending is triggered from onInit().
    });
  }

  @JavascriptInterface
  public void pause() {
    main.post(() -> {
      if (tts == null || paused) return;
      try {
        // Pause records state only while the engine reports speaking; between or after utterances
        // nothing is saved and a later resume does nothing.
        if (tts.isSpeaking()) {
          tts.stop();
          paused = true;
          pausedIndex = jobIndex;
          // A copy, so a later speak() that replaces jobChunks cannot change the paused job.
          pausedChunks = new ArrayList<>(jobChunks);
        }
      } catch (Exception ignored) {}
    });
  }

  @JavascriptInterface
  public void resume() {
    main.post(() -> {
      if (tts == null) return;
      if (!paused || pausedChunks.isEmpty()) return;
      try {
        paused = false;
        jobChunks = new ArrayList<>(pausedChunks);
        // Clamps a stale index into range, e.g. pausedIndex 7 with 5 chunks restarts at chunk 4.
        int start = Math.max(0, Math.min(pausedIndex, jobChunks.size() - 1));
        // Chunks keep their original index i in the utterance id, so onStart maps back to the same
        // positions for a second pause.
        for (int i = start; i < jobChunks.size(); i++) {
          // FLUSH only on the first re-queued chunk; the rest are appended.
          enqueueChunk(jobChunks.get(i), i, i == start ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD);
        }
      } catch (Exception ignored) {}
    });
  }

  @JavascriptInterface
  public void stop() {
    main.post(() -> {
      // Nothing is queued after this, so there is nothing left for a pending stop to interrupt.
      pendingStop = false;
      pendingTexts.clear();
      paused = false;
      try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
    });
  }

  @JavascriptInterface
  public void setRate(float r) {
    // Clamped to 0.5..2.0 before posting: 3.0 becomes 2.0, 0.1 becomes 0.5. The stored rate is
    // reapplied in onInit if this arrives before the engine is ready.
    final float clamped = Math.max(0.5f, Math.min(2.0f, r));
    main.post(() -> {
      rate = clamped;
      try { if (tts != null) tts.setSpeechRate(clamped); } catch (Exception ignored) {}
    });
  }

  @JavascriptInterface
  public boolean isSpeaking() {
    // Answers synchronously on the calling thread, unlike the other JS methods, which post to
    // main.
    try { return tts != null && tts.isSpeaking(); }
    catch (Exception e) { return false; }
  }

  /** Release the engine. */
  public void shutdown() {
    main.post(() -> {
      // With ready false and tts null, later speak() calls only queue text and drainPending
      // returns at once.
      ready = false;
      pendingTexts.clear();
      paused = false;
      try { if (tts != null) { tts.stop(); tts.shutdown(); } }
      catch (Exception ignored) {}
      tts = null;
    });
  }

  // ------- Internals ------------------------------------------------------

  /** Speak all queued texts. Runs on main. */
  private void drainPending() {
    if (tts == null) return;
    try {
      if (pendingStop) {
        tts.stop();
        pendingStop = false;
      }
    } catch (Exception ignored) {}
    // Starting a new job drops any paused state, so resume() cannot replay chunks from an earlier
    // text.
    paused = false;
    while (!pendingTexts.isEmpty()) {
      String text = pendingTexts.poll();
      jobChunks = chunk(text);
      jobIndex = 0;
      for (int i = 0; i < jobChunks.size(); i++) {
        // First chunk flushes so playback starts promptly; later chunks queue.
        enqueueChunk(jobChunks.get(i), i, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD);
      }
    }
  }

  private void enqueueChunk(String text, int chunkIdx, int queueMode) {
    // Id format is psc<seq>_<chunkIdx>, e.g. seq 12 and chunk 3 give "psc12_3"; parseIndex reads
    // the chunk index back from it.
    String id = "psc" + (++utteranceSeq) + "_" + chunkIdx;
    try {
      Bundle p = new Bundle();
      p.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
      tts.speak(text, queueMode, p, id);
    } catch (Exception ignored) {}
  }

  // Sentence/clause delimiter incl. Hindi danda for natural pause at a
  // sentence boundary.
  private static final Pattern SENT_END = Pattern.compile("[।?!\\n]+|\\.(\\s|$)");

  /** Split into chunks at natural sentence boundaries, hard-splitting any
   *  piece above {@link #MAX_CHUNK}. */
  private static List<String> chunk(String s) {
    List<String> out = new ArrayList<>();
    // CR becomes a space; LF remains a sentence delimiter in SENT_END.
    String src = s.replace('\r', ' ').trim();
    if (src.isEmpty()) return out;
    StringBuilder cur = new StringBuilder();
    Matcher m = SENT_END.matcher(src);
    int from = 0;
    while (m.find()) {
      // Each piece runs through the end of its delimiter, so the punctuation is spoken with it.
      // "." splits only before whitespace or end of text, so "3.5" stays whole.
      String piece = src.substring(from, m.end());
      appendPiece(out, cur, piece);
      from = m.end();
    }
    // Trailing text with no closing delimiter still becomes a piece.
    if (from < src.length()) {
      appendPiece(out, cur, src.substring(from));
    }
    if (cur.length() > 0) out.add(cur.toString().trim());
    return out;
  }

  private static void appendPiece(List<String> out, StringBuilder cur, String piece) {
    String p = piece.trim();
    if (p.isEmpty()) return;
    // An oversized piece is cut into MAX_CHUNK slices after flushing the open chunk to keep order,
    // e.g. 8000 chars give 3500, 3500 and the trimmed remainder of about 1000.
    while (p.length() > MAX_CHUNK) {
      if (cur.length() > 0) { out.add(cur.toString().trim()); cur.setLength(0); }
      out.add(p.substring(0, MAX_CHUNK));
      p = p.substring(MAX_CHUNK).trim();
    }
    // The +1 counts the joining space; short sentences merge until the next one would push the
    // chunk past MAX_CHUNK.
    if (cur.length() + p.length() + 1 > MAX_CHUNK && cur.length() > 0) {
      out.add(cur.toString().trim()); cur.setLength(0);
    }
    if (cur.length() > 0) cur.append(' ');
    cur.append(p);
  }
}
