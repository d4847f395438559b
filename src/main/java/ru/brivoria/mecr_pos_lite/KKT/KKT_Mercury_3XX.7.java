/*
 * Closes an open receipt on the fiscal register through the shared static holder and sessionId,
 * and returns the register's reply as an ErrMessage. Payment amounts are packed into a PrPayments
 * message. That message is wrapped with a fresh request id and the session id into a ticket-close
 * command. A busy register causes a wait and a retry. Other transport or device failures become
 * ErrMessage codes. On success the reply fields are copied into JSON for
 * ErrMessage.response_processing.
 */
package ru.brivoria.mecr_pos_lite.KKT;
import android.text.TextUtils;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import ru.brivoria.mecr_pos_lite.ErrMessage;

import vert.KktException;
import vert.MercHolder;
import vert.MercHolder3;
import vert.vcom.VcomException;
import vert.vcom.proto3.EcrFr3ModeVt;

public class KKT_Mercury_3XX extends KKT {
    /**
     * Shared by all instances; null means no connection, and ticketClose then returns code 5000.
     */
    public static MercHolder3 holder;
    /**
     * Encoded as windows-1251 into every command; starts as an empty string, so the null check
     * only catches an explicit null.
     */
    private static String sessionId = "";
    /**
     * When true, the customer contact is never sent with the receipt.
     */
    private boolean OfflineMode;
    /**
     * Pause in milliseconds after a command, applied only over Bluetooth.
     */
    private int ЗадержкаМеждуКомандами = 100;

    // Функция закрытия чека
    private ErrMessage ticketClose(int cash, int electronicPayment, int advancePayment, int credit, int cashProvision, String customerContact, int internetSale, boolean noPrintDoc){
        // Assigned only when holder.ticketClose returns, since every catch below returns first, so
        // it is always set where the reply is read.
        EcrFr3ModeVt.PrAnswTicketClose answTicketClose;
        if (holder == null || sessionId == null)
            return new ErrMessage(5000,"Не создано подключение к ККТ");

        try {
            EcrFr3ModeVt.PrPayments payments = EcrFr3ModeVt.PrPayments.newBuilder()
                    .setCash(cash)
                    .setElectronicPayment(electronicPayment)
                    .setAdvancePayment(advancePayment)
                    .setCredit(credit)
                    .setCashProvision(cashProvision)
                    .build();
            EcrFr3ModeVt.PrCmdTicketClose.Builder prCmdTicketClose = EcrFr3ModeVt.PrCmdTicketClose.newBuilder()
                    .setRequestID(MercHolder.getNextReqId())
                    .setSessionID(ByteString.copyFrom(sessionId,"windows-1251"))
                    .setPayments(payments); // Способ оплаты

            // Any positive value sends flag 1; zero or negative leaves the field unset.
            if (internetSale > 0)
                prCmdTicketClose.setInternetSale(1);
            // Only ever set to false; otherwise the message default applies.
            if (noPrintDoc)
                prCmdTicketClose.setPrintDoc(false);

            // Skipped in offline mode or when the contact is null or empty.
            if (!OfflineMode && !TextUtils.isEmpty(customerContact))
                prCmdTicketClose.setCustomerContact(ByteString.copyFrom(customerContact,"windows-1251"));

            EcrFr3ModeVt.PrCmdTicketClose request = prCmdTicketClose.build();
            answTicketClose = holder.ticketClose(request);

        } catch (VcomException e) {
            e.printStackTrace();
            // Register not ready: sleep 500 ms, then call again with the same arguments and a new
            // request id; this repeats for as long as the register stays not ready.
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY) {
                // ККТ занята: подождём и повторим
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                return ticketClose(cash, electronicPayment, advancePayment, credit, cashProvision, customerContact, internetSale, noPrintDoc);
            } else if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)
                return new ErrMessage(5001, e.getExceptionType().toString());
            else
                return new ErrMessage(5007, e.getExceptionType().toString());
        } catch (KktException e) {
            e.printStackTrace();
            // Device-side errors keep the register's own code and description.
            return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(5003, e.toString());
        }

        // Приготовим ответ
        JSONObject jsonAnswer = new JSONObject();
        try {
            // Filled even when the code reports an error; receipt details are added only if the
            // reply carries a result.
            jsonAnswer.put("result", answTicketClose.getErr().getCode());
            try {
                jsonAnswer.put("description", new String(answTicketClose.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            if (answTicketClose.hasTicketCloseResult()) {
                EcrFr3ModeVt.PrAnswTicketCloseResult answTicketCloseResult = answTicketClose.getTicketCloseResult();
                jsonAnswer.put("CheckNumber", answTicketCloseResult.getCheckNumber());
                jsonAnswer.put("ShiftNumber", answTicketCloseResult.getShiftNumber());
                // Date and time parts are passed separately to the inherited DateToString.
                jsonAnswer.put("FDocDataTime", DateToString(answTicketCloseResult.getFDocDataTime().getDate().getYear(),answTicketCloseResult.getFDocDataTime().getDate().getMonth(),answTicketCloseResult.getFDocDataTime().getDate().getDay(),answTicketCloseResult.getFDocDataTime().getTime().getHour(),answTicketCloseResult.getFDocDataTime().getTime().getMin(),answTicketCloseResult.getFDocDataTime().getTime().getSec()));
                jsonAnswer.put("FiscalDocNum", answTicketCloseResult.getFiscalDocNum());
                jsonAnswer.put("FiscalSign", answTicketCloseResult.getFiscalSign());
                // Optional fields are added only when present in the reply.
                if (answTicketCloseResult.hasOFDURL()) {
                    try {
                        jsonAnswer.put("OFDURL",new String(answTicketCloseResult.getOFDURL().toByteArray(),"windows-1251"));
                    } catch (UnsupportedEncodingException  e) {
                        e.printStackTrace();
                        return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                    }
                }
                jsonAnswer.put("FFDNum", answTicketCloseResult.getFFDNum());
                if (answTicketCloseResult.hasMarkingTestRes())
                    jsonAnswer.put("MarkingTestRes", answTicketCloseResult.getMarkingTestRes());
                if (answTicketCloseResult.hasChangeSum())
                    jsonAnswer.put("ChangeSum", answTicketCloseResult.getChangeSum());
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and the partly filled object is still returned.
            e.printStackTrace();
        }

        // пауза между командами при подключении через Bluetooth
        if (Интерфейс_BlueTooth()){
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The JSON text, including the register's result code, is turned into the returned
        // ErrMessage.
        return new ErrMessage().response_processing(jsonAnswer.toString());
    }

}
