/*
 * Shows the app's version name inside the about_version string and handles taps on four text
 * views. One onClick, switching on the view id, opens the privacy policy screen, a share chooser,
 * the store page or the Facebook page.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

/**
 * The app's name and version, with the way to the privacy policy, sharing the app, its store page
 * and its Facebook page.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.textViewVersion);
        version.setText(getString(R.string.about_version, AppUtils.getVersionName(this)));
        // Each of these four ids gets this activity as its click listener; onClick switches on the
        // same ids.
        for (int id : new int[]{R.id.textViewPrivacyPolicy, R.id.textViewShare, R.id.textViewRate, R.id.textViewFacebook}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewPrivacyPolicy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            case R.id.textViewShare:
                startActivity(Intent.createChooser(AppUtils.buildShareIntent(this), getString(R.string.about_share)));
                break;
            case R.id.textViewRate:
                // Opens the store page for this app's own package name.
                AppUtils.openPlayStore(this, getPackageName());
                break;
            case R.id.textViewFacebook:
                // Any exception from building or starting this intent is swallowed, so the tap
                // does nothing rather than crashing, for example when no installed app can handle
                // the intent.
                try {
                    startActivity(AppUtils.buildFacebookIntent(this, getString(R.string.facebook_page)));
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
