/*
 * Shows a journal of sales receipts for a user-chosen date range and opens the receipt the user
 * taps. onCreate binds a cursor adapter to the list and starts loader 0. MyCursorLoader reads the
 * period from the two static date views on a background thread and asks DB.getChecks for that
 * range, and onLoadFinished hands the result to the adapter. Tapping a date opens a date dialog,
 * and the shared field Дата records which date view it writes to. The OK button then saves both
 * dates to AppState and restarts the loader, while a row tap stores that row's cursor in
 * AppState.ТекСтрока before opening Check_Sales.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs;

public class ChecksJournalActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView List_Чеки;

    SimpleCursorAdapter scAdapter;
    /**
     * Static so that the static nested MyCursorLoader can read it; it is assigned in onCreate
     * before initLoader, so it is filled before any load can run.
     */
    static String[] from;
    Button кн_ОК;
    /**
     * Static for the same reason as from: MyCursorLoader takes the period bounds from the text of
     * these two views.
     */
    static TextView Дата_С;
    static TextView Дата_По;
    /**
     * Target of the currently open date dialog; onCreateDialog and onPrepareDialog point it at
     * Дата_С for dialog 1 or Дата_По for dialog 2, and myCallBack writes the chosen date into it.
     */
    TextView Дата;

    // при клике на строку списка открываем чек
    private final AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View view, int position, long id) {
            // The adapter's cursor, positioned on the tapped row, is shared through AppState so
            // that Check_Sales can read that receipt.
            AppState.ТекСтрока = (Cursor) List_Чеки.getItemAtPosition(position);
            Intent intent = new Intent(ChecksJournalActivity.this, Check_Sales.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheks);

        // массив имен колонок, из которых будут читаться данные
        from = new String[] { "CH_NKL", "CH_NCHECK", "CH_DATE", "CH_TIME", "CH_TYPE", "CH_SUM" };
        int[] to = { R.id.Cheks_НомКЛ, R.id.Cheks_НомЧека, R.id.Cheks_Дата, R.id.Cheks_Время, R.id.Cheks_ТипЧека, R.id.Cheks_Сумма };

        // создаем адаптер и настраиваем список
        scAdapter = new MySimpleCursorAdapter(this, R.layout.item_cheks, null, from, to, 0);
        List_Чеки = findViewById(R.id.Cheks_ListView);
        List_Чеки.setAdapter(scAdapter);
        // Loader id 0 is the same id that кн_OK restarts to reload the list.
        getSupportLoaderManager().initLoader(0, null, this);
        setTitle("Журнал чеков");
        List_Чеки.setOnItemClickListener(ListViewClick);

        Дата_С = findViewById(R.id.Cheks_Дата_С);
        Дата_По = findViewById(R.id.Cheks_Дата_По);
        // Restores the period last confirmed with OK, which the loader then reads from these
        // views.
        Дата_С.setText(AppState.ЖурналЧеков_ДатаС);
        Дата_По.setText(AppState.ЖурналЧеков_ДатаПо);

        кн_ОК = findViewById(R.id.Cheks_OK);
        // Hidden until a date is picked, so the list reloads only when the user confirms a new
        // period.
        кн_ОК.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new MyCursorLoader(this, AppState.db);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            String strSQL = "";

            // список колонок собирается, но выборка идет по всем колонкам ("*")
            if (from.length != 0) {
                // Builds a column list with _id in front, e.g. the six names in from give "_id,
                // CH_NKL, CH_NCHECK, CH_DATE, CH_TIME, CH_TYPE, CH_SUM".
                for (int I = 0; I < from.length; I++) { if (I == 0) strSQL = strSQL + "_id" + ", " ; if (I>0) strSQL = strSQL + ", " ; strSQL = strSQL + from[I] ; }
            }

            // опредляем период для отборка чеков
            Date date_С = null;
            Date date_По = null;
            // If a view's text does not match dd.MM.yyyy (for example, it is empty), the exception
            // is printed and that bound stays null when passed to getChecks.
            try {
                date_С = new SimpleDateFormat("dd.MM.yyyy").parse(Дата_С.getText().toString());
                date_По = new SimpleDateFormat("dd.MM.yyyy").parse(Дата_По.getText().toString());
            } catch (ParseException e) { e.printStackTrace(); }

            Cursor cursor = db.getChecks("*", date_С, date_По);
            return cursor;
        }
    }

    // выбор даты с ДАТЫ
    public void ВыборДаты_С(View view) {
            // Dialog id 1 edits the start date and id 2 edits the end date; the id is mapped to a
            // view in onCreateDialog and onPrepareDialog.
            showDialog(1);
            кн_ОК.setVisibility(View.VISIBLE);
    }

    // выбор даты ПО ДАТУ
    public void ВыборДаты_По(View view) {
        showDialog(2);
        кн_ОК.setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // onCreateDialog runs only the first time an id is shown, so later showDialog calls reuse
        // the dialog and only onPrepareDialog reassigns Дата.
        switch (id) {
            case 1:
                Дата = Дата_С;
                break;
            case 2:
                Дата = Дата_По;
                break;
            default:
                return super.onCreateDialog(id);
        }

        // Defaults to today; the view's own date replaces it when the text parses.
        Date ДатаТек = new GregorianCalendar().getTime();
        if (!Дата.getText().equals("")) {
            try { ДатаТек = new SimpleDateFormat("dd.MM.yyyy").parse(Дата.getText().toString()); } catch (ParseException e) { e.printStackTrace(); }
        }

        Calendar календарь = new GregorianCalendar();
        календарь.setTime(ДатаТек);

        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
        DatePickerDialog dpd = new DatePickerDialog(this, myCallBack, календарь.get(Calendar.YEAR), календарь.get(Calendar.MONTH), календарь.get(Calendar.DAY_OF_MONTH));
        return dpd;
    }

    // обработчик выбора Даты календаря
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            Date dt = null;
            try {
                // monthOfYear is zero-based, so 1 is added: day 5 with month index 2 gives
                // "5.3.yyyy", and after reparsing it is formatted as "05.03.yyyy" with zero
                // padding.
                dt = new SimpleDateFormat("dd.MM.yyyy").parse(dayOfMonth+"."+(monthOfYear + 1)+"."+year);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Дата.setText(new SimpleDateFormat("dd.MM.yyyy").format(dt));
        }
    };

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Because the dialog is reused, Дата must be reset here, or a reopened dialog would write
        // into whichever view was edited last.
        switch(id) {
            case 1:
                Дата = Дата_С;
                break;
            case 2:
                Дата = Дата_По;
                break;
            default:
                break;
        }
    }

    // Обновление списка Чеков
    public void кн_OK(View view) {
        // Saved to AppState so that onCreate shows the same period when the journal is opened
        // again.
        AppState.ЖурналЧеков_ДатаС = Дата_С.getText().toString();
        AppState.ЖурналЧеков_ДатаПо = Дата_По.getText().toString();
        view.setVisibility(View.GONE);
        // Restarting discards the current load, and the new MyCursorLoader reads the updated date
        // views.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checks, menu);
        return true;
    }

    public void меню_ЭкспортироватьВ_Файл(MenuItem item) {
        Intent intent = new Intent(ChecksJournalActivity.this, Export_Sales.class);
        // Passes the current screen orientation to Export_Sales under the key "ОриентацияЭкрана".
        intent.putExtra("ОриентацияЭкрана", getResources().getConfiguration().orientation);
        startActivity(intent);
    }

    // Свой вид SimpleCursorAdapter для вывода типа, суммы и даты каждого чека
    class MySimpleCursorAdapter extends SimpleCursorAdapter {

        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void setViewText(TextView v, String text) {

            // The superclass first writes the raw column text; the branches below overwrite it for
            // the type, sum and date views.
            super.setViewText(v, text);

            // название типа чека, для чека коррекции с пометкой
            if (v.getId() == R.id.Cheks_ТипЧека) {
                // getCursor() is on the row being bound; CH_IS_CORRECTION equal to 1 adds the
                // correction prefix, and the numeric type code is mapped to its name through the
                // "ТипыЧеков" table of Tabs.
                int is_correction = getCursor().getInt(getCursor().getColumnIndex("CH_IS_CORRECTION"));
                v.setText((is_correction==1 ? "Чек коррекции – " : "") + new Tabs().getNameByKod("ТипыЧеков", Integer.parseInt(text)));
            }

            // вывод суммы чека
            if (v.getId() == R.id.Cheks_Сумма) {
                DecimalFormat df = new DecimalFormat("0.00");
                Double Цена = getCursor().getDouble(getCursor().getColumnIndex("CH_SUM"));
                // DecimalFormat uses the locale's decimal separator, so a comma is replaced: 12.5
                // shows as "12.50" even where the locale would give "12,50".
                String strЦена = df.format(Цена).replace(",", ".");
                v.setText(strЦена);
            }

            // вывод даты в формате dd.MM.yyyy
            if (v.getId() == R.id.Cheks_Дата) {
                Date Дата = null;
                // The stored CH_DATE text is parsed as yyyy-MM-dd and shown as dd.MM.yyyy.
                try { Дата = new SimpleDateFormat("yyyy-MM-dd").parse(text); } catch (ParseException e) { e.printStackTrace(); }
                v.setText(new SimpleDateFormat("dd.MM.yyyy").format(Дата));
            }

        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Key events from the device whose descriptor equals the configured HID scanner id are
        // consumed and ignored on this screen; when that id is empty, every event passes to the
        // default handling.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

}
