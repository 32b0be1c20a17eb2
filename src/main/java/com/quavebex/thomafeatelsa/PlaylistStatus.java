package com.quavebex.thomafeatelsa;

/**
 * Where PlaylistManager stands with the playlist it was last asked to load, expand or save.
 */
public enum PlaylistStatus {
    /**
     * Load, expand and save each have their own in-progress, done, error and cancelled constants.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
