/*
 * Shows a localized FAQ in an expandable list, with a feedback footer whose icon opens the
 * feedback screen. onCreate tries the remotely fetched "faq" config first. It falls back to the
 * static cachedFaq left by an earlier load. Only when both are missing does it start FaqLoader, a
 * background thread that parses a bundled asset JSON chosen by device language. The loader stores
 * its result in the shared static field, so later openings skip the asset read, and then hands it
 * to showFaq on the UI thread if the activity is still reachable.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import co.mellevel.lib.stat.config.ConfigFetcher;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.adapter.FaqAdapter;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class FaqActivity extends BaseActivity {
    
    /**
     * Shared by all instances and written from FaqLoader's worker thread. It outlives the
     * activity, so a later opening renders at once instead of reading assets again.
     */
    private static JSONObject cachedFaq;
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the footer icon is handled; clicks on any other view id fall through and do
            // nothing.
            switch (v.getId()) {
                case R.id.iv_app_icon:
                    AppUtils.openFeedback(FaqActivity.this);
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        
        // The order is remote config, then static cache, then asset load. A config fetched after
        // the assets were cached still wins on the next opening.
        JSONObject jsonObject = loadFaqJson();
        if (jsonObject != null) {
            showFaq(jsonObject);
        } else if (cachedFaq != null) {
            showFaq(cachedFaq);
        } else {
            new FaqLoader(this).start();
        }
    }
    
    private JSONObject loadFaqJson() {
        try {
            JSONObject allFaq = ConfigFetcher.getConfig("faq");
            if (allFaq == null) {
                return null;
            }
            
            // Locale.toString gives a key such as "pt_BR", and splitting on "_" gives "pt". A
            // config with only a "pt" entry therefore still matches, and any other language falls
            // to "default".
            String lang = Locale.getDefault().toString();
            String globalLang = lang.split("_")[0];
            
            if (allFaq.has(lang)) {
                return allFaq.getJSONObject(lang);
            } else if (allFaq.has(globalLang)) {
                return allFaq.getJSONObject(globalLang);
            } else {
                // If "default" is absent as well, getJSONObject throws. The catch below swallows
                // the exception and null is returned, which sends onCreate to the cache or asset
                // path.
                return allFaq.getJSONObject("default");
            }
        } catch (Exception ignored) {
        }
        return null;
    }
    
    private void showFaq(JSONObject faqJson) {
        View feedbackView = getLayoutInflater().inflate(R.layout.layout_other_faq, null);
        ImageView feedbackIcon = feedbackView.findViewById(R.id.iv_app_icon);
        feedbackIcon.setOnClickListener(iconClickListener);
        
        // The type string is the key of the array inside the FAQ object that FaqAdapter lists. It
        // is "general" when the launching intent sets no extra.
        String type = getIntent().getStringExtra("type");
        if (type == null) {
            type = "general";
        }

        ExpandableListView faqListView = findViewById(R.id.faq_listview);
        // 16 dp is converted to pixels through the display density, so a density of 2.0 gives 32
        // px. The list gets it on its leading side and the footer on its trailing side; the sides
        // are swapped for right-to-left layouts.
        boolean leftToRight = !getResources().getBoolean(R.bool.is_right_to_left);
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        if (leftToRight) {
            faqListView.setPadding(padding, 0, 0, 0);
            feedbackView.setPadding(0, 0, padding, 0);
        } else {
            faqListView.setPadding(0, 0, padding, 0);
            feedbackView.setPadding(padding, 0, 0, 0);
        }
        
        // The footer is added before setAdapter, which older Android list views require for
        // footers to appear.
        faqListView.addFooterView(feedbackView);
        faqListView.setAdapter(new FaqAdapter(this, type, faqJson));
    }

    /**
     * The thread is a static nested class holding only a weak reference, so it does not keep a
     * finished activity alive while it reads assets.
     */
    private static class FaqLoader extends Thread {
        
        private WeakReference<FaqActivity> activityRef;
        
        FaqLoader(FaqActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void run() {
            super.run();
            // If the activity was already collected when the thread starts, no asset is read and
            // cachedFaq keeps its value.
            if (activityRef.get() != null) {
                try {
                    // One bundled file is picked by language code; every language other than the
                    // three listed uses the default file.
                    if ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        cachedFaq = new JSONObject(AppUtils.readAssetFile(activityRef.get(), "configs/faq_ru.json"));
                    } else if ("in".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        cachedFaq = new JSONObject(AppUtils.readAssetFile(activityRef.get(), "configs/faq_in.json"));
                    } else if ("ar".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        cachedFaq = new JSONObject(AppUtils.readAssetFile(activityRef.get(), "configs/faq_ar.json"));
                    } else {
                        cachedFaq = new JSONObject(AppUtils.readAssetFile(activityRef.get(), "configs/faq_default.json"));
                    }
                } catch (Throwable e) {
                    // Any read or parse failure leaves cachedFaq null. Nothing is shown, and the
                    // next onCreate tries again.
                    cachedFaq = null;
                }
            }
            
            if (cachedFaq != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is read again on the UI thread because the activity may be
                        // collected between posting and running.
                        FaqActivity activity = activityRef.get();
                        if (activity != null) {
                            activity.showFaq(cachedFaq);
                        }
                    }
                });
            }
        }
    }
}
