/*
 * Wraps a rewarded video ad from the Google Mobile Ads SDK behind the AdBase contract, and acts as
 * its own SDK listener. load() fetches a fresh SDK instance, requests an ad and reports the load
 * event. The SDK callbacks then feed AdBase's notify methods and the optional RewardListener. The
 * rewarded flag is cleared when playback starts, set when it completes, and handed to the listener
 * on close. Closing releases the instance and starts the next load at once, so a new ad is
 * requested right after each one is shown.
 */
package co.mellevel.lib.ad.admob;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.report.AdReporter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdmobRewardedAd extends AdBase implements RewardedVideoAdListener {
    private final String adUnitId;
    private RewardedVideoAd rewardedAd;
    private RewardListener listener;
    /**
     * True only after onRewardedVideoCompleted for the current playback, and reset in
     * onRewardedVideoStarted.
     */
    private boolean rewarded;

    public AdmobRewardedAd(Context context, String adUnitId) {
        // context is inherited from AdBase and must be set before createAd, which passes it to the
        // SDK.
        this.context = context;
        this.adUnitId = adUnitId;
        createAd();
    }

    private void createAd() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedAd.setRewardedVideoAdListener(this);
    }

    /**
     * Whoever asked for the video is told of the reward and of the close.
     */
    public void setRewardListener(RewardListener listener) {
        this.listener = listener;
    }

    public void release() {
        // After this, show() and isReady() return false until load() creates a new instance.
        if (rewardedAd != null) {
            rewardedAd.destroy(context);
            rewardedAd = null;
        }
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void reload() {
        load();
    }

    @Override
    public boolean show() {
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    @Override
    public void load() {
        // Each load fetches the instance again and registers this listener again, so a call after
        // release() still has an object to load into.
        createAd();

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("600A73BC2DEC87F46D720AB01B5F8F63");
        rewardedAd.loadAd(adUnitId, builder.build());
        AdReporter.reportEvent(context, "sdk100_load_", getPlacementName(), getAdName());
    }

    @Override
    public String getAdName() {
        return "video_admob";
    }

    @Override
    public boolean isInterstitial() {
        return false;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (adListener != null) {
            adListener.onLoaded();
        }
        notifyLoaded(this, -1L);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        notifyOpened(this);
    }

    @Override
    public void onRewardedVideoStarted() {
        rewarded = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // The flag is false here when playback closed before onRewardedVideoCompleted fired.
        if (listener != null) {
            listener.onAdClosed(rewarded);
        }
        notifyClosed(this);
        // Destroying the instance and then loading right away replaces the played ad with a new
        // request.
        release();
        load();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (listener != null) {
            listener.onRewardEarned(rewardItem);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        notifyLoadFailed(this, errorCode);
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewarded = true;
    }

    public interface RewardListener {
        void onAdClosed(boolean rewardCompleted);

        void onRewardEarned(RewardItem rewardItem);
    }
}
