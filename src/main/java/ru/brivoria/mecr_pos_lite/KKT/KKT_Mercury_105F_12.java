/*
 * Connects the app's generic KKT operations to a fiscal register through the shared SDK service
 * AppState.coreService12. Most operations make one SDK call and turn the result into an
 * ErrMessage: a returned object is serialized to JSON, RemoteException becomes code 2050 (code 1
 * in the print path), and CommandExecutionException keeps its own code. ПробитьЧек is the main
 * path. It parses the receipt JSON and the payment JSON into CheckData, optionally sends the
 * receipt to EGAIS first, builds one CheckItem per line of AppState.Товары, opens a session if
 * needed, prints, and returns the fiscal data. Marking codes go through three calls in order:
 * ПроверитьКодМаркировки, ПолучитьРезультатОнлайнПроверкиМарки and ПодтверждениеОперацииС_Маркой.
 * The deviceInfo field is a cache shared by the compatibility check, parameter reads and
 * getFfdVersion.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrotor.cashbox.sdk12.domain.AgentInfo;
import ru.telrotor.cashbox.sdk12.domain.CheckData;
import ru.telrotor.cashbox.sdk12.domain.CheckItem;
import ru.telrotor.cashbox.sdk12.domain.CorrectionInfo;
import ru.telrotor.cashbox.sdk12.domain.DeviceInfo;
import ru.telrotor.cashbox.sdk12.domain.FiscalData;
import ru.telrotor.cashbox.sdk12.domain.PrintFrag;
import ru.telrotor.cashbox.sdk12.domain.RegisterData;
import ru.telrotor.cashbox.sdk12.domain.enums.WorkMode;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.AnswCheckMarkingCode;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.AnswMarkingCodeCheckResult;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.ClientInfo;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.CmdCheckMarkingCode;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.IndAttribute;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;
import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_ChequeV3;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.Tabs_new;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Keeps one persisted setting and a cached DeviceInfo; all other device state is read live from
 * AppState.coreService12 and written into AppState.kkt.
 */
public class KKT_Mercury_105F_12 extends KKT{
    @Override
    public String О_модуле() {return "Меркурий 105Ф вер 3.xx с ФФД 1.2";}
    private boolean OfflineMode;
    /**
     * Defaults to true; while it is on, ПробитьЧек refuses any tax system whose bit is not set in
     * the mask the device reports as registered.
     */
    private boolean использоватьТолькоЗарегистрированныеСНО=true;
    /**
     * Stays null until a getDeviceInfo call succeeds; getFfdVersion then reuses it without
     * re-reading it.
     */
    DeviceInfo deviceInfo=null;

    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        JSONObject result=new JSONObject();
        try {
            result.put("НаименованиеKKT",Название_ККТ());
            result.put("О_модуле",О_модуле());
            result.put("использоватьТолькоЗарегистрированныеСНО",использоватьТолькоЗарегистрированныеСНО);
            return result;
        } catch (JSONException ignored) {
        }
        return null;
    }

    @Override
    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject set) {
        if(set==null)return;
        try {
            if(set.has("использоватьТолькоЗарегистрированныеСНО"))использоватьТолькоЗарегистрированныеСНО=set.getBoolean("использоватьТолькоЗарегистрированныеСНО");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String Название_ККТ() {return "Меркурий 105Ф (1.2)";}
    @Override
    public ErrMessage ПроверкаСвязиС_ККТ() {
        return new ErrMessage(0,"Проверка связи выполнена успешно.");
    }

    @Override
    public ErrMessage ПроверкаСовместимости() {
        // The identifiers are cleared first so that a failed call leaves them empty rather than
        // holding values from an earlier device.
        AppState.kkt.kktNum=""; AppState.kkt.fnNum=""; AppState.kkt.model=""; AppState.kkt.ВерсияПротокола="";
        if(AppState.coreService12==null) return new ErrMessage(5000,"Не создано подключение к ККТ");

        try {
            deviceInfo=AppState.coreService12.getDeviceInfo();
            AppState.kkt.model= deviceInfo.getModelName();
            AppState.kkt.kktNum= deviceInfo.getDeviceSerial();
            AppState.kkt.fnNum= deviceInfo.getFiscalSerial();
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }

        // The DeviceInfo is serialized and tagged with result 0, so response_processing receives
        // the same success shape used by the other operations.
        return new ErrMessage().response_processing(Привести_К_НужномуФормату(deviceInfo).toString());
    }
    /**
     * Turns any SDK result into a Gson tree and adds result=0 and description. A null input yields
     * an object holding only those two properties. The cast assumes the object serializes to a
     * JSON object, not to a primitive or an array.
     */
    private  JsonObject Привести_К_НужномуФормату(Object obj){
        JsonObject json;
        if(obj==null)json= new JsonObject();
        else json= (JsonObject) new Gson().toJsonTree(obj);
        json.addProperty("result",0);
        json.addProperty("description","Нет ошибки");
        return json;
    }

    @Override
    public boolean ПолучитьПараметр_B(String параметр) {
        switch (параметр){
            case "использоватьТолькоЗарегистрированныеСНО": return использоватьТолькоЗарегистрированныеСНО;
            default:return super.ПолучитьПараметр_B(параметр);
        }
    }

    @Override
    public String ПолучитьПараметр_S(String параметр) {
        switch (параметр){
            // Refreshes the cache and AppState.kkt when a service exists. SDK errors are
            // swallowed, so the previously cached DeviceInfo is returned instead, and null is
            // returned only if no call has ever succeeded.
            case "deviceInfo":
                try {
                    if(AppState.coreService12!=null){
                        deviceInfo= AppState.coreService12.getDeviceInfo();
                        AppState.kkt.model= deviceInfo.getModelName();
                        AppState.kkt.kktNum= deviceInfo.getDeviceSerial();
                        AppState.kkt.fnNum= deviceInfo.getFiscalSerial();
                    }
                } catch (RemoteException | CommandExecutionException e) {}
                if(deviceInfo==null) return null;
                return new Gson().toJson(deviceInfo);
            default:return null;
        }
    }

    @Override
    public boolean УстановитьПараметр(String параметр, boolean значение) {
        switch (параметр){
            case "использоватьТолькоЗарегистрированныеСНО":
                использоватьТолькоЗарегистрированныеСНО=значение;
                return true;
            default:return super.УстановитьПараметр(параметр,значение);
        }
    }

    @Override
    public int getFfdVersion() {
        if(deviceInfo!=null)
            return  deviceInfo.getVersionRegistered();
        else{
            if(AppState.coreService12!=null)
                try {
                    deviceInfo= AppState.coreService12.getDeviceInfo();
                    return  deviceInfo.getVersionRegistered();
                } catch (RemoteException | CommandExecutionException e) {
                    return 4;
                }
        }
        return 4;
    }

    @Override
    public boolean isOfflineMode() {
        boolean ОфлайнРежим=false;
        try {
            RegisterData mRegisterData= AppState.coreService12.getRegisterData();
            if(mRegisterData==null) return false;
            if((mRegisterData.getWorkMode()&WorkMode.Autonomic.getId())==WorkMode.Autonomic.getId()) {
                ОфлайнРежим=true;
            }
        } catch (RemoteException | CommandExecutionException ignored) {}
        return ОфлайнРежим;
    }

    @Override
    public int getTaxSystem() {
        int TaxSystem=0;
        if(AppState.coreService12==null) return TaxSystem;
        try {
            RegisterData mRegisterData= AppState.coreService12.getRegisterData();
            if(mRegisterData==null) return 0;
            TaxSystem=mRegisterData.getOrgTaxSystem();
        } catch (RemoteException | CommandExecutionException ignored) {}
        return TaxSystem;
    }
    @Override
    public ErrMessage ОткрытиеСмены() {
        if(AppState.coreService12==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        try {
            // Uses the default cashier name and INN; the four nulls and false are passed as the
            // remaining optional arguments.
            FiscalData fiscalData=AppState.coreService12.processOpenSession(AppState.ПоУмолчанию_КассирФИО,AppState.ПоУмолчанию_КассирИНН,
                    null,null,null,null,false);
            return new ErrMessage().response_processing(Привести_К_НужномуФормату(fiscalData).toString());
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
    }



    @Override
    public ErrMessage ЗакрытиеСмены() {
        if(AppState.coreService12==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        try {
            // Same argument pattern as the session opening, with the default cashier.
            FiscalData fiscalData= AppState.coreService12.processCloseSession(AppState.ПоУмолчанию_КассирФИО,AppState.ПоУмолчанию_КассирИНН,
                    null,null,null,null,false);
            return new ErrMessage().response_processing(Привести_К_НужномуФормату(fiscalData).toString());
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
    }

    @Override
    public ErrMessage X_отчет() {
        if(AppState.coreService12==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        try {
            // The X report returns no data, so the reply carries only the success fields added by
            // Привести_К_НужномуФормату(null).
            AppState.coreService12.processXReport();
            return new ErrMessage().response_processing(Привести_К_НужномуФормату(null).toString());
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
    }



    @Override
    public ErrMessage ПробитьЧек(String чек_JSON, String текущаяДата, String ТелефонИлиЕмайл) {
        if(AppState.coreService12==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        DeviceInfo dInfo;
        // Device info is read up front because the EGAIS submission needs the last document,
        // session and receipt numbers, and the reply needs the serial numbers.
        try {dInfo=AppState.coreService12.getDeviceInfo();
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
        String Покупатель,НаименованиеПокупателя="", ИНН_Покупателя="";
        int ТипЧека,НомерСНО;
        String ДопРеквизитЧека,placeAddress;
        boolean placeAddressBool;
        JSONObject Кассир;
        boolean ЭтоКорректировка;
        int ТипОперацииКорректировкиЧека;
        CorrectionInfo mCorrectionInfo=null;
        try {
            // Покупатель, ТипЧека_Код, СНО_Код, ДопРеквизитЧека and чекКоррекции are required; any
            // missing key ends in 3022 through the catch below.
            JSONObject json=new JSONObject(чек_JSON);
            Покупатель=json.getString("Покупатель");
            ТипЧека=json.getInt("ТипЧека_Код");
            НомерСНО=json.getInt("СНО_Код");
            ДопРеквизитЧека=json.getString("ДопРеквизитЧека");
            placeAddress=json.has("местоРасчетов")?json.getString("местоРасчетов"):"";
            placeAddressBool=json.has("beznalIntrnet_NOT_PrintCheck")?json.getBoolean("beznalIntrnet_NOT_PrintCheck"):false;
            Кассир=json.has("Кассир")?(JSONObject)json.get("Кассир"):null;

            ЭтоКорректировка=json.getBoolean("чекКоррекции");

            if (ЭтоКорректировка) {
                mCorrectionInfo=new CorrectionInfo();
                ТипОперацииКорректировкиЧека=json.getInt("типОперацииКоррекцииЧека");
                mCorrectionInfo.setCorrectionType(ТипОперацииКорректировкиЧека);
                // Only the date part comes from the input; a fixed midnight-GMT suffix is appended
                // so the "dd.MM.yyyy" text matches the full pattern. The result is stored in
                // seconds by dividing getTime() by 1000.
                SimpleDateFormat mSimpleDateFormat=new SimpleDateFormat("dd.MM.yyyy hh:mm:ss z");
                Date data_=null;
                try {
                    data_=mSimpleDateFormat.parse(json.getString("датаПредписания")+ " 00:00:00 GMT+00:00");

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(data_!=null)
                    mCorrectionInfo.setDocDate(data_.getTime()/1000L);
                else {
                    return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
                }
                // номерПредписания must be present, because getString throws when it is missing,
                // but it is stored only when non-empty.
                if(!TextUtils.isEmpty(json.getString("номерПредписания")))
                    mCorrectionInfo.setDocNumber(json.getString("номерПредписания"));
            }

            // Reads the setting through AppState.kkt.TekKKT rather than this object. The check
            // tests bit НомерСНО of the registered mask, so code 2 requires bit 2 (value 4) to be
            // set.
            if(AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО")) {
                if (!AppState.getBitSetFromInt(AppState.kkt.TekKKT.getTaxSystem()).get(НомерСНО)) {
                    return new ErrMessage(5015,
                            "СНО: " + Tabs_new.getSNO().get(НомерСНО) + " не зарегистрирован в ККТ");
                }
            }
        } catch (JSONException e) {
            return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
        }

        CheckData mCheckData=new CheckData();

        mCheckData.setAddRequisite(ДопРеквизитЧека);
        // The tax system is sent as a single-bit mask matching the check above: code 0 becomes 1
        // and code 3 becomes 8.
        mCheckData.setTaxSystem(1<<НомерСНО);
        // The receipt type code is shifted by one for the SDK, so code 0 is sent as calculation
        // type 1.
        mCheckData.setCalculationType((ТипЧека+1));
        if(!TextUtils.isEmpty(placeAddress))
        mCheckData.setPointPlace(placeAddress);
        // The no-printing flag comes from the key beznalIntrnet_NOT_PrintCheck, not from the place
        // address, and it is set only when true.
        if(placeAddressBool)mCheckData.setNoPrinting(placeAddressBool);
        // With a cashier object, a missing name or INN falls back to the defaults; without one,
        // both are sent as empty strings.
        if(Кассир!=null){
            try{
                mCheckData.setCashier(Кассир.has("КассирФИО")?Кассир.getString("КассирФИО"):AppState.ПоУмолчанию_КассирФИО);
                mCheckData.setCashierInn(Кассир.has("КассирИНН")?Кассир.getString("КассирИНН"):AppState.ПоУмолчанию_КассирИНН);
            }catch (JSONException e){
                return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
            }
        }
        else{
            mCheckData.setCashier("");
            mCheckData.setCashierInn("");
        }

        // The buyer field is itself a JSON string; an empty string skips parsing and leaves the
        // name and INN empty.
        if(Покупатель.length()>0) {
            try {
                JSONObject ПокупательJson= null;
                ПокупательJson = new JSONObject(Покупатель);
                НаименованиеПокупателя=ПокупательJson.has("Наименование")?ПокупательJson.getString("Наименование"):"";
                ИНН_Покупателя=ПокупательJson.has("ИНН")?ПокупательJson.getString("ИНН"):"";
            } catch (JSONException e) {
                return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
			}
		}

        // ClientInfo is created only when a name or an INN is present. The setters below are
        // guarded by the same emptiness tests, so they never run when it is null.
        ClientInfo mClientInfo=TextUtils.isEmpty(НаименованиеПокупателя)&&TextUtils.isEmpty(ИНН_Покупателя)?null:new ClientInfo();
        if(!TextUtils.isEmpty(НаименованиеПокупателя))
            mClientInfo.setClientName(НаименованиеПокупателя);
        if(!TextUtils.isEmpty(ИНН_Покупателя))
            mClientInfo.setClientInn(ИНН_Покупателя);

        mCheckData.setClientInfo(mClientInfo);


        String НаличнымиПоступило="";
        String РеквизитыПокупателя="";
        try {
            // Despite its name, this parameter is JSON. Оплата holds a nested JSON string of
            // payment amounts, РеквизитыПокупателя the buyer's phone or e-mail, and two optional
            // keys add a text fragment and the internet-sale sign.
            JSONObject json=new JSONObject(ТелефонИлиЕмайл);
            НаличнымиПоступило=json.getString("Оплата");
            РеквизитыПокупателя=json.getString("РеквизитыПокупателя");
            if(json.has("произвольнаяСтрока")) {
                ArrayList<PrintFrag> mArrayList=new ArrayList<>();
                mArrayList.add(new PrintFrag(json.getString("произвольнаяСтрока"),1,0,0,false));
                mCheckData.setFragments(mArrayList);
            }
            if(json.has("InternetSale")){
                int ЭтоИнтернетПродажа=json.getInt("InternetSale");
                // The internet-payment sign is set only for non-zero values, so 0 leaves the SDK
                // default.
                if(ЭтоИнтернетПродажа!=0) mCheckData.setInternetPaymentSign(ЭтоИнтернетПродажа);
            }
        } catch (JSONException e) {
            return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
        }
        long НаличнымиНаКассуПоступило,БезналичнымиНаРасчетныйСчетПоступило,АвансИлиПредоплата,ВыданоВКредит,ПерачисленоВстречнойОплатой;
        try {
            // All five amounts are required and passed to the SDK unchanged as longs.
            JSONObject json=new JSONObject(НаличнымиПоступило);
            НаличнымиНаКассуПоступило=json.getLong("cash");
            БезналичнымиНаРасчетныйСчетПоступило=json.getLong("ecash");
            АвансИлиПредоплата=json.getLong("prepayment");
            ВыданоВКредит=json.getLong("credit");
            ПерачисленоВстречнойОплатой=json.getLong("consideration");
        } catch (JSONException e) {
            return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
        }

        // Данные о покупателе
        mCheckData.setUserMailOrPhone(РеквизитыПокупателя);

        // Оплата
        mCheckData.setPayCash(НаличнымиНаКассуПоступило);
        mCheckData.setPayElectron(БезналичнымиНаРасчетныйСчетПоступило);
        mCheckData.setPayDeposit(АвансИлиПредоплата);
        mCheckData.setPayCredit(ВыданоВКредит);
        mCheckData.setPayBarter(ПерачисленоВстречнойОплатой);


        // A medicine line anywhere in the receipt requires a non-empty default MDLP id; the
        // receipt-level requisite then becomes "mdlp" with the value "sid" + id + "&".
        if (ЕстьЛекарственныеПрепараты()) {
            if(AppState.ПоУмолчанию_id_МДЛП.equals(""))
                return new ErrMessage(5012,"Не заполнен <идентификатор места деятельности субъекта обращения в ИС МДЛП>");
                mCheckData.setAddUserRequisiteName("mdlp");
                mCheckData.setAddUserRequisiteValue("sid"+AppState.ПоУмолчанию_id_МДЛП+"&");
        }

        EGAIS_ChequeV3 eChek=new EGAIS_ChequeV3();
        ErrMessage egaisErrMessage;
        // Отправка чека в ЕГАИС, только если ЕГАИС активен и в чеке есть товары ЕГАИС
        if(AppState.EGAIS_setting.Активность)
            if(AppState.естьТоварыЕГАИСвЧековомБуфере()){
                int lastDocNamber= (int) dInfo.getLastDocumentNumber();
                int session=dInfo.getSessionNumber();
                int receipt=dInfo.getLastDocumentFiscalData().getReceipt();
                egaisErrMessage=eChek.ОтправитьЧекВ_ЕГАИС(AppState.Товары,session,receipt,lastDocNamber,
                            (AppState.ТипЧека_Код==0)?"Продажа":"Возврат");
                if(egaisErrMessage.KOD!=0) return egaisErrMessage;
            }

        // Товары
        List<CheckItem> mCheckItems=new ArrayList<>();
        Double цена_;
        AgentInfo mAgentInfo;
        for(int i=0;i<AppState.Товары.size();i++){
            ReceiptItem md = AppState.Товары.get(i);

            // Agent data comes from the database row for Агент_id. The agent type is a bit mask
            // 1<<AGENT_CODE, so code 3 gives 8. Phones are normalized by
            // PhoneNumber.Phone_Обработать and each is wrapped in a one-element array. A missing
            // row or an id of 0 or less gives no agent info.
            if(md.Агент_id>0){
                Cursor c=AppState.db.getAgent(md.Агент_id);
                if(c.moveToFirst()){
                    mAgentInfo=new AgentInfo();
                    int AGENT_CODE=c.getInt(c.getColumnIndex("AGENT_CODE"));
                    mAgentInfo.setAgentType(1<<AGENT_CODE);
                    if(md.АгентскаяОперация_id>0) mAgentInfo.setAgentOperation(AppState.db.getAgentOperationName(md.АгентскаяОперация_id));
                    mAgentInfo.setAgentPhone(new String[]{PhoneNumber.Phone_Обработать(c.getString(c.getColumnIndex("AGENT_PAYING_PHONE")))});
                    mAgentInfo.setPaymentOperatorPhone(new String[]{PhoneNumber.Phone_Обработать(c.getString(c.getColumnIndex("AGENT_TRANSF_PHONE")))});
                    mAgentInfo.setProviderInn(c.getString(c.getColumnIndex("AGENT_SUPPLIER_INN")));
                    mAgentInfo.setProviderName(c.getString(c.getColumnIndex("AGENT_SUPPLIER_NAME")));
                    mAgentInfo.setProviderPhone(new String[]{PhoneNumber.Phone_Обработать(c.getString(c.getColumnIndex("AGENT_SUPPLIER_PHONE")))});
                    mAgentInfo.setTransferOperatorAddress(c.getString(c.getColumnIndex("AGENT_TRANSF_ADDRESS")));
                    mAgentInfo.setTransferOperatorInn(c.getString(c.getColumnIndex("AGENT_TRANSF_INN")));
                    mAgentInfo.setTransferOperatorName(c.getString(c.getColumnIndex("AGENT_TRANSF_NAME")));
                    mAgentInfo.setTransferOperatorPhone(new String[]{PhoneNumber.Phone_Обработать(c.getString(c.getColumnIndex("AGENT_TRANSF_PHONE")))});
                }
                else mAgentInfo=null;
                c.close();
            } else mAgentInfo=null;

            // Restores the pre-discount unit price by adding the per-unit discount before
            // rounding: Цена 90, Скидка_Сумма 30 and Количество 3 give 90 + 30/3 = 100.
            цена_= md.Цена + (md.Скидка_Сумма /md.Количество); // цена в чеке должна быть без скидки
            цена_= AppState.округлить(цена_);// округляем
            double количество_=md.Количество;

            // A marking command is built for every line, even unmarked ones; its measure comes
            // from the product row when that row exists.
            CmdCheckMarkingCode mCmdCheckMarkingCode=new CmdCheckMarkingCode();
            Cursor товар=AppState.db.ПолучитьТовар(md.Код);
            if(товар.moveToFirst()) mCmdCheckMarkingCode.setMeasure(товар.getInt(товар.getColumnIndex("PROD_MEASURE_QUANTITY")));
            товар.close();
            // Copies the stored mark-check result into the command. For part-marked goods the
            // fraction is set and the line quantity is forced to 1.0, while setCount still
            // receives the original quantity. A JSON error here is rethrown unchecked and is not
            // turned into an ErrMessage.
            if(md.РезутьтатПроверкиМарки_1_2!=null){
                try {
                    if(md.РезутьтатПроверкиМарки_1_2.has("MarkFull"))
                        mCmdCheckMarkingCode.setMarkFull(md.РезутьтатПроверкиМарки_1_2.getString("MarkFull").getBytes());
                    if(md.РезутьтатПроверкиМарки_1_2.has("StatusPlanned"))
                        mCmdCheckMarkingCode.setStatusPlanned(md.РезутьтатПроверкиМарки_1_2.getInt("StatusPlanned"));
                    if(md.КоличествоЧастейМаркировки>0){
                        if(md.РезутьтатПроверкиМарки_1_2.has("FractUp"))
                            mCmdCheckMarkingCode.setFractUp(md.РезутьтатПроверкиМарки_1_2.getInt("FractUp"));
                        if(md.РезутьтатПроверкиМарки_1_2.has("FractDown"))
                            mCmdCheckMarkingCode.setFractDown(md.РезутьтатПроверкиМарки_1_2.getInt("FractDown"));
                        // товар с дробным количеством передается в чек в количестве 1
                        количество_=1.0;
                    }
                    mCmdCheckMarkingCode.setCount(md.Количество);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            // ТЕГ 1260 склейка запрета продаж
            ArrayList<IndAttribute> attributes = сформироватьТег1260(md);

            // Medicine lines get a "mdlp" requisite, extended with "quantity/parts&" when fewer
            // than all parts are sold: Количество 2 of 10 parts gives "mdlp2/10&". Other lines get
            // an empty string.
            CheckItem mCheckItem=new CheckItem(md.НаименованиеТовара,цена_,количество_,md.КодНДС,
                    md.ПредметРасчета,md.СпособРасчета,mAgentInfo,0.0,(md.ЛекарственныеПрепараты?("mdlp"+(md.КоличествоЧастейМаркировки!=0 && md.Количество<md.КоличествоЧастейМаркировки?(String.valueOf((int)md.Количество)+"/"+String.valueOf(md.КоличествоЧастейМаркировки)+"&"):"")):""),"",""
                    ,mCmdCheckMarkingCode, attributes);
            mCheckItems.add(mCheckItem);
        }
        FiscalData mFiscalData;
        // Asks the core whether a session must be opened and opens one with the default cashier
        // before printing. The correction variant is chosen by whether mCorrectionInfo was built
        // from чекКоррекции.
        try {
            //Если сессию нужно открыть, тогда выполняем команду открыть сессию.
            if(AppState.coreService12.getCurrentSession().isMustBeOpened()) AppState.coreService12.processOpenSession(AppState.ПоУмолчанию_КассирФИО,
                    AppState.ПоУмолчанию_КассирИНН,null,null,null,null,false);
            if(mCorrectionInfo==null) {
                mFiscalData = AppState.coreService12.processPrintCheck(mCheckData, mCheckItems);
            }else{
                mFiscalData = AppState.coreService12.processPrintCheckCorrection(mCheckData, mCheckItems,mCorrectionInfo);
            }
        } catch (RemoteException e) {
            // Printing failed after EGAIS may already have accepted the receipt, so the submitted
            // cheque is cancelled under the same two conditions that triggered the submission.
            if(AppState.EGAIS_setting.Активность)
                if(AppState.естьТоварыЕГАИСвЧековомБуфере())
                    eChek.ОтменитьОтправленныйЧек();
            return new ErrMessage(1,e.getMessage());
        }
        catch (CommandExecutionException e) {
            if(AppState.EGAIS_setting.Активность)
                if(AppState.естьТоварыЕГАИСвЧековомБуфере())
                    eChek.ОтменитьОтправленныйЧек();
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
        // The reply describes the printed document. All three FFD fields carry the same registered
        // version, and the program fields are empty.
        JSONObject mResult=new JSONObject();
        try {
            mResult.put("model",dInfo.getModelName());
            mResult.put("kktNum",dInfo.getDeviceSerial());
            mResult.put("fnNum",dInfo.getFiscalSerial());
            mResult.put("ffdFnVer",dInfo.getVersionRegistered());
            mResult.put("ffdKktVer",dInfo.getVersionRegistered());
            mResult.put("ffdTotalVer",dInfo.getVersionRegistered());
            mResult.put("programVer","");
            mResult.put("programDate","");
            mResult.put("checkNum",mFiscalData.getReceipt());
            mResult.put("shiftNum",mFiscalData.getSession());
            mResult.put("fiscalDocNum",mFiscalData.getFd());
            mResult.put("fiscalSign",mFiscalData.getFpd());
            // The device's date-time text has its space replaced with "T", so "date time" becomes
            // "dateTtime".
            mResult.put("dateTime",mFiscalData.getDatetime().replace(" ","T"));
        } catch (JSONException e) {
            // The EGAIS cheque is also cancelled when building this reply fails, even though the
            // fiscal print has already succeeded.
            if(AppState.EGAIS_setting.Активность)
                if(AppState.естьТоварыЕГАИСвЧековомБуфере())
                    eChek.ОтменитьОтправленныйЧек();
            return new ErrMessage(1,e.getMessage());
        }
        return new ErrMessage(0,"Успешно выполнено",mResult.toString());
    }

    /**
     * Builds the tag 1260 attribute list for a line carrying sale-restriction data. It returns
     * null when there is no data, when reqId or reqTimestamp is missing, or when both are empty.
     * Otherwise it returns a single-element list whose value combines the two as
     * "UUID=<reqId>&Time=<reqTimestamp>", with fixed authority, document date and document number.
     */
    private ArrayList<IndAttribute> сформироватьТег1260(ReceiptItem md) {
        if(md.ЗапретПродаж==null) return null;
        String reqId = "";
        String reqTimestamp = "";
        try {
            reqId = md.ЗапретПродаж.getString("reqId");
            reqTimestamp = md.ЗапретПродаж.getString("reqTimestamp");
            if (TextUtils.isEmpty(reqId) && TextUtils.isEmpty(reqTimestamp)) return null;
        }catch (JSONException e){
            return null;
        }
        IndAttribute indAttribute = new IndAttribute();
            indAttribute.setIdFOIV("030");
            indAttribute.setDocDate("21.11.2023");
            indAttribute.setDocNum("1944");
            indAttribute.setValue("UUID="+reqId+"&Time="+reqTimestamp);
        ArrayList<IndAttribute> FFD120MarkId = new ArrayList<>();
        FFD120MarkId.add(indAttribute);
        return FFD120MarkId;
    }

    /**
     * Stops at the first medicine line; an empty receipt yields false.
     */
    private boolean ЕстьЛекарственныеПрепараты(){
        for(int i=0;i<AppState.Товары.size();i++){
            ReceiptItem md = AppState.Товары.get(i);
            if(md.ЛекарственныеПрепараты) return true;
        }
        return false;
    }



    @Override
    public ErrMessage ПроверитьКодМаркировки(JSONObject проверяемыйКодМаркировки) {
        CmdCheckMarkingCode mCmdCheckMarkingCode=new CmdCheckMarkingCode();
        int StatusPlanned;
        try {
            mCmdCheckMarkingCode.setMarkFull( проверяемыйКодМаркировки.getString("MarkFull").getBytes());
            if((AppState.ТипЧека_Код==0)||(AppState.ТипЧека_Код==2)){
                if ((проверяемыйКодМаркировки.getInt("PROD_TYPE") == 0) && (проверяемыйКодМаркировки.getInt("PROD_IS_PART_MARKED") == 0)) {
                    StatusPlanned = 1;
                } else if(((проверяемыйКодМаркировки.getInt("PROD_TYPE")==0)&&(проверяемыйКодМаркировки.getInt("PROD_IS_PART_MARKED")==1)
                            &&(проверяемыйКодМаркировки.getInt("PROD_PARTS_IN_MARKED") > 0))||(проверяемыйКодМаркировки.getInt("PROD_TYPE")!=0
                            ||проверяемыйКодМаркировки.getInt("PROD_IS_PART_MARKED")!=1||проверяемыйКодМаркировки.getInt("PROD_PARTS_IN_MARKED")!=0)) {
                    StatusPlanned=2;
                }else{
                    StatusPlanned=5;
                }
            }else{
                if ((проверяемыйКодМаркировки.getInt("PROD_TYPE") == 0) && (проверяемыйКодМаркировки.getInt("PROD_IS_PART_MARKED") == 0)) {
                    StatusPlanned = 3;
                } else{
                    StatusPlanned=4;
                    }
            }
            mCmdCheckMarkingCode.setStatusPlanned(StatusPlanned);
            // Count arrives in thousandths, so 1000 is one unit and 500 is half a unit.
            mCmdCheckMarkingCode.setCount(проверяемыйКодМаркировки.getInt("Count")/1000.0);
            //Для дробного(drob) товара
            if((StatusPlanned==2) &&(проверяемыйКодМаркировки.getInt("PROD_TYPE")==0)){
                int FractUp=проверяемыйКодМаркировки.getInt("FractUp");
                int FractDown=проверяемыйКодМаркировки.getInt("FractDown");
                // Проверка на ноль
                if((FractUp==0)||(FractDown==0)){
                    return new ErrMessage(2050,"Значение \"Числитель\" или \"Знаменатель\" дробного количества маркированного товара не могут быть равны нулю.");
                }
                // проверка что дробь не больше единицы
                if(FractUp>FractDown){
                    return new ErrMessage(2050,"Значение \"Числитель\" не может быть больше значения \"Знаменатель\" дробного количества маркированного товара.");
                }
                // Проверка что для дробного маркированного товара его кличество =1

                    if(проверяемыйКодМаркировки.getInt("Count")/1000.0!=1.0){
                        return new ErrMessage(2050,"Товар имеет дробное количество, то реквизит \"Количество предмета расчета\" должен принимать значение, 1");
                    }


                mCmdCheckMarkingCode.setFractUp(проверяемыйКодМаркировки.getInt("FractUp"));
                mCmdCheckMarkingCode.setFractDown(проверяемыйКодМаркировки.getInt("FractDown"));
            }
            mCmdCheckMarkingCode.setMeasure(проверяемыйКодМаркировки.getInt("MEASURE_QUANTITY"));
            // The measure key here is MEASURE_QUANTITY, unlike the PROD_MEASURE_QUANTITY column
            // read during printing.
            mCmdCheckMarkingCode.setProcessingMode(0);
        } catch (JSONException e) {
            return new ErrMessage(2050,e.getMessage());
        }

        AnswCheckMarkingCode mAnswCheckMarkingCode;
        try {
            // The device stores this check for the later result and accept calls, which follow it
            // in that order.
            mAnswCheckMarkingCode=AppState.coreService12.checkMarkingCode(mCmdCheckMarkingCode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new ErrMessage(2050,e.getMessage());
        } catch (CommandExecutionException e) {
            e.printStackTrace();
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }

        // The reply echoes the command's fraction and StatusPlanned so the caller can store them
        // as the line's mark-check result for printing.
        JSONObject mResult=new JSONObject();
        try {
            mResult.put("result",0);
            mResult.put("description","Нет ошибок");
            mResult.put("OnlineCheckRun",mAnswCheckMarkingCode.isOnlineCheckRun());
            // A not-running reason is added only when the online check did not start: device
            // reason 1 is reported as 1018, reason 2 as 1015, and others unchanged.
            if(!mAnswCheckMarkingCode.isOnlineCheckRun())
                if(mAnswCheckMarkingCode.getOnlineCheckNotRunErr()==1) mResult.put("OnlineCheckNotRunErr",1018);
                else if(mAnswCheckMarkingCode.getOnlineCheckNotRunErr()==2) mResult.put("OnlineCheckNotRunErr",1015);
                else mResult.put("OnlineCheckNotRunErr",mAnswCheckMarkingCode.getOnlineCheckNotRunErr());
            mResult.put("FractUp",mCmdCheckMarkingCode.getFractUp());
            mResult.put("FractDown",mCmdCheckMarkingCode.getFractDown());
            JSONObject checkLocal=new JSONObject();
            checkLocal.put("MarkFull",проверяемыйКодМаркировки.getString("MarkFull"));
            // The mark and product codes come back as byte arrays and are decoded with the
            // platform default charset.
            checkLocal.put("MarkCode",new String(mAnswCheckMarkingCode.getMarkCode()));
            checkLocal.put("MarkCodeType",mAnswCheckMarkingCode.getMarkCodeType());
            checkLocal.put("ProdCodeType",mAnswCheckMarkingCode.getProdCodeType());
            checkLocal.put("ProdCode",new String(mAnswCheckMarkingCode.getProdCode()));
            checkLocal.put("FNCheckRes",mAnswCheckMarkingCode.getFNCheckRes());
            checkLocal.put("FNCheckVal",mAnswCheckMarkingCode.getFNCheckVal());
            mResult.put("CheckLocal",checkLocal);
            mResult.put("StatusPlanned",StatusPlanned);
        } catch (JSONException e) {
            return new ErrMessage(2050,e.getMessage());
        }

        return new ErrMessage().response_processing(mResult.toString());
    }

    @Override
    public ErrMessage ПолучитьРезультатОнлайнПроверкиМарки() {
        AnswMarkingCodeCheckResult mAnswMarkingCodeCheckResult;
        try {
            mAnswMarkingCodeCheckResult= AppState.coreService12.getMarkingCodeCheckResult();
        } catch (RemoteException e) {
            e.printStackTrace();
            return new ErrMessage(2050,e.getMessage());
        } catch (CommandExecutionException e) {
            e.printStackTrace();
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
        if(!mAnswMarkingCodeCheckResult.isCompleted())return new ErrMessage(1016,"Проверка ОИСМ не закончена");
        JSONObject mResult=new JSONObject();
        try {
            mResult.put("result",0);
            mResult.put("description","Нет ошибок");
            JSONObject CheckResult=new JSONObject();
            CheckResult.put("StatusOISMAnswer",mAnswMarkingCodeCheckResult.getStatusOISMAnswer());
            CheckResult.put("MarkReqCode",mAnswMarkingCodeCheckResult.getMarkReqCode());
            CheckResult.put("MarkReqRes",mAnswMarkingCodeCheckResult.getMarkReqRes());
            CheckResult.put("MarkCheckRes",mAnswMarkingCodeCheckResult.getMarkCheckRes());
            CheckResult.put("ProcessingMode",mAnswMarkingCodeCheckResult.getProcessingMode());
            CheckResult.put("MarkCodeType",mAnswMarkingCodeCheckResult.getMarkCodeType());
            // The mark code is included only when the device returned one.
            if(mAnswMarkingCodeCheckResult.getMarkCode()!=null)
                CheckResult.put("MarkCode",new String(mAnswMarkingCodeCheckResult.getMarkCode()));
            mResult.put("CheckResult",CheckResult);
        } catch (JSONException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        return new ErrMessage().response_processing(mResult.toString());
    }

    @Override
    public ErrMessage ПодтверждениеОперацииС_Маркой() {
        int MarkCheckRes;
        try {
            MarkCheckRes=AppState.coreService12.acceptMarkingCode();
        } catch (RemoteException e) {
            e.printStackTrace();
            return new ErrMessage(2050,e.getMessage());
        } catch (CommandExecutionException e) {
            e.printStackTrace();
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
        JSONObject mResult=new JSONObject();
        try {
            mResult.put("result",0);
            mResult.put("description","Нет ошибок");
            mResult.put("MarkCheckRes",MarkCheckRes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ErrMessage().response_processing(mResult.toString());
    }

    /** Внесение наличных в кассу, сумма в копейках; ответ кассового ядра — в результате. */
    public ErrMessage внесениеДенежныхСумм(long сумма){
        try {
            // The amount is passed unchanged; the core service decides whether the operation is
            // allowed.
            AppState.coreService12.processIncomingCash(сумма);
            return new ErrMessage(0,"Внесение выполнено");
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        } catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
    }
    /** Выплата наличных из кассы, сумма в копейках; ответ кассового ядра — в результате. */
    public ErrMessage выплатаДенежныхСумм(long сумма){
        try {
            // Mirrors the deposit method, with the same error mapping.
            AppState.coreService12.processExtractCash(сумма);
            return new ErrMessage(0,"Выплата выполнена");
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        } catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
    }


}
