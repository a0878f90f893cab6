// Stand-in for the ad service at http://adservice.example/prank_adservice/, which can't be had
// here. It listens on 127.0.0.1:80 (stubs/hosts points adservice.example there), serves the exit
// list from a catalog file of apps, counts downloads and serves the icons of stubs/icons.
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdService {
    private static final File ICONS = new File("stubs/icons");

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/catalog.json"));
    }

    /** Serves the catalog file (a JSON array of apps), read anew for each request. */
    public static HttpServer start(final File catalog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        final Map<String, Integer> counts = new HashMap<>();
        server.createContext("/prank_adservice/getalladsnew.php", exchange -> {
            try {
                JSONArray apps = new JSONArray(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
                JSONObject json = apps.length() > 0 ? new JSONObject().put("success", 1).put("data", apps) : new JSONObject().put("success", 0);
                reply(exchange, json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/prank_adservice/updatedownloadcount.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            synchronized (counts) {
                form.put("count", String.valueOf(counts.merge(form.get("clickedpackagename"), 1, Integer::sum)));
            }
            reply(exchange, new JSONObject(form).toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/prank_adservice/icons/", exchange -> {
            File icon = new File(ICONS, new File(exchange.getRequestURI().getPath()).getName());
            if (icon.isFile()) {
                reply(exchange, Files.readAllBytes(icon.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
