/*
 * Runs on a background thread to get the VPN server list, pick a subset for each protocol, ping
 * it, and publish the results to UserManager's static lists and to cache files and preferences.
 * run() first makes sure an account exists, activating one when UserManager.userInfo is null. It
 * then calls fetchServerList, which tries the API, an on-disk cache, an asset bundled in the
 * package and a remote config entry in that order, and stops at the first non-null list.
 * selectServers picks servers for each protocol, and pingAll and pingIpsecServers ping the picks
 * in batches, publishing partial results between batches. Each phase is broadcast through setStep
 * and mostly logged through reportStep; static flags let other code request another pass, and one
 * JSON ping report built across phases is posted at the end.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.core.CacheFiles;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.node.Account;
import co.mellevel.lib.node.HostPort;
import co.mellevel.lib.node.KeyedPort;
import co.mellevel.lib.node.Port;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.node.ServerType;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.StatRecord;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.config.ConfigFetcher;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.services.b.i;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one pass, and a restarted pass on the same thread reuses its state. start()
 * is guarded by a static flag, while startTime, fromFallback, config and pingReport belong to the
 * instance.
 */
public class ServerListFetcher extends Thread {

    /**
     * Set by start() and at the start of run(), and cleared only at the very end, after any
     * restart pass has finished.
     */
    private static volatile boolean running = false;
    /**
     * Set by requestRestart() only while a pass runs. At the end of a successful pass it starts
     * another pass only if hasNoVipServers() holds.
     */
    private static volatile boolean restartRequested = false;
    /**
     * Set through setForceRestart() only while a pass runs. Unlike restartRequested, it starts
     * another pass after any successful pass, whatever the server list holds.
     */
    private static volatile boolean forceRestart = false;
    /**
     * The last step passed to setStep. It is static and volatile so other threads can poll it
     * through getCurrentStep() without a reference to this thread.
     */
    private static volatile VpnStep currentStep = VpnStep.STEP_INIT;
    /**
     * The "config" object of the last parsed server list. parseServers reads its "openvpn" entry,
     * or the object itself, as the port source for OpenVPN entries without their own config.
     */
    private JSONObject config;
    /**
     * Created by whichever ping phase runs first and filled with valid and invalid hosts for each
     * protocol, then posted by reportPingResult. It is set to null when a JSON put fails, which
     * drops the whole report.
     */
    private JSONObject pingReport;

    private Context context;
    /**
     * Creation time of this thread. reportStep measures elapsed seconds from it, and a restarted
     * pass does not reset it.
     */
    private long startTime;
    /**
     * True when the list came from the bundled asset or the remote config. It suppresses
     * flushServerCache and the building of server groups in pickServers.
     */
    private boolean fromFallback = false;

    public ServerListFetcher(Context context) {
        // The application context is kept rather than the caller's context, so the thread holds no
        // reference to an Activity it was started from.
        this.context = context.getApplicationContext();
        this.startTime = System.currentTimeMillis();
    }

    public static boolean isRunning() {
        return running;
    }

    public static VpnStep getCurrentStep() {
        return currentStep;
    }

    /**
     * Fresh only when both the last successful ping and the last API list download fall on today's
     * calendar day, as DateUtils.isToday judges it, and an account is loaded.
     */
    public static boolean isServerCacheFresh(Context context) {
        return (DateUtils.isToday(VpnHelper.getLongPref(context, "server_ping_time"))
                && DateUtils.isToday(VpnHelper.getLongPref(context, "server_list_time"))) && UserManager.userInfo != null;
    }

    /**
     * True when no pass is running and the cached data is not fresh, so a new pass has something
     * to update.
     */
    public static boolean isIdle(Context context) {
        return !isRunning() && !isServerCacheFresh(context);
    }

    @Override
    public synchronized void start() {
        // Guards against starting a second pass while one is running. The static flag is checked
        // and set under the class lock, so of two start() calls made close together only one
        // gets past this check.
        synchronized (ServerListFetcher.class) {
            if (running) {
                return;
            }
            running = true;
        }
        super.start();
    }

    @Override
    public void run() {
        // Set again here because run() calls itself for a restart and can also be called directly,
        // which bypasses start().
        running = true;
        // Only an AuthorizeException clears this flag. Any other failure is logged and still
        // counts as success, so STEP_FINISH is sent and a restart may follow.
        boolean success = true;
        try {
            // Without a network the pass skips all fetching and pinging; only STEP_FINISH is
            // broadcast, and the cache is left as it is.
            if (VpnHelper.isNetworkConnected(context)) {
                VpnHelper.loadBackupApiServers();
                // Without an account, activate() fetches one. With one, the remaining time is
                // refreshed on its own thread only when stale, so that query runs alongside this
                // pass.
                if (UserManager.userInfo == null) {
                    activate();
                } else if (RemainTimeQueryThread.isRemainTimeStale(context)) {
                    new RemainTimeQueryThread(context, UserManager.userInfo).start();
                }

                // fetchServerList throws AuthorizeException when the API answers with auth_passed
                // false, and that skips all selection and pinging below.
                List<ServerInfo> serverList = fetchServerList();
                // Groups from the previous pass are cleared before pickServers refills them, so a
                // pass that gets no servers leaves no groups behind.
                UserManager.serverGroups.clear();
                if (serverList != null && !serverList.isEmpty()) {
                    // The preferred protocol decides only which ping phase runs first; both
                    // protocols are selected and pinged in either branch.
                    String preferredProtocol = VpnManager.ensureInstance(context).getPreferredProtocol();
                    if (TextUtils.equals(preferredProtocol, "ipsec")) {
                        setStep(VpnStep.STEP_FILTER_SERVER);
                        List<ServerInfo> ipsecServers = selectServers(serverList, "ipsec");
                        List<ServerInfo> ovServers = selectServers(serverList, "ov");
                        setStep(VpnStep.STEP_FILTER_SERVER_SUCCESS);

                        // Multi-protocol mode is on exactly when at least one IPsec server was
                        // selected. parseServers drops every IPsec entry when IPsec is banned or
                        // EAP credentials are missing, which leaves this list empty.
                        if (ipsecServers.isEmpty()) {
                            VpnManager.ensureInstance(context).setMultiProtoEnabled(false);
                        } else {
                            VpnManager.ensureInstance(context).setMultiProtoEnabled(true);
                            pingIpsecServers(ipsecServers);
                        }

                        // VpnHelper.saveBackupServers runs only when the list came from the API or
                        // the on-disk cache, and is skipped for the bundled asset or remote
                        // config.
                        if (!fromFallback) {
                            flushServerCache();
                        }

                        // In this branch OpenVPN is pinged after IPsec. The ping time and
                        // version-code prefs are written by pingIpsecServers, because pingAndSort
                        // writes them only when the preferred protocol is "ov".
                        pingAll(ovServers);
                    } else {
                        setStep(VpnStep.STEP_FILTER_SERVER);
                        List<ServerInfo> ovServers = selectServers(serverList, "ov");
                        List<ServerInfo> ipsecServers = selectServers(serverList, "ipsec");
                        setStep(VpnStep.STEP_FILTER_SERVER_SUCCESS);

                        if (!fromFallback) {
                            flushServerCache();
                        }

                        // Here OpenVPN is pinged first. pingAndSort writes the ping prefs only
                        // when the preferred protocol equals "ov".
                        pingAll(ovServers);

                        if (ipsecServers.isEmpty()) {
                            VpnManager.ensureInstance(context).setMultiProtoEnabled(false);
                        } else {
                            VpnManager.ensureInstance(context).setMultiProtoEnabled(true);
                            pingIpsecServers(ipsecServers);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // An authorization failure marks the pass as failed, which skips STEP_FINISH and any
            // restart.
            if (e instanceof AuthorizeException) {
                success = false;
                setStep(VpnStep.STEP_FAIL_TO_AUTHORIZE);
            } else {
                Crashlytics.logException(e);
            }
        }

        // After a successful pass, a restart runs as a nested call on this same thread. The flags
        // are cleared before the call so the nested pass starts clean, and the return skips the
        // cleanup below because the nested pass does it.
        if (success) {
            setStep(VpnStep.STEP_FINISH);

            // restartRequested on its own restarts only when UserManager.serverList ended with no
            // premium entry, for example when pinging left it empty.
            if (forceRestart || (restartRequested && hasNoVipServers())) {
                restartRequested = false;
                forceRestart = false;
                run();
                return;
            }
        }

        // Clearing running last means start() accepts a new thread only after the restart
        // decision. Flags set between that check and here are discarded.
        running = false;
        restartRequested = false;
        forceRestart = false;

        // Runs after running is cleared, so a new pass may already start while this network call
        // is still on this thread. In a restart chain only the innermost call reaches here.
        reportPingResult();
    }

    /**
     * Calls saveBackupServers up to six times. Each of the first five
     * ConcurrentModificationExceptions sleeps 40 ms, 200 ms in all, before retrying, and the sixth
     * is logged and ends the loop. An interrupt during sleep propagates to run(), which logs it
     * and still counts the pass as successful.
     */
    private void flushServerCache() throws InterruptedException {
        int num = 0;
        while (true) {
            num += 1;
            try {
                VpnHelper.saveBackupServers(context);
                break;
            } catch (ConcurrentModificationException e) {
                if (num <= 5) {
                    sleep(40L);
                } else {
                    Crashlytics.logException(e);
                    break;
                }
            }
        }
    }

    /**
     * Pings IPsec servers in batches of 50 and splits them by delay into reachable and failed,
     * recording both in the ping report. It publishes the reachable ones, sorted, to
     * UserManager.backupServers and writes the failed host names to disk at most once a day.
     */
    private void pingIpsecServers(List<ServerInfo> serverList) {
        if (serverList == null || serverList.isEmpty()) {
            return;
        }

        ArrayList<ServerInfo> validServers = new ArrayList<>();
        JSONArray failedIpsec = new JSONArray();
        JSONArray validIpsec = new JSONArray();

        setStep(VpnStep.STEP_PING_SERVER_IPSEC);
        reportStep(VpnStep.STEP_PING_SERVER_IPSEC, "count", String.valueOf(serverList.size()));

        // Example: 120 servers give batches 0-50, 50-100 and 100-120. After each batch but the
        // last, its results are merged into UserManager.backupServers so readers see partial
        // results early.
        for (int i = 0; i < serverList.size(); i += 50) {
            int end = i + 50;
            if (end > serverList.size()) {
                end = serverList.size();
            }
            PingBatchTask task = new PingBatchTask();
            // The batch holds the same ServerInfo objects as serverList, so any delay the task
            // records on them is seen by the loop below.
            task.addServers(serverList.subList(i, end));
            task.execute();

            if (end < serverList.size()) {
                // A copy is passed rather than the subList view. mergeIpsecServers does nothing
                // while backupServers is empty.
                mergeIpsecServers(new ArrayList<>(serverList.subList(i, end)));
            }
        }

        for (ServerInfo serverInfo : serverList) {
            // A positive delay marks a reachable server. A delay of zero or less counts as failed,
            // and only the failed server's name is kept.
            if (serverInfo.delay > 0) {
                validServers.add(serverInfo);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("host", serverInfo.name);
                    jsonObject.put("latency", serverInfo.delay);
                    validIpsec.put(jsonObject);
                } catch (JSONException e) {
                    // ignore
                }
            } else {
                failedIpsec.put(serverInfo.name);
            }
        }

        Collections.sort(validServers);

        // The failed list is written at most once per calendar day: after today's timestamp is
        // stored, later passes today keep the earlier file, which getFailedServers reads back
        // during selection.
        boolean needCoolDown = DateUtils.isToday(VpnHelper.getLongPref(context, "server_failed_time_ipsec"));
        if (!needCoolDown) {
            VpnHelper.putLongPref(context, "server_failed_time_ipsec", System.currentTimeMillis());
            String pathFailed = VpnHelper.cachePath(context, "server_failed_ipsec.json");
            try {
                CacheFiles.writeString(pathFailed, failedIpsec.toString(), "UTF-8");
            } catch (Throwable e) {
                // ignore
            }
        }

        // The header is added only by the ping phase that runs first. IPsec results use the keys
        // valid_ipsec and invalid_ipsec so they sit beside the OpenVPN keys valid and invalid in
        // one object.
        try {
            if (pingReport == null) {
                pingReport = new JSONObject();
                pingReport.put("country", VpnHelper.getCountryCode(context));
                pingReport.put("app_type", VpnHelper.getAppType(context));
                pingReport.put("network", VpnHelper.getNetworkStatus(context));
            }
            pingReport.put("valid_ipsec", validIpsec);
            pingReport.put("invalid_ipsec", failedIpsec);
        } catch (Exception e) {
            // A failed put discards the whole report, including any OpenVPN results already added,
            // and the next phase starts a new one.
            pingReport = null;
        }

        // Replaces any partial list built by mergeIpsecServers with the complete, sorted result.
        UserManager.backupServers = validServers;
        VpnHelper.saveValidIpsecServers(context, UserManager.backupServers);
        if (validServers.isEmpty()) {
            setStep(VpnStep.STEP_PING_SERVER_ERROR_IPSEC);
            reportStep(VpnStep.STEP_PING_SERVER_ERROR_IPSEC, "count", "0");
        } else {
            setStep(VpnStep.STEP_PING_SERVER_SUCCESS_IPSEC);
            reportStep(VpnStep.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(validServers.size()));
        }

        // The version code and ping time are recorded only when IPsec is the preferred protocol.
        // The ping time is written only if some server answered, and isServerCacheFresh checks
        // that time.
        String preferredProtocol = VpnManager.ensureInstance(context).getPreferredProtocol();
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            VpnHelper.getPrefs(context).edit().putInt("valid_servers_version_code", VpnHelper.getVersionCode(context)).apply();
            if (validServers.size() > 0) {
                VpnHelper.putLongPref(context, "server_ping_time", System.currentTimeMillis());
            }
        }
    }

    /**
     * Overlays a finished batch on a copy of the current backupServers: an entry with the same
     * name is replaced in place, a new name is appended, and the sorted copy is published.
     * Example: current a, b and batch b2, c, where b2 shares b's name, give a, b2, c before
     * sorting. When backupServers is empty the batch is not published.
     */
    private void mergeIpsecServers(List<ServerInfo> serverList) {
        List<ServerInfo> results = new ArrayList<>(UserManager.backupServers);
        if (results.isEmpty()) {
            return;
        }

        for (ServerInfo serverInfo : serverList) {
            boolean exist = false;
            for (int i = 0; i < results.size(); i++) {
                ServerInfo server = results.get(i);
                if (TextUtils.equals(serverInfo.name, server.name)) {
                    results.set(i, serverInfo);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                results.add(serverInfo);
            }
        }

        Collections.sort(results);
        UserManager.backupServers = results;
    }

    /**
     * True when UserManager.serverList is null, empty or holds no premium entry. parseServers sets
     * premium for every type except FREE, so VIP and CUSTOM servers both count.
     */
    private boolean hasNoVipServers() {
        List<ServerInfo> serverList = UserManager.serverList;
        if (serverList == null || serverList.isEmpty()) {
            return true;
        }
        for (ServerInfo serverInfo : serverList) {
            if (serverInfo.premium) {
                return false;
            }
        }
        return true;
    }

    /**
     * Has effect only while a pass runs. A call made when no pass runs is dropped, not queued.
     */
    public static void requestRestart() {
        if (running) {
            restartRequested = true;
        }
    }

    /**
     * Follows the same rule as requestRestart and is ignored when no pass runs. Passing false
     * cancels an earlier forced restart.
     */
    public static void setForceRestart(boolean flag) {
        if (running) {
            forceRestart = flag;
        }
    }

    /**
     * Stores the step in the static field before broadcasting, so a receiver that calls
     * getCurrentStep() sees at least this step. The enum travels as a Serializable extra.
     */
    private void setStep(VpnStep step) {
        currentStep = step;
        Intent intent = new Intent(ActionNames.getStepAction(context));
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts and logs STEP_ACTIVATE, then STEP_ACTIVATE_SUCCESS or STEP_ACTIVATE_ERROR as
     * restoreAccount decides. An AuthorizeException from below skips the second step.
     */
    private void activate() throws AuthorizeException {
        setStep(VpnStep.STEP_ACTIVATE);
        reportStep(VpnStep.STEP_ACTIVATE, null, null);

        VpnStep step = VpnStep.STEP_ACTIVATE_ERROR;
        if (restoreAccount()) {
            step = VpnStep.STEP_ACTIVATE_SUCCESS;
        }

        setStep(step);
        reportStep(step, null, null);
    }

    /**
     * Tries the sources in order of preference and stops at the first non-null list: the API (only
     * with an account), the on-disk cache, the asset in the package, then the remote config. The
     * two last sources set fromFallback. On success the list's areas are saved and stored scores
     * are applied.
     */
    private List<ServerInfo> fetchServerList() throws AuthorizeException {
        // Reset on each call so a restarted pass does not inherit the previous source.
        fromFallback = false;
        setStep(VpnStep.STEP_GET_SERVER);
        reportStep(VpnStep.STEP_GET_SERVER, null, null);

        List<ServerInfo> serverList = null;
        boolean fromApi = false;

        // Without an account the API is skipped and the cache is tried directly.
        if (UserManager.userInfo != null) {
            serverList = requestServerList(UserManager.userInfo);
            if (serverList != null) {
                // applyStoredScores also deletes stored records whose host is not in this list.
                applyStoredScores(serverList);
                fromApi = true;
                setStep(VpnStep.STEP_GET_SERVER_FROM_API);
                reportStep(VpnStep.STEP_GET_SERVER_FROM_API, "count", String.valueOf(serverList.size()));
            }
        }

        if (serverList == null) {
            serverList = loadCachedServers();
            if (serverList != null) {
                setStep(VpnStep.STEP_GET_SERVER_FROM_CACHE);
                reportStep(VpnStep.STEP_GET_SERVER_FROM_CACHE, "count", String.valueOf(serverList.size()));
            }
        }

        if (serverList == null) {
            fromFallback = true;
            serverList = loadApkServers();
            if (serverList != null) {
                setStep(VpnStep.STEP_GET_SERVER_FROM_APK);
                reportStep(VpnStep.STEP_GET_SERVER_FROM_APK, "count", String.valueOf(serverList.size()));
            }
        }

        if (serverList == null) {
            fromFallback = true;
            serverList = loadRemoteConfigServers();
            if (serverList != null) {
                setStep(VpnStep.STEP_GET_SERVER_ONLINE);
                reportStep(VpnStep.STEP_GET_SERVER_ONLINE, "count", String.valueOf(serverList.size()));
            }
        }

        if (serverList == null || serverList.isEmpty()) {
            setStep(VpnStep.STEP_GET_SERVER_FAILED);
            reportStep(VpnStep.STEP_GET_SERVER_FAILED, "count", String.valueOf(0));
        } else {
            // Lists from the API already received their scores in applyStoredScores. Here stored
            // scores are copied without pruning stale records.
            if (!fromApi) {
                StatRoomDatabase db = StatRoomDatabase.getInstance(context);
                if (db != null) {
                    try {
                        List<StatRecord> records = db.serverStatDao().getAll();
                        if (records != null && !records.isEmpty()) {
                            for (StatRecord record : records) {
                                for (ServerInfo server : serverList) {
                                    if (TextUtils.equals(record.host, server.name)) {
                                        server.scoreRecord = record.scoreRecord;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // Saves the areas of every server before any filtering by protocol or ping result.
            VpnHelper.saveServerAreas(context, serverList);

            setStep(VpnStep.STEP_GET_SERVER_SUCCESS);
            reportStep(VpnStep.STEP_GET_SERVER_SUCCESS, "count", String.valueOf(serverList.size()));
        }
        return serverList;
    }

    /**
     * Fetches an account from the activate endpoint and, on success, stores it both in
     * UserManager.userInfo and through saveUser. When isAutoSwitchEnabled returns true,
     * RemainTimeQueryThread.run() is called directly, so its query runs on this thread before the
     * server list is fetched. Returns false only when fetchVpnAccount returns null.
     */
    private boolean restoreAccount() throws AuthorizeException {
        String url = ApiServers.getUrl(ApiServers.ApiType.ACTIVATE);
        Account account = VpnHelper.fetchVpnAccount(context, url);
        if (account != null) {
            UserManager.userInfo = account;
            boolean isUnlimited = VpnManager.ensureInstance(context).isAutoSwitchEnabled();
            if (isUnlimited) {
                UserManager.saveUser(context, account);
                new RemainTimeQueryThread(context, account).run();
                return true;
            }
            UserManager.saveUser(context, account);
            return true;
        }
        return false;
    }

    /**
     * Posts account, device and app details as JSON to the server-list endpoint and parses the
     * reply. A reply with auth_passed false throws AuthorizeException, and a missing key counts as
     * passed. Any other failure, or a reply with no servers, returns null so fetchServerList moves
     * on to the cache. A non-empty reply is written whole to server_offline.ser for
     * loadCachedServers.
     */
    private List<ServerInfo> requestServerList(Account account) throws AuthorizeException {
        try {
            JSONObject requestMap = new JSONObject();
            requestMap.put("token", account.token);
            requestMap.put("user_id", account.userId);
            String url = ApiServers.getUrl(ApiServers.ApiType.SERVER_LIST);
            // The nonce, between 0 and 9999999, is sent both in the body and, through
            // buildAuthToken, in the X-Auth-Token header.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
            String authToken = VpnHelper.buildAuthToken(context, nonce);

            String country = VpnHelper.getCountryCode(context);
            // For country "IR" with an unlimited account a fixed value is sent. Otherwise the SIM
            // operator code is sent when present, and the key is left out when it is empty or
            // there is no telephony service.
            if ("IR".equalsIgnoreCase(country) && UserManager.isUnlimited()) {
                requestMap.put("imsi", "43211");
            } else {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String imsi = manager.getSimOperator();
                    if (!TextUtils.isEmpty(imsi)) {
                        requestMap.put("imsi", imsi);
                    }
                }
            }
            requestMap.put("nonce", nonce);
            requestMap.put("app_package_name", context.getPackageName());
            requestMap.put("app_ver_code", VpnHelper.getVersionCode(context));
            requestMap.put("app_ver_name", VpnHelper.getVersionName(context));
            requestMap.put("is_connected", VpnManager.ensureInstance(context).isServiceRunning());
            requestMap.put("user_country", country);
            requestMap.put("os_lang", Locale.getDefault().toString());
            requestMap.put("is_contain_vip_servers", true);

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            headers.put("X-Auth-Token", authToken);
            // A body that is not valid JSON lands in the generic catch and returns null.
            JSONObject jsonObject = new JSONObject(HttpClient.getInstance().postJson(url, headers, requestMap));
            if (!jsonObject.optBoolean("auth_passed", true)) {
                throw new AuthorizeException("unauthorized");
            }
            List<ServerInfo> serverList = parseServerList(jsonObject);
            if (serverList != null && serverList.size() != 0) {
                String pathOffline = VpnHelper.cachePath(context, "server_offline.ser");
                SharedPreferences prefs = VpnHelper.getPrefs(context);
                // The stored flag defaults to true and is used as it is when true. When it is
                // false, encryption is turned back on if i.g returns true or the encryption config
                // marks it mandatory. Example: flag false, i.g false and no config give a
                // plain-text file.
                boolean canEncrypt = prefs.getBoolean("cached_server_encryption", true);
                if (!canEncrypt) {
                    JSONObject configEncryption = VpnHelper.getEncryptConfig(context);
                    boolean isRooted = i.g(context);
                    boolean isMandatory = (configEncryption != null && configEncryption.optBoolean("cached_server_mandatory", false));
                    canEncrypt = isRooted || isMandatory;
                }
                if (canEncrypt) {
                    CacheFiles.writeEncryptedString(pathOffline, jsonObject.toString(), "UTF-8", VpnHelper.getAppSignature(context));
                } else {
                    CacheFiles.writeString(pathOffline, jsonObject.toString(), "UTF-8");
                }
                // The version code and timestamp feed loadCachedServers and isServerCacheFresh.
                // The flag records how the file was written so the reader picks the matching
                // decoder.
                prefs.edit()
                        .putInt("pref_cache_server_list_version_code", VpnHelper.getVersionCode(context))
                        .putLong("server_list_time", System.currentTimeMillis())
                        .putBoolean("cached_server_encryption", canEncrypt)
                        .apply();
                return serverList;
            }
            return null;
        } catch (AuthorizeException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies each stored score onto the server with the same host and deletes records whose host
     * matches no server. Example: records for hosts a and z and a list of a and b give a its
     * score, leave b unchanged and delete z. Database errors end the method quietly.
     */
    private void applyStoredScores(List<ServerInfo> serverList) {
        if (serverList == null || serverList.isEmpty()) {
            return;
        }

        StatRoomDatabase db = StatRoomDatabase.getInstance(context);
        if (db == null) {
            return;
        }

        List<StatRecord> records;
        try {
            records = db.serverStatDao().getAll();
        } catch (Exception e) {
            return;
        }
        if (records == null || records.isEmpty()) {
            return;
        }

        List<StatRecord> invalidRecords = new ArrayList<>();
        for (StatRecord record : records) {
            boolean found = false;
            for (ServerInfo server : serverList) {
                if (TextUtils.equals(record.host, server.name)) {
                    found = true;
                    server.scoreRecord = record.scoreRecord;
                    break;
                }
            }
            if (!found) {
                invalidRecords.add(record);
            }
        }
        if (!invalidRecords.isEmpty()) {
            try {
                db.serverStatDao().delete(invalidRecords.toArray(new StatRecord[]{}));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * True when the remote config mandatory_apk_servers_config lists the device country under
     * countries, compared without case. A missing config, a missing key or a JSON error gives
     * false.
     */
    private boolean isMandatoryApkCountry() {
        JSONObject config = ConfigFetcher.getConfig("mandatory_apk_servers_config");
        if (config != null) {
            try {
                String country = VpnHelper.getCountryCode(context);
                JSONArray countries = config.getJSONArray("countries");
                if (countries != null && countries.length() > 0) {
                    for (int i = 0; i < countries.length(); i++) {
                        String item = countries.getString(i);
                        if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase(country)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Reads the list cached by requestServerList and decrypts it when the stored flag says it was
     * encrypted. Returns null, so the bundled asset is tried next, when the file is missing,
     * empty, unparsable or holds no servers, and on any Throwable.
     */
    private List<ServerInfo> loadCachedServers() {
        try {
            SharedPreferences prefs = VpnHelper.getPrefs(context);
            int listVersionCode = prefs.getInt("pref_cache_server_list_version_code", 0);
            int currentVersionCode = VpnHelper.getVersionCode(context);
            // After an app update, in a country listed by isMandatoryApkCountry, a cache written
            // by an older version is skipped so the list bundled with the new version is used.
            // Example: cache written at version 40 and app now 41 in a listed country returns
            // null.
            if (currentVersionCode > listVersionCode && isMandatoryApkCountry()) {
                return null;
            }
            String path = VpnHelper.cachePath(context, "server_offline.ser");
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            JSONObject configObject = VpnHelper.getEncryptConfig(context);
            boolean isRooted = i.g(context);
            String encryptionPrefKey = null;
            // A pref key is passed only when i.g returns false, the encryption config exists, and
            // encryption is not mandatory. Otherwise null is passed.
            if (!isRooted && configObject != null) {
                boolean isEncryptMandatory = configObject.optBoolean("cached_server_mandatory", false);
                if (!isEncryptMandatory) {
                    encryptionPrefKey = "cached_server_encryption";
                }
            }
            // Defaults to true, the same default requestServerList uses when it writes the file.
            boolean isEncrypted = prefs.getBoolean("cached_server_encryption", true);
            String json;
            if (isEncrypted) {
                json = CacheFiles.readEncryptedString(context, path, "UTF-8", VpnHelper.getAppSignature(context), encryptionPrefKey);
            } else {
                json = CacheFiles.readString(path, "UTF-8");
            }

            if (TextUtils.isEmpty(json)) {
                return null;
            }
            List<ServerInfo> serverList = parseServerList(new JSONObject(json));
            if (serverList == null || serverList.size() == 0) {
                return null;
            }
            return serverList;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads server_offline.ser from the app's assets, decrypted with the app signature, and parses
     * it. Any failure returns null so the remote config is tried next.
     */
    private List<ServerInfo> loadApkServers() {
        try {
            String json = VpnHelper.readDecryptedAsset(context, "server_offline.ser", VpnHelper.getAppSignature(context));
            if (json == null) {
                return null;
            }
            List<ServerInfo> serverList = parseServerList(new JSONObject(json));
            if (serverList == null || serverList.size() == 0) {
                return null;
            }
            return serverList;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The last source, the online_servers remote config. It is parsed in the same format as an API
     * reply, so its config part is applied by parseServerList too.
     */
    private List<ServerInfo> loadRemoteConfigServers() {
        JSONObject config = ConfigFetcher.getConfig("online_servers");
        if (config != null) {
            try {
                List<ServerInfo> serverList = parseServerList(config);
                if (serverList == null || serverList.size() == 0) {
                    return null;
                }
                return serverList;
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Builds the list of servers to ping for one protocol. Servers named in the failed-host file
     * are removed first and held back, and up to 3 free servers per key are picked from the rest.
     * When fewer than 10 are picked, the held-back servers are appended and the total is capped at
     * 20; unlimited accounts also get up to 3 premium servers per key at the front. Example: 6
     * picks and 30 held back give 36, cut to 20.
     */
    private List<ServerInfo> selectServers(List<ServerInfo> serverList, String protocol) {
        ArrayList<ServerInfo> temp = new ArrayList<>(serverList);

        List<ServerInfo> failedServers = getFailedServers(temp, protocol);
        List<ServerInfo> resultData = new ArrayList<>(pickServers(temp, protocol, 3, false));
        if (resultData.size() < 10) {
            resultData.addAll(failedServers);
            if (resultData.size() > 20) {
                resultData = resultData.subList(0, 20);
            }
        }
        if (UserManager.isUnlimited()) {
            resultData.addAll(0, pickServers(temp, protocol, 3, true));
        }

        // dedupeByHost returns HashMap values, so callers must not rely on the premium-first order
        // built above.
        return dedupeByHost(resultData);
    }

    /**
     * For duplicate names the last entry wins, since each put replaces the earlier one.
     */
    private List<ServerInfo> dedupeByHost(List<ServerInfo> data) {
        Map<String, ServerInfo> map = new HashMap<>();
        for (ServerInfo info : data) {
            map.put(info.name, info);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Reads the failed-host file written by the ping phase for this protocol and moves every
     * server whose name it lists out of temp into the returned list. It returns an empty list when
     * the file is missing or unreadable. temp is changed in place, which is why selectServers
     * passes a copy.
     */
    private List<ServerInfo> getFailedServers(List<ServerInfo> temp, String protocol) {
        List<ServerInfo> failedServers = new ArrayList<>();
        try {
            String path;
            if (TextUtils.equals(protocol, "ipsec")) {
                path = VpnHelper.cachePath(context, "server_failed_ipsec.json");
            } else {
                path = VpnHelper.cachePath(context, "server_failed.json");
            }
            File file = new File(path);
            if (!file.exists()) {
                return failedServers;
            }

            JSONArray array = new JSONArray(CacheFiles.readString(path, "UTF-8"));

            Set<String> set = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                String host = array.getString(i);
                set.add(host);
            }

            for (Iterator<ServerInfo> it = temp.iterator(); it.hasNext(); ) {
                ServerInfo serverInfo = it.next();
                if (set.contains(serverInfo.name)) {
                    failedServers.add(serverInfo);
                    it.remove();
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return failedServers;
    }

    /**
     * Groups servers of one protocol and one tier, where premium equals unlimited, by
     * VpnHelper.serverKey and picks at most limit from each group. IPsec groups take their
     * highest-load entries. OpenVPN groups skip servers without ports and split the rest at score
     * 4, then take the best-scoring high server, the highest-load remaining high servers, and
     * high-load low-score servers until limit is reached.
     */
    private List<ServerInfo> pickServers(List<ServerInfo> serverList, String protocol, int limit, boolean unlimited) {
        Map<String, List<ServerInfo>> tempData = new HashMap<>();
        for (ServerInfo serverInfo : serverList) {
            if (serverInfo.premium != unlimited) {
                continue;
            }
            if (!TextUtils.equals(serverInfo.protocol, protocol)) {
                continue;
            }

            String key = VpnHelper.serverKey(serverInfo);
            if (!tempData.containsKey(key)) {
                tempData.put(key, new ArrayList<ServerInfo>());
            }
            tempData.get(key).add(serverInfo);
        }

        // Orders by load, highest first.
        Comparator<ServerInfo> loadComparator = new Comparator<ServerInfo>() {
            @Override
            public int compare(ServerInfo o1, ServerInfo o2) {
                if (o1.load > o2.load) {
                    return -1;
                } else if (o1.load < o2.load) {
                    return 1;
                }
                return 0;
            }
        };
        List<ServerInfo> resultData = new ArrayList<>();
        if (TextUtils.equals(protocol, "ipsec")) {
            for (List<ServerInfo> temp : tempData.values()) {
                Collections.sort(temp, loadComparator);
                resultData.addAll(temp.subList(0, Math.min(limit, temp.size())));
            }
        } else {
            Comparator<ServerInfo> scoreComparator = new Comparator<ServerInfo>() {
                @Override
                public int compare(ServerInfo o1, ServerInfo o2) {
                    if (o1.scoreRecord > o2.scoreRecord) {
                        return -1;
                    } else if (o1.scoreRecord < o2.scoreRecord) {
                        return 1;
                    }
                    return 0;
                }
            };

            for (List<ServerInfo> temp : tempData.values()) {
                List<ServerInfo> highScoreData = new ArrayList<>();
                List<ServerInfo> lowScoreData = new ArrayList<>();
                for (ServerInfo serverInfo : temp) {
                    if (serverInfo.getPorts() == null || serverInfo.getPorts().isEmpty()) {
                        continue;
                    }

                    // Example with limit 3: high scores 7, 5 and 4 plus one low server pick the
                    // score-7 server first, then the other two by load. No low server is added
                    // because count has reached 3.
                    if (serverInfo.scoreRecord >= 4) {
                        highScoreData.add(serverInfo);
                    } else {
                        lowScoreData.add(serverInfo);
                    }
                }

                int count = 0;
                if (!highScoreData.isEmpty()) {
                    Collections.sort(highScoreData, scoreComparator);
                    resultData.add(highScoreData.remove(0));
                    count += 1;
                    if (!highScoreData.isEmpty()) {
                        Collections.sort(highScoreData, loadComparator);
                        List<ServerInfo> subServers = highScoreData.subList(0, Math.min(limit - 1, highScoreData.size()));
                        resultData.addAll(subServers);
                        count += subServers.size();

                        // High-score servers beyond those picked are stored as a group in
                        // UserManager.serverGroups, keyed by the serverKey of the highest-load
                        // one, but only when the list did not come from a fallback source.
                        // Example: five high servers give one pick by score, two by load and a
                        // group of two.
                        if (!fromFallback && highScoreData.size() > subServers.size()) {
                            List<ServerInfo> groupServers = highScoreData.subList(subServers.size(), highScoreData.size());
                            Collections.sort(groupServers, loadComparator);
                            String key = VpnHelper.serverKey(groupServers.get(0));
                            UserManager.serverGroups.put(key, groupServers);
                        }
                    }
                }
                if (count < limit && !lowScoreData.isEmpty()) {
                    Collections.sort(lowScoreData, loadComparator);
                    resultData.addAll(lowScoreData.subList(0, Math.min(limit - count, lowScoreData.size())));
                }
            }
        }
        return resultData;
    }

    /**
     * Broadcasts and logs the ping phase around pingAndSort: CANCEL when it returns null, which
     * here means the input was empty, and otherwise SUCCESS or ERROR by whether any server kept
     * ports.
     */
    private void pingAll(List<ServerInfo> serverList) {
        int len = serverList.size();

        setStep(VpnStep.STEP_PING_SERVER);
        reportStep(VpnStep.STEP_PING_SERVER, "count", String.valueOf(len));

        List<ServerInfo> result = pingAndSort(serverList);
        if (result == null) {
            setStep(VpnStep.STEP_PING_SERVER_CANCEL);
            reportStep(VpnStep.STEP_PING_SERVER_CANCEL, null, null);
            return;
        }

        VpnStep step;
        if (result.size() > 0) {
            step = VpnStep.STEP_PING_SERVER_SUCCESS;
        } else {
            step = VpnStep.STEP_PING_SERVER_ERROR;
        }
        setStep(step);
        reportStep(step, "count", String.valueOf(result.size()));
    }

    /**
     * Pings OpenVPN servers in batches, publishes partial results while later batches run, and
     * stores the reachable servers, sorted, in UserManager.serverList. For unlimited accounts
     * every premium server is pinged but only the first free server of each key. The skipped free
     * servers copy ports and delay afterwards from a similar server that was pinged.
     */
    private List<ServerInfo> pingAndSort(List<ServerInfo> serverList) {
        if (serverList == null) {
            return null;
        } else if (serverList.size() == 0) {
            return null;
        }

        List<ServerInfo> noPingServers = new ArrayList<>();
        List<ServerInfo> requestList;
        int batchSize;
        if (UserManager.isUnlimited()) {
            requestList = new ArrayList<>();
            List<String> pingedKeys = new ArrayList<>();
            for (ServerInfo server : serverList) {
                if (server.premium) {
                    requestList.add(server);
                } else {
                    String key = VpnHelper.serverKey(server);
                    if (!pingedKeys.contains(key)) {
                        requestList.add(server);
                        pingedKeys.add(key);
                    } else {
                        noPingServers.add(server);
                    }
                }
            }
            // Premium servers come first, and within each tier the order is by load, highest
            // first.
            Collections.sort(requestList, new Comparator<ServerInfo>() {
                @Override
                public int compare(ServerInfo o1, ServerInfo o2) {
                    if (o1.premium == o2.premium) {
                        if (o1.load > o2.load) {
                            return -1;
                        } else if (o1.load < o2.load) {
                            return 1;
                        }
                        return 0;
                    } else if (o1.premium) {
                        return -1;
                    }
                    return 1;
                }
            });
            // Unlimited accounts use batches of 25 when more than 40 servers are pinged and 20
            // otherwise; free accounts use 30.
            batchSize = (requestList.size() > 40) ? 25 : 20;
        } else {
            batchSize = 30;
            requestList = serverList;
        }

        int len = requestList.size();
        // Example: 70 servers with batches of 25 run 0-25, 25-50 and 50-70, with partial results
        // merged after the first two.
        for (int i = 0; i < len; i += batchSize) {
            int end = i + batchSize;
            if (end > len) {
                end = len;
            }
            PingTask task = new PingTask();
            task.addServers(requestList.subList(i, end));
            task.execute();

            if (end < len) {
                // penalizeLatency runs once per pass, just before the first merge, so only entries
                // already in UserManager.serverList at that point get the extra 500 ms.
                if (i == 0) {
                    penalizeLatency();
                }
                mergePingResults(new ArrayList<>(requestList.subList(i,end)));
            }
        }

        // A skipped server takes ports and delay from the first pinged server for which isSimilar
        // is true. One with no match keeps its own ports and is judged by those below.
        if (!noPingServers.isEmpty()) {
            for (ServerInfo server : noPingServers) {
                for (ServerInfo resultInfo : requestList) {
                    if (server.isSimilar(resultInfo)) {
                        server.setPorts(resultInfo.getPorts());
                        server.delay = resultInfo.delay;
                        break;
                    }
                }
            }
            requestList.addAll(noPingServers);
        }

        List<ServerInfo> validServers = new ArrayList<>();
        JSONArray failedServers = new JSONArray();
        JSONArray validOV = new JSONArray();
        for (ServerInfo serverInfo : requestList) {
            // In this phase a server counts as reachable when it still has ports, not by its delay
            // as in the IPsec phase.
            if (serverInfo.getPorts() == null || serverInfo.getPorts().size() <= 0) {
                failedServers.put(serverInfo.name);
            } else {
                validServers.add(serverInfo);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("host", serverInfo.name);
                    jsonObject.put("latency", serverInfo.delay);
                    validOV.put(jsonObject);
                } catch (JSONException e) {
                    // ignore
                }
            }
        }
        try {
            if (pingReport == null) {
                pingReport = new JSONObject();
                pingReport.put("country", VpnHelper.getCountryCode(context));
                pingReport.put("app_type", VpnHelper.getAppType(context));
                pingReport.put("network", VpnHelper.getNetworkStatus(context));
            }
            pingReport.put("valid", validOV);
            pingReport.put("invalid", failedServers);
        } catch (Exception e) {
            pingReport = null;
        }

        // As in the IPsec phase, the failed-host file is rewritten at most once per calendar day.
        boolean needCoolDown = DateUtils.isToday(VpnHelper.getLongPref(context, "server_failed_time"));
        if (!needCoolDown) {
            VpnHelper.putLongPref(context, "server_failed_time", System.currentTimeMillis());
            String pathFailed = VpnHelper.cachePath(context, "server_failed.json");
            try {
                CacheFiles.writeString(pathFailed, failedServers.toString(), "UTF-8");
            } catch (Throwable e) {
                // ignore
            }
        }

        // Replaces any partial list built by mergePingResults with the full sorted result before
        // saving it.
        Collections.sort(validServers);
        UserManager.serverList = validServers;
        VpnHelper.saveValidServers(context, UserManager.serverList);

        // Only the phase of the preferred protocol records the version code and the ping time.
        String preferredProtocol = VpnManager.ensureInstance(context).getPreferredProtocol();
        if (TextUtils.equals(preferredProtocol, "ov")) {
            VpnHelper.getPrefs(context).edit().putInt("valid_servers_version_code", VpnHelper.getVersionCode(context)).apply();
            // update server ping time
            if (validServers.size() > 0) {
                VpnHelper.putLongPref(context, "server_ping_time", System.currentTimeMillis());
            }
        }

        return validServers;
    }

    /**
     * Adds 500 ms to each positive delay in UserManager.serverList, changing the shared ServerInfo
     * objects in place. Entries with a delay of zero or less are left alone.
     */
    private void penalizeLatency() {
        List<ServerInfo> results = UserManager.serverList;
        for (ServerInfo serverInfo : results) {
            if (serverInfo.delay > 0) {
                serverInfo.delay += 500;
            }
        }
    }

    /**
     * Does the same merge as mergeIpsecServers but on UserManager.serverList: matching names are
     * replaced in place, new names are appended and the sorted copy is published. When serverList
     * is empty no partial result is published.
     */
    private void mergePingResults(List<ServerInfo> serverList) {
        List<ServerInfo> results = new ArrayList<>(UserManager.serverList);
        if (results.isEmpty()) {
            return;
        }

        for (ServerInfo serverInfo : serverList) {
            boolean exist = false;
            for (int i = 0; i < results.size(); i++) {
                ServerInfo server = results.get(i);
                if (TextUtils.equals(serverInfo.name, server.name)) {
                    results.set(i, serverInfo);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                results.add(serverInfo);
            }
        }
        Collections.sort(results);
        UserManager.serverList = results;
    }

    /**
     * Parses the server-list format shared by all four sources. An optional config object is
     * stored in the config field, may switch the preferred protocol and stores the IPsec EAP
     * credentials in prefs. servers, vip_servers and the first ext entry's servers are then parsed
     * and joined in that order, and the ext tag, or null without an ext entry, goes to
     * setCustomServerTab.
     */
    private List<ServerInfo> parseServerList(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("config")) {
            config = jsonObject.getJSONObject("config");
            if (config.has("connect_priority")) {
                JSONArray priorityArray = config.getJSONArray("connect_priority");
                if (priorityArray != null && priorityArray.length() != 0) {
                    // Only the first priority counts, and only when isForceProtocolSwitch is true.
                    // 4 selects IPsec and 3 OpenVPN, the same codes as service_type in
                    // parseServers, while any other value leaves the choice as it is.
                    int priority = priorityArray.getInt(0);
                    if (VpnManager.ensureInstance(context).isForceProtocolSwitch()) {
                        if (priority == 4) {
                            VpnManager.ensureInstance(context).setPreferredProtocol("ipsec");
                        } else if (priority == 3) {
                            VpnManager.ensureInstance(context).setPreferredProtocol("ov");
                        }
                    }
                }
            }

            // The credentials are stored before the servers are parsed because parseServers reads
            // them to decide whether IPsec entries are kept.
            if (config.has("ipsec")) {
                JSONObject ipsecConfig = config.getJSONObject("ipsec");
                String eapUser = ipsecConfig.getString("eap_user");
                String eapPasswd = ipsecConfig.getString("eap_passwd");
                VpnHelper.putStringPref(context, "eap_user", eapUser);
                VpnHelper.putStringPref(context, "eap_passwd", eapPasswd);
            }
        }

        // servers is required: a missing key throws JSONException, which each caller turns into a
        // null list.
        List<ServerInfo> serverList = parseServers(jsonObject.getJSONArray("servers"), ServerType.FREE);

        ArrayList<ServerInfo> vipServers = null;
        if (jsonObject.has("vip_servers")) {
            vipServers = parseServers(jsonObject.getJSONArray("vip_servers"), ServerType.VIP);
        }
        if (vipServers != null && !vipServers.isEmpty()) {
            serverList.addAll(vipServers);
        }

        String tag = null;
        // A tag with a non-empty servers array adds CUSTOM servers and keeps the tag. A non-empty
        // tag without servers leaves tag null, and an empty tag is passed on unchanged.
        if (jsonObject.has("ext")) {
            JSONArray extArray = jsonObject.optJSONArray("ext");
            if (extArray != null && extArray.length() > 0) {
                JSONObject extObject = extArray.optJSONObject(0);
                if (extObject != null) {
                    String extTag = extObject.optString("tag");
                    if (!TextUtils.isEmpty(extTag)) {
                        if (extObject.has("servers")) {
                            JSONArray customServerArray = extObject.optJSONArray("servers");
                            if (customServerArray != null && customServerArray.length() > 0) {
                                ArrayList<ServerInfo> customServerList = parseServers(customServerArray, ServerType.CUSTOM);
                                serverList.addAll(customServerList);
                                tag = extTag;
                            }
                        }
                    } else {
                        tag = extTag;
                    }
                }
            }
        }
        VpnHelper.setCustomServerTab(context, tag);
        return serverList;
    }

    /**
     * Turns each entry into a ServerInfo of the given type, with premium true for every type
     * except FREE. OpenVPN entries (service_type 3, the default) get ports from their own config,
     * else from the config field's openvpn object, else from the config field itself. IPsec
     * entries (4) get one TCP port 80 and are dropped when IPsec is banned or EAP credentials are
     * missing; any other service_type is dropped.
     */
    private ArrayList<ServerInfo> parseServers(JSONArray serverArray, ServerType type) throws JSONException {
        ArrayList<ServerInfo> serverList = new ArrayList<>();
        if (serverArray.length() == 0) {
            return serverList;
        }

        boolean ipsecUnavailable = VpnManager.ensureInstance(context).isIpsecBanned()
                || TextUtils.isEmpty(VpnHelper.getStringPref(context, "eap_user"))
                || TextUtils.isEmpty(VpnHelper.getStringPref(context, "eap_passwd"));
        for (int i = 0; i < serverArray.length(); i++) {
            JSONObject item = serverArray.getJSONObject(i);
            ServerInfo server = new ServerInfo(item.getString("country"));
            server.name = item.getString("host");
            server.load = item.optInt("load");
            server.premium = (type != ServerType.FREE);
            server.type = type;
            server.area = item.optString("city");

            // service type 3 is OpenVPN, 4 is IPsec
            int serviceType = item.optInt("service_type", 3);
            if (serviceType == 3) {
                server.protocol = "ov";
                JSONObject ports;
                if (item.has("config")) {
                    ports = item.getJSONObject("config");
                    applyPorts(server, ports);
                } else {
                    // The config field here holds the config object most recently parsed by this
                    // instance, which need not come from the current reply.
                    if (config.has("openvpn")) {
                        ports = config.getJSONObject("openvpn");
                        applyPorts(server, ports);
                    } else {
                        applyPorts(server, config);
                    }
                }
                serverList.add(server);
            } else if (serviceType == 4 && !ipsecUnavailable) {
                server.protocol = "ipsec";
                server.addPort(new HostPort(server.name, "tcp", 80));
                serverList.add(server);
            }
        }
        return serverList;
    }

    /**
     * Collects plain ports from ports.tcp and ports.udp, then keyed ports from prior_ports that
     * share its obscure-key and control-channel-mtu values, and adds all of them to the server in
     * that order. Missing arrays are skipped, and a non-numeric entry becomes port 0 through
     * optInt.
     */
    private void applyPorts(ServerInfo server, JSONObject ports) {
        List<Port> portList = new ArrayList<>();
        // parse ports
        if (ports.has("ports")) {
            JSONObject portObject = ports.optJSONObject("ports");

            JSONArray tcpArray = portObject.optJSONArray("tcp");
            if (tcpArray != null) {
                for (int i = 0; i < tcpArray.length(); i++) {
                    portList.add(new HostPort(server.name, "tcp", tcpArray.optInt(i)));
                }
            }

            JSONArray udpArray = portObject.optJSONArray("udp");
            if (udpArray != null) {
                for (int i = 0; i < udpArray.length(); i++) {
                    portList.add(new HostPort(server.name, "udp", udpArray.optInt(i)));
                }
            }
        }

        // parse prior ports
        if (ports.has("prior_ports")) {
            JSONObject portObject = ports.optJSONObject("prior_ports");
            String obscureKey = portObject.optString("obscure-key");
            int mtu = portObject.optInt("control-channel-mtu");

            JSONArray tcpArray = portObject.optJSONArray("tcp");
            if (tcpArray != null) {
                for (int i = 0; i < tcpArray.length(); i++) {
                    portList.add(new KeyedPort(obscureKey, mtu, server.name, "tcp", tcpArray.optInt(i)));
                }
            }

            JSONArray udpArray = portObject.optJSONArray("udp");
            if (udpArray != null) {
                for (int i = 0; i < udpArray.length(); i++) {
                    portList.add(new KeyedPort(obscureKey, mtu, server.name, "udp", udpArray.optInt(i)));
                }
            }
        }
        server.addPorts(portList);
    }

    /**
     * Logs a step event with the Wi-Fi state, the country, one optional key-value pair, and the
     * whole seconds since the thread was created as _value. Events after 120 s, or when the clock
     * moved backwards, are dropped. Since startTime is not reset, steps of a restarted pass past
     * that window go unlogged; example: 45.9 s elapsed logs _value 45.
     */
    private void reportStep(VpnStep step, String key, String value) {
        if (step == null) {
            return;
        }

        int watch = (int) ((System.currentTimeMillis() - startTime) / DateUtils.SECOND_IN_MILLIS);
        if (watch < 0 || watch > 120) {
            return;
        }

        Map<String, String> param = new HashMap<>();
        param.put("is_wifi", VpnHelper.isWifiConnected(context) ? "yes" : "no");
        param.put("country", VpnHelper.getCountryCode(context));
        param.put("_value", String.valueOf(watch));
        if (key != null && value != null) {
            param.put(key, value);
        }

        StatLogger.logEvent(context, step.eventName, param);
    }

    /**
     * Posts the collected report, with the user id added, when an account exists. With no account
     * or no report nothing is sent, and network errors are ignored.
     */
    private void reportPingResult() {
        if (pingReport != null && UserManager.userInfo != null) {
            try {
                pingReport.put("user_id", UserManager.userInfo.userId);
                HttpClient.getInstance().postJson(ApiServers.getUrl(ApiServers.ApiType.SERVER_PING), pingReport);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
