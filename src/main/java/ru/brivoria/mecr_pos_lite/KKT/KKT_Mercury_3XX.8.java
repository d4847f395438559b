/*
 * Prints a fiscal receipt on a cash register reached over serial USB or Bluetooth, by driving the
 * inherited session, ticket and shift commands. ПробитьЧек parses three JSON strings (receipt
 * header, payment type, payment amounts) and checks the tax system against those the register
 * reports in kktInfo. It then opens a session and a check, retrying after a check reset or shift
 * opening, and sends each item in AppState.Товары before closing the check with the payment
 * amounts. When EGAIS is active and the buffer holds EGAIS goods, the check is sent there before
 * items are added and cancelled on later failures. A JSON summary of a successful receipt is
 * returned and kept in ПоследнийПробитыйЧек for the next call.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.text.TextUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_ChequeV3;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.Tabs;

public class KKT_Mercury_3XX extends KKT{
    /**
     * Source of Model, serial numbers, FFD and firmware versions and TaxVariant; nothing in this
     * class assigns it, and while it is null every print attempt stops with code 5008.
     */
    private JSONObject kktInfo = null;
    /**
     * Assigned only after a fully successful print; its fiscalDocNum is passed to EGAIS for the
     * next check, and while it is null the register status is queried instead.
     */
    private JSONObject ПоследнийПробитыйЧек = null;
    /**
     * Pause in milliseconds after each accepted item command, applied once per item in the item
     * loop.
     */
    private int ЗадержкаМеждуКомандами = 100;

    /**
     * Correction-check data handed to ticketOpen; stays null for ordinary checks, and docNumber
     * stays null when номерПредписания is empty.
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

    @Override
    public ErrMessage ПробитьЧек(String ЧекВходящийJson,String ЧекИсходящийJson, String ТипОплатыJson) {
        // Serial needs both an existing port object and an active connection, while Bluetooth only
        // needs a socket object.
        if (Интерфейс_SerialPort()) {
            if(AppState.Serial_KKT == null) {
                return new ErrMessage(5005, "Нет подключения Serial USB");
            }
            if(!AppState.Serial_KKT.getConnect()){
                return new ErrMessage(5005, "Нет подключения Serial USB");
            }
        }
        if(Интерфейс_BlueTooth()) {
            if(AppState.bluetoothSocket == null) {
                return new ErrMessage(5006, "Нет подключения Bluetooth");
            }
        }

        if(kktInfo == null){
            return new ErrMessage(5008, "Проблемы связи с ККТ. Переподключите кассу");
        }

        ErrMessage err;
        //ПРОВЕРКА ВХОДЯЩИХ ДАННЫХ
        JSONObject ЧекВходящий;
        String суммаБезналИнтернет;
        String Покупатель;
        int СНО_код;
        String доп="";
        String местоРасчетов="";
        boolean beznalIntrnet_NOT_PrintCheck=false;
        CorrectionInfo correctionInfo = null;
        JSONObject object=null;
        try {
            // Покупатель, ТипЧека_Код, СНО_Код, ДопРеквизитЧека and чекКоррекции are required
            // keys: a missing one throws and ends in code 3022, while местоРасчетов,
            // beznalIntrnet_NOT_PrintCheck and Кассир fall back to their defaults.
            ЧекВходящий = new JSONObject(ЧекВходящийJson);
            Покупатель = ЧекВходящий.getString("Покупатель");
            ЧекВходящий.getInt("ТипЧека_Код");
            СНО_код= ЧекВходящий.getInt("СНО_Код");
            доп = ЧекВходящий.getString("ДопРеквизитЧека");
            if(ЧекВходящий.has("местоРасчетов")){
                местоРасчетов = ЧекВходящий.getString("местоРасчетов");
            }
            if(ЧекВходящий.has("beznalIntrnet_NOT_PrintCheck")){
                beznalIntrnet_NOT_PrintCheck = ЧекВходящий.getBoolean("beznalIntrnet_NOT_PrintCheck");
            }
            if(ЧекВходящий.has("Кассир")) {
                // The cast throws ClassCastException, not JSONException, if Кассир is not a JSON
                // object, so that case escapes the 3022 handling.
                object = (JSONObject) ЧекВходящий.get("Кассир");
            }
            // Correction checks also require типОперацииКоррекцииЧека, датаПредписания and
            // номерПредписания to be present.
            if(ЧекВходящий.getBoolean("чекКоррекции")) {
                correctionInfo = new CorrectionInfo();
                correctionInfo.setCorrectionType(ЧекВходящий.getInt("типОперацииКоррекцииЧека"));
                Date date = null;
                try {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss z");
                    // Only a day string in dd.MM.yyyy is expected; a fixed midnight time and a
                    // GMT+00:00 zone are appended so the parsed Date is that day's midnight in UTC
                    // regardless of the device time zone.
                    date = format.parse(ЧекВходящий.getString("датаПредписания")+" 00:00:00 GMT+00:00");
                } catch (ParseException e) {
                    e.printStackTrace();
                    return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
                }
                if(date == null) {
                    return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
                }
                correctionInfo.setDocDate(date);
                // getString runs before the emptiness test, so a missing key still ends in 3022;
                // an empty value just leaves docNumber unset.
                if(!TextUtils.isEmpty(ЧекВходящий.getString("номерПредписания"))) {
                    correctionInfo.setDocNumber(ЧекВходящий.getString("номерПредписания"));
                }
            }
        } catch (JSONException e) {
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        // Example: TaxVariant "0,1,3" with СНО_код 1 matches and printing continues; СНО_код 2
        // matches nothing and returns 5015 with the tax system name looked up from Tabs.
        if(AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО")) {
            try {
                String[] sno = kktInfo.getString("TaxVariant").split(",");
                if (sno.length == 0) {
                    return new ErrMessage(5011, "В кассе нет зарегистрированных СНО");
                }
                boolean snoExist = false;
                for(int i=0;i<sno.length;i++) {
                    // Each comma-separated entry must be a plain integer; spaces around a value
                    // would make valueOf throw.
                    int kod = Integer.valueOf(sno[i]);
                    if(СНО_код == kod) {
                        snoExist = true;
                        break;
                    }
                }
                if(!snoExist) {
                    return new ErrMessage(5015, "СНО: "+new Tabs().getNameByKod("СНО",СНО_код)+" не заригистрирован в ККТ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A non-empty Покупатель must itself be JSON, e.g. {"Наименование":"name","ИНН":"123"}
        // gives Покупатель "name" and суммаБезналИнтернет "123"; either key may be absent and
        // becomes "".
        if(Покупатель.length()>0){
            try {
                JSONObject jsonObject = new JSONObject(Покупатель);
                if(jsonObject.has("Наименование")) {
                    Покупатель = jsonObject.getString("Наименование");
                } else {
                    Покупатель = "";
                }
                if(jsonObject.has("ИНН")) {
                    суммаБезналИнтернет = jsonObject.getString("ИНН");
                } else {
                    суммаБезналИнтернет = "";
                }
            } catch (JSONException e) {
                return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
            }
        } else{
            суммаБезналИнтернет = "";
            Покупатель = "";
        }


        String Оплата;
        String РеквизитыПокупателя;
        int    ПроверитьQR_код;
        String свободнаяСтрока;

        try {
            // Оплата and РеквизитыПокупателя are required; произвольнаяСтрока defaults to "" and
            // InternetSale to 0 when absent.
            JSONObject jsonObject = new JSONObject(ТипОплатыJson);
            Оплата = jsonObject.getString("Оплата");
            РеквизитыПокупателя = jsonObject.getString("РеквизитыПокупателя");
            if(jsonObject.has("произвольнаяСтрока")) {
                свободнаяСтрока = jsonObject.getString("произвольнаяСтрока");
            } else {
                свободнаяСтрока = "";
            }
            if(jsonObject.has("InternetSale")) {
                ПроверитьQR_код = jsonObject.getInt("InternetSale");
            } else {
                ПроверитьQR_код = 0;
            }
        } catch (JSONException e) {
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        int    cash=0;
        int    ecash=0;
        int    prepayment=0;
        int    credit=0;
        int    consideration=0;
        try {
            // All five amounts are required integers even when zero; a missing one returns 3022
            // before any command reaches the register.
            JSONObject jsonObject = new JSONObject(Оплата);
            cash = jsonObject.getInt("cash");
            ecash = jsonObject.getInt("ecash");
            prepayment= jsonObject.getInt("prepayment");
            credit= jsonObject.getInt("credit");
            consideration = jsonObject.getInt("consideration");
        } catch (JSONException e) {
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        String кассирФИО;
        String кассирИНН;

        try {
            // Each cashier field falls back separately to the AppState default, so a Кассир object
            // with only КассирФИО still gets the default ИНН.
            if (object != null && object.has("КассирФИО")) {
                кассирФИО = object.getString("КассирФИО");
            } else {
                кассирФИО = AppState.ПоУмолчанию_КассирФИО;
            }
            if (object != null && object.has("КассирИНН")) {
                кассирИНН = object.getString("КассирИНН");
            } else {
                кассирИНН = AppState.ПоУмолчанию_КассирИНН;
            }
        } catch (JSONException e) {
            return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
        }

        // Меряем пульс
        err = sessionOpen();
        log("------------------------------------",new ErrMessage());
        log("sessionOpen", err);
        if(err.KOD == 5000) {
            // Проверяем на открытость. Если не соответствует статус и ошибка, то сразу выходит
            err = openmerc();
            log("openmerc", err);
            if(err.KOD != 0) return err;
            err = sessionOpen();
            log("sessionOpen", err);
        }

        if(err.KOD == 5001) {
            Отключиться_от_ККТ();
        }
        if(err.KOD != 0) return err;


        // Открываем чек; после сброса чека или открытия смены пробуем снова
        boolean otkrili_chek = false;
        // The loop ends only by return or by a successful open; after code 72 with a successful
        // reset, or 474 with a successful shift open, ticketOpen is tried again, with no limit on
        // the number of rounds.
        do {
            // The check type passed to the register is one more than AppState.ТипЧека_Код, e.g. 0
            // becomes 1.
            err = ticketOpen(
                    AppState.ТипЧека_Код+1,
                    СНО_код,
                    Покупатель, суммаБезналИнтернет,
                    доп,
                    кассирФИО,
                    кассирИНН,
                    correctionInfo,
                    местоРасчетов
            );
            log("ticketOpen", err);
            if(err.KOD == 5001) {
                Отключиться_от_ККТ();
                return err;
            }
            if (err.KOD == 72) {
                // Сбрасываем чек
                ErrMessage resetErr = ticketReset();
                log("ticketReset", resetErr);
                if(resetErr.KOD == 5001) {
                    Отключиться_от_ККТ();
                    return resetErr;
                }

                // Если была какая-то ошибка в сбросе чека, то выходим
                if (resetErr.KOD != 0) {
                    // Any failed recovery closes the session before returning, so the register is
                    // not left with an open session; a 5001 from the close replaces the original
                    // error.
                    ErrMessage sessionErr = sessionClose();

                    // Если проблемы с подключением, то на выход
                    if (sessionErr.KOD == 5001) {
                        Отключиться_от_ККТ();
                        return sessionErr;
                    }
                    // Выходим с ошибкой сброса чека
                    return resetErr;
                }
            } else if (err.KOD == 474) {
                // Открываем смену
                ErrMessage shiftErr = shiftOpen();
                log("shiftOpen", shiftErr);
                if (shiftErr.KOD != 0) {
                    ErrMessage sessionErr = sessionClose();

                    // Если проблемы с подключением, то на выход
                    if (sessionErr.KOD == 5001) {
                        Отключиться_от_ККТ();
                        return sessionErr;
                    }
                    // Выходим с ошибкой открытия смены
                    return shiftErr;
                }
            }
            else if(err.KOD != 0) {
                ErrMessage sessionErr = sessionClose();

                // Если проблемы с подключением, то на выход
                if (sessionErr.KOD == 5001) {
                    Отключиться_от_ККТ();
                    return sessionErr;
                }
                // Выходим с ошибкой открытия чека
                return err;
            }
            else {
                otkrili_chek = true;
            }
        } while (!otkrili_chek);

        // Check and shift numbers come from ticketOpen's answer and serve as fallbacks in the
        // summary; unparsable text leaves both at 0.
        int номерТекущегоЧека = 0;
        int НомСмен = 0;
        if(otkrili_chek) {
            try {
                JSONObject jsonObject = new JSONObject(err.InputStringFromKKT);
                номерТекущегоЧека = jsonObject.getInt("CheckNumber");
                НомСмен = jsonObject.getInt("ShiftNumber");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        EGAIS_ChequeV3 e = new EGAIS_ChequeV3();
        /**
         * Если подключен ЕГАИС и непосредственно в чеке есть товары ЕГАИС
         */
        if(AppState.EGAIS_setting.Активность) {
            if(AppState.естьТоварыЕГАИСвЧековомБуфере() == true) {
                int fiscalNum = 0;
                // The fiscal number for EGAIS comes from the previous summary in this instance;
                // after a restart the register status is asked for LastDocNum instead.
                if(ПоследнийПробитыйЧек != null) {
                    if(ПоследнийПробитыйЧек.has("fiscalDocNum")) {
                        try {
                            fiscalNum = ПоследнийПробитыйЧек.getInt("fiscalDocNum");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    ErrMessage statusKkt = getStatusKkt();

                    // A failed status query resets the check and closes the session, disconnecting
                    // on 5001 from either, then returns the status error.
                    if(statusKkt.KOD != 0) {
                        // Сбрасываем чек
                        err = ticketReset();
                        log("ticketReset", err);
                        if(err.KOD == 5001) {
                            Отключиться_от_ККТ();
                        }
                        err = sessionClose();
                        if (err.KOD == 5001) {
                            Отключиться_от_ККТ();
                        }

                        return statusKkt;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(statusKkt.InputStringFromKKT);
                        int fnsn = 0;
                        if(jsonObject.has("LastDocNum")) {
                            fnsn = jsonObject.getInt("LastDocNum");
                        }
                        fiscalNum = fnsn;
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Called after the check is open but before any item is added, so an EGAIS refusal
                // can still abort the check with a reset; the operation name is "Продажа" only
                // when ТипЧека_Код is 0, otherwise "Возврат".
                ErrMessage egaisErr = e.ОтправитьЧекВ_ЕГАИС(AppState.Товары, НомСмен, номерТекущегоЧека, fiscalNum, AppState.ТипЧека_Код == 0 ? "Продажа" : "Возврат");
                if(egaisErr.KOD != 0) {
                    // Сбрасываем чек
                    err = ticketReset();
                    log("ticketReset", err);
                    if(err.KOD == 5001) {
                        Отключиться_от_ККТ();
                    }
                    err = sessionClose();
                    if (err.KOD == 5001) {
                        Отключиться_от_ККТ();
                    }

                    return egaisErr;
                }
            }
        }
        // Items are sent in list order, and the first failure stops the loop, so later items are
        // never sent.
        for(int i=0; i<AppState.Товары.size(); i++) {
            err = ticketOper(AppState.Товары.get(i));
            log("ticket Oper", err);
            ErrMessage egaisError = new ErrMessage();
            // При обрыве связи отключаемся и выходим
            if (err.KOD == 5001) {
                Отключиться_от_ККТ();
                /**
                 * Если подключен ЕГАИС и хотя бы одна фиксация не прошла, то нам надо закрыть документ в ЕГАИС. Значит аннулируем чек
                 */
                if(AppState.EGAIS_setting.Активность) {
                    if(AppState.естьТоварыЕГАИСвЧековомБуфере() == true) {
                        e.ОтменитьОтправленныйЧек();
                    }
                }
                return err;
            }
            /**
             * Если была хоть одна ошибка, то сбрасываем весь чек
             */
            else if(err.KOD != 0) {

                if(AppState.EGAIS_setting.Активность) {
                    if(AppState.естьТоварыЕГАИСвЧековомБуфере() == true) {
                        egaisError = e.ОтменитьОтправленныйЧек();
                    }
                }

                // Сбрасываем чек
                ErrMessage reseterr = ticketReset();
                if (reseterr.KOD == 5001) {
                    Отключиться_от_ККТ();
                }
                ErrMessage sessionErr = sessionClose();
                // Если проблемы с подключением, то отключаемся
                if (sessionErr.KOD == 5001) {
                    Отключиться_от_ККТ();
                }

                // An EGAIS cancel failure is appended to the item error text with the "ЕГАИС:"
                // prefix removed, so the caller sees both messages in one.
                if(egaisError.KOD != 0) {
                    err.Message = "ККТ: " + err.Message + "\n\nЕГАИС при отмене чека: " + egaisError.Message.replace("ЕГАИС:","");
                }

                // Выходим с ошибкой пробития товара
                return err;
            }

            // An interrupt during the pause is only logged; the loop moves on to the next item.
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Если всё прошло успешно, то закрываем чек
        ErrMessage ticketCloseErr = ticketClose(
                cash,
                ecash,
                prepayment,
                credit,
                consideration,
                РеквизитыПокупателя,
                ПроверитьQR_код,
                beznalIntrnet_NOT_PrintCheck
        );
        log("ticketClose", ticketCloseErr);
        if(ticketCloseErr.KOD == 5001) {
            Отключиться_от_ККТ();
        }

        // Если доп строка есть, печатаем её; иначе берём результат пробития товаров
        ErrMessage printErr = err;
        if(!TextUtils.isEmpty(свободнаяСтрока)) {
            printErr = PrintTextString(свободнаяСтрока + "\n\n\n\n\n",false);
        }
        /**
         * Если уже само соединение оборвалось, то смысла продолжать нет.
         */
        if(ticketCloseErr.KOD != 5001) {
            /**
             * Закрываем сессию
             */
            ErrMessage sessionErr = sessionClose();
            log("sessionClose", sessionErr);
            // A failed free text print disconnects on a 5001 session close, cancels the EGAIS
            // check when EGAIS is active, and returns the close result instead of the print error.
            if(printErr.KOD != 0) {

                // Если проблемы с подключением, то отключаемся
                if (sessionErr.KOD == 5001) {
                    Отключиться_от_ККТ();
                }
                if(AppState.EGAIS_setting.Активность) {
                    ErrMessage egaisError = e.ОтменитьОтправленныйЧек();
                    if(egaisError.KOD != 0) {
                        printErr.Message = "ККТ: " + ticketCloseErr.Message + "\n\nЕГАИС при отмене чека: " + egaisError.Message.replace("ЕГАИС:","");
                    }
                }

                return ticketCloseErr;
            }
        }

        // Формируем результаты по пробитию чека
        JSONObject результирующий = new JSONObject();
        try {
            JSONObject ответ = new JSONObject();
            // An empty close answer leaves ответ empty, so all check fields take their fallbacks
            // instead of failing to parse.
            if(!ticketCloseErr.InputStringFromKKT.equals("")) {
                ответ = new JSONObject(ticketCloseErr.InputStringFromKKT);
            }
            if (kktInfo.has("Model")) {
                результирующий.put("model", kktInfo.getString("Model"));
            }
            if (kktInfo.has("KKTSerialNumber")) {
                результирующий.put("kktNum", kktInfo.getString("KKTSerialNumber"));
            }
            if (kktInfo.has("FNSerialNumber")) {
                результирующий.put("fnNum", kktInfo.getString("FNSerialNumber"));
            }
            if (kktInfo.has("FFDVersionFN")) {
                результирующий.put("ffdFnVer", kktInfo.getString("FFDVersionFN"));
            }
            if (kktInfo.has("FFDVersionKKT")) {
                результирующий.put("ffdKktVer", kktInfo.getString("FFDVersionKKT"));
            }
            if (kktInfo.has("FFDVersionTotal")) {
                результирующий.put("ffdTotalVer", kktInfo.getString("FFDVersionTotal"));
            }
            if (kktInfo.has("FirmwareVersion")) {
                результирующий.put("programVer", kktInfo.getString("FirmwareVersion"));
            }
            if (kktInfo.has("FirmwareDate")) {
                результирующий.put("programDate", kktInfo.getString("FirmwareDate"));
            }
            if (ответ.has("CheckNumber")) {
                результирующий.put("checkNum", ответ.getInt("CheckNumber"));
            } else {
                результирующий.put("checkNum", номерТекущегоЧека);
            }
            if (ответ.has("ShiftNumber")) {
                результирующий.put("shiftNum", ответ.getInt("ShiftNumber"));
            } else {
                результирующий.put("shiftNum", НомСмен);
            }
            if (ответ.has("FiscalDocNum")) {
                результирующий.put("fiscalDocNum", ответ.getInt("FiscalDocNum"));
            } else {
                результирующий.put("fiscalDocNum", 0);
            }
            if (ответ.has("FiscalSign")) {
                // The fiscal sign is read as a long because it may exceed the int range.
                результирующий.put("fiscalSign", ответ.getLong("FiscalSign"));
            } else {
                результирующий.put("fiscalSign", 0);
            }
            if (ответ.has("FDocDataTime")) {
                результирующий.put("dateTime", ответ.getString("FDocDataTime"));
            } else {
                результирующий.put("dateTime", "");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // After a connection loss on close, the summary is still returned with the 5001 code,
        // since the register may already have closed the check.
        if(ticketCloseErr.KOD == 5001) {
            return new ErrMessage(ticketCloseErr.KOD, ticketCloseErr.Message, результирующий.toString());
        }
        // Any other close error cancels the EGAIS check when EGAIS is active and merges a cancel
        // failure into the message.
        if(ticketCloseErr.KOD != 0) {
            if(AppState.EGAIS_setting.Активность) {

                ErrMessage egaisError = e.ОтменитьОтправленныйЧек();
                if(egaisError.KOD != 0) {
                    ticketCloseErr.Message = "ККТ: " + ticketCloseErr.Message + "\n\nЕГАИС при отмене чека: " + egaisError.Message.replace("ЕГАИС:","");
                }
            }
            return ticketCloseErr;
        }

        // Stored only here, so a failed or partial print never changes the fiscal number used for
        // the next EGAIS send.
        ПоследнийПробитыйЧек = результирующий;
        return new ErrMessage(0, "Успешно выполнено", результирующий.toString());
    }

}
