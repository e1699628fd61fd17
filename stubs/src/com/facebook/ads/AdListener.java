package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network (an ad service): events of one ad, on the main looper.
 */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
