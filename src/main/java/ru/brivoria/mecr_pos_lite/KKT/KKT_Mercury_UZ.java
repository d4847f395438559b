/*
 * Drives a fiscal cash register over TCP by exchanging JSON commands, each framed with a 4-byte
 * length prefix. Each public operation (connection check, compatibility check, open or close
 * shift, X report, sale) follows the same order. It calls OpenSessionKKT, which opens the socket
 * and then gets a sessionKey. It then sends one or more commands carrying that key through
 * sendData, and finishes with CloseSessionKKT, which sends CloseSession and closes the socket.
 * Connection settings and sessionKey are static, so every instance shares them. The socket and the
 * last response text belong to each instance. sendData blocks the caller until the write and the
 * read helper threads have both finished.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.Tabs;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Fills in the base-class hooks for a device reached only over TCP, with settings passed in and
 * out as JSON.
 */
public class KKT_Mercury_UZ extends  KKT {

    // --------------------------------------- Настройки связи с ККТ
    static private String Login = "admin";          // логин для подключения к указанной ККТ
    static private String Passw = "22";             // пароль для подключения к указанной ККТ
    static private String Passw_Svyaz = "Mercury";  // пароль для связи с ККТ
    /**
     * Applies only to establishing the TCP connection; waiting for replies is governed by the
     * separate response timeout below.
     */
    static private int Timeout = 1500;                 // Таймаут подключения (в миллисекундах)
    /**
     * Set as the socket read timeout. A device that stays silent for 30 000 ms makes the blocking
     * read throw, which leaves the response text empty.
     */
    static private final int ТаймаутОтвета = 30000;    // Таймаут ответа ККТ (в миллисекундах)

    /**
     * Stays empty until ЗагрузитьНастрокиВ_ККТ_JSON supplies an address.
     */
    static private String mServerName = "";           // адрес ККТ (ip-адрес сервера)
    static private int    mServerPort = 49152;           // порт ККТ

    /**
     * Replaced by OpenSession with the value the device returns, then sent in every later command.
     * Because it is static, all instances share the same key.
     */
    static private String sessionKey = "";    // ключ текущей сессии между приложением и ККТ

    public String get_mServerName() {return mServerName;}
    public int get_mServerPort() {return mServerPort;}
    public int get_Timeout() {return Timeout;}
    public String get_Passw_Svyaz() {return Passw_Svyaz;}
    public String get_Login() {return Login;}
    public String get_Passw() {return Passw;}
    String get_sessionKey() {return sessionKey;}

    // ------------- Работа с ip
    private Socket mSocket = null;

    // Установить соединение с ККТ
    private ErrMessage openConnection() {
        // Drops any previous socket first, so this instance never holds more than one connection.
        closeConnection();   // сначала закрываем старое соединение

        // устанавливаем соединение
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The socket is assigned before connect. Resetting it to null on any failure
                    // makes the null check below the only success signal.
                    mSocket = new Socket();
                    mSocket.connect(new InetSocketAddress(mServerName, mServerPort), Timeout);
                    mSocket.setSoTimeout(ТаймаутОтвета);
                } catch (Exception e) {
                    mSocket = null;
                }
            }
        });

        thread.start();
        try {
            // An interrupt during the wait is ignored, and the outcome is still judged by whether
            // mSocket is null.
            thread.join();
        } catch (InterruptedException e) {}

        // Проверим

        if (mSocket == null) {
            return new ErrMessage(2011,"Не удалось подключиться к ККТ " + mServerName + ":" + Integer.toString(mServerPort));
        }

        return new ErrMessage(0,"Установлено соединение с ККТ ");
    }

    // Закрыть соединение с ККТ
    private void closeConnection() {
        // Safe to call repeatedly or with no socket; mSocket always ends up null.
        if (mSocket != null) {
            if (!mSocket.isClosed()) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                } finally {
                    mSocket = null;
                }
            }
        }
        mSocket=null;
    }

    // Отправка данных в ККТ
    private String result = "";
    /**
     * Sends one framed request and returns one framed reply, so the socket must already be open
     * from openConnection. The frame is a big-endian 4-byte payload length followed by the
     * payload. The reply is read the same way, decoded as UTF-8 and handed to
     * ErrMessage.response_processing, whose result carries KOD and InputStringFromKKT to the
     * callers.
     */
    private ErrMessage sendData(byte[] data) {
        if (mSocket == null || mSocket.isClosed()) {
            return new ErrMessage(2012,"Не удалось подключиться к ККТ " + mServerName + ":" + Integer.toString(mServerPort));
        }

        // первые 4 байта - размер посылки
        try {
            ByteArrayOutputStream byout = new ByteArrayOutputStream();
            // Big-endian length prefix; for example, a 300-byte payload is preceded by 00 00 01
            // 2C.
            byout.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
            byout.write(data);

            final ByteArrayOutputStream byout1 = byout;
            // A one-element array lets the anonymous Runnable report failure, because captured
            // locals must be effectively final.
            final boolean[] writeFailed = {false};

            // записываем
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byout1.writeTo(mSocket.getOutputStream());
                        mSocket.getOutputStream().flush();
                    } catch (Exception e) {
                        writeFailed[0] = true;
                    }

                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {}

            if (writeFailed[0]) {
                return new ErrMessage(2013, "Ошибка при отправке данных");
            }

            // Cleared before reading so that a failed or empty read yields "" rather than the
            // previous command's reply.
            result = "";

            // читаем
            Thread thread1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        int b;
                        // Collects the reply length one byte at a time and leaves the loop as soon
                        // as the fourth byte is stored.
                        while ((b = mSocket.getInputStream().read()) != -1) {
                            if (buffer.position() < buffer.limit())
                            {
                                buffer.put((byte) b);
                                if (buffer.position() >= buffer.limit())
                                    break;
                            }
                        }

                        // ByteBuffer reads big-endian by default, matching the prefix written
                        // above; for example, bytes 00 00 00 10 give 16.
                        int size = ByteBuffer.wrap(buffer.array()).getInt();
                        // A negative length leaves result as "".
                        if (size < 0) {
                            return;
                        }

                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        // The chunk size is capped at 8192 bytes. A 20000-byte reply is read as at
                        // most 8192, 8192 and 3616 bytes. A size of 0 skips the loop and yields
                        // "".
                        byte[] chunk = new byte[Math.min(size, 8192)];
                        int remaining = size;
                        int n;
                        // A single read may return fewer bytes than asked for, so remaining counts
                        // down until the declared size has been consumed or the stream ends.
                        while (remaining > 0 && (n = mSocket.getInputStream().read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                            received.write(chunk, 0, n);
                            remaining -= n;
                        }

                        // result is set only here, so any exception earlier in the reader, such as
                        // a read timeout, leaves it as "".
                        result = new String(received.toByteArray(), "UTF-8");
                    } catch (Exception e) {
                    }
                }
            });
            thread1.start();
            try {
                thread1.join();
            } catch (InterruptedException e) {}

            return new ErrMessage().response_processing(result);

        } catch (IOException e) {
            // Covers failures while building the frame in memory, before anything is sent.
            return new ErrMessage(2013, "Ошибка при отправке данных");
        }
    }

    // -------------------- Данные ККТ

    @Override
    public String О_модуле() {return "Меркурий UZ 1.XX";}

    @Override
    public String Страна() {return "UZ";}

    @Override
    public String Название_ККТ() { return "Меркурий UZ"; }

    @Override
    public boolean Интерфейс_TCP() {
        return true;
    }

    @Override
    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject jobj) {
        // A null argument leaves every setting unchanged.
        if(jobj == null){
            return;
        }
        // Keys are read in order and the first missing key throws. Settings read before it keep
        // their new values, and the rest keep their old ones.
        try {
            mServerName =  jobj.getString("mServerName");
            mServerPort = jobj.getInt("mServerPort");
            Passw_Svyaz = jobj.getString("Passw_Svyaz");
            Login = jobj.getString("Login");
            Passw = jobj.getString("Passw");
            Timeout =  jobj.getInt("Timeout");
        } catch (JSONException e) {
        }
    }

    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        JSONObject j_obj;
        j_obj = new JSONObject();
        try {
            // The key is "НаименованиеKKT". This key and О_модуле are informational only; the
            // other six keys are the ones ЗагрузитьНастрокиВ_ККТ_JSON reads back.
            j_obj.put("Наименование"+"KKT", Название_ККТ());
            j_obj.put(  "О_модуле" , О_модуле() );
            j_obj.put("mServerName" ,  mServerName);
            j_obj.put("mServerPort" , mServerPort);
            j_obj.put( "Passw_Svyaz" , Passw_Svyaz);
            j_obj.put("Login" , Login);
            j_obj.put("Passw" , Passw);
            j_obj.put("Timeout" , Timeout);
            return j_obj;

        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public ErrMessage ПроверкаСвязиС_ККТ() {
        // A full session open followed by a close. Only the open result is returned, and the close
        // result is discarded.
        ErrMessage err = OpenSessionKKT();

        CloseSessionKKT();

        return err;
    }

    @Override
    public ErrMessage ПроверкаСовместимости() {

        // ---------------------------------------
        AppState.kkt.kktNum = "";
        AppState.kkt.fnNum = "";
        AppState.kkt.model = "";
        AppState.kkt.ВерсияПротокола = "";

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }

        // 2. Получим данные от ккт
        final ErrMessage errCommonInfo = GetCommonInfo();
        if (errCommonInfo.KOD != 0) {
            CloseSessionKKT(); // закрываем соединение и выходим с ошибкой
            return errCommonInfo;
        }

        // The session can be closed before parsing, because everything needed is already in
        // errCommonInfo.
        CloseSessionKKT();

        // 3. Обработка и сохранение ответа от ККТ
        try {
            final JSONObject response = new JSONObject(errCommonInfo.InputStringFromKKT);
            AppState.kkt.kktNum = response.getString("kktNum");
            AppState.kkt.fnNum = response.getString("fnNum");
            AppState.kkt.model = response.getString("model");
            // These fields are stored before the version check, so they stay filled even when the
            // version is rejected.
            AppState.kkt.ВерсияПротокола = response.getString("protocolVer");

            // Поддерживается только протокол версии 3.XX
            if (3 !=   (int) Math.floor( Float.parseFloat(response.getString("protocolVer"))    )  ){

                return new ErrMessage(3030,"Программа может работать с ККТ (" + AppState.kkt.TekKKT.Название_ККТ() + ") имеющими протокол взаимодействия 3.ХХ.\n" +
                        "\n" +
                        "У данной ККТ (" +  AppState.kkt.model + ") версия протокола: " + response.getString("protocolVer")+"\n" +
                        "\n" +
                        "Продолжение работы с этой ККТ невозможно.");
            }

        } catch (JSONException e) {
            return new ErrMessage(3031,"Ошибка при обработке ответа с отчетом от ККТ");
        }
        // ---------------------------------------
        return new ErrMessage(0," Нет ошибок");
    }

    @Override
    public ErrMessage ОткрытиеСмены() {

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }

        // 2. Открываем смену
        final ErrMessage errOpenShift = OpenShift();
        if (errOpenShift.KOD != 0) {
            CloseSessionKKT();  // закрываем соединение и выходим с ошибкой
            return errOpenShift;
        }

        // On success, the OpenShift reply is returned unchanged, including its InputStringFromKKT.
        CloseSessionKKT();

        // ---------------------------------------
        return errOpenShift;
    }

    @Override
    public ErrMessage ЗакрытиеСмены() {

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }

        // 2. Закрываем смену
        final ErrMessage errCloseShift = CloseShift();
        if (errCloseShift.KOD != 0) {
            CloseSessionKKT();  // закрываем соединение и выходим с ошибкой
            return errCloseShift;
        }

        CloseSessionKKT();

        return errCloseShift; // Ошибок нет, все ок.
    }

    @Override
    public ErrMessage X_отчет() {

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }

        // 2. Печатаем отчет без гашения на ККТ
        final ErrMessage errPrintReport = PrintReport();
        if (errPrintReport.KOD != 0) { // Ошибка при печати отчета на ККТ
            CloseSessionKKT(); // закрываем соединение и выходим с ошибкой
            return errPrintReport;
        }

        // The session is closed on success too; the caller receives the PrintReport reply.
        CloseSessionKKT();

        return errPrintReport;
    }

    /**
     * Runs a whole sale in one session: reset any open check, read device info, open the check
     * (opening a shift if needed), add every item in AppState.Товары, then close with the payment
     * taken from the "Оплата" field of Operation. Any failure after the check is opened sends
     * ResetCheck before disconnecting.
     */
    @Override
    public ErrMessage ПробитьЧек(final String docNum, final String DataMarker, final String Operation) {

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = OpenSessionKKT();
        if (err.KOD != 0) {
            CloseSessionKKT();
            return err;
        }

        // Clears a check that an earlier interrupted sale may have left open, so that OpenCheck
        // starts clean.
        ErrMessage errReset = ResetCheck(); // Сбрасываем чек перед печатью
        if (errReset.KOD != 0) {
            CloseSessionKKT();
            return errReset;
        }

        // 1б. получим общие данные ККТ

        final ErrMessage errCommonInfo = GetCommonInfo();
        if (errCommonInfo.KOD != 0) {
            CloseSessionKKT(); // закрываем соединение и выходим с ошибкой
            return errCommonInfo;
        }

        // 2. Открываем чек
        ErrMessage errOpenCheck = OpenCheck(AppState.ТипЧека_Код);
        // After a 310 reply a shift is opened and OpenCheck is retried exactly once; a second
        // failure is returned without retrying.
        if (errOpenCheck.KOD == 310){        // нет смены на ККТ
            final ErrMessage errOpenShift = OpenShift();
            if (errOpenShift.KOD != 0) {
                // Проверять не надо - нет ничего не открыто
                CloseSessionKKT(); // закрываем соединение и выходим с ошибкой
                return errOpenShift;
            }

            errOpenCheck = OpenCheck(AppState.ТипЧека_Код);
            if (errOpenCheck.KOD != 0) {
                CloseSessionKKT();
                return errOpenCheck;
            }
        }
        else if(errOpenCheck.KOD != 0){ // если не удалось - то проверка не пройдена
            ResetCheck(); // Отменяем чек
            CloseSessionKKT();
            return errOpenCheck;
        }

        // 2б. Проверяем номер чека и смены в ответе
        try {
            // Only checks that the reply has shiftNum and checkNum. A parse failure is printed and
            // ignored, so the sale continues either way.
            JSONObject j_obj = new JSONObject(errOpenCheck.InputStringFromKKT);
            j_obj.getInt("shiftNum");
            j_obj.getInt("checkNum");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ---------------------------------------------------------------------------------------------------------------------------
        // 3. Добавляем позиции в чек
        for (int i = 0; i < AppState.Товары.size(); i++) {

            // 3.1. Добавить позицию в чек
            final ErrMessage errAddPosition = AddGoods(AppState.Товары.get(i));
            if (errAddPosition.KOD != 0) {
                ResetCheck(); // Отменяем чек
                CloseSessionKKT();
                return errAddPosition;
            }
        }

        // 5. Оплата
        final String Оплата;   // например - "{"Оплата":{"sum":1200,"type":0}}"
       try {
           final JSONObject opl = new JSONObject(Operation);
           Оплата = opl.getString("Оплата");
        } catch (JSONException e) {
           ResetCheck(); // Отменяем чек
           CloseSessionKKT();
           return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
        }

        // 6. Закрываем чек
        final ErrMessage errCloseCheck = CloseCheck(Оплата);

        if (errCloseCheck.KOD != 0) {
                ResetCheck(); // Отменяем чек
                CloseSessionKKT();

                return errCloseCheck;
        }
        // The session is closed before the merge below, which works only on replies already
        // received.
        CloseSessionKKT();

        // ---------------------------------------------------------------------------
        // 7. Обрабатываем результаты.
        final ErrMessage err_out = new ErrMessage(); // Для того чтоб не трогать переменную errCloseCheck.InputStringFromKKT

        try {
            // Adds the device identity to the CloseCheck reply. model, kktNum and fnNum are
            // required, and a missing one sends the catch back to the raw CloseCheck reply. The
            // version, mac and crc fields are copied only when GetCommonInfo returned them.
            final JSONObject jsonObjCh = new JSONObject(errCloseCheck.InputStringFromKKT);
            final JSONObject j_obj = new JSONObject(errCommonInfo.InputStringFromKKT);
            jsonObjCh.put("model", j_obj.getString("model"));
            jsonObjCh.put("kktNum", j_obj.getString("kktNum"));
            jsonObjCh.put("fnNum", j_obj.getString("fnNum"));
            if (j_obj.has("ffdFnVer"))      {jsonObjCh.put("ffdFnVer", j_obj.getString("ffdFnVer"));}
            if (j_obj.has("ffdKktVer"))      {jsonObjCh.put("ffdKktVer", j_obj.getString("ffdKktVer"));}
            if (j_obj.has("ffdTotalVer"))      {jsonObjCh.put("ffdTotalVer", j_obj.getString("ffdTotalVer"));}
            if (j_obj.has("mac"))      {jsonObjCh.put("mac", j_obj.getString("mac"));}
            if (j_obj.has("programVer"))      {jsonObjCh.put("programVer", j_obj.getString("programVer"));}
            if (j_obj.has("programDate"))      {jsonObjCh.put("programDate", j_obj.getString("programDate"));}
            if (j_obj.has("protocolVer"))      {jsonObjCh.put("protocolVer", j_obj.getString("protocolVer"));}
            if (j_obj.has("crc"))      {jsonObjCh.put("crc", j_obj.getString("crc"));}



            err_out.KOD = 0;
            err_out.Message="Нет ошибок";
            err_out.InputStringFromKKT = jsonObjCh.toString();

        } catch (JSONException e) { return errCloseCheck; } // чек закрыт: ответ на CloseCheck без данных ККТ

        return err_out;
    }

    // --------------------- Работа со строками
    private String Phone_Обработать(String Phone)
    {
        // Removes parentheses, spaces and hyphens and keeps everything else; for example, "(12)
        // 345-67" becomes "1234567".
        String tmp_phone = Phone;
        tmp_phone = tmp_phone.replace("(","");
        tmp_phone = tmp_phone.replace(")","");
        tmp_phone = tmp_phone.replace(" ","");
        tmp_phone = tmp_phone.replace("-","");

        return tmp_phone;
    }

    // --------------------- Команды ---------------------------------------------------------------------
    // -----------------------------------
    // OpenCheck, Открытие чека.
    // -----------------------------------
    public ErrMessage OpenCheck(int типЧека_Код)
    {
        // The check type comes from the caller, and the cashier name is always AppState's default.
        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command",      "OpenCheck");
            json_to_kkt.put("checkType",    типЧека_Код );

            JSONObject Json_cashierInfo = new JSONObject();
            Json_cashierInfo.put("cashierName",    AppState.ПоУмолчанию_КассирФИО );
            json_to_kkt.put("cashierInfo",   Json_cashierInfo );


        } catch (JSONException e) { return new ErrMessage(3017,"Не удалось отправить команду на ККТ");}

        // A JSON build failure returns 3017 without contacting the device.
        return sendData(json_to_kkt.toString().getBytes());
    }

    /**
     * Maps tax-type code 1 to 15 and 5 to 0; any other code gives -1.
     */
    private int получитьЗначениеНалога(int кодТипаОблагаемыхНДС) {
        switch (кодТипаОблагаемыхНДС){
            case 1: return 15;
            case 5: return 0;
        }
        return -1;
    }

    public ErrMessage AddGoods(ReceiptItem Item)
    {
        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command",      "AddGoods");


            // Marking is sent only when the item has marking data and the helper extracts a
            // non-empty code-and-series string; otherwise the key is left out.
            if(Item.ДанныеМаркировки != null && !(Item.ДанныеМаркировки.equals(""))){

                String код_и_Серия = new Marking_old().getMarking().получитьКодТовара_И_Серию(Item.ДанныеМаркировки);

                if(!код_и_Серия.equals("")) {
                    json_to_kkt.put("marking", код_и_Серия);
                }
            }




            // barcode is omitted when EAN is null or empty.
            if(Item.EAN != null && !(Item.EAN.equals(""))){
                json_to_kkt.put("barcode", Item.EAN );
            }
            json_to_kkt.put("productName", Item.НаименованиеТовара);

            // Quantity goes in thousandths as a double; for example, 2.5 becomes 2500.0.
            json_to_kkt.put("qty",   Item.Количество * 1000.0 );
            // The rate from Tabs is multiplied by 100; a rate r is sent as r*100.
            json_to_kkt.put("tax",     new Tabs().получитьЗначениеНДС(Item.КодНДС)*100 );
            // Price goes in hundredths: Цена*100 is rounded by AppState.округлить and then
            // truncated to long, so 12.34 should become 1234.
            json_to_kkt.put("price",    (long) (AppState.округлить(Item.Цена*100)) );

            // excise is sent only when positive, and it is scaled the same way as price.
            if (Item.Акциз > 0) {json_to_kkt.put("excise",    (long) ( AppState.округлить(Item.Акциз*100))  );}

            // An extra block is added only for a negative Скидка_Процент; for example, -5 becomes
            // type 0 with value -500.
            if (  Item.Скидка_Процент < 0) {
                JSONObject json_extra = new JSONObject();
                json_extra.put("type",  0);
                json_extra.put("value",  (int) AppState.округлить(Item.Скидка_Процент * 100)  );
                json_to_kkt.put("extra", json_extra);
            }
        } catch (JSONException e) {}

        // If a put above threw, the partly built object is still sent, because the catch is empty.
        return sendData(json_to_kkt.toString().getBytes());
    }

    // -----------------------------------
    // CloseCheck, Закрытие чека.
    // -----------------------------------
    public ErrMessage CloseCheck(String Payment) {


        JSONObject json_to_kkt = new JSONObject();
        try {

            // Payment must be a JSON object string. If it cannot be parsed, 3018 is returned and
            // nothing is sent.
            JSONObject j_obj = new JSONObject( Payment );

            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command",      "CloseCheck");
            json_to_kkt.put("payment",      j_obj  );

        } catch (JSONException e) { return new ErrMessage(3018,"Не удалось отправить команду на ККТ"); }

        return sendData(json_to_kkt.toString().getBytes());

    }

    // -----------------------------------
    // ResetCheck, Сброс чека.
    // -----------------------------------
    public ErrMessage ResetCheck() {

        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command",      "ResetCheck");

        } catch (JSONException e) {}

        // Used both before opening a check and to cancel one after a failure; the callers ignore
        // its result when cancelling.
        return sendData(json_to_kkt.toString().getBytes());
    }

    // -----------------------------------
    // CloseShift, Закрытие смены.
    // -----------------------------------
    public ErrMessage CloseShift() {
        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command",      "CloseShift");

            JSONObject Json_cashierInfo = new JSONObject();
            Json_cashierInfo.put("cashierName",    AppState.ПоУмолчанию_КассирФИО );
            json_to_kkt.put("cashierInfo",   Json_cashierInfo );

        } catch (JSONException e) {}

        // The cashier name is taken from AppState, as in OpenShift and OpenCheck.
        return sendData(json_to_kkt.toString().getBytes());
    }

    // -----------------------------------
    // OpenShift, Открытие смены.
    // -----------------------------------
    public ErrMessage OpenShift() {
        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command",      "OpenShift");

            JSONObject Json_cashierInfo = new JSONObject();
            Json_cashierInfo.put("cashierName",    AppState.ПоУмолчанию_КассирФИО );
            json_to_kkt.put("cashierInfo",   Json_cashierInfo );

        } catch (JSONException e) {}

        return sendData(json_to_kkt.toString().getBytes());
    }

    // -----------------------------------
    // PrintReport, Печать отчета.
    // -----------------------------------
    public ErrMessage PrintReport() {
        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command",      "PrintReport");

            json_to_kkt.put("reportCode",   0);    // 0 - X отчет


        } catch (JSONException e) {}

        return sendData(json_to_kkt.toString().getBytes());
    }

    // -----------------------------------
    // GetCommonInfo, Запрос общих данных ККТ.
    // -----------------------------------
    public ErrMessage GetCommonInfo() {
        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            // The reply is expected to hold model, kktNum, fnNum and protocolVer, which
            // ПроверкаСовместимости and ПробитьЧек read.
            json_to_kkt.put("command",      "GetCommonInfo");

        } catch (JSONException e) {}

        return sendData(json_to_kkt.toString().getBytes());
    }

    // -----------------------------------
    // OpenSession, Открыть сессию.
    // -----------------------------------
    private ErrMessage OpenSession() {

        JSONObject json_to_kkt = new JSONObject();
        try {
            // No key exists before the session is opened, so the literal text "null" is sent in
            // its place.
            json_to_kkt.put("sessionKey",   "null");
            json_to_kkt.put("command",      "OpenSession");

            // The credentials come from the static settings loaded by ЗагрузитьНастрокиВ_ККТ_JSON.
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

        // обработаем результат
        try {

            JSONObject j_obj = new JSONObject( err.InputStringFromKKT );
            // Every later command uses this key. If the key is missing, 3015 is returned and
            // sessionKey keeps its previous value.
            sessionKey = j_obj.getString("sessionKey");

        } catch (JSONException e) {
            return new ErrMessage(3015,"Ошибка при обработке принятых данных");
        }

        return err;
    }

    // -----------------------------------
    // CloseSession, Закрыть сессию.
    // -----------------------------------
    private ErrMessage CloseSession() {
        JSONObject json_to_kkt = new JSONObject();
        try {
            json_to_kkt.put("sessionKey",   sessionKey);
            json_to_kkt.put("command", "CloseSession");

        } catch (JSONException e) {
            return new ErrMessage(3016,"Ошибка при отправке данных");
        }

        // Once closeConnection has run, this returns 2012 without any network traffic.
        return sendData(json_to_kkt.toString().getBytes());
    }


    // ----------------------- Готовые шаблонные функции для применения --------------------------------------------------------------------------------
    // 1. Установить соединение с ККТ
    // 2. Создание сессии с ККТ
    public ErrMessage OpenSessionKKT() {
        // 0. Очищаем переменную ошибки
        new ErrMessage().ClearVariable();

        // 1. Устанавливаем соединение с ККТ
        ErrMessage err = openConnection();
        // The socket was never opened, so closing here only clears state.
        if (err.KOD != 0) {
            closeConnection();
            return err;
        }

        // 2. Создание сессии с ККТ
        err = OpenSession();
        if (err.KOD != 0) {
            // A failed session closes the socket here. Callers still call CloseSessionKKT
            // afterwards, and its CloseSession then returns 2012 without sending anything.
            closeConnection();
        }

        return err;
    }

    // 1. Закрытие сессии с ККТ
    // 2. Закрытие соединения с ККТ
    public ErrMessage CloseSessionKKT() {

        // 0. Закрываем сессию
        ErrMessage err = CloseSession();

        // 1. Закрываем сокет
        closeConnection();

        // The socket is closed whatever CloseSession returned, and that CloseSession result is
        // what gets reported.
        return err;
    }

}
