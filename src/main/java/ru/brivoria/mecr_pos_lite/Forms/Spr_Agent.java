/*
 * Shows the agent list in a ListView and loads it in the background through a CursorLoader that
 * calls db.getAgent() on the shared AppState.db. The loader is restarted on every onStart, so the
 * list is re-read each time the activity becomes visible. A row click does one of two things,
 * chosen by the "РежимВыбора" intent extra: it returns the row's _id to the caller and finishes,
 * or it opens Spr_AgentCard for that record. кн_Добавить opens the same card set up for a new
 * record.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.R;

/**
 * Справочник агентов (AGENTS). Нажатие на строку открывает карточку агента для изменения,
 * кнопка добавления - пустую карточку. Пока активна CloudBase, карточка открывается только для
 * просмотра. В режиме выбора (РежимВыбора) нажатие на строку возвращает её _id в "Ответ".
 */
public class Spr_Agent extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView lvData;
    SimpleCursorAdapter scAdapter;
    /**
     * Read once in onCreate from the launching intent, defaulting to false; the click listener
     * checks it on each click.
     */
    boolean РежимВыбора = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_agent);

        РежимВыбора = getIntent().getBooleanExtra("РежимВыбора", false);

        lvData = findViewById(R.id.agent_myListview);
        String[] from = new String[]{"AGENT_NAME"};
        int[] to = new int[]{R.id.item_agent_Наименование};
        // The adapter starts with no cursor and shows no rows until onLoadFinished swaps one in;
        // the cursor must have an "_id" column and an "AGENT_NAME" column.
        scAdapter = new SimpleCursorAdapter(this, R.layout.item_agent_list, null, from, to, 0);
        lvData.setAdapter(scAdapter);
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's cursor moved to the clicked row, so the
                // following getColumnIndex reads come from that row.
                Cursor cursor = (Cursor) lvData.getItemAtPosition(position);
                if (РежимВыбора) {
                    Intent intent = new Intent();
                    intent.putExtra("Ответ", cursor.getInt(cursor.getColumnIndex("_id")));
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
                // For an existing record the card gets edit mode on, new-record off and the row's
                // _id.
                Intent intent = new Intent(Spr_Agent.this, Spr_AgentCard.class);
                intent.putExtra("РежимРедактирования", true);
                intent.putExtra("НоваяЗапись", false);
                intent.putExtra("Запись_ID", cursor.getInt(cursor.getColumnIndex("_id")));
                startActivity(intent);
            }
        });

        setTitle("Агенты");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Перечитывается при возврате из карточки.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * For a new record the card gets edit mode off, new-record on and id 0.
     */
    public void кн_Добавить(View v) {
        Intent intent = new Intent(this, Spr_AgentCard.class);
        intent.putExtra("РежимРедактирования", false);
        intent.putExtra("НоваяЗапись", true);
        intent.putExtra("Запись_ID", 0);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The loader id and bundle are ignored; every restart builds the same query loader.
        return new MyCursorLoader(this, AppState.db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Replaces the rows on screen with the freshly loaded cursor.
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Static nested class, so the loader holds no implicit reference to the activity.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's worker thread; the returned cursor is delivered to
            // onLoadFinished.
            return db.getAgent();
        }
    }
}
