/*
 * Static helpers for an Android app: reading manifest meta-data and the package version, picking
 * remote config sections per channel, probing network, country and installed apps, building share,
 * store, Facebook and feedback intents, and sending analytics events. The country comes from the
 * mobile network's ISO code, with "??" as the unknown marker. That value feeds the flag lookup,
 * the ad-config key choice and every event sent through logEvent. getMetaData supplies both the
 * channel key in getChannelConfig and the default ad-config key. The VIP-guide counter lives in
 * the private "app.prefs" preferences returned by getPrefs.
 */
package free.vpn.unblock.proxy.turbo2020.d;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.AdReporter;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.fb.util.FeedbackUtils;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.config.ConfigFetcher;

import free.vpn.unblock.proxy.turbo2020.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppUtils {

    /**
     * Preferences key for a counter that incrementVipGuideCount caps at 2.
     */
    private static final String KEY_VIP_GUIDE = "connected_count_for_vip_guide";

    /**
     * Looks up a manifest meta-data entry by key and returns it as text through String.valueOf, so
     * an integer entry such as 5 comes back as "5". Returns null when the key is absent, and also
     * when the app has no meta-data bundle or the package lookup fails, because every Throwable is
     * swallowed.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData.get(key) != null) {
                return String.valueOf(appInfo.metaData.get(key));
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Returns the per-channel section of a remote config object. The channel name from meta-data
     * is lowercased and used as the key, with the "google_play" section as the fallback. Returns
     * null when the config is missing, when the chosen entry is not a JSON object, or when
     * anything throws.
     */
    public static JSONObject getChannelConfig(Context context, String configKey) {
        try {
            JSONObject data = ConfigFetcher.getConfig(configKey);
            if (null == data) return null;

            JSONObject channelParam;
            String channel = getMetaData(context, "UMENG_CHANNEL");
            if (!TextUtils.isEmpty(channel)) {
                // Lowercasing with Locale.US keeps the key stable across device locales, e.g.
                // "Store_A" becomes "store_a", which must match the config's lowercase key.
                channel = channel.toLowerCase(Locale.US);
            }
            // The channel section is used only if the config has that exact key; an unknown or
            // missing channel uses the default section.
            if (!TextUtils.isEmpty(channel) && data.has(channel)) {
                channelParam = data.optJSONObject(channel);
            } else {
                channelParam = data.optJSONObject("google_play");
            }
            return channelParam;
        } catch (Throwable ignore) {
        }
        return null;
    }

    public static String getVersionName(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback returned when the app's own package cannot be resolved.
            return "1.0";
        }
        return info.versionName;
    }

    public static int getVersionCode(Context context) {
        // Stays 0 if the package lookup fails, so callers see 0 as the failure value.
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception ignored) {
        }
        return versionCode;
    }

    /**
     * Derives a two-letter upper-case country code from the mobile network's ISO code, e.g. "de"
     * becomes "DE". Every other case yields "??": a null context, no telephony service, no network
     * code, or a code that is not exactly two characters long. getFlagResId treats "??" as
     * unknown.
     */
    public static String getCountryCode(Context context) {
        if (null == context)
            return "??";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm) return "??";

        String networkCountry = tm.getNetworkCountryIso();
        if (networkCountry != null && networkCountry.length() == 2) {
            return networkCountry.toUpperCase(Locale.US);
        } else {
            return "??";
        }
    }

    /**
     * True only when an active network exists and reports connected; a missing ConnectivityManager
     * counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Like isNetworkConnected, but the active network must also be Wi-Fi, so a connected mobile
     * network returns false.
     */
    public static boolean isWifiConnected(Context context) {
        if (null == context) {
            return false;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connManager) {
            return false;
        }

        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (null == netInfo) {
            return false;
        }

        int type = netInfo.getType();
        if (type != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        return netInfo.isConnected();
    }

    /**
     * Reads an asset as a UTF-8 string. Returns null and prints the stack trace if the asset
     * cannot be opened or read.
     */
    public static String readAssetFile(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            return readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drains the stream in 8 KB character chunks until read stops returning characters. The
     * finally block closes the reader, and with it the stream, even when a read fails.
     */
    private static String readStream(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder builder = new StringBuilder();

        try {
            char[] buffer = new char[1024 * 8];
            int c;
            while ((c = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, c);
            }
        } finally {
            reader.close();
        }

        return builder.toString();
    }

    /**
     * Maps a country code to a drawable named "flag_" plus the lowercased code, e.g. "BR" resolves
     * to flag_br. Returns 0 for empty input, for the "??" marker, when no such drawable exists, or
     * on error.
     */
    public static int getFlagResId(Context context, String country) {
        if (!TextUtils.isEmpty(country) && !TextUtils.equals(country, "??")) {
            try {
                return context.getResources().getIdentifier("flag_" + country.toLowerCase(Locale.US), "drawable", context.getPackageName());
            } catch (Exception ignored) {
            }
        }

        return 0;
    }

    /**
     * Builds a plain-text share intent. The subject is the share string, and the body is that
     * string, a CRLF and this app's Play Store link. FLAG_ACTIVITY_NEW_TASK lets it be started
     * from a non-activity context.
     */
    public static Intent buildShareIntent(Context context) {
        String shareContent = context.getString(R.string.settings_share_content);
        String text = shareContent + "\r\n" + getPlayStoreUrl(context);

        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/plain");
        textIntent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
        textIntent.putExtra(Intent.EXTRA_TEXT, text);
        textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return textIntent;
    }

    public static String getPlayStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Opens the store page for packageName, trying a market: URI first and pinning it to the Play
     * Store app when that app is installed. If no activity accepts the URI, the web page URL is
     * opened instead. Any other failure, including a failing fallback, is silently ignored by the
     * outer catch.
     */
    public static void openPlayStore(Context context, String packageName) {
        if (context == null) {
            return;
        }
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                if (isGooglePlayInstalled(context)) {
                    intent.setPackage("com.android.vending");
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True if the package manager knows pkgName; a missing package throws, and that is reported as
     * false.
     */
    public static boolean isAppInstalled(Context context, String pkgName) {
        try {
            return null != context.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isGooglePlayInstalled(Context context) {
        return isAppInstalled(context, "com.android.vending");
    }

    public static Intent buildFacebookIntent(Context context, String pageName) {
        if (AppUtils.isAppInstalled(context, "com.facebook.katana")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageName));
        } else {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/" + pageName));
        }
    }

    /**
     * Finds the process name for pid by scanning the running app processes. Returns null when the
     * service or the list is unavailable, or when no entry matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;

        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = am.getRunningAppProcesses();
        if (appProcessInfoList == null) return null;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    /**
     * True when battery saver is on (checked from API 21) or when any of the transition, window or
     * animator scales is 0. Each scale starts at 1.0, so a setting that is absent never counts as
     * off.
     */
    public static boolean isPowerSaveOrAnimationsOff(Context context) {

        PowerManager pm = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isPowerSaveMode()) {
                return true;
            }
        }

        float transitionScale = 1.0f;
        float windowScale = 1.0f;
        float animatorScale = 1.0f;
        // From API 17 the scales are read from Settings.Global. Older releases read
        // Settings.System, where the animator scale exists only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                transitionScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            try {
                windowScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            try {
                animatorScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
        } else {
            try {
                transitionScale = Settings.System.getFloat(context.getContentResolver(),
                        Settings.System.TRANSITION_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {

            }
            try {
                windowScale = Settings.System.getFloat(context.getContentResolver(),
                        Settings.System.WINDOW_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    animatorScale = Settings.System.getFloat(context.getContentResolver(),
                            Settings.System.ANIMATOR_DURATION_SCALE);
                } catch (Settings.SettingNotFoundException ignored) {
                }
            }
        }

        // A scale of exactly 0 means that animation type is disabled, so window 1.0, transition
        // 0.5 and animator 0 still return true.
        if (transitionScale == 0.0f || windowScale == 0.0f || animatorScale == 0.0f) {
            return true;
        }

        return false;
    }

    /**
     * Chooses the ad-config key. If AdReporter.useAppAdConfig is true, the key comes from the
     * "key_ad_config" meta-data, which may be null, unless the country is YE, CN or IR. Otherwise
     * "ad_config_all" is always used. E.g. country "CN" gives "ad_config_all", while "??" keeps
     * the meta-data value.
     */
    public static String getAdConfigKey(Context context) {
        String[] targetCountries = new String[]{"YE", "CN", "IR"};
        String country = AppUtils.getCountryCode(context);
        String configKey = getMetaData(context, "key_ad_config");

        if (AdReporter.useAppAdConfig(context)) {
            // The listed countries always get the full ad config
            for (String targetCountry : targetCountries) {
                if (TextUtils.equals(country, targetCountry)) {
                    configKey = "ad_config_all";
                    break;
                }
            }
        } else {
            configKey = "ad_config_all";
        }
        return configKey;
    }

    /**
     * Raises the stored counter by one until it reaches 2, so calls take it from 0 to 1 to 2 and
     * then leave it at 2. apply writes asynchronously.
     */
    public static void incrementVipGuideCount(Context context) {
        SharedPreferences prefs = getPrefs(context);
        int count = prefs.getInt(KEY_VIP_GUIDE, 0);
        if (count < 2) {
            prefs.edit().putInt(KEY_VIP_GUIDE, ++count).apply();
        }
    }

    /**
     * Same as logEvent with no extra parameters.
     */
    public static void logSimpleEvent(Context context, String eventName) {
        logEvent(context, eventName, null);
    }

    /**
     * Sends an analytics event with "country" and "network" added, and skips it entirely when
     * UserManager.isUnlimited() is true. A null map is replaced by a new one. A supplied map is
     * modified in place, and any existing country or network entries are overwritten.
     */
    public static void logEvent(Context context, String eventName, Map<String, String> map) {
        if (UserManager.isUnlimited()) return;

        if (null == map) {
            map = new HashMap<>();
        }
        map.put("country", getCountryCode(context));
        map.put("network", VpnHelper.getNetworkStatus(context));
        StatLogger.logEvent(context, eventName, map);
    }

    /**
     * Logs the gap between offsetTop and offsetBottom as a bucket label under
     * not_enough_room_for_vip_btn. A zero input is reported before the difference is checked, so a
     * top of 0 gives vip_btn_top_is_0 whatever the bottom is. Otherwise, e.g., top 12 and bottom 4
     * give 8, labelled "<10". Unlike logEvent, it is not skipped for unlimited users and adds no
     * country or network.
     */
    public static void logOffsetEvent(Context context, float offsetTop, float offsetBottom) {
        float offset = offsetTop - offsetBottom;
        Map<String, String> map = new HashMap<>();
        if (offsetTop == 0) {
            map.put("offset", "vip_btn_top_is_0");
        } else if (offsetBottom == 0) {
            map.put("offset", "con_btn_bottom_is_0");
        } else if (offset < 0) {
            map.put("offset", "<0");
        } else if (offset == 0) {
            map.put("offset", "0");
        } else if (offset < 5) {
            map.put("offset", "<5");
        } else if (offset < 10) {
            map.put("offset", "<10");
        } else if (offset < 15) {
            map.put("offset", "<15");
        } else if (offset < 20) {
            map.put("offset", "< 20");
        } else if (offset < 30) {
            map.put("offset", "<30");
        } else {
            map.put("offset", ">=30");
        }
        StatLogger.logEvent(context, "not_enough_room_for_vip_btn", map);
    }

    /**
     * True if at least one activity resolves the intent with the default category; openFeedback
     * uses it to detect whether any mail app can take a mailto: intent.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Starts feedback. VIP users get a recipient from a string resource, and others get one from
     * the feedback config. Without a mail app it opens ACFeedbackActivity, passing the user id,
     * the token and whether email is required when user info exists. Otherwise it fills in the
     * subject and body and shows a chooser titled "Feedback by".
     */
    public static void openFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String to;
        if (UserManager.isVip()) {
            to = context.getString(R.string.ac_vip_fb_email);
        } else {
            to = FeedbackUtils.getConfigString(context, "ac_fb_email");
        }
        intent.setData(Uri.parse("mailto:" + to));
        if (!canHandleIntent(context, intent)) {
            // No mail app available, fall back to the in-app feedback screen
            intent = new Intent(context, ACFeedbackActivity.class);
            if (null != UserManager.userInfo) {
                intent.putExtra("user_id", UserManager.userInfo.userId);
                intent.putExtra("token", UserManager.userInfo.token);
                intent.putExtra("email_required", UserManager.isVip());
            }
            context.startActivity(intent);
        } else {
            String emailContent;
            if (null != UserManager.userInfo) {
                // The body embeds formatted user info; with no user info, id 0 is passed instead.
                emailContent = context.getString(R.string.ac_fb_format_email_content, FeedbackUtils.formatUserInfo(context, UserManager.userInfo.userId));
            } else {
                emailContent = context.getString(R.string.ac_fb_format_email_content, FeedbackUtils.formatUserInfo(context, 0));
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
            intent.putExtra(Intent.EXTRA_TEXT, emailContent);
            intent.setData(Uri.parse("mailto:" + to));
            context.startActivity(Intent.createChooser(intent, "Feedback by"));
        }
    }
}
