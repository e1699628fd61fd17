/*
 * Opens FaqActivity with a user set directly on UserManager and waits for its expandable list to
 * get an adapter. It compares the groups and answers with the "general" array of
 * configs/faq_default.json, read through AppUtils. It then clicks the footer icon and checks that
 * the started intent targets the feedback form with the user's id and token.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.node.Account;
import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {
    @Test
    public void listsBundledQuestionsExpandsAnAnswerAndOpensFeedback() throws Exception {
        VpnTestHost host = new VpnTestHost();
        // VpnManager is created on the host app before the activity opens. The user set straight
        // on UserManager.userInfo supplies the id 42 and the token that the footer must pass on.
        VpnManager.getInstance(host.app);
        UserManager.userInfo = new Account();
        UserManager.userInfo.userId = 42;
        UserManager.userInfo.token = "token42";
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, new Intent(host.app, FaqActivity.class)).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faq_listview);
        // The adapter arrives asynchronously, so pump waits up to 5000 ms for it.
        host.pump(() -> list.getExpandableListAdapter() != null, 5000);

        JSONArray bundled = new JSONObject(AppUtils.readAssetFile(host.app, "configs/faq_default.json")).getJSONArray("general");
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(bundled.length(), adapter.getGroupCount());
        // Group 1's title must equal the second entry's "Q", and its child's answer text must
        // equal that entry's "A".
        assertEquals(bundled.getJSONObject(1).getString("Q"), adapter.getGroup(1));
        list.expandGroup(1);
        assertTrue(list.isGroupExpanded(1));
        // With a null convertView, getChildView builds a fresh row for group 1, child 0.
        TextView answer = adapter.getChildView(1, 0, true, null, list).findViewById(R.id.faq_answer_textview);
        assertEquals(bundled.getJSONObject(1).getString("A"), answer.getText().toString());

        // No mail app here: the footer opens the in-app form with the user's id and token.
        host.advance(100);
        faq.findViewById(R.id.iv_app_icon).performClick();
        Intent started = shadowOf(faq).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(42, started.getIntExtra("user_id", 0));
        assertEquals("token42", started.getStringExtra("token"));
        // The default of true means the check passes only if the FAQ puts false for email_required
        // explicitly.
        assertFalse(started.getBooleanExtra("email_required", true));
    }
}
