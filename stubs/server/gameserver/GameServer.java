/*
 * Stand-in for the game's server, which is not part of this project. It serves the plug-in's two
 * calls on this machine:
 *   POST (form: deviceid, lat, lng)  records the device's last fix and answers
 *                                    [{"status":0,"msg":"...","data":[notifications]}], the
 *                                    notifications read anew from a JSON file each time;
 *                                    a missing field answers status 1 with a msg naming it.
 *   GET                              records a session and answers status 0 with the count so far.
 * Run: java stubs/server/gameserver/GameServer.java PORT [NOTIFICATIONS_JSON]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {

    /** Each device's last fix, "lat,lng" by device id. */
    public final Map<String, String> lastFix = new ConcurrentHashMap<>();
    public final AtomicInteger sessions = new AtomicInteger();
    private final Path notifications;
    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free one. */
    public GameServer(int port, Path notifications) throws IOException {
        this.notifications = notifications;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String missing = null;
            for (String field : new String[]{"deviceid", "lat", "lng"}) {
                if (form.getOrDefault(field, "").isEmpty()) {
                    missing = field;
                    break;
                }
            }
            if (missing != null) {
                answer = "[{\"status\":1,\"msg\":\"" + missing + " is missing\",\"data\":[]}]";
            } else {
                lastFix.put(form.get("deviceid"), form.get("lat") + "," + form.get("lng"));
                answer = "[{\"status\":0,\"msg\":\"Location saved\",\"data\":"
                        + Files.readString(notifications).trim() + "}]";
            }
        } else {
            int count = sessions.incrementAndGet();
            answer = "[{\"status\":0,\"msg\":\"Session recorded\",\"sessions\":" + count + "}]";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/notifications.json");
        GameServer server = new GameServer(Integer.parseInt(args[0]), file);
        System.out.println("Game server stand-in at " + server.url());
    }
}
