/*
 * Stand-in for a network fiscal register that speaks JSON over TCP: К1-Ф / АМС-300Ф / Облако-1Ф
 * (driver KKT_VT_2XX), Меркурий UZ (KKT_Mercury_UZ) and Меркурий 119Ф (KKT_Mercury_119).
 * Listens on a loopback port. Each request and each reply is a 4-byte big-endian length followed by
 * a UTF-8 JSON text; every reply carries "result" and "description". It keeps the session keys,
 * the shift, the open receipt and the counters (shift, receipt, fiscal document numbers, sums per
 * receipt type), and refuses a receipt without an open shift with the model's code (603 for VT,
 * 310 for UZ and 119). Model settings (protocol version, quantity scale, passwords) are public
 * fields. Everything received and everything printed is kept in the lists `received`/`printed`.
 *
 * Run on its own: java -cp target/classes:<gson.jar> ru.brivoria.standin.jsonkkt.JsonKktDevice VT|UZ|119 [port [protocolVer]]
 */
package ru.brivoria.standin.jsonkkt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every connection gets its own thread, but all threads call one synchronized handler, so they
 * share a single set of sessions, one shift, one receipt and one set of counters. Documents are
 * only appended to the printed list as text, while a real register prints them on paper.
 */
public class JsonKktDevice {

    // --- settings of the model
    public final String model;
    public String protocolVer;
    public String connectionPassword, login, password;
    public int noShiftCode;     // "no open shift" answer to OpenCheck / CloseShift
    public double qtyScale;     // AddGoods.qty = quantity × qtyScale
    public int taxSystem = 0b11; // registered tax systems, bit i = code i (reported by GetCommonInfo)

    // --- state
    private final Set<String> sessions = new HashSet<>();
    private int sessionCounter = 0;
    public boolean shiftOpen = false;
    public int shiftNum = 0, checkNum = 0, fiscalDocNum = 0;
    public boolean checkOpen = false;
    private int checkType;
    private long checkSum;      // kopecks
    private final List<JsonObject> goods = new ArrayList<>();
    private final long[] shiftSums = new long[6];
    private final int[] shiftQty = new int[6];

    /** Every request as received, and every document the device printed. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private ServerSocket server;
    public int port;

    public JsonKktDevice(String model) {
        this.model = model;
        switch (model) {
            case "VT":
                protocolVer = "2.05"; noShiftCode = 603; qtyScale = 10000;
                connectionPassword = "ast-01"; login = "admin"; password = "12";
                break;
            case "UZ":
                protocolVer = "3.01"; noShiftCode = 310; qtyScale = 1000;
                connectionPassword = "Mercury"; login = "admin"; password = "22";
                break;
            default:
                protocolVer = "3.01"; noShiftCode = 310; qtyScale = 1000;
                connectionPassword = "Mercury"; login = "admin"; password = "22";
        }
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "JsonKktDevice-" + model);
        t.setDaemon(true);
        t.start();
        return this.port = server.getLocalPort();
    }

    public void stop() throws IOException {
        if (server != null) server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (IOException eof) {
                    return;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                JsonObject reply;
                try {
                    JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    received.add(req);
                    reply = handle(req);
                } catch (RuntimeException e) {
                    reply = answer(1, "Неверный формат запроса");
                }
                byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static JsonObject answer(int result, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("description", description);
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static long kop(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    synchronized JsonObject handle(JsonObject req) {
        String command = req.has("command") ? req.get("command").getAsString() : "";
        if (command.equals("OpenSession")) {
            if (!connectionPassword.equals(str(req, "connectionPassword"))) return answer(2, "Неверный пароль связи");
            if (!login.equals(str(req, "login")) || !password.equals(str(req, "password")))
                return answer(3, "Неверный логин или пароль");
            String key = "KEY-" + (++sessionCounter);
            sessions.add(key);
            JsonObject o = answer(0, "Сессия открыта");
            o.addProperty("sessionKey", key);
            return o;
        }
        if (!sessions.contains(str(req, "sessionKey"))) return answer(4, "Неверный ключ сессии");
        JsonObject o;
        switch (command) {
            case "CloseSession":
                sessions.remove(str(req, "sessionKey"));
                return answer(0, "Сессия закрыта");
            case "GetCommonInfo":
                o = answer(0, "OK");
                o.addProperty("model", "Стенд-" + model);
                // The register and fiscal drive numbers, MAC, program version, program date and
                // CRC are fixed values here, while a real register reports its own.
                o.addProperty("kktNum", "0000000001");
                o.addProperty("fnNum", "9999078900000001");
                o.addProperty("protocolVer", protocolVer);
                o.addProperty("ffdFnVer", "4");
                o.addProperty("ffdKktVer", "4");
                o.addProperty("ffdTotalVer", "4");
                o.addProperty("mac", "00:11:22:33:44:55");
                o.addProperty("programVer", "1.0");
                o.addProperty("programDate", "2024-01-01T00:00:00");
                o.addProperty("crc", "ABCD");
                o.addProperty("dateTime", now());
                o.addProperty("maxGoodsSum", "99999999");
                o.addProperty("maxCheckSum", "99999999");
                o.addProperty("maxGoodsQty", "100");
                o.addProperty("taxSystem", taxSystem);
                return o;
            case "GetStatus":
                return status();
            case "OpenShift":
                if (shiftOpen) return answer(5, "Смена уже открыта");
                shiftOpen = true;
                shiftNum++;
                checkNum = 0;
                java.util.Arrays.fill(shiftSums, 0);
                java.util.Arrays.fill(shiftQty, 0);
                o = answer(0, "Смена открыта");
                o.addProperty("shiftNum", shiftNum);
                o.addProperty("fiscalDocNum", ++fiscalDocNum);
                printed.add("Открытие смены " + shiftNum);
                return o;
            case "CloseShift":
                if (!shiftOpen) return answer(noShiftCode, "Смена не открыта");
                if (checkOpen) return answer(6, "Открыт чек");
                shiftOpen = false;
                o = answer(0, "Смена закрыта");
                o.addProperty("shiftNum", shiftNum);
                o.addProperty("fiscalDocNum", ++fiscalDocNum);
                printed.add("Закрытие смены " + shiftNum);
                return o;
            case "PrintReport":
                printed.add("Отчет " + str(req, "reportCode") + " смена " + shiftNum + (shiftOpen ? " открыта" : " закрыта")
                        + " чеков " + checkNum + " приход " + shiftSums[0]);
                return answer(0, "Отчет напечатан");
            case "PrintText":
                printed.add(str(req, "text") + (req.has("barcode") ? "\n[QR " + str(req, "barcode") + "]" : ""));
                return answer(0, "Текст напечатан");
            case "ResetCheck":
                checkOpen = false;
                goods.clear();
                return answer(0, "Чек сброшен");
            case "OpenCheck":
                if (!shiftOpen) return answer(noShiftCode, "Смена не открыта");
                if (checkOpen) return answer(7, "Чек уже открыт");
                checkType = req.get("checkType").getAsInt();
                if (checkType < 0 || checkType > 3) return answer(8, "Неверный тип чека");
                checkOpen = true;
                checkSum = 0;
                goods.clear();
                o = answer(0, "Чек открыт");
                o.addProperty("shiftNum", shiftNum);
                o.addProperty("checkNum", checkNum + 1);
                return o;
            case "AddGoods":
                if (!checkOpen) return answer(9, "Чек не открыт");
                double qty = req.get("qty").getAsDouble() / qtyScale;
                if (qty <= 0) return answer(10, "Неверное количество");
                checkSum += Math.round(qty * req.get("price").getAsLong());
                goods.add(req);
                return answer(0, "Позиция добавлена");
            case "CloseCheck":
                if (!checkOpen) return answer(9, "Чек не открыт");
                if (goods.isEmpty()) return answer(11, "В чеке нет позиций");
                JsonObject pay = req.getAsJsonObject("payment");
                long paid = kop(pay, "cash") + kop(pay, "ecash") + kop(pay, "prepayment") + kop(pay, "credit") + kop(pay, "consideration");
                if (paid < checkSum) return answer(12, "Сумма оплаты меньше суммы чека");
                checkOpen = false;
                checkNum++;
                fiscalDocNum++;
                shiftSums[checkType] += checkSum;
                shiftQty[checkType]++;
                StringBuilder doc = new StringBuilder("Чек " + checkNum + " тип " + checkType + "\n");
                for (JsonObject g : goods) doc.append(str(g, "productName")).append(" ").append(g.get("qty")).append(" x ").append(g.get("price")).append("\n");
                printed.add(doc.append("ИТОГ ").append(checkSum).toString());
                o = answer(0, "Чек закрыт");
                o.addProperty("checkNum", checkNum);
                o.addProperty("shiftNum", shiftNum);
                o.addProperty("fiscalDocNum", fiscalDocNum);
                // The fiscal sign is only 3000000000 plus the document number, so document 5 gives
                // 3000000005, while a real fiscal drive computes the sign cryptographically for
                // each document.
                o.addProperty("fiscalSign", 3000000000L + fiscalDocNum);
                o.addProperty("dateTime", now());
                return o;
            default:
                return answer(1, "Неизвестная команда " + command);
        }
    }

    private JsonObject status() {
        JsonObject o = answer(0, "OK");
        o.addProperty("dateTime", now());
        JsonObject shift = new JsonObject();
        shift.addProperty("isOpen", shiftOpen);
        shift.addProperty("num", String.valueOf(shiftNum));
        // The shift's opening time is given as the time of this request, not the time the shift
        // was actually opened.
        shift.addProperty("lastOpen", now());
        for (int i = 0; i < 6; i++) shift.add("check" + i, sumQty(shiftSums[i], shiftQty[i]));
        // Cash deposits and withdrawals are always reported as zero, since no command here records
        // them.
        shift.add("bring", sumQty(0, 0));
        shift.add("withdraw", sumQty(0, 0));
        o.add("shiftInfo", shift);
        JsonObject check = new JsonObject();
        check.addProperty("isOpen", checkOpen);
        check.addProperty("num", String.valueOf(checkNum));
        check.addProperty("goodsQty", String.valueOf(goods.size()));
        o.add("checkInfo", check);
        JsonObject fn = new JsonObject();
        fn.addProperty("status", "1");
        JsonObject last = new JsonObject();
        last.addProperty("num", fiscalDocNum);
        // The last document's time is also the current time, not the time that document was made.
        last.addProperty("dateTime", now());
        fn.add("lastDoc", last);
        // The fiscal drive always reports zero unsigned documents here, with no queue of documents
        // waiting to be sent.
        fn.add("unsignedDocs", sumQty(0, 0));
        o.add("fnInfo", fn);
        return o;
    }

    private static JsonObject sumQty(long sum, int qty) {
        JsonObject o = new JsonObject();
        o.addProperty("sum", String.valueOf(sum));
        o.addProperty("qty", String.valueOf(qty));
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The requests received with the given command, in order. */
    public List<JsonObject> commands(String command) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (received) {
            for (JsonObject r : received) if (command.equals(str(r, "command"))) list.add(r);
        }
        return list;
    }

    /** The command names received, in order. */
    public List<String> commandNames() {
        List<String> list = new ArrayList<>();
        synchronized (received) {
            for (JsonObject r : received) list.add(str(r, "command"));
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        JsonKktDevice device = new JsonKktDevice(args.length > 0 ? args[0] : "VT");
        if (args.length > 2) device.protocolVer = args[2];
        int port = device.start(args.length > 1 ? Integer.parseInt(args[1]) : 49152);
        System.out.println("JSON register " + device.model + " (protocol " + device.protocolVer + ") on 127.0.0.1:" + port);
        while (true) {
            Thread.sleep(60_000);
            System.out.println("shift " + device.shiftNum + (device.shiftOpen ? " open" : " closed") + ", receipts " + device.checkNum
                    + ", last documents " + device.printed.subList(Math.max(0, device.printed.size() - 3), device.printed.size()));
        }
    }
}
