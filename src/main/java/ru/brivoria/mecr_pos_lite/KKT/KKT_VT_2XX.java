/*
 * Drives a fiscal cash register over TCP by sending it JSON commands and reading its JSON replies.
 * openConnection opens the socket and OpenSession logs in, storing the sessionKey that every later
 * command carries. sendData frames each request with a 4-byte length, waits for the framed reply
 * and hands the text to ErrMessage.response_processing. Each public operation (shift open and
 * close, reports, selling a receipt) opens a connection and session, runs its commands and closes
 * again, so calls must not overlap. Connection settings live in static fields shared by all
 * instances, and the inner class turns replies into display text or stores device identity in
 * AppState.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_ChequeV3;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.AppState;

public class KKT_VT_2XX extends KKT {

    /**
     * These settings are static, so every instance shares them. UpdateSetting and
     * ЗагрузитьНастрокиВ_ККТ_JSON overwrite them, and ПолучитьНастройкиККТ_JSON reads them back.
     */
    private static String Login = "admin";
    private static String Passw = "12";
    private static String Passw_Svyaz = "ast-01";
    private static int Timeout = 1500;
    private static final int ТаймаутОтвета = 30000;
    private static String mServerName = "";
    private static int mServerPort = 49152;
    /**
     * The key comes from the last successful OpenSession reply and is sent with every later
     * command. It is static and is not cleared by CloseSession, so it keeps its last value after
     * the session ends.
     */
    private static String sessionKey = "";
    /**
     * Holds the open connection, or null when there is none; null is also how openConnection
     * learns that the connect failed. The worker threads in openConnection and sendData read and
     * write it.
     */
    private Socket mSocket = null;
    /**
     * Holds the reply text of the last sendData call. sendData sets it to null before reading, so
     * null afterwards means the read failed.
     */
    private String result;

    public KKT_VT_2XX() {
        result = "";
    }

    /**
     * Assigning through this still writes the static fields, so every instance sees the new
     * values. The host and timeout only take effect at the next openConnection; a socket that is
     * already open is left as it is.
     */
    public void UpdateSetting(String ServerName, int ServerPort, String Passw_Svyaz, String Login, String Passw, int Timeout) {
        mServerName = ServerName;
        mServerPort = ServerPort;
        this.Passw_Svyaz = Passw_Svyaz;
        this.Login = Login;
        this.Passw = Passw;
        this.Timeout = Timeout;
    }

    public String get_mServerName() {
        return mServerName;
    }

    public int get_mServerPort() {
        return mServerPort;
    }

    public int get_Timeout() {
        return Timeout;
    }

    public String get_Passw_Svyaz() {
        return Passw_Svyaz;
    }

    public String get_Login() {
        return Login;
    }

    public String get_Passw() {
        return Passw;
    }

    /**
     * Package-private accessor for the key stored by OpenSession.
     */
    String get_sessionKey() {
        return sessionKey;
    }

    /**
     * Any previous socket is closed first, so at most one connection is held. The connect runs on
     * a separate thread, but join makes the caller wait for it, so the call still blocks for up to
     * Timeout milliseconds. It returns code 3011 on failure and 0 on success.
     */
    private ErrMessage openConnection() {// подключение к ККТ
        closeConnection();
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    mSocket = new Socket();
                    // Timeout (ms) applies to connect. The reads in sendData wait ТаймаутОтвета
                    // (ms) for the device's answer, then fail.
                    mSocket.connect(new InetSocketAddress(mServerName, mServerPort), Timeout);
                    mSocket.setSoTimeout(ТаймаутОтвета);
                } catch (Exception ex) {
                    // Any exception, including a connect timeout or an unknown host, leaves
                    // mSocket null. That null is the only failure signal that the check after join
                    // reads.
                    mSocket = null;
                }
            }
        });
        th.start();
        try {
            // An interrupt is swallowed. The outcome is still decided by whether mSocket is set.
            th.join();
        } catch (InterruptedException e) {
        }
        if (mSocket == null) return new ErrMessage(3011, "Не удалось подключиться к ККТ "+mServerName+":"+Integer.toString(mServerPort));
        return new ErrMessage(0, "Установлено соединение с ККТ ");
    }

    /**
     * Close errors are ignored, and the field always ends up null, whether the socket was open,
     * already closed or absent. openConnection relies on this to start from a clean state.
     */
    private void closeConnection() {// отключение от ККТ
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
            } catch (IOException ex) {
            } finally {
                mSocket = null;
            }
        }
        this.mSocket = null;
    }

    /**
     * Returns 3012 when no socket is open and 3013 when building the frame, the write or the read
     * fails. Otherwise the reply text goes through ErrMessage.response_processing, and callers
     * read KOD and InputStringFromKKT from its result.
     */
    private ErrMessage sendData(final byte[] data) {//Отправка команды на ККТ
        if (this.mSocket == null || mSocket.isClosed()) {
            return new ErrMessage(3012, "Не удалось подключиться к ККТ "+mServerName+":"+Integer.toString(mServerPort));
        }
        try {
            final ByteArrayOutputStream request = new ByteArrayOutputStream();
            // The length is written big-endian, high byte first. For a 300-byte payload the prefix
            // is 00 00 01 2C, followed by the 300 payload bytes.
            request.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
            request.write(data);
            // A one-element array lets the anonymous Runnable report a failure, because a captured
            // local must be effectively final.
            final boolean[] writeFailed = {false};
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        request.writeTo(mSocket.getOutputStream());
                        mSocket.getOutputStream().flush();
                    } catch (Exception ex) {
                        writeFailed[0] = true;
                    }
                }
            });
            th.start();
            try {
                th.join();
            } catch (InterruptedException e) {
            }
            if (writeFailed[0]) return new ErrMessage(3013, "Ошибка при отправке данных");
            // Clearing this first means a failed or timed-out read leaves it null, and the check
            // after join then reports 3013.
            result = null;
            // читаем
            Thread th2 = new Thread(new Runnable() {
                public void run() {
                    try {
                        int c;
                        ByteBuffer I = ByteBuffer.allocate(4);
                        // Bytes are read one at a time until the 4-byte length prefix is full. If
                        // the stream ends first, no result is stored.
                        while ((c = mSocket.getInputStream().read()) != -1) {
                            if (I.position() < I.limit()) {
                                I.put((byte) c);
                                if (I.position() >= I.limit()) {
                                    break;
                                }
                            }
                        }
                        if (I.position() < I.limit()) throw new IOException("Incomplete response length");
                        ByteBuffer wrapped = ByteBuffer.wrap(I.array());
                        // getInt reads the four bytes big-endian, the same order the request
                        // prefix uses. For example, 00 00 00 2A gives a body length of 42.
                        int len = wrapped.getInt();
                        if (len < 0) throw new IOException("Invalid response length");
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        // The buffer is at most 8192 bytes, so large replies are read in pieces.
                        // For len 20000 the reads can return 8192, 8192 and 3616 bytes. For len 0
                        // the loop does not run and result becomes an empty string.
                        byte[] chunk = new byte[Math.min(len, 8192)];
                        int total = 0;
                        while (total < len) {
                            int n = mSocket.getInputStream().read(chunk, 0, Math.min(chunk.length, len - total));
                            // If the stream ends before len bytes arrive, the loop stops and the
                            // bytes received so far are still decoded into result.
                            if (n == -1) break;
                            body.write(chunk, 0, n);
                            total += n;
                        }
                        // The reply body is decoded as UTF-8.
                        result = new String(body.toByteArray(), "UTF-8");
                    } catch (Exception ex) {
                    }
                }
            });
            th2.start();
            try {
                th2.join();
            } catch (InterruptedException e) {
            }
            if (result == null) return new ErrMessage(3013, "Ошибка при отправке данных");
            ErrMessage response = new ErrMessage();
            return response.response_processing(result);
        } catch (IOException e) {
            // Only failures while building the frame reach this path. Failures in the write and
            // read threads are reported after each join.
            return new ErrMessage(3013, "Ошибка при отправке данных");
        }

    }

//----------- Формирование команд на ККТ ----------------------//

    private ErrMessage OpenSession() {// Команда открытия сессии на ККТ
        // No session exists yet, so the sessionKey field carries the literal string "null". This
        // command returns 3014 if the request cannot be built and 3015 if a successful reply has
        // no sessionKey. In that case the previous stored key stays in place.
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", "null");
            rek.put("command", "OpenSession");
            rek.put("connectionPassword", Passw_Svyaz);
            rek.put("login", Login);
            rek.put("password", Passw);
        } catch (JSONException ex) {
            return new ErrMessage(3014, "Ошибка при отправке данных");
        }
        ErrMessage req = sendData(rek.toString().getBytes());
        if (req.KOD == 0) {//Сохрание sessionKey
            try {
                JSONObject data = new JSONObject(req.InputStringFromKKT);
                // This key is put into every later command, so OpenSession must succeed before any
                // other command is useful.
                sessionKey = data.getString("sessionKey");
            } catch (JSONException ex) {
                return new ErrMessage(3015, "Ошибка при обработке принятых данных");
            }
        }
        return req;
    }

    private ErrMessage CloseSession() {// Команда закрытия сессии на ККТ
        JSONObject rek = new JSONObject();
        try {
            // The current key is sent but not cleared afterwards.
            rek.put("sessionKey", sessionKey);
            rek.put("command", "CloseSession");
        } catch (JSONException ex) {
            return new ErrMessage(3016, "Ошибка при отправке данных");
        }
        ErrMessage req = sendData(rek.toString().getBytes());
        return req;
    }

    /**
     * Connects and then logs in. If either step fails, the socket is already closed before
     * returning. On success the socket stays open, and the caller must finish with
     * CloseSessionKKT.
     */
    public ErrMessage OpenSessionKKT() {// открытие сессии с ККТ
        ErrMessage req = new ErrMessage();
        req.ClearVariable();
        req = openConnection();
        if (req.KOD != 0) {
            closeConnection();
            return req;
        }
        req = OpenSession();
        if (req.KOD != 0) {
            closeConnection();
        }
        return req;
    }

    public ErrMessage CloseSessionKKT() {// закрытие сессии с ККТ
        // CloseSession is sent before the socket closes. If the connection is already gone,
        // sendData returns 3012, closeConnection still runs, and that 3012 is what is returned.
        ErrMessage req = CloseSession();
        closeConnection();
        return req;
    }

    public ErrMessage GetCommonInfo() {// Get запрос на ККТ
        // Like the other single-command methods below, this needs an open connection and session
        // from OpenSessionKKT. Without one, sendData returns 3012. The empty catch means the
        // request is sent even if a put fails.
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "GetCommonInfo");
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    public ErrMessage GetStatus() {// Get GetStatus запрос на ККТ
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "GetStatus");
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    public ErrMessage ReportStatusOfSettlements() {// отчет о расчетах
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "ReportStatusOfSettlements");
            // printDoc true is sent with this report request.
            rek.put("printDoc", true);
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    public ErrMessage OpenShift() {// открытие смены
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "OpenShift");
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    public ErrMessage CloseShift() {// Закрытие смены
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "CloseShift");
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    public ErrMessage PrintReport() {// печать отчета
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "PrintReport");
            // Sends report code 1. Both ЗакрытиеСмены and X_отчет use this request.
            rek.put("reportCode", 1);
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    /**
     * Removes parentheses, spaces and hyphens and keeps everything else, including a leading plus.
     * For example, "+1 (23) 45-6" becomes "+123456".
     */
    private String Phone_Обработать(String Phone) {
        Phone = Phone.replace("(", "");
        Phone = Phone.replace(")", "");
        Phone = Phone.replace(" ", "");
        Phone = Phone.replace("-", "");
        return Phone;
    }

    /**
     * Builds the OpenCheck request from the receipt type, tax system, optional agent JSON,
     * optional customer JSON and extra props. Malformed input JSON, a missing ВидАгента or a
     * non-string value makes it return 3017 before anything is sent. printDoc false is added only
     * when AppState says the receipt should not print on the register; otherwise the field is
     * omitted.
     */
    public ErrMessage OpenCheck(final int checkType, final int taxSystem, final String InformationAgentJSON, final String InformationCustomerJSON, final String additionalProps) {// открытие чека
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "OpenCheck");
            rek.put("checkType", checkType);
            rek.put("taxSystem", taxSystem);
            if (!AppState.ПечататьЧекНаПринтереККТ) rek.put("printDoc", false);
            if (additionalProps.length() > 0) rek.put("additionalProps", additionalProps);
            // Set when at least one optional agent field is non-empty. Only then is the agent
            // block attached.
            boolean res = false;
            JSONObject InfAgent = new JSONObject();
            if (!InformationAgentJSON.equals("")) {
                JSONObject data = new JSONObject(InformationAgentJSON);
                // ВидАгента is required whenever agent JSON is given; getInt throws if it is
                // missing, which yields 3017.
                InfAgent.put("code", data.getInt("ВидАгента"));
                if (data.has("Операция")) {
                    String s = data.getString("Операция");
                    if (s.length() != 0) {
                        InfAgent.put("payingOp", s);
                        res = true;
                    }
                }
                if (data.has("ТелефонПлатежногоАгента")) {
                    String Tel = Phone_Обработать(data.getString("ТелефонПлатежногоАгента"));
                    if (!Tel.equals("")) {
                        String[] Phone = new String[1];
                        Phone[0] = Tel;
                        // Phone numbers go to the device as one-element arrays of cleaned digits.
                        InfAgent.put("payingPhone", new JSONArray(Phone));
                        res = true;
                    }
                }
                if (data.has("ОператорПеревода")) {
                    String payingName = data.getString("ОператорПеревода");
                    if (!payingName.equals("")) {
                        InfAgent.put("transfName", payingName);
                        res = true;
                    }
                }
                if (data.has("ИНН_ОператораПеревода")) {
                    String payingInn = data.getString("ИНН_ОператораПеревода");
                    if (!payingInn.equals("")) {
                        InfAgent.put("transfINN", payingInn);
                        res = true;
                    }
                }
                if (data.has("АдресОператораПеревода")) {
                    String transfAddress = data.getString("АдресОператораПеревода");
                    if (!transfAddress.equals("")) {
                        InfAgent.put("transfAddress", transfAddress);
                        res = true;
                    }
                }
                if (data.has("ТелефонОператораПеревода")) {
                    String Tel = Phone_Обработать(data.getString("ТелефонОператораПеревода"));
                    if (!Tel.equals("")) {
                        String[] Phone = new String[1];
                        Phone[0] = Tel;
                        InfAgent.put("transfPhone", new JSONArray(Phone));
                        res = true;
                    }
                }
                if (data.has("ТелефонОператораПоПриемуПлатежей")) {
                    String Tel = Phone_Обработать(data.getString("ТелефонОператораПоПриемуПлатежей"));
                    if (!Tel.equals("")) {
                        String[] Phone = new String[1];
                        Phone[0] = Tel;
                        InfAgent.put("operatorPhone", new JSONArray(Phone));
                        res = true;
                    }
                }
                if (data.has("ТелефонПоставщика")) {
                    String Tel = Phone_Обработать(data.getString("ТелефонПоставщика"));
                    if (!Tel.equals("")) {
                        String[] Phone = new String[1];
                        Phone[0] = Tel;
                        InfAgent.put("supplierPhone", new JSONArray(Phone));
                        res = true;
                    }
                }
                if (data.has("ИНН_Поставщика")) {
                    String payingInn = data.getString("ИНН_Поставщика");
                    if (!payingInn.equals("")) {
                        InfAgent.put("supplierINN", payingInn);
                        res = true;
                    }
                }
            }
            // For example, agent JSON holding only ВидАгента fills code, but res stays false, so
            // no agent block is sent.
            if (res) rek.put("agent", InfAgent);
            if (InformationCustomerJSON.length() != 0) {
                // The flag is reset so that the customer block depends only on the Наименование
                // and ИНН fields.
                res = false;
                JSONObject CustomerInfo = new JSONObject();
                JSONObject data = new JSONObject(InformationCustomerJSON);
                if (data.has("Наименование")) {
                    String payingName = data.getString("Наименование");
                    if (payingName.length() != 0) {
                        CustomerInfo.put("buyerName", payingName);
                        res = true;
                    }
                }
                if (data.has("ИНН")) {
                    String payingInn = data.getString("ИНН");
                    if (!payingInn.equals("")) {
                        CustomerInfo.put("buyerINN", payingInn);
                        res = true;
                    }
                }
                if (res) rek.put("buyerInfo", CustomerInfo);
            }
        } catch (JSONException ex) {
            return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    /**
     * Sends one receipt line. qty and price are integers already scaled by the caller: ПробитьЧек
     * multiplies quantity by 10000 and unit price by 100. JSON errors are ignored, and the request
     * is sent as built so far.
     */
    public ErrMessage AddGoods(final String productName, final int qty, final int taxCode, final int price, final int paymentFormCode,
                               final int productTypeCode, final int type, final int value, final JSONObject agent,
                               final String ДанныеМаркировки) {// добавление товара
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "AddGoods");
            if (ДанныеМаркировки != null && !ДанныеМаркировки.equals("")) {
                // Marking data is turned into the nomenclature code by
                // Marking_old().getMarking().получитьКодТовара_И_Серию, and the code is sent only
                // when that result is non-empty.
                String nomenclatureCode = new Marking_old().getMarking().получитьКодТовара_И_Серию(ДанныеМаркировки);
                if (!nomenclatureCode.equals("")) rek.put("nomenclatureCode", nomenclatureCode);
            }
            rek.put("productName", productName);
            rek.put("qty", qty);
            rek.put("taxCode", taxCode);
            rek.put("price", price);
            rek.put("paymentFormCode", paymentFormCode);
            rek.put("productTypeCode", productTypeCode);
            rek.put("type", type);
            rek.put("value", value);
            // The agent block is attached only when it has at least one key, so an empty
            // JSONObject means a line without an agent.
            if (agent.length() > 0) rek.put("agent", agent);
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    /**
     * The payment text must be a JSON object, or 3018 is returned and nothing is sent. The
     * customer contact text is added as a plain string under sendCheckTo, not parsed, and only
     * when it is non-empty.
     */
    public ErrMessage CloseCheck(final String InformationPaymentJSON, final String InformationCustomerJSON) {// закрытие чека
        JSONObject rek = new JSONObject();
        try {
            JSONObject data = new JSONObject(InformationPaymentJSON);
            rek.put("sessionKey", sessionKey);
            rek.put("command", "CloseCheck");
            rek.put("payment", data);
        } catch (JSONException ex) {
            return new ErrMessage(3018, "Не удалось отправить команду на ККТ");
        }
        if (InformationCustomerJSON.length() > 0) {
            try {
                rek.put("sendCheckTo", InformationCustomerJSON);
            } catch (JSONException ex) {
                return new ErrMessage(3021, "Не удалось отправить команду на ККТ");
            }
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

    /**
     * ПробитьЧек sends this before opening a receipt, to drop any receipt left open, and again
     * after each failure once the receipt is open.
     */
    public ErrMessage ResetCheck() {// сброс чека на ккт
        JSONObject rek = new JSONObject();
        try {
            rek.put("sessionKey", sessionKey);
            rek.put("command", "ResetCheck");
        } catch (JSONException ex) {
        }
        ErrMessage res = sendData(rek.toString().getBytes());
        return res;
    }

//---------- Интерфейс класса ККТ -----------------------//

    @Override
    public String Страна () {// страна
        return "RU";
    }

    @Override
    public boolean Интерфейс_TCP () {// обмен с ККТ по TCP
        return true;
    }

    @Override
    public String О_модуле () {// разделение на семейства ККТ по протоколу обмена
        // ПолучитьНастройкиККТ_JSON also stores this text under the key О_модуле.
        return "К1-Ф вер. 2.ХХ";
    }

    @Override
    public String Название_ККТ () {// имя ККТ для пользователя
        return "К1-Ф / АМС-300Ф / Облако-1Ф";
    }

    @Override
    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject SettingKKT_JSON) {
        // A null argument changes nothing. Keys are read in order, and the first missing or
        // mistyped key throws and stops the loading. For example, JSON without Login updates the
        // host, port and Passw_Svyaz, while Login, Passw and Timeout keep their old values.
        if (SettingKKT_JSON == null) return;
        try {
            mServerName = SettingKKT_JSON.getString("mServerName");
            mServerPort = SettingKKT_JSON.getInt("mServerPort");
            Passw_Svyaz = SettingKKT_JSON.getString("Passw_Svyaz");
            Login = SettingKKT_JSON.getString("Login");
            Passw = SettingKKT_JSON.getString("Passw");
            Timeout = SettingKKT_JSON.getInt("Timeout");
        } catch (JSONException ex) {
        }
    }

    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        // Writes the same six keys that ЗагрузитьНастрокиВ_ККТ_JSON reads, plus two descriptive
        // ones, so its output can be loaded back. It returns null if a put fails.
        JSONObject data = new JSONObject();
        try {
            data.put("НаименованиеKKT", Название_ККТ());
            data.put("О_модуле", О_модуле());
            data.put("mServerName", mServerName);
            data.put("mServerPort", mServerPort);
            data.put("Passw_Svyaz", Passw_Svyaz);
            data.put("Login", Login);
            data.put("Passw", Passw);
            data.put("Timeout", Timeout);
        } catch (JSONException ex) {
            return null;
        }
        return data;
    }

    @Override
    public ErrMessage ПроверкаСвязиС_ККТ () {// Для проверки связи с ККТ
        // The result shows whether connect and login succeeded. The reply to the close is
        // discarded.
        ErrMessage req = OpenSessionKKT();
        CloseSessionKKT();
        return req;
    }

    @Override
    public ErrMessage ПроверкаСовместимости() {// Для проверки совместимости Программы с ККТ
        // These are cleared first so that values from an earlier register do not remain if any
        // step fails. ProverkaSovmestimosti fills them again from the GetCommonInfo reply.
        AppState.kkt.kktNum = "";
        AppState.kkt.fnNum = "";
        AppState.kkt.model = "";
        AppState.kkt.ВерсияПротокола = "";
        ErrMessage req;
        req = OpenSessionKKT();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        req = this.GetCommonInfo();
        // The reply text is kept before the session closes, because parsing happens only after the
        // close.
        String InputStringFromKKT=req.InputStringFromKKT;
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        CloseSessionKKT();
        // The device identity is stored and the protocol version is checked against 2.
        return new K1F_RaspedalitOvet().ProverkaSovmestimosti(InputStringFromKKT);
    }

    @Override
    public ErrMessage ОткрытиеСмены() {// Методы ккт Open
        // Follows the pattern the other operations also use: open a session, run the command, and
        // close the session on every path.
        ErrMessage req;
        req = OpenSessionKKT();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        req = OpenShift();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        CloseSessionKKT();
        return req;
    }

    @Override
    public ErrMessage ЗакрытиеСмены() {// Методы ккт Close
        ErrMessage req = OpenSessionKKT();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        req = CloseShift();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        // The returned result is that of PrintReport, so a report failure is reported even though
        // CloseShift has already succeeded.
        req = PrintReport();
        CloseSessionKKT();
        return req;
    }

    @Override
    public ErrMessage X_отчет() {// Методы ккт отчет без гашения
        ErrMessage req;
        req = OpenSessionKKT();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        req = PrintReport();
        CloseSessionKKT();
        return req;
    }

    @Override
    public ErrMessage ПробитьЧек(final String check_Json, final String Customer, final String Pay_Json) {// Печать чека
        // Sells one receipt in this order: log in, reset any open receipt, fetch device info,
        // parse check_Json, open the receipt, optionally send to EGAIS, add each item from
        // AppState.Товары, parse Pay_Json, close the receipt, log out, and merge device info into
        // the reply. Every failure after the receipt opens resets it and closes the session.
        ErrMessage req;
        // Stays empty, so OpenCheck never builds a receipt-level agent block here. Agent data
        // travels per line through AddGoods instead.
        String Information_A_C = "";

        req = OpenSessionKKT();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        req = ResetCheck();
        if (req.KOD != 0) {
            CloseSessionKKT();
            return req;
        }
        // This reply is kept until the end, where its fields are copied into the returned answer.
        ErrMessage req_GetCommonInfo = GetCommonInfo();
        if (req_GetCommonInfo.KOD != 0) {
            CloseSessionKKT();
            return req_GetCommonInfo;
        }
        //Формирование получателя
        int checkType = 0;
        int taxSystem = 0;
        String Paying = null;
        String Additional_Info = null;
        try {
            JSONObject data = new JSONObject(check_Json);
            // All four keys are required; any missing one returns 3022. Покупатель is passed on as
            // the customer JSON for OpenCheck.
            Paying = data.getString("Покупатель");
            checkType = data.getInt("ТипЧека_Код");
            taxSystem = data.getInt("СНО_Код");
            Additional_Info = data.getString("ДопРеквизитЧека");
        } catch (JSONException ex) {
            CloseSessionKKT();
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        req = OpenCheck(checkType, taxSystem, Information_A_C, Paying, Additional_Info);
        // Reply code 603 is handled by sending OpenShift and retrying OpenCheck once. Any other
        // nonzero code resets the receipt and stops.
        if (req.KOD == 603) {
            req = OpenShift();
            if (req.KOD != 0) {
                CloseSessionKKT();
                return req;
            }
            req = OpenCheck(checkType, taxSystem, Information_A_C, Paying, Additional_Info);
            if (req.KOD != 0) {
                CloseSessionKKT();
                return req;
            }
        } else if (req.KOD != 0) {
            ResetCheck();
            CloseSessionKKT();
            return req;
        }
        //Запоминание номер чека и номера смены
        int shiftNum = 0;
        int checkNum = 0;
        // shiftNum and checkNum stay 0 if the reply lacks them. They are used only for the EGAIS
        // send.
        try {
            JSONObject data = new JSONObject(req.InputStringFromKKT);
            shiftNum = data.getInt("shiftNum");
            checkNum = data.getInt("checkNum");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Отправка инфы в ЕГАИС
        EGAIS_ChequeV3 egaisCheque=new EGAIS_ChequeV3();
        // This runs only when EGAIS is enabled and the receipt buffer holds EGAIS goods. The last
        // fiscal document number comes from fnInfo.lastDoc.num and stays 0 if it is missing.
        // Because the send happens before any line is added, later failures must cancel it.
        if (AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере()) {
            ErrMessage req_Stat = GetStatus();
            if (req_Stat.KOD != 0) {
                ResetCheck();
                CloseSessionKKT();
                return req_Stat;
            }
            int docNum = 0;
            try {
                JSONObject data = new JSONObject(req_Stat.InputStringFromKKT);
                docNum = data.getJSONObject("fnInfo").getJSONObject("lastDoc").getInt("num");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The operation type comes from AppState.ТипЧека_Код, not from the parsed checkType: 0
            // gives "Продажа" and any other value gives "Возврат".
            ErrMessage err_mes = egaisCheque.ОтправитьЧекВ_ЕГАИС(AppState.Товары, checkNum, shiftNum, docNum, AppState.ТипЧека_Код == 0 ? "Продажа" : "Возврат");
            if (err_mes.KOD != 0) {
                ResetCheck();
                CloseSessionKKT();
                return err_mes;
            }
        }
        //Формирование строк
        for (int i = 0; i < AppState.Товары.size(); i++) {
            ReceiptItem data_Строка = AppState.Товары.get(i);
            JSONObject InformationAgent = new JSONObject();
            if (data_Строка.Агент_id > 0)
                InformationAgent = AppState.db.ПолучитьАгентJSON(data_Строка.Агент_id, data_Строка.АгентскаяОперация_id);
            String ДанныеМаркировки = data_Строка.ДанныеМаркировки;
            // Quantity is scaled by 10000, and the unit price is the line sum divided by quantity,
            // scaled by 100, each passed through AppState.округлить. For example, Количество 1.5
            // and Сумма 150.0 give qty 15000 and price 10000. type and value are always sent as 0.
            req = AddGoods(data_Строка.НаименованиеТовара, (int) (AppState.округлить(data_Строка.Количество * 10000.0)),
                    data_Строка.КодНДС, (int) AppState.округлить((data_Строка.Сумма / data_Строка.Количество) * 100.0),
                    data_Строка.СпособРасчета, data_Строка.ПредметРасчета, 0, 0, InformationAgent, ДанныеМаркировки);
            if (req.KOD != 0) {
                ResetCheck();
                CloseSessionKKT();
                // When the EGAIS cancel also fails, its message, with the "ЕГАИС:" prefix removed,
                // is appended to the register error. A single returned message then carries both
                // errors.
                if (AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере()) {
                    ErrMessage req_EGAIS = egaisCheque.ОтменитьОтправленныйЧек();
                    if (req_EGAIS.KOD != 0)
                        req.Message = "ККТ: " + req.Message + "\n\nЕГАИС при отмене чека: " + req_EGAIS.Message.replace("ЕГАИС:", "");
                }
                return req;
            }
        }
        //Формирование закрытия чека
        String Payment_Json = null;
        String Customer_Json = null;
        try {
            // Both keys must be present; otherwise the receipt is reset, the EGAIS send is
            // cancelled and 3022 is returned. The Оплата string is parsed later by CloseCheck.
            JSONObject data = new JSONObject(Pay_Json);
            Payment_Json = data.getString("Оплата");
            Customer_Json = data.getString("РеквизитыПокупателя");
        } catch (JSONException ex) {
            ResetCheck();
            CloseSessionKKT();
            if (AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере())
                egaisCheque.ОтменитьОтправленныйЧек();
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        req = CloseCheck(Payment_Json, Customer_Json);
        if (req.KOD != 0) {
            ResetCheck();
            CloseSessionKKT();
            // In this branch the EGAIS cancel depends on Активность alone.
            if (AppState.EGAIS_setting.Активность) {
                //Отправка отмены в ЕГАИС
                ErrMessage req_EGAIS = egaisCheque.ОтменитьОтправленныйЧек();
                if (req_EGAIS.KOD != 0)
                    req.Message = "ККТ: " + req.Message + "\n\nЕГАИС при отмене чека: " + req_EGAIS.Message.replace("ЕГАИС:", "");
            }
            return req;
        }
        // The session is closed before the reply is assembled, so no further commands are sent.
        CloseSessionKKT();

        // добавление нужной инфы в состав ответа
        ErrMessage response = new ErrMessage();
        // If any device field is missing, the CloseCheck result is returned without the device
        // fields.
        try {
            // The reply is the CloseCheck JSON extended with 11 fields from the GetCommonInfo
            // reply fetched at the start, and it is always marked KOD 0.
            JSONObject data = new JSONObject(req.InputStringFromKKT);
            JSONObject INformationKKT = new JSONObject(req_GetCommonInfo.InputStringFromKKT);
            data.put("model",INformationKKT.getString("model"));
            data.put("kktNum",INformationKKT.getString("kktNum"));
            data.put("fnNum",INformationKKT.getString("fnNum"));
            data.put("ffdFnVer",INformationKKT.getString("ffdFnVer"));
            data.put("ffdKktVer",INformationKKT.getString("ffdKktVer"));
            data.put("ffdTotalVer",INformationKKT.getString("ffdTotalVer"));
            data.put("mac",INformationKKT.getString("mac"));
            data.put("programVer",INformationKKT.getString("programVer"));
            data.put("programDate",INformationKKT.getString("programDate"));
            data.put("protocolVer",INformationKKT.getString("protocolVer"));
            data.put("crc",INformationKKT.getString("crc"));
            response.KOD = 0;
            response.Message = "Нет ошибок";
            response.InputStringFromKKT = data.toString();
        } catch (JSONException e) { return req; }
        return response;
    }

//--- класс расспадитовки ответов от ККТ

    class K1F_RaspedalitOvet {

        public K1F_RaspedalitOvet() {
        }

        /**
         * Maps a command name to its text formatter and returns null for any other name.
         */
        public String Rasprdalit (String Команда, ErrMessage req) { //распределитель
            if (Команда == "GetCommonInfo") {
                return GetCommonInfo(req);
            }
            else if (Команда == "GetStatus") {
                return GetStatus(req);
            }
            return null;
        }

        /**
         * Builds a multi-line text report from a GetCommonInfo reply. Any missing key makes it
         * return the exception text instead of a partial report. In timestamps the T separator is
         * replaced by a space.
         */
        private String GetCommonInfo(ErrMessage req) {
            try {
                JSONObject res = new JSONObject(req.InputStringFromKKT);
                String Resultat = "Модель ККТ: " + res.getString("model") + "\n";
                Resultat += "Заводской номер ККТ: " + res.getString("kktNum") + "\n";
                Resultat += "Номер ФН: " + res.getString("fnNum") + "\n";
                Resultat += "Дата и время ККТ: " + res.getString("dateTime").replace("T", " ") + "\n";
                Resultat += "Версия ПО ККТ: " + res.getString("programVer") + "\n";
                Resultat += "Дата и время ПО ККТ: " + res.getString("programDate").replace("T", " ") + "\n";
                Resultat += "Контрольная сумма ПО ККТ: " + res.getString("crc") + "\n";
                Resultat += "Версия протокола ККТ: " + res.getString("protocolVer") + "\n";
                Resultat += "Макс. сумма позиции чека: " + res.getString("maxGoodsSum") + "\n";
                Resultat += "Максимальная сумма чека: " + res.getString("maxCheckSum") + "\n";
                Resultat += "Максимальное число позиций чека: " + res.getString("maxGoodsQty") + "\n";
                return Resultat;
            } catch (JSONException e) {
                return "Сработало исключение";
            }
        }

        /**
         * Reads the shift counters for check0 to check5, bring and withdraw, plus check and
         * fiscal-storage status, and builds a multi-line text report. As in GetCommonInfo, any
         * missing key or nested object makes it return only the exception text.
         */
        private String GetStatus(ErrMessage req) {
            try {
                JSONObject res = new JSONObject(req.InputStringFromKKT);
                String Resultat = "Дата и время ККТ: " + res.getString("dateTime").replace("T", " ") + "\n";
                Resultat += "Дата посл. откр. смены: " + res.getJSONObject("shiftInfo").getString("lastOpen").replace("T", " ") + "\n";
                Resultat += "Дата посл. докум. ФН: " + res.getJSONObject("fnInfo").getJSONObject("lastDoc").getString("dateTime").replace("T", " ") + "\n";
                Resultat += "Приход сумма: " + res.getJSONObject("shiftInfo").getJSONObject("check0").getString("sum") + "\n";
                Resultat += "Возврат прихода сумма: " + res.getJSONObject("shiftInfo").getJSONObject("check1").getString("sum") + "\n";
                Resultat += "Расход сумма: " + res.getJSONObject("shiftInfo").getJSONObject("check2").getString("sum") + "\n";
                Resultat += "Возврат расхода сумма: " + res.getJSONObject("shiftInfo").getJSONObject("check3").getString("sum") + "\n";
                Resultat += "Корррекция приход сумма: " + res.getJSONObject("shiftInfo").getJSONObject("check4").getString("sum") + "\n";
                Resultat += "Коррекция расход сумма: " + res.getJSONObject("shiftInfo").getJSONObject("check5").getString("sum") + "\n";
                Resultat += "Внесение сумма: " + res.getJSONObject("shiftInfo").getJSONObject("bring").getString("sum") + "\n";
                Resultat += "Снятие сумма: " + res.getJSONObject("shiftInfo").getJSONObject("withdraw").getString("sum") + "\n";
                Resultat += "Приход документов: " + res.getJSONObject("shiftInfo").getJSONObject("check0").getString("qty") + "\n";
                Resultat += "Возврат прихода документов: " + res.getJSONObject("shiftInfo").getJSONObject("check1").getString("qty") + "\n";
                Resultat += "Расход документов: " + res.getJSONObject("shiftInfo").getJSONObject("check2").getString("qty") + "\n";
                Resultat += "Возврат расхода документов: " + res.getJSONObject("shiftInfo").getJSONObject("check3").getString("qty") + "\n";
                Resultat += "Корррекция приход документов: " + res.getJSONObject("shiftInfo").getJSONObject("check4").getString("qty") + "\n";
                Resultat += "Коррекция расход документов: " + res.getJSONObject("shiftInfo").getJSONObject("check5").getString("qty") + "\n";
                Resultat += "Внесение документов: " + res.getJSONObject("shiftInfo").getJSONObject("bring").getString("qty") + "\n";
                Resultat += "Снятие документов: " + res.getJSONObject("shiftInfo").getJSONObject("withdraw").getString("qty") + "\n";
                Resultat += "Статус смены: " + (res.getJSONObject("shiftInfo").getBoolean("isOpen") ? "открыта" : "закрыта") + "\n";
                Resultat += "Статус чека: " + (res.getJSONObject("checkInfo").getBoolean("isOpen") ? "открыта" : "закрыта") + "\n";
                Resultat += "Номер текущей смены: " + res.getJSONObject("shiftInfo").getString("num") + "\n";
                Resultat += "Номер текущего чека: " + res.getJSONObject("checkInfo").getString("num") + "\n";
                Resultat += "Позиций в текущем чеке: " + res.getJSONObject("checkInfo").getString("goodsQty") + "\n";
                Resultat += "Статус ФН: " + res.getJSONObject("fnInfo").getString("status") + "\n";
                Resultat += "Номер последнего документа ФН: " + res.getJSONObject("fnInfo").getJSONObject("lastDoc").getString("num") + "\n";
                Resultat += "Кол-во не отправл. док. в ОФД: " + res.getJSONObject("fnInfo").getJSONObject("unsignedDocs").getString("qty") + "\n";
                return Resultat;
            } catch (JSONException e) {
                return "Сработало исключение";
            }
        }

        /**
         * The identity fields are written to AppState.kkt before the version is checked, so they
         * stay set even when 3030 is returned. The major version is the floor of protocolVer. For
         * example, "2.05" gives 2 and passes, while "1.10" gives 1 and returns 3030. JSON errors
         * return 3031.
         */
        public ErrMessage ProverkaSovmestimosti (String InputJSON)
        {
            try {
                JSONObject res = new JSONObject(InputJSON);
                AppState.kkt.kktNum = res.getString("kktNum");
                AppState.kkt.fnNum = res.getString("fnNum");
                AppState.kkt.model = res.getString("model");
                AppState.kkt.ВерсияПротокола = res.getString("protocolVer");
                float protocolVer = Float.parseFloat(res.getString("protocolVer"));
                int ver = (int) Math.floor(protocolVer);
                if (2 != ver) {
                    return new ErrMessage(3030, "Программа может работать с ККТ (" + AppState.kkt.TekKKT.Название_ККТ() + ") имеющими протокол взаимодействия 2.ХХ.\n\nУ данной ККТ (" + AppState.kkt.model + ") версия протокола: " + res.getString("protocolVer") + "\n\nПродолжение работы с этой ККТ невозможно.");
                }
            } catch (JSONException e) {
                return new ErrMessage(3031,"Ошибка при обработке ответа с отчетом от ККТ");
            }
            return new ErrMessage(0, " Нет ошибок");        }

        /**
         * Builds a short summary of model, serial number, software version and date, protocol
         * version and storage number. Any missing key returns the exception text.
         */
        public String KKT_info(String InputJSON) {
            try {
                JSONObject res = new JSONObject(InputJSON);
                String Resultat = "Подключено ККТ: " + res.getString("model") + "     ";
                Resultat += "Зав. №: " + res.getString("kktNum") + "\n ";
                Resultat += "Версия ПО: " + res.getString("programVer") + "   ";
                Resultat += res.getString("programDate").replace("T", " ") + "\n ";
                Resultat += "Версия протокола ККТ: " + res.getString("protocolVer") + "\n";
                Resultat += "Номер ФН: " + res.getString("fnNum");

                return Resultat;
            } catch (JSONException e) {
                return "Сработало исключение";
            }
        }

        /**
         * LinkedHashMap keeps the 12 keys in insertion order. If any key is missing, the map is
         * cleared, so the caller gets either all 12 entries or an empty map.
         */
        public Map<String,String> KKT_Info(ErrMessage req){
            Map<String,String> Result = new LinkedHashMap<String, String>();
            try {
                JSONObject res = new JSONObject(req.InputStringFromKKT);
                Result.put("model",res.getString("model"));
                Result.put("kktNum",res.getString("kktNum"));
                Result.put("fnNum",res.getString("fnNum"));
                Result.put("ffdFnVer",res.getString("ffdFnVer"));
                Result.put("ffdKktVer",res.getString("ffdKktVer"));
                Result.put("ffdTotalVer",res.getString("ffdTotalVer"));
                Result.put("mac",res.getString("mac"));
                Result.put("programVer",res.getString("programVer"));
                Result.put("programDate",res.getString("programDate"));
                Result.put("protocolVer",res.getString("protocolVer"));
                Result.put("dateTime",res.getString("dateTime"));
                Result.put("crc",res.getString("crc"));
            } catch (JSONException e) {
                Result.clear();
                return Result;
            }
            return Result;
        }

    }
}
