/*
 * Android screen that edits one buyer, either as an individual on tab 0 or as a legal entity with
 * an INN on tab 1. It then writes the buyer to the buyer directory in AppState.db or attaches it
 * to the current receipt through the AppState buyer fields. Intent extras pick the mode: a new
 * directory record, editing an existing record loaded by Запись_ID, or, when neither flag is set,
 * choosing a buyer for the receipt, which also enables a menu. Every save path first runs
 * ПроверкаЗаполненныхДанных, which reads the visible tab into a BuyerRecord, wipes the other tab
 * and marks invalid fields. The menu offers ten named snapshot slots, kept as JSON strings inside
 * one JSON object in SharedPreferences; Загрузить lists them and loadПокупатель writes one back
 * into the fields.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.R;

public class Spr_PokupatelCard extends AppCompatActivity {
    /**
     * Label text for a free slot in the save dialog; the dialog tells free slots from taken ones
     * only by comparing a whole label with the slot prefix plus this text.
     */
    final static String ПУСТОЙ_СЛОТ = "<Пустой слот>";

    /**
     * Static, so the mode flags outlive this activity instance and are visible across the package;
     * onCreate overwrites both from the Intent each time, and onCreateOptionsMenu and кнСохранить
     * branch on them.
     */
    static boolean РежимРедактирования = false;
    static boolean НоваяЗапись= true;
    /**
     * Buyer read from the directory when an existing record opens for editing; it is written only
     * there, so in other modes it keeps whatever the last load left in it.
     */
    static BuyerRecord ТекПокупатель = new BuyerRecord();
    /**
     * Holder for one buyer. ТипПокупателя uses the pager positions: 0 is an individual, 1 a legal
     * entity, and -1 means no buyer; the string fields start empty so a fresh record has values
     * for the equals checks in validation.
     */
    public static class BuyerRecord
    {
        int ТипПокупателя=-1;
        String Наименование="";
        String НомерТелефона="";
        String ЭлПочта="";
        String ИНН="";
    }
    /**
     * Static set of the same buyer fields with the same defaults: empty strings and type -1.
     */
    static class BuyerStore
    {
        static String Телефон="";
        static String Наименование="";
        static String ИНН="";
        static int Тип=-1;
        static String ЭлПочта="";
    }

    /**
     * Two-page pager; its current position is read as the buyer type during validation and is set
     * from the stored type whenever a record or slot is loaded.
     */
    private ViewPager viewPager;
    /**
     * Directory row id from the Intent, 0 when absent; only ids above 0 are read from the
     * database, and кнСохранить passes it to the update call.
     */
    int Запись_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spr_pokupatel_card);

        // The adapter must be attached and the tabs linked before any setCurrentItem call below,
        // because ViewPager ignores a selection while it has no adapter.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);


        Intent intent = getIntent();

        // All three extras default to false, so an Intent without them opens receipt mode, which
        // has the menu.
        РежимРедактирования = intent.getBooleanExtra("РежимРедактирования", false);

        Запись_ID = intent.getIntExtra("Запись_ID", 0);

        НоваяЗапись = intent.getBooleanExtra("НоваяЗапись", false);

        // Only an existing record in edit mode with a positive id is read from the database; a new
        // record starts with blank fields.
        if (!НоваяЗапись) {
            if (РежимРедактирования) {
                if (Запись_ID > 0)
                {
                    Cursor cursor=AppState.db.getBuyer(Запись_ID);

                    // An empty cursor leaves ТекПокупатель and the selected tab unchanged.
                    if (cursor.moveToFirst()) {
                        int type = cursor.getInt(cursor.getColumnIndex("BUYER_TYPE"));

                        ТекПокупатель.Наименование = cursor.getString(cursor.getColumnIndex("BUYER_NAME"));
                        ТекПокупатель.НомерТелефона = cursor.getString(cursor.getColumnIndex("BUYER_TELEPHONE"));
                        ТекПокупатель.ЭлПочта = cursor.getString(cursor.getColumnIndex("BUYER_EMAIL"));

                        ТекПокупатель.ТипПокупателя = type;
                        // The stored type doubles as the tab index, so type 1 opens the legal
                        // entity page.
                        viewPager.setCurrentItem(type);

                        // INN is read only for a legal entity; for an individual the static record
                        // keeps whatever INN it held before.
                        if (type == 1) {
                            ТекПокупатель.ИНН = cursor.getString(cursor.getColumnIndex("BUYER_INN"));
                        }
                    }
                    cursor.close();
                }
            }
        }

        // Outside directory editing, opens on the tab of the buyer already attached, taken from
        // AppState. A value of -1 leaves the first tab.
        if (AppState.Покупатель_Тип > -1 && (НоваяЗапись || !РежимРедактирования))
        {
            viewPager.setCurrentItem(AppState.Покупатель_Тип);
        }

        setTitle("Покупатель");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu Menu) {
        // The save, load and clear menu appears only when choosing a buyer for the receipt;
        // directory editing and new records get no menu.
        if ((!РежимРедактирования) && (!НоваяЗапись)) {
            getMenuInflater().inflate(R.menu.menu_pokupatel, Menu);
        }
        return true;
    }

    /**
     * Public with a single MenuItem parameter, the signature that a menu item's android:onClick
     * attribute requires.
     */
    public void меню_Сохранить(MenuItem item) {
        Сохранить();
    }

    public void меню_Загрузить(MenuItem item) {
        Загрузить();
    }

    /**
     * Clearing also detaches the buyer from the receipt at once, so it asks for confirmation
     * first; setCancelable(false) keeps the dialog from closing on a tap outside it.
     */
    public void меню_Очистить(MenuItem item) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Очистить").setMessage("Вы хотите удалить данные о покупателе?").setCancelable(false).setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int id) {
                Очистить();
            }
        }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog ad = adb.create();
        ad.show();
    }

    /**
     * Builds a two-digit slot number from a zero-based index. For 0, "00" + "1" gives "001", the
     * last two characters give "01", and the result is "01. "; for 9 it gives "10. ". An index of
     * 99 or more would keep only its last two digits.
     */
    static String ПолучитьПрефиксНазванияСлота(int индекс) {
        String сНомерСлота = "00" + Integer.toString(индекс + 1);
        сНомерСлота = сНомерСлота.substring(сНомерСлота.length() - 2) + ". ";
        return сНомерСлота;
    }

    /**
     * Validates the form into a fresh record first, so nothing can be saved while a field shows an
     * error; then it lists the stored slots and asks for a slot and a name.
     */
    private void Сохранить() {
        BuyerRecord Тек = new BuyerRecord();

        if (!ПроверкаЗаполненныхДанных(Тек)) {
            return;
        }

        // Ten labels, filled first with the stored names in key order and then with free slots, so
        // a slot's number is its position in the stored object and not a fixed id.
        final String[] НаименованиеСлота = new String[10];

        Map<String, String> savedPokupatel = new LinkedHashMap<String, String>();

        String key = "savedPokupatel";

        // All snapshots live as one JSON string under this key, in a private preferences file with
        // the same name; Загрузить and the OK handler below use the same pair.
        SharedPreferences shprefPokupatel = getSharedPreferences(key, MODE_PRIVATE);

        String jsonSavedPokupatel = shprefPokupatel.getString(key, null);

        int k = 0;
        String sKey;
        JSONObject carroJSON;
        if (jsonSavedPokupatel != null) {
            try {
                carroJSON = new JSONObject(jsonSavedPokupatel);

                Iterator<String> keys = carroJSON.keys();

                while (keys.hasNext()) {
                    sKey = keys.next();

                    // Keys that are empty strings are skipped and not counted, so they take no
                    // slot.
                    if (!sKey.equalsIgnoreCase("")) {
                        try {
                            savedPokupatel.put(sKey, carroJSON.get(sKey).toString());

                            НаименованиеСлота[k] = ПолучитьПрефиксНазванияСлота(k) + sKey;
                        }
                        catch (JSONException exc)
                        {
                            // A key whose value cannot be read gets no label and no map entry, and
                            // does not advance k.
                            continue;
                        }
                        k = k + 1;
                    }

                }
            } catch (JSONException exc) {
                // Unparsable stored data ends the save without any dialog or message.
                return;
            }
        }

        // Pads the remaining labels; with three stored names, indexes 3 to 9 become "04. <Пустой
        // слот>" through "10. <Пустой слот>".
        for(;k < 10; k++)
        {
            НаименованиеСлота[k] = ПолучитьПрефиксНазванияСлота(k) + ПУСТОЙ_СЛОТ;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выберите слот для сохранения");
        builder.setItems(НаименованиеСлота,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {


                final EditText input = new EditText(Spr_PokupatelCard.this);

                // Занятый слот предлагает своё имя, пустой - наименование покупателя
                if (!НаименованиеСлота[item].equalsIgnoreCase(ПолучитьПрефиксНазванияСлота(item) + ПУСТОЙ_СЛОТ))
                {
                    String СтароеИмяСлота = НаименованиеСлота[item];
                    // Strips the prefix: the kept length is the label length minus the prefix
                    // length. For "03. Иванов" (10 characters) and the prefix "03. " (4
                    // characters), the last 6 characters remain, "Иванов".
                    СтароеИмяСлота = СтароеИмяСлота.substring(СтароеИмяСлота.length() - (НаименованиеСлота[item].length() - ПолучитьПрефиксНазванияСлота(item).length()));
                    input.setText(СтароеИмяСлота);
                    input.selectAll();
                }
                else
                {
                    // For a free slot the buyer's trimmed name becomes the suggested slot name;
                    // the input stays empty when there is no name.
                    if (!Тек.Наименование.equals(""))
                    {
                        input.setText(Тек.Наименование.trim());
                    }
                }

                // Имя слота без префикса с номером
                String СтароеИмяСлота = НаименованиеСлота[item];
                СтароеИмяСлота = СтароеИмяСлота.substring(СтароеИмяСлота.length() - (НаименованиеСлота[item].length() - ПолучитьПрефиксНазванияСлота(item).length()));

                AlertDialog.Builder builder = new AlertDialog.Builder(Spr_PokupatelCard.this);

                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                builder.setTitle("Введите имя записи");
                builder.setView(input);
                // For a free slot this holds the free-slot text, which the OK handler then removes
                // from the map; that has an effect only if a stored name equals that text.
                final String finalСтароеИмяСлота1 = СтароеИмяСлота;


                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // An empty name is refused; a name made only of spaces passes, because
                        // nothing is trimmed here.
                        if (input.getText().toString().equalsIgnoreCase("")) {
                            Окошко("Имя слота не может быть пустым. Сохранение не произошло", true);
                            dialog.cancel();
                            return;
                        }

                        // Saving a new name into an occupied slot renames it: the old key is
                        // dropped before the new one is put. If the typed name matches another
                        // stored slot, that entry is overwritten and the number of stored slots
                        // drops by one.
                        if (!finalСтароеИмяСлота1.equals(input.getText().toString())) {
                            savedPokupatel.remove(finalСтароеИмяСлота1);
                        }
                        // Putting an existing key keeps its position in the LinkedHashMap, so
                        // overwriting does not renumber the slots; a new key goes to the end of
                        // the map.
                        savedPokupatel.put(input.getText().toString(), saveПокупатель(Тек));
                        JSONObject j = new JSONObject(savedPokupatel);

                        SharedPreferences shprefPokupatel = getSharedPreferences("savedPokupatel", MODE_PRIVATE);

                        // commit writes synchronously, so the data is stored before the success
                        // toast appears.
                        shprefPokupatel.edit().putString("savedPokupatel", j.toString()).commit();

                        Окошко("Успешно сохранено", false);
                    }
                });

                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        builder.setCancelable(true);
        // setCancelable(true) lets a tap outside close the slot list without saving anything.
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Serializes a buyer under the same keys that loadПокупатель reads back, so renaming any key
     * stops existing snapshots from loading. On JSONException it returns an empty string, which
     * would be stored as the slot value and later make loadПокупатель return without changing any
     * field.
     */
    private String saveПокупатель(BuyerRecord Покупатель) {
        final JSONObject stJSON = new JSONObject();

        try {
            stJSON.put("ТипПокупателя", Покупатель.ТипПокупателя);
            stJSON.put("Наименование", Покупатель.Наименование);
            stJSON.put("Телефон", Покупатель.НомерТелефона);
            stJSON.put("ЭлАдрес", Покупатель.ЭлПочта);
            stJSON.put("ИНН", Покупатель.ИНН);

        } catch (JSONException e) {
            return "";
        }
        return  stJSON.toString();
    }

    /**
     * Shows a long toast from the application context; error messages get a solid red background.
     */
    private void Окошко(String message, boolean ошибка) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        View view = toast.getView();

        if (ошибка)
        {
            view.setBackgroundColor(Color.parseColor("#FFFF0000"));
        }

        toast.show();
    }

    /**
     * Turns off the error state and empties its text, resetting the field's error line.
     */
    private void ОтключитьОшибку(TextInputLayout TextInputErr) {
        TextInputErr.setErrorEnabled(false);
        TextInputErr.setError("");
    }

    /**
     * Sets the form's buyer as the receipt buyer: the validated values go into the shared AppState
     * fields, the phone first passed through PhoneNumber.Phone_Обработать, and then the screen
     * closes. A fully empty form passes with type -1, which detaches any buyer.
     */
    public void кнСохранитьВ_Чек(View view) {
        BuyerRecord Покупатель = new BuyerRecord();

        if (!ПроверкаЗаполненныхДанных(Покупатель))
        {
            return;
        }

        // onCreate reads this type the next time the screen opens to choose the starting tab.
        AppState.Покупатель_Тип = Покупатель.ТипПокупателя;
        AppState.Покупатель_Наименование = Покупатель.Наименование;
        AppState.Покупатель_Телефон = PhoneNumber.Phone_Обработать(Покупатель.НомерТелефона);
        AppState.Покупатель_ЭлПочта = Покупатель.ЭлПочта;
        AppState.Покупатель_ИНН = Покупатель.ИНН;

        onBackPressed();
    }

    /**
     * Fills the given record from the visible tab and returns whether it passed. It clears the
     * other tab's inputs so only the visible buyer type survives, resets earlier error marks,
     * checks phone and email for either type, and for a legal entity requires name and INN
     * together. The checks do not stop at the first failure, so every failing field is marked at
     * once.
     */
    private boolean ПроверкаЗаполненныхДанных(BuyerRecord Покупатель)
    {
        // The visible tab is the buyer type: 0 is an individual, 1 a legal entity.
        final int вид_покупателя = viewPager.getCurrentItem();
        Покупатель.ТипПокупателя = вид_покупателя;

        EditText виджет_НомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР);
        EditText виджет_ЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР);
        EditText виджет_НаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР);
        EditText виджет_ИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР);

        EditText виджет_ЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ);
        EditText виджет_НомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ);
        EditText виджет_НаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ);

        TextInputLayout виджет_ОшибкаИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР1);
        final TextInputLayout виджет_ОшибкаНаименованиеЮридическогоЛица;
        final TextInputLayout виджет_ОшибкаНомерТелефонаЮридическогоЛица;
        final TextInputLayout виджет_ОшибкаЭлПочтаЮридическогоЛица;
        final TextInputLayout виджет_ОшибкаНомерТелефонаФизГическоеЛицо;
        final TextInputLayout виджет_ОшибкаЭлПочтаФизическоеЛицо;

        // Поля ошибок активной вкладки
        final TextInputLayout виджет_ОшибкаНомерТелефона;
        final TextInputLayout виджет_ОшибкаЭлПочта;

        final String сЭлПочта;
        final String сТелефон;
        final String сИНН;
        final String сНаименование;

        boolean ПроверкаНеудачна = false;

        ОтключитьОшибку(виджет_ОшибкаИННЮридическогоЛица);

        // Validating on the individual tab wipes every legal entity input, INN included, so
        // anything typed on the hidden tab is lost.
        if (вид_покупателя == 0)
        {
            виджет_НомерТелефонаЮридическогоЛица.setText("");
            виджет_ЭлПочтаЮридическогоЛица.setText("");
            виджет_НаименованиеЮридическогоЛица.setText("");
            виджет_ИННЮридическогоЛица.setText("");


            виджет_ОшибкаНомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР1);
            виджет_ОшибкаЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР1);
            виджет_ОшибкаНаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР1);

            ОтключитьОшибку(виджет_ОшибкаНомерТелефонаЮридическогоЛица);
            ОтключитьОшибку(виджет_ОшибкаЭлПочтаЮридическогоЛица);
            ОтключитьОшибку(виджет_ОшибкаНаименованиеЮридическогоЛица);
            ОтключитьОшибку(виджет_ОшибкаИННЮридическогоЛица);

            виджет_ОшибкаНомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ1);
            виджет_ОшибкаЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ1);

            виджет_ОшибкаНомерТелефона = виджет_ОшибкаНомерТелефонаФизГическоеЛицо;
            виджет_ОшибкаЭлПочта = виджет_ОшибкаЭлПочтаФизическоеЛицо;

            сТелефон = виджет_НомерТелефонаФизГическоеЛицо.getText().toString().trim();
            сЭлПочта = виджет_ЭлПочтаФизическоеЛицо.getText().toString().trim();

            Покупатель.НомерТелефона = сТелефон;
            Покупатель.ЭлПочта = сЭлПочта;
            Покупатель.Наименование = виджет_НаименованиеФизическоеЛицо.getText().toString().trim();
            // An individual record always has an empty INN.
            Покупатель.ИНН = "";
        }
        else
        {
            // For a legal entity the individual tab is wiped instead.
            виджет_НомерТелефонаФизГическоеЛицо.setText("");
            виджет_ЭлПочтаФизическоеЛицо.setText("");
            виджет_НаименованиеФизическоеЛицо.setText("");

            виджет_ОшибкаНомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ1);
            виджет_ОшибкаЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ1);
            final TextInputLayout виджет_ОшибкаНаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ1);

            ОтключитьОшибку(виджет_ОшибкаНомерТелефонаФизГическоеЛицо);
            ОтключитьОшибку(виджет_ОшибкаЭлПочтаФизическоеЛицо);
            ОтключитьОшибку(виджет_ОшибкаНаименованиеФизическоеЛицо);


            виджет_ОшибкаНаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР1);
            виджет_ОшибкаНомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР1);
            виджет_ОшибкаЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР1);

            виджет_ОшибкаНомерТелефона = виджет_ОшибкаНомерТелефонаЮридическогоЛица;
            виджет_ОшибкаЭлПочта = виджет_ОшибкаЭлПочтаЮридическогоЛица;

            сТелефон = виджет_НомерТелефонаЮридическогоЛица.getText().toString().trim();
            сЭлПочта = виджет_ЭлПочтаЮридическогоЛица.getText().toString().trim();

            сИНН = виджет_ИННЮридическогоЛица.getText().toString().trim();
            сНаименование = виджет_НаименованиеЮридическогоЛица.getText().toString().trim();

            Покупатель.НомерТелефона = сТелефон;
            Покупатель.ЭлПочта = сЭлПочта;
            Покупатель.Наименование = сНаименование;
            Покупатель.ИНН = сИНН;
        }

        // Phone and email are optional: the helpers accept an empty string, and only text that was
        // entered is checked.
        if (!ПроверитьТелефон(сТелефон))
        {
            ПроверкаНеудачна = true;

            виджет_ОшибкаНомерТелефона.setErrorEnabled(true);
            виджет_ОшибкаНомерТелефона.setError("Некорректный номер телефона");
        }
        else ОтключитьОшибку(виджет_ОшибкаНомерТелефона);

        if (!ПроверитьEmail(сЭлПочта))
        {
            ПроверкаНеудачна = true;

            виджет_ОшибкаЭлПочта.setErrorEnabled(true);
            виджет_ОшибкаЭлПочта.setError("Некорректный адрес E-mail");
        }
        else ОтключитьОшибку(виджет_ОшибкаЭлПочта);

        // For a legal entity, a name with an empty or invalid INN marks the INN field, and an INN
        // with no name marks the name field; both empty passes.
        if (вид_покупателя == 1)
        {
            if (!Покупатель.Наименование.equals("")) {
                // ПроверитьИНН treats an empty INN as valid, so the empty case is tested here
                // separately.
                if (Покупатель.ИНН.trim().equals("") || (!ПроверитьИНН(Покупатель.ИНН))) {
                    ПроверкаНеудачна = true;

                    виджет_ОшибкаИННЮридическогоЛица.setErrorEnabled(true);
                    виджет_ОшибкаИННЮридическогоЛица.setError("Некорректный ИНН");
                }
            }

            if (!Покупатель.ИНН.equals("")) {
                if (Покупатель.Наименование.equals("")) {
                    ПроверкаНеудачна = true;

                    виджет_ОшибкаНаименованиеЮридическогоЛица.setErrorEnabled(true);
                    виджет_ОшибкаНаименованиеЮридическогоЛица.setError("Наименование организации не может быть пустым");
                }
            }
        }

        if (ПроверкаНеудачна) {
            return false;
        } else {
            // если ничего не заполнено, тип покупателя сбрасывается
            if (Покупатель.ЭлПочта.trim().equals("") && Покупатель.НомерТелефона.trim().equals("") && Покупатель.Наименование.trim().equals("") && Покупатель.ИНН.trim().equals(""))
            {
                Покупатель.ТипПокупателя = -1;
            }
            return true;
        }
    }

    /**
     * An empty value means none was given and is accepted; otherwise the answer comes from
     * PhoneNumber.validatePhoneNumber.
     */
    public boolean ПроверитьТелефон(String Телефон) {
        if (Телефон.equals("")) return true;

        PhoneNumber Номер = new PhoneNumber();

        Boolean ТелефонКорректен = Номер.validatePhoneNumber(Телефон);

        if (ТелефонКорректен) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern for email, using validateEmail on a new PhoneNumber instance.
     */
    private boolean ПроверитьEmail(String ЭлПочта) {
        if (ЭлПочта.equals("")) return true;

        PhoneNumber Номер = new PhoneNumber();

        Boolean ЭлПочтаКорректен = Номер.validateEmail(ЭлПочта);

        if (ЭлПочтаКорректен) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern for INN through isValidINN; this returns true for an empty INN, and the name
     * check in validation rejects that case where an INN is required.
     */
    private boolean ПроверитьИНН(String ИНН) {
        if (ИНН.equals("")) return true;

        PhoneNumber Номер = new PhoneNumber();

        Boolean ИННКорректен = Номер.isValidINN(ИНН);

        if (ИННКорректен) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists the stored slot names, without number prefixes and in stored key order, and loads the
     * chosen one into the form. Unlike Сохранить it runs no validation and leaves free slots out,
     * so the list can be shorter than ten.
     */
    private void Загрузить() {
        Map<String, String> savedPokupatel = new LinkedHashMap<String, String>();

        String key = "savedPokupatel";

        SharedPreferences shprefPokupatel = getSharedPreferences(key, MODE_PRIVATE);

        String jsonSavedPokupatel = shprefPokupatel.getString(key, null);

        String sKey;
        JSONObject carroJSON;
        final ArrayList<String> list = new ArrayList<>();
        if (jsonSavedPokupatel != null) {
            try {
                carroJSON = new JSONObject(jsonSavedPokupatel);

                Iterator<String> keys = carroJSON.keys();

                while (keys.hasNext()) {
                    sKey = keys.next();

                    if (!sKey.equalsIgnoreCase("")) {
                        try {
                            savedPokupatel.put(sKey, carroJSON.get(sKey).toString());
                        }
                        catch (JSONException e)
                        {
                            continue;
                        }
                        // Only keys that were added to the map are listed, so the names and the
                        // map entries stay in step for the lookup by name below.
                        list.add(sKey);
                    }
                }

            } catch (JSONException e) {
                // Unparsable stored data ends the action without a message, unlike the empty case
                // below.
                return;
            }
        }

        // Both cases end here with an error toast: nothing is stored, or no stored entry could be
        // read.
        if (savedPokupatel.isEmpty()) {
            Окошко("Нет сохраненных элементов", true);
            return;
        }

        final String[] НаименованиеСлота = new String[list.size()];
        list.toArray(НаименованиеСлота);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выберите слот для загрузка");
        builder.setItems(НаименованиеСлота,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Looks up the snapshot by the clicked name; the success toast shows even when
                // loadПокупатель returns early on bad JSON or on type -1.
                loadПокупатель(savedPokupatel.get(НаименованиеСлота[item]));
                Окошко("Данные загружены", false);
            }
        });

        builder.setCancelable(true);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Parses one snapshot, writes it into the tab for its type, clears the other tab and every
     * error mark, and then shows that tab. Type -1, a snapshot of an empty form, changes nothing.
     * A missing key throws JSONException and ends the load without a message, possibly after the
     * other tab has already been cleared.
     */
    private void loadПокупатель(String КарточкаПокупателя) {
        String сНомерТелефона;
        String сЭлПочта;
        String сНаименование;
        String сИНН;
        int type;

        JSONObject carroJSON;

        try {
            carroJSON = new JSONObject(КарточкаПокупателя);

            type = carroJSON.getInt("ТипПокупателя");

            if (type == -1) {
                return;
            }

            EditText виджет_НомерТелефонаЮридическогоЛица;
            EditText виджет_ЭлПочтаЮридическогоЛица;
            EditText виджет_НаименованиеЮридическогоЛица;
            EditText виджет_ИННЮридическогоЛица;
            EditText виджет_ЭлПочтаФизическоеЛицо;
            EditText виджет_НомерТелефонаФизГическоеЛицо;
            EditText виджет_НаименованиеФизическоеЛицо;

            // Поля вкладки, в которую загружаются данные
            EditText виджет_НомерТелефона;
            EditText виджет_ЭлПочта;
            EditText виджет_Наименование;

            // Type 0 fills the individual tab after wiping the legal entity inputs; any other
            // value fills the legal entity tab after wiping the individual inputs.
            if (type == 0) {
                виджет_НомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР);
                виджет_ЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР);
                виджет_НаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР);
                виджет_ИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР);

                виджет_НомерТелефонаЮридическогоЛица.setText("");
                виджет_ЭлПочтаЮридическогоЛица.setText("");
                виджет_НаименованиеЮридическогоЛица.setText("");
                виджет_ИННЮридическогоЛица.setText("");

                final TextInputLayout виджет_ОшибкаНомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР1);
                final TextInputLayout виджет_ОшибкаЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР1);
                final TextInputLayout виджет_ОшибкаИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР1);
                final TextInputLayout виджет_ОшибкаНаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР1);

                ОтключитьОшибку(виджет_ОшибкаНомерТелефонаЮридическогоЛица);
                ОтключитьОшибку(виджет_ОшибкаЭлПочтаЮридическогоЛица);
                ОтключитьОшибку(виджет_ОшибкаНаименованиеЮридическогоЛица);
                ОтключитьОшибку(виджет_ОшибкаИННЮридическогоЛица);


                виджет_НомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ);
                виджет_ЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ);
                виджет_НаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ);


                final TextInputLayout виджет_ОшибкаНомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ1);
                final TextInputLayout виджет_ОшибкаЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ1);
                final TextInputLayout виджет_ОшибкаНаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ1);

                ОтключитьОшибку(виджет_ОшибкаНомерТелефонаФизГическоеЛицо);
                ОтключитьОшибку(виджет_ОшибкаЭлПочтаФизическоеЛицо);
                ОтключитьОшибку(виджет_ОшибкаНаименованиеФизическоеЛицо);

                виджет_НомерТелефона = виджет_НомерТелефонаФизГическоеЛицо;
                виджет_ЭлПочта = виджет_ЭлПочтаФизическоеЛицо;
                виджет_Наименование = виджет_НаименованиеФизическоеЛицо;
            }
            else
            {
                виджет_НомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ);
                виджет_ЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ);
                виджет_НаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ);

                виджет_НомерТелефонаФизГическоеЛицо.setText("");
                виджет_ЭлПочтаФизическоеЛицо.setText("");
                виджет_НаименованиеФизическоеЛицо.setText("");

                final TextInputLayout виджет_ОшибкаНомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ1);
                final TextInputLayout виджет_ОшибкаЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ1);
                final TextInputLayout виджет_ОшибкаНаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ1);

                ОтключитьОшибку(виджет_ОшибкаНомерТелефонаФизГическоеЛицо);
                ОтключитьОшибку(виджет_ОшибкаЭлПочтаФизическоеЛицо);
                ОтключитьОшибку(виджет_ОшибкаНаименованиеФизическоеЛицо);


                final TextInputLayout виджет_ОшибкаНомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР1);
                final TextInputLayout виджет_ОшибкаЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР1);
                final TextInputLayout виджет_ОшибкаИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР1);
                final TextInputLayout виджет_ОшибкаНаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР1);

                ОтключитьОшибку(виджет_ОшибкаНомерТелефонаЮридическогоЛица);
                ОтключитьОшибку(виджет_ОшибкаЭлПочтаЮридическогоЛица);
                ОтключитьОшибку(виджет_ОшибкаНаименованиеЮридическогоЛица);
                ОтключитьОшибку(виджет_ОшибкаИННЮридическогоЛица);


                виджет_НомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР);
                виджет_ЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР);
                виджет_НаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР);
                виджет_ИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР);

                виджет_НомерТелефона = виджет_НомерТелефонаЮридическогоЛица;
                виджет_ЭлПочта = виджет_ЭлПочтаЮридическогоЛица;
                виджет_Наименование = виджет_НаименованиеЮридическогоЛица;
            }

            сНаименование = carroJSON.getString("Наименование");
            сНомерТелефона = carroJSON.getString("Телефон");
            сЭлПочта = carroJSON.getString("ЭлАдрес");

            виджет_Наименование.setText(сНаименование);
            виджет_НомерТелефона.setText(сНомерТелефона);
            виджет_ЭлПочта.setText(сЭлПочта);

            // INN is read and shown only for type 1, so other types load even without an ИНН key.
            if (type == 1)
            {
                сИНН = carroJSON.getString("ИНН");
                виджет_ИННЮридическогоЛица.setText(сИНН);
            }

            // Shows the tab the data went into, so a later validation reads the matching buyer
            // type.
            viewPager.setCurrentItem(type);

        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Empties both tabs, turns off every error mark and resets the receipt buyer in AppState to no
     * buyer, type -1. Unlike ОтключитьОшибку, it only disables the errors and leaves their text as
     * it was.
     */
    private void Очистить(){

        final EditText виджет_НомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ);
        final EditText виджет_ЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ);
        final EditText виджет_НаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ);


        виджет_НомерТелефонаФизГическоеЛицо.setText("");
        виджет_ЭлПочтаФизическоеЛицо.setText("");
        виджет_НаименованиеФизическоеЛицо.setText("");


        final TextInputLayout виджет_ОшибкаНомерТелефонаФизГическоеЛицо = findViewById(R.id.НомерТелефона_ФИЗ1);
        final TextInputLayout виджет_ОшибкаЭлПочтаФизическоеЛицо = findViewById(R.id.ЭлПочта_ФИЗ1);
        final TextInputLayout виджет_ОшибкаНаименованиеФизическоеЛицо = findViewById(R.id.Наименование_ФИЗ1);

        виджет_ОшибкаНомерТелефонаФизГическоеЛицо.setErrorEnabled(false);
        виджет_ОшибкаЭлПочтаФизическоеЛицо.setErrorEnabled(false);
        виджет_ОшибкаНаименованиеФизическоеЛицо.setErrorEnabled(false);

        final EditText виджет_НомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР);
        final EditText виджет_ЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР);
        final EditText виджет_НаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР);
        final EditText виджет_ИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР);


        виджет_НомерТелефонаЮридическогоЛица.setText("");
        виджет_ЭлПочтаЮридическогоЛица.setText("");
        виджет_НаименованиеЮридическогоЛица.setText("");
        виджет_ИННЮридическогоЛица.setText("");

        final TextInputLayout виджет_ОшибкаНомерТелефонаЮридическогоЛица = findViewById(R.id.НомерТелефона_ЮР1);
        final TextInputLayout виджет_ОшибкаЭлПочтаЮридическогоЛица = findViewById(R.id.ЭлПочта_ЮР1);
        final TextInputLayout виджет_ОшибкаНаименованиеЮридическогоЛица = findViewById(R.id.Наименование_ЮР1);
        final TextInputLayout виджет_ОшибкаИННЮридическогоЛица = findViewById(R.id.ИНН_ЮР1);

        виджет_ОшибкаНомерТелефонаЮридическогоЛица.setErrorEnabled(false);
        виджет_ОшибкаЭлПочтаЮридическогоЛица.setErrorEnabled(false);
        виджет_ОшибкаНаименованиеЮридическогоЛица.setErrorEnabled(false);
        виджет_ОшибкаИННЮридическогоЛица.setErrorEnabled(false);

        // The receipt loses its buyer here, without any save button being pressed.
        AppState.Покупатель_Телефон = "";
        AppState.Покупатель_ЭлПочта = "";
        AppState.Покупатель_Наименование = "";
        AppState.Покупатель_ИНН = "";
        AppState.Покупатель_Тип = -1;
    }

    /**
     * Main save button. In directory modes it adds or updates the row and closes only when the
     * returned ErrMessage.KOD is 0; on failure it shows the error dialog and keeps the form open.
     * In receipt mode it hands off to кнСохранитьВ_Чек. The directory gets the phone as typed,
     * while the receipt path normalizes it.
     */
    public void кнСохранить(View view) {
        BuyerRecord Покупатель = new BuyerRecord();

        if (!ПроверкаЗаполненныхДанных(Покупатель))
        {
            return;
        }

        if ((РежимРедактирования) || (НоваяЗапись))
        {
            if (НоваяЗапись)
            {
                ErrMessage ошибка = AppState.db.ДобавитьПокупателяВСправочник(Покупатель.Наименование, Покупатель.ТипПокупателя, Покупатель.НомерТелефона, Покупатель.ЭлПочта, Покупатель.ИНН);

                if (ошибка.KOD != 0) {
                    ошибка.showAlertDialog(this);

                    return;
                }
            }
            else
            {
                ErrMessage ошибка = AppState.db.ОбновитьПокупателяВСправочнике(Запись_ID, Покупатель.Наименование, Покупатель.ТипПокупателя, Покупатель.НомерТелефона, Покупатель.ЭлПочта, Покупатель.ИНН);

                if (ошибка.KOD != 0) {
                    ошибка.showAlertDialog(this);

                    return;
                }
            }

            onBackPressed();
        }
        else
        {
            // кнСохранитьВ_Чек does not use its view argument, so null is passed.
            кнСохранитьВ_Чек(null);
        }
    }

    /**
     * Events are swallowed only when a scanner descriptor is configured and the event has a
     * device; otherwise every key event takes the normal route.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // события от HID-сканера штрихкодов не передаются дальше
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) &&
                event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Page order sets the buyer type codes used throughout: position 0 is the individual fragment,
     * position 1 the legal entity fragment. TAB_TITLES must keep the same order and have as many
     * entries as getCount returns.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        @StringRes
        private final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2};
        private final Context mContext;

        public SectionsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return  new spr_pokupatel_card_fiz_lico();
                case 1:
                    return  new spr_pokupatel_card_ur_lico();
            }

            // Not reached for the two positions that getCount reports.
            return null;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mContext.getResources().getString(TAB_TITLES[position]);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
