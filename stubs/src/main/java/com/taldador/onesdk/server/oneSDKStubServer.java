/*
 * STAND-IN for oneSDK's account/payment server, for the tests and the example only; it is not the
 * real server, which can't be had here. It listens on 127.0.0.1 (JDK com.sun.net.httpserver), keeps
 * everything in memory and does the work for every request the two parts (001_com, 002_onesdk)
 * and common/ send, and nothing more:
 *   - POST <function>: a JSON body whose SIGN must be the lowercase hex SHA-256 of
 *     APPID + "k1=v1&k2=v2..." (every other field, keys sorted, values as strings, as
 *     oneSDKUtils.getJsonSort builds it) + APPKEY; a wrong or missing SIGN is refused.
 *     Every answer is HTTP 200 with JSON {"code": <number>, "msg": ...}, 200 meaning success
 *     (oneSDKHttpManager.post drops the body of any other HTTP status).
 *   - GET pH5PayMent?sdkuid=.. (floating pay page), pH5PayMentInGame?txtOrderID=.. (in-game pay
 *     page): small HTML pages whose "pay" link is the player's tap; GET pay?... marks the order paid.
 * Error codes: 400 bad request, 401 SIGN refused, 402 not paid yet, 403 wrong password, code or
 * token, 404 unknown account/user/order/function, 409 already exists / already used.
 * A verification code is "mailed" by printing it to System.out; tests read it with lastCode(email).
 */
package com.taldador.onesdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class oneSDKStubServer {
    /** Path of the config request (the SDK's initialURL); any query is accepted. */
    public static final String CONFIG_PATH = "/interface_v2.php";

    /** The function names; the config answers each as "<name>FuncName" = http://127.0.0.1:PORT/<name>. */
    private static final String[] FUNCTIONS = {"login", "logout", "register", "guest", "facebookLogin",
            "googleLogin", "forgetPassword", "modifyPassword", "bind", "submitForgetPassword",
            "submitModifyPassword", "submitBind", "updateUserLogs", "realName", "md5Code", "pOrder",
            "pOrderCallBack", "delUser", "pH5PayMent", "pH5PayMentInGame", "pH5CallbackStatus",
            "updateGameInfo", "authlogin"};

    private static final int GUEST = 1, ACCOUNT = 2, GOOGLE = 3, FACEBOOK = 4;

    private static final class User {
        String uid, account, password, name, uniqueId, registTime, device = "";
        int type;
        long online; // the "online" expiry answered to the last login, beside its device
    }

    /** A refusal: answered as {"code": code, "msg": msg}. */
    private static final class Refused extends RuntimeException {
        final int code;
        Refused(int code, String msg) { super(msg); this.code = code; }
    }

    private final int requestedPort;
    private final String appId, appKey;
    private String idBtn = "1", facebookBtn = "1", googleBtn = "1", isShowPayBtn = "1", isOpenBlockchain = "0";
    private volatile HttpServer http; // start/stop lock on `life`, not `this`: stop() waits for handlers, which lock `this`
    private final Object life = new Object();

    private final Map<String, User> users = new LinkedHashMap<>();      // user_id -> user
    private final Map<String, String> accounts = new HashMap<>();       // lower-case email -> user_id
    private final Map<String, String> guests = new HashMap<>();         // device code -> user_id
    private final Map<String, String> googleUsers = new HashMap<>();    // Google id -> user_id
    private final Map<String, String> facebookUsers = new HashMap<>();  // Facebook id -> user_id
    private final Map<String, String> tokens = new HashMap<>();         // access_token -> user_id
    private final Map<String, String> codes = new HashMap<>();          // lower-case email -> code
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(); // order_number -> order
    private final List<JSONObject> userLogs = new ArrayList<>(), gameInfos = new ArrayList<>();
    private final List<JSONObject> logouts = new ArrayList<>(), realNames = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUid = 100000, lastOrder = 0;

    /** port 0 picks a free port (see port()); appId/appKey are the ones the SDK's manifest names. */
    public oneSDKStubServer(int port, String appId, String appKey) {
        this.requestedPort = port;
        this.appId = appId;
        this.appKey = appKey;
    }

    // ---- settings (read at every config request), "1" shows / "0" hides ----

    public synchronized oneSDKStubServer setButtons(String idBtn, String facebookBtn, String googleBtn) {
        this.idBtn = idBtn;
        this.facebookBtn = facebookBtn;
        this.googleBtn = googleBtn;
        return this;
    }

    public synchronized oneSDKStubServer setShowPayBtn(String isShowPayBtn) {
        this.isShowPayBtn = isShowPayBtn;
        return this;
    }

    public synchronized oneSDKStubServer setOpenBlockchain(String isOpenBlockchain) {
        this.isOpenBlockchain = isOpenBlockchain;
        return this;
    }

    // ---- life cycle ----

    public oneSDKStubServer start() throws IOException {
        synchronized (life) {
            if (http != null) return this;
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
            server.createContext("/", this::handle);
            server.start();
            http = server;
            return this;
        }
    }

    public void stop() {
        synchronized (life) {
            if (http != null) http.stop(0);
            http = null;
        }
    }

    public int port() {
        HttpServer server = http;
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The address to give the SDK as its initialURL. */
    public String configUrl() {
        return baseUrl() + CONFIG_PATH + "?c=IGoGame&m=ISdkConf";
    }

    // ---- read-back for tests ----

    /** The last verification code mailed to this address, or null. */
    public synchronized String lastCode(String email) {
        return codes.get(key(email));
    }

    public synchronized boolean isPaid(String orderNumber) {
        JSONObject order = orders.get(orderNumber);
        return order != null && order.optBoolean("paid");
    }

    /** Orders in the order placed: order_number, user_id, order_sign, product_id, rmb, doller, number, paid, paid_by, ... */
    public synchronized List<JSONObject> orders() {
        return copies(orders.values());
    }

    /** The pay action of the in-game pay page for this order (the player's tap): GET it to pay. */
    public String payUrl(String orderNumber) {
        return baseUrl() + "/pay?order_number=" + orderNumber;
    }

    /** The pay action of the floating pay page of this user: GET it to buy and pay a new order. */
    public String floatingPayUrl(String userId) {
        return baseUrl() + "/pay?sdkuid=" + userId;
    }

    /** The decoded "Logs" of updateUserLogs requests. */
    public synchronized List<JSONObject> userLogs() {
        return copies(userLogs);
    }

    /** The decoded "Logs" of updateGameInfo requests. */
    public synchronized List<JSONObject> gameInfos() {
        return copies(gameInfos);
    }

    /** Logout records: user_id, account, nickName, logintime. */
    public synchronized List<JSONObject> logouts() {
        return copies(logouts);
    }

    /** Real-name records: user_id, account, name, id_number. */
    public synchronized List<JSONObject> realNames() {
        return copies(realNames);
    }

    /** A user (user_id, account, name, type, unique_id, regist_time), or null if there is none (deleted). */
    public synchronized JSONObject user(String userId) {
        User u = users.get(userId);
        try {
            return u == null ? null : new JSONObject().put("user_id", u.uid).put("account", u.account).put("name", u.name)
                    .put("type", u.type).put("unique_id", u.uniqueId).put("regist_time", u.registTime);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates an email account as registering would; returns its user_id. */
    public synchronized String addAccount(String email, String password) {
        if (accounts.containsKey(key(email))) throw new IllegalStateException("account exists: " + email);
        User u = newUser(ACCOUNT, email.trim(), email.trim());
        u.password = password;
        accounts.put(key(email), u.uid);
        return u.uid;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                String html;
                synchronized (this) {
                    html = page(name, query(ex.getRequestURI().getRawQuery()));
                }
                if (html == null) send(ex, 404, "text/html", "<html><body><p>Not found</p></body></html>");
                else send(ex, 200, "text/html", html);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            synchronized (this) {
                answer = answer(path, name, body);
            }
            send(ex, 200, "application/json", answer);
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, String name, String body) {
        try {
            JSONObject req;
            try {
                req = new JSONObject(body);
            } catch (JSONException e) {
                throw new Refused(400, "the body is not a JSON object");
            }
            checkSign(path, req);
            return (path.equals(CONFIG_PATH) ? config(req) : function(name, req)).toString();
        } catch (Refused r) {
            return "{\"code\":" + r.code + ",\"msg\":" + JSONObject.quote(r.getMessage()) + "}";
        } catch (JSONException e) {
            return "{\"code\":400,\"msg\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}";
        }
    }

    private void checkSign(String path, JSONObject req) {
        String sign = req.optString("SIGN");
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("SIGN")) sorted.put(k, req.optString(k));
        }
        StringJoiner joined = new StringJoiner("&");
        sorted.forEach((k, v) -> joined.add(k + "=" + v));
        if (!sign.isEmpty() && sign.equals(sha256(appId + joined + appKey))) return;
        String msg = sign.isEmpty() ? "SIGN missing" : "SIGN check failed";
        System.out.println("[oneSDKStubServer] " + path + " refused: " + msg);
        throw new Refused(401, msg);
    }

    private JSONObject function(String name, JSONObject req) throws JSONException {
        switch (name) {
            case "login": return login(req);
            case "register": return register(req);
            case "guest": return guest(req);
            case "googleLogin": return thirdParty(req, GOOGLE, googleUsers);
            case "facebookLogin": return thirdParty(req, FACEBOOK, facebookUsers);
            case "authlogin": return authLogin(req);
            case "forgetPassword": case "modifyPassword": case "bind": return mailCode(name, req);
            case "submitForgetPassword": case "submitModifyPassword": return newPassword(req);
            case "submitBind": return submitBind(req);
            case "logout": return logout(req);
            case "delUser": return delUser(req);
            case "realName": return realName(req);
            case "updateUserLogs": return keepLogs(req, userLogs);
            case "updateGameInfo": return keepLogs(req, gameInfos);
            case "md5Code": return ok("device code").put("phone_md5_code", hex(16));
            case "pOrder": return placeOrder(req);
            case "pOrderCallBack": return googlePaid(req);
            case "pH5CallbackStatus": return payStatus(req);
            default: throw new Refused(404, "unknown function: " + name);
        }
    }

    // ---- config ----

    private JSONObject config(JSONObject req) throws JSONException {
        String device = req.optString("phone_md5_code");
        if (device.isEmpty() || device.equals("1")) device = hex(16);
        JSONObject answer = ok("config").put("phone_md5_code", device)
                .put("btn", new JSONObject().put("id_btn", idBtn).put("facebook_btn", facebookBtn)
                        .put("google_btn", googleBtn))
                .put("isShowPayBtn", isShowPayBtn).put("isOpenBlockchain", isOpenBlockchain);
        for (String f : FUNCTIONS) answer.put(f + "FuncName", baseUrl() + "/" + f);
        // the SDK appends "txtGameAccount=...&txtServerID=...&product_id=...&txtOrderID=..." directly
        answer.put("pH5PayMentInGameFuncName", baseUrl() + "/pH5PayMentInGame?");
        return answer;
    }

    // ---- logins ----

    private JSONObject login(JSONObject req) throws JSONException {
        User u = users.get(accounts.get(key(need(req, "account"))));
        if (u == null) throw new Refused(404, "account not found");
        // no password: the device of the account's last login, before that login's expiry
        String device = req.optString("phone_md5_code");
        boolean kept = req.optString("password").isEmpty() && !device.isEmpty() && !device.equals("1")
                && device.equals(u.device) && System.currentTimeMillis() / 1000 < u.online;
        if (!kept && !req.optString("password").equals(u.password)) throw new Refused(403, "wrong password");
        return loginAnswer(u, req, "login success");
    }

    private JSONObject register(JSONObject req) throws JSONException {
        String account = need(req, "account").trim();
        String password = need(req, "password");
        if (!account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refused(400, "the account must be an email");
        if (accounts.containsKey(key(account))) throw new Refused(409, "account already exists");
        User u = newUser(ACCOUNT, account, account);
        u.password = password;
        accounts.put(key(account), u.uid);
        return loginAnswer(u, req, "register success");
    }

    private JSONObject guest(JSONObject req) throws JSONException {
        String device = req.optString("phone_md5_code");
        boolean known = !device.isEmpty() && !device.equals("1");
        User u = known ? users.get(guests.get(device)) : null;
        if (u == null) {
            u = newUser(GUEST, null, device);
            u.account = "guest_" + u.uid;
            if (known) guests.put(device, u.uid);
        }
        return loginAnswer(u, req, "guest login success");
    }

    private JSONObject thirdParty(JSONObject req, int type, Map<String, String> byId) throws JSONException {
        String id = need(req, "id");
        User u = users.get(byId.get(id));
        if (u == null) {
            u = newUser(type, (type == GOOGLE ? "google_" : "facebook_") + id, id);
            byId.put(id, u.uid);
        }
        String name = decode(req.optString("name"));
        if (!name.isEmpty()) u.name = name;
        return loginAnswer(u, req, (type == GOOGLE ? "Google" : "Facebook") + " login success");
    }

    private JSONObject authLogin(JSONObject req) throws JSONException {
        User u = users.get(tokens.get(need(req, "access_token")));
        String account = req.optString("account");
        if (u == null || (!account.isEmpty() && !key(account).equals(key(u.account)))) {
            throw new Refused(403, "access_token invalid, please log in again");
        }
        return loginAnswer(u, req, "login success");
    }

    private JSONObject loginAnswer(User u, JSONObject req, String msg) throws JSONException {
        String device = req.optString("phone_md5_code");
        if (!device.isEmpty()) u.device = device;
        String token = hex(16);
        tokens.put(token, u.uid);
        long now = System.currentTimeMillis() / 1000;
        u.online = now + 30L * 24 * 3600;
        return ok(msg).put("user_id", u.uid).put("unique_id", u.uniqueId).put("account", u.account)
                .put("name", u.name).put("online", String.valueOf(u.online))
                .put("access_token", token).put("regist_time", u.registTime).put("type", u.type)
                .put("logintime", String.valueOf(now));
    }

    // ---- codes, passwords, bind ----

    private JSONObject mailCode(String function, JSONObject req) throws JSONException {
        String account = need(req, "account").trim();
        boolean exists = accounts.containsKey(key(account));
        if (function.equals("bind") && exists) throw new Refused(409, "account already exists");
        if (!function.equals("bind") && !exists) throw new Refused(404, "account not found");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(key(account), code);
        System.out.println("[oneSDKStubServer] mail to " + account + ": your verification code is " + code);
        return ok("the verification code was sent to " + account);
    }

    private void useCode(JSONObject req, String account) {
        if (!need(req, "code").equals(codes.get(key(account)))) throw new Refused(403, "wrong verification code");
        codes.remove(key(account));
    }

    private JSONObject newPassword(JSONObject req) throws JSONException {
        String account = need(req, "account");
        User u = users.get(accounts.get(key(account)));
        if (u == null) throw new Refused(404, "account not found");
        String password = need(req, "password");
        useCode(req, account);
        u.password = password;
        return ok("password changed").put("account", u.account);
    }

    private JSONObject submitBind(JSONObject req) throws JSONException {
        String account = need(req, "account").trim();
        String password = need(req, "password");
        User u = users.get(guests.get(req.optString("phone_md5_code")));
        if (u == null || u.type != GUEST) throw new Refused(404, "no guest account on this device");
        if (accounts.containsKey(key(account))) throw new Refused(409, "account already exists");
        useCode(req, account);
        guests.values().removeIf(u.uid::equals);
        u.type = ACCOUNT;
        u.account = account;
        u.uniqueId = account;
        u.password = password;
        accounts.put(key(account), u.uid);
        return ok("bind success").put("account", u.account).put("user_id", u.uid).put("type", u.type);
    }

    // ---- user records ----

    private JSONObject logout(JSONObject req) throws JSONException {
        User u = users.get(need(req, "user_id"));
        if (u == null) throw new Refused(404, "user not found");
        logouts.add(new JSONObject().put("user_id", u.uid).put("account", u.account)
                .put("nickName", decode(req.optString("nickName"))).put("logintime", req.optString("logintime")));
        return ok("logout success");
    }

    private JSONObject delUser(JSONObject req) throws JSONException {
        String uid = need(req, "user_id");
        if (users.remove(uid) == null) throw new Refused(404, "user not found");
        for (Map<String, String> m : List.of(accounts, guests, googleUsers, facebookUsers, tokens)) {
            m.values().removeIf(uid::equals);
        }
        return ok("account deleted");
    }

    private JSONObject realName(JSONObject req) throws JSONException {
        String account = need(req, "account");
        User u = null;
        for (User each : users.values()) if (key(each.account).equals(key(account))) u = each;
        if (u == null) throw new Refused(404, "user not found");
        realNames.add(new JSONObject().put("user_id", u.uid).put("account", u.account)
                .put("name", decode(need(req, "actuallName"))).put("id_number", need(req, "IDcard")));
        return ok("real name saved");
    }

    private JSONObject keepLogs(JSONObject req, List<JSONObject> into) throws JSONException {
        JSONObject logs = new JSONObject(decode(need(req, "Logs")));
        logs.put("phone_md5_code", req.optString("phone_md5_code"));
        into.add(logs);
        return ok("saved");
    }

    // ---- orders and payment ----

    private JSONObject placeOrder(JSONObject req) throws JSONException {
        User u = users.get(need(req, "user_id"));
        if (u == null) throw new Refused(404, "user not found");
        JSONObject order = newOrder(u)
                .put("order_sign", req.optString("order_sign")).put("product_id", decode(need(req, "product_id")))
                .put("rmb", req.optString("rmb")).put("doller", req.optString("doller"))
                .put("number", req.optString("number")).put("order_type", req.optString("order_type"))
                .put("type", req.optString("type")).put("game_log", new JSONObject(decode(need(req, "game_log"))));
        return ok("order placed").put("order_number", order.getString("order_number"));
    }

    private JSONObject newOrder(User u) throws JSONException {
        String number = String.format("%d%04d", System.currentTimeMillis(), ++lastOrder);
        JSONObject order = new JSONObject().put("order_number", number).put("user_id", u.uid)
                .put("paid", false).put("paid_by", "");
        orders.put(number, order);
        return order;
    }

    private JSONObject googlePaid(JSONObject req) throws JSONException {
        String uid = need(req, "user_id");
        JSONObject order = orders.get(need(req, "sdk_order_id"));
        if (order == null) throw new Refused(404, "order not found");
        if (!order.getString("user_id").equals(uid)) throw new Refused(403, "the order belongs to another user");
        JSONObject payLog = new JSONObject(decode(need(req, "pay_log")));
        String token = payLog.optString("googleToken");
        if (token.isEmpty()) throw new Refused(400, "googleToken missing");
        for (JSONObject other : orders.values()) {
            if (other != order && token.equals(other.optString("google_token"))) {
                throw new Refused(409, "this purchase already paid another order");
            }
        }
        if (order.optBoolean("paid") && !token.equals(order.optString("google_token"))) {
            throw new Refused(409, "order already paid");
        }
        order.put("paid", true).put("paid_by", "google").put("google_token", token)
                .put("google_order_id", payLog.optString("googleOrderId"));
        return ok("pay success").put("order_number", order.getString("order_number"))
                .put("order_sign", order.optString("order_sign")).put("product_id", order.optString("product_id"))
                .put("rmb", order.optString("rmb")).put("doller", order.optString("doller")).put("user_id", uid);
    }

    private JSONObject payStatus(JSONObject req) throws JSONException {
        String orderNumber = req.optString("order_id");
        if (!orderNumber.isEmpty()) {
            JSONObject order = orders.get(orderNumber);
            if (order == null) throw new Refused(404, "order not found");
            if (!order.optBoolean("paid")) throw new Refused(402, "not paid yet");
            return ok("paid").put("order_number", orderNumber);
        }
        // the floating pay page names no order: report, once, an order paid there by a user of this device
        String device = req.optString("phone_md5_code");
        for (JSONObject order : orders.values()) {
            if (order.has("floating_device") && order.getString("floating_device").equals(device)
                    && !order.optBoolean("reported")) {
                order.put("reported", true);
                return ok("paid").put("order_number", order.getString("order_number"));
            }
        }
        throw new Refused(402, "not paid yet");
    }

    /** The GET pages; null means not found. */
    private String page(String name, Map<String, String> q) throws JSONException {
        switch (name) {
            case "pH5PayMentInGame": {
                JSONObject order = orders.get(q.getOrDefault("txtOrderID", ""));
                if (order == null) return null;
                String action = order.optBoolean("paid") ? "<p id=\"status\">Paid</p>"
                        : "<a id=\"pay\" href=\"/pay?order_number=" + order.getString("order_number") + "\">Pay</a>";
                return html("Order " + order.getString("order_number"), "<p>Player " + esc(q.get("txtGameAccount"))
                        + " on server " + esc(q.get("txtServerID")) + "</p><p>Product " + esc(order.optString("product_id"))
                        + ", " + esc(order.optString("rmb")) + "</p>" + action);
            }
            case "pH5PayMent": {
                User u = users.get(q.getOrDefault("sdkuid", ""));
                if (u == null) return null;
                return html("Shop of " + esc(u.account), "<a id=\"pay\" href=\"/pay?sdkuid=" + u.uid + "\">Pay</a>");
            }
            case "pay": {
                JSONObject order;
                if (q.containsKey("order_number")) {
                    order = orders.get(q.get("order_number"));
                    if (order == null) return null;
                } else {
                    User u = users.get(q.getOrDefault("sdkuid", ""));
                    if (u == null) return null;
                    order = newOrder(u).put("product_id", "shop").put("floating_device", u.device);
                }
                if (!order.optBoolean("paid")) order.put("paid", true).put("paid_by", "h5");
                return html("Paid", "<p id=\"status\">Order " + order.getString("order_number") + " paid</p>");
            }
            default:
                return null;
        }
    }

    // ---- helpers ----

    private User newUser(int type, String account, String uniqueId) {
        User u = new User();
        u.uid = String.valueOf(++lastUid);
        u.type = type;
        u.account = account;
        u.uniqueId = uniqueId;
        u.name = type == GUEST ? "Guest" + u.uid : account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
        u.registTime = String.valueOf(System.currentTimeMillis() / 1000);
        users.put(u.uid, u);
        return u;
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("code", 200).put("msg", msg);
    }

    private static String need(JSONObject req, String field) {
        String value = req.optString(field);
        if (value.isEmpty()) throw new Refused(400, field + " missing");
        return value;
    }

    private static String key(String account) {
        return account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
    }

    /** Base64 (with or without line breaks) to text; a value that is not Base64 stays as it is. */
    private static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return base64;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String sha256(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<JSONObject> copies(Iterable<JSONObject> from) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject o : from) out.add(new JSONObject(o.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
