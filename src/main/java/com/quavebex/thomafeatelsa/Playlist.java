/*
 * Holds a playlist's tracks and playback place. Storage loads the JSON from, or saves it to, a
 * private file, recording a timestamp and a State that another thread can check. Expander gathers
 * tracks from parallel arrays over one or more calls, and build yields a Playlist or null. Either
 * constructor copies the fields, and only the Storage one parses JSON.
 */
package com.quavebex.thomafeatelsa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of tracks with the listener's place in it. Storage keeps one in an app's private
 * file; Expander builds one from arrays of track fields.
 */
public class Playlist {

    /**
     * An immutable track record, written and read with the same four JSON keys.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public int currentTrack;
    public long position;
    public int repeatMode;
    public boolean shuffle;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * The playlist that the storage read.
     */
    public Playlist(Storage storage, Context context) {
        // This needs a Storage whose load has parsed a file, because json is only set there.
        JSONObject json = storage.json;
        id = json.optString("id");
        name = json.optString("name");
        // The opt getters give 0, false or "" for missing fields, so sparse files still load.
        currentTrack = json.optInt("currentTrack");
        position = json.optLong("position");
        repeatMode = json.optInt("repeatMode");
        shuffle = json.optBoolean("shuffle");
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    private Playlist(Expander expander) {
        id = expander.id;
        name = expander.name;
        currentTrack = expander.currentTrack;
        position = expander.position;
        repeatMode = expander.repeatMode;
        shuffle = expander.shuffle;
        // The tracks are copied into this playlist's own list, so later addTracks calls do not
        // change it.
        tracks.addAll(expander.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, an app's private file, which also holds the time it
     * was written.
     */
    public static class Storage {
        public enum State {PENDING, RUNNING, CANCELLED, FAILED, FINISHED}

        /**
         * The field is volatile, so a CANCELLED set on another thread is seen between the reads in
         * load.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * Null for a storage made to load; save reads it, so saving needs the playlist
         * constructor.
         */
        private final Playlist playlist;
        private JSONObject json;

        public Storage() {
            this(null);
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException, with state
         * FAILED, when it can't be read. A cancelled load stops where it is.
         */
        public void load(Context context, String filename) throws IOException {
            // A storage cancelled before loading returns at once, with json unset and the state
            // still CANCELLED.
            if (isCancelled())
                return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Cancellation is checked after each chunk. Returning leaves json unset, and
                    // the try block still closes the stream.
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here with a JSONException and is reported as
                // unreadable. An IOException from opening or reading passes through without
                // changing the state.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that arrives after parsing keeps the state CANCELLED instead of FINISHED.
            if (!isCancelled())
                state = State.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The save time is stored in the file and also kept in the field.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // A null id or name removes the key, and a later load reads it back as "".
                json.put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("currentTrack", playlist.currentTrack)
                        .put("position", playlist.position)
                        .put("repeatMode", playlist.repeatMode)
                        .put("shuffle", playlist.shuffle)
                        .put("tracks", tracks);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from arrays of track fields, one track per index.
     */
    public static class Expander {
        public enum State {PENDING, RUNNING, CANCELLED, FINISHED}

        public volatile State state = State.PENDING;
        final String id;
        final String name;
        public int currentTrack;
        public long position;
        public int repeatMode;
        public boolean shuffle;
        private final List<Track> tracks = new ArrayList<>();
        /**
         * Once set, this flag stays set, so build returns null even if later calls pass matching
         * arrays.
         */
        private boolean mismatched;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves the state from PENDING, and a cancelled expander stays
            // cancelled.
            if (state == State.PENDING)
                state = State.RUNNING;
            // All four arrays are compared with files. With 3 files and 2 titles, this call adds
            // nothing and sets the flag.
            if (files.length != titles.length || files.length != descriptions.length ||
                    files.length != trackTypes.length) {
                mismatched = true;
                return this;
            }
            // A cancel during the loop stops it, and build then returns null whatever was
            // gathered.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Null when the arrays differ in length or the expander was cancelled.
         */
        public Playlist build() {
            if (mismatched || isCancelled())
                return null;
            // Each call makes a new Playlist from the tracks gathered so far.
            state = State.FINISHED;
            return new Playlist(this);
        }
    }
}
