/*
 * Stand-in for the storage-auth server behind glnk.utils.Presenter's three URLs (registration,
 * password change, device list), which can't be had. Accounts are kept in memory.
 *
 * Run: java stubs/AuthServer.java PORT
 * and start the client's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so that
 * Presenter's requests come here. Replies are Presenter's ST_AUTH_* codes; the device list
 * answers {"re":"1","list":[{"gid":..,"status":..,"vas":..}]} or {"re":"<code>"}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthServer {
    static final class Account {
        String passwd;
        final List<String> gids = new ArrayList<>();
    }

    static final Map<String, Account> accounts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AuthServer::handle);
        server.start();
        System.out.println("AuthServer listening on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = field.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String reply = null;
        synchronized (accounts) {
            if (path.endsWith("/v3_sto_devreg.php")) {
                reply = register(form);
            } else if (path.endsWith("/v3_sto_upedit.php")) {
                reply = changePassword(form);
            } else if (path.endsWith("/v3_sto_devlist.php")) {
                reply = deviceList(form);
            }
        }
        byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static boolean missing(Map<String, String> form, String... keys) {
        for (String key : keys) {
            if (form.getOrDefault(key, "").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static Account account(Map<String, String> form) {
        return accounts.get(form.get("comid") + "/" + form.get("username"));
    }

    /** ST_AUTH_REG_*: registers a device gid to an account, which the first registration makes. */
    static String register(Map<String, String> form) {
        if (missing(form, "comid")) {
            return "4";
        }
        if (missing(form, "username", "passwd", "gid")) {
            return "3";
        }
        Account account = account(form);
        if (account == null) {
            account = new Account();
            account.passwd = form.get("passwd");
            accounts.put(form.get("comid") + "/" + form.get("username"), account);
        }
        if (!account.passwd.equals(form.get("passwd"))) {
            return "5";
        }
        if (account.gids.contains(form.get("gid"))) {
            return "6";
        }
        account.gids.add(form.get("gid"));
        return "1";
    }

    /** ST_AUTH_PWD_*. */
    static String changePassword(Map<String, String> form) {
        if (missing(form, "comid")) {
            return "4";
        }
        if (missing(form, "username", "passwd", "newpasswd")) {
            return "3";
        }
        Account account = account(form);
        if (account == null) {
            return "5";
        }
        if (!account.passwd.equals(form.get("passwd"))) {
            return "6";
        }
        account.passwd = form.get("newpasswd");
        return "1";
    }

    /** ST_AUTH_SDK_*, as JSON. */
    static String deviceList(Map<String, String> form) {
        Account account = account(form);
        String code = missing(form, "comid") ? "4" : missing(form, "username", "passwd") ? "3"
                : account == null ? "5" : !account.passwd.equals(form.get("passwd")) ? "6"
                : account.gids.isEmpty() ? "7" : "1";
        if (!code.equals("1")) {
            return "{\"re\":\"" + code + "\"}";
        }
        StringBuilder list = new StringBuilder();
        for (String gid : account.gids) {
            list.append(list.length() == 0 ? "" : ",").append("{\"gid\":\"").append(gid).append("\",\"status\":\"1\",\"vas\":\"1\"}");
        }
        return "{\"re\":\"1\",\"list\":[" + list + "]}";
    }
}
