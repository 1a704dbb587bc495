// Stand-in for the app's directory backend: an HTTP server on 127.0.0.1 for the encrypted API and the photo upload, download and delete.
package net.dalrolix.world.numberbook.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class DirectoryServer {
    private static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final Path photos;
    private final Directory directory = new Directory();

    private DirectoryServer(HttpServer http, Path photos) {
        this.http = http;
        this.photos = photos;
    }

    /** Starts the server on 127.0.0.1; port 0 picks any free port. */
    public static DirectoryServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            DirectoryServer s = new DirectoryServer(http, Files.createTempDirectory("directory-photos"));
            http.createContext("/api/v1/", s::api);
            http.createContext("/api/deleteimage/", s::deleteImage);
            http.createContext("/normal/uploadfile", s::upload);
            http.createContext("/special/uploadfile", s::upload);
            http.createContext("/images/", s::image);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        try (Stream<Path> files = Files.list(photos)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.deleteIfExists(f);
            Files.deleteIfExists(photos);
        } catch (IOException ignored) {
        }
    }

    /** The verification code the stand-in's "SMS" last sent to this number (last 8 digits match); null if none. */
    public String smsCodeFor(String phone) { return directory.smsCodeFor(phone); }

    /** The word a report last asked to remove from this number's names; null if none. */
    public String pannedWordFor(String phone) { return directory.pannedWordFor(phone); }

    private void api(HttpExchange ex) throws IOException {
        try {
            String endpoint = ex.getRequestURI().getPath().substring("/api/v1/".length()).replaceAll("/+$", "");
            String j = form(ex).get("j");
            if (!"POST".equals(ex.getRequestMethod()) || j == null) {
                send(ex, 400, TEXT, "Bad request");
                return;
            }
            JSONObject reply = directory.handle(endpoint, new JSONObject(DataEncryption.decrypt(j)));
            if (reply == null) send(ex, 404, TEXT, "Unknown endpoint");
            else send(ex, 200, TEXT, DataEncryption.encrypt(reply.toString()));
        } catch (Exception e) {
            send(ex, 400, TEXT, "Bad request: " + e);
        }
    }

    private void deleteImage(HttpExchange ex) throws IOException {
        String name = form(ex).get("filename");
        boolean deleted = name != null && plain(name) && Files.deleteIfExists(photos.resolve(name));
        send(ex, 200, JSON, deleted ? "{\"code\":\"200\",\"result\":\"deleted\"}" : "{\"code\":\"4000\",\"result\":\"not found\"}");
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String[]> parts = multipart(ex);
        String[] file = parts.get("file");
        if (!"POST".equals(ex.getRequestMethod()) || file == null || file[0] == null || !plain(file[0])) {
            send(ex, 200, JSON, "{\"code\":\"4001\",\"result\":\"No file\"}");
            return;
        }
        Files.write(photos.resolve(file[0]), file[1].getBytes(ISO_8859_1));
        send(ex, 200, JSON, "{\"code\":\"200\",\"result\":" + JSONObject.quote(file[0]) + "}");
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        if (!plain(name) || !name.endsWith(".jpg") || !Files.isRegularFile(photos.resolve(name))) send(ex, 404, TEXT, "Not found");
        else send(ex, 200, "image/jpeg", Files.readAllBytes(photos.resolve(name)));
    }

    private static boolean plain(String name) { return name.matches("[\\w-][\\w.-]*"); }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(readAll(ex), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** Parts by name: {filename or null, content as ISO-8859-1 text (byte for byte)}. */
    private static Map<String, String[]> multipart(HttpExchange ex) throws IOException {
        Map<String, String[]> parts = new HashMap<>();
        String boundary = null;
        for (String type : ex.getRequestHeaders().getOrDefault("Content-Type", Collections.emptyList())) {
            Matcher m = Pattern.compile("(?i)^multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) boundary = m.group(1);
        }
        String body = "\r\n" + new String(readAll(ex), ISO_8859_1);
        if (boundary == null) return parts;
        String delim = "\r\n--" + boundary;
        int at = body.indexOf(delim);
        while (at >= 0 && !body.startsWith("--", at + delim.length())) {
            int head = body.indexOf("\r\n", at + delim.length()) + 2;
            int next = body.indexOf(delim, head), sep = body.indexOf("\r\n\r\n", head);
            if (head < 2 || next < 0 || sep < 0 || sep > next) break;
            String headers = new String(body.substring(head, sep).getBytes(ISO_8859_1), UTF_8);
            String name = attribute(headers, "name");
            if (name != null) parts.put(name, new String[]{attribute(headers, "filename"), body.substring(sep + 4, next)});
            at = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
