/*
 * Shows the cashier directory as a searchable list and returns the tapped cashier's _id to the
 * calling activity. Every change of the search text and every onStart restarts loader 0.
 * onCreateLoader copies the trimmed text into a new MyCursorLoader, which queries
 * AppState.db.getCashiers off the main thread, and onLoadFinished hands the cursor to the adapter.
 * A context menu opens a row in Spr_Cashier_Card or deletes it after confirmation and then
 * reloads. Key events from the configured HID scanner device are swallowed, so they never reach
 * the search field.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

public class Spr_Cashiers extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ImageButton ПоискУдалить;

    /**
     * Item ids for the row context menu; onContextItemSelected dispatches on them, so they must
     * stay distinct.
     */
    private static final int CM_DELETE_ID = 1;
    private static final int CM_EDIT_ID = 2;

    /**
     * The filter text is read from this field on the main thread when each loader is created.
     */
    private EditText Поиск;

    ListView lvData;
    SimpleCursorAdapter scAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_cashiers);

        lvData = findViewById(R.id.Cashier_myListview);

        // Columns are matched by position to the view ids in "to": CASHIER_NAME fills the name
        // view and CASHIER_INN fills the INN view.
        String[] from = new String[]{"CASHIER_NAME", "CASHIER_INN"};

        int[] to = new int[]{R.id.Cashier_list_Наименование, R.id.Cashier_list_ИНН};

        // Starts with no cursor and flags 0, so it does not watch the data itself; rows change
        // only when onLoadFinished swaps in a new cursor. The query must return an _id column,
        // which CursorAdapter requires and the click handlers read.
        scAdapter = new SimpleCursorAdapter(this, R.layout.item_cashier_list, null, from, to, 0);
        lvData.setAdapter(scAdapter);
        lvData.setOnItemClickListener(ListViewClick);

        registerForContextMenu(lvData);


        ПоискУдалить = findViewById(R.id.Cashier_Поиск_Удалить);
        // The clear button is shown only while the search text is non-empty, and onTextChanged
        // keeps it in step.
        ПоискУдалить.setVisibility(View.GONE);

        Поиск = findViewById(R.id.Cashier_Поиск);
        // Runs before the watcher is attached, so it starts no load; the first load happens in
        // onStart.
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

                // restartLoader discards the current loader with id 0 and calls onCreateLoader
                // again, and that is the only point where the new search text is read.
                getSupportLoaderManager().restartLoader(0, null, Spr_Cashiers.this);
            }

        });

        lvData.setOnItemClickListener(ListViewClick);

        setTitle("Кассиры");

        AppState.kkt.scannerHid = null;
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Reloads each time the screen becomes visible, so cashiers added or edited in
        // Spr_Cashier_Card show up on return.
        getSupportLoaderManager().restartLoader(0, null, Spr_Cashiers.this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        MyCursorLoader loader = new MyCursorLoader(this, AppState.db);
        loader.filter = Поиск.getText().toString().trim();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter rebinds its rows to the cursor delivered by the latest restart.
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    static class MyCursorLoader extends CursorLoader {

        DB db;
        String filter = "";

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // The filter is read and trimmed when the loader is created, so "  Ива " searches for "Ива".
            Cursor cursor = db.getCashiers(filter);
            return cursor;
        }

    }

    private final AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // CursorAdapter returns its cursor already moved to the tapped position, so reading
            // _id here gives that row's id.
            Cursor cursor = (Cursor) lvData.getItemAtPosition(position);
            Intent intent = new Intent();

            int Запись_id = cursor.getInt(cursor.getColumnIndex("_id"));

            // The caller receives the id as an int under the key "Ответ" with RESULT_OK.
            intent.putExtra("Ответ", Запись_id);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    public void кн_Добавить(View v) {
        Intent intent = new Intent(this, Spr_Cashier_Card.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every options item, whatever its id, closes the screen with RESULT_CANCELED and no id.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();

        return true;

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

            // The id and name are copied out before the dialog opens; the Да handler uses only
            // this copy, not the cursor.
            final int Запись_id = cursor.getInt(cursor.getColumnIndex("_id"));
            String НаименованиеЗаписи = cursor.getString(cursor.getColumnIndex("CASHIER_NAME"));

            String Текст = "Вы дейcтвительно хотите удалить кассира \"" + НаименованиеЗаписи + "\" ?";

            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удаление кассира"); // заголовок
            ad.setMessage(Текст); // сообщение
            ad.setCancelable(true);

            ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    ErrMessage err = AppState.db.УдалитьКассираВСправочнике(Запись_id);

                    // A KOD other than 0 means the delete failed, and err.Message is shown in a
                    // dialog that cannot be cancelled by tapping outside.
                    if (err.KOD != 0) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(Spr_Cashiers.this);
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
                    getSupportLoaderManager().restartLoader(0, null, Spr_Cashiers.this);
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

            // Opens the card for an existing row, with edit mode on, new-record off and the row's
            // _id as Запись_ID; the list refreshes in onStart when the card closes. This branch
            // then returns the superclass result.
            Intent intent = new Intent(this, Spr_Cashier_Card.class);
            intent.putExtra("РежимРедактирования", true);
            intent.putExtra("НоваяЗапись", false);
            intent.putExtra("Запись_ID", cursor.getInt(cursor.getColumnIndex("_id")));
            startActivity(intent);
        }

        return super.onContextItemSelected(item);
    }

    public void кнПоискОчистить(View v) {
        Поиск.setText("");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Events whose input device descriptor equals AppState.kkt.idHidScaner are consumed by
        // returning true, so scanner keystrokes never reach the search field or the list. An empty
        // idHidScaner turns the check off, and events with no device pass through.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

}
