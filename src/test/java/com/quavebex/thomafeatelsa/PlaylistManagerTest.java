/*
 * Exercises PlaylistManager's intent handling by calling onHandleIntent directly on one
 * IntentService instance. After each call it idles the main looper so posted local broadcasts
 * arrive, then compares the recorded broadcast names and statuses. setUp gives every test a
 * current playlist with id course, track 1 and position 42, which expansion must keep and a save
 * and load must round-trip. The tests also cover failure statuses, cancellation and the status
 * queries read from SharedPreferences.
 */
package com.quavebex.thomafeatelsa;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.quavebex.thomafeatelsa.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlaylistManager manager;
    private List<Intent> received;

    @Before
    public void setUp() {
        received = AndroidHost.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        // Created but never started, so intents reach it only through the explicit onHandleIntent
        // calls in run.
        manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        Playlist.Expander expander = new Playlist.Expander("course", "Course");
        // A current track and position other than zero let the tests see that expansion and a
        // save/load round trip keep them.
        expander.currentTrack = 1;
        expander.position = 42;
        setCurrentPlaylist(expander.build());
    }

    private Intent expand(int trackTypesResId, String filename) {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Runs the intent and returns what it broadcast, each as its name and status.
     */
    private List<String> run(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        // The stub LocalBroadcastManager posts delivery to the main looper, so received stays
        // empty until the looper idles.
        shadowOf(context.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : received)
            sent.add(broadcast.getAction().substring(BROADCAST_PREFIX.length())
                    + (broadcast.hasExtra(EXTRA_STATUS) ? " " + broadcast.getStringExtra(EXTRA_STATUS) : ""));
        return sent;
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() {
        // The test expects expansion to add to the current playlist rather than replace it, so the
        // id and position from setUp remain.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(R.array.playlist_track_types, "expanded.json")));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("course", playlist.id);
        assertEquals(2, playlist.tracks.size());
        assertEquals("Chapter 1", playlist.tracks.get(1).title);
        assertEquals(42, playlist.position);
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void aSavedPlaylistLoadsBack() {
        // Expanding first gives the playlist the bundled tracks, so the loaded first track can be
        // checked against intro.mp3.
        run(expand(R.array.playlist_track_types, ""));
        assertEquals(List.of("PLAYLIST_SAVED"), run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "saved.json")));
        // With the current playlist cleared, everything asserted below must come from what was
        // read from saved.json.
        setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED"), run(createLoadIntent(context, "saved.json")));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("course", playlist.id);
        assertEquals(1, playlist.currentTrack);
        assertEquals(42, playlist.position);
        assertEquals("intro.mp3", playlist.tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, readStatus(manager));
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(createLoadIntent(context, "missing.json")));
        // An empty filename is expected to fail as a loading error sent through BROADCAST_ERROR,
        // not as a missing file.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(createLoadIntent(context, "")));

        run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "old.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed with the load,
        // so it is reported STALE.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                run(createLoadIntent(context, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));

        // The file exists in the app's private files, but its content is not a playlist.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(createLoadIntent(context, "broken.json")));
    }

    @Test
    public void expandAndSaveReportTheirErrors() {
        // A platform array unrelated to track types is passed, and the test expects expansion to
        // fail with ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand(android.R.array.emailAddressTypes, "x.json")));
        setCurrentPlaylist(null);
        // With no current playlist there is nothing to save, which the test expects to end in
        // ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "none.json")));
    }

    @Test
    public void cancelStopsALoadOnTheSameInstance() {
        // The cancel goes through onStartCommand on the same instance, so the next handled load
        // reports CANCELLED_LOADING instead of NOT_FOUND for the missing file.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run(createLoadIntent(context, "missing.json")));
        assertFalse(isLoadingOrExpanding(manager));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row gives isLoadingOrExpanding, isSavingOrExpanding and isExpanding for the status
        // at the same index; for example, EXPANDING is true for all three and SAVED for none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFERENCES_KEY_STATUS, statuses[i]).commit();
            assertEquals(statuses[i], expected[i][0], isLoadingOrExpanding(manager));
            assertEquals(statuses[i], expected[i][1], isSavingOrExpanding(manager));
            assertEquals(statuses[i], expected[i][2], isExpanding(manager));
        }
    }
}
