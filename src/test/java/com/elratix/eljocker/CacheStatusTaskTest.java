/*
 * Checks that the stream status task fetches a SHOUTcast-style status page and hands its listener
 * either the parsed fields or null. Each test sets `page`, then `fetchStatus` points the task at
 * `/stream` on a local server. That server answers only `/7.html`, so the field checks pass only
 * if the task asks for that page on the stream's host and port. The helper waits for the
 * background work, then drains the main looper so the listener's callback has run before the
 * result is read.
 */
package com.elratix.eljocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream status fetch against a server answering /7.html with a settable page. */
@RunWith(RobolectricTestRunner.class)
public class CacheStatusTaskTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile; it
     * must be set before any request reaches the server.
     */
    private volatile String page;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which `fetchStatus` reads back through
        // `getAddress().getPort()`.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // The length sent is the byte count of the UTF-8 body, not its character count.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TrackMetadata fetchStatus() throws Exception {
        // Starts as `TrackMetadata.empty()` rather than null, so an `assertNull` passes only if
        // the listener really ran and passed null. The array form lets the anonymous listener
        // write the result.
        final TrackMetadata[] result = { TrackMetadata.empty() };
        // held as the screens hold it: in a field of the raw base type
        TrackInfoTask task = new CacheStatusTask(new CacheStatusTask.Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                result[0] = metadata;
            }
        });

        // `get` waits only for the background part; the listener runs later on the main looper,
        // which the next line drains.
        task.execute(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" })
                .get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void statusLineGivesTheFields() throws Exception {
        // The first six fields map in order to current, status, peak, max, unique and bitrate.
        // Everything after the sixth comma, including its own comma, is expected as the title.
        page = "<html><body>3,1,7,100,5,128,Band - Song, live</body></html>";

        TrackMetadata metadata = fetchStatus();

        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getSongTitle());
    }

    @Test
    public void garbledPageGivesNull() throws Exception {
        // A non-numeric third field, and then a page with no commas at all, must each give null.
        page = "<html><body>1,1,x,100,5,128,Song</body></html>";
        assertNull(fetchStatus());
        page = "<html><body>Offline</body></html>";
        assertNull(fetchStatus());
    }

    @Test
    public void serverDownGivesNull() throws Exception {
        // With the server stopped before the fetch, the connection is refused.
        server.stop(0);
        assertNull(fetchStatus());
    }
}
