/*
 * Drives the feedback form against a local VpnBackend that records the requests posted to it. The
 * test opens the activity with a user id, a token and the email_required flag. It checks that
 * submit is refused first without a message and then without an email, and finally inspects the
 * single JSON body the backend received. The backend is started once for the whole class, so its
 * recorded requests persist across the tests in it.
 */
package co.mellevel.lib.fb;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.VpnBackend;
import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.res.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ACFeedbackActivityTest {
    private static VpnBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new VpnBackend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void refusesFeedbackWithoutMessageOrRequiredEmailAndSendsACompleteOne() throws Exception {
        VpnTestHost host = new VpnTestHost();
        // ApiServers gets the host app before the form is built, so it is ready by the time the
        // third submit sends.
        ApiServers.init(host.app);
        Intent intent = new Intent(host.app, ACFeedbackActivity.class)
                .putExtra("user_id", 1234).putExtra("token", "t1").putExtra("email_required", true);
        ACFeedbackActivity form = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        RadioGroup questions = form.findViewById(R.id.ac_fb_questions);
        // The form offers four question choices. Clicking the first selects the category that the
        // sent body later reports as "connect".
        assertEquals(4, questions.getChildCount());
        questions.getChildAt(0).performClick();

        // The order matters here: the first submit has a category but no message, and the second
        // has a message but no email. Each refusal is read from the latest toast, so each
        // assertion must follow its click directly.
        form.findViewById(R.id.ac_fb_submit).performClick();
        assertEquals(form.getString(R.string.ac_fb_message_required), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.ac_fb_message)).setText("It doesn't connect");
        form.findViewById(R.id.ac_fb_submit).performClick();
        assertEquals(form.getString(R.string.ac_fb_email_required), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.ac_fb_email)).setText("me@example.com");
        form.findViewById(R.id.ac_fb_submit).performClick();
        // Sending is asynchronous, so pump runs the host for up to 10000 ms until the form is
        // finishing, before the toast and the backend's record are read.
        host.pump(form::isFinishing, 10000);
        assertEquals(form.getString(R.string.ac_fb_sent), ShadowToast.getTextOfLatestToast());
        List<JSONObject> sent = backend.received("/v2/feedback/");
        assertEquals(1, sent.size());
        JSONObject feedback = sent.get(0);
        assertEquals(1234, feedback.getInt("user_id"));
        assertEquals("t1", feedback.getString("token"));
        assertEquals("connect", feedback.getString("category"));
        assertEquals("It doesn't connect", feedback.getString("content"));
        assertEquals("me@example.com", feedback.getString("email"));
        // The info field is expected to carry the user id passed in the intent, 1234.
        assertTrue(feedback.getString("info").contains("1234"));
    }
}
