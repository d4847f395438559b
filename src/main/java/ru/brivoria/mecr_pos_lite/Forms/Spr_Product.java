/*
 * Browses the product catalogue one folder at a time through a CursorLoader. Its query depends on
 * the folder code at the top of AppState.Folder_Stack and on the search text. Taps on folder rows
 * push or pop that stack and restart loader 0; onLoadFinished swaps in the new cursor and
 * refreshes the path label. Marking state lives in Отмеченные, and the adapter draws checkboxes
 * from it, so every change to the list ends in ОбновитьОтметки. Moving, deleting, and adding or
 * renaming a folder each clear the marks and reload the list afterwards.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.ProductFolderTree;
import ru.brivoria.mecr_pos_lite.R;

/**
 * Справочник товаров: папки и товары текущей папки (DB.getProducts). Путь от корня хранится в
 * AppState.Folder_Stack как коды папок, поэтому при повторном открытии справочник остаётся в той же
 * папке. Долгое нажатие отмечает строки: отмеченные переносятся в папку, выбранную в
 * ProductFolderTree, или удаляются (папка - вместе с содержимым); одна отмеченная строка
 * изменяется: товар - в карточке Spr_ProductCard, папка - переименованием. Товар и папка
 * добавляются в открытую папку. Сканированный штрихкод (обслуживающая активити опроса сканера
 * PRODUCT) становится текстом поиска. В режиме выбора (РежимВыбора) добавления нет, нажатие на
 * товар добавляет его в чек, а при вызове на результат возвращает его _id в "Ответ".
 */
public class Spr_Product extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code for ProductFolderTree. It is started by кнПереместить and checked in
     * onActivityResult.
     */
    private static final int ВЫБРАТЬ_ПАПКУ = 1;

    /**
     * Текст фильтра передаётся в MyCursorLoader при его создании.
     */
    private EditText Поиск;
    /**
     * Clear button for the search. It is visible only while the search text is non-empty.
     */
    private ImageView ПоискУдалить;

    /**
     * Read once from the intent. It hides the add buttons and the options menu, leaves out the
     * long-press listener, and makes a product tap select that product.
     */
    private boolean РежимВыбора = false;

    /**
     * Отмеченные строки в виде "признак папки:_id", так как _id папок и товаров пересекаются.
     */
    private final ArrayList<String> Отмеченные = new ArrayList<>();

    ListView lvData;
    /**
     * Created without a cursor; onLoadFinished supplies one through swapCursor.
     */
    SimpleCursorAdapter scAdapter;
    /**
     * Its visibility also serves as the marking-mode flag. Only while it is VISIBLE do taps toggle
     * marks and rows show checkboxes.
     */
    private LinearLayout МенюОтметки;
    private TextView ТекстОтметки;
    /**
     * Path of the open folder, rebuilt after each load.
     */
    private TextView Маршрут;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_product);

        РежимВыбора = getIntent().getBooleanExtra("РежимВыбора", false);

        lvData = findViewById(R.id.Product_myListview);
        String[] from = new String[]{"PROD_NAME", "PROD_PRICE"};
        int[] to = new int[]{R.id.Product_Наименование, R.id.Product_Цена};
        scAdapter = new MySimpleCursorAdapter(this, R.layout.item_product_list, null, from, to, 0);
        lvData.setAdapter(scAdapter);
        lvData.setOnItemClickListener(ListViewClick);
        // In selection mode marking cannot start from a long press.
        if (!РежимВыбора) lvData.setOnItemLongClickListener(ListViewLongClick);

        МенюОтметки = findViewById(R.id.Product_Menu_Select);
        МенюОтметки.setVisibility(View.GONE);
        ТекстОтметки = findViewById(R.id.Product_Menu_Select_Text);
        Маршрут = findViewById(R.id.Product_Маршрут);

        ПоискУдалить = findViewById(R.id.Product_Поиск_Удалить);
        ПоискУдалить.setVisibility(View.GONE);
        Поиск = findViewById(R.id.Product_Поиск);
        // This runs before the watcher is added, so it does not trigger a reload.
        Поиск.setText("");
        Поиск.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each text change drops all marks, so no row hidden by the new filter stays marked.
            // It then restarts the loader, and onCreateLoader reads the new text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ПоискУдалить.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                СнятьОтметки();
                getSupportLoaderManager().restartLoader(0, null, Spr_Product.this);
            }
        });

        if (РежимВыбора) {
            findViewById(R.id.Product_кн_ДобавитьТовар).setVisibility(View.GONE);
            findViewById(R.id.Product_кн_ДобавитьПапку).setVisibility(View.GONE);
        }

        setTitle(РежимВыбора ? "Выбор товара" : "Справочник товаров");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Сканированный штрихкод (USB-сервис или HID-сканер) ищется в справочнике.
        AppState.опросСканераШК.обслуживать(this, AppState.опросСканераШК.ОбслуживающаяАктивити_Значения.PRODUCT, Поиск);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppState.опросСканераШК.отпустить(this, AppState.опросСканераШК.ОбслуживающаяАктивити_Значения.PRODUCT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Перечитывается при каждом возврате, например после импорта справочника.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Код открытой папки: последний в AppState.Folder_Stack, 0 - корень.
     */
    static int ТекущаяПапка() {
        // Example: the stack [3, 17] means root, then folder 3, then folder 17, so 17 is returned.
        // An empty stack is the root, 0.
        return AppState.Folder_Stack.isEmpty() ? 0 : AppState.Folder_Stack.get(AppState.Folder_Stack.size() - 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // A new loader is built on each restart, so the filter is taken from Поиск at that moment.
        // The folder is read later, in loadInBackground.
        MyCursorLoader loader = new MyCursorLoader(this, AppState.db);
        loader.Фильтр = Поиск.getText().toString().trim();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        scAdapter.swapCursor(cursor);
        // The path is recomputed here because folder navigation and every edit both end in a
        // reload.
        Маршрут.setText(AppState.db.ПолучитьМаршрутПапки(ТекущаяПапка()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Static, so it holds no reference to the activity; ТекущаяПапка is static as well and reads
     * AppState directly.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;
        String Фильтр = "";

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on a background thread and reads Folder_Stack at that time. The folder listed
            // is the one current when loading runs, not when the loader was created.
            return db.getProducts(ТекущаяПапка(), Фильтр);
        }
    }

    /**
     * Строка ".." (переход вверх) отдаётся getProducts с _id 0 и кодом -1.
     */
    private static boolean этоВверх(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("PROD_CODE")) == -1;
    }

    private static String Ключ(Cursor cursor) {
        // Example: a folder row with flag 1 and _id 12 gives "1:12", and a product row with _id 12
        // gives "0:12". Other code splits keys on ':' and tests the "1:" prefix.
        return cursor.getInt(cursor.getColumnIndex("PROD_THIS_FOLDER")) + ":" + cursor.getInt(cursor.getColumnIndex("_id"));
    }

    private final AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) lvData.getItemAtPosition(position);

            // In marking mode a tap toggles the row's mark instead of opening it. The ".." row
            // cannot be marked.
            if (МенюОтметки.getVisibility() == View.VISIBLE) {
                if (!этоВверх(cursor)) Отметить(Ключ(cursor));
                return;
            }

            if (cursor.getInt(cursor.getColumnIndex("PROD_THIS_FOLDER")) != 0) {
                // ".." pops the last folder code. Any other folder pushes its PROD_CODE, not its
                // _id, and ТекущаяПапка later passes that code to getProducts.
                if (этоВверх(cursor)) AppState.Folder_Stack.remove(AppState.Folder_Stack.size() - 1);
                else AppState.Folder_Stack.add(cursor.getInt(cursor.getColumnIndex("PROD_CODE")));
                getSupportLoaderManager().restartLoader(0, null, Spr_Product.this);
                return;
            }

            // Only selection mode acts on a product tap here.
            if (РежимВыбора) ВыбратьТовар(cursor.getInt(cursor.getColumnIndex("_id")));
        }
    };

    private final AdapterView.OnItemLongClickListener ListViewLongClick = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) lvData.getItemAtPosition(position);
            // Returning true consumes the long press, so no click follows. The ".." row is
            // ignored.
            if (этоВверх(cursor)) return true;
            // A long press only adds a mark, and does nothing on a row already marked. A tap in
            // marking mode toggles instead.
            if (!Отмеченные.contains(Ключ(cursor))) Отметить(Ключ(cursor));
            return true;
        }
    };

    /**
     * Переключает отметку строки. Панель отметки видна, пока отмечена хотя бы одна строка.
     */
    private void Отметить(String ключ) {
        // The keys are Strings, so remove(Object) removes by value, not by index.
        if (Отмеченные.contains(ключ)) Отмеченные.remove(ключ);
        else Отмеченные.add(ключ);
        ОбновитьОтметки();
    }

    private void ОбновитьОтметки() {
        // Hiding the panel when the list empties is what ends marking mode after the last mark is
        // removed.
        МенюОтметки.setVisibility(Отмеченные.isEmpty() ? View.GONE : View.VISIBLE);
        ТекстОтметки.setText("Отмечено: " + Отмеченные.size());
        // Editing needs exactly one marked row, because кнИзменить reads only Отмеченные.get(0).
        findViewById(R.id.Product_Menu_Select_Edit).setVisibility(Отмеченные.size() == 1 ? View.VISIBLE : View.GONE);
        // Redraws the rows so that bindView shows or hides the checkboxes to match.
        scAdapter.notifyDataSetChanged();
    }

    private void СнятьОтметки() {
        Отмеченные.clear();
        ОбновитьОтметки();
    }

    public void кнОтметитьВсе(View v) {
        Cursor cursor = scAdapter.getCursor();
        // Only rows of the loaded, filtered cursor are marked. Keys already present are not added
        // a second time.
        if (cursor == null || !cursor.moveToFirst()) return;
        do {
            if (!этоВверх(cursor) && !Отмеченные.contains(Ключ(cursor))) Отмеченные.add(Ключ(cursor));
        } while (cursor.moveToNext());
        ОбновитьОтметки();
    }

    public void кнСнятьОтметки(View v) {
        СнятьОтметки();
    }

    /**
     * Открывает дерево папок: выбранной показана текущая папка, раскрыт путь к ней. Отмеченная папка
     * передаётся как tekFolder, чтобы её нельзя было перенести в неё саму или в её подпапки.
     */
    public void кнПереместить(View v) {
        Intent intent = new Intent(this, ProductFolderTree.class);
        // ProductFolderTree works with _id values, so the folder codes in Folder_Stack are turned
        // into _ids. For example, the stack [3, 17] becomes the _ids of folders 3 and 17, and the
        // last one becomes selectFolderId.
        int[] путь = new int[AppState.Folder_Stack.size()];
        // At the root (empty stack) this stays -1, the catalogue root. If a code is not found, its
        // slot stays 0 and the previous _id remains selected.
        int idПапки = -1;
        for (int i = 0; i < путь.length; i++) {
            Cursor папка = AppState.db.ПолучитьГруппуПоКоду(AppState.Folder_Stack.get(i));
            if (папка.moveToFirst()) путь[i] = idПапки = папка.getInt(папка.getColumnIndex("_id"));
            папка.close();
        }
        intent.putExtra("selectFolderId", idПапки);
        intent.putExtra("openFolder", путь);
        // Only the first marked folder is sent as tekFolder. onActivityResult still checks every
        // marked folder against the target.
        for (String ключ : Отмеченные) {
            if (ключ.startsWith("1:")) {
                Cursor папка = AppState.db.ПолучитьТовар(Integer.parseInt(ключ.substring(2)), 1);
                // tekFolder carries a folder code, not an _id.
                if (папка.moveToFirst()) intent.putExtra("tekFolder", папка.getInt(папка.getColumnIndex("PROD_CODE")));
                папка.close();
                break;
            }
        }
        startActivityForResult(intent, ВЫБРАТЬ_ПАПКУ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ВЫБРАТЬ_ПАПКУ || resultCode != RESULT_OK) return;

        // ProductFolderTree возвращает _id папки, корень "Справочник" - это -1.
        int idПапки = data.getIntExtra("Ответ", 0);
        int кодПапки = 0;
        // Both 0 and -1 leave кодПапки at 0, the root.
        if (idПапки > 0) {
            Cursor папка = AppState.db.ПолучитьТовар(idПапки, 1);
            if (папка.moveToFirst()) кодПапки = папка.getInt(папка.getColumnIndex("PROD_CODE"));
            папка.close();
        }
        // Holds the codes from the target up to the root. A marked folder whose code is in this
        // list is the target or one of its ancestors. Example: target 17 inside folder 3 gives
        // [17, 3], so marked folder 3 is skipped.
        ArrayList<Integer> путьЦели = ПутьПапки(кодПапки);
        for (String ключ : Отмеченные) {
            String[] часть = ключ.split(":");
            if (часть[0].equals("1")) {
                // Папка не переносится в саму себя или в свою подпапку.
                Cursor перенос = AppState.db.ПолучитьТовар(Integer.parseInt(часть[1]), 1);
                boolean вСебя = перенос.moveToFirst() && путьЦели.contains(перенос.getInt(перенос.getColumnIndex("PROD_CODE")));
                перенос.close();
                // A skipped folder stays where it is, and the remaining marked rows still move.
                if (вСебя) continue;
            }
            // The arguments are the _id, the folder flag and the new parent code. The first
            // failure shows its message and stops the loop, but rows already moved stay moved.
            ErrMessage err = AppState.db.изменитьПапку(Integer.parseInt(часть[1]), Integer.parseInt(часть[0]), кодПапки);
            if (err.KOD != 0) {
                err.showAlertDialog(this);
                break;
            }
        }
        // Marks are cleared and the list reloads even after a failure.
        СнятьОтметки();
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Коды папки с кодом кодПапки и всех её родительских папок до корня.
     */
    private static ArrayList<Integer> ПутьПапки(int кодПапки) {
        ArrayList<Integer> путь = new ArrayList<>();
        int код = кодПапки;
        // The walk stops at the root (0) or when a code repeats, so a parent chain that loops back
        // still ends.
        while (код != 0 && !путь.contains(код)) {
            путь.add(код);
            код = ProductFolderTree.получитьПапкуРодитель(код);
        }
        return путь;
    }

    public void кнУдалитьОтмеченные(View v) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Удаление");
        ad.setMessage("Удалить отмеченные элементы (" + Отмеченные.size() + ")? Папки удаляются вместе с содержимым.");
        ad.setCancelable(true);
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                for (String ключ : Отмеченные) {
                    String[] часть = ключ.split(":");
                    // Deletes one key at a time, passing the _id and the folder flag. The first
                    // failure shows its message and stops, and earlier deletions remain.
                    ErrMessage err = AppState.db.УдалитьТоварВСправочнике(Integer.parseInt(часть[1]), Integer.parseInt(часть[0]));
                    if (err.KOD != 0) {
                        err.showAlertDialog(Spr_Product.this);
                        break;
                    }
                }
                // Marks are cleared and the list reloads whether or not every deletion succeeded.
                СнятьОтметки();
                getSupportLoaderManager().restartLoader(0, null, Spr_Product.this);
            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        ad.create().show();
    }

    /**
     * Вызванный на результат (карточка пивного крана) справочник возвращает _id товара. Иначе товар
     * кладётся в AppState.данныеДобТовара и открывается в редакторе строки чека.
     */
    private void ВыбратьТовар(int idТовара) {
        // getCallingActivity is non-null only when this screen was started with
        // startActivityForResult, as Spr_Beer_Tap_Card does. A plain start takes the receipt path
        // below.
        if (getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("Ответ", idТовара);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // Цена 0: редактор строки берёт цену товара из справочника.
        AppState.данныеДобТовара = new AppState.БуфТовара(AppState.db.ПолучитьТовар(idТовара, 0), true, 0.0, "", "", 1, null, 1, null);
        startActivity(new Intent(this, AddTovar.class));
        // The catalogue closes after handing the product over, so leaving AddTovar does not return
        // here.
        finish();
    }

    /**
     * Новый товар в открытой папке.
     */
    public void кн_ДобавитьТовар(View v) {
        Intent intent = new Intent(this, Spr_ProductCard.class);
        intent.putExtra("РежимРедактирования", false);
        // Passes the open folder's code, not its _id. The card shows that folder's path and saves
        // the new product into it.
        intent.putExtra("КодПапки", ТекущаяПапка());
        startActivity(intent);
    }

    public void кн_ДобавитьПапку(View v) {
        // An _id of 0 tells ВвестиНаименованиеПапки to create a new folder.
        ВвестиНаименованиеПапки(0, "");
    }

    /**
     * Отмеченный товар открывается в карточке, отмеченная папка переименовывается.
     */
    public void кнИзменить(View v) {
        // The edit button shows only when exactly one row is marked, so get(0) is that row.
        String[] часть = Отмеченные.get(0).split(":");
        int id = Integer.parseInt(часть[1]);
        if (Integer.parseInt(часть[0]) == 0) {
            // Marks are cleared before the card opens; onStart reloads the list when the user
            // comes back.
            СнятьОтметки();
            Intent intent = new Intent(this, Spr_ProductCard.class);
            intent.putExtra("РежимРедактирования", true);
            intent.putExtra("Запись_ID", id);
            startActivity(intent);
            return;
        }
        Cursor папка = AppState.db.ПолучитьТовар(id, 1);
        // If the folder is no longer found, nothing opens.
        if (папка.moveToFirst()) ВвестиНаименованиеПапки(id, папка.getString(папка.getColumnIndex("PROD_NAME")));
        папка.close();
    }

    /**
     * Окно ввода наименования папки: для idПапки 0 папка добавляется в открытую папку (код выбирает
     * база), иначе переименовывается, её код и родитель остаются. Пустое наименование не
     * принимается, окно остаётся открытым.
     */
    private void ВвестиНаименованиеПапки(final int idПапки, String Наименование) {
        final EditText поле = new EditText(this);
        поле.setText(Наименование);
        final AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(idПапки == 0 ? "Новая папка" : "Папка")
                .setMessage("Наименование")
                .setView(поле)
                .setPositiveButton("OK", null)
                .setNegativeButton("Отмена", null)
                .create();
        ad.show();
        // getButton returns the button only after show(). Replacing its listener stops the dialog
        // from closing by itself, so an empty name keeps it open.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String текст = поле.getText().toString().trim();
            if (текст.equals("")) {
                поле.setError("Введите наименование папки");
                return;
            }
            ErrMessage err;
            // ТекущаяПапка is read when OK is pressed, so the folder goes into the folder open at
            // that moment.
            if (idПапки == 0) err = AppState.db.ДобавитьГруппуТовараВСправочник(0, текст, ТекущаяПапка());
            else {
                // The folder is read again so that its current code and parent are passed back
                // unchanged.
                Cursor папка = AppState.db.ПолучитьТовар(idПапки, 1);
                папка.moveToFirst();
                err = AppState.db.ОбновитьГруппуТовараВСправочнике(idПапки, папка.getInt(папка.getColumnIndex("PROD_CODE")),
                        текст, папка.getInt(папка.getColumnIndex("PROD_FOLDER_CODE")));
                папка.close();
            }
            // The dialog closes before any database error is shown, so a rejected name has to be
            // typed again.
            ad.dismiss();
            if (err.KOD != 0) err.showAlertDialog(this);
            СнятьОтметки();
            getSupportLoaderManager().restartLoader(0, null, this);
        });
    }

    public void кнПоискОчистить(View v) {
        // Goes through the TextWatcher, which hides the clear button, drops the marks and reloads
        // the list.
        Поиск.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Selection mode shows no options menu.
        if (!РежимВыбора) getMenuInflater().inflate(R.menu.menu_tovary, menu);
        return true;
    }

    public void меню_Импорт(MenuItem item) {
        Intent intent = new Intent(this, ImportProduct.class);
        intent.putExtra("ОриентацияЭкрана", getResources().getConfiguration().orientation);
        startActivity(intent);
    }

    public void меню_Экспорт(MenuItem item) {
        Intent intent = new Intent(this, Export_Product.class);
        intent.putExtra("ОриентацияЭкрана", getResources().getConfiguration().orientation);
        startActivity(intent);
    }

    /**
     * Папки получают значок папки, товары - цену; в режиме отметки виден флажок строки.
     */
    private class MySimpleCursorAdapter extends SimpleCursorAdapter {

        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void setViewText(TextView v, String text) {
            // Only the price column is formatted. For example, "12.5" becomes "12.50", using the
            // device locale's decimal separator. An empty text stays blank.
            if (v.getId() == R.id.Product_Цена && !text.trim().equals(""))
                text = String.format("%.2f", Double.parseDouble(text));
            super.setViewText(v, text);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            ImageView значек = view.findViewById(R.id.Product_Значек);
            if (c.getInt(c.getColumnIndex("PROD_THIS_FOLDER")) != 0) {
                // ".." gets the open-folder icon and other folders the closed one. Products hide
                // the icon with INVISIBLE, so the space it takes stays in place.
                значек.setImageResource(этоВверх(c) ? R.drawable.ic_folder_open : R.drawable.ic_folder);
                значек.setVisibility(View.VISIBLE);
            } else значек.setVisibility(View.INVISIBLE);

            ImageView выбор = view.findViewById(R.id.Product_выбор);
            // Checkboxes follow marking mode, which is the panel's visibility. This is why every
            // mark change calls notifyDataSetChanged.
            if (МенюОтметки.getVisibility() == View.VISIBLE && !этоВверх(c)) {
                выбор.setVisibility(View.VISIBLE);
                выбор.setImageResource(Отмеченные.contains(Ключ(c)) ? R.drawable.baseline_check_box_24 : R.drawable.baseline_check_box_outline_blank_24);
            } else выбор.setVisibility(View.GONE);

            // super.bindView fills the text views, calling setViewText above for each one.
            super.bindView(view, context, c);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // События HID-сканера собирает ScannerHid, полю поиска они не передаются.
        if (AppState.kkt.scannerHid != null && AppState.kkt.scannerHid.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
