/*
 * Stand-in for the Честный ЗНАК True API as the permissive mode of the cash desk uses it: the CDN
 * list at https://cdn.crpt.ru/api/v4/true-api/cdn/info and, on each CDN host it lists
 * (https://cdn01.crpt.ru, https://cdn02.crpt.ru), /api/v4/true-api/cdn/health/check and the check of
 * marking codes /api/v4/true-api/codes/check. Every request must carry the participant's token in
 * X-API-KEY, otherwise 401. The check answers from the marking codes the stand-in holds (found,
 * applied, crypto tail, sold, blocked, realizable, expiry, maximum retail price) and gives each
 * check its reqId and reqTimestamp. A CDN host can be made to fail (an HTTP status) or answer
 * slowly, and the list can be emptied. Each host is served by the shared HTTPS front (HttpsStandIn)
 * at the address the hosts file gives its name.
 */
package ru.brivoria.standin.marking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ru.brivoria.standin.https.HttpsStandIn;

public class TrueApiStandIn implements AutoCloseable {
    public static final String CDN = "cdn.crpt.ru";
    public static final String[] HOSTS = {"cdn01.crpt.ru", "cdn02.crpt.ru"};
    private static final char GS = 29;

    /** A marking code as the register of marked goods knows it. */
    public static class Code {
        public final String cis;
        /** AI 93 of the printed code: a scanned code with another tail fails the check. */
        public String cryptoTail;
        public boolean utilised = true, realizable = true, sold, blocked;
        /** Expiry (ms since 1970) or 0; maximum retail price in kopecks or 0. */
        public long expireDate;
        public int mrp;

        Code(String cis, String cryptoTail) {
            this.cis = cis;
            this.cryptoTail = cryptoTail;
        }
    }

    /** One request a host got. */
    public static class Request {
        public final String host, path, body;

        Request(String host, String path, String body) {
            this.host = host;
            this.path = path;
            this.body = body;
        }
    }

    private final String token;
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, Integer> failing = new HashMap<>();
    private final Map<String, Long> slowCheck = new HashMap<>();
    private final Map<String, Long> slowHealth = new HashMap<>();
    private final Map<String, String> checks = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private boolean listEmpty;
    private final List<HttpsStandIn> servers = new ArrayList<>();

    public TrueApiStandIn(String token) throws Exception {
        this.token = token;
        try {
            servers.add(HttpsStandIn.start(CDN, exchange -> handle(CDN, exchange)));
            for (String host : HOSTS) servers.add(HttpsStandIn.start(host, exchange -> handle(host, exchange)));
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /** Registers a code (01+GTIN+21+serial) whose printed AI 93 is cryptoTail. */
    public synchronized Code add(String cis, String cryptoTail) {
        Code code = new Code(cis, cryptoTail);
        codes.put(cis, code);
        return code;
    }

    /** Every codes/check of this host answers this HTTP status; 0 ends it. */
    public synchronized void fail(String host, int status) {
        if (status == 0) failing.remove(host);
        else failing.put(host, status);
    }

    public synchronized void slowCheck(String host, long ms) {
        slowCheck.put(host, ms);
    }

    public synchronized void slowHealth(String host, long ms) {
        slowHealth.put(host, ms);
    }

    /** cdn/info lists no hosts. */
    public synchronized void emptyList(boolean empty) {
        listEmpty = empty;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The code a check with this reqId was about, or null. */
    public synchronized String checked(String reqId) {
        return checks.get(reqId);
    }

    private void handle(String host, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        long delay = 0;
        int status;
        String answer;
        synchronized (this) {
            requests.add(new Request(host, path, body));
            try {
                if (!token.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                    status = 401;
                    answer = new JSONObject().put("error_message", "Токен не действителен").toString();
                } else if (host.equals(CDN) && path.equals("/api/v4/true-api/cdn/info") && exchange.getRequestMethod().equals("GET")) {
                    JSONArray hosts = new JSONArray();
                    if (!listEmpty) for (String h : HOSTS) hosts.put(new JSONObject().put("host", "https://" + h));
                    status = 200;
                    answer = new JSONObject().put("code", 0).put("description", "ok").put("hosts", hosts).toString();
                } else if (!host.equals(CDN) && path.equals("/api/v4/true-api/cdn/health/check") && exchange.getRequestMethod().equals("GET")) {
                    delay = slowHealth.getOrDefault(host, 0L);
                    status = 200;
                    answer = new JSONObject().put("code", 0).put("description", "ok").put("avgTimeMs", delay).toString();
                } else if (!host.equals(CDN) && path.equals("/api/v4/true-api/codes/check") && exchange.getRequestMethod().equals("POST")) {
                    delay = slowCheck.getOrDefault(host, 0L);
                    if (failing.containsKey(host)) {
                        status = failing.get(host);
                        answer = new JSONObject().put("code", status).put("description", "Сервер " + host + " временно недоступен").toString();
                    } else {
                        status = 200;
                        answer = check(new JSONObject(body)).toString();
                    }
                } else {
                    status = 404;
                    answer = new JSONObject().put("code", 404).put("description", "Не найдено").toString();
                }
            } catch (JSONException e) {
                status = 400;
                answer = "{\"code\":400,\"description\":\"" + e.getMessage().replace('"', '\'') + "\"}";
            }
        }
        if (delay > 0) try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        try {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // the client gave up waiting
        }
        exchange.close();
    }

    private JSONObject check(JSONObject request) throws JSONException {
        JSONArray asked = request.getJSONArray("codes");
        if (request.optString("fiscalDriveNumber").isEmpty()) throw new JSONException("Не указан номер ФН");
        JSONArray answers = new JSONArray();
        String reqId = UUID.randomUUID().toString();
        for (int i = 0; i < asked.length(); i++) {
            String full = asked.getString(i);
            int gs = full.indexOf(GS);
            String cis = gs > 0 ? full.substring(0, gs) : full;
            String tail = ai(full, "93");
            Code code = codes.get(cis);
            JSONObject a = new JSONObject().put("cis", cis).put("valid", true).put("printView", cis).put("found", code != null);
            if (cis.startsWith("01") && cis.length() >= 16) a.put("gtin", cis.substring(2, 16));
            if (code != null) {
                a.put("utilised", code.utilised).put("verified", code.cryptoTail == null || code.cryptoTail.equals(tail))
                        .put("realizable", code.realizable).put("sold", code.sold).put("isBlocked", code.blocked);
                if (code.expireDate > 0)
                    a.put("expireDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(code.expireDate)));
                if (code.mrp > 0) a.put("mrp", code.mrp);
            } else {
                a.put("utilised", false).put("verified", false).put("realizable", false).put("sold", false).put("isBlocked", false);
            }
            answers.put(a);
            checks.put(reqId, cis);
        }
        return new JSONObject().put("code", 0).put("description", "ok").put("codes", answers)
                .put("reqId", reqId).put("reqTimestamp", System.currentTimeMillis());
    }

    /** The value of an AI that follows a GS in the code, up to the next GS; null without it. */
    static String ai(String full, String ai) {
        int start = full.indexOf(GS + ai);
        if (start < 0) return null;
        start += 1 + ai.length();
        int end = full.indexOf(GS, start);
        return end < 0 ? full.substring(start) : full.substring(start, end);
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    @Override
    public void close() {
        for (HttpsStandIn server : servers) server.close();
        servers.clear();
    }
}
