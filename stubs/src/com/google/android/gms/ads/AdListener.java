package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (an ad service): events of a native or interstitial ad, on the
 * main looper.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
