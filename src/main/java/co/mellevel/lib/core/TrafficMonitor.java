/*
 * Keeps the last byte totals and per-update deltas in one static array and hands them to
 * registered listeners. updateTraffic computes the deltas from the previous totals and calls every
 * listener while holding the class lock. A new listener gets the current snapshot as soon as it
 * registers.
 */
package co.mellevel.lib.core;

import java.util.Vector;

public class TrafficMonitor {
    /**
     * Listen traffic changing effects
     */
    public interface TrafficListener {
        void onTrafficUpdated(long downByte, long upByte, long downSpeed, long upSpeed);
    }

    /**
     * Holds, in order, total down, total up, last down delta and last up delta.
     */
    private static long[] traffic = {0L, 0L, 0L, 0L};
    private static Vector<TrafficListener> listeners = new Vector<TrafficListener>();

    public static synchronized void addListener(TrafficListener listener) {
        if (!listeners.contains(listener)) {
            // Called before the add and under the lock, so the listener sees the current values
            // once before any update.
            listener.onTrafficUpdated(traffic[0], traffic[1], traffic[2], traffic[3]);
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateTraffic(long tDownload, long tUpload) {
        // The speed values are the byte change since the previous call, so their rate depends on
        // how often this is called; totals of 1000 and then 1500 give 500.
        long dDownload = tDownload - traffic[0];
        long dUpload = tUpload - traffic[1];
        // Negative deltas, as when the totals restart lower, are clamped to 0.
        dDownload = Math.max(0L, dDownload);
        dUpload = Math.max(0L, dUpload);

        traffic = new long[]{tDownload, tUpload, dDownload, dUpload};
        for (TrafficListener listener : listeners) {
            listener.onTrafficUpdated(tDownload, tUpload, dDownload, dUpload);
        }
    }
}
