// Stand-in for the config server and the statistics server, which can't be had here. Run by the JDK
// alone: java stubs/server/StubServer.java [port, default 8080] [config dir, default stubs/server]
// POST /appconfig answers <config dir>/<bundle>.json (404 without one); POST
// /index.php/appapi/statistics/action records and prints the action, and answers how many times
// this device has reported it. Point the app's statistics host here with the JVM's proxy settings.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    private static final Map<String, Integer> reports = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path configDir = Path.of(args.length > 1 ? args[1] : "stubs/server");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/appconfig", exchange -> {
            Path file = configDir.resolve(form(exchange).get("bundle") + ".json");
            if (Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readString(file));
            } else {
                answer(exchange, 404, "no config");
            }
        });
        server.createContext("/index.php/appapi/statistics/action", exchange -> {
            Map<String, String> f = form(exchange);
            String action = f.get("action");
            String device = f.get("device");
            int times;
            synchronized (reports) {
                times = reports.merge(device + " " + action, 1, Integer::sum);
            }
            System.out.println("statistics: action=" + action + " device=" + device
                    + " bundle=" + f.get("bundle") + " subbundle=" + f.get("subbundle"));
            answer(exchange, 200, "device " + device + " reported " + action + " " + times + " time(s)");
        });
        server.start();
        System.out.println("stand-in server on port " + port + ", configs in " + configDir);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
