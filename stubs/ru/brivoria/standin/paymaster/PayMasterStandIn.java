/*
 * Stand-in for the PayMaster SBP service that PayMasterSbp calls at PmSettings.url (default
 * https://paymaster.ru/qpay/ApiService.svc): HTTPS POST of a w3s.request XML to /generate_qr_code,
 * /get_outinvoices, /refund_order and /get_refunds; the answer is a w3s.response XML (reqn, retval,
 * retdesc and the call's payload: generate_qr_code, invoices or refunds).
 * It knows the points of sale and their secret keys, checks each request's sign (SHA-256 hex of the
 * call's fields in order plus the point's key) and that reqn grows per point. It keeps the invoices
 * (order id, amount, expiry, state: 1 waiting, 5 paid, 6 rejected) and their refunds (state 2 in
 * progress, 3 done). An invoice is paid only when its customer pays it: pay(qr) stands for the
 * customer's bank app scanning the QR and paying, decline(qr) for the bank refusing it; an expired
 * QR cannot be paid. A refund is taken in state 2 and is done when the bank settles it (settleRefunds).
 * Started on the shared HTTPS front (HttpsStandIn) at the address the test hosts file gives paymaster.ru.
 */
package ru.brivoria.standin.paymaster;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.brivoria.standin.https.HttpsStandIn;

public class PayMasterStandIn implements HttpHandler, AutoCloseable {
    public static final String HOST = "paymaster.ru";
    public static final String PATH = "/qpay/ApiService.svc/";

    // invoice and refund states
    public static final int ОЖИДАЕТ_ОПЛАТЫ = 1, ОПЛАЧЕН = 5, ОТКЛОНЕН = 6;
    public static final int ВОЗВРАТ_В_РАБОТЕ = 2, ВОЗВРАТ_ВЫПОЛНЕН = 3;
    // retval
    public static final int НЕВЕРНЫЙ_ЗАПРОС = 1, НЕИЗВЕСТНАЯ_ТОЧКА = 2, НЕВЕРНАЯ_ПОДПИСЬ = 3, СТАРЫЙ_REQN = 4,
            ЗАКАЗ_УЖЕ_ЕСТЬ = 5, СУММА_БОЛЬШЕ_ПРОДАЖИ = 204, ПЛАТЕЖ_НЕ_НАЙДЕН = 1003, ВОЗВРАТ_УЖЕ_БЫЛ = 1093;

    public static class Возврат {
        public long refundid;
        public long сумма; // копейки
        public int state = ВОЗВРАТ_В_РАБОТЕ;
    }

    public static class Счет {
        public String posid;
        public long orderid, invoiceid;
        public long сумма; // копейки
        public String ptype, qr;
        public Date истекает;
        public int state = ОЖИДАЕТ_ОПЛАТЫ;
        public final List<Возврат> возвраты = new ArrayList<>();
    }

    private final Map<String, String> ключи = new HashMap<>();
    private final Map<String, Long> последнийReqn = new HashMap<>();
    private final Map<Long, Счет> счета = new LinkedHashMap<>();
    private long последнийНомер = 7_000_000;
    /** Every call as received: method name and the request XML. */
    public final List<String> принято = Collections.synchronizedList(new ArrayList<>());
    private final HttpsStandIn https;

    public PayMasterStandIn() throws Exception {
        https = HttpsStandIn.start(HOST, this);
    }

    /** Registers a point of sale (posid) with its secret key. */
    public synchronized void точка(String posid, String секретныйКлюч) {
        ключи.put(posid, секретныйКлюч);
    }

    public synchronized Счет счет(long orderid) {
        return счета.get(orderid);
    }

    public synchronized List<Счет> счета() {
        return new ArrayList<>(счета.values());
    }

    /** The customer's bank app has scanned the QR and pays the invoice. */
    public synchronized void pay(String qr) {
        Счет с = поQR(qr);
        if (new Date().after(с.истекает)) throw new IllegalStateException("QR-код просрочен");
        с.state = ОПЛАЧЕН;
    }

    /** The customer's bank refuses the payment. */
    public synchronized void decline(String qr) {
        поQR(qr).state = ОТКЛОНЕН;
    }

    /** The bank has transferred the refunds in progress back to the customers. */
    public synchronized void settleRefunds() {
        for (Счет с : счета.values())
            for (Возврат в : с.возвраты) if (в.state == ВОЗВРАТ_В_РАБОТЕ) в.state = ВОЗВРАТ_ВЫПОЛНЕН;
    }

    private Счет поQR(String qr) {
        for (Счет с : счета.values()) {
            if (с.qr.equals(qr)) {
                if (с.state != ОЖИДАЕТ_ОПЛАТЫ) throw new IllegalStateException("счёт уже закрыт, состояние " + с.state);
                return с;
            }
        }
        throw new IllegalArgumentException("нет счёта с QR " + qr);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String путь = exchange.getRequestURI().getPath();
        String тело = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String ответ;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod()) || !путь.startsWith(PATH)) {
            status = 404;
            ответ = "";
        } else {
            String метод = путь.substring(PATH.length());
            принято.add(метод + "\n" + тело);
            synchronized (this) {
                ответ = выполнить(метод, тело);
            }
        }
        byte[] bytes = ответ.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String выполнить(String метод, String тело) {
        Element r;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(тело)));
            r = d.getDocumentElement();
            if (!"w3s.request".equals(r.getTagName())) return ответ(0, НЕВЕРНЫЙ_ЗАПРОС, "Неверный запрос", "");
        } catch (Exception e) {
            return ответ(0, НЕВЕРНЫЙ_ЗАПРОС, "Неверный запрос", "");
        }
        long reqn;
        try {
            reqn = Long.parseLong(текст(r, "reqn"));
        } catch (NumberFormatException e) {
            return ответ(0, НЕВЕРНЫЙ_ЗАПРОС, "Неверный reqn", "");
        }
        String sign = текст(r, "sign");
        String posid = текст(r, "posid");
        String orderid = текст(r, "orderid");
        String подписано;
        switch (метод) {
            case "generate_qr_code": подписано = posid + orderid + текст(r, "ptype") + reqn; break;
            case "get_outinvoices": подписано = posid + reqn; break;
            case "refund_order":
            case "get_refunds": подписано = posid + orderid + reqn; break;
            default: return ответ(reqn, НЕВЕРНЫЙ_ЗАПРОС, "Неизвестный метод " + метод, "");
        }
        String ключ = ключи.get(posid);
        if (ключ == null) return ответ(reqn, НЕИЗВЕСТНАЯ_ТОЧКА, "Неизвестная точка продажи", "");
        if (!sha256(подписано + ключ).equals(sign)) return ответ(reqn, НЕВЕРНАЯ_ПОДПИСЬ, "Неверная подпись запроса", "");
        Long прежний = последнийReqn.get(posid);
        if (прежний != null && reqn <= прежний) return ответ(reqn, СТАРЫЙ_REQN, "reqn должен быть больше предыдущего", "");
        последнийReqn.put(posid, reqn);

        long номер;
        try {
            номер = Long.parseLong(orderid);
        } catch (NumberFormatException e) {
            return ответ(reqn, НЕВЕРНЫЙ_ЗАПРОС, "Неверный номер заказа", "");
        }
        Счет с = счета.get(номер);
        if (с != null && !с.posid.equals(posid)) с = null;
        switch (метод) {
            case "generate_qr_code": {
                if (счета.containsKey(номер)) return ответ(reqn, ЗАКАЗ_УЖЕ_ЕСТЬ, "Заказ с таким номером уже есть", "");
                с = new Счет();
                try {
                    с.сумма = new BigDecimal(текст(r, "amount")).movePointRight(2).longValueExact();
                    SimpleDateFormat формат = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                    формат.setTimeZone(TimeZone.getTimeZone("UTC"));
                    с.истекает = формат.parse(текст(r, "dateexp"));
                } catch (Exception e) {
                    return ответ(reqn, НЕВЕРНЫЙ_ЗАПРОС, "Неверная сумма или срок действия", "");
                }
                if (с.сумма <= 0) return ответ(reqn, НЕВЕРНЫЙ_ЗАПРОС, "Неверная сумма", "");
                с.posid = posid;
                с.orderid = номер;
                с.invoiceid = ++последнийНомер;
                с.ptype = текст(r, "ptype");
                с.qr = "https://" + HOST + "/sbp/" + с.invoiceid + "?type=02&sum=" + с.сумма + "&cur=RUB";
                счета.put(номер, с);
                return ответ(reqn, 0, "Успешно", "    <generate_qr_code>\n        <orderid>" + номер + "</orderid>\n        <qr>"
                        + xml(с.qr) + "</qr>\n    </generate_qr_code>\n");
            }
            case "get_outinvoices": {
                if (с == null) return ответ(reqn, ПЛАТЕЖ_НЕ_НАЙДЕН, "Платеж не найден", "");
                return ответ(reqn, 0, "Успешно", "    <invoices>\n        <orderid>" + с.orderid + "</orderid>\n        <invoiceid>" + с.invoiceid
                        + "</invoiceid>\n        <amount>" + рубли(с.сумма) + "</amount>\n        <ptype>" + с.ptype
                        + "</ptype>\n        <state>" + с.state + "</state>\n    </invoices>\n");
            }
            case "refund_order": {
                if (с == null || с.state != ОПЛАЧЕН) return ответ(reqn, ПЛАТЕЖ_НЕ_НАЙДЕН, "Платеж не найден", "");
                long сумма;
                try {
                    сумма = new BigDecimal(текст(r, "amount")).movePointRight(2).longValueExact();
                } catch (Exception e) {
                    return ответ(reqn, НЕВЕРНЫЙ_ЗАПРОС, "Неверная сумма", "");
                }
                long возвращено = 0;
                for (Возврат в : с.возвраты) возвращено += в.сумма;
                if (возвращено >= с.сумма) return ответ(reqn, ВОЗВРАТ_УЖЕ_БЫЛ, "Возврат уже выполнен", "");
                if (сумма <= 0 || возвращено + сумма > с.сумма) return ответ(reqn, СУММА_БОЛЬШЕ_ПРОДАЖИ, "Сумма возврата больше суммы платежа", "");
                Возврат в = new Возврат();
                в.refundid = ++последнийНомер;
                в.сумма = сумма;
                с.возвраты.add(в);
                return ответ(reqn, 0, "Возврат принят", возврат(с, в));
            }
            default: { // get_refunds: the refunds of the order, oldest first
                if (с == null) return ответ(reqn, ПЛАТЕЖ_НЕ_НАЙДЕН, "Платеж не найден", "");
                StringBuilder список = new StringBuilder();
                for (Возврат в : с.возвраты) список.append(возврат(с, в));
                return ответ(reqn, 0, "Успешно", список.toString());
            }
        }
    }

    private static String возврат(Счет с, Возврат в) {
        return "    <refunds>\n        <orderid>" + с.orderid + "</orderid>\n        <refundid>" + в.refundid
                + "</refundid>\n        <amount>" + рубли(в.сумма) + "</amount>\n        <state>" + в.state + "</state>\n    </refunds>\n";
    }

    private static String ответ(long reqn, int retval, String retdesc, String payload) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<w3s.response>\n    <reqn>" + reqn + "</reqn>\n    <retval>" + retval
                + "</retval>\n    <retdesc>" + xml(retdesc) + "</retdesc>\n" + payload + "</w3s.response>\n";
    }

    private static String текст(Element r, String тег) {
        NodeList l = r.getElementsByTagName(тег);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static String рубли(long копейки) {
        return BigDecimal.valueOf(копейки, 2).toPlainString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        https.close();
    }
}
