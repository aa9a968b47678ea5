/*
 * Stand-in for the app's backend server, which can't be had here: an HTTPS server (JDK com.sun.net.httpserver)
 * on 127.0.0.1:443 that answers every host name the app calls (pointed here by -Djdk.net.hosts.file, see
 * setup.sh). It serves index.php?&c=..&a=.. (Store), WeChat's sns/oauth2/access_token and sns/userinfo,
 * Qiniu's zone query (/v2/query) and form upload, the files it stores, tiny PNGs for image URLs and the
 * update package named by Index/updateVersion. Key store: -Dapiserver.keystore (PKCS12, password
 * "changeit"), else target/apiserver/keystore.p12. start() once per JVM; main() runs it alone.
 */
package apiserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every request on one HTTPS listener by path: index.php calls go to Store.call, /sns/
 * paths to Store.wx, /v2/query to a fixed Qiniu zone answer, multipart POSTs to upload, and
 * everything else to stored or generated files. start() keeps one server per JVM through the
 * system properties.
 */
public class ApiServer implements HttpHandler {

    static final char[] PASSWORD = "changeit".toCharArray();

    /** Starts the server unless this JVM already runs it (any class loader); its notices go to this loader's chat. */
    public static void start() {
        synchronized (System.getProperties()) {
            System.getProperties().put("apiserver.chat", Store.CHAT);
            if (System.getProperties().get("apiserver.server") != null) {
                return;
            }
            try {
                String path = System.getProperty("apiserver.keystore", "target/apiserver/keystore.p12");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(path);
                ks.load(in, PASSWORD);
                in.close();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", new ApiServer());
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "apiserver");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                Store.db();
                server.start();
                System.getProperties().put("apiserver.server", server);
            } catch (Exception e) {
                throw new IllegalStateException("apiserver: cannot start on 127.0.0.1:443", e);
            }
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("apiserver: listening on https://127.0.0.1:443");
    }

    /** A test's or a run's own "the WeChat payment went through" for a trade made by WxPay/charge. */
    public static boolean markTradePaid(String ownTradeId) {
        return Store.markTradePaid(ownTradeId);
    }

    /** A WeChat sign-in code for this identity, as the WeChat app would deliver it to WXEntryActivity. */
    public static String newWxCode(String openid, String nickname, String sex) {
        return Store.newWxCode(openid, nickname, sex);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = new HashMap<String, String>();
            parse(ex.getRequestURI().getRawQuery(), p);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), p);
            }
            if (path.endsWith("index.php")) {
                JSONObject answer = Store.call(String.valueOf(p.get("c")), String.valueOf(p.get("a")), p);
                send(ex, 200, "application/json;charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/sns/")) {
                send(ex, 200, "application/json;charset=utf-8", Store.wx(path, p).toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v2/query")) {
                send(ex, 200, "application/json", zone().getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
                upload(ex, type, body);
            } else {
                serveFile(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            JSONObject o = new JSONObject(true);
            o.put("errorCode", 500);
            o.put("errorMsg", String.valueOf(e));
            send(ex, 200, "application/json;charset=utf-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parse(String query, Map<String, String> p) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Qiniu's zone answer: every upload host is this server (the hosts file points them here). */
    static String zone() {
        // Qiniu's real zone query picks hosts from the ak and bucket query parameters; here those
        // parameters are ignored and the same answer is always sent.
        return "{\"ttl\":86400,\"up\":{"
                + "\"acc\":{\"main\":[\"upload.qiniup.com\"],\"backup\":[\"upload.qbox.me\"]},"
                + "\"src\":{\"main\":[\"up.qiniup.com\"],\"backup\":[\"up.qbox.me\"]},"
                + "\"old_acc\":{\"main\":[\"upload.qbox.me\"]},"
                + "\"old_src\":{\"main\":[\"up.qbox.me\"]}}}";
    }

    /** Qiniu form upload: multipart fields key, token and file; the file is then served at pre_url/key. */
    void upload(HttpExchange ex, String type, byte[] body) throws IOException {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String key = null;
        byte[] file = null;
        for (String part : text.split("--" + boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            // Qiniu checks the upload token and rejects an invalid one; this handler reads only
            // the key and file fields and accepts any token.
            if (head.contains("name=\"key\"")) {
                key = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (head.contains("name=\"file\"")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (file == null) {
            send(ex, 400, "application/json", "{\"error\":\"file is required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (key == null) {
            // Qiniu names a file uploaded without a key after its content hash; here it gets a
            // time-based name instead.
            key = "up" + System.nanoTime();
        }
        synchronized (Store.db()) {
            Store.putFile("/u/" + key, file);
        }
        // Qiniu returns the file's etag here; this value is only the hex form of Arrays.hashCode,
        // so it will not match a hash a Qiniu SDK computes for the same bytes.
        String hash = Integer.toHexString(java.util.Arrays.hashCode(file));
        ex.getResponseHeaders().set("X-Reqid", "apiserver" + System.nanoTime());
        send(ex, 200, "application/json", ("{\"hash\":\"" + hash + "\",\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Stored files (uploads), the update package, and a tiny generated PNG for any other image path. */
    void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data;
        synchronized (Store.db()) {
            data = Store.file(path);
        }
        if (data != null) {
            send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", data);
        } else if (path.endsWith(".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apk());
        } else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.startsWith("/u/")) {
            send(ex, 200, "image/png", png(path));
        } else if (path.equals("/") || path.endsWith(".html")) {
            send(ex, 200, "text/html;charset=utf-8", "<html><head><title>共享书</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 60x80 cover in a colour taken from the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The update package: a small zip standing in for the new APK. */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(new byte[32 * 1024]);
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }
}
