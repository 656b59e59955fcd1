// Stand-in for the remote audio servers the app talks to (DESIGN.md rule 10): a small HTTP server on
// 127.0.0.1 that serves the files of one folder, plays one of them as an endless live stream, and
// reports on the stream in a Shoutcast v1 status page (/7.html).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {

    /** Bytes sent to a stream listener every {@link #STREAM_PERIOD_MS}. */
    static final int STREAM_CHUNK = 64 * 1024;
    static final int STREAM_PERIOD_MS = 20;
    /** The most listeners the status page says the server takes. */
    static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer server;
    final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private volatile String streamed = "";

    public StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream/", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/", this::file);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private File find(HttpExchange exchange, String prefix) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return null;
        }
        return file;
    }

    private static String type(File file) {
        String name = file.getName();
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = find(exchange, "/");
        if (file == null) return;
        send(exchange, type(file), Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * current listeners, status (1: serving), peak listeners, max listeners, unique listener addresses,
     * bitrate of the paced stream in kbit/s, and the name of the file streamed last as the song title.
     */
    private void status(HttpExchange exchange) throws IOException {
        String body = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + STREAM_CHUNK * 8 / STREAM_PERIOD_MS + "," + streamed;
        send(exchange, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the named file over and over, paced, until the listener hangs up. */
    private void stream(HttpExchange exchange) throws IOException {
        File file = find(exchange, "/stream/");
        if (file == null) return;
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type(file));
        exchange.sendResponseHeaders(200, 0);
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        streamed = file.getName();
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0; ; sent += STREAM_CHUNK) {
                for (int i = 0; i < STREAM_CHUNK; i++) {
                    out.write(data[(int) ((sent + i) % data.length)]);
                }
                out.flush();
                Thread.sleep(STREAM_PERIOD_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "src/main/assets");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        StubServer server = new StubServer(folder, port);
        System.out.println("Serving " + folder + " at " + server.url(""));
    }
}
