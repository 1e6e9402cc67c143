// Stand-in for the Couchbase sync gateway: a small HTTPS server written from this project's callers
// (the Couchbase Lite stand-in's replications). JDK only, so it runs with plain `java`; its key is
// the one that javax.net.ssl.keyStore names.
package syncgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Serves /sync_gateway: POST _push takes lines "<id>TAB<json>" and keeps the latest line per id in
 * memory, but not over a newer revision; GET _pull returns all kept lines. Requests without basic
 * auth get 401.
 */
public class SyncGateway {
    public static HttpServer start(int port) throws Exception {
        final Map<String, String> docs = new TreeMap<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/sync_gateway", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String path = exchange.getRequestURI().getPath();
                StringBuilder out = new StringBuilder();
                int code = 200;
                synchronized (docs) {
                    // Any Basic header gets through and its credentials are never checked, whereas
                    // Sync Gateway rejects unknown users.
                    if (auth == null || !auth.startsWith("Basic ")) {
                        code = 401;
                    } else if (path.endsWith("/_push") && exchange.getRequestMethod().equals("POST")) {
                        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                        for (String line : body.split("\n")) {
                            int tab = line.indexOf('\t');
                            // An older revision than the kept one does not replace it (a device may
                            // push back a stale copy); lines without a revision always do.
                            if (tab > 0 && (rev(line) == 0 || rev(line) >= rev(docs.get(line.substring(0, tab))))) {
                                docs.put(line.substring(0, tab), line);
                            }
                        }
                    } else if (path.endsWith("/_pull")) {
                        for (String line : docs.values()) {
                            out.append(line).append('\n');
                        }
                    } else {
                        code = 404;
                    }
                }
                byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The line's revision ("_rev":"N"), 0 for none. */
    private static int rev(String line) {
        Matcher matcher = Pattern.compile("\"_rev\":\"(\\d+)").matcher(line == null ? "" : line);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    public static void stop(HttpServer server) {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4984;
        start(port);
        System.out.println("Sync gateway stand-in listening on https://localhost:" + port + "/sync_gateway");
    }
}
