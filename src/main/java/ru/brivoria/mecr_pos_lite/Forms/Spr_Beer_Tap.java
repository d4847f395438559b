/*
 * Shows the beer taps stored in the database and, depending on the РежимВыбора intent extra,
 * either lets the user manage them or pick one with a quantity. MyCursorLoader runs
 * AppState.db.getBeerTap in the background, and its cursor is swapped into MySimpleCursorAdapter,
 * which replaces each row's product id with a "(code) name" label from a second query. In
 * management mode a context menu opens the Spr_Beer_Tap_Card editor or deletes a tap after
 * confirmation, then reloads the list. In selection mode a click opens a quantity dialog prefilled
 * from a per-tap map kept as JSON in shared preferences, and the confirmed quantity, in
 * thousandths, goes back to the caller with the tap id.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;

public class Spr_Beer_Tap extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Context menu item ids, matched against item.getItemId() in onContextItemSelected.
     */
    private static final int CM_DELETE_ID = 1;
    private static final int CM_EDIT_ID = 2;
    Context context;
    /**
     * Static so that MyCursorLoader, a static nested class, can read it when building its query.
     * onStart restarts the loader after onCreate has set this value.
     */
    private static boolean РежимВыбора = false;

    ListView lvData;
    SimpleCursorAdapter scAdapter;
    private Button yesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_beer_tap);
        context = this;

        lvData = findViewById(R.id.beerTap_myListview);
        // Columns map by position to the view ids in to. BEER_TAP_PRODUCT holds a product id that
        // MySimpleCursorAdapter.setViewText turns into readable text.
        String[] from = new String[] { "BEER_TAP_NAME", "BEER_TAP_PRODUCT" };
        int[] to = new int[] { R.id.item_beer_tap_Наименование, R.id.item_beer_tap_ТоварНаименование };
        // Starts with no cursor; onLoadFinished supplies one once the loader delivers.
        scAdapter = new MySimpleCursorAdapter(this, R.layout.item_beer_taps_list, null, from, to, 0);
        lvData.setAdapter(scAdapter);
        // Loader id 0 is the same id that onStart and the delete handler pass to restartLoader.
        getSupportLoaderManager().initLoader(0, null, this);
        setTitle("Справочник пивных кранов");
        РежимВыбора = getIntent().getBooleanExtra("РежимВыбора", false);

        // Selection mode hides the add button and reacts to a plain tap. Management mode offers
        // edit and delete through a long-press context menu instead.
        if (РежимВыбора) {
            TextView btAdd = findViewById(R.id.bt_AddBeerTap);
            btAdd.setVisibility(View.GONE);
            lvData.setOnItemClickListener(ListViewClick);
        } else {
            registerForContextMenu(lvData);
        }
    }

    /**
     * Attached only in selection mode. The adapter item at the clicked position is the cursor
     * already moved to that row, so its _id is the tap id.
     */
    private final AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            Cursor DataCursor = (Cursor)lvData.getItemAtPosition(i);
            if (РежимВыбора) {
                // Passing false with quantity 0 opens the quantity dialog first instead of
                // returning a result at once.
                обработатьВыбранныйКран(DataCursor.getInt(DataCursor.getColumnIndex("_id")), false, 0);
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hands over the shared AppState.db so the static loader does not hold this activity.
        return new MyCursorLoader(this, AppState.db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        scAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Opens an empty card. The new tap appears when this activity starts again, because onStart
     * reloads the list.
     */
    public void кн_Добавить(View view) {
        Intent intent = new Intent(this, Spr_Beer_Tap_Card.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every start, so taps added or edited in Spr_Beer_Tap_Card show up on return.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_EDIT_ID, 0, "Редактировать");
        menu.add(0, CM_DELETE_ID, 0, "Удалить");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_DELETE_ID) {
            // Position of the long-pressed row, used to fetch that row's cursor from the list.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor DataCursor = (Cursor)lvData.getItemAtPosition(acmi.position);
            // Final so the confirmation listener below can capture the id.
            final int Запись_id = DataCursor.getInt(DataCursor.getColumnIndex("_id"));
            String Question = "Вы дейcтвительно хотите удалить пивной кран \"" +
                    DataCursor.getString(DataCursor.getColumnIndex("BEER_TAP_NAME")) + "\" ?";
            AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
            adb2.setTitle("Удаление пивного крана")
                    .setMessage(Question)
                    .setCancelable(true)
                    .setPositiveButton(
                            "Да",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A non-zero KOD in the returned ErrMessage means the delete
                                    // failed, and its Message is shown.
                                    ErrMessage err = AppState.db.deleteBeeTap(Запись_id);
                                    if (err.KOD != 0) {
                                        AlertDialog.Builder adb = new AlertDialog.Builder(Spr_Beer_Tap.this.context);
                                        adb.setTitle("Ошибка при удалении")
                                                .setMessage(err.Message)
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                        "ОК",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                        adb.create().show();
                                    }
                                    // Reloads whether or not the delete succeeded, so the list
                                    // matches the database either way.
                                    Spr_Beer_Tap.this.getSupportLoaderManager().restartLoader(0, null, Spr_Beer_Tap.this);
                                }
                            })
                    .setNegativeButton(
                            "Нет",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            AlertDialog alert2 = adb2.create();
            alert2.show();
            // Consumes the delete item. The edit branch instead falls through to the superclass
            // call.
            return  true;
        }else if (item.getItemId() == CM_EDIT_ID) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor DataCursor = (Cursor)lvData.getItemAtPosition(acmi.position);
            Intent intent = new Intent(this, Spr_Beer_Tap_Card.class);
            intent.putExtra("РежимРедактирования", true);
            // The card gets the row id in edit mode. It is started without a result because
            // onStart refreshes the list afterwards.
            intent.putExtra("Запись_ID", DataCursor.getInt(DataCursor.getColumnIndex("_id")));
            startActivity(intent);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs in two steps. With fromAlert false it shows the quantity dialog. The dialog's OK
     * handler calls it again with true, which returns the tap id and quantity to the caller and
     * closes this screen.
     */
    private void обработатьВыбранныйКран(int idTap, boolean fromAlert, int quantity) {
        if (fromAlert) {
            Intent intent = new Intent();
            intent.putExtra("Ответ", idTap);
            intent.putExtra("количество", quantity);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Per-tap last quantities are kept as one JSON map under "beerTapQuantity", keyed by
            // tap id, with values in thousandths.
            SharedPreferences sharedPref = getSharedPreferences("beerTap", 0);
            int beerQuantity = 0;
            Map<Integer, Integer> beerTapQuantity = new HashMap<>();
            if (sharedPref.contains("beerTapQuantity")) {
                String json = sharedPref.getString("beerTapQuantity", "");
                Type type = new TypeToken<HashMap<Integer, Integer>>(){}.getType();
                beerTapQuantity = new Gson().fromJson(json, type);
                Object tmpBeerQuantity = beerTapQuantity.get(idTap);
                // A tap with no saved entry starts at 0.
                beerQuantity = tmpBeerQuantity == null ? 0 : (int) beerTapQuantity.get(idTap);
            }
            // Effectively final alias so the OK listener can capture the map and update it.
            Map<Integer, Integer> finalBeerTapQuantity = beerTapQuantity;
            androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(this).create();
            View dialog_layout = LayoutInflater.from(this).inflate(R.layout.alert_dialog_kolichestvo, null);
            alert.setTitle("Введите количество");
            alert.setView(dialog_layout);
            alert.setCancelable(false);

            EditText input = dialog_layout.findViewById(R.id.input_text);
            input.setHighlightColor(ContextCompat.getColor(this, R.color.BlueLight));
            input.setTypeface(Typeface.DEFAULT_BOLD);

            // The stored thousandths are shown as a decimal: 1500 is shown as "1.5", and 0 as
            // "0.0".
            input.setText(String.valueOf(((double)beerQuantity)/1000));
            AppState.DecimalDigitsInput(input, 3);
            input.selectAll();
            // One-element array so the anonymous button listeners can change a shared value.
            final double[] dQuantity = new double[1];

            Button bt_Minus = dialog_layout.findViewById(R.id.кн_Минус);
            Button bt_Plus = dialog_layout.findViewById(R.id.кн_Плюс);

            bt_Minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty field counts as 1, so Minus leaves it unchanged.
                    if (!input.getText().toString().equals(""))
                        dQuantity[0] = AddTovar.число(input);
                    else
                        dQuantity[0] = 1;

                    // Steps down only while the value is above 1. For example 2.5 becomes 1.5,
                    // then 0.5, and after that it stays put.
                    if(dQuantity[0] >1) {
                        dQuantity[0]--;
                        input.setText(String.valueOf(dQuantity[0]));
                        input.selectAll();
                    }
                }
            });

            bt_Plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty field counts as 0, so Plus yields 1.0.
                    if (input.getText().toString().equals(""))
                        dQuantity[0] = 0;
                    else
                        dQuantity[0] = AddTovar.число(input);
                    dQuantity[0]++;
                    input.setText(String.valueOf(dQuantity[0]));
                    input.selectAll();
                }
            });

            input.setIncludeFontPadding(true);

            // Set a Positive button and its listener
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // An empty field closes the dialog without a result, leaving the list open for
                    // another choice.
                    if (input.getText().toString().equalsIgnoreCase("")) {
                        dialog.dismiss();
                        return;
                    }
                    // Converted to thousandths and rounded: "1.5" gives 1500, and anything that
                    // rounds to 0 is rejected.
                    int resultQuantity = (int)Math.round(AddTovar.число(input) * 1000);
                    if (resultQuantity == 0) {
                        ErrMessage err = new ErrMessage(3042, "Неверное количество");
                        err.showAlertDialog(Spr_Beer_Tap.this);
                    } else {
                        // The quantity is saved per tap before returning, so the next time this
                        // tap is chosen the dialog is prefilled with it.
                        finalBeerTapQuantity.put(idTap, resultQuantity);
                        sharedPref.edit().putString("beerTapQuantity", new Gson().toJson(finalBeerTapQuantity)).apply();
                        // Re-entry with fromAlert true sets RESULT_OK with the extras "Ответ" and
                        // "количество" and finishes the activity.
                        обработатьВыбранныйКран(idTap, true, resultQuantity);
                        dialog.dismiss();
                    }
                }
            });

            // Set a Negative button and its listener
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Cancelling returns nothing. It only refreshes AppState.My_item_list, and
                    // this screen stays open.
                    AppState.My_item_list.notifyDataSetChanged();
                    dialog.cancel();
                }
            });
            alert.show();
            // Read after show() because the dialog creates its buttons when it is shown. The key
            // listener below relies on this field.
            yesButton = alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);

            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acts only on ACTION_DOWN, so one Enter press confirms once. Returning false
                    // still lets the dialog handle the key.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        yesButton.callOnClick();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Changes only how the product column is bound. Other columns use the default text binding.
     */
    private class MySimpleCursorAdapter extends SimpleCursorAdapter {
        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void setViewText(TextView v, String text) {
            // The text is cleared first, so a reused row view never keeps an earlier product
            // label.
            if (v.getId() == R.id.item_beer_tap_ТоварНаименование) {
                v.setText("");
                if (!TextUtils.isEmpty(text)) {
                    // The column text is parsed as an int, so it must hold a plain integer when it
                    // is not empty.
                    int идТовара= Integer.parseInt(text);
                    // Ids of 0 or below leave the label blank.
                    if (идТовара > 0) {
                        // Runs one query for each bound row and closes it straight away. If no
                        // product is found, the label stays blank.
                        Cursor tov = AppState.db.ПолучитьТовар(идТовара, 0);
                        if (tov.moveToFirst())
                            v.setText("(" + tov.getString(tov.getColumnIndex("PROD_CODE"))
                                    + ") " + tov.getString(tov.getColumnIndex("PROD_NAME")));
                        tov.close();
                    }
                }
            } else
                super.setViewText(v, text);
        }
    }

    /**
     * Static so it keeps no reference to the activity. The database comes in through the
     * constructor.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Passes the negated selection flag: true in management mode, false in selection mode.
            Cursor cursor = db.getBeerTap(!РежимВыбора);
            return cursor;
        }
    }


}
