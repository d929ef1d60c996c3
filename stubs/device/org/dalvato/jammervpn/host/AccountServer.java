/*
 * Stand-in for the JammerVPN account server, which can't be had here. It serves the account API
 * that AccountClient uses over HTTPS on 127.0.0.1:51822, with the self-signed certificate in
 * stubs/account (its SPKI pin is the "local" build setting), and the accounts listed in
 * stubs/account/accounts.txt. Run alone, it reads operator lines from its console:
 * "revoke USER" revokes every device of that user.
 */
package org.dalvato.jammervpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.KeyPair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountServer implements AutoCloseable {
    public static final int PORT = 51822;
    /** Wrong passwords in a row that lock an account, and for how long. */
    static final int MAX_FAILED_PASSWORDS = 5;
    static final long LOCK_MS = 15 * 60_000L;
    /** Login requests one client may send in a minute. */
    static final int LOGINS_PER_MINUTE = 20;
    private static final String STORE_PASSWORD = "jammervpn-stub";
    /** Stands for the server's public address, the route the tunnel leaves out (documentation range). */
    private static final String BYPASS_ROUTE = "192.0.2.1/32";

    /** A paired device, as the server keeps it. */
    public static final class Device {
        public final String user;
        public final String id;
        public final String publicKey;
        public final String label;
        final String address;

        Device(String user, String id, String publicKey, String label, String address) {
            this.user = user;
            this.id = id;
            this.publicKey = publicKey;
            this.label = label;
            this.address = address;
        }
    }

    private static final class Account {
        final String password;
        final int maxDevices;
        int failedPasswords;
        long lockedUntilMs;

        Account(String password, int maxDevices) {
            this.password = password;
            this.maxDevices = maxDevices;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Device> devicesByToken = new LinkedHashMap<>();
    private final Map<String, Deque<Long>> loginsByClient = new HashMap<>();
    private final String serverPublicKey = new KeyPair().getPublicKey().toBase64();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private int paired;

    private AccountServer() throws Exception {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                resource("accounts.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && !words[0].startsWith("#")) {
                    accounts.put(words[0], new Account(words[1], Integer.parseInt(words[2])));
                }
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream store = resource("server.p12")) {
            keys.load(store, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/login", exchange -> serve(exchange, "POST"));
        server.createContext("/v1/logout", exchange -> serve(exchange, "POST"));
        server.createContext("/v1/device", exchange -> serve(exchange, "GET"));
    }

    public static AccountServer start() throws Exception {
        AccountServer accountServer = new AccountServer();
        accountServer.server.start();
        return accountServer;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        try (AccountServer accountServer = start()) {
            System.out.println("Account server stand-in on https://127.0.0.1:" + PORT
                    + "; type \"revoke USER\" or \"quit\".");
            BufferedReader console = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = console.readLine()) != null && !"quit".equals(line.trim()); ) {
                System.out.println(accountServer.command(line));
            }
        }
    }

    /** One operator line, as typed on the console. */
    public String command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length == 2 && "revoke".equals(words[0])) {
            return "revoked " + revoke(words[1]) + " device(s) of " + words[1];
        }
        return "unknown command; type \"revoke USER\" or \"quit\"";
    }

    private synchronized int revoke(String user) {
        int before = devicesByToken.size();
        devicesByToken.values().removeIf(device -> device.user.equals(user));
        return before - devicesByToken.size();
    }

    /** The devices paired now, oldest first. */
    public synchronized List<Device> devices() {
        return new ArrayList<>(devicesByToken.values());
    }

    private static InputStream resource(String name) throws IOException {
        InputStream stream = AccountServer.class.getResourceAsStream("/account/" + name);
        if (stream == null) {
            throw new IOException("missing account server resource " + name);
        }
        return stream;
    }

    private void serve(HttpExchange exchange, String method) throws IOException {
        int status;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!method.equals(exchange.getRequestMethod())) {
                status = 405;
                reply = error("method_not_allowed");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization != null && authorization.startsWith("Bearer ")
                        ? authorization.substring("Bearer ".length()) : "";
                synchronized (this) {
                    if (path.equals("/v1/login")) {
                        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
                        long retryAfter = loginRateRetryAfterSeconds(client);
                        Object[] answer = retryAfter > 0
                                ? new Object[]{429, error("rate_limited").put("retry_after", retryAfter)}
                                : login(body);
                        status = (Integer) answer[0];
                        reply = (JSONObject) answer[1];
                    } else if (path.equals("/v1/logout")) {
                        status = devicesByToken.remove(token) != null ? 204 : 401;
                        reply = status == 204 ? null : error("invalid_token");
                    } else {
                        Device device = devicesByToken.get(token);
                        status = device != null ? 200 : 401;
                        reply = device != null
                                ? new JSONObject().put("status", "active").put("config", config(device))
                                : error("invalid_token");
                    }
                }
            }
        } catch (JSONException e) {
            status = 500;
            reply = null;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Counts this login; seconds until the client may send another, or 0 while under the rate. */
    private long loginRateRetryAfterSeconds(String client) {
        long now = System.currentTimeMillis();
        Deque<Long> recent = loginsByClient.computeIfAbsent(client, c -> new ArrayDeque<>());
        while (!recent.isEmpty() && now - recent.peekFirst() >= 60_000L) {
            recent.removeFirst();
        }
        if (recent.size() >= LOGINS_PER_MINUTE) {
            return Math.max(1L, (recent.peekFirst() + 60_000L - now + 999L) / 1000L);
        }
        recent.addLast(now);
        return 0L;
    }

    private Object[] login(String body) throws JSONException {
        String user;
        String password;
        String publicKey;
        String label;
        try {
            JSONObject request = new JSONObject(body);
            user = request.getString("username");
            password = request.getString("password");
            publicKey = request.getString("public_key");
            label = request.optString("device_label", "");
            if (Base64.getDecoder().decode(publicKey).length != 32) {
                throw new JSONException("public_key must be a 32-byte key");
            }
        } catch (JSONException | IllegalArgumentException malformed) {
            return new Object[]{400, error("bad_request")};
        }
        Account account = accounts.get(user);
        long now = System.currentTimeMillis();
        if (account != null && account.lockedUntilMs > now) {
            return new Object[]{423, error("locked")
                    .put("retry_after", (account.lockedUntilMs - now + 999L) / 1000L)};
        }
        if (account == null || !account.password.equals(password)) {
            if (account != null && ++account.failedPasswords >= MAX_FAILED_PASSWORDS) {
                account.failedPasswords = 0;
                account.lockedUntilMs = now + LOCK_MS;
            }
            return new Object[]{401, error("invalid_credentials")};
        }
        account.failedPasswords = 0;
        long inUse = devicesByToken.values().stream().filter(d -> d.user.equals(user)).count();
        if (inUse >= account.maxDevices) {
            return new Object[]{403, error("device_limit").put("max_devices", account.maxDevices)};
        }
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        // Tunnel addresses 10.253.77.2 to .254, one per pairing, in turn.
        Device device = new Device(user, "dev-" + (++paired), publicKey, label,
                "10.253.77." + (2 + (paired - 1) % 253) + "/32");
        devicesByToken.put(token, device);
        return new Object[]{200, new JSONObject()
                .put("device_id", device.id)
                .put("device_token", token)
                .put("config", config(device))};
    }

    private JSONObject config(Device device) throws JSONException {
        return new JSONObject()
                .put("address", device.address)
                .put("dns", "10.253.77.1")
                .put("server_public_key", serverPublicKey)
                .put("endpoint", "127.0.0.1:51820")
                .put("allowed_ips", "0.0.0.0/0, ::/0")
                .put("persistent_keepalive", 25)
                .put("mtu", 1380)
                .put("bypass_routes", new JSONArray().put(BYPASS_ROUTE));
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("error", code);
    }
}
