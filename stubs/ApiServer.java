// Stand-in for the app's version and registration server (not the real server): a small HTTP
// server for local runs and tests. Start: java stubs/ApiServer.java PORT SETTINGS_FILE
//   GET /version  -> JSON with latestVersion, forceUpdate, url and tracker, taken from the keys of
//                    SETTINGS_FILE (Java properties, read again on every request; a key left out is
//                    left out of the reply). An unreadable settings file gives HTTP 500.
//   POST /devices -> reads username and device_name from the JSON body, prints them and appends
//                    them to devices.txt beside SETTINGS_FILE, and answers {"success": false}:
//                    like a licence server's stand-in it always refuses.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path settings = Path.of(args[1]).toAbsolutePath();
        Path devices = settings.resolveSibling("devices.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", exchange -> {
            Properties props = new Properties();
            try (Reader reader = Files.newBufferedReader(settings)) {
                props.load(reader);
            } catch (IOException e) {
                reply(exchange, 500, "{\"error\": \"settings unreadable\"}");
                return;
            }
            StringJoiner json = new StringJoiner(", ", "{", "}");
            for (String key : new String[] {"latestVersion", "forceUpdate"}) {
                if (props.containsKey(key)) json.add("\"" + key + "\": " + props.getProperty(key).trim());
            }
            for (String key : new String[] {"url", "tracker"}) {
                if (props.containsKey(key)) json.add("\"" + key + "\": " + quote(props.getProperty(key).trim()));
            }
            reply(exchange, 200, json.toString());
        });
        server.createContext("/devices", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = "username=" + field(body, "username") + " device_name=" + field(body, "device_name");
            System.out.println("device registered: " + line);
            Files.writeString(devices, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, 200, "{\"success\": false}");
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
