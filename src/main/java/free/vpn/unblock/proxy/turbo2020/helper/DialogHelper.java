/*
 * Builds and shows the app's AlertDialogs: a retry-or-promoted-app dialog after repeated
 * connection attempts, a rate-limited upgrade prompt, a counterfeit warning, a regional notice and
 * a no-VPN-support notice. The retry and upgrade dialogs read remote JSON from ConfigFetcher and
 * PromoteAppConfig. They return whether they showed anything and report button presses through
 * their listener interfaces. The upgrade prompt keeps its show count and last show time in
 * AppUtils preferences. The counterfeit, regional and no-VPN dialogs cannot be cancelled, and
 * closing them through their button ends the app's own process.
 */
package free.vpn.unblock.proxy.turbo2020.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import co.mellevel.lib.ad.util.AdReporter;
import co.mellevel.lib.ad.util.PromoteAppConfig;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.config.ConfigFetcher;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class DialogHelper {
    /**
     * Callbacks for the two buttons of showRetryAdDialog, each invoked after that button's stat
     * event is logged.
     */
    public interface RetryListener {
        void onRetry();

        void onOpenUrl();
    }

    /**
     * Callbacks for showUpgradeDialog: onUpgrade after the Play Store is opened, onDismiss
     * whenever the shown dialog is dismissed.
     */
    public interface UpgradeListener {
        void onUpgrade();

        void onDismiss();
    }

    /**
     * Returns true only when the dialog was shown, which needs connectedTimes to reach the
     * threshold, a promote config to exist and the user not to be VIP.
     */
    public static boolean showRetryAdDialog(Context context, int connectedTimes, final RetryListener listener) {
        JSONObject jsonAdRetry = PromoteAppConfig.getConfig(context);
        JSONObject jsonShowParams = ConfigFetcher.getConfig("home_ad_show_params");
        // The threshold defaults to 4 when home_ad_show_params is absent or lacks
        // retry_times_to_show.
        int retryTimes4Dialog = 4;
        if (jsonShowParams != null) {
            retryTimes4Dialog = jsonShowParams.optInt("retry_times_to_show", 4);
        }

        // A configured value below 3 turns the dialog off entirely; for example, 2 returns false
        // whatever connectedTimes is.
        if (retryTimes4Dialog < 3) return false;

        // With the default of 4, the dialog appears from the fourth attempt on: connectedTimes 3
        // returns false and 4 shows it.
        if (connectedTimes >= retryTimes4Dialog && jsonAdRetry != null && !UserManager.isVip()) {
            try {
                // getString throws if btn_action, app_pkg_name or app_url is missing. That lands
                // in the catch, and the method returns false without showing anything.
                String action = jsonAdRetry.getString("btn_action") + "(AD)";
                final String appPackage = jsonAdRetry.getString("app_pkg_name");
                final String appUrl = jsonAdRetry.getString("app_url");
                final boolean useTrackUrl = jsonAdRetry.optBoolean("use_track_url", true);

                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.connect_timeout_title))
                        .setMessage(context.getString(R.string.connect_timeout_description))
                        .setPositiveButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StatLogger.logEventWithValue(context, "stat_1_3_5_promote_card_click", "retry");
                                if (listener != null) {
                                    listener.onRetry();
                                }
                            }
                        })
                        .setNegativeButton(action, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StatLogger.logEventWithValue(context, "stat_1_3_5_promote_card_click", "open_app_url");
                                // use_track_url defaults to true, so the URL is opened unless the
                                // config sets it to false, in which case the package is opened.
                                if (useTrackUrl) {
                                    AdReporter.openUrl(context, appUrl);
                                } else {
                                    AdReporter.openPackage(context, appPackage);
                                }
                                if (listener != null) {
                                    listener.onOpenUrl();
                                }
                            }
                        }).create();
                dialog.show();
                StatLogger.logEvent(context, "stat_1_3_5_promote_card_show");
                return true;
            } catch (Exception ignore) {

            }
        }
        return false;
    }

    /**
     * Returns true only when a new upgrade dialog is shown; each guard below returns false
     * instead.
     */
    public static boolean showUpgradeDialog(final Context context, final UpgradeListener listener) {
        JSONObject jsonConfig = ConfigFetcher.getConfig("upgrade_config");
        if (jsonConfig != null) {
            String title = jsonConfig.optString("title");
            String msg = jsonConfig.optString("content");
            String ok = jsonConfig.optString("upgrade_btn");
            int singleVersionCode = jsonConfig.optInt("version_code", 0);
            int hours = jsonConfig.optInt("hours_limit", 48);
            int maxShowTimes = jsonConfig.optInt("single_version_show_times_limit", 3);

            // All three texts are required; optString gives an empty string for a missing key,
            // which aborts here.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(msg) || TextUtils.isEmpty(ok)) {
                return false;
            }

            int currentVersionCode = AppUtils.getVersionCode(context);
            // Only builds older than the configured version_code are prompted. A missing
            // version_code defaults to 0, which any non-negative version code meets, so nothing is
            // shown.
            if (currentVersionCode >= singleVersionCode) {
                return false;
            }

            // Stored as "<versionCode>,<shownTimes>"
            int times = 0;
            String timesStr = AppUtils.getPrefs(context).getString("single_version_upgrade_times_count", null);
            if (!TextUtils.isEmpty(timesStr)) {
                // The stored count applies only if the stored string contains the configured
                // version code; otherwise times stays 0. For example, stored 105,2 with version
                // 105 and limit 3 gives times 2, so the dialog may still show.
                if (timesStr.contains(String.valueOf(singleVersionCode))) {
                    String split[] = timesStr.split(",");
                    if (split.length >= 2) {
                        times = Integer.valueOf(split[1]);
                    }
                }
                if (times >= maxShowTimes) {
                    return false;
                }
            }

            long lastShowTime = AppUtils.getPrefs(context).getLong("last_time_show_upgrade_dialog", 0);
            long now = System.currentTimeMillis();
            // Enforces the hours_limit gap between prompts: the default 48 hours is 172,800,000
            // ms. A dialog never shown before has lastShowTime 0, so it passes.
            if (now - lastShowTime > hours * 60 * 60 * 1000L) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.openPlayStore(context, context.getPackageName());
                                if (listener != null) {
                                    listener.onUpgrade();
                                }
                            }
                        })
                        .create();
                // Both preference writes happen only once the dialog is actually shown, so a
                // failed guard leaves the count and timestamp untouched.
                AppUtils.getPrefs(context).edit().putLong("last_time_show_upgrade_dialog", System.currentTimeMillis()).apply();
                dialog.show();

                // Pre-increment stores the new count, so 105,2 becomes 105,3, and the next call
                // then hits the limit of 3.
                AppUtils.getPrefs(context).edit().putString("single_version_upgrade_times_count", singleVersionCode + "," + (++times)).apply();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a warning that cannot be cancelled, whose single button opens this app's Play Store
     * page. Any dismissal of the dialog kills the app's process.
     */
    public static void showCounterfeitWarning(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setPositiveButton(R.string.anti_counterfeiting_tip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                    AppUtils.openPlayStore(context, context.getPackageName());
                } catch (Exception ignored) {
                }
            }
        });
        // A custom TextView replaces the message so that an icon can sit beside the text.
        TextView textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.dialog_msg_text_gray));
        textView.setText(context.getString(R.string.counterfeiting_software_tip));
        // Sizes use the system display density; for example, 16 dp becomes 32 px at density 2.0.
        float density = Resources.getSystem().getDisplayMetrics().density;
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_fake_software_warn);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setCompoundDrawablePadding((int) (16 * density));
        // Puts the icon at the end of the line in right-to-left layouts and at the start
        // otherwise.
        if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
            textView.setCompoundDrawables(null, null, drawable, null);
        } else {
            textView.setCompoundDrawables(drawable, null, null, null);
        }
        textView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (24 * density);
        textView.setPadding(padding, padding, padding, (int) (8 * density));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setView(textView);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        // Because cancelling is disabled, this runs when the button closes the dialog, and it ends
        // the process.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Process.killProcess(Process.myPid());
            }
        });
        alertDialog.show();
    }

    /**
     * True only when the network country is empty or cn and the default locale is zh_CN. For
     * example, network us gives false, while an empty network country with locale zh_CN gives
     * true.
     */
    private static boolean isChinaLocale(Context context) {
        String countryCode = VpnHelper.getNetworkCountry(context);
        if (!TextUtils.isEmpty(countryCode) && !"cn".equalsIgnoreCase(countryCode)) {
            return false;
        }

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (TextUtils.isEmpty(language) || TextUtils.isEmpty(country)) {
            return false;
        }
        return "zh".equalsIgnoreCase(language) && "cn".equalsIgnoreCase(country);
    }

    /**
     * Shows a notice that cannot be cancelled when isChinaLocale holds, and returns whether it was
     * shown. Its only button kills the process.
     */
    public static boolean showAvoidDialog(final Context context) {
        if (isChinaLocale(context)) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.text_dlg_note)
                    .setMessage(R.string.text_dlg_avoid_msg)
                    .setPositiveButton(R.string.text_dlg_avoid_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                            Process.killProcess(Process.myPid());
                        }
                    }).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Shows a message that cannot be cancelled; its OK button dismisses it and then kills the
     * process.
     */
    public static void showNoVpnSupportDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.no_vpn_support_system)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Process.killProcess(Process.myPid());
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
