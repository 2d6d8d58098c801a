// Stand-in for the two services the launcher reaches over HTTPS, which cannot be had here: the
// download server (downloads.example), serving files under a document root, and the assistant
// service (assistant.example: /ai/pair and /ai/chat). It answers on this machine only; stubs/run
// starts it. The assistant's language model is not rebuilt: a reply tells which question it
// answers and how many earlier turns came with it.
//
// java -cp json.jar stubs/StubServer.java PORT KEYSTORE PASSWORD DOCROOT CODES_FILE

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Token to the client id it was paired for. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        Path root = Paths.get(args[3]).toAbsolutePath().normalize();
        Set<String> codes = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(args[4]))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) codes.add(line.trim());
        }

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> handle(exchange, () -> serveFile(exchange, root)));
        server.createContext("/ai/pair", exchange -> handle(exchange, () -> pair(exchange, codes)));
        server.createContext("/ai/chat", exchange -> handle(exchange, () -> chat(exchange)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server listening on port " + args[0]);
    }

    interface Action { void run() throws Exception; }

    private static void handle(HttpExchange exchange, Action action) throws IOException {
        try {
            action.run();
        } catch (Exception error) {
            // Unreadable JSON and the like.
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json")
                ? "application/json" : "application/octet-stream");
        reply(exchange, 200, Files.readAllBytes(file));
    }

    private static void pair(HttpExchange exchange, Set<String> codes) throws IOException {
        JSONObject body = readJson(exchange);
        String client = body.optString("client_id", "");
        if (!"POST".equals(exchange.getRequestMethod()) || client.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
        } else if (!codes.contains(body.optString("code"))) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b));
            TOKENS.put(token.toString(), client);
            replyJson(exchange, new JSONObject().put("token", token.toString()));
        }
    }

    private static void chat(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject body = readJson(exchange);
        if (auth == null || !auth.startsWith("Bearer ") || !TOKENS.containsKey(auth.substring(7))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        JSONArray messages = body.getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        if (!"user".equals(last.getString("role"))) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        int earlierTurns = (messages.length() - 1) / 2;
        replyJson(exchange, new JSONObject().put("reply", "关于「" + last.getString("content")
                + "」：这是第 " + (earlierTurns + 1) + " 轮，随问题附带了之前的 " + earlierTurns + " 轮对话。"));
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void replyJson(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
