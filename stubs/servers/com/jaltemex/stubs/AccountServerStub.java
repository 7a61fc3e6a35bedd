// Stand-in for the account server, which can't be had here: HTTP on 127.0.0.1. It bills the pin:
// a sign-in is refused (status 2, unpaid) unless a test's own call to markPaid has paid for it.
package com.jaltemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccountServerStub implements Closeable {
    public final HttpServer server;
    /** The form of the last POST. */
    public volatile Map<String, String> lastForm;
    private final Set<String> paid = new HashSet<>();
    private final int tunnelPort, protocol;
    private final String httpHost;

    /** Paid sign-ins get tunnel settings that point at 127.0.0.1:tunnelPort. */
    public AccountServerStub(int tunnelPort, int protocol, String httpHost) throws IOException {
        this.tunnelPort = tunnelPort;
        this.protocol = protocol;
        this.httpHost = httpHost;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Only a test calls this: the account (its pin, or its user name without one) has paid. */
    public synchronized void markPaid(String account) {
        paid.add(account);
    }

    private synchronized boolean isPaid(Map<String, String> form) {
        String pin = form.getOrDefault("pin", "");
        return paid.contains(pin.isEmpty() ? form.get("user") : pin);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        if ("GET".equals(exchange.getRequestMethod())) {
            reply = "{\"ip\":\"127.0.0.1\",\"port\":" + port() + ",\"path\":\"/login\"}";
        } else {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            lastForm = form;
            if ("1".equals(form.get("logout")))
                reply = "{\"status\":0}";
            else if (!isPaid(form))
                reply = "{\"status\":2}";
            else
                reply = "{\"status\":1,\"expiry_date\":\"" + LocalDate.now().plusDays(30) + "\",\"tunnel_ip\":\"127.0.0.1\""
                        + ",\"tunnel_name\":\"" + form.get("user") + "\",\"protocol\":" + protocol
                        + ",\"tunnel_port\":" + tunnelPort + ",\"http_host\":\"" + httpHost + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
