/*
 * Declares the cache calls that a client bound to AudioCacheService makes, each keyed by an item's
 * source URI: setters, lookups, and requests to queue, download or delete a file.
 */
package com.quavebex.thomafeatelsa;

import android.app.PendingIntent;

/**
 * The cache calls that a client bound to AudioCacheService makes.
 */
public interface AudioCacheListener {
    void setItem(String key, int index, CacheItem.Status status);

    void setItemSize(String key, int size);

    void setStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean queueDownload(String key);

    /**
     * The tests pass a null autoplayIntent. They expect true for an item that is already cached
     * and false for an empty key.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String key);
}
