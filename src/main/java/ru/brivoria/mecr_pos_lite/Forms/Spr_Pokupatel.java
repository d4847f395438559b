/*
 * Shows the buyer directory as a searchable list; a tap copies the chosen buyer into AppState
 * fields and closes the screen. Search text changes and onStart restart loader 0. onCreateLoader
 * passes the raw text to MyCursorLoader, which trims it, queries AppState.db.getBuyers off the
 * main thread and hands the cursor to MySimpleCursorAdapter via onLoadFinished. The adapter hides
 * the INN for type 0 buyers and puts the email in the phone slot when the phone is empty. Context
 * menu entries edit a buyer in Spr_PokupatelCard or delete it after confirmation, and scanner key
 * events are swallowed.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Lists buyers filtered by the search field. Tapping a row copies that buyer into the fields of
 * AppState and closes the screen.
 */
public class Spr_Pokupatel extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int CM_DELETE_ID = 1;
    private static final int CM_EDIT_ID = 2;

    /**
     * The filter text is handed to MyCursorLoader when the loader is created.
     */
    private EditText Поиск;
    /**
     * Clear button for the search field, visible only while the search text is non-empty.
     */
    private TextView ПоискУдалить;

    ListView lvData;
    SimpleCursorAdapter scAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_pokupatel);

        lvData = findViewById(R.id.Buyer_myListview);

        // Mapped by position to the view ids in "to"; the BUYER_TELEPHONE view is then rewritten
        // by MySimpleCursorAdapter.setViewText.
        String[] from = new String[]{"BUYER_NAME", "BUYER_TELEPHONE", "BUYER_INN"};

        int[] to = new int[]{R.id.bueyr_list_Наименование, R.id.bueyr_list_Телефон, R.id.bueyr_list_ИНН};

        // Flags 0 registers no content observer, so rows change only when onLoadFinished swaps in
        // a new cursor. Besides the mapped columns, the query must include _id, BUYER_TYPE and
        // BUYER_EMAIL, because the adapter and handlers read them.
        scAdapter = new MySimpleCursorAdapter(this, R.layout.item_buyer_list, null, from, to, 0);
        lvData.setAdapter(scAdapter);
        lvData.setOnItemClickListener(ListViewClick);

        registerForContextMenu(lvData);


        ПоискУдалить = findViewById(R.id.Buyer_Поиск_Удалить);
        ПоискУдалить.setVisibility(View.GONE);

        Поиск = findViewById(R.id.Buyer_Поиск);
        // Set before the watcher is attached, so no load starts here; onStart does the first load.
        Поиск.setText("");

        Поиск.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // always called after text has changed

                if (s.length() > 0) ПоискУдалить.setVisibility(View.VISIBLE);
                else ПоискУдалить.setVisibility(View.GONE);

                // restartLoader replaces loader 0 and calls onCreateLoader again, which reads the
                // current search text.
                getSupportLoaderManager().restartLoader(0, null, Spr_Pokupatel.this);
            }

        });


        setTitle("Покупатели");

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        MyCursorLoader loader = new MyCursorLoader(this, AppState.db);
        // The text is passed untrimmed and loadInBackground trims it, so "  Пет " searches for
        // "Пет".
        loader.Фильтр = Поиск.getText().toString();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onStart(){
        super.onStart();
        // Reloads on every return to this screen, so buyers added or edited in the card appear.
        getSupportLoaderManager().restartLoader(0, null, Spr_Pokupatel.this);
    }

    static class MyCursorLoader extends CursorLoader {

        DB db;
        String Фильтр = "";

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = db.getBuyers(Фильтр.trim());
            return cursor;
        }

    }

    private final AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter returns its cursor moved to the tapped position, so the reads below come
            // from that row.
            Cursor cursor = (Cursor) lvData.getItemAtPosition(position);

            int Тип = cursor.getInt(cursor.getColumnIndex("BUYER_TYPE"));
            AppState.Покупатель_Наименование = cursor.getString(cursor.getColumnIndex("BUYER_NAME"));
            AppState.Покупатель_Телефон = cursor.getString(cursor.getColumnIndex("BUYER_TELEPHONE"));
            AppState.Покупатель_ЭлПочта = cursor.getString(cursor.getColumnIndex("BUYER_EMAIL"));
            AppState.Покупатель_Тип = Тип;
            // Only a type 1 buyer sets Покупатель_ИНН; for any other type this handler does not
            // write that field.
            if (Тип == 1) AppState.Покупатель_ИНН = cursor.getString(cursor.getColumnIndex("BUYER_INN"));

            // Closes through back navigation without setResult. The chosen buyer is passed only
            // through AppState.
            Spr_Pokupatel.this.onBackPressed();

        }
    };


    /**
     * Opens the card in create mode with Запись_ID 0; the new buyer appears when onStart reloads
     * the list.
     */
    public void кн_Добавить(View v) {
        Intent intent = new Intent(this, Spr_PokupatelCard.class);
        intent.putExtra("РежимРедактирования", false);
        intent.putExtra("НоваяЗапись", true);
        intent.putExtra("Запись_ID", 0);
        startActivity(intent);
    }

    public void кнПоискОчистить(View v) {
        // Clearing the text fires onTextChanged, which hides the clear button and reloads the
        // unfiltered list.
        Поиск.setText("");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_EDIT_ID, 0, "Редактировать");
        menu.add(0, CM_DELETE_ID, 0, "Удалить");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_DELETE_ID) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor cursor = (Cursor) lvData.getItemAtPosition(acmi.position);

            // The id and name are taken from the cursor before the dialog opens; the Да handler
            // uses only this id.
            final int Запись_id = cursor.getInt(cursor.getColumnIndex("_id"));
            String НаименованиеЗаписи = cursor.getString(cursor.getColumnIndex("BUYER_NAME"));

            String Текст = "Вы дейcтвительно хотите удалить покупателя \"" + НаименованиеЗаписи + "\" ?";

            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удаление покупателя"); // заголовок
            ad.setMessage(Текст); // сообщение
            ad.setCancelable(true);

            ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {

                    ErrMessage err = AppState.db.УдалитьПокупателяВСправочнике(Запись_id);

                    // KOD 0 means success; any other value shows err.Message in a dialog that
                    // cannot be cancelled by tapping outside.
                    if (err.KOD != 0) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(Spr_Pokupatel.this);
                        ad.setTitle("Ошибка при удалении"); // заголовок
                        ad.setMessage(err.Message); // сообщение
                        ad.setCancelable(false);
                        ad.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                            }
                        });

                        ad.create().show();
                    }
                    // Runs after any error dialog is shown, so the list reloads whether or not the
                    // delete succeeded.
                    getSupportLoaderManager().restartLoader(0, null, Spr_Pokupatel.this);
                }
            });
            ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });

            ad.create().show();

            return true;
        }

        if (item.getItemId() == CM_EDIT_ID) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor cursor = (Cursor) lvData.getItemAtPosition(acmi.position);

            // Opens the card in edit mode for this row's _id; this branch then returns the
            // superclass result.
            Intent intent = new Intent(this, Spr_PokupatelCard.class);
            intent.putExtra("РежимРедактирования", true);
            intent.putExtra("НоваяЗапись", false);
            intent.putExtra("Запись_ID", cursor.getInt(cursor.getColumnIndex("_id")));
            startActivity(intent);
        }


        return super.onContextItemSelected(item);
    }

    private class MySimpleCursorAdapter extends SimpleCursorAdapter {

        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * Called by super.bindView for each mapped column. For the phone view only, an empty phone
         * is replaced by BUYER_EMAIL when that is non-empty, and a non-empty phone is shown in the
         * form PhoneNumber.Телефон_Экран returns. If both are empty, the view stays blank.
         */
        @Override
        public void setViewText(TextView v, String text) {

            super.setViewText(v, text);

            if (v.getId() == R.id.bueyr_list_Телефон) {

                if (text.equals("")) {

                    // getCursor() is positioned on the row being bound, so this reads that buyer's
                    // email.
                    String ЭлПочта = getCursor().getString(
                            getCursor().getColumnIndex("BUYER_EMAIL")).toString();

                    if (!ЭлПочта.equals("")) {
                        v.setText(ЭлПочта);
                    }

                } else {
                    v.setText(PhoneNumber.Телефон_Экран(text));
                }
            }

        }

        @Override
        public void bindView(View view, Context context, Cursor c) {

            // BUYER_TYPE 0 hides the INN label and value, and every other type shows them. Both
            // branches set visibility because row views are reused for other buyers.
            int Тип_ID = c.getInt(getCursor().getColumnIndex("BUYER_TYPE"));
            if (Тип_ID == 0) {

                view.findViewById(R.id.bueyr_list_ИНН_Текст).setVisibility(View.GONE);
                view.findViewById(R.id.bueyr_list_ИНН).setVisibility(View.GONE);

            } else {

                view.findViewById(R.id.bueyr_list_ИНН_Текст).setVisibility(View.VISIBLE);
                view.findViewById(R.id.bueyr_list_ИНН).setVisibility(View.VISIBLE);

            }

            TextView Текст = (TextView) view.findViewById(R.id.bueyr_list_Телефон_Текст);
            // The label is reset on every bind for the same reason. It then switches to "E Mail:"
            // under the rule setViewText uses: phone empty and email non-empty.
            Текст.setText("Телефон:");

            String Телефон = c.getString(getCursor().getColumnIndex("BUYER_TELEPHONE")).toString();
            if (Телефон.equals("") && !c.getString(getCursor().getColumnIndex("BUYER_EMAIL")).toString().equals("")) {
                Текст.setText("E Mail:");
            }

            // Called last, so the visibility and label set above are in place before super binds
            // the mapped columns through setViewText.
            super.bindView(view, context, c);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Consumes key events from the input device whose descriptor equals
        // AppState.kkt.idHidScaner, so scanner keystrokes do not reach the search field or the
        // list. An empty idHidScaner or an event with no device skips the check.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

}
