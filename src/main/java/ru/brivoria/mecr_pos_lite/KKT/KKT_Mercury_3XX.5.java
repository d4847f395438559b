/*
 * Drives a fiscal register through a protocol-buffer command layer: closing a shift, opening a
 * receipt and resetting a receipt, each answer turned into a JSON string for
 * ErrMessage.response_processing. Every command method follows the same path: it refuses with 5000
 * if the shared static holder is missing, builds a request with text encoded as windows-1251, and
 * sends it through holder. It then maps transport failures to ErrMessage codes, copies the
 * answer's error code, decoded message and present optional fields into a JSONObject, and pauses
 * for the inter-command delay on Bluetooth. ЗакрытиеСмены wraps shiftClose in a fixed order: check
 * the link, open a session (connecting first if needed), close the shift, then close the session.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.text.TextUtils;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.AppState;

import vert.KktException;
import vert.MercHolder;
import vert.MercHolder3;
import vert.vcom.VcomException;
import vert.vcom.proto.EcrCommon;
import vert.vcom.proto3.EcrFr3ModeVt;

/**
 * Settings such as the offline flag, device version and inter-command delay belong to each
 * instance, while the device holder and the session id are static, so all instances share one
 * connection.
 */
public class KKT_Mercury_3XX extends KKT  {

    /**
     * Milliseconds slept after a command when Интерфейс_BlueTooth() is true. The pause runs once
     * at the end of shiftClose, ticketOpen and ticketReset, only on their successful path, because
     * the error paths return before it.
     */
    private int ЗадержкаМеждуКомандами = 100;

    /**
     * Shared by every instance. Each command method returns 5000 while it is null, so it must be
     * set up before any command is sent.
     */
    public static MercHolder3 holder;

    /**
     * Sent as the session identifier in ticketReset, encoded as windows-1251 bytes. Being static,
     * one value serves all instances.
     */
    private static String sessionId = "";

    /**
     * When true, ticketOpen leaves the customer name and INN out of the request. All other fields
     * are sent as usual.
     */
    private boolean OfflineMode;

    /**
     * Compared with 655363 when converting tax rate codes: at or above it, codes 1 and 3 map to 10
     * and 11; below it, they map to 4 and 5.
     */
    private int kktVer;

    /**
     * Cleared after every shift close attempt in ЗакрытиеСмены, whatever the result.
     */
    private JSONObject ПоследнийПробитыйЧек = null;

    //######################################################################################################################################
    //######################################################################################################################################
    //######################################################################################################################################
    //######################################################################################################################################
    //######################################################################################################################################
    //################################Утилиты, системные функции

    //====================================================================================================================================
    //Разбор счётчиков ККТ в JSON

    private JSONObject PrCounterCorrOrUnsign(EcrFr3ModeVt.PrCounterCorrOrUnsign  PrCounterCorrOrUnsign0) {
        // Flattens a counter block into JSON: the count plus four attribute blocks, each converted
        // by PrCountersAttribute. A JSONException stops the filling, but the partly filled object
        // is still returned, so a caller may see missing keys rather than an error.
        JSONObject result = new JSONObject();

        try {
            result.put("Count",PrCounterCorrOrUnsign0.getCount());
            result.put("Sale",PrCountersAttribute(PrCounterCorrOrUnsign0.getSale()));
            result.put("Buy",PrCountersAttribute(PrCounterCorrOrUnsign0.getBuy()));
            result.put("SaleReturn",PrCountersAttribute(PrCounterCorrOrUnsign0.getSaleReturn()));
            result.put("BuyReturn",PrCountersAttribute(PrCounterCorrOrUnsign0.getBuyReturn()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Flattens the full counter set carried by the shift close answer. It writes the count and,
     * for each of sale, sale return, buy and buy return, an attribute block and a VAT block from
     * PrCountersAttributeVat. The key strings are fixed and form the JSON seen by whoever reads
     * the result.
     */
    private JSONObject PrCounters(EcrFr3ModeVt.PrCounters  PrCounters0) {
        JSONObject result = new JSONObject();

        try {
            result.put("Count",PrCounters0.getCount());
            result.put("Sale",PrCountersAttribute(PrCounters0.getSale()));
            result.put("SaleVat",PrCountersAttributeVat(PrCounters0.getSaleVat()));
            result.put("SaleReturn",PrCountersAttribute(PrCounters0.getSaleReturn()));
            result.put("SaleReturnVat",PrCountersAttributeVat(PrCounters0.getSaleReturnVat()));
            result.put("Buy",PrCountersAttribute(PrCounters0.getBuy()));
            result.put("BuyVat",PrCountersAttributeVat(PrCounters0.getBuyVat()));
            result.put("BuyReturn",PrCountersAttribute(PrCounters0.getBuyReturn()));
            result.put("BuyReturnVat",PrCountersAttributeVat(PrCounters0.getBuyReturnVat()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //====================================================================================================================================
    //Функции формирования запросов на ККТ


    //Автокассир. Закрытие смены
    public ErrMessage shiftClose(){
        // Sends the shift close command with the default cashier name and INN from AppState
        // and returns the answer as JSON. ЗакрытиеСмены opens a session before calling it and
        // closes the session afterwards.
        if (holder==null || sessionId==null){
            return new ErrMessage(5000,"Не создано подключение к ККТ");
        }
        EcrFr3ModeVt.PrCmdShiftClose.Builder PrCmdShiftClose0 = EcrFr3ModeVt.PrCmdShiftClose.newBuilder();
        PrCmdShiftClose0.setQueryParams(assistantQuery(AppState.ПоУмолчанию_КассирФИО,AppState.ПоУмолчанию_КассирИНН));

        EcrFr3ModeVt.PrAnswShiftClose PrAnswShiftClose0 = null;
        try {
            PrAnswShiftClose0 = holder.shiftClose(PrCmdShiftClose0.build());
        }catch (vert.vcom.VcomException e){
            e.printStackTrace();
            // When the device is not ready, the method calls itself again after 500 ms and
            // rebuilds the request. This repeats for as long as the device keeps answering not
            // ready. An interrupt during the wait is rethrown unchecked.
            if (e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.VCOM_NO_READY) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    throw new RuntimeException(e1);
                }
                return shiftClose();
            }else
            if (e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.NO_RESP) {
                return new ErrMessage(5001, e.getExceptionType().toString());
            }else{
                return new ErrMessage(5007,e.getExceptionType().toString());
            }
        }catch (KktException e){
            e.printStackTrace();
            return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        }

        JSONObject JO = new JSONObject();

        try {
            // "result" holds the device's error code and "description" its message decoded from
            // windows-1251. If decoding fails, the method returns 3017 instead of the JSON.
            JO.put("result",PrAnswShiftClose0.getErr().getCode());
            try {
                JO.put("description", new String(PrAnswShiftClose0.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            if (PrAnswShiftClose0.hasShiftState()) JO.put("ShiftState",PrAnswShiftClose0.getShiftState());
            // Optional fields are copied only when present, so an absent field gives no key
            // instead of a zero. The counters, check and document counts and FNKeysRest are always
            // written, taking protobuf defaults when they are not set.
            if (PrAnswShiftClose0.hasShiftCloseResult()){
                EcrFr3ModeVt.PrAnswShiftCloseResult PrShiftCloseResult0 = PrAnswShiftClose0.getShiftCloseResult();
                // The date and time parts are passed separately to DateToString, in the order
                // year, month, day, hour, minute, second.
                if (PrShiftCloseResult0.hasShiftDateTime()) JO.put("ShiftDateTime",DateToString(
                        PrShiftCloseResult0.getShiftDateTime().getDate().getYear(),
                        PrShiftCloseResult0.getShiftDateTime().getDate().getMonth(),
                        PrShiftCloseResult0.getShiftDateTime().getDate().getDay(),
                        PrShiftCloseResult0.getShiftDateTime().getTime().getHour(),
                        PrShiftCloseResult0.getShiftDateTime().getTime().getMin(),
                        PrShiftCloseResult0.getShiftDateTime().getTime().getSec()
                ));
                if (PrShiftCloseResult0.hasShiftNumber()) JO.put("ShiftNumber",PrShiftCloseResult0.getShiftNumber());
                if (PrShiftCloseResult0.hasShiftDocNum()) JO.put("ShiftDocNum",PrShiftCloseResult0.getShiftDocNum());
                if (PrShiftCloseResult0.hasFiscalSign()) JO.put("FiscalSign",PrShiftCloseResult0.getFiscalSign());
                JO.put("CountersShift",PrCounters(PrShiftCloseResult0.getCountersShift()));
                JO.put("CountersFN",PrCounters(PrShiftCloseResult0.getCountersFN()));
                JO.put("NumberOfChecks",PrShiftCloseResult0.getNumberOfChecks());
                JO.put("NumberOfDocuments",PrShiftCloseResult0.getNumberOfDocuments());
                if (PrShiftCloseResult0.hasCashBalance()) JO.put("CashBalance",PrShiftCloseResult0.getCashBalance());
                if (PrShiftCloseResult0.hasBacklogDocumentsCounter()) JO.put("BacklogDocumentsCounter",PrShiftCloseResult0.getBacklogDocumentsCounter());
                if (PrShiftCloseResult0.hasBacklogDocumentFirstNumber()) JO.put("BacklogDocumentFirstNumber",PrShiftCloseResult0.getBacklogDocumentFirstNumber());
                if (PrShiftCloseResult0.hasBacklogDocumentFirstDateTime()) JO.put("BacklogDocumentFirstDateTime",DateToString(
                        PrShiftCloseResult0.getBacklogDocumentFirstDateTime().getDate().getYear(),
                        PrShiftCloseResult0.getBacklogDocumentFirstDateTime().getDate().getMonth(),
                        PrShiftCloseResult0.getBacklogDocumentFirstDateTime().getDate().getDay(),
                        PrShiftCloseResult0.getBacklogDocumentFirstDateTime().getTime().getHour(),
                        PrShiftCloseResult0.getBacklogDocumentFirstDateTime().getTime().getMin(),
                        PrShiftCloseResult0.getBacklogDocumentFirstDateTime().getTime().getSec()
                ));
                if (PrShiftCloseResult0.hasFNError()) JO.put("FNError",PrShiftCloseResult0.getFNError());
                if (PrShiftCloseResult0.hasFNOverflow()) JO.put("FNOverflow",PrShiftCloseResult0.getFNOverflow());
                if (PrShiftCloseResult0.hasFNFail()) JO.put("FNFail",PrShiftCloseResult0.getFNFail());
                if (PrShiftCloseResult0.hasOFDtimeout()) JO.put("OFDtimeout",PrShiftCloseResult0.getOFDtimeout());
                if (PrShiftCloseResult0.hasOFDMessage()) JO.put("OFDMessage",PrShiftCloseResult0.getOFDMessage());
                if (PrShiftCloseResult0.hasFFDNum()) JO.put("FFDNum",PrShiftCloseResult0.getFFDNum());
                if (PrShiftCloseResult0.hasWrongMark()) JO.put("WrongMark",PrShiftCloseResult0.getWrongMark());
                if (PrShiftCloseResult0.hasWrongQuery()) JO.put("WrongQuery",PrShiftCloseResult0.getWrongQuery());
                if (PrShiftCloseResult0.hasBacklogNoticeCounter()) JO.put("BacklogNoticeCounter",PrShiftCloseResult0.getBacklogNoticeCounter());
                JO.put("FNKeysRest",PrShiftCloseResult0.getFNKeysRest());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the successful path reaches this delay; the error returns above skip it.
        if (Интерфейс_BlueTooth()){   //for BlueTooth
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return new ErrMessage().response_processing(JO.toString());
    }


    //====================================================================================================================================
    //Функции автокассира

    //Автокассир. Закрытие смены
    @Override
    public ErrMessage ЗакрытиеСмены() {

        // Closes the shift from start to end. The physical link is checked first: serial needs a
        // connected Serial_KKT (else 5005), and Bluetooth needs an existing socket (else 5006).
        if (Интерфейс_SerialPort()){ //for USB Serial
            if (AppState.Serial_KKT==null) {
                return new ErrMessage(5005, "Нет подключения Serial USB");
            }
            if (!AppState.Serial_KKT.getConnect()) {
                return new ErrMessage(5005, "Нет подключения Serial USB");
            }
        }

        if (Интерфейс_BlueTooth()) {    //for BlueTooth
            if (AppState.bluetoothSocket == null) {
                return new ErrMessage(5006, "Нет подключения Bluetooth");
            }
        }

        // The session result decides the next step. Code 5001 means the device did not answer, so
        // it disconnects and then returns 5001 at the check below. Code 5000 means no connection
        // exists, so it connects with openmerc and retries the session once; a second 5001 also
        // disconnects. Example: first sessionOpen gives 5000, openmerc gives 0, second sessionOpen
        // gives 0, so shiftClose runs.
        ErrMessage result = sessionOpen();
        if (result.KOD == 5001){ //Если нет связи с кассой
            Отключиться_от_ККТ();
        }
        if (result.KOD==5000){
            result = openmerc();
            if (result.KOD != 0) return result;
            result = sessionOpen();
        }

        if (result.KOD == 5001){ //Если нет связи с кассой
            Отключиться_от_ККТ();
        }
        if (result.KOD != 0) return result;

        // The session is closed whatever shiftClose returned, and the close result is discarded,
        // so the caller sees only the shift close outcome.
        result = shiftClose();

        sessionClose();
        ПоследнийПробитыйЧек=null;

        return result;
    }

    //====================================================================================================================================
    //Функции автокассира

    //Есть ли среди товаров лекарственные препараты
    private boolean ЕстьЛекарственныеПрепараты(){
        // Scans AppState.Товары in order and stops at the first item flagged
        // ЛекарственныеПрепараты. An empty list gives false.
        for (int i = 0; i < AppState.Товары.size(); i++) {
            if (AppState.Товары.get(i).ЛекарственныеПрепараты) return true;
        }
        return false;
    }

    //Автокассир. Открытие чека
    private ErrMessage ticketOpen(
            int PaymentType,
            int TaxVariant,
            String CustomerName,
            String CustomerINN,
            String AdditionalAttribute,
            String KassirName,
            String KassirINN,
            CorrectionInfo correctionInfo,
            String SiteURL)
    {

        // Opens a receipt with the given payment type, tax variant, customer, cashier and
        // correction data and returns the answer as JSON. It requires holder. It fails with 5012
        // before contacting the device when any item carries the medicines flag and
        // ПоУмолчанию_id_МДЛП is empty.
        if (holder==null || sessionId==null){
            return new ErrMessage(5000,"Не создано подключение к ККТ");
        }


        if (ЕстьЛекарственныеПрепараты()) {//Если есть лекарственные препараты
            if (AppState.ПоУмолчанию_id_МДЛП.equals("")) {
                return new ErrMessage(5012, "Не заполнен <идентификатор места деятельности субъекта обращения в ИС МДЛП>");
            }
        }

        EcrFr3ModeVt.PrCmdTicketOpen.Builder PrCmdTicketOpen0 = null;
        try {
            PrCmdTicketOpen0 = EcrFr3ModeVt.PrCmdTicketOpen.newBuilder();
            // Each optional text is added only when TextUtils.isEmpty is false, so null and empty
            // strings both leave the field unset. All text goes out as windows-1251 bytes, and an
            // unsupported encoding returns 3017.
            if (!TextUtils.isEmpty(SiteURL)) PrCmdTicketOpen0.setPlaceSettle(ByteString.copyFrom(SiteURL,"windows-1251"));
            PrCmdTicketOpen0.setQueryParams(assistantQuery(KassirName,KassirINN));
            PrCmdTicketOpen0.setPaymentType(PaymentType);
            PrCmdTicketOpen0.setTaxVariant(TaxVariant);
            if (!OfflineMode){
                if (!TextUtils.isEmpty(CustomerName)) PrCmdTicketOpen0.setCustomerName(ByteString.copyFrom(CustomerName,"windows-1251"));
                if (!TextUtils.isEmpty(CustomerINN)) PrCmdTicketOpen0.setCustomerINN(ByteString.copyFrom(CustomerINN,"windows-1251"));
            }
            if (!TextUtils.isEmpty(AdditionalAttribute)) PrCmdTicketOpen0.setAdditionalAttribute(ByteString.copyFrom(AdditionalAttribute,"windows-1251"));
            // For medicines, the request gets a user attribute named "mdlp" whose value is "sid",
            // then the place identifier, then "&". For example, an identifier of 123 gives
            // "sid123&".
            if (ЕстьЛекарственныеПрепараты()) {//Если есть лекарственные препараты
                PrCmdTicketOpen0.setUserAttributeName(ByteString.copyFrom("mdlp","windows-1251"));
                PrCmdTicketOpen0.setUserAttributeVal(ByteString.copyFrom("sid"+AppState.ПоУмолчанию_id_МДЛП+"&","windows-1251"));
            }

            // A correction receipt adds its type, the cause document date and an optional document
            // number, and replaces the payment type. java.util.Date counts months from 0 and years
            // from 1900, hence the +1 and +1900. For example, a getMonth() of 2 becomes month 3.
            if (correctionInfo!=null){
                PrCmdTicketOpen0.setCorrectionType(correctionInfo.getCorrectionType());
                EcrCommon.PrDate_T.Builder PrDate_T0 = EcrCommon.PrDate_T.newBuilder();
                PrDate_T0.setDay(correctionInfo.getDocDate().getDate());
                PrDate_T0.setMonth(correctionInfo.getDocDate().getMonth()+1);
                PrDate_T0.setYear(correctionInfo.getDocDate().getYear()+1900);
                PrCmdTicketOpen0.setCauseDocDate(PrDate_T0.build());
                if (!TextUtils.isEmpty(correctionInfo.getDocNumber())) PrCmdTicketOpen0.setCauseDocNum(ByteString.copyFrom(correctionInfo.getDocNumber(),"windows-1251"));

                // Payment types 1, 2, 3 and 4 become 5, 7, 6 and 8 respectively, and any other
                // value becomes 0. The switch reads back the value set above, so it always starts
                // from PaymentType.
                switch (PrCmdTicketOpen0.getPaymentType()){
                    case 1:{PrCmdTicketOpen0.setPaymentType(5);break;}
                    case 2:{PrCmdTicketOpen0.setPaymentType(7);break;}
                    case 3:{PrCmdTicketOpen0.setPaymentType(6);break;}
                    case 4:{PrCmdTicketOpen0.setPaymentType(8);break;}
                    default:{PrCmdTicketOpen0.setPaymentType(0);break;}
                }
            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }

        EcrFr3ModeVt.PrAnswTicketOpen PrAnswTicketOpen0;
        try {
            PrAnswTicketOpen0 = holder.ticketOpen(PrCmdTicketOpen0.build());
        }catch (vert.vcom.VcomException e){
            e.printStackTrace();
            // When the device is not ready, the method repeats the call with the same arguments
            // after 500 ms, rebuilding the request from scratch, medicines check included. Timeout
            // or no response gives 5001, other transport errors give 5007, and a KktException
            // passes the device's code and text through.
            if (e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.VCOM_NO_READY) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    throw new RuntimeException(e1);
                }
                return ticketOpen(
                        PaymentType,
                        TaxVariant,
                        CustomerName,
                        CustomerINN,
                        AdditionalAttribute,
                        KassirName,
                        KassirINN, correctionInfo, SiteURL);
            }else if (e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.NO_RESP) {
                return new ErrMessage(5001, e.getExceptionType().toString());
            }else{
                return new ErrMessage(5007,e.getExceptionType().toString());
            }
        }catch (KktException e){
            e.printStackTrace();
            return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        }

        JSONObject JO = new JSONObject();

        try {
            JO.put("result",PrAnswTicketOpen0.getErr().getCode());
            try {
                JO.put("description", new String(PrAnswTicketOpen0.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            // getTicketOpenResult is read without a presence check. When the result is absent, its
            // has-checks are false, so no CheckNumber or ShiftNumber keys appear.
            if (PrAnswTicketOpen0.getTicketOpenResult().hasCheckNumber()) JO.put("CheckNumber",PrAnswTicketOpen0.getTicketOpenResult().getCheckNumber());
            if (PrAnswTicketOpen0.getTicketOpenResult().hasShiftNumber()) JO.put("ShiftNumber",PrAnswTicketOpen0.getTicketOpenResult().getShiftNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Интерфейс_BlueTooth()){   //for BlueTooth
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return new ErrMessage().response_processing(JO.toString());
    }

    //Переводит код ставки налога в код ставки для Меркурия (для версий ККТ от 655363 ставки 1 и 3 дают другие коды)
    private int КонвертироватьКодНалоговойСтавкиДляМеркурия(int Код){
        // Maps the program's tax rate code to the device's code. Only codes 1 and 3 depend on
        // kktVer: with kktVer 655363, code 1 gives 10; with 655362, it gives 4. Codes 11 and 12
        // give 4 and 5, the same values as 1 and 3 on older versions, and any unlisted code falls
        // back to 4.
        switch (Код){
            case 1: {return kktVer>=655363?10:4;}
            case 2: {return 2;}
            case 3: {return kktVer>=655363?11:5;}
            case 4: {return 3;}
            case 5: {return 1;}
            case 6: {return 0;}
            case 7: {return 6;}
            case 8: {return 8;}
            case 9: {return 7;}
            case 10: {return 9;}
            case 11: {return 4;}
            case 12: {return 5;}
            default: {return 4;}
        }
    }

    /**
     * Cancels the open receipt. Unlike the other commands, the request carries no cashier data,
     * only a fresh request id from MercHolder.getNextReqId() and sessionId encoded as
     * windows-1251. Error mapping and the not-ready retry match shiftClose, and the JSON answer
     * holds only result and description.
     */
    public ErrMessage ticketReset() {
        if (holder==null || sessionId==null){
            return new ErrMessage(5000,"Не создано подключение к ККТ");
        }
        EcrFr3ModeVt.PrCmdCommonSession.Builder PrCmdCommonSession0 = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        PrCmdCommonSession0.setRequestID(MercHolder.getNextReqId());
        try {
            PrCmdCommonSession0.setSessionID(ByteString.copyFrom(sessionId,"windows-1251"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }

        EcrFr3ModeVt.PrAnswCommon PrAnswCommon0 = null;
        try {
            PrAnswCommon0 = holder.ticketReset(PrCmdCommonSession0.build());
        }catch (vert.vcom.VcomException e){
            e.printStackTrace();
            if (e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.VCOM_NO_READY) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    throw new RuntimeException(e1);
                }
                return ticketReset();
            }else
            if (e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == vert.vcom.VcomException.VCOM_ERROR.NO_RESP) {
                return new ErrMessage(5001, e.getExceptionType().toString());
            }else{
                return new ErrMessage(5007,e.getExceptionType().toString());
            }
        }catch (KktException e){
            e.printStackTrace();
            return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        }

        JSONObject JO = new JSONObject();

        try {
            JO.put("result",PrAnswCommon0.getErr().getCode());
            try {
                JO.put("description", new String(PrAnswCommon0.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Интерфейс_BlueTooth()){   //for BlueTooth
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return new ErrMessage().response_processing(JO.toString());
    }

    /**
     * Carries correction receipt data into ticketOpen. When ticketOpen gets null, it sends no
     * correction fields and keeps the payment type. docDate is read without a null check, so a
     * correction needs a date set. A null or empty docNumber is left out.
     */
    private class CorrectionInfo{
        private int correctionType;
        private Date docDate;
        private String docNumber;

        public int getCorrectionType() {
            return correctionType;
        }

        public void setCorrectionType(int correctionType) {
            this.correctionType = correctionType;
        }

        public Date getDocDate() {
            return docDate;
        }

        public void setDocDate(Date docDate) {
            this.docDate = docDate;
        }

        public String getDocNumber() {
            return docNumber;
        }

        public void setDocNumber(String docNumber) {
            this.docNumber = docNumber;
        }
    }
}
