package com.syveria.ads.list.cache;

import com.syveria.ads.list.AdListArrivalListener;

/**
 * The shared pool of native ads of one list placement.
 */
public interface INativeListRequest {
    void setListener(AdListArrivalListener listener);

    /**
     * Fills the pool and hands its ads to the listener once at least one is ready.
     */
    void loadList();

    /**
     * Tops up the pool without handing anything out.
     */
    void fillList();

    void destroy();
}
