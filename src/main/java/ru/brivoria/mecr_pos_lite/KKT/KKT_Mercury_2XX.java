/*
 * Drives a fiscal cash register through the VCOM protobuf API. Each low-level method sends one
 * command through the shared MercHolder and returns the answer as JSON inside an ErrMessage.
 * Timeouts and missing answers become 5001, other transport errors 5007, and device refusals keep
 * the device's own code. The public operations (compatibility check, shift open and close, X
 * report, receipt, text and barcode printing) check the selected Serial or Bluetooth link, open a
 * session, call openmerc to reconnect when sessionOpen returns 5000, run their commands and close
 * the session. Port, holder and session id are static and shared, and any 5001 releases them.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_ChequeV3;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.Tabs;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.AppState;

import vert.KktException;
import vert.MercHolder;
import vert.vcom.PortRwFifo;
import vert.vcom.VcomException;
import vert.vcom.proto.EcrCommon;
import vert.vcom.proto.EcrFrModeVt.PrAgentData;
import vert.vcom.proto.EcrFrModeVt.PrAnswCommon;
import vert.vcom.proto.EcrFrModeVt.PrAnswGetStatusKKT;
import vert.vcom.proto.EcrFrModeVt.PrAnswGetTableParamKKT;
import vert.vcom.proto.EcrFrModeVt.PrAnswRepCurStatOfSettl;
import vert.vcom.proto.EcrFrModeVt.PrAnswSessionOpen;
import vert.vcom.proto.EcrFrModeVt.PrAnswShiftClose;
import vert.vcom.proto.EcrFrModeVt.PrAnswShiftOpen;
import vert.vcom.proto.EcrFrModeVt.PrAnswTicketClose;
import vert.vcom.proto.EcrFrModeVt.PrAnswTicketOpen;
import vert.vcom.proto.EcrFrModeVt.PrAnswTicketOper;
import vert.vcom.proto.EcrFrModeVt.PrCmdCommonSession;
import vert.vcom.proto.EcrFrModeVt.PrCmdCommonSessionParam;
import vert.vcom.proto.EcrFrModeVt.PrCmdPrintBarcode;
import vert.vcom.proto.EcrFrModeVt.PrCmdPrintTextString;
import vert.vcom.proto.EcrFrModeVt.PrCmdPrintXReport;
import vert.vcom.proto.EcrFrModeVt.PrCmdSessionOpen;
import vert.vcom.proto.EcrFrModeVt.PrCmdShiftClose;
import vert.vcom.proto.EcrFrModeVt.PrCmdShiftOpen;
import vert.vcom.proto.EcrFrModeVt.PrCmdTicketClose;
import vert.vcom.proto.EcrFrModeVt.PrCmdTicketOpen;
import vert.vcom.proto.EcrFrModeVt.PrCmdTicketOper;
import vert.vcom.proto.EcrFrModeVt.PrGoodCodeData;
import vert.vcom.proto.EcrFrModeVt.PrInUserParam;
import vert.vcom.proto.EcrFrModeVt.PrPayments;
import vert.vcom.proto.EcrFrModeVt.PrPurveyorData;

/**
 * Per-instance settings (interface flags, tax-system filter, Bluetooth MAC) sit beside facts
 * learned from the device's table query: kktInfo, taxSystem, FFDVersionFN and OfflineMode. The
 * connection itself lives in statics. A receipt needs kktInfo, and only ПроверкаСовместимости
 * fills it, so that check must succeed at least through its table query on this instance first.
 */
public class KKT_Mercury_2XX extends KKT {
    /**
     * Packed protocol version from the last getEcrVer: major from bit 16 up, minor in bits 8-15,
     * build in bits 0-7. It is 0 until getEcrVer runs, so until then the tax-rate conversion picks
     * its lower codes for rates 1 and 3.
     */
    private int kktVer;                                               //версия протокола
    /**
     * Set only by getDataKkt, and only when the table answer carries the field. While it is true,
     * ticketClose leaves out the buyer's e-mail or phone.
     */
    private boolean OfflineMode;                                      //автономный режим
    /**
     * Shared by every instance. openmerc replaces it with a Serial or Bluetooth port object chosen
     * by the interface flags, and Отключиться_от_ККТ clears it.
     */
    public static PortRwFifo port;
    /**
     * The one connection used by every command method. A null here is how those methods tell "not
     * connected" (5000) apart from a failed command, and sessionOpen's 5000 is the cue for callers
     * to run openmerc.
     */
    public static MercHolder holder;                                  //класс VCOM

    /**
     * Session handle from the last successful sessionOpen, sent as windows-1251 bytes in every
     * session-bound command. It starts empty and is only replaced by a string read from an answer.
     * The "sessionId != null" guards in the command methods therefore turn on holder alone.
     */
    private static String sessionId = "";

    private String Кассир_ФИО = "Кассир";
    private String Кассир_ИНН = "";
    private boolean Использует_SerialPort = false;                     // Подключение через Serial
    private boolean Использует_BlueTooth = false;                      // Подключение через Bluetooth
    private String MAC_Bluetooth = "";                                 //MAC устройства, к которому будем подключаться
    /**
     * Pause in milliseconds. It runs after each command's answer when the link is Bluetooth, and
     * in ПробитьЧек after every receipt line on any link.
     */
    private int ЗадержкаМеждуКомандами = 100;    //задержка между командами, мсек
    /**
     * Table-query JSON stored by ПроверкаСовместимости. ПробитьЧек returns 5008 while it is null.
     * It reads the registered tax systems from its TaxVariant field and copies model, serial
     * numbers, FFD versions and firmware data from it into every receipt result.
     */
    private JSONObject kktInfo = null;

    /**
     * Result JSON of the last receipt that finished without error. The next EGAIS receipt reads
     * its fiscalDocNum. ОткрытиеСмены and ЗакрытиеСмены set it back to null, which makes the next
     * EGAIS receipt ask getStatusKkt for LastDocNum instead.
     */
    private JSONObject ПоследнийПробитыйЧек = null;

    /**
     * Bit mask of the registered tax systems, built by getDataKkt with bit n set for code n. It
     * stays 0 until a table query with TaxVariant has run.
     */
    private int taxSystem;
    /**
     * When true, ПробитьЧек rejects a receipt whose tax-system code is not in kktInfo's TaxVariant
     * list. The value travels in the settings JSON and through the boolean parameter methods.
     */
    private boolean использоватьТолькоЗарегистрированныеСНО = true;
    /**
     * FFD code set by getDataKkt from the FN's version string: 1 for "1.0" and "1.05", 3 for
     * "1.1", 4 for "1.2". Any other string keeps the previous value, which starts at 1.
     */
    private int FFDVersionFN = 1;

    /**
     * Package-private, so instances are created only from code in the same package.
     */
    KKT_Mercury_2XX() {
    }


    /**
     * Returns the offline flag from the last table query. It is false before getDataKkt has run or
     * when the answer lacked the field.
     */
    @Override
    public boolean isOfflineMode() {
        return OfflineMode;
    }

    /**
     * Releases the shared connection: deInit, a one-second wait, then holder and port set to null.
     * After that the next sessionOpen returns 5000 and callers reconnect through openmerc.
     * sessionId is left as it is. The base-class step runs whether or not a connection existed.
     */
    @Override
    public ErrMessage Отключиться_от_ККТ() {

        if (holder != null) {
            holder.deInit();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            holder = null;
            port = null;
        }

        return super.Отключиться_от_ККТ();
    }

    /**
     * Always tears down any existing connection first, then opens a new one over the port chosen
     * by the interface flags. If neither flag is set, the static port keeps whatever it holds.
     * Returns 5004 if init fails, the version query's error if it fails and 5014 for a device
     * reporting major protocol 10.
     */
    private ErrMessage openmerc() {
        // Отключиться_от_ККТ calls deInit once more, waits a second and clears both statics, so
        // the port below is chosen afresh from the interface flags.
        if (null != holder) {
            holder.deInit();
            Отключиться_от_ККТ();
        }
        if (Интерфейс_SerialPort())
            port = new ru.brivoria.mecr_pos_lite.KKT.EmptyPort();

        if (Интерфейс_BlueTooth())
            port = new EmptyPort_BT();

        // The holder is built over whichever port the flags selected. On a failed init it is
        // dropped again, so later command methods see null and return 5000 instead of talking to a
        // dead link.
        holder = new MercHolder(port);
        if (!holder.init()) {
            holder.deInit();
            holder = null;
            return new ErrMessage(5004, "Не удалось установить соединение с ККТ");
        }
        //если версия ФФД = 1.2 сообщаем и завершаем работу
        ErrMessage errMessage = getEcrVer();
        if (errMessage.KOD != 0) {
            holder.deInit();
            holder = null;
            return errMessage;
        }
        Integer kkt_ffd_ver;
        kkt_ffd_ver = 0;
        JSONObject results;
        // A failed version query ends above (5001 on no answer). An unparsable reply leaves
        // kkt_ffd_ver at 0, which passes this check. The stricter check for major 2 is in
        // ПроверкаСовместимости.
        try {
            results = new JSONObject(errMessage.InputStringFromKKT);
            kkt_ffd_ver = Integer.valueOf(results.get("protocolVer_major").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (10 == kkt_ffd_ver) {
            //необходимо закрыть соединение с кассой
            holder.deInit();
            // Only holder is cleared on this path. The static port keeps the object created above
            // until the next openmerc or disconnect.
            holder = null;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return new ErrMessage(5014, "Версия ФФД = 1.2. Данный модуль (" + О_модуле() + ") не подходит.");
        }
        return new ErrMessage(0, "Соединение с ККТ успешно установлено");
    }


    /**
     * Queries the device status inside the open session and returns it as JSON: device clock,
     * paper and shift state, shift and last-document numbers and dates, open-check flag and goods
     * count, FN status and serial, cash balance and the backlog of unsent documents. Optional
     * fields appear only when the answer has them. ПробитьЧек reads LastDocNum from here for EGAIS
     * when no earlier receipt is remembered.
     */
    private ErrMessage getStatusKkt() {
        if (holder != null && sessionId != null) {
            // Every session-bound command carries a fresh request id from MercHolder and the
            // current sessionId as windows-1251 bytes. A session must already be open for the
            // device to accept it.
            PrCmdCommonSession.Builder pr1 = PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId());
            try {
                pr1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            PrAnswGetStatusKKT param1;
            try {
                param1 = holder.getStatusKkt(pr1.build());
            } catch (VcomException e) {
                e.printStackTrace();
                // Timeouts and missing answers become 5001, which the public operations treat as a
                // broken link and answer with Отключиться_от_ККТ. Any other transport error
                // becomes 5007, which leaves the connection in place.
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                // result and description come from the error block inside the answer itself,
                // separate from the transport exceptions caught above.
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }


                // The device clock arrives as separate year, month, day, hour, minute and second
                // fields. DateToString turns them into text of the form 2024-03-15T09:05:00.
                results.put("KKTDate", DateToString(param1.getKKTDate().getDate().getYear(), param1.getKKTDate().getDate().getMonth(), param1.getKKTDate().getDate().getDay(), param1.getKKTDate().getTime().getHour(), param1.getKKTDate().getTime().getMin(), param1.getKKTDate().getTime().getSec()));
                if (param1.hasPaperPresence()) results.put("PaperPresence", param1.getPaperPresence());
                if (param1.hasShiftState()) results.put("ShiftState", param1.getShiftState());
                if (param1.hasShiftNumber()) results.put("ShiftNumber", param1.getShiftNumber());
                if (param1.hasShiftOpenDate())
                    results.put("ShiftOpenDate", DateToString(param1.getShiftOpenDate().getDate().getYear(), param1.getShiftOpenDate().getDate().getMonth(), param1.getShiftOpenDate().getDate().getDay(), param1.getShiftOpenDate().getTime().getHour(), param1.getShiftOpenDate().getTime().getMin(), param1.getShiftOpenDate().getTime().getSec()));
                // CheckIsOpen, CheckGoodsQty and FNStatus are always copied. The neighbouring
                // fields are copied only when the answer marks them as present.
                results.put("CheckIsOpen", param1.getCheckIsOpen());
                if (param1.hasLastDocNum()) results.put("LastDocNum", param1.getLastDocNum());
                if (param1.hasLastDocDate())
                    results.put("LastDocDate", DateToString(param1.getLastDocDate().getDate().getYear(), param1.getLastDocDate().getDate().getMonth(), param1.getLastDocDate().getDate().getDay(), param1.getLastDocDate().getTime().getHour(), param1.getLastDocDate().getTime().getMin(), param1.getLastDocDate().getTime().getSec()));
                if (param1.hasCheckLastNum()) results.put("CheckLastNum", param1.getCheckLastNum());
                results.put("CheckGoodsQty", param1.getCheckGoodsQty());
                results.put("FNStatus", param1.getFNStatus());
                try {
                    results.put("FNSerialNumber", new String(param1.getFNSerialNumber().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                if (param1.hasCashBalance()) results.put("CashBalance", param1.getCashBalance());
                if (param1.hasBacklogDocumentsCounter())
                    results.put("BacklogDocumentsCounter", param1.getBacklogDocumentsCounter());
                if (param1.hasBacklogDocumentFirstNumber())
                    results.put("BacklogDocumentFirstNumber", param1.getBacklogDocumentFirstNumber());
                if (param1.hasBacklogDocumentFirstDateTime())
                    results.put("BacklogDocumentFirstDateTime", DateToString(param1.getBacklogDocumentFirstDateTime().getDate().getYear(), param1.getBacklogDocumentFirstDateTime().getDate().getMonth(), param1.getBacklogDocumentFirstDateTime().getDate().getDay(), param1.getBacklogDocumentFirstDateTime().getTime().getHour(), param1.getBacklogDocumentFirstDateTime().getTime().getMin(), param1.getBacklogDocumentFirstDateTime().getTime().getSec()));


            } catch (JSONException e) {
                // A JSONException only stops the remaining puts. Whatever was added so far is
                // still returned below as a successful answer.
                e.printStackTrace();
            }
            // On Bluetooth the method waits ЗадержкаМеждуКомандами after the answer, so the
            // caller's next command is not sent back-to-back. Every other command method ends with
            // the same pause.
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Callers parse this same JSON back out of the returned message's InputStringFromKKT,
            // using the key names chosen above.
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Reads the device table parameters into JSON: serial numbers, model, firmware, limits,
     * registration and OFD settings. As side effects it updates FFDVersionFN, taxSystem and
     * OfflineMode from the answer. ПроверкаСовместимости keeps the JSON as kktInfo for later
     * receipts.
     */
    private ErrMessage getDataKkt() {
        if (holder != null && sessionId != null) {
            PrCmdCommonSession.Builder pr1 = PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId());
            try {
                pr1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            PrAnswGetTableParamKKT param1;
            try {
                param1 = holder.getDataKkt(pr1.build());
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }


                try {
                    results.put("KKTSerialNumber", new String(param1.getKKTSerialNumber().toByteArray(), "windows-1251"));
                    results.put("Model", new String(param1.getModel().toByteArray(), "windows-1251"));
                    results.put("FirmwareVersion", new String(param1.getFirmwareVersion().toByteArray(), "windows-1251"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }

                // Firmware date and device clock go through DateToString, so two-digit years come
                // out as 20xx.
                results.put("FirmwareDate", DateToString(param1.getFirmwareDate().getDate().getYear(), param1.getFirmwareDate().getDate().getMonth(), param1.getFirmwareDate().getDate().getDay(), param1.getFirmwareDate().getTime().getHour(), param1.getFirmwareDate().getTime().getMin(), param1.getFirmwareDate().getTime().getSec()));
                results.put("KKTDate", DateToString(param1.getKKTDate().getDate().getYear(), param1.getKKTDate().getDate().getMonth(), param1.getKKTDate().getDate().getDay(), param1.getKKTDate().getTime().getHour(), param1.getKKTDate().getTime().getMin(), param1.getKKTDate().getTime().getSec()));
                try {
                    results.put("FNSerialNumber", new String(param1.getFNSerialNumber().toByteArray(), "windows-1251"));
                    results.put("Cpl", new String(param1.getCpl().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                // Limits and the fiscal flag are always copied. From here on, most registration
                // fields are added only when the answer has them.
                results.put("MaxGoodsSum", param1.getMaxGoodsSum());
                results.put("MaxCheckSum", param1.getMaxCheckSum());
                results.put("MaxGoodsQty", param1.getMaxGoodsQty());
                results.put("Fiscal", param1.getFiscal());
                if (param1.hasKKTNumber()) {
                    try {
                        results.put("KKTNumber", new String(param1.getKKTNumber().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                }
                // Example: an FN reporting "1.1" puts "1.1" into the JSON and sets FFDVersionFN to
                // 3, which getFfdVersion then reports. An unknown string such as "2.0" is copied
                // into the JSON but leaves the code as it was.
                if (param1.hasFFDVersionFN()) {
                    String s;
                    try {
                        s = new String(param1.getFFDVersionFN().toByteArray(), "windows-1251");
                        results.put("FFDVersionFN", new String(param1.getFFDVersionFN().toByteArray(), "windows-1251"));
                        if (s.equals("1.0")) {
                            FFDVersionFN = 1;
                        } else if (s.equals("1.05")) {
                            FFDVersionFN = 1;
                        } else if (s.equals("1.1")) {
                            FFDVersionFN = 3;
                        } else if (s.equals("1.2")) {
                            FFDVersionFN = 4;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                }
                if (param1.hasFFDVersionKKT())
                    try {
                        results.put("FFDVersionKKT", new String(param1.getFFDVersionKKT().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasFFDVersionTotal())
                    try {
                        results.put("FFDVersionTotal", new String(param1.getFFDVersionTotal().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasDocumentNumber()) results.put("DocumentNumber", param1.getDocumentNumber());
                if (param1.hasReason()) results.put("Reason", param1.getReason());
                if (param1.hasKKTReason()) results.put("KKTReason", param1.getKKTReason());
                if (param1.hasDateTime())
                    results.put("DateTime", DateToString(param1.getDateTime().getDate().getYear(), param1.getDateTime().getDate().getMonth(), param1.getDateTime().getDate().getDay(), param1.getDateTime().getTime().getHour(), param1.getDateTime().getTime().getMin(), param1.getDateTime().getTime().getSec()));
                if (param1.hasOrganizationName())
                    try {
                        results.put("OrganizationName", new String(param1.getOrganizationName().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasOrganizationINN())
                    try {
                        results.put("OrganizationINN", new String(param1.getOrganizationINN().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasAddressSettle()) {
                    try {
                        results.put("AddressSettle", new String(param1.getAddressSettle().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                }
                if (param1.hasPlaceSettle()) {
                    try {
                        results.put("PlaceSettle", new String(param1.getPlaceSettle().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                }
                // TaxVariant is a comma-separated list of tax-system codes. With "0,3", bits 0 and
                // 3 are set, and AppState.getIntFromBitSet's result for that set becomes
                // taxSystem. Items are not trimmed, so each must be a plain integer for
                // Integer.parseInt.
                if (param1.hasTaxVariant()) {
                    try {
                        results.put("TaxVariant", new String(param1.getTaxVariant().toByteArray(), "windows-1251"));
                        //список кодов СНО через запятую переводим в битовую маску
                        String s = new String(param1.getTaxVariant().toByteArray(), "windows-1251");
                        String[] arr = s.split(",");
                        if (arr.length != 0) {
                            java.util.BitSet rb = new java.util.BitSet();
                            for (int i = 0; i < arr.length; i++) {
                                rb.set(Integer.parseInt(arr[i]));
                            }
                            taxSystem = AppState.getIntFromBitSet(rb);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                }
                // OfflineMode is stored as well as reported. ticketClose reads it to decide
                // whether to send the buyer contact.
                if (param1.hasOfflineMode()) {
                    results.put("OfflineMode", param1.getOfflineMode());
                    OfflineMode = param1.getOfflineMode();
                }
                if (param1.hasDataEncryption()) {
                    results.put("DataEncryption", param1.getDataEncryption());
                }
                if (param1.hasServiceSign()) {
                    results.put("ServiceSign", param1.getServiceSign());
                }
                if (param1.hasSaleExcisableGoods()) {
                    results.put("SaleExcisableGoods", param1.getSaleExcisableGoods());
                }
                if (param1.hasSignOfGambling()) {
                    results.put("SignOfGambling", param1.getSignOfGambling());
                }
                if (param1.hasSignOfLottery()) {
                    results.put("SignOfLottery", param1.getSignOfLottery());
                }
                if (param1.hasSignOfAgent())
                    try {
                        results.put("SignOfAgent", new String(param1.getSignOfAgent().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasBSOSing()) results.put("BSOSing", param1.getBSOSing());
                if (param1.hasCalcOnlineSign()) results.put("CalcOnlineSign", param1.getCalcOnlineSign());
                if (param1.hasPrinterAutomatic()) results.put("PrinterAutomatic", param1.getPrinterAutomatic());
                if (param1.hasAutomaticMode()) results.put("AutomaticMode", param1.getAutomaticMode());
                if (param1.hasAutomaticNumber())
                    try {
                        results.put("AutomaticNumber", new String(param1.getAutomaticNumber().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasOFDOrganizationName())
                    try {
                        results.put("OFDOrganizationName", new String(param1.getOFDOrganizationName().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasOFDINN())
                    try {
                        results.put("OFDINN", new String(param1.getOFDINN().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasOFDURL())
                    try {
                        results.put("OFDURL", new String(param1.getOFDURL().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasOFDPort()) results.put("OFDPort", param1.getOFDPort());
                if (param1.hasFNSWebSite())
                    try {
                        results.put("FNSWebSite", new String(param1.getFNSWebSite().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                if (param1.hasSenderEmail())
                    try {
                        results.put("SenderEmail", new String(param1.getSenderEmail().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Turns device date fields into local text. Years below 2000 are read as two-digit: 24 becomes
     * 2024. The month moves from 1-based to Calendar's 0-based form, and a month of 0, which would
     * become -1, is put back to 0. Example: 24, 3, 15, 9, 5, 0 gives 2024-03-15T09:05:00. The
     * calendar starts from the current time, so milliseconds carry over but are not printed.
     */
    private String DateToString(int year, int month, int day, int hour, int min, int sec) {
        if (year < 2000) year = year + 2000;
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, --month < 0 ? ++month : month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);

        // Both the calendar and the formatter use the default time zone, so the text repeats the
        // fields as they were set.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Opens a device session as user 1 with password "0" and stores the returned SessionID in the
     * shared sessionId for every later session command. It returns 5000 only when no holder
     * exists, which the public operations take as the cue to run openmerc. VCOM_NO_REGISTER
     * becomes 3030, whose message says the device is not in its fiscal-registrar mode.
     */
    public ErrMessage sessionOpen() {//Открытие сессии
        if (holder == null)
            return new ErrMessage(5000, "Не создано подключение к ККТ");
        PrCmdSessionOpen.Builder pr = PrCmdSessionOpen.newBuilder().setUserNum(1).setRequestID(MercHolder.getNextReqId());
        try {
            pr.setUserPasswd(ByteString.copyFrom("0", "windows-1251"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
        }

        PrAnswSessionOpen param;

        try {
            param = holder.sessionOpen(pr.build());
        } catch (VcomException e) {
            e.printStackTrace();
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_REGISTER) {
                return new ErrMessage(3030, "Касса находится не в режиме 'РЕЖИМ ФР'");
            } else if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                return new ErrMessage(5001, e.getExceptionType().toString());
            } else {
                return new ErrMessage(5007, e.getExceptionType().toString());
            }
        } catch (KktException e) {
            e.printStackTrace();
            return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
        }
        JSONObject results = new JSONObject();
        try {
            results.put("result", param.getErr().getCode());

            try {
                results.put("description", new String(param.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            // SessionID is optional in the answer. Without it, the getString below throws.
            if (param.hasSessionID()) try {
                results.put("SessionID", new String(param.getSessionID().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When the answer had no SessionID, getString throws and sessionId keeps its previous
        // value, so the next commands go out with the old handle.
        try {
            sessionId = results.getString("SessionID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Интерфейс_BlueTooth()) {
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return new ErrMessage().response_processing(results.toString());
    }

    /**
     * Ends the current session. sessionId is not cleared, so the old value stays until the next
     * sessionOpen replaces it.
     */
    public ErrMessage sessionClose() {//Закрытие сессии
        if (holder != null && sessionId != null) {
            PrCmdCommonSession.Builder pr1 = PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId());
            try {
                pr1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            PrAnswCommon param1;
            try {
                param1 = holder.sessionClose(pr1.build());
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Wraps cashier name, optional INN, a new request id and the current session id into the
     * parameter block taken by ticketOpen, shiftOpen, shiftClose and the settlements report. An
     * empty INN is left out. It returns null only when windows-1251 encoding is unavailable.
     */
    private PrCmdCommonSessionParam assistantQuery(String КассирФИО, String КассирИНН) {
        try {
            PrInUserParam.Builder builder = PrInUserParam.newBuilder();
            builder.setCashierName(ByteString.copyFrom(КассирФИО, "windows-1251"));
            if (!TextUtils.isEmpty(КассирИНН)) builder.setCashierINN(ByteString.copyFrom(КассирИНН, "windows-1251"));
            PrInUserParam userParam = builder.build();
            PrCmdCommonSessionParam assQuery = PrCmdCommonSessionParam.newBuilder().setRequestID(MercHolder.getNextReqId()).setSessionID(ByteString.copyFrom(sessionId, "windows-1251")).setUserParam(userParam).build();
            return assQuery;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when any line in the shared receipt buffer AppState.Товары is a medicine. ticketOpen
     * then requires the МДЛП place id and attaches it to the check.
     */
    private boolean ЕстьЛекарственныеПрепараты() {
        for (int i_tovar = 0; i_tovar < AppState.Товары.size(); i_tovar++) {
            if (AppState.Товары.get(i_tovar).ЛекарственныеПрепараты) return true;
        }
        return false;
    }

    /**
     * Opens a receipt with check type, tax system, buyer, extra attribute, cashier and place of
     * settlement. Empty optional strings are not sent. When the buffer holds medicines and no МДЛП
     * id is set, it returns 5012 before anything is sent. The answer's CheckNumber and ShiftNumber
     * are what ПробитьЧек later passes to EGAIS.
     */
    private ErrMessage ticketOpen(int TypeCode, int СистемаНалогообложения, String ПокупательНаименование, String ПокупательИНН,
                                    String ДополнРеквизитЧека, String КассирФИО, String КассирИНН,
                                    CorrectionInfo correctionInfo, String местоРасчетов) {
        if (holder != null && sessionId != null) {
            if (ЕстьЛекарственныеПрепараты()) {
                if (AppState.ПоУмолчанию_id_МДЛП.equals(""))
                    return new ErrMessage(5012, "Не заполнен <идентификатор места деятельности субъекта обращения в ИС МДЛП>");
            }
            PrCmdTicketOpen.Builder pr = null;
            try {
                pr = PrCmdTicketOpen.newBuilder();
                if (!TextUtils.isEmpty(местоРасчетов))
                    pr.setPlaceSettle(ByteString.copyFrom(местоРасчетов, "windows-1251"));
                pr.setQueryParams(assistantQuery(КассирФИО, КассирИНН));
                pr.setPaymentType(TypeCode);
                pr.setTaxVariant(СистемаНалогообложения);
                if (!TextUtils.isEmpty(ПокупательНаименование))
                    pr.setCustomerName(ByteString.copyFrom(ПокупательНаименование, "windows-1251"));
                if (!TextUtils.isEmpty(ПокупательИНН))
                    pr.setCustomerINN(ByteString.copyFrom(ПокупательИНН, "windows-1251"));
                if (!TextUtils.isEmpty(ДополнРеквизитЧека))
                    pr.setAdditionalAttribute(ByteString.copyFrom(ДополнРеквизитЧека, "windows-1251"));
                if (ЕстьЛекарственныеПрепараты()) {
                    // For medicines the check gets a user attribute named "mdlp" whose value is
                    // "sid", the configured place id and a trailing '&'.
                    pr.setUserAttributeName(ByteString.copyFrom("mdlp", "windows-1251"));
                    pr.setUserAttributeVal(ByteString.copyFrom("sid" + AppState.ПоУмолчанию_id_МДЛП + "&", "windows-1251"));
                }
                // A correction receipt replaces the payment type: 1 and 4 become 5, 2 and 3 become
                // 6, anything else 0. ПробитьЧек passes AppState.ТипЧека_Код + 1, so type code 0
                // goes out as 1 and then as 5. Cause date and number are sent only when not empty.
                if(correctionInfo != null){
                    pr.setCorrectionType(correctionInfo.getCorrectionType());
                    if(!TextUtils.isEmpty(correctionInfo.getDocDate())){
                        pr.setCauseDocDate(ByteString.copyFrom(correctionInfo.getDocDate(), "windows-1251"));
                    }
                    if(!TextUtils.isEmpty(correctionInfo.getDocNumber())){
                        pr.setCauseDocNum(ByteString.copyFrom(correctionInfo.getDocNumber(), "windows-1251"));
                    }
                    int korType;
                    // getPaymentType reads back the TypeCode set a few steps earlier, before the
                    // correction mapping overwrites it.
                    switch (pr.getPaymentType()){
                        case 1:
                            korType = 5;
                            break;
                        case 2:
                        case 3:
                            korType = 6;
                            break;
                        case 4:
                            korType = 5;
                            break;
                        default:
                            korType = 0;
                    }
                    pr.setPaymentType(korType);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            PrAnswTicketOpen param;

            try {
                param = holder.ticketOpen(pr.build());
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param.getErr().getCode());
                try {
                    results.put("description", new String(param.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                // Both numbers are optional. When absent, ПробитьЧек's later getInt throws and its
                // fallbacks stay 0.
                if (param.hasCheckNumber()) results.put("CheckNumber", param.getCheckNumber());
                if (param.hasShiftNumber()) results.put("ShiftNumber", param.getShiftNumber());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Maps the application's VAT code (1-12) to the device tax number. Codes 1 and 3 depend on
     * kktVer: from 131330, which the packing in getEcrVer reads as 2.1.2, they become 10 and 11,
     * otherwise 4 and 5. Codes 11 and 12 always give 4 and 5. Any unlisted code, 0 included, falls
     * through to 4. Examples: 5 gives 1, 6 gives 0, 9 gives 7.
     */
    private int КонвертироватьКодНалоговойСтавкиДляМеркурия(int значение_из_файла) {
        int rez=4;
        switch (значение_из_файла) {
            case 1:
                if (kktVer >= 131330)
                    rez = 10;
                else rez = 4;
                return rez;
            case 2:
                rez=2;
                return rez;
            case 3:
                if (kktVer >= 131330)
                    rez = 11;
                else rez = 5;
                return rez;
            case 4:
                rez=3;
                return rez;
            case 5:
                rez=1;
                return rez;
            case 6:
                rez=0;
                return rez;
            case 7:
                rez=6;
                return rez;
            case 8:
                rez=8;
                return rez;
            case 9:
                rez=7;
                return rez;
            case 10:
                rez=9;
                return rez;
            case 11:
                rez=4;
                return rez;
            case 12:
                rez=5;
                return rez;
        }
        return rez;
    }

    /**
     * Adds one receipt line: name, price, quantity, sum, tax number, calculation subject and
     * method, plus agent, supplier and marking data when the item has them. It must run between
     * ticketOpen and ticketClose in the same session. The answer's running totals come back as
     * JSON, with the session number stored under ShiftNumber.
     */
    private ErrMessage ticketOper(ReceiptItem Товар) {

        if (holder != null && sessionId != null) {
            PrCmdTicketOper.Builder operParam = null;
            PrAnswTicketOper param;
            try {
                int agentId = 0;
                boolean естьAgentData = false;
                boolean естьPurveyorData = false;
                PrAgentData agentData = null;
                PrPurveyorData.Builder purveyorData = null;

                // Agent data is looked up by Агент_id. An id of 0 or less, or no matching row,
                // sends the line with no agent or supplier block at all.
                if (Товар.Агент_id > 0) {
                    Cursor cursor = AppState.db.getAgent(Товар.Агент_id);
                    try {
                    if (cursor.moveToFirst()) {
                        естьAgentData = true;
                        // The stored AGENT_CODE goes to the device plus one, so a stored 0 is sent
                        // as agent 1.
                        agentId = cursor.getInt(cursor.getColumnIndex("AGENT_CODE")) + 1;
                        PrAgentData.Builder builder = PrAgentData.newBuilder();

                        // The agent operation name is sent only for a positive operation id whose
                        // name lookup is not empty.
                        if (Товар.АгентскаяОперация_id > 0) {
                            String s = AppState.db.getAgentOperationName(Товар.АгентскаяОперация_id);
                            if (!TextUtils.isEmpty(s))
                                builder.setPayingAgentOperation(ByteString.copyFrom(s, "windows-1251"));
                        }
                        // Each phone goes through PhoneNumber.Phone_Обработать and then has every
                        // '+' removed before encoding. Empty columns are skipped.
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("AGENT_PAYING_PHONE"))))
                            builder.setPayingAgentPhone(ByteString.copyFrom(PhoneNumber.Phone_Обработать(cursor.getString(cursor.getColumnIndex("AGENT_PAYING_PHONE"))).replace("+", ""), "windows-1251"));
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("AGENT_OPERATOR_PHONE"))))
                            builder.setReceivePaymentsOperatorPhone(ByteString.copyFrom(PhoneNumber.Phone_Обработать(cursor.getString(cursor.getColumnIndex("AGENT_OPERATOR_PHONE"))).replace("+", ""), "windows-1251"));
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_PHONE"))))
                            builder.setMoneyTransferOperatorPhone(ByteString.copyFrom(PhoneNumber.Phone_Обработать(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_PHONE"))).replace("+", ""), "windows-1251"));
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_NAME"))))
                            builder.setMoneyTransferOperatorName(ByteString.copyFrom(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_NAME")), "windows-1251"));
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_ADDRESS"))))
                            builder.setMoneyTransferOperatorAddress(ByteString.copyFrom(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_ADDRESS")), "windows-1251"));
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_INN"))))
                            builder.setMoneyTransferOperatorINN(ByteString.copyFrom(cursor.getString(cursor.getColumnIndex("AGENT_TRANSF_INN")), "windows-1251"));
                        agentData = builder.build();

                        // Supplier fields mark естьPurveyorData only when non-empty. The block is
                        // attached below only if at least one of phone, name or INN is set, and
                        // only together with agent data.
                        purveyorData = PrPurveyorData.newBuilder();
                        String телефон = PhoneNumber.Phone_Обработать(cursor.getString(cursor.getColumnIndex("AGENT_SUPPLIER_PHONE"))).replace("+", "");
                        if (!TextUtils.isEmpty(телефон)) {
                            purveyorData.setPurveyorPhone(ByteString.copyFrom(телефон, "windows-1251"));
                            естьPurveyorData = true;
                        }
                        String наименование_Контрагента = cursor.getString(cursor.getColumnIndex("AGENT_SUPPLIER_NAME"));
                        if (!TextUtils.isEmpty(наименование_Контрагента)) {
                            purveyorData.setPurveyorName(ByteString.copyFrom(наименование_Контрагента, "windows-1251"));
                            естьPurveyorData = true;
                        }
                        String инн_контрагента = cursor.getString(cursor.getColumnIndex("AGENT_SUPPLIER_INN"));
                        if (!TextUtils.isEmpty(инн_контрагента)) {
                            purveyorData.setPurveyorINN(ByteString.copyFrom(инн_контрагента, "windows-1251"));
                            естьPurveyorData = true;
                        }
                    }
                    } finally {
                        // The cursor is closed even when encoding throws inside the block, because
                        // the exception leaves through this finally.
                        cursor.close();
                    }
                }

                // Amounts go to the device as integers. The price is the unit price with the
                // per-unit share of the discount added back: Цена 100.00, Скидка_Сумма 10 and
                // Количество 2 give 100 + 5 = 105, sent as 10500. Quantity is sent in thousandths
                // and truncated on its decimal value, so 1.5 becomes 1500 and 0.3335 becomes 333. The
                // sum is rounded and multiplied by 100. The name is cut to its first 128
                // characters.
                operParam = PrCmdTicketOper.newBuilder().setRequestID(MercHolder.getNextReqId()).setSessionID(ByteString.copyFrom(sessionId, "windows-1251")).setName(ByteString
                        .copyFrom(Товар.НаименованиеТовара.length() <= 128 ? Товар.НаименованиеТовара : Товар.НаименованиеТовара.substring(0, 128), "windows-1251"))
                        .setPrice((int) AppState.округлить(AppState.округлить(Товар.Цена + (Товар.Скидка_Сумма / Товар.Количество)) * 100))// 100_копеек_в_рубле
                        .setCount(new java.math.BigDecimal(String.valueOf(Товар.Количество)).movePointRight(3).intValue())// 1000_частей_в_единице
                        .setSumWithDiscount((int) (AppState.округлить((Товар.Сумма) * 100)))// 100_копеек_в_рубле
                        .setTaxNum(КонвертироватьКодНалоговойСтавкиДляМеркурия(Товар.КодНДС))
                        .setCalculationSubject(Товар.ПредметРасчета)
                        .setPaymentMethod(Товар.СпособРасчета);
                if (естьAgentData) {
                    operParam.setAgent(agentId);
                    operParam.setAgentData(agentData);
                    if (естьPurveyorData)
                        operParam.setPurveyorData(purveyorData);
                }

                // Marking data is reduced by Marking_old to the goods code and serial. An empty
                // result sends the line without goods-code data, but a medicine still gets its
                // mdlp attribute.
                if (!Товар.ДанныеМаркировки.equals("")) {
                    //выполним парсинг данных маркировки
                    Marking_old marking = new Marking_old();
                    String КодТовара_И_Серию = marking.getMarking().получитьКодТовара_И_Серию(Товар.ДанныеМаркировки);
                    if (!КодТовара_И_Серию.equals("")) {
                        PrGoodCodeData.Builder marcout = PrGoodCodeData.newBuilder();
                        marcout.setMarking(ByteString.copyFrom(КодТовара_И_Серию, "windows-1251"));
                        operParam.setGoodCodeData(marcout);
                    }
                    // A medicine sold in parts gets "mdlp", then quantity/parts, then '&':
                    // Количество 2 of КоличествоЧастейМаркировки 10 gives mdlp2/10&. A whole pack,
                    // or a part count of 0, sends plain "mdlp". The quantity is cast to int, so
                    // 2.5 would print as 2.
                    if (Товар.ЛекарственныеПрепараты) {
                        String mdlp_attr = "mdlp";
                        if ((Товар.КоличествоЧастейМаркировки != 0) && (Товар.Количество < Товар.КоличествоЧастейМаркировки)) {
                            mdlp_attr = mdlp_attr + String.valueOf((int) Товар.Количество) + "/" + String.valueOf(Товар.КоличествоЧастейМаркировки) + "&";
                        }
                        operParam.setAdditionalAttribute(ByteString.copyFrom(mdlp_attr, "windows-1251"));

                    }
                }
                // Transport and device errors are mapped as in the other commands. A windows-1251
                // failure while building the line becomes 5003.
                param = holder.ticketOper(operParam.build());
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(5003, e.toString());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param.getErr().getCode());
                try {
                    results.put("description", new String(param.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                if (param.hasCheckNumber()) results.put("CheckNumber", param.getCheckNumber());
                // The answer's session number is reported under the key ShiftNumber, matching the
                // key used by the other methods.
                results.put("ShiftNumber", param.getSessionNumber());
                results.put("CheckSum", param.getCheckSum());
                results.put("GoodsNum", param.getGoodsNum());
                results.put("GoodsSum", param.getGoodsSum());
                results.put("TaxSum", param.getTaxSum());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Closes the open receipt with the five payment amounts as the caller gives them, already in
     * the device's integer units. An InternetSale above 0 marks an internet sale, and
     * NotPrintCheck turns printing off. The answer's fiscal data (document number, fiscal sign,
     * document time, OFD address) becomes the JSON that ПробитьЧек copies into its result.
     */
    private ErrMessage ticketClose(int Cash, int ElectronicPayment, int AdvancePayment, int Credit, int CashProvision, String Контакт, int InternetSale, boolean NotPrintCheck) {
        if (holder != null && sessionId != null) {
            PrAnswTicketClose param1;

            try {
                PrPayments payments = PrPayments.newBuilder()
                        .setCash(Cash)
                        .setElectronicPayment(ElectronicPayment)
                        .setAdvancePayment(AdvancePayment)
                        .setCredit(Credit)
                        .setCashProvision(CashProvision)
                        .build();

                PrCmdTicketClose.Builder builder = PrCmdTicketClose.newBuilder().setRequestID(MercHolder.getNextReqId()).setSessionID(ByteString.copyFrom(sessionId, "windows-1251"))
                        .setPayments(payments);
                if (InternetSale > 0) builder.setInternetSale(1);
                if (NotPrintCheck) builder.setPrintDoc(false);
                // In offline mode no buyer contact is sent. Otherwise a contact containing '@'
                // goes as an e-mail and any other non-empty value as a phone.
                if (!OfflineMode) {
                    if (!TextUtils.isEmpty(Контакт)) {
                        if (Контакт.contains("@"))
                            builder.setCustomerEmail(ByteString.copyFrom(Контакт, "windows-1251"));
                        else
                            builder.setCustomerPhone(ByteString.copyFrom(Контакт, "windows-1251"));
                    }
                }
                param1 = holder.ticketClose(builder.build());
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(5003, e.toString());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                if (param1.hasCheckNumber()) results.put("CheckNumber", param1.getCheckNumber());
                results.put("ShiftNumber", param1.getShiftNumber());
                if (param1.hasFDocDataTime())
                    results.put("FDocDataTime", DateToString(param1.getFDocDataTime().getDate().getYear(), param1.getFDocDataTime().getDate().getMonth(), param1.getFDocDataTime().getDate().getDay(), param1.getFDocDataTime().getTime().getHour(), param1.getFDocDataTime().getTime().getMin(), param1.getFDocDataTime().getTime().getSec()));
                if (param1.hasFiscalDocNum()) results.put("FiscalDocNum", param1.getFiscalDocNum());
                if (param1.hasFiscalSign())
                    results.put("FiscalSign", param1.getFiscalSign());
                if (param1.hasOFDURL())
                    try {
                        results.put("OFDURL", new String(param1.getOFDURL().toByteArray(), "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Opens a shift for the default cashier from AppState and returns the shift number, time and
     * document number with the FN and OFD warning flags. It needs an open session. ОткрытиеСмены
     * calls it, and so does ПробитьЧек after code 474.
     */
    public ErrMessage shiftOpen() {
        if (holder != null && sessionId != null) {
            //Формируем структуру для открытия смены
            PrCmdShiftOpen pr = PrCmdShiftOpen.newBuilder().setQueryParams(assistantQuery(AppState.ПоУмолчанию_КассирФИО, AppState.ПоУмолчанию_КассирИНН)).build();
            PrAnswShiftOpen param;

            try {
                param = holder.shiftOpen(pr);
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param.getErr().getCode());
                try {
                    results.put("description", new String(param.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                if (param.hasShiftState()) results.put("ShiftState", param.getShiftState());
                if (param.hasShiftDateTime())
                    results.put("ShiftDateTime", DateToString(param.getShiftDateTime().getDate().getYear(), param.getShiftDateTime().getDate().getMonth(), param.getShiftDateTime().getDate().getDay(), param.getShiftDateTime().getTime().getHour(), param.getShiftDateTime().getTime().getMin(), param.getShiftDateTime().getTime().getSec()));
                if (param.hasShiftNumber()) results.put("ShiftNumber", param.getShiftNumber());
                if (param.hasShiftDocNum()) results.put("ShiftDocNum", param.getShiftDocNum());
                if (param.hasFiscalSign()) results.put("FiscalSign", param.getFiscalSign());


                // The four FN and OFD flags are always copied, even when false, unlike the
                // optional shift fields above.
                results.put("FNError", param.getFNError());
                results.put("FNOverflow", param.getFNOverflow());
                results.put("FNFail", param.getFNFail());
                results.put("OFDtimeout", param.getOFDtimeout());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Closes the shift for the default cashier and returns the closing report fields: counters,
     * numbers of checks and documents, cash balance, the unsent-document backlog and the FN and
     * OFD flags. It needs an open session.
     */
    public ErrMessage shiftClose() {
        if (holder != null && sessionId != null) {
            PrCmdShiftClose pr = PrCmdShiftClose.newBuilder().setQueryParams(assistantQuery(AppState.ПоУмолчанию_КассирФИО, AppState.ПоУмолчанию_КассирИНН)).build();
            PrAnswShiftClose param1;
            //Закрытие смены
            try {
                param1 = holder.shiftClose(pr);
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                if (param1.hasShiftState()) results.put("ShiftState", param1.getShiftState());
                if (param1.hasShiftDateTime())
                    results.put("ShiftDateTime", DateToString(param1.getShiftDateTime().getDate().getYear(), param1.getShiftDateTime().getDate().getMonth(), param1.getShiftDateTime().getDate().getDay(), param1.getShiftDateTime().getTime().getHour(), param1.getShiftDateTime().getTime().getMin(), param1.getShiftDateTime().getTime().getSec()));
                if (param1.hasShiftNumber()) results.put("ShiftNumber", param1.getShiftNumber());
                if (param1.hasShiftDocNum()) results.put("ShiftDocNum", param1.getShiftDocNum());
                if (param1.hasFiscalSign()) results.put("FiscalSign", param1.getFiscalSign());

                // Each counter block is copied only when present. It keeps whatever structure the
                // JSON library gives the protobuf value.
                if (param1.hasCountersType1()) results.put("CountersType1", param1.getCountersType1());
                if (param1.hasCountersType2()) results.put("CountersType2", param1.getCountersType2());
                if (param1.hasCountersType3()) results.put("CountersType3", param1.getCountersType3());
                if (param1.hasCountersType4()) results.put("CountersType4", param1.getCountersType4());
                if (param1.hasNumberOfChecks()) results.put("NumberOfChecks", param1.getNumberOfChecks());
                if (param1.hasNumberOfDocuments())
                    results.put("NumberOfDocuments", param1.getNumberOfDocuments());
                if (param1.hasCashBalance()) results.put("CashBalance", param1.getCashBalance());
                if (param1.hasBacklogDocumentsCounter())
                    results.put("BacklogDocumentsCounter", param1.getBacklogDocumentsCounter());
                if (param1.hasBacklogDocumentFirstNumber())
                    results.put("BacklogDocumentFirstNumber", param1.getBacklogDocumentFirstNumber());
                if (param1.hasBacklogDocumentFirstDateTime())
                    results.put("BacklogDocumentFirstDateTime", DateToString(param1.getBacklogDocumentFirstDateTime().getDate().getYear(), param1.getBacklogDocumentFirstDateTime().getDate().getMonth(), param1.getBacklogDocumentFirstDateTime().getDate().getDay(), param1.getBacklogDocumentFirstDateTime().getTime().getHour(), param1.getBacklogDocumentFirstDateTime().getTime().getMin(), param1.getBacklogDocumentFirstDateTime().getTime().getSec()));

                results.put("FNError", param1.getFNError());
                results.put("FNOverflow", param1.getFNOverflow());
                results.put("FNFail", param1.getFNFail());
                results.put("OFDtimeout", param1.getOFDtimeout());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Asks for the device version block and returns it as JSON without unpacking the protocol
     * version. Any transport error is 5004 and a null answer is 5005. Unlike getEcrVer it leaves
     * kktVer untouched.
     */
    public ErrMessage getEcrInfo() {
        if ((holder != null) && (sessionId != null)) {
            EcrCommon.PrAnswGetEcrVer_T param1;//Запрос данных о ККТ
            try {
                param1 = holder.getEcrVer();
            } catch (VcomException e) {
                e.printStackTrace();
                return new ErrMessage(5004, "Ошибка ККТ.");
            }
            JSONObject results = new JSONObject();
            if (param1 != null) {
                try {
                    results.put("result", param1.getErr().getCode());
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                    results.put("VerProto", param1.getVerProto());
                    results.put("EcrModelNameStr", new String(param1.getEcrModelNameStr().toByteArray(), "windows-1251"));
                    results.put("EcrFwVerStr", new String(param1.getEcrFwVerStr().toByteArray(), "windows-1251"));
                    results.put("EcrFwBuildDateTimeStr", new String(param1.getEcrFwBuildDateTimeStr().toByteArray(), "windows-1251"));
                    results.put("EcrFwBuild", param1.getEcrFwBuild());
                    results.put("EcrLocalStr", new String(param1.getEcrLocalStr().toByteArray(), "windows-1251"));
                    results.put("EcrCodePageStr", new String(param1.getEcrCodePageStr().toByteArray(), "windows-1251"));
                    if (param1.hasDataBaseVer()) results.put("DataBaseVer", param1.getDataBaseVer());
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    return new ErrMessage(5003, e.toString());
                }
                if (Интерфейс_BlueTooth()) {
                    try {
                        Thread.sleep(ЗадержкаМеждуКомандами);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return new ErrMessage().response_processing(results.toString());
            } else {
                return new ErrMessage(5005, "Нет данных от ККТ");
            }
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Runs the current-settlements report for the default cashier and returns shift, document, FN
     * and backlog data as JSON. The FN and OFD flags are copied only when present.
     */
    public ErrMessage reportCurrentStatusOfSettlements() {
        if ((holder != null) && (sessionId != null)) {
            PrAnswRepCurStatOfSettl param1;
            try {
                param1 = holder.reportCurrentStatusOfSettlements(assistantQuery(AppState.ПоУмолчанию_КассирФИО, AppState.ПоУмолчанию_КассирИНН));
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                if (param1.hasShiftState()) results.put("ShiftState", param1.getShiftState());
                if (param1.hasShiftNumber()) results.put("ShiftNumber", param1.getShiftNumber());
                if (param1.hasShiftOpenDate())
                    results.put("ShiftOpenDate", DateToString(param1.getShiftOpenDate().getDate().getYear(), param1.getShiftOpenDate().getDate().getMonth(), param1.getShiftOpenDate().getDate().getDay(), param1.getShiftOpenDate().getTime().getHour(), param1.getShiftOpenDate().getTime().getMin(), param1.getShiftOpenDate().getTime().getSec()));
                if (param1.hasLastDocNum()) results.put("LastDocNum", param1.getLastDocNum());
                if (param1.hasLastDocDate())
                    results.put("LastDocDate", DateToString(param1.getLastDocDate().getDate().getYear(), param1.getLastDocDate().getDate().getMonth(), param1.getLastDocDate().getDate().getDay(), param1.getLastDocDate().getTime().getHour(), param1.getLastDocDate().getTime().getMin(), param1.getLastDocDate().getTime().getSec()));
                if (param1.hasFiscalSign()) results.put("FiscalSign", param1.getFiscalSign());
                if (param1.hasCheckLastNum()) results.put("CheckLastNum", param1.getCheckLastNum());
                if (param1.hasNumberOfDocuments())
                    results.put("NumberOfDocuments", param1.getNumberOfDocuments());
                // FNSerialNumber is put as the getter returns it, without the windows-1251
                // decoding used elsewhere.
                results.put("FNSerialNumber", param1.getFNSerialNumber());
                if (param1.hasCashBalance()) results.put("CashBalance", param1.getCashBalance());
                if (param1.hasBacklogDocumentsCounter())
                    results.put("BacklogDocumentsCounter", param1.getBacklogDocumentsCounter());
                if (param1.hasBacklogDocumentFirstNumber())
                    results.put("BacklogDocumentFirstNumber", param1.getBacklogDocumentFirstNumber());
                if (param1.hasBacklogDocumentFirstDateTime())
                    results.put("BacklogDocumentFirstDateTime", DateToString(param1.getBacklogDocumentFirstDateTime().getDate().getYear(), param1.getBacklogDocumentFirstDateTime().getDate().getMonth(), param1.getBacklogDocumentFirstDateTime().getDate().getDay(), param1.getBacklogDocumentFirstDateTime().getTime().getHour(), param1.getBacklogDocumentFirstDateTime().getTime().getMin(), param1.getBacklogDocumentFirstDateTime().getTime().getSec()));

                if (param1.hasFNError()) results.put("FNError", param1.getFNError());
                if (param1.hasFNOverflow()) results.put("FNOverflow", param1.getFNOverflow());
                if (param1.hasFNFail()) results.put("FNFail", param1.getFNFail());
                if (param1.hasOFDtimeout()) results.put("OFDtimeout", param1.getOFDtimeout());


            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Prints an X report, report type 1, in the current session. X_отчет calls it and, on device
     * code 72, resets the open check and prints once more.
     */
    public ErrMessage printXReport() {
        if (holder != null && sessionId != null) {
            PrCmdCommonSession.Builder pr1 = PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId());
            try {
                pr1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            PrCmdCommonSession pr = pr1.build();
            PrCmdPrintXReport.Builder pr2 = PrCmdPrintXReport.newBuilder();
            pr2.setQueryParams(pr1);
            // The query parameters are taken from the builder pr1, whose request and session ids
            // were set above.
            pr2.setReportType(1);
            PrAnswCommon param1;
            try {
                param1 = holder.printXReport(pr2.build());
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Cancels the check currently open on the device. Callers use it after code 72 from ticketOpen
     * or printXReport, and to drop a half-built receipt when EGAIS or a line fails.
     */
    public ErrMessage ticketReset() {
        if ((holder != null) && (sessionId != null)) {
            PrCmdCommonSession.Builder builder = PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId());
            try {
                builder.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            PrAnswCommon param1;
            try {
                param1 = holder.ticketReset(builder.build());
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }
            JSONObject results = new JSONObject();
            try {
                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Reads the device version block, stores the packed protocol version in kktVer and returns it
     * both raw and unpacked. openmerc uses protocolVer_major to turn away major 10, and
     * ПроверкаСовместимости requires major 2. It does not use the session id, so it also works
     * right after init.
     */
    public ErrMessage getEcrVer() {
        if ((holder != null) && (sessionId != null)) {
            EcrCommon.PrAnswGetEcrVer_T param1;
            try {
                param1 = holder.getEcrVer();
            } catch (VcomException e) {
                e.printStackTrace();
                if ((e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT) || (e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)) {
                    return new ErrMessage(5001, e.getExceptionType().toString());
                } else {
                    return new ErrMessage(5007, e.getExceptionType().toString());
                }
            }
            JSONObject results = new JSONObject();
            try {

                results.put("result", param1.getErr().getCode());
                try {
                    results.put("description", new String(param1.getErr().getMessage().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                results.put("VerProto", param1.getVerProto());
                kktVer = param1.getVerProto();

                //версия протокола упакована по байтам: major.minor.build
                int _VerProto_major = kktVer >> 16;
                int _VerProto_minor = (kktVer & 0xff00) >> 8;
                int _VerProto_build = kktVer & 0x00ff;
                String s = "";
                s += Integer.toString(_VerProto_major) + ".";
                s += Integer.toString(_VerProto_minor) + ".";
                s += Integer.toString(_VerProto_build);
                results.put("protocolVer", s);
                results.put("protocolVer_major", _VerProto_major);
                results.put("protocolVer_minor", _VerProto_minor);
                results.put("protocolVer_build", _VerProto_build);

                try {
                    results.put("EcrModelNameStr", new String(param1.getEcrModelNameStr().toByteArray(), "windows-1251"));
                    results.put("EcrFwVerStr", new String(param1.getEcrFwVerStr().toByteArray(), "windows-1251"));
                    results.put("EcrFwBuildDateTimeStr", new String(param1.getEcrFwBuildDateTimeStr().toByteArray(), "windows-1251"));
                    results.put("EcrLocalStr", new String(param1.getEcrLocalStr().toByteArray(), "windows-1251"));
                    results.put("EcrCodePageStr", new String(param1.getEcrCodePageStr().toByteArray(), "windows-1251"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // These two are added even when the text decoding above failed, because that
                // failure is only printed.
                results.put("EcrFwBuild", param1.getEcrFwBuild());
                if (param1.hasDataBaseVer()) results.put("DataBaseVer", param1.getDataBaseVer());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new ErrMessage().response_processing(results.toString());
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    @Override
    public String О_модуле() {
        return "Меркурий 115Ф / 130Ф / 180Ф / 185Ф вер 2.1";
    }

    @Override
    public String Название_ККТ() {
        return "Меркурий 115/130/180/185 Ф";
    }

    @Override
    public boolean Интерфейс_SerialPort() {
        return Использует_SerialPort;
    }

    @Override
    public boolean Интерфейс_BlueTooth() {
        return Использует_BlueTooth;
    }

    /**
     * Checks that the selected link exists and then always reconnects through openmerc, which
     * drops any current connection first. With no interface flag set, both link checks are
     * skipped. A 5001 from the version query also releases the connection.
     */
    @Override
    public ErrMessage ПроверкаСвязиС_ККТ() {
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }
        ErrMessage errNextContinue = openmerc();
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        return errNextContinue;
    }

    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        JSONObject rez = new JSONObject();
        try {
            rez.put("НаименованиеKKT", Название_ККТ());
            rez.put("О_модуле", О_модуле());
            rez.put("Использует_SerialPort", Использует_SerialPort);
            rez.put("Использует_BlueTooth", Использует_BlueTooth);
            rez.put("MAC_Bluetooth", MAC_Bluetooth);
            rez.put("использоватьТолькоЗарегистрированныеСНО", использоватьТолькоЗарегистрированныеСНО);
            return rez;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Applies only the keys present, keeping current values for the rest. A key of the wrong type
     * stops the load there: earlier keys stay applied and later ones are not read. Null input
     * changes nothing.
     */
    @Override
    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject настройки_JSON) {
        if (настройки_JSON == null) return;

        try {
            if (настройки_JSON.has("Использует_SerialPort"))
                Использует_SerialPort = настройки_JSON.getBoolean("Использует_SerialPort");
            if (настройки_JSON.has("Использует_BlueTooth"))
                Использует_BlueTooth = настройки_JSON.getBoolean("Использует_BlueTooth");
            if (настройки_JSON.has("MAC_Bluetooth"))
                MAC_Bluetooth = настройки_JSON.getString("MAC_Bluetooth");
            if (настройки_JSON.has("использоватьТолькоЗарегистрированныеСНО"))
                использоватьТолькоЗарегистрированныеСНО = настройки_JSON.getBoolean("использоватьТолькоЗарегистрированныеСНО");
        } catch (JSONException e) {
        }
    }

    /**
     * Checks that the device can be used and records its identity. It clears the stored serials
     * and model, checks the link, opens a session (reconnecting on 5000), reads the table
     * parameters, closes the session, stores kktInfo and the serials, then requires protocol major
     * 2. It returns 3030 with no interface or a wrong major, and 3031 on an unreadable answer.
     */
    @Override
    public ErrMessage ПроверкаСовместимости() {
        AppState.kkt.kktNum = "";
        AppState.kkt.fnNum = "";
        AppState.kkt.model = "";
        AppState.kkt.ВерсияПротокола = "";


        // With no interface chosen the check stops at once. The Serial path needs
        // AppState.Serial_KKT present and connected, and the Bluetooth path needs a socket.
        if ((!Интерфейс_SerialPort()) && (!Интерфейс_BlueTooth())) {
            return new ErrMessage(3030, "Нет подключения ни к одному интерфейсу");
        }
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }
        //попробуем открыть сессию
        ErrMessage errNextContinue = sessionOpen();
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        // sessionOpen gives 5000 only when no holder exists yet. openmerc then builds the
        // connection and the session is opened once more. A 5001 from the first try is not retried
        // and ends below.
        if (errNextContinue.KOD == 5000) {
            //требуется создание подключеняи
            errNextContinue = openmerc();
            //если связь нарушена, продолжение работы
            if (errNextContinue.KOD != 0) return errNextContinue;
            errNextContinue = sessionOpen();
        }
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        if (errNextContinue.KOD != 0) return errNextContinue;

        //получим данные о настройках кассы
        ErrMessage errorMessage = getDataKkt();
        // The session is closed before the answer is checked, so it ends even when the table query
        // failed.
        sessionClose();
        if (errorMessage.KOD == 5001) Отключиться_от_ККТ();
        if (errorMessage.KOD != 0) return errorMessage;

        //распарсим ответ и сохраним данные
        try {
            // kktInfo is set here, before the version check, so it stays filled even when the
            // protocol major is rejected below.
            kktInfo = new JSONObject(errorMessage.InputStringFromKKT);
            AppState.kkt.kktNum   = kktInfo.getString("KKTSerialNumber");
            AppState.kkt.fnNum    = kktInfo.getString("FNSerialNumber");
            AppState.kkt.model    = kktInfo.getString("Model");
        } catch (JSONException e) {
            return new ErrMessage(3031, "Ошибка при обработке ответа с отчетом от ККТ");
        }

        //получим версию и дату сборки
        errorMessage = getEcrVer();
        if (errorMessage.KOD == 5001) Отключиться_от_ККТ();
        if (errorMessage.KOD != 0) return errorMessage;
        //распарсим ответ и проверим версию протокола
        try {
            JSONObject results = new JSONObject(errorMessage.InputStringFromKKT);
            AppState.kkt.ВерсияПротокола = results.getString("protocolVer");

            //проверим версию протокола
            if( 2 != (int)(results.getInt("protocolVer_major")) ){
                String ссобщение;
                ссобщение = "Программа может работать с ККТ (" + AppState.kkt.TekKKT.Название_ККТ() + ") имеющими протокол взаимодействия 2.ХХ.";
                ссобщение += "\n\nУ данной ККТ (" + AppState.kkt.model + ") версия протокола: " + results.getString("protocolVer");
                ссобщение += "\n\nПродолжение работы с этой ККТ невозможно.";
                return new ErrMessage(3030, ссобщение);
            }

        } catch (JSONException e) {
            return new ErrMessage(3031, "Ошибка при обработке ответа с отчетом от ККТ");
        }


        return new ErrMessage(0, " Нет ошибок");
    }

    /**
     * Opens a shift in a session of its own, then clears ПоследнийПробитыйЧек so the first EGAIS
     * receipt of the new shift takes its last document number from getStatusKkt. shiftOpen's
     * result is returned, and sessionClose's result is ignored.
     */
    @Override
    public ErrMessage ОткрытиеСмены() {
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }
        //попробуем открыть сессию
        ErrMessage errNextContinue = sessionOpen();
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        if (errNextContinue.KOD == 5000) {
            //требуется создание подключеняи
            errNextContinue = openmerc();
            //если связь нарушена, продолжение работы
            if (errNextContinue.KOD != 0) return errNextContinue;
            errNextContinue = sessionOpen();
        }
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        if (errNextContinue.KOD != 0) return errNextContinue;
        ErrMessage errorMessage = shiftOpen();
        sessionClose();
        ПоследнийПробитыйЧек = null;
        return errorMessage;
    }

    /**
     * Closes the shift in a session of its own, clears ПоследнийПробитыйЧек as ОткрытиеСмены does,
     * and returns shiftClose's result however sessionClose ends.
     */
    @Override
    public ErrMessage ЗакрытиеСмены() {
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }
        //попробуем открыть сессию
        ErrMessage errNextContinue = sessionOpen();
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        if (errNextContinue.KOD == 5000) {
            //требуется создание подключеняи
            errNextContinue = openmerc();
            //если связь нарушена, продолжение работы
            if (errNextContinue.KOD != 0) return errNextContinue;
            errNextContinue = sessionOpen();
        }
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        if (errNextContinue.KOD != 0) return errNextContinue;

        ErrMessage errorMessage = shiftClose();
        sessionClose();
        ПоследнийПробитыйЧек = null;
        return errorMessage;
    }

    /**
     * Prints an X report in a session of its own. On code 72 it resets the open check and prints
     * once more. A reset that ends in 5001 disconnects and returns at once. Any other reset
     * failure closes the session and returns the reset error. The second print's result is
     * returned without further retries.
     */
    @Override
    public ErrMessage X_отчет() {
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }
        //попробуем открыть сессию
        ErrMessage errNextContinue = sessionOpen();
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        if (errNextContinue.KOD == 5000) {
            //требуется создание подключеняи
            errNextContinue = openmerc();
            //если связь нарушена, продолжение работы
            if (errNextContinue.KOD != 0) return errNextContinue;
            errNextContinue = sessionOpen();
        }
        //если связь нарушена, продолжение работы
        if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
        if (errNextContinue.KOD != 0) return errNextContinue;

        ErrMessage errorMessage = printXReport();
        // Code 72 from the print triggers a ticketReset followed by a single second print.
        if (errorMessage.KOD == 72) {
            //попробуем сбросить чек
            errorMessage = ticketReset();
            log("ticketReset", errorMessage);
            if (errorMessage.KOD == 5001) {
                Отключиться_от_ККТ();//разрыв связи
                return errorMessage;
            }
            if (errorMessage.KOD != 0) {
                //закрываем сессию и возвращаем ошибку сброса чека
                errNextContinue = sessionClose();
                if (errNextContinue.KOD == 5001) {
                    Отключиться_от_ККТ();//разрыв связи
                    return errNextContinue;
                }
                return errorMessage;
            }
            else {  //печатаем повторно X отчет
            errorMessage = printXReport();
            }
        }
        sessionClose();
        return errorMessage;
    }

    /**
     * Prints a full receipt. It validates the link and kktInfo, parses the check, buyer and
     * payment JSON, opens a session, opens the check (recovering from codes 72 and 474), registers
     * the sale with EGAIS when needed, adds every line from AppState.Товары, closes the check,
     * prints an optional free-text line and closes the session. The result JSON combines kktInfo
     * with ticketClose's fiscal data and is kept on success.
     */
    @Override
    public ErrMessage ПробитьЧек(String Чек_json, String Покупатель_json, String Оплата_json) {
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }
        // kktInfo comes only from ПроверкаСовместимости, so that must have run through its table
        // query on this instance.
        if (kktInfo == null)
            return new ErrMessage(5008, "Проблемы связи с ККТ. Переподключите кассу");

        int СНО;
        int take_cash;
        int take_ecash;
        int prepayment;
        int credit;
        int consideration;

        int NoPrint;

        String КассирФИО;
        String КассирИНН;

        String ДополнРеквизитЧека;
        String ПокупательНаименование = "";
        String ПокупательИНН = "";

        String Контакт;
        String местоРасчетов;
        String ПроизвольнаяСтрока;
        int InternetSale;

        CorrectionInfo correctionInfo;
        JSONObject jsonObject_Cashier = null;

        JSONObject jsonCheck = null;
        try {
            jsonCheck = new JSONObject(Чек_json);
            ПокупательНаименование = jsonCheck.getString("Покупатель");
            // The value is read only so that a missing or non-integer key ends in 3022. The type
            // actually sent to the device comes from AppState.ТипЧека_Код.
            jsonCheck.getInt("ТипЧека_Код");
            СНО = jsonCheck.getInt("СНО_Код");
            ДополнРеквизитЧека = jsonCheck.getString("ДопРеквизитЧека");
            местоРасчетов = jsonCheck.has("местоРасчетов") ? jsonCheck.getString("местоРасчетов") : "";
            // NoPrint is 1 only when the flag is present and true. It reaches ticketClose as
            // NotPrintCheck.
            NoPrint = jsonCheck.has("beznalIntrnet_NOT_PrintCheck") ? (jsonCheck.getBoolean("beznalIntrnet_NOT_PrintCheck") ? 1 : 0) : 0;
            if (jsonCheck.has("Кассир")) jsonObject_Cashier = (JSONObject) jsonCheck.get("Кассир");

            // чекКоррекции is required. When it is true, the correction type and date must be
            // present, and the order number is kept only when not empty, otherwise it stays null.
            if (jsonCheck.getBoolean("чекКоррекции")) {
                correctionInfo = new CorrectionInfo();
                correctionInfo.setCorrectionType(jsonCheck.getInt("типОперацииКоррекцииЧека"));
                correctionInfo.setDocDate(jsonCheck.getString("датаПредписания"));
                String тмпСтр = jsonCheck.getString("номерПредписания");
                if (!TextUtils.isEmpty(тмпСтр)) correctionInfo.setDocNumber(jsonCheck.getString("номерПредписания"));
            }else {
                correctionInfo = null;
            }

            //если ККТ зарегистрировано с ограниченными системами налогообложения, проверим можно ли провести чек
            if (AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО")) {
                try {
                    String[] arr = kktInfo.getString("TaxVariant").split(",");
                    if (arr.length == 0) {
                        return new ErrMessage(5011, "В кассе нет зарегистрированных СНО");
                    } else {
                        boolean fl_find = false;
                        for (int i = 0; i < arr.length; i++) {
                            if (СНО == Integer.valueOf(arr[i])) {
                                fl_find = true;
                                break;
                            }
                        }
                        if (!fl_find) {//выдать ошибку что СНО не зарегистрирована в ККТ
                            Tabs СообщениеТабы = new Tabs();
                            String СтрСНО = СообщениеТабы.getNameByKod("СНО", СНО);
                            // replace binds only to the last literal. It turns "зарИгистрирован"
                            // into "зарегистрирован" and leaves the tax-system name from Tabs as
                            // it is.
                            return new ErrMessage(5015, "СНО: " + СтрСНО + " не зарИгистрирован в ККТ".replace("И", "и"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            //распарсим данные покупателя
            if (ПокупательНаименование.length() > 0) {
                jsonCheck = new JSONObject(ПокупательНаименование);
                ПокупательНаименование = (jsonCheck.has("Наименование")) ? jsonCheck.getString("Наименование") : "";
                ПокупательИНН = (jsonCheck.has("ИНН")) ? jsonCheck.getString("ИНН") : "";
            }
        } catch (JSONException e) {
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        try {
            jsonCheck = new JSONObject(Оплата_json);
            // Оплата is a nested JSON string with five integer amounts that go unchanged to
            // ticketClose. РеквизитыПокупателя is required and becomes the contact.
            JSONObject jsonPlatezhka = new JSONObject(jsonCheck.getString("Оплата"));
            Контакт = jsonCheck.getString("РеквизитыПокупателя");
            ПроизвольнаяСтрока = jsonCheck.has("произвольнаяСтрока") ? jsonCheck.getString("произвольнаяСтрока") : "";
            InternetSale = jsonCheck.has("InternetSale") ? jsonCheck.getInt("InternetSale") : 0;

            take_cash = jsonPlatezhka.getInt("cash");
            take_ecash = jsonPlatezhka.getInt("ecash");
            prepayment = jsonPlatezhka.getInt("prepayment");
            credit = jsonPlatezhka.getInt("credit");
            consideration = jsonPlatezhka.getInt("consideration");

            // Cashier name and INN come from the check's Кассир object when it has them, else from
            // the AppState defaults, each key on its own.
            КассирФИО = (jsonObject_Cashier != null && jsonObject_Cashier.has("КассирФИО")) ? jsonObject_Cashier.getString("КассирФИО") : AppState.ПоУмолчанию_КассирФИО;
            КассирИНН = (jsonObject_Cashier != null && jsonObject_Cashier.has("КассирИНН")) ? jsonObject_Cashier.getString("КассирИНН") : AppState.ПоУмолчанию_КассирИНН;

        } catch (JSONException e) {
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        //попробуем открыть сессию
        ErrMessage errorMessage = sessionOpen();
        log("------------------------------------", new ErrMessage());
        log("sessionOpen", errorMessage);
        // The usual session pattern, except that a 5001 from the first sessionOpen goes straight
        // to the shared disconnect below instead of an early one.
        if (errorMessage.KOD == 5000) {
            //требуется создание подключеняи
            errorMessage = openmerc();
            log("openmerc", errorMessage);
            if (errorMessage.KOD != 0) return errorMessage;
            errorMessage = sessionOpen();
            log("sessionOpen", errorMessage);
        }
        //если связь нарушена, продолжение работы
        if (errorMessage.KOD == 5001) Отключиться_от_ККТ();
        if (errorMessage.KOD != 0) return errorMessage;

        // The open step repeats while a recovery succeeds: code 72 is met by ticketReset, code 474
        // by shiftOpen, and then ticketOpen runs again. No counter limits these repeats. Any other
        // error closes the session and returns that error, while a 5001 disconnects without
        // closing.
        boolean flProvedenie_NOT_Ok;
        do {
            flProvedenie_NOT_Ok = false;
            //открываем чек
            errorMessage = ticketOpen(AppState.ТипЧека_Код + 1, СНО, ПокупательНаименование, ПокупательИНН, ДополнРеквизитЧека, КассирФИО, КассирИНН, correctionInfo, местоРасчетов);
            log("ticketOpen", errorMessage);
            //если связь нарушена, продолжение работы
            if (errorMessage.KOD == 5001) {
                Отключиться_от_ККТ();//разрыв связи
                return errorMessage;
            }
            if (errorMessage.KOD == 72) {
                //попробуем сбросить чек
                ErrMessage errorMessage_reset = ticketReset();
                log("ticketReset", errorMessage_reset);
                if (errorMessage_reset.KOD == 5001) {
                    Отключиться_от_ККТ();//разрыв связи
                    return errorMessage_reset;
                }
                if (errorMessage_reset.KOD != 0) {
                    //закрываем сессию и возвращаем ошибку сброса чека
                    ErrMessage errorMessage_close = sessionClose();
                    if (errorMessage_close.KOD == 5001) {
                        Отключиться_от_ККТ();//разрыв связи
                        return errorMessage_close;
                    }
                    return errorMessage_reset;
                } else {    //чек сброшен //продолжить пробивать
                    flProvedenie_NOT_Ok = true;
                }
            } else if (errorMessage.KOD == 474) {//откроем смену
                ErrMessage errorMessage_shift = shiftOpen();
                log("shiftOpen", errorMessage_shift);
                //если открыть смену не получилось
                if (errorMessage_shift.KOD != 0) {
                    //закрываем сессию и возвращаем ошибку открытия смены
                    ErrMessage errorMessage_close = sessionClose();
                    if (errorMessage_close.KOD == 5001) {
                        Отключиться_от_ККТ();//разрыв связи
                        return errorMessage_close;
                    }
                    return errorMessage_shift;
                } else {    //ошибка ликвидирована //продолжить пробивать
                    flProvedenie_NOT_Ok = true;
                }
            } else if (errorMessage.KOD != 0) {
                //если ошибка не ликвидирована вернуть исходную
                ErrMessage errorMessage_close = sessionClose();
                if (errorMessage_close.KOD == 5001) {
                    Отключиться_от_ККТ();
                    return errorMessage_close;
                }
                return errorMessage;
            }
        } while (flProvedenie_NOT_Ok);

        // Check and shift numbers come from ticketOpen's answer and feed EGAIS. If CheckNumber is
        // missing, both stay 0 because the reads share one try. In the result, ticketClose's
        // numbers win when present.
        int CheckNumber = 0;
        int ShiftNumber = 0;
        if (!flProvedenie_NOT_Ok) {//если все предыдущие операци прошли успешно
            //получим номер чека и номер смены для ЕГАИС
            try {
                JSONObject rezult = new JSONObject(errorMessage.InputStringFromKKT);
                CheckNumber = rezult.getInt("CheckNumber");//номер чека
                ShiftNumber = rezult.getInt("ShiftNumber");//номер смены
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int LastFDEcr = 0;
        EGAIS_ChequeV3 eGAIS_cheque = new EGAIS_ChequeV3();
        //если используем ЕГАИС и в чеке есть товары ЕГАИС, попробуем отправить данные в ЕГАИС
        if (AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере()) {
            //если ранее проводили продажу, то получим номер ф/д
            if (ПоследнийПробитыйЧек != null) {
                if (ПоследнийПробитыйЧек.has("fiscalDocNum")) {
                    try {
                        LastFDEcr = ПоследнийПробитыйЧек.getInt("fiscalDocNum");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {//если это первая операция, то запросим у ККТ номер ф/д
                // A failed status query cancels the opened check, closes the session and returns
                // the status error. A 5001 along the way also disconnects.
                ErrMessage getStatus = getStatusKkt();
                if (getStatus.KOD != 0) {
                    //если ошибка, сбросим предыдущий чек (отмена)
                    ErrMessage errorMessage_vozvr = ticketReset();
                    log("ticketReset", errorMessage_vozvr);
                    //если связь нарушена, продолжение работы
                    if (errorMessage_vozvr.KOD == 5001) Отключиться_от_ККТ();//разрыв связи
                    //закрываем сессию и возвращаем прежнюю ошибку
                    errorMessage_vozvr = sessionClose();
                    if (errorMessage_vozvr.KOD == 5001) Отключиться_от_ККТ();
                    return getStatus;
                }
                try {
                    JSONObject results_status = new JSONObject(getStatus.InputStringFromKKT);
                    if (results_status.has("LastDocNum")) LastFDEcr = results_status.getInt("LastDocNum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //Отправим данные в ЕГАИС
            ErrMessage errorMessage_ЕГАИС = eGAIS_cheque.ОтправитьЧекВ_ЕГАИС(AppState.Товары, ShiftNumber,
                    CheckNumber, LastFDEcr, (AppState.ТипЧека_Код == 0) ? "Продажа" : "Возврат");
            //если ошибка при работе с ЕГАИС, то сбрасываем чек и выходим с ошибкой
            if (errorMessage_ЕГАИС.KOD != 0) {
                //если ошибка, сбросим предыдущий чек (отмена)
                ErrMessage errorMessage_vozvr = ticketReset();
                log("ticketReset", errorMessage_vozvr);
                //если связь нарушена, продолжение работы
                if (errorMessage_vozvr.KOD == 5001) Отключиться_от_ККТ();//разрыв связи
                //закрываем сессию и возвращаем прежнюю ошибку
                errorMessage_vozvr = sessionClose();
                if (errorMessage_vozvr.KOD == 5001) Отключиться_от_ККТ();
                return errorMessage_ЕГАИС;
            }
        }

        // Lines are added in buffer order. After a 5001 the EGAIS sale is cancelled and nothing
        // more is sent. After any other error the EGAIS sale is cancelled, the check reset and the
        // session closed, and an EGAIS cancel error is appended to the device message.
        for (int i = 0; i < AppState.Товары.size(); i++) {
            ReceiptItem цена_товар = AppState.Товары.get(i);
            errorMessage = ticketOper(цена_товар);
            log("ticket Oper", errorMessage);
            ErrMessage errorMessage_EGAIS = new ErrMessage();
            //если связь нарушена, продолжение работы
            if (errorMessage.KOD == 5001) {
                Отключиться_от_ККТ();//разрыв связи
                //если используем ЕГАИС, Отчистим продажу
                if (AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере()) eGAIS_cheque.ОтменитьОтправленныйЧек();
                return errorMessage;
            }
            //если произошла ошибка, отменяем сессию и возвращаем ошибку
            if (errorMessage.KOD != 0) {
                //если используем ЕГАИС, Отчистим продажу
                if (AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере()) errorMessage_EGAIS = eGAIS_cheque.ОтменитьОтправленныйЧек();
                //попробуем сбросить чек
                if (ticketReset().KOD == 5001) Отключиться_от_ККТ();//разрыв связи
                //закрываем сессию
                if (sessionClose().KOD == 5001) Отключиться_от_ККТ();
                //если ошибка еще и отменить чек ЕГАИС
                if (errorMessage_EGAIS.KOD != 0)
                    errorMessage.Message = "ККТ: " + errorMessage.Message + "\n\nЕГАИС при отмене чека: " + errorMessage_EGAIS.Message.replace("ЕГАИС:", "");
                return errorMessage;
            }
            // This pause runs after every line on any link, on top of the Bluetooth pause inside
            // ticketOper.
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // NoPrint 1 turns off printing of the closed check. The contact is sent unless OfflineMode
        // is set.
        errorMessage = ticketClose(take_cash, take_ecash, prepayment, credit, consideration, Контакт, InternetSale,NoPrint==1);
        log("ticketClose", errorMessage);
        //если связь нарушена, продолжение работы
        if (errorMessage.KOD == 5001) Отключиться_от_ККТ();//разрыв связи

        boolean ошибкаПечатиСвободнойСтроки=false;
        // The free text is printed in the still-open session (fl false) with five newlines
        // appended. Its failure does not change errorMessage; it matters only together with a
        // ticketClose error.
        if (!TextUtils.isEmpty(ПроизвольнаяСтрока)) {
            ErrMessage errorMessage_print = PrintTextString(ПроизвольнаяСтрока + "\n\n\n\n\n", false);
            if (errorMessage_print.KOD != 0) ошибкаПечатиСвободнойСтроки =true;
        }

        JSONObject results = new JSONObject();
        //закрываем пробитый чек
        if (errorMessage.KOD != 5001) {
            // The session is closed whatever ticketClose returned, unless the link already broke
            // with 5001.
            ErrMessage errorMessage_session = sessionClose();
            log("sessionClose", errorMessage_session);
            // When both the close and the free-text print fail, the EGAIS sale is cancelled and
            // the ticketClose result returned; a close failure alone does the same below. This
            // cancel checks only that EGAIS is active, not that the buffer holds EGAIS goods.
            if (ошибкаПечатиСвободнойСтроки && errorMessage.KOD != 0){
                //если связь нарушена, продолжение работы
                if (errorMessage_session.KOD == 5001) Отключиться_от_ККТ();//разрыв связи
                //если используем ЕГАИС, Отчистим продажу
                if (AppState.EGAIS_setting.Активность) {
                    ErrMessage errorMessage_vozvr = eGAIS_cheque.ОтменитьОтправленныйЧек();
                    if (errorMessage_vozvr.KOD != 0)
                        errorMessage.Message = "ККТ: " + errorMessage.Message + "\n\nЕГАИС при отмене чека: " + errorMessage_vozvr.Message.replace("ЕГАИС:", "");
                }
                return errorMessage;
            }
        }

        // The result combines device data from kktInfo with ticketClose's answer. Missing check
        // and shift numbers fall back to the ticketOpen values, and missing fiscal fields to 0 or
        // empty text. An empty InputStringFromKKT leaves rezult empty.
        try {
            JSONObject каса;
            JSONObject rezult = new JSONObject();
            if (!errorMessage.InputStringFromKKT.equals(""))
                rezult = new JSONObject(errorMessage.InputStringFromKKT);
            каса = kktInfo;
            // Model, serial numbers, FFD versions and firmware come from kktInfo as read by the
            // last compatibility check, not from this receipt's answers.
            if (каса.has("Model")) results.put("model", каса.getString("Model"));//ККТ модель
            if (каса.has("KKTSerialNumber")) results.put("kktNum", каса.getString("KKTSerialNumber"));//ККТ серийный номер
            if (каса.has("FNSerialNumber")) results.put("fnNum", каса.getString("FNSerialNumber"));//ФН серийный номер
            if (каса.has("FFDVersionFN")) results.put("ffdFnVer", каса.getString("FFDVersionFN"));//версия ФФД ФН
            if (каса.has("FFDVersionKKT")) results.put("ffdKktVer", каса.getString("FFDVersionKKT"));//версия ФФД ККТ
            if (каса.has("FFDVersionTotal"))
                results.put("ffdTotalVer", каса.getString("FFDVersionTotal"));//версия ФФД итог

            if (каса.has("FirmwareVersion"))
                results.put("programVer", каса.getString("FirmwareVersion"));//версия ПО
            if (каса.has("FirmwareDate"))
                results.put("programDate", каса.getString("FirmwareDate"));//дата ПО

            if (rezult.has("CheckNumber"))
                results.put("checkNum", rezult.getInt("CheckNumber"));//номер чека
            else results.put("checkNum", CheckNumber);//номер чека
            if (rezult.has("ShiftNumber"))
                results.put("shiftNum", rezult.getInt("ShiftNumber"));//номер смены
            else results.put("shiftNum", ShiftNumber);//номер смены

            if (rezult.has("FiscalDocNum"))
                results.put("fiscalDocNum", rezult.getInt("FiscalDocNum"));//номер фискального документа
            else results.put("fiscalDocNum", 0);//номер фискального документа

            if (rezult.has("FiscalSign"))
                results.put("fiscalSign", rezult.getLong("FiscalSign"));//фискальный признак
            else results.put("fiscalSign", 0);//фискальный признак

            if (rezult.has("FDocDataTime"))
                results.put("dateTime", rezult.getString("FDocDataTime"));//дата и время документа
            else results.put("dateTime", "");//дата и время документа
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After a broken link during close, the partial result is still returned with code 5001,
        // and no EGAIS cancellation happens.
        if (errorMessage.KOD == 5001) {
            return new ErrMessage(errorMessage.KOD, errorMessage.Message, results.toString());
        }
        // Any other close failure cancels the EGAIS sale when EGAIS is active and returns the
        // device error, with any EGAIS cancel error appended.
        if (errorMessage.KOD != 0) {
            //если используем ЕГАИС, Отчистим продажу
            if (AppState.EGAIS_setting.Активность) {
                ErrMessage errorMessage_vozvr = eGAIS_cheque.ОтменитьОтправленныйЧек();
                if (errorMessage_vozvr.KOD != 0)
                    errorMessage.Message = "ККТ: " + errorMessage.Message + "\n\nЕГАИС при отмене чека: " + errorMessage_vozvr.Message.replace("ЕГАИС:", "");
            }
            return errorMessage;
        }

        // Only a fully successful receipt is remembered. Its fiscalDocNum feeds the next EGAIS
        // receipt, and ДополнительныйМетод_JSON exposes it.
        ПоследнийПробитыйЧек = results;
        return new ErrMessage(0, "Успешно выполнено", results.toString());

    }

    /**
     * 1 selects Serial and 2 Bluetooth. 0 or any other value turns both off, so at most one flag
     * is true after this call.
     */
    @Override
    public void ИнтерфейсУстановить(int intType) {
        if (intType==0) {
            Использует_SerialPort = false;                 // Подключение через Serial
            Использует_BlueTooth = false;                  // Подключение через Bluetooth
        }
        else if (intType==1) {
            Использует_SerialPort = true;                 // Подключение через Serial
            Использует_BlueTooth = false;                  // Подключение через Bluetooth
        }
        else if (intType==2) {
            Использует_SerialPort = false;                 // Подключение через Serial
            Использует_BlueTooth = true;                  // Подключение через Bluetooth
        }
        else {
            Использует_SerialPort = false;                 // Подключение через Serial
            Использует_BlueTooth = false;                  // Подключение через Bluetooth
        }
    }


    /**
     * Handles MAC_Bluetooth here and passes every other name to the base class.
     */
    @Override
    public boolean УстановитьПараметр(String НаименованиеПараметра, String ЗначениеПараметра) {
        switch (НаименованиеПараметра) {
            case "MAC_Bluetooth":
                MAC_Bluetooth = ЗначениеПараметра;
                return true;
        }
        return super.УстановитьПараметр(НаименованиеПараметра, ЗначениеПараметра);
    }


    /**
     * Handles the tax-system filter flag here and passes every other name to the base class.
     */
    @Override
    public boolean УстановитьПараметр(String НаименованиеПараметра, boolean ЗначениеПараметра) {
        switch (НаименованиеПараметра) {
            case "использоватьТолькоЗарегистрированныеСНО":
                использоватьТолькоЗарегистрированныеСНО = ЗначениеПараметра;
                return true;
        }
        return super.УстановитьПараметр(НаименованиеПараметра, ЗначениеПараметра);
    }

    /**
     * Returns the stored MAC for MAC_Bluetooth and defers every other name to the base class.
     */
    @Override
    public String ПолучитьПараметр_S(String НаименованиеПараметра) {
        switch (НаименованиеПараметра) {
            case "MAC_Bluetooth":
                return MAC_Bluetooth;
        }
        return super.ПолучитьПараметр_S(НаименованиеПараметра);
    }

    /**
     * Returns the tax-system filter flag. ПробитьЧек reads it through AppState.kkt.TekKKT.
     */
    @Override
    public boolean ПолучитьПараметр_B(String НаименованиеПараметра) {
        switch (НаименованиеПараметра) {
            case "использоватьТолькоЗарегистрированныеСНО":
                return использоватьТолькоЗарегистрированныеСНО;
        }
        return super.ПолучитьПараметр_B(НаименованиеПараметра);
    }

    /**
     * Exposes the last successful receipt under ПолучитьПоследнийПробитыйЧек. It is null before
     * the first receipt and after a shift change. Unknown names give null.
     */
    @Override
    public JSONObject ДополнительныйМетод_JSON(String ИмяМетода)  {
        switch (ИмяМетода) {
            case "ПолучитьПоследнийПробитыйЧек": return ПоследнийПробитыйЧек;
        }
        return null;
    }

    @Override
    public String Страна() {
        return "RU";
    }

    /**
     * The bit mask from the last TaxVariant read by getDataKkt, 0 before that.
     */
    @Override
    public int getTaxSystem() {
        return taxSystem;
    }

    /**
     * The FFD code set by getDataKkt: 1 until a table query reports a known FN version.
     */
    @Override
    public int getFfdVersion() {
        return FFDVersionFN;
    }


    /**
     * Prints free text with forced printing. With fl true it opens and closes a session of its
     * own; with fl false it uses the session the caller has open, as ПробитьЧек does. It needs an
     * existing holder, otherwise 5000. Every VcomException becomes 5007 here, timeouts included,
     * and success returns 0 without reading the answer.
     */
    public ErrMessage PrintTextString(String s, boolean fl) {
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }

        if ((holder != null) && (sessionId != null)) {
            if (fl){
                //попробуем открыть сессию
                ErrMessage errNextContinue = sessionOpen();
                //если связь нарушена, продолжение работы
                if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
                if (errNextContinue.KOD == 5000) {
                    //требуется создание подключеняи
                    errNextContinue = openmerc();
                    //если связь нарушена, продолжение работы
                    if (errNextContinue.KOD != 0) return errNextContinue;
                    errNextContinue = sessionOpen();
                }
                //если связь нарушена, продолжение работы
                if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
                if (errNextContinue.KOD != 0) return errNextContinue;
            }


            PrCmdCommonSession.Builder pr1 = PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId());
            try {
                pr1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            PrCmdCommonSession pr2 = pr1.build();
            PrCmdPrintTextString.Builder pr3 = PrCmdPrintTextString.newBuilder();
            pr3.setQueryParams(pr1);
            try {
                pr3.setText(ByteString.copyFrom(s, "windows-1251"));
                pr3.setForcePrint(1);
            } catch (UnsupportedEncodingException e) {
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            try {

                holder.printText(pr3.build());
            } catch (VcomException e) {
                e.printStackTrace();

                return new ErrMessage(5007, e.getExceptionType().toString());

            } catch (KktException e) {
                e.printStackTrace();

                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            } finally {
                // The finally block closes the self-opened session after errors too, but only when
                // this call opened it.
                if (fl){
                    //закрываем сессию
                sessionClose();
            }

            }
            return new ErrMessage(0, "Успешно выполнено");
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * Prints a type-4 barcode in a session of its own, closed in finally whatever the outcome. It
     * needs an existing holder. Transport errors are 5007, and device refusals keep their own
     * code.
     */
    public ErrMessage PrintBarcode(String stringToBarcode) {
        if (Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null)
                return new ErrMessage(5005, "Нет подключения Serial USB");
            else if (!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005, "Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null)
                return new ErrMessage(5006, "Нет подключения Bluetooth");
        }
        if ((holder != null) && (sessionId != null)) {
            //попробуем открыть сессию
            ErrMessage errNextContinue = sessionOpen();
            //если связь нарушена, продолжение работы
            if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
            if (errNextContinue.KOD == 5000) {
                //требуется создание подключеняи
                errNextContinue = openmerc();
                //если связь нарушена, продолжение работы
                if (errNextContinue.KOD != 0) return errNextContinue;
                errNextContinue = sessionOpen();
            }
            //если связь нарушена, продолжение работы
            if (errNextContinue.KOD == 5001) Отключиться_от_ККТ();
            if (errNextContinue.KOD != 0) return errNextContinue;

            PrCmdCommonSession.Builder pr1 = PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId());
            try {
                pr1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            PrCmdCommonSession pr2 = pr1.build();
            PrCmdPrintBarcode.Builder pr3 = PrCmdPrintBarcode.newBuilder();
            pr3.setQueryParams(pr1);
            try {
                pr3.setBarcode(ByteString.copyFrom(stringToBarcode, "windows-1251"));
                pr3.setBarcodeType(4);
            } catch (UnsupportedEncodingException e) {
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            try {

                holder.printBarcode(pr3.build());
            } catch (VcomException e) {
                e.printStackTrace();

                return new ErrMessage(5007, e.getExceptionType().toString());

            } catch (KktException e) {
                e.printStackTrace();

                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            } finally {
                //закрываем сессию
                sessionClose();
            }
            return new ErrMessage(0, "Успешно выполнено");
        }
        return new ErrMessage(5000, "Не создано подключение к ККТ");
    }

    /**
     * The packed protocol version kept in kktVer, 0 before getEcrVer has run.
     */
    public int getKktVer() {
        return kktVer;
    }

    /**
     * Carries the correction type, cause-document date and number from ПробитьЧек to ticketOpen.
     * The number stays null when the check JSON gives an empty one, and ticketOpen skips empty or
     * null strings.
     */
    private class CorrectionInfo {

        private String docDate;
        private String docNumber;
        private int correctionType;

        public int getCorrectionType() {
            return correctionType;
        }

        public void setCorrectionType(int correctionType) {
            this.correctionType = correctionType;
        }

        public String getDocDate() {
            return docDate;
        }

        public void setDocDate(String docDate) {
            this.docDate = docDate;
        }

        public String getDocNumber() {
            return docNumber;
        }

        public void setDocNumber(String docNumber) {
            this.docNumber = docNumber;
        }

    }

    private void log(String method, ErrMessage message){
    }

}
