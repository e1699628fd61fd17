package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network (an ad service): an ad, as handed to listeners.
 */
public interface Ad {
}
