/*
 * Drives a 105F register through the shared core service. Each operation first checks that the
 * service exists and returns 5000 if it does not. RemoteException becomes code 2050, except in
 * receipt printing where a failed print call returns 1; CommandExecutionException keeps its own
 * error code. Successful core replies are turned into JSON by Gson, tagged with result 0, and
 * handed to ErrMessage.response_processing. The device info read here fills the model and serial
 * numbers in AppState.kkt and is cached for getFfdVersion and the "deviceInfo" parameter. Receipt
 * printing builds CheckData and CheckItem objects from its JSON arguments and AppState.Товары, may
 * send the sale to EGAIS first, and cancels that EGAIS cheque if the fiscal print fails.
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
import ru.telrotor.cashbox.sdk12.domain.ffd_12.ClientInfo;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;
import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_ChequeV3;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.Tabs_new;

/**
 * Меркурий 105Ф с кассовым ядром ФФД 1.1: та же работа, что у KKT_Mercury_105F_12, через
 * AppState.coreService. Проверки марок ФФД 1.2 (ОИСМ, тег 1260, МДЛП) здесь нет.
 */
public class KKT_Mercury_105F extends KKT {
    @Override
    public String О_модуле() {return "Меркурий 105Ф вер 2.xx с ФФД 1.1";}
    /**
     * When true, ПробитьЧек refuses a tax system the register has not registered. ПробитьЧек reads
     * the flag through AppState.kkt.TekKKT, the current driver.
     */
    private boolean использоватьТолькоЗарегистрированныеСНО=true;
    /**
     * Last DeviceInfo read from the core service; it stays null until the first successful read
     * and is kept when a later read fails.
     */
    DeviceInfo deviceInfo=null;

    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        // Writes the name, description and tax-system flag; a JSONException falls through to the
        // null return.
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
        // A null object leaves the flag unchanged, and settings without the key keep its current
        // value.
        if(set==null)return;
        try {
            if(set.has("использоватьТолькоЗарегистрированныеСНО"))использоватьТолькоЗарегистрированныеСНО=set.getBoolean("использоватьТолькоЗарегистрированныеСНО");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String Название_ККТ() {return AppState.НазваниеККТ_Меркурий_105F;}

    @Override
    public ErrMessage ПроверкаСвязиС_ККТ() {
        // Reports success without contacting the core service; ПроверкаСовместимости is the call
        // that actually reads the device.
        return new ErrMessage(0,"Проверка связи выполнена успешно.");
    }

    @Override
    public ErrMessage ПроверкаСовместимости() {
        // The shared identifiers are cleared first, so a failed read leaves them empty instead of
        // showing the previous register's values.
        AppState.kkt.kktNum=""; AppState.kkt.fnNum=""; AppState.kkt.model=""; AppState.kkt.ВерсияПротокола="";
        if(AppState.coreService==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        try {
            deviceInfo=AppState.coreService.getDeviceInfo();
            AppState.kkt.model= deviceInfo.getModelName();
            AppState.kkt.kktNum= deviceInfo.getDeviceSerial();
            AppState.kkt.fnNum= deviceInfo.getFiscalSerial();
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
        // The DeviceInfo fields, together with result and description, reach response_processing
        // as one JSON string.
        return new ErrMessage().response_processing(Привести_К_НужномуФормату(deviceInfo).toString());
    }

    /**
     * Gson's tree of the object becomes the reply body. A null object gives only the two status
     * properties, which is what X_отчет sends.
     */
    private  JsonObject Привести_К_НужномуФормату(Object obj){
        JsonObject json;
        if(obj==null)json= new JsonObject();
        else json= (JsonObject) new Gson().toJsonTree(obj);
        // These are added after the object's own fields, so a field named result or description in
        // the object is replaced.
        json.addProperty("result",0);
        json.addProperty("description","Нет ошибки");
        return json;
    }

    @Override
    public boolean ПолучитьПараметр_B(String параметр) {
        switch (параметр){
            // Only this flag is answered from the field; any other name is looked up in the base
            // class's boolean map.
            case "использоватьТолькоЗарегистрированныеСНО": return использоватьТолькоЗарегистрированныеСНО;
            default:return super.ПолучитьПараметр_B(параметр);
        }
    }

    @Override
    public String ПолучитьПараметр_S(String параметр) {
        switch (параметр){
            // The device is read again on every request while the service exists. If the read
            // fails, the previously cached DeviceInfo is serialised, and null comes back only if
            // nothing was ever read.
            case "deviceInfo":
                try {
                    if(AppState.coreService!=null){
                        deviceInfo= AppState.coreService.getDeviceInfo();
                        AppState.kkt.model= deviceInfo.getModelName();
                        AppState.kkt.kktNum= deviceInfo.getDeviceSerial();
                        AppState.kkt.fnNum= deviceInfo.getFiscalSerial();
                    }
                } catch (RemoteException | CommandExecutionException e) {}
                if(deviceInfo==null) return null;
                return new Gson().toJson(deviceInfo);
            default:return super.ПолучитьПараметр_S(параметр);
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

    /** Версия ФФД, под которую зарегистрирована касса; 3 (ФФД 1.1), пока её не удалось прочитать. */
    @Override
    public int getFfdVersion() {
        // The device is read only while nothing is cached, so later calls reuse the first
        // DeviceInfo that was obtained.
        if(deviceInfo==null && AppState.coreService!=null)
            try {
                deviceInfo= AppState.coreService.getDeviceInfo();
            } catch (RemoteException | CommandExecutionException e) {
                return 3;
            }
        // With no service and nothing cached the answer is 3, the same as after a failed read.
        return deviceInfo!=null ? deviceInfo.getVersionRegistered() : 3;
    }

    @Override
    public boolean isOfflineMode() {
        try {
            // Nothing here checks for a missing service before the call.
            RegisterData mRegisterData= AppState.coreService.getRegisterData();
            if(mRegisterData==null) return false;
            // The work mode is a bit mask and only the Autonomic bit is tested, so other bits set
            // next to it do not change the answer.
            return (mRegisterData.getWorkMode()&WorkMode.Autonomic.getId())==WorkMode.Autonomic.getId();
        } catch (RemoteException | CommandExecutionException ignored) {}
        return false;
    }

    @Override
    public int getTaxSystem() {
        // 0 is also returned when register data is missing or the read fails, so callers cannot
        // tell these cases from "no systems".
        if(AppState.coreService==null) return 0;
        try {
            RegisterData mRegisterData= AppState.coreService.getRegisterData();
            if(mRegisterData==null) return 0;
            // The mask is tested in ПробитьЧек by bit position against СНО_Код, the same position
            // sent as 1<<НомерСНО.
            return mRegisterData.getOrgTaxSystem();
        } catch (RemoteException | CommandExecutionException ignored) {}
        return 0;
    }

    @Override
    public ErrMessage ОткрытиеСмены() {
        if(AppState.coreService==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        try {
            // The shift is opened with the default cashier from AppState, not with a cashier
            // supplied by the caller.
            FiscalData fiscalData=AppState.coreService.processOpenSession(AppState.ПоУмолчанию_КассирФИО,AppState.ПоУмолчанию_КассирИНН,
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
        if(AppState.coreService==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        try {
            // Uses the same default cashier as opening the shift.
            FiscalData fiscalData= AppState.coreService.processCloseSession(AppState.ПоУмолчанию_КассирФИО,AppState.ПоУмолчанию_КассирИНН,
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
        if(AppState.coreService==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        try {
            // The X report call returns nothing, so only the status properties are passed on.
            AppState.coreService.processXReport();
            return new ErrMessage().response_processing(Привести_К_НужномуФормату(null).toString());
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
    }

    /**
     * Чек прихода/возврата/расхода или чек коррекции. чек_JSON — параметры чека от Oplata,
     * третий аргумент — JSON с оплатой (в копейках) и реквизитами покупателя.
     */
    @Override
    public ErrMessage ПробитьЧек(String чек_JSON, String текущаяДата, String ТелефонИлиЕмайл) {
        if(AppState.coreService==null) return new ErrMessage(5000,"Не создано подключение к ККТ");
        DeviceInfo dInfo;
        // Read before anything else: its session number and last document data go to EGAIS, and
        // its identifiers go into the result JSON.
        try {dInfo=AppState.coreService.getDeviceInfo();
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        }
        catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
        String Покупатель,НаименованиеПокупателя="", ИНН_Покупателя="";
        int ТипЧека,НомерСНО;
        String ДопРеквизитЧека;
        JSONObject Кассир;
        CorrectionInfo mCorrectionInfo=null;
        try {
            // Покупатель, ТипЧека_Код, СНО_Код, ДопРеквизитЧека and чекКоррекции are required; any
            // missing key leads to error 3022 through the handler below.
            JSONObject json=new JSONObject(чек_JSON);
            Покупатель=json.getString("Покупатель");
            ТипЧека=json.getInt("ТипЧека_Код");
            НомерСНО=json.getInt("СНО_Код");
            ДопРеквизитЧека=json.getString("ДопРеквизитЧека");
            Кассир=json.has("Кассир")?(JSONObject)json.get("Кассир"):null;

            // A correction receipt also needs типОперацииКоррекцииЧека, датаПредписания and
            // номерПредписания.
            if (json.getBoolean("чекКоррекции")) {
                mCorrectionInfo=new CorrectionInfo();
                mCorrectionInfo.setCorrectionType(json.getInt("типОперацииКоррекцииЧека"));
                // The dd.MM.yyyy value gets " 00:00:00 GMT+00:00" appended, so the day is parsed
                // at midnight UTC.
                SimpleDateFormat mSimpleDateFormat=new SimpleDateFormat("dd.MM.yyyy hh:mm:ss z");
                Date data_=null;
                try {
                    data_=mSimpleDateFormat.parse(json.getString("датаПредписания")+ " 00:00:00 GMT+00:00");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // An unparseable date is reported as 3022, the same as malformed JSON. The core
                // service is given seconds, hence the division by 1000.
                if(data_==null) return new ErrMessage(3022, "Не удалось правильно принять данные для чека");
                mCorrectionInfo.setDocDate(data_.getTime()/1000L);
                // An empty prescription number is left unset rather than sent as an empty string.
                if(!TextUtils.isEmpty(json.getString("номерПредписания")))
                    mCorrectionInfo.setDocNumber(json.getString("номерПредписания"));
            }

            if(AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО")) {
                // The bit at position НомерСНО in the register's tax-system mask must be set;
                // otherwise error 5015 names the system from the Tabs_new list.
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
        // The СНО code goes out as a one-bit mask, so code 2 becomes 4. The receipt type code is
        // shifted up by one, so 0 becomes 1.
        mCheckData.setTaxSystem(1<<НомерСНО);
        mCheckData.setCalculationType((ТипЧека+1));
        try{
            // With no Кассир object the cashier name and INN are empty. With a Кассир object that
            // lacks a key, the AppState default fills that key in.
            mCheckData.setCashier(Кассир!=null&&Кассир.has("КассирФИО")?Кассир.getString("КассирФИО"):(Кассир!=null?AppState.ПоУмолчанию_КассирФИО:""));
            mCheckData.setCashierInn(Кассир!=null&&Кассир.has("КассирИНН")?Кассир.getString("КассирИНН"):(Кассир!=null?AppState.ПоУмолчанию_КассирИНН:""));
        }catch (JSONException e){
            return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
        }

        // An empty Покупатель skips the buyer. Otherwise it must parse as JSON, with Наименование
        // and ИНН each optional.
        if(Покупатель.length()>0) {
            try {
                JSONObject ПокупательJson = new JSONObject(Покупатель);
                НаименованиеПокупателя=ПокупательJson.has("Наименование")?ПокупательJson.getString("Наименование"):"";
                ИНН_Покупателя=ПокупательJson.has("ИНН")?ПокупательJson.getString("ИНН"):"";
            } catch (JSONException e) {
                return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
            }
        }
        // ClientInfo is attached only if at least one value is non-empty, and only the non-empty
        // values are set.
        if(!TextUtils.isEmpty(НаименованиеПокупателя)||!TextUtils.isEmpty(ИНН_Покупателя)){
            ClientInfo mClientInfo=new ClientInfo();
            if(!TextUtils.isEmpty(НаименованиеПокупателя)) mClientInfo.setClientName(НаименованиеПокупателя);
            if(!TextUtils.isEmpty(ИНН_Покупателя)) mClientInfo.setClientInn(ИНН_Покупателя);
            mCheckData.setClientInfo(mClientInfo);
        }

        String НаличнымиПоступило;
        try {
            // Оплата must hold a nested JSON string containing all five amounts: cash, ecash,
            // prepayment, credit and consideration. A missing amount, or a missing
            // РеквизитыПокупателя, gives 3022.
            JSONObject json=new JSONObject(ТелефонИлиЕмайл);
            НаличнымиПоступило=json.getString("Оплата");
            mCheckData.setUserMailOrPhone(json.getString("РеквизитыПокупателя"));
            // An optional free text is attached to the receipt as a single print fragment.
            if(json.has("произвольнаяСтрока")) {
                ArrayList<PrintFrag> mArrayList=new ArrayList<>();
                mArrayList.add(new PrintFrag(json.getString("произвольнаяСтрока"),1,0,0,false));
                mCheckData.setFragments(mArrayList);
            }
            JSONObject оплата=new JSONObject(НаличнымиПоступило);
            mCheckData.setPayCash(оплата.getLong("cash"));
            mCheckData.setPayElectron(оплата.getLong("ecash"));
            mCheckData.setPayDeposit(оплата.getLong("prepayment"));
            mCheckData.setPayCredit(оплата.getLong("credit"));
            mCheckData.setPayBarter(оплата.getLong("consideration"));
        } catch (JSONException e) {
            return new ErrMessage(3022,"Не удалось правильно принять данные для чека");
        }

        // The EGAIS object is created even when unused, so that both print-failure handlers below
        // can cancel through it.
        EGAIS_ChequeV3 eChek=new EGAIS_ChequeV3();
        // EGAIS is sent before the fiscal receipt. If EGAIS fails, the method returns before
        // anything is printed.
        if(AppState.EGAIS_setting.Активность)
            if(AppState.естьТоварыЕГАИСвЧековомБуфере()){
                // The document number and receipt number come from the device info read at the
                // start. The sale or return word depends on AppState.ТипЧека_Код.
                ErrMessage egaisErrMessage=eChek.ОтправитьЧекВ_ЕГАИС(AppState.Товары,dInfo.getSessionNumber(),
                        dInfo.getLastDocumentFiscalData().getReceipt(),(int) dInfo.getLastDocumentNumber(),
                        (AppState.ТипЧека_Код==0)?"Продажа":"Возврат");
                if(egaisErrMessage.KOD!=0) return egaisErrMessage;
            }

        List<CheckItem> mCheckItems=new ArrayList<>();
        for(int i=0;i<AppState.Товары.size();i++){
            ReceiptItem md = AppState.Товары.get(i);
            AgentInfo mAgentInfo=null;
            // Only a positive agent id loads agent data. If the database has no row for it, the
            // item goes out without AgentInfo, and the cursor is closed either way.
            if(md.Агент_id>0){
                Cursor c=AppState.db.getAgent(md.Агент_id);
                if(c.moveToFirst()){
                    mAgentInfo=new AgentInfo();
                    // The stored agent code becomes a one-bit mask, so code 3 becomes 8.
                    mAgentInfo.setAgentType(1<<c.getInt(c.getColumnIndex("AGENT_CODE")));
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
                c.close();
            }
            // цена в чеке должна быть без скидки
            Double цена_= AppState.округлить(md.Цена + (md.Скидка_Сумма /md.Количество));
            mCheckItems.add(new CheckItem(md.НаименованиеТовара,цена_,md.Количество,md.КодНДС,
                    md.ПредметРасчета,md.СпособРасчета,mAgentInfo,0.0,"","","",null,null));
        }
        FiscalData mFiscalData;
        try {
            //Если сессию нужно открыть, тогда выполняем команду открыть сессию.
            if(AppState.coreService.getCurrentSession().isMustBeOpened()) AppState.coreService.processOpenSession(AppState.ПоУмолчанию_КассирФИО,
                    AppState.ПоУмолчанию_КассирИНН,null,null,null,null,false);
            // Correction data switches to the correction print call; both calls take the same
            // CheckData and items.
            if(mCorrectionInfo==null) {
                mFiscalData = AppState.coreService.processPrintCheck(mCheckData, mCheckItems);
            }else{
                mFiscalData = AppState.coreService.processPrintCheckCorrection(mCheckData, mCheckItems,mCorrectionInfo);
            }
        } catch (RemoteException e) {
            // The EGAIS cancel runs under the same condition that sent the cheque, so a cheque is
            // cancelled only if one was sent.
            if(AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере()) eChek.ОтменитьОтправленныйЧек();
            return new ErrMessage(1,e.getMessage());
        }
        catch (CommandExecutionException e) {
            if(AppState.EGAIS_setting.Активность && AppState.естьТоварыЕГАИСвЧековомБуфере()) eChek.ОтменитьОтправленныйЧек();
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
        // All three FFD version keys carry the same registered version, and the program version
        // and date are empty strings.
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
            // The space between date and time becomes T, so "date time" turns into "dateTtime".
            mResult.put("dateTime",mFiscalData.getDatetime().replace(" ","T"));
        } catch (JSONException e) {
            return new ErrMessage(1,e.getMessage());
        }
        // The result JSON travels as the third ErrMessage argument, next to code 0.
        return new ErrMessage(0,"Успешно выполнено",mResult.toString());
    }

    /** Внесение наличных в кассу, сумма в копейках; ответ кассового ядра — в результате. */
    public ErrMessage внесениеДенежныхСумм(long сумма){
        try {
            AppState.coreService.processIncomingCash(сумма);
            // Success carries only a message; no fiscal data is returned.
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
            AppState.coreService.processExtractCash(сумма);
            // Mirrors the cash deposit, calling the core's cash withdrawal instead.
            return new ErrMessage(0,"Выплата выполнена");
        } catch (RemoteException e) {
            return new ErrMessage(2050,e.getMessage());
        } catch (CommandExecutionException e) {
            return new ErrMessage(e.getErrorCode(),e.getMessage());
        }
    }
}
