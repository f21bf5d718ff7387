/*
 * Stand-in for the KOSA portal (vpn-portal.example) and the probe host (check.example): a small
 * HTTPS server on this machine with the self-signed certificate in stubs/portal.p12. The hosts file
 * stubs/hosts points those names at 127.0.0.1 and stubs/trust.p12 is the trust store, both given
 * as system properties, so the app's own code reaches it unchanged. Users, plans and profiles come
 * from stubs/data; sign-in codes are "mailed" into the mailbox map. Payment stays pending: only
 * test code sets an order otherwise.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    static final Path HOME = Path.of(System.getProperty("kosa.stubs", "stubs"));
    static final SecureRandom random = new SecureRandom();
    /** The newest code mailed to each address. */
    public static final Map<String, String> mailbox = new ConcurrentHashMap<>();
    static final Map<String, Long> codeExpiry = new ConcurrentHashMap<>();
    /** Session cookie value to email. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Order id to payment status. */
    public static final Map<String, String> orders = new ConcurrentHashMap<>();
    /** Subscription token to email. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    public static volatile String lastMail = "";

    /** Starts the server once per class copy; a copy left by an earlier sandbox is stopped. */
    public static synchronized void start() throws Exception {
        Object old = System.getProperties().get("kosa.portal");
        if (old instanceof Object[] running && running[1] == Portal.class) return;
        if (old instanceof Object[] running) ((HttpsServer) running[0]).stop(0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(HOME.resolve("portal.p12").toFile())) {
            keys.load(in, "kosakosa".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "kosakosa".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        // The JDK's TLS server sets up its curves once per JVM; Robolectric's Conscrypt provider,
        // first in the list, cannot describe all of them, so it steps aside meanwhile.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                Integer.getInteger("kosa.portal.port", 443)), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "portal");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.getProperties().put("kosa.portal", new Object[]{server, Portal.class});
    }

    static JSONObject user(String email) throws Exception {
        JSONArray users = new JSONArray(Files.readString(HOME.resolve("data/users.json")));
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) return users.getJSONObject(i);
        return null;
    }

    static long until(JSONObject user) {
        return user.optBoolean("lifetime") ? 4102444800000L
                : System.currentTimeMillis() + user.optLong("days") * 86_400_000L;
    }

    static JSONObject summary(JSONObject user) throws Exception {
        JSONObject out = new JSONObject().put("email", user.getString("email"))
                .put("subscription", new JSONObject().put("until", until(user)).put("lifetime", user.optBoolean("lifetime")));
        if (!"user".equals(user.getString("role"))) out.put("cabinetPath", "/manage.html");
        return out;
    }

    static String hex(int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) out.append(String.format("%02x", random.nextInt(256)));
        return out.toString();
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    static void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/connection-check/")) {
            // The probe targets: the exit header proves the request came through a route.
            exchange.getResponseHeaders().set("X-Kosa-Exit", "confirmed");
            byte[] body = path.endsWith("/file") ? new byte[256 * 1024] : "ok".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(path.endsWith("/file") || path.endsWith("/ping") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        if (path.startsWith("/s/")) {
            String[] parts = path.split("/");
            String email = parts.length == 5 ? tokens.get(parts[4]) : null;
            JSONObject user = email == null ? null : user(email);
            if (user == null || until(user) < System.currentTimeMillis()) send(exchange, 404, error("Подписка не найдена"));
            else send(exchange, 200, Files.readString(HOME.resolve("data/profiles.json")));
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie != null && cookie.startsWith("kosa_s=") ? cookie.substring(7).split(";")[0] : "";
        String signed = sessions.get(session);
        if (!path.startsWith("/api/")) {
            // The pages the management Console opens.
            if (signed == null) send(exchange, 401, "<h1>Войдите в аккаунт</h1>");
            else send(exchange, 200, "<h1>KOSA " + path + "</h1><p>" + signed + "</p>");
            return;
        }
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String call = path.substring(5);
        if (call.equals("send-code")) {
            String email = body.optString("email").trim().toLowerCase();
            if (user(email) == null) {
                send(exchange, 404, error("Аккаунт с такой почтой не найден"));
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            mailbox.put(email, code);
            codeExpiry.put(email, System.currentTimeMillis() + 600_000);
            lastMail = email + ": " + code;
            send(exchange, 200, new JSONObject().put("sent", true));
        } else if (call.equals("verify")) {
            String email = body.optString("email").trim().toLowerCase();
            String code = mailbox.get(email);
            if (code == null || !code.equals(body.optString("code")) || codeExpiry.get(email) < System.currentTimeMillis()) {
                send(exchange, 400, error("Неверный или устаревший код"));
                return;
            }
            mailbox.remove(email);
            String id = hex(16);
            sessions.put(id, email);
            exchange.getResponseHeaders().add("Set-Cookie", "kosa_s=" + id + "; Path=/; HttpOnly; Secure");
            send(exchange, 200, summary(user(email)));
        } else if (call.equals("catalog")) {
            send(exchange, 200, new JSONObject().put("paymentEnabled", true)
                    .put("plans", new JSONArray(Files.readString(HOME.resolve("data/plans.json")))));
        } else if (signed == null) {
            send(exchange, 401, error("Войдите"));
        } else if (call.equals("me")) {
            send(exchange, 200, summary(user(signed)));
        } else if (call.equals("logout")) {
            sessions.remove(session);
            send(exchange, 200, new JSONObject());
        } else if (call.equals("vpn/config")) {
            JSONObject user = user(signed);
            if (until(user) < System.currentTimeMillis()) {
                send(exchange, 403, error("Подписка закончилась"));
                return;
            }
            String token = hex(32);
            tokens.put(token, signed);
            send(exchange, 200, new JSONObject().put("native", Files.readString(HOME.resolve("data/profiles.json")))
                    .put("subscriptionUrl", "https://vpn-portal.example/s/" + (tokens.size())
                            + "/" + body.optString("device") + "/" + token));
        } else if (call.equals("order")) {
            JSONArray plans = new JSONArray(Files.readString(HOME.resolve("data/plans.json")));
            boolean known = false;
            for (int i = 0; i < plans.length(); i++) known |= plans.getJSONObject(i).getString("id").equals(body.optString("tariff"));
            if (!known) {
                send(exchange, 400, error("Тариф не найден"));
                return;
            }
            String id = hex(8);
            orders.put(id, "pending");
            send(exchange, 200, new JSONObject().put("orderId", id).put("redirect", "https://pay.platega.io/pay/" + id));
        } else if (call.equals("payment/status")) {
            String status = orders.get(body.optString("id"));
            if (status == null) send(exchange, 404, error("Заказ не найден"));
            else send(exchange, 200, new JSONObject().put("status", status));
        } else if (call.startsWith("admin/")) {
            String role = user(signed).getString("role");
            if ("user".equals(role) || call.equals("admin/lifetime/invite") && !"owner".equals(role)) {
                send(exchange, 403, error("Нет доступа"));
            } else if (call.equals("admin/manage/summary")) {
                send(exchange, 200, new JSONObject().put("ownerView", "owner".equals(role)));
            } else if (call.equals("admin/lifetime/invite") && !body.optString("label").isEmpty()) {
                send(exchange, 200, new JSONObject().put("url", "https://vpn-service.example/lifetime.html#gift=" + hex(8) + "." + hex(16)));
            } else {
                send(exchange, 400, error("Неверный запрос"));
            }
        } else {
            send(exchange, 404, error("Нет такого метода"));
        }
    }
}
