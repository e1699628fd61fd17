package com.syveria.ads;

/**
 * The outcome of a request to the ad server, on the main thread.
 */
public interface ResultCallback<T> {
    void onStart();

    void onSuccess(int statusCode, T data);

    void onFailure(int stateCode, String description);
}
