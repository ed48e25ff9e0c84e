/*
 * Stand-in server for the app's four server hosts (www.film-portal.example, www.content-host.example
 * and www.fanposts.example also over https, www.fanapp.example), which can't be had here. It serves each host's
 * files from data/<host>/, a ".php" GET from the ".json" file beside it (20 items a page when asked
 * for ?page=N), and does the POST endpoints' work: fan posts are stored, listed newest first and
 * deleted by their own device; devices are registered for push messages.
 * Run: java Server.java <data dir> <https keystore.p12> <keystore password> (ports 80 and 443).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

    static final int PAGE_SIZE = 20;
    static final String FAN_POSTS_HOST = "www.fanposts.example";

    static Path sData;
    // Fan posts, newest first: one JSON object a line, as in the data files
    static final List<String> sFanPosts = new ArrayList<>();
    static final Map<String, byte[]> sUploadedImages = new ConcurrentHashMap<>();
    static final Map<String, String> sDevices = new ConcurrentHashMap<>();
    static int sNextPostId;

    public static void main(String[] args) throws Exception {
        sData = Path.of(args[0]);
        for (String line : items(Files.readAllLines(sData.resolve(FAN_POSTS_HOST + "/2o/server_connect/get_fan_posts.json")))) {
            sFanPosts.add(line);
            sNextPostId = Math.max(sNextPostId, Integer.parseInt(field(line, "_id")) + 1);
        }

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", Server::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Stand-in server on 127.0.0.1:80 and :443, data " + sData);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            System.out.println(exchange.getRequestMethod() + " " + host + path + " " + params.keySet());

            if (path.endsWith("/get_fan_posts.php")) {
                synchronized (sFanPosts) {
                    send(exchange, 200, "application/json", page("{\"content\": [", sFanPosts, params.get("page"), "]}"));
                }
            } else if (path.endsWith("/upload_fan_post.php")) {
                send(exchange, 200, "application/json", uploadFanPost(params));
            } else if (path.endsWith("/delete_fan_post.php")) {
                send(exchange, 200, "application/json", deleteFanPost(params));
            } else if (path.endsWith("/add_device_data.php")) {
                send(exchange, 200, "application/json", addDevice(params));
            } else if (sUploadedImages.containsKey(path)) {
                send(exchange, 200, "image/jpeg", sUploadedImages.get(path));
            } else {
                Path file = sData.resolve(host + path.replaceAll("\\.php$", ".json")).normalize();
                if (!file.startsWith(sData) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith(".php") && params.containsKey("page")) {
                    List<String> lines = Files.readAllLines(file);
                    send(exchange, 200, "application/json", page(lines.get(0), items(lines), params.get("page"),
                            lines.get(lines.size() - 1)));
                } else {
                    send(exchange, 200, contentType(path), Files.readAllBytes(file));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] uploadFanPost(Map<String, String> params) {
        for (String key : new String[]{"device_id", "title", "location", "fan_post_image"}) {
            if (params.getOrDefault(key, "").isEmpty()) {
                return result(0, "Missing " + key + ".");
            }
        }
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(params.get("fan_post_image"));
        } catch (IllegalArgumentException e) {
            return result(0, "The image could not be read.");
        }
        synchronized (sFanPosts) {
            int id = sNextPostId++;
            String imagePath = "/2o/images/fan_posts/" + id + ".jpeg";
            sUploadedImages.put(imagePath, image);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            sFanPosts.add(0, "{\"_id\": " + id + ", \"title\": " + quote(params.get("title"))
                    + ", \"location\": " + quote(params.get("location"))
                    + ", \"image_url\": \"https://" + FAN_POSTS_HOST + imagePath + "\""
                    + ", \"added_date\": \"" + format.format(new Date()) + "\""
                    + ", \"device_id\": " + quote(params.get("device_id")) + "}");
        }
        return result(1, "Your post is uploaded. Thanks for sharing!");
    }

    static byte[] deleteFanPost(Map<String, String> params) {
        synchronized (sFanPosts) {
            for (String post : sFanPosts) {
                if (field(post, "_id").equals(params.get("_id"))) {
                    if (!field(post, "device_id").equals(params.get("device_id"))) {
                        return result(0, "Only its own device can delete a post.");
                    }
                    sFanPosts.remove(post);
                    return result(1, "Your post is deleted.");
                }
            }
        }
        return result(0, "No such post.");
    }

    static byte[] addDevice(Map<String, String> params) {
        String deviceId = params.getOrDefault("device_id", "");
        String token = params.getOrDefault("gcm_token", "");
        if (deviceId.isEmpty() || token.isEmpty()) {
            return result(0, "Missing device_id or gcm_token.");
        }
        sDevices.put(deviceId, token);
        System.out.println("Registered device " + deviceId + " (" + sDevices.size() + " in all)");
        return ("{\"success\": 1, \"message\": \"Device registered.\", \"device_id\": " + quote(deviceId)
                + ", \"gcm_token\": " + quote(token) + "}").getBytes(StandardCharsets.UTF_8);
    }

    // The item lines of a data file: all but its first and last line, without the separating commas
    static List<String> items(List<String> lines) {
        List<String> items = new ArrayList<>();
        for (String line : lines.subList(1, lines.size() - 1)) {
            if (!line.isBlank()) {
                items.add(line.trim().replaceAll(",$", ""));
            }
        }
        return items;
    }

    static byte[] page(String head, List<String> items, String page, String tail) {
        int from = page == null ? 0 : Math.min(items.size(), Integer.parseInt(page) * PAGE_SIZE);
        int to = page == null ? items.size() : Math.min(items.size(), from + PAGE_SIZE);
        return (head + "\n" + String.join(",\n", items.subList(from, to)) + "\n" + tail).getBytes(StandardCharsets.UTF_8);
    }

    static String field(String line, String name) {
        Matcher m = Pattern.compile("\"" + name + "\": \"?([^\",}]*)").matcher(line);
        return m.find() ? m.group(1) : "";
    }

    static byte[] result(int success, String message) {
        return ("{\"success\": " + success + ", \"message\": " + quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String contentType(String path) {
        if (path.endsWith(".json") || path.endsWith(".php")) return "application/json";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".jpeg") || path.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
