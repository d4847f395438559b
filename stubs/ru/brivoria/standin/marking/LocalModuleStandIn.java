/*
 * Stand-in for the local module of Честный ЗНАК (ЛМ ЧЗ) that the cash desk asks when the GIS MT
 * does not answer: plain HTTP at the address and port of the marking settings, Basic auth with the
 * module's login and password (401 otherwise). GET /api/v1/status tells its name, version, INN,
 * service URL, last synchronisation and state ("not_configured" until it is initialised, then
 * "ready"); POST /api/v1/init {"token"} initialises it (again: its data base starts anew);
 * POST /api/v1/cis/outCheck {"cis_list"} checks codes against the blocked codes it holds and gives
 * each check a reqId and reqTimestamp. Started on a loopback port: new LocalModuleStandIn(login,
 * password, inn), port().
 */
package ru.brivoria.standin.marking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LocalModuleStandIn implements AutoCloseable {
    private final String authorization, inn;
    private final HttpServer server;
    private String status = "not_configured";
    private String token;
    private long lastSync;
    private int inits;
    private final Set<String> blocked = new HashSet<>();
    private final List<String> checked = new ArrayList<>();

    public LocalModuleStandIn(String login, String password, String inn) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.inn = inn;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sale of this code (01+GTIN+21+serial) is blocked by the module's data. */
    public synchronized void block(String cis) {
        blocked.add(cis);
    }

    public synchronized String status() {
        return status;
    }

    public synchronized String token() {
        return token;
    }

    public synchronized int inits() {
        return inits;
    }

    /** The codes it was asked about, in order. */
    public synchronized List<String> checked() {
        return new ArrayList<>(checked);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = TrueApiStandIn.read(exchange.getRequestBody());
        int code = 200;
        String answer;
        synchronized (this) {
            try {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                    answer = "Unauthorized";
                } else if (path.equals("/api/v1/status") && method.equals("GET")) {
                    answer = new JSONObject().put("name", "Локальный модуль ЧЗ").put("version", "1.5.0")
                            .put("inn", inn).put("serviceUrl", "https://" + TrueApiStandIn.CDN)
                            .put("lastSync", lastSync).put("status", status).toString();
                } else if (path.equals("/api/v1/init") && method.equals("POST")) {
                    String t = new JSONObject(body).optString("token");
                    if (t.isEmpty()) {
                        code = 400;
                        answer = "{\"error\":\"token is required\"}";
                    } else {
                        token = t;
                        inits++;
                        blocked.clear();
                        checked.clear();
                        lastSync = System.currentTimeMillis();
                        status = "ready";
                        answer = "{}";
                    }
                } else if (path.equals("/api/v1/cis/outCheck") && method.equals("POST")) {
                    JSONArray list = new JSONObject(body).getJSONArray("cis_list");
                    JSONObject result;
                    if (!status.equals("ready")) {
                        result = new JSONObject().put("code", 5).put("description", "Модуль не инициализирован");
                    } else {
                        JSONArray codes = new JSONArray();
                        for (int i = 0; i < list.length(); i++) {
                            String cis = list.getString(i);
                            checked.add(cis);
                            codes.put(new JSONObject().put("cis", cis).put("isBlocked", blocked.contains(cis)));
                        }
                        result = new JSONObject().put("code", 0).put("description", "ok").put("codes", codes)
                                .put("reqId", UUID.randomUUID().toString()).put("reqTimestamp", System.currentTimeMillis());
                    }
                    answer = new JSONObject().put("results", new JSONArray().put(result)).toString();
                } else {
                    code = 404;
                    answer = "Not found";
                }
            } catch (JSONException e) {
                code = 400;
                answer = e.getMessage();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
