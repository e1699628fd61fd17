package co.mellevel.lib.ad.base;

/**
 * Events of one ad. For a full-screen ad "shown" is when it appears; for a native ad it is when the
 * ad opens what it advertises, after a click.
 */
public class AdListener {

    public void onLoaded() {
    }

    public void onLoadFailed(int errorCode) {
    }

    public void onAdShown() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed(AdBase ad) {
    }
}
