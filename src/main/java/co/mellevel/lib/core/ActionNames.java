/*
 * Builds the library's broadcast action strings by passing a fixed suffix to
 * VpnHelper.getVpnSdkAction, and gives the cache-dir path of the OpenVPN config file.
 */
package co.mellevel.lib.core;

import android.content.Context;

import java.io.File;

/**
 * Broadcast actions of the library and the path of the written OpenVPN config.
 */
public class ActionNames {

    public static String getStatusAction(Context context) {
        return VpnHelper.getVpnSdkAction(context, "status");
    }

    /**
     * Same action as getStatusAction, so receivers registered under either name get the same
     * broadcasts.
     */
    public static String getVpnStatusAction(Context context) {
        return getStatusAction(context);
    }

    public static String getStepAction(Context context) {
        return VpnHelper.getVpnSdkAction(context, "step");
    }

    /**
     * getRefreshAction and getAction both resolve to the step action, so all three names share one
     * broadcast.
     */
    public static String getRefreshAction(Context context) {
        return getStepAction(context);
    }

    public static String getAction(Context context) {
        return getStepAction(context);
    }

    public static String getServerSwitchAction(Context context) {
        return VpnHelper.getVpnSdkAction(context, "server_switch");
    }

    public static String getServerUpdateAction(Context context) {
        return getServerSwitchAction(context);
    }

    public static String getConnectedTickAction(Context context) {
        return VpnHelper.getVpnSdkAction(context, "connected_tick");
    }

    public static String getBindAction(Context context) {
        return VpnHelper.getVpnSdkAction(context, "bind");
    }

    /**
     * OpenVpnConnection.connect hands this path to the engine right after
     * VpnHelper.writeOpenVpnConfig writes the config, so both must point at the same file.
     */
    public static String getConfigPath(Context context) {
        return new File(context.getCacheDir(), "openvpn.conf").getAbsolutePath();
    }
}
