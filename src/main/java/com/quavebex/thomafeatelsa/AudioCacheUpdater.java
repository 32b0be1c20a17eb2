/*
 * Runs in the foreground when a download finishes for a page other than the current one. It
 * updates that page's tracked map if there is one, otherwise the page's file or a new empty map.
 * It marks the item as a downloaded cached file and writes the map back to the page's file.
 */
package com.quavebex.thomafeatelsa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another page in that page's cache and file, then replies
 * SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.KEY");
        String path = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.PATH");
        String result = "SAVED";
        try {
            // Preferring the tracked map keeps its in-memory copy in step with the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A page that has no file yet gets a new empty map, so the download is still
                    // recorded.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the name is stored, and the map joins it to its own directory when building the
            // path.
            cache.setFilename(key, new File(path).getName());
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.quavebex.thomafeatelsa.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back out, so receivers can match the reply by KEY and PATH.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
