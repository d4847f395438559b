/*
 * Shows an editing form for a payment agent record and keeps it in the shared AppState.Агент
 * string as JSON. The kind chosen from a popup menu sets ВидАгента_Код, and ОтображениеЭлементов
 * uses that code to show or hide the other fields. Saving first runs
 * ПроверкаЗаполненностиРеквизитов, which checks only visible fields, then АгентВ_Строку_JSON
 * writes the form to AppState.Агент. The same JSON text can also be kept in up to 30 named slots
 * in SharedPreferences and loaded back through ВосстановитьСохраненногоАгента. Scanner key events
 * can be swallowed so they do not type into the fields.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.R;

public class Agent extends AppCompatActivity
{
    /**
     * Input fields for the agent record; their trimmed text is what gets validated and serialized,
     * and their visibility decides whether validation looks at them.
     */
    private EditText ВидАгента, Операция, ТелефонПлатежногоАгента, ТелефонОператораПоПриемуПлатежей, ТелефонПоставщика, ТелефонОператораПеревода;
    private EditText ОператорПеревода, ИНН_ОператораПеревода, АдресОператораПеревода, ИНН_Поставщика;
    /**
     * The fields ending in 1 are the TextInputLayout wrappers of the matching EditTexts; error
     * messages go on these, not on the EditTexts.
     */
    private TextInputLayout ВидАгента1, Операция1, ТелефонПлатежногоАгента1, ОператорПеревода1, ИНН_ОператораПеревода1, АдресОператораПеревода1;
    private TextInputLayout ТелефонОператораПеревода1, ТелефонОператораПоПриемуПлатежей1, ТелефонПоставщика1, ИНН_Поставщика1;
    /**
     * Code of the chosen agent kind, read from the table by name, and it drives
     * ОтображениеЭлементов. It is 0 until a kind is chosen or restored and -1 after Очистить,
     * which matches none of the display branches.
     */
    private int ВидАгента_Код;

    /**
     * Lists the kind names from the "ВидыАгента" table and is anchored to the kind field, which
     * opens it on click.
     */
    private PopupMenu popupMenu_ВидАгента;

    /**
     * Label for an unused slot in the save dialog; the dialog compares against prefix plus this
     * text to tell empty slots from named ones.
     */
    private final String ПУСТОЙ_СЛОТ = "<Пустой слот>";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent);

        ВидАгента = findViewById(R.id.ВидАгента_Agent);
        ТелефонПлатежногоАгента = findViewById(R.id.ТелефонПлатежногоАгента_Agent);
        ТелефонОператораПоПриемуПлатежей = findViewById(R.id.ТелефонОператораПоПриемуПлатежей_Agent);
        ТелефонПоставщика = findViewById(R.id.ТелефонПоставщика_Agent);
        ТелефонОператораПеревода = findViewById(R.id.ТелефонОператораПеревода_Agent);
        Операция = findViewById(R.id.Операция_Agent);
        ОператорПеревода = findViewById(R.id.ОператорПеревода_Agent);
        ИНН_ОператораПеревода = findViewById(R.id.ИНН_ОператораПеревода_Agent);
        АдресОператораПеревода = findViewById(R.id.АдресОператораПеревода_Agent);
        ИНН_Поставщика = findViewById(R.id.ИНН_Поставщика_Agent);

        ВидАгента1 = findViewById(R.id.ВидАгента_Agent1);
        Операция1 = findViewById(R.id.Операция_Agent1);
        ТелефонПлатежногоАгента1 = findViewById(R.id.ТелефонПлатежногоАгента_Agent1);
        ОператорПеревода1 = findViewById(R.id.ОператорПеревода_Agent1);
        ИНН_ОператораПеревода1 = findViewById(R.id.ИНН_ОператораПеревода_Agent1);
        АдресОператораПеревода1 = findViewById(R.id.АдресОператораПеревода_Agent1);
        ТелефонОператораПеревода1 = findViewById(R.id.ТелефонОператораПеревода_Agent1);
        ТелефонОператораПоПриемуПлатежей1 = findViewById(R.id.ТелефонОператораПоПриемуПлатежей_Agent1);
        ТелефонПоставщика1 = findViewById(R.id.ТелефонПоставщика_Agent1);
        ИНН_Поставщика1 = findViewById(R.id.ИНН_Поставщика_Agent1);


        // ВидАгента
        popupMenu_ВидАгента = new PopupMenu(this, ВидАгента);

        // Each table entry becomes one menu item titled with its toString(). The item id is only
        // the list index; the kind code is looked up later from the title.
        ArrayList al = AppState.Таблицы.getTabl("ВидыАгента");

        for (int i = 0; i < al.size(); i++)
        {
            popupMenu_ВидАгента.getMenu().add(Menu.NONE, i, i, al.get(i).toString());
        }

        // The listener is a field initialized before onCreate runs, so it already exists when it
        // is attached here.
        popupMenu_ВидАгента.setOnMenuItemClickListener(ВыбраноМеню_ВидАгента);
        ВидАгента.setOnClickListener(view -> popupMenu_ВидАгента.show());

        // Номер телефона
        ТелефонПлатежногоАгента.addTextChangedListener(TW_НомерТелефона);

        // Every phone field gets its own watcher, and each watcher passes only its own field to
        // PhoneNumber.EnterPhoneNumber after any edit, including setText during restore or clear.
        ТелефонОператораПоПриемуПлатежей.addTextChangedListener(TW_ТелефонОператораПоПриемуПлатежей);

        ТелефонПоставщика.addTextChangedListener(TW_ТелефонПоставщика);

        ТелефонОператораПеревода.addTextChangedListener(TW_ТелефонОператораПеревода);


        // Восстанавливаем сохраненного агента
        if (!AppState.Агент.equals("")) ВосстановитьСохраненногоАгента(AppState.Агент);


        setTitle("Платежный агент");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pokupatel, menu);

        return true;
    }

    /**
     * Hides with GONE rather than INVISIBLE, so a hidden field takes no space, and it also drops
     * focus so it cannot receive input. Validation relies on this visibility to skip hidden
     * fields.
     */
    private void ВлючитьВыключитьЭлемент(EditText editText, boolean Включить)
    {
        editText.setEnabled(Включить);
        editText.setFocusable(Включить);
        editText.setFocusableInTouchMode(Включить);
        if (Включить) editText.setVisibility(View.VISIBLE);
        else editText.setVisibility(View.GONE);
    }

    /**
     * Wrappers only need visibility toggled; the EditText inside is handled by the other overload.
     */
    private void ВлючитьВыключитьЭлемент(TextInputLayout textInputLayout, boolean Включить)
    {
        if (Включить) textInputLayout.setVisibility(View.VISIBLE);
        else textInputLayout.setVisibility(View.GONE);
    }

    // Все отображения элементов делать тут
    private void ОтображениеЭлементов()
    {
        // Если код Вид агента 0 или 1, то отображаем все поля, кроме телефона оператора по приему платежей
        if (ВидАгента_Код == 0 || ВидАгента_Код == 1)
        {
            // Every branch sets all nine fields and their wrappers explicitly, so the result
            // depends only on the code and not on what was shown before. A negative code such as
            // -1 changes nothing.
            ВлючитьВыключитьЭлемент(Операция, true);
            ВлючитьВыключитьЭлемент(Операция1, true);
            ВлючитьВыключитьЭлемент(ТелефонПлатежногоАгента, true);
            ВлючитьВыключитьЭлемент(ТелефонПлатежногоАгента1, true);
            ВлючитьВыключитьЭлемент(ОператорПеревода, true);
            ВлючитьВыключитьЭлемент(ОператорПеревода1, true);
            ВлючитьВыключитьЭлемент(ИНН_ОператораПеревода, true);
            ВлючитьВыключитьЭлемент(ИНН_ОператораПеревода1, true);
            ВлючитьВыключитьЭлемент(АдресОператораПеревода, true);
            ВлючитьВыключитьЭлемент(АдресОператораПеревода1, true);
            ВлючитьВыключитьЭлемент(ТелефонОператораПеревода, true);
            ВлючитьВыключитьЭлемент(ТелефонОператораПеревода1, true);
            ВлючитьВыключитьЭлемент(ТелефонОператораПоПриемуПлатежей, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПоПриемуПлатежей1, false);
            ВлючитьВыключитьЭлемент(ТелефонПоставщика, true);
            ВлючитьВыключитьЭлемент(ТелефонПоставщика1, true);
            ВлючитьВыключитьЭлемент(ИНН_Поставщика, true);
            ВлючитьВыключитьЭлемент(ИНН_Поставщика1, true);
        }

        // Если код Вид агента 2 или 3, то отображаем телефоны агента, оператора по приему платежей и поставщика
        if (ВидАгента_Код == 2 || ВидАгента_Код == 3)
        {
            // Codes 2 and 3 keep the agent phone, the payment acceptance operator phone and the
            // supplier fields; all transfer operator fields and the operation are hidden.
            ВлючитьВыключитьЭлемент(Операция, false);
            ВлючитьВыключитьЭлемент(Операция1, false);
            ВлючитьВыключитьЭлемент(ТелефонПлатежногоАгента, true);
            ВлючитьВыключитьЭлемент(ТелефонПлатежногоАгента1, true);
            ВлючитьВыключитьЭлемент(ОператорПеревода, false);
            ВлючитьВыключитьЭлемент(ОператорПеревода1, false);
            ВлючитьВыключитьЭлемент(ИНН_ОператораПеревода, false);
            ВлючитьВыключитьЭлемент(ИНН_ОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(АдресОператораПеревода, false);
            ВлючитьВыключитьЭлемент(АдресОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПеревода, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПоПриемуПлатежей, true);
            ВлючитьВыключитьЭлемент(ТелефонОператораПоПриемуПлатежей1, true);
            ВлючитьВыключитьЭлемент(ТелефонПоставщика, true);
            ВлючитьВыключитьЭлемент(ТелефонПоставщика1, true);
            ВлючитьВыключитьЭлемент(ИНН_Поставщика, true);
            ВлючитьВыключитьЭлемент(ИНН_Поставщика1, true);
        }

        // Если код Вид агента >=4, то отображаем только Поставщик
        if (ВидАгента_Код >= 4)
        {
            // Supplier phone and INN are shown in all three branches, so they are checked for
            // every known kind.
            ВлючитьВыключитьЭлемент(Операция, false);
            ВлючитьВыключитьЭлемент(Операция1, false);
            ВлючитьВыключитьЭлемент(ТелефонПлатежногоАгента, false);
            ВлючитьВыключитьЭлемент(ТелефонПлатежногоАгента1, false);
            ВлючитьВыключитьЭлемент(ОператорПеревода, false);
            ВлючитьВыключитьЭлемент(ОператорПеревода1, false);
            ВлючитьВыключитьЭлемент(ИНН_ОператораПеревода, false);
            ВлючитьВыключитьЭлемент(ИНН_ОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(АдресОператораПеревода, false);
            ВлючитьВыключитьЭлемент(АдресОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПеревода, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПеревода1, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПоПриемуПлатежей, false);
            ВлючитьВыключитьЭлемент(ТелефонОператораПоПриемуПлатежей1, false);
            ВлючитьВыключитьЭлемент(ТелефонПоставщика, true);
            ВлючитьВыключитьЭлемент(ТелефонПоставщика1, true);
            ВлючитьВыключитьЭлемент(ИНН_Поставщика, true);
            ВлючитьВыключитьЭлемент(ИНН_Поставщика1, true);
        }
    }

    /**
     * Leaves the form only after validation passes; on failure the errors stay on screen and
     * AppState.Агент keeps its previous value.
     */
    public void кн_СохранитьВЧек(View view)
    {
        if (!ПроверкаЗаполненностиРеквизитов()) return;

        // The JSON is built from the current texts, so it reflects exactly what passed validation
        // just above.
        AppState.Агент = АгентВ_Строку_JSON();

        // Returns to the previous screen, which can then read the updated AppState.Агент.
        onBackPressed();
    }

    // Проверка заполненности реквизитов
    private boolean ПроверкаЗаполненностиРеквизитов()
    {
        // Set by any failed field check instead of returning at once, so every invalid field gets
        // its own message in one pass.
        boolean Ошибка = false;

        // Old errors are cleared first, so a field fixed since the last attempt loses its message.
        ВидАгента1.setErrorEnabled(false);
        Операция1.setErrorEnabled(false);
        ТелефонПлатежногоАгента1.setErrorEnabled(false);
        ОператорПеревода1.setErrorEnabled(false);
        ИНН_ОператораПеревода1.setErrorEnabled(false);
        АдресОператораПеревода1.setErrorEnabled(false);
        ТелефонОператораПоПриемуПлатежей1.setErrorEnabled(false);
        ТелефонПоставщика1.setErrorEnabled(false);
        ИНН_Поставщика1.setErrorEnabled(false);
        ТелефонОператораПеревода1.setErrorEnabled(false);

        // A missing kind stops validation immediately, because without a kind the field visibility
        // may not match any kind yet.
        if (ВидАгента.getText().toString().trim().equals(""))
        {
            ВидАгента1.setError("Выберите вид платежного агента");
            ВидАгента1.setErrorEnabled(true);
            ((ScrollView)findViewById(R.id.ScrollView_Agent)).smoothScrollTo(0, 0);
            return false;
        }

        // Only visible fields are checked; fields hidden for the current kind are not required,
        // even if they hold text.
        if (Операция.getVisibility() == View.VISIBLE)
        {
            if (Операция.getText().toString().trim().equals(""))
            {
                Операция1.setErrorEnabled(true);
                Операция1.setError("Введите операцию платежного агента");
                Ошибка = true;
            }
        }

        // Phone checks have two stages: empty text gets an "enter" message, and non-empty text
        // that PhoneNumber.validatePhoneNumber rejects gets an "invalid" message.
        if (ТелефонПлатежногоАгента.getVisibility() == View.VISIBLE)
        {
            if (ТелефонПлатежногоАгента.getText().toString().trim().equals(""))
            {
                ТелефонПлатежногоАгента1.setErrorEnabled(true);
                ТелефонПлатежногоАгента1.setError("ВВедите номер телефона");
                Ошибка = true;
            }
            else if (!PhoneNumber.validatePhoneNumber(ТелефонПлатежногоАгента.getText().toString().trim()))
            {
                ТелефонПлатежногоАгента1.setErrorEnabled(true);
                ТелефонПлатежногоАгента1.setError("Неверный номер телефона");
                Ошибка = true;
            }
        }

        if (ОператорПеревода.getVisibility() == View.VISIBLE)
        {
            if (ОператорПеревода.getText().toString().trim().equals(""))
            {
                ОператорПеревода1.setErrorEnabled(true);
                ОператорПеревода1.setError("Введите наименование оператора перевода");
                Ошибка = true;
            }
        }

        // INN fields follow the same two-stage pattern, with PhoneNumber.isValidINN deciding
        // validity of non-empty trimmed text.
        if (ИНН_ОператораПеревода.getVisibility() == View.VISIBLE)
        {
            if (ИНН_ОператораПеревода.getText().toString().trim().equals(""))
            {
                ИНН_ОператораПеревода1.setErrorEnabled(true);
                ИНН_ОператораПеревода1.setError("Введите ИНН");
                Ошибка = true;
            }
            else if (!PhoneNumber.isValidINN(ИНН_ОператораПеревода.getText().toString().trim()))
            {
                ИНН_ОператораПеревода1.setErrorEnabled(true);
                ИНН_ОператораПеревода1.setError("Неверный ИНН");
                Ошибка = true;
            }
        }

        if (АдресОператораПеревода.getVisibility() == View.VISIBLE)
        {
            if (АдресОператораПеревода.getText().toString().trim().equals(""))
            {
                АдресОператораПеревода1.setErrorEnabled(true);
                АдресОператораПеревода1.setError("Введите адрес оператора перевода");
                Ошибка = true;
            }
        }

        if (ТелефонОператораПеревода.getVisibility() == View.VISIBLE)
        {
            if (ТелефонОператораПеревода.getText().toString().trim().equals(""))
            {
                ТелефонОператораПеревода1.setErrorEnabled(true);
                ТелефонОператораПеревода1.setError("ВВедите номер телефона");
                Ошибка = true;
            }
            else if (!PhoneNumber.validatePhoneNumber(ТелефонОператораПеревода.getText().toString().trim()))
            {
                ТелефонОператораПеревода1.setErrorEnabled(true);
                ТелефонОператораПеревода1.setError("Неверный номер телефона");
                Ошибка = true;
            }
        }

        if (ТелефонОператораПоПриемуПлатежей.getVisibility() == View.VISIBLE)
        {
            if (ТелефонОператораПоПриемуПлатежей.getText().toString().trim().equals(""))
            {
                ТелефонОператораПоПриемуПлатежей1.setErrorEnabled(true);
                ТелефонОператораПоПриемуПлатежей1.setError("ВВедите номер телефона");
                Ошибка = true;
            }
            else if (!PhoneNumber.validatePhoneNumber(ТелефонОператораПоПриемуПлатежей.getText().toString().trim()))
            {
                ТелефонОператораПоПриемуПлатежей1.setErrorEnabled(true);
                ТелефонОператораПоПриемуПлатежей1.setError("Неверный номер телефона");
                Ошибка = true;
            }
        }

        if (ТелефонПоставщика.getVisibility() == View.VISIBLE)
        {
            if (ТелефонПоставщика.getText().toString().trim().equals(""))
            {
                ТелефонПоставщика1.setErrorEnabled(true);
                ТелефонПоставщика1.setError("ВВедите номер телефона");
                Ошибка = true;
            }
            else if (!PhoneNumber.validatePhoneNumber(ТелефонПоставщика.getText().toString().trim()))
            {
                ТелефонПоставщика1.setErrorEnabled(true);
                ТелефонПоставщика1.setError("Неверный номер телефона");
                Ошибка = true;
            }
        }


        if (ИНН_Поставщика.getVisibility() == View.VISIBLE)
        {
            if (ИНН_Поставщика.getText().toString().trim().equals(""))
            {
                ИНН_Поставщика1.setErrorEnabled(true);
                ИНН_Поставщика1.setError("Введите ИНН");
                Ошибка = true;
            }
            else if (!PhoneNumber.isValidINN(ИНН_Поставщика.getText().toString().trim()))
            {
                ИНН_Поставщика1.setErrorEnabled(true);
                ИНН_Поставщика1.setError("Неверный ИНН");
                Ошибка = true;
            }
        }

        // True only when no visible field set Ошибка.
        return !Ошибка;
    }

    /**
     * Builds the JSON text stored in AppState.Агент and in slots. Fields are read whatever their
     * visibility, so text left in a field that the current kind hides is still written.
     */
    private String АгентВ_Строку_JSON()
    {
        JSONObject o=new JSONObject();

        // Проверим, вообще все реквизиты пусты или не все
        boolean ВсеРеквизитыПусты;

        // Starts from the operation field, and any other non-empty trimmed field turns the flag
        // off. Example: only the supplier INN filled gives false, so the object is built.
        ВсеРеквизитыПусты = Операция.getText().toString().trim().equals("");
        if (!ТелефонПлатежногоАгента.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;
        if (!ОператорПеревода.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;
        if (!ИНН_ОператораПеревода.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;
        if (!АдресОператораПеревода.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;
        if (!ТелефонОператораПеревода.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;
        if (!ТелефонОператораПоПриемуПлатежей.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;
        if (!ТелефонПоставщика.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;
        if (!ИНН_Поставщика.getText().toString().trim().equals("")) ВсеРеквизитыПусты = false;


        // The agent kind is not counted here. A chosen kind with all fields empty still yields
        // "{}". Called from кн_СохранитьВЧек, the returned "{}" then becomes AppState.Агент.
        if (ВсеРеквизитыПусты)
        {
            return o.toString();
        }


        // Если хотя бы одно поле заполнено, то сохраняем все заполненные данные
        try
        {
            // The kind is stored as its numeric code, not its display name;
            // ВосстановитьСохраненногоАгента turns it back into a name through getNameByKod.
            o.put("ВидАгента", ВидАгента_Код);
            // Empty fields are left out of the object, so on restore their keys are absent and
            // those fields keep whatever text they already had.
            if (!Операция.getText().toString().trim().equals("")) o.put("Операция", Операция.getText().toString().trim());
            if (!ТелефонПлатежногоАгента.getText().toString().trim().equals("")) o.put("ТелефонПлатежногоАгента", ТелефонПлатежногоАгента.getText().toString().trim());
            if (!ОператорПеревода.getText().toString().trim().equals("")) o.put("ОператорПеревода", ОператорПеревода.getText().toString().trim());
            if (!ИНН_ОператораПеревода.getText().toString().trim().equals("")) o.put("ИНН_ОператораПеревода", ИНН_ОператораПеревода.getText().toString().trim());
            if (!АдресОператораПеревода.getText().toString().trim().equals("")) o.put("АдресОператораПеревода", АдресОператораПеревода.getText().toString().trim());
            if (!ТелефонОператораПеревода.getText().toString().trim().equals("")) o.put("ТелефонОператораПеревода", ТелефонОператораПеревода.getText().toString().trim());
            if (!ТелефонОператораПоПриемуПлатежей.getText().toString().trim().equals("")) o.put("ТелефонОператораПоПриемуПлатежей", ТелефонОператораПоПриемуПлатежей.getText().toString().trim());
            if (!ТелефонПоставщика.getText().toString().trim().equals("")) o.put("ТелефонПоставщика", ТелефонПоставщика.getText().toString().trim());
            if (!ИНН_Поставщика.getText().toString().trim().equals("")) o.put("ИНН_Поставщика", ИНН_Поставщика.getText().toString().trim());
        }
        catch (JSONException e) { }

        // If a put failed, the object holds only the keys written before the failure.
        return o.toString();
    }

    /**
     * Fills the form from JSON made by АгентВ_Строку_JSON. Absent keys leave their fields
     * untouched, so a full reset needs Очистить first, as Загрузить does.
     */
    private void ВосстановитьСохраненногоАгента(String Агент)
    {
        // Empty text means no saved agent, so the form stays as it is.
        if (Агент.equals("")) return;

        JSONObject o;

        try
        {
            // Malformed text or a non-integer kind throws to the catch below; fields already
            // filled before the failure keep their new values.
            o = new JSONObject(Агент);

            if (o.has("ВидАгента"))
            {
                // The kind is set and the display updated before any text is restored, so the
                // visibility matches the restored kind.
                ВидАгента_Код = o.getInt("ВидАгента");
                ВидАгента.setText(AppState.Таблицы.getNameByKod("ВидыАгента", ВидАгента_Код));
                // Called only when a kind key exists; without it the visibility is left as it was.
                ОтображениеЭлементов();
            }
            // Setting phone texts here fires their text watchers, as typing would.
            if (o.has("Операция")) Операция.setText(o.getString("Операция"));
            if (o.has("ТелефонПлатежногоАгента")) ТелефонПлатежногоАгента.setText(o.getString("ТелефонПлатежногоАгента"));
            if (o.has("ОператорПеревода")) ОператорПеревода.setText(o.getString("ОператорПеревода"));
            if (o.has("ИНН_ОператораПеревода")) ИНН_ОператораПеревода.setText(o.getString("ИНН_ОператораПеревода"));
            if (o.has("АдресОператораПеревода")) АдресОператораПеревода.setText(o.getString("АдресОператораПеревода"));
            if (o.has("ТелефонОператораПеревода")) ТелефонОператораПеревода.setText(o.getString("ТелефонОператораПеревода"));
            if (o.has("ТелефонОператораПоПриемуПлатежей")) ТелефонОператораПоПриемуПлатежей.setText(o.getString("ТелефонОператораПоПриемуПлатежей"));
            if (o.has("ТелефонПоставщика")) ТелефонПоставщика.setText(o.getString("ТелефонПоставщика"));
            if (o.has("ИНН_Поставщика")) ИНН_Поставщика.setText(o.getString("ИНН_Поставщика"));
        }
        catch (JSONException ex1) {  }
    }

    //
    //
    // Попапы
    //
    //

    private final PopupMenu.OnMenuItemClickListener ВыбраноМеню_ВидАгента = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            // The code comes from a lookup by title, so two kinds with the same name would both
            // resolve to whatever code getKodByName returns for that name.
            ВидАгента.setText(item.getTitle().toString());
            ВидАгента_Код = AppState.Таблицы.getKodByName("ВидыАгента", item.getTitle().toString());
            // Clears any earlier "choose a kind" error at once, without waiting for the next save
            // attempt.
            ВидАгента1.setErrorEnabled(false);

            // Redraws visibility for the new kind; text in fields that become hidden is kept.
            ОтображениеЭлементов();

            // Returning false reports the click as not consumed to the PopupMenu.
            return false;
        }
    };

    //
    //
    // Обработчики текстовых полей
    //
    //

    TextWatcher TW_НомерТелефона = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        // Runs after every change to the agent phone field, including changes made by code.
        @Override
        public void afterTextChanged(Editable s) { PhoneNumber.EnterPhoneNumber(ТелефонПлатежногоАгента); }
    };

    TextWatcher TW_ТелефонОператораПоПриемуПлатежей = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {PhoneNumber.EnterPhoneNumber(ТелефонОператораПоПриемуПлатежей);}
    };

    TextWatcher TW_ТелефонПоставщика = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) { PhoneNumber.EnterPhoneNumber(ТелефонПоставщика); }
    };

    TextWatcher TW_ТелефонОператораПеревода = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) { PhoneNumber.EnterPhoneNumber(ТелефонОператораПеревода); }
    };


    //
    //
    // Сохранение/загрузка из слотов
    //
    //

    public void меню_Сохранить(MenuItem item)
    {
        Сохранить();
    }

    public void меню_Загрузить(MenuItem item)
    {
        Загрузить();
    }

    // Функция возвращает префикс для имени слота вида "01. ", "02. ", "03. " и т.д.
    private String ПолучитьПрефиксНазванияСлота(int ТекущийНомер)
    {
        // Pads the 1-based number with zeros and keeps the last two digits, for example 0 gives
        // "001", so "01. ", and 9 gives "0010", so "10. ". Slot indexes stay below 30, so every
        // prefix is unique.
        String s = "00" + Integer.toString(ТекущийНомер+1);
        return s.substring(s.length()-2)+ ". ";
    }

    /**
     * Offers 30 save slots built from the stored map of slot name to agent JSON, then asks for a
     * name and writes the current form into the chosen slot.
     */
    private void Сохранить()
    {
        // По умолчанию в слоте стоит пустое имя. При сохранении диалог определяет что имя слота пустое, и блокирует операцию сохранения

        Map<String, String> savedAgent = new LinkedHashMap<String, String>();
        // Fixed at 30 entries: stored names fill it first in iteration order, and the rest become
        // numbered empty-slot labels.
        final String[] НаименованиеСлота = new String[30];

        String jsonText = "";
        JSONObject o;
        SharedPreferences sPref;
        int index=0;

        // Slots live in a single SharedPreferences string holding one JSON object whose keys are
        // slot names and whose values are agent JSON texts.
        sPref = getSharedPreferences("savedAgent", MODE_PRIVATE);
        jsonText = sPref.getString("savedAgent", null);

        if (jsonText!=null)
        {
            try
            {
                // If the stored text cannot be parsed, the method returns before any dialog, so
                // nothing can be saved until the stored value is valid.
                o=new JSONObject(jsonText);
                String key;
                for (Iterator<String> iter = o.keys(); iter.hasNext();)
                {
                    key = iter.next();
                    // Keys with empty names are neither listed nor kept, so the next save drops
                    // them from storage.
                    if (key.equalsIgnoreCase("")) continue; // Пустые имена слотов пропускаем

                    try
                    {
                        // Values are kept as strings; АгентВ_Строку_JSON output goes in as text
                        // and comes out as text.
                        savedAgent.put(key, o.get(key).toString());
                        // The position in the list decides the prefix, so slot numbers are shown
                        // in the order the keys are read, not stored with the data.
                        НаименованиеСлота[index] = ПолучитьПрефиксНазванияСлота(index) + key;
                        index++;
                    }
                    catch (JSONException e) { }
                }
            }
            catch (JSONException ex) { return; }
        }

        // Заполняем оставшиеся НаименованиеСлота как <Пустой слот>
        for (int i=index; i<30; i++)
        {
            // Example: with 2 stored names, indexes 2 to 29 become "03. " to "30. " plus the
            // empty-slot label.
            НаименованиеСлота[i] = ПолучитьПрефиксНазванияСлота(i) + ПУСТОЙ_СЛОТ;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Выберите слот для сохранения");

        // OnClick
        builder.setItems(НаименованиеСлота, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, final int which)
            {
                // A new input field is made for each slot click, because one view can belong to
                // only one dialog.
                final EditText input = new EditText(Agent.this);

                // Заполняем имя слота
                String СтароеИмяСлота = "";

                // An occupied slot has its name prefilled and selected, so typing replaces it and
                // OK alone keeps it.
                if (!НаименованиеСлота[which].equalsIgnoreCase(ПолучитьПрефиксНазванияСлота(which)+ПУСТОЙ_СЛОТ))
                {
                    // The substring start is length minus (length minus prefix length), which is
                    // just the prefix length, so only the prefix is dropped. Example: "03. Shop"
                    // has length 8 and prefix 4, so the result is "Shop".
                    input.setText(НаименованиеСлота[which].substring(НаименованиеСлота[which].length() - (НаименованиеСлота[which].length() - ПолучитьПрефиксНазванияСлота(which).length())));
                    input.selectAll();
                }
                // Same slicing as above, but done for every slot. For an empty slot the old name
                // is the placeholder label itself.
                СтароеИмяСлота = НаименованиеСлота[which].substring(НаименованиеСлота[which].length()-(НаименованиеСлота[which].length()-ПолучитьПрефиксНазванияСлота(which).length()));


                AlertDialog.Builder inp = new AlertDialog.Builder(Agent.this);

                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                inp.setTitle("Введите имя записи");
                inp.setView(input);

                // Held in a final array so the inner OK listener can read it.
                final String[] finalСтароеИмяЧека = new String[] {СтароеИмяСлота};
                inp.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Если имя слота пустое, то не сохраняем
                        if (input.getText().toString().equalsIgnoreCase(""))
                        {
                            // The check compares raw text, so a name of only spaces is accepted;
                            // only a truly empty name is refused.
                            Окошко("Имя слота не может быть пустым. Сохранение не произошло", true);
                            dialog.cancel();
                            return;
                        }

                        // A changed name first removes the old entry, which renames the slot.
                        // Removal then put moves it to the end of the map, and typing an existing
                        // name overwrites that slot.
                        if (!finalСтароеИмяЧека[0].equals(input.getText().toString())) savedAgent.remove(finalСтароеИмяЧека[0]);
                        // Saves the current form as it stands, with no field check. If every field
                        // is empty, the call stores "{}".
                        savedAgent.put(input.getText().toString(), АгентВ_Строку_JSON());

                        SharedPreferences sPref;

                        // The whole map is rewritten as one JSON object, replacing the previous
                        // stored text.
                        JSONObject o = new JSONObject(savedAgent);
                        sPref = getSharedPreferences("savedAgent", MODE_PRIVATE);
                        // commit() writes synchronously, so the data is on disk before the success
                        // message appears.
                        sPref.edit().putString("savedAgent", o.toString()).commit();

                        Окошко("Успешно сохранено", false);
                    }
                });

                inp.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });

                inp.show();
            }
        });

        builder.setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Аналог Message.Show (msgbox)
    private void Окошко(String Текст, boolean Ошибка)
    {
        // Long duration is used for both success and error messages.
        CharSequence text = Текст;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        View view =toast.getView();

        // Errors differ from normal messages only by a red background on the toast view.
        if (Ошибка)
        {
            view.setBackgroundColor(Color.parseColor("#FFFF0000"));
        }
        toast.show();
    }

    // Загрузка данных агента из сохраненного слота
    private void Загрузить()
    {
        // Reads the same storage as Сохранить, but lists only stored names, unnumbered and without
        // empty slots.
        Map<String, String> savedAgent = new LinkedHashMap<String, String>();
        ArrayList al = new ArrayList();
        String jsonText = "";
        JSONObject o;
        SharedPreferences sPref;

        sPref = getSharedPreferences("savedAgent", MODE_PRIVATE);
        jsonText = sPref.getString("savedAgent", null);

        if (jsonText!=null)
        {
            try
            {
                o=new JSONObject(jsonText);
                String key;
                for (Iterator<String> iter = o.keys(); iter.hasNext();)
                {
                    key = iter.next();
                    // Empty names are skipped here too, so they never show up as loadable entries.
                    if (key.equalsIgnoreCase("")) continue; // Пустые имена слотов пропускаем

                    try
                    {
                        savedAgent.put(key, o.get(key).toString());
                        // Наименование слота
                        al.add(key);
                    }
                    catch (JSONException e) { }
                }
            }
            catch (JSONException ex) { return; }
        }

        // An empty or missing store, or one with only empty-named keys, ends with an error message
        // and no dialog.
        if (savedAgent.isEmpty()) { Окошко("Нет сохраненных элементов", true); return; }


        // Array order equals read order, so the dialog's which index maps straight to a slot name.
        final String[] НаименованиеСлота = new String[al.size()];

        al.toArray(НаименованиеСлота);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Выберите слот для загрузка");

        // OnClick
        builder.setItems(НаименованиеСлота, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dia, int which)
            {
                // The form is cleared only once a slot is chosen, then restored from it.
                // AppState.Агент is kept (mode 0) and is not changed by loading.
                Очистить(0);
                // The name comes from the same array shown in the dialog, so the lookup always
                // finds a value.
                String data = savedAgent.get(НаименованиеСлота[which]);

                // A slot that holds "{}" restores nothing, which leaves the form empty with code
                // -1.
                ВосстановитьСохраненногоАгента(data);

                Окошко("Данные загружены", false);
            }
        });

        builder.setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    //
    //
    // Очистки
    //
    //

    public void меню_Очистить(MenuItem item)
    {
        // Asks before clearing, since this also resets AppState.Агент.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setTitle("Очистить")
            .setMessage("Вы хотите удалить данные о платежном агенте?")
            .setCancelable(false)
            .setPositiveButton("Да", new DialogInterface.OnClickListener()
            {
                // Mode 1 resets the shared AppState.Агент as well as the fields.
                public void onClick(DialogInterface dialog, int id) { Очистить(1);}
            })
            .setNegativeButton("Нет", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void Очистить(int РежимОчистки) // РежимОчистки: 0 - Очистка всех полей без сброса общей переменной, 1 - Очистить все поля и сбросить общую переменную
    {
        // Clearing the kind text means ПроверкаЗаполненностиРеквизитов fails at the first check
        // until a kind is chosen again.
        ВидАгента.setText("");
        // -1 matches no display branch, and ОтображениеЭлементов is not called here, so field
        // visibility stays as it was.
        ВидАгента_Код=-1;
        // Clearing the phone fields fires their text watchers.
        ТелефонПлатежногоАгента.setText("");
        ТелефонОператораПоПриемуПлатежей.setText("");
        ТелефонПоставщика.setText("");
        ТелефонОператораПеревода.setText("");
        Операция.setText("");
        ОператорПеревода.setText("");
        ИНН_ОператораПеревода.setText("");
        АдресОператораПеревода.setText("");
        ИНН_Поставщика.setText("");

        ВидАгента1.setErrorEnabled(false);
        Операция1.setErrorEnabled(false);
        ТелефонПлатежногоАгента1.setErrorEnabled(false);
        ОператорПеревода1.setErrorEnabled(false);
        ИНН_ОператораПеревода1.setErrorEnabled(false);
        АдресОператораПеревода1.setErrorEnabled(false);
        ТелефонОператораПоПриемуПлатежей1.setErrorEnabled(false);
        ТелефонПоставщика1.setErrorEnabled(false);
        ИНН_Поставщика1.setErrorEnabled(false);
        ТелефонОператораПеревода1.setErrorEnabled(false);

        // Any mode above 0 resets the shared value, so a later return without saving leaves no
        // agent stored.
        if (РежимОчистки > 0) AppState.Агент = "";
    }

    //
    //
    // dispatchKeyEvent
    //
    //

    // Игнорировать сканер
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Filtering is on only when a scanner device descriptor is set in AppState.kkt.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner))
        {
            // Если событие пришло от сканера, блокируем его обработку

            if (event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner))
            {
                // Returning true marks the event handled, so the focused field never gets the
                // scanner's keystrokes; other devices go to the normal handler.
                return true; // Съедаем событие
            }
        }

        // Иначе подключаем стандартный обработчик событий
        return super.dispatchKeyEvent(event);
    }

}
