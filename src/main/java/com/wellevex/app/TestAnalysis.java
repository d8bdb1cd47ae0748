package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native storage + analytics for test attempts (MCQ).
 *
 * This class:
 *   - persists the attempt list to SharedPreferences (capped, oldest pruned)
 *   - reads it back newest first
 *   - computes "strong" (>=70%) and "weak" (<40%) topics across all
 *     attempts.
 *
 * Fields read from an attempt record: "date", "accuracy", "correct",
 * "wrong", and "topicScores" (topic -> {"correct", "total"}).
 */
public final class TestAnalysis {
  private static final String PREFS = "psc_testanalysis";
  private static final String KEY_ATTEMPTS = "attempts";

  /** Cap on attempts kept locally. */
  private static final int MAX_ENTRIES = 100;

  private TestAnalysis(){}

  private static SharedPreferences prefs(Context c){
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Current local timestamp string used as attempt date fallback. */
  public static String now(){
    // Locale.US keeps the digits ASCII. On failure the empty string is returned and stored as the
    // date.
    try { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()); }
    catch(Exception e){ return ""; }
  }

  /** Append a test attempt record. */
  public static void recordAttempt(Context c, JSONObject attempt){
    if(c == null || attempt == null) return;
    try {
      // A missing or empty date is filled in on the caller's own object.
      if(attempt.optString("date","").isEmpty())
        attempt.put("date", now());
      SharedPreferences sp = prefs(c);
      JSONArray arr;
      // Unparseable stored data is replaced by a fresh array, which drops the old history on save.
      try { arr = new JSONArray(sp.getString(KEY_ATTEMPTS, "[]")); }
      catch(Exception e){ arr = new JSONArray(); }
      arr.put(attempt);
      // Prune oldest (from the front) beyond the cap.
      while(arr.length() > MAX_ENTRIES) arr.remove(0);
      sp.edit().putString(KEY_ATTEMPTS, arr.toString()).apply();
    } catch(Exception ignored){}
  }

  /** Read all recorded attempts, newest first. Never returns null. */
  public static List<JSONObject> getHistory(Context c){
    List<JSONObject> out = new ArrayList<>();
    if(c == null) return out;
    try {
      JSONArray arr = new JSONArray(prefs(c).getString(KEY_ATTEMPTS, "[]"));
      // Newest first (most recent at top).
      for(int i = arr.length()-1; i >= 0; i--){
        JSONObject o = arr.optJSONObject(i);
        if(o != null) out.add(o);
      }
    } catch(Exception ignored){}
    return out;
  }

  /** Per-topic stats across all attempts. */
  public static final class TopicStat {
    public final String name;
    public final int correct;
    public final int total;
    public final double accuracy;
    TopicStat(String n, int corr, int tot){
      this.name = n == null ? "" : n;
      this.correct = Math.max(0, corr);
      this.total = Math.max(0, tot);
      // Accuracy uses the raw arguments, e.g. 7 of 10 gives 70.0; total 0 gives 0.0.
      this.accuracy = tot > 0 ? (corr * 100.0) / tot : 0.0;
    }
  }

  public static final class StrongWeak {
    public final List<TopicStat> strong = new ArrayList<>();
    public final List<TopicStat> weak = new ArrayList<>();
  }

  /**
   * Compute strong (>=70%) and weak (<40%) topics by aggregating the
   * topicScores of all recorded attempts. Topics with total<3 are skipped
   * as statistically thin.
   */
  public static StrongWeak computeStrongWeak(Context c){
    StrongWeak sw = new StrongWeak();
    if(c == null) return sw;
    try {
      // Insertion order follows first appearance in newest-first history.
      Map<String, int[]> agg = new LinkedHashMap<>(); // topicId -> {correct,total}
      for(JSONObject a : getHistory(c)){
        JSONObject ts = a.optJSONObject("topicScores");
        if(ts == null) continue;
        Iterator<String> it = ts.keys();
        while(it.hasNext()){
          String tid = it.next();
          JSONObject t = ts.optJSONObject(tid);
          if(t == null) continue;
          int[] acc = agg.get(tid);
          if(acc == null){ acc = new int[]{0, 0}; agg.put(tid, acc); }
          acc[0] += t.optInt("correct", 0);
          acc[1] += t.optInt("total", 0);
        }
      }
      for(Map.Entry<String, int[]> e : agg.entrySet()){
        // Topics with fewer than 3 questions in total are left out of both lists.
        if(e.getValue()[1] < 3) continue;
        TopicStat ts = new TopicStat(e.getKey(), e.getValue()[0], e.getValue()[1]);
        // Accuracy from 40 up to but not including 70 goes in neither list.
        if(ts.accuracy >= 70.0) sw.strong.add(ts);
        else if(ts.accuracy < 40.0) sw.weak.add(ts);
      }
    } catch(Exception ignored){}
    return sw;
  }

  /** Accuracy of an attempt record, tolerant of missing fields. */
  public static double accuracyOf(JSONObject a){
    if(a == null) return 0;
    try {
      // A stored accuracy of 0 or more is used as is. Otherwise it is computed from correct and
      // wrong, e.g. 6 and 2 give 75.0; skipped questions are not counted.
      double acc = a.optDouble("accuracy", -1);
      if(acc >= 0) return acc;
      int c = a.optInt("correct", 0);
      int w = a.optInt("wrong", 0);
      return (c+w) > 0 ? (c * 100.0) / (c+w) : 0;
    } catch(Exception e){ return 0; }
  }

  /** Total number of recorded attempts. */
  public static int attemptCount(Context c){
    if(c == null) return 0;
    try {
      // Unreadable stored data counts as 0 attempts.
      return new JSONArray(prefs(c).getString(KEY_ATTEMPTS, "[]")).length();
    } catch(Exception e){ return 0; }
  }
}
