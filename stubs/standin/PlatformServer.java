/*
 * Stand-in for the game platform's servers (constants, auth, channels, OTP, logs, notices,
 * promotions, channel rewards, terms and their agreements, COPPA and buy-limit status, push choices,
 * the billing server, the game-info look-up, latency probe), which cannot be had here: one small HTTP server on
 * 127.0.0.1 (an ephemeral port; the latency probe on 127.0.0.2, as the SDK tells its replies by
 * host) that answers the endpoints the SDK calls from the request and its own state (players it
 * signed in, the tokens it issued, the keys it made, what a test blocked). Its constants point
 * every URL back at itself, so the SDK finds it once the gateway is set with
 * PlatformDetails.setGateWayUrlForTest(getUrl()).
 */
package standin;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
    private static final Pattern CHANNEL = Pattern.compile("/mobileauth/v2/channels/([^/]+)/channelIds/([^/]+)");
    private static final Pattern OTP = Pattern.compile("/mobileauth-rest/otp(/issue|/verify)?");
    private static final Pattern BILLING = Pattern.compile("/v1/(skuList|regist|verify)");
    private static final Pattern TERMS = Pattern.compile("/terms/game/[^/]+/terms(?:/([^/]+))?");
    private static final Pattern ACCESS_TOKEN = Pattern.compile("/mobileauth/v2/players/([^/]+)/deviceKeys/([^/]+)/accessToken");

    /** A player the server knows: the device it signed in from, its token, region and keys. */
    public static class Player {
        /** The devices (their device keys) the player may sign in from. */
        public final Set<String> devices = ConcurrentHashMap.newKeySet();
        public String accessToken;
        public String gameRegion;
        public String joinedCountryCode;
        public final Map<String, String> channelKeys = new ConcurrentHashMap<>();
        public JSONArray cipherKeyList;
        public int refreshes;
        /** Every use of the player's OTPs: the game, the player that used it, and when. */
        public final JSONArray otpHistories = new JSONArray();
    }

    private final HttpServer server;
    /** The latency probe answers on an address of its own, as the SDK tells its replies by host. */
    private final HttpServer latencyServer;
    private final SecureRandom random = new SecureRandom();
    /** The AES key and IV (Base64) the billing kit encrypts the player's id with. */
    public final String iapKey = java.util.Base64.getEncoder().encodeToString(randomBytes(16));
    public final String iapIv = java.util.Base64.getEncoder().encodeToString(randomBytes(16));
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    /** A channel's code to the name of the player's field that holds its user ID. */
    public final Map<String, String> channelKeyOfCode = new ConcurrentHashMap<>(Map.of("21", "emailKey"));
    /** The channel rewards taken, as "playerId:channelCode". */
    public final Set<String> rewardsTaken = ConcurrentHashMap.newKeySet();
    /** The products the billing server sells (the SKU list's items). */
    public final List<JSONObject> skus = new CopyOnWriteArrayList<>();
    /** The billing transactions registered: id to the player and the product's market id. */
    public final Map<Long, String[]> transactions = new ConcurrentHashMap<>();
    /** The purchase tokens whose receipts verified, each granted once. */
    public final Set<String> granted = ConcurrentHashMap.newKeySet();
    /** The players the fraud check flags. */
    public final Set<String> fraudPlayers = ConcurrentHashMap.newKeySet();
    /** The one-time passwords issued, by code. */
    public final Map<String, Otp> otps = new ConcurrentHashMap<>();
    /** Wrong OTPs each player sent since its last good one; five lock it out (2001) for half an hour. */
    public final Map<String, Integer> otpFailures = new ConcurrentHashMap<>();
    public final Map<String, Long> otpLockouts = new ConcurrentHashMap<>();
    static final long OTP_LOCKOUT = 30 * 60 * 1000L;

    /** An OTP: whose account it moves, and until when. */
    public static class Otp {
        public final String playerId;
        public final long expires;

        Otp(String playerId, long expires) {
            this.playerId = playerId;
            this.expires = expires;
        }
    }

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
    /** The terms the game asks players to agree to (termsCode, title, url, required "Y"|"N"). */
    public final List<JSONObject> terms = new CopyOnWriteArrayList<>();
    /** Each player's agreements, by termsCode. */
    public final Map<String, Map<String, Boolean>> agreements = new ConcurrentHashMap<>();
    /** How many agreement posts to come are refused (503), as a server that is down refuses them. */
    public final java.util.concurrent.atomic.AtomicInteger agreementsRefused = new java.util.concurrent.atomic.AtomicInteger();
    /** Each player's COPPA state and buy-limit level as the servers' own pages recorded them. */
    public final Map<String, Integer> coppaStates = new ConcurrentHashMap<>();
    public final Map<String, long[]> buyLimits = new ConcurrentHashMap<>();
    /** Each player's push choices as sent: "notice game night", 1 allowed and 0 not. */
    public final Map<String, String> pushAllows = new ConcurrentHashMap<>();
    /** The games the game-info look-up knows, by game code: their Android package and store page. */
    public final Map<String, String[]> games = new ConcurrentHashMap<>();

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        try {
            promotions.put(1, new JSONArray()
                    .put(new JSONObject().put("promotionId", "spring-sale").put("url", getUrl() + "/promotion/page/spring-sale").put("contentsType", 1))
                    .put(new JSONObject().put("promotionId", "new-hero").put("url", getUrl() + "/promotion/page/new-hero").put("contentsType", 1)));
            promotionConfig = new JSONObject().put("strokeColor", "#FF6F00").put("useDim", false);
            skus.add(new JSONObject().put("PRODUCT_NO", "GEM100").put("STORE_PRODUCT_NO", "gem_100").put("PRODUCT_NAME", "100 gems")
                    .put("AMOUNT", "1200").put("CURRENCY_CD", "KRW").put("KIND_TYPE", "D"));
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
        constants.put("authUrl", getUrl() + "/legacyauth");
        constants.put("emailAuthUrl", getUrl() + "/emailauth/signin");
        constants.put("channel_connect_domain", getUrl());
        constants.put("channel_connect_url", getUrl() + "/channelconnect");
        constants.put("channel_connect_default_location", "true");
        constants.put("channel_connect_guest_location", "true");
        constants.put("useLogger", "false");
        constants.put("localizedLevel", "1");
        constants.put("termsUrl", getUrl() + "/terms");
        constants.put("agreementUrl", getUrl() + "/terms");
        constants.put("useCoppa", "true");
        constants.put("coppaCountries", "{\"US\":13}");
        constants.put("coppaUrl", getUrl() + "/coppa");
        constants.put("pushUrl", getUrl() + "/push");
        constants.put("gameInfoUrl", getUrl() + "/gameinfo");
        constants.put("fraudFrontUrl", getUrl() + "/billing/front");
        constants.put("iapKey", iapKey);
        constants.put("iapIv", iapIv);
        constants.put("useBuyLimit", "true");
        constants.put("buyLimitCountries", "KR");
        constants.put("buyLimitUrl", getUrl() + "/buylimit");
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
            } else if ((matcher = CHANNEL.matcher(path)).matches()) {
                Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? parse(readBody(exchange)) : query;
                channel(exchange, matcher.group(1), matcher.group(2), form);
            } else if ((matcher = OTP.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
                otp(exchange, matcher.group(1), parse(readBody(exchange)));
            } else if (path.equals("/channelreward/status")) {
                JSONArray rewards = new JSONArray();
                for (String code : query.getOrDefault("channels", "").split(",")) {
                    if (!code.isEmpty()) rewards.put(new JSONObject().put("channelCode", code)
                            .put("status", rewardsTaken.contains(query.get("playerId") + ":" + code) ? "R" : "N"));
                }
                reply(exchange, 200, new JSONObject().put("resultData", new JSONObject().put("channelRewards", rewards)));
            } else if ((matcher = BILLING.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
                billing(exchange, matcher.group(1), parse(readBody(exchange)));
            } else if (path.startsWith("/legacyauth/")) {
                legacy(exchange, path.substring("/legacyauth".length()),
                        "POST".equals(exchange.getRequestMethod()) ? parse(readBody(exchange)) : query);
            } else if ((matcher = NOTICE_COUNT.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, new JSONObject().put("rtnCode", 0).put("totalCount", notices.size()));
            } else if ((matcher = PROMOTION.matcher(path)).matches() && "GET".equals(exchange.getRequestMethod())) {
                JSONArray list = promotions.get(Integer.parseInt(query.getOrDefault("location", "0")));
                reply(exchange, 200, new JSONObject().put("resultCode", 0)
                        .put("promotions", list == null ? new JSONArray() : list).put("config", promotionConfig));
            } else if ((matcher = TERMS.matcher(path)).matches() && "GET".equals(exchange.getRequestMethod())) {
                JSONArray list = new JSONArray();
                for (JSONObject term : terms) {
                    if (matcher.group(1) == null || matcher.group(1).equals(term.optString("termsCode"))) list.put(term);
                }
                Object data = matcher.group(1) == null ? list : list.optJSONObject(0);
                reply(exchange, 200, new JSONObject().put("resultCode", data == null || list.length() == 0 ? -1 : 0).put("resultData", data));
            } else if (path.equals("/coppa/status") || path.equals("/buylimit/status")) {
                // 1000: the server has nothing for the player
                String player = query.getOrDefault("playerId", "");
                Integer state = coppaStates.get(player);
                long[] level = buyLimits.get(player);
                JSONObject data = path.startsWith("/coppa") ? (state == null ? null : new JSONObject().put("state", state))
                        : (level == null ? null : new JSONObject().put("userLevel", level[0]).put("expiration", level[1]));
                reply(exchange, 200, new JSONObject().put("resultCode", data == null ? 1000 : 200).put("resultData", data));
            } else if (path.equals("/push/allow") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parse(readBody(exchange));
                pushAllows.put(form.getOrDefault("playerId", ""), form.get("notice") + " " + form.get("game") + " " + form.get("night"));
                reply(exchange, 200, new JSONObject().put("errorCode", 0));
            } else if (path.equals("/billing/front")) {
                // the self-pay view's front page, shown while the billing flow runs
                reply(exchange, 200, "<html><body>Checking your purchases…</body></html>", "text/html; charset=utf-8");
            } else if (path.equals("/gameinfo/extend") && "GET".equals(exchange.getRequestMethod())) {
                String[] game = games.get(query.getOrDefault("gameCode", ""));
                if (game == null) {
                    reply(exchange, 404, new JSONObject().put("errorCode", 404).put("errorMessage", "unknown game"));
                    return;
                }
                reply(exchange, 200, new JSONObject().put("games", new JSONArray().put(new JSONObject()
                        .put("packageName", new JSONObject().put("googlePackage", game[0]))
                        .put("appStores", new JSONArray().put(new JSONObject().put("appStoreType", "googleplayMobile").put("appStoreUrl", game[1]))))));
            } else if (path.equals("/terms/agreement/multiple")) {
                agreement(exchange, query);
            } else if (path.equals("/log") && "POST".equals(exchange.getRequestMethod())) {
                log(exchange);
            } else {
                reply(exchange, 404, "");
            }
        } catch (JSONException e) {
            reply(exchange, 500, "{}");
        }
    }

    /** GET: the player's agreements (30001 when none). POST: records the agreementList sent. */
    private void agreement(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if ("POST".equals(exchange.getRequestMethod()) && agreementsRefused.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            reply(exchange, 503, "");
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject body = new JSONObject(readBody(exchange));
            JSONArray list = body.getJSONArray("agreementList");
            Map<String, Boolean> agreed = agreements.computeIfAbsent(body.getString("playerId"), key -> new ConcurrentHashMap<>());
            for (int i = 0; i < list.length(); i++) {
                agreed.put(list.getJSONObject(i).getString("type"), "Y".equals(list.getJSONObject(i).getString("agreementFlag")));
            }
            reply(exchange, 200, new JSONObject().put("errorCode", 0));
            return;
        }
        Map<String, Boolean> agreed = agreements.get(query.getOrDefault("playerId", ""));
        JSONArray list = new JSONArray();
        if (agreed != null) {
            for (Map.Entry<String, Boolean> entry : agreed.entrySet()) {
                list.put(new JSONObject().put("type", entry.getKey()).put("agreementFlag", entry.getValue() ? "Y" : "N"));
            }
        }
        reply(exchange, 200, new JSONObject().put("errorCode", agreed == null ? 30001 : 0).put("agreementList", list));
    }

    private boolean tokenOf(String playerId, String token) {
        Player player = playerId == null ? null : players.get(playerId);
        return player != null && token != null && token.equals(player.accessToken);
    }

    /** The player a channel's user ID is linked to, or null. */
    private String linkedPlayer(String idKey, String channelId) {
        for (Map.Entry<String, Player> entry : players.entrySet()) {
            if (channelId.equals(entry.getValue().channelKeys.get(idKey))) return entry.getKey();
        }
        return null;
    }

    /**
     * GET: which player the channel's user ID is linked to (404 when none). POST: link it to
     * targetPlayerId, from currentPlayerId's session; loading another player adds this device to it.
     */
    private void channel(HttpExchange exchange, String code, String channelId, Map<String, String> form)
            throws IOException, JSONException {
        String idKey = channelKeyOfCode.get(code);
        boolean bind = "POST".equals(exchange.getRequestMethod());
        String caller = bind ? form.get("currentPlayerId") : exchange.getRequestHeaders().getFirst("PlayerID");
        String token = bind ? form.get("gameToken") : exchange.getRequestHeaders().getFirst("AccessToken");
        if (idKey == null || !tokenOf(caller, token)) {
            reply(exchange, 200, error(idKey == null ? 400 : 401, idKey == null ? "unknown channel" : "invalid access token"));
            return;
        }
        if (!bind) {
            String linked = linkedPlayer(idKey, channelId);
            if (linked == null) {
                reply(exchange, 200, error(404, "channel id is not linked"));
            } else {
                Player player = players.get(linked);
                reply(exchange, 200, new JSONObject().put("errorCode", 0).put("resultData", new JSONObject().put("playerId", linked)
                        .put("gameRegion", player.gameRegion).put("joinedCountryCode", player.joinedCountryCode)));
            }
            return;
        }
        Player target = players.get(form.getOrDefault("targetPlayerId", ""));
        if (target == null) {
            reply(exchange, 200, error(404, "no such player"));
            return;
        }
        for (Player player : players.values()) {
            player.channelKeys.remove(idKey, channelId);
        }
        target.channelKeys.put(idKey, channelId);
        if (form.get("deviceKey") != null) target.devices.add(form.get("deviceKey"));
        reply(exchange, 200, new JSONObject().put("errorCode", 0).put("errorMessage", "linked"));
    }

    /** The OTP endpoints: issue, info (no suffix) and verify, answered in an HTTP 200 envelope. */
    private void otp(HttpExchange exchange, String action, Map<String, String> form) throws IOException, JSONException {
        String playerId = form.get("playerId");
        if (!tokenOf(playerId, form.get("gameToken"))) {
            reply(exchange, 200, new JSONObject().put("resultCode", 401).put("resultMessage", "invalid access token"));
            return;
        }
        if ("/issue".equals(action)) {
            int length = Integer.parseInt(form.getOrDefault("otpLength", "8"));
            String code = hex(length).substring(0, length);
            Otp otp = new Otp(playerId, System.currentTimeMillis() + 1000L * Integer.parseInt(form.getOrDefault("otpLifeCycle", "180")));
            otps.put(code, otp);
            reply(exchange, 200, envelope(new JSONObject().put("otpCode", code).put("otpAuthenticationHistories", players.get(playerId).otpHistories)));
            return;
        }
        int failures = otpFailures.getOrDefault(playerId, 0);
        if (failures >= 5) {
            long retryAt = otpLockouts.get(playerId) + OTP_LOCKOUT;
            if (System.currentTimeMillis() < retryAt) {
                reply(exchange, 200, new JSONObject().put("resultCode", 2001).put("resultMessage", "too many wrong OTPs")
                        .put("resultData", new JSONObject().put("otpAuthenticationFailCount", failures)
                                .put("retryDatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(retryAt)))));
                return;
            }
            failures = 0;
        }
        Otp otp = otps.get(form.getOrDefault("otpCode", ""));
        if (otp == null) {
            otpFailures.put(playerId, failures + 1);
            if (failures + 1 == 5) otpLockouts.put(playerId, System.currentTimeMillis());
            reply(exchange, 200, new JSONObject().put("resultCode", 1001).put("resultMessage", "no such OTP"));
            return;
        }
        if (otp.expires < System.currentTimeMillis()) {
            reply(exchange, 200, new JSONObject().put("resultCode", 1002).put("resultMessage", "OTP expired"));
            return;
        }
        otpFailures.remove(playerId);
        Player owner = players.get(otp.playerId);
        JSONObject data = new JSONObject().put("playerId", otp.playerId).put("gameRegion", owner.gameRegion);
        if ("/verify".equals(action)) {
            owner.devices.add(form.get("deviceKey"));
            owner.otpHistories.put(new JSONObject().put("gameCode", form.get("gameCode")).put("otpAuthPlayerId", playerId)
                    .put("creationDate", String.valueOf(System.currentTimeMillis())));
            otps.values().remove(otp);
        } else {
            data.put("otpAuthenticationHistories", owner.otpHistories);
        }
        reply(exchange, 200, envelope(data));
    }

    /**
     * The billing server: the SKU list (the products of the kind asked for; for "D", all but the
     * subscriptions), a transaction's registration (a product by its item id), and the verification of
     * receipts by the store's record of their tokens: each token is granted once, and a registered
     * transaction must be the player's.
     */
    private void billing(HttpExchange exchange, String action, Map<String, String> form) throws IOException, JSONException {
        if ("skuList".equals(action)) {
            JSONArray list = new JSONArray();
            for (JSONObject sku : skus) {
                String kind = sku.getString("KIND_TYPE");
                // kind "D" lists every product but the subscriptions ("P"): the YoutubeReward ("Y") ones too
                if (kind.equals(form.get("kindType")) || ("D".equals(form.get("kindType")) && !"P".equals(kind))) list.put(sku);
            }
            reply(exchange, 200, new JSONObject().put("resCode", 0).put("revision", 1).put("list", list));
            return;
        }
        if ("regist".equals(action)) {
            if ("FR".equals(form.get("modeFlag")) && form.getOrDefault("itemId", "").isEmpty()) {
                // the fraud check: 300 when the player is clear, a refusal when flagged
                boolean flagged = fraudPlayers.contains(String.valueOf(form.get("userKey")));
                reply(exchange, 200, new JSONObject().put("resCode", flagged ? 403 : 300));
                return;
            }
            for (JSONObject sku : skus) {
                if (sku.getString("PRODUCT_NO").equals(form.get("itemId"))) {
                    // the id's first digit tells the flow: 5 the fraud check's (modeFlag FR), 1 a purchase's
                    long id = ("FR".equals(form.get("modeFlag")) ? 5000000000L : 1000000000L) + transactions.size() + 1;
                    transactions.put(id, new String[] {form.get("userKey"), sku.getString("STORE_PRODUCT_NO")});
                    reply(exchange, 200, new JSONObject().put("resCode", 0).put("transactionId", id)
                            .put("applicationId", "com.zalvovan.nanatsunotaizai").put("productId", sku.getString("STORE_PRODUCT_NO"))
                            .put("itemId", form.get("itemId")).put("amount", sku.getString("AMOUNT"))
                            .put("currencyUnit", sku.getString("CURRENCY_CD")).put("kindType", "D"));
                    return;
                }
            }
            reply(exchange, 200, new JSONObject().put("resCode", 404).put("resMessage", "no such item"));
            return;
        }
        JSONArray receipts = new JSONArray(form.getOrDefault("purchasesData", "[]"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            long id = receipt.optLong("transactionId");
            String[] registered = transactions.get(id);
            // the store's record of the token: a purchase it made of this product and not yet granted here
            Purchase sold = BillingClient.getSoldPurchase(receipt.optString("token"));
            boolean valid = sold != null && sold.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && sold.getProducts().contains(receipt.optString("productId"))
                    && (registered == null || registered[0].equals(form.get("userKey")) && registered[1].equals(receipt.optString("productId")))
                    && granted.add(sold.getPurchaseToken());
            results.put(new JSONObject().put("originTransactionId", String.valueOf(id)).put("originalTransactionId", String.valueOf(id))
                    .put("result", valid ? 0 : 5).put("paymentState", 1));
        }
        reply(exchange, 200, new JSONObject().put("resCode", 0).put("results", results));
    }

    private static JSONObject envelope(JSONObject data) throws JSONException {
        return new JSONObject().put("resultCode", 200).put("resultMessage", "success").put("resultData", data);
    }

    /** The older channel calls: /channel/get, /channel/set and /profiles on the constants' authUrl. */
    private void legacy(HttpExchange exchange, String path, Map<String, String> form) throws IOException, JSONException {
        if (!tokenOf(form.get("playerId"), form.get("gameToken"))) {
            reply(exchange, 200, error(401, "invalid access token"));
            return;
        }
        String idKey = channelKeyOfCode.get(form.getOrDefault("channelCode", ""));
        switch (path) {
            case "/channel/get": {
                String linked = idKey == null ? null : linkedPlayer(idKey, form.getOrDefault("channelUserKey", ""));
                reply(exchange, 200, linked == null ? error(404, "channel id is not linked")
                        : new JSONObject().put("errorCode", 0).put("resultData", new JSONObject().put("playerId", linked)));
                break;
            }
            case "/channel/set": {
                Player target = players.get(form.getOrDefault("targetPlayerId", ""));
                String channelId = form.get("channelUserKey");
                if (idKey == null || target == null || channelId == null) {
                    reply(exchange, 200, error(400, "channelCode, channelUserKey and targetPlayerId are needed"));
                    break;
                }
                target.channelKeys.put(idKey, channelId);
                reply(exchange, 200, new JSONObject().put("errorCode", 0));
                break;
            }
            case "/profiles": {
                JSONObject profiles = new JSONObject();
                for (String key : form.getOrDefault("channelKeys", "").split(",")) {
                    if (!key.isEmpty() && idKey != null) profiles.put(key, linkedPlayer(idKey, key));
                }
                reply(exchange, 200, new JSONObject().put("errorCode", 0).put("resultData", profiles));
                break;
            }
            default:
                reply(exchange, 404, "");
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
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
            if (player == null || !player.devices.contains(deviceKey) || token == null || !token.equals(player.accessToken)) {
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
            player.devices.add(deviceKey);
            player.joinedCountryCode = query.containsKey("countryCode") ? query.get("countryCode") : geolocation;
            player.gameRegion = "KR".equals(player.joinedCountryCode) ? "korea" : "global";
            player.cipherKeyList = new JSONArray()
                    .put(new JSONObject().put("cipherType", "RC4_40").put("secretKey", hex(5)))
                    .put(new JSONObject().put("cipherType", "AES_128_CBC").put("secretKey", hex(16)).put("aesInitVec", hex(16)));
            players.put(playerId, player);
        } else if (!player.devices.contains(deviceKey)) {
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

    private byte[] randomBytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes(bytes)) sb.append(String.format("%02X", b));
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
        reply(exchange, status, body, "application/json; charset=utf-8");
    }

    private static void reply(HttpExchange exchange, int status, Object body, String contentType) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
