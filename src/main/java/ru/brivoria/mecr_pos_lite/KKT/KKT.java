/*
 * Default driver that the concrete register drivers extend. Every register operation answers with
 * error 3000, and connection and mode queries answer false or 0. Parameters set by name go into
 * one map for strings and one for booleans; subclasses reach these maps through super for any name
 * they do not handle themselves.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;

/**
 * Базовый класс драйверов ККТ. Сам по себе означает «ККТ не выбрана»: операции с кассой
 * отвечают ошибкой, параметры хранятся в общем хранилище, которое достигают вызовы super.
 */
public class KKT {

    /**
     * Named string parameters; ПолучитьПараметр_S returns null for a name that was never set.
     */
    private final Map<String, String> ПараметрыСтроки = new HashMap<>();
    /**
     * Named boolean parameters; ПолучитьПараметр_B reads a name that was never set as false.
     */
    private final Map<String, Boolean> ПараметрыЛогические = new HashMap<>();

    public String О_модуле() {
        return "";
    }

    public String Название_ККТ() {
        return AppState.НазваниеККТ_НеВыбран;
    }

    public String Страна() {
        return "RU";
    }

    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject json) {
    }

    /**
     * Only the register name is stored here, so a subclass that saves more settings overrides the
     * whole method.
     */
    public JSONObject ПолучитьНастройкиККТ_JSON() {
        JSONObject ПараметрыККТ = new JSONObject();
        try {
            // A JSONException makes the method return null rather than a partial object.
            ПараметрыККТ.put("НаименованиеKKT", Название_ККТ());
        } catch (JSONException e) {
            return null;
        }
        return ПараметрыККТ;
    }

    /**
     * Code 3000 is shared by every unsupported operation. The text calls the overridable
     * Название_ККТ, so each subclass's message names its own register.
     */
    protected ErrMessage НеПоддерживается() {
        return new ErrMessage(3000, "Операция не поддерживается: " + Название_ККТ());
    }

    public ErrMessage ОткрытиеСмены() {
        return НеПоддерживается();
    }

    public ErrMessage ЗакрытиеСмены() {
        return НеПоддерживается();
    }

    public ErrMessage X_отчет() {
        return НеПоддерживается();
    }

    public ErrMessage ПробитьЧек(String p1, String p2, String p3) {
        return НеПоддерживается();
    }

    public ErrMessage ПроверкаСвязиС_ККТ() {
        return НеПоддерживается();
    }

    public ErrMessage ПроверкаСовместимости() {
        return НеПоддерживается();
    }

    /**
     * Unlike the other operations, disconnecting returns a default ErrMessage instead of the 3000
     * error.
     */
    public ErrMessage Отключиться_от_ККТ() {
        return new ErrMessage();
    }

    public boolean isOfflineMode() {
        return false;
    }

    public int getFfdVersion() {
        return 0;
    }

    public int getTaxSystem() {
        return 0;
    }

    public boolean Интерфейс_SerialPort() {
        return false;
    }

    public boolean Интерфейс_BlueTooth() {
        return false;
    }

    public boolean Интерфейс_TCP() {
        return false;
    }

    public void ИнтерфейсУстановить(int intType) {
    }

    /**
     * 1 — serial, 2 — Bluetooth, 3 — TCP, 0 — none; the codes that ИнтерфейсУстановить takes.
     */
    public int ИнтерфейсПолучить() {
        // Serial is checked first, so a driver reporting several interfaces gets the lowest code;
        // serial and TCP both true give 1.
        if (Интерфейс_SerialPort()) return 1;
        if (Интерфейс_BlueTooth()) return 2;
        if (Интерфейс_TCP()) return 3;
        return 0;
    }

    public boolean УстановитьПараметр(String НаименованиеПараметра, String ЗначениеПараметра) {
        ПараметрыСтроки.put(НаименованиеПараметра, ЗначениеПараметра);
        return true;
    }

    public boolean УстановитьПараметр(String НаименованиеПараметра, boolean ЗначениеПараметра) {
        ПараметрыЛогические.put(НаименованиеПараметра, ЗначениеПараметра);
        return true;
    }

    public String ПолучитьПараметр_S(String НаименованиеПараметра) {
        return ПараметрыСтроки.get(НаименованиеПараметра);
    }

    public boolean ПолучитьПараметр_B(String НаименованиеПараметра) {
        // Unboxing null would throw, so the null check makes an unset name read as false.
        Boolean value = ПараметрыЛогические.get(НаименованиеПараметра);
        return value != null && value;
    }

    public JSONObject ДополнительныйМетод_JSON(String ИмяМетода) {
        return null;
    }

    public ErrMessage ПроверитьКодМаркировки(JSONObject json) {
        return НеПоддерживается();
    }

    public ErrMessage ПолучитьРезультатОнлайнПроверкиМарки() {
        return НеПоддерживается();
    }

    public ErrMessage ПодтверждениеОперацииС_Маркой() {
        return НеПоддерживается();
    }
}
