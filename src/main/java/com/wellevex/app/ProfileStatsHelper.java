/*
 * Gathers progress figures from quiz history, test analysis, streak, gamification, exam selection,
 * countdown and account classes, turning each into a number or display string with a fallback
 * value. It then assembles them into a vertical card of Android views for an Activity.
 * buildSummaryCard calls the row builders in a fixed order, and each row builder calls the getters
 * directly, so every build reads stored data afresh and no state is kept in fields. All padding
 * and margins go through dp. The getters can also be used on their own, without building the card.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Compact "my progress" summary card, built from data the app already stores
 * (QuizHistory, TestAnalysis, StreakManager, GamificationManager,
 * ExamSelectActivity, CountdownHelper, AuthManager).
 *
 * Every getter returns a safe default on failure, and buildSummaryCard()
 * returns null on any failure so callers can skip adding the view.
 */
public final class ProfileStatsHelper {

    /**
     * Private constructor because the class has only static members and is never instantiated.
     */
    private ProfileStatsHelper() {}

    /* ================= pure data getters (cheap, no throw) ================= */

    public static int getTotalTests(Context ctx) {
        if (ctx == null) return 0;
        // Each source sits in its own try, so a failure in one still counts the other; for
        // example, 5 quiz entries and 3 analysed attempts give 8.
        int n = 0;
        try { n += QuizHistory.getAll(ctx).size(); } catch (Exception ignored) {}
        try { n += TestAnalysis.attemptCount(ctx); } catch (Exception ignored) {}
        return n;
    }

    public static String getAverageScore(Context ctx) {
        if (ctx == null) return "—";
        // sum collects correct answers and qsum collects questions across both sources, so the
        // result is weighted by question count rather than averaging per-attempt percentages.
        double sum = 0, qsum = 0;
        try {
            for (QuizHistory.Entry e : QuizHistory.getAll(ctx)) {
                if (e == null) continue;
                // Negative stored values are clamped to zero so they cannot reduce the totals.
                int sc = Math.max(0, e.score), tt = Math.max(0, e.total);
                sum += sc;
                qsum += tt;
            }
        } catch (Exception ignored) {}
        try {
            for (JSONObject o : TestAnalysis.getHistory(ctx)) {
                if (o == null) continue;
                int tq = Math.max(0, o.optInt("totalQ", 0));
                // Analysis entries hold accuracy as a percentage, so it is turned back into an
                // estimated correct count. For example, a quiz of 7/10 plus a test at 80% of 20
                // gives sum 7+16=23 and qsum 30, and round(76.67) yields "77%".
                double acc = TestAnalysis.accuracyOf(o);
                // Entries with no questions are skipped entirely, since they would add nothing to
                // either total.
                if (tq > 0) {
                    sum += (acc / 100.0) * tq;
                    qsum += tq;
                }
            }
        } catch (Exception ignored) {}
        // Returns a dash when no questions were counted, which also keeps the division below from
        // using zero.
        if (qsum <= 0) return "—";
        try {
            long pct = Math.round((sum * 100.0) / qsum);
            return pct + "%";
        } catch (Exception e) {
            return "—";
        }
    }

    public static String getTotalStudyTime(Context ctx) {
        if (ctx == null) return "—";
        long totalSec = 0;
        try {
            for (JSONObject o : TestAnalysis.getHistory(ctx)) {
                if (o == null) continue;
                // Negative times are clamped so one bad entry cannot subtract study time.
                totalSec += Math.max(0, o.optLong("timeTakenSec", 0));
            }
        } catch (Exception ignored) {}
        if (totalSec <= 0) return "—";
        try {
            // Examples: 3725 s gives h=1 and m=2, shown as "1h 2m"; 125 s gives "2m"; 45 s gives
            // "45s". Minutes are still printed when zero if hours are present, as in "1h 0m".
            long h = totalSec / 3600;
            long m = (totalSec % 3600) / 60;
            if (h > 0) return h + "h " + m + "m";
            if (m > 0) return m + "m";
            return totalSec + "s";
        } catch (Exception e) {
            return "—";
        }
    }

    public static int getStreakDays(Context ctx) {
        // Any exception from StreakManager is shown as a zero-day streak.
        try { return StreakManager.getStreak(ctx); } catch (Exception e) { return 0; }
    }

    public static java.util.List<String> getBadges(Context ctx) {
        // The fallback is an empty list, but the delegate's own result may still be null, so
        // callers check for both null and empty.
        try { return GamificationManager.getBadges(ctx); }
        catch (Exception e) { return new java.util.ArrayList<String>(); }
    }

    /** Badge summary line — delegates to GamificationManager; never throws. */
    public static String getAchievementsSummary(Context ctx) {
        try {
            java.util.List<String> badges = getBadges(ctx);
            // A null or empty badge list gives a fixed encouragement line instead of a count.
            if (badges == null || badges.isEmpty())
                return "अभी कोई बैज नहीं — क्विज़ खेलो और जीतो! 🏆";
            StringBuilder sb = new StringBuilder();
            // Produces a count followed by the comma-separated names, with no separator before the
            // first name.
            sb.append("🏆 ").append(badges.size()).append(" बैज: ");
            for (int i = 0; i < badges.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(badges.get(i));
            }
            return sb.toString();
        } catch (Exception e) {
            return "🏆";
        }
    }

    public static String getSelectedExamText(Context ctx) {
        // Any exception becomes an empty string, which examRow shows as "not chosen".
        try { return ExamSelectActivity.getSelectedExamLabel(ctx); }
        catch (Exception e) { return ""; }
    }

    public static String getTargetDateText(Context ctx) {
        if (ctx == null) return "";
        try {
            // The countdown takes priority; the profile preferences are read only when no
            // countdown is set or the countdown calls throw.
            if (CountdownHelper.isSet(ctx)) {
                String name = CountdownHelper.getExamName(ctx);
                long dateMs = CountdownHelper.getExamDate(ctx);
                long days = CountdownHelper.getDaysLeft(ctx);
                // Locale.ENGLISH keeps the month abbreviation in English whatever the device
                // locale is.
                String dateStr = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(dateMs));
                // A Long.MIN_VALUE day count is treated as having no usable day count, so only the
                // name and date are shown.
                if (days == Long.MIN_VALUE) return name + " • " + dateStr;
                if (days < 0) return name + " • " + dateStr + " (तिथि बीत गई)";
                // On the exam day itself the date is left out and a fixed message replaces it.
                if (days == 0) return name + " • आज का दिन! 🙏";
                return name + " • " + dateStr + " (" + days + " दिन बाकी)";
            }
        } catch (Exception ignored) {}
        try {
            // The fallback pair comes from the psc_profile preferences and is shown as stored,
            // without date formatting. Both values must be non-empty to be used.
            String targetExam = ctx.getSharedPreferences("psc_profile", Context.MODE_PRIVATE).getString("target_exam", "");
            String targetDate = ctx.getSharedPreferences("psc_profile", Context.MODE_PRIVATE).getString("target_date", "");
            if (!targetExam.isEmpty() && !targetDate.isEmpty()) {
                return targetExam + " • " + targetDate;
            }
        } catch (Exception ignored) {}
        return "";
    }

    public static String getUserName(Context ctx) {
        if (ctx == null) return "अतिथि";
        try {
            // A new AuthManager is built on each call; a blank or whitespace-only name falls back
            // to the fixed guest label.
            org.json.JSONObject u = new AuthManager(ctx).currentUser();
            if (u != null) {
                String n = u.optString("name", "").trim();
                if (!n.isEmpty()) return n;
            }
        } catch (Exception ignored) {}
        return "अतिथि";
    }

    public static String getUserMobile(Context ctx) {
        if (ctx == null) return "";
        try {
            org.json.JSONObject u = new AuthManager(ctx).currentUser();
            if (u != null) {
                String m = u.optString("mobile", "").trim();
                // The trimmed number gets the +91 prefix; a missing or blank number yields an
                // empty string.
                if (!m.isEmpty()) return "+91 " + m;
            }
        } catch (Exception ignored) {}
        return "";
    }

    /* ================= build the card (null on any failure) ================= */

    /** Builds the whole compact summary card, or null if anything fails. */
    public static android.view.View buildSummaryCard(final Activity act) {
        // A null activity gives null, the same as a build failure, so callers handle only one "no
        // card" case.
        if (act == null) return null;
        try {
            android.widget.LinearLayout card = new android.widget.LinearLayout(act);
            card.setOrientation(android.widget.LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.card_dark);
            card.setPadding(dp(act, 16), dp(act, 14), dp(act, 16), dp(act, 14));
            android.widget.LinearLayout.LayoutParams clp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            // The top margin separates the card from whatever view precedes it in the parent.
            clp.topMargin = dp(act, 12);
            card.setLayoutParams(clp);

            // The addView order fixes the top-to-bottom order of the rows. Any row builder that
            // throws drops the whole card, because the catch below returns null.
            card.addView(topRow(act));
            card.addView(examRow(act));
            card.addView(targetRow(act));
            card.addView(statGrid(act));
            card.addView(xpRow(act));
            card.addView(achHeading(act));
            card.addView(achGrid(act));
            return card;
        } catch (Exception e) {
            return null;
        }
    }

    private static android.view.View topRow(final Activity act) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(act);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, 0, dp(act, 10));

        final android.widget.ImageView pf = new android.widget.ImageView(act);
        // Square avatar of 72dp, cropped to fill.
        final int avSize = dp(act, 72);
        android.widget.LinearLayout.LayoutParams avLp =
                new android.widget.LinearLayout.LayoutParams(avSize, avSize);
        avLp.setMarginEnd(dp(act, 14));
        pf.setLayoutParams(avLp);
        pf.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        // Load the saved profile photo and register this view with
        // ProfilePhotoHelper so it can be refreshed later.
        ProfilePhotoHelper.loadInto(act, pf);
        ProfilePhotoHelper.bindPhotoView(pf);
        // Tapping the avatar opens the photo picker.
        pf.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                ProfilePhotoHelper.pickPhoto(act);
            }
        });
        row.addView(pf);

        android.widget.LinearLayout col = new android.widget.LinearLayout(act);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.TextView nm = new android.widget.TextView(act);
        // The name line always has text, because getUserName falls back to a label.
        nm.setText(getUserName(act));
        nm.setTextColor(0xFFD4AF37);
        nm.setTextSize(18);
        nm.setTypeface(nm.getTypeface(), android.graphics.Typeface.BOLD);
        col.addView(nm);
        String mob = getUserMobile(act);
        // Mobile number, or the photo hint when no number is known.
        android.widget.TextView mobTv = new android.widget.TextView(act);
        mobTv.setText(mob.isEmpty() ? "📷 फोटो बदलने के लिए टैप करो" : mob);
        mobTv.setTextColor(0xFFB8B8C0);
        mobTv.setTextSize(12);
        col.addView(mobTv);
        android.widget.TextView hintTv = new android.widget.TextView(act);
        // The third line carries the hint only when the second line already shows a number, so the
        // photo hint appears exactly once in either case.
        hintTv.setText(mob.isEmpty() ? "" : "📷 फोटो बदलने के लिए टैप करो");
        hintTv.setTextColor(0xFF888890);
        hintTv.setTextSize(11);
        col.addView(hintTv);
        row.addView(col);
        return row;
    }

    private static android.view.View examRow(final Activity act) {
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(act);
        wrap.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        wrap.setGravity(android.view.Gravity.CENTER_VERTICAL);
        wrap.setPadding(0, dp(act, 4), 0, dp(act, 4));
        android.widget.TextView er = new android.widget.TextView(act);
        String exam = getSelectedExamText(act);
        // An empty label turns into a prompt to tap, since tapping the row opens exam selection.
        er.setText("🎯 परीक्षा: " + (exam.isEmpty() ? "चुनी नहीं — टैप करो" : exam));
        er.setTextColor(0xFFE8E8EC);
        er.setTextSize(13);
        // Width 0 with weight 1 lets the text take the row's remaining width.
        er.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        wrap.addView(er);
        // The listener is set on the wrapper row rather than the text, and any exception from
        // opening the selector is swallowed.
        wrap.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                try { ExamSelectActivity.open(act); } catch (Exception ignored) {}
            }
        });
        return wrap;
    }

    private static android.view.View targetRow(final Activity act) {
        android.widget.TextView tr = new android.widget.TextView(act);
        String td = getTargetDateText(act);
        // An empty target string is shown as "not set" instead of a blank value.
        tr.setText("📅 लक्ष्य: " + (td.isEmpty() ? "सेट नहीं" : td));
        tr.setTextColor(0xFFE8E8EC);
        tr.setTextSize(13);
        tr.setPadding(0, dp(act, 4), 0, dp(act, 10));
        return tr;
    }

    private static android.view.View statGrid(final Activity act) {
        android.widget.LinearLayout sg = new android.widget.LinearLayout(act);
        sg.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Builds a two-by-two grid, with streak and total tests in the first row and average score
        // and study time in the second. Each value is read at build time.
        sg.addView(statRow(act,
                statCell(act, "🔥 स्ट्रीक", getStreakDays(act) + " दिन"),
                statCell(act, "📝 कुल टेस्ट", String.valueOf(getTotalTests(act)))));
        sg.addView(statRow(act,
                statCell(act, "🎯 औसत स्कोर", getAverageScore(act)),
                statCell(act, "⏱ पढ़ाई समय", getTotalStudyTime(act))));
        return sg;
    }

    private static android.view.View statRow(final Activity act,
                                             android.view.View c1, android.view.View c2) {
        android.widget.LinearLayout r = new android.widget.LinearLayout(act);
        r.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        android.widget.LinearLayout.LayoutParams rlp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8dp top margin separates the rows, including the first row from the target line above
        // it.
        rlp.topMargin = dp(act, 8);
        r.setLayoutParams(rlp);
        r.addView(c1);
        r.addView(c2);
        return r;
    }

    private static android.view.View statCell(final Activity act, String label, String value) {
        android.widget.LinearLayout cell = new android.widget.LinearLayout(act);
        cell.setOrientation(android.widget.LinearLayout.VERTICAL);
        cell.setGravity(android.view.Gravity.CENTER);
        cell.setBackgroundResource(R.drawable.card_dark);
        cell.setPadding(dp(act, 8), dp(act, 10), dp(act, 8), dp(act, 10));
        android.widget.LinearLayout.LayoutParams clp =
                new android.widget.LinearLayout.LayoutParams(
                        0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // The end margin is applied to every cell, including the last, so a gap is also left at
        // the row's end edge.
        clp.setMarginEnd(dp(act, 8));
        cell.setLayoutParams(clp);
        android.widget.TextView lb = new android.widget.TextView(act);
        lb.setText(label);
        lb.setTextColor(0xFFB8B8C0);
        lb.setTextSize(12);
        lb.setGravity(android.view.Gravity.CENTER);
        cell.addView(lb);
        android.widget.TextView vl = new android.widget.TextView(act);
        vl.setText(value);
        vl.setTextColor(0xFFD4AF37);
        vl.setTextSize(17);
        vl.setTypeface(vl.getTypeface(), android.graphics.Typeface.BOLD);
        vl.setGravity(android.view.Gravity.CENTER);
        cell.addView(vl);
        return cell;
    }

    private static android.view.View xpRow(final Activity act) {
        // Gamification (XP · level · coins) — read via GamificationManager,
        // never written here. Any failure falls back to a level-1 line.
        android.widget.TextView xpTv = new android.widget.TextView(act);
        try {
            // XP, level and coins are read separately; if any of these calls or levelLabel throws,
            // the whole line is replaced by the level-1 fallback.
            int xp = GamificationManager.getXP(act);
            int lvl = GamificationManager.getLevel(act);
            int coins = GamificationManager.getCoins(act);
            xpTv.setText("⭐ " + GamificationManager.levelLabel(lvl) + "  •  " + xp + " XP  •  🪙 " + coins + " coins");
        } catch (Exception e) {
            xpTv.setText("⭐ लेवल 1");
        }
        xpTv.setTextColor(0xFFD4AF37);
        xpTv.setTextSize(13);
        xpTv.setTypeface(xpTv.getTypeface(), android.graphics.Typeface.BOLD);
        xpTv.setGravity(android.view.Gravity.CENTER);
        xpTv.setPadding(0, dp(act, 12), 0, dp(act, 4));
        return xpTv;
    }

    private static android.view.View achHeading(final Activity act) {
        android.widget.TextView achHead = new android.widget.TextView(act);
        achHead.setText("🏆 उपलब्धियाँ");
        achHead.setTextColor(0xFFD4AF37);
        achHead.setTextSize(15);
        achHead.setTypeface(achHead.getTypeface(), android.graphics.Typeface.BOLD);
        achHead.setPadding(0, dp(act, 8), 0, dp(act, 6));
        return achHead;
    }

    private static android.view.View achGrid(final Activity act) {
        android.widget.LinearLayout achGrid = new android.widget.LinearLayout(act);
        achGrid.setOrientation(android.widget.LinearLayout.VERTICAL);
        java.util.List<String> badges = getBadges(act);
        // Null or empty badges show a single message in place of the chip rows.
        if (badges == null || badges.isEmpty()) {
            android.widget.TextView empty = new android.widget.TextView(act);
            empty.setText("अभी कोई बैज नहीं — क्विज़ खेलो, स्ट्रीक बनाओ, बैज जीतो! 🎯");
            empty.setTextColor(0xFFB8B8C0);
            empty.setTextSize(13);
            achGrid.addView(empty);
        } else {
            // Three badge chips per row.
            android.widget.LinearLayout achRow = null;
            int colIdx = 0;
            for (String b : badges) {
                // Null or empty names are skipped without using a slot, so rows stay packed. If
                // every name is blank, the grid ends with neither rows nor the empty message.
                if (b == null || b.isEmpty()) continue;
                // A new row starts for the first chip and after every third chip. For example, 7
                // badges give rows of 3, 3 and 1, and the lone chip, having weight 1, spans the
                // full row.
                if (achRow == null || colIdx == 3) {
                    achRow = new android.widget.LinearLayout(act);
                    achRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                    android.widget.LinearLayout.LayoutParams arlp =
                            new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    arlp.topMargin = dp(act, 6);
                    achRow.setLayoutParams(arlp);
                    achGrid.addView(achRow);
                    colIdx = 0;
                }
                android.widget.TextView chip = new android.widget.TextView(act);
                chip.setText("🏅 " + b);
                chip.setTextColor(0xFF0A0A0F);
                chip.setTextSize(12);
                chip.setTypeface(chip.getTypeface(), android.graphics.Typeface.BOLD);
                chip.setGravity(android.view.Gravity.CENTER);
                chip.setBackgroundResource(R.drawable.btn_gold);
                chip.setPadding(dp(act, 8), dp(act, 8), dp(act, 8), dp(act, 8));
                android.widget.LinearLayout.LayoutParams clp =
                        new android.widget.LinearLayout.LayoutParams(
                                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                clp.setMarginEnd(dp(act, 6));
                chip.setLayoutParams(clp);
                // achRow is never null here, because the block above creates it before the first
                // chip.
                achRow.addView(chip);
                colIdx++;
            }
        }
        return achGrid;
    }

    /* ================= internals ================= */

    private static int dp(Context ctx, int v) {
        try {
            // Scales by screen density; for example, a density of 2.625 turns 16 into
            // round(42.0)=42 px. If the metrics throw, the raw value is returned unscaled.
            float d = ctx.getResources().getDisplayMetrics().density;
            return Math.round(v * d);
        } catch (Exception e) { return v; }
    }
}
