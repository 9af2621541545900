/*
 * A plain mutable holder with no behaviour: a new or empty() item has an empty file name, is not
 * pinned, is in state NONE and has size 0.
 */
package com.mivorio.dev546104.app988566;

/**
 * One entry of an {@link AudioCacheMap}: the name of its file in the cache folder, whether that
 * file is kept (pinned), its state and its size in bytes.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String fileName = "";
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
