/*
 * Card screen for creating or editing one agent row. onCreate binds each EditText and its
 * TextInputLayout, fills a PopupMenu from the "ВидыАгента" table, and reads the intent extras. In
 * edit mode it copies an existing row from AppState.db into the fields. Picking a kind in the
 * popup stores its code in ВидАгента_Код, and ОтображениеЭлементов then shows or hides fields by
 * that code. ПроверкаЗаполненностиРеквизитов checks only the fields that are visible. кн_Сохранить
 * validates the form, normalizes the phone texts, updates or adds the row through AppState.db, and
 * closes the card on success.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.R;

public class Spr_AgentCard extends AppCompatActivity {

    /**
     * Static, so one value is shared by every instance of this card. onCreate overwrites it from
     * the "НоваяЗапись" extra, which defaults to false, so the initial true only holds until the
     * first card is created.
     */
    static boolean НоваяЗапись = true;
    /**
     * Id of the row being edited. It stays 0 when the extra is absent, and onCreate loads a row
     * only when it is greater than 0.
     */
    int Запись_ID = 0;
    private EditText ИНН_Поставщика;
    private TextInputLayout ИНН_Поставщика1;
    private EditText ИНН_ОператораПеревода;
    private TextInputLayout ИНН_ОператораПеревода1;
    private EditText НаименованиеАгента;
    private TextInputLayout НаименованиеАгента1;
    private EditText НаименованиеПоставщика;
    private TextInputLayout НаименованиеПоставщика1;
    private EditText ОператорПеревода;
    private TextInputLayout ОператорПеревода1;
    private EditText Операция;
    private TextInputLayout Операция1;
    private EditText ТелефонОператораПеревода;
    private TextInputLayout ТелефонОператораПеревода1;
    private EditText ТелефонОператораПоПриемуПлатежей;
    private TextInputLayout ТелефонОператораПоПриемуПлатежей1;
    private EditText ТелефонПлатежногоАгента;
    private TextInputLayout ТелефонПлатежногоАгента1;
    private EditText ТелефонПоставщика;
    private TextInputLayout ТелефонПоставщика1;
    private EditText АдресОператораПеревода;
    private TextInputLayout АдресОператораПеревода1;
    /**
     * Code of the chosen kind, as returned by the table lookup. Before any choice it is the int
     * default 0, which ОтображениеЭлементов groups with code 1. Очистить sets it to -1, which
     * matches none of that method's branches.
     */
    private int ВидАгента_Код;
    private TextInputLayout ВидАгента1;
    private EditText ВидАгента;
    /**
     * Picker anchored under the ВидАгента field. It is filled once in onCreate with one item per
     * table row.
     */
    private PopupMenu popupMenu_ВидАгента;
    /**
     * Chooses update rather than insert in кн_Сохранить. Together with !НоваяЗапись and Запись_ID
     * > 0 it also decides whether onCreate loads an existing row.
     */
    boolean РежимРедактирования = false;
    /**
     * Set from AppState.isCloudBaseActivate after loading, so data is still shown but the OK
     * control is disabled.
     */
    boolean толькоЧтение = false;

    /**
     * Runs when a popup item is chosen. It copies the item title into ВидАгента, resolves the
     * code, clears any kind error, and re-applies field visibility for the new code.
     */
    private final PopupMenu.OnMenuItemClickListener ВыбраноМеню_ВидАгента = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Spr_AgentCard.this.ВидАгента.setText(menuItem.getTitle().toString());
            Spr_AgentCard agent_Card = Spr_AgentCard.this;
            // The code is looked up by the item title, not taken from the menu item id (the list
            // index). The titles must therefore match the names the table resolves.
            agent_Card.ВидАгента_Код = AppState.Таблицы.getKodByName("ВидыАгента", menuItem.getTitle().toString());
            Spr_AgentCard.this.ВидАгента1.setErrorEnabled(false);
            Spr_AgentCard.this.ОтображениеЭлементов();
            return false;
        }
    };

    /**
     * One watcher instance is shared by the four fields it is attached to in onCreate.
     */
    TextWatcher TW_НомерТелефона = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The live Editable of whichever field fired is handed over, so any edit
            // PhoneNumber.EnterPhoneNumber makes lands directly in that field. setText calls made
            // while loading a row also pass through here.
            PhoneNumber.EnterPhoneNumber(editable);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_spr_agent_card);
        this.НаименованиеАгента = findViewById(R.id.Наименование_Agent);
        this.ВидАгента = findViewById(R.id.ВидАгента_Agent);
        this.ТелефонПлатежногоАгента = findViewById(R.id.ТелефонПлатежногоАгента_Agent);
        this.ТелефонОператораПоПриемуПлатежей = findViewById(R.id.ТелефонОператораПоПриемуПлатежей_Agent);
        this.ТелефонПоставщика = findViewById(R.id.ТелефонПоставщика_Agent);
        this.ТелефонОператораПеревода = findViewById(R.id.ТелефонОператораПеревода_Agent);
        this.Операция = findViewById(R.id.Операция_Agent);
        this.ОператорПеревода = findViewById(R.id.ОператорПеревода_Agent);
        this.ИНН_ОператораПеревода = findViewById(R.id.ИНН_ОператораПеревода_Agent);
        this.АдресОператораПеревода = findViewById(R.id.АдресОператораПеревода_Agent);
        this.ИНН_Поставщика = findViewById(R.id.ИНН_Поставщика_Agent);
        this.НаименованиеПоставщика = findViewById(R.id.НаименованиеПоставщика_Agent);
        // The TextInputLayout wrappers ending in 1 hold the error text for their paired EditText.
        // Validation and visibility handle each pair together.
        this.НаименованиеАгента1 = findViewById(R.id.Наименование_Agent1);
        this.ВидАгента1 = findViewById(R.id.ВидАгента_Agent1);
        this.Операция1 = findViewById(R.id.Операция_Agent1);
        this.ТелефонПлатежногоАгента1 = findViewById(R.id.ТелефонПлатежногоАгента_Agent1);
        this.ОператорПеревода1 = findViewById(R.id.ОператорПеревода_Agent1);
        this.ИНН_ОператораПеревода1 = findViewById(R.id.ИНН_ОператораПеревода_Agent1);
        this.АдресОператораПеревода1 = findViewById(R.id.АдресОператораПеревода_Agent1);
        this.ТелефонОператораПеревода1 = findViewById(R.id.ТелефонОператораПеревода_Agent1);
        this.ТелефонОператораПоПриемуПлатежей1 = findViewById(R.id.ТелефонОператораПоПриемуПлатежей_Agent1);
        this.ТелефонПоставщика1 = findViewById(R.id.ТелефонПоставщика_Agent1);
        this.ИНН_Поставщика1 = findViewById(R.id.ИНН_Поставщика_Agent1);
        this.НаименованиеПоставщика1 = findViewById(R.id.НаименованиеПоставщика_Agent1);
        this.popupMenu_ВидАгента = new PopupMenu(this, this.ВидАгента);
        // Each row becomes one item whose id and order are its index and whose title is its
        // toString(). An empty table leaves the popup with no items.
        ArrayList arrayList = AppState.Таблицы.getTabl("ВидыАгента");
        for (int i = 0; i < arrayList.size(); i++) {
            this.popupMenu_ВидАгента.getMenu().add(0, i, i, arrayList.get(i).toString());
        }
        this.popupMenu_ВидАгента.setOnMenuItemClickListener(this.ВыбраноМеню_ВидАгента);
        // ВидАгента is filled only through this popup. Its text is later resolved back to a code
        // on save.
        this.ВидАгента.setOnClickListener(view -> popupMenu_ВидАгента.show());
        this.ТелефонПлатежногоАгента.addTextChangedListener(this.TW_НомерТелефона);
        this.ТелефонОператораПоПриемуПлатежей.addTextChangedListener(this.TW_НомерТелефона);
        this.ТелефонПоставщика.addTextChangedListener(this.TW_НомерТелефона);
        this.ТелефонОператораПеревода.addTextChangedListener(this.TW_НомерТелефона);
        setTitle("Агент");
        Intent intent = getIntent();
        // The "РежимРедактирования" extra defaults to false, so with no extras the card opens as a
        // blank insert form.
        this.РежимРедактирования = intent.getBooleanExtra("РежимРедактирования", false);
        НоваяЗапись = intent.getBooleanExtra("НоваяЗапись", false);
        this.Запись_ID = intent.getIntExtra("Запись_ID", 0);
        // An existing row is loaded only when all three conditions hold. For example,
        // НоваяЗапись=false, РежимРедактирования=true and Запись_ID=7 loads row 7, while
        // Запись_ID=0 leaves the form empty.
        if (!НоваяЗапись && this.РежимРедактирования && this.Запись_ID > 0) {
            Cursor agent = AppState.db.getAgent(this.Запись_ID);
            // If the cursor has no row, the fields stay empty and visibility is left as the layout
            // defines. The cursor is still closed below.
            if (agent.moveToFirst()) {
                this.НаименованиеАгента.setText(agent.getString(agent.getColumnIndex("AGENT_NAME")));
                this.ВидАгента_Код = agent.getInt(agent.getColumnIndex("AGENT_CODE"));
                // The stored value is the kind code, so the display name is derived back from
                // "ВидыАгента" by that code.
                this.ВидАгента.setText(AppState.Таблицы.getNameByKod("ВидыАгента", this.ВидАгента_Код));
                // Stored phone values pass through PhoneNumber.Телефон_Экран for display.
                // кн_Сохранить reverses this with Phone_Обработать before writing.
                this.ТелефонПлатежногоАгента.setText(PhoneNumber.Телефон_Экран(agent.getString(agent.getColumnIndex("AGENT_PAYING_PHONE"))));
                this.ОператорПеревода.setText(agent.getString(agent.getColumnIndex("AGENT_TRANSF_NAME")));
                this.ИНН_ОператораПеревода.setText(agent.getString(agent.getColumnIndex("AGENT_TRANSF_INN")));
                this.АдресОператораПеревода.setText(agent.getString(agent.getColumnIndex("AGENT_TRANSF_ADDRESS")));
                this.ТелефонОператораПеревода.setText(PhoneNumber.Телефон_Экран(agent.getString(agent.getColumnIndex("AGENT_TRANSF_PHONE"))));
                this.ТелефонОператораПоПриемуПлатежей.setText(PhoneNumber.Телефон_Экран(agent.getString(agent.getColumnIndex("AGENT_OPERATOR_PHONE"))));
                this.ТелефонПоставщика.setText(PhoneNumber.Телефон_Экран(agent.getString(agent.getColumnIndex("AGENT_SUPPLIER_PHONE"))));
                this.ИНН_Поставщика.setText(agent.getString(agent.getColumnIndex("AGENT_SUPPLIER_INN")));
                this.НаименованиеПоставщика.setText(agent.getString(agent.getColumnIndex("AGENT_SUPPLIER_NAME")));
                // Visibility is applied only after a successful load. For a new card it stays as
                // the layout defines until a kind is picked from the popup.
                ОтображениеЭлементов();
            }
            // Closed on both paths, whether or not a row was found.
            agent.close();
        }
        // Checked after the fields are filled, so read-only mode still shows the loaded data but
        // disables the control with id OK_p_Agent.
        this.толькоЧтение = AppState.isCloudBaseActivate(this);
        if (this.толькоЧтение) {
            ((TextView) findViewById(R.id.OK_p_Agent)).setEnabled(false);
        }
    }

    /**
     * Hiding uses GONE and also removes focusability, so a hidden field neither takes layout space
     * nor receives focus. ПроверкаЗаполненностиРеквизитов relies on getVisibility() to skip hidden
     * fields.
     */
    private void ВлючитьВыключитьЭлемент(EditText editText, boolean включить) {
        editText.setEnabled(включить);
        editText.setFocusable(включить);
        editText.setFocusableInTouchMode(включить);
        if (включить) {
            editText.setVisibility(View.VISIBLE);
        } else {
            editText.setVisibility(View.GONE);
        }
    }

    /**
     * Wrappers only change visibility. Their enabled state is left alone.
     */
    private void ВлючитьВыключитьЭлемент(TextInputLayout textInputLayout, boolean включить) {
        if (включить) {
            textInputLayout.setVisibility(View.VISIBLE);
        } else {
            textInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the kind code to visible fields. Codes 0 and 1 show everything except
     * ТелефонОператораПоПриемуПлатежей. Codes 2 and 3 hide the ОператорПеревода,
     * ИНН_ОператораПеревода, АдресОператораПеревода and ТелефонОператораПеревода group and show
     * ТелефонОператораПоПриемуПлатежей. Codes 4 and above leave only ТелефонПоставщика,
     * ИНН_Поставщика and НаименованиеПоставщика. The ranges do not overlap, so at most one branch
     * runs; a negative code such as -1 runs none and keeps the previous state.
     */
    private void ОтображениеЭлементов() {
        int i = this.ВидАгента_Код;
        if (i == 0 || i == 1) {
            ВлючитьВыключитьЭлемент(this.ТелефонПлатежногоАгента, true);
            ВлючитьВыключитьЭлемент(this.ТелефонПлатежногоАгента1, true);
            ВлючитьВыключитьЭлемент(this.ОператорПеревода, true);
            ВлючитьВыключитьЭлемент(this.ОператорПеревода1, true);
            ВлючитьВыключитьЭлемент(this.ИНН_ОператораПеревода, true);
            ВлючитьВыключитьЭлемент(this.ИНН_ОператораПеревода1, true);
            ВлючитьВыключитьЭлемент(this.АдресОператораПеревода, true);
            ВлючитьВыключитьЭлемент(this.АдресОператораПеревода1, true);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПеревода, true);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПеревода1, true);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПоПриемуПлатежей, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПоПриемуПлатежей1, false);
            ВлючитьВыключитьЭлемент(this.ТелефонПоставщика, true);
            ВлючитьВыключитьЭлемент(this.ТелефонПоставщика1, true);
            ВлючитьВыключитьЭлемент(this.ИНН_Поставщика, true);
            ВлючитьВыключитьЭлемент(this.ИНН_Поставщика1, true);
            ВлючитьВыключитьЭлемент(this.НаименованиеПоставщика, true);
            ВлючитьВыключитьЭлемент(this.НаименованиеПоставщика1, true);
        }
        // For example, code 3 skips the first branch, lands here, and hides
        // ТелефонОператораПеревода while showing ТелефонОператораПоПриемуПлатежей.
        if (this.ВидАгента_Код == 2 || this.ВидАгента_Код == 3) {
            ВлючитьВыключитьЭлемент(this.ТелефонПлатежногоАгента, true);
            ВлючитьВыключитьЭлемент(this.ТелефонПлатежногоАгента1, true);
            ВлючитьВыключитьЭлемент(this.ОператорПеревода, false);
            ВлючитьВыключитьЭлемент(this.ОператорПеревода1, false);
            ВлючитьВыключитьЭлемент(this.ИНН_ОператораПеревода, false);
            ВлючитьВыключитьЭлемент(this.ИНН_ОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(this.АдресОператораПеревода, false);
            ВлючитьВыключитьЭлемент(this.АдресОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПеревода, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПоПриемуПлатежей, true);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПоПриемуПлатежей1, true);
            ВлючитьВыключитьЭлемент(this.ТелефонПоставщика, true);
            ВлючитьВыключитьЭлемент(this.ТелефонПоставщика1, true);
            ВлючитьВыключитьЭлемент(this.ИНН_Поставщика, true);
            ВлючитьВыключитьЭлемент(this.ИНН_Поставщика1, true);
            ВлючитьВыключитьЭлемент(this.НаименованиеПоставщика, true);
            ВлючитьВыключитьЭлемент(this.НаименованиеПоставщика1, true);
        }
        // НаименованиеАгента, ВидАгента and Операция are never touched by any branch, so they stay
        // as the layout defines.
        if (this.ВидАгента_Код >= 4) {
            ВлючитьВыключитьЭлемент(this.ТелефонПлатежногоАгента, false);
            ВлючитьВыключитьЭлемент(this.ТелефонПлатежногоАгента1, false);
            ВлючитьВыключитьЭлемент(this.ОператорПеревода, false);
            ВлючитьВыключитьЭлемент(this.ОператорПеревода1, false);
            ВлючитьВыключитьЭлемент(this.ИНН_ОператораПеревода, false);
            ВлючитьВыключитьЭлемент(this.ИНН_ОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(this.АдресОператораПеревода, false);
            ВлючитьВыключитьЭлемент(this.АдресОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПеревода, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПоПриемуПлатежей, false);
            ВлючитьВыключитьЭлемент(this.ТелефонОператораПоПриемуПлатежей1, false);
            ВлючитьВыключитьЭлемент(this.ТелефонПоставщика, true);
            ВлючитьВыключитьЭлемент(this.ТелефонПоставщика1, true);
            ВлючитьВыключитьЭлемент(this.ИНН_Поставщика, true);
            ВлючитьВыключитьЭлемент(this.ИНН_Поставщика1, true);
            ВлючитьВыключитьЭлемент(this.НаименованиеПоставщика, true);
            ВлючитьВыключитьЭлемент(this.НаименованиеПоставщика1, true);
        }
    }

    /**
     * Returns true when the form may be saved. Every listed error is first switched off, so
     * messages from an earlier attempt vanish before the checks run again.
     */
    private boolean ПроверкаЗаполненностиРеквизитов() {
        boolean естьОшибки = false;
        this.НаименованиеАгента1.setErrorEnabled(false);
        this.ВидАгента1.setErrorEnabled(false);
        this.Операция1.setErrorEnabled(false);
        this.ТелефонПлатежногоАгента1.setErrorEnabled(false);
        this.ОператорПеревода1.setErrorEnabled(false);
        this.ИНН_ОператораПеревода1.setErrorEnabled(false);
        this.АдресОператораПеревода1.setErrorEnabled(false);
        this.ТелефонОператораПоПриемуПлатежей1.setErrorEnabled(false);
        this.ТелефонПоставщика1.setErrorEnabled(false);
        this.ИНН_Поставщика1.setErrorEnabled(false);
        this.ТелефонОператораПеревода1.setErrorEnabled(false);
        this.НаименованиеПоставщика1.setErrorEnabled(false);
        // An empty name flags an error but does not return, so the remaining checks still mark
        // their own fields in the same pass.
        if (this.НаименованиеАгента.getText().toString().trim().equals("")) {
            естьОшибки = true;
            this.НаименованиеАгента1.setError("Введите наименование агента");
            this.НаименованиеАгента1.setErrorEnabled(true);
            // Only in portrait is the form scrolled back to the top, where the name and kind fields
            // sit.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ((ScrollView) findViewById(R.id.ScrollView_Agent)).smoothScrollTo(0, 0);
            }
        }
        // A missing kind returns at once. Field visibility depends on the kind, so the later
        // visibility-based checks would be meaningless without one.
        if (this.ВидАгента.getText().toString().trim().equals("")) {
            this.ВидАгента1.setError("Выберите вид агента");
            this.ВидАгента1.setErrorEnabled(true);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ((ScrollView) findViewById(R.id.ScrollView_Agent)).smoothScrollTo(0, 0);
            }
            return false;
        }
        // Each check after this point first tests visibility, so text left in a field hidden by
        // ОтображениеЭлементов never blocks saving.
        if (this.ТелефонПлатежногоАгента.getVisibility() == View.VISIBLE && this.ТелефонПлатежногоАгента.getText().toString().trim().equals("")) {
            естьОшибки = true;
            this.ТелефонПлатежногоАгента1.setErrorEnabled(true);
            this.ТелефонПлатежногоАгента1.setError("Введите номер телефона");
        }
        if (this.ОператорПеревода.getVisibility() == View.VISIBLE && this.ОператорПеревода.getText().toString().trim().equals("")) {
            естьОшибки = true;
            this.ОператорПеревода1.setErrorEnabled(true);
            this.ОператорПеревода1.setError("Введите наименование оператора перевода");
        }
        // An empty and a malformed ИНН get different messages. PhoneNumber.isValidINN receives the
        // trimmed text and is consulted only when the text is non-empty.
        if (this.ИНН_ОператораПеревода.getVisibility() == View.VISIBLE) {
            if (this.ИНН_ОператораПеревода.getText().toString().trim().equals("")) {
                естьОшибки = true;
                this.ИНН_ОператораПеревода1.setErrorEnabled(true);
                this.ИНН_ОператораПеревода1.setError("Введите ИНН");
            } else if (!PhoneNumber.isValidINN(this.ИНН_ОператораПеревода.getText().toString().trim())) {
                естьОшибки = true;
                this.ИНН_ОператораПеревода1.setErrorEnabled(true);
                this.ИНН_ОператораПеревода1.setError("Неверный ИНН");
            }
        }
        if (this.АдресОператораПеревода.getVisibility() == View.VISIBLE && this.АдресОператораПеревода.getText().toString().trim().equals("")) {
            естьОшибки = true;
            this.АдресОператораПеревода1.setErrorEnabled(true);
            this.АдресОператораПеревода1.setError("Введите адрес оператора перевода");
        }
        if (this.ТелефонОператораПеревода.getVisibility() == View.VISIBLE && this.ТелефонОператораПеревода.getText().toString().trim().equals("")) {
            естьОшибки = true;
            this.ТелефонОператораПеревода1.setErrorEnabled(true);
            this.ТелефонОператораПеревода1.setError("ВВедите номер телефона");
        }
        if (this.ТелефонОператораПоПриемуПлатежей.getVisibility() == View.VISIBLE && this.ТелефонОператораПоПриемуПлатежей.getText().toString().trim().equals("")) {
            естьОшибки = true;
            this.ТелефонОператораПоПриемуПлатежей1.setErrorEnabled(true);
            this.ТелефонОператораПоПриемуПлатежей1.setError("ВВедите номер телефона");
        }
        // The extra `ВидАгента_Код < 4` makes this phone optional for codes 4 and above, even
        // though ОтображениеЭлементов keeps it visible for them.
        if (this.ТелефонПоставщика.getVisibility() == View.VISIBLE && this.ТелефонПоставщика.getText().toString().trim().equals("") && this.ВидАгента_Код < 4) {
            естьОшибки = true;
            this.ТелефонПоставщика1.setErrorEnabled(true);
            this.ТелефонПоставщика1.setError("ВВедите номер телефона");
        }
        // Unlike the supplier phone and name, the supplier ИНН is required whenever it is visible,
        // for every kind code.
        if (this.ИНН_Поставщика.getVisibility() == View.VISIBLE) {
            if (this.ИНН_Поставщика.getText().toString().trim().equals("")) {
                естьОшибки = true;
                this.ИНН_Поставщика1.setErrorEnabled(true);
                this.ИНН_Поставщика1.setError("Введите ИНН");
            } else if (!PhoneNumber.isValidINN(this.ИНН_Поставщика.getText().toString().trim())) {
                естьОшибки = true;
                this.ИНН_Поставщика1.setErrorEnabled(true);
                this.ИНН_Поставщика1.setError("Неверный ИНН");
            }
        }
        // Like the supplier phone, the supplier name is required only for codes below 4.
        if (this.НаименованиеПоставщика.getVisibility() == View.VISIBLE && this.НаименованиеПоставщика.getText().toString().trim().equals("") && this.ВидАгента_Код < 4) {
            this.НаименованиеПоставщика1.setError("Введите наименование поставщика");
            this.НаименованиеПоставщика1.setErrorEnabled(true);
            естьОшибки = true;
        }
        // естьОшибки is set only by the checks that do not return early, so the result is inverted
        // here.
        return !естьОшибки;
    }

    /**
     * Empties the main inputs and drops the kind code to -1. With -1, a later ОтображениеЭлементов
     * call matches no branch and leaves the current visibility as it is.
     */
    private void Очистить() {
        this.НаименованиеАгента.setText("");
        this.ВидАгента.setText("");
        this.ВидАгента_Код = -1;
        this.ТелефонПлатежногоАгента.setText("");
        this.ТелефонОператораПоПриемуПлатежей.setText("");
        this.ТелефонПоставщика.setText("");
        this.ТелефонОператораПеревода.setText("");
        this.Операция.setText("");
        this.ОператорПеревода.setText("");
        this.ИНН_ОператораПеревода.setText("");
        this.АдресОператораПеревода.setText("");
        this.ИНН_Поставщика.setText("");
        this.НаименованиеАгента1.setErrorEnabled(false);
        this.ВидАгента1.setErrorEnabled(false);
        this.Операция1.setErrorEnabled(false);
        this.ТелефонПлатежногоАгента1.setErrorEnabled(false);
        this.ОператорПеревода1.setErrorEnabled(false);
        this.ИНН_ОператораПеревода1.setErrorEnabled(false);
        this.АдресОператораПеревода1.setErrorEnabled(false);
        this.ТелефонОператораПоПриемуПлатежей1.setErrorEnabled(false);
        this.ТелефонПоставщика1.setErrorEnabled(false);
        this.ИНН_Поставщика1.setErrorEnabled(false);
        this.ТелефонОператораПеревода1.setErrorEnabled(false);
    }

    /**
     * Takes a View, the signature a layout onClick handler needs. Nothing is written when
     * validation fails, and the failing fields already show their errors.
     */
    public void кн_Сохранить(View view) {
        if (!ПроверкаЗаполненностиРеквизитов()) {
            return;
        }
        String наименование = this.НаименованиеАгента.getText().toString().trim();
        // The code is resolved again from the displayed text rather than read from ВидАгента_Код.
        // Both come from the same table, so they agree as long as the text was set by the popup or
        // the load path.
        int кодВидаАгента = AppState.Таблицы.getKodByName("ВидыАгента", this.ВидАгента.getText().toString().trim());
        String телефонПлатежногоАгента = this.ТелефонПлатежногоАгента.getText().toString().trim();
        String операторПеревода = this.ОператорПеревода.getText().toString().trim();
        String иннОператораПеревода = this.ИНН_ОператораПеревода.getText().toString().trim();
        String адресОператораПеревода = this.АдресОператораПеревода.getText().toString().trim();
        String телефонОператораПеревода = this.ТелефонОператораПеревода.getText().toString().trim();
        String телефонОператораПоПриемуПлатежей = this.ТелефонОператораПоПриемуПлатежей.getText().toString().trim();
        String телефонПоставщика = this.ТелефонПоставщика.getText().toString().trim();
        String иннПоставщика = this.ИНН_Поставщика.getText().toString().trim();
        // Text in hidden fields is still read and passed on. Only validation skips hidden fields,
        // not saving.
        String наименованиеПоставщика = this.НаименованиеПоставщика.getText().toString().trim();
        // Edit mode updates the row with id Запись_ID; otherwise a new row is added. A nonzero KOD
        // in the returned ErrMessage brings up its alert dialog. The card is closed only on success.
        if (this.РежимРедактирования) {
            // The four phone values go through PhoneNumber.Phone_Обработать for storage. The ИНН
            // and name values are stored as the trimmed text.
            ErrMessage ОбновитьАгентаВСправочнике = AppState.db.ОбновитьАгентаВСправочнике(this.Запись_ID, наименование, кодВидаАгента, PhoneNumber.Phone_Обработать(телефонПлатежногоАгента), операторПеревода, иннОператораПеревода, адресОператораПеревода, PhoneNumber.Phone_Обработать(телефонОператораПеревода), PhoneNumber.Phone_Обработать(телефонОператораПоПриемуПлатежей), PhoneNumber.Phone_Обработать(телефонПоставщика), иннПоставщика, наименованиеПоставщика);
            if (ОбновитьАгентаВСправочнике.KOD != 0) {
                ОбновитьАгентаВСправочнике.showAlertDialog(this);
                return;
            }
        } else {
            ErrMessage ДобавитьАгентаВСправочник = AppState.db.ДобавитьАгентаВСправочник(наименование, кодВидаАгента, PhoneNumber.Phone_Обработать(телефонПлатежногоАгента), операторПеревода, иннОператораПеревода, адресОператораПеревода, PhoneNumber.Phone_Обработать(телефонОператораПеревода), PhoneNumber.Phone_Обработать(телефонОператораПоПриемуПлатежей), PhoneNumber.Phone_Обработать(телефонПоставщика), иннПоставщика, наименованиеПоставщика);
            if (ДобавитьАгентаВСправочник.KOD != 0) {
                ДобавитьАгентаВСправочник.showAlertDialog(this);
                return;
            }
        }
        // Reached only when the update or insert returned KOD 0, so the caller's screen comes back
        // only after a successful write.
        onBackPressed();
    }

    // Key events coming from the configured HID barcode scanner are swallowed
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The filter is off when idHidScaner is empty. Events with no source device go to normal
        // dispatch. Matching is by the device descriptor string, and returning true marks the
        // event as consumed before any view sees it.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) && keyEvent.getDevice() != null && keyEvent.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }
}
