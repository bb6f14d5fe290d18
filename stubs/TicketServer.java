/*
 * Stand-in del servidor de venta de entradas (solo JDK): sirve la API móvil que usa la app,
 * POST /api/mobile/login y POST /api/mobile/scan, para el evento de un fichero de datos.
 * Escucha en 127.0.0.1; la app llega a él con el modo DEV (127.0.0.1:<puerto>).
 * Las entradas escaneadas se guardan en memoria mientras se ejecuta.
 *
 *     java stubs/TicketServer.java 8080 stubs/event.properties
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketServer {

    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private final Properties event = new Properties();
    private final Map<String, LocalDateTime> scans = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        TicketServer server = new TicketServer();
        try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            server.event.load(reader);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/api/mobile/login", exchange -> server.handle(exchange, true));
        http.createContext("/api/mobile/scan", exchange -> server.handle(exchange, false));
        http.start();
        System.out.println("Servidor de entradas en http://127.0.0.1:" + args[0] + "/ para "
                + server.event.getProperty("name"));
    }

    private void handle(HttpExchange exchange, boolean login) throws IOException {
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = body.getOrDefault("codigoAcceso", body.get("accessCode"));
        String password = body.getOrDefault("password", body.get("contrasena"));

        if (!event.getProperty("accessCode").equals(code) || !event.getProperty("password").equals(password)) {
            send(exchange, 401, Map.of("status", "ERROR", "message", "Credenciales incorrectas"));
        } else if (login) {
            send(exchange, 200, Map.of("status", "OK", "eventName", event.getProperty("name")));
        } else {
            scan(exchange, body.get("ticketUuid"));
        }
    }

    private void scan(HttpExchange exchange, String ticketUuid) throws IOException {
        String holder = ticketUuid == null ? null : event.getProperty("ticket." + ticketUuid);
        LocalDateTime now = LocalDateTime.now();
        if (holder == null) {
            send(exchange, 404, Map.of("status", "NOT_FOUND", "message", "Entrada no encontrada"));
        } else if (now.isBefore(LocalDateTime.parse(event.getProperty("start")))) {
            send(exchange, 200, Map.of("status", "NOT_STARTED"));
        } else if (now.isAfter(LocalDateTime.parse(event.getProperty("end")))) {
            send(exchange, 200, Map.of("status", "EVENT_FINISHED"));
        } else {
            LocalDateTime earlier = scans.putIfAbsent(ticketUuid, now);
            if (earlier != null) {
                send(exchange, 200, Map.of("status", "ALREADY_SCANNED",
                        "message", "Entrada de " + holder + " ya escaneada el " + HOUR.format(earlier)));
            } else {
                send(exchange, 200, Map.of("status", "OK", "message", holder));
            }
        }
    }

    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(json);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, Map<String, String> answer) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : answer.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(field.getKey()).append("\":\"")
                    .append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        byte[] bytes = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
