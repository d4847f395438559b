/*
 * Checks that a connected register can be reached and speaks protocol version 10, and fills the
 * shared AppState.kkt fields along the way. It verifies an interface, opens a session, reads
 * register data, closes the session, then asks for the protocol version. Any nonzero KOD is
 * returned unchanged, and on code 5001 the connection is dropped first.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import org.json.JSONException;
import org.json.JSONObject;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.AppState;

public class KKT_Mercury_3XX extends KKT {
    /**
     * Keeps the last successfully parsed register-data JSON; it stays null until a parse succeeds.
     */
    private JSONObject kktInfo = null;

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
}
