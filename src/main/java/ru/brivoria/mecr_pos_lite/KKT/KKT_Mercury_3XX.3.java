/*
 * Reads the fiscal register's identity and registration parameters over a session held in the
 * shared static holder and sessionId, and turns the reply into a JSON response. getDataKkt builds
 * a session-scoped request, sends it through holder, and maps transport and device exceptions to
 * ErrMessage codes. On success it decodes windows-1251 byte fields into strings, copies the
 * numeric and boolean fields that are present, and caches kktName, FFDVersionFN, taxSystem and
 * OfflineMode on the instance. When the link is Bluetooth it pauses before returning, and the JSON
 * text is wrapped by ErrMessage.response_processing.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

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
 * Driver for the Mercury 3XX family; it keeps per-instance copies of device settings that
 * getDataKkt refreshes on each successful read.
 */
public class KKT_Mercury_3XX extends KKT{
    /**
     * Static, so every instance of this driver talks through the same connection; getDataKkt
     * refuses to run while it is null.
     */
    public static MercHolder3 holder;
    /**
     * Stays false, or keeps the value from an earlier read, unless the device reply carries the
     * offline-mode flag.
     */
    private boolean OfflineMode;
    private int taxSystem;
    /**
     * Holds 4 until a reply that includes FFDVersionFN replaces it.
     */
    private int FFDVersionFN = 4;
    private String kktName;

    /**
     * Static session identifier shared by all instances; it is sent as windows-1251 bytes in each
     * request.
     */
    private static String sessionId = "";
    /**
     * Pause in milliseconds, applied only after a read over the Bluetooth interface.
     */
    private int ЗадержкаМеждуКомандами = 100;


    /**
     * Returns an ErrMessage: code 5000 when no connection exists, 3017 when a string cannot be
     * converted, 5001 or 5007 for transport failures, the device's own code for KktException, and
     * otherwise the result of response_processing on the JSON built here.
     */
    private ErrMessage getDataKkt() {
        // Both the holder and the session ID are required, because the request below cannot be
        // built or sent without them.
        if(holder == null || sessionId == null )
            return new ErrMessage(5000, "Не создано подключение к ККТ");
        EcrFr3ModeVt.PrCmdCommonSession.Builder builder = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        // Each attempt, including a retry, takes a fresh request ID from MercHolder.
        builder.setRequestID(MercHolder.getNextReqId());
        try {
            // The session string must be encoded with the same windows-1251 charset the device
            // replies in; if the charset is unavailable, the call ends with code 3017.
            builder.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
        }

        EcrFr3ModeVt.PrAnswGetTableParamKKT dataKkt;

        try {
            // Blocking call that either returns the parsed parameter table or throws VcomException
            // for link problems or KktException for device errors.
            dataKkt = holder.getDataKkt(builder.build());
        } catch (VcomException e) {
            // The exception is handled by type: VCOM_NO_READY leads to a wait and a retry, TIMEOUT
            // and NO_RESP give 5001, and every other type gives 5007, with the enum name as the
            // message.
            e.printStackTrace();
            // Device is busy: wait and retry the request
            if(e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY)
            {
                try {
                    // Wait half a second for the device to become ready before asking again.
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    // An interrupt during the wait is rethrown as an unchecked exception, so the
                    // caller receives no ErrMessage in that case.
                    throw new RuntimeException(e1);
                }
                // The whole method runs again, so the null checks, the new request ID and the
                // parsing all repeat; the retry continues for as long as the device keeps
                // answering not ready.
                return getDataKkt();
            }
            else if(e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP)
                return new ErrMessage(5001, e.getExceptionType().toString());
            else
                return new ErrMessage(5007, e.getExceptionType().toString());
        } catch (KktException e) {
            e.printStackTrace();
            // Device-side errors pass the register's own error code and description straight
            // through to the caller.
            return new ErrMessage(e.getKktError(), e.getKktErrorDesc());
        }

        JSONObject object = new JSONObject();
        try {
            // The device's error code in the reply goes into "result", even though the call itself
            // succeeded.
            object.put("result", dataKkt.getErr().getCode());
            try {
                object.put("description", new String(dataKkt.getErr().getMessage().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            try {
                object.put("KKTSerialNumber", new String(dataKkt.getKKTSerialNumber().toByteArray(), "windows-1251"));
                object.put("Model", new String(dataKkt.getModel().toByteArray(), "windows-1251"));
                // The model name is also kept in kktName for use after this call.
                kktName = new String(dataKkt.getModel().toByteArray(), "windows-1251");
                object.put("FirmwareVersion", new String(dataKkt.getFirmwareVersion().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            // Each timestamp arrives as separate date and time parts, and DateToString joins those
            // six values into one string.
            object.put("FirmwareDate", DateToString(dataKkt.getFirmwareDate().getDate().getYear(),
                                                    dataKkt.getFirmwareDate().getDate().getMonth(),
                                                    dataKkt.getFirmwareDate().getDate().getDay(),
                                                    dataKkt.getFirmwareDate().getTime().getHour(),
                                                    dataKkt.getFirmwareDate().getTime().getMin(),
                                                    dataKkt.getFirmwareDate().getTime().getSec()
            ));
            object.put("KKTDate", DateToString(dataKkt.getKKTDate().getDate().getYear(),
                    dataKkt.getKKTDate().getDate().getMonth(),
                    dataKkt.getKKTDate().getDate().getDay(),
                    dataKkt.getKKTDate().getTime().getHour(),
                    dataKkt.getKKTDate().getTime().getMin(),
                    dataKkt.getKKTDate().getTime().getSec()
            ));
            try {
                object.put("FNSerialNumber", new String(dataKkt.getFNSerialNumber().toByteArray(), "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
            }
            // Limits are copied as the numeric types the reply provides, without conversion.
            object.put("MaxGoodsSum", dataKkt.getMaxGoodsSum());
            object.put("MaxCheckSum", dataKkt.getMaxCheckSum());
            object.put("MaxGoodsQty", dataKkt.getMaxGoodsQty());
            // Optional fields are written only when the reply marks them present, so absent keys
            // mean the device did not report them.
            if(dataKkt.hasFFDVersionFN())
            {
                object.put("FFDVersionFN", dataKkt.getFFDVersionFN());
                // Updating the cached FFD version only when it is present keeps the previous
                // value, or 4, if the field is missing.
                FFDVersionFN = dataKkt.getFFDVersionFN();
            }
            if(dataKkt.hasFFDVersionKKT())
            {
                object.put("FFDVersionKKT", dataKkt.getFFDVersionKKT());
            }
            // Registration data is a nested message; if the reply lacks it, protobuf gives a
            // default instance whose has* checks are all false, so the registration keys are
            // simply left out.
            EcrFr3ModeVt.PrAnswGetTableParamKKTReg regParams = dataKkt.getRegParams();
            if(regParams.hasKKTNumber())
            {
                try {
                    object.put("KKTNumber", new String(regParams.getKKTNumber().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasFFDVersionTotal())
            {
                // Unlike FFDVersionFN, the total FFD version is written as a string.
                object.put("FFDVersionTotal", String.valueOf(regParams.getFFDVersionTotal()));
            }
            if(regParams.hasDocumentNumber())
            {
                object.put("DocumentNumber", regParams.getDocumentNumber());
            }
            if(regParams.hasRegNum())
            {
                object.put("RegNum", regParams.getRegNum());
            }
            if(regParams.hasKKTReason())
            {
                object.put("KKTReason", regParams.getKKTReason());
            }
            if(regParams.hasDateTime())
            {
                object.put("DateTime", DateToString(regParams.getDateTime().getDate().getYear(), regParams.getDateTime().getDate().getMonth(),
                        regParams.getDateTime().getDate().getDay(),
                        regParams.getDateTime().getTime().getHour(),
                        regParams.getDateTime().getTime().getMin(),
                        regParams.getDateTime().getTime().getSec()
                ));

            }
            if(regParams.hasOrganizationName())
            {
                try {
                    object.put("OrganizationName", new String(regParams.getOrganizationName().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasOrganizationINN())
            {
                try {
                    object.put("OrganizationINN", new String(regParams.getOrganizationINN().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasAddressSettle())
            {
                try {
                    // The copy from the registration record is stored under keys ending in "FN",
                    // which keeps it apart from the top-level AddressSettle and PlaceSettle added
                    // further down.
                    object.put("AddressSettleFN", new String(regParams.getAddressSettle().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasPlaceSettle())
            {
                try {
                    object.put("PlaceSettleFN", new String(regParams.getPlaceSettle().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            // Tax variants are kept in two forms: a comma-separated list for the JSON and a bit
            // set for taxSystem.
            BitSet taxVariants = new BitSet();
            String taxCodes = "";
            // Example: variants 0 and 2 produce the text "0,2" and set bits 0 and 2; with no
            // variants the text stays empty and the set has no bits.
            for (int i = 0; i < regParams.getTaxVariantCount(); i++) {
                if (i > 0) {
                    taxCodes += ",";
                }
                taxCodes +=String.valueOf(regParams.getTaxVariant(i));
                taxVariants.set(regParams.getTaxVariant(i));
            }
            object.put("TaxVariant", taxCodes);
            // taxSystem is replaced on every successful read, even when the reply lists no
            // variants.
            taxSystem = AppState.getIntFromBitSet(taxVariants);

            if(regParams.hasOfflineMode())
            {
                object.put("OfflineMode", regParams.getOfflineMode());
                // The offline flag is cached next to the JSON so that later operations on this
                // instance can use it.
                OfflineMode = regParams.getOfflineMode();
            }
            if(regParams.hasDataEncryption())
            {
                object.put("DataEncryption", regParams.getDataEncryption());
            }
            if(regParams.hasServiceSign())
            {
                object.put("ServiceSign", regParams.getServiceSign());
            }
            if(regParams.hasSaleExcisableGoods())
            {
                object.put("SaleExcisableGoods", regParams.getSaleExcisableGoods());
            }
            if(regParams.hasSignOfGambling())
            {
                object.put("SignOfGambling", regParams.getSignOfGambling());
            }
            if(regParams.hasSignOfLottery())
            {
                object.put("SignOfLottery", regParams.getSignOfLottery());
            }
            if(regParams.hasBSOSing())
            {
                object.put("BSOSing", regParams.getBSOSing());
            }
            if(regParams.hasCalcOnlineSign())
            {
                object.put("CalcOnlineSign", regParams.getCalcOnlineSign());
            }
            if(regParams.hasPrinterAutomatic())
            {
                object.put("PrinterAutomatic", regParams.getPrinterAutomatic());
            }
            if(regParams.hasAutomaticMode())
            {
                object.put("AutomaticMode", regParams.getAutomaticMode());
            }
            if(regParams.hasIsMarking())
            {
                object.put("IsMarking", regParams.getIsMarking());
            }
            if(regParams.hasIsPawnshop())
            {
                object.put("IsPawnshop", regParams.getIsPawnshop());
            }
            if(regParams.hasIsAssurance())
            {
                object.put("IsAssurance", regParams.getIsAssurance());
            }
            if(regParams.hasAutomaticNumber())
            {
                try {
                    object.put("AutomaticNumber", new String(regParams.getAutomaticNumber().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasOFDOrganizationName())
            {
                try {
                    object.put("OFDOrganizationName", new String(regParams.getOFDOrganizationName().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasOFDINN())
            {
                try {
                    object.put("OFDINN", new String(regParams.getOFDINN().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasFNSWebSite())
            {
                try {
                    object.put("FNSWebSite", new String(regParams.getFNSWebSite().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(regParams.hasSenderEmail())
            {
                try {
                    object.put("SenderEmail", new String(regParams.getSenderEmail().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }

            // These top-level fields come from the main reply and not from the registration
            // record; they are optional and are added only when present.
            if(dataKkt.hasAddressSettle())
            {
                try {
                    object.put("AddressSettle", new String(dataKkt.getAddressSettle().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }
            if(dataKkt.hasPlaceSettle())
            {
                try {
                    object.put("PlaceSettle", new String(dataKkt.getPlaceSettle().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }

            if(dataKkt.hasOFDURL())
            {
                try {
                    object.put("OFDURL", new String(dataKkt.getOFDURL().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
                }
            }

            if(dataKkt.hasOFDPort())
            {
                object.put("OFDPort", dataKkt.getOFDPort());
            }

            if(dataKkt.hasOFDCheck())
            {
                try {
                    // A failure to decode here is only logged, and processing goes on without the
                    // OFDCheck key instead of returning 3017.
                    object.put("OFDCheck", new String(dataKkt.getOFDCheck().toByteArray(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            // A JSON failure stops filling the object but still returns the keys written before
            // it.
            e.printStackTrace();
        }
        // Over Bluetooth the code waits ЗадержкаМеждуКомандами milliseconds so the next command
        // does not follow this one too closely.
        if (Интерфейс_BlueTooth()) {
            try {
                Thread.sleep(ЗадержкаМеждуКомандами);
            } catch (InterruptedException e) {
                // Unlike the retry wait, an interrupt here is only logged and the response is
                // still returned.
                e.printStackTrace();
            }
        }
        // The collected fields are serialized and handed to response_processing, which builds the
        // ErrMessage that is returned.
        return new ErrMessage().response_processing(object.toString());
    }

}
