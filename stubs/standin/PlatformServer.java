/*
 * Stand-in for the game platform's servers (constants, auth, logs, notices, promotions, latency
 * probe), which cannot be had here: one small HTTP server on 127.0.0.1 (an ephemeral port; the
 * latency probe on 127.0.0.2, as the SDK tells its replies by host) that answers the endpoints the
 * SDK calls from the request and its own state (players it signed in, the tokens it issued, the keys it
 * made, what a test blocked). Its constants point every URL back at itself, so the SDK finds it
 * once the gateway is set with PlatformDetails.setGateWayUrlForTest(getUrl()).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class PlatformServer {
    private static final Pattern GMC2 = Pattern.compile("/gmc2/v4/constants/(netmarbles|nchina)/versions/([^/]+)");
    private static final Pattern NOTICE_COUNT = Pattern.compile("/mobileNotice/([^/]+)/getNoticeCount");
    private static final Pattern PROMOTION = Pattern.compile("/promotion/([^/]+)");
    private static final Pattern ACCESS_TOKEN = Pattern.compile("/mobileauth/v2/players/([^/]+)/deviceKeys/([^/]+)/accessToken");

    /** A player the server knows: the device it signed in from, its token, region and keys. */
    public static class Player {
        public String deviceKey;
        public String accessToken;
        public String gameRegion;
        public String joinedCountryCode;
        public final Map<String, String> channelKeys = new ConcurrentHashMap<>();
        public JSONArray cipherKeyList;
        public int refreshes;
    }

    private final HttpServer server;
    /** The latency probe answers on an address of its own, as the SDK tells its replies by host. */
    private final HttpServer latencyServer;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    /** playerId to the errorCode (403 banned, 410 gone) that its sign-in answers, with the cause. */
    public final Map<String, Integer> blocked = new ConcurrentHashMap<>();
    public final Map<String, String> blockCauses = new ConcurrentHashMap<>();
    public volatile String geolocation = "KR";
    /** Each location's promotions (promotionId, url, contentsType); a location absent has none. */
    public final Map<Integer, JSONArray> promotions = new ConcurrentHashMap<>();
    /** How the promotions are to be shown (strokeColor, useDim). */
    public volatile JSONObject promotionConfig;
    /** The notices the notice board has now (their titles). */
    public final List<String> notices = new CopyOnWriteArrayList<>();
    /** The log types the constants hand out as commonLogElements. */
    public volatile String commonLogElements = "[{\"logId\":101,\"name\":\"stage_clear\"}]";
    /** The records the log endpoint took (each entry of an upload's I_LogDes), in order. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** While set, the log endpoint answers 503 and takes nothing. */
    public volatile boolean logDown;

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        try {
            promotions.put(1, new JSONArray()
                    .put(new JSONObject().put("promotionId", "spring-sale").put("url", getUrl() + "/promotion/page/spring-sale").put("contentsType", 1))
                    .put(new JSONObject().put("promotionId", "new-hero").put("url", getUrl() + "/promotion/page/new-hero").put("contentsType", 1)));
            promotionConfig = new JSONObject().put("strokeColor", "#FF6F00").put("useDim", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        latencyServer = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        latencyServer.createContext("/latency", exchange -> {
            try {
                reply(exchange, 200, new JSONObject().put("serverIp", exchange.getLocalAddress().getAddress().getHostAddress()));
            } catch (JSONException e) {
                reply(exchange, 500, "{}");
            }
        });
    }

    public PlatformServer start() {
        server.start();
        latencyServer.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        latencyServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The constants, with every URL on this server; the checksum is their digest. */
    public JSONObject constants() throws JSONException {
        JSONObject constants = new JSONObject();
        constants.put("gatewayUrl", getUrl());
        constants.put("logUrl", getUrl() + "/log");
        constants.put("latencyUrl", "http://127.0.0.2:" + latencyServer.getAddress().getPort() + "/latency");
        constants.put("latencyUrlChance", "100");
        constants.put("commonLogElements", commonLogElements);
        constants.put("webviewUrl", getUrl());
        constants.put("noticeUrl", getUrl() + "/notice");
        constants.put("selfCertificationUrl", getUrl() + "/selfauth");
        constants.put("customerSupportUrl", getUrl() + "/cs");
        constants.put("gameGuideUrl", getUrl() + "/guide");
        constants.put("forumUrl", getUrl() + "/forum");
        constants.put("couponUrl", getUrl() + "/coupon");
        constants.put("promotionUrl", getUrl() + "/promotion");
        constants.put("channel_connect_domain", getUrl());
        constants.put("channel_connect_url", getUrl() + "/channelconnect");
        constants.put("channel_connect_default_location", "true");
        constants.put("channel_connect_guest_location", "true");
        constants.put("useLogger", "false");
        constants.put("localizedLevel", "1");
        constants.put("JAAuthUrl", getUrl() + "/ja1");
        constants.put("JACodeLen", "10");
        constants.put("JAPWMinLen", "12");
        constants.put("JACodeType", "code_once");
        return constants;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Matcher matcher;
            if ((matcher = GMC2.matcher(path)).matches() && "GET".equals(exchange.getRequestMethod())) {
                gmc2(exchange, query);
            } else if ((matcher = ACCESS_TOKEN.matcher(path)).matches()) {
                accessToken(exchange, matcher.group(1), matcher.group(2), query);
            } else if ((matcher = NOTICE_COUNT.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, new JSONObject().put("rtnCode", 0).put("totalCount", notices.size()));
            } else if ((matcher = PROMOTION.matcher(path)).matches() && "GET".equals(exchange.getRequestMethod())) {
                JSONArray list = promotions.get(Integer.parseInt(query.getOrDefault("location", "0")));
                reply(exchange, 200, new JSONObject().put("resultCode", 0)
                        .put("promotions", list == null ? new JSONArray() : list).put("config", promotionConfig));
            } else if (path.equals("/log") && "POST".equals(exchange.getRequestMethod())) {
                log(exchange);
            } else {
                reply(exchange, 404, "");
            }
        } catch (JSONException e) {
            reply(exchange, 500, "{}");
        }
    }

    /** A log upload: gzip of "body=" and the envelope, whose I_LogDes holds the records. */
    private void log(HttpExchange exchange) throws IOException, JSONException {
        String body;
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (logDown) {
            reply(exchange, 503, "");
            return;
        }
        JSONArray records = new JSONObject(body.substring(body.indexOf('=') + 1)).getJSONArray("I_LogDes");
        for (int i = 0; i < records.length(); i++) {
            logs.add(records.getJSONObject(i));
        }
        reply(exchange, 200, "\"OK\"");
    }

    private void gmc2(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if (exchange.getRequestHeaders().getFirst("GameCode") == null) {
            reply(exchange, 400, error(10001, "GameCode header is missing"));
            return;
        }
        JSONObject constants = constants();
        String checksum = digest(constants.toString());
        JSONObject body = new JSONObject()
                .put("geolocation", geolocation)
                .put("geoIp", new JSONObject().put("isoCity", "KR".equals(geolocation) ? "Seoul" : ""))
                .put("clientIp", exchange.getRemoteAddress().getAddress().getHostAddress())
                .put("checksum", checksum);
        if (checksum.equals(query.get("checksum"))) {
            body.put("errorCode", 10002).put("errorMessage", "constants unchanged");
        } else {
            body.put("errorCode", 0).put("constants", constants);
        }
        reply(exchange, 200, body);
    }

    private void accessToken(HttpExchange exchange, String playerId, String deviceKey, Map<String, String> query)
            throws IOException, JSONException {
        Integer block = blocked.get(playerId);
        if (block != null) {
            reply(exchange, block, error(block, "player is blocked").put("errorCause", blockCauses.get(playerId)));
            return;
        }
        Player player = players.get(playerId);
        if ("PUT".equals(exchange.getRequestMethod())) {
            String token = exchange.getRequestHeaders().getFirst("AccessToken");
            if (player == null || !deviceKey.equals(player.deviceKey) || token == null || !token.equals(player.accessToken)) {
                reply(exchange, 401, error(401, "invalid access token"));
            } else {
                player.refreshes++;
                reply(exchange, 200, new JSONObject().put("errorCode", 0).put("errorMessage", "refreshed")
                        .put("resultData", new JSONObject().put("accessToken", player.accessToken)));
            }
            return;
        }
        if (player == null) {
            player = new Player();
            player.deviceKey = deviceKey;
            player.joinedCountryCode = query.containsKey("countryCode") ? query.get("countryCode") : geolocation;
            player.gameRegion = "KR".equals(player.joinedCountryCode) ? "korea" : "global";
            player.cipherKeyList = new JSONArray()
                    .put(new JSONObject().put("cipherType", "RC4_40").put("secretKey", hex(5)))
                    .put(new JSONObject().put("cipherType", "AES_128_CBC").put("secretKey", hex(16)).put("aesInitVec", hex(16)));
            players.put(playerId, player);
        } else if (!deviceKey.equals(player.deviceKey)) {
            reply(exchange, 401, error(401, "device key does not match the player"));
            return;
        }
        player.accessToken = UUID.randomUUID().toString();
        JSONObject playerJson = new JSONObject().put("playerId", playerId).put("deviceKey", deviceKey)
                .put("gameRegion", player.gameRegion).put("joinedCountryCode", player.joinedCountryCode);
        for (Map.Entry<String, String> channel : player.channelKeys.entrySet()) {
            playerJson.put(channel.getKey(), channel.getValue());
        }
        reply(exchange, 200, new JSONObject().put("errorCode", 0).put("errorMessage", "success")
                .put("resultData", new JSONObject().put("accessToken", player.accessToken).put("player", playerJson)
                        .put("cipherKeyList", player.cipherKeyList)));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorMessage", message);
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder sb = new StringBuilder();
        for (byte b : value) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
