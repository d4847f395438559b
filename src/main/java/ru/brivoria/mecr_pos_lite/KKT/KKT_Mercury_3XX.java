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

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.AppState;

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
    private JSONObject kktInfo = null;
    private JSONObject ПоследнийПробитыйЧек = null;
    private boolean OfflineMode;
    private boolean использоватьТолькоЗарегистрированныеСНО = true;
    @Override
    public boolean isOfflineMode(){ return OfflineMode; }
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
     * 0 on success, 5004 if init fails and 5013 if the major version is below 10.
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

}
