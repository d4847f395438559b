/*
 * Stand-in for the VT QR-code display that PayMasterSbp and CashlessPayments.displayTest drive
 * through VtQrCodeDisplay: a TCP server on a loopback port; each connection carries one command,
 * a 4-byte big-endian length and then that many bytes of JSON ({"command": DisplayQRCode with "qr"
 * and "text" | DisplayOkImage | DisplayErrorImage with "text" and "auto_clear_ms"}). It keeps every
 * command received and what its screen shows now (the QR with its text, or the ok/error image with
 * its text until auto_clear_ms runs out); an unknown command is dropped.
 * The app is pointed at it by the settings "IP-адрес QR-дисплея" (127.0.0.1) and "Порт QR-дисплея"
 * (the port it reports).
 *
 * Run on its own: java -cp target/classes:<gson.jar> ru.brivoria.standin.qrdisplay.QrDisplayStandIn [port]
 */
package ru.brivoria.standin.qrdisplay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QrDisplayStandIn implements AutoCloseable {
    /** Every command as received. */
    public final List<JsonObject> принято = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private String экран = "";
    private long гаснетВ = Long.MAX_VALUE;

    public QrDisplayStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::принимать, "qr-display");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** What the screen shows now: "QR <qr> <text>", "OK <text>", "ERROR <text>" or "" (blank). */
    public synchronized String экран() {
        if (System.currentTimeMillis() >= гаснетВ) {
            экран = "";
            гаснетВ = Long.MAX_VALUE;
        }
        return экран;
    }

    private void принимать() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] тело = new byte[in.readInt()];
                in.readFully(тело);
                JsonObject команда = JsonParser.parseString(new String(тело, StandardCharsets.UTF_8)).getAsJsonObject();
                принято.add(команда);
                показать(команда);
            } catch (Exception e) {
                // a broken or closed connection: the display waits for the next one
            }
        }
    }

    private synchronized void показать(JsonObject к) {
        String текст = к.has("text") ? к.get("text").getAsString() : "";
        switch (к.has("command") ? к.get("command").getAsString() : "") {
            case "DisplayQRCode":
                экран = "QR " + к.get("qr").getAsString() + " " + текст;
                гаснетВ = Long.MAX_VALUE;
                break;
            case "DisplayOkImage":
            case "DisplayErrorImage":
                экран = (к.get("command").getAsString().equals("DisplayOkImage") ? "OK " : "ERROR ") + текст;
                гаснетВ = к.has("auto_clear_ms") ? System.currentTimeMillis() + к.get("auto_clear_ms").getAsLong() : Long.MAX_VALUE;
                break;
            default:
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        QrDisplayStandIn d = new QrDisplayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 47010);
        System.out.println("QR display on 127.0.0.1:" + d.port());
        int показано = 0;
        while (true) {
            Thread.sleep(200);
            while (показано < d.принято.size()) System.out.println(d.принято.get(показано++));
        }
    }
}
