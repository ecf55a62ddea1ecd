// Stand-in for the app's own API server (ApiCore.HOST_ADDRESS), which can't be had here: an HTTP server
// on loopback that answers GET /api/method/utils.getData?id=N from the items it is given, by id.
// The app reaches it through the JVM's http.proxyHost and http.proxyPort.
package api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class ApiServer {
    private final HttpServer server;
    public final int port;

    public ApiServer(Map<String, String> items) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/method/utils.getData", exchange -> {
            String id = null;
            for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (param.startsWith("id=")) id = param.substring(3);
            }
            String body;
            if (!items.containsKey(id)) {
                body = "{\"error\": 100, \"message\": \"Invalid id\"}";
            } else {
                body = "{\"response\": " + JSONObject.quote(items.get(id)) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
