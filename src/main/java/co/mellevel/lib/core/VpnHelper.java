/*
 * Static helpers for the VPN library. They read device, network and package details and build the
 * signed device report that fetchVpnAccount posts to get an Account. They also store server lists
 * and area keys as files under the app's files directory. Each server-list cache has a boolean in
 * the "vpn_prefs" store: the save methods write it after picking a format, and the load methods
 * read it to pick the matching reader. Encrypted caches and assets use AES, keyed by the first 24
 * characters of the signature hash from getAppSignature. Per-country remote config from
 * getEncryptConfig can make encryption compulsory.
 */
package co.mellevel.lib.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.node.Account;
import co.mellevel.lib.node.HostPort;
import co.mellevel.lib.node.KeyedPort;
import co.mellevel.lib.node.Port;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.node.ServerType;
import co.mellevel.lib.openvpn.OpenVpnConfig;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.StatRecord;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.config.ConfigFetcher;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.services.b.i;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnHelper {
    /**
     * Lowercase hex alphabet that generateRandomString indexes by digit value (0 to 15) to produce
     * its characters.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Lazily filled cache for getCountryName, mapping two-letter region codes to display names; it
     * stays null until the first lookup.
     */
    private static Map<String, String> countryNames;

    @SuppressLint("HardwareIds")
    private static JSONObject buildDeviceInfo(Context context) throws JSONException {
        // Collects the fields sent with fetchVpnAccount; the nonce is added by the caller after
        // this returns.
        JSONObject info = new JSONObject();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String simOperator = tm.getSimOperator();
            if (!TextUtils.isEmpty(simOperator)) {
                // Holds the SIM operator code (MCC plus MNC), and is left out entirely when no SIM
                // code is reported.
                info.put("imsi", simOperator);
            }
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            // The fallback UUID is not saved, so on such devices every call reports a different
            // app_uuid.
            androidId = UUID.randomUUID().toString();
        }
        info.put("app_uuid", androidId);
        info.put("os_name", "Android");
        info.put("os_ver", Build.VERSION.RELEASE);
        info.put("os_lang", Locale.getDefault().toString());
        info.put("dev_model", Build.MODEL);
        info.put("dev_manufacturer", Build.MANUFACTURER);
        info.put("app_package_name", context.getPackageName());
        info.put("app_ver_code", getVersionCode(context));
        // Reads the distribution channel from manifest meta-data, giving "DEFAULT" when the entry
        // is missing or empty.
        info.put("app_dist_channel", getMetaDataString(context, "UMENG_CHANNEL", "DEFAULT"));
        info.put("app_ver_name", getVersionName(context));
        info.put("is_connected", VpnManager.ensureInstance(context).isServiceRunning());
        // Uses the normalised code, so a device without a two-letter network country sends "??".
        info.put("country", getCountryCode(context));

        return info;
    }

    /**
     * Considers only the active network; false for a null context, a missing service or no active
     * network.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when the active network is Wi-Fi and connected; mobile data alone yields
        // false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * Returns the raw ISO value, which may be empty or lowercase; any exception, including a null
     * context, yields null.
     */
    public static String getNetworkCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }
            return tm.getNetworkCountryIso();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Normalises the network country to uppercase two letters, e.g. "us" becomes "US"; any other
     * length, null, or a missing context or service gives "??".
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "??";
        }
        String country = tm.getNetworkCountryIso();
        if (country == null || country.length() != 2) {
            return "??";
        }
        return country.toUpperCase(Locale.US);
    }

    public static int getVersionCode(Context context) {
        try {
            // Falls back to 0 when the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // "1.0" is only the not-found fallback; a package without a version name still yields
            // null here.
            return "1.0";
        }
    }

    /**
     * Looks up the display name for a region code such as "DE" in the default locale; unknown
     * codes come back unchanged.
     */
    public static String getCountryName(String code) {
        if (countryNames == null) {
            countryNames = buildCountryNameMap();
        }
        String name = countryNames.get(code);
        if (name != null) {
            return name;
        }
        return code;
    }

    /**
     * Scans every installed locale; several locales share a region code, so the last one seen for
     * a code sets its name, and locales with no region are skipped.
     */
    private static Map<String, String> buildCountryNameMap() {
        Locale[] locales = Locale.getAvailableLocales();
        Map<String, String> map = new HashMap<>();
        for (Locale locale : locales) {
            String country = locale.getCountry();
            if (country == null || country.length() == 0) {
                continue;
            }
            map.put(country, locale.getDisplayCountry());
        }
        return map;
    }

    /**
     * Closes a possibly null resource and only prints any failure, so it can run in finally blocks
     * without masking the first exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Reads a whole asset as UTF-8 text, returning null when the asset cannot be opened or read.
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder builder = new StringBuilder();
            try {
                char[] buffer = new char[8192];
                int nread;
                // Reads in 8192-char chunks; the loop ends when read returns -1 (or 0).
                while ((nread = reader.read(buffer, 0, buffer.length)) > 0) {
                    builder.append(buffer, 0, nread);
                }
            } finally {
                reader.close();
            }
            return builder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the raw stream even when the reader was never created, e.g. when opening
            // succeeded but wrapping threw.
            if (in != null) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Loads an entire asset into memory, decrypts it with decryptAes and decodes the plaintext as
     * UTF-8; null on any failure, including a key shorter than 24 characters.
     */
    public static String readDecryptedAsset(Context context, String fileName, String key) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            byte[] buf = new byte[1024];
            int len;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((len = in.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
            byteArrayOutputStream.flush();
            buf = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            // A null prefKey means a failed decryption here changes no preference.
            byte[] decryptText = VpnHelper.decryptAes(context, buf, key, null);

            String content = null;
            if (decryptText != null) {
                content = new String(decryptText, "UTF-8");
            }
            return content;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Adds backup API server URLs from the "api_backup_https_servers" config to ApiServers:
     * entries of "server" as normal servers and entries of "vip" as VIP servers.
     */
    public static void loadBackupApiServers() {
        try {
            JSONObject server = ConfigFetcher.getConfig("api_backup_https_servers");
            if (server == null) {
                return;
            }
            JSONArray list = server.optJSONArray("server");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    String serverUrl = list.getString(i);
                    ApiServers.addServer(serverUrl);
                }
            }

            JSONArray vipList = server.optJSONArray("vip");
            if (vipList != null) {
                for (int i = 0; i < vipList.length(); i++) {
                    String serverUrl = vipList.getString(i);
                    ApiServers.addVipServer(serverUrl);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Loads the cached IPsec server list, reading it encrypted or plain according to the
     * preference written by saveValidIpsecServers; an unreadable or empty cache is deleted and an
     * empty list returned.
     */
    public static List<ServerInfo> loadValidIpsecServers(Context context) {
        String cachePath = VpnHelper.cachePath(context, "server_valid_cached_ipsec.ser");

        List<ServerInfo> validServers;
        JSONObject encryptConfig = getEncryptConfig(context);
        // prefKey is null when i.g(context) is true, no encrypt config applies, or the config
        // marks IPsec encryption mandatory; otherwise it names the encryption preference and is
        // handed to CacheFiles with the signature key.
        String prefKey = i.g(context) || encryptConfig == null || encryptConfig.optBoolean("valid_ipsec_server_mandatory", false) ? null : "valid_ipsec_server_encryption";
        if (VpnHelper.getPrefs(context).getBoolean("valid_ipsec_server_encryption", true)) {
            validServers = CacheFiles.readEncryptedList(context, cachePath, getAppSignature(context), prefKey);
        } else {
            validServers = CacheFiles.readList(cachePath);
        }
        if (validServers == null || validServers.isEmpty()) {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            validServers = new ArrayList<>();
        }
        return validServers;
    }

    /**
     * Loads the cached server list like loadValidIpsecServers, then copies saved scores from the
     * stats database onto matching servers.
     */
    public static List<ServerInfo> loadValidServers(Context context) {
        String cachePath = VpnHelper.cachePath(context, "server_valid_cached.ser");
        List<ServerInfo> validServers;
        JSONObject encryptConfig = getEncryptConfig(context);
        // Same prefKey rule as the IPsec loader, using the "valid_server_mandatory" flag and the
        // "valid_server_encryption" preference.
        String prefKey = i.g(context) || encryptConfig == null || encryptConfig.optBoolean("valid_server_mandatory", false) ? null : "valid_server_encryption";
        if (VpnHelper.getPrefs(context).getBoolean("valid_server_encryption", true)) {
            validServers = CacheFiles.readEncryptedList(context, cachePath, getAppSignature(context), prefKey);
        } else {
            validServers = CacheFiles.readList(cachePath);
        }
        if (validServers != null && !validServers.isEmpty()) {
            StatRoomDatabase db = StatRoomDatabase.getInstance(context);
            if (db != null) {
                List<StatRecord> recordList;
                try {
                    recordList = db.serverStatDao().getAll();
                } catch (Exception e) {
                    // A database error still returns the loaded servers, just without scores.
                    return validServers;
                }
                if (recordList != null && !recordList.isEmpty()) {
                    // Each record's score goes to the first server whose name equals the record
                    // host; later servers with the same name keep their own score.
                    for (StatRecord record : recordList) {
                        for (ServerInfo server : validServers) {
                            if (TextUtils.equals(record.host, server.name)) {
                                server.scoreRecord = record.scoreRecord;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            validServers = new ArrayList<>();
        }
        return validServers;
    }

    /**
     * Uploads server stats marked pendingSubmit at most once per 36 hours (129,600,000 ms). The
     * first call only records a start time, and nothing is sent while no user is logged in.
     */
    public static void submitServerLogs(Context context) {
        Context app = context.getApplicationContext();
        long lastTimeStamp = VpnHelper.getLongPref(app, "submit_server_logs_time_stamp");
        if (lastTimeStamp == 0) {
            VpnHelper.putLongPref(app, "submit_server_logs_time_stamp", System.currentTimeMillis());
        } else if (UserManager.userInfo != null && System.currentTimeMillis() - lastTimeStamp > 1000 * 60 * 60 * 36) {
            StatRoomDatabase db = StatRoomDatabase.getInstance(app);
            if (db == null) {
                return;
            }

            List<StatRecord> recordList;
            List<StatRecord> needSubmit = new ArrayList<>();
            try {
                recordList = db.serverStatDao().getAll();
                if (recordList != null && !recordList.isEmpty()) {
                    for (StatRecord record : recordList) {
                        if (record.pendingSubmit) {
                            needSubmit.add(record);
                        }
                    }
                }
            } catch (Exception e) {
                return;
            }

            if (!needSubmit.isEmpty()) {
                String url = ApiServers.getUrl(ApiServers.ApiType.SERVER_LOGS);
                JSONObject params = new JSONObject();
                try {
                    params.put("user_id", UserManager.userInfo.userId);
                    params.put("country", getCountryCode(app));
                    JSONArray server_stat = new JSONArray();
                    for (StatRecord record : needSubmit) {
                        server_stat.put(record.toJson());
                    }
                    params.put("data", server_stat);
                } catch (Exception e) {
                    return;
                }
                try {
                    String json = HttpClient.getInstance().postJson(url, params);
                    JSONObject result = new JSONObject(json);
                    int code = result.optInt("code", 0);
                    if (code != 200) {
                        // After a non-200 reply the stamp is set 24 hours back, so the next
                        // attempt is due after 36 - 24 = 12 hours instead of 36.
                        VpnHelper.putLongPref(app, "submit_server_logs_time_stamp", System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                        return;
                    }
                    VpnHelper.putLongPref(app, "submit_server_logs_time_stamp", System.currentTimeMillis());
                    for (StatRecord record : needSubmit) {
                        // Records are cleared only after a 200 reply; if the update below fails
                        // they stay pending in the database and are sent again next time.
                        record.pendingSubmit = false;
                    }
                } catch (Exception e) {
                    VpnHelper.putLongPref(app, "submit_server_logs_time_stamp", System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                    return;
                }
                try {
                    StatRecord[] records = needSubmit.toArray(new StatRecord[0]);
                    db.serverStatDao().update(records);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes the server list encrypted unless the preference already says plain and neither
     * i.g(context) nor the mandatory flag forces encryption; an empty list deletes the file
     * instead.
     */
    public static void saveValidServers(Context context, List<ServerInfo> servers) {
        String cachePath = VpnHelper.cachePath(context, "server_valid_cached.ser");
        if (servers.isEmpty()) {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            return;
        }

        boolean useEncryption = true;
        JSONObject encryptConfig = getEncryptConfig(context);
        if (
                !VpnHelper.getPrefs(context).getBoolean("valid_server_encryption", true)
                        && !(i.g(context) || (encryptConfig != null && encryptConfig.optBoolean("valid_server_mandatory", false)))
        ) {
            useEncryption = false;
        }

        if (useEncryption) {
            CacheFiles.writeEncryptedList(cachePath, servers, VpnHelper.getAppSignature(context));
        } else {
            CacheFiles.writeList(cachePath, servers);
        }
        // Records the format just written so loadValidServers picks the matching reader; because
        // the preference defaults to true, plain storage is only chosen after it has been set
        // false elsewhere.
        VpnHelper.getPrefs(context).edit().putBoolean("valid_server_encryption", useEncryption).apply();
    }

    /**
     * IPsec counterpart of saveValidServers, using its own file, preference and mandatory flag;
     * the same format rule applies.
     */
    public static void saveValidIpsecServers(Context context, List<ServerInfo> servers) {
        String cachePath = VpnHelper.cachePath(context, "server_valid_cached_ipsec.ser");
        if (servers.isEmpty()) {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            return;
        }

        boolean useEncryption = true;
        JSONObject encryptConfig = getEncryptConfig(context);
        if (
                !VpnHelper.getPrefs(context).getBoolean("valid_ipsec_server_encryption", true)
                        && !(i.g(context) || (encryptConfig != null && encryptConfig.optBoolean("valid_ipsec_server_mandatory", false)))
        ) {
            useEncryption = false;
        }

        if (useEncryption) {
            CacheFiles.writeEncryptedList(cachePath, servers, VpnHelper.getAppSignature(context));
        } else {
            CacheFiles.writeList(cachePath, servers);
        }
        VpnHelper.getPrefs(context).edit().putBoolean("valid_ipsec_server_encryption", useEncryption).apply();
    }

    /**
     * Flattens every group in UserManager.serverGroups into one backup file, encrypted by the same
     * rule as the other caches; no servers means the old file is deleted.
     */
    public static void saveBackupServers(Context context) {
        List<ServerInfo> allServers = new ArrayList<>();
        for (List<ServerInfo> groupServers : UserManager.serverGroups.values()) {
            allServers.addAll(groupServers);
        }

        String cachePath = cachePath(context, "backup_servers.ser");
        if (allServers.isEmpty()) {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            return;
        }

        boolean useEncryption = true;
        JSONObject encryptConfig = getEncryptConfig(context);
        if (
                !VpnHelper.getPrefs(context).getBoolean("backup_server_encryption", true)
                        && !(i.g(context) || (encryptConfig != null && encryptConfig.optBoolean("backup_server_mandatory", false)))
        ) {
            useEncryption = false;
        }

        if (useEncryption) {
            CacheFiles.writeEncryptedList(cachePath, allServers, getAppSignature(context));
        } else {
            CacheFiles.writeList(cachePath, allServers);
        }
        getPrefs(context).edit().putBoolean("backup_server_encryption", useEncryption).apply();
    }

    /**
     * Rebuilds groups keyed by serverKey from the backup file; a missing or unreadable file yields
     * an empty map.
     */
    public static Map<String, List<ServerInfo>> loadBackupServerGroups(Context context) {
        String cachePath = cachePath(context, "backup_servers.ser");
        List<ServerInfo> allServers;
        JSONObject encryptConfig = getEncryptConfig(context);
        // Same prefKey rule as the other loaders, using "backup_server_mandatory" and
        // "backup_server_encryption".
        String prefKey = i.g(context) || encryptConfig == null || encryptConfig.optBoolean("backup_server_mandatory", false) ? null : "backup_server_encryption";
        if (getPrefs(context).getBoolean("backup_server_encryption", true)) {
            allServers = CacheFiles.readEncryptedList(context, cachePath, getAppSignature(context), prefKey);
        } else {
            allServers = CacheFiles.readList(cachePath);
        }

        if (allServers == null) {
            allServers = new ArrayList<>();
        }

        Map<String, List<ServerInfo>> groupMap = new HashMap<>();
        if (allServers.isEmpty()) {
            return groupMap;
        }

        for (ServerInfo server : allServers) {
            String k = serverKey(server);
            if (!groupMap.containsKey(k)) {
                groupMap.put(k, new ArrayList<>());
            }
            groupMap.get(k).add(server);
        }

        Comparator<ServerInfo> comparator = new Comparator<ServerInfo>() {
            @Override
            public int compare(ServerInfo o1, ServerInfo o2) {
                // Sorts by load descending, e.g. loads 3, 7, 5 become 7, 5, 3; equal loads keep
                // their relative order because Collections.sort is stable.
                return o1.load > o2.load ? -1 : o1.load < o2.load ? 1 : 0;
            }
        };
        for (List<ServerInfo> groupServers : groupMap.values()) {
            Collections.sort(groupServers, comparator);
        }
        return groupMap;
    }

    /**
     * Group key of the form country:area:typeLabel; servers that agree on all three share a group.
     */
    public static String serverKey(ServerInfo server) {
        return server.country + ":" + server.area + ":" + server.type.label;
    }

    /**
     * Saves the distinct group keys of "ov" and "ipsec" servers to two JSON files; other protocols
     * are ignored.
     */
    public static void saveServerAreas(Context context, List<ServerInfo> servers) {
        Set<String> areas = new HashSet<>();
        Set<String> ipsecAreas = new HashSet<>();
        for (ServerInfo server : servers) {
            if (TextUtils.equals(server.protocol, "ov")) {
                areas.add(serverKey(server));
            } else if (TextUtils.equals(server.protocol, "ipsec")) {
                ipsecAreas.add(serverKey(server));
            }
        }
        try {
            JSONArray json = new JSONArray(areas);
            String cachePath = cachePath(context, "server_areas.json");
            CacheFiles.writeString(cachePath, json.toString(), "UTF-8");

            json = new JSONArray(ipsecAreas);
            cachePath = cachePath(context, "server_areas_ipsec.json");
            CacheFiles.writeString(cachePath, json.toString(), "UTF-8");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the area keys saved for the preferred protocol, using the IPsec file only when that
     * protocol is "ipsec"; a missing or unreadable file gives an empty or partial list.
     */
    public static List<String> loadServerAreas(Context context) {
        List<String> areas = new ArrayList<>();
        try {
            String protocol = VpnManager.ensureInstance(context).getPreferredProtocol();
            String cachePath;
            if (TextUtils.equals(protocol, "ipsec")) {
                cachePath = cachePath(context, "server_areas_ipsec.json");
            } else {
                cachePath = cachePath(context, "server_areas.json");
            }
            File cacheFile = new File(cachePath);
            if (!cacheFile.exists()) {
                return areas;
            }
            JSONArray json = new JSONArray(CacheFiles.readString(cachePath, "UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                String area = json.getString(i);
                // Keys containing none of the VIP, CUSTOM or FREE labels get the FREE label
                // appended; the check is a substring test anywhere in the key.
                if (!area.contains(ServerType.VIP.label) && !area.contains(ServerType.CUSTOM.label) && !area.contains(ServerType.FREE.label)) {
                    area += ":" + ServerType.FREE.label;
                }
                areas.add(area);
            }
        } catch (Throwable ignored) {
        }
        return areas;
    }

    /**
     * All cache files live directly in the app's private files directory.
     */
    public static String cachePath(Context context, String name) {
        return context.getFilesDir().getAbsolutePath() + File.separator + name;
    }

    /**
     * Posts the device report with a nonce and matching X-Auth-Token, then parses the reply into
     * an Account. It rethrows AuthorizeException and returns null for any other failure, including
     * a reply without token or activated_at.
     */
    public static Account fetchVpnAccount(Context context, String url) throws AuthorizeException {
        try {
            JSONObject info = buildDeviceInfo(context);
            // The nonce is a number from 0 to 9,999,999, drawn from a Random seeded with the
            // current time.
            String nonce = String.valueOf(new Random(System.currentTimeMillis()).nextInt(10000000));
            String authToken = buildAuthToken(context, nonce);
            info.put("nonce", nonce);

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", authToken);
            headers.put("Accept-Encoding", "gzip");
            String json = HttpClient.getInstance().postJson(url, headers, info);
            JSONObject result = new JSONObject(json);
            // A reply without "auth_passed" counts as passed; only an explicit false is rejected.
            if (!result.optBoolean("auth_passed", true)) {
                throw new AuthorizeException("unauthorized");
            }

            Account account = parseVpnAccount(result);

            // Parsing happens first, so credentials are stored only for a reply that produced an
            // Account; stored values replace those getVpnAccount and getVpnPassword would
            // otherwise generate.
            if (result.has("user_name")) {
                VpnHelper.putStringPref(context, "vpn_account", result.getString("user_name"));
            }
            if (result.has("user_passwd")) {
                VpnHelper.putStringPref(context, "vpn_password", result.getString("user_passwd"));
            }

            return account;
        } catch (AuthorizeException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a 20-character string: 't', 18 random hex digits and one check character derived from
     * those digits.
     */
    private static String generateRandomString() {
        int radix = 16;
        int len = 20;
        StringBuilder s = new StringBuilder(len);
        s.append('t');
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[len - 2];
        int[] values = new int[len - 2];
        random.nextBytes(bytes);
        for (int i = 0; i < values.length; i++) {
            // Each random byte (0 to 255) is reduced modulo 16, e.g. 0xAB (171) gives 11, i.e.
            // 'b'.
            int pos = bytes[i] & 0xff;
            values[i] = pos % radix;
        }
        // running checksum over the hex digits, appended as the last character
        int ck = radix;
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            s.append(HEX_DIGITS[value]);
            // Per digit, ck becomes (ck + d) mod 16, with 0 replaced by 16, then doubled modulo
            // 17; e.g. starting at 16 with digit 5: 21 mod 16 = 5, then 10 mod 17 = 10.
            ck = (ck + value) % radix;
            if (ck == 0)
                ck = radix;
            ck = (ck * 2) % (radix + 1);
        }
        char code;
        // A final ck of 1 gives '0'; any other value maps to digit 17 - ck, e.g. ck 10 gives '7'.
        if (ck == 0) {
            code = '0';
        } else if (ck == 1) {
            code = '0';
        } else {
            code = HEX_DIGITS[radix + 1 - ck];
        }
        s.append(code);
        return s.toString();
    }

    /**
     * Returns the stored account name, generating and storing a random one on first use so later
     * calls agree.
     */
    public static String getVpnAccount(Context context) {
        String account = VpnHelper.getStringPref(context, "vpn_account");
        if (TextUtils.isEmpty(account)) {
            account = generateRandomString();
            VpnHelper.putStringPref(context, "vpn_account", account);
        }
        return account;
    }

    /**
     * Same as getVpnAccount for the password; the two are generated separately, so they differ.
     */
    public static String getVpnPassword(Context context) {
        String password = VpnHelper.getStringPref(context, "vpn_password");
        if (TextUtils.isEmpty(password)) {
            password = generateRandomString();
            VpnHelper.putStringPref(context, "vpn_password", password);
        }
        return password;
    }

    /**
     * getString throws when "token" or "activated_at" is missing, which fetchVpnAccount turns into
     * a null result; "user_id" defaults to 0.
     */
    private static Account parseVpnAccount(JSONObject obj) throws JSONException {
        Account account = new Account();
        account.token = obj.getString("token");
        account.activatedAt = obj.getString("activated_at");
        account.userId = obj.optInt("user_id", 0);
        return account;
    }

    /**
     * Every preference helper here uses the one private "vpn_prefs" file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as 0, which submitServerLogs treats as "no upload time recorded yet".
     */
    public static long getLongPref(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static String getStringPref(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static String getStringPrefOrDefault(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    /**
     * apply() writes to disk asynchronously; the new value is visible to readers in this process
     * at once.
     */
    public static void putStringPref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putLongPref(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Writes the OpenVPN config from OpenVpnConfig. When a port is given, each "remote" occurrence
     * up to the end of its line is replaced with this port's host, number and protocol.
     * Management-interface lines are always appended.
     */
    public static void writeOpenVpnConfig(Context context, Port port) throws IOException {
        String cfgPath = ActionNames.getConfigPath(context);
        String config = OpenVpnConfig.getConfig();
        if (port != null) {
            if (ACVpnService.isDebugEnabled()) {
                Log.w("openvpn", "Connecting to " + port.host + " port:" + port.portNumber + "(" + port.protocol + ")");
            }
            // KeyedPort is tested first; it also appends an obscure-key line carrying the port's
            // key before the remote line is rewritten.
            if (port instanceof KeyedPort) {
                String remote = String.format(Locale.US, "remote %s %d %s", port.host, port.portNumber, port.protocol);
                String portInfo = String.format("obscure-key %s\r\n", port.obscureKey);
                config += portInfo;
                config = config.replaceAll("remote(.*)", remote);
            } else if (port instanceof HostPort) {
                String remote = String.format(Locale.US, "remote %s %d %s", port.host, port.portNumber, port.protocol);
                config = config.replaceAll("remote(.*)", remote);
            }
        }
        // Sets a Unix management socket in the app's cache directory; management-hold makes
        // OpenVPN wait for a release over that socket, and management-query-passwords asks for
        // credentials there.
        config += String.format(Locale.US, "\r\nmanagement /data/data/%s/cache/mgmtsocket unix\r\n", context.getPackageName());
        config += "management-client\r\n";
        config += "management-query-passwords\r\n";
        config += "management-hold\r\n";
        config += "machine-readable-output\r\n";
        CacheFiles.writeString(cfgPath, config, "UTF-8");
    }

    /**
     * Produces "<package>.vpnsdk.<action>"; with a null context the prefix is empty, giving
     * ".vpnsdk.<action>".
     */
    public static String getVpnSdkAction(Context context, String action) {
        String prefix = context == null ? "" : context.getPackageName();
        return prefix + ".vpnsdk." + action;
    }

    @SuppressLint("WrongConstant")
    public static String getMetaDataString(Context context, String key, String def) {
        try {
            // A missing meta-data bundle throws inside the try, so the default is returned; empty
            // values also fall back to the default.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 129);
            Bundle bd = ai.metaData;
            String value = bd.getString(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return def;
    }

    /**
     * Returns the Base64 SHA-1 of the first signing certificate, or "-" on failure. The hash is 20
     * bytes, i.e. 28 Base64 characters, enough for the 24-character AES key; "-" is too short, so
     * the AES helpers return null with it.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getAppSignature(Context context) {
        try {
            Signature[] sign = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : sign) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(signature.toByteArray());
                String hash = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(hash)) {
                    // Base64.DEFAULT ends the output with a newline, which trim removes.
                    return hash.trim();
                }
            }
        } catch (Exception ex) {
        }
        return "-";
    }

    /**
     * Concatenates fixed labels and values in a fixed order and returns the lowercase hex SHA-1
     * (40 chars); changing any label, value or the order changes the token. It returns "-" on
     * failure.
     */
    public static String buildAuthToken(Context context, String nonce) {
        try {
            String signature = getAppSignature(context);
            StringBuilder s = new StringBuilder();
            s.append("apk_sign");
            s.append(signature);
            s.append("app_package_name");
            s.append(context.getPackageName());
            s.append("app_ver_code");
            s.append(getVersionCode(context));
            s.append("app_ver_name");
            s.append(getVersionName(context));
            s.append("nonce");
            s.append(nonce);
            s.append("auth_appkey");
            s.append("YOUR_AUTH_APP_KEY");
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(s.toString().getBytes());
            return toHex(digest.digest());
        } catch (Exception ex) {
            return "-";
        }
    }

    public static String sha1Hex(String s) {
        // Null or empty input gives null rather than a hash of the empty string.
        if (TextUtils.isEmpty(s)) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(s.getBytes());
            return toHex(digest.digest());
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Converts each byte to two lowercase hex chars, high nibble first, e.g. 0xAB gives "ab".
     */
    private static String toHex(byte[] bs) {
        char[] chars = "0123456789abcdef".toCharArray();
        char[] hex = new char[bs.length * 2];
        final int mask = 0x0F;
        int v;
        for (int j = 0; j < bs.length; j++) {
            v = bs[j] & 0xFF;
            hex[j * 2] = chars[v >>> 4];
            hex[j * 2 + 1] = chars[v & mask];
        }
        return new String(hex);
    }

    @SuppressLint("GetInstance")
    static byte[] encryptAes(byte[] src, String key) {
        if (src == null || TextUtils.isEmpty(key) || key.length() < 24) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key bytes come from the default charset, so non-ASCII characters can make the
            // key a length AES rejects, which ends in the null return.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 24).getBytes(), "AES"));
            return cipher.doFinal(src);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Base64-decodes the stored password and decrypts it with the app signature as key. The
     * plaintext is returned Base64-encoded again, not as text; a decryption failure logs a stat
     * event and returns null.
     */
    public static String decryptIpsecPassword(Context context, String encryptedPassword) {
        if (TextUtils.isEmpty(encryptedPassword)) return null;
        String eventName = "vpn_ipsec_password_exception";
        byte[] encBytes = android.util.Base64.decode(encryptedPassword, android.util.Base64.NO_WRAP);
        String key = VpnHelper.getAppSignature(context);
        byte[] pwdBytes = decryptAes(context, encBytes, key, null);
        if (pwdBytes != null) {
            return android.util.Base64.encodeToString(pwdBytes, android.util.Base64.NO_WRAP);
        } else {
            StatLogger.logEvent(context, eventName);
        }
        return null;
    }

    @SuppressLint("GetInstance")
    static byte[] decryptAes(Context context, byte[] src, String key, String prefKey) {
        if (src == null || TextUtils.isEmpty(key) || key.length() < 24) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(0, 24).getBytes(), "AES"));
            return cipher.doFinal(src);
        } catch (Exception e) {
            Crashlytics.logException(e);
            if (!TextUtils.isEmpty(prefKey)) {
                VpnHelper.getPrefs(context).edit().putBoolean(prefKey, false).apply();
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public static String getNetworkStatus(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager == null) return "unknown";
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnected()) return "wifi";
        if (mobileInfo != null && mobileInfo.isConnected()) {
            return VpnHelper.getMobileNetworkGeneration(context);
        } else {
            if (wifiInfo == null) {
                return "null_wifi";
            } else {
                if (mobileInfo == null) {
                    return "null_mobile";
                }
            }
        }
        return "no_net";
    }

    /**
     * Maps the telephony network type to "2G", "3G" or "4G"; value 19 is grouped with 4G, and any
     * type not listed gives "unknown".
     */
    private static String getMobileNetworkGeneration(Context context) {
        String defaultTag = "unknown";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return "null_tel_manager";
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19:
                return "4G";
            default:
        }
        return defaultTag;
    }

    @SuppressLint("WrongConstant")
    public static int getAppType(Context context) {
        int type = -1;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 129);
            Bundle bd = ai.metaData;
            type = bd.getInt("app_type");
        } catch (Exception ignored) {

        }
        return type;
    }

    /**
     * A null or empty tab removes the key, so getCustomServerTab then returns null.
     */
    public static void setCustomServerTab(Context context, String tab) {
        if (TextUtils.isEmpty(tab)) {
            VpnHelper.getPrefs(context).edit().remove("custom_server_tab").apply();
        } else {
            VpnHelper.putStringPref(context, "custom_server_tab", tab);
        }
    }

    public static String getCustomServerTab(Context context) {
        return VpnHelper.getStringPref(context, "custom_server_tab");
    }

    /**
     * Picks the encrypt config entry for the lowercase current country code, e.g. "??" for an
     * unknown one, or else the "default" entry. A present key whose value is not an object yields
     * null without falling back.
     */
    public static JSONObject getEncryptConfig(Context context) {
        JSONObject config = ConfigFetcher.getConfig("encrypt_config");
        if (config != null) {
            String curCode = getCountryCode(context).toLowerCase(Locale.US);
            if (config.has(curCode)) {
                return config.optJSONObject(curCode);
            }
            return config.optJSONObject("default");
        }
        return null;
    }

    /**
     * Deletes obsolete cache files at most once; the done flag is set before deleting, so failed
     * deletions are not retried.
     */
    public static void deleteUnusedFiles(Context context) {
        if (getPrefs(context).getBoolean("deleted_unused_files", false)) {
            return;
        }
        getPrefs(context).edit().putBoolean("deleted_unused_files", true).apply();
        String[] unusedFiles = new String[]{"server_failed_oc.json", "server_valid_cached_oc.ser", "server_areas_oc.json"};
        for (String unusedFile : unusedFiles) {
            String cachePath = VpnHelper.cachePath(context, unusedFile);
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }
}
