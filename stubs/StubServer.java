// StubServer: a stand-in for the track-lookup service and the audio host, for runs and tests on
// this machine only. Run from the project root: `java stubs/StubServer.java [port]` (default 8080,
// 0 picks a free port). It binds 127.0.0.1 and reads its files relative to the working directory,
// i.e. stubs/catalog.txt and stubs/audio/<name>, so it must be started from the project root.
//   GET /lookup?title=<url-encoded title>  -> "match\n<artist>\n<album>\n<genre>\n" or "no match\n"
//   GET /audio/<name>                      -> the bytes of stubs/audio/<name>, or 404
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Both routes run on one HttpServer. The lookup route rereads the tab-separated catalog on every
 * request, skips blank lines, lines starting with '#' and rows with fewer than four fields, and
 * returns the first row whose trimmed first field equals the title, ignoring case. The audio route
 * refuses names containing slashes, backslashes or '..'. Both reply through send, which declares
 * no body for an empty payload.
 */
public class StubServer {
    private static final Path BASE = Paths.get("stubs");
    private static final Path CATALOG = BASE.resolve("catalog.txt");
    private static final Path AUDIO = BASE.resolve("audio");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lookup", StubServer::lookup);
        server.createContext("/audio/", StubServer::audio);
        server.start();
        System.out.println("StubServer listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void lookup(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !"/lookup".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String title = queryParam(ex.getRequestURI().getRawQuery(), "title");
        if (title == null || title.trim().isEmpty()) {
            send(ex, 400, "text/plain; charset=utf-8", "missing title\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer = "no match\n";
        List<String> lines = Files.readAllLines(CATALOG, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split("\t", -1);
            if (f.length >= 4 && f[0].trim().equalsIgnoreCase(title.trim())) {
                answer = "match\n" + f[1] + "\n" + f[2] + "\n" + f[3] + "\n";
                break;
            }
        }
        send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String queryParam(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(key)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void audio(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/audio/".length());
        boolean plain = !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
        if (!"GET".equals(ex.getRequestMethod()) || !plain || !Files.isRegularFile(AUDIO.resolve(name))) {
            send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(AUDIO.resolve(name)));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
