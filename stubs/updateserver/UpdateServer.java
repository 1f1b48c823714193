/*
 * Stand-in for the update server, which can't be had here: an HTTP server on 127.0.0.1 for the
 * tests and the example. By hand: java stubs/updateserver/UpdateServer.java <port> <releases>
 * A release is "<app key>.properties" in the releases folder: versionCode, versionName,
 * description, force, apk (its file there) and optional match.<parameter>=<value> lines that a
 * request must carry. GET /update: an update when the versionCode is above the request's and all
 * matches hold, else none; code 1 for an unknown app key. GET /download/<app key>: the APK.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UpdateServer {
    private static final String MATCH = "match.";
    private final HttpServer server;
    private final File releases;

    /** Port 0 takes a free one. */
    public UpdateServer(int port, File releases) throws IOException {
        this.releases = releases;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update", this::update);
        server.createContext("/download/", this::download);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server at " + server.getUpdateUrl() + ", releases in " + args[1]);
    }

    /** The address for the app's manifest meta-data "sdk_appupdate_url". */
    public String getUpdateUrl() {
        return address() + "/update";
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] param = pair.split("=", 2);
            params.put(URLDecoder.decode(param[0], "UTF-8"), param.length < 2 ? "" : URLDecoder.decode(param[1], "UTF-8"));
        }
        String appKey = params.get("appkey");
        Properties release = release(appKey);
        String answer;
        if (release == null) {
            answer = "{\"code\":1,\"msg\":" + quote("unknown app key: " + appKey) + "}";
        } else if (!applies(release, params)) {
            answer = "{\"code\":0,\"hasUpdate\":false}";
        } else {
            byte[] apk = Files.readAllBytes(apk(release).toPath());
            answer = "{\"code\":0,\"hasUpdate\":true,\"versionInfo\":{"
                    + "\"versionCode\":" + release.getProperty("versionCode")
                    + ",\"versionName\":" + quote(release.getProperty("versionName"))
                    + ",\"description\":" + quote(release.getProperty("description", ""))
                    + ",\"isForce\":" + Boolean.parseBoolean(release.getProperty("force"))
                    + "},\"appInfo\":{\"md5\":\"" + md5(apk) + "\",\"size\":" + apk.length
                    + ",\"updateUrl\":" + quote(address() + "/download/" + appKey)
                    + "}}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        Properties release = release(exchange.getRequestURI().getPath().substring("/download/".length()));
        if (release == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(apk(release).toPath()));
        }
    }

    private static boolean applies(Properties release, Map<String, String> params) {
        String installed = params.get("versionCode");
        if (installed == null
                || Integer.parseInt(release.getProperty("versionCode")) <= Integer.parseInt(installed)) {
            return false;
        }
        for (String name : release.stringPropertyNames()) {
            if (name.startsWith(MATCH)
                    && !release.getProperty(name).equals(params.get(name.substring(MATCH.length())))) {
                return false;
            }
        }
        return true;
    }

    /** The release of that app key, or null when there is none. */
    private Properties release(String appKey) throws IOException {
        File file = new File(releases, appKey + ".properties");
        if (appKey == null || !file.isFile()) {
            return null;
        }
        Properties release = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            release.load(in);
        }
        return release;
    }

    private File apk(Properties release) {
        return new File(releases, release.getProperty("apk"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
