package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads (an ad service): the reward of a video watched to its end. The
 * project only hands it on.
 */
public class RewardItem {
}
