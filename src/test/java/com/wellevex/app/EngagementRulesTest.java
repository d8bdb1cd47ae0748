/*
 * Tests of the rules behind referral codes, coins, the parent PIN, the rate limiter and study
 * plans, calling the managers' static methods with the application context. State lives in shared
 * preferences between calls within a test, so each test checks its steps in the order it makes
 * them. Only the coin test starts a StubServer, for the commission and redeem calls that go over
 * the network.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/** The rules the engagement jobs rest on: referral codes, coins, the parent PIN, the rate limit, plan dates. */
@RunWith(RobolectricTestRunner.class)
public class EngagementRulesTest {

    /**
     * The application context; every manager under test reads and writes its preferences through
     * it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StubServer server;

    /**
     * Only the coin test sets server, so only that test stops one.
     */
    @After public void tearDown() { if (server != null) Stub.stop(server); }

    /**
     * normalizeCode drops spaces, upper-cases, accepts the PSC prefix with or without a hyphen or
     * adds it, needs exactly six code characters and refuses 0 and I; anything invalid, null
     * included, becomes "".
     */
    @Test public void referralCodesAreNormalised() {
        assertEquals("PSC-ABCDEF", ReferralManager.normalizeCode(" psc-abc def "));
        assertEquals("PSC-ABCDEF", ReferralManager.normalizeCode("abcdef"));
        assertEquals("PSC-23XYZ9", ReferralManager.normalizeCode("PSC23xyz9"));
        assertEquals("", ReferralManager.normalizeCode("PSC-ABCDE"));     // too short
        assertEquals("", ReferralManager.normalizeCode("PSC-ABCDE0"));    // 0 and O are left out
        assertEquals("", ReferralManager.normalizeCode("PSC-ABCDEI"));    // so are I and L
        assertEquals("", ReferralManager.normalizeCode(null));
        // The device's own code is already normalized and the same on every call.
        String own = ReferralManager.deviceStableCode(ctx);
        assertEquals(own, ReferralManager.normalizeCode(own));
        assertEquals(own, ReferralManager.deviceStableCode(ctx));
        // A pending code is stored normalized; an invalid one is stored as "".
        ReferralManager.setPendingCode(ctx, "not a code");
        assertEquals("", ReferralManager.getPendingCode(ctx));
        ReferralManager.setPendingCode(ctx, "psc-mnpqrs");
        assertEquals("PSC-MNPQRS", ReferralManager.getPendingCode(ctx));
    }

    /**
     * Checks the coin rates, commission on purchases, and a redeem that the balance cannot cover.
     */
    @Test public void coinValuesCommissionAndRedeem() throws Exception {
        // 200 coins per rupee, so ₹59 is 11800 coins; COINS_PER_EBOOK is worth ₹25, that is 5000
        // coins.
        assertEquals(200, ReferralManager.rupeesToCoins(1));
        assertEquals(11800, ReferralManager.rupeesToCoins(59));
        assertEquals(25.0, ReferralManager.coinsToRupees(ReferralManager.COINS_PER_EBOOK), 0);

        server = Stub.start();
        String me = ReferralManager.getUserId(ctx);
        List<String> msgs = new ArrayList<>();
        ReferralManager.Callback cb = (ok, m) -> msgs.add(ok + " " + m);
        // 5% of 11800 coins is 590; for ₹99, 5% of 19800 is 990; a ₹0 purchase earns no commission
        // and reports failure.
        ReferralManager.creditPurchaseCommission(ctx, me, "राहुल", 59, cb);        // 5% of ₹59 = 590 coins
        ReferralManager.creditPurchaseCommission(ctx, "someone-else", "अमन", 99, cb);
        ReferralManager.creditPurchaseCommission(ctx, me, "मुफ़्त", 0, cb);
        // The callbacks come from background work in no fixed order, hence the wait and
        // containsAll.
        Eng.waitFor(() -> msgs.size() == 3);
        assertTrue(msgs.containsAll(Arrays.asList("true +590 coins mile! 🪙", "true +990 coins mile! 🪙",
                "false commission nahi ban paya")));
        // Only commission credited to this user's id counts in the local balance, total and
        // history; the other user's 990 is in their "referrals" document.
        assertEquals(590, ReferralManager.getCoinBalance(ctx));
        assertEquals(590, ReferralManager.getCoinsEarnedTotal(ctx));
        assertEquals(590, ReferralManager.getCoinHistory(ctx).get(0).coins);
        assertEquals(990, FirestoreRest.intField(FirestoreRest.getDocument(ctx, "referrals", "someone-else"), "coinBalance"));

        // Redeeming needs 5000 coins and 590 is short, so it fails and the e-book stays locked.
        ReferralManager.redeemEbookWithCoins(ctx, "ref-gk-capsule", "GK", cb);   // 590 < 5000
        Eng.waitFor(() -> msgs.size() == 4);
        assertTrue(msgs.get(3), msgs.get(3).startsWith("false Coins kam hain"));
        assertFalse(ReferralManager.isEbookUnlocked(ctx, "ref-gk-capsule"));
    }

    /**
     * A PIN is exactly four digits; none counts as set until a valid one is saved, and "0420" does
     * not match "420", so leading zeros are kept.
     */
    @Test public void parentPinMustBeFourDigitsAndMatch() {
        assertFalse(ParentPinManager.isValidPinFormat("123"));
        assertFalse(ParentPinManager.isValidPinFormat("12345"));
        assertFalse(ParentPinManager.isValidPinFormat("12a4"));
        assertFalse(ParentPinManager.isValidPinFormat(null));
        assertFalse(ParentPinManager.verifyPin(ctx, "1234"));   // none set
        assertFalse(ParentPinManager.setPin(ctx, "12 4"));
        assertFalse(ParentPinManager.isPinSet(ctx));
        assertTrue(ParentPinManager.setPin(ctx, "0420"));
        assertTrue(ParentPinManager.verifyPin(ctx, "0420"));
        assertFalse(ParentPinManager.verifyPin(ctx, "0421"));
        assertFalse(ParentPinManager.verifyPin(ctx, "420"));
    }

    /**
     * Each action key gets its own window of 3 calls per hour; the fourth is refused until the
     * window ends.
     */
    @Test public void rateLimitAllowsSoManyPerWindowThenOpensANewWindow() {
        long hour = 3600_000L;
        for (int i = 0; i < 3; i++) assertTrue(RateLimiter.tryAcquire(ctx, "support_send", 3, hour));
        assertFalse(RateLimiter.tryAcquire(ctx, "support_send", 3, hour));
        assertTrue(RateLimiter.tryAcquire(ctx, "other_action", 3, hour));   // each action on its own
        // Right after the window opens, minutesUntilReset reports 60.
        assertEquals(60, RateLimiter.minutesUntilReset(ctx, "support_send", hour));
        // the window began an hour and a second ago
        ctx.getSharedPreferences("psc_rate_limit", Context.MODE_PRIVATE).edit()
                .putLong("support_send_start", System.currentTimeMillis() - hour - 1000).apply();
        // With the stored start moved to an hour and a second back, it reports 1, and tryAcquire
        // succeeds again, starting a new window.
        assertEquals(1, RateLimiter.minutesUntilReset(ctx, "support_send", hour));
        assertTrue(RateLimiter.tryAcquire(ctx, "support_send", 3, hour));
        assertTrue(RateLimiter.tryAcquire(ctx, "support_send", 3, hour));
    }

    /**
     * A plan has one day from today's midnight up to the day before the exam, with subjects taken
     * in turn.
     */
    @Test public void planDaysRunFromTodayUntilTheExam() {
        long today = StudyPlanManager.midnight(System.currentTimeMillis());
        long day = 86400000L;
        List<String> subs = Arrays.asList("इतिहास", "हिंदी");
        StudyPlanManager.Plan p = StudyPlanManager.generatePlan(today + 3 * day, subs);
        // Exam three days away: days today, today+1 and today+2, subjects alternating.
        assertEquals(3, p.days.size());
        assertEquals(today, p.days.get(0).date);
        assertEquals(today + 2 * day, p.days.get(2).date);
        assertEquals(Arrays.asList("इतिहास", "हिंदी", "इतिहास"),
                Arrays.asList(p.days.get(0).subject, p.days.get(1).subject, p.days.get(2).subject));
        // An exam today, or an empty subject list, gives no days.
        assertEquals(0, StudyPlanManager.generatePlan(today, subs).days.size());
        assertEquals(0, StudyPlanManager.generatePlan(today + 3 * day, new ArrayList<>()).days.size());

        // the exam date's time of day does not matter; no subjects → the defaults
        StudyPlanManager.setPlan(ctx, today + 2 * day + 15 * 3600_000L, null);
        // The exam at 15:00 two days on still gives two days, as progress reads 0 and 2; null
        // subjects become DEFAULT_SUBJECTS, the first of them for today.
        assertTrue(StudyPlanManager.hasPlan(ctx));
        assertEquals(StudyPlanManager.DEFAULT_SUBJECTS, StudyPlanManager.loadPlan(ctx).subjects);
        assertEquals(StudyPlanManager.DEFAULT_SUBJECTS.get(0), StudyPlanManager.getTodayPlan(ctx).subject);
        assertEquals(Arrays.asList(0, 2), Arrays.asList(StudyPlanManager.getPlanProgress(ctx)[0], StudyPlanManager.getPlanProgress(ctx)[1]));

        // a date that has passed makes no plan and leaves the plan there is
        assertFalse(StudyPlanManager.setPlan(ctx, today - day, subs));
        // setPlan with a past date returns false and keeps the stored plan.
        assertTrue(StudyPlanManager.hasPlan(ctx));
        assertEquals(StudyPlanManager.DEFAULT_SUBJECTS, StudyPlanManager.loadPlan(ctx).subjects);

        // a plan whose exam has passed is no plan
        ctx.getSharedPreferences("psc_plan", Context.MODE_PRIVATE).edit().putString("plan_json",
                "{\"exam_date\":" + (today - day) + ",\"days\":[{\"date\":" + (today - day) + "}]}").apply();
        // A stored plan whose exam_date is past counts as no plan, and there is no plan for today.
        assertFalse(StudyPlanManager.hasPlan(ctx));
        assertEquals(null, StudyPlanManager.getTodayPlan(ctx));
    }
}
