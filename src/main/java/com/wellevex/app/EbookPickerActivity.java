/*
 * Lets the user pick ebooks from the referral catalog and claims them through ReferralManager,
 * with the number of picks and the claim call chosen by the "mode" intent extra. onCreate reads
 * the mode, sets pickCount, loads the catalog and builds one checkbox per ebook under subject
 * headings. Each checkbox listener keeps the shared selected set at or below pickCount and
 * refreshes the hint and confirm button. Confirm is enabled only when exactly pickCount ebooks are
 * checked. onConfirm then passes the picked ids to the ReferralManager method for the mode, and
 * the activity closes only when the callback reports success.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ebook picker for the referral flows:
 *   MODE_REWARD  = pick 2 ebooks for a referral reward
 *   MODE_WELCOME = pick 1 welcome ebook
 *   MODE_BONUS   = pick 1 bonus ebook
 *   MODE_REDEEM  = pick 1 ebook bought with 5000 coins
 *
 * Entry points:
 *   open(Context)          — default = reward
 *   open(Context, mode)    — explicit mode
 */
public class EbookPickerActivity extends Activity {

    public static final int MODE_REWARD = 0;
    public static final int MODE_WELCOME = 1;
    public static final int MODE_BONUS = 2;
    public static final int MODE_REDEEM = 3;

    /**
     * Holds the checked ebook ids in the order they were checked, so picks.get(0) in onConfirm is
     * the first one checked; checking the same id twice cannot add a duplicate.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private List<ReferralManager.ReferralEbook> ebooks = new ArrayList<>();
    private final List<CheckBox> boxes = new ArrayList<>();
    private LinearLayout listBox;
    private TextView hintTv;
    private Button confirmBtn;
    private int mode = MODE_REWARD;
    /**
     * Holds 2 only until onCreate replaces it based on the mode; every limit check and the hint
     * read this value.
     */
    private int pickCount = 2;

    public static void open(Context ctx) { open(ctx, MODE_REWARD); }

    /**
     * A context that is not an Activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK is
     * added; any launch exception is swallowed and the caller gets no error.
     */
    public static void open(Context ctx, int mode) {
        try {
            Intent i = new Intent(ctx, EbookPickerActivity.class);
            i.putExtra("mode", mode);
            if (!(ctx instanceof android.app.Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * The base context is passed through LanguageManager.wrap before the activity attaches to it,
     * so resources and strings are looked up through the wrapped context.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // under it; a failure leaves the default theme.
        try { ThemeHelper.apply(this); } catch (Exception ignored) {}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook_picker);
        // screen entrance animation
        findViewById(android.R.id.content).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        try { TapSparkle.install(this); } catch (Exception ignored) {}

        ImageButton back = findViewById(R.id.btn_back);
        if (back != null) back.setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) title.setText("📚 2 ई-बुक्स चुनें");
        listBox = findViewById(R.id.pick_list);
        hintTv = findViewById(R.id.pick_hint);
        confirmBtn = findViewById(R.id.btn_confirm);
        GlassAnim.pressScale(confirmBtn);

        // A missing extra falls back to MODE_REWARD, so open(Context) and an intent without "mode"
        // both give the two-pick reward flow.
        try { mode = getIntent().getIntExtra("mode", MODE_REWARD); } catch (Exception ignored) {}
        // only the reward mode picks two ebooks
        pickCount = mode == MODE_REWARD ? ReferralManager.REWARD_EBOOK_COUNT : 1;
        if (title != null) {
            switch (mode) {
                case MODE_WELCOME:
                    title.setText("🎉 1 Welcome ई-बुक चुनें"); break;
                case MODE_BONUS:
                    title.setText("🎁 1 Bonus ई-बुक चुनें"); break;
                case MODE_REDEEM:
                    title.setText("🪙 Coins से 1 ई-बुक चुनें"); break;
                default:
                    title.setText("📚 2 ई-बुक्स चुनें"); break;
            }
        }

        // Replaces the empty starting list; renderList must run after this or it would draw the
        // empty-catalog message.
        ebooks = ReferralManager.getReferralEbooks(this);

        renderList();

        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(v -> onConfirm());
        }
        // Called once here so the screen opens showing "0 / pickCount" with the confirm button
        // disabled and dimmed.
        updateHint();
    }

    /**
     * Clears both the views and the boxes list first so a repeat call never stacks duplicates. An
     * empty catalog shows a message and returns before the stagger animation runs.
     */
    private void renderList() {
        listBox.removeAllViews();
        boxes.clear();
        if (ebooks.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("📚 ई-बुक्स जल्द आ रही हैं!\n" +
                    "Referral catalog update ho raha hai — thodi der me wapas aao 🙏");
            empty.setTextSize(14f);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(32), 0, 0);
            try { empty.setTextColor(ThemeHelper.isDarkMode(this) ? 0xFFB0B0B8 : 0xFF6B7280); }
            catch (Exception ignored) {}
            listBox.addView(empty);
            return;
        }
        // Tracks the last heading drawn, so a heading appears only where the subject changes in
        // catalog order: subjects A, A, B, A give headings A, B, A. An ebook with an empty subject
        // gets no heading and does not reset this value, so A, "", A gives a single heading.
        String curSubject = "";
        for (ReferralManager.ReferralEbook eb : ebooks) {
            // Subject separator when the subject changes
            if (!eb.subject.isEmpty() && !eb.subject.equals(curSubject)) {
                curSubject = eb.subject;
                TextView sub = new TextView(this);
                sub.setText("📖 " + curSubject);
                sub.setTextSize(14f);
                sub.setTypeface(sub.getTypeface(), android.graphics.Typeface.BOLD);
                try { sub.setTextColor(ThemeHelper.isDarkMode(this) ? 0xFFD4AF37 : 0xFF1A56DB); }
                catch (Exception ignored) {}
                sub.setPadding(0, dp(14), 0, dp(6));
                listBox.addView(sub);
            }
            CheckBox cb = new CheckBox(this);
            String label = eb.title;
            // A title "X" with 120 pages shows as "X  (120 pages)"; a page count of zero or less
            // is left off.
            if (eb.pages > 0) label += "  (" + eb.pages + " pages)";
            cb.setText(label);
            cb.setTextSize(13f);
            try { cb.setTextColor(ThemeHelper.isDarkMode(this) ? 0xFFE8E8E8 : 0xFF14224A); }
            catch (Exception ignored) {}
            try { cb.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception ignored) {}
            cb.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dp(8));
            cb.setLayoutParams(lp);

            final String id = eb.id;
            cb.setOnCheckedChangeListener((btn, checked) -> {
                if (checked) {
                    // With pickCount 2 and two ids already selected, checking a third box unchecks
                    // it again. That setChecked(false) fires this listener once more with checked
                    // false, and the remove is a no-op because the id was never added.
                    if (selected.size() >= pickCount) {
                        // already at the limit — revert and warn
                        cb.setChecked(false);
                        Toast.makeText(this, pickCount == 1
                                        ? "सिर्फ 1 चुन सकते हो 🙂"
                                        : "सिर्फ 2 चुन सकते हो 🙂",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selected.add(id);
                } else {
                    selected.remove(id);
                }
                updateHint();
            });
            boxes.add(cb);
            listBox.addView(cb);
        }
        GlassAnim.staggerEntrance(listBox);
    }

    /**
     * Both the hint and the button come from selected.size(), e.g. "1 / 2" with the button
     * disabled at alpha 0.5, then enabled at full alpha once the count reaches exactly 2.
     */
    private void updateHint() {
        if (hintTv != null) {
            String msg = selected.size() + " / " + pickCount + " चुनी हुई";
            if (mode == MODE_REDEEM) msg += "  (🪙 5000 coins)";
            hintTv.setText(msg);
        }
        if (confirmBtn != null) {
            boolean ready = selected.size() == pickCount;
            confirmBtn.setEnabled(ready);
            confirmBtn.setAlpha(ready ? 1f : 0.5f);
        }
    }

    /**
     * Repeats the count check in case the click arrives while the count is off, and warns instead
     * of claiming.
     */
    private void onConfirm() {
        if (selected.size() != pickCount) {
            Toast.makeText(this, pickCount == 1
                            ? "1 ebook चुनो पहले 🙂"
                            : "2 ebooks चुनो पहले 🙂",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Copies the set into a list so the picks can be read by index in check order.
        final List<String> picks = new ArrayList<>(selected);
        Toast.makeText(this, "Unlock ho raha hai...", Toast.LENGTH_SHORT).show();
        // The result message is shown in every case, but the screen closes only on success, so
        // after a failure the user keeps the selection and can try again.
        ReferralManager.Callback cb = (ok, message) -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            if (ok) finish();
        };
        switch (mode) {
            case MODE_WELCOME:
                ReferralManager.claimWelcomeEbook(this, picks.get(0), cb);
                break;
            case MODE_BONUS:
                ReferralManager.claimBonusEbook(this, picks.get(0), cb);
                break;
            case MODE_REDEEM: {
                // look up the picked ebook's title in the catalog (falls back to the id)
                String pickedId = picks.get(0), pickedTitle = pickedId;
                for (ReferralManager.ReferralEbook eb : ebooks) {
                    if (eb.id.equals(pickedId)) { pickedTitle = eb.title; break; }
                }
                ReferralManager.redeemEbookWithCoins(this, pickedId, pickedTitle, cb);
                break;
            }
            default:
                // The reward flow passes the first two picks in the order they were checked.
                ReferralManager.claimReward(this, picks.get(0), picks.get(1), cb);
                break;
        }
    }

    /**
     * Converts dp to pixels by the screen density, rounded: 12 at density 2.75 gives 33. If the
     * density cannot be read, the raw value is returned.
     */
    private int dp(int v) {
        try { return Math.round(v * getResources().getDisplayMetrics().density); }
        catch (Exception e) { return v; }
    }
}
