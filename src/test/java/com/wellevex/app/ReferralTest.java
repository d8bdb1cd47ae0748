/*
 * Tests refer-and-earn end to end. ReferralActivity and EbookPickerActivity run in Robolectric,
 * while ReferralManager and FirestoreRest work against a StubServer started before each test. The
 * tests seed and read documents in the "referrals" and "referral_codes" collections directly
 * through FirestoreRest, and they check the screens, the clipboard, share intents and toasts.
 * Results arrive asynchronously, so every step waits with Eng.waitFor and Eng.settle before
 * asserting.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.StubServer;

/** Refer & earn through ReferralActivity (EarningFragment) and EbookPickerActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String uid;

    @Before public void setUp() throws Exception {
        // A new server is started before each test, and tearDown stops it. The user id read here
        // is the document id of this device's entry in "referrals".
        server = Stub.start();
        uid = ReferralManager.getUserId(ctx);
    }

    @After public void tearDown() { Stub.stop(server); }

    /**
     * Opens a new ReferralActivity and returns its content view once the referral link containing
     * "ref=PSC-" is on screen, that is, once the code has loaded.
     */
    private View openScreen() {
        Activity a = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        Eng.waitFor(() -> Eng.text(root).contains("ref=PSC-"));
        Eng.settle();
        return root;
    }

    /**
     * Builds a Firestore fields object from alternating name and value arguments. Strings,
     * booleans and Integers are wrapped with fvS, fvB and fvI, and any other value, such as an
     * fvArr array, is stored as given. An odd number of arguments fails on the missing value.
     */
    private static JSONObject fields(Object... kv) throws Exception {
        JSONObject f = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            f.put((String) kv[i], v instanceof String ? FirestoreRest.fvS((String) v) : v instanceof Boolean
                    ? FirestoreRest.fvB((Boolean) v) : v instanceof Integer ? FirestoreRest.fvI((Integer) v) : v);
        }
        return f;
    }

    /**
     * Reads the string ids out of the "unlockedEbooks" array value of a fetched document, in
     * stored order. The document must contain that field.
     */
    private static List<String> ids(JSONObject doc) {
        List<String> out = new ArrayList<>();
        JSONArray v = doc.optJSONObject("fields").optJSONObject("unlockedEbooks").optJSONObject("arrayValue").optJSONArray("values");
        for (int i = 0; i < v.length(); i++) out.add(v.optJSONObject(i).optString("stringValue"));
        return out;
    }

    @Test public void ownCodeLinkCopyShareAndStatusFromServerCachedOffline() throws Exception {
        Activity a = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        Eng.waitFor(() -> Eng.text(root).contains("ref=PSC-"));
        Eng.settle();
        Eng.tap(root, Button.class, "कॉपी");
        Eng.settle();
        String code = ReferralManager.getCachedCode(ctx);
        // The cached code is already in normalized form, so normalizeCode returns it unchanged.
        assertEquals(code, ReferralManager.normalizeCode(code));
        String link = ReferralManager.LINK_BASE + code;
        assertTrue(Eng.text(root).contains(link));
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
        // the code is registered on the server for this user
        JSONObject codeDoc = FirestoreRest.getDocument(ctx, "referral_codes", code);
        assertEquals(uid, FirestoreRest.stringField(codeDoc, "userId"));
        assertEquals(code, FirestoreRest.stringField(FirestoreRest.getDocument(ctx, "referrals", uid), "code"));

        Eng.tap(root, Button.class, "शेयर करें");
        Eng.settle();
        // Sharing starts a chooser, and the intent wrapped in its EXTRA_INTENT carries the link in
        // its text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // friends joined and bought on other devices
        FirestoreRest.commitIncrement(ctx, "referrals", uid, "referralCount", 4);
        FirestoreRest.commitIncrement(ctx, "referrals", uid, "coinBalance", 12000);
        View again = openScreen();
        String shown = Eng.text(again);
        assertTrue(shown, shown.contains("👥 4") && shown.contains("🪙 12.0K coins") && shown.contains("4 / 10"));

        // Port 1 on localhost accepts no connections, so this third screen can only show the
        // counts and link kept from the previous load.
        System.setProperty("wellevex.server", "http://127.0.0.1:1");
        View offline = openScreen();
        shown = Eng.text(offline);
        assertTrue(shown, shown.contains("👥 4") && shown.contains("🪙 12.0K coins") && shown.contains(link));
    }

    @Test public void codeAppliedAsOnboardingDoesCreditsItsOwner() throws Exception {
        // The owner is seeded at 9 referrals, so one applied code brings them to 10. The
        // assertions below expect that count to set rewardAvailable and grant one bonus e-book.
        FirestoreRest.createDocument(ctx, "referrals", "owner", fields("code", "PSC-ABCDEF",
                "referralCount", 9, "rewardAvailable", false, "rewardClaimed", false));
        FirestoreRest.createDocument(ctx, "referral_codes", "PSC-ABCDEF", fields("userId", "owner"));
        List<Object[]> results = new ArrayList<>();
        ReferralManager.Callback cb = (ok, msg) -> results.add(new Object[]{ok, msg});

        // The input has spaces, lower case and a misplaced hyphen, yet it credits PSC-ABCDEF, so
        // the code is normalized before it is looked up.
        ReferralManager.applyReferralCode(ctx, " psc abc-def ", cb);
        Eng.waitFor(() -> results.size() == 1);
        assertEquals(true, results.get(0)[0]);

        JSONObject owner = FirestoreRest.getDocument(ctx, "referrals", "owner");
        assertEquals(10, FirestoreRest.intField(owner, "referralCount"));
        assertTrue(FirestoreRest.boolField(owner, "rewardAvailable"));
        assertEquals(1, FirestoreRest.intField(owner, "bonusEbooks"));
        JSONObject mine = FirestoreRest.getDocument(ctx, "referrals", uid);
        // Applying a code also records the owner as this user's referredBy and makes a welcome
        // e-book available.
        assertEquals("owner", FirestoreRest.stringField(mine, "referredBy"));
        assertTrue(ReferralManager.isWelcomeAvailable(ctx));

        ReferralManager.applyReferralCode(ctx, "PSC-ABCDEF", cb);   // only once
        ReferralManager.applyReferralCode(ctx, "PSC-ABC", cb);      // not a code
        // Both later callbacks report false, and the owner's count stays at 10.
        Eng.waitFor(() -> results.size() == 3);
        assertEquals(false, results.get(1)[0]);
        assertEquals(false, results.get(2)[0]);
        assertEquals(10, FirestoreRest.intField(FirestoreRest.getDocument(ctx, "referrals", "owner"), "referralCount"));
    }

    /** Opens the picker the tapped button started, ticks the books and confirms. */
    private void pick(Activity from, String title, String... books) {
        // The button tapped on the referral screen must have started EbookPickerActivity. Its
        // intent is replayed to build the picker, so the picker's title and limit follow the mode
        // that button chose.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(EbookPickerActivity.class.getName(), i.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(EbookPickerActivity.class, i).setup().get();
        View root = p.findViewById(android.R.id.content);
        assertEquals(title, ((TextView) p.findViewById(R.id.toolbar_title)).getText().toString());
        Button confirm = p.findViewById(R.id.btn_confirm);
        for (String b : books) Eng.tap(root, CheckBox.class, b);
        // After the wanted books are ticked, the first unticked checkbox whose label contains "
        // pages" is clicked. The picker keeps it unticked and toasts the limit, which equals the
        // number of books requested.
        CheckBox more = Eng.find(root, CheckBox.class, " pages").stream().filter(c -> !c.isChecked()).findFirst().get();
        more.performClick();   // one more than the mode allows
        assertFalse(more.isChecked());
        assertEquals("सिर्फ " + books.length + " चुन सकते हो 🙂", ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Waits until the picker finishes after the confirm click before the next step taps the
        // referral screen again.
        Eng.waitFor(p::isFinishing);
    }

    private void tapRow(View root, String rowTitle) {
        // A row is found through its title TextView. The row's third child is the control that
        // opens the picker.
        ViewGroup row = (ViewGroup) Eng.find(root, TextView.class, rowTitle).get(0).getParent();
        row.getChildAt(2).performClick();
    }

    @Test public void rewardWelcomeBonusAndCoinEbooksClaimedThroughPickerKeepEarlierUnlocks() throws Exception {
        // Seeds one user with every kind of reward at once: a claimable reward for 10 referrals, a
        // welcome e-book, one bonus e-book, 5000 coins, and one earlier unlock, "old-book".
        JSONObject f = fields("code", "PSC-MYCODE", "referralCount", 10, "rewardAvailable", true,
                "rewardClaimed", false, "welcomeEbookAvailable", true, "bonusEbooks", 1, "coinBalance", 5000,
                "unlockedEbooks", FirestoreRest.fvArr("old-book"));
        FirestoreRest.createDocument(ctx, "referrals", uid, f);
        FirestoreRest.createDocument(ctx, "referral_codes", "PSC-MYCODE", fields("userId", uid));
        Activity a = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        Eng.waitFor(() -> Eng.text(root).contains("Coins Redeem") && Eng.text(root).contains("Welcome Gift"));
        Eng.settle();

        // The four picks cover the welcome gift, the bonus, the coins and the reward's two books.
        // Each opens the picker with its own title and limit.
        tapRow(root, "Welcome Gift");
        pick(a, "🎉 1 Welcome ई-बुक चुनें", "गणित शॉर्ट ट्रिक्स");
        tapRow(root, "Bonus: 1");
        pick(a, "🎁 1 Bonus ई-बुक चुनें", "रीज़निंग अभ्यास सेट");
        tapRow(root, "Coins Redeem");
        pick(a, "🪙 Coins से 1 ई-बुक चुनें", "English Grammar");
        Eng.tap(root, Button.class, "अपनी 2 ई-बुक्स चुनें");
        pick(a, "📚 2 ई-बुक्स चुनें", "सामान्य ज्ञान कैप्सूल", "राजव्यवस्था");

        // The five new books plus old-book must all be unlocked both on the server and in the
        // local list, so each claim adds to the unlocked array and none replaces it.
        HashSet<String> all = new HashSet<>(Arrays.asList("old-book", "ref-maths-tricks", "ref-reasoning-practice",
                "ref-english-grammar", "ref-gk-capsule", "ref-polity-notes"));
        JSONObject doc = FirestoreRest.getDocument(ctx, "referrals", uid);
        assertEquals(all, new HashSet<>(ids(doc)));
        assertEquals(all, new HashSet<>(ReferralManager.getUnlockedEbookIds(ctx)));
        // One coin redemption takes the balance from 5000 to 0, and the newest coin-history entry
        // is the negative of COINS_PER_EBOOK.
        assertEquals(0, FirestoreRest.intField(doc, "coinBalance"));
        assertEquals(0, FirestoreRest.intField(doc, "bonusEbooks"));
        assertTrue(FirestoreRest.boolField(doc, "rewardClaimed"));
        assertFalse(FirestoreRest.boolField(doc, "welcomeEbookAvailable"));
        assertEquals(-ReferralManager.COINS_PER_EBOOK, ReferralManager.getCoinHistory(ctx).get(0).coins);
    }

    @Test public void coinRedeemOnAFreshInstallKeepsTheServersUnlocks() throws Exception {
        // The server already lists old-book, but refreshCoins fetches only the coins, so nothing
        // is known locally about unlocks when redeeming. The server must still end with both ids,
        // meaning the redemption does not overwrite the server's list with the local one.
        FirestoreRest.createDocument(ctx, "referrals", uid,
                fields("coinBalance", 5000, "unlockedEbooks", FirestoreRest.fvArr("old-book")));
        boolean[] done = {false};
        ReferralManager.refreshCoins(ctx, (ok, msg) -> done[0] = true);   // the coins only, no unlocked list
        Eng.waitFor(() -> done[0]);
        done[0] = false;
        ReferralManager.redeemEbookWithCoins(ctx, "ref-english-grammar", "English Grammar", (ok, msg) -> done[0] = ok);
        Eng.waitFor(() -> done[0]);
        assertEquals(new HashSet<>(Arrays.asList("old-book", "ref-english-grammar")),
                new HashSet<>(ids(FirestoreRest.getDocument(ctx, "referrals", uid))));
    }
}
