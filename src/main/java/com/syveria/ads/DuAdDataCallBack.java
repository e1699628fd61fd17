package com.syveria.ads;

/**
 * Events of one native ad for its user: an error, or a click.
 */
public interface DuAdDataCallBack {
    void onAdError(AdError error);

    void onAdClick();
}
