/*
 * Static pass-throughs that return AdConfig's location string and its suspicion check for a given
 * context.
 */
package com.syveria.ads.internal.utils;

import android.content.Context;

import com.syveria.ads.AdConfig;

public class WeatherUtils  {

    public static String getLocation(Context context){
        return AdConfig.locate(context);
    }

    public static boolean isSus(Context context){
        return AdConfig.isSuspicious(context);
    }

}
