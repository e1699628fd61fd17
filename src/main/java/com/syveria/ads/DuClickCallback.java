package com.syveria.ads;

/**
 * Told when an ad's click URL has been processed.
 */
public interface DuClickCallback {
}
