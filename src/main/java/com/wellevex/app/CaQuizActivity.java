/*
 * Runs a current-affairs multiple-choice quiz of at most ten questions built from news items.
 * onCreate starts a quiz at once from the locally cached feed when it has items. A background
 * thread then reads the Firestore REST collection and, on the UI thread, swaps in the fresh items
 * when there are at least five, starting a quiz only if none is running. buildQuestions turns
 * items into category and headline questions, and showQuestion walks the shared questions list
 * using the qi index and score until showResult records history, XP and leaderboard data. Empty or
 * failed loads end in an error view whose retry button repeats the cache-then-network sequence.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Current Affairs Quiz
 *
 * Firestore "current_affairs" collection (ya local cache) ki khabron se
 * auto-generated MCQ quiz, max 10 questions.
 *
 * 🧠 Strategy:
 *   • Khabron ke title/detail se 2 tarah ke questions:
 *      Type 1: "यह खबर किस श्रेणी से संबंधित है?" (category MCQ)
 *      Type 2: "इस समाचार की सही हेडलाइन चुनें" (headline MCQ)
 *   • Har question ke baad tap → correct/wrong + explanation
 *   • Quiz khatam → score + XP (score * 10 + 20)
 *     + quiz history me record. Quiz id: "current_affairs".
 *
 * 🔒 Offline/empty pe error message + retry button.
 */
public class CaQuizActivity extends Activity {

	/** Firestore current_affairs collection ka REST URL. */
	private static final String FS_CA_URL =
			"https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/current_affairs?pageSize=100";

	/**
	 * Upper bound on questions per round; buildQuestions can produce up to two per news item, so a
	 * pool of 12 items may yield 24 candidates that get cut to this size.
	 */
	private static final int QUIZ_SIZE = 10;

	/**
	 * Source items for question building; replaced wholesale by the cache or by a Firestore
	 * result, and reused by the play-again button.
	 */
	private List<CurrentAffairsData.NewsItem> pool = new ArrayList<>();
	/**
	 * Questions of the current round; an empty list means no quiz has started yet, which
	 * refreshFromFirestore uses to decide whether fresh data may start one.
	 */
	private List<QuizQuestion> questions = new ArrayList<>();
	/**
	 * Zero-based index into questions of the question on screen; only startQuiz, the play-again
	 * button and the next button change it.
	 */
	private int qi = 0;
	private int score = 0;

	private LinearLayout contentBox;
	private View root;

	/**
	 * Limits the network read to one per load; the retry button clears it so refreshFromFirestore
	 * can run again.
	 */
	private boolean fsAttempted = false;

	// English mode — last answered option ka status, rebind pe re-apply.
	private boolean mCaAnswered = false;
	/**
	 * Reset at each new question so a language rebind does not show a stale explanation before the
	 * user answers.
	 */
	private boolean mCaCorrect = false;

	public static void open(Context c) {
		try {
			Intent i = new Intent(c, CaQuizActivity.class);
			// A non-Activity context has no task to launch into, so Android requires
			// FLAG_ACTIVITY_NEW_TASK there; any failure to start is swallowed.
			if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		} catch (Exception ignored) {}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LanguageManager.wrap(base));
	}

	@Override
	protected void onCreate(Bundle b) {
		// Runs before super.onCreate and setContentView, so the layout is inflated after the theme
		// has been applied.
		try { ThemeHelper.apply(this); } catch (Exception ignored) {}
		super.onCreate(b);
		setContentView(R.layout.activity_ca_quiz);
		findViewById(android.R.id.content).startAnimation(
				android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
		EdgeToEdgeFix.apply(this);
		try { AdManager.attachBanner(this); } catch (Exception ignored) {}
		try { TapSparkle.install(this); } catch (Exception ignored) {}

		ImageButton back = findViewById(R.id.btn_back);
		if (back != null) back.setOnClickListener(v -> finish());
		TextView title = findViewById(R.id.toolbar_title);
		if (title != null) title.setText("📝 करंट अफेयर्स क्विज़");

		root = findViewById(R.id.ca_quiz_root);
		contentBox = findViewById(R.id.ca_quiz_content);

		// Pehle shared local cache ki khabron se turant quiz.
		List<CurrentAffairsData.NewsItem> local = loadLocalPool();
		// A cached feed lets the quiz appear immediately; with no cache the loading text stays
		// until the network result arrives.
		if (!local.isEmpty()) {
			pool = local;
			startQuiz();
		} else {
			showLoading();
		}

		// Background: Firestore se taaza khabrein lekar quiz update
		refreshFromFirestore();
	}

	/** Shared local cache me saved feed. */
	private List<CurrentAffairsData.NewsItem> loadLocalPool() {
		try {
			String cached = CurrentAffairsData.loadCache(this);
			if (cached != null && !cached.isEmpty()) return CurrentAffairsData.parse(cached);
		} catch (Exception ignored) {}
		return new ArrayList<>();
	}

	/** Firestore docs ka REST read (sirf ek baar, jab tak retry na ho). */
	private void refreshFromFirestore() {
		// Guards against a second concurrent request; only the retry button resets the flag.
		if (fsAttempted) return;
		fsAttempted = true;
		new Thread(() -> {
			try {
				final List<CurrentAffairsData.NewsItem> f = parseFirestoreDocs(httpGet(FS_CA_URL));
				// Pool and views are touched only on the UI thread, so the worker posts the result
				// back rather than changing state itself.
				runOnUiThread(() -> {
					// At least five items are needed before the fresh data replaces the pool; a
					// smaller or empty result leaves the current pool in place and shows the error
					// only when nothing was loaded at all.
					if (f != null && f.size() >= 5) {
						pool = f;
						// Agar abhi quiz shuru nahi hua (sirf loading/error the),
						// toh naye pool se shuru. Chal rahe quiz ko beech me mat tode.
						if (questions.isEmpty()) {
							startQuiz();
						} else {
							// The running quiz keeps its questions; the new pool is used only from
							// the next play-again.
							Toast.makeText(this, "🔄 ताज़ा खबरों से क्विज़ अपडेट", Toast.LENGTH_SHORT).show();
						}
					} else if (pool.isEmpty()) {
						showError();
					}
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					// A failed request is silent while cached questions are showing; the error
					// view appears only when there is nothing to play.
					if (pool.isEmpty() && questions.isEmpty()) showError();
				});
			}
		}).start();
	}

	// ------------------------------------------------------------
	// Network
	// ------------------------------------------------------------

	private static String httpGet(String urlStr) throws Exception {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.url(urlStr));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(12000);
			conn.setReadTimeout(12000);
			conn.setRequestProperty("User-Agent", "ExampleLearning-App/2.9.27");
			conn.setRequestProperty("Accept", "application/json");
			int code = conn.getResponseCode();
			// On a non-2xx code the error stream is read instead, so its body is drained before
			// the method throws.
			InputStream is = (code >= 200 && code < 300)
					? conn.getInputStream() : conn.getErrorStream();
			if (is == null) throw new Exception("HTTP " + code);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = is.read(chunk)) >= 0) buf.write(chunk, 0, n);
			is.close();
			String body = new String(buf.toByteArray(), "UTF-8");
			// A 2xx body is returned as UTF-8 text; any other code ends in an exception naming the
			// status, and the finally block disconnects in both cases.
			if (code >= 200 && code < 300) return body;
			throw new Exception("HTTP " + code);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Reads the Firestore REST list shape: a documents array whose entries hold a fields map of
	 * typed values. Exceptions are swallowed, so whatever items were collected before the failure
	 * are returned.
	 */
	private static List<CurrentAffairsData.NewsItem> parseFirestoreDocs(String json) {
		List<CurrentAffairsData.NewsItem> list = new ArrayList<>();
		try {
			JSONArray docs = new JSONObject(json).optJSONArray("documents");
			if (docs == null) return list;
			for (int i = 0; i < docs.length(); i++) {
				JSONObject f = docs.optJSONObject(i).optJSONObject("fields");
				if (f == null) continue;
				CurrentAffairsData.NewsItem it = new CurrentAffairsData.NewsItem();
				it.title = fsStr(f, "title");
				it.detail = fsStr(f, "detail");
				it.category = fsStr(f, "category");
				it.date = fsStr(f, "date");
				// Documents without a title are skipped because both question types need it as an
				// answer or option.
				if (it.title.isEmpty()) continue;
				// Key combines date and title hash, so the same headline on two dates gives two
				// keys; buildQuestions seeds its shuffles from this key.
				it.key = it.date + "|" + it.title.hashCode();
				list.add(it);
			}
		} catch (Exception ignored) {}
		return list;
	}

	/**
	 * Takes only the stringValue of a typed Firestore field, trimmed; a missing field or any other
	 * value type yields an empty string, never null.
	 */
	private static String fsStr(JSONObject f, String name) {
		try {
			JSONObject n = f.optJSONObject(name);
			if (n == null) return "";
			return n.optString("stringValue", "").trim();
		} catch (Exception e) { return ""; }
	}

	// ------------------------------------------------------------
	// Quiz engine
	// ------------------------------------------------------------

	private void startQuiz() {
		// When fewer than two usable items exist no question can be built, and the error view is
		// shown instead.
		questions = buildQuestions(pool, QUIZ_SIZE);
		if (questions.isEmpty()) { showError(); return; }
		qi = 0;
		score = 0;
		showQuestion();
	}

	/**
	 * Khabron se category-MCQ aur headline-MCQ banata hai.
	 * Shuffle, question text pe dedupe, phir max tak cap.
	 */
	private List<QuizQuestion> buildQuestions(List<CurrentAffairsData.NewsItem> items, int max) {
		// Each item seeds its own Random from its key, so option order for a given item is the
		// same on every build; only the final list shuffle uses the clock, so question order
		// changes between rounds.
		List<QuizQuestion> out = new ArrayList<>();

		Map<String, List<CurrentAffairsData.NewsItem>> byCat = CurrentAffairsData.groupByCategory(items);
		List<String> cats = new ArrayList<>(byCat.keySet());

		for (CurrentAffairsData.NewsItem n : items) {
			Random r = new Random(n.key.hashCode());

			// Type 1: Category MCQ
			List<String> otherCats = new ArrayList<>();
			for (String c : cats) if (!c.equals(n.category)) otherCats.add(c);
			Collections.shuffle(otherCats, new Random(n.key.hashCode() + 11));
			// With a single category in the pool there are no distractors, so no category question
			// is made.
			if (!otherCats.isEmpty()) {
				QuizQuestion qq = new QuizQuestion();
				qq.question = "📰 \"" + trim(n.title, 90) + "\"\nयह खबर किस श्रेणी से संबंधित है?";
				List<String> opts = new ArrayList<>();
				opts.add(CurrentAffairsData.categoryName(n.category));
				for (int i = 0; i < Math.min(3, otherCats.size()); i++)
					opts.add(CurrentAffairsData.categoryName(otherCats.get(i)));
				// Dedup
				List<String> uniq = new ArrayList<>();
				// Different category codes may map to the same display name, so names are
				// deduplicated; e.g. five categories give the correct name plus three others, four
				// options, and fewer than two unique names drop the question.
				for (String o : opts) if (!uniq.contains(o)) uniq.add(o);
				if (uniq.size() >= 2) {
					String correct = CurrentAffairsData.categoryName(n.category);
					Collections.shuffle(uniq, r);
					qq.options = uniq;
					// The correct name is located after shuffling, so correct always indexes the
					// shuffled option list.
					qq.correct = uniq.indexOf(correct);
					qq.explanation = "✅ सही उत्तर: " + correct;
					out.add(qq);
				}
			}

			// Type 2: Headline MCQ — doosri khabron ki headlines distractor
			List<CurrentAffairsData.NewsItem> pool2 = new ArrayList<>();
			// Distractors are excluded by key and by title, so no other item with the same
			// headline is offered as a distractor.
			for (CurrentAffairsData.NewsItem o : items) if (!o.key.equals(n.key) && !o.title.equals(n.title)) pool2.add(o);
			Collections.shuffle(pool2, new Random(n.key.hashCode() + 22));
			// Needs two distractors with different titles and a non-empty detail to quote; the
			// result always has exactly three options.
			if (pool2.size() >= 2 && !n.detail.isEmpty()) {
				QuizQuestion qq2 = new QuizQuestion();
				qq2.question = "इस समाचार की सही हेडलाइन चुनें:\n\"" + trim(n.detail, 100) + "...\"";
				List<String> headlines = new ArrayList<>();
				headlines.add(n.title);
				headlines.add(pool2.get(0).title);
				headlines.add(pool2.get(1).title);
				Collections.shuffle(headlines, new Random(n.key.hashCode() + 33));
				qq2.options = headlines;
				qq2.correct = headlines.indexOf(n.title);
				qq2.explanation = "✅ सही उत्तर: " + trim(n.title, 100);
				out.add(qq2);
			}
		}

		// Shuffle + cap
		Collections.shuffle(out, new Random(System.currentTimeMillis()));
		// Dedupe by question text
		Map<String, QuizQuestion> dedup = new LinkedHashMap<>();
		for (QuizQuestion qq : out) {
			// LinkedHashMap keeps the first copy of each question text in shuffled order.
			if (!dedup.containsKey(qq.question)) dedup.put(qq.question, qq);
		}
		List<QuizQuestion> deduped = new ArrayList<>(dedup.values());
		// Cuts the list to max only when larger; e.g. 14 unique questions become the first 10,
		// while 6 stay 6.
		return deduped.size() > max ? deduped.subList(0, max) : deduped;
	}

	/**
	 * Trims whitespace, then cuts to max characters and adds an ellipsis; e.g. a 120-character
	 * title with max 90 becomes 90 characters plus the ellipsis. Null becomes empty.
	 */
	private static String trim(String s, int max) {
		if (s == null) return "";
		s = s.trim();
		return s.length() > max ? s.substring(0, max) + "…" : s;
	}

	// ------------------------------------------------------------
	// UI states
	// ------------------------------------------------------------

	private void showLoading() {
		// Each view state clears contentBox first, so loading, error, question and result screens
		// never stack.
		contentBox.removeAllViews();
		TextView tv = new TextView(this);
		tv.setText("⏳ क्विज़ तैयार हो रहा है...");
		tv.setTextColor(0xFFB0B0B8);
		tv.setTextSize(14f);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, dp(40), 0, dp(40));
		contentBox.addView(tv);
	}

	private void showError() {
		contentBox.removeAllViews();
		TextView tv = new TextView(this);
		tv.setText("📴 खबरें नहीं मिलीं।\nइंटरनेट चालू करके दोबारा कोशिश करें।");
		tv.setTextColor(0xFFB0B0B8);
		tv.setTextSize(14f);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(dp(16), dp(40), dp(16), dp(16));
		contentBox.addView(tv);

		Button retry = new Button(this);
		retry.setText("🔄 दोबारा कोशिश करें");
		retry.setTextColor(0xFFF5F7FF);
		retry.setBackgroundResource(R.drawable.glow_button_selector);
		retry.setBackgroundTintList(null);
		LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpb.gravity = Gravity.CENTER;
		retry.setLayoutParams(lpb);
		// Retry tries the cache first for an instant quiz, then always starts a new network read,
		// which starts a quiz itself only if the cache gave nothing.
		retry.setOnClickListener(v -> {
			fsAttempted = false;
			showLoading();
			// pehle local cache se aazmao, phir network
			List<CurrentAffairsData.NewsItem> local = loadLocalPool();
			if (!local.isEmpty()) { pool = local; startQuiz(); }
			refreshFromFirestore();
		});
		GlassAnim.pressScale(retry);
		contentBox.addView(retry);

		GlassAnim.staggerEntrance(contentBox);
	}

	private void showQuestion() {
		// Question and options go through BilingualQ so the same text can be shown in the chosen
		// language and re-rendered by the toggle.
		final QuizQuestion q = questions.get(qi);
		mCaAnswered = false;
		mCaCorrect = false;

		JSONObject bq = BilingualQ.wrap(q.question, q.options.toArray(new String[0]),
				q.explanation, null, null, null);
		final boolean english = BilingualQ.isEnglish(this);

		contentBox.removeAllViews();

		TextView counter = new TextView(this);
		counter.setText("प्रश्न " + (qi + 1) + " / " + questions.size());
		counter.setTextSize(12f);
		counter.setTextColor(0xFFB0B0B8);
		contentBox.addView(counter);

		final TextView qv = new TextView(this);
		qv.setText("\n" + BilingualQ.text(bq, english));
		qv.setTextSize(15f);
		qv.setTypeface(qv.getTypeface(), android.graphics.Typeface.BOLD);
		qv.setTextColor(0xFFE8E8E8);
		qv.setPadding(0, 0, 0, dp(14));
		contentBox.addView(qv);

		final TextView explain = new TextView(this);
		explain.setTextSize(13f);
		explain.setPadding(0, dp(10), 0, 0);

		final Button nextBtn = new Button(this);
		nextBtn.setVisibility(View.GONE);
		// The button label depends on whether another question follows; e.g. with 10 questions, qi
		// 9 shows the result label.
		nextBtn.setText(qi + 1 < questions.size() ? "अगला प्रश्न →" : "रिजल्ट देखें 🏁");
		nextBtn.setTextColor(0xFFF5F7FF);
		nextBtn.setBackgroundResource(R.drawable.glow_button_selector);
		nextBtn.setBackgroundTintList(null);
		LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpn.setMargins(0, dp(8), 0, 0);
		nextBtn.setLayoutParams(lpn);

		final List<Button> optionButtons = new ArrayList<>();
		for (int i = 0; i < q.options.size(); i++) {
			final int idx = i;
			Button ob = new Button(this);
			// Labels options by position: index 0 becomes "A. ", index 2 becomes "C. ".
			ob.setText((char)('A' + i) + ". " + BilingualQ.option(bq, i, english));
			ob.setTextSize(13f);
			ob.setAllCaps(false);
			ob.setTextColor(0xFFE8E8E8);
			ob.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A35));
			LinearLayout.LayoutParams lpo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpo.setMargins(0, 0, 0, dp(8));
			ob.setLayoutParams(lpo);
			GlassAnim.pressScale(ob);
			ob.setOnClickListener(v -> {
				// All options are disabled before scoring so each question can add at most one
				// point.
				for (Button o : optionButtons) o.setEnabled(false);
				boolean ok = (idx == q.correct);
				ob.setBackgroundTintList(ColorStateList.valueOf(ok ? 0xFF2E7D32 : 0xFFC62828));
				// The correct option is tinted green too, so after a wrong pick both the wrong
				// choice and the right one are visible.
				optionButtons.get(q.correct).setBackgroundTintList(ColorStateList.valueOf(0xFF2E7D32));
				mCaAnswered = true;
				mCaCorrect = ok;
				explain.setText((ok ? (BilingualQ.isEnglish(this) ? "🎉 Correct! " : "🎉 सही! ") : (BilingualQ.isEnglish(this) ? "❌ Wrong. " : "❌ गलत। ")) + BilingualQ.explanation(bq, BilingualQ.isEnglish(this)));
				explain.setTextColor(ok ? 0xFF81C784 : 0xFFE57373);
				if (ok) score++;
				nextBtn.setVisibility(View.VISIBLE);
			});
			optionButtons.add(ob);
			contentBox.addView(ob);
		}
		GlassAnim.pressScale(nextBtn);
		contentBox.addView(explain);
		contentBox.addView(nextBtn);
		GlassAnim.staggerEntrance(contentBox);

		// bilingual rebind hook (sirf EN available ho tab)
		try {
			// The toggle is attached only when an English version exists; its binder re-renders
			// question, options and, once answered, the explanation using the saved answer state.
			if (BilingualQ.hasEnglish(bq)) {
				BilingualToggle.attach(this, contentBox, new BilingualToggle.Binder() {
					@Override
					public void bind(boolean en) {
						try {
							qv.setText("\n" + BilingualQ.text(bq, en));
							for (int i = 0; i < optionButtons.size(); i++) {
								optionButtons.get(i).setText(
										(char) ('A' + i) + ". " + BilingualQ.option(bq, i, en));
							}
							if (mCaAnswered) {
								explain.setText((mCaCorrect
										? (en ? "🎉 Correct! " : "🎉 सही! ")
										: (en ? "❌ Wrong. " : "❌ गलत। ")) + BilingualQ.explanation(bq, en));
							}
						} catch (Exception ignored) {}
					}
				});
			}
		} catch (Exception ignored) {}

		// Advancing rebuilds the whole view for the next index; after the last question it goes to
		// the result screen.
		nextBtn.setOnClickListener(v -> {
			if (qi + 1 < questions.size()) {
				qi++;
				showQuestion();
			} else {
				showResult();
			}
		});
	}

	private void showResult() {
		int total = questions.size();

		// score record + XP (defensive — kabhi throw na kare)
		try {
			QuizHistory.record(this, "current_affairs", "करंट अफेयर्स", "CA Quiz", score, total);
			// XP is 10 per correct answer plus a flat 20; e.g. 7 correct gives 90 XP.
			int addXp = score * 10 + 20;
			boolean leveled = GamificationManager.addXP(this, addXp, "ca_quiz");
			// leaderboard me apna XP push (defensive)
			try {
				String playerName = "अतिथि";
				try {
					AuthManager am = new AuthManager(this);
					JSONObject u = am.currentUser();
					if (u != null) {
						String savedName = u.optString("name", "").trim();
						if (!savedName.isEmpty()) playerName = savedName;
					}
				} catch (Exception ignored) {}
				int myXp = LeaderboardManager.readXpDefensive(this);
				// The leaderboard is written only when the stored total XP is positive, under the
				// saved account name or the default name.
				if (myXp > 0) {
					LeaderboardManager.saveScore(this, playerName, myXp, "🎮 क्विज़");
					LeaderboardManager.pushScore(this, playerName, myXp, "🎮 क्विज़");
				}
			} catch (Exception ignored) {}
			List<String> badges = GamificationManager.checkAndAwardBadges(this);
			if (leveled) {
				Toast.makeText(this, "⬆️ लेवल अप! " + GamificationManager.levelLabel(GamificationManager.getLevel(this)), Toast.LENGTH_LONG).show();
			}
			for (String b : badges) {
				Toast.makeText(this, "🏆 नया बैज: " + b, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ignored) {}

		contentBox.removeAllViews();

		TextView trophy = new TextView(this);
		// Full marks get the trophy, at least half get a thumbs up (5 of 10 does, 4 of 10 does
		// not), the rest get the books icon.
		String emoji = score == total ? "🏆" : (score * 2 >= total ? "👍" : "📚");
		trophy.setText(emoji);
		trophy.setTextSize(48f);
		trophy.setGravity(Gravity.CENTER);
		trophy.setPadding(0, dp(20), 0, 0);
		contentBox.addView(trophy);

		TextView sc = new TextView(this);
		sc.setText("स्कोर: " + score + " / " + total);
		sc.setTextSize(22f);
		sc.setTypeface(sc.getTypeface(), android.graphics.Typeface.BOLD);
		sc.setTextColor(0xFFD4AF37);
		sc.setGravity(Gravity.CENTER);
		sc.setPadding(0, dp(12), 0, 0);
		contentBox.addView(sc);

		// Integer percentage with truncation; e.g. 2 of 3 gives 66, and zero questions give 0
		// rather than dividing by zero.
		int pct = total > 0 ? (score * 100 / total) : 0;
		TextView pctView = new TextView(this);
		String msg;
		if (score == total) msg = "शानदार! पूरे अंक! 🎉";
		else if (score * 2 >= total) msg = "अच्छा प्रयास! और प्रैक्टिस करें 💪";
		else msg = "खबरें दोबारा पढ़ें और फिर कोशिश करें 📖";
		// XP shown here is recomputed with the same formula rather than read back from the
		// gamification call.
		pctView.setText("सटीकता: " + pct + "%\n" + msg + "\n\n+" + (score * 10 + 20) + " XP मिले ⚡");
		pctView.setTextSize(14f);
		pctView.setTextColor(0xFFE8E8E8);
		pctView.setGravity(Gravity.CENTER);
		pctView.setPadding(dp(16), dp(12), dp(16), 0);
		contentBox.addView(pctView);

		LinearLayout btnRow = new LinearLayout(this);
		btnRow.setOrientation(LinearLayout.HORIZONTAL);
		btnRow.setPadding(0, dp(20), 0, 0);

		Button again = new Button(this);
		again.setText("🔁 फिर से खेलें");
		again.setTextColor(0xFFF5F7FF);
		again.setBackgroundResource(R.drawable.glow_button_selector);
		again.setBackgroundTintList(null);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp1.setMarginEnd(dp(8));
		again.setLayoutParams(lp1);
		// Rebuilds from the current pool, which may by now hold the fresher Firestore items.
		again.setOnClickListener(v -> {
			// naya shuffle karke phir se shuru
			questions = buildQuestions(pool, QUIZ_SIZE);
			if (questions.isEmpty()) { showError(); return; }
			qi = 0; score = 0;
			showQuestion();
		});
		btnRow.addView(again);

		Button close = new Button(this);
		close.setText("बंद करें");
		close.setTextColor(0xFFD4AF37);
		close.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A35));
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		close.setLayoutParams(lp2);
		close.setOnClickListener(v -> finish());
		GlassAnim.pressScale(again);
		GlassAnim.pressScale(close);
		btnRow.addView(close);
		contentBox.addView(btnRow);
	}

	/**
	 * Converts dp to pixels using the display density, rounding; if resources are unavailable the
	 * raw value is used.
	 */
	private int dp(int d) {
		try { return Math.round(d * getResources().getDisplayMetrics().density); }
		catch (Exception e) { return d; }
	}

	/**
	 * One generated question; correct is an index into options, and explanation is shown after an
	 * answer.
	 */
	static final class QuizQuestion {
		String question;
		List<String> options = new ArrayList<>();
		int correct;
		String explanation;

		private QuizQuestion() {}
	}
}
