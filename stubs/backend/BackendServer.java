/*
 * Stand-in for the app's backend server, which can't be had here: an HTTP server on 127.0.0.1 at a
 * free port that answers each request from a data folder. The request's path, without the query,
 * names a file in the folder (v1/widget/status.json answers /v1/widget/status), served as it is;
 * in a JSON file, each ADDRESS placeholder becomes this server's own address, so that photo URLs
 * point here. The API's JSON answers want the Authorization header "Bearer <token>" (401
 * otherwise); photos, like an image host's, are served without it. A path with no file answers
 * 404. Every request is kept, with its method, path and body.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackendServer {
    public static final String ADDRESS = "{{server}}";

    private final HttpServer server;
    private final Path data;
    private final String token;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public BackendServer(Path data, String token) throws IOException {
        this.data = data;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request received so far, as "METHOD /path?query body". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add((exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).trim());

        Path file = data.resolve(exchange.getRequestURI().getPath().substring(1));
        Path json = file.resolveSibling(file.getFileName() + ".json");
        byte[] answer;
        int status;
        if (Files.isRegularFile(json)) {
            boolean authorized = ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            status = authorized ? 200 : 401;
            answer = authorized
                    ? Files.readString(json).replace(ADDRESS, url()).getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
        } else if (Files.isRegularFile(file)) {
            status = 200;
            answer = Files.readAllBytes(file);
        } else {
            status = 404;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
