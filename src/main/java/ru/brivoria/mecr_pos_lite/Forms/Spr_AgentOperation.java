/*
 * Lists agent operations from db.getAgentOperation() through a background CursorLoader, which is
 * re-run on each onStart and after every add, rename or delete. Adding and renaming share one
 * input dialog, ВвестиНаименование, and id 0 selects add. A row tap either returns the _id to the
 * caller when the "РежимВыбора" extra is set, or opens the rename dialog. A long press offers edit
 * and delete. When AppState.isCloudBaseActivate is true, the add button is disabled, no context
 * menu is registered and taps only return a selection.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;

/**
 * Справочник агентских операций (AGENTS_OPERS). Добавление и изменение наименования - через окно
 * ввода, изменение и удаление предлагает контекстное меню строки. В режиме выбора (РежимВыбора)
 * нажатие на строку возвращает её _id в "Ответ". Пока активна CloudBase, справочник только для
 * просмотра (выбор остаётся).
 */
public class Spr_AgentOperation extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Item ids for the two context-menu entries; onContextItemSelected dispatches on them and
     * passes any other id to super.
     */
    private static final int CM_DELETE_ID = 1;
    private static final int CM_EDIT_ID = 2;

    ListView lvData;
    SimpleCursorAdapter scAdapter;
    boolean РежимВыбора = false;
    /**
     * Set once in onCreate; the tap listener reads it at click time, so it is filled in after the
     * listener is attached.
     */
    boolean толькоЧтение = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_agent_operation);

        РежимВыбора = getIntent().getBooleanExtra("РежимВыбора", false);

        lvData = findViewById(R.id.agent_op_myListview);
        String[] from = new String[]{DB.PAO_OPER_NAME};
        int[] to = new int[]{R.id.item_agent_Наименование};
        scAdapter = new SimpleCursorAdapter(this, R.layout.item_agent_list, null, from, to, 0);
        lvData.setAdapter(scAdapter);
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) lvData.getItemAtPosition(position);
                // Read before the branch because both the selection result and the rename dialog
                // need it.
                int Запись_id = cursor.getInt(cursor.getColumnIndex("_id"));
                if (РежимВыбора) {
                    Intent intent = new Intent();
                    intent.putExtra("Ответ", Запись_id);
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
                // In read-only mode a tap outside selection mode does nothing.
                if (!толькоЧтение)
                    ВвестиНаименование(Запись_id, cursor.getString(cursor.getColumnIndex(DB.PAO_OPER_NAME)));
            }
        });

        толькоЧтение = AppState.isCloudBaseActivate(this);
        if (толькоЧтение) {
            findViewById(R.id.agent_кн_Добавить).setEnabled(false);
        } else {
            // Registering only in writable mode means a long press shows no menu while read-only.
            registerForContextMenu(lvData);
        }

        setTitle("Агентские операции");
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    public void кн_Добавить(View v) {
        // Id 0 with empty text makes the dialog add a new operation.
        ВвестиНаименование(0, "");
    }

    /**
     * Окно ввода наименования: для Запись_id 0 операция добавляется, иначе переименовывается.
     * Пустое наименование не принимается, окно остаётся открытым.
     */
    private void ВвестиНаименование(final int Запись_id, String Наименование) {
        final EditText поле = new EditText(this);
        поле.setText(Наименование);
        final AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(Запись_id == 0 ? "Новая агентская операция" : "Агентская операция")
                .setMessage("Наименование")
                .setView(поле)
                .setPositiveButton("OK", null)
                .setNegativeButton("Отмена", null)
                .create();
        ad.show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trimmed first, so blank input counts as empty and " Оплата " is saved as "Оплата".
            String текст = поле.getText().toString().trim();
            if (текст.equals("")) {
                поле.setError("Введите наименование операции");
                return;
            }
            ErrMessage err = Запись_id == 0
                    ? AppState.db.ДобавитьАгентскуюОперациюВСправочник(текст)
                    : AppState.db.ОбновитьАгентскуюОперациюВСправочнике(Запись_id, текст);
            // The dialog closes before any error is shown, so the alert appears over the list.
            ad.dismiss();
            // Any non-zero KOD is shown as an alert; the list is reloaded whether or not the write
            // succeeded.
            if (err.KOD != 0) err.showAlertDialog(this);
            getSupportLoaderManager().restartLoader(0, null, this);
        });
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
        // The cast holds because only the ListView is registered for a context menu, and its menu
        // info is an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = (Cursor) lvData.getItemAtPosition(acmi.position);
        // Читаются сразу: к ответу в окне курсор может быть уже заменён.
        final int Запись_id = cursor.getInt(cursor.getColumnIndex("_id"));
        String НаименованиеЗаписи = cursor.getString(cursor.getColumnIndex(DB.PAO_OPER_NAME));

        if (item.getItemId() == CM_EDIT_ID) {
            ВвестиНаименование(Запись_id, НаименованиеЗаписи);
            return true;
        }

        // Deletion asks for confirmation first and shows the record's name in the prompt.
        if (item.getItemId() == CM_DELETE_ID) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удаление агентской операции");
            ad.setMessage("Вы дейcтвительно хотите удалить агентскую операцию \"" + НаименованиеЗаписи + "\" ?");
            ad.setCancelable(true);
            ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    // Deletes by the id captured when the menu item was chosen.
                    ErrMessage err = AppState.db.УдалитьАгентскуюОперациюВСправочнике(Запись_id);
                    if (err.KOD != 0) err.showAlertDialog(Spr_AgentOperation.this);
                    // Reloads even after a failed delete, so the list matches the database.
                    getSupportLoaderManager().restartLoader(0, null, Spr_AgentOperation.this);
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

        // Items this activity did not add are passed to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new MyCursorLoader(this, AppState.db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs off the main thread; the result reaches onLoadFinished and replaces the
            // adapter's cursor.
            return db.getAgentOperation();
        }
    }
}
