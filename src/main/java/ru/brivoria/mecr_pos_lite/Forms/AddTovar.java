/*
 * Builds one receipt line from the shared AppState.данныеДобТовара buffer and appends it to
 * AppState.Товары. onCreate copies the catalog fields out of the buffer's cursor, closes it and
 * fills the form. Edits to quantity, price and discount all go through ПоказатьСумму, which keeps
 * the read-only sum current. ДобавитьВЧек repeats the same sum formula to validate and store the
 * line. On success it takes the next position number, clears the buffer and finishes.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.Tabs_new;
import ru.brivoria.mecr_pos_lite.my_PopupMenu;

/**
 * Редактор строки чека. Товар берётся из AppState.данныеДобТовара: строка справочника товаров
 * или, без неё, свободная цена со значениями по умолчанию. OK добавляет строку в чек.
 */
public class AddTovar extends AppCompatActivity {

    private EditText Наименование, Количество, Цена, Сумма, НДС, СпособРасчета, ПредметРасчета, Скидка;
    private TextView кнСкидкаПроцент, кнСкидкаРуб;
    /**
     * Decides how the discount figure is read: as a percent of price times quantity or as a fixed
     * amount. Both readings negate what is typed.
     */
    private boolean скидкаВПроцентах = true;
    /**
     * One helper serves the VAT, payment method and payment subject fields; the subclass below
     * passes each opened menu through AppState.подготовкаНДС22_2026.
     */
    private final my_PopupMenu меню = new СтрокаPopupMenu(this);
    /**
     * Formats with the locale separator, so every output swaps a comma for a point.
     */
    private final DecimalFormat df2 = new DecimalFormat("0.00");

    private AppState.БуфТовара буфер;
    /**
     * These keep their defaults for a free-price line and go into ReceiptItem unchanged.
     */
    private boolean изСправочника = false, маркировка = false, лекарственные = false, частьМаркированного = false;
    private int код = 0, типТовара = 0, агент_id = 0, агентскаяОперация_id = 0;
    private String едИзмерения = "", штрихкод = "";
    private double акциз = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tovar);
        буфер = AppState.данныеДобТовара;
        if (буфер == null) {
            // Without a buffer there is nothing to edit, and the return stops the code below from
            // using the null buffer.
            finish();
            return;
        }

        Наименование = findViewById(R.id.Наименование_addTovar);
        Количество = findViewById(R.id.Количество_addTovar);
        Цена = findViewById(R.id.Цена_addTovar);
        Сумма = findViewById(R.id.Сумма_addTovar);
        // The sum is display only; ПоказатьСумму writes it.
        Сумма.setKeyListener(null);
        Сумма.setFocusable(false);
        Скидка = findViewById(R.id.Скидка_addTovar);
        кнСкидкаПроцент = findViewById(R.id.кнСкидкаПроцент_addTovar);
        кнСкидкаРуб = findViewById(R.id.кнСкидка_addTovar);
        НДС = findViewById(R.id.НДС_addTovar);
        меню.setPopupMenu(НДС, Tabs_new.getNDS(), -1);
        СпособРасчета = findViewById(R.id.СпособРасчета_addTovar);
        меню.setPopupMenu(СпособРасчета, Tabs_new.getPriznakSposobaRascheta(), -1);
        ПредметРасчета = findViewById(R.id.ПредметРасчета_addTovar);
        меню.setPopupMenu(ПредметРасчета, Tabs_new.getPriznakPredmetaRascheta(), -1);
        AppState.DecimalDigitsInput(Количество, 3);
        AppState.DecimalDigitsInput(Цена, 2);
        AppState.DecimalDigitsInput(Скидка, 2);

        String наименование = AppState.ПоУмолчанию_Наименование;
        // A price carried in the buffer wins; the catalog price is used only when this is null or
        // 0.
        double цена = буфер.getPrice() == null ? 0 : буфер.getPrice();
        int кодНДС = AppState.ПоУмолчанию_НДС;
        int способ = AppState.ПоУмолчанию_СпособРасчета;
        int предмет = AppState.ПоУмолчанию_ПредметРасчета;
        Cursor товар = буфер.getCur();
        // A missing cursor, or one with no rows, leaves the form in free-price mode.
        if (товар != null && товар.moveToFirst()) {
            изСправочника = true;
            код = товар.getInt(товар.getColumnIndex(DB.PROD_CODE));
            наименование = товар.getString(товар.getColumnIndex(DB.PROD_NAME));
            if (цена == 0) цена = товар.getDouble(товар.getColumnIndex(DB.PROD_PRICE));
            кодНДС = товар.getInt(товар.getColumnIndex(DB.PROD_TAX));
            if (товар.getInt(товар.getColumnIndex(DB.PROD_PRODUCT_TYPE_CODE)) > 0)
                предмет = товар.getInt(товар.getColumnIndex(DB.PROD_PRODUCT_TYPE_CODE));
            типТовара = товар.getInt(товар.getColumnIndex(DB.PROD_TYPE));
            едИзмерения = товар.getString(товар.getColumnIndex(DB.PROD_UNIT));
            агент_id = товар.getInt(товар.getColumnIndex(DB.PROD_AGENT));
            агентскаяОперация_id = товар.getInt(товар.getColumnIndex(DB.PROD_AGENTS_OP));
            акциз = товар.getDouble(товар.getColumnIndex(DB.PROD_EXCISE));
            штрихкод = товар.getString(товар.getColumnIndex(DB.PROD_SHTRIH_KOD));
            маркировка = товар.getInt(товар.getColumnIndex(DB.PROD_MARKED_SIGN)) == 1;
            лекарственные = товар.getInt(товар.getColumnIndex(DB.PROD_MARKED_TYPE)) == 5;
            частьМаркированного = товар.getInt(товар.getColumnIndex(DB.PROD_IS_PART_MARKED)) == 1;
            товар.close();
            // наименование товара из справочника не правится
            Наименование.setKeyListener(null);
        }
        // getString returns null for NULL columns, so these are blanked before they reach
        // ReceiptItem.
        if (едИзмерения == null) едИзмерения = "";
        if (штрихкод == null) штрихкод = "";

        Наименование.setText(наименование);
        Количество.setText(String.valueOf(буфер.getКоличество()));
        // A zero price leaves the field empty, and ДобавитьВЧек then rejects it as missing.
        if (цена > 0) Цена.setText(df2.format(цена).replace(",", "."));
        if (кодНДС > 0) меню.menuSetValue(НДС, кодНДС);
        меню.menuSetValue(СпособРасчета, способ > 0 ? способ : 4);
        меню.menuSetValue(ПредметРасчета, предмет > 0 ? предмет : 1);

        TextWatcher пересчет = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                ПоказатьСумму();
            }
        };
        // Watchers are attached only after the initial texts are set, so those setText calls do
        // not recompute anything.
        Количество.addTextChangedListener(пересчет);
        Цена.addTextChangedListener(пересчет);
        Скидка.addTextChangedListener(пересчет);
        кнСкидкаПроцент.setOnClickListener(v -> ВыбратьВидСкидки(true));
        кнСкидкаРуб.setOnClickListener(v -> ВыбратьВидСкидки(false));
        findViewById(R.id.OK_addTovar).setOnClickListener(v -> ДобавитьВЧек());
        // This call makes the first sum calculation and highlights the percent button.
        ВыбратьВидСкидки(true);
        setTitle(изСправочника ? "Товар" : "Свободная цена");
    }

    /**
     * Switching mode reads the same figure differently, so the sum is recomputed. Colour 0 clears
     * the unselected button's background.
     */
    private void ВыбратьВидСкидки(boolean вПроцентах) {
        скидкаВПроцентах = вПроцентах;
        int выбран = ContextCompat.getColor(this, R.color.BlueLight);
        кнСкидкаПроцент.setBackgroundColor(вПроцентах ? выбран : 0);
        кнСкидкаРуб.setBackgroundColor(вПроцентах ? 0 : выбран);
        ПоказатьСумму();
    }

    /** Число из поля, запятая читается как точка; пустое поле или не число (например, одна точка) - 0. */
    static double число(EditText поле) {
        // "1,5" gives 1.5; a lone "." fails to parse and gives 0.
        String текст = поле.getText().toString().trim().replace(",", ".");
        try {
            return текст.equals("") ? 0 : Double.parseDouble(текст);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Скидка строки со знаком минус: в процентах от цены × количество или в рублях. */
    private double скидкаСумма(double цена, double количество) {
        // In amount mode, typing 50 returns -50; in percent mode, the negated percent, price and
        // quantity go to AppState.СуммаСкидкиНаценки.
        return скидкаВПроцентах ? AppState.СуммаСкидкиНаценки(-число(Скидка), цена, количество) : -число(Скидка);
    }

    private void ПоказатьСумму() {
        double цена = число(Цена), количество = число(Количество);
        // Example in amount mode: price 10.00, quantity 3, discount 5 gives round(30.00) - 5 =
        // "25.00".
        Сумма.setText(df2.format(AppState.округлить(AppState.округлить(цена * количество) + скидкаСумма(цена, количество))).replace(",", "."));
    }

    private void ДобавитьВЧек() {
        String наименование = Наименование.getText().toString().trim();
        double количество = число(Количество), цена = число(Цена);
        if (наименование.equals("")) {
            Наименование.setError("Не указано наименование");
            return;
        }
        if (количество <= 0) {
            new ErrMessage(3042, "Неверное количество").showAlertDialog(this);
            return;
        }
        // This tests the raw text rather than the number, so a typed 0 price is accepted.
        if (Цена.getText().toString().trim().equals("")) {
            Цена.setError("Не указана цена");
            return;
        }
        if (меню.menuGetValue(НДС) == null) {
            НДС.setError("Выберите НДС");
            return;
        }
        double скидка = скидкаСумма(цена, количество);
        // This recomputes from the fields instead of reading the Сумма text, using the same
        // formula as ПоказатьСумму.
        double сумма = AppState.округлить(AppState.округлить(цена * количество) + скидка);
        // A 40 amount discount on a 30.00 line gives -10 and is refused.
        if (сумма < 0) {
            new ErrMessage(3043, "Скидка не может быть больше суммы").showAlertDialog(this);
            return;
        }
        // The pre-increment runs only after every check passes, so a counter at 0 gives this line
        // number 1. The percent is passed only in percent mode, and marking data only for marked
        // goods.
        ReceiptItem строка = new ReceiptItem(++AppState.ПоследнийНомерПозиции,
                меню.menuGetValue(ПредметРасчета), меню.menuGetValue(СпособРасчета),
                код, наименование,
                меню.menuGetValue(НДС), 0,
                цена, количество, сумма,
                типТовара, едИзмерения,
                агент_id, изСправочника,
                скидкаВПроцентах ? -число(Скидка) : 0, скидка, скидкаВПроцентах,
                маркировка, маркировка ? буфер.getДанныеМарки() : "", штрихкод,
                акциз, буфер.getКоличествоЧастейМаркированногоТовара(),
                лекарственные, буфер.getРезутьтатПроверкиМарки_1_2(),
                буфер.getЗапретПродаж(),
                агентскаяОперация_id,
                частьМаркированного);
        AppState.Товары.add(строка);
        // Clearing the buffer makes a later launch of this screen finish at once.
        AppState.данныеДобТовара = null;
        finish();
    }

    class СтрокаPopupMenu extends my_PopupMenu {
        public СтрокаPopupMenu(Activity activity) {
            super(activity);
        }

        @Override
        public PopupMenu popupMenu_loop(EditText editText, PopupMenu popupMenu) {
            // The same menu instance is returned after preparation, with the VAT field id and true
            // passed along.
            AppState.подготовкаНДС22_2026(editText, popupMenu, R.id.НДС_addTovar, true);
            return popupMenu;
        }
    }
}
