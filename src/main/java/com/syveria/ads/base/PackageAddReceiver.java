/*
 * Forwards each received broadcast, with its context and intent, to PackageAddedReceiver's static
 * onReceive handler.
 */
package com.syveria.ads.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syveria.ads.PackageAddedReceiver;

public class PackageAddReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageAddedReceiver.onReceive(context, intent);
    }
}
