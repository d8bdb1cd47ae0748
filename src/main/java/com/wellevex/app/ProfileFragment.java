/*
 * Builds the profile screen: it inflates a static layout, fills in the logged-in user and the app
 * version, and wires the fixed rows (downloads, update check, about, logout). It then inserts
 * three setting rows directly after the About row and appends a column of programmatically built
 * cards to the same inner vertical LinearLayout that findInnerLinear locates. Each card builder
 * reads its data from a helper class once, at build time, so the figures shown are only as fresh
 * as the last onCreateView. The exam target is the one piece of state this class owns, kept in the
 * PREFS preferences and shared by the target card, its edit dialog and the days calculation.
 * Nearly every step is wrapped in a catch, so a failing section is left out or shows an error line
 * rather than stopping the screen.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Profile screen — user info, Downloads, check-for-updates, About dialog,
 * settings rows (Dark Mode, Low Data Mode, Language) and Logout.
 *
 * Below the existing rows it adds cards for gamification, weekly summary,
 * study streak, exam target date, quiz report, bookmarks, challenges,
 * leaderboard, referrals, parent dashboard and privacy / account.
 */
public class ProfileFragment extends Fragment {

    /**
     * Read by both refreshTargetInfo and showTargetDialog. target_date is saved as yyyy-MM-dd text
     * and only after daysUntil can parse it, so a stored unparseable date can only come from
     * outside this class.
     */
    private static final String PREFS = "psc_profile"; // target_exam / target_date keys

    /**
     * The order of steps matters here: the fixed rows are wired first, then the three rows are
     * inserted after About, then the cards are appended, and only then are the animations started,
     * so the stagger covers every child including the added cards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        final Activity act = getActivity();
        // When the fragment has no activity, the bare inflated layout is returned with no
        // listeners, user data, setting rows or cards.
        if (act == null) return v;

        // The same AuthManager instance serves the header fill below and the logout click
        // listener.
        final AuthManager auth = new AuthManager(act);

        // Fill in the logged-in user's details
        TextView nameTv = v.findViewById(R.id.profile_name);
        TextView mobileTv = v.findViewById(R.id.profile_mobile);
        // A thrown exception while reading the user shows the same guest labels as a null user, so
        // the header is never left with its layout placeholder text.
        try {
            JSONObject user = auth.currentUser();
            if (user != null) {
                nameTv.setText(user.optString("name", "—"));
                // A missing name or mobile field shows a dash instead of an empty label. The
                // mobile number is always shown with a fixed country-code prefix.
                mobileTv.setText("+91 " + user.optString("mobile", "—"));
            } else {
                nameTv.setText("अतिथि");
                mobileTv.setText("लॉगिन नहीं है");
            }
        } catch (Exception e) {
            nameTv.setText("अतिथि");
            mobileTv.setText("लॉगिन नहीं है");
        }

        // App version
        try {
            // The query is for this app's own package, so NameNotFoundException is not expected.
            // If it does occur, the version label keeps whatever text the layout gives it.
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            ((TextView) v.findViewById(R.id.profile_version)).setText("वर्शन " + pi.versionName + " (" + pi.versionCode + ")");
        } catch (PackageManager.NameNotFoundException ignored) {}

        // "Downloads" → real Downloads screen
        v.findViewById(R.id.profile_downloads).setOnClickListener(x ->
                startActivity(new Intent(act, DownloadsActivity.class)));

        // "Check for updates"
        v.findViewById(R.id.profile_update).setOnClickListener(x -> {
            Toast.makeText(act, "अपडेट जांचा जा रहा है…", Toast.LENGTH_SHORT).show();
            // The completion toast runs from the callback given to UpdateManager, so when it
            // appears, and whether it appears at all, depends on that call.
            UpdateManager.checkForUpdate(act, () ->
                    Toast.makeText(act, "जांच पूरी ✓", Toast.LENGTH_SHORT).show());
        });

        // "About the app"
        v.findViewById(R.id.profile_about).setOnClickListener(x ->
                new android.app.AlertDialog.Builder(act)
                        .setTitle("DEMO LEARNING HUB")
                        .setMessage("सरकारी परीक्षा की तैयारी — हिंदी में।\n\n"
                                + "• 369+ Exam PDFs (FREE + ₹50)\n"
                                + "• 110+ ई-बुक्स\n"
                                + "• डेली क्विज़ और मॉक टेस्ट\n"
                                + "• YouTube वीडियो\n\n"
                                + "पढ़ाई का सही साथी 🙏")
                        .setPositiveButton("ठीक है", null)
                        .show());

        // Dark Mode toggle (ThemeHelper).
        addDarkModeRow(v, act);

        // Low Data Mode toggle (DataSaver).
        addLowDataRow(v, act);

        // Language (Hindi/English) row (LanguageManager + recreate()).
        addLanguageRow(v, act);

        // Logout → back to onboarding
        v.findViewById(R.id.profile_logout).setOnClickListener(x -> {
            // Logout comes first and the onboarding reset second, so the next launch starts from
            // onboarding as a signed-out user.
            auth.logout();
            // Also reset the onboarding state so the next login goes through onboarding.
            OnboardingManager.clear(act);
            Toast.makeText(act, "Logout हो गया", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(act, OnboardingActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
            // Back from onboarding cannot return to this profile.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // Finishing the host activity as well covers the case where the clear-task flags do
            // not remove it straight away.
            act.finish();
        });

        // This is called after the three setting rows are inserted, so the cards are appended
        // below everything, including those rows.
        addProfileCards(v);

        // Light press feedback on the existing rows.
        try {
            // Only the rows from the layout get press feedback here. The inserted setting rows do
            // not, and the card buttons get theirs where they are built.
            int[] rows = {R.id.profile_downloads, R.id.profile_update,
                    R.id.profile_about, R.id.profile_logout};
            for (int rid : rows) {
                View row = v.findViewById(rid);
                // A missing id in a variant layout is skipped rather than passing null to
                // GlassAnim.
                if (row != null) GlassAnim.pressScale(row);
            }
        } catch (Exception ignored) {
            // Decoration must never break the Profile screen.
        }

        // Entrance animation for the whole screen.
        try {
            // The whole-screen animation runs on the root view. The staggered entrance below runs
            // on the inner layout's children, so the two effects stack.
            v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.screen_in));
        } catch (Exception ignored) {}

        // Staggered entrance of the cards.
        try {
            // This must run after addProfileCards so the appended cards are part of the
            // staggered sequence.
            android.widget.LinearLayout inner = findInnerLinear(v);
            if (inner != null) {
                GlassAnim.staggerEntrance(inner);
            }
        } catch (Exception ignored) {
            // Never break the Profile screen for an animation.
        }
        return v;
    }

    /** Forward the photo-picker result to the shared ProfilePhotoHelper. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call comes first so the base Fragment handling still happens. Every result
        // code is then passed on, and the helper decides which one it owns.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // getActivity() may be null if the fragment has been detached. Any exception from the
            // helper is swallowed so a bad result cannot crash the screen.
            ProfilePhotoHelper.handleActivityResult(getActivity(), requestCode, resultCode, data);
        } catch (Exception ignored) {}
    }

    // ──────────────────────────────────────────────────────────────
    // Additional profile sections
    // ──────────────────────────────────────────────────────────────

    /** Finds the inner vertical LinearLayout of the fragment_profile ScrollView. */
    private android.widget.LinearLayout findInnerLinear(View root) {
        // Returns the container that every programmatic row and card is added to, or null, in
        // which case each caller quietly adds nothing.
        try {
            // With a ScrollView root, only its first child is checked, because a ScrollView hosts
            // a single direct child.
            if (root instanceof android.widget.ScrollView) {
                View child = ((android.widget.ScrollView) root).getChildAt(0);
                if (child instanceof android.widget.LinearLayout) {
                    return (android.widget.LinearLayout) child;
                }
            }
            // A LinearLayout root is used directly, which lets a layout without the scroll wrapper
            // still receive the cards.
            if (root instanceof android.widget.LinearLayout) {
                return (android.widget.LinearLayout) root;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Appends the eleven cards in a fixed order below the existing content. Each builder returns a
     * fresh view that is not yet attached, so they can be added one after another.
     */
    private void addProfileCards(View root) {
        final Activity act = getActivity();
        // Returns without adding cards when detached, since every builder needs an activity for
        // views and data.
        if (act == null) return;
        // Only the weekly summary has its own try. An exception from any other builder jumps to
        // the outer catch, so that card and every card after it in this order are missing, while
        // the cards before it stay.
        try {
            android.widget.LinearLayout inner = findInnerLinear(root);
            if (inner == null) return;

            // 1) Gamification card
            inner.addView(GamificationCard.build(act));

            // 2) Weekly summary
            try {
                inner.addView(ProfileStatsHelper.buildSummaryCard(act));
            } catch (Exception ignored) {}

            // 3) Study streak
            inner.addView(buildStreakCard());
            // 4) Exam target date
            inner.addView(buildTargetCard());
            // 5) Quiz report
            inner.addView(buildQuizReportCard());
            // 6) Bookmarks list
            inner.addView(buildBookmarksCard());
            // 7) Daily/Weekly challenges (ChallengesActivity)
            inner.addView(buildChallengeCard());
            // 8) Leaderboard (LeaderboardActivity) — XP based
            inner.addView(buildLeaderboardCard());
            // 9) Referral program
            inner.addView(buildReferralCard());
            // 10) Parent Dashboard
            inner.addView(buildParentDashboardCard());
            // 11) Privacy Policy, Terms + Account Delete
            inner.addView(buildPrivacyCard());
        } catch (Exception ignored) {}
    }

    /**
     * Shared frame for every card: vertical, full width, wrap height, with a top margin so
     * consecutive cards are spaced apart inside the inner layout.
     */
    private android.widget.LinearLayout sectionCard() {
        android.widget.LinearLayout card = new android.widget.LinearLayout(getActivity());
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        // Padding is given in dp and converted per device. For example, at density 3.0, 16 becomes
        // 48 px and 14 becomes 42 px.
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Card title style. The bottom padding separates the title from the first body line.
     */
    private TextView heading(String text) {
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setTextColor(0xFFF5B83D);
        tv.setTextSize(15);
        // The view's current typeface is passed so that only bold is added and the default family
        // is kept.
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        tv.setPadding(0, 0, 0, dp(6));
        return tv;
    }

    /**
     * Body text style used for most content lines. The small top and bottom padding gives spacing
     * when several lines are stacked in one card.
     */
    private TextView bodyLine(String text) {
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setTextColor(0xFFF5F7FF);
        tv.setTextSize(13);
        tv.setPadding(0, dp(3), 0, dp(3));
        return tv;
    }

    /** Study Streak — StreakManager.getStreak(Context). */
    private View buildStreakCard() {
        // Built once per onCreateView, so a streak change made elsewhere shows only after the view
        // is rebuilt.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("🔥 पढ़ाई स्ट्रीक"));
        // Any value of 0 or less selects the start-your-streak message. A positive value n is
        // shown as an n-day streak.
        int days = StreakManager.getStreak(getActivity());
        TextView line = bodyLine(days > 0
                ? "🔥 " + days + " दिन की स्ट्रीक! ऐसे ही जारी रखो 💪"
                : "आज पहला दिन है — क्विज़ खेलो या पढ़ो, स्ट्रीक शुरू करो! 🔥");
        card.addView(line);
        return card;
    }

    /** Exam Target Date — SharedPreferences psc_profile (target_exam, target_date). */
    private View buildTargetCard() {
        // Card with a status line and an edit button. The status TextView is final so the click
        // lambda and the dialog can refresh the same instance after saving.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("🎯 मेरा लक्ष्य"));
        final TextView info = new TextView(getActivity());
        info.setTextColor(0xFFE8E8EC);
        info.setTextSize(13);
        info.setPadding(0, dp(3), 0, dp(3));
        // The info line is added before the button and left empty here, and refreshTargetInfo
        // fills it at the end of this method.
        card.addView(info);

        Button setBtn = new Button(getActivity());
        setBtn.setText("✏️ सेट करें");
        setBtn.setTextColor(0xFFF5F7FF);
        setBtn.setBackgroundResource(R.drawable.glow_button_selector);
        setBtn.setAllCaps(false);
        // Press feedback is attached here because this button is created after onCreateView's row
        // loop has already run.
        GlassAnim.pressScale(setBtn);
        android.widget.LinearLayout.LayoutParams cp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(8);
        setBtn.setLayoutParams(cp);
        // The info view is handed to the dialog so that saving updates this card in place without
        // rebuilding the screen.
        setBtn.setOnClickListener(x -> showTargetDialog(info));
        card.addView(setBtn);

        // Fills the status from preferences now, so the card shows the saved target on first
        // display.
        refreshTargetInfo(info);
        return card;
    }

    /**
     * Picks one of five messages from the saved exam and date: nothing set, unreadable date, date
     * passed, today, or days remaining.
     */
    private void refreshTargetInfo(TextView info) {
        // Returns when detached, since preferences are read through the activity.
        if (info == null || getActivity() == null) return;
        try {
            SharedPreferences sp = getActivity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            String exam = sp.getString("target_exam", "");
            String date = sp.getString("target_date", "");
            // Both values must be non-empty. An exam without a date, or the other way round,
            // counts as no target.
            if (exam.isEmpty() || date.isEmpty()) {
                info.setText("कोई लक्ष्य सेट नहीं — बटन दबाकर अपनी परीक्षा और तारीख़ चुनो 📅");
                return;
            }
            // daysUntil returns Long.MIN_VALUE as its parse-failure sentinel, so that value must
            // be checked before the sign tests below.
            long days = daysUntil(date);
            if (days == Long.MIN_VALUE) {
                info.setText("🎯 " + exam + " — तारीख़ समझ नहीं आई, दोबारा सेट करो");
            } else if (days < 0) {
                info.setText("🎯 लक्ष्य तिथि आ गई — नया लक्ष्य सेट करें!");
            } else if (days == 0) {
                info.setText("🎯 " + exam + " — आज का दिन है! शुभकामनाएँ 🙏");
            } else {
                // For example, a saved exam name with a target five days ahead shows that name
                // with 5 days remaining on a second line.
                info.setText("🎯 " + exam + "\n📅 परीक्षा में " + days + " दिन बाकी");
            }
        } catch (Exception e) {
            info.setText("लक्ष्य पढ़ने में दिक्कत आई");
        }
    }

    /** Days between today and an ISO (yyyy-MM-dd) date; Long.MIN_VALUE if unparseable. */
    private long daysUntil(String isoDate) {
        // Callers rely on the sentinel: refreshTargetInfo picks its message from it, and the save
        // handler uses it to reject input before writing.
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects impossible dates such as 2027-02-30 instead of rolling them
            // over into March, so they produce the sentinel.
            fmt.setLenient(false);
            java.util.Date target = fmt.parse(isoDate);
            // Formatting today and parsing it back removes the time of day, so both dates sit at
            // local midnight and the difference is whole days.
            java.util.Date today = fmt.parse(fmt.format(new java.util.Date()));
            if (target == null || today == null) return Long.MIN_VALUE;
            // For example, with today 2027-02-10 and a target of 2027-02-15, the difference is 5 ×
            // 86,400,000 ms, which divided by 86,400,000 gives 5. A past date gives a negative
            // result.
            return (target.getTime() - today.getTime()) / (24L * 60L * 60L * 1000L);
        } catch (Exception e) {
            // An empty, null or malformed input throws from parse and ends up here as the
            // sentinel.
            return Long.MIN_VALUE;
        }
    }

    /**
     * Edits both target values in one dialog. The fields are pre-filled from the same preferences,
     * so reopening it shows the current target for editing.
     */
    private void showTargetDialog(TextView info) {
        final Activity act = getActivity();
        if (act == null) return;
        try {
            // The preferences handle is final because the save lambda writes through it after the
            // dialog closes.
            final SharedPreferences sp = act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            android.widget.LinearLayout wrap = new android.widget.LinearLayout(getActivity());
            wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
            wrap.setPadding(dp(8), dp(8), dp(8), dp(8));

            final android.widget.EditText exam = new android.widget.EditText(getActivity());
            exam.setHint("परीक्षा का नाम (जैसे REET, SSC)");
            exam.setText(sp.getString("target_exam", ""));
            exam.setTextColor(0xFFF5F7FF);
            exam.setHintTextColor(0xFFAAB3D6);
            exam.setBackgroundResource(R.drawable.glass_input);
            exam.setPadding(dp(14), dp(12), dp(14), dp(12));
            wrap.addView(exam);

            final android.widget.EditText date = new android.widget.EditText(getActivity());
            date.setHint("तारीख़: yyyy-MM-dd (जैसे 2027-02-15)");
            date.setText(sp.getString("target_date", ""));
            date.setTextColor(0xFFF5F7FF);
            date.setHintTextColor(0xFFAAB3D6);
            // The datetime input type only changes which keyboard is shown. The yyyy-MM-dd format
            // is enforced at save time, not while typing.
            date.setInputType(android.text.InputType.TYPE_CLASS_DATETIME);
            date.setBackgroundResource(R.drawable.glass_input);
            date.setPadding(dp(14), dp(12), dp(14), dp(12));
            android.widget.LinearLayout.LayoutParams dlp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            dlp.topMargin = dp(10);
            date.setLayoutParams(dlp);
            wrap.addView(date);

            // Nothing is written unless both checks pass. An AlertDialog button closes the dialog
            // even on the early returns, so after an error toast the user has to open it again.
            new android.app.AlertDialog.Builder(act)
                    .setTitle("🎯 लक्ष्य सेट करो")
                    .setView(wrap)
                    .setPositiveButton("सेव", (d, w) -> {
                        // Both fields are trimmed, so spaces around the values neither fail the
                        // date parse nor get stored.
                        String e = exam.getText().toString().trim();
                        String dt = date.getText().toString().trim();
                        if (e.isEmpty()) {
                            Toast.makeText(act, "परीक्षा का नाम लिखो", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The date is checked with the same daysUntil the card uses, so any value
                        // that gets saved can later be shown as a day count. A past date passes,
                        // because only parsing is tested.
                        if (daysUntil(dt) == Long.MIN_VALUE) {
                            Toast.makeText(act, "तारीख़ गलत है — yyyy-MM-dd में लिखो (जैसे 2027-02-15)", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Both keys are written in one editor with apply(), so they change
                        // together and the write happens in the background.
                        sp.edit().putString("target_exam", e).putString("target_date", dt).apply();
                        Toast.makeText(act, "🎯 लक्ष्य सेव हो गया!", Toast.LENGTH_SHORT).show();
                        // Refreshes the card's line at once, using the values that apply() has
                        // already put in the in-memory preferences.
                        refreshTargetInfo(info);
                    })
                    .setNegativeButton("रद्द", null)
                    .show();
        } catch (Exception e) {
            // Shown if building or showing the dialog fails, for example when the activity is
            // going away.
            Toast.makeText(getActivity(), "डायलॉग नहीं खुल सका", Toast.LENGTH_SHORT).show();
        }
    }

    /** Quiz Report — weak (< 60%) and strong (> 80%) subjects from QuizHistory.subjectAccuracy(). */
    private View buildQuizReportCard() {
        // Sorts the subjects by accuracy and sorts them into weak (below 60) and strong (above
        // 80). Values from 60 to 80 inclusive appear in neither list.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("📊 क्विज़ रिपोर्ट"));
        try {
            // The values are compared against 60 and 80 as percentages, so the map is expected to
            // hold 0–100 figures rather than 0–1 fractions.
            java.util.Map<String, Double> acc = QuizHistory.subjectAccuracy(getActivity());
            if (acc == null || acc.isEmpty()) {
                card.addView(bodyLine("अभी कोई क्विज़ नहीं खेला — क्विज़ खेलकर रिपोर्ट पाओ! 🎮"));
                return card;
            }
            // Sort ascending by accuracy (weakest first)
            java.util.List<java.util.Map.Entry<String, Double>> list =
                    new java.util.ArrayList<>(acc.entrySet());
            // Ascending order puts the weakest subject first in the weak list, and in the strong
            // list the lowest strong score also comes first.
            Collections.sort(list, new Comparator<java.util.Map.Entry<String, Double>>() {
                @Override public int compare(java.util.Map.Entry<String, Double> a,
                                             java.util.Map.Entry<String, Double> b) {
                    // A null accuracy value would throw while unboxing here, which sends the whole
                    // card to the read-error line.
                    return Double.compare(a.getValue(), b.getValue());
                }
            });
            StringBuilder sb = new StringBuilder();
            StringBuilder str = new StringBuilder();
            // Tracks whether any subject fell into either band, so an all-middle result gets its
            // own message instead of an empty card.
            boolean any = false;
            for (java.util.Map.Entry<String, Double> e : list) {
                // Null or empty subject names are skipped and never count towards either list.
                String subj = e.getKey() == null ? "" : e.getKey();
                if (subj.isEmpty()) continue;
                // The label shows a rounded percentage, but the band test uses the raw value. For
                // example, 59.6 is listed as weak and shown as 60%.
                int pct = (int) Math.round(e.getValue());
                // For example, {Math: 45.4, GK: 85.6, Hindi: 70.0} gives weak Math (45%) and
                // strong GK (86%), and Hindi is left out.
                if (e.getValue() < 60) {
                    sb.append("🔴 कमजोर: ").append(subj).append(" (").append(pct).append("%)\n");
                    any = true;
                } else if (e.getValue() > 80) {
                    str.append("🟢 मज़बूत: ").append(subj).append(" (").append(pct).append("%)\n");
                    any = true;
                }
            }
            // This is reached when the map has entries but none of them is below 60 or above 80.
            if (!any) {
                card.addView(bodyLine("सब्जेक्ट रिपोर्ट तैयार हो रही है — और क्विज़ खेलो! 📈"));
            } else {
                // trim() removes the trailing newline added after the last entry, so the TextView
                // has no blank last line.
                if (sb.length() > 0) card.addView(bodyLine(sb.toString().trim()));
                if (str.length() > 0) card.addView(bodyLine(str.toString().trim()));
                card.addView(bodyLine("💡 कमजोर टॉपिक पर ज़्यादा प्रैक्टिस करो!"));
            }
        } catch (Exception e) {
            card.addView(bodyLine("रिपोर्ट पढ़ने में दिक्कत आई"));
        }
        return card;
    }

    /** Bookmarks — up to 10 PDF and 10 GK bookmarks from BookmarkManager. */
    private View buildBookmarksCard() {
        // Both bookmark lists are read once at build time. A bookmark added elsewhere shows only
        // after the view is rebuilt.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("🔖 मेरे बुकमार्क"));
        try {
            java.util.List<BookmarkManager.PdfBm> pdfs = BookmarkManager.getPdfBookmarks(getActivity());
            // The header count is the full list size, while at most ten titles are listed below
            // it, so the count can be larger than the number of lines shown.
            TextView pdfHead = bodyLine("📄 PDFs (" + (pdfs == null ? 0 : pdfs.size()) + ")");
            pdfHead.setTypeface(pdfHead.getTypeface(), android.graphics.Typeface.BOLD);
            pdfHead.setTextColor(0xFFF5B83D);
            card.addView(pdfHead);
            // Counts the lines actually added, not the list position, so skipped null entries do
            // not use up any of the ten places.
            int shown = 0;
            if (pdfs != null && !pdfs.isEmpty()) {
                for (BookmarkManager.PdfBm p : pdfs) {
                    // The limit is checked before adding, so at most ten lines are added: the
                    // eleventh valid entry ends the loop.
                    if (shown >= 10) break;
                    // A null entry is skipped silently, and the header count above still includes
                    // it.
                    if (p == null) continue;
                    shown++;
                    final TextView line = bodyLine("• " + p.title);
                    // Tapping only shows a hint to open it from the PDFs tab.
                    line.setOnClickListener(x -> Toast.makeText(getActivity(),
                            "PDFs टैब में खोलें", Toast.LENGTH_SHORT).show());
                    card.addView(line);
                }
            } else {
                card.addView(bodyLine("कोई बुकमार्क नहीं"));
            }

            // Read only after the PDF section is built, so an exception in the PDF part means no
            // GK section and a single error line in its place.
            java.util.List<BookmarkManager.GkBm> gk = BookmarkManager.getGkBookmarks(getActivity());
            TextView gkHead = bodyLine("🧠 GK (" + (gk == null ? 0 : gk.size()) + ")");
            gkHead.setTypeface(gkHead.getTypeface(), android.graphics.Typeface.BOLD);
            gkHead.setTextColor(0xFFF5B83D);
            gkHead.setPadding(0, dp(8), 0, dp(3));
            card.addView(gkHead);
            // The counter is reset so the GK section gets its own limit of ten, separate from the
            // PDFs.
            shown = 0;
            if (gk != null && !gk.isEmpty()) {
                for (BookmarkManager.GkBm g : gk) {
                    if (shown >= 10) break;
                    if (g == null) continue;
                    shown++;
                    card.addView(bodyLine("• " + g.title));
                }
            } else {
                card.addView(bodyLine("कोई बुकमार्क नहीं"));
            }
        } catch (Exception e) {
            card.addView(bodyLine("बुकमार्क पढ़ने में दिक्कत आई"));
        }
        return card;
    }

    /** Low Data Mode toggle (DataSaver). */
    private void addLowDataRow(View root, final Activity act) {
        // Builds a label-and-switch row and inserts it into the inner layout directly after the
        // About row.
        try {
            android.widget.LinearLayout inner = findInnerLinear(root);
            if (inner == null) return;

            // The row is built in code, so the layout file does not need to know about this
            // setting.
            android.widget.LinearLayout row = new android.widget.LinearLayout(act);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.glass_card_3d);
            row.setPadding(dp(18), dp(6), dp(10), dp(6));
            android.widget.LinearLayout.LayoutParams rlp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = dp(8);
            row.setLayoutParams(rlp);

            TextView label = new TextView(act);
            label.setText("📶 Low Data Mode");
            label.setTextColor(0xFFF5F7FF);
            label.setTextSize(15);
            // Zero width with weight 1 makes the label take up all remaining space, which pushes
            // the switch to the right end of the row.
            android.widget.LinearLayout.LayoutParams llp =
                    new android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            label.setLayoutParams(llp);
            row.addView(label);

            android.widget.Switch sw = new android.widget.Switch(act);
            // The switch starts from the saved state. Because it is set before the listener is
            // attached, this initial value does not trigger a save.
            sw.setChecked(DataSaver.isEnabled(act));
            sw.setOnCheckedChangeListener((b, checked) -> {
                // The new state is saved on every toggle with no confirmation. The toast text
                // follows the new value.
                DataSaver.setEnabled(act, checked);
                Toast.makeText(act, checked
                        ? "📶 Low Data Mode चालू — इमेज/थंबनेल बंद"
                        : "📶 Low Data Mode बंद — इमेज/थंबनेल चालू",
                        Toast.LENGTH_SHORT).show();
            });
            row.addView(sw);

            // Insert just after the About row (or at the end if it is missing).
            View about = root.findViewById(R.id.profile_about);
            // Rows inserted later at the same place push this one down. Since onCreateView inserts
            // dark mode, then low data, then language, the final order below About is language,
            // low data, dark mode.
            int idx = -1;
            if (about != null) idx = inner.indexOfChild(about);
            if (idx >= 0) {
                // Inserting at index plus one puts the row immediately below About. When About is
                // not found, the row goes at the end instead.
                inner.addView(row, idx + 1);
            } else {
                inner.addView(row);
            }
        } catch (Exception ignored) {
            // Decoration must never break the Profile screen.
        }
    }

    /** Dark Mode toggle via ThemeHelper. */
    private void addDarkModeRow(View root, final Activity act) {
        // Same row shape as the low-data row, but a toggle also rebuilds the activity so the new
        // theme takes effect.
        try {
            android.widget.LinearLayout inner = findInnerLinear(root);
            if (inner == null) return;

            android.widget.LinearLayout row = new android.widget.LinearLayout(act);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.glass_card_3d);
            row.setPadding(dp(18), dp(6), dp(10), dp(6));
            android.widget.LinearLayout.LayoutParams rlp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = dp(8);
            row.setLayoutParams(rlp);

            TextView label = new TextView(act);
            label.setText("🌙 डार्क मोड");
            label.setTextColor(0xFFF5F7FF);
            label.setTextSize(15);
            android.widget.LinearLayout.LayoutParams llp =
                    new android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            label.setLayoutParams(llp);
            row.addView(label);

            android.widget.Switch sw = new android.widget.Switch(act);
            // The initial checked state is set before the listener exists, so building the row
            // never recreates the activity.
            sw.setChecked(ThemeHelper.isDarkMode(act));
            sw.setOnCheckedChangeListener((b, checked) -> {
                // The setting is saved before recreate(), so the rebuilt activity reads the new
                // value when it applies its theme.
                ThemeHelper.setDarkMode(act, checked);
                Toast.makeText(act, checked ? "🌙 डार्क मोड चालू" : "☀️ लाइट मोड चालू",
                        Toast.LENGTH_SHORT).show();
                // recreate() applies the new theme right away.
                act.recreate();
            });
            row.addView(sw);

            // Insert just after the About row (or at the end if it is missing).
            View about = root.findViewById(R.id.profile_about);
            // Inserted first of the three rows, so the two rows inserted after it end up between
            // it and About.
            int idx = -1;
            if (about != null) idx = inner.indexOfChild(about);
            if (idx >= 0) {
                inner.addView(row, idx + 1);
            } else {
                inner.addView(row);
            }
        } catch (Exception ignored) {}
    }

    // ──────────────────────────────────────────────────────────────
    // Language row (Hindi / English)
    // ──────────────────────────────────────────────────────────────

    /** Language row — a tappable row showing the current language; tapping
     *  opens a single-choice dialog and persists it via LanguageManager +
     *  recreate() so the UI re-renders in the new language. Sits just after
     *  the About row. Any failure leaves the Profile screen untouched. */
    private void addLanguageRow(View root, final Activity act) {
        // Unlike the two switch rows, this row shows the current value as text and changes it
        // through a dialog.
        try {
            android.widget.LinearLayout inner = findInnerLinear(root);
            if (inner == null) return;

            android.widget.LinearLayout row = new android.widget.LinearLayout(act);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.glass_card_3d);
            row.setPadding(dp(18), dp(10), dp(10), dp(10));
            android.widget.LinearLayout.LayoutParams rlp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = dp(8);
            row.setLayoutParams(rlp);

            TextView label = new TextView(act);
            label.setText(act.getString(R.string.lang_title));
            label.setTextColor(0xFFF5F7FF);
            label.setTextSize(15);
            android.widget.LinearLayout.LayoutParams llp =
                    new android.widget.LinearLayout.LayoutParams(
                            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            label.setLayoutParams(llp);
            row.addView(label);

            final TextView value = new TextView(act);
            // Any value other than "en" is shown as Hindi, so an unset or unknown language also
            // reads as Hindi.
            String current = LanguageManager.getLang(act);
            value.setText("en".equals(current) ? "English" : "हिंदी");
            value.setTextColor(0xFFF5B83D);
            value.setTextSize(15);
            value.setTypeface(value.getTypeface(), android.graphics.Typeface.BOLD);
            row.addView(value);

            // The value TextView is passed along, but the dialog does not update it. After a
            // change, recreate() rebuilds the screen, and that is when it shows the new language.
            row.setOnClickListener(x -> showLanguageDialog(act, value));

            View about = root.findViewById(R.id.profile_about);
            // The same insert-after-About rule as the other rows, written as one expression. When
            // About is missing, inserting at getChildCount() appends to the end.
            int idx = about != null ? inner.indexOfChild(about) : -1;
            // Inserted last of the three rows, so this row ends up directly below About.
            inner.addView(row, idx >= 0 ? idx + 1 : inner.getChildCount());
        } catch (Exception ignored) {
        }
    }

    /**
     * Offers two choices and saves only when the selection differs from the current value.
     */
    private void showLanguageDialog(final Activity act, final TextView value) {
        if (act == null) return;
        try {
            String current = LanguageManager.getLang(act);
            final String[] names = {"हिंदी", "English"};
            // Pre-selects the current language, with the same rule as the row: only "en" maps to
            // English (index 1), and everything else to Hindi (index 0).
            int checked = "en".equals(current) ? 1 : 0;
            // The choice list has no item listener, so tapping an item only moves the check mark,
            // and the selection is read from the list view when OK is pressed.
            new android.app.AlertDialog.Builder(act)
                    .setTitle(act.getString(R.string.lang_title))
                    .setSingleChoiceItems(names, checked, null)
                    .setPositiveButton(act.getString(R.string.ok), (d, w) -> {
                        AlertDialog dlg = (AlertDialog) d;
                        // If nothing is checked, the position is -1, which the next line treats as
                        // Hindi.
                        int sel = dlg.getListView().getCheckedItemPosition();
                        // Only index 1 means English. Any other position, including -1, saves
                        // Hindi.
                        String chosen = sel == 1 ? "en" : "hi";
                        // Picking the language already in use does nothing, which avoids an
                        // unneeded recreate and toast.
                        if (!chosen.equals(LanguageManager.getLang(act))) {
                            LanguageManager.setLang(act, chosen);
                            Toast.makeText(act, act.getString(R.string.lang_changed), Toast.LENGTH_SHORT).show();
                            // Re-render the UI in the new language.
                            act.recreate();
                        }
                    })
                    .setNegativeButton(act.getString(R.string.cancel), null)
                    .show();
        } catch (Exception ignored) {
        }
    }

    /** Daily/Weekly Challenges — opens ChallengesActivity. */
    private View buildChallengeCard() {
        // Static card with a short description and a button. No challenge data is read here.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("🎯 डेली/वीकली चैलेंज"));
        card.addView(bodyLine("रोज़ और हर हफ़्ते नई चुनौतियाँ — पूरी करो, XP + coins जीतो 🎁"));
        Button btn = new Button(getActivity());
        btn.setText("🎯 चैलेंज देखें");
        btn.setTextColor(0xFFF5F7FF);
        btn.setBackgroundResource(R.drawable.glow_button_selector);
        btn.setAllCaps(false);
        GlassAnim.pressScale(btn);
        android.widget.LinearLayout.LayoutParams blp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(8);
        btn.setLayoutParams(blp);
        // getActivity() is read when the click happens, so the intent uses the current host
        // activity.
        btn.setOnClickListener(x -> startActivity(new Intent(getActivity(), ChallengesActivity.class)));
        card.addView(btn);
        return card;
    }

    /** Leaderboard — opens LeaderboardActivity. */
    private View buildLeaderboardCard() {
        // Shows the XP total only when it is positive, and otherwise shows a call to play,
        // followed by a full-width button to the leaderboard screen.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("🏆 लीडरबोर्ड"));
        // readXpDefensive tries the stored XP keys in turn and gives 0 when none holds a value.
        int xp = LeaderboardManager.readXpDefensive(getActivity());
        card.addView(bodyLine(xp > 0
                ? "तुम्हारे कुल XP: " + xp + " — टॉप 10 देखो 👇"
                : "क्विज़ खेलो, XP कमाओ, टॉप पर आओ! 🎯"));
        Button btn = new Button(getActivity());
        btn.setText("🏆 लीडरबोर्ड खोलो");
        btn.setTextColor(0xFFF5F7FF);
        btn.setAllCaps(false);
        // Setting the background is wrapped so that a resource failure leaves the default button
        // look instead of losing the card.
        try { btn.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        GlassAnim.pressScale(btn);
        btn.setOnClickListener(x -> startActivity(new Intent(getActivity(), LeaderboardActivity.class)));
        android.widget.LinearLayout.LayoutParams blp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(8);
        btn.setLayoutParams(blp);
        card.addView(btn);
        return card;
    }

    /** Referral program — referral count, reward state and coin balance. */
    private View buildReferralCard() {
        // Shows referral progress towards ten, the reward state and the coin balance, with a
        // button that takes a different route depending on the host activity.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("🎁 Refer & Earn"));
        // Defaults give the invite message and a zero balance whenever a read fails.
        int count = 0, coins = 0; boolean can = false;
        try {
            // The count is read first. If it throws, the inner block never runs, so reward state
            // and coins keep their defaults even if those reads would have worked.
            count = ReferralManager.getCachedCount(getActivity());
            // Reward state and coins are read only once the count is known.
            try {
                can = ReferralManager.isRewardAvailable(getActivity());
                coins = ReferralManager.getCoinBalance(getActivity());
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        // The reward state takes priority over the count. With can false, a count of 4 shows
        // progress as 4 / 10, and a count of 0 falls through to the plain invite message.
        card.addView(bodyLine(can
                ? "🎉 10 referrals पूरे! 2 FREE ई-बुक्स चुनो 👇"
                : count > 0
                ? "तुम्हारे referrals: " + count + " / 10 — 2 FREE ई-बुक्स पाओ! 📚"
                : "दोस्तों को invite करो, 10 पर 2 ई-बुक्स FREE! 📚🎁"));
        // The balance line is always added, and shows 0 when the coin read failed or was skipped.
        card.addView(bodyLine("🪙 Coin Balance: " + coins + "  •  5,000 coins = 1 ebook FREE!"));
        Button btn = new Button(getActivity());
        btn.setText("💰 रेफर और कमाएं खोलो");
        btn.setTextColor(0xFFF5F7FF);
        btn.setAllCaps(false);
        try { btn.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        GlassAnim.pressScale(btn);
        android.widget.LinearLayout.LayoutParams blp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(8);
        btn.setLayoutParams(blp);
        btn.setOnClickListener(x -> {
            // Open the Refer & Earn tab (tab 2) inside MainActivity; otherwise
            // fall back to ReferralActivity.
            try {
                android.app.Activity a = getActivity();
                // Inside MainActivity the referral tab is selected in place. Tab index 2 is fixed,
                // so changing the tab order there changes what this button opens.
                if (a instanceof MainActivity) {
                    ((MainActivity) a).selectTab(2);
                } else {
                    ReferralActivity.open(getActivity());
                }
            } catch (Exception e) {
                // Any exception while switching tabs falls back to opening the standalone referral
                // screen.
                ReferralActivity.open(getActivity());
            }
        });
        card.addView(btn);
        return card;
    }

    /** Parent Dashboard — opens ParentDashboardActivity. */
    private View buildParentDashboardCard() {
        // Static card that opens the parent dashboard. No dashboard data is read here.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("👨‍👩‍👦 Parent Dashboard"));
        card.addView(bodyLine("बच्चे की पढ़ाई की weekly report — PIN से सुरक्षित 🔒"));
        Button btn = new Button(getActivity());
        btn.setText("👨‍👩‍👦 Parent Dashboard खोलें");
        btn.setTextColor(0xFFF5F7FF);
        btn.setAllCaps(false);
        try { btn.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        GlassAnim.pressScale(btn);
        // A failed start, for example an unregistered activity, is swallowed, so the tap does
        // nothing.
        btn.setOnClickListener(x -> {
            try {
                startActivity(new Intent(getActivity(), ParentDashboardActivity.class));
            } catch (Exception ignored) {}
        });
        card.addView(btn);
        return card;
    }

    /**
     * Privacy & account card: Privacy Policy and Terms of Use open in the
     * browser; "Account Delete" asks for confirmation and then clears the
     * local user, game and board preferences.
     */
    private View buildPrivacyCard() {
        // Three full-width buttons: two open web pages through ACTION_VIEW, and one asks for
        // confirmation and then clears three preference files.
        android.widget.LinearLayout card = sectionCard();
        card.addView(heading("🔒 प्राइवेसी और अकाउंट"));
        card.addView(bodyLine("तुम्हारा डेटा सुरक्षित है। प्राइवेसी पॉलिसी पढ़ो या अकाउंट डिलीट करो।"));

        // Privacy Policy — opens in the browser.
        Button policyBtn = new Button(getActivity());
        policyBtn.setText("📄 प्राइवेसी पॉलिसी");
        policyBtn.setTextColor(0xFFF5F7FF);
        policyBtn.setAllCaps(false);
        try { policyBtn.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        GlassAnim.pressScale(policyBtn);
        android.widget.LinearLayout.LayoutParams plp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.topMargin = dp(8);
        policyBtn.setLayoutParams(plp);
        // The intent is implicit, so the system picks the app that opens the link. A device with
        // no such app throws, and the exception is swallowed.
        policyBtn.setOnClickListener(x -> {
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://studyapp.example/privacy-policy.html")));
            } catch (Exception ignored) {}
        });
        card.addView(policyBtn);

        // Terms of Use — opens in the browser.
        Button termsBtn = new Button(getActivity());
        termsBtn.setText("📜 उपयोग की शर्तें (Terms)");
        termsBtn.setTextColor(0xFFF5F7FF);
        termsBtn.setAllCaps(false);
        try { termsBtn.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        GlassAnim.pressScale(termsBtn);
        android.widget.LinearLayout.LayoutParams tlp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(8);
        termsBtn.setLayoutParams(tlp);
        termsBtn.setOnClickListener(x -> {
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://studyapp.example/terms-of-use.html")));
            } catch (Exception ignored) {}
        });
        card.addView(termsBtn);

        // Account Delete — clears the local user, game and board preferences.
        Button deleteBtn = new Button(getActivity());
        deleteBtn.setText("🗑️ अकाउंट डिलीट करो");
        deleteBtn.setTextColor(0xFFFF6B6B);
        deleteBtn.setAllCaps(false);
        try { deleteBtn.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        GlassAnim.pressScale(deleteBtn);
        android.widget.LinearLayout.LayoutParams dlp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(8);
        deleteBtn.setLayoutParams(dlp);
        // getActivity() is read on click and again inside the confirm handler. If the fragment is
        // detached by then, the null access throws and the catch swallows it, so nothing is
        // cleared.
        deleteBtn.setOnClickListener(x ->
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("अकाउंट डिलीट करें?")
                        .setMessage("क्या तुम सच में अपना अकाउंट डिलीट करना चाहते हो? ये वापस नहीं होगा।")
                        .setPositiveButton("हाँ, डिलीट करो", (dialog, which) -> {
                            try {
                                // Clears psc_auth (AuthManager's account), psc_game and psc_board.
                                // Other preference files, including PREFS and the other helpers',
                                // are not touched, and the screen stays open afterwards.
                                getActivity().getSharedPreferences("psc_auth", Activity.MODE_PRIVATE).edit().clear().apply();
                                getActivity().getSharedPreferences("psc_game", Activity.MODE_PRIVATE).edit().clear().apply();
                                getActivity().getSharedPreferences("psc_board", Activity.MODE_PRIVATE).edit().clear().apply();
                                android.widget.Toast.makeText(getActivity(),
                                        "अकाउंट डेटा साफ़ हो गया।",
                                        android.widget.Toast.LENGTH_LONG).show();
                            } catch (Exception ignored) {}
                        })
                        .setNegativeButton("रद्द करो", null)
                        .show());
        card.addView(deleteBtn);

        return card;
    }

    /**
     * Converts dp to whole pixels. For example, at density 2.75, dp(16) gives 44, because the cast
     * truncates 44.0.
     */
    private int dp(int v) {
        float d;
        // Density comes from the current activity's resources, so it follows the device's screen
        // density.
        try {
            d = getActivity().getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            // When detached, the raw value is returned unscaled, so views built then would use dp
            // numbers as pixels.
            return v;
        }
        // Truncation rounds down. For example, dp(3) at density 1.5 gives 4 px, not 4.5.
        return (int) (v * d);
    }
}
