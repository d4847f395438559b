/*
 * Exports fiscal checks and their sale lines for a chosen date range, and optionally for one
 * register, into a semicolon-separated CSV file in the public Downloads folder, encoded as
 * windows-1251. The export button calls ВыгрузитьДанные, which checks write permission: if it is
 * granted, ExportTask starts with the from-date, to-date and register label; if not, permission is
 * requested and onRequestPermissionsResult starts the export once it is granted. ExportTask runs
 * the query off the UI thread, writes the header and rows through the нужнаяКолонка column filter,
 * and can then delete the exported checks. Progress text goes to the Монитор view.
 * AppState.ЗапретитьВыходНазад stays set while the task runs, and it blocks back and menu
 * navigation.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs;
import ru.brivoria.mecr_pos_lite.Tabs_new;
import ru.brivoria.mecr_pos_lite.AppState;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

public class Export_Sales  extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int REQUEST_CODE_PERMISSION_WRITE_STORAGE=0;
    Button кнВыгрузить;
    /**
     * fileName is only a prefix: doInBackground appends "_", today's date in dd.MM.yyyy and
     * ".csv".
     */
    String path_SD="",fileName="cheks",path_to_file="";

    private PopupMenu popupMenu_Кассы;
    private TextView Касса;
    /**
     * Labels in "model:fnNum" form with ВСЕ_КАССЫ first, built by ЗаполнитьСписокКасс; each
     * label's index is its popup menu item id and order.
     */
    private ArrayList<String> кассы = new ArrayList<>();
    /**
     * When the selected register text equals this label, doInBackground adds no register condition
     * to the query or the delete.
     */
    final String ВСЕ_КАССЫ = "Все кассы";


    // ручной выбор Дат
    TextView Дата;
    /**
     * Holds text in dd.MM.yyyy, which ExportTask and onCreateDialog parse back with the same
     * pattern.
     */
    static TextView Дата_С;
    static TextView Дата_По;

    int ОриентацияЭкрана = 1; // 2-Horizon  , 1-Portret

    TextView Монитор ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_sales);

        кнВыгрузить = findViewById(R.id.Выгрузка_кнВыгрузить);
        Монитор = findViewById(R.id.Выгрузка_Монитор);
        Монитор.setMovementMethod(new ScrollingMovementMethod());
        Монитор.setText("");

        // Trailing slash is added here, so path_SD can be joined directly with a file name.
        path_SD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/";
        path_to_file=path_SD+fileName;

        TextView ПутьФайла = findViewById(R.id.Выгрузка_Маршрут);
        ПутьФайла.setText(path_SD);
        setTitle("Экспорт чеков");
        Дата_С = findViewById(R.id.Выгрузка_Дата_С);
        Дата_По= findViewById(R.id.Выгрузка_Дата_По);
        // Both bounds default to today, so an export with no changes covers only today's checks.
        Дата_С.setText(new SimpleDateFormat("dd.MM.yyyy").format(new GregorianCalendar().getTime()));
        Дата_По.setText(new SimpleDateFormat("dd.MM.yyyy").format(new GregorianCalendar().getTime()));

        кассы =  ЗаполнитьСписокКасс();
        Касса = findViewById(R.id.Выгрузка_Касса);
        // The current register is preselected in the same "model:fnNum" form as the list entries,
        // so the substring-after-colon filter in doInBackground works on it.
        if(!AppState.kkt.fnNum.equals("")){
            Касса.setText(AppState.kkt.model+":"+AppState.kkt.fnNum);
        }else
        Касса.setText(ВСЕ_КАССЫ);
        // создаем popupMenu_Кассы
        popupMenu_Кассы = new PopupMenu(this, Касса);
        for(int i=0;i< кассы.size();i++){
            popupMenu_Кассы.getMenu().add(0,i,i, кассы.get(i).toString());

        }
        popupMenu_Кассы.setOnMenuItemClickListener(ВыбраноМеню_Кассы);
        // Shows the menu on ACTION_UP and returns false so the touch event is still passed on to
        // other handlers.
        Касса.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP){
                    popupMenu_Кассы.show();
                }

                return false;
            }
        });

        // A missing extra gives 1, and any value other than 2 gives portrait.
        ОриентацияЭкрана = getIntent().getIntExtra("ОриентацияЭкрана",1);  // 2-Horizon  , 1-Portret
        if(ОриентацияЭкрана == 2)
        {setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);}
        else setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_STORAGE:  {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Монитор.append("Пользователь разрешил доступ к папке!\n");// permission was granted
                    ВыгрузитьДанные();
                } else {
                    SpannableStringBuilder spanString = new SpannableStringBuilder("Пользователь не разрешил доступ к папке :-)\n Импорт отменен.\n");
                    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Монитор.append(spanString);
                }
                break;
            }
        }
    }

    /**
     * Has the signature Android needs for a layout onClick handler, and just goes through the same
     * permission check as the retry path.
     */
    public void кнВыгрузить(View view) {
        ВыгрузитьДанные();
    }



    /**
     * params are [0] from-date and [1] to-date in dd.MM.yyyy, and [2] the register label; progress
     * values are either one plain string or a string plus a colour tag.
     */
    private class ExportTask extends AsyncTask<String,String,Void> {

        @Override
        protected void onPreExecute() {
            // onPostExecute and onCancelled reset the button and the flag, so a second export
            // cannot start while one is running, and leaving is blocked until the file is written.
            кнВыгрузить.setEnabled(false);
            AppState.ЗапретитьВыходНазад = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            кнВыгрузить.setEnabled(true);
            AppState.ЗапретитьВыходНазад = false;
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            AppState.ЗапретитьВыходНазад = false;
            кнВыгрузить.setEnabled(true);
            super.onCancelled();
        }


        @Override
        protected void onProgressUpdate(String... values) {
            // Tag "ошибка" colours the text red and "конец" green; any other second value appends
            // it uncoloured.
            if(values.length>1){
                SpannableStringBuilder spanString = new SpannableStringBuilder(values[0]);
              if(values[1].equals("ошибка")){
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }else if(values[1].equals("конец")){
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Green)), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
              Монитор.append(spanString);
            }else
                Монитор.append(values[0]);

            // getLineTop(lineCount) is the full text height, so this offset keeps the last line at
            // the bottom of the view; for example, text 900 px high in a 600 px view scrolls to
            // 300, and text shorter than the view gives a negative offset and scrolls to 0.
            final int scrollAmount = Монитор.getLayout().getLineTop(Монитор.getLineCount()) - Монитор.getHeight();;
            if (scrollAmount > 0)
                Монитор.scrollTo(0, scrollAmount);
            else
                Монитор.scrollTo(0, 0);
        }

        @Override
        protected Void doInBackground(String... params) {
            Boolean Ошибка = false;
            File file;
            OutputStreamWriter out =null;
            FileOutputStream fos =null;
            Date ДатаС = null,ДатаПо=null;

            try {
                ДатаС = new SimpleDateFormat("dd.MM.yyyy").parse(params[0]);
                ДатаПо = new SimpleDateFormat("dd.MM.yyyy").parse(params[1]);
            } catch (ParseException e) {
                e.printStackTrace();
                publishProgress("Ошибка: "+e.getMessage()+"\n", "ошибка");
            }

            // The name carries the export day, not the range, so a second export on the same day
            // overwrites the earlier file, because FileOutputStream truncates it.
            String nFileName =  fileName+"_"+ new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date())+".csv";
            // LEFT JOIN gives one row per sale line, and a check with no sales still gives one row
            // whose SALE columns are NULL; BETWEEN compares against yyyy-MM-dd text and includes
            // both ends.
            String    sqlString = "select * from CHECKS LEFT JOIN SALES on SALE_CH_ID=CHECKS._id " +
                    "WHERE  CH_DATE  BETWEEN '" +
                    (new SimpleDateFormat("yyyy-MM-dd")).format(ДатаС) + "' AND '" +
                    ((new SimpleDateFormat("yyyy-MM-dd")).format(ДатаПо)) + "'";
            // отбор по выбранной кассе, общий для выгрузки и удаления
            String ОтборКассы = "";
            if(!params[2].equals(ВСЕ_КАССЫ)){
                String СтрокаКассы = params[2];
                // Takes the text after the last colon as the FN number, so "ModelX:12345" gives
                // "12345"; a label ending in a colon adds no filter.
                String fn_Num = СтрокаКассы.substring(СтрокаКассы.lastIndexOf(":")+1);
                if(!fn_Num.equals("")) {
                    // Kept separately so the later DELETE matches the same register as the export.
                    ОтборКассы = " AND CH_FN_NUM= '" + fn_Num+"' ";
                    sqlString += ОтборКассы;
                }

            }
            // Sorting by FN number, shift and check number keeps each check's rows together, which
            // the ЧекKey change test below relies on.
            sqlString +="order by CH_FN_NUM,CH_NKL,CH_NCHECK,SALE_NPP";
            Cursor cursor = AppState.db.ВыполнитьЗапрос(sqlString);
            // An empty result writes no file and only reports, in red, that there is no data.
            if (cursor.moveToFirst()) {
                publishProgress("Выгрузка начата...\n");
                file = new File(path_SD, nFileName);

                try {
                    fos = new FileOutputStream(file);
                    out = new OutputStreamWriter(fos, "windows-1251");

                    String[] ИменаПолей = cursor.getColumnNames();
                    int ЧислоПолей = cursor.getColumnCount();
                    String ЧекKey="";
                    String СтрЗаголовка ="";
                    // The header uses the same нужнаяКолонка filter as the rows, so the column
                    // positions line up.
                    for (int i = 0; i < ЧислоПолей; i++) {
                        // в заголовок идут только нужные поля
                        if (нужнаяКолонка(ИменаПолей[i])) {
                            if (!СтрЗаголовка.equals("")) {
                                СтрЗаголовка = СтрЗаголовка + ";";
                            }
                            СтрЗаголовка = СтрЗаголовка + ИменаПолей[i];
                        }
                    }
                    out.append(СтрЗаголовка + "\n");
                    while (!cursor.isAfterLast()) {
                        // Builds one CSV line per cursor row; a NULL or BLOB value leaves an empty
                        // field between its semicolons.
                        String СтрСовместности = "";
                        String ЗначениеПоля = "";
                        for (int i = 0; i < ЧислоПолей; i++) {

                            if (нужнаяКолонка(ИменаПолей[i])) {

                                if (!СтрСовместности.equals("")) {
                                    СтрСовместности = СтрСовместности + ";";
                                }

                                // These code columns are written as names from the lookup tables
                                // instead of raw numbers. They are checked after the NULL test.
                                if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
                                } else if (ИменаПолей[i].equals("CH_TYPE")) {
                                    СтрСовместности = СтрСовместности + new Tabs().getNameByKod("ТипыЧеков", cursor.getInt(i));
                                } else if(ИменаПолей[i].equals("SALE_PAYMENT_FORM_CODE")){
                                    СтрСовместности = СтрСовместности + Tabs_new.getPriznakSposobaRascheta().get(cursor.getInt(i));

                                }else if(ИменаПолей[i].equals("SALE_PRODUCT_TYPE_CODE")){
                                    СтрСовместности = СтрСовместности + Tabs_new.getPriznakPredmetaRascheta().get(cursor.getInt(i));

                                }else if(ИменаПолей[i].equals("SALE_TAX_TYPE")){
                                    СтрСовместности = СтрСовместности + Tabs_new.getNDS().get(cursor.getInt(i));

                                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
                                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                                    СтрСовместности = СтрСовместности + cursor.getInt(i);
                                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                    // Decimal points become commas, so 12.5 is written as "12,5";
                                    // this does not clash with the semicolon separator.
                                    ЗначениеПоля = Float.valueOf(cursor.getFloat(i)).toString().replace(".", ",");
                                    СтрСовместности = СтрСовместности + ЗначениеПоля;
                                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                                    СтрСовместности = СтрСовместности + cursor.getString(i);
                                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                }
                            }
                        }
                        // The key joins FN number, shift and check number, so one progress line is
                        // shown per check rather than per sale row.
                        if (!ЧекKey.equals(cursor.getString(cursor.getColumnIndex("CH_FN_NUM"))+" "+cursor.getString(cursor.getColumnIndex("CH_NKL"))+" "+cursor.getString(cursor.getColumnIndex("CH_NCHECK")))){
                            ЧекKey = cursor.getString(cursor.getColumnIndex("CH_FN_NUM"))+" "+cursor.getString(cursor.getColumnIndex("CH_NKL"))+" "+cursor.getString(cursor.getColumnIndex("CH_NCHECK"));

                            Date ДатаЧека = null;
                            try {
                                // parse reads only the leading yyyy-MM-dd part, so any trailing
                                // text in CH_DATE does not stop it.
                                ДатаЧека = (new SimpleDateFormat("yyyy-MM-dd")).parse(cursor.getString(cursor.getColumnIndex("CH_DATE")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            publishProgress("Касса "+cursor.getString(cursor.getColumnIndex("CH_FN_NUM"))+" КЛ "+cursor.getString(cursor.getColumnIndex("CH_NKL"))+" Чек №"+cursor.getString(cursor.getColumnIndex("CH_NCHECK"))+" от "+new SimpleDateFormat("dd.MM.yyyy").format( ДатаЧека)+"\n");
                        }

                        out.append(СтрСовместности + "\n");
                        cursor.moveToNext();
                    }
                    // The finally block closes the streams again, so they are also released when
                    // an IOException skips this line.
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    publishProgress("Ошибка: "+e.getMessage()+"\n", "ошибка");
                    Ошибка =true;
                } finally {
                    try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
                    try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                // Deletion is only considered after the file has been written without an
                // IOException.
                if(Ошибка==false){
                    publishProgress("Данные выгружены в файл: "+nFileName+"\n");
                    publishProgress("Выгрузка выполнена\n", "конец");
                    // удаляем
                    Switch УдалятьЧеки  = findViewById(R.id.Выгрузка_УдалятьЧеки);
                    if(УдалятьЧеки.isChecked())
                    {
                      // Removes CHECKS rows using the same date bounds and ОтборКассы as the
                      // export query, so it targets the checks that were just exported.
                      String SQL = " DELETE FROM CHECKS "+
                        "WHERE CH_DATE  BETWEEN '" +
                        (new SimpleDateFormat("yyyy-MM-dd")).format(ДатаС) + "' AND '" +
                        ((new SimpleDateFormat("yyyy-MM-dd")).format(ДатаПо)) + "'" + ОтборКассы;
                      AppState.db.ВыполнитьЗапросСтранзакцией(SQL);

                      publishProgress("Чеки за выбранный период и выбранную кассу - удалены \n", "конец");

                    }
                }
            }else{
                publishProgress("Нет данных для выгрузки. \n", "ошибка");
            }

            // Reached by both the data and the no-data branches, so the cursor is closed in each
            // case.
            cursor.close();
            return  null;
        }
    }

    private void ВыгрузитьДанные(){
      // Clears earlier output so the log shows only the current attempt.
      Монитор.setText("");
      int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
        new ExportTask().execute(new String[]{Дата_С.getText().toString(), Дата_По.getText().toString(), Касса.getText().toString()});
      }
      else
      {
        // Нет разрешения на запись во внешнюю память
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},this.REQUEST_CODE_PERMISSION_WRITE_STORAGE);
      }

    }

    /**
     * Returns false for columns on the current country's exclusion list and true otherwise; for
     * example, with "RU", SALE_AGENT gives false and CH_DATE gives true. For any country other
     * than RU or UZ, every column is kept. "_id" appears in both CHECKS and SALES, and both copies
     * are dropped.
     */
    private boolean нужнаяКолонка(String Поле){
        boolean ЕстьПоле = false;
        String[] Таблица;
        if(AppState.ПолучитьСтрану().equals("RU")){
             Таблица = new String[]{"_id", "SALE_CH_ID","SALE_AGENT","SALE_EXCISE"};
        }else if(AppState.ПолучитьСтрану().equals("UZ")){
             Таблица = new String[]{"_id", "SALE_CH_ID","SALE_AGENT","SALE_DISCOUNT_PROC_SUM","SALE_PAYMENT_FORM_CODE","SALE_PRODUCT_TYPE_CODE"};
        }else{
            return ЕстьПоле = true;
        }

        // The break stops on a match, leaving false; every non-matching element sets true, so a
        // name not in the list ends as true.
        for (int i=0; i<Таблица.length;i++){
            if(Поле.equals(Таблица[i])){
                ЕстьПоле = false;
                break;
            }else{
                ЕстьПоле = true;
            }
        }
        return ЕстьПоле;
    }

    /**
     * Dialog id 1 edits the from-date and id 2 the to-date; both ids are resolved in
     * onCreateDialog and onPrepareDialog.
     */
    public void ВыборДаты_С(View view) {
        showDialog(1);
    }
    public void ВыборДаты_По(View view) {
        showDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {


        if(id==1){
            Дата = Дата_С;

        }else if(id==2){
            Дата = Дата_По;

        }else{
            return super.onCreateDialog(id);
        }
        Date ДатаРолика = (new GregorianCalendar()).getTime();
        if(!Дата.getText().equals("")){

            try {
                ДатаРолика = new SimpleDateFormat("dd.MM.yyyy").parse(Дата.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(ДатаРолика);
        return new DatePickerDialog(this, myCallBack, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if(id==1){
            Дата = Дата_С;

        }else if(id==2){
            Дата = Дата_По;

        }
    }

    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Date Выбрано=null;
            try {
                // monthOfYear is zero-based, hence +1; parsing and formatting again adds zero
                // padding, so day 5 with monthOfYear 2 becomes "5.3.year" and then "05.03.year".
                Выбрано = new SimpleDateFormat("dd.MM.yyyy").parse(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Дата.setText(new SimpleDateFormat("dd.MM.yyyy").format(Выбрано));

        }
    };

    private final PopupMenu.OnMenuItemClickListener ВыбраноМеню_Кассы = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The chosen title becomes the register label that ExportTask receives as params[2].
            Касса.setText(item.getTitle().toString());
             return false;
        }
    };

    /**
     * Builds ВСЕ_КАССЫ first, then the current register if its FN number is known, then every KKT
     * row as "model:fnNum".
     */
    private ArrayList ЗаполнитьСписокКасс(){
        ArrayList Список = new ArrayList();
        Список.add(ВСЕ_КАССЫ);
        if(!TextUtils.isEmpty(AppState.kkt.fnNum)) {
            Список.add(AppState.kkt.model + ":" + AppState.kkt.fnNum);
        }

        Cursor cursor = AppState.db.ВыполнитьЗапрос("select * from KKT");
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Skips the current register because it has already been added above, so it does
                // not appear twice.
                if(cursor.getString(cursor.getColumnIndex("KKT_FN_NUM")).equals(AppState.kkt.fnNum)){ cursor.moveToNext();continue;}
                Список.add(cursor.getString(cursor.getColumnIndex("KKT_MODEL")) + ":" + cursor.getString(cursor.getColumnIndex("KKT_FN_NUM")));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return Список;
    }

    @Override
    public void onBackPressed() {
        // While an export runs, the back press is ignored.
        if(AppState.ЗапретитьВыходНазад==false){
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled, so toolbar navigation is also blocked during
        // an export.
        if(AppState.ЗапретитьВыходНазад==false) {
            return super.onOptionsItemSelected(item);
        }else{
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Key events from the device whose descriptor matches the configured HID scanner are
        // consumed here, so scanner input does not reach the views on this screen.
        if(!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
            return true;}else{
            return super.dispatchKeyEvent(event);
        }
    }
}
