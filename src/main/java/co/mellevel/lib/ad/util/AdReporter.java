package co.mellevel.lib.ad.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.core.VpnHelper;

/**
 * Opens what a promotion points at, and tells which ad configuration the app uses.
 */
public class AdReporter {

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app when it is installed, else its store page.
     */
    public static void openPackage(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        }
        start(context, intent);
    }

    /**
     * True when the app's manifest names its own ad configuration (key_ad_config).
     */
    public static boolean useAppAdConfig(Context context) {
        return !TextUtils.isEmpty(VpnHelper.getMetaDataString(context, "key_ad_config", null));
    }

    private static void start(Context context, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
