/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves "audio of
 * <path>" as audio/mpeg. It returns HTML for paths ending in .html and 404 for paths containing
 * "missing". Every AudioCache broadcast is recorded, and AndroidHost runs the IntentServices the
 * service starts. The tests check page selection, loading, saving, merging, downloads in the
 * current or an earlier page, deletion, status broadcasts and eviction.
 */
package com.quavebex.thomafeatelsa;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.quavebex.thomafeatelsa.";
    /**
     * The service broadcasts under this name, not under the helper services' own names.
     */
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // AsyncDeleter's work runs where it is started; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body, so FileDownloader gets a real TOTAL_BYTES.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<String> actions = new ArrayList<>();
        for (String name : new String[]{"LOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"})
            actions.add(BROADCAST + name);
        // Registered before the service is created, so broadcasts sent while it starts are
        // recorded too.
        received = AndroidHost.record(actions.toArray(new String[0]));
        // The service is created and sent START with start id 1. Later commands use higher ids.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START"))
                .create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(String action, String extra, String value) {
        // Sends a further command to the already created service.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(EXTRA + extra, value))
                .startCommand(0, 2);
    }

    /**
     * The received broadcasts of that name, each as the value of the given extra.
     */
    private List<String> sent(String name, String extra) {
        // String.valueOf turns a missing extra into "null" instead of failing.
        List<String> values = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().equals(BROADCAST + name))
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
        return values;
    }

    /**
     * A cached item whose file exists.
     */
    private File cachedFile(String key, String fileName) throws Exception {
        // The item is stored first, then the file name and the cached flag, so getFilePath builds
        // a real path in the Music folder.
        service.setItem(key, 0, CacheItem.Status.DOWNLOADED);
        service.cache.setFilename(key, fileName);
        service.setItemFlag(key, true);
        File file = new File(service.getFilePath(key));
        // The folder is created in case it is absent, and an empty file is enough for the deletion
        // tests.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void startRegistersItsChannelAndFollowsTheLoader() throws Exception {
        // Creating the service is expected to register the "audio_cache" channel that the
        // foreground helpers post to.
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("audio_cache"));
        start("LOAD_CACHE", "FILENAME", "no-such-page");
        AndroidHost.runStartedServices();
        // A page with no file is expected to end in one ERROR broadcast with an empty FILE extra.
        assertEquals(List.of(""), sent("ERROR", "FILE"));
    }

    @Test
    public void downloadsFetchEachUriThenSaveThePage() throws Exception {
        service.selectCache("downloads", false);
        start("DOWNLOAD", "FROM_URI", url("one.mp3"));
        start("DOWNLOAD", "FROM_URI", url("two.mp3"));
        AndroidHost.runStartedServices();

        // Both lists follow the order of the starts, because each IntentService handles one
        // request at a time.
        assertEquals(List.of(url("one.mp3"), url("two.mp3")), sent("DOWNLOADING", "FROM_URI"));
        assertEquals(List.of(url("one.mp3"), url("two.mp3")), sent("DOWNLOADED", "FROM_URI"));
        // Both downloads together are expected to give a single SAVED for the page.
        assertEquals(List.of("downloads"), sent("SAVED", "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(context, "downloads");
        for (String name : new String[]{"one.mp3", "two.mp3"}) {
            assertTrue(service.isCached(url(name)));
            assertTrue(saved.isCached(url(name)));
            assertEquals("audio of /" + name, new String(Files.readAllBytes(new File(service.getFilePath(url(name))).toPath()), StandardCharsets.UTF_8));
        }

        // A cached key returns true and sends ALREADY_IN_CACHE, while an empty key returns false.
        // idle delivers the pending broadcasts.
        assertTrue(service.download(url("one.mp3"), false, false, null));
        assertFalse(service.download("", false, false, null));
        AndroidHost.idle();
        assertEquals(List.of(url("one.mp3")), sent("ALREADY_IN_CACHE", "FROM_URI"));

        // Those calls started no download, so the next one to finish still saves the page
        start("DOWNLOAD", "FROM_URI", url("three.mp3"));
        AndroidHost.runStartedServices();
        assertEquals(List.of("downloads", "downloads"), sent("SAVED", "FILENAME"));
        // Once the work has run, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        service.selectCache("failures", false);
        // The services started by selecting the page are run and their broadcasts cleared, so only
        // the downloads' broadcasts are counted.
        AndroidHost.runStartedServices();
        received.clear();
        for (String name : new String[]{"missing.mp3", "page.html"}) {
            // queueDownload is accepted even though the download later fails, after which the item
            // shows ERROR and has no file.
            assertTrue(service.queueDownload(url(name)));
            AndroidHost.runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(new File(service.getFilePath(url(name))).exists());
        }
        List<String> errors = sent("ERROR", "FILE");
        assertEquals(2, errors.size());
        // The first message carries the 404 status, and the second carries the rejected content
        // type.
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
    }

    @Test
    public void aSavedPageLoadsBackOnceItIsNoLongerTracked() throws Exception {
        service.selectCache("saved", false);
        AndroidHost.runStartedServices();
        service.setItem(url("kept.mp3"), 4, CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "saved");
        AndroidHost.runStartedServices();
        assertEquals(List.of("saved"), sent("SAVED", "FILENAME"));

        // A save asked for only if the page changed, right after a save, is expected to start no
        // service.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        service.selectCache("elsewhere", false);
        AndroidHost.runStartedServices();
        // Dropping the tracked copy makes the next selection read the page's file.
        AudioCacheService.putCache("saved", null);
        service.selectCache("saved", false);
        // The item is absent until the loader has run.
        assertFalse(service.hasItem(url("kept.mp3")));
        AndroidHost.runStartedServices();
        assertEquals(List.of("saved"), sent("LOADED", "FILENAME"));
        // The index set before saving comes back from the file.
        assertEquals(4, service.getItem(url("kept.mp3")).index);
    }

    @Test
    public void anotherPagesDownloadIsRecordedInThatPagesFile() throws Exception {
        service.selectCache("first-page", false);
        AndroidHost.runStartedServices();
        // The download is queued for the first page, and the second page is selected before it
        // runs.
        service.queueDownload(url("late.mp3"));
        service.selectCache("second-page", false);
        AndroidHost.runStartedServices();

        assertEquals(List.of(url("late.mp3")), sent("DOWNLOADED", "FROM_URI"));
        // The finished download lands in the first page's file, not in the current map.
        assertTrue(AudioCacheMap.read(context, "first-page").isCached(url("late.mp3")));
        assertFalse(service.hasItem(url("late.mp3")));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherPageIntoTheCurrentOne() throws Exception {
        service.selectCache("old-page", false);
        AndroidHost.runStartedServices();
        service.setItem(url("old.mp3"), 1, CacheItem.Status.QUEUED);
        service.saveCache("old-page");
        service.selectCache("new-page", false);
        AndroidHost.runStartedServices();
        service.setItem(url("new.mp3"), 2, CacheItem.Status.QUEUED);
        received.clear();

        // The loader is started directly with MERGE_AND_DELETE, as another component would start
        // it.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old-page").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AndroidHost.runStartedServices();

        assertEquals(List.of("old-page"), sent("LOADED", "FILENAME"));
        assertTrue(service.hasItem(url("old.mp3")));
        assertTrue(service.hasItem(url("new.mp3")));
        // After the merge, the old page's file is expected to be gone and its "notfound_"
        // preference to be set.
        assertFalse(context.getFileStreamPath("old-page").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old-page", false));
    }

    @Test
    public void selectingATrackedPageWithRetainKeepsThePreviousEntries() throws Exception {
        // No services run between these selections, so "tracked" stays tracked in memory.
        service.selectCache("tracked", false);
        service.setItem(url("a.mp3"), 0, CacheItem.Status.QUEUED);
        service.selectCache("current", false);
        AndroidHost.runStartedServices();
        service.setItem(url("b.mp3"), 0, CacheItem.Status.QUEUED);

        // Selecting with retain true keeps the current page's entries alongside the tracked ones.
        service.selectCache("tracked", true);
        assertTrue(service.hasItem(url("a.mp3")));
        assertTrue(service.hasItem(url("b.mp3")));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile(url("gone.mp3"), "gone.mp3");
        // AsyncDeleter runs inline from setUp, but its result comes through the main looper, so
        // idle is needed before checking.
        assertTrue(service.deleteCached(url("gone.mp3")));
        AndroidHost.idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url("gone.mp3")));
        assertEquals(List.of(file.getPath()), sent("DELETED", "TO_PATH"));
        // A second delete of the same key is expected to return false.
        assertFalse(service.deleteCached(url("gone.mp3")));
    }

    @Test
    public void eachStatusChangeIsBroadcast() {
        service.setStatus(url("s.mp3"), CacheItem.Status.DOWNLOADING);
        // The repeated status is ignored by the map, so only one broadcast follows.
        service.setStatus(url("s.mp3"), CacheItem.Status.DOWNLOADING);
        AndroidHost.idle();
        assertEquals(List.of(url("s.mp3")), sent("STATUS_CHANGE", "FILE"));
        assertEquals(List.of("DOWNLOADING"), sent("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        // cachedFile touches this item last among its own calls, and each loop item is added after
        // it, so it stays the eldest. With a default size N, the loop brings the count to N, and
        // newest makes N+1, which evicts it.
        File file = cachedFile(url("oldest.mp3"), "oldest.mp3");
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItem(url(i + ".mp3"), i, CacheItem.Status.READY);
        assertTrue(file.exists());
        service.setItem(url("newest.mp3"), 0, CacheItem.Status.READY);
        // Deleting the evicted file is expected to produce a DELETED broadcast, delivered when the
        // main looper idles.
        AndroidHost.idle();
        assertFalse(file.exists());
        assertFalse(service.hasItem(url("oldest.mp3")));
        assertEquals(List.of(file.getPath()), sent("DELETED", "TO_PATH"));
    }
}
