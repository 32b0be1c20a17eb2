package com.quavebex.thomafeatelsa;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the tracked cache of a page to the page's file and replies SAVED, or ERROR when there is
 * no such cache or the write fails. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows its notification on the cache channel.
     */
    static void showForeground(Service service) {
        // AudioCacheUpdater uses the same id and channel, so both services share one notification.
        // On Android 8 and later the audio_cache channel must already exist.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so it runs once per instance, before the first intent is handled.
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
        // Only a map the service already tracks is written. This service never reads the file.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, so a missing map and a failed write give the same reply.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.quavebex.thomafeatelsa.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back so receivers can match the reply to its page.
        reply.putExtra("com.quavebex.thomafeatelsa.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
