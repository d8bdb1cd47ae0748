package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.StubServer;

/** Report a problem and customer service, sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    private JSONArray docs(String collection) {
        try {
            JSONArray a = FirestoreRest.listDocuments(ctx, collection, null, 50);
            return a == null ? new JSONArray() : a;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Config(qualifiers = "w360dp-h740dp")   // a screen taller than the form
    @Test public void problemReportSentAndEmptyFieldsRefused() throws Exception {
        Activity a = Robolectric.buildActivity(ReportProblemActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        List<EditText> fields = Eng.find(root, EditText.class, "");
        Eng.tap(root, Button.class, "भेजें");
        assertEquals("⚠️ कृपया शीर्षक और विवरण दोनों लिखें", ShadowToast.getTextOfLatestToast());
        fields.get(0).setText("क्विज़ बंद हो जाता है");
        Eng.tap(root, Button.class, "भेजें");
        assertTrue(fields.get(1).hasFocus());

        String url = System.getProperty("wellevex.server");
        System.setProperty("wellevex.server", "http://127.0.0.1:1");
        fields.get(1).setText("दूसरे सवाल पर ऐप रुक जाता है");
        Button send = Eng.find(root, Button.class, "भेजें").get(0);
        assertTrue(fields.get(1).getHeight() > 0 && send.getHeight() > 0);   // below the spacer, not squeezed out
        send.performClick();
        Eng.waitFor(() -> "❌ bhejne me dikkat, phir try karein".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(send.isEnabled());
        assertFalse(a.isFinishing());

        System.setProperty("wellevex.server", url);
        send.performClick();
        Eng.waitFor(a::isFinishing);
        JSONObject doc = docs("crash_reports").getJSONObject(0);
        assertEquals("user-report", FirestoreRest.stringField(doc, "type"));
        assertEquals("क्विज़ बंद हो जाता है\nदूसरे सवाल पर ऐप रुक जाता है", FirestoreRest.stringField(doc, "message"));
    }

    @Test public void customerServiceMessageSentEmptyFieldsAndRateLimitRefused() throws Exception {
        Activity a = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        EditText name = a.findViewById(R.id.cs_name), contact = a.findViewById(R.id.cs_contact),
                msg = a.findViewById(R.id.cs_message);
        Button send = a.findViewById(R.id.cs_send);
        TextView status = a.findViewById(R.id.cs_status);

        send.performClick();
        assertFalse(status.getText().toString().isEmpty());
        assertTrue(name.hasFocus());
        name.setText("सीमा");
        send.performClick();
        assertTrue(contact.hasFocus());
        assertEquals(0, docs("support_messages").length());

        contact.setText("98xxxxxx10");
        msg.setText("PDF डाउनलोड नहीं हो रहा");
        send.performClick();
        Eng.waitFor(() -> docs("support_messages").length() == 1 && send.isEnabled());
        JSONObject doc = docs("support_messages").getJSONObject(0);
        assertEquals("सीमा", FirestoreRest.stringField(doc, "name"));
        assertEquals("98xxxxxx10", FirestoreRest.stringField(doc, "contact"));
        assertEquals("PDF डाउनलोड नहीं हो रहा", FirestoreRest.stringField(doc, "message"));
        assertEquals("new", FirestoreRest.stringField(doc, "status"));
        assertEquals("", name.getText().toString());

        // three sends an hour, the refused empty fields not counted: the fourth is refused before it reaches the server
        for (int n = 2; n <= 4; n++) {
            name.setText("सीमा"); contact.setText("98xxxxxx10"); msg.setText("फिर से " + n);
            send.performClick();
            int sent = Math.min(n, 3);
            Eng.waitFor(() -> docs("support_messages").length() == sent && send.isEnabled());
        }
        assertTrue(status.getText().toString().contains("60"));
        Eng.settle();
        assertEquals(3, docs("support_messages").length());
    }
}
