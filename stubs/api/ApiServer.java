/*
 * A small working replacement of the app's REST API server, which can't be had here; JDK only.
 * It gives a token for the user and password that it was started with, refuses other credentials
 * and any other request without that token, keeps each posted record under its endpoint with a new
 * id, answers with the record and its "url", and prints what it keeps.
 * Alone: java stubs/api/ApiServer.java USER PASSWORD [PORT]
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    /** The records kept, as JSON text, by endpoint path such as /endpoints/common/location/. */
    public final Map<String, List<String>> records = new ConcurrentHashMap<>();
    public final String token = UUID.randomUUID().toString();
    private final String user;
    private final String password;
    private final HttpServer server;

    public ApiServer(String user, String password, int port) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/endpoints/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status = 201;
        String answer;
        if (!exchange.getRequestMethod().equals("POST") || !body.startsWith("{")) {
            status = 400;
            answer = "{\"detail\":\"Se espera un objeto JSON.\"}";
        } else if (path.equals("/endpoints/auth/token/")) {
            boolean right = user.equals(field(body, "username")) && password.equals(field(body, "password"));
            status = right ? 200 : 400;
            answer = right ? "{\"token\":\"" + token + "\"}" : "{\"detail\":\"Credenciales incorrectas.\"}";
        } else if (!("Token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"detail\":\"Falta el token.\"}";
        } else {
            List<String> kept = records.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
            int id = kept.size() + 1;
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path + id + "/";
            String rest = body.substring(1).trim();
            answer = "{\"id\":" + id + ",\"url\":\"" + url + "\"" + (rest.startsWith("}") ? "" : ",") + rest;
            kept.add(answer);
            System.out.println("Guardado en " + path + ": " + answer);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The text of a string field of a flat JSON object, or null.
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8000);
        System.out.println("API en http://127.0.0.1:" + server.port() + "/endpoints/");
    }
}
