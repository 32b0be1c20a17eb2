package com.quavebex.thomafeatelsa;

/**
 * One entry of an AudioCacheMap: where the item sits in its page, how far its download got, its
 * size and the name of its file in the cache folder.
 */
public class CacheItem {

    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public int index;
    /**
     * Every new item starts as READY.
     */
    public Status status = Status.READY;
    public int size;
    public boolean cached;
    public String fileName;

    /**
     * An item with nothing set, returned for keys that the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so changing one never affects another item or a map.
        return new CacheItem();
    }
}
