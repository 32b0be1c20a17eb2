package com.quavebex.thomafeatelsa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a page's cache file into a new AudioCacheMap, puts it where AudioCacheService finds it and
 * replies LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
        String result;
        try {
            // Nothing is put when reading fails. The map is stored only after the whole file was
            // read.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result ends the action name, so receivers register for LOADED, FILE_NOT_FOUND and
        // ERROR separately.
        Intent reply = new Intent("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.quavebex.thomafeatelsa.extra.FILENAME", filename);
        // Passed back unchanged, or false when the request lacked it.
        reply.putExtra("com.quavebex.thomafeatelsa.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
