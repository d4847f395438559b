/*
 * Edits the default receipt values held in static AppState fields: name, tax system (СНО), VAT,
 * payment method, payment subject, cashier and the default_subject_id field. onCreate copies the
 * current defaults into the fields, with ParametersPopupMenu binding each choice list to its
 * field, and button_OK copies them back, sets НадоСохранитьНастройки and closes the form. The
 * cashier comes from Spr_Cashiers in selection mode as an id that is looked up in AppState.db.
 * When the current ККТ is set to allow only registered tax systems, СНО choices are checked
 * against its registered set, and for the country "UZ" several fields are hidden.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.BitSet;

import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs_new;
import ru.brivoria.mecr_pos_lite.my_PopupMenu;
import ru.brivoria.mecr_pos_lite.AppState;

public class Parameters_Default extends AppCompatActivity {


    /**
     * Request code sent to Spr_Cashiers and checked in onActivityResult.
     */
    private static final int ВЫБРАТЬ_КАССИРА = 0;
    /**
     * Zero means no cashier picked; ОтобразитьНаименованиеКассира clears both cashier fields for
     * any value that is not positive.
     */
    int ВыбранныйКассир_ID = 0;
    private EditText Наименование, СНО, НДС, СпособРасчета, ПредметРасчета, КассирФИО, КассирИНН;
    private TextInputLayout КассирФИО_1;

    /**
     * Built in the constructor so it already exists when onCreate binds the fields; as an inner
     * class it reads this form's СНО field only when its callbacks run.
     */
    private ParametersPopupMenu myPopupMenu;

    //******************************************************************************************************************************************
    //******************************************************************************************************************************************
    //****************** Жизненный цикл формы
    //******************************************************************************************************************************************
    //******************************************************************************************************************************************
    //Конструктор
    public Parameters_Default() {
        super();
        myPopupMenu = new ParametersPopupMenu(Parameters_Default.this);
    }

//Старт формы
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameters_default);
        setTitle("Параметры по умолчанию");

        //Выберем все элементы
        Наименование= findViewById(R.id.Наименование_p_default);
        КассирФИО = findViewById(R.id.КассирФИО_default);
        КассирФИО_1 = findViewById(R.id.КассирФИО_default1);
        КассирИНН = findViewById(R.id.КассирИНН_default);
        // ИНН is read-only: a null KeyListener blocks typing, and with no cursor and no focus it
        // only shows what a cashier choice puts there.
        КассирИНН.setCursorVisible(false);KeyListener k=null; КассирИНН.setKeyListener(k);
        КассирИНН.setFocusable(false);
        СНО = findViewById(R.id.СНО_p_default);
        // Choice lists come from Tabs_new; the chosen item index is what menuGetValue later
        // returns and what is stored in AppState.
        myPopupMenu.setPopupMenu(СНО, Tabs_new.getSNO(), -1);  //Привяжем поп-меню к полю
        СпособРасчета = findViewById(R.id.СпособРасчета_p_default);
        myPopupMenu.setPopupMenu(СпособРасчета, Tabs_new.getPriznakSposobaRascheta(), -1);
        ПредметРасчета = findViewById(R.id.ПредметРасчета_p_default);
        myPopupMenu.setPopupMenu(ПредметРасчета, Tabs_new.getPriznakPredmetaRascheta(), -1);
        НДС = findViewById(R.id.НДС_p_default);
        myPopupMenu.setPopupMenu(НДС, Tabs_new.getNDS(), -1);

        //Кассиры
        КассирФИО.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Parameters_Default.this, Spr_Cashiers.class);
                intent.putExtra("РежимВыбора", true);
                startActivityForResult(intent, ВЫБРАТЬ_КАССИРА);
            }
        });


        //Настроим управляющие элементы в соответствии установленными значениями по умолчанию
        if (!AppState.ПоУмолчанию_Наименование.equals("")) Наименование.setText(AppState.ПоУмолчанию_Наименование);

        // -1 marks an unset default; СНО is validated at once, so a saved tax system the ККТ does
        // not have shows its error as soon as the form opens.
        if (AppState.ПоУмолчанию_СНО != -1) {
            myPopupMenu.menuSetValue(СНО, AppState.ПоУмолчанию_СНО);
            приВыбореСно();
        }
        if (AppState.ПоУмолчанию_НДС != -1) myPopupMenu.menuSetValue(НДС, AppState.ПоУмолчанию_НДС);
        if (AppState.ПоУмолчанию_СпособРасчета != -1)
            myPopupMenu.menuSetValue(СпособРасчета, AppState.ПоУмолчанию_СпособРасчета);
        if (AppState.ПоУмолчанию_ПредметРасчета != -1)
            myPopupMenu.menuSetValue(ПредметРасчета, AppState.ПоУмолчанию_ПредметРасчета);
        // The placeholder "Кассир" keeps the field non-empty, so button_OK's check passes unless
        // the text is cleared.
        if (!AppState.ПоУмолчанию_КассирФИО.equals("")) КассирФИО.setText(AppState.ПоУмолчанию_КассирФИО);
        else КассирФИО.setText("Кассир");
        // ИНН is never saved by button_OK; its default changes only when a cashier is picked.
        if (!AppState.ПоУмолчанию_КассирИНН.equals("")) КассирИНН.setText(AppState.ПоУмолчанию_КассирИНН);
        if (!AppState.ПоУмолчанию_id_МДЛП.equals("")) ((EditText) findViewById(R.id.default_subject_id)).setText(AppState.ПоУмолчанию_id_МДЛП);

        //Спрячим поля, которые не нужны для UZ
        ОтображениеЭлементовПоКассам();

        //Подготовим kkt к работе с дополнительным сканером
        AppState.kkt.scannerHid = null;

    }

    //******************************************************************************************************************************************
    //******************************************************************************************************************************************
    //****************** Внутренние процедуры-функции
    //******************************************************************************************************************************************
    //******************************************************************************************************************************************

    private void приВыбореСно() {    //Проверим корректность введенного СНО на текущей ККТ
        // Runs only with the ККТ parameter "использоватьТолькоЗарегистрированныеСНО" on, and tests
        // the bit at the selected menu index, so the bit order must match the order of
        // Tabs_new.getSNO(): with bits 0 and 2 set, choosing index 1 shows the error.
        if (AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО"))
        {
            BitSet k1 =AppState.getBitSetFromInt(AppState.kkt.TekKKT.getTaxSystem());
            // Reaches the TextInputLayout by going up two parents, which holds only while the
            // field stays nested that way in the layout.
            TextInputLayout textInputLayout = (TextInputLayout) СНО.getParent().getParent();
            if (k1.get(myPopupMenu.menuGetValue(СНО)) == false)
            {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError("Данное СНО не зарегистрировано в ККТ");
            } else textInputLayout.setErrorEnabled(false);
        }
    }


    /**
     * Popup fields left empty keep their previous defaults, so they can never be reset to -1,
     * while the name is always overwritten, even with an empty string.
     */
    public void button_OK(View label_OK) {

        AppState.ПоУмолчанию_Наименование = Наименование.getText().toString().trim();
        if (!СНО.getText().toString().equals("")) AppState.ПоУмолчанию_СНО = myPopupMenu.menuGetValue(СНО);
        if (!НДС.getText().toString().equals("")) AppState.ПоУмолчанию_НДС = myPopupMenu.menuGetValue(НДС);
        if (!СпособРасчета.getText().toString().equals(""))
            AppState.ПоУмолчанию_СпособРасчета = myPopupMenu.menuGetValue(СпособРасчета);
        if (!ПредметРасчета.getText().toString().equals(""))
            AppState.ПоУмолчанию_ПредметРасчета = myPopupMenu.menuGetValue(ПредметРасчета);
        // An empty cashier name stops the save here, but the name and popup values above are
        // already written into AppState, and the id field and the save flag are not.
        if (КассирФИО.getText().toString().trim().equals("")) {
            КассирФИО_1.setErrorEnabled(true);
            КассирФИО_1.setError("Параметр кассир ФИО не может быть пустым");
            return;
        } else КассирФИО_1.setErrorEnabled(false);
        AppState.ПоУмолчанию_КассирФИО = КассирФИО.getText().toString().trim();
        AppState.ПоУмолчанию_id_МДЛП = ((EditText) findViewById(R.id.default_subject_id)).getText().toString().trim();

        // Marks the settings as changed; nothing is written to storage here.
        AppState.НадоСохранитьНастройки = true;

        onBackPressed();
    }


    //*****************************************************************************************************************************
    //****************************************** ВЫБОР КАССИРОВ ********************************************************************
    //*****************************************************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled pick or any other request leaves the fields as they were.
        if (requestCode == ВЫБРАТЬ_КАССИРА && resultCode == RESULT_OK) {
            // A missing "Ответ" extra yields 0, which clears both cashier fields.
            ВыбранныйКассир_ID = result.getIntExtra("Ответ", 0);
            ОтобразитьНаименованиеКассира();
        }
    }

    /**
     * Writes the cashier name and ИНН into AppState at once, so a picked cashier stays the default
     * even if the form is left without OK; when no row matches, the fields stay unchanged, and the
     * cursor is closed in both cases.
     */
    private void ОтобразитьНаименованиеКассира() {
        if (ВыбранныйКассир_ID > 0) {
            Cursor row = AppState.db.getCashier(ВыбранныйКассир_ID);
            if (row.moveToFirst()) {
                КассирФИО.setText(row.getString(row.getColumnIndex("CASHIER_NAME")));
                AppState.ПоУмолчанию_КассирФИО = row.getString(row.getColumnIndex("CASHIER_NAME"));
                КассирИНН.setText(row.getString(row.getColumnIndex("CASHIER_INN")));
                AppState.ПоУмолчанию_КассирИНН = row.getString(row.getColumnIndex("CASHIER_INN"));
            }
            row.close();
        } else {
            КассирФИО.setText("");
            КассирИНН.setText("");
        }
    }


    /**
     * Only the country check decides this; VAT, name and cashier stay visible for "UZ".
     */
    private void ОтображениеЭлементовПоКассам() {
        //Проверим надо ли спрятать поля
        if (AppState.ПолучитьСтрану().equals("UZ")) {
            ((TextInputLayout) СНО.getParent().getParent()).setVisibility(View.GONE);
            ((TextInputLayout) СпособРасчета.getParent().getParent()).setVisibility(View.GONE);
            ((TextInputLayout) ПредметРасчета.getParent().getParent()).setVisibility(View.GONE);
            ((TextInputLayout) ((EditText) findViewById(R.id.default_subject_id)).getParent().getParent()).setVisibility(View.GONE);

        }

    }

    //********************************************    Расширения класса popupmenu
    class ParametersPopupMenu extends my_PopupMenu {
        public ParametersPopupMenu(Activity activity) {
            super(activity);
        }


        /**
         * Every field's menu first goes through AppState.подготовкаНДС22_2026, and after that only
         * the СНО menu is changed further.
         */
        @Override
        public PopupMenu popupMenu_loop(EditText editText, PopupMenu popupMenu) {
             AppState.подготовкаНДС22_2026(editText, popupMenu, R.id.НДС_p_default, true);
            //СНО
            if (editText.getId() == СНО.getId()) {
               BitSet k1 =AppState.getBitSetFromInt(AppState.kkt.TekKKT.getTaxSystem());


                // The loop index doubles as the bit index, so item i is enabled only if bit i of
                // the registered set is set; the item titled like entry 3 of Tabs_new.getSNO() is
                // always disabled, whatever the parameter says.
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    if (popupMenu.getMenu().getItem(i).getTitle().equals(Tabs_new.getSNO().get(3))) popupMenu.getMenu().getItem(i).setEnabled(false);
                    if (AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО")) {
                        if (!k1.get(i))  popupMenu.getMenu().getItem(i).setEnabled(false);
                    }
                }



            }
            return popupMenu;
        }

        @Override
        public void on_MenuItemClick(EditText editText, MenuItem menuItem) {
            // A new СНО pick is checked again so the error appears or clears at once.
            if (editText.getId() == СНО.getId()) приВыбореСно();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Same rule as in FileNavigator: keys from the configured HID scanner are consumed, and
        // all other keys pass on.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)) // - событие с HID-сканера
            if (event.getDevice() != null && event.getDevice().
                    getDescriptor().
                    equals(AppState.kkt.idHidScaner))
                return true;
        return super.dispatchKeyEvent(event);
    }
}
