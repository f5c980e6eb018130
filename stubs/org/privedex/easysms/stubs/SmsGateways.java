/*
 * Runs two local SMS gateways on the ports that their clients expect, one over HTTPS on 443 and
 * one over HTTP on 80, each with a single shared Account. Each request is checked in a fixed
 * order: login or token first, then the recipient number, then the message text, then the credits
 * left. Only a request that passes every check takes credits off the Account, so later requests
 * see the lower count. main starts both gateways and stops them when standard input ends, so the
 * caller controls how long they run.
 */
package org.privedex.easysms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/**
 * Stand-in for the SMS gateways CherrySMS (HTTPS, gw.cherry-sms.com:443) and ChompSMS (HTTP,
 * smsgateway.bitesms.com:80), each with one account. They check each request against the account
 * and answer in the gateway's reply format. The JVM option -Djdk.net.hosts.file=stubs/gateway-hosts
 * points the gateways' host names at this machine, and stubs/gateway-trust.p12 trusts the HTTPS
 * certificate (stubs/gateway-key.p12). main() runs both with the accounts that the clients' own
 * main methods use, until standard input ends.
 */
public class SmsGateways {
    /** CherrySMS status codes. */
    static final int OK = 100, BAD_NUMBER = 10, BAD_TEXT = 30, LOGIN_FAILED = 50, NO_CREDITS = 60;

    /** An account: CherrySMS login and password, or ChompSMS token; credits left. */
    public static final class Account {
        final String login;
        final String secret;
        public volatile int credits;

        public Account(String login, String secret, int credits) {
            this.login = login;
            this.secret = secret;
            this.credits = credits;
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer cherry = cherrySms(new Account("00491", "s", 10));
        HttpServer chomp = chompSms(new Account(null, "GN", 10));
        System.out.println("SmsGateways: CherrySMS (login 00491, password s) and ChompSMS (token GN) running; end standard input to stop");
        while (System.in.read() != -1) { }
        cherry.stop(0);
        chomp.stop(0);
    }

    /** CherrySMS: GET /?message=..&to=..&user=..&password=MD5; replies status, cost and credits, one a line. */
    public static HttpServer cherrySms(Account account) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gateway-key.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "ISO-8859-15") : "");
            }
            String message = q.getOrDefault("message", "");
            int cost = (message.length() + 159) / 160;
            int status;
            if (!account.login.equals(q.get("user")) || !md5(account.secret).equals(q.get("password"))) {
                status = LOGIN_FAILED;
            } else if (!q.getOrDefault("to", "").matches("\\d{4,}")) {
                status = BAD_NUMBER;
            } else if (message.isEmpty()) {
                status = BAD_TEXT;
            } else if (account.credits < cost) {
                status = NO_CREDITS;
            } else {
                status = OK;
                account.credits -= cost;
            }
            reply(exchange, status == OK ? status + "\n" + cost + "\n" + account.credits + "\n" : status + "\n");
        });
        server.start();
        return server;
    }

    /** ChompSMS: POST /deliver with the XML message; replies credits-left, or a user-message for a refusal. */
    public static HttpServer chompSms(Account account) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/deliver", exchange -> {
            String error = null;
            try {
                Document sms = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
                String to = sms.getElementsByTagName("to").item(0).getTextContent();
                if (!account.secret.equals(sms.getElementsByTagName("token").item(0).getTextContent())) {
                    error = "Invalid voucher token";
                } else if (!to.matches("\\+?\\d{4,}")) {
                    error = "Invalid recipient " + to;
                } else if (sms.getElementsByTagName("message").item(0).getTextContent().isEmpty()) {
                    error = "Empty message";
                } else if (account.credits < 1) {
                    error = "No credits left";
                } else {
                    account.credits--;
                }
            } catch (Exception e) {
                error = "Malformed request: " + e.getMessage();
            }
            reply(exchange, "<?xml version='1.0' encoding='UTF-8'?>\n<response>\n" + (error == null
                ? "  <credits-left>" + account.credits + "</credits-left>\n"
                : "  <user-message>\n    <type>error</type>\n    <message>" + error + "</message>\n  </user-message>\n") + "</response>\n");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
