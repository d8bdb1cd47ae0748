/*
 * Exercises FirestoreRest's document calls against a StubServer that setUp starts and tearDown
 * stops for each test. Field maps are built with the fvS and fvI value wrappers and written
 * through createDocument or patchDocument. Reads come back through getDocument and listDocuments
 * and are unpacked with stringField, intField and boolField. The first test also shows that
 * writing to `referrals` leaves an id token in shared preferences, so sign-in happens as part of
 * the first call.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** FirestoreRest against the stand-in server: `referrals` needs a signed-in user there. */
@RunWith(RobolectricTestRunner.class)
public class FirestoreRestTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    /**
     * Wraps the code as a string value and the count as an integer value, the same shapes that
     * stringField and intField read back.
     */
    private void create(String id, String code, long count) throws Exception {
        JSONObject f = new JSONObject();
        f.put("code", FirestoreRest.fvS(code));
        f.put("referralCount", FirestoreRest.fvI(count));
        FirestoreRest.createDocument(ctx, "referrals", id, f);
    }

    @Test public void signsUpThenCreatesGetsAndLists() throws Exception {
        create("u1", "RA1", 3);
        create("u2", "RA2", 10);
        create("u3", "RA3", 7);
        // The token is read straight from the preferences the client keeps. The empty default
        // would fail startsWith, and the token itself is the assertion message.
        String token = ctx.getSharedPreferences("psc_fs_common", Context.MODE_PRIVATE).getString("fs_id_token", "");
        assertTrue(token, token.startsWith("stub-token-"));

        JSONObject doc = FirestoreRest.getDocument(ctx, "referrals", "u1");
        assertEquals("RA1", FirestoreRest.stringField(doc, "code"));
        assertEquals(3, FirestoreRest.intField(doc, "referralCount"));
        // An id that was never written yields null, not an exception.
        assertNull(FirestoreRest.getDocument(ctx, "referrals", "nobody"));

        // Counts 3, 10 and 7 sorted descending give 10, 7, 3. The limit of 2 keeps u2 (RA2) then
        // u3 (RA3) and drops u1.
        JSONArray top = FirestoreRest.listDocuments(ctx, "referrals", "referralCount desc", 2);
        assertEquals(2, top.length());
        assertEquals("RA2", FirestoreRest.stringField(top.getJSONObject(0), "code"));
        assertEquals("RA3", FirestoreRest.stringField(top.getJSONObject(1), "code"));
    }

    @Test public void patchesWithMaskAndCommitsIncrementAndArrayUnion() throws Exception {
        create("u1", "RA1", 3);
        JSONObject p = new JSONObject();
        p.put("referredBy", FirestoreRest.fvS("u2"));
        p.put("code", FirestoreRest.fvS("CHANGED"));
        // The last argument is the update mask. Only referredBy is written, so code stays RA1 even
        // though the body carries "CHANGED".
        FirestoreRest.patchDocument(ctx, "referrals", "u1", p, "referredBy");
        // Increments the stored 3 by 2, giving the 5 asserted below.
        FirestoreRest.commitIncrement(ctx, "referrals", "u1", "referralCount", 2);
        FirestoreRest.commitArrayUnion(ctx, "referrals", "u1", "unlockedEbooks",
                new JSONArray().put(FirestoreRest.fvS("b1")).put(FirestoreRest.fvS("b2")));
        // Overlaps the first union on b2. Existing values keep their order and only b3 is
        // appended, giving b1, b2, b3 with no duplicate.
        FirestoreRest.commitArrayUnion(ctx, "referrals", "u1", "unlockedEbooks",
                new JSONArray().put(FirestoreRest.fvS("b2")).put(FirestoreRest.fvS("b3")));

        JSONObject doc = FirestoreRest.getDocument(ctx, "referrals", "u1");
        assertEquals("u2", FirestoreRest.stringField(doc, "referredBy"));
        assertEquals("RA1", FirestoreRest.stringField(doc, "code"));
        assertEquals(5, FirestoreRest.intField(doc, "referralCount"));
        assertEquals("[{\"stringValue\":\"b1\"},{\"stringValue\":\"b2\"},{\"stringValue\":\"b3\"}]", doc.getJSONObject("fields")
                .getJSONObject("unlockedEbooks").getJSONObject("arrayValue").getJSONArray("values").toString());
        // rewardClaimed is never written, so boolField must read a missing field as false.
        assertFalse(FirestoreRest.boolField(doc, "rewardClaimed"));
    }
}
