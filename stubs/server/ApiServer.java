// Stand-in for the app's back end: a local HTTP server (JDK classes only) that answers every
// request, GET or POST, with the bytes of the file at the request's path under a data folder
// (POST /job/list.php reads <data-dir>/job/list.php), 404 where there is no such file, and appends
// one line "METHOD path?query form-fields" per request to <data-dir>/requests.log. It holds no data
// of its own: a run writes the answers into the data folder and reads back what the app sent.
//
//   java stubs/server/ApiServer.java [port] [data-dir]      (defaults: 8686 and ".")
//
// In a test: ApiServer server = ApiServer.start(0, dir); ... server.getPort() ... server.stop();
// Port 0 takes a free port. It listens on 127.0.0.1 only (an emulator reaches it as 10.0.2.2).
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Answers depend only on the request path: the method, query and form fields go to the log but
 * never change the reply, which is the same file with status 200 each time, or a 404.
 */
public final class ApiServer implements AutoCloseable {

    public static final int DEFAULT_PORT = 8686;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final Path log;

    /** Starts serving dataDir on the port (0: a free one). */
    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
        this.log = this.dataDir.resolve("requests.log");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ApiServer");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port, File dataDir) throws IOException {
        return new ApiServer(port, dataDir);
    }

    public static ApiServer start(int port, String dataDir) throws IOException {
        return new ApiServer(port, new File(dataDir));
    }

    /** The port bound, the one asked for or the free one taken for 0. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", the form of the app's api_host. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getDataDir() {
        return dataDir.toFile();
    }

    public File getRequestLog() {
        return log.toFile();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            logRequest(exchange, body);

            String path = exchange.getRequestURI().getPath();
            // A path that leads out of the data folder after normalization, such as /../x, gets
            // the same 404 as a file that does not exist.
            Path file = dataDir.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
            boolean found = file.startsWith(dataDir) && Files.isRegularFile(file);
            byte[] answer = found ? Files.readAllBytes(file) : ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", found ? contentType(file) : "text/plain; charset=utf-8");
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : answer.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html; charset=utf-8";
        if (name.endsWith(".txt") || name.endsWith(".log")) return "text/plain; charset=utf-8";
        // Names without one of the extensions above, .php among them, are sent as JSON, so
        // /job/list.php answers as application/json whatever the file holds.
        return "application/json; charset=utf-8";
    }

    /**
     * One line is logged for each request and the reply is not logged, so the log holds what the
     * app sent, not what it got back.
     */
    private void logRequest(HttpExchange exchange, byte[] body) throws IOException {
        StringBuilder line = new StringBuilder();
        line.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            line.append('?').append(decodePairs(query));
        }
        String fields = formFields(exchange.getRequestHeaders(), body);
        if (!fields.isEmpty()) {
            line.append(' ').append(fields);
        }
        line.append('\n');
        synchronized (this) {
            Files.write(log, oneLine(line.toString()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** Keeps a request on one line: line breaks inside values are written as \n. */
    private static String oneLine(String line) {
        String inner = line.substring(0, line.length() - 1);
        return inner.replace("\r", "\\r").replace("\n", "\\n") + "\n";
    }

    /** The body's fields: url-encoded pairs decoded, multipart text parts, else a note of the body. */
    private static String formFields(Headers headers, byte[] body) {
        if (body.length == 0) {
            return "";
        }
        String type = headers.getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            return decodePairs(new String(body, StandardCharsets.UTF_8).trim());
        }
        if (lower.startsWith("multipart/")) {
            String boundary = parameter(type, "boundary");
            if (boundary != null) {
                return multipartFields(body, boundary);
            }
        }
        if (lower.startsWith("text/") || lower.contains("json") || lower.contains("xml")) {
            return "[body] " + new String(body, StandardCharsets.UTF_8);
        }
        return "[body " + body.length + " bytes]";
    }

    private static String decodePairs(String encoded) {
        List<String> pairs = new ArrayList<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            pairs.add(eq < 0 ? decode(pair) : decode(pair.substring(0, eq)) + "=" + decode(pair.substring(eq + 1)));
        }
        return String.join("&", pairs);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A header parameter such as boundary=... or name="...", unquoted. */
    private static String parameter(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
                String value = p.substring(name.length() + 1).trim();
                return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    /** name=value for each text part; a file part as name=[file <filename>, N bytes]. */
    private static String multipartFields(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        List<String> fields = new ArrayList<>();
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int partStart = start + delimiter.length();
            if (text.startsWith("--", partStart)) {
                break;
            }
            int next = text.indexOf("\r\n" + delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = text.indexOf("\r\n\r\n", partStart);
            if (headerEnd >= 0 && headerEnd < next) {
                String partHeaders = text.substring(partStart, headerEnd);
                String disposition = null, contentType = null;
                for (String h : partHeaders.split("\r\n")) {
                    String lower = h.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) disposition = h;
                    if (lower.startsWith("content-type:")) contentType = lower;
                }
                String name = disposition != null ? parameter(disposition, "name") : null;
                String filename = disposition != null ? parameter(disposition, "filename") : null;
                int dataStart = headerEnd + 4;
                if (name != null) {
                    if (filename != null || (contentType != null && !contentType.contains("text/"))) {
                        fields.add(name + "=[file " + (filename != null ? filename : "") + ", " + (next - dataStart) + " bytes]");
                    } else {
                        fields.add(name + "=" + new String(body, dataStart, next - dataStart, StandardCharsets.UTF_8));
                    }
                }
            }
            start = next + 2;
        }
        return fields.isEmpty() ? "[multipart " + body.length + " bytes]" : String.join("&", fields);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dir = args.length > 1 ? args[1] : ".";
        ApiServer server = start(port, dir);
        System.out.println("ApiServer on " + server.getBaseUrl() + " serving " + server.getDataDir()
                + ", requests logged to " + server.getRequestLog());
    }
}
