/*
 * Stand-in for the storage-auth server behind glnk.utils.Presenter's three URLs (registration,
 * password change, device list), which can't be had. Accounts are kept in memory.
 *
 * Run: java stubs/AuthServer.java PORT TRUSTSTORE
 * It writes a fresh self-signed key for Presenter's hosts to TRUSTSTORE (PKCS12, password
 * "authserver") and tunnels each CONNECT on PORT to its HTTPS server. Start the client's JVM with
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=TRUSTSTORE
 * -Djavax.net.ssl.trustStorePassword=authserver, so that Presenter's requests come here. Replies
 * are Presenter's ST_AUTH_* codes; the device list answers
 * {"re":"1","list":[{"gid":..,"status":..,"vas":..}]} or {"re":"<code>"}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServer {
    static final class Account {
        String passwd;
        final List<String> gids = new ArrayList<>();
    }

    static final Map<String, Account> accounts = new HashMap<>();

    static final char[] PASSWORD = "authserver".toCharArray();

    public static void main(String[] args) throws Exception {
        Files.deleteIfExists(Path.of(args[1]));
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "auth",
                "-keyalg", "RSA", "-dname", "CN=service.example", "-validity", "2",
                "-ext", "SAN=dns:v3.service.example,dns:region-a.service.example,dns:region-b.service.example",
                "-storetype", "PKCS12", "-keystore", args[1], "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", AuthServer::handle);
        server.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("AuthServer listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
    }

    /** Answers the client's CONNECT, then carries its bytes to the HTTPS server and back. */
    static void tunnel(Socket client, int port) {
        try (client; Socket upstream = new Socket("127.0.0.1", port)) {
            BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            for (String line; (line = head.readLine()) != null && !line.isEmpty(); ) {
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException e) {
                }
            });
            back.start();
            client.getInputStream().transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
            back.join();
        } catch (Exception e) {
        }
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
