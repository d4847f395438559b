/*
 * Implements the KKT interface with no device I/O. It keeps shift state, a receipt counter and
 * four PaymentTotals registers in memory, and persists them as one JSON string in
 * AppState.ФайлНастроек under ТэгСохраненийЭтогоКласса. The constructor restores that string, and
 * ОткрытиеСмены, ЗакрытиеСмены and ПробитьЧек write it back after changing state. ПробитьЧек needs
 * an open shift less than 24 hours old; it totals the lines in AppState.Товары, checks the payment
 * amounts, adds them to the register chosen by AppState.ТипЧека_Код and answers with a JSON
 * receipt. X_отчет renders the registers as HTML without changing anything.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.AppState;

public class KKT_NoKKT extends KKT {

    // параметры

    private final String model;
    /**
     * Fixed identity values, reported in every receipt response and copied into AppState.kkt by
     * ПроверкаСовместимости.
     */
    private final String kktNum;
    private final String fnNum;

    private boolean OfflineMode;

    /**
     * These four fields and the four registers below survive restarts: the constructor reads them
     * back, and every state change saves them in one write.
     */
    private boolean СменаОткрыта  = false;
    /**
     * Kept in yyyy-MM-dd'T'HH:mm:ss form because ПробитьЧек and X_отчет parse it back with that
     * same pattern. If a value does not parse, ПробитьЧек treats the shift age as 0 and X_отчет
     * omits the date.
     */
    private String ДатаВремяОткрытияСмены = "";
    /**
     * НомерЧека restarts at 0 on each ОткрытиеСмены and is incremented before each receipt, so the
     * first receipt of a shift is 1. НомерКЛ only grows, by one per opened shift.
     */
    private int НомерЧека = 0;
    private int НомерКЛ = 0;

    /**
     * One register of amounts in hundredths, one amount per payment kind, plus a receipt count.
     * The four instances below are selected by the receipt type code in ПробитьЧек.
     */
    class PaymentTotals{
        public int ВсегоЧеков;
        public long Наличными = 0;
        public long Безналичными = 0;
        public long Аванс = 0;
        public long Кредит = 0;
        public long Обмен = 0;

        /**
         * Called only from ОткрытиеСмены, so a register accumulates over exactly one shift.
         */
        public void Очистить() {
            ВсегоЧеков = 0;
            Наличными = 0;
            Безналичными = 0;
            Аванс = 0;
            Кредит = 0;
            Обмен = 0;
        }

        /**
         * Sums all five amounts and converts hundredths to units; e.g. 1500 + 250 gives 17.5.
         */
        public double Итог() {
            return (Наличными + Безналичными + Аванс + Кредит + Обмен ) / 100.0 ;
        }

        /**
         * Counts one receipt and adds each amount. The parameters shadow the fields, hence this.,
         * and each int widens to long on +=.
         */
        public void ДвижениеПриход(int Наличными, int Безналичными, int Аванс, int Кредит, int Обмен) {
            ВсегоЧеков++;
            this.Наличными += Наличными;
            this.Безналичными += Безналичными;
            this.Аванс += Аванс;
            this.Кредит += Кредит;
            this.Обмен += Обмен;
        }


    }

    /**
     * ТипЧека_Код values 0 to 3 select Приход, ВозвратПрихода, Расход and ВозвратРасхода, in that
     * order.
     */
    private PaymentTotals Приход = new PaymentTotals() ;
    private PaymentTotals ВозвратПрихода = new PaymentTotals() ;
    private PaymentTotals Расход = new PaymentTotals() ;
    private PaymentTotals ВозвратРасхода = new PaymentTotals() ;

    /**
     * Key of the single preferences entry holding all state. Changing it means saved state is no
     * longer found, and the next start begins from the field defaults.
     */
    private final String ТэгСохраненийЭтогоКласса  = "Параметры_ККТ_БезККТ";


    public KKT_NoKKT() {
        model = "Без ККТ";
        kktNum = "1";
        fnNum = "1";

        // Restoring is skipped when the preferences object is not set or has no entry, leaving the
        // shift closed and all counters at 0.
        if ((AppState.ФайлНастроек != null) && (AppState.ФайлНастроек.contains(ТэгСохраненийЭтогоКласса))) {

            String jsonString = AppState.ФайлНастроек.getString(ТэгСохраненийЭтогоКласса, "");
            try {
                JSONObject json = new JSONObject(jsonString);
                // Each key is read only if present, so an entry saved with fewer keys still loads
                // the rest. A malformed string or wrong type throws JSONException, which ends the
                // remaining reads but keeps the fields already set.
                if (json.has("НомерЧека")) НомерЧека = json.getInt("НомерЧека");
                if (json.has("НомерКЛ")) НомерКЛ = json.getInt("НомерКЛ");
                if (json.has("ДатаВремяОткрытияСмены"))
                    ДатаВремяОткрытияСмены = json.getString("ДатаВремяОткрытияСмены");
                if (json.has("СменаОткрыта")) СменаОткрыта = json.getBoolean("СменаОткрыта");
                if (json.has("Приход")) РегистрИЗ_JSON(Приход, (JSONObject) json.get("Приход"));
                if (json.has("ВозвратПрихода"))
                    РегистрИЗ_JSON(ВозвратПрихода, (JSONObject) json.get("ВозвратПрихода"));
                if (json.has("Расход")) РегистрИЗ_JSON(Расход, (JSONObject) json.get("Расход"));
                if (json.has("ВозвратРасхода"))
                    РегистрИЗ_JSON(ВозвратРасхода, (JSONObject) json.get("ВозвратРасхода"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    } // KKT_NoKKT()


    /**
     * Serializes all shift state into one JSON object and writes it with commit(), which writes
     * synchronously, so the file is updated before the caller returns. If building the JSON fails,
     * nothing is written and the previously saved state stays.
     */
    private void СохранениеПараметровВФайл(){

        JSONObject ПараметрыККТ = new JSONObject();
        try {
            ПараметрыККТ.put("НомерЧека", НомерЧека);
            ПараметрыККТ.put("НомерКЛ", НомерКЛ);
            ПараметрыККТ.put("СменаОткрыта", СменаОткрыта);
            ПараметрыККТ.put("ДатаВремяОткрытияСмены", ДатаВремяОткрытияСмены);
            ПараметрыККТ.put("Приход", РегистрВ_JSON(Приход));
            ПараметрыККТ.put("ВозвратПрихода", РегистрВ_JSON(ВозвратПрихода));
            ПараметрыККТ.put("Расход", РегистрВ_JSON(Расход));
            ПараметрыККТ.put("ВозвратРасхода", РегистрВ_JSON(ВозвратРасхода));
        } catch (JSONException e) {
            return;
        }

        // Here AppState.ФайлНастроек must already be set.
        SharedPreferences.Editor editor = AppState.ФайлНастроек.edit();
        editor.putString(ТэгСохраненийЭтогоКласса ,ПараметрыККТ.toString());
        editor.commit();

    } // СохранениеПараметровВФайл(
    /**
     * Writes the six fields under the same keys that РегистрИЗ_JSON reads, so a saved register
     * round-trips through the constructor.
     */
    private JSONObject РегистрВ_JSON(PaymentTotals Регистр){
        JSONObject json = new JSONObject();
        try {
            json.put("ВсегоЧеков", Регистр.ВсегоЧеков);
            json.put("Наличными", Регистр.Наличными);
            json.put("Безналичными", Регистр.Безналичными);
            json.put("Аванс", Регистр.Аванс);
            json.put("Кредит", Регистр.Кредит);
            json.put("Обмен", Регистр.Обмен);
        } catch (JSONException e) { }
        return json;
    }
    /**
     * Overwrites only the fields whose keys are present; missing keys keep the value OutReg
     * already has, which is 0 at construction.
     */
    private void РегистрИЗ_JSON(PaymentTotals OutReg, JSONObject json){
        try {
            if (json.has("ВсегоЧеков"))  OutReg.ВсегоЧеков = json.getInt("ВсегоЧеков");
            if (json.has("Наличными"))   OutReg.Наличными = json.getInt("Наличными");
            if (json.has("Безналичными"))OutReg.Безналичными = json.getInt("Безналичными");
            if (json.has("Аванс")) OutReg.Аванс = json.getInt("Аванс");
            if (json.has("Кредит")) OutReg.Кредит = json.getInt("Кредит");
            if (json.has("Обмен")) OutReg.Обмен= json.getInt("Обмен");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }





    // интерфейс

    @Override
    public String О_модуле(){
        String О_модуле;
        О_модуле = "Без ККТ";
        return О_модуле;
    }

    @Override
    public String Название_ККТ() {
        String Название_ККТ;
        Название_ККТ = "Без ККТ";
        return Название_ККТ;
    }

    @Override
    public void ЗагрузитьНастрокиВ_ККТ_JSON(JSONObject json) {
        super.ЗагрузитьНастрокиВ_ККТ_JSON( json);
        // сохрнаения настроек делаются при каждом обменении с кассой. поэтому тут повторяться не будем
    }

    @Override
    public JSONObject ПолучитьНастройкиККТ_JSON() {

        // Reports only the two names; counters and shift state are not part of these settings.
        // Returns null if the JSON cannot be built.
        JSONObject ПараметрыККТ = new JSONObject();
        try {
            ПараметрыККТ.put("НаименованиеKKT", Название_ККТ());
            ПараметрыККТ.put("О_модуле", О_модуле());
        } catch (JSONException e) {
            return null;
        }
        return ПараметрыККТ;
    }

    @Override
    public ErrMessage ОткрытиеСмены() {
        // Opening while a shift is already open is refused without touching state, so counters are
        // never cleared in the middle of a shift.
        if (СменаОткрыта) return new ErrMessage(255,"Смена уже открыта");
        // Order of steps: the shift number grows, the timestamp is stored in the pattern
        // ПробитьЧек parses, the four registers and the receipt counter reset, and only then is
        // the flag set and everything saved in one write.
        НомерКЛ++;
        SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        ДатаВремяОткрытияСмены = simpleDateFormatTo.format(new Date());
        Приход.Очистить();
        ВозвратПрихода.Очистить();
        Расход.Очистить();
        ВозвратРасхода.Очистить();
        НомерЧека = 0;
        СменаОткрыта = true;
        СохранениеПараметровВФайл();
        // The message text carries the current time in display form and, on a second line, the new
        // shift number.
        SimpleDateFormat simpleDateFormatДата = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return new ErrMessage(3033,"Смена успешно открыта", simpleDateFormatДата.format(new Date())+"\n"+ "Смена    "+ НомерКЛ);
    } //ОткрытиеСмены()

    @Override
    public ErrMessage ЗакрытиеСмены() {
        // Closing only clears the flag and saves. Registers and numbers are kept, so X_отчет after
        // closing still shows the finished shift's totals until the next ОткрытиеСмены resets
        // them.
        if (!СменаОткрыта) return new ErrMessage(500,"Смена не открыта");
        СменаОткрыта = false;
        СохранениеПараметровВФайл();
        return new ErrMessage(3034,"Смена успешно закрыта", "Смена успешно закрыта" +"\n\n"+"Текущие показания смотри в X-отчете");
    } //ЗакрытиеСмены()

    @Override
    public ErrMessage X_отчет() {

            // Builds a two-column HTML table with labels on the left and values on the right. It
            // works whether the shift is open or closed and changes no state.
            DecimalFormat форматСуммы = new DecimalFormat("0.00");
            String html = "<!DOCTYPE html><html> <head>  <meta charset='utf-8'> </head><body>";
            html += "<table width=\"100%\" border=\"0\" align=\"center\">";

            html += "<tr>";
            html += "<td width=\"80%\">" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + "</td>";
            html += "<td width=\"20%\" align=\"right\"></td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td>" + "Смена" + "</td>";
            html += "<td align=\"right\">" + String.valueOf(НомерКЛ)  + "</td>";
            html += "</tr>";


            html += "<tr>";
            html += "<td>" + "------------------------------------------" + "</td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            try {
                // The stored timestamp is parsed twice, once for the date and once for the time.
                // If it fails to parse, the row falls back to the status text only.
                html += "<td>" + (СменаОткрыта ? "смена открыта " +  new SimpleDateFormat("dd.MM.yyyy").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(ДатаВремяОткрытияСмены).getTime()) + " " + new SimpleDateFormat("HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(ДатаВремяОткрытияСмены).getTime()) : "смена закрыта" ) + "</td>";
            } catch (ParseException e) {
                e.printStackTrace();
                html += "<td>" + (СменаОткрыта ? "смена открыта" : "смена закрыта" ) + "</td>";
            }
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td>" + "------------------------------------------" + "</td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> <b> " + "ИТОГИ" + " <b> </td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "Приход" + " </td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "всего чеков" + " </td>";
            html += "<td align=\"right\">" + String.valueOf(Приход.ВсегоЧеков) + "</td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "итог"
                    + " </td>";
            // Итог includes all five amounts, while the rows below appear only for amounts above
            // zero, so an empty register shows just the count and 0.00.
            html += "<td align=\"right\">" + форматСуммы.format(Приход.Итог()) + "</td>";
            html += "</tr>";

            if (Приход.Наличными > 0) {
                html += "<tr>";
                html += "<td> " + "наличными" + " </td>";
                // Amounts are shown in units with two decimals; e.g. 2550 hundredths prints as
                // 25.50.
                html += "<td align=\"right\">" + форматСуммы.format(Приход.Наличными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if ( Приход.Безналичными > 0) {
                html += "<tr>";
                html += "<td> " + "безналичными" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Приход.Безналичными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (Приход.Аванс > 0) {
                html += "<tr>";
                html += "<td> " + "аванс" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Приход.Аванс / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (Приход.Кредит > 0) {
                html += "<tr>";
                html += "<td> " + "кредит" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Приход.Кредит / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (Приход.Обмен > 0) {
                html += "<tr>";
                html += "<td> " + "обмен" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Приход.Обмен / 100.0f) + "</td>";
                html += "</tr>";
            }



            html += "<tr>";
            html += "<td>" + "----------------------------" + "</td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            // The same layout as the Приход block, repeated for ВозвратПрихода; the Расход and
            // ВозвратРасхода blocks below follow it too.
            html += "<td> " + "Возврат прихода" + " </td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "всего чеков" + " </td>";
            html += "<td align=\"right\">" + String.valueOf(ВозвратПрихода.ВсегоЧеков) + "</td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "итог"
                    + " </td>";
            html += "<td align=\"right\">" + форматСуммы.format(ВозвратПрихода.Итог()) + "</td>";
            html += "</tr>";

            if (ВозвратПрихода.Наличными > 0) {
                html += "<tr>";
                html += "<td> " + "наличными" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратПрихода.Наличными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if ( ВозвратПрихода.Безналичными > 0) {
                html += "<tr>";
                html += "<td> " + "безналичными" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратПрихода.Безналичными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (ВозвратПрихода.Аванс > 0) {
                html += "<tr>";
                html += "<td> " + "аванс" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратПрихода.Аванс / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (ВозвратПрихода.Кредит > 0) {
                html += "<tr>";
                html += "<td> " + "кредит" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратПрихода.Кредит / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (ВозвратПрихода.Обмен > 0) {
                html += "<tr>";
                html += "<td> " + "обмен" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратПрихода.Обмен / 100.0f) + "</td>";
                html += "</tr>";
            }


            html += "<tr>";
            html += "<td>" + "----------------------------" + "</td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "Расход" + " </td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "всего чеков" + " </td>";
            html += "<td align=\"right\">" + String.valueOf(Расход.ВсегоЧеков) + "</td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "итог"
                    + " </td>";
            html += "<td align=\"right\">" + форматСуммы.format(Расход.Итог()) + "</td>";
            html += "</tr>";

            if (Расход.Наличными > 0) {
                html += "<tr>";
                html += "<td> " + "наличными" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Расход.Наличными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if ( Расход.Безналичными > 0) {
                html += "<tr>";
                html += "<td> " + "безналичными" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Расход.Безналичными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (Расход.Аванс > 0) {
                html += "<tr>";
                html += "<td> " + "аванс" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Расход.Аванс / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (Расход.Кредит > 0) {
                html += "<tr>";
                html += "<td> " + "кредит" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Расход.Кредит / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (Расход.Обмен > 0) {
                html += "<tr>";
                html += "<td> " + "обмен" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(Расход.Обмен / 100.0f) + "</td>";
                html += "</tr>";
            }


            html += "<tr>";
            html += "<td>" + "----------------------------" + "</td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "Возврат расхода" + " </td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "всего чеков" + " </td>";
            html += "<td align=\"right\">" + String.valueOf(ВозвратРасхода.ВсегоЧеков) + "</td>";
            html += "</tr>";

            html += "<tr>";
            html += "<td> " + "итог"
                    + " </td>";
            html += "<td align=\"right\">" + форматСуммы.format(ВозвратРасхода.Итог()) + "</td>";
            html += "</tr>";

            if (ВозвратРасхода.Наличными > 0) {
                html += "<tr>";
                html += "<td> " + "наличными" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратРасхода.Наличными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if ( ВозвратРасхода.Безналичными > 0) {
                html += "<tr>";
                html += "<td> " + "безналичными" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратРасхода.Безналичными / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (ВозвратРасхода.Аванс > 0) {
                html += "<tr>";
                html += "<td> " + "аванс" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратРасхода.Аванс / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (ВозвратРасхода.Кредит > 0) {
                html += "<tr>";
                html += "<td> " + "кредит" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратРасхода.Кредит / 100.0f) + "</td>";
                html += "</tr>";
            }

            if (ВозвратРасхода.Обмен > 0) {
                html += "<tr>";
                html += "<td> " + "обмен" + " </td>";
                html += "<td align=\"right\">" + форматСуммы.format(ВозвратРасхода.Обмен / 100.0f) + "</td>";
                html += "</tr>";
            }


            html += "<tr>";
            html += "<td>" + "----------------------------" + "</td>";
            html += "<td align=\"right\"> </td>";
            html += "</tr>";

            // наличные
            html += "<tr>";
            html += "<td>" + "<b>наличные в кассе</b>" + "</td>";
            // Cash on hand is derived from the four cash totals: Приход and ВозвратРасхода add,
            // ВозвратПрихода and Расход subtract. For example, 50000 - 2000 - 10000 + 0 gives
            // 38000, shown as 380.00. ПробитьЧек uses the same sum to refuse cash payouts.
            html += "<td align=\"right\"><b>" + форматСуммы.format( ((Приход.Наличными
                    - ВозвратПрихода.Наличными)
                    - Расход.Наличными
                    + ВозвратРасхода.Наличными) / 100.0f) + "</b>"
                    + "</td>";
            html += "</tr>";

            html += "</table>";
            html += "</body>";

        // The HTML is passed as the third ErrMessage argument.
        return new ErrMessage(3035,"отчет успешно сформирован",html);

    } // X_отчет()

    @Override
    public ErrMessage ПроверкаСвязиС_ККТ() {
        // There is no device to reach, so this check always reports code 0.
        return new ErrMessage(0,"Связь установлена");
    }

    @Override
    public ErrMessage ПроверкаСовместимости() {

        // Fills the shared AppState.kkt with the fixed identity and protocol values, then reports
        // success; nothing is actually checked.
        AppState.kkt.kktNum = this.kktNum;
        AppState.kkt.fnNum = this.fnNum;
        AppState.kkt.model = this.model;
        AppState.kkt.интерфейс = 0;
        AppState.kkt.ВерсияПротокола = "1.0";

        return new ErrMessage(0, "Нет ошибок");
    } // ПроверкаСовместимости()

    @Override
    public ErrMessage ПробитьЧек(String СтруктураЧека_JSON, String СтруктураОплаты_JSON, String СтруктураДопПолей_JSON) {

        if (!СменаОткрыта) return new ErrMessage(603, "Смена не открыта");

        long ПересоздатьСмену;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date ТекущаяДата = new Date();
            // The age is in whole hours, truncated by long division: 23 h 59 min gives 23 and
            // passes, while 24 h gives 24 and is refused. A timestamp that does not parse counts
            // as age 0, so the receipt is allowed.
            ПересоздатьСмену = ((ТекущаяДата.getTime() - simpleDateFormatFrom.parse(ДатаВремяОткрытияСмены).getTime()) / (1000 * 60 * 60));
        } catch (ParseException e) {
            e.printStackTrace();
            ПересоздатьСмену = 0;
        }
        if ( ПересоздатьСмену >= 24) return new ErrMessage(609, "Истекло 24 часа с момента открытия смены");

        int ИТОГО = 0;

        // Receipt lines are read from the shared AppState.Товары; an empty list is refused with
        // 600.
        if (AppState.Товары.size() == 0) return new ErrMessage(600, "Некорректное состояние чекового буфера");

        for (int i = 0; i < AppState.Товары.size(); i++) {
            ReceiptItem строкаТовара = AppState.Товары.get(i);
            // Zero quantity and zero price pass, and only negative values are refused. The first
            // bad line stops the loop.
            if (строкаТовара.Количество < 0){
                return new ErrMessage(607, "Неверное количество");
            }
            if (строкаТовара.Цена < 0){
                return new ErrMessage(606, "Отрицательная цена");
            }
            // ИТОГО is in hundredths. Each line adds its rounded amount times 100 plus
            // Скидка_Сумма times 100, rounded to whole kopecks as Oplata sends the payments.
            // Example: 2 × 10.50 = 21.00 gives 2100, and 1.15 gives 115 (not 114 by truncation).
            ИТОГО = (int) Math.round(ИТОГО + (AppState.округлить(строкаТовара.Количество * строкаТовара.Цена) * 100) + (строкаТовара.Скидка_Сумма * 100));
        }

        int Наличными=0;
        int Безналичными=0;
        int Аванс=0;
        int Кредит=0;
        int Обмен=0;

        try {
            // The payment amounts are in hundredths under the "Оплата" object of the third
            // argument, where Oplata sends them as the other drivers read them. A missing object or
            // a non-integer value returns 612. Absent keys stay 0.
            JSONObject ОплатаJSON = new JSONObject(СтруктураДопПолей_JSON).getJSONObject("Оплата");
            if (ОплатаJSON.has("cash")) Наличными = ОплатаJSON.getInt("cash");
            if (ОплатаJSON.has("ecash")) Безналичными = ОплатаJSON.getInt("ecash");
            if (ОплатаJSON.has("prepayment")) Аванс = ОплатаJSON.getInt("prepayment");
            if (ОплатаJSON.has("credit")) Кредит = ОплатаJSON.getInt("credit");
            if (ОплатаJSON.has("consideration")) Обмен = ОплатаJSON.getInt("consideration");
        } catch (JSONException e) {
            return new ErrMessage(612, "Неверный формат поля в пакете");
        }

        // When no payment amount is given, the whole total is taken as cash. Аванс (the offset
        // advance) counts towards the total like the other payment types.
        if (Наличными + Безналичными + Аванс + Кредит + Обмен == 0) Наличными = ИТОГО;

        // Example: ИТОГО 10000 paid with 5000 cash and 4000 ecash gives 9000, so 608 is returned.
        if ((Наличными + Безналичными + Аванс + Кредит + Обмен) < ИТОГО) {
            return new ErrMessage(608, "Переданные суммы для оплаты по чеку меньше рассчитанного итога");
        }

        int Сдача;
        // Change is the whole overpayment; e.g. ИТОГО 9550 paid with 10000 cash gives Сдача 450.
        if ((Наличными + Безналичными + Аванс + Кредит + Обмен) > ИТОГО) {
            Сдача = (Наличными + Безналичными + Аванс + Кредит + Обмен) - ИТОГО;
        } else {
            Сдача = 0;
        }

        // Non-cash payments together may not exceed the total, because change is only given from
        // cash. Example: total 10000 with ecash 12000 returns 621.
        if ((Безналичными + Аванс + Кредит + Обмен) > ИТОГО) {
            return new ErrMessage(621, "Сумма безналичных видов оплаты больше рассчитанного итога");
        }

        // The number is advanced before the register update so the response can carry it.
        НомерЧека++;
        switch (AppState.ТипЧека_Код) {
            case 0: //        Чек прихода
                // Only cash net of change enters the register: 10000 cash with Сдача 450 records
                // 9550, so the cash-on-hand sum matches the money kept.
                Приход.ДвижениеПриход(Наличными - Сдача, Безналичными, Аванс, Кредит, Обмен);
                break;
            case 1: //        Чек возврата прихода
                // A cash payout must be covered by cash on hand, computed as in X_отчет. For
                // example, on-hand 38000 against a payout of 40000 returns 501 and leaves the
                // register unchanged.
                long ВТЧ = Приход.Наличными
                        - ВозвратПрихода.Наличными
                        - Расход.Наличными
                        + ВозвратРасхода.Наличными;

                if (ВТЧ < (Наличными - Сдача)) {
                    return new ErrMessage(501, "501 Недостаточно наличных");
                } else {
                    // For this type, only cash and ecash are recorded; Аванс, Кредит and Обмен go
                    // in as 0 even when they were given.
                    ВозвратПрихода.ДвижениеПриход(Наличными - Сдача, Безналичными, 0, 0, 0);
                }
                break;
            case 2: //        Чек расхода
                ВТЧ = Приход.Наличными
                        - ВозвратПрихода.Наличными
                        - Расход.Наличными
                        + ВозвратРасхода.Наличными;
                if (ВТЧ < (Наличными - Сдача)) {
                    return new ErrMessage(501, "501 Недостаточно наличных");
                } else {
                    Расход.ДвижениеПриход(Наличными - Сдача, Безналичными, Аванс, Кредит, Обмен);
                }
                break;
            case 3: //        Чек возврата расхода
                // Money coming back in needs no cash-on-hand check.
                ВозвратРасхода.ДвижениеПриход(Наличными - Сдача, Безналичными, Аванс, Кредит, Обмен);
                break;

        } // ТипЧека_Код

        // shiftNum and checkNum come from the counters, fiscalDocNum repeats the receipt number,
        // fiscalSign is a random int from 0 to 999999998, and changeSum is in hundredths.
        JSONObject json = new JSONObject();
        try {
        json.put("result", 0);
        json.put("description", "Успешно завершено");
        json.put("shiftNum", НомерКЛ);
        json.put("checkNum", НомерЧека);
        json.put("fiscalDocNum", НомерЧека);
        json.put("fiscalSign", new Random().nextInt(999999999));
        SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        json.put("dateTime", simpleDateFormatTo.format(new Date()));
        json.put("checkUrl", "nalog.ru");
        json.put("changeSum", Сдача);
        json.put("model", model);
        json.put("kktNum", kktNum);
        json.put("fnNum", fnNum);

        } catch (JSONException e) {
            return new ErrMessage(610, "Внутренняя ошибка при формировании ответа на команду");
        }

        // Saves the updated counters and registers, then returns the response JSON text as the
        // third ErrMessage argument.
        СохранениеПараметровВФайл();
        return new ErrMessage(0, "Успешно завершено",json.toString());
    } //ПробитьЧек()

    @Override
    public String Страна() {
        return "RU";
    }

    @Override
    public int getFfdVersion() {
        return 1;
    }

}
