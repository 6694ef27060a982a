/*
 * Drives AudioCacheService end to end under Robolectric by sending it action intents and waiting
 * for the local broadcasts it sends back. Broadcasts are collected in received by a receiver
 * registered in setUp, and await takes the first one with a given action. While waiting, await
 * pumps the main looper and starts every service the app asked for, through start. start keeps one
 * ServiceController per service class in running, so later intents reach the same instance.
 * tearDown destroys every controller and stops the server. The last two tests build AudioCacheMap
 * objects directly, with no service.
 */
package com.elratix.eljocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

/**
 * Drives AudioCacheService through its intents, starting every service it starts the way the
 * system would, against the stand-in server (stubs/StubServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes every action name and X every extra key, so X + "FROM_URI" is
     * "com.elratix.eljocker.extra.FROM_URI".
     */
    private static final String P = "com.elratix.eljocker.";
    private static final String X = P + "extra.";

    private Application app;
    private StubServer server;
    private String files;
    /**
     * Broadcasts not yet taken by await, in the order they arrived; one that arrives before a test
     * waits for it stays here until then.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Only records the intent; matching happens in await on the same main thread, because the
     * manager delivers while the looper is idled.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Keyed by service class name, so at most one controller, and so one service instance, exists
     * per class.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the system choose a free port; the socket is closed only so the server can
        // bind that number.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = StubServer.start(port);
        // Base URL for the files the server serves; the tests compare sizes against stubs/files on
        // disk.
        files = "http://127.0.0.1:" + port + "/files/";
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying each service runs its onDestroy before the server it may still be reading
        // from goes away.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop();
    }

    /** Starts the intent's service like the system: one instance per class while it runs. */
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // create() runs onCreate once per class; later intents for a running class only
            // deliver another start command.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        // The start id is the number of distinct running classes, not a per-service counter; for
        // example, once two classes run, every start passes 2.
        controller.withIntent(intent).startCommand(0, running.size());
    }

    /** Runs posted work and started services until the broadcast action arrives; takes it. */
    private Intent await(String action) throws Exception {
        // At most 500 rounds of a 10 ms sleep, so about five seconds before the AssertionError.
        for (int i = 0; i < 500; i++) {
            // Runs everything posted to the main looper, including results that background work
            // posted back and queued local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // Each intent the app passed to startService is taken and delivered, so services such
            // as AudioCacheUpdater run as the system would run them.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                start(next);
            }
            for (Intent intent : received) {
                if (intent.getAction().equals(P + action)) {
                    // Removing from the list inside the loop is followed at once by a return, so
                    // the iteration never continues over the changed list; other matches stay for
                    // later calls.
                    received.remove(intent);
                    return intent;
                }
            }
            // Gives background downloads and the server thread time to progress between rounds.
            Thread.sleep(10);
        }
        throw new AssertionError("No " + action);
    }

    private AudioCacheService service() {
        // Works only after an intent has started AudioCacheService; before that the map has no
        // controller and this throws a NullPointerException.
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    private void send(String action, String extra, String value) throws Exception {
        // Explicit intent with action P + "AudioCache.action." + action and one string extra under
        // X + extra.
        start(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + extra, value));
    }

    @Test
    public void downloadCachesTheFileAndTheEntryIsSavedAndReloaded() throws Exception {
        String uri = files + "remote.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        await("AudioCache.broadcast.DOWNLOADING");
        long size = new File("stubs/files/remote.mp3").length();
        // The first progress broadcast must already carry the full size, so the total comes from
        // the server before any bytes are counted.
        assertEquals(size, await("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(size, new File(path).length());
        assertTrue(path.startsWith(app.getFilesDir().getPath()));

        send("SAVE_CACHE", "FILENAME", "Audio626857_cache.dat");
        await("AudioCache.broadcast.SAVED");
        // Drops the map held for this file name, so the map checked below is the one the load read
        // from the saved file.
        AudioCacheService.putCacheMap("Audio626857_cache.dat", null);
        send("LOAD_CACHE", "FILENAME", "Audio626857_cache.dat");
        await("AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap reloaded = AudioCacheService.getCacheMap("Audio626857_cache.dat");
        assertTrue(reloaded.isDownloaded(uri));
        assertEquals(path, reloaded.getPath(uri));
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndLeavesNoNotification() throws Exception {
        send("DOWNLOAD", "FROM_URI", files + "remote.mp3");
        await("AudioCache.broadcast.DOWNLOADED");
        send("DOWNLOAD", "FROM_URI", files + "remote.mp3");
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        // The repeat request must also take the service out of the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplayFiresItsIntent() throws Exception {
        // The assert expects the autoplay intent to be the first broadcast sent through the
        // application, since local broadcasts do not go through it.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", files + "remote.mp3").putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        await("AudioCache.broadcast.DOWNLOADED");
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlPageOrMissingFileEndsInError() throws Exception {
        // Both a page that is not audio and a file the server lacks must give an ERROR that names
        // the URI, a nonempty message, an ERROR state and no file at the cache path.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String uri = files + name;
            send("DOWNLOAD", "FROM_URI", uri);
            Intent error = await("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service().getItem(uri).state);
            File file = new File(service().getPath(uri));
            assertFalse(file.exists());
            // A file already at the path is kept when the download fails before writing.
            assertTrue(file.createNewFile());
            send("DOWNLOAD", "FROM_URI", uri);
            await("AudioCache.broadcast.ERROR");
            assertTrue(file.exists());
        }
    }

    @Test
    public void aDownloadEndingAfterASwitchOfFileLeavesNoNotification() throws Exception {
        // START only brings the service up, so switchToFile can be called on it before any
        // download.
        start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        String uri = files + "missing.mp3";
        // The download is queued while a_cache.dat is current and runs after the switch to
        // b_cache.dat.
        service().switchToFile("a_cache.dat");
        send("DOWNLOAD", "FROM_URI", uri);
        service().switchToFile("b_cache.dat");
        // The files are new, so their loads end in errors too; the download's names its URI.
        while (!uri.equals(await("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE"))) {
        }
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void entriesMadeBeforeAFileIsChosenAndChangesDuringASaveAreKept() throws Exception {
        String uri = files + "remote.mp3";
        start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        // The entry is made before any file is chosen and must survive the switch.
        service().setStatus(uri, CacheItem.CacheState.QUEUED);
        service().switchToFile("c_cache.dat");
        assertTrue(service().hasItem(uri));

        send("SAVE_CACHE", "FILENAME", "c_cache.dat");
        // The short sleep lets the SAVE_CACHE run before the change to PAUSED, so the change lands
        // during or after the save.
        Thread.sleep(5);
        service().setStatus(uri, CacheItem.CacheState.PAUSED);
        await("AudioCache.broadcast.SAVED");
        // With ONLY_IF_CHANGED this must still report SAVED, so the PAUSED change was not treated
        // as already saved.
        start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        await("AudioCache.broadcast.SAVED");
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        String uri = files + "remote.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        send("DELETE", "FROM_URI", uri);
        // DELETED must name the same path DOWNLOADED gave, and the entry must go back to READY and
        // not cached.
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().getItem(uri).cached);
        assertEquals(CacheItem.CacheState.READY, service().getItem(uri).state);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = files.replace("/files/", "/stream");
        send("DOWNLOAD", "FROM_URI", uri);
        await("AudioCache.broadcast.DOWNLOADING");
        // The stream never ends, so only a CANCEL that does not wait behind it can stop it.
        service().cancelDownload(uri);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service().getItem(uri).state);
        assertFalse(new File(service().getPath(uri)).exists());
    }

    @Test
    public void downloadForAnEarlierFileIsMarkedInThatFileByTheUpdater() throws Exception {
        String uri = files + "remote.mp3";
        start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        // What a bound screen does: switch to its file, then to another before the download runs.
        service().switchToFile("Audio626858_cache.dat");
        send("DOWNLOAD", "FROM_URI", uri);
        service().switchToFile("Audio626860_cache.dat");
        await("AudioCache.broadcast.DOWNLOADED");
        // Throws NullPointerException if AudioCacheUpdater was never started; its last foreground
        // notification must exist.
        assertNotNull(shadowOf(running.get(AudioCacheUpdater.class.getName()).get()).getLastForegroundNotification());
        // Capacity 1024 and no delete listener; the entry must be in the first file's saved map
        // and absent from the current one.
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.load(app, "Audio626858_cache.dat");
        assertTrue(saved.isDownloaded(uri));
        assertFalse(service().hasItem(uri));
    }

    @Test
    public void evictionDeletesTheFileAndTellsTheListener() throws Exception {
        // createPath builds paths in this directory, here the app's files directory.
        AudioCacheMap.setDirectory(app.getFilesDir().getPath());
        final List<String> deleted = new ArrayList<String>();
        // Capacity 1, so adding a second key evicts the first; the listener gets its key and true
        // for a successful delete.
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String path, boolean ok) {
                deleted.add(key + " " + ok);
            }
        });
        String path = map.createPath("http://a/x.mp3");
        assertTrue(new File(path).createNewFile());
        map.setPath("http://a/x.mp3", path);
        // Adding the second key is what evicts x.mp3 and deletes its file.
        map.setStatus("http://b/y.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(new File(path).exists());
        assertEquals("[http://a/x.mp3 true]", deleted.toString());
        assertFalse(map.hasItem("http://a/x.mp3"));
    }

    @Test
    public void mapSurvivesSaveAndLoad() throws Exception {
        // The path "/d/1_x.mp3" comes back as the file name "1_x.mp3", and an entry with a path
        // but no status set loads with state NONE.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath("http://a/x.mp3", "/d/1_x.mp3");
        map.setCached("http://a/x.mp3", true);
        map.setFlags("http://a/x.mp3", 5);
        map.setStatus("http://b/y.mp3", CacheItem.CacheState.PAUSED);
        map.save(app, "t.dat");
        AudioCacheMap loaded = new AudioCacheMap(4, null);
        loaded.load(app, "t.dat");
        CacheItem x = loaded.getItem("http://a/x.mp3");
        assertEquals("1_x.mp3 true 5 NONE", x.fileName + " " + x.cached + " " + x.flags + " " + x.state);
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getStatus("http://b/y.mp3"));
    }
}
