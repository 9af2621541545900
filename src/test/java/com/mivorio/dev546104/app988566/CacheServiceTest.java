/*
 * Tests AudioCacheService and FileDownloader against a real HTTP server that the test starts on a
 * free loopback port. The server returns fixed-length audio, a 404, an HTML page, or a transfer
 * that stalls halfway. Services are driven by hand. runStartedServices takes each intent the app
 * queued with startService, creates the matching service on first use, delivers the intent,
 * optionally waits for an IntentService's worker, and destroys any service that stopped itself.
 * Local broadcasts from the cache and the downloader are recorded in order, so lastBroadcast can
 * pick the newest one for a key. The running map is the single record of which service instances
 * are live.
 */
package com.mivorio.dev546104.app988566;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService and FileDownloader under Robolectric, downloading from a server of the test's
 * own on 127.0.0.1. Robolectric starts no service by itself, so the test starts each one the app
 * asks for, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * Prefix of every action and extra name the tests build.
     */
    private static final String PACKAGE = "com.mivorio.dev546104.app988566.";
    /**
     * Byte count of every audio response; file sizes and final progress are compared against it.
     */
    private static final int LENGTH = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live controllers by service class. An entry is added on first use and removed when its
     * service stops itself, so a later intent for that class gets a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every recorded local broadcast, oldest first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Accept header of each request in arrival order; its size counts how many downloads reached
     * the server.
     */
    private final List<String> accepted = new ArrayList<>();
    /**
     * halfSent opens once a /slow response has written half its body. release lets that stalled
     * response finish, and tearDown opens it so no handler waits out its full ten seconds.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // AsyncTask work runs inline, so anything a service hands to one completes within the call
        // that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // One receiver catches the downloader's PROGRESS and all seven cache broadcasts. The
        // DEFAULT category is added because an intent carrying that category only matches a filter
        // that lists it.
        IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The main service is created before any step, so intents addressed to it find it in
        // running instead of creating a second instance.
        service = start(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opens release first, so that a /slow handler still waiting can finish before the server
        // is stopped with no grace delay.
        release.countDown();
        server.stop(0);
    }

    /** Serves LENGTH bytes of audio; /missing gives 404, .html a web page, /slow stops halfway until released. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Recorded before any branch, so a request answered with 404 still counts.
        accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
        if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Only a path ending in .html is labelled a web page; every other path, /slow included,
        // claims audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full length is announced up front; the body is then written in one or two parts.
        exchange.sendResponseHeaders(200, LENGTH);
        OutputStream out = exchange.getResponseBody();
        // For /slow, half is 3000 / 2 = 1500 bytes sent before the stall. Otherwise half is 0, so
        // an empty write and flush come before all 3000 bytes.
        int half = path.startsWith("/slow") ? LENGTH / 2 : 0;
        out.write(new byte[half]);
        out.flush();
        if (half > 0) {
            halfSent.countDown();
            try {
                // Waits at most ten seconds; on timeout the rest of the body is still written.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.write(new byte[LENGTH - half]);
        exchange.close();
    }

    /**
     * The port is only known once the server is bound, so each URL is built from the live address.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs onCreate only and records the controller, so later intents for this class reach this
     * same instance.
     */
    private <T extends Service> T start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type, controller);
        return controller.get();
    }

    /**
     * Reads the private field mServiceLooper by reflection; for an IntentService this is the
     * looper its queued intents are handled on.
     */
    private static Looper looperOf(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Hands each intent the app started to its service, creating the service first and destroying
     * it once it stops itself, until none is left. With waitForWork, an IntentService's work is
     * waited for before the next intent.
     */
    private void runStartedServices(boolean waitForWork) throws Exception {
        // Idling the main looper first delivers anything already posted, which may itself start
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Repeats until no started intent is left, so services started by other services' work are
        // handled in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!running.containsKey(type))
                start(type);
            ServiceController<? extends Service> controller = running.get(type);
            // Each intent is delivered with flags 0 and startId 1.
            controller.withIntent(intent).startCommand(0, 1);
            // Idling the worker looper blocks until the IntentService has handled its intent.
            // Without it the test moves on while the work continues on that looper's thread, which
            // the cancel test needs in order to act mid-transfer.
            if (waitForWork && controller.get() instanceof IntentService)
                shadowOf(looperOf(controller.get())).idle();
            // A service that called stopSelf is destroyed and forgotten, so its next intent builds
            // a new instance, as the system would.
            if (shadowOf(controller.get()).isStoppedBySelf())
                running.remove(type).destroy();
            // Lets main-thread broadcasts and callbacks posted by the service run before the next
            // intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Explicit intent for AudioCacheService with the given action and the item key in the FROM_URI
     * extra.
     */
    private Intent cacheIntent(String action, String key) {
        return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", key);
    }

    /**
     * Returns the newest match, or null. An action matches by suffix, so the downloader's
     * .broadcast.PROGRESS counts as well. A key matches either FROM_URI or FILE, and a null key
     * accepts any broadcast of that action.
     */
    private Intent lastBroadcast(String action, String key) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(".broadcast." + action)
                    && (key == null || key.equals(intent.getStringExtra(PACKAGE + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(PACKAGE + "extra.FILE"))))
                found = intent;
        return found;
    }

    /**
     * Asks the service directly for one download, runs everything it started to completion, and
     * returns the URL, which is also the item's key.
     */
    private String download(String path) throws Exception {
        service.downloadItem(url(path));
        runStartedServices(true);
        return url(path);
    }

    @Test
    public void downloadOfTwoTracksLeavesBothFilesDownloadedInTheCacheFolder() throws Exception {
        // A broadcast PendingIntent with action "autoplay" is passed as the autoplay intent; the
        // last assertion looks for it among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Two routes are exercised: /a.mp3 goes through a started DOWNLOAD intent with autoplay
        // extras, and /b.mp3 through the direct call. Both are queued before any service runs.
        app.startService(cacheIntent("DOWNLOAD", url("/a.mp3"))
                .putExtra(PACKAGE + "extra.AUTOPLAY", true)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay));
        service.downloadItem(url("/b.mp3"));
        runStartedServices(true);

        // Each key must end DOWNLOADED and pinned, with a 3000-byte file directly inside the cache
        // directory, and that file's path must be the one the DOWNLOADED broadcast reports.
        for (String key : new String[]{url("/a.mp3"), url("/b.mp3")}) {
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
            assertTrue(service.getItem(key).pinned);
            File file = new File(service.getFilePath(key));
            assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
            assertEquals(LENGTH, file.length());
            assertTrue(lastBroadcast("DOWNLOADING", key) != null);
            assertEquals(file.getPath(), lastBroadcast("DOWNLOADED", key).getStringExtra(PACKAGE + "extra.TO_PATH"));
        }
        assertEquals("DOWNLOADED", lastBroadcast("STATUS_CHANGE", url("/b.mp3")).getStringExtra(PACKAGE + "extra.STATUS"));
        assertEquals("audio/*", accepted.get(0));
        // The newest progress for /b.mp3 reports all 3000 bytes.
        assertEquals(LENGTH, lastBroadcast("PROGRESS", url("/b.mp3")).getLongExtra(PACKAGE + "extra.PROGRESS_BYTES", 0));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent was sent, and it is the first app-wide broadcast recorded.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondDownloadOfTheSameTrackIsAlreadyInCache() throws Exception {
        // The second request for the same key is answered from the cache: only one request ever
        // reached the server, and ALREADY_IN_CACHE carries the stored path.
        String key = download("/a.mp3");
        service.downloadItem(key);
        runStartedServices(true);

        assertEquals(service.getFilePath(key), lastBroadcast("ALREADY_IN_CACHE", key).getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertEquals(1, accepted.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingTrackAndRefusedTypeEndInErrorWithAMessage() throws Exception {
        // A 404 and an HTML reply each end in ERROR. One message must start with the status code
        // and the other must name the refused type, and no file may remain for the page.
        String missing = download("/missing.mp3");
        String page = download("/page.html");

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertTrue(lastBroadcast("ERROR", missing).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").startsWith("404"));
        assertTrue(lastBroadcast("ERROR", page).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelMidTransferEndsCancelledWithNoFile() throws Exception {
        // /slow stalls after 1500 bytes, so the cancel arrives while the transfer is still open.
        String key = url("/slow.mp3");
        service.downloadItem(key);
        // Work is not waited for here, so the downloader's transfer runs on its own looper thread
        // while the test continues.
        runStartedServices(false);
        // The worker looper is captured now, because the downloader may be destroyed and removed
        // from running before its thread ends.
        Looper transfer = looperOf(running.get(FileDownloader.class).get());
        // Proves the transfer is under way before the cancel is sent.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(key);
        runStartedServices(false);
        // Releasing the server lets the stalled read return. Joining the worker thread for up to
        // ten seconds then waits for the downloader to wind down, and idling the main looper
        // delivers its final broadcasts.
        release.countDown();
        transfer.getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        // The item ends CANCELLED, with no partial file left on disk.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
        assertEquals("CANCELLED", lastBroadcast("STATUS_CHANGE", key).getStringExtra(PACKAGE + "extra.STATUS"));
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsItsItem() throws Exception {
        // Deleting a downloaded track must remove its file, leave the item not ready, and report
        // the removed path in DELETED.
        String key = download("/a.mp3");
        String path = service.getFilePath(key);
        app.startService(cacheIntent("DELETE", key));
        runStartedServices(true);

        assertFalse(new File(path).exists());
        assertFalse(service.isReady(key));
        assertEquals(path, lastBroadcast("DELETED", key).getStringExtra(PACKAGE + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // SET_ITEM writes a status for a key without downloading anything; the keys here are plain
        // strings, not URLs.
        app.startService(cacheIntent("SET_ITEM", "one").putExtra(PACKAGE + "extra.STATUS", "DOWNLOADED"));
        app.startService(cacheIntent("SET_ITEM", "two").putExtra(PACKAGE + "extra.STATUS", "QUEUED"));
        // SAVE_CACHE is queued after both SET_ITEM intents, so the saved file holds both entries.
        app.startService(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FILENAME", "test_cache.dat"));
        runStartedServices(true);
        assertEquals("QUEUED", lastBroadcast("STATUS_CHANGE", "two").getStringExtra(PACKAGE + "extra.STATUS"));
        assertTrue(lastBroadcast("SAVED", null) != null);

        // The first service is destroyed and null is registered under the file name before a new
        // service is made, so the assertions below check what LOAD_CACHE brings back from the
        // file.
        running.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService second = start(AudioCacheService.class);
        app.startService(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FILENAME", "test_cache.dat"));
        runStartedServices(true);
        // selectCache runs after the load, so getItem answers from "test_cache.dat".
        second.selectCache("test_cache.dat");

        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem("one").state);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem("two").state);

        // A service that holds entries before it picks its first cache keeps them once it loads.
        running.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService third = start(AudioCacheService.class);
        // This time an entry is set before any cache is selected, and selectCache comes before any
        // queued work runs; afterwards both the early entry and the saved ones must be present.
        third.setItemStatus("three", CacheItem.CacheState.DOWNLOADED);
        third.selectCache("test_cache.dat");
        runStartedServices(true);

        assertEquals(CacheItem.CacheState.DOWNLOADED, third.getItem("three").state);
        assertEquals(CacheItem.CacheState.QUEUED, third.getItem("two").state);
    }

    @Test
    public void downloaderAnswersRequestsWithoutExtrasAndTakesACancelForNoDownload() throws Exception {
        // Records the downloader's ERROR and CANCELLED broadcasts by their last name segment; the
        // greedy pattern strips everything up to the final dot.
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.ERROR");
        filter.addAction(PACKAGE + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }, filter);
        String cancel = PACKAGE + "FileDownloader.action.CANCEL";
        // A CANCEL for a URL with nothing in progress and a start with no action or extras are
        // queued together; between them they must produce exactly one ERROR and no CANCELLED.
        app.startService(new Intent(cancel, null, app, FileDownloader.class).putExtra(PACKAGE + "extra.FROM_URI", url("/a.mp3")));
        app.startService(new Intent(app, FileDownloader.class));
        runStartedServices(true);
        assertEquals(Arrays.asList("ERROR"), sent);

        // A CANCEL carrying no URI then adds exactly one CANCELLED.
        app.startService(new Intent(cancel, null, app, FileDownloader.class));
        runStartedServices(true);
        assertEquals(Arrays.asList("ERROR", "CANCELLED"), sent);
    }

    @Test
    public void boundClientReachesTheServiceThroughServiceBinder() {
        // Bindings are not resolved on their own here, so the test maps this intent to the
        // component and to the binder returned by the existing service's onBind.
        Intent intent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AudioCacheService.class), service.onBind(intent));
        final Object[] bound = new Object[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef read; assertSame then
                // requires the very same instance.
                bound[0] = ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper, so bound is filled only once it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(service, bound[0]);
    }
}
