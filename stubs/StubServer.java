/*
 * Stand-in for the outside servers the app talks to, which cannot be had here: the SHOUTcast
 * stream server (live stream and its /7.html status page) and the podcast host (feed and audio
 * files). Not part of the app; tests start it in-process, people start it with
 * `java stubs/StubServer.java` from the project root.
 *
 *   http://127.0.0.1:PORT/stream         endless live audio (stubs/files/stream.mp3 looped)
 *   http://127.0.0.1:PORT/7.html         SHOUTcast v1 status line computed from the stream's clients
 *   http://127.0.0.1:PORT/files/<name>   files from the folder stubs/files (system property stub.files)
 *
 * PORT: system property stub.port, else env STUB_PORT, else 8765 (standalone); start(int) in tests.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** Status line settings: the stream is up, at most this many listeners, the bitrate of stream.mp3. */
    static final int STATUS = 1;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 32;
    static final String SONG_TITLE = "Stand-in tone - 440 Hz";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder = new File(System.getProperty("stub.files", "stubs/files"));

    private int current;
    private int peak;
    private final Set<String> unique = new HashSet<String>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the given port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    /** Stops listening and drops the connected stream clients. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SHOUTcast v1 line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    synchronized String statusPage() {
        return "<html><body>" + current + "," + STATUS + "," + peak + "," + MAX_LISTENERS + ","
                + unique.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    private synchronized void clientConnected(String address) {
        current++;
        peak = Math.max(peak, current);
        unique.add(address);
    }

    private synchronized void clientGone() {
        current--;
    }

    /** Loops stream.mp3 at about its bitrate until the client goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "stream.mp3").toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
        exchange.sendResponseHeaders(200, 0);
        clientConnected(exchange.getRemoteAddress().getAddress().getHostAddress());
        int chunk = BITRATE * 1000 / 8 / 4; // a quarter second of audio
        try (OutputStream out = exchange.getResponseBody()) {
            for (int pos = 0; ; ) {
                int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopped
        } finally {
            clientGone();
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", ("not found: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String port = System.getProperty("stub.port", System.getenv("STUB_PORT"));
        int p = port != null ? Integer.parseInt(port) : 8765;
        start(p);
        System.out.println("Stand-in server on http://127.0.0.1:" + p + "/ (stream, 7.html, files/)");
        Thread.currentThread().join();
    }
}
