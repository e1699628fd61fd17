package com.syveria.ads;

import android.content.Context;

/**
 * One source of native ads for a slot, holding a small cache of them. The flags are the
 * subclasses' own: requesting while a request is in flight, requestFailed when the last one failed
 * or came back empty, loading once a request has been made.
 */
public abstract class AbstractAd {
    protected Context context;
    protected int slot;
    protected long extra;
    protected DuAdDataCallBack dataCallback;
    protected int slotIndex;
    protected boolean requesting;
    protected boolean requestFailed;
    protected boolean loading;

    public AbstractAd(Context context, int slot, long extra) {
        this.context = context;
        this.slot = slot;
        this.extra = extra;
    }

    /**
     * Fills the cache when it is empty.
     */
    public void setCallbackEnabled(boolean enabled) {
    }

    /**
     * The number of usable cached ads.
     */
    public abstract int getStatus();

    /**
     * The cached ads, as a List of NativeAd; the cache is emptied.
     */
    public abstract Object getAd();

    public abstract void clear();

    /**
     * Ends what the source holds beyond its cache, once its pool is dropped.
     */
    public void destroy() {
    }
}
