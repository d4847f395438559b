/*
 * Sends commands to a Mercury 3XX fiscal register through a shared MercHolder3 driver and turns
 * the replies into ErrMessage results. Each command method runs the same steps: check the Serial
 * or Bluetooth link, open a session (reconnecting once if needed), build a protobuf request
 * carrying a fresh request ID and the shared session ID, call the driver, and close the session in
 * a finally block. The two marking-code methods also repack the driver's answer as JSON for
 * ErrMessage.response_processing. Driver exceptions become error codes, so callers only ever get
 * ErrMessage values.
 */
package ru.brivoria.mecr_pos_lite.KKT;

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
import vert.vcom.proto3.EcrFr3ModeVt;

/**
 * Mercury 3XX implementation of KKT; holder and sessionId are static, so every instance works
 * through the same driver object and session ID.
 */
public class KKT_Mercury_3XX extends KKT {
    /**
     * Shared driver handle used by every command; PrintTextString and PrintBarcode refuse to run
     * with code 5000 while it is null.
     */
    public static MercHolder3 holder;

    /**
     * Static session ID that every request encodes as windows-1251 bytes into its session field; a
     * null value makes the print methods return 5000.
     */
    private static String sessionId = "";

    /**
     * Read only through getKktVer.
     */
    private int kktVer;
    private int taxSystem;
    /**
     * Pause in milliseconds applied only on the Bluetooth interface after a command finishes;
     * defaults to 100.
     */
    private int ЗадержкаМеждуКомандами = 100; //Пауза между командами драйверу
    /**
     * Value returned by getFfdVersion; it starts at 4 and is not changed in the code here.
     */
    private int FFDVersionFN = 4;

    /**
     * Получение результата онлайн проверки марки
     * @return - результат проверки в виде JSON
     */
    @Override
    public ErrMessage ПолучитьРезультатОнлайнПроверкиМарки() {
        // Serial link check: both a missing Serial_KKT and one whose getConnect() is false give
        // 5005 before any session is opened.
        if (Интерфейс_SerialPort()) {
            //Проверка наличия подключения к ККТ по Serial
            if(AppState.Serial_KKT == null) return new ErrMessage(5005, "Нет подключения Serial USB");
            if(!AppState.Serial_KKT.getConnect()) return new ErrMessage(5005, "Нет подключения Serial USB");
        }

        // Bluetooth only checks that the socket exists, not that it is connected.
        if (Интерфейс_BlueTooth()) {
            //Проверка наличия подключения по Bluetooth
            if(AppState.bluetoothSocket == null) return new ErrMessage(5006, "Нет подключения Bluetooth");
        }

//      Открытие смены
        ErrMessage Result_SessionOpen = sessionOpen();
        // Session opening with one retry: 5001 calls Отключиться_от_ККТ, and 5000 (no connection)
        // calls openmerc and then sessionOpen again. For example, 5000 followed by a successful
        // openmerc and a sessionOpen returning 0 continues; a non-zero openmerc result is returned
        // unchanged.
        if(Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
        if(Result_SessionOpen.KOD == 5000) // connection not found
        {
            Result_SessionOpen = openmerc();

            if (Result_SessionOpen.KOD != 0) return Result_SessionOpen;
            Result_SessionOpen = sessionOpen();
        }

        // The retried sessionOpen is checked again, so the driver is called only when the final
        // result is 0; a 5001 on the retry also disconnects before returning.
        if(Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
        if(Result_SessionOpen.KOD != 0) return Result_SessionOpen;


        EcrFr3ModeVt.PrCmdCommonSession.Builder cmdParam1 = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        // Each command takes its own ID from MercHolder.getNextReqId rather than reusing an
        // earlier one.
        cmdParam1.setRequestID(MercHolder.getNextReqId());

        try {
            cmdParam1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251")); // передача по протоколу имеет кодировку 1251
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure returns 3017 before the driver is called.
            return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
        }

        EcrFr3ModeVt.PrCmdCommonSession cmdRes = cmdParam1.build();//входные данные

        EcrFr3ModeVt.PrAnswGetMarkingCodeCheckResult checkMarkRes = null;

        //отправляем данные в драйвер
        try {
            // The finally block runs sessionClose on success and on either exception, so every
            // session opened above is closed here.
            checkMarkRes = holder.markingCheckResuld(cmdRes);
        } catch (VcomException e) {
            e.printStackTrace();
            // Transport failures map to 5007 with the exception type as text, while device errors
            // (KktException) keep the register's own code and description.
            return new ErrMessage(5007, e.getExceptionType().toString());
        } catch (KktException e) {
            e.printStackTrace();
            return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
        }finally {
            sessionClose();
        }

        JSONObject saleResponse = new JSONObject();
        try {
            // "result" and "description" come from the answer's err block, and the description
            // bytes are decoded from windows-1251.
            saleResponse.put("result", checkMarkRes.getErr().getCode());
            try {
                saleResponse.put("description", new String(checkMarkRes.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            // "CheckResult" is added only when the answer carries one; its numeric fields are
            // copied as they are, and MarkCode is decoded from windows-1251.
            if(checkMarkRes.hasCheckResult()) {
                EcrFr3ModeVt.PrMarkingCodeCheckResult check = checkMarkRes.getCheckResult();
                JSONObject checkResul = new JSONObject();
                checkResul.put("StatusOISMAnswer", check.getStatusOISMAnswer());
                checkResul.put("MarkReqCode", check.getMarkReqCode());
                checkResul.put("MarkReqRes", check.getMarkReqRes());
                checkResul.put("MarkCheckRes", check.getMarkCheckRes());
                checkResul.put("ProcessingMode", check.getProcessingMode());
                checkResul.put("MarkCodeType", check.getMarkCodeType());
                try {
                    checkResul.put("MarkCode", check.getMarkCode().toString("windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
                saleResponse.put("CheckResult", checkResul);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The Bluetooth pause comes after sessionClose has already run in the finally block.
        if (Интерфейс_BlueTooth()) {
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The whole JSON text is passed to response_processing, which builds the returned
        // ErrMessage.
        return new ErrMessage().response_processing(saleResponse.toString());
    }

    /**
     * Подтверждение учета марки
     * @return - код выполнения операции
     */
    @Override
    public ErrMessage ПодтверждениеОперацииС_Маркой() {
        // Same link checks and codes as the online mark-check method: 5005 for Serial, 5006 for
        // Bluetooth.
        if (Интерфейс_SerialPort()) {
            //Проверка наличия подключения к ККТ по Serial
            if(AppState.Serial_KKT == null) return new ErrMessage(5005, "Нет подключения Serial USB");
            if(!AppState.Serial_KKT.getConnect()) return new ErrMessage(5005, "Нет подключения Serial USB");
        }

        if (Интерфейс_BlueTooth()) {
            //Проверка наличия подключения по Bluetooth
            if(AppState.bluetoothSocket == null) return new ErrMessage(5006, "Нет подключения Bluetooth");
        }

//      Открытие смены
        ErrMessage Result_SessionOpen = sessionOpen();
        // Same open, reconnect and retry sequence as above; any final non-zero code is returned
        // before a request is built.
        if(Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
        if(Result_SessionOpen.KOD == 5000) // connection not found
        {
            Result_SessionOpen = openmerc();

            if (Result_SessionOpen.KOD != 0) return Result_SessionOpen;
            Result_SessionOpen = sessionOpen();
        }

        if(Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
        if(Result_SessionOpen.KOD != 0) return Result_SessionOpen;

        EcrFr3ModeVt.PrCmdCommonSession.Builder cmdParam1 = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        cmdParam1.setRequestID(MercHolder.getNextReqId());

        try {
            cmdParam1.setSessionID(ByteString.copyFrom(sessionId, "windows-1251")); // передача по протоколу имеет кодировку 1251
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
        }

        EcrFr3ModeVt.PrCmdCommonSession cmdRes = cmdParam1.build();//входные данные

        EcrFr3ModeVt.PrAnswAcceptMarkingCode acceptMarkingCode = null;

        //отправляем данные в драйвер
        try {
            // Confirms the marking code within the session just opened; sessionClose always
            // follows.
            acceptMarkingCode = holder.acceptMarkingCode(cmdRes);
        } catch (VcomException e) {
            e.printStackTrace();
            return new ErrMessage(5007, e.getExceptionType().toString());
        } catch (KktException e) {
            e.printStackTrace();
            return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
        }finally {
            sessionClose();
        }

        JSONObject saleResponse = new JSONObject();
        try {
            saleResponse.put("result", acceptMarkingCode.getErr().getCode());
            try {
                saleResponse.put("description", new String(acceptMarkingCode.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            // Unlike the check method, the mark result is a single top-level "MarkCheckRes" field
            // rather than a nested object.
            saleResponse.put("MarkCheckRes", acceptMarkingCode.getMarkCheckRes());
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

        return new ErrMessage().response_processing(saleResponse.toString());
    }

    @Override
    public int getTaxSystem() {
        return taxSystem;
    }

    @Override
    public int getFfdVersion() {
        return FFDVersionFN;
    }

    /**
     * Печать тектовой строки
     * @param text         - текст
     * @param closeSession - открыть сессию перед печатью и закрыть после
     * @return     - код завершения операции
     */
    public ErrMessage PrintTextString(String text, boolean closeSession ) {
        if (Интерфейс_SerialPort()) {
            //Проверка наличия подключения к ККТ по Serial
            if(AppState.Serial_KKT == null) return new ErrMessage(5005, "Нет подключения Serial USB");
            if(!AppState.Serial_KKT.getConnect()) return new ErrMessage(5005, "Нет подключения Serial USB");
        }

        if (Интерфейс_BlueTooth()) {
            //Проверка наличия подключения по Bluetooth
            if(AppState.bluetoothSocket == null) return new ErrMessage(5006, "Нет подключения Bluetooth");
        }

        // Unlike the marking methods, both print methods first require holder and sessionId to
        // exist, answering 5000 otherwise, before they touch the session.
        if (holder == null || sessionId == null) {
            return new ErrMessage(5000, "Не создано подключение к ККТ");
        } else {
            // With closeSession true this method opens the session here and closes it in finally;
            // with false it neither opens nor closes and runs inside a session the caller already
            // holds.
            if(closeSession) {
//              Открытие смены
                ErrMessage Result_SessionOpen = sessionOpen();
                if (Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
                if (Result_SessionOpen.KOD == 5000) // connection not found
                {
                    Result_SessionOpen = openmerc();

                    if (Result_SessionOpen.KOD != 0)
                        return Result_SessionOpen;
                    Result_SessionOpen = sessionOpen();
                }
            }

            EcrFr3ModeVt.PrCmdCommonSession.Builder cmdParam = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
            cmdParam.setRequestID(MercHolder.getNextReqId());

            try {
                cmdParam.setSessionID(ByteString.copyFrom(sessionId, "windows-1251")); // передача по протоколу имеет кодировку 1251
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            EcrFr3ModeVt.PrCmdCommonSession cmdResult = cmdParam.build();//входные данные


            EcrFr3ModeVt.PrCmdPrintTextString.Builder cmdparams = EcrFr3ModeVt.PrCmdPrintTextString.newBuilder();
            // The print request embeds the common builder, so it carries the request ID and
            // session ID set just above.
            cmdparams.setQueryParams(cmdParam);

            try {
                cmdparams.setText(ByteString.copyFrom(text, "windows-1251")); // передача по протоколу имеет кодировку 1251
                // The force-print flag is always sent as 1.
                cmdparams.setForcePrint(1);
            } catch (UnsupportedEncodingException e) {
                // This path returns 3017 without printing the stack trace, unlike the session-ID
                // encoding failure.
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            EcrFr3ModeVt.PrCmdPrintTextString prComand = cmdparams.build();

            //отправляем данные в драйвер
            try {
                // The driver's return value is not read; only an exception reports failure, and a
                // normal return reaches the fixed success result below.
                holder.printText(prComand);
            } catch (VcomException e) {
                e.printStackTrace();
                return new ErrMessage(5007, e.getExceptionType().toString());
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            } finally {
                if(closeSession) {
                    sessionClose();
                }
            }
        }

        // Code 0 means the driver call returned without an exception.
        return new ErrMessage(0, "Успешно выполнено");
    }

    /**
     * Печать штрих кода
     * @param text - код штрих кода
     * @return     - код завершения опреации
     */
    public ErrMessage PrintBarcode(String text) {
        if (Интерфейс_SerialPort()) {
            //Проверка наличия подключения к ККТ по Serial
            if(AppState.Serial_KKT == null) return new ErrMessage(5005, "Нет подключения Serial USB");
            if(!AppState.Serial_KKT.getConnect()) return new ErrMessage(5005, "Нет подключения Serial USB");
        }

        if (Интерфейс_BlueTooth()) {
            //Проверка наличия подключения по Bluetooth
            if(AppState.bluetoothSocket == null) return new ErrMessage(5006, "Нет подключения Bluetooth");
        }

        // PrintBarcode has no closeSession choice: it always opens a session and always closes it
        // in finally.
        if (holder == null || sessionId == null) {
            return new ErrMessage(5000, "Не создано подключение к ККТ");
        } else {
//          Открытие смены
            ErrMessage Result_SessionOpen = sessionOpen();
            if(Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
            if(Result_SessionOpen.KOD == 5000) // connection not found
            {
                Result_SessionOpen = openmerc();

                if (Result_SessionOpen.KOD != 0) return Result_SessionOpen;
                Result_SessionOpen = sessionOpen();
            }


            EcrFr3ModeVt.PrCmdCommonSession.Builder cmdParam = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
            cmdParam.setRequestID(MercHolder.getNextReqId());

            try {
                cmdParam.setSessionID(ByteString.copyFrom(sessionId, "windows-1251")); // передача по протоколу имеет кодировку 1251
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            EcrFr3ModeVt.PrCmdCommonSession cmdResult = cmdParam.build();//входные данные


            EcrFr3ModeVt.PrCmdPrintBarcode.Builder cmdparams = EcrFr3ModeVt.PrCmdPrintBarcode.newBuilder();
            // The barcode request embeds the same common builder with the request ID and session
            // ID.
            cmdparams.setQueryParams(cmdParam);

            try {
                cmdparams.setBarcode(ByteString.copyFrom(text, "windows-1251")); // передача по протоколу имеет кодировку 1251
                // Barcode type is always 4; callers cannot choose another.
                cmdparams.setBarcodeType(4);
            } catch (UnsupportedEncodingException e) {
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }

            EcrFr3ModeVt.PrCmdPrintBarcode prComand = cmdparams.build();

            //отправляем данные в драйвер
            try {
                // As with printing text, success depends only on the absence of an exception.
                holder.printBarcode(prComand);
            } catch (VcomException e) {
                e.printStackTrace();
                return new ErrMessage(5007, e.getExceptionType().toString());
            } catch (KktException e) {
                e.printStackTrace();
                return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
            }finally {
                sessionClose();
            }

        }

        return new ErrMessage(0, "Успешно выполнено");
    }

    public int getKktVer() {
        return kktVer;
    }

    // Логирование отключено
    private void log(String logLine, ErrMessage result) {
    }

    /**
     * Inner holder for a correction's type, document date and document number; the setters store
     * values without checks, and the date is kept as the same Date object that was passed in.
     */
    private class CorrectionInfo {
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
