package com.syveria.ads;

import android.content.Context;
import android.content.Intent;

/**
 * Handles an installed app (base.PackageAddReceiver forwards ACTION_PACKAGE_ADDED here): the
 * prepared in-house ads that promote it are forgotten.
 */
public class PackageAddedReceiver {

    public static void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            AdCacheManager.getInstance(context).removePackage(intent.getData().getSchemeSpecificPart());
        }
    }
}
