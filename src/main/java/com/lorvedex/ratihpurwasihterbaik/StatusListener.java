/*
 * One callback receiving a URI and the cache state it moved to.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Told when the state of a cached URI changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.State state);
}
