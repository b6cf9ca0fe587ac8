/*
 * Stand-in for the servers the app calls: tracksite.example, mediahub.example, direct.mediahub.example
 * (http, 127.0.0.1:80) and playlist-service.example, www.youtube.com (https, 127.0.0.1:443). The names
 * reach 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts. System properties: stubs.keystore and
 * stubs.keystore.password (PKCS12 key for https), stubs.catalogue (default stubs/server/catalogue.tsv).
 * Tests call start() once; standalone: java com.eldavel.stubs.StandInServer.
 */
package com.eldavel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    // JVM-wide mark: Robolectric may load this class again in another sandbox class loader
    private static final String RUNNING = "stubs.server.running";
    private static final String JSON = "application/json; charset=utf-8";

    private static Catalogue catalogue;
    private static final PlaylistService PLAYLISTS = new PlaylistService();

    private StandInServer() {
    }

    public static synchronized void start() {
        if (System.getProperty(RUNNING) != null) {
            return;
        }
        try {
            catalogue = Catalogue.load(Paths.get(System.getProperty("stubs.catalogue", "stubs/server/catalogue.tsv")));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", StandInServer::handle);
            http.setExecutor(executor);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", StandInServer::handle);
            https.setExecutor(executor);
            // dispatcher threads take the daemon flag of the thread that starts them
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(RUNNING, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    /** Default providers only: inside Robolectric that is Conscrypt, and a SunJSSE server fails there. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stubs.keystore.password", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // set up now, while the providers are the ones the context was made with
        context.createSSLEngine();
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
            p.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Reply reply;
            try {
                reply = route(host, path, p);
            } catch (RuntimeException e) {
                reply = new Reply(400, "text/plain", "bad request: " + e);
            }
            if (reply == null) {
                reply = new Reply(404, "text/plain", "not found: " + host + path);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer, or null for 404. */
    private static Reply route(String host, String path, Map<String, String> p) throws IOException {
        String json = null;
        switch (host + path) {
            case "tracksite.example/api/search3":
                json = catalogue.search(p, false);
                break;
            case "tracksite.example/api/trending":
                json = catalogue.search(p, true);
                break;
            case "tracksite.example/api/media":
                json = catalogue.byId(p.get("id"));
                break;
            case "tracksite.example/index.php/api/vote":
                json = catalogue.vote(p.getOrDefault("key", "").replaceFirst("^song_", ""), "1".equals(p.get("value")));
                break;
            case "mediahub.example/api/search2":
                json = p.containsKey("mixtape_id") ? catalogue.mixtapeTracks(p.get("mixtape_id"))
                        : "1".equals(p.get("is_mixtape")) ? catalogue.mixtape(p.get("id")) : catalogue.byId(p.get("id"));
                break;
            case "mediahub.example/site/countPlay":
                json = catalogue.countPlay(p.get("song"));
                break;
            case "direct.mediahub.example/api/set":
                json = catalogue.vote(p.get("id"), !"1".equals(p.get("dislike")));
                break;
            case "www.youtube.com/get_video_info":
                return new Reply(200, "application/x-www-form-urlencoded; charset=utf-8", videoInfo(p.get("video_id")));
            default:
                break;
        }
        if (json != null) {
            return new Reply(200, JSON, json);
        }
        if (host.equals("playlist-service.example") && path.startsWith("/api/")) {
            json = PLAYLISTS.answer(path.substring(5), p);
            return json == null ? null : new Reply(200, JSON, json);
        }
        if (host.equals("tracksite.example") && path.startsWith("/files/")) {
            Catalogue.Item item = catalogue.file(path.substring(7));
            return item == null ? null : new Reply(200, mediaType(path), mediaBytes(item));
        }
        if (host.equals("tracksite.example") && path.matches("/thumbs/\\w+_\\w+\\.png")) {
            Catalogue.Item item = catalogue.find(path.substring(8, path.indexOf('_')));
            return item == null ? null : new Reply(200, "image/png", png(item.id.hashCode()));
        }
        Catalogue.Item viewed = catalogue.viewPage(host, path);
        return viewed == null ? null : new Reply(200, "text/html; charset=utf-8",
                "<html><body>" + viewed.artist + " - " + viewed.title + ": " + viewed.views + " views</body></html>");
    }

    /**
     * get_video_info as NetworkSource.getYouTubeResult parses it: a form whose url_encoded_fmt_stream_map and
     * adaptive_fmts are comma-separated forms (itag, type, url, sig), each encoded once more inside. The url
     * carries a query, so the "&signature=" the app appends keeps it well-formed.
     */
    private static String videoInfo(String videoId) {
        Catalogue.Item item = catalogue.youtube(videoId);
        if (item == null || item.fileKb == 0) {
            return "status=fail&errorcode=150&reason=" + encode("This video is unavailable.");
        }
        String file = Catalogue.FILES + videoId + ".mp4";
        String streams = stream(22, "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"", file, videoId)
                + "," + stream(18, "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", file, videoId);
        String adaptive = stream(137, "video/mp4; codecs=\"avc1.640028\"", file, videoId)
                + "," + stream(140, "audio/mp4; codecs=\"mp4a.40.2\"", file, videoId);
        return "status=ok&video_id=" + videoId + "&title=" + encode(item.title)
                + "&url_encoded_fmt_stream_map=" + encode(streams) + "&adaptive_fmts=" + encode(adaptive);
    }

    private static String stream(int itag, String type, String file, String videoId) {
        String sig = Integer.toHexString((videoId + itag).hashCode());
        return "itag=" + itag + "&type=" + encode(type) + "&url=" + encode(file + "?itag=" + itag) + "&sig=" + sig;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String mediaType(String path) {
        return path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".mp4") ? "video/mp4" : "application/zip";
    }

    /** file_kb kilobytes made from the item id. */
    private static byte[] mediaBytes(Catalogue.Item item) {
        byte[] bytes = new byte[item.fileKb * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + item.id.hashCode());
        }
        return bytes;
    }

    /** A small one-colour PNG. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
