/*
 * Each register operation — shift, report, receipt, text print and check — opens a TCP connection
 * and a login session, sends its commands with the session key, then closes both, so nothing stays
 * connected between operations. Connection settings, the tax-system flag, the registered
 * tax-system mask and the session key are static, so every instance shares them. Socket work runs
 * on a short-lived thread that the caller joins at once, so the calling thread waits until the
 * connect or the exchange ends or times out. Each reply goes through
 * ErrMessage.response_processing, and the steps that follow read its KOD and InputStringFromKKT.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;

/**
 * Меркурий 119Ф (ФФД 1.2): сетевая ККТ с тем же JSON-протоколом по TCP, что и у Меркурий UZ
 * (4 байта длины big-endian + JSON, сессия OpenSession … CloseSession на каждую операцию, те же
 * настройки связи и значения по умолчанию, "нет смены" = 310), но для России: СНО и реквизиты
 * кассира в чеке, коды НДС, способ и предмет расчета в позиции, зарегистрированные в ККТ СНО
 * (GetCommonInfo.taxSystem, бит i = СНО с кодом i) и печать текста со штрихкодом (PrintText).
 */
public class KKT_Mercury_119 extends KKT {

    // --------------------------------------- Настройки связи с ККТ
    static private String Login = "admin";          // логин для подключения к указанной ККТ
    static private String Passw = "22";             // пароль для подключения к указанной ККТ
    static private String Passw_Svyaz = "Mercury";  // пароль для связи с ККТ
    /**
     * Applies only to connecting; reads use ТаймаутОтвета through setSoTimeout.
     */
    static private int Timeout = 1500;              // Таймаут подключения (в миллисекундах)
    static private final int ТаймаутОтвета = 30000; // Таймаут ответа ККТ (в миллисекундах)

    static private String mServerName = "";         // адрес ККТ (ip-адрес сервера)
    static private int    mServerPort = 49152;      // порт ККТ

    static private boolean использоватьТолькоЗарегистрированныеСНО = true;
    /**
     * Set only by ПроверкаСовместимости, so it stays 0 until a compatibility check succeeds. The
     * GetCommonInfo reply that ПробитьЧек reads does not update it.
     */
    static private int taxSystem = 0;               // зарегистрированные СНО, из GetCommonInfo

    /**
     * Taken from the OpenSession reply and sent with every later command, CloseSession included;
     * nothing clears it afterwards.
     */
    static private String sessionKey = "";          // ключ текущей сессии между приложением и ККТ

    // ------------- Работа с ip
    private Socket mSocket = null;

    // Установить соединение с ККТ
    private ErrMessage openConnection() {
        // Any earlier socket is closed first, so each instance holds at most one socket.
        closeConnection();
        // Android rejects network access on the main thread, so the connect runs on its own
        // thread; join then makes the call synchronous again.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocket = new Socket();
                    mSocket.connect(new InetSocketAddress(mServerName, mServerPort), Timeout);
                    // Every reply read on this socket waits at most ТаймаутОтвета before the read
                    // fails.
                    mSocket.setSoTimeout(ТаймаутОтвета);
                } catch (Exception e) {
                    // A null mSocket after join is the only failure signal, and it maps to code
                    // 2011.
                    mSocket = null;
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {}

        if (mSocket == null) {
            return new ErrMessage(2011,"Не удалось подключиться к ККТ " + mServerName + ":" + Integer.toString(mServerPort));
        }
        return new ErrMessage(0,"Установлено соединение с ККТ ");
    }

    // Закрыть соединение с ККТ
    private void closeConnection() {
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
            } catch (IOException e) {
            }
        }
        // Cleared even when the socket was already closed, which is how sendData tells that no
        // connection exists.
        mSocket = null;
    }

    // Отправка данных в ККТ: 4 байта длины (big-endian), затем JSON; ответ в том же виде
    private String result = "";
    /**
     * Sends one frame and waits for one framed reply. A failed or missing reply leaves result
     * empty, and that empty string is still passed to response_processing.
     */
    private ErrMessage sendData(byte[] data) {
        if (mSocket == null || mSocket.isClosed()) {
            return new ErrMessage(2012,"Не удалось подключиться к ККТ " + mServerName + ":" + Integer.toString(mServerPort));
        }
        try {
            final ByteArrayOutputStream byout = new ByteArrayOutputStream();
            // The length goes high byte first, so a 300-byte body gets the prefix 00 00 01 2C.
            byout.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
            byout.write(data);

            // Reset so a failed exchange cannot hand back the previous reply.
            result = "";
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Writing and reading share the worker thread, so the write is also kept
                        // off the calling thread.
                        byout.writeTo(mSocket.getOutputStream());
                        mSocket.getOutputStream().flush();

                        // читаем
                        byte[] size_b = new byte[4];
                        // A read may return fewer bytes than asked, so the loop below keeps
                        // reading until all four length bytes arrive or the stream ends.
                        int got = 0, n;
                        while (got < 4 && (n = mSocket.getInputStream().read(size_b, got, 4 - got)) != -1) got += n;
                        int size = ByteBuffer.wrap(size_b).getInt();
                        // A short header or a negative length leaves result empty.
                        if (got < 4 || size < 0) return;

                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        // The buffer is at most 8192 bytes; a zero length gives an empty buffer,
                        // skips the loop, and yields an empty result.
                        byte[] chunk = new byte[Math.min(size, 8192)];
                        int remaining = size;
                        // Stops when the declared length has arrived or the stream ends early; a
                        // short body is decoded as far as it got.
                        while (remaining > 0 && (n = mSocket.getInputStream().read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                            received.write(chunk, 0, n);
                            remaining -= n;
                        }
                        result = new String(received.toByteArray(), "UTF-8");
                    } catch (Exception e) {
                    }
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {}

            // Any exception on the worker thread only shows up here as an empty result.
            return new ErrMessage().response_processing(result);
        } catch (IOException e) {
            return new ErrMessage(2013, "Ошибка при отправке данных");
        }
    }

    // -------------------- Данные ККТ

    @Override
    public String О_модуле() {return "Меркурий 119Ф 1.2";}

    @Override
    public String Название_ККТ() { return AppState.НазваниеККТ_Меркурий_119F; }

    @Override
    public boolean Интерфейс_TCP() {
        // Makes ИнтерфейсПолучить return 3, the TCP code.
        return true;
    }

    @Override
    public int getFfdVersion() {
        return 4;   // ФФД 1.2
    }

    @Override
    public int getTaxSystem() {
        // Returns the static mask, which is shared by every instance.
        return taxSystem;
    }

    @Override
    public boolean УстановитьПараметр(String НаименованиеПараметра, boolean ЗначениеПараметра) {
        if (НаименованиеПараметра.equals("использоватьТолькоЗарегистрированныеСНО")) {
            использоватьТолькоЗарегистрированныеСНО = ЗначениеПараметра;
            return true;
        }
        return super.УстановитьПараметр(НаименованиеПараметра, ЗначениеПараметра);
    }

    @Override
    public boolean ПолучитьПараметр_B(String НаименованиеПараметра) {
        if (НаименованиеПараметра.equals("использоватьТолькоЗарегистрированныеСНО")) {
            return использоватьТолькоЗарегистрированныеСНО;
        }
        return super.ПолучитьПараметр_B(НаименованиеПараметра);
    }

    @Override
    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject jobj) {
        if (jobj == null) {
            return;
        }
        try {
            // The six connection keys are read in order, and the first missing key stops loading.
            // Without Login, for example, mServerName, mServerPort and Passw_Svyaz are updated,
            // while Login, Passw, Timeout and the flag keep their old values.
            mServerName = jobj.getString("mServerName");
            mServerPort = jobj.getInt("mServerPort");
            Passw_Svyaz = jobj.getString("Passw_Svyaz");
            Login = jobj.getString("Login");
            Passw = jobj.getString("Passw");
            Timeout = jobj.getInt("Timeout");
            if (jobj.has("использоватьТолькоЗарегистрированныеСНО"))
                использоватьТолькоЗарегистрированныеСНО = jobj.getBoolean("использоватьТолькоЗарегистрированныеСНО");
        } catch (JSONException e) {
        }
    }

    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        // Writes the same keys that ЗагрузитьНастрокиВ_ККТ_JSON reads, so saved settings load back
        // unchanged.
        JSONObject j_obj = new JSONObject();
        try {
            j_obj.put("НаименованиеKKT", Название_ККТ());
            j_obj.put("О_модуле", О_модуле());
            j_obj.put("mServerName", mServerName);
            j_obj.put("mServerPort", mServerPort);
            j_obj.put("Passw_Svyaz", Passw_Svyaz);
            j_obj.put("Login", Login);
            j_obj.put("Passw", Passw);
            j_obj.put("Timeout", Timeout);
            j_obj.put("использоватьТолькоЗарегистрированныеСНО", использоватьТолькоЗарегистрированныеСНО);
            return j_obj;
        } catch (JSONException e) {
            return null;
        }
    }

    // Форма настройки после проверки связи показывает модель ККТ, поэтому проверка связи
    // читает и общие данные ККТ.
    @Override
    public ErrMessage ПроверкаСвязиС_ККТ() {
        return ПроверкаСовместимости();
    }

    @Override
    public ErrMessage ПроверкаСовместимости() {
        // Cleared first, so a failed check leaves the identifiers empty rather than showing stale
        // ones.
        AppState.kkt.kktNum = "";
        AppState.kkt.fnNum = "";
        AppState.kkt.model = "";
        AppState.kkt.ВерсияПротокола = "";

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = OpenSessionKKT();
        // The close is still attempted after a failed open. By then the socket is already gone, so
        // the close only yields an ignored 2012.
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }

        // 2. Получим данные от ккт
        final ErrMessage errCommonInfo = GetCommonInfo();
        // The session is closed before the reply is parsed, so the register is released even when
        // the reply is malformed.
        CloseSessionKKT();
        if (errCommonInfo.KOD != 0) {
            return errCommonInfo;
        }

        // 3. Обработка и сохранение ответа от ККТ
        try {
            final JSONObject response = new JSONObject(errCommonInfo.InputStringFromKKT);
            AppState.kkt.kktNum = response.getString("kktNum");
            AppState.kkt.fnNum = response.getString("fnNum");
            AppState.kkt.model = response.getString("model");
            AppState.kkt.ВерсияПротокола = response.getString("protocolVer");
            // optInt keeps 0 when the reply has no taxSystem, which leaves no system marked as
            // registered.
            taxSystem = response.optInt("taxSystem", 0);
        } catch (JSONException e) {
            return new ErrMessage(3031,"Ошибка при обработке ответа с отчетом от ККТ");
        }
        return new ErrMessage(0," Нет ошибок");
    }

    @Override
    public ErrMessage ОткрытиеСмены() {
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }
        // The shift command's result is returned and the session close result is discarded;
        // ЗакрытиеСмены and X_отчет follow the same pattern.
        final ErrMessage errOpenShift = OpenShift();
        CloseSessionKKT();
        return errOpenShift;
    }

    @Override
    public ErrMessage ЗакрытиеСмены() {
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }
        final ErrMessage errCloseShift = CloseShift();
        CloseSessionKKT();
        return errCloseShift;
    }

    @Override
    public ErrMessage X_отчет() {
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }
        final ErrMessage errPrintReport = PrintReport();
        CloseSessionKKT();
        return errPrintReport;
    }

    // Печать текста и штрихкода (QR) одним документом: предчек оплаты СБП
    public ErrMessage PrintBarcodeAndText(String text, String barcode) {
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }
        // Text and barcode go in one PrintText command within a single session.
        final ErrMessage errPrint = PrintText(text, barcode);
        CloseSessionKKT();
        return errPrint;
    }

    @Override
    public ErrMessage ПробитьЧек(final String check_Json, final String Customer, final String Operation) {
        // 0. Разбираем данные чека
        final int checkType, СНО;
        // All input is parsed before connecting, so bad data fails with 3022 without touching the
        // register.
        final String Покупатель, ДопРеквизитЧека, Оплата, РеквизитыПокупателя, произвольнаяСтрока;
        final JSONObject Кассир;
        try {
            final JSONObject check = new JSONObject(check_Json);
            checkType = check.getInt("ТипЧека_Код");
            СНО = check.getInt("СНО_Код");
            Покупатель = check.getString("Покупатель");
            ДопРеквизитЧека = check.getString("ДопРеквизитЧека");
            // Кассир is required here; a missing object gives 3022.
            Кассир = check.getJSONObject("Кассир");
            final JSONObject opl = new JSONObject(Operation);
            Оплата = opl.getString("Оплата");
            РеквизитыПокупателя = opl.optString("РеквизитыПокупателя", "");
            произвольнаяСтрока = opl.optString("произвольнаяСтрока", "");
        } catch (JSONException e) {
            return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
        }

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }

        ErrMessage errReset = ResetCheck(); // Сбрасываем чек перед печатью
        if (errReset.KOD != 0) {
            CloseSessionKKT();
            return errReset;
        }

        // 1б. получим общие данные ККТ
        final ErrMessage errCommonInfo = GetCommonInfo();
        if (errCommonInfo.KOD != 0) {
            CloseSessionKKT();
            return errCommonInfo;
        }

        // 2. Открываем чек; 310 - нет смены на ККТ: открываем смену и повторяем один раз
        ErrMessage errOpenCheck = OpenCheck(checkType, СНО, Кассир, Покупатель, ДопРеквизитЧека);
        if (errOpenCheck.KOD == 310) {
            final ErrMessage errOpenShift = OpenShift();
            if (errOpenShift.KOD != 0) {
                CloseSessionKKT();
                return errOpenShift;
            }
            // Retried once only. A second 310, or any other error, falls through to the reset
            // below.
            errOpenCheck = OpenCheck(checkType, СНО, Кассир, Покупатель, ДопРеквизитЧека);
        }
        if (errOpenCheck.KOD != 0) {
            // The reset result is ignored; the caller sees the open-check error.
            ResetCheck();
            CloseSessionKKT();
            return errOpenCheck;
        }

        // 3. Добавляем позиции в чек
        for (int i = 0; i < AppState.Товары.size(); i++) {
            // The first rejected item aborts the receipt: the open check is reset and that item's
            // error is returned.
            final ErrMessage errAddPosition = AddGoods(AppState.Товары.get(i));
            if (errAddPosition.KOD != 0) {
                ResetCheck();
                CloseSessionKKT();
                return errAddPosition;
            }
        }

        // 4. Закрываем чек с оплатой
        final ErrMessage errCloseCheck = CloseCheck(Оплата, РеквизитыПокупателя);
        // If closing fails, the check is reset before the error goes back.
        if (errCloseCheck.KOD != 0) {
            ResetCheck();
            CloseSessionKKT();
            return errCloseCheck;
        }

        // 5. Произвольный текст после чека (например, данные об оплате СБП)
        if (!произвольнаяСтрока.equals("")) {
            // Its result is ignored, because the receipt is already closed and a text print
            // failure must not turn the operation into an error.
            PrintText(произвольнаяСтрока, "");
        }
        CloseSessionKKT();

        // 6. Результат: ответ на CloseCheck и данные ККТ
        final ErrMessage err_out = new ErrMessage();
        try {
            // The CloseCheck reply is the base. The model and serial numbers, plus any version,
            // mac and crc keys present in GetCommonInfo, are copied into it.
            final JSONObject jsonObjCh = new JSONObject(errCloseCheck.InputStringFromKKT);
            final JSONObject j_obj = new JSONObject(errCommonInfo.InputStringFromKKT);
            jsonObjCh.put("model", j_obj.getString("model"));
            jsonObjCh.put("kktNum", j_obj.getString("kktNum"));
            jsonObjCh.put("fnNum", j_obj.getString("fnNum"));
            for (String key : new String[]{"ffdFnVer", "ffdKktVer", "ffdTotalVer", "mac", "programVer", "programDate", "protocolVer", "crc"}) {
                if (j_obj.has(key)) jsonObjCh.put(key, j_obj.getString(key));
            }
            err_out.InputStringFromKKT = jsonObjCh.toString();
            err_out.Message = "Нет ошибок";
        } catch (JSONException e) {
            // If merging fails, the raw CloseCheck reply is still passed back, now with code 3031,
            // since the receipt was already closed.
            return new ErrMessage(3031, "Ошибка при обработке ответа с отчетом от ККТ", errCloseCheck.InputStringFromKKT);
        }
        return err_out;
    }

    // --------------------- Команды ---------------------------------------------------------------------
    private JSONObject команда(String command) throws JSONException {
        // Every command after login carries the current static sessionKey.
        JSONObject json_to_kkt = new JSONObject();
        json_to_kkt.put("sessionKey", sessionKey);
        json_to_kkt.put("command", command);
        return json_to_kkt;
    }

    private JSONObject кассир(String ФИО, String ИНН) throws JSONException {
        JSONObject Json_cashierInfo = new JSONObject();
        Json_cashierInfo.put("cashierName", ФИО);
        // The INN is left out when empty rather than sent as an empty string.
        if (!ИНН.equals("")) Json_cashierInfo.put("cashierINN", ИНН);
        return Json_cashierInfo;
    }

    // OpenCheck, Открытие чека.
    public ErrMessage OpenCheck(int checkType, int taxSystem, JSONObject Кассир, String Покупатель, String additionalProps) {
        try {
            JSONObject json_to_kkt = команда("OpenCheck");
            json_to_kkt.put("checkType", checkType);
            json_to_kkt.put("taxSystem", taxSystem);
            // An empty or missing КассирФИО falls back to the default cashier name; the INN has no
            // default.
            String ФИО = Кассир.optString("КассирФИО", "");
            json_to_kkt.put("cashierInfo", кассир(ФИО.equals("") ? AppState.ПоУмолчанию_КассирФИО : ФИО, Кассир.optString("КассирИНН", "")));
            // The key is present only when printing is off; otherwise the register's own default
            // applies.
            if (!AppState.ПечататьЧекНаПринтереККТ) json_to_kkt.put("printDoc", false);
            if (additionalProps.length() > 0) json_to_kkt.put("additionalProps", additionalProps);
            // The buyer JSON must hold both Наименование and ИНН; either missing gives 3017.
            if (Покупатель.length() > 0) {
                JSONObject data = new JSONObject(Покупатель);
                JSONObject buyerInfo = new JSONObject();
                buyerInfo.put("buyerName", data.getString("Наименование"));
                buyerInfo.put("buyerINN", data.getString("ИНН"));
                json_to_kkt.put("buyerInfo", buyerInfo);
            }
            return sendData(json_to_kkt.toString().getBytes());
        } catch (JSONException e) {
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }
    }

    // AddGoods, Добавление позиции: количество в тысячных, цена единицы (сумма строки / количество)
    // в копейках, код НДС, способ и предмет расчета.
    public ErrMessage AddGoods(ReceiptItem Item) {
        try {
            JSONObject json_to_kkt = команда("AddGoods");
            // Only a non-empty code and series extracted from the marking data is sent.
            if (Item.ДанныеМаркировки != null && !Item.ДанныеМаркировки.equals("")) {
                String код_и_Серия = new Marking_old().getMarking().получитьКодТовара_И_Серию(Item.ДанныеМаркировки);
                if (!код_и_Серия.equals("")) json_to_kkt.put("marking", код_и_Серия);
            }
            if (Item.EAN != null && !Item.EAN.equals("")) json_to_kkt.put("barcode", Item.EAN);
            json_to_kkt.put("productName", Item.НаименованиеТовара);
            // For example, 1.5 units become 1500.0.
            json_to_kkt.put("qty", Item.Количество * 1000.0);
            // Сумма already includes any discount, so the discount is spread per unit. A sum of
            // 200 for 2 units gives 100 × 100 = 10000 kopecks before AppState.округлить and the
            // cast to long.
            json_to_kkt.put("price", (long) AppState.округлить(Item.Сумма / Item.Количество * 100));
            json_to_kkt.put("taxCode", Item.КодНДС);
            json_to_kkt.put("paymentFormCode", Item.СпособРасчета);
            json_to_kkt.put("productTypeCode", Item.ПредметРасчета);
            return sendData(json_to_kkt.toString().getBytes());
        } catch (JSONException e) {
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }
    }

    // CloseCheck, Закрытие чека: оплата в копейках, телефон или e-mail покупателя.
    public ErrMessage CloseCheck(String Payment, String sendCheckTo) {
        try {
            JSONObject json_to_kkt = команда("CloseCheck");
            // Payment must parse as a JSON object; otherwise the result is 3018, not the 3017 used
            // by the other commands.
            json_to_kkt.put("payment", new JSONObject(Payment));
            if (sendCheckTo.length() > 0) json_to_kkt.put("sendCheckTo", sendCheckTo);
            return sendData(json_to_kkt.toString().getBytes());
        } catch (JSONException e) {
            return new ErrMessage(3018,"Не удалось отправить команду на ККТ");
        }
    }

    // PrintText, Печать текста (и штрихкода, если задан).
    public ErrMessage PrintText(String text, String barcode) {
        try {
            JSONObject json_to_kkt = команда("PrintText");
            json_to_kkt.put("text", text);
            if (barcode.length() > 0) json_to_kkt.put("barcode", barcode);
            return sendData(json_to_kkt.toString().getBytes());
        } catch (JSONException e) {
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }
    }

    /**
     * Builds the commands that need no data of their own: сКассиром adds the default cashier, and
     * a negative reportCode leaves the key out.
     */
    private ErrMessage простаяКоманда(String command, boolean сКассиром, int reportCode) {
        try {
            JSONObject json_to_kkt = команда(command);
            if (сКассиром) json_to_kkt.put("cashierInfo", кассир(AppState.ПоУмолчанию_КассирФИО, AppState.ПоУмолчанию_КассирИНН));
            if (reportCode >= 0) json_to_kkt.put("reportCode", reportCode);
            return sendData(json_to_kkt.toString().getBytes());
        } catch (JSONException e) {
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }
    }

    public ErrMessage ResetCheck()    { return простаяКоманда("ResetCheck", false, -1); }
    public ErrMessage OpenShift()     { return простаяКоманда("OpenShift", true, -1); }
    public ErrMessage CloseShift()    { return простаяКоманда("CloseShift", true, -1); }
    public ErrMessage PrintReport()   { return простаяКоманда("PrintReport", false, 0); }  // 0 - X отчет
    public ErrMessage GetCommonInfo() { return простаяКоманда("GetCommonInfo", false, -1); }

    // OpenSession, Открыть сессию.
    private ErrMessage OpenSession() {
        JSONObject json_to_kkt = new JSONObject();
        try {
            // The only command sent without a live session, so its key is the literal text "null".
            json_to_kkt.put("sessionKey", "null");
            json_to_kkt.put("command", "OpenSession");
            json_to_kkt.put("connectionPassword", Passw_Svyaz);
            json_to_kkt.put("login", Login);
            json_to_kkt.put("password", Passw);
        } catch (JSONException e) {
            return new ErrMessage(3014,"Ошибка при отправке данных");
        }
        ErrMessage err = sendData(json_to_kkt.toString().getBytes());
        if (err.KOD != 0) {
            return err;
        }
        try {
            // The key is stored only after a successful reply. A reply without sessionKey gives
            // 3015 and leaves the old key in place.
            sessionKey = new JSONObject(err.InputStringFromKKT).getString("sessionKey");
        } catch (JSONException e) {
            return new ErrMessage(3015,"Ошибка при обработке принятых данных");
        }
        return err;
    }

    // 1. Установить соединение с ККТ 2. Создание сессии с ККТ
    public ErrMessage OpenSessionKKT() {
        // Pairs with CloseSessionKKT; each failure branch closes the socket before returning.
        ErrMessage err = openConnection();
        if (err.KOD != 0) {
            closeConnection();
            return err;
        }
        err = OpenSession();
        if (err.KOD != 0) {
            // A failed login closes the socket here, so the caller's follow-up CloseSessionKKT
            // finds no socket and gets 2012.
            closeConnection();
        }
        return err;
    }

    // 1. Закрытие сессии с ККТ 2. Закрытие соединения с ККТ
    public ErrMessage CloseSessionKKT() {
        // CloseSession is sent with the current key, and the socket is closed whether or not the
        // command succeeded.
        ErrMessage err = простаяКоманда("CloseSession", false, -1);
        closeConnection();
        return err;
    }
}
