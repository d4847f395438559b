/*
 * Stand-in for the vendor's support page that CheckingNewVersion reads at
 * https://www.cashregister-vendor.example/support/mercposlite (HTTPS GET): an HTML page whose table
 * lists each program with its current version as "<name>-<code>" (for example "3.72-32"). The run
 * sets the versions it lists and reads how many times the page was fetched. Started on the shared
 * HTTPS front (HttpsStandIn) at the address the hosts file gives the vendor's host name.
 */
package ru.brivoria.standin.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.brivoria.standin.https.HttpsStandIn;

public class VendorPageStandIn implements HttpHandler, AutoCloseable {
    public static final String HOST = "www.cashregister-vendor.example";
    public static final String PATH = "/support/mercposlite";

    private final Map<String, String> versions = new LinkedHashMap<>();
    private int fetches;
    private final HttpsStandIn https;

    public VendorPageStandIn() throws Exception {
        https = HttpsStandIn.start(HOST, this);
    }

    /** Lists the program's current version on the page (replacing an earlier one). */
    public synchronized void setVersion(String program, String versionName, int versionCode) {
        versions.put(program, versionName + "-" + versionCode);
    }

    public synchronized int fetches() {
        return fetches;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        StringBuilder page = new StringBuilder();
        synchronized (this) {
            if ("GET".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
                fetches++;
                status = 200;
                page.append("<html><head><meta charset=\"utf-8\"><title>Поддержка</title></head><body>\n")
                        .append("<h1>Текущие версии программ</h1>\n<table>\n<tr><th>Программа</th><th>Версия</th></tr>\n");
                for (Map.Entry<String, String> e : versions.entrySet()) {
                    page.append("<tr>\n<td>").append(e.getKey()).append("</td>\n<td>").append(e.getValue()).append("</td>\n</tr>\n");
                }
                page.append("</table>\n</body></html>\n");
            }
        }
        byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    @Override
    public void close() {
        https.close();
    }
}
