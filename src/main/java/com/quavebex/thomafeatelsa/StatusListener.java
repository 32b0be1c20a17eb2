/*
 * Told of each cache item whose status actually changes, by key.
 */
package com.quavebex.thomafeatelsa;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
