/*
 * Edits one product record. onCreate sets up the tax rate, product type, quantity measure, payment
 * subject and marking kind lists through a shared my_PopupMenu. It loads the record in edit mode
 * or sets defaults for a new one, then shows the folder path in both cases. The agent and agent
 * operation are picked in their own lists started for a result; ПоказатьАгента and
 * ПоказатьОперацию hold them as ids. кн_Сохранить checks the name and the integer fields first. It
 * then passes each value, with 0 for an empty or unselected field, to the add or update call.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs_new;
import ru.brivoria.mecr_pos_lite.my_PopupMenu;
import ru.brivoria.mecr_pos_lite.scanner.CustomScannerActivity;

/**
 * Карточка товара справочника: новый товар в папке КодПапки или правка товара Запись_ID. Поля один
 * к одному ложатся на параметры DB.ДобавитьТоварВСправочник / ОбновитьТоварВСправочнике. Штрихкод
 * вводится сканером (карточка - обслуживающая активити опроса сканера PRODUCT_CARD) или камерой.
 * Отказ базы показывается сообщением, карточка остаётся открытой.
 */
public class Spr_ProductCard extends AppCompatActivity {

    /**
     * Request codes for the agent picker and the operation picker. Camera results are told apart
     * by IntentIntegrator.parseActivityResult.
     */
    private static final int ВЫБРАТЬ_АГЕНТА = 1;
    private static final int ВЫБРАТЬ_ОПЕРАЦИЮ = 2;

    boolean РежимРедактирования = false;
    int Запись_ID = 0;
    /**
     * Folder code for a new product, taken from the intent. In edit mode it is replaced by the
     * record's own folder, so saving keeps the product where it is.
     */
    int КодПапки = 0;
    /**
     * A value of 0 means no agent. It is set only by ПоказатьАгента, and only after the agent is
     * found.
     */
    int idАгента = 0;
    int idОперации = 0;
    /**
     * Set once in onCreate. Only the save button is disabled; the fields stay editable.
     */
    boolean толькоЧтение = false;

    private EditText Код, Наименование, ШтрихКод, Цена, НалоговаяСтавка, ТипТовара, ЕдИзмерения, МераКоличества,
            ПризнакПредмета, Агент, Операция, Акциз, ВидМаркировки, ЧастейМТ;
    private TextInputLayout Наименование1;
    private Switch Маркировка;
    private CheckBox ЧастьМаркТовара;
    /**
     * The subclass changes how each list is prepared before it opens and how string items are
     * shown.
     */
    private final my_PopupMenu меню = new КарточкаPopupMenu(this);
    /**
     * Uses the device locale's symbols, so the separator may be a comma. Callers replace ',' with
     * '.'.
     */
    private final DecimalFormat df2 = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_product_card);
        setTitle("Товар");

        Код = findViewById(R.id.ProductCard_Код);
        Наименование = findViewById(R.id.ProductCard_Наименование);
        Наименование1 = findViewById(R.id.ProductCard_Наименование1);
        ШтрихКод = findViewById(R.id.ProductCard_ШтрихКод);
        Цена = findViewById(R.id.ProductCard_Цена);
        НалоговаяСтавка = findViewById(R.id.ProductCard_НалоговаяСтавка);
        ТипТовара = findViewById(R.id.ProductCard_ТипТовара);
        ЕдИзмерения = findViewById(R.id.ProductCard_ЕдИзмерения);
        МераКоличества = findViewById(R.id.ProductCard_МераКоличества);
        ПризнакПредмета = findViewById(R.id.ProductCard_ПризнакПредметаРассчета);
        Агент = findViewById(R.id.ProductCard_Агент);
        Операция = findViewById(R.id.Агент_опер_);
        Акциз = findViewById(R.id.ProductCard_Акциз);
        Маркировка = findViewById(R.id.ProductCard_Маркировка);
        ВидМаркировки = findViewById(R.id.ProductCard_ВидМаркировки);
        ЧастьМаркТовара = findViewById(R.id.ProductCard_ЧастьМаркТовара);
        ЧастейМТ = findViewById(R.id.ProductCard_ЧастейМТ);

        меню.setPopupMenu(НалоговаяСтавка, Tabs_new.getNDS(), -1);
        меню.setPopupMenu(ТипТовара, Tabs_new.getTypeProduct(), -1);
        // The measure list uses the string variant, whose display is overridden by
        // renderObj_Strings below.
        меню.setPopupMenuStrigs(МераКоличества, Tabs_new.getMera(), -1);
        меню.setPopupMenu(ПризнакПредмета, Tabs_new.getPriznakPredmetaRascheta(), -1);
        меню.setPopupMenu(ВидМаркировки, Tabs_new.getVidMarkirovki(), -1);
        AppState.DecimalDigitsInput(Цена, 2);
        AppState.DecimalDigitsInput(Акциз, 2);

        // Setting null clears the choice, and значение then reads it back as 0.
        findViewById(R.id.ProductCard_НДС_Удалить).setOnClickListener(v -> меню.menuSetValue(НалоговаяСтавка, null));
        findViewById(R.id.ProductCard_Признак_Удалить).setOnClickListener(v -> меню.menuSetValue(ПризнакПредмета, null));
        Агент.setOnClickListener(v -> startActivityForResult(new Intent(this, Spr_Agent.class).putExtra("РежимВыбора", true), ВЫБРАТЬ_АГЕНТА));
        findViewById(R.id.ProductCard_Агент_Удалить).setOnClickListener(v -> ПоказатьАгента(0));
        Операция.setOnClickListener(v -> startActivityForResult(new Intent(this, Spr_AgentOperation.class).putExtra("РежимВыбора", true), ВЫБРАТЬ_ОПЕРАЦИЮ));
        findViewById(R.id.Агент_опер_Удалить_).setOnClickListener(v -> ПоказатьОперацию(0));
        View Камера = findViewById(R.id.ProductCard_Камера);
        Камера.setVisibility(AppState.ЕстьКамераВУстройстве ? View.VISIBLE : View.GONE);
        Камера.setOnClickListener(v -> new IntentIntegrator(this).setCaptureActivity(CustomScannerActivity.class).initiateScan());

        Intent intent = getIntent();
        РежимРедактирования = intent.getBooleanExtra("РежимРедактирования", false);
        Запись_ID = intent.getIntExtra("Запись_ID", 0);
        КодПапки = intent.getIntExtra("КодПапки", 0);

        if (РежимРедактирования && Запись_ID > 0) {
            Cursor товар = AppState.db.ПолучитьТовар(Запись_ID, 0);
            if (товар.moveToFirst()) {
                Код.setText(товар.getString(товар.getColumnIndex(DB.PROD_CODE)));
                Наименование.setText(товар.getString(товар.getColumnIndex(DB.PROD_NAME)));
                ШтрихКод.setText(товар.getString(товар.getColumnIndex(DB.PROD_SHTRIH_KOD)));
                // Example: 12.5 formats as "12,50" under a comma locale and is put into the field
                // as "12.50".
                Цена.setText(df2.format(товар.getDouble(товар.getColumnIndex(DB.PROD_PRICE))).replace(",", "."));
                // Tax, payment subject, excise, marking kind and parts count are shown only when
                // greater than 0, so 0 leaves those fields empty. Product type and measure are set
                // even when they are 0.
                if (товар.getInt(товар.getColumnIndex(DB.PROD_TAX)) > 0)
                    меню.menuSetValue(НалоговаяСтавка, товар.getInt(товар.getColumnIndex(DB.PROD_TAX)));
                меню.menuSetValue(ТипТовара, товар.getInt(товар.getColumnIndex(DB.PROD_TYPE)));
                ЕдИзмерения.setText(товар.getString(товар.getColumnIndex(DB.PROD_UNIT)));
                меню.menuSetValue(МераКоличества, товар.getInt(товар.getColumnIndex(DB.PROD_MEASURE_QUANTITY)));
                if (товар.getInt(товар.getColumnIndex(DB.PROD_PRODUCT_TYPE_CODE)) > 0)
                    меню.menuSetValue(ПризнакПредмета, товар.getInt(товар.getColumnIndex(DB.PROD_PRODUCT_TYPE_CODE)));
                // Both helpers leave their id at 0 when the stored value does not resolve.
                ПоказатьАгента(товар.getInt(товар.getColumnIndex(DB.PROD_AGENT)));
                ПоказатьОперацию(товар.getInt(товар.getColumnIndex(DB.PROD_AGENTS_OP)));
                if (товар.getDouble(товар.getColumnIndex(DB.PROD_EXCISE)) > 0)
                    Акциз.setText(df2.format(товар.getDouble(товар.getColumnIndex(DB.PROD_EXCISE))).replace(",", "."));
                Маркировка.setChecked(товар.getInt(товар.getColumnIndex(DB.PROD_MARKED_SIGN)) == 1);
                if (товар.getInt(товар.getColumnIndex(DB.PROD_MARKED_TYPE)) > 0)
                    меню.menuSetValue(ВидМаркировки, товар.getInt(товар.getColumnIndex(DB.PROD_MARKED_TYPE)));
                ЧастьМаркТовара.setChecked(товар.getInt(товар.getColumnIndex(DB.PROD_IS_PART_MARKED)) == 1);
                if (товар.getInt(товар.getColumnIndex(DB.PROD_PARTS_IN_MARKED)) > 0)
                    ЧастейМТ.setText(товар.getString(товар.getColumnIndex(DB.PROD_PARTS_IN_MARKED)));
                // Replaces the КодПапки from the intent with the folder stored in the record.
                КодПапки = товар.getInt(товар.getColumnIndex(DB.PROD_FOLDER_CODE));
            }
            товар.close();
        } else {
            // новый товар: штучный, мера количества - штука (код 0 в базе)
            меню.menuSetValue(ТипТовара, 0);
            меню.menuSetValue(МераКоличества, 0);
        }
        ((TextView) findViewById(R.id.ProductCard_Folder)).setText(AppState.db.ПолучитьМаршрутПапки(КодПапки));

        // При активном VT:CloudBase справочник ведётся в облаке: карточку можно только смотреть.
        толькоЧтение = AppState.isCloudBaseActivate(this);
        if (толькоЧтение) findViewById(R.id.ProductCard_кн_Сохранить).setEnabled(false);
    }

    private void ПоказатьАгента(int id) {
        idАгента = 0;
        Агент.setText("");
        if (id <= 0) return;
        Cursor агент = AppState.db.getAgent(id);
        if (агент.moveToFirst()) {
            idАгента = id;
            Агент.setText(агент.getString(агент.getColumnIndex("AGENT_NAME")));
        }
        агент.close();
    }

    private void ПоказатьОперацию(int id) {
        idОперации = 0;
        Операция.setText("");
        // An id of 0 or less, or a null name from the database, leaves idОперации at 0 and the
        // field empty.
        String наименование = id > 0 ? AppState.db.getAgentOperationName(id) : null;
        if (наименование == null) return;
        idОперации = id;
        Операция.setText(наименование);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each picker returns its _id in "Ответ", and a value of 0 clears the field.
        if (requestCode == ВЫБРАТЬ_АГЕНТА && resultCode == RESULT_OK) ПоказатьАгента(data.getIntExtra("Ответ", 0));
        if (requestCode == ВЫБРАТЬ_ОПЕРАЦИЮ && resultCode == RESULT_OK) ПоказатьОперацию(data.getIntExtra("Ответ", 0));
        // штрихкод, прочитанный камерой (CustomScannerActivity)
        IntentResult скан = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (скан != null && скан.getContents() != null) ШтрихКод.setText(скан.getContents());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Сканированная строка (USB-сервис или HID-сканер) становится штрихкодом товара.
        AppState.опросСканераШК.обслуживать(this, AppState.опросСканераШК.ОбслуживающаяАктивити_Значения.PRODUCT_CARD, ШтрихКод);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppState.опросСканераШК.отпустить(this, AppState.опросСканераШК.ОбслуживающаяАктивити_Значения.PRODUCT_CARD);
    }

    /**
     * An empty field gives 0; any other non-integer throws NumberFormatException. Examples: " 12 "
     * gives 12, "" gives 0, and "1.5" throws.
     */
    private static int целое(EditText поле) {
        String текст = поле.getText().toString().trim();
        return текст.equals("") ? 0 : Integer.parseInt(текст);
    }

    /** Код выбранного в списке значения, 0 - не выбрано. */
    private int значение(EditText поле) {
        Integer код = меню.menuGetValue(поле);
        return код == null ? 0 : код;
    }

    /**
     * Код 0 нового товара - следующий свободный (его выбирает база).
     */
    public void кн_Сохранить(View view) {
        // Clears an earlier name error before checking again.
        Наименование1.setErrorEnabled(false);
        String наименование = Наименование.getText().toString().trim();
        if (наименование.equals("")) {
            Наименование1.setError("Введите наименование товара");
            Наименование1.setErrorEnabled(true);
            return;
        }
        String штрихкод = ШтрихКод.getText().toString().trim();
        String единица = ЕдИзмерения.getText().toString().trim();
        // Код and ЧастейМТ are parsed here only to check them, so the calls to целое below cannot
        // throw. The first bad field gets the error and the focus.
        for (EditText поле : new EditText[]{Код, ЧастейМТ}) {
            try {
                целое(поле);
            } catch (NumberFormatException e) {
                поле.setError("Введите целое число");
                поле.requestFocus();
                return;
            }
        }
        ErrMessage err;
        // The add and update calls take the same field list; update also takes Запись_ID first.
        // Unselected lists and empty integer fields are passed as 0.
        if (РежимРедактирования)
            err = AppState.db.ОбновитьТоварВСправочнике(Запись_ID, целое(Код), наименование, 0, КодПапки, AddTovar.число(Цена),
                    значение(ТипТовара), единица, idАгента, idОперации, штрихкод, Маркировка.isChecked(),
                    значение(ПризнакПредмета), значение(НалоговаяСтавка), AddTovar.число(Акциз), значение(ВидМаркировки),
                    ЧастьМаркТовара.isChecked(), целое(ЧастейМТ), значение(МераКоличества));
        else
            err = AppState.db.ДобавитьТоварВСправочник(целое(Код), наименование, 0, КодПапки, AddTovar.число(Цена),
                    значение(ТипТовара), единица, idАгента, idОперации, штрихкод, Маркировка.isChecked(),
                    значение(ПризнакПредмета), значение(НалоговаяСтавка), AddTovar.число(Акциз), значение(ВидМаркировки),
                    ЧастьМаркТовара.isChecked(), целое(ЧастейМТ), значение(МераКоличества));
        // On failure the card stays open with the values the user typed.
        if (err.KOD != 0) {
            err.showAlertDialog(this);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // События HID-сканера собирает ScannerHid, в поля они не попадают.
        if (AppState.kkt.scannerHid != null && AppState.kkt.scannerHid.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    class КарточкаPopupMenu extends my_PopupMenu {
        public КарточкаPopupMenu(Activity activity) {
            super(activity);
        }

        @Override
        public PopupMenu popupMenu_loop(EditText editText, PopupMenu popupMenu) {
            // Every list opens through this hook. It passes the field, the menu and the tax-rate
            // field id to AppState.подготовкаНДС22_2026 and returns the same menu.
            AppState.подготовкаНДС22_2026(editText, popupMenu, R.id.ProductCard_НалоговаяСтавка, true);
            return popupMenu;
        }

        /** Мера вне списка (например 255 из импорта) сохраняется как есть, поле остаётся пустым. */
        @Override
        public void renderObj_Strings(EditText _edit, String[] strings) {
            // Shows element 1 of the item's strings; null clears the field.
            _edit.setText(strings == null ? "" : strings[1]);
        }
    }
}
