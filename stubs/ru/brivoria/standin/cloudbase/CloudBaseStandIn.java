/*
 * Stand-in for the VT:CloudBase directory service that CloudBase reaches at
 * https://sync-service.example/api/v1.0: JSON-RPC 2.0 over HTTPS POST, the key in
 * "Authorization: Bearer <key>" (a wrong key gets HTTP 401). It holds goods, folders, agents and
 * agent operations; every edit the run makes goes into a change log with the server time, and
 * Changes.Get(fromTime) answers from that log (ids changed since fromTime, split into updated and
 * deleted; whether any folder changed; the new serverTime). Agents.Get, Agents.Operations.Get and
 * Goods.Get return the records asked for by id, Folders.Get returns all folders. Started on the
 * shared HTTPS front (HttpsStandIn) at the address the hosts file gives sync-service.example.
 */
package ru.brivoria.standin.cloudbase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import ru.brivoria.standin.https.HttpsStandIn;

public class CloudBaseStandIn implements HttpHandler, AutoCloseable {
    public static final String HOST = "sync-service.example";
    public static final String PATH = "/api/v1.0";

    /** The four directories; the name is the key of the Changes.Get answer, idField the record's id. */
    public enum Kind {
        goods("goods", "id"), folders("folders", "selfId"), agents("agents", "id"), agentOps("agentsOperations", "id");
        final String changesKey;
        final String idField;
        Kind(String changesKey, String idField) {
            this.changesKey = changesKey;
            this.idField = idField;
        }
    }

    private static class Change {
        final long time;
        final Kind kind;
        final int id;
        Change(long time, Kind kind, int id) {
            this.time = time;
            this.kind = kind;
            this.id = id;
        }
    }

    private String key;
    private final Map<Kind, Map<Integer, JsonObject>> data = new TreeMap<>();
    private final List<Change> log = new ArrayList<>();
    private final List<JsonObject> requests = new ArrayList<>();
    /** Server time in ms; it moves on by at least 1 ms at every edit and every Changes.Get. */
    private long clock = System.currentTimeMillis();
    private final HttpsStandIn https;

    public CloudBaseStandIn(String key) throws Exception {
        this.key = key;
        for (Kind kind : Kind.values()) data.put(kind, new TreeMap<>());
        https = HttpsStandIn.start(HOST, this);
    }

    public synchronized void setKey(String key) {
        this.key = key;
    }

    /** Adds or replaces a record given as JSON (the service's field names) and logs the change. */
    public synchronized void put(Kind kind, String json) {
        JsonObject record = JsonParser.parseString(json).getAsJsonObject();
        int id = record.get(kind.idField).getAsInt();
        data.get(kind).put(id, record);
        log.add(new Change(tick(), kind, id));
    }

    public synchronized void delete(Kind kind, int id) {
        if (data.get(kind).remove(id) != null) log.add(new Change(tick(), kind, id));
    }

    /** The JSON-RPC requests received with the right key, oldest first. */
    public synchronized List<JsonObject> requests() {
        return new ArrayList<>(requests);
    }

    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                status = 404;
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                        status = 401;
                    } else {
                        body = answer(text).toString();
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private JsonObject answer(String text) {
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            // JSON-RPC 2.0 also allows a batch, a JSON array of requests. Here an array fails
            // getAsJsonObject like any other non-object and gets the single error -32700 instead
            // of a batch of answers.
            return error(JsonNull.INSTANCE, -32700, "Parse error");
        }
        // JSON-RPC 2.0 treats a request without id as a notification that gets no reply. Here such
        // a request is still answered, with a null id.
        JsonElement id = request.has("id") ? request.get("id") : JsonNull.INSTANCE;
        if (!request.has("method") || !"2.0".equals(request.has("jsonrpc") ? request.get("jsonrpc").getAsString() : null))
            return error(id, -32600, "Invalid Request");
        requests.add(request);
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        JsonObject result = new JsonObject();
        switch (request.get("method").getAsString()) {
            case "Changes.Get": {
                long from;
                try {
                    from = timeFormat().parse(params.get("fromTime").getAsString()).getTime();
                } catch (ParseException | RuntimeException e) {
                    return error(id, -32602, "Invalid params: fromTime");
                }
                boolean folders = false;
                for (Kind kind : Kind.values()) {
                    Set<Integer> changed = new LinkedHashSet<>();
                    for (Change change : log) if (change.kind == kind && change.time > from) changed.add(change.id);
                    if (kind == Kind.folders) {
                        folders = !changed.isEmpty();
                        continue;
                    }
                    JsonArray updated = new JsonArray();
                    JsonArray deleted = new JsonArray();
                    for (int changedId : changed) (data.get(kind).containsKey(changedId) ? updated : deleted).add(changedId);
                    JsonObject elements = new JsonObject();
                    elements.add("updatedIDs", updated);
                    elements.add("deletedIDs", deleted);
                    result.add(kind.changesKey, elements);
                }
                result.addProperty("folders", folders);
                result.addProperty("serverTime", timeFormat().format(tick()));
                break;
            }
            case "Folders.Get":
                result.add("folders", records(Kind.folders, null));
                break;
            case "Goods.Get":
                if (!params.has("goodsIDs")) return error(id, -32602, "Invalid params: goodsIDs");
                result.add("goods", records(Kind.goods, params.getAsJsonArray("goodsIDs")));
                break;
            case "Agents.Get":
                if (!params.has("agentIDs")) return error(id, -32602, "Invalid params: agentIDs");
                result.add("agents", records(Kind.agents, params.getAsJsonArray("agentIDs")));
                break;
            case "Agents.Operations.Get":
                if (!params.has("agentOpIDs")) return error(id, -32602, "Invalid params: agentOpIDs");
                result.add("agentOps", records(Kind.agentOps, params.getAsJsonArray("agentOpIDs")));
                break;
            default:
                return error(id, -32601, "Method not found");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", id);
        answer.add("result", result);
        return answer;
    }

    /** The records with the given ids that exist (all records when ids is null). */
    private JsonArray records(Kind kind, JsonArray ids) {
        JsonArray out = new JsonArray();
        if (ids == null) {
            for (JsonObject record : data.get(kind).values()) out.add(record);
        } else {
            for (JsonElement id : ids) {
                JsonObject record = data.get(kind).get(id.getAsInt());
                if (record != null) out.add(record);
            }
        }
        return out;
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", id);
        answer.add("error", error);
        return answer;
    }

    @Override
    public void close() {
        https.close();
    }
}
