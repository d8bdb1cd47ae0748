/*
 * Builds a scrollable refer-and-earn screen entirely in code by stacking eight cards into one
 * vertical LinearLayout held in mRoot, then fills them from values cached by ReferralManager.
 * onCreateView builds every card in a fixed order, calls refresh once and starts the entrance
 * animations; onResume calls refresh again. refresh asks ReferralManager for the code, status and
 * coins, and both its callbacks and its own final step go to render. render rewrites the stat
 * texts, progress bar, free-ebook rows and coin history from the cache. Views that change later
 * are kept in fields, and the progress text is found again by its position among mRoot's children,
 * so the build order matters.
 */
package com.wellevex.app;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * EarningFragment — REFER & EARN screen.
 *
 * Layout (animated stagger entrance):
 *   1. Hero card       — coin balance + ₹ value + one-line hook
 *   2. Stats row       — referrals | coins earned | unlocked PDFs
 *   3. How it works    — 4-step visual with emojis
 *   4. Coin system     — ₹1=200 coins, 5% commission, 5000=1 ebook
 *   5. Referral card   — link + copy + share
 *   6. Progress        — 10 referrals → 2 free ebooks CTA
 *   7. Free ebooks     — welcome / bonus / coin redeem rows
 *   8. Coin history    — coin transactions
 */
public class EarningFragment extends Fragment {

    /**
     * Assigned by the build methods and read by render and its helpers, which check each one for
     * null before touching it.
     */
    private LinearLayout mRoot, mFreeBox, mTxnBox;
    private TextView mBalanceTv, mCountTv, mEarnedTv, mUnlockedTv;
    private android.widget.ProgressBar mProgressBar;
    private int mCardColorIdx = 0;
    private static final int[] PASTEL_CARDS = {
            R.drawable.card_pastel_blue, R.drawable.card_pastel_purple,
            R.drawable.card_pastel_green, R.drawable.card_pastel_orange,
            R.drawable.card_pastel_pink, R.drawable.card_pastel_teal
    };

    /**
     * Builds a new view tree on every call and overwrites the fields, so render always targets the
     * views currently on screen. The background and animation steps sit in try blocks, so a
     * missing resource leaves the screen plain instead of stopping creation.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        ScrollView scroll = new ScrollView(getActivity());
        scroll.setFillViewport(true);

        // Glass background
        try { scroll.setBackgroundResource(R.drawable.glass_bg_navy); } catch (Exception ignored) {}

        mRoot = new LinearLayout(getActivity());
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mRoot.setPadding(dp(12), dp(12), dp(12), dp(24));
        scroll.addView(mRoot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This order fixes mRoot's child indices: hero 0, stats 1, how-it-works 2, coin system 3,
        // referral 4, progress 5, free ebooks 6, history 7. updateProgressText reads index 5, so
        // adding or moving a card ahead of buildProgress stops the progress text from updating.
        buildHero();
        buildStats();
        buildHowItWorks();
        buildCoinSystem();
        buildReferralCard();
        buildProgress();
        buildFreeEbooks();
        buildHistory();

        // Runs only after every builder has assigned its fields, so the first render can fill all
        // views.
        refresh();

        // Animations
        try { scroll.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.screen_in)); }
        catch (Exception ignored) {}
        // Called after all cards are added, so every child of mRoot is present when the stagger
        // starts.
        try { GlassAnim.staggerEntrance(mRoot); } catch (Exception ignored) {}
        return scroll;
    }

    /**
     * Fetches again on each return to the screen, so referrals, coins or rewards that changed
     * elsewhere appear without rebuilding the views.
     */
    @Override
    public void onResume() { super.onResume(); refresh(); }

    // ── Data refresh ─────────────────────────────────────────────────

    private void refresh() {
        // Bails out while the fragment is detached, because every ReferralManager call below needs
        // a Context.
        if (getActivity() == null) return;
        try {
            // Three independent requests, each calling render when it completes, so the screen can
            // redraw up to three times after the immediate render below. The ok and msg arguments
            // are ignored; render simply shows whatever the cache holds at that moment.
            ReferralManager.ensureCode(getActivity(), (ok, msg) -> render());
            ReferralManager.refreshStatus(getActivity(), (ok, msg) -> render());
            ReferralManager.refreshCoins(getActivity(), (ok, msg) -> render());
        } catch (Exception ignored) {}
        // Shows the cached values at once, before any of the three callbacks arrives.
        render();
    }

    private void render() {
        if (getActivity() == null) return;
        // All four numbers come from ReferralManager getters; nothing here triggers a fetch.
        int balance  = ReferralManager.getCoinBalance(getActivity());
        int earned   = ReferralManager.getCoinsEarnedTotal(getActivity());
        int count    = ReferralManager.getCachedCount(getActivity());
        int unlocked = ReferralManager.getUnlockedEbookIds(getActivity()).size();

        if (mBalanceTv  != null) mBalanceTv.setText("🪙 " + fmt(balance) + " coins");
        if (mEarnedTv   != null) mEarnedTv.setText("⭐ " + fmt(earned));
        if (mCountTv    != null) mCountTv.setText("👥 " + count);
        if (mUnlockedTv != null) mUnlockedTv.setText("📚 " + unlocked);
        // The bar's max is 10 (set in buildProgress), so clamping makes 14 referrals show a full
        // bar rather than overflow.
        if (mProgressBar != null) mProgressBar.setProgress(Math.min(count, ReferralManager.REFERRAL_TARGET));

        // renderTxns also refreshes the progress text, so both lists and the "x / 10" line update
        // together.
        renderTxns();
        renderFreeEbooks();
    }

    /**
     * Shortens large counts for the stat cells: 150000 becomes "1.5L", 2500 becomes "2.5K" and 999
     * stays "999". Values from 1000 up get one decimal place.
     */
    private static String fmt(int v) {
        if (v >= 100000) return String.format("%.1fL", v / 100000.0);
        if (v >= 1000)   return String.format("%.1fK", v / 1000.0);
        return String.valueOf(v);
    }

    // ── 1. Hero Card ─────────────────────────────────────────────────

    private void buildHero() {
        // Hero card: title, large coin balance and a rupee-value line, centred on a navy glass
        // background with a gradient fallback.
        LinearLayout h = new LinearLayout(getActivity());
        h.setOrientation(LinearLayout.VERTICAL);
        h.setGravity(android.view.Gravity.CENTER);
        try { h.setBackgroundResource(R.drawable.glass_card_navy); }
        catch (Exception e) { try { h.setBackgroundResource(R.drawable.promo_gradient); } catch (Exception ignored) {} }
        int p = dp(20); h.setPadding(p, p, p, p);
        h.setLayoutParams(cardLp());

        TextView t = new TextView(getActivity());
        t.setText("💰 रेफर और कमाएं");
        t.setTextSize(20f); t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setTextColor(0xFFF5F7FF);
        t.setGravity(android.view.Gravity.CENTER);
        h.addView(t);

        // Kept as a field so render can replace this placeholder text with the live balance.
        mBalanceTv = new TextView(getActivity());
        mBalanceTv.setText("🪙 0 coins");
        mBalanceTv.setTextSize(30f);
        mBalanceTv.setTypeface(mBalanceTv.getTypeface(), Typeface.BOLD);
        mBalanceTv.setTextColor(0xFFF5F7FF);
        mBalanceTv.setGravity(android.view.Gravity.CENTER);
        mBalanceTv.setPadding(0, dp(6), 0, 0);
        h.addView(mBalanceTv);

        // Coin value in ₹
        TextView valueTv = new TextView(getActivity());
        // The rupee value is computed once from the balance cached when the view is built; render
        // never rewrites this line, so it keeps that first value until the view is recreated.
        valueTv.setText("≈ ₹" + String.format("%.0f", ReferralManager.coinsToRupees(
                ReferralManager.getCoinBalance(getActivity()))) + " value • दोस्तों को invite करो, coins कमाओ!");
        valueTv.setTextSize(12f);
        valueTv.setTextColor(0xFFAAB3D6);
        valueTv.setGravity(android.view.Gravity.CENTER);
        valueTv.setPadding(0, dp(4), 0, 0);
        h.addView(valueTv);

        mRoot.addView(h);
    }

    // ── 2. Stats Row ─────────────────────────────────────────────────

    private void buildStats() {
        // A horizontal row of three equal stat cells; their number views are saved in fields for
        // render.
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(cardLp());

        // Left to right: referral count, total coins earned, unlocked ebook count, matching the
        // three lines in render that set them.
        mCountTv     = statCell(row, "Referrals");
        mEarnedTv    = statCell(row, "Coins कमाए");
        mUnlockedTv  = statCell(row, "Free PDFs");

        mRoot.addView(row);
    }

    /**
     * Width 0 with weight 1 splits the row into three equal parts. Only the number TextView is
     * returned; the label under it never changes.
     */
    private TextView statCell(LinearLayout parent, String label) {
        LinearLayout cell = new LinearLayout(getActivity());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(android.view.Gravity.CENTER);
        // Falls back to a second drawable when the first cannot be set, and to no background if
        // both fail.
        try { cell.setBackgroundResource(R.drawable.number_tile); }
        catch (Exception e) { try { cell.setBackgroundResource(R.drawable.card_dark); } catch (Exception ex) {} }
        int p = dp(10); cell.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(4), 0, dp(4), 0);
        cell.setLayoutParams(lp);

        TextView v = new TextView(getActivity());
        v.setText("0"); v.setTextSize(18f);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setGravity(android.view.Gravity.CENTER);
        try { v.setTextColor(cAccent()); } catch (Exception ignored) {}
        cell.addView(v);

        TextView l = new TextView(getActivity());
        l.setText(label); l.setTextSize(11f); l.setGravity(android.view.Gravity.CENTER);
        try { l.setTextColor(cSub()); } catch (Exception ignored) {}
        cell.addView(l);

        parent.addView(cell);
        return v;
    }

    // ── 3. How It Works ──────────────────────────────────────────────

    private void buildHowItWorks() {
        LinearLayout card = card();
        card.addView(heading("❓ कैसे काम करता है?"));

        // The steps contain bold tags, but the loop strips them and shows plain text, so adding
        // markup here has no visual effect.
        String[] steps = {
                "1️⃣ अपना referral link दोस्तों को भेजो — WhatsApp, Telegram, Instagram कहीं भी 📤",
                "2️⃣ दोस्त तुम्हारे link से app install करे → <b>तुम्हें + दोस्त को, दोनों को 1 FREE PDF</b> 🎁",
                "3️⃣ दोस्त कोई भी ebook खरीदे → तुम्हें <b>5% commission coins में</b> (₹59 की ebook = 590 coins!) 🪙",
                "4️⃣ <b>10 referrals पूरे</b> → अपनी पसंद की <b>2 ई-बुक्स बिल्कुल FREE</b> चुनो 📚",
        };
        for (String s : steps) {
            TextView tv = new TextView(getActivity());
            tv.setText(s.replace("<b>", "").replace("</b>", ""));
            tv.setTextSize(13f); tv.setPadding(0, dp(6), 0, dp(6));
            try { tv.setTextColor(cText()); } catch (Exception ignored) {}
            card.addView(tv);
            View div = new View(getActivity());
            // -1 is MATCH_PARENT; the divider is one raw pixel tall, not one dp.
            div.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
            try { div.setBackgroundColor(cDiv()); } catch (Exception ignored) {}
            card.addView(div);
        }
        mRoot.addView(card);
    }

    // ── 4. Coin System ───────────────────────────────────────────────

    private void buildCoinSystem() {
        LinearLayout card = card();
        card.addView(heading("🪙 कॉइन सिस्टम"));

        // Big rate display
        TextView rate = new TextView(getActivity());
        // The rate, the table and the note are literal strings, not computed from ReferralManager,
        // so a rate change has to be edited here by hand.
        rate.setText("₹1 = 200 coins");
        rate.setTextSize(18f); rate.setTypeface(rate.getTypeface(), Typeface.BOLD);
        rate.setGravity(android.view.Gravity.CENTER);
        try { rate.setTextColor(cAccent()); } catch (Exception ignored) {}
        rate.setPadding(0, dp(4), 0, dp(8));
        card.addView(rate);

        // What you can do table
        String[][] uses = {
                {"₹29 की ebook", "290 coins", "5% commission"},
                {"₹59 की ebook", "590 coins", "5% commission"},
                {"₹99 की ebook", "990 coins", "5% commission"},
                {"5,000 coins", "1 ebook FREE", "redeem"},
        };
        for (String[] row : uses) {
            LinearLayout r = new LinearLayout(getActivity());
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setPadding(0, dp(5), 0, dp(5));

            // Weights 1.4 : 1 : 1 give the first column about 1.4 / 3.4, roughly 41% of the row
            // width.
            TextView col1 = cell(row[0], 1.4f, cText());
            TextView col2 = cell(row[1], 1f, cAccent());
            TextView col3 = cell(row[2], 1f, cSub());

            r.addView(col1); r.addView(col2); r.addView(col3);
            card.addView(r);
        }

        TextView note = new TextView(getActivity());
        note.setText("💡 Coins से सीधे PDF खरीदो — 5,000 coins = 1 ebook! जितना share करोगे, उतना कमाओगे।");
        note.setTextSize(12f); note.setPadding(0, dp(8), 0, 0);
        try { note.setTextColor(cSub()); } catch (Exception ignored) {}
        card.addView(note);

        mRoot.addView(card);
    }

    /**
     * Width 0 lets the weight alone decide each column's share of the row.
     */
    private TextView cell(String text, float weight, int color) {
        TextView tv = new TextView(getActivity());
        tv.setText(text); tv.setTextSize(12f); tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        try { tv.setTextColor(color); } catch (Exception ignored) {}
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return tv;
    }

    // ── 5. Referral Card ─────────────────────────────────────────────

    private void buildReferralCard() {
        LinearLayout card = card();
        card.addView(heading("🔗 तुम्हारा Referral Link"));

        // Starts empty and is filled by the ensureCode callback at the end of this method or by a
        // tap on copy.
        TextView linkTv = new TextView(getActivity());
        linkTv.setTextSize(12f); linkTv.setGravity(android.view.Gravity.CENTER);
        try { linkTv.setTextColor(cSub()); } catch (Exception ignored) {}
        linkTv.setPadding(dp(4), 0, dp(4), dp(10));
        card.addView(linkTv);

        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER);

        Button copy = new Button(getActivity());
        copy.setText("📋 कॉपी करें"); copy.setAllCaps(false);
        try { copy.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        try { copy.setTextColor(0xFFF5F7FF); } catch (Exception ignored) {}
        GlassAnim.pressScale(copy);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cl.setMarginEnd(dp(8)); copy.setLayoutParams(cl);
        // After copyLink it re-reads the cached code; an empty code clears the text, otherwise the
        // link is rebuilt from the code.
        copy.setOnClickListener(v -> {
            ReferralManager.copyLink(getActivity());
            String code = ReferralManager.getCachedCode(getActivity());
            linkTv.setText(code.isEmpty() ? "" : "https://studyapp.example/app?ref=" + code);
        });
        row.addView(copy);

        Button share = new Button(getActivity());
        share.setText("📤 शेयर करें"); share.setAllCaps(false);
        try { share.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        try { share.setTextColor(0xFFF5F7FF); } catch (Exception ignored) {}
        GlassAnim.pressScale(share);
        share.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Sharing is delegated entirely to ReferralManager.shareReferral.
        share.setOnClickListener(v -> ReferralManager.shareReferral(getActivity()));
        row.addView(share);

        card.addView(row);

        TextView hint = new TextView(getActivity());
        hint.setText("शेयर दबाओ — WhatsApp, Telegram, Instagram सब दिखेंगे!");
        hint.setTextSize(11f); hint.setGravity(android.view.Gravity.CENTER);
        hint.setPadding(0, dp(8), 0, 0);
        try { hint.setTextColor(cSub()); } catch (Exception ignored) {}
        card.addView(hint);

        mRoot.addView(card);

        try {
            // A separate ensureCode call is needed because linkTv is a local, not a field, so
            // render cannot reach it. The callback checks for a detached fragment, then switches
            // to the UI thread before touching the view; an empty cached code shows the loading
            // text.
            ReferralManager.ensureCode(getActivity(), (ok, msg) -> {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    String code = ReferralManager.getCachedCode(getActivity());
                    linkTv.setText(code.isEmpty() ? "लोड हो रहा है..." : "https://studyapp.example/app?ref=" + code);
                });
            });
        } catch (Exception ignored) {}
    }

    // ── 6. Progress ──────────────────────────────────────────────────

    private void buildProgress() {
        LinearLayout card = card();
        card.addView(heading("🎯 10 Referrals = 2 FREE ई-बुक्स"));

        // Progress text (updated in renderTxns)
        TextView prog = new TextView(getActivity());
        prog.setTextSize(14f); prog.setTypeface(prog.getTypeface(), Typeface.BOLD);
        prog.setGravity(android.view.Gravity.CENTER);
        try { prog.setTextColor(cText()); } catch (Exception ignored) {}
        card.addView(prog);

        // The horizontal style attribute gives a determinate bar; with max 10, each referral fills
        // one tenth.
        mProgressBar = new android.widget.ProgressBar(getActivity(), null,
                android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(ReferralManager.REFERRAL_TARGET);
        // Uses the theme-aware getDrawable; if the drawable is missing, the default progress look
        // stays.
        try { mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_glass, getActivity().getTheme())); }
        catch (Exception ignored) {}
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(-1, dp(12));
        pb.topMargin = dp(10); mProgressBar.setLayoutParams(pb);
        card.addView(mProgressBar);

        Button pick = new Button(getActivity());
        pick.setText("📚 अपनी 2 ई-बुक्स चुनें"); pick.setAllCaps(false);
        try { pick.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        try { pick.setTextColor(0xFFF5F7FF); } catch (Exception ignored) {}
        GlassAnim.pressScale(pick);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.topMargin = dp(10); pick.setLayoutParams(pl);
        // Opens the picker only when ReferralManager reports the reward as available; otherwise it
        // shows a short toast and does nothing else.
        pick.setOnClickListener(v -> {
            if (ReferralManager.isRewardAvailable(getActivity()))
                EbookPickerActivity.open(getActivity());
            else Toast.makeText(getActivity(), "10 referrals पूरे होने पर unlock होगा 🎯", Toast.LENGTH_SHORT).show();
        });
        card.addView(pick);
        card.addView(new View(getActivity())); // spacing

        // Store prog ref
        card.setTag(prog); // renderTxns will update text
        mRoot.addView(card);
    }

    // ── 7. Free Ebooks ───────────────────────────────────────────────

    private void buildFreeEbooks() {
        LinearLayout card = card();
        card.addView(heading("🎁 FREE ई-बुक्स"));
        // Kept as a field so renderFreeEbooks can empty and refill just this box on every render.
        mFreeBox = new LinearLayout(getActivity());
        mFreeBox.setOrientation(LinearLayout.VERTICAL);
        card.addView(mFreeBox);
        mRoot.addView(card);
        // First fill from the cache while the view is built; later fills come from render.
        renderFreeEbooks();
    }

    private void renderFreeEbooks() {
        // Clears the box before adding rows, so repeated renders never duplicate them. Up to three
        // rows can show at once, each checked on its own, and any records whether the fallback
        // text is needed.
        if (mFreeBox == null || getActivity() == null) return;
        mFreeBox.removeAllViews();
        boolean any = false;

        // Welcome gift
        if (ReferralManager.isWelcomeAvailable(getActivity())) {
            any = true;
            mFreeBox.addView(freeRow("🎉 Welcome Gift: 1 ई-बुक FREE!",
                    "दोस्त के referral से जुड़े — अपनी पसंद की 1 ebook चुनो 📚", "चुनें",
                    v -> EbookPickerActivity.open(getActivity(), 1)));
        }

        // Bonus (per successful referral)
        int bonus = ReferralManager.getBonusCount(getActivity());
        // Zero or a negative count shows no bonus row; a count of 3 shows "3" in the title.
        if (bonus > 0) {
            any = true;
            mFreeBox.addView(freeRow("🎁 Bonus: " + bonus + " ई-बुक FREE!",
                    "हर successful referral par 1 bonus ebook 🎯", "चुनें",
                    v -> EbookPickerActivity.open(getActivity(), 2)));
        }

        // Coin redeem (5000 coins = 1 ebook)
        int coins = ReferralManager.getCoinBalance(getActivity());
        // Below 5000 coins no redeem row appears, so 4999 shows nothing and 12000 shows a balance
        // of "12.0K". The three rows open EbookPickerActivity with 1, 2 and 3 respectively.
        if (coins >= ReferralManager.COINS_PER_EBOOK) {
            any = true;
            mFreeBox.addView(freeRow("🪙 Coins Redeem: 1 ई-बुक FREE!",
                    "5,000 coins = 1 ebook — balance: " + fmt(coins) + " coins", "Redeem",
                    v -> EbookPickerActivity.open(getActivity(), 3)));
        }

        // Shown only when none of the three rows qualified, so the box is never left empty.
        if (!any) {
            TextView e = new TextView(getActivity());
            e.setText("दोस्तों को refer करो — हर referral par 1 bonus ebook, 10 par 2 ebooks, aur har purchase par 5% coins! 🚀");
            e.setTextSize(12f);
            try { e.setTextColor(cSub()); } catch (Exception ignored) {}
            mFreeBox.addView(e);
        }
    }

    /**
     * One reward row: a bold title, a description and a full-width button that runs the given
     * listener.
     */
    private LinearLayout freeRow(String title, String desc, String btn,
                                 View.OnClickListener click) {
        LinearLayout r = new LinearLayout(getActivity());
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(0, dp(8), 0, dp(8));

        TextView t = new TextView(getActivity());
        t.setText(title); t.setTextSize(14f);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        try { t.setTextColor(cText()); } catch (Exception ignored) {}
        r.addView(t);

        TextView d = new TextView(getActivity());
        d.setText(desc); d.setTextSize(12f);
        try { d.setTextColor(cSub()); } catch (Exception ignored) {}
        r.addView(d);

        Button b = new Button(getActivity());
        b.setText(btn); b.setAllCaps(false);
        try { b.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        try { b.setTextColor(0xFFF5F7FF); } catch (Exception ignored) {}
        GlassAnim.pressScale(b);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(6); b.setLayoutParams(bp);
        b.setOnClickListener(click);
        r.addView(b);
        return r;
    }

    // ── 8. Coin History ──────────────────────────────────────────────

    private void buildHistory() {
        LinearLayout card = card();
        card.addView(heading("🧾 कॉइन हिस्ट्री"));
        mTxnBox = new LinearLayout(getActivity());
        mTxnBox.setOrientation(LinearLayout.VERTICAL);
        card.addView(mTxnBox);
        mRoot.addView(card);
    }

    private void renderTxns() {
        // Returns early if the history card has not been built yet or the fragment is detached.
        if (mTxnBox == null || getActivity() == null) return;
        mTxnBox.removeAllViews();

        List<ReferralManager.CoinTxn> txns = ReferralManager.getCoinHistory(getActivity());
        // Runs before the empty check, so the progress text still updates when there are no
        // transactions.
        updateProgressText();

        // With no transactions, one placeholder line is shown and the loop is skipped.
        if (txns.isEmpty()) {
            TextView e = new TextView(getActivity());
            e.setText("अभी कोई transaction नहीं — पहला referral करो! 🚀");
            e.setTextSize(12f);
            try { e.setTextColor(cSub()); } catch (Exception ignored) {}
            mTxnBox.addView(e);
            return;
        }

        for (ReferralManager.CoinTxn t : txns) {
            LinearLayout r = new LinearLayout(getActivity());
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setPadding(0, dp(5), 0, dp(5));

            TextView label = new TextView(getActivity());
            label.setText(t.label); label.setTextSize(12f);
            try { label.setTextColor(cText()); } catch (Exception ignored) {}
            label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f));
            r.addView(label);

            TextView amt = new TextView(getActivity());
            // Non-negative amounts get an explicit "+", so 0 shows "+0"; negative ones already
            // carry their minus sign. The colour below is chosen by the same sign test.
            amt.setText((t.coins >= 0 ? "+" : "") + t.coins);
            amt.setTextSize(13f);
            amt.setTypeface(amt.getTypeface(), Typeface.BOLD);
            amt.setGravity(android.view.Gravity.END);
            try {
                amt.setTextColor(t.coins >= 0 ? 0xFF34D399 : 0xFFF4536A);
            } catch (Exception ignored) {}
            // Weights 1.6 : 0.7 give the label about 70% of the row and the amount, aligned to the
            // end, the rest.
            amt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
            r.addView(amt);

            mTxnBox.addView(r);
        }
    }

    /**
     * Finds the progress card by position rather than a field, so it relies on buildProgress
     * adding the sixth child of mRoot. Any exception is swallowed, which leaves the old text in
     * place.
     */
    private void updateProgressText() {
        try {
            // Progress card is child index 5 of mRoot; its tag holds the progress text view
            if (mRoot.getChildCount() > 5) {
                View prog = ((LinearLayout) mRoot.getChildAt(5)).getTag() instanceof TextView
                        ? (TextView) ((LinearLayout) mRoot.getChildAt(5)).getTag() : null;
                if (prog != null) {
                    int count = ReferralManager.getCachedCount(getActivity());
                    // With 7 referrals rem is 3 and the text reads "7 / 10" plus a "3 more" note;
                    // with 12, rem clamps to 0 and the completion text is shown.
                    int rem = Math.max(0, ReferralManager.REFERRAL_TARGET - count);
                    ((TextView) prog).setText(count + " / 10" +
                            (rem > 0 ? " — " + rem + " और चाहिए 🎯" : " — 🎉 पूरा!"));
                }
            }
        } catch (Exception ignored) {}
    }

    // ── Theme helpers ────────────────────────────────────────────────

    private boolean dark() {
        // Returns true when ThemeHelper throws, so any failure is treated as dark mode.
        try { return ThemeHelper.isDarkMode(getActivity()); } catch (Exception e) { return true; }
    }

    // Glass-aware colors (light text over dark glass)
    private int cText()   { return 0xFFF5F7FF; }
    /**
     * Fixed ARGB values shared by every card, so changing one method recolours all text of that
     * role.
     */
    private int cSub()    { return 0xFFAAB3D6; }
    private int cAccent() { return 0xFF4E7BFF; }  // blue accent
    private int cDiv()    { return 0x33FFFFFF; }  // light divider

    /**
     * Base card: vertical, padded 16dp, with a fallback background, and the same bottom margin as
     * the hero card and the stats row.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(getActivity());
        c.setOrientation(LinearLayout.VERTICAL);
        try { c.setBackgroundResource(R.drawable.glass_card_3d); }
        catch (Exception e) { try { c.setBackgroundResource(R.drawable.card_dark); } catch (Exception ignored) {} }
        int p = dp(16); c.setPadding(p, p, p, p);
        c.setLayoutParams(cardLp());
        return c;
    }

    /**
     * Returns a new object on each call, so changing one card's params never affects another card.
     */
    private LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(12));
        return lp;
    }

    /**
     * Section title placed at the top of each card, bold with 8dp below it.
     */
    private TextView heading(String t) {
        TextView h = new TextView(getActivity());
        h.setText(t); h.setTextSize(15f);
        h.setTypeface(h.getTypeface(), Typeface.BOLD);
        // Headings over glass cards → light text
        try { h.setTextColor(cText()); } catch (Exception ignored) {}
        h.setPadding(0, 0, 0, dp(8));
        return h;
    }

    /**
     * Converts dp to pixels by density, rounded: at density 2.75, dp(12) is 33. If the activity is
     * missing or the lookup throws, it returns d unscaled.
     */
    private int dp(int d) {
        try { return Math.round(d * getActivity().getResources().getDisplayMetrics().density); }
        catch (Exception e) { return d; }
    }
}
