/*
 * The contract side of the audio cache: only the nested listener is declared, and AudioCacheMap
 * calls it on every state change.
 */
package com.mivorio.dev546104.app988566;

/** The offline cache of audio tracks, as {@link AudioCacheService} offers it. */
public interface AudioCacheManager {

    /** Told each time an item's state changes. */
    interface StatusListener {
        /**
         * Called with the item's key and its new state, and only when the state really differs
         * from the old one.
         */
        void onStatusChanged(String name, CacheItem.CacheState status);
    }
}
