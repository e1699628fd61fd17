package co.mellevel.lib.ad.base;

/**
 * An AdListener for callers that override only some of its events.
 */
public class AdListenerAdapter extends AdListener {
}
