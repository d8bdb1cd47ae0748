package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mid-test auto-save to SharedPreferences so an interrupted test can be
 * restored later.
 *
 * Keyed per testId.
 *
 * Stored payload shape (JSON string):
 * <pre>
 * {
 *   "answers": "[0,1,-1,2,...]", // JSON array string: selected option per question, -1 if unanswered
 *   "remainingSec": 1742,
 *   "savedAt": 1760000000000     // epoch ms
 * }
 * </pre>
 * This store has no expiry of its own — it just holds the most recent save
 * per testId.
 */
public final class TestAutoSave {
  private static final String PREFS = "psc_test_autosave";
  private static final String KEY_PREFIX = "autosave_";

  private TestAutoSave(){}

  private static SharedPreferences prefs(Context c){
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Save the current in-progress state. answersJson is a JSON array string. */
  public static void save(Context c, String testId, String answersJson, int remainingSec){
    if(c == null || testId == null) return;
    try {
      JSONObject o = new JSONObject();
      // Answers are stored as a string, not a nested array; load reads them back with optString.
      o.put("answers", answersJson == null ? "[]" : answersJson);
      o.put("remainingSec", Math.max(0, remainingSec));
      // savedAt is written but load() does not read it.
      o.put("savedAt", System.currentTimeMillis());
      prefs(c).edit().putString(KEY_PREFIX + testId, o.toString()).apply();
    } catch(Exception ignored){}
  }

  /** Load a previously saved state for this test, or null if none. */
  public static SavedState load(Context c, String testId){
    if(c == null || testId == null) return null;
    try {
      // An unparseable value makes this return null, so has() reports false for it.
      String json = prefs(c).getString(KEY_PREFIX + testId, null);
      if(json == null) return null;
      JSONObject o = new JSONObject(json);
      return new SavedState(o.optString("answers", "[]"),
                            o.optInt("remainingSec", 0));
    } catch(Exception e){ return null; }
  }

  /** True when a readable saved state exists. */
  public static boolean has(Context c, String testId){
    // Parses the stored JSON on every call.
    return load(c, testId) != null;
  }

  /** Remove the saved state. */
  public static void clear(Context c, String testId){
    if(c == null || testId == null) return;
    try {
      prefs(c).edit().remove(KEY_PREFIX + testId).apply();
    } catch(Exception ignored){}
  }

  /** A saved in-progress state. */
  public static final class SavedState {
    public final String answersJson;
    public final int remainingSec;
    public SavedState(String a, int r){
      answersJson = a == null ? "[]" : a;
      remainingSec = Math.max(0, r);
    }
  }

  // ---- Helpers for converting between int[] answers and a JSON array string.

  /** Join an int[] answers array into a JSON array string, e.g. [0,1,-1,2]. */
  public static String answersToJson(int[] ans){
    try {
      JSONArray a = new JSONArray();
      if(ans != null) for(int v : ans) a.put(v);
      return a.toString();
    } catch(Exception e){ return "[]"; }
  }

  /** Parse a JSON array string into an int[], sized to {@code expected}, padding with -1. */
  public static int[] jsonToAnswers(String json, int expected){
    // A negative expected count gives an empty array.
    int n = Math.max(0, expected);
    int[] out = new int[n];
    // Pre-filled with -1 so positions the JSON lacks read as unanswered.
    for(int i = 0; i < n; i++) out[i] = -1;
    if(json == null) return out;
    try {
      JSONArray a = new JSONArray(json);
      // Entries beyond expected are dropped, e.g. expected 4 with "[0,2]" gives [0,2,-1,-1].
      int len = Math.min(a.length(), n);
      // Entries that are not integers become -1.
      for(int i = 0; i < len; i++) out[i] = a.optInt(i, -1);
    } catch(Exception ignored){}
    return out;
  }
}
