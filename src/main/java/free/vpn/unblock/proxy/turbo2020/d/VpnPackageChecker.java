/*
 * Decides from remote config whether this app's own package is listed as disallowed for VPN use.
 */
package free.vpn.unblock.proxy.turbo2020.d;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.stat.config.ConfigFetcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnPackageChecker {
    /**
     * Returns true only on API 21 and later, when the "disallow_vpn_pkgs_param" config has a
     * "pkgs" array containing this app's exact package name. A missing config or array returns
     * false.
     */
    public static boolean isVpnDisallowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JSONObject params = ConfigFetcher.getConfig("disallow_vpn_pkgs_param");
            if (null != params) {
                JSONArray pkgList = params.optJSONArray("pkgs");
                if (null != pkgList) {
                    for (int i = 0; i < pkgList.length(); i++) {
                        String pkg = pkgList.optString(i);
                        if (TextUtils.equals(pkg, context.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
