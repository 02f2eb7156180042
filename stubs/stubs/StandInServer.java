package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * STAND-IN, not the operator's server: a small account and billing server on this machine that
 * answers the library's GET <root>/Internet and <root>/Live requests, dispatching on "f", from the
 * request and a little memory. Billing answers unpaid until a test calls markPaid.
 * Start: java stubs/stubs/StandInServer.java PORT
 */
public class StandInServer {

    /** The number that the second-confirmation SMS of an order comes from and is answered to. */
    public static final String SMS_DOWN_CODE = "10659000";

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> subscriptions = new LinkedHashMap<>();
    private int orders;
    private Map<String, String> lastRequest = new HashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server on " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the product is paid for, and so subscribed. */
    public synchronized void markPaid(String productId) {
        subscriptions.put(productId, "sub" + (subscriptions.size() + 1));
    }

    /** The parameters of the last request, as they arrived. */
    public synchronized Map<String, String> lastRequest() {
        return lastRequest;
    }

    /** The last code "sent by SMS" to phone. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        String body = path.endsWith("/Internet") || path.endsWith("/Live") ? answer(q) : reply(404, "no such path " + path);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(Map<String, String> q) {
        lastRequest = q;
        String f = q.getOrDefault("f", "");
        String missing = missing(q, "appid", "devid");
        if (missing != null) {
            return missing;
        }
        String productId = q.get("productId");
        switch (f) {
            case "mobilelogin_v2":
                return login("mobile:" + q.getOrDefault("imsiid", "NULL"));
            case "userlogin":
                if ((missing = missing(q, "uname", "upass")) != null) return missing;
                if (!q.get("upass").equals(passwords.get(q.get("uname")))) return reply(1002, "wrong name or password");
                // An email account, registered without a code, waits for its activation mail.
                if (q.get("uname").contains("@")) return reply(1009, "account not activated");
                return login(q.get("uname"));
            case "userloginout":
                if ((missing = missing(q, "token")) != null) return missing;
                return tokens.remove(q.get("token")) != null ? reply(0, "logged out") : reply(1003, "unknown token");
            case "sendMsg": {
                if ((missing = missing(q, "phone")) != null) return missing;
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(q.get("phone"), code);
                System.out.println("SMS to " + q.get("phone") + ": your code is " + code);
                return reply(0, "code sent to " + q.get("phone"));
            }
            case "userRegister": {
                if ((missing = missing(q, "accountNo", "password", "checkNo")) != null) return missing;
                String account = q.get("accountNo");
                if (!account.contains("@") && !q.get("checkNo").equals(codes.get(account))) return reply(1004, "wrong code");
                if (passwords.containsKey(account)) return reply(1005, "account exists");
                passwords.put(account, q.get("password"));
                return reply(0, "registered " + account);
            }
            case "modifyUserPwd": {
                if ((missing = missing(q, "token", "password", "newPassword")) != null) return missing;
                String account = tokens.get(q.get("token"));
                if (account == null || !q.get("password").equals(passwords.get(account))) return reply(1002, "wrong token or password");
                passwords.put(account, q.get("newPassword"));
                return reply(0, "password changed");
            }
            case "resetUserPwd": {
                if ((missing = missing(q, "accountNo", "checkNo", "newPassword")) != null) return missing;
                String account = q.get("accountNo");
                if (!q.get("checkNo").equals(codes.get(account))) return reply(1004, "wrong code");
                if (!passwords.containsKey(account)) return reply(1006, "no such account");
                passwords.put(account, q.get("newPassword"));
                return reply(0, "password reset");
            }
            case "authorize":
                if ((missing = missing(q, "productId")) != null) return missing;
                if (subscriptions.containsKey(productId)) return reply(0, "authorized " + productId);
                return "{\"code\":709998,\"msg\":\"not paid\",\"Products\":[{\"productId\":\"" + productId
                        + "\",\"productName\":\"Product " + productId + "\",\"productDesc\":\"Monthly pass for "
                        + productId + "\",\"fee\":" + (100 * productId.length()) + "}]}";
            case "Subscribe":
                if ((missing = missing(q, "productId")) != null) return missing;
                return subscriptions.containsKey(productId) ? reply(0, "subscribed") : reply(709997, "not paid");
            case "createAlipayOrder": {
                if ((missing = missing(q, "productId", "fee")) != null) return missing;
                if (Integer.parseInt(q.get("fee")) > 1000) return reply(1008, "fee over the order limit");
                String tradeNo = "T" + (++orders) + productId;
                String sign = Integer.toHexString((tradeNo + q.get("fee")).hashCode()) + "+/=";
                return "{\"code\":0,\"msg\":\"ok\",\"out_trade_no\":\"" + tradeNo + "\",\"sign\":\"" + sign + "\"}";
            }
            case "getPlayInfo":
                if ((missing = missing(q, "productId", "contentId")) != null) return missing;
                if (!subscriptions.containsKey(productId)) return reply(709997, "not paid");
                return "{\"code\":0,\"msg\":\"ok\",\"info\":{\"title\":\"Content " + q.get("contentId")
                        + "\",\"videos\":[{\"url\":\"" + "/play/" + q.get("contentId") + "\"}]}}";
            case "getUserSubscribe": {
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, String> e : subscriptions.entrySet()) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"productId\":\"").append(e.getKey())
                            .append("\",\"subId\":\"").append(e.getValue()).append("\"}");
                }
                return "{\"code\":0,\"msg\":\"ok\",\"subscriptions\":[" + list + "]}";
            }
            case "unSubscribe":
                if ((missing = missing(q, "productId", "subId")) != null) return missing;
                if (!q.get("subId").equals(subscriptions.get(productId))) return reply(1007, "not subscribed");
                subscriptions.remove(productId);
                return reply(0, "unsubscribed " + productId);
            case "pgwTempSub":
                if ((missing = missing(q, "productId")) != null) return missing;
                return reply(0, "sms order of " + productId + " taken");
            case "getSmsConfirmCode":
                if ((missing = missing(q, "smsContent")) != null) return missing;
                return "{\"code\":0,\"msg\":\"ok\",\"replyContent\":\"Y" + q.get("smsContent").replaceAll("\\D", "")
                        + "\",\"smsDownCode\":\"" + SMS_DOWN_CODE + "\"}";
            case "getUrl":
                if ((missing = missing(q, "phone", "backUrl")) != null) return missing;
                return "{\"code\":0,\"msg\":\"ok\",\"url\":\"" + q.get("backUrl") + "?phone=" + q.get("phone")
                        + "&ip=" + q.getOrDefault("ip", "") + "\"}";
            case "clientAppInfoLog":
                if ((missing = missing(q, "appInfo")) != null) return missing;
                return reply(0, "logged " + q.get("appInfo").length() + " chars");
            default:
                return reply(0, "received " + f + " with " + (q.size()) + " fields");
        }
    }

    private String login(String account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return "{\"code\":0,\"msg\":\"ok\",\"token\":\"" + token + "\"}";
    }

    private static String missing(Map<String, String> q, String... names) {
        for (String name : names) {
            if (!q.containsKey(name) || q.get(name).isEmpty() || "null".equals(q.get(name))) {
                return reply(1001, "missing " + name);
            }
        }
        return null;
    }

    private static String reply(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }
}
