/*
 * Stand-in for the game's score server (insertscore.cfm, leaderboard.cfm) and news server (news
 * index and its image), which can't be had: one small HTTP server on a free loopback port. The
 * urls in the code stay as they are; start() points the JVM's http.proxyHost/http.proxyPort here,
 * so each request line carries the absolute url and is routed on its path, whatever the host.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServers {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int LEADERBOARD_SIZE = 50;

    /** One stored score: the name and score as sent, and when it came. */
    private static final class Score {
        final String name;
        final int score;
        final long time;

        Score(String name, int score, long time) {
            this.name = name;
            this.score = score;
            this.time = time;
        }
    }

    /** The news item shown for one locale. */
    private static final class News {
        final int id;
        final String link;
        final byte[] png;
        final String etag;

        News(int id, String link, byte[] png) throws Exception {
            this.id = id;
            this.link = link;
            this.png = png.clone();
            this.etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)) + "\"";
        }
    }

    private final List<Score> scores = new ArrayList<Score>();
    private final Map<String, News> news = new ConcurrentHashMap<String, News>();
    private final List<String> log = new ArrayList<String>();
    private HttpServer server;

    /** Starts on a free loopback port and points the JVM's HTTP proxy settings at it. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops the server and clears the JVM's HTTP proxy settings. */
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Sets the news item answered for a locale (a country code, as the news index is asked). */
    public void setNews(String locale, int id, String link, byte[] png) throws Exception {
        news.put(locale, new News(id, link, png));
    }

    /** Every request answered so far, as "path code". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestHeaders().getFirst("Host");
        int code = 404;
        byte[] body = new byte[0];
        try {
            if (path.endsWith("/insertscore.cfm")) {
                synchronized (scores) {
                    scores.add(new Score(query.get("n"), Integer.parseInt(query.get("s")), System.currentTimeMillis()));
                }
                code = 200;
                body = "ok".getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/leaderboard.cfm")) {
                body = leaderboard(Integer.parseInt(query.get("l"))).getBytes(StandardCharsets.UTF_8);
                code = 200;
            } else if (path.endsWith("/index.aspx") && news.containsKey(query.get("locale"))) {
                News item = news.get(query.get("locale"));
                String image = "http://" + host + path.substring(0, path.lastIndexOf('/')) + "/img/" + query.get("locale") + "-" + item.id + ".png";
                body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><news>"
                        + "<meta id=\"NewsId\" content=\"" + item.id + "\"/>"
                        + "<a id=\"NewsLink\" href=\"" + escape(item.link) + "\"/>"
                        + "<img id=\"NewsImg\" src=\"" + escape(image) + "\"/></news>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                code = 200;
            } else if (path.contains("/img/") && path.endsWith(".png")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                News item = news.get(name.substring(0, Math.max(0, name.lastIndexOf('-'))));
                if (item != null && name.endsWith("-" + item.id)) {
                    exchange.getResponseHeaders().set("ETag", item.etag);
                    if (item.etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                        code = 304;
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "image/png");
                        body = item.png;
                        code = 200;
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            body = new byte[0];
        }
        synchronized (log) {
            log.add(path + " " + code);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The best scores of the last day (1), week (2) or all time (3), highest first. */
    private String leaderboard(int l) {
        long since;
        switch (l) {
            case 1: since = System.currentTimeMillis() - DAY; break;
            case 2: since = System.currentTimeMillis() - 7 * DAY; break;
            case 3: since = Long.MIN_VALUE; break;
            default: throw new IllegalArgumentException("no leaderboard " + l);
        }
        List<Score> best = new ArrayList<Score>();
        synchronized (scores) {
            for (Score score : scores) {
                if (score.time >= since) {
                    best.add(score);
                }
            }
        }
        best.sort((a, b) -> Integer.compare(b.score, a.score));
        // Fields are split on | and a name from its score on `, so neither may stay in a name.
        StringBuilder out = new StringBuilder("leaderboard" + l + "|datastart|");
        for (Score score : best.subList(0, Math.min(LEADERBOARD_SIZE, best.size()))) {
            out.append(String.valueOf(score.name).replaceAll("[|`]", "")).append('`').append(score.score).append('|');
        }
        return out.append("dataend|").toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
