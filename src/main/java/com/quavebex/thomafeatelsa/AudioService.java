package com.quavebex.thomafeatelsa;

/**
 * Stand-in for the app's playback service, which is not among these files: it only keeps the
 * playlist that the playlist manager hands it as the one to play.
 */
public class AudioService {

    /**
     * Volatile because the playlist manager sets it from its worker thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
