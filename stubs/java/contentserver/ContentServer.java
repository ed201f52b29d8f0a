// Stand-in for the app's content server (version/config document, story list, audio, thumbnails,
// privacy page and device-registration endpoint), served locally from the files in stubs/content.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1. Settings: system property "content.port" (default 18080, used
 * by {@link #main}) and "content.dir" (default "stubs/content", relative to the working directory).
 * GET of a file answers 200 with the whole file; "Range: bytes=N-" answers 206 with the bytes from
 * N to the end; a missing file answers 404; GET /api/Wine/SetTokenUserData answers 200.
 */
public final class ContentServer {
    /** The device-registration endpoint. */
    public static final String REGISTRATION_PATH = "/api/Wine/SetTokenUserData";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private ContentServer() {
    }

    /** Starts serving "content.dir" on 127.0.0.1:port (0 picks a free port) and returns the server. */
    public static HttpServer start(int port) throws IOException {
        final Path root = Paths.get(System.getProperty("content.dir", "stubs/content"))
                .toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(root, exchange);
            } finally {
                exchange.close();
            }
        });
        // Worker threads, so a client that stops reading cannot hold up the others.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        log("serving " + root + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("content.port", 18080));
    }

    private static void handle(Path root, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "Method not allowed\n");
            return;
        }
        if (REGISTRATION_PATH.equalsIgnoreCase(path)) {
            log("registration " + ex.getRequestURI().getRawQuery());
            send(ex, 200, "text/plain", "Success\n");
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            log("404 " + path);
            send(ex, 404, "text/plain", "Not found\n");
            return;
        }
        long length = Files.size(file);
        long start = 0;
        long end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = m != null && m.matches();
        if (partial) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", "Range not satisfiable\n");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        log((partial ? "206 " : "200 ") + path + " bytes " + start + "-" + end + "/" + length);
        ex.getResponseHeaders().set("Content-Type", contentType(path));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
                OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            for (long left = count; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (p.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".html") || p.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static void log(String message) {
        System.out.println("[ContentServer] " + message);
    }
}
