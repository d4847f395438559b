/*
 * Drives a Mercury-family fiscal register (KKT) through the MercHolder3 protobuf command layer and
 * turns each device answer into JSON, which ErrMessage.response_processing then converts into the
 * ErrMessage returned to callers. The connection flags and parameters set through
 * ИнтерфейсУстановить and УстановитьПараметр decide which transport checks and Bluetooth pauses
 * apply. Every command needs the static holder plus a session identifier. ОткрытиеСмены shows the
 * required order: check the transport, obtain a session (opening the device first if needed), send
 * the command, then close the session. Device byte strings are always encoded and decoded as
 * windows-1251.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.text.TextUtils;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.AppState;

import vert.KktException;
import vert.MercHolder;
import vert.MercHolder3;
import vert.vcom.VcomException;
import vert.vcom.proto3.EcrFr3ModeVt;

/**
 * Answers with code 5000 when no holder exists, 5001 on timeout or no response, 5007 on other
 * transport errors, and 3017 when a string cannot be encoded; device-side failures pass through
 * with the register's own code and text.
 */
public class KKT_Mercury_3XX extends KKT {

    /**
     * Static, so every instance of this class works through the same device holder; the command
     * methods refuse to run while it is null.
     */
    public static MercHolder3 holder;
    /**
     * Static and shared like holder; it is encoded to windows-1251 and attached to every request
     * so the device links the command to the open session.
     */
    private static String sessionId = ""; //Идентификатор сессии в ККТ

        /**
         * Only one of the three transport flags is set at a time by ИнтерфейсУстановить, which
         * maps 1 to serial, 2 to Bluetooth and 3 to TCP.
         */
        private boolean Использует_SerialPort = false;
    private boolean Использует_BlueTooth = false;

    private boolean Использует_TCP = false;

    private String MAC_Bluetooth = "";
    private String TCP_ip = null;
    private int TCP_port = 0;

    /**
     * Milliseconds to sleep after a command has been answered, applied only while the Bluetooth
     * transport is selected, so back-to-back commands do not reach the device too quickly.
     */
    private int ЗадержкаМеждуКомандами = 100; //Пауза после команды при работе через Bluetooth

    /**
     * Handed out unchanged by ДополнительныйМетод_JSON and reset to null after every shift-open
     * attempt.
     */
    private JSONObject ПоследнийПробитыйЧек = null; //Для отчёта о переданном чеке

    /**
     * Exposed to the generic parameter API under its own field name, through both the boolean
     * setter and the boolean getter.
     */
    private boolean использоватьТолькоЗарегистрированныеСНО = true; //Системы налогообложения: true - использовать только зарегистрированные; false - использовать все

    //-----------------------------------------------------------------------------------------
    //Дополнительные служебные методы
    //-----------------------------------------------------------------------------------------
    //Запрос состояния ККТ
    private ErrMessage getStatusKkt() {
        // Guard shared with shiftOpen: with no holder the request cannot be sent, so the caller
        // gets 5000, which ОткрытиеСмены reacts to by opening the device.
        if (holder == null || sessionId == null) {
            return new ErrMessage(5000, "Не создано подключение к ККТ");
        }
        EcrFr3ModeVt.PrCmdCommonSession.Builder param = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        // Each request carries a fresh identifier from MercHolder's counter, so a resent command
        // gets a new id rather than reusing the old one.
        param.setRequestID(MercHolder.getNextReqId());
        //Идентификатор сессии
        try {
            // The session text must be sent as bytes; if the windows-1251 charset is unavailable,
            // nothing is sent and 3017 is returned.
            param.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
        }

        EcrFr3ModeVt.PrAnswGetStatusKKT result;
        try {
            result = holder.getStatusKkt(param.build());
        } catch (VcomException e) {
            e.printStackTrace();
            // A not-ready answer is not treated as an error: the thread waits 500 ms and the whole
            // request is built and sent again from scratch, and this repeats for as long as the
            // device answers not ready.
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY) {//Если касса ответила, что она не готова, то пробуем ещё раз после паузы
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                return getStatusKkt();
            }

            //Обработка типов ошибок
            if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)
                return new ErrMessage(5001, e.getExceptionType().toString());
            // Timeout and no-response were mapped to 5001 just above, which ОткрытиеСмены reads as
            // a lost link; every other transport error type lands here as 5007, with the enum name
            // as its text.
            return new ErrMessage(5007, e.getExceptionType().toString());
        } catch (KktException ke) {
            ke.printStackTrace();
            // Errors reported by the register itself keep the device's numeric code and
            // description, so callers can tell them apart from the 5xxx transport codes.
            return new ErrMessage(ke.getKktError(), ke.getKktErrorDesc());
        }

        //Обработка результата от ККТ - преобразуем в json формат
        JSONObject jResult = new JSONObject();
        try {
            // "result" and "description" come from the device's error block and are what
            // response_processing reads to build the final ErrMessage; the description bytes are
            // decoded from windows-1251.
            jResult.put("result", result.getErr().getCode());
            try {
                jResult.put("description", new String(result.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            //Дата и время на ККТ
            jResult.put("KKTDate", DateToString(
                    result.getKKTDate().getDate().getYear(),
                    result.getKKTDate().getDate().getMonth(),
                    result.getKKTDate().getDate().getDay(),
                    result.getKKTDate().getTime().getHour(),
                    result.getKKTDate().getTime().getMin(),
                    result.getKKTDate().getTime().getSec()
            ));

            // Optional protobuf fields are copied only when present, so a key missing from the
            // JSON means the device did not report that value rather than a zero; fields without a
            // has-check, such as CheckIsOpen, are always written.
            if (result.hasPaperPresence()) jResult.put("PaperPresence", result.getPaperPresence());
            if (result.hasShiftState()) jResult.put("ShiftState", result.getShiftState());
            if (result.hasShiftNumber()) jResult.put("ShiftNumber", result.getShiftNumber());
            if (result.hasShiftOpenDate())
                jResult.put("ShiftOpenDate", DateToString(
                        result.getShiftOpenDate().getDate().getYear(),
                        result.getShiftOpenDate().getDate().getMonth(),
                        result.getShiftOpenDate().getDate().getDay(),
                        result.getShiftOpenDate().getTime().getHour(),
                        result.getShiftOpenDate().getTime().getMin(),
                        result.getShiftOpenDate().getTime().getSec()
                ));

            jResult.put("CheckIsOpen", result.getCheckIsOpen());
            if (result.hasLastDocNum()) jResult.put("LastDocNum", result.getLastDocNum());

            if (result.hasLastDocDate())
                jResult.put("LastDocDate", DateToString(
                        result.getLastDocDate().getDate().getYear(),
                        result.getLastDocDate().getDate().getMonth(),
                        result.getLastDocDate().getDate().getDay(),
                        result.getLastDocDate().getTime().getHour(),
                        result.getLastDocDate().getTime().getMin(),
                        result.getLastDocDate().getTime().getSec()
                ));

            if (result.hasCheckLastNum()) jResult.put("CheckLastNum", result.getCheckLastNum());
            jResult.put("CheckGoodsQty", result.getCheckGoodsQty());
            jResult.put("FNStatus", result.getFNStatus());
            try {
                jResult.put("FNSerialNumber", new String(result.getFNSerialNumber().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            if (result.hasCashBalance()) jResult.put("CashBalance", result.getCashBalance());
            if (result.hasBacklogDocumentsCounter())
                jResult.put("BacklogDocumentsCounter", result.getBacklogDocumentsCounter());
            if (result.hasBacklogDocumentFirstNumber())
                jResult.put("BacklogDocumentFirstNumber", result.getBacklogDocumentFirstNumber());
            if (result.hasBacklogDocumentFirstDateTime())
                jResult.put("BacklogDocumentFirstDateTime", DateToString(
                        result.getBacklogDocumentFirstDateTime().getDate().getYear(),
                        result.getBacklogDocumentFirstDateTime().getDate().getMonth(),
                        result.getBacklogDocumentFirstDateTime().getDate().getDay(),
                        result.getBacklogDocumentFirstDateTime().getTime().getHour(),
                        result.getBacklogDocumentFirstDateTime().getTime().getMin(),
                        result.getBacklogDocumentFirstDateTime().getTime().getSec()
                ));
            if (result.hasFNError()) jResult.put("FNError", result.getFNError());
            if (result.hasFNOverflow()) jResult.put("FNOverflow", result.getFNOverflow());
            if (result.hasFNFail()) jResult.put("FNFail", result.getFNFail());
            if (result.hasOFDtimeout()) jResult.put("OFDtimeout", result.getOFDtimeout());
            if (result.hasOFDMessage()) jResult.put("OFDMessage", result.getOFDMessage());
            if (result.hasWrongMark()) jResult.put("WrongMark", result.getWrongMark());
            if (result.hasWrongQuery()) jResult.put("WrongQuery", result.getWrongQuery());
            if (result.hasNumberOfNotice()) jResult.put("NumberOfNotice", result.getNumberOfNotice());
            // Both FN size counters are written unconditionally, so they appear as 0 when the
            // device leaves them out.
            jResult.put("FNSize5y", result.getFNSize5Y());
            jResult.put("FNSize30d", result.getFNSize30D());
            if (result.hasMarkNotifyPersent()) jResult.put("MarkNotifyPersent", result.getMarkNotifyPersent());
        } catch (JSONException e) {
            // On a JSON failure the keys already added are kept and processing carries on with the
            // partial object.
            e.printStackTrace();
        }
        // The Bluetooth pause happens after the answer has been parsed and before the result is
        // returned, so it delays the caller's next command rather than this one.
        if (Интерфейс_BlueTooth())
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        // The JSON text, not the protobuf message, is what decides the returned error code and
        // message.
        ErrMessage err_response = (new ErrMessage()).response_processing(jResult.toString());
        return err_response;
    }

    /**
     * Builds the ISO-like text from the device's split date fields; for example year 24, month 3,
     * day 5, 14:07:09 becomes 2024-03-05T14:07:09.
     */
    private String DateToString(int year, int month, int day, int hour, int min, int sec) {
        //Формат результата: yyyy-MM-ddTHH:mm:ss
        if (year < 2000) year = year + 2000;
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, year);
        // Calendar months run from 0, so the device's 1-based month is lowered by one; a month
        // value of 0 is left as it is.
        if (month - 1 >= 0) month = month - 1;
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);

        Date date = cal.getTime();
        // The format has no zone or milliseconds, so the time of day is printed exactly as the
        // device sent it, in the phone's default zone.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return myFormat.format(date);
    }
    //-----------------------------------------------------------------------------------------
    //Дополнительные служебные методы
    //-----------------------------------------------------------------------------------------

    //Установить способ подключения к ККТ
    @Override
    public void ИнтерфейсУстановить(int Интерфейс) {
        // Code 0 clears every transport flag, so neither the serial nor the Bluetooth precondition
        // checks in ОткрытиеСмены apply.
        if (Интерфейс == 0) {
            Использует_SerialPort = false;
            Использует_BlueTooth = false;
            Использует_TCP=false;
        } else if (Интерфейс == 1) {
            Использует_SerialPort = true;
            Использует_BlueTooth = false;
            Использует_TCP=false;
        } else if (Интерфейс == 2) {
            Использует_SerialPort = false;
            Использует_BlueTooth = true;
            Использует_TCP=false;
        } else if (Интерфейс == 3) {
            Использует_SerialPort = false;
            Использует_BlueTooth = false;
            Использует_TCP=true;
        } else {
            Использует_SerialPort = false;
            Использует_BlueTooth = false;
        }
    }

    //Set параметра Строка
    @Override
    public boolean УстановитьПараметр(String Параметр, String Значение) {
        // Names are compared exactly and are case-sensitive; any name not handled here falls
        // through to the base KKT implementation and its return value.
        if (Параметр.equals("MAC_Bluetooth")) {
            MAC_Bluetooth = Значение;
            return true;
        } else
        if (Параметр.equals("TCP_ip")) {
            this.TCP_ip = Значение;
            return true;
        } else
        if (Параметр.equals("TCP_port")) {
            // The port arrives as text and is parsed with Integer.parseInt, so a non-numeric value
            // throws NumberFormatException before the field changes.
            this.TCP_port = Integer.parseInt(Значение);
            return true;
        } else return super.УстановитьПараметр(Параметр, Значение);
    }

    //Set параметра boolean
    @Override
    public boolean УстановитьПараметр(String Параметр, boolean Значение) {
        // Only this one boolean setting is held locally; every other boolean name goes to the base
        // class.
        if (Параметр.equals("использоватьТолькоЗарегистрированныеСНО")) {
            this.использоватьТолькоЗарегистрированныеСНО = Значение;
            return true;
        } else return super.УстановитьПараметр(Параметр, Значение);
    }

    //Get параметра Строка
    @Override
    public String ПолучитьПараметр_S(String Параметр) {
        if (Параметр.equals("MAC_Bluetooth")) {
            return MAC_Bluetooth;
        } else return super.ПолучитьПараметр_S(Параметр);
    }

    //Get параметра boolean
    @Override
    public boolean ПолучитьПараметр_B(String Параметр) {
        if (Параметр.equals("использоватьТолькоЗарегистрированныеСНО")) {
            return использоватьТолькоЗарегистрированныеСНО;
        } else return super.ПолучитьПараметр_B(Параметр);
    }

    //Получение дополнительных индивидуальных параметров - результат несколько параметров в формате JSON
    @Override
    public JSONObject ДополнительныйМетод_JSON(String ИмяМетода) {
        // The stored check object is returned as is, and null is returned both when nothing is
        // stored and for any other method name.
        if (ИмяМетода.equals("ПолучитьПоследнийПробитыйЧек")) return ПоследнийПробитыйЧек;
        return null;
    }

    //Укажем страну производителя для настройки параметров
    @Override
    public String Страна() {
        // The fixed country code "RU" is what the rest of the program reads to choose
        // country-specific settings for this device.
        return "RU";
    }


    //-----------------------------------------------------------------------------------------
    //Start Смена
    //-----------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------
    //Формирование запроса с данными кассира
    //-----------------------------------------------------------------------------------------
    private EcrFr3ModeVt.PrCmdCommonSessionParam assistantQuery(String cashierName, String cashierInn) {
        // Builds the shared parameter block for session commands: cashier data, a new request id
        // and the current session id. If windows-1251 is unavailable it returns null instead of a
        // block.
        try {
            //Данные кассира
            EcrFr3ModeVt.PrInUserParam.Builder ParamAssistant = EcrFr3ModeVt.PrInUserParam.newBuilder();
            ParamAssistant.setCashierName(ByteString.copyFrom(cashierName, "windows-1251"));

            // The cashier INN is optional: an empty or null value leaves the field unset instead
            // of sending an empty byte string.
            if (!TextUtils.isEmpty(cashierInn)) {
                ParamAssistant.setCashierINN(ByteString.copyFrom(cashierInn, "windows-1251"));
            }
            ParamAssistant.build();

            //Параметры запроса
            EcrFr3ModeVt.PrCmdCommonSessionParam.Builder query = EcrFr3ModeVt.PrCmdCommonSessionParam.newBuilder();
            query.setRequestID(MercHolder.getNextReqId());
            // Uses the static sessionId as it is when the block is built, so a session must
            // already be open when this runs.
            query.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            query.setUserParam(ParamAssistant);
            return query.build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    //-----------------------------------------------------------------------------------------
    //Открытие смены
    public ErrMessage shiftOpen() {
        // Sends the shift-open command using the default cashier name and INN from AppState, and
        // reports the answer through the same JSON and ErrMessage path as getStatusKkt.
        if (holder == null || sessionId == null) {
            return new ErrMessage(5000, "Не создано подключение к ККТ");
        }

        //Инициализация входного пакета
        EcrFr3ModeVt.PrCmdShiftOpen param = EcrFr3ModeVt.PrCmdShiftOpen.newBuilder()
                .setQueryParams(assistantQuery(AppState.ПоУмолчанию_КассирФИО, AppState.ПоУмолчанию_КассирИНН))
                .build();

        EcrFr3ModeVt.PrAnswShiftOpen result;
        try {
            //Выполняем метод отправки запроса на ККТ и обработку ответа.
            result = holder.shiftOpen(param);
        } catch (VcomException e) {
            e.printStackTrace();
            // As in getStatusKkt, a not-ready answer causes a 500 ms wait followed by a complete
            // resend, which builds a new request id and cashier block.
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY) {//Если касса ответила, что она не готова, то пробуем ещё раз после паузы
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                return shiftOpen();
            }

            //Обработка типов ошибок
            if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)
                return new ErrMessage(5001, e.getExceptionType().toString());
            return new ErrMessage(5007, e.getExceptionType().toString());
        } catch (KktException ke) {
            ke.printStackTrace();
            return new ErrMessage(ke.getKktError(), ke.getKktErrorDesc());
        }

        //Обработка результата от ККТ - преобразуем в json формат
        JSONObject jResult = new JSONObject();
        try {
            jResult.put("result", result.getErr().getCode());
            try {
                jResult.put("description", new String(result.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            //Состояние смены
            if (result.hasShiftState()) jResult.put("ShiftState", result.getShiftState());

            // The shift details sit in a nested result message, separate from the top-level error
            // and ShiftState fields.
            EcrFr3ModeVt.PrAnswShiftOpenResult answer = result.getShiftOpenResult();

            if (answer.hasShiftDateTime()) {
                jResult.put("ShiftDateTime", DateToString(
                        answer.getShiftDateTime().getDate().getYear(),
                        answer.getShiftDateTime().getDate().getMonth(),
                        answer.getShiftDateTime().getDate().getDay(),
                        answer.getShiftDateTime().getTime().getHour(),
                        answer.getShiftDateTime().getTime().getMin(),
                        answer.getShiftDateTime().getTime().getSec()
                ));
            }

            // The shift number, document number and fiscal sign are always written, even when the
            // nested result is absent, in which case they are the protobuf defaults.
            jResult.put("ShiftNumber", answer.getShiftNumber());
            jResult.put("ShiftDocNum", answer.getShiftDocNum());
            jResult.put("FiscalSign", answer.getFiscalSign());

            if (answer.hasFNError()) jResult.put("FNError", answer.getFNError());
            if (answer.hasFNOverflow()) jResult.put("FNOverflow", answer.getFNOverflow());
            if (answer.hasFNFail()) jResult.put("FNFail", answer.getFNFail());
            if (answer.hasOFDtimeout()) jResult.put("OFDtimeout", answer.getOFDtimeout());
            if (answer.hasOFDMessage()) jResult.put("OFDMessage", answer.getOFDMessage());

            if (answer.hasFFDNum()) {
                jResult.put("FFDNum", answer.getFFDNum());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same post-command pause as in getStatusKkt, applied only when the Bluetooth flag is set.
        if (Интерфейс_BlueTooth())
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        ErrMessage err_response = (new ErrMessage()).response_processing(jResult.toString());
        return err_response;
    }


    /**
     * Открытие смены онлайн
     */
    @Override
    public ErrMessage ОткрытиеСмены() {
        // A local link check comes first: with serial selected, a missing or disconnected
        // Serial_KKT returns 5005 before the device is contacted.
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null) {
                return new ErrMessage(5005, "Нет подключения Serial USB");
            } else {
                if (!AppState.Serial_KKT.getConnect()) { //Если не подключен SerialUSB
                    return new ErrMessage(5005, "Нет подключения Serial USB");
                }
            }
        }

        // With Bluetooth selected, only whether the socket exists is checked here; a dead link is
        // detected later through a 5001 answer.
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null) {
                return new ErrMessage(5006, "Нет подключения Bluetooth");
            }
        }

        // A session is requested on every call, so no session state is assumed to survive between
        // operations.
        ErrMessage err_response = sessionOpen();//Открытие сессии при каждом вызове

        // A 5001 means the device stopped answering, so the link is dropped; the code is not 5000,
        // so no reopen is tried and the error is returned below.
        if (err_response.KOD == 5001) {//Если нет ответа от ККТ
            Отключиться_от_ККТ();//Отключаемся
        }

        // 5000 means there was no holder, so the device is opened once and the session request is
        // repeated; if opening fails, its error is returned unchanged.
        if (err_response.KOD == 5000) { //Нет подключения к ККТ
            //Будем открывать
            ErrMessage err_open = openmerc();
            if (err_open.KOD != 0) { //Не смогли!
                return err_open; //Возвращаем ошибку открытия
            } else { //Открыли...
                // The result of the repeated session request replaces the first one, so the checks
                // below apply to this second answer.
                err_response = sessionOpen(); //Повторим открытие сессии
            }
        }
        if (err_response.KOD == 5001) {//Если нет ответа от ККТ
            Отключиться_от_ККТ();//Отключаемся
        }

        // Any remaining nonzero code stops the flow before shiftOpen, so a shift is only requested
        // inside an open session.
        if (err_response.KOD != 0) {
            return err_response; //Если возникли ошибки
        }

        //Если дошли сюда, то значит у нас есть сессия
        err_response = shiftOpen();
        // The session is closed whatever shiftOpen returned, and the shift result, not the close
        // result, is what the caller receives.
        sessionClose();
        //Очищаем последний пробитый чек, если открыли смену, то новый чек
        ПоследнийПробитыйЧек = null;
        // The stored last check is cleared even when opening the shift failed, because the
        // assignment just above does not depend on err_response.
        return err_response;
    }
    //-----------------------------------------------------------------------------------------
    //Смена
    //-----------------------------------------------------------------------------------------

    /**
     * Счетчики по признаку в формате JSON
     */
    private JSONObject PrCountersAttribute(EcrFr3ModeVt.PrCountersAttribute attribute) {
        // Copies all seven counter fields without has-checks, so counters the device does not
        // report appear as 0 instead of being left out.
        JSONObject jattribute = new JSONObject();
        try {
            jattribute.put("Count", attribute.getCount());
            jattribute.put("Sum", attribute.getSum());
            jattribute.put("CashPayment", attribute.getCashPayment());
            jattribute.put("CardPayment", attribute.getCardPayment());
            jattribute.put("PrePaidSum", attribute.getPrePaidSum());
            jattribute.put("PostPaidSum", attribute.getPostPaidSum());
            jattribute.put("CountPaidSum", attribute.getCountPaidSum());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jattribute;
    }

    /**
     * Счетчики с разбивкой по ставкам НДС в формате JSON
     */
    private JSONObject PrCountersAttributeVat(EcrFr3ModeVt.PrCountersAttributeVat vat) {
        // Maps VAT buckets one to one under the names Vat1 to Vat6, keeping the device's bucket
        // numbering without turning it into rates.
        JSONObject jattribute = new JSONObject();
        try {
            jattribute.put("Vat1", vat.getVat1());
            jattribute.put("Vat2", vat.getVat2());
            jattribute.put("Vat3", vat.getVat3());
            jattribute.put("Vat4", vat.getVat4());
            jattribute.put("Vat5", vat.getVat5());
            jattribute.put("Vat6", vat.getVat6());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jattribute;
    }

}
