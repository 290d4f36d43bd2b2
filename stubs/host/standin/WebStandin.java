// Stand-in for the web services the plug-in calls, which are not reachable here: the proxy
// lookup (GET /v2/<address>, answered from lookup.txt), the profile lookup
// (GET /users/profiles/minecraft/<name>) and a Discord webhook (POST /webhook, printed).
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WebStandin {

    private final HttpServer server;
    private final Map<String, String[]> table = new HashMap<>();
    public final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

    public WebStandin(int port) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                WebStandin.class.getResourceAsStream("lookup.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#")) {
                    table.put(line.split(" ")[0], line.split(" ", 5));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/", exchange -> {
            String address = exchange.getRequestURI().getPath().substring(4);
            String[] row = table.getOrDefault(address, table.get("*"));
            JsonObject result = new JsonObject();
            result.addProperty("proxy", row[1]);
            result.addProperty("type", row[2]);
            result.addProperty("isocode", row[3]);
            result.addProperty("country", row[4]);
            JsonObject json = new JsonObject();
            json.addProperty("status", "ok");
            json.add(address, result);
            answer(exchange, 200, json.toString());
        });
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(26);
            // Answers 200 with a made-up id for any name, unlike the real profile service, which
            // gives no profile for names that are not registered.
            answer(exchange, 200, "{\"id\":\"" + profileId(name).toString().replace("-", "") + "\",\"name\":\"" + name + "\"}");
        });
        server.createContext("/webhook", exchange -> {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Webhook stand-in received: " + text);
            posted.add(text);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    // A version-4 id per name, made from the name so that it stays the same across runs.
    public UUID profileId(String name) {
        UUID id = UUID.nameUUIDFromBytes(("Profile:" + name).getBytes(StandardCharsets.UTF_8));
        return new UUID((id.getMostSignificantBits() & ~0xF000L) | 0x4000L, id.getLeastSignificantBits());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }
}
