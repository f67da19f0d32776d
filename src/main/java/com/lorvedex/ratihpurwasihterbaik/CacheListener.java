package com.lorvedex.ratihpurwasihterbaik;

/**
 * The type of the service that keeps an audio cache and hears from its map and its helpers.
 */
public interface CacheListener {
}
