/*
 * A plain mutable record: a new item starts READY with progress 0, not completed, and with an
 * empty tempPath. emptyItem returns exactly such a fresh instance.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * One entry of an AudioCacheMap: where its download stands. completed says the whole file has
 * been stored at the map's file path for the entry.
 */
public final class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public State state = State.READY;
    public int progress;
    public boolean completed;
    public String tempPath = "";

    /** The item that stands for a URI the cache does not hold. */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
