/*
 * Runs the metadata tasks against a JDK HttpServer on a free port of 127.0.0.1. Its single handler
 * serves /live.mp3 with icy headers and answers every other path with the page field. Each test
 * sets page, gives a Recorder to a task, and calls finish, which waits for the background work and
 * then idles the main looper so the listener has been called before the assertions run. The
 * blinker test steps the main looper's clock instead.
 */
package com.mivorio.dev546104.app988566;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The track-info tasks against a status page and a stream served on 127.0.0.1, and the blinker. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String streamUrl;
    /** What the server's /7.html answers; null gives a 404. */
    private String page;

    /** Keeps what a task reported. */
    private static class Recorder implements MetadataTask.MetadataListener {
        /**
         * These stay null or 0 unless the matching callback runs, which is how the tests tell
         * success, failure and silence apart.
         */
        StreamMetadata metadata;
        String source;
        int errorCode;

        @Override
        public void onMetadataDownloaded(StreamMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onDownloadFailed(String source, int errorCode) {
            this.source = source;
            this.errorCode = errorCode;
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = page;
                // Only /live.mp3 gets the icy headers and the body "audio"; every other path gets
                // page.
                if (exchange.getRequestURI().getPath().equals("/live.mp3")) {
                    exchange.getResponseHeaders().add("icy-name", "Radio Test");
                    exchange.getResponseHeaders().add("icy-br", "128");
                    body = "audio";
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
                // HttpExchange reads a length of -1 as no body and 0 as chunked, so an empty or
                // missing body is sent as -1.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // Built only after start, from the port that was actually bound.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task's background work, then its report on the main looper. */
    private static <P> void finish(MetadataTask<P> task, P source) throws Exception {
        task.execute(source);
        // Blocks until the background work is done, or throws after ten seconds; the result is
        // then waiting on the main looper.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesEachFigure() throws Exception {
        // Seven comma-separated figures; the last one, "Song, Live", keeps its own comma in the
        // name asserted below.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Song, Live</body></html>";
        Recorder recorder = new Recorder();
        finish(new MetadataFetchTask(recorder), streamUrl);

        StreamMetadata metadata = recorder.metadata;
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, Live", metadata.getName());
    }

    @Test
    public void missingRefusedOrMalformedPagesFail() throws Exception {
        Recorder missing = new Recorder();
        // page is still null, so the server answers 404; the failure must report ERROR_HTTP
        // together with the URL it was given.
        finish(new MetadataFetchTask(missing), streamUrl);
        assertEquals(MetadataTask.ERROR_HTTP, missing.errorCode);
        assertEquals(streamUrl, missing.source);

        // "forty" is not a number, so the page must fail as ERROR_FORMAT rather than give partial
        // figures.
        page = "<html><body>12,1,forty</body></html>";
        Recorder malformed = new Recorder();
        finish(new MetadataFetchTask(malformed), streamUrl);
        assertEquals(MetadataTask.ERROR_FORMAT, malformed.errorCode);

        // Binding and then closing a socket leaves a port that nothing listens on, so connecting
        // to it is refused and reported as ERROR_CONNECTION.
        ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress());
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        Recorder refused = new Recorder();
        finish(new MetadataFetchTask(refused), closed);
        assertEquals(MetadataTask.ERROR_CONNECTION, refused.errorCode);
        // None of the three failures may deliver metadata as well.
        assertNull(missing.metadata);
        assertNull(malformed.metadata);
        assertNull(refused.metadata);
    }

    @Test
    public void streamTaskReportsNameAndBitrate() throws Exception {
        Recorder recorder = new Recorder();
        finish(new StreamInfoTask(recorder), streamUrl);

        // Both expected values are the icy-name and icy-br headers that the handler adds for
        // /live.mp3.
        assertEquals("Radio Test", recorder.metadata.getName());
        assertEquals(128, recorder.metadata.bitrate);
    }

    @Test
    public void assetTaskReadsTrackMetadata() throws Exception {
        // The 64 zero bytes only provide a real file descriptor; the shadow retriever returns
        // metadata keyed by data source, so the DataSource below must use the same descriptor,
        // offset 0 and length as the asset.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tiny Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");

        Recorder recorder = new Recorder();
        finish(new AssetInfoTask(recorder), asset);

        assertEquals("Tiny Tune", recorder.metadata.getName());
        // The metadata holds a bitrate of 96000, and 96000 / 1000 = 96 is the figure the task must
        // report.
        assertEquals(96, recorder.metadata.bitrate);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        page = "0,1,0,0,0,64,Song";
        Recorder recorder = new Recorder();
        MetadataFetchTask task = new MetadataFetchTask(recorder);
        task.execute(streamUrl);
        task.get(10, TimeUnit.SECONDS);
        // The result waits on the main looper, as when a screen cancels a task in flight.
        task.cancel(true);
        // Once the task is cancelled, the listener must get neither the metadata nor a failure.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(recorder.metadata);
        assertNull(recorder.source);
    }

    @Test
    public void blinkerTicksBetweenStartAndStop() {
        final int[] ticks = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Two ticks within the first 1000 ms; after stop, a further 1000 ms must add none, so stop
        // has to remove any tick that is still pending.
        assertEquals(2, ticks[0]);

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
