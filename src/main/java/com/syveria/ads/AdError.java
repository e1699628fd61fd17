package com.syveria.ads;

/**
 * Why an ad or a list of ads could not be had.
 */
public class AdError {
    public static final AdError UNKNOW_ERROR = new AdError(3001, "Unknown error");

    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
