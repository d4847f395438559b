/*
 * Describes one receipt line: position, settlement subject and method, VAT code and tax, price,
 * quantity, sum, discount, marking, excise and agent data. The constructor mostly copies its
 * arguments but also derives some fields. The tax is computed through AppState when it is passed
 * as zero, a null marking string becomes empty, and the agent name is read from the database.
 * Marking is forced on for some settlement subjects depending on the cash register's FFD version.
 * All fields are public and can be changed after construction.
 */
package ru.brivoria.mecr_pos_lite;

import android.database.Cursor;

import org.json.JSONObject;

public class ReceiptItem {
    // Поля
    public int     НомерПозиции;
    public int     СпособРасчета;
    public int     ПредметРасчета;
    public int     КодНДС;
    public int     ТипТовара;
    public int     Код;
    public String  НаименованиеТовара;
    public String  ЕдИзмерения;
    public double  Цена;
    public double  Сумма;
    public double  Количество;
    public double  СуммаНалога;
    // новаяская скидка
    public boolean СкидкаВ_процентах;
    public double  Скидка_Процент;
    public double  Скидка_Сумма;
    public boolean Маркировка;
    public boolean ТоварИзСправочника;
    public double  Акциз;
    public int     КоличествоЧастейМаркировки;

    public String  ДанныеМаркировки;

    public String  EAN;

    public int     Агент_id = 0;
    public int     АгентскаяОперация_id = 0;
    /**
     * Stays "" unless the constructor finds the agent row; with Агент_id 0 it is never filled.
     */
    public String  Агент_Наименование = "";

    public boolean ЛекарственныеПрепараты = false;

    public JSONObject РезутьтатПроверкиМарки_1_2 = null;

    public JSONObject ЗапретПродаж;

    public boolean являетсяЧастьюМаркированногоТовара;


    public ReceiptItem(int НомерПозиции,
                       int ПредметРасчета,
                       int СпособРасчета,

                       int Код, String НаименованиеТовара,
                       int КодНДС, double СуммаНалога,
                       double Цена, double Количество, double Сумма,
                       int ТипТовара, String ЕдИзмерения,
                       int Агент_id, boolean ТоварИзСправочника,

                       double Скидка_Процент, double Скидка_Сумма, boolean СкидкаВ_процентах,

                       boolean Маркировка ,
                       String ДанныеМаркировки ,
                       String EAN,
                       double Акциз, int КоличествоЧастейМаркировки ,
                       boolean ЛекарственныеПрепараты,
                       JSONObject РезутьтатПроверкиМарки_1_2,

                       JSONObject ЗапретПродаж,

                       int АгентскаяОперация_id,

                       boolean являетсяЧастьюМаркированногоТовара) {

        this.ПредметРасчета = ПредметРасчета;
    this.СпособРасчета = СпособРасчета;
    this.НаименованиеТовара = НаименованиеТовара;
        this.КодНДС = КодНДС;
        // The tax is derived only when the caller passes 0 and the VAT code is non-zero. The
        // helper gets the sum and Количество*Акциз; for example, quantity 2 and excise 1.5 give
        // 3.0. A non-zero tax passed in is kept as given, and so is the tax for VAT code 0.
        if ((СуммаНалога==0) && (КодНДС!=0)) {
            this.СуммаНалога = AppState.получитьСуммуНДС_поКоду(КодНДС, Сумма, (Количество*Акциз));
        } else {
            this.СуммаНалога = СуммаНалога;
        }
    this.НомерПозиции = НомерПозиции;
    this.Цена = Цена;
    this.Количество = Количество;
    this.Сумма = Сумма;
    this.ТипТовара = ТипТовара;
    this.ЕдИзмерения = ЕдИзмерения;
    this.Код = Код;
    this.ТоварИзСправочника = ТоварИзСправочника;
    this.Скидка_Процент = Скидка_Процент;
    this.Скидка_Сумма = Скидка_Сумма;
    this.СкидкаВ_процентах = СкидкаВ_процентах;

    this.Маркировка = Маркировка;
    // A null marking string is stored as "", so readers of ДанныеМаркировки need no null check.
    // EAN gets no such treatment.
    if (ДанныеМаркировки == null) {
        this.ДанныеМаркировки = "";
    }
    else
        this.ДанныеМаркировки = ДанныеМаркировки;
    this.EAN = EAN;

    this.Агент_id = Агент_id;
        // The lookup runs only for a non-zero id. If the cursor has no row, the id is reset to 0
        // and the name stays "". A non-zero Агент_id after construction therefore means AGENT_NAME
        // was read.
        if (Агент_id != 0) {
            Cursor проАгента = AppState.db.getAgent(Агент_id);
            if (!проАгента.moveToFirst()) {
                this.Агент_id = 0;
            } else {
                Агент_Наименование = проАгента.getString(проАгента.getColumnIndex("AGENT_NAME"));
            }
            проАгента.close();
        }
        this.Акциз = Акциз;
        this.КоличествоЧастейМаркировки = КоличествоЧастейМаркировки;
        this.ЛекарственныеПрепараты = ЛекарственныеПрепараты;
        this.РезутьтатПроверкиМарки_1_2 = РезутьтатПроверкиМарки_1_2;

        this.ЗапретПродаж = ЗапретПродаж;

        // This needs AppState.kkt.TekKKT to be set when an item is built. The check can only
        // switch Маркировка on, overriding a false argument for subjects 31 and 33; it never
        // switches it off.
        if (AppState.kkt.TekKKT.getFfdVersion()>=4) {
            if ((this.ПредметРасчета == 31) || (this.ПредметРасчета == 33)) {
                // предметы расчета 31 и 33 всегда считаются маркированными
                this.Маркировка = true;
            }


        }

        this.АгентскаяОперация_id = АгентскаяОперация_id;

        this.являетсяЧастьюМаркированногоТовара = являетсяЧастьюМаркированногоТовара;
    }
}
