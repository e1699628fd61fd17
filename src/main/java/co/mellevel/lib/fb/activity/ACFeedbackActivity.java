/*
 * Shows a feedback form with one radio button per entry of the "questions" array in the feedback
 * configuration, and posts the chosen category, message, e-mail and device details to the feedback
 * API on a background thread. Each radio button's check state is mirrored into its ViewModel, and
 * onClick reads those back to pick the category. The sending flag is set on the UI thread and
 * cleared there again when the reply arrives, which blocks a second post while one is in flight. A
 * reply with code 0 closes the activity.
 */
package co.mellevel.lib.fb.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.feedback.other.QuestionBean;
import co.mellevel.lib.feedback.other.ViewModel;
import co.mellevel.lib.fb.util.FeedbackUtils;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.res.R;

/**
 * The in-app feedback form: a question category, a message and an e-mail address (required when
 * the "email_required" extra is set), sent to the backend with the "user_id" and "token" extras.
 */
public class ACFeedbackActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * View type given to every question ViewModel; the list holds only this one kind.
     */
    private static final int TYPE_QUESTION = 1;

    /**
     * One entry per configured question, in configuration order, each holding the checked flag of
     * its radio button.
     */
    private final List<ViewModel<QuestionBean>> questions = new ArrayList<>();
    private EditText messageEdit;
    private EditText emailEdit;
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_activity_feedback);
        messageEdit = findViewById(R.id.ac_fb_message);
        emailEdit = findViewById(R.id.ac_fb_email);
        findViewById(R.id.ac_fb_submit).setOnClickListener(this);

        RadioGroup questionGroup = findViewById(R.id.ac_fb_questions);
        JSONObject config = FeedbackUtils.getConfig(this);
        JSONArray list = config == null ? null : config.optJSONArray("questions");
        // A missing configuration or questions array leaves the group empty, and the form then
        // sends no category.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            final QuestionBean bean = new QuestionBean();
            bean.setCategory(json.optString("category"));
            bean.setDesc(json.optString("desc"));
            bean.setTips(json.optString("tips"));
            final ViewModel<QuestionBean> item = new ViewModel<>(TYPE_QUESTION, bean);
            questions.add(item);

            RadioButton button = new RadioButton(this);
            button.setText(bean.getDesc());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Kept in step with the RadioGroup, which unchecks the previous button, so at
                    // most one item is checked when onClick scans the list.
                    item.setChecked(isChecked);
                    if (isChecked) {
                        messageEdit.setHint(bean.getTips());
                    }
                }
            });
            questionGroup.addView(button);
        }
    }

    @Override
    public void onClick(View v) {
        String message = messageEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(this, R.string.ac_fb_message_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // E-mail is optional unless the launching intent sets email_required; the message is
        // checked first, so an empty message is reported before a missing address.
        if (TextUtils.isEmpty(email) && getIntent().getBooleanExtra("email_required", false)) {
            Toast.makeText(this, R.string.ac_fb_email_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Validation runs before this guard, so a repeated tap during a send can still show
        // validation toasts but never posts twice.
        if (sending) {
            return;
        }
        sending = true;

        final JSONObject params = new JSONObject();
        try {
            // Without a user_id extra the id is 0, and 0 is sent both as user_id and inside the
            // formatted info.
            int userId = getIntent().getIntExtra("user_id", 0);
            params.put("user_id", userId);
            params.put("token", getIntent().getStringExtra("token"));
            for (ViewModel<QuestionBean> item : questions) {
                if (item.isChecked()) {
                    params.put("category", item.getBean().getCategory());
                }
            }
            params.put("content", message);
            params.put("email", email);
            // A failing put is swallowed, so the request still goes out with whatever fields were
            // set before it.
            params.put("info", FeedbackUtils.formatUserInfo(this, userId));
        } catch (Exception ignored) {
        }
        new Thread() {
            @Override
            public void run() {
                boolean sent;
                try {
                    String reply = HttpClient.getInstance().postJson(ApiServers.getUrl(ApiServers.ApiType.FEEDBACK), params);
                    // Success only when the reply parses as JSON with code 0; a missing code reads
                    // as -1, and any network or parse error also counts as failure.
                    sent = new JSONObject(reply).optInt("code", -1) == 0;
                } catch (Exception e) {
                    sent = false;
                }
                final boolean done = sent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the UI thread, so after a failed send the user can tap submit
                        // again; a successful one finishes the activity.
                        sending = false;
                        Toast.makeText(ACFeedbackActivity.this, done ? R.string.ac_fb_sent : R.string.ac_fb_send_failed, Toast.LENGTH_SHORT).show();
                        if (done) {
                            finish();
                        }
                    }
                });
            }
        }.start();
    }
}
