package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (an ad service): an ad request. The stand-in's ads are made from
 * the unit id alone, so a request carries nothing else.
 */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
