/*
 * Stand-in for the upgrade server, which can't be had here. It serves the app's two calls from a folder
 * of releases laid out <root>/<customerId>/<productId>/<version>.apk:
 *   /api/upgrade/customer/{customerId}/{productId}  the newest version there, as {"code": ..., "version": N}
 *   /api/upgrade/version/{code}                      that release's bytes
 * Anything unknown gets 404. The app's URLs stay: useAsProxy() points Java's proxy settings at it.
 */
package upgrade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UpgradeServer {
    private final File root;
    private final HttpServer server;
    private final Map<String, File> releases = new ConcurrentHashMap<>();

    public UpgradeServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/upgrade/customer/", this::customer);
        server.createContext("/api/upgrade/version/", this::version);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void customer(HttpExchange exchange) throws IOException {
        String[] ids = exchange.getRequestURI().getPath().substring("/api/upgrade/customer/".length()).split("/");
        File[] files = ids.length == 2 ? new File(new File(root, ids[0]), ids[1]).listFiles() : null;
        File newest = null;
        int newestVersion = 0;
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.matches("\\d+\\.apk") && (newest == null || version(name) > newestVersion)) {
                newest = file;
                newestVersion = version(name);
            }
        }
        if (newest == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String code = UUID.randomUUID().toString();
        releases.put(code, newest);
        String json = "{\"code\": \"" + code + "\", \"version\": " + newestVersion + "}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void version(HttpExchange exchange) throws IOException {
        File release = releases.get(exchange.getRequestURI().getPath().substring("/api/upgrade/version/".length()));
        if (release == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(release.toPath()));
        }
    }

    private static int version(String fileName) {
        return Integer.parseInt(fileName.substring(0, fileName.length() - ".apk".length()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
