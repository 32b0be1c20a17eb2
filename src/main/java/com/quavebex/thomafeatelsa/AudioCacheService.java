/*
 * Keeps an in-memory cache of audio download records for one page file at a time, and hands the
 * slow work of downloading, loading and saving those records to other services. Each cache is
 * registered in a static map under its filename, so the saver and later service instances can
 * reach it through getCache. download() marks an item QUEUED, starts FileDownloader, raises
 * downloadCount and keeps the service in the foreground. FileDownloaderReceiver then follows that
 * download through the DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, and when
 * the count returns to zero it saves any changes and leaves the foreground. Each status change
 * stamps lastChangeTime and each matching SAVED result stamps lastSaveTime, and comparing the two
 * decides whether a save is due. onCreate must run before anything broadcasts, because it sets
 * broadcastManager and registers all four receivers.
 */
package com.quavebex.thomafeatelsa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current cache plus the filenames of the save and load in flight, and changes them from
 * the main-thread receivers defined at the end of the class.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * The capacity argument passed to every AudioCacheMap this service builds: in the field
     * initializer, in selectCache and in onCreate.
     */
    static int getDefaultCacheSize() {return 1024;}

    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set for one
     * download stay on the builder until the next call changes them; download() clears the text
     * with setContentText("").
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate and used to create the channel and to push progress updates under the
     * foreground notification id.
     */
    private NotificationManager notificationManager;

    /**
     * Filename of the selected cache, set by selectCache. SAVE_CACHE and LOAD_CACHE fall back to
     * it when no FILENAME extra is given, and each download is tagged with it so the receiver can
     * tell whether a result belongs to the current page.
     */
    String currentFilename = "";

    // Map of pages that we are keeping track of downloads for
    private static Map<String, AudioCacheMap> caches;
    /**
     * The map is static, so entries outlive a service instance and can be read by the saver
     * through getCache. Passing a null cache removes the entry instead of storing it, which
     * matters because ConcurrentHashMap rejects null values. An empty or null filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        // Created on the first put, so getCache returns null until some cache has been registered.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches != null) {
            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }

    /**
     * Writes the boolean key "notfound_" plus the filename into the private preferences file
     * "AudioCacheService"; for example, "pageB" becomes "notfound_pageB". apply() commits in
     * memory at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts the saver for a cache. A second request for the file already being saved is dropped,
     * not queued, until one of the saver results clears savingFilename. A request for a different
     * file replaces savingFilename, so from then on only that file's result is matched.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;

        // Don't start another saver if one is already running for the same file
        if (filename.equals(savingFilename))
            return;

        // Start an intent service to save the cache file
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Next update last save time when received saved broadcast
        if (intent != null) {
            // Put the cache where the saver can access it
            putCache(filename, cache);

            // The saver receives only the filename and must fetch the cache itself, which is why
            // putCache runs just before this.
            intent.putExtra("com.quavebex.thomafeatelsa.extra.FILENAME", filename);
            // Recorded before the service starts so that the SAVED, CANCELLED or ERROR broadcast
            // carrying this filename can be matched in AudioCacheSaverReceiver.
            savingFilename = filename;
            // On Android 8.0 and later, a service started this way has to call startForeground
            // itself soon after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Returns null for a null or empty filename, before any cache has been registered, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;

        AudioCacheMap cache = null;
        if (caches != null) {
            cache = caches.get(filename);
        }

        return cache;
    }

    /**
     * Turns delete results reported by AudioCacheMap into DELETED or ERROR broadcasts. This field
     * is declared above the cache field because field initializers run in textual order; if it
     * were moved below, the initial cache would receive a null listener.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean status) {

            // true means the file was removed, and receivers get the key and its path. false sends
            // an ERROR broadcast whose message is formatted with the path.
            if (status) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The cache in use. It is replaced by selectCache and by merge-and-delete loads, and set to
     * null in onDestroy, which is why every delegate method checks for null. statusListener cannot
     * be attached here because that field is declared later and is still null at this point;
     * onCreate attaches it instead.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    // When was the cache last changed?
    private long lastChangeTime = 0;

    // When was the cache last saved?
    private long lastSaveTime = 0;

    // Filename of the cache currently being loaded
    private String loadingFilename;

    // Filename of the cache currently being saved
    private String savingFilename;
    /**
     * Filename waiting to load once the current save ends. The saver receiver loads it and clears
     * it on every matched outcome, and loadCache also clears it when it starts that same file.
     */
    private String pendingLoad = "";

    /**
     * Used by onDestroy and by the last finished download. It writes the current cache under
     * currentFilename, but only when something has changed since the last confirmed save.
     */
    private void saveIfChanged() {

        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Both values are wall-clock milliseconds. For example, a change at 1000 and a save confirmed
     * at 1500 give false; another change at 1600 gives true again.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Makes filename's cache current. An unknown page gets a fresh cache, registered and then
     * loaded from its file. When the loader later reports LOADED for the current file, the
     * receiver calls this again with retain true; the registered entry is then found, and if it is
     * a different object from the cache in use, the in-memory items are merged into it. With
     * retain false, the previous cache simply stops being current and stays in the map under its
     * own name.
     */
    final void selectCache(String filename, boolean retain) {
        AudioCacheMap nextCache = getCache(filename);
        if (nextCache == null) {
            // New page
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            // Without this listener, changes to the new cache would neither stamp lastChangeTime
            // nor broadcast STATUS_CHANGE.
            cache.listener = statusListener;
            // Registered before the load starts, so the later LOADED handling finds this entry
            // through getCache.
            putCache(filename, cache);
            // Now load the cache (will overwrite the default cache values
            // with the page-specific cache values)
            loadCache(filename);
        } else {
            // Page was already being tracked
            nextCache.deleteListener = cacheListener;
            // Both listeners are set again because onDestroy clears them on the cache it held,
            // while a cache kept in the static map can outlive that service instance.
            nextCache.listener = statusListener;

            // If old cache exists then merge with the existing cache
            if (retain && cache != null && nextCache != cache) {
                // Merging is skipped when both references are the same object, which is the case
                // when a fresh cache from this method comes back on its own LOADED broadcast.
                nextCache.mergeFrom(cache);
            }

            cache = nextCache;
        }
        // Updated last, after any merge; in the new-page branch this means it changes after
        // loadCache has already been called.
        currentFilename = filename;
    }

    /**
     * The setters below each forward to the current cache and silently do nothing after onDestroy
     * has set it to null.
     */
    final public void setItem(String key, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setItem(key, index, status);
        }
    }

    final public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    final public void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final public void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Like the other getters, it answers from the current cache; with no cache, the defaults are
     * false or the empty string.
     */
    final public boolean hasItem(String key) {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }

        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }

        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        // Without a cache, callers get the placeholder from CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    // A notification can be shown in the status bar for a single download
    // When there are no downloads running, the notification is cleared
    private int downloadCount;

    /**
     * Each started download raises the count and calls startForeground again with the same id,
     * which replaces the notification instead of adding a second one. For example, two downloads
     * bring the count to 2; the first to finish lowers it to 1 and the notification stays; the
     * second brings it to 0, which saves and removes it.
     */
    private void showForeground(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The channel id must equal the one created in onCreate for the notification to appear on
     * Android 8.0 and later. setOnlyAlertOnce keeps the repeated progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String channelId = "audio_cache";
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), channelId)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        // Callers then set the content text or progress before build(), and those settings remain
        // on the shared builder.
        return notificationBuilder;
    }

    /**
     * Keys of downloads started by download() or reported as DOWNLOADING. The set is reset to null
     * once it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * False for a null name or when no set exists yet.
     */
    final boolean isPending(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /**
     * Created on first use; adding a key already present leaves the set unchanged.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileName);
    }

    /**
     * Unlike saveIfChanged, this saves unconditionally, and it registers the in-memory current
     * cache under whichever filename is given.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Starts the loader for a file unless the name is empty or the same file is already loading.
     * loadingFilename is cleared again by the loader receiver on LOADED for the current file, and
     * on matching CANCELLED, FILE_NOT_FOUND or ERROR results.
     */
    final void loadCache(String filename) {
        // No filename to load
        if (filename == null || filename.length() <= 0)
            return;

        // Already loading this filename...
        if (filename.equals(loadingFilename))
            return;

        // Start an intent service to load the cache file
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        if (intent != null) {
            intent.putExtra("com.quavebex.thomafeatelsa.extra.FILENAME", filename);
            // Set before the start so that the loader's result broadcasts can be matched against
            // it.
            loadingFilename = filename;

            // The loader is started with plain startService, unlike the saver and the updater,
            // which are started as foreground services.
            startService(intent);

            // A load that was waiting for a save is now under way, so the saver receiver must not
            // start it a second time.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Shorthand for a download that keeps any existing cached file and does not autoplay.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists (the item is
     * set READY and ALREADY_IN_CACHE is broadcast), or when a download was started. Returns false
     * with no cache, an empty key or no network. Passing overwrite true skips the cached-file
     * check.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // This check comes before everything else, so repeating a request for a key in flight
        // starts no second downloader and does not raise downloadCount again.
        if (isPending(key)) {
            return true;
        }

        if (cache != null) {
            if (key != null && key.length() > 0) {
                // A cached record counts only if its file is still on disk; if the file has gone,
                // the code falls through and downloads it again.
                if (!overwrite && cache.isCached(key)) {
                    String path = cache.getFilePath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setStatus(key, CacheItem.Status.READY);

                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }

                // Check network connection
                if (NetworkUtil.isAvailable()) {
                    // Set as queued
                    cache.setStatus(key, CacheItem.Status.QUEUED);

                    // Create the cache directory
                    File dir = new File(cache.getDirectory());
                    // mkdirs creates any missing parent directories too, and returns false when
                    // the directory already exists; its result is not checked.
                    dir.mkdirs();

                    // The new name is stored before getFilePath is read below, so TO_PATH is built
                    // from this name.
                    String fileName = cache.createFileName(key);
                    cache.setFilename(key, fileName);
                    // Start the download service
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.quavebex.thomafeatelsa.extra.FROM_URI", key);
                    intent.putExtra("com.quavebex.thomafeatelsa.extra.TO_PATH", cache.getFilePath(key));
                    intent.putExtra("com.quavebex.thomafeatelsa.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY", autoplay);
                    // Tags the download with the page it belongs to; FileDownloaderReceiver
                    // compares this tag with currentFilename to set isCurrent.
                    intent.putExtra("com.quavebex.thomafeatelsa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.quavebex.thomafeatelsa.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        // The downloader returns this PendingIntent on DOWNLOADED, where it is
                        // fired if AUTOPLAY is true.
                        intent.putExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.quavebex.thomafeatelsa.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.quavebex.thomafeatelsa.extra.UNACCEPTABLE_MIME_TYPES",
                            mimeTypes);

                    // Start notification service if needed to display download status
                    final Notification notification = getNotificationBuilder()
                            .setContentText("").build();
                    // Only a download that is started counts in downloadCount, which its
                    // finish lowers again.
                    showForeground(notification);
                    // Started after the service has entered the foreground, so the notification is
                    // showing before the first PROGRESS update arrives.
                    startService(intent);

                    // Added last, so isPending is true for this key on any later call until a
                    // receiver removes it.
                    addPendingDownload(key);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever the network is available and the key is cached, even if the path is
     * empty and nothing is done. A real deletion runs asynchronously, and its outcome arrives
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(final String key) {

        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (NetworkUtil.isAvailable()) {
                    if (cache.isCached(key)) {

                        final String path = cache.getFilePath(key);
                        if (path != null && path.length() > 0) {
                            final File file = new File(path);
                            if (file.exists()) {
                                // On success the item is unflagged and set READY before DELETED is
                                // broadcast, so listeners see the new state by the time the
                                // broadcast arrives.
                                AsyncDeleter deleter = new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                                    public void onResult(boolean deleted) {
                                        if (deleted) {
                                            cache.setFlag(key, false);
                                            cache.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                                // Runs the deleter on the absolute path of the cached file.
                                deleter.execute(path);
                            } else {
                                // The file is already gone, so the record is reset the same way
                                // but without a DELETED broadcast.
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Every broadcast helper uses the in-process LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers in this app that include that category see it. Each helper needs
     * broadcastManager, which onCreate sets.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reused both for saves and for loads that were cancelled, so receivers have to tell them
     * apart by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file is already on disk, in place of starting a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads of the current page and after AudioCacheUpdater reports SAVED for
     * another page.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, for failures where no item or message is named.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.quavebex.thomafeatelsa.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate. All broadcasts and receiver registrations go through it, so none of
     * them can be used earlier.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        // The framework requires the superclass call.
        super.onCreate();

        // Private manager for receiving status messages from download service
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Needed below to register the channel and later to replace the notification with progress
        // updates.
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android Oreo requires registering a channel to enable the ability to show
        // notifications at runtime.  Applications targeting API 26 or later will not receive
        // notifications, via startForeground() or otherwise, unless this code constructs an instance
        // of NotificationChannel and passes it to createNotificationChannel(NotificationChannel)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must equal the channel id used by getNotificationBuilder.
            final String id = "audio_cache";
            // Low importance shows the notification without sound.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel notificationChannel = new NotificationChannel(id, getString(R.string.audio_manager_notification_channel), importance);
            // VISIBILITY_SECRET keeps the download notification off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Use a fresh default cache until the actual cache based on filename is loaded in
        if (cache == null || cache == AudioCacheMap.defaultMap)
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        // Attached here because statusListener was still null when the cache field was first
        // initialized.
        cache.listener = statusListener;
        {
            // Each receiver is registered only if its field is null, and onDestroy unregisters it
            // and sets the field back to null, so one instance never registers the same receiver
            // twice.
            if (downloaderReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.quavebex.thomafeatelsa.FileDownloader.broadcast.DOWNLOADED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.FileDownloader.broadcast.DOWNLOADING");
                intentFilter.addAction("com.quavebex.thomafeatelsa.FileDownloader.broadcast.PROGRESS");
                intentFilter.addAction("com.quavebex.thomafeatelsa.FileDownloader.broadcast.CANCELLED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.FileDownloader.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null)
                    broadcastManager.registerReceiver(downloaderReceiver,
                            intentFilter);
            }
            if (saverReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.quavebex.thomafeatelsa.AudioCacheSaver.broadcast.SAVED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.AudioCacheSaver.broadcast.CANCELLED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.AudioCacheSaver.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcastManager.registerReceiver(saverReceiver,
                            intentFilter);
                    // Starts with no save in flight, so the first startSaver for any filename goes
                    // ahead.
                    savingFilename = "";
                }
            }
            if (loaderReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.LOADED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                intentFilter.addAction("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.CANCELLED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcastManager.registerReceiver(loaderReceiver,
                            intentFilter);
                    // Starts with no load in flight, so the first loadCache for any filename goes
                    // ahead.
                    loadingFilename = "";
                }
            }
            // Receives the results of AudioCacheUpdater, which FileDownloaderReceiver starts for
            // downloads that belong to another page's cache.
            if (updaterReceiver == null) {
                final IntentFilter intentFilter = new IntentFilter("com.quavebex.thomafeatelsa.AudioCacheUpdater.broadcast.SAVED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.AudioCacheUpdater.broadcast.CANCELLED");
                intentFilter.addAction("com.quavebex.thomafeatelsa.AudioCacheUpdater.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcastManager.registerReceiver(updaterReceiver,
                            intentFilter);
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so the SAVED result of the save started below is not seen
     * by this instance. saveIfChanged has to come before cache is set to null, because startSaver
     * returns at once for a null cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // The cache may stay in the static map, so its listeners are cleared so that they no
        // longer reach this destroyed service.
        if (cache != null) {
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START only starts the service, and SET_ITEM does nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * further start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.quavebex.thomafeatelsa.AudioCache.action.START")) {
            // No operation, starting the service is enough
        } else if (action.equals("com.quavebex.thomafeatelsa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
            // Use current filename if not is specified
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // Defaults to false, so a plain SAVE_CACHE always saves. With true, a change at 1000
            // and a save confirmed at 1500 skip the save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.quavebex.thomafeatelsa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
            // Use current filename if not is specified
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // The filename may still be empty here if none was given and none is current;
            // loadCache then returns without doing anything.
            loadCache(filename);
        } else if (action.equals("com.quavebex.thomafeatelsa.AudioCache.action.SET_ITEM")) {
            // No operation
        } else if (action.equals("com.quavebex.thomafeatelsa.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY", false);
            // Forwarded to download() and from there to the downloader, to be fired when the file
            // arrives.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.quavebex.thomafeatelsa.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");
            // Only the URI is read, and deletion then follows the rules of deleteCached.
            deleteCached(fromUri);
        }

        // The service is not restarted automatically after being killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private StatusListener listener;

    /**
     * Attached to every cache this service makes current. Each status change stamps
     * lastChangeTime, so hasPendingChanges becomes true; it then broadcasts STATUS_CHANGE with the
     * status name and the key, and finally forwards the change to listener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Mark the cache as changed so that it gets saved later
            lastChangeTime = System.currentTimeMillis();

            {
                Intent intent = new Intent();
                intent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.quavebex.thomafeatelsa.extra.STATUS", status.name());
                intent.putExtra("com.quavebex.thomafeatelsa.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Counts a saver result only when its filename matches savingFilename, so results for an
     * earlier file are ignored. Every matched outcome releases savingFilename and starts any
     * pendingLoad, but only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.quavebex.thomafeatelsa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Check to see that the filename completed as the same
                // as the one we are waiting for a notification for
                String completedFilename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
                // A result for a file other than the one in flight falls through without any
                // effect.
                if (completedFilename != null && completedFilename.equals(savingFilename)) {
                    // Update the last save time
                    lastSaveTime = System.currentTimeMillis();
                    // Fire a message letting anyone know the the cache file was saved
                    Intent savedIntent = new Intent();
                    // Clients listen for the service's own SAVED action, not the saver's.
                    savedIntent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.quavebex.thomafeatelsa.extra.FILENAME", completedFilename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Release the current saving filename
                    savingFilename = "";

                    // See if another cache is pending load
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // Start an intent service to load the cache from file
                        loadCache(pendingLoad);
                        // Also cleared here because loadCache returns early, without clearing it,
                        // when that file is already loading.
                        pendingLoad = "";
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Check to see that the filename completed as the same
                // as the one we are waiting for a notification for
                String completedFilename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so hasPendingChanges stays true
                // and a later saveIfChanged tries again.
                if (completedFilename != null && completedFilename.equals(savingFilename)) {
                    // Fire a message letting anyone know the the cache file was cancelled
                    broadcastCancelled(completedFilename);

                    // Release the current saving filename
                    savingFilename = "";

                    // See if another cache is pending load
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // Start an intent service to load the cache from file
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Check to see that the filename completed as the same
                // as the one we are waiting for a notification for
                String completedFilename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged.
                if (completedFilename != null && completedFilename.equals(savingFilename)) {
                    // Fire a message letting anyone know the the cache file could not be saved
                    broadcastError();

                    // Release the current saving filename
                    savingFilename = "";

                    // See if another cache is pending load
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // Start an intent service to load the cache from file
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. With MERGE_AND_DELETE, another file's cache is merged into the
     * current one and that file is removed; otherwise a LOADED result for the current file is
     * folded in through selectCache. CANCELLED, and FILE_NOT_FOUND or ERROR outside merge mode,
     * are matched against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Check to see that the filename completed as the same
                // as the one we are waiting for a notification for
                String completedFilename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
                // Unlike the other branches, LOADED is not matched against loadingFilename. Any
                // non-empty name is accepted, and the non-merge case then requires it to equal
                // currentFilename.
                if (completedFilename != null && completedFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        // Merge the other cache file with the current cache
                        // then delete the other cache file
                        boolean merged = false;
                        final String filename = completedFilename;
                        if (filename != null && filename.length() > 0) {
                            // A file cannot be merged into itself; when the name equals
                            // currentFilename, merged stays false and nothing is broadcast.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap nextCache = getCache(filename);
                                // Merging needs an entry for the other filename in the static map;
                                // without one nothing changes.
                                if (nextCache != null) {
                                    nextCache.deleteListener = cacheListener;
                                    nextCache.listener = statusListener;

                                    if (nextCache != cache) {
                                        // Copy the items from the in-memory cache
                                        if (cache != null) {
                                            nextCache.mergeFrom(cache);
                                        }
                                    }
                                    cache = nextCache;
                                    // The other file's cache object takes over as the current
                                    // page's cache. For example, if "pageA" holds item X and
                                    // "pageB" holds Y, then "pageA" ends up mapped to an object
                                    // holding Y plus X, while "pageB" loses both its entry and its
                                    // file.
                                    putCache(currentFilename, cache);

                                    // Use Async task to delete the cache file
                                    File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, which is where this delete looks for the
                                    // cache file.
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {

                                        AsyncDeleter deleter = new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                                            public void onResult(boolean deleted) {
                                                // The result of deleting the cache file is ignored
                                            }
                                        });

                                        // The deletion runs without waiting, and its result is
                                        // ignored, so the code below runs whether or not the file
                                        // was removed.
                                        deleter.execute(path);
                                    }

                                    // Also mark that this cache file no longer exists
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 &&
                                            caches != null) {
                                        // Removed so that getCache no longer returns the
                                        // merged-away cache under its old name.
                                        caches.remove(filename);
                                    }

                                    merged = true;
                                }
                            }
                        }

                        // Stamping the change time means the next saveIfChanged writes out the
                        // merged result.
                        if (merged) {
                            // Update to note that this cache has changed because
                            // the merge has occurred
                            lastChangeTime = System.currentTimeMillis();

                            // Fire a message letting anyone know that the cache was loaded / merged
                            broadcastLoaded(completedFilename);
                        }
                    } else if (completedFilename.equals(currentFilename)) {
                        // Merge unsaved cache entries in memory with what was loaded,
                        // then replace the current cache with the result
                        selectCache(completedFilename, true);

                        if (completedFilename.equals(pendingLoad)) {
                            // A load that was waiting for a save has now been satisfied.
                            pendingLoad = "";
                        }

                        // Update to note that this cache has changed because
                        // the merge has occurred
                        lastChangeTime = System.currentTimeMillis();

                        // Fire a message letting anyone know that the cache was loaded / merged
                        broadcastLoaded(completedFilename);

                        // Release the current loading status filename
                        loadingFilename = "";
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Check to see that the filename completed as the same
                // as the one we are waiting for a notification for
                String completedFilename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
                if (completedFilename != null && completedFilename.equals(loadingFilename)) {
                    // Fire a message letting anyone know the the cache file was cancelled
                    broadcastCancelled(completedFilename);

                    // Release the current loading status filename
                    loadingFilename = "";
                }
            } else if ("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String completedFilename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only recorded in the preferences, with no
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, completedFilename);
                } else {
                    // Check to see that the filename completed as the same
                    // as the one we are waiting for a notification for
                    if (completedFilename != null && completedFilename.equals(loadingFilename)) {
                        // Fire a message letting anyone know the the cache file was not found
                        broadcastError();

                        // Release the current loading status filename
                        loadingFilename = "";
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Check to see that the filename completed as the same
                // as the one we are waiting for a notification for
                String completedFilename = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored completely, and the current cache is left
                // unchanged.
                if (! mergeAndDelete) {
                    if (completedFilename != null && completedFilename.equals(loadingFilename)) {
                        // Fire a message letting anyone know the the cache file could not be loaded
                        broadcastError();

                        // Release the current loading status filename
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true for downloads tagged with the current page. Any other download is still
     * handled when the current cache holds its key. DOWNLOADED, CANCELLED and ERROR for a pending
     * or current download each remove the key from the pending set and lower downloadCount; the
     * one that reaches zero saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String completedFile = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.AUDIO_CACHE_FILENAME");
            // The tag is the currentFilename recorded at the time download() started this file.
            final boolean isCurrent = (completedFile != null && completedFile.equals(currentFilename));

            if ("com.quavebex.thomafeatelsa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");

                if (fileKey != null && fileKey.length() > 0) {
                    if (isCurrent || cache.containsItem(fileKey)) {
                        String toPath = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.TO_PATH");
                        // Show file as downloading in the cache
                        cache.setStatus(fileKey, CacheItem.Status.DOWNLOADING);

                        // Marks the key pending, so download() returns early for it, and the
                        // completion branches below remove it and lower downloadCount.
                        addPendingDownload(fileKey);

                        // Now broadcast that the file is downloading
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.quavebex.thomafeatelsa.extra.FROM_URI", fileKey);
                        downloadingIntent.putExtra("com.quavebex.thomafeatelsa.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0) {
                    if (isCurrent || cache.containsItem(fileKey)) {

                        String toPath = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.TO_PATH");

                        // Set the status as downloaded
                        // Also updates the cache directly (but doesn't immediately write to file)
                        cache.setFlag(fileKey, true);
                        // The flag is set before the status, so by the time the status listener
                        // broadcasts DOWNLOADED, the item is already flagged.
                        cache.setStatus(fileKey, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Fires the caller's autoplay action. CanceledException means
                                    // its creator has cancelled it, and playback is then skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // ignore
                                }
                            }
                        }

                        // Worked out before the key is removed, because removing it changes what
                        // isPending returns, and the result is needed twice below.
                        boolean isPending = (isCurrent || isPending(fileKey));

                        if (isPending) {
                            if (pendingDownloads != null) {
                                // No longer in the pending set
                                pendingDownloads.remove(fileKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        // Now broadcast that the file has finished downloading
                        broadcastDownloaded(fileKey, toPath);

                        // Dismiss the downloading if all downloads are complete (and will not continue)
                        if (isPending) {
                            // For example, a count of 1 becomes 0 here, which saves the cache and
                            // removes the notification; a count of 3 becomes 2 and the
                            // notification stays.
                            downloadCount--;

                            if (downloadCount <= 0) {
                                downloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the block above has already handled the key. The other
                    // page's cache file is updated by AudioCacheUpdater, whose results arrive at
                    // AudioCacheUpdaterReceiver.
                    if (! isCurrent) {
                        // The download belongs to another cache, so have its cache file updated
                        String toPath = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.TO_PATH");

                        // The updater is started only when the page tag, the key and the path are
                        // all non-empty.
                        if (completedFile != null && !completedFile.isEmpty() &&
                                fileKey != null && !fileKey.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            Intent serviceIntent = new Intent("com.quavebex.thomafeatelsa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // Forward all the extras of the download
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());

                            // Set explicitly after copying all the download's extras, so these
                            // three values take precedence.
                            serviceIntent.putExtra("com.quavebex.thomafeatelsa.extra.AUDIO_CACHE_FILENAME", completedFile);
                            serviceIntent.putExtra("com.quavebex.thomafeatelsa.extra.KEY", fileKey);
                            serviceIntent.putExtra("com.quavebex.thomafeatelsa.extra.PATH", toPath);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                        (isCurrent || cache.containsItem(fileKey))) {
                    // Both values default to 0 when the downloader leaves them out.
                    long progress = intent.getLongExtra("com.quavebex.thomafeatelsa.extra.PROGRESS_BYTES", 0);
                    long maximum = intent.getLongExtra("com.quavebex.thomafeatelsa.extra.TOTAL_BYTES", 0);

                    // Update the notification with the current bytes vs total bytes
                    String toPath = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.TO_PATH");

                    String toFilename = "";
                    if (toPath != null) {
                        toFilename = toPath;
                        // Keeps only the text after the last separator, trying '\' only when there
                        // is no '/'. For example, "/data/x/song.mp3" gives index 7, so the result
                        // is "song.mp3"; a path with no separator is shown whole.
                        int index = toFilename.lastIndexOf('/');
                        if (index < 0) {
                            index = toFilename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            ++index;
                            toFilename = toFilename.substring(index);
                        }
                    }
                    Notification notification =
                            getNotificationBuilder().setContentText(toFilename)
                                    .setProgress((int) maximum, (int) progress, false)
                                    .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);


                }
            } else if ("com.quavebex.thomafeatelsa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                        (isCurrent || cache.containsItem(fileKey))) {

                    // The status is updated for any matching key, but the count changes only for
                    // current or pending downloads.
                    cache.setStatus(fileKey, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(fileKey)) {

                        if (pendingDownloads != null) {
                            // No longer in the pending set
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                        (isCurrent || cache.containsItem(fileKey))) {

                    // The item is marked ERROR before any error broadcast goes out.
                    cache.setStatus(fileKey, CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.ERROR_MESSAGE");
                    // When the downloader gives no message, a generic error with an empty FILE
                    // extra is broadcast instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.quavebex.thomafeatelsa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.quavebex.thomafeatelsa.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Like CANCELLED, a failed download releases its slot, and the last slot to be
                    // released saves and stops the foreground.
                    if (isCurrent || isPending(fileKey)) {

                        if (pendingDownloads != null) {
                            // No longer in the pending set
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results of cache-file updates for downloads that belong to another page. SAVED
     * fires autoplay and broadcasts DOWNLOADED, and for a pending key it also releases the key and
     * its slot in downloadCount. CANCELLED and ERROR act only on pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.quavebex.thomafeatelsa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    String toPath = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.PATH");

                    // Autoplay is read from this broadcast's own extras.
                    boolean autoplay = intent.getBooleanExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.thomafeatelsa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // ignore
                            }
                        }
                    }

                    // Computed before the key is removed from the set.
                    boolean isPending = isPending(fileKey);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            // No longer in the pending set
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Now broadcast that the file has finished downloading
                        broadcastDownloaded(fileKey, toPath);

                        // Dismiss the downloading if all downloads are complete (and will not continue)
                        if (isPending) {
                            // Same countdown as in FileDownloaderReceiver: reaching zero saves any
                            // changes and removes the notification.
                            downloadCount--;

                            if (downloadCount <= 0) {
                                downloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    } else {
                        // Now broadcast that the file has finished downloading
                        broadcastDownloaded(fileKey, toPath);
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.KEY");
                // A key that is not pending is ignored here.
                if (fileKey != null && fileKey.length() > 0 &&
                        (isPending(fileKey))) {

                    if (pendingDownloads != null) {
                        // No longer in the pending set
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    downloadCount--;

                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.quavebex.thomafeatelsa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.KEY");
                // As with CANCELLED, only a pending key releases its slot.
                if (fileKey != null && fileKey.length() > 0 &&
                        (isPending(fileKey))) {

                    if (pendingDownloads != null) {
                        // No longer in the pending set
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    downloadCount--;

                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
