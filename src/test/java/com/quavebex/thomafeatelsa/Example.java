/*
 * Runs three stages in one Robolectric test and prints what they produce instead of asserting it.
 * First, AudioCacheService selects a page cache and downloads the URLs given as system properties.
 * Second, PlaylistManager expands the bundled tracks into the current playlist, saves it and loads
 * it back. Third, it prints the span count ColumnGridLayoutManager picks for a screen qualifier.
 * Broadcasts are captured through AndroidHost.record with the actions from actions(), then printed
 * and cleared after each stage, so each block of output belongs to the stage just run.
 */
package com.quavebex.thomafeatelsa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, on Robolectric, and prints each local broadcast and the files
 * written (README: mvn -q test -Dtest=Example -Dpage=... -Durls=... -Dplaylist=... -Dscreen=...).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Stripped from actions and extra keys when printing, so
     * com.quavebex.thomafeatelsa.AudioCache.broadcast.LOADED prints as
     * AudioCache.broadcast.LOADED.
     */
    private static final String PREFIX = "com.quavebex.thomafeatelsa.";

    /**
     * Builds each full action as PREFIX, the group's first entry, ".broadcast.", then one later
     * entry. The first group gives nine actions and the groups give 24 in all; the five playlist
     * actions use PlaylistManager.BROADCAST_PREFIX instead.
     */
    private static String[] actions() {
        String[][] groups = {
                {"AudioCache", "LOADED", "CANCELLED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"},
                {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
                {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
                {"AudioCacheSaver", "SAVED", "CANCELLED", "ERROR"},
                {"AudioCacheUpdater", "SAVED", "CANCELLED", "ERROR"}};
        List<String> actions = new ArrayList<>();
        // The inner index starts at 1 because entry 0 of each group is the name placed in the
        // middle of the action, not an action itself.
        for (String[] group : groups)
            for (int i = 1; i < group.length; i++)
                actions.add(PREFIX + group[0] + ".broadcast." + group[i]);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            actions.add(PlaylistManager.BROADCAST_PREFIX + name);
        return actions.toArray(new String[0]);
    }

    /**
     * Prints the broadcasts received since the last call.
     */
    private static void print(List<Intent> received) {
        for (Intent intent : received) {
            // Extras follow in the bundle's key order, each key with PREFIX removed; an intent
            // with no extras prints as its shortened action alone.
            StringBuilder line = new StringBuilder(intent.getAction().replace(PREFIX, ""));
            if (intent.getExtras() != null)
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.replace(PREFIX, "")).append('=').append(intent.getExtras().get(key));
            System.out.println(line);
        }
        // Clearing the shared list means the next call prints only broadcasts that arrived after
        // this one.
        received.clear();
    }

    private static void printFile(File file) throws Exception {
        System.out.println("file " + file + " (" + file.length() + " bytes)");
        // Only .json files and names with no dot at all are printed as UTF-8 text; any other file
        // shows just its path and size.
        if (file.getName().endsWith(".json") || !file.getName().contains("."))
            System.out.println("  " + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        List<Intent> received = AndroidHost.record(actions());

        // The download cache: a page, its downloads, then its file
        String page = System.getProperty("page", "page");
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class,
                new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1);
        AudioCacheService cacheService = cacheController.get();
        cacheService.selectCache(page, false);
        AndroidHost.runStartedServices();
        // Start ids carry on from the 1 used by the START command, one new id per non-empty URL.
        int startId = 2;
        // With no urls property, "".split(",") gives one empty string, which is skipped, so no
        // download is requested.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.isEmpty())
                continue;
            cacheController.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                    .putExtra(PREFIX + "extra.FROM_URI", url)).startCommand(0, startId++);
        }
        AndroidHost.runStartedServices();
        print(received);
        // listFiles gives null when the directory is missing or cannot be read, hence the empty
        // fallback below.
        File[] downloads = new File(cacheService.getCacheDirectory()).listFiles();
        for (File file : downloads != null ? downloads : new File[0])
            printFile(file);
        if (application.getFileStreamPath(page).exists())
            printFile(application.getFileStreamPath(page));

        // The playlist: the bundled tracks added to a current playlist and saved, then loaded back
        String playlist = System.getProperty("playlist", "playlist.json");
        // A current playlist is set first because the expand request adds tracks to it;
        // PlaylistManagerTest expects its id and position to survive expansion.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("bundled", "Bundled playlist").build());
        application.startService(new Intent(PlaylistManager.ACTION_EXPAND, null,
                application, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, playlist)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // The load is queued after the expand-and-save request so that, once the started services
        // run, it reads the file just written.
        application.startService(PlaylistManager.createLoadIntent(application, playlist));
        AndroidHost.runStartedServices();
        print(received);
        printFile(application.getFileStreamPath(playlist));
        cacheController.destroy();

        // The grid: the span count that ColumnGridLayoutManager(3) picks on the given screen
        RuntimeEnvironment.setQualifiers(System.getProperty("screen", "w720dp-xhdpi"));
        ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).create();
        RecyclerView recyclerView = new RecyclerView(activityController.get());
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activityController.get(), 3);
        recyclerView.setLayoutManager(layoutManager);
        activityController.get().setContentView(recyclerView);
        activityController.start().resume().visible();
        AndroidHost.idle();
        // The width is in pixels, not dp; at xhdpi one dp is two pixels.
        System.out.println("span count on " + System.getProperty("screen", "w720dp-xhdpi") + ": "
                + layoutManager.getSpanCount() + " (view " + recyclerView.getWidth() + " px wide)");
    }
}
