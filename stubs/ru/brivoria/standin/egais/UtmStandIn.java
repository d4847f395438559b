/*
 * Stand-in for the EGAIS transport module (УТМ) of the alcohol register, plain HTTP at the address
 * and port of the EGAIS settings. GET /api/gost/orginfo and /api/rsa/orginfo tell the organisation of
 * its certificates (name "o", INN "inn"; the FSRAR_ID as "cn"). POST /xml?type=ChequeV3 takes the
 * cheque as the multipart file field xml_file, checks it (the owner's FSRAR_ID is its own, each
 * bottle has an excise mark of 68 or 150 characters, a sale sells only unsold bottles and a return
 * takes back only sold ones), keeps it and answers with the document's id, or 400 with the error.
 * Started on a loopback port: new UtmStandIn(organisation, inn, fsrarId), port().
 */
package ru.brivoria.standin.egais;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.brivoria.standin.marking.TrueApiStandIn;

public class UtmStandIn implements AutoCloseable {
    static final String WB = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", CK = "http://fsrar.ru/WEGAIS/ChequeV3";

    public static class Bottle {
        public String barcode, ean, price;
    }

    /** A ChequeV3 the module took. */
    public static class Cheque {
        public String xml, owner, identity, date, kassa, shift, number, type;
        public final List<Bottle> bottles = new ArrayList<>();
    }

    private final String organisation, inn, fsrarId;
    private final HttpServer server;
    private final List<Cheque> cheques = new ArrayList<>();
    private final Set<String> sold = new HashSet<>();

    public UtmStandIn(String organisation, String inn, String fsrarId) throws IOException {
        this.organisation = organisation;
        this.inn = inn;
        this.fsrarId = fsrarId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized List<Cheque> cheques() {
        return new ArrayList<>(cheques);
    }

    public synchronized boolean isSold(String barcode) {
        return sold.contains(barcode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = TrueApiStandIn.read(exchange.getRequestBody());
        int code = 200;
        String answer;
        synchronized (this) {
            if (method.equals("GET") && path.equals("/api/gost/orginfo")) {
                answer = "{\"cn\":\"" + organisation + "\",\"o\":\"" + organisation + "\",\"inn\":\"" + inn + "\",\"c\":\"RU\"}";
            } else if (method.equals("GET") && path.equals("/api/rsa/orginfo")) {
                answer = "{\"cn\":\"" + fsrarId + "\",\"o\":\"" + organisation + "\"}";
            } else if (method.equals("POST") && path.equals("/xml") && "type=ChequeV3".equals(exchange.getRequestURI().getQuery())) {
                String error;
                Cheque cheque = null;
                try {
                    cheque = read(file(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                    error = accept(cheque);
                } catch (Exception e) {
                    error = "Документ не разобран: " + e.getMessage();
                }
                if (error == null) {
                    cheques.add(cheque);
                    // The sign element here holds only the hex hash code of the cheque text. A
                    // real transport module returns an electronic signature there.
                    answer = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><A><url>" + UUID.randomUUID()
                            + "</url><sign>" + Integer.toHexString(cheque.xml.hashCode()) + "</sign><ver>2</ver></A>";
                } else {
                    code = 400;
                    answer = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><A><error>" + error + "</error><ver>2</ver></A>";
                }
            } else {
                code = 404;
                answer = "Not found";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    /** The xml_file part of a multipart/form-data body. */
    static String file(String contentType, String body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new IllegalArgumentException("нет boundary");
        String boundary = "--" + contentType.substring(b + 9).trim();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"xml_file\"")) continue;
            String content = part.substring(headersEnd + 4);
            return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
        }
        throw new IllegalArgumentException("нет поля xml_file");
    }

    static Cheque read(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Cheque c = new Cheque();
        c.xml = xml;
        c.owner = text(doc.getDocumentElement(), WB, "FSRAR_ID");
        Element cheque = (Element) doc.getElementsByTagNameNS(WB, "ChequeV3").item(0);
        if (cheque == null) throw new IllegalArgumentException("нет ChequeV3");
        c.identity = text(cheque, CK, "Identity");
        c.date = text(cheque, CK, "Date");
        c.kassa = text(cheque, CK, "Kassa");
        c.shift = text(cheque, CK, "Shift");
        c.number = text(cheque, CK, "Number");
        c.type = text(cheque, CK, "Type");
        NodeList bottles = cheque.getElementsByTagNameNS(CK, "Bottle");
        for (int i = 0; i < bottles.getLength(); i++) {
            Element e = (Element) bottles.item(i);
            Bottle b = new Bottle();
            b.barcode = text(e, CK, "Barcode");
            b.ean = text(e, CK, "EAN");
            b.price = text(e, CK, "Price");
            c.bottles.add(b);
        }
        return c;
    }

    static String text(Element parent, String ns, String name) {
        NodeList list = parent.getElementsByTagNameNS(ns, name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** Checks the cheque against the module's state and applies it; the error text or null. */
    private String accept(Cheque c) {
        if (!fsrarId.equals(c.owner)) return "FSRAR_ID " + c.owner + " не принадлежит этому УТМ";
        if (c.identity == null || c.kassa == null || c.kassa.isEmpty() || c.shift == null || c.number == null || c.date == null)
            return "Не заполнен заголовок чека";
        if (c.bottles.isEmpty()) return "В чеке нет бутылок";
        boolean sale = "Продажа".equals(c.type);
        if (!sale && !"Возврат".equals(c.type)) return "Неверный тип чека " + c.type;
        for (Bottle b : c.bottles) {
            if (b.barcode == null || (b.barcode.length() != 68 && b.barcode.length() != 150)) return "Неверная акцизная марка " + b.barcode;
            if (sale && sold.contains(b.barcode)) return "Марка " + b.barcode + " уже продана";
            if (!sale && !sold.contains(b.barcode)) return "Марка " + b.barcode + " не продавалась";
        }
        for (Bottle b : c.bottles) {
            if (sale) sold.add(b.barcode);
            else sold.remove(b.barcode);
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
