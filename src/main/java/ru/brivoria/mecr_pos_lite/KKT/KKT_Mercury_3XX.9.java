/*
 * Runs X reports and marking-code checks on a KKT device through the shared static MercHolder3
 * `holder`. Each public operation first checks that the active transport is up: a serial port must
 * exist and report connected, and a Bluetooth socket must exist. It then opens a session with
 * sessionOpen, calling openmerc and retrying once when the first result is 5000. Each device
 * request carries a PrCmdCommonSession built from a fresh request id and the static `sessionId`
 * encoded as windows-1251. The device's error code and message are put into JSON and turned into
 * the returned ErrMessage by response_processing, and the session is closed with sessionClose.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.AppState;

import vert.KktException;
import vert.MercHolder;
import vert.MercHolder3;
import vert.vcom.VcomException;
import vert.vcom.proto3.EcrFr3ModeVt;

public class KKT_Mercury_3XX extends KKT {

    /**
     * Shared by every instance. When it is null, both private print helpers return 5000 without
     * sending anything, which is the same code X_отчет reacts to by calling openmerc.
     */
    public static MercHolder3 holder;
    /**
     * Static and shared like `holder`. It is sent as windows-1251 bytes in the session block of
     * every request.
     */
    private static String sessionId = "";
    /**
     * Pause in milliseconds taken after a device command, only when the Bluetooth interface is in
     * use.
     */
    private int ЗадержкаМеждуКомандами = 100;

    /**
     * Sends one print-copy request for document number fdNum and maps the outcome to an
     * ErrMessage: transport errors map to 5001 or 5007, device errors keep their own code, and
     * answers are converted through JSON.
     */
    private ErrMessage printFDCopy(int fdNum) {
        if (holder == null || sessionId == null) {
            return new ErrMessage(5000,"Не создано подключение к ККТ");
        }
        // A new session block is built on every call, so each retry gets its own request id from
        // MercHolder.getNextReqId.
        EcrFr3ModeVt.PrCmdCommonSession.Builder Session = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        Session.setRequestID(MercHolder.getNextReqId());
        try {
            ByteString bb = ByteString.copyFrom(sessionId, "windows-1251");
            Session.setSessionID(bb);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }
        Session.build();

        EcrFr3ModeVt.PrCmdPrintFDCopy.Builder PrCmdPrintFDCopy = EcrFr3ModeVt.PrCmdPrintFDCopy.newBuilder();
        PrCmdPrintFDCopy.setQueryParams(Session);
        PrCmdPrintFDCopy.setFdNum(fdNum);

        EcrFr3ModeVt.PrAnswCommon result = null;
        try {
            result = holder.printFDCopy(PrCmdPrintFDCopy.build());
        } catch (VcomException e) {
            // A VCOM_NO_READY error is retried by calling this method again after 500 ms, with no
            // retry limit. An interrupt during that wait is rethrown unchecked instead of being
            // turned into an ErrMessage.
            e.printStackTrace();
            //ККТ не готова - ждём и повторяем
            if (e.getExceptionType()== VcomException.VCOM_ERROR.VCOM_NO_READY) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                return printFDCopy(fdNum);
            }
            // TIMEOUT and NO_RESP both become 5001, which X_отчет treats as a lost connection and
            // answers by calling Отключиться_от_ККТ. Every other transport error type becomes
            // 5007.
            if (e.getExceptionType()==VcomException.VCOM_ERROR.TIMEOUT) return  new ErrMessage(5001,e.getExceptionType().toString());
            if (e.getExceptionType()==VcomException.VCOM_ERROR.NO_RESP) return  new ErrMessage(5001,e.getExceptionType().toString());
            return  new ErrMessage(5007,e.getExceptionType().toString());
        } catch (KktException e) {
            e.printStackTrace();
            // Device-side failures keep the device's own error code and description.
            return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        }

        // Only the answer's error block is used: its code becomes "result" and its message bytes
        // are decoded from windows-1251 into "description".
        JSONObject jo = new JSONObject();
        try {
            jo.put("result",result.getErr().getCode());
            try {
                jo.put("description",new String(result.getErr().getMessage().toByteArray(),"windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With Bluetooth, the method waits before returning so that the next command is not sent
        // straight after this one.
        if (Интерфейс_BlueTooth()) {
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return new ErrMessage().response_processing(jo.toString());
    }

    /**
     * Same flow as printFDCopy, with an X report request of report type 1 instead of a copy
     * request. It is called only after X_отчет has opened a session.
     */
    private ErrMessage printXReport() {
        if (holder == null || sessionId == null) {
            return new ErrMessage(5000,"Не создано подключение к ККТ");
        }
        EcrFr3ModeVt.PrCmdCommonSession.Builder Session = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        Session.setRequestID(MercHolder.getNextReqId());
        try {
            ByteString bb = ByteString.copyFrom(sessionId, "windows-1251");
            Session.setSessionID(bb);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }
        Session.build();

        EcrFr3ModeVt.PrCmdPrintXReport.Builder PrCmdPrintXReport = EcrFr3ModeVt.PrCmdPrintXReport.newBuilder();
        PrCmdPrintXReport.setQueryParams(Session);
        PrCmdPrintXReport.setReportType(1);

        EcrFr3ModeVt.PrAnswCommon result = null;
        try {
            result = holder.printXReport(PrCmdPrintXReport.build());
        } catch (VcomException e) {
            e.printStackTrace();
            //ККТ не готова - ждём и повторяем
            if (e.getExceptionType()== VcomException.VCOM_ERROR.VCOM_NO_READY) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                // Same unbounded retry every 500 ms while the device reports VCOM_NO_READY.
                return printXReport();
            }
            if (e.getExceptionType()==VcomException.VCOM_ERROR.TIMEOUT) return  new ErrMessage(5001,e.getExceptionType().toString());
            if (e.getExceptionType()==VcomException.VCOM_ERROR.NO_RESP) return  new ErrMessage(5001,e.getExceptionType().toString());
            return  new ErrMessage(5007,e.getExceptionType().toString());
        } catch (KktException e) {
            e.printStackTrace();
            return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("result",result.getErr().getCode());
            try {
                jo.put("description",new String(result.getErr().getMessage().toByteArray(),"windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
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

        return new ErrMessage().response_processing(jo.toString());
    }

    @Override
    public  ErrMessage X_отчет() {

        //если используем Serial то он должен быть поключен
        if (Интерфейс_SerialPort()){
            // The serial and Bluetooth checks are independent. Serial fails with 5005 if the port
            // object is null or not connected, while Bluetooth only checks that the socket is not
            // null and fails with 5006.
            if (AppState.Serial_KKT == null) return new ErrMessage(5005,"Нет подключения Serial USB");
            if (!AppState.Serial_KKT.getConnect())  return new ErrMessage(5005,"Нет подключения Serial USB");
        }
        //если используем Bluetooth то он должен быть поключен
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null) return new ErrMessage(5006,"Нет подключения Bluetooth");
        };

        // Trace: if sessionOpen gives 5000, openmerc runs, and any nonzero openmerc result is
        // returned directly. Otherwise sessionOpen is tried a second time. If that second try
        // gives 5001, the connection is dropped and 5001 is returned by the nonzero check that
        // follows.
        ErrMessage errMessage = sessionOpen();

        //если нет подключения к ККТ
        if (errMessage.KOD == 5001) Отключиться_от_ККТ();

        //если ещё не делалось открытие виртуального окружения
        if (errMessage.KOD == 5000) {
            ErrMessage openmerc = openmerc();
            if (openmerc.KOD!=0) return openmerc; //возвращается ошибка открытия виртуального окружения
            //вторая попытка
            errMessage = sessionOpen();
        };

        //если нет подключения к ККТ
        if (errMessage.KOD == 5001) Отключиться_от_ККТ();

        //если всё равно ошибка
        if (errMessage.KOD != 0)  return errMessage;//возвращается ошибка

        //непосредственно печать Х отчета
        errMessage = printXReport();

        //при ошибке 72 сбрасываем чек и повторяем печать
        if (errMessage.KOD ==72) {
            // Code 72 from the print triggers a ticketReset, logged under "ticketReset", and then
            // exactly one more print. The second print's result is returned as it is, even if it
            // is 72 again.
            ErrMessage ticketReset = ticketReset();
            log("ticketReset",ticketReset);

            //если нет подключения к ККТ
            if (ticketReset.KOD == 5001) {
                Отключиться_от_ККТ();
                return ticketReset;
            }

            // When the reset fails for any reason other than a lost connection, the session is
            // closed and the reset error is returned. Only when closing also returns 5001 is the
            // close error returned instead.
            if (ticketReset.KOD != 0)  {
                //вначале закрываем сессию
                ErrMessage sessionClose = sessionClose();

                //если нет подключения к ККТ
                if (sessionClose.KOD == 5001) {
                    Отключиться_от_ККТ();
                    return sessionClose;
                }

                return ticketReset;//возвращается ошибка
            };
            //повторная попытка печати X отчета
            errMessage = printXReport();
        }

        //закрываем сессию
        sessionClose();

        // The session is closed whatever the print result was. The close result is ignored and the
        // print result is returned.
        return errMessage;
    }

// НАЧАЛО групповой операции Проверка по коду маркировки

    @Override
    public ErrMessage ПроверитьКодМаркировки(JSONObject params) {
        //если используем Serial то он должен быть поключен
        if (Интерфейс_SerialPort()){
            if (AppState.Serial_KKT == null) return new ErrMessage(5005,"Нет подключения Serial USB");
            if (!AppState.Serial_KKT.getConnect())  return new ErrMessage(5005,"Нет подключения Serial USB");
        }
        //если используем Bluetooth то он должен быть поключен
        if (Интерфейс_BlueTooth()) {
            if (AppState.bluetoothSocket == null) return new ErrMessage(5006,"Нет подключения Bluetooth");
        };

        // Same connection and session opening sequence as X_отчет, with the same 5000 and 5001
        // handling.
        ErrMessage errMessage = sessionOpen();

        //если нет подключения к ККТ
        if (errMessage.KOD == 5001) Отключиться_от_ККТ();

        //если ещё не делалось открытие виртуального окружения
        if (errMessage.KOD == 5000) {
            ErrMessage openmerc = openmerc();
            if (openmerc.KOD!=0) return openmerc; //возвращается ошибка открытия виртуального окружения
            //вторая попытка
            errMessage = sessionOpen();
        };

        //если нет подключения к ККТ
        if (errMessage.KOD == 5001) Отключиться_от_ККТ();

        //если всё равно ошибка
        if (errMessage.KOD != 0)  return errMessage;//возвращается ошибка

        // This request is built inline rather than through a helper, so it also has no
        // VCOM_NO_READY retry.
        EcrFr3ModeVt.PrCmdCommonSession.Builder Session = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        Session.setRequestID(MercHolder.getNextReqId());
        try {
            ByteString bb = ByteString.copyFrom(sessionId, "windows-1251");
            Session.setSessionID(bb);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }
        Session.build();

        EcrFr3ModeVt.PrCmdCheckMarkingCode.Builder PrCmdCheckMarkingCode = EcrFr3ModeVt.PrCmdCheckMarkingCode.newBuilder();
        int КодТовара;
        try {
            PrCmdCheckMarkingCode.setQueryParams(Session);
            //текстовая последовательность \u001d заменяется на символ-разделитель GS
            PrCmdCheckMarkingCode.setMarkFull(ByteString.copyFrom(params.getString("MarkFull").replace("\\u001d", String.format("%s",'\u001d')),"ascii"));
            // StatusPlanned selection. If ТипЧека_Код is neither 0 nor 2, the code is 3 when
            // PROD_TYPE and PROD_IS_PART_MARKED are both 0, and 4 otherwise. If ТипЧека_Код is 0
            // or 2 and both fields are 0, the code stays 1. Otherwise the code is 2, except for
            // exactly PROD_TYPE 0, PROD_IS_PART_MARKED 1 and PROD_PARTS_IN_MARKED 0, which gives
            // 5. For example, PROD_TYPE 1 gives 2, and PROD_TYPE 0 with parts 6 gives 2.
            КодТовара = 1;
            if (AppState.ТипЧека_Код != 0 && AppState.ТипЧека_Код != 2) {
                if (params.getInt("PROD_TYPE")==0 && params.getInt("PROD_IS_PART_MARKED")==0) {
                    КодТовара =3;
                } else
                {
                    КодТовара = 4;
                }
            } else if (params.getInt("PROD_TYPE")!=0 || params.getInt("PROD_IS_PART_MARKED")!=0)
            {
                    if ((params.getInt("PROD_TYPE")==0 && params.getInt("PROD_IS_PART_MARKED")==1 && params.getInt("PROD_PARTS_IN_MARKED")>0)
                            ||
                            !(params.getInt("PROD_TYPE")==0 && params.getInt("PROD_IS_PART_MARKED")==1 && params.getInt("PROD_PARTS_IN_MARKED")==0)
                    )
                    {
                        КодТовара = 2;
                    } else
                    {
                        КодТовара = 5;
                    }
            }
            PrCmdCheckMarkingCode.setStatusPlanned(КодТовара);
            PrCmdCheckMarkingCode.setCount(params.getInt("Count"));
            // The fraction is validated only for code 2 with PROD_TYPE 0. Both parts must be
            // nonzero and FractUp must not exceed FractDown. Count must make Count/1000.0 equal 1,
            // so Count 1000 passes and Count 2000 returns 2050.
            if (КодТовара==2 && params.getInt("PROD_TYPE")==0) {
                int FractUp = params.getInt("FractUp");
                int FractDown = params.getInt("FractDown");
                if (FractUp==0 || FractDown==0)
                {
                    return  new ErrMessage(2050,"Значение \"Числитель\" или \"Знаменатель\" дробного количества маркированного товара не могут быть равны нулю.");
                }
                if (FractUp>FractDown) return  new ErrMessage(2050,"Значение \"Числитель\" не может быть больше значения \"Знаменатель\" дробного количества маркированного товара.");
                if ((params.getInt("Count")/1000.0)!=1) return  new ErrMessage(2050,"Товар имеет дробное количество, то реквизит \"Количество предмета расчета\" должен принимать значение, 1");
                //условия соблюдены
                if (params.has("FractUp")) {
                    PrCmdCheckMarkingCode.setFractUp(params.getInt("FractUp"));
                }
                if (params.has("FractDown")) {
                    PrCmdCheckMarkingCode.setFractDown(params.getInt("FractDown"));
                }
            }
            // MEASURE_QUANTITY is required, and any missing key throws a JSONException that is
            // handled below. The processing mode is always sent as 0.
            PrCmdCheckMarkingCode.setMeasure(params.getInt("MEASURE_QUANTITY"));
            PrCmdCheckMarkingCode.setProcessingMode(0);
        } catch (JSONException e) {
            e.printStackTrace();

            //закрываем сессию
            sessionClose();

            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            //закрываем сессию
            sessionClose();

            return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
        }

        // The finally block runs on success and on every error. It pauses when Bluetooth is used
        // and then closes the session, so the session is already closed when the answer is read
        // below. Any other exception is mapped to 5007 with its message.
        EcrFr3ModeVt.PrAnswCheckMarkingCode result = null;
        try {
            result = holder.checkMarkingCode(PrCmdCheckMarkingCode.build());
        } catch (VcomException e) {
            e.printStackTrace();
            return  new ErrMessage(5007,e.getExceptionType().toString());
        } catch (KktException e) {
            e.printStackTrace();
            return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        } catch (Exception e) {
            e.printStackTrace();
            return  new ErrMessage(5007,e.getMessage().toString());
        } finally {
            if (Интерфейс_BlueTooth()) {
                try {
                    Thread.sleep(ЗадержкаМеждуКомандами);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //закрываем сессию
            sessionClose();
        }
        // FractUp and FractDown are read back from the request builder, so they are 0 whenever the
        // fraction branch did not set them. OnlineCheckRun is always included, and
        // OnlineCheckNotRunErr is included only when present in the answer.
        JSONObject jo = new JSONObject();
        try {
            jo.put("result",result.getErr().getCode());
            try {
                jo.put("description",new String(result.getErr().getMessage().toByteArray(),"windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
            }
            jo.put("FractUp",PrCmdCheckMarkingCode.getFractUp());
            jo.put("FractDown",PrCmdCheckMarkingCode.getFractDown());
            jo.put("OnlineCheckRun",result.getOnlineCheckRun());
            if (result.hasOnlineCheckNotRunErr()) {
                jo.put("OnlineCheckNotRunErr",result.getOnlineCheckNotRunErr());
            }
            // The CheckLocal object, with the mark and product codes decoded from windows-1251 and
            // the FN check result, is added only when the answer contains a local check.
            // StatusPlanned is added to the response only in that case.
            if (result.hasCheckLocal()) {
                EcrFr3ModeVt.PrCheckMarkingCode checkLocal = result.getCheckLocal();
                JSONObject jo_checkLocal = new JSONObject();
                try {
                    jo_checkLocal.put("MarkCode",checkLocal.getMarkCode().toString("windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    //закрываем сессию
                    sessionClose();
                    return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
                }
                jo_checkLocal.put("MarkCodeType",checkLocal.getMarkCodeType());
                jo_checkLocal.put("ProdCodeType",checkLocal.getProdCodeType());
                try {
                    jo_checkLocal.put("ProdCode",checkLocal.getProdCode().toString("windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017,"Не удалось отправить команду на ККТ");
                }
                jo_checkLocal.put("FNCheckRes",checkLocal.getFNCheckRes());
                if (checkLocal.hasFNCheckVal()) {
                    jo_checkLocal.put("FNCheckVal",checkLocal.getFNCheckVal());
                }
                jo.put("CheckLocal",jo_checkLocal);
                jo.put("StatusPlanned",КодТовара);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With Bluetooth this is a second pause, in addition to the one in the finally block, so a
        // successful check waits twice before returning.
        if (Интерфейс_BlueTooth()) {
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return new ErrMessage().response_processing(jo.toString());
    }
// КОНЕЦ групповой операции Проверка по коду маркировки

}
