/*
 * Displays the privacy policy in a WebView. The URL is taken from the "file_url" field of the
 * "privacy_policy_config" config, with a built-in address used when the config or field is missing
 * or empty.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import co.mellevel.lib.stat.config.ConfigFetcher;

import free.vpn.unblock.proxy.turbo2020.R;

import org.json.JSONObject;

public class PrivacyPolicyActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout fails to inflate, onCreate stops early and webView stays null, which the
        // null check in onDestroy covers.
        try {
            setContentView(R.layout.activity_privacy_policy);
        } catch (Exception ignored) {
            return;
        }

        webView = findViewById(R.id.privacy_policy_webview);
        // The WebView is forced onto a software layer instead of hardware rendering.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        loadPolicyUrl();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private void loadPolicyUrl() {
        JSONObject config = ConfigFetcher.getConfig("privacy_policy_config");
        String url = null;
        if (config != null) {
            // optString returns an empty string for a missing key, so the isEmpty check covers
            // both a missing config and a missing field.
            url = config.optString("file_url");
        }
        if (TextUtils.isEmpty(url)) {
            url = "https://privacy-policy.example/privacy.html";
        }

        webView.loadUrl(url);
    }
}
