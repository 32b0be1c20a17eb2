/*
 * Background service that loads, expands and saves the current playlist, handling one intent at a
 * time and reporting each outcome as a local broadcast. Progress is kept both in a field and in
 * private preferences, so other components can poll it through the static status checks even after
 * the service has stopped. A loaded or expanded playlist is published in a static slot that the
 * expand and save actions read back; when that slot is empty they fail with an error status.
 * Cancel intents are caught in onStartCommand, which sets flags on the loader, the expander and
 * the service that the worker thread checks after each step.
 */
package com.quavebex.thomafeatelsa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status passed to setStatus; onDestroy reads it so that a save in progress
	 * is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service; it is written when a load or an expansion is broadcast
	 * and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the write can finish; only a pending or running load is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && 
				(this.loader.state == Playlist.Storage.State.PENDING || this.loader.state == Playlist.Storage.State.RUNNING)) {
			this.loader.state = Playlist.Storage.State.CANCELLED;
		}
		if (this.expander != null && 
				(this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails before any file access, and the broadcast
				// carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.load(filename, maxAgeMillis);
				// Checked after load returns because a cancel can arrive from the main thread
				// while the load runs; a cancelled load reports CANCELLED_LOADING even if a
				// playlist was read.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || 
						(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// The status extra carries the reason that load set, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				this.broadcastPlaylistLoaded(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				String filename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for that id, so the intent must supply all four
					// ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set save is still called
					// and reports ERROR_SAVING; only an empty filename turns saving off.
					saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!this.cancelled) {
						Resources res = this.getResources();
						if (playlist != null && res != null) {
							this.expander = new Playlist.Expander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The current track, position, repeat mode and shuffle setting are
								// carried over from the current playlist to the one being built.
								this.expander.currentTrack = playlist.currentTrack;
								this.expander.position = playlist.position;
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.shuffle = playlist.shuffle;
								expandedPlaylist =
										this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// A cancel that arrives during addTracks or build is detected only here, after the
				// work, and it overrides a successful build.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Broadcasting also replaces the shared current playlist with the expanded
					// one, so later actions see the expanded tracks.
					this.broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						this.save(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or an empty filename reports
				// ERROR_SAVING.
				this.save(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, ahead of the queued work, so
			// the flags set here can interrupt a load or an expansion running on the worker
			// thread.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.Storage.State.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static final String PACKAGE_NAME = "com.quavebex.thomafeatelsa.Audioplayer_1591071989_922ed8c613.";
	static final String ACTION_PREFIX = PACKAGE_NAME + "PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must use these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	static final String EXTRA_PREFIX = "com.quavebex.thomafeatelsa.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String BROADCAST_PREFIX = PACKAGE_NAME + "PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static final String PREFERENCES_NAME = PACKAGE_NAME + "PlaylistManager";
	static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Every status change is also committed to preferences, so readStatus sees it from other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(PREFERENCES_KEY_STATUS, status);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(
						PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException;
			// a missing key leaves the result as UNKNOWN.
			String statusName = prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = 
				this.getSharedPreferences(
						PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so receivers can read it with
			// getCurrentPlaylist.
			PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Error broadcasts always carry the current status name; the filename and the playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work without a running
	 * service and report the last value written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(PlaylistManager.ACTION_LOAD, 
				null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 skips the age check in load, so a file of any age is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Returns null for a cancelled, failed, stale or missing file, after setting the matching
	 * status except on cancel. The clock is read before loading, so the time the load takes does
	 * not count toward the age. Example: with the one-day default, a file stamped two hours ago
	 * loads as FRESH, while one stamped 25 hours ago, or with a timestamp later than now, is
	 * STALE.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		this.loader = new Playlist.Storage();
		if (this.loader == null) { return null; }
		Playlist playlist = null;
		try {
			final long timeNow = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.state == Playlist.Storage.State.FAILED) {
				if (this.loader.state == Playlist.Storage.State.FAILED) this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			final long fileTime = this.loader.timestamp;
			final long ageMillis = timeNow - fileTime;
			if (maxAgeMillis > 0) {
				if (ageMillis < 0 || ageMillis > maxAgeMillis) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			// The shared current playlist is not set here; broadcastPlaylistLoaded sets it
			// afterwards.
			playlist = new Playlist(this.loader, this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Used both by ACTION_SAVE and after an expansion, and it sets SAVING itself. Keeping the new
	 * Storage in loader puts it under the check in onDestroy, which skips cancelling while the
	 * status is SAVING.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.Storage(playlist);
		if (this.loader == null) { return; }
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

}
