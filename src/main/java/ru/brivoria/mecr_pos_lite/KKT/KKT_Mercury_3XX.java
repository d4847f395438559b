/*
 * Drives a cash register over serial, Bluetooth or TCP through a MercHolder3 holder. openmerc
 * builds the port for the selected interface, initialises the holder and rejects devices whose
 * protocol major version is below 10. After that, getEcrVer, sessionOpen and sessionClose send
 * protobuf commands and turn each reply into an ErrMessage built from a JSON string. The holder,
 * port and session id are static, so all instances share one connection, and sessionOpen must run
 * before sessionClose so the id it stores can be sent back. Interface flags and the TCP address
 * are saved to and loaded from a JSON settings object.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_ChequeV3;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.Tabs;

import vert.KktException;
import vert.MercHolder;
import vert.MercHolder3;
import vert.vcom.PortRwFifo;
import vert.vcom.VcomException;
import vert.vcom.proto.EcrCommon;
import vert.vcom.proto3.EcrFr3ModeVt;

// Mercury 3.X cash register driver.
public class KKT_Mercury_3XX extends KKT {
    KKT_Mercury_3XX(){}
    private int taxSystem;
    private String kktName;
    private int kktVer;
    private String Кассир_ФИО = "Кассир";
    private String Кассир_ИНН = "";
    /**
     * Shared by every instance; null means there is no open connection, and every command returns
     * 5000 while it is null.
     */
    public static MercHolder3 holder;
    public static PortRwFifo port;



    private boolean Использует_SerialPort = false;
    private boolean Использует_BlueTooth = false;
    private boolean Использует_TCP = false;
    private String MAC_Bluetooth = "";
    private String TCP_ip = null;
    private int TCP_port = 0;
    /**
     * Starts empty and is replaced by the id the device returns from sessionOpen; sessionClose
     * sends it back, and being static it is shared across instances.
     */
    private static String sessionId = "";
    /**
     * Pause in milliseconds added after each command, but only when the Bluetooth interface is
     * selected.
     */
    private int ЗадержкаМеждуКомандами = 100;
    /**
     * Register data (Model, serial numbers, FFD and firmware versions, TaxVariant) kept by
     * ПроверкаСовместимости; while it is null every print attempt stops with code 5008.
     */
    private JSONObject kktInfo = null;
    /**
     * Result of the last fully successful receipt; its fiscalDocNum is passed to EGAIS for the
     * next check. Cleared after every shift open or close attempt.
     */
    private JSONObject ПоследнийПробитыйЧек = null;
    /**
     * Read from the registration data by getDataKkt; when true, ticketOpen leaves the customer
     * name and INN out and ticketClose the customer contact.
     */
    private boolean OfflineMode;
    private boolean использоватьТолькоЗарегистрированныеСНО = true;
    @Override
    public boolean isOfflineMode(){ return OfflineMode; }
    /**
     * Holds 4 until a getDataKkt reply that includes FFDVersionFN replaces it.
     */
    private int FFDVersionFN = 4;

    @Override
    public ErrMessage Отключиться_от_ККТ(){
        // Tears down only when a connection exists, waiting one second after deInit before
        // clearing the shared holder and port and handing over to the base class.
        if(holder!=null) {
            holder.deInit();
            try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            holder=null;
            port=null;
        }
        return super.Отключиться_от_ККТ();
    }
    /**
     * Opens a fresh connection: any existing holder is released first, then a port is built for
     * the selected interface, the holder is initialised and the device version is checked. Returns
     * 0 on success, 5004 if init fails, the version query's error if it fails and 5013 if the
     * major version is below 10.
     */
    private ErrMessage openmerc() {
        if(holder!=null){ holder.deInit(); this.Отключиться_от_ККТ(); }
        // The checks are not exclusive: if several flags are set, the last matching one wins, so
        // TCP takes priority over Bluetooth and Bluetooth over serial.
        if (Интерфейс_SerialPort())  port = new EmptyPort();
        if (Интерфейс_BlueTooth())  port = new EmptyPort_BT();
        if (Интерфейс_TCP()) port = new EmptyPort_TCP(TCP_ip, TCP_port);
        holder = new MercHolder3(port);
        // A failed init leaves the holder null, so later commands fail immediately with 5000 until
        // openmerc succeeds.
        if (!holder.init()) {
            if(holder!=null) holder.deInit();
            holder = null;
            return new ErrMessage(5004, "Не удалось установить соединение с ККТ");
        }
        ErrMessage erm = getEcrVer();
        if (erm.KOD != 0) {
            holder.deInit();
            holder = null;
            return erm;
        }
        int ver;
        try {
            ver = 0;
            // Reads the major version back from the JSON that getEcrVer produced; if that JSON
            // cannot be parsed, the exception is only printed and the connection is still reported
            // as established.
            JSONObject jsonObject = new JSONObject(erm.InputStringFromKKT);
            ver = Integer.valueOf(jsonObject.get("protocolVer_major").toString());
            // A major version below 10 rejects the device: the holder is released, followed by a
            // one-second pause, and 5013 is returned instead of success.
            if (ver < 10) {
                holder.deInit();
                holder = null;
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                return new ErrMessage(5013, "Версия ФФД < 1.2. Данный модуль не подходит.");
            }
        } catch (JSONException e) { e.printStackTrace(); }
        if (Интерфейс_BlueTooth()) try { Thread.sleep(ЗадержкаМеждуКомандами); } catch (InterruptedException e) { e.printStackTrace(); }
        return new ErrMessage(0, "Соединение с ККТ успешно установлено");
    }
    /**
     * Queries the protocol and firmware versions and returns them as a JSON string in the
     * ErrMessage; openmerc relies on its protocolVer_major key. Text fields from the device are
     * decoded as windows-1251.
     */
    public ErrMessage getEcrVer() {
        if (holder ==null||sessionId==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        EcrCommon.PrAnswGetEcrVer_T data=null;
        try { data = holder.getEcrVer();
        }catch (VcomException e){
            e.printStackTrace();
            // A not-ready device is retried by calling this method again after 500 ms, and this
            // repeats for as long as the device keeps reporting not-ready.
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY ){
                try {Thread.sleep(500);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
                return getEcrVer();
            }
            // Timeouts and missing responses map to 5001, which ПроверкаСвязиС_ККТ treats as a
            // reason to disconnect; any other transport error maps to 5007.
            if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT ||
                    e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP  ) return new ErrMessage(5001,e.getExceptionType().toString());
            return new ErrMessage(5007,e.getExceptionType().toString());
        }
        JSONObject respData = new JSONObject();
        try {
            respData.put("result", data.getErr().getCode());
            try {   respData.put("description",new String(data.getErr().getMessage().toByteArray(),"windows-1251"));
            } catch (UnsupportedEncodingException e) {e.printStackTrace();return  new ErrMessage(3017,"Не удалось отправить команду на ККТ");}
            respData.put("VerProto", data.getVerProto());
            kktVer = data.getVerProto();
            // VerProto packs the major version above bit 16, the minor in bits 8 to 15 and the
            // build in the low byte. For example, 0x000A0203 gives major 10, minor 2 and build 3,
            // so protocolVer becomes "10.2.3".
            int majorVer = (kktVer >> 16);  //старшая часть
            int minorVer = ((kktVer & 0x00000000ff00) >> 8);
            int buildVer = (kktVer & 0x0000000000ff);
            respData.put("protocolVer", Integer.toString(majorVer)+"."+Integer.toString(minorVer)+"."+Integer.toString(buildVer));
            respData.put("protocolVer_major", majorVer);
            respData.put("protocolVer_minor", minorVer);
            respData.put("protocolVer_build", buildVer);
            try { respData.put("EcrModelNameStr", new String(data.getEcrModelNameStr().toByteArray(),"windows-1251"));
                respData.put("EcrFwVerStr", new String(data.getEcrFwVerStr().toByteArray(),"windows-1251"));
                respData.put("EcrFwBuildDateTimeStr", new String(data.getEcrFwBuildDateTimeStr().toByteArray(),"windows-1251"));
                respData.put("EcrLocalStr", new String(data.getEcrLocalStr().toByteArray(),"windows-1251"));
                respData.put("EcrCodePageStr", new String(data.getEcrCodePageStr().toByteArray(),"windows-1251"));
            } catch (UnsupportedEncodingException e) {e.printStackTrace();}
            respData.put("EcrFwBuild", data.getEcrFwBuild());
            // DataBaseVer is optional in the reply and is added only when the device sends it.
            if (data.hasDataBaseVer())  respData.put("DataBaseVer", data.getDataBaseVer());
        } catch (JSONException e1) {e1.printStackTrace(); }
        if (Интерфейс_BlueTooth()) try { Thread.sleep(ЗадержкаМеждуКомандами); } catch (InterruptedException e) { e.printStackTrace(); }
        return new ErrMessage().response_processing(respData.toString());
    }
    /**
     * Opens a session as user number 1 with password "0" and a fresh request id, and stores the
     * returned SessionID in the shared sessionId.
     */
    public ErrMessage sessionOpen() {
        if (holder ==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        EcrFr3ModeVt.PrAnswSessionOpen data=null;
        EcrFr3ModeVt.PrCmdSessionOpen.Builder builder = EcrFr3ModeVt.PrCmdSessionOpen.newBuilder();
        builder.setUserNum(1);
        builder.setRequestID(MercHolder.getNextReqId());
        try { builder.setUserPasswd(ByteString.copyFrom("0", "windows-1251"));
        } catch (UnsupportedEncodingException e2) { e2.printStackTrace(); return new ErrMessage(3017,"Не удалось отправить команду на ККТ");}
        try {  data=holder.sessionOpen( builder.build() );
        }catch (VcomException e){
            e.printStackTrace();
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY ){
                try {Thread.sleep(500);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
                return sessionOpen();
            }
            // This transport error gets its own code, 3030, rather than the generic 5007, so
            // callers can tell a device in the wrong mode from a link failure.
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_REGISTER ){
                return new ErrMessage(3030,"Касса находится не в режиме 'РЕЖИМ ФР'");
            }
            if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT ||
                    e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP  ) return new ErrMessage(5001,e.getExceptionType().toString());
            return new ErrMessage(5007,e.getExceptionType().toString());
        }catch (KktException e){ e.printStackTrace(); return  new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        }
        JSONObject respData = new JSONObject();
        try {
            respData.put("result", data.getErr().getCode());
            try {   respData.put("description",new String(data.getErr().getMessage().toByteArray(),"windows-1251"));
            } catch (UnsupportedEncodingException e) {e.printStackTrace();return  new ErrMessage(3017,"Не удалось отправить команду на ККТ");}
            // SessionID is optional in the reply and is copied only when present.
            if (data.hasSessionID()) try { respData.put("SessionID", new String(data.getSessionID().toByteArray(),"windows-1251")); } catch (UnsupportedEncodingException e) { e.printStackTrace(); return  new ErrMessage(3017,"Не удалось отправить команду на ККТ");}
        } catch (JSONException e1) {e1.printStackTrace(); }
        // If the reply carried no SessionID, getString throws; the exception is printed and the
        // previous sessionId is kept.
        try { sessionId = respData.getString("SessionID"); } catch (JSONException e) {e.printStackTrace();}
        if (Интерфейс_BlueTooth()) try { Thread.sleep(ЗадержкаМеждуКомандами); } catch (InterruptedException e) { e.printStackTrace(); }
        return new ErrMessage().response_processing(respData.toString());
    }
    /**
     * Closes the session whose id sessionOpen stored, using the same retry and error mapping as
     * sessionOpen.
     */
    public ErrMessage sessionClose() {
        if (holder ==null||sessionId==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        EcrFr3ModeVt.PrAnswCommon data=null;
        EcrFr3ModeVt.PrCmdCommonSession.Builder builder = EcrFr3ModeVt.PrCmdCommonSession.newBuilder();
        builder.setRequestID(MercHolder.getNextReqId());
        try {
            builder.setSessionID(ByteString.copyFrom(sessionId, "windows-1251"));
        } catch (UnsupportedEncodingException e) {e.printStackTrace(); return new ErrMessage(3017,"Не удалось отправить команду на ККТ");}
        try {  data=holder.sessionClose(builder.build());
        }catch (VcomException e){
            e.printStackTrace();
            if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY ){
                try {Thread.sleep(500);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
                return sessionClose();
            }
            if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT ||
                    e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP  ) return new ErrMessage(5001,e.getExceptionType().toString());
            return new ErrMessage(5007,e.getExceptionType().toString());
        }catch (KktException e){ e.printStackTrace(); return  new ErrMessage(e.getKktError(),e.getKktErrorDesc());
        }
        JSONObject respData = new JSONObject();
        try {
            respData.put("result", data.getErr().getCode());
            try {   respData.put("description",new String(data.getErr().getMessage().toByteArray(),"windows-1251"));
            } catch (UnsupportedEncodingException e) {e.printStackTrace();return  new ErrMessage(3017,"Не удалось отправить команду на ККТ");}
        } catch (JSONException e1) {e1.printStackTrace(); }
        if (Интерфейс_BlueTooth()) try { Thread.sleep(ЗадержкаМеждуКомандами); } catch (InterruptedException e) { e.printStackTrace(); }
        return new ErrMessage().response_processing(respData.toString());
    }

    @Override
    public String О_модуле() { return "Меркурий 115Ф / 130Ф / 180Ф / 185Ф вер 3.Х"; }
    @Override
    public String Название_ККТ() { return "Меркурий 115/130/180/185 Ф (1.2)"; }
    @Override
    public boolean Интерфейс_SerialPort() { return Использует_SerialPort; }
    @Override
    public boolean Интерфейс_BlueTooth() { return Использует_BlueTooth; }
    @Override
    public boolean Интерфейс_TCP() { return Использует_TCP; }
    @Override//Основные функции ККТ
    public ErrMessage ПроверкаСвязиС_ККТ() {

        // The serial and Bluetooth links must already be up in AppState; their absence returns
        // 5005 or 5006 before any port is opened.
        if (Интерфейс_SerialPort() ){
            if (AppState.Serial_KKT==null) return new ErrMessage(5005,"Нет подключения Serial USB");
            else if (AppState.Serial_KKT.getConnect()==false) return new ErrMessage(5005,"Нет подключения Serial USB");
        }
        if (Интерфейс_BlueTooth() )
            if (AppState.bluetoothSocket==null) return new ErrMessage(5006,"Нет подключения Bluetooth");

        // Every check reopens the connection from scratch; on 5001 the shared holder is torn down
        // so the next attempt starts without a stale connection.
        ErrMessage erm =openmerc();
        if (erm.KOD==5001){
            Отключиться_от_ККТ();
        }
        return erm;
    }
    /**
     * Produces the settings object that ЗагрузитьНастрокиВ_ККТ_JSON reads back, plus the two
     * descriptive names.
     */
    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("НаименованиеKKT", Название_ККТ());
            jo.put("О_модуле", О_модуле());
            jo.put("Использует_SerialPort", Использует_SerialPort);
            jo.put("Использует_BlueTooth", Использует_BlueTooth);
            jo.put("Использует_TCP", Использует_TCP);
            jo.put("MAC_Bluetooth", MAC_Bluetooth);
            jo.put("использоватьТолькоЗарегистрированныеСНО", использоватьТолькоЗарегистрированныеСНО);
            if (Использует_TCP) {
                jo.put("TCP_ip", TCP_ip);
                // The port is written only when TCP is on and the port is non-zero, so a zero port
                // is absent from the saved settings.
                if (TCP_port != 0) jo.put("TCP_port", TCP_port);
            }
        } catch (JSONException e) {
            // Any JSON error returns null rather than a partial object.
            return null;
        }
        return jo;
    }
    @Override
    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject jo) {
        // Applies only the keys present, so missing keys keep their current values.
        if (jo==null) return;
        try {
            if(jo.has("Использует_SerialPort")) Использует_SerialPort = jo.getBoolean("Использует_SerialPort");
            if(jo.has("Использует_BlueTooth")) Использует_BlueTooth = jo.getBoolean("Использует_BlueTooth");
            if(jo.has("MAC_Bluetooth")) MAC_Bluetooth = jo.getString("MAC_Bluetooth");
            if(jo.has("использоватьТолькоЗарегистрированныеСНО")) использоватьТолькоЗарегистрированныеСНО = jo.getBoolean("использоватьТолькоЗарегистрированныеСНО");
            if(jo.has("Использует_TCP")) Использует_TCP = jo.getBoolean("Использует_TCP");
            if(jo.has("TCP_ip")) TCP_ip = jo.getString("TCP_ip");
            if(jo.has("TCP_port")) TCP_port = jo.getInt("TCP_port");
        } catch (JSONException e) {   }
    }


    /*
     * Checks that a connected register can be reached and speaks protocol version 10, and fills the
     * shared AppState.kkt fields along the way. It verifies an interface, opens a session, reads
     * register data, closes the session, then asks for the protocol version. Any nonzero KOD is
     * returned unchanged, and on code 5001 the connection is dropped first.
     */
    @Override
    public ErrMessage ПроверкаСовместимости(){
        ErrMessage Err;
        JSONObject JsObjectInput;
        //Проверяем что подключен ККТ

        // Сбрасываем номер ккм, номер фн, модель и версию протокола
        AppState.kkt.kktNum="";
        AppState.kkt.fnNum="";
        AppState.kkt.model="";
        AppState.kkt.ВерсияПротокола="";

        // TCP only has to be selected here, while serial and Bluetooth also have their connection
        // objects checked below.
        if(!Интерфейс_SerialPort() && !Интерфейс_BlueTooth() && !Интерфейс_TCP())
            //Нет подключения ни к одному интерфейсу
            return new ErrMessage(3030,"Нет подключения ни к одному интерфейсу");
        if(Интерфейс_SerialPort()){
            if(AppState.Serial_KKT==null)
                return new ErrMessage(5005,"Нет подключения Serial USB");
            if(!AppState.Serial_KKT.getConnect())
                return new ErrMessage(5005,"Нет подключения Serial USB");
        }
        if(Интерфейс_BlueTooth()){
            if(AppState.bluetoothSocket==null)
                return new ErrMessage(5006,"Нет подключения Bluetooth");
        }

        Err=sessionOpen();
        if(Err.KOD==5001){
            //Закрываем подключение
            Отключиться_от_ККТ();
        }
        // On code 5000, openmerc is called once and then sessionOpen is retried once; an openmerc
        // error is returned directly.
        if(Err.KOD==5000){
            Err=openmerc();
            if(Err.KOD!=0) return Err;
            Err=sessionOpen();
        }

        if(Err.KOD==5001){
            //Закрываем подключение
            Отключиться_от_ККТ();
        }
        if(Err.KOD!=0)return Err;

        Err=getDataKkt();

        // The session is closed whatever getDataKkt returned, before its error code is looked at.
        sessionClose();

        if(Err.KOD==5001){
            //Закрываем подключение
            Отключиться_от_ККТ();
        }
        if(Err.KOD!=0)return Err;


        // Вытаскиваем номер ккм, номер фн и модель
        try {
            // If any of the three keys is missing, getString throws, and the method returns 3031.
            JSONObject JSONInput=new JSONObject(Err.InputStringFromKKT);
            kktInfo=JSONInput;

            AppState.kkt.kktNum=JSONInput.getString("KKTSerialNumber");
            AppState.kkt.fnNum=JSONInput.getString("FNSerialNumber");
            AppState.kkt.model=JSONInput.getString("Model");
        }catch (JSONException e){
            return new ErrMessage(3031,"Ошибка при обработке ответа с отчетом от ККТ");
        }

        Err=getEcrVer();

        if(Err.KOD==5001){
            //Закрываем подключение
            Отключиться_от_ККТ();
        }
        if(Err.KOD!=0)return Err;

        // проверяем версию протокола
        try {
            JsObjectInput = new JSONObject(Err.InputStringFromKKT);
            AppState.kkt.ВерсияПротокола = JsObjectInput.getString("protocolVer");
            // Only major version 10 is accepted; for example, a major of 9 returns 3030 with the
            // reported version text.
            if (10 != JsObjectInput.getInt("protocolVer_major")) {
                return new ErrMessage(3030, "Программа может работать с ККТ (" + AppState.kkt.TekKKT.Название_ККТ() + ") имеющими протокол взаимодействия 3.ХХ.\n\nУ данной ККТ (" + AppState.kkt.model + ") версия протокола: " +
                        JsObjectInput.getString("protocolVer") + "\n\nПродолжение работы с этой ККТ невозможно.");
            }
        } catch (JSONException e) {
            return new ErrMessage(3031, "Ошибка при обработке ответа с отчетом от ККТ");
        }


        return new ErrMessage(0," Нет ошибок");




    }

    /*
     * Reads the fiscal register's identity and registration parameters over a session held in the
     * shared static holder and sessionId, and turns the reply into a JSON response. getDataKkt builds
     * a session-scoped request, sends it through holder, and maps transport and device exceptions to
     * ErrMessage codes. On success it decodes windows-1251 byte fields into strings, copies the
     * numeric and boolean fields that are present, and caches kktName, FFDVersionFN, taxSystem and
     * OfflineMode on the instance. When the link is Bluetooth it pauses before returning, and the JSON
     * text is wrapped by ErrMessage.response_processing.
     */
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
            Использует_TCP=false;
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

    /*
     * Registers one receipt line (ReceiptItem) on the fiscal device through the static
     * MercHolder3 holder. ticketOper reads agent and supplier details from the local database and
     * converts price, quantity and sum to integer units. It adds an optional attribute built by
     * сформироватьТег1260 and optional marking data, then sends one PrCmdTicketOper. All text goes out
     * encoded as windows-1251. Device and transport failures become ErrMessage codes, a not-ready
     * device is retried after a pause, and a successful answer is packed into JSON for
     * ErrMessage.response_processing.
     */
	/**
	 * Builds the industry attribute from the ЗапретПродаж JSON, or returns null when that object
	 * is null, when either key is missing (getString throws and the catch returns null) or when
	 * both values are empty. If only one value is empty the attribute is still built: reqId "abc"
	 * with an empty reqTimestamp gives the value "UUID=abc&Time=". FOIV, date and number are fixed
	 * constants, and only the value carries request data. An encoding failure is rethrown
	 * unchecked.
	 */
	private EcrFr3ModeVt.PrIndAttribute сформироватьТег1260 (ReceiptItem объектПечати) {
		if (объектПечати.ЗапретПродаж == null) return null;
		String reqId;
		String reqTimestamp;
		try {
			reqId = объектПечати.ЗапретПродаж.getString("reqId");
			reqTimestamp = объектПечати.ЗапретПродаж.getString("reqTimestamp");
			if (TextUtils.isEmpty(reqId) && TextUtils.isEmpty(reqTimestamp)) return null;
		} catch (JSONException jsonException) {
			return null;
		}
		
		EcrFr3ModeVt.PrIndAttribute.Builder индАтрибут = EcrFr3ModeVt.PrIndAttribute.newBuilder();
		try {
			индАтрибут.setFOIV(ByteString.copyFrom("030","windows-1251"));
			EcrCommon.PrDate_T.Builder дата = EcrCommon.PrDate_T.newBuilder();
			дата.setDay(21);
			дата.setMonth(11);
			дата.setYear(2023);
			индАтрибут.setDate(дата.build());
			индАтрибут.setNumber(ByteString.copyFrom("1944","windows-1251")); // номер документа
			индАтрибут.setValue(ByteString.copyFrom("UUID=" +reqId + "&Time=" +reqTimestamp,"windows-1251"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return индАтрибут.build();
	}
	/**
	 * Sends one line to the device and returns an ErrMessage built from the answer. Failures are
	 * mapped as follows: device errors keep their own code, timeouts and missing responses give
	 * 5001, other transport errors give 5007, and encoding errors while building the command give
	 * 5003.
	 */
	private ErrMessage ticketOper (ReceiptItem объектПечати)  {
		if ( holder == null || sessionId == null) return new ErrMessage(5000,"Не создано подключение к ККТ");
		EcrFr3ModeVt.PrAnswTicketOper answTicketOper;
		try {
			EcrFr3ModeVt.PrCmdTicketOper.Builder cmdTicketOper;
			EcrFr3ModeVt.PrAgentData agentData = null;
			EcrFr3ModeVt.PrPurveyorData.Builder prPurveyorData = null;
			boolean agent= false,purveyor=false;
			int tag1057 = 0;
			// Agent data is read only for a positive Агент_id that matches a database row;
			// otherwise agent stays false and no agent or supplier fields are sent.
			if (объектПечати.Агент_id>0) {
				Cursor cursor_agent = AppState.db.getAgent(объектПечати.Агент_id);
				if (cursor_agent.moveToFirst()) {
					agent = true;
					// The stored code is shifted by one before sending, so AGENT_CODE 0 goes out
					// as 1.
					tag1057 = cursor_agent.getInt(cursor_agent.getColumnIndex("AGENT_CODE"))+1;
					EcrFr3ModeVt.PrAgentData.Builder prAgentData = EcrFr3ModeVt.PrAgentData.newBuilder();
					if (объектПечати.АгентскаяОперация_id>0) {
						String operacia = AppState.db.getAgentOperationName(объектПечати.АгентскаяОперация_id);
						if (!TextUtils.isEmpty(operacia)) prAgentData.setPayingAgentOperation(ByteString.copyFrom(operacia,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_PAYING_PHONE")))) {
						// Phone numbers are normalised by Phone_Обработать and then stripped of
						// every plus sign before encoding.
						String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_PAYING_PHONE"))).replace("+","");
						prAgentData.setPayingAgentPhone(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_OPERATOR_PHONE")))) {
						String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_OPERATOR_PHONE"))).replace("+","");
						prAgentData.setReceivePaymentsOperatorPhone(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_PHONE")))) {
						String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_PHONE"))).replace("+","");
						prAgentData.setMoneyTransferOperatorPhone(ByteString.copyFrom(s,"windows-1251"));
					}
					
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_NAME")))) {
						String s = cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_NAME"));
						prAgentData.setMoneyTransferOperatorName(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_ADDRESS")))) {
						String s = cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_ADDRESS"));
						prAgentData.setMoneyTransferOperatorAddress(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_INN")))) {
						String s = cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_INN"));
						prAgentData.setMoneyTransferOperatorINN(ByteString.copyFrom(s,"windows-1251"));
					}
					// Agent data is built before the supplier fields are read, so it holds only
					// the paying-agent and transfer-operator values.
					agentData =  prAgentData.build();
			// Заполняем данные поставщика
					prPurveyorData = EcrFr3ModeVt.PrPurveyorData.newBuilder();
					// Here the phone is normalised before the emptiness check, unlike the agent
					// phones above.
					String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_SUPPLIER_PHONE"))).replace("+","");
					if (!TextUtils.isEmpty(s)) {
						prPurveyorData.setPurveyorPhone(ByteString.copyFrom(s,"windows-1251"));
						purveyor = true;
					}
					s =cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_SUPPLIER_NAME"));
					if (!TextUtils.isEmpty(s)) {
						prPurveyorData.setPurveyorName(ByteString.copyFrom(s,"windows-1251"));
						purveyor = true;
					}
					s =cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_SUPPLIER_INN"));
					if (!TextUtils.isEmpty(s)) {
						prPurveyorData.setPurveyorINN(ByteString.copyFrom(s,"windows-1251"));
						agent = true;
						purveyor = true;
					}
				}
				cursor_agent.close();
			}		

			cmdTicketOper = EcrFr3ModeVt.PrCmdTicketOper.newBuilder();
			// Each call takes a new request id, including each retry after a not-ready error.
			cmdTicketOper.setRequestID(MercHolder.getNextReqId());
			cmdTicketOper.setSessionID(ByteString.copyFrom(sessionId,"windows-1251"));
			// Names longer than 128 characters are cut, so a 200-character name keeps its first
			// 128.
			int length = объектПечати.НаименованиеТовара.length()<=128 ? объектПечати.НаименованиеТовара.length() : 128;
			cmdTicketOper.setName(ByteString.copyFrom(объектПечати.НаименованиеТовара.substring(0, length),"windows-1251"));
			// Price is the unit price plus the per-unit share of Скидка_Сумма, in kopecks: Цена
			// 99.5, Скидка_Сумма 1.0 and Количество 2 give 99.5 + 0.5 = 100.0, then 10000, if
			// округлить leaves these values unchanged.
			int price =(int) AppState.округлить(AppState.округлить(объектПечати.Цена + (объектПечати.Скидка_Сумма/объектПечати.Количество))*100);
			cmdTicketOper.setPrice(price);
			// Quantity is sent in thousandths, rounded to the nearest, so 1.5 becomes 1500 and
			// 0.3337 becomes 334. The sum below becomes 1234 for 12.34.
			int count =(int) Math.round(объектПечати.Количество*1000D);
			// Сумма передаётся в копейках
			int sumwithdiscount =(int) AppState.округлить(объектПечати.Сумма * 100D);
			cmdTicketOper.setCount(count);
			cmdTicketOper.setSumWithDiscount(sumwithdiscount);
			cmdTicketOper.setTaxNum(КонвертироватьКодНалоговойСтавкиДляМеркурия(объектПечати.КодНДС));
			cmdTicketOper.setCalculationSubject(объектПечати.ПредметРасчета);
			cmdTicketOper.setPaymentMethod(объектПечати.СпособРасчета);
			
			// 1260 - Запрет продаж
			EcrFr3ModeVt.PrIndAttribute attribute = сформироватьТег1260(объектПечати);
			// Attached only when сформироватьТег1260 found request data.
			if (attribute != null) {
				cmdTicketOper.addIndAttribute(attribute);
			}
			
			Cursor курсорТовар = AppState.db.ПолучитьТовар(объектПечати.Код);

			// The measure unit is set only when the product code is found; otherwise the field
			// keeps its builder default.
			if (курсорТовар.moveToFirst()) {
				int кодЕИ = курсорТовар.getInt(курсорТовар.getColumnIndex("PROD_MEASURE_QUANTITY"));
				cmdTicketOper.setMeasureUnit(кодЕИ);
			}
			курсорТовар.close();
			
			// Supplier data goes out only together with agent data, and only if at least one
			// supplier field was filled.
			if (agent) {
				cmdTicketOper.setAgent(tag1057);
				cmdTicketOper.setAgentData(agentData);
				if (purveyor) {
					cmdTicketOper.setPurveyorData(prPurveyorData);
				}
			}
			
			/** Передать данные маркировки */
			if (объектПечати.РезутьтатПроверкиМарки_1_2 != null) {
				// Any JSONException in this block drops all marking data, but the line is still
				// sent without it.
				try {
					EcrFr3ModeVt.PrGoodCode.Builder goodCode = EcrFr3ModeVt.PrGoodCode.newBuilder();
					// Missing optional keys default to 0 or an empty string, so these fields are
					// always set.
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("ProdCodeType")) {
						goodCode.setProdCodeType(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("ProdCodeType"));
					} else {
						goodCode.setProdCodeType(0);
					}
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("ProdCode")) {
						goodCode.setProdCode(ByteString.copyFrom(объектПечати.РезутьтатПроверкиМарки_1_2.getString("ProdCode"),"windows-1251"));
					} else {
						goodCode.setProdCode(ByteString.copyFrom("","windows-1251"));
					}
					
					EcrFr3ModeVt.PrGoodCodeData.Builder goodCodeData = EcrFr3ModeVt.PrGoodCodeData.newBuilder();

					goodCodeData .setMarkFull(ByteString.copyFrom(объектПечати.ДанныеМаркировки.replace("\\u001d", String.format("%s",(char)29)),"windows-1251"));
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkCode")) {
						goodCodeData.setMarkCode(ByteString.copyFrom(объектПечати.РезутьтатПроверкиМарки_1_2.getString("MarkCode"),"windows-1251"));
					} else {
						goodCodeData.setMarkCode(ByteString.copyFrom("","windows-1251"));
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkCodeType")) {
						goodCodeData.setMarkCodeType(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkCodeType"));
					} else {
						goodCodeData.setMarkCodeType(0);
					}
					
					goodCodeData.addProdCode(goodCode);
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("FNCheckRes")) {
						goodCodeData.setFNCheckRes(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("FNCheckRes"));
					} else {
						goodCodeData.setFNCheckRes(0);
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkReqCode")) {
						goodCodeData.setMarkReqCode(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkReqCode"));
					} else {
						goodCodeData.setMarkReqCode(0);
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkReqRes")) {
						goodCodeData.setMarkReqRes(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkReqRes"));
					} else {
						goodCodeData.setMarkReqRes(0);
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkCheckRes")) {
						goodCodeData.setMarkCheckRes(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkCheckRes"));
					} else {
						goodCodeData.setMarkCheckRes(0);
					}
					
					int StatusOISMAnswer = 0;
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("StatusOISMAnswer")) {
						StatusOISMAnswer = объектПечати.РезутьтатПроверкиМарки_1_2.getInt("StatusOISMAnswer");
					}
					
					// A missing StatusOISMAnswer counts as 0, so status 255 is sent. Only the
					// value 1 uses StatusPlanned, which must then be present or the JSONException
					// path above applies.
					if (StatusOISMAnswer!=1) {
						goodCodeData.setStatus(255);
					} else {
						goodCodeData.setStatus(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("StatusPlanned"));
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("ProcessingMode")) {
						goodCodeData.setProcessingMode(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("ProcessingMode"));
					} else {
						goodCodeData.setProcessingMode(0);
					}
					
					// FractUp and FractDown are set only when present and get no default.
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("FractUp")) goodCodeData.setFractUp(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("FractUp"));
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("FractDown")) goodCodeData.setFractDown(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("FractDown"));
					
					cmdTicketOper.setGoodCodeData(goodCodeData.build());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A blocking exchange with the device; answTicketOper is read below only when no
			// exception was thrown.
			answTicketOper = holder.ticketOper(cmdTicketOper.build());
		} catch (VcomException e) {
			e.printStackTrace();
			// A not-ready device is retried by calling ticketOper again with the same line after
			// 500 ms, which rebuilds the whole command.
			if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY) {
				/** Если ККТ пока не готов к обмену */
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e1) {
					throw new RuntimeException(e1);
				}
				return ticketOper(объектПечати); // вызовем функцию еще раз
			} else if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP) return new ErrMessage(5001,e.getExceptionType().toString()); else return new ErrMessage(5007,e.getExceptionType().toString());
		} catch (KktException e) {
			e.printStackTrace();
			// Errors reported by the device keep its own code and description.
			return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new ErrMessage(5003, e.toString());
		}

		JSONObject jsonResponse = new JSONObject();
		try {
			// result carries the device's error code from the answer, and description carries its
			// message decoded from windows-1251.
			jsonResponse.put("result", answTicketOper.getErr().getCode());
			try {
				jsonResponse.put("description", new String(answTicketOper.getErr().getMessage().toByteArray(),"windows-1251"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
			}
			// CheckNumber is added only when the answer has one; the shift number and totals are
			// always copied.
			if (answTicketOper.hasCheckNumber()) jsonResponse.put("CheckNumber", answTicketOper.getCheckNumber()); 
			jsonResponse.put("ShiftNumber", answTicketOper.getSessionNumber()); 
			jsonResponse.put("CheckSum", answTicketOper.getCheckSum()); 
			jsonResponse.put("GoodsNum", answTicketOper.getGoodsNum()); 
			jsonResponse.put("GoodsSum", answTicketOper.getGoodsSum()); 
			jsonResponse.put("TaxSum", answTicketOper.getTaxSum());
		} catch (JSONException e) {
			// JSON errors are only printed, so a partly filled object is still passed on.
			e.printStackTrace();
		}
		// Error paths have already returned, so this pause follows only answers that reached the
		// device and back.
		if (Интерфейс_BlueTooth()){
			try {
				Thread.sleep(ЗадержкаМеждуКомандами);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Every answer that arrived, including one with a non-zero result code, is handed to
		// response_processing for interpretation.
		return new ErrMessage().response_processing(jsonResponse.toString());
	}


    /*
     * Closes an open receipt on the fiscal register through the shared static holder and sessionId,
     * and returns the register's reply as an ErrMessage. Payment amounts are packed into a PrPayments
     * message. That message is wrapped with a fresh request id and the session id into a ticket-close
     * command. A busy register causes a wait and a retry. Other transport or device failures become
     * ErrMessage codes. On success the reply fields are copied into JSON for
     * ErrMessage.response_processing.
     */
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
                if (sno.length == 0 || sno[0].isEmpty()) {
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
            // When both the close and the free text print fail, it disconnects on a 5001 session
            // close, cancels the EGAIS check when EGAIS is active, and returns the close result
            // instead of the print error.
            if(printErr.KOD != 0 && ticketCloseErr.KOD != 0) {

                // Если проблемы с подключением, то отключаемся
                if (sessionErr.KOD == 5001) {
                    Отключиться_от_ККТ();
                }
                if(AppState.EGAIS_setting.Активность) {
                    ErrMessage egaisError = e.ОтменитьОтправленныйЧек();
                    if(egaisError.KOD != 0) {
                        ticketCloseErr.Message = "ККТ: " + ticketCloseErr.Message + "\n\nЕГАИС при отмене чека: " + egaisError.Message.replace("ЕГАИС:","");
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


    /*
     * Runs X reports and marking-code checks on a KKT device through the shared static MercHolder3
     * `holder`. Each public operation first checks that the active transport is up: a serial port must
     * exist and report connected, and a Bluetooth socket must exist. It then opens a session with
     * sessionOpen, calling openmerc and retrying once when the first result is 5000. Each device
     * request carries a PrCmdCommonSession built from a fresh request id and the static `sessionId`
     * encoded as windows-1251. The device's error code and message are put into JSON and turned into
     * the returned ErrMessage by response_processing, and the session is closed with sessionClose.
     */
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
                    sessionClose();
                    return  new ErrMessage(2050,"Значение \"Числитель\" или \"Знаменатель\" дробного количества маркированного товара не могут быть равны нулю.");
                }
                if (FractUp>FractDown) { sessionClose(); return  new ErrMessage(2050,"Значение \"Числитель\" не может быть больше значения \"Знаменатель\" дробного количества маркированного товара."); }
                if ((params.getInt("Count")/1000.0)!=1) { sessionClose(); return  new ErrMessage(2050,"Товар имеет дробное количество, то реквизит \"Количество предмета расчета\" должен принимать значение, 1"); }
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


    /*
     * Sends commands to a Mercury 3XX fiscal register through a shared MercHolder3 driver and turns
     * the replies into ErrMessage results. Each command method runs the same steps: check the Serial
     * or Bluetooth link, open a session (reconnecting once if needed), build a protobuf request
     * carrying a fresh request ID and the shared session ID, call the driver, and close the session in
     * a finally block. The two marking-code methods also repack the driver's answer as JSON for
     * ErrMessage.response_processing. Driver exceptions become error codes, so callers only ever get
     * ErrMessage values.
     */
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
                if (Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
                if (Result_SessionOpen.KOD != 0) return Result_SessionOpen;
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
            if(Result_SessionOpen.KOD == 5001) Отключиться_от_ККТ();
            if(Result_SessionOpen.KOD != 0) return Result_SessionOpen;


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

}
