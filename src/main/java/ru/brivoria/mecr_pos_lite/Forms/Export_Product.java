/*
 * Exports the product catalogue from the app database to a file in the public Downloads folder,
 * either as semicolon-separated text in windows-1251 or as JSON in UTF-8, chosen by two radio
 * buttons. A button tap first checks the storage permission and then starts ExportTask, which
 * reads PRODUCT_FOLDER rows and then PRODUCT rows on a background thread and streams them into the
 * file. The worker talks to the UI only through publishProgress string arrays, which
 * my_progressUpdate turns into progress-bar moves or coloured monitor lines. The shared
 * AppState.ЗапретитьВыходНазад flag blocks back navigation while a task runs, and a Handler
 * message clears the stored task once the background work ends.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.JsonWriter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Holds the views, the export folder path and one ExportTask reference; each new export replaces
 * that reference, which Отменить and the handler both compare against.
 */
public class Export_Product extends AppCompatActivity {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any
     * other code go straight to the superclass.
     */
    final int REQUEST_CODE_PERMISSION_WRITE_STORAGE = 0;

    /**
     * Public Downloads directory with a trailing slash, set in onCreate; every output file is
     * created directly inside it.
     */
    String path_SD = "";
    /**
     * Base name only; doInBackground appends "_" plus the current date in dd.MM.yyyy form, then
     * the extension.
     */
    String fileName = "Tovar";
    String path_to_file = "";



    Button кнВыгрузить;
    TextView Монитор;
    LinearLayout progress;
    ProgressBar progressBar;
    TextView загрузка_ProgressНадпись;
    RadioButton кнCSV;
    RadioButton кнJSON;

    /**
     * Read from the launching intent with portrait as default; only ORIENTATION_LANDSCAPE locks
     * landscape, any other value locks portrait.
     */
    int ОриентацияЭкрана = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_product);

        // The progress block stays hidden until the worker sends a "показатьProgressBar" update.
        progress = findViewById(R.id.Выгрузка_Progress);
        progress.setVisibility(View.GONE);
        progressBar = findViewById(R.id.Выгрузка_ProgressBar);
        загрузка_ProgressНадпись = findViewById(R.id.Выгрузка_ProgressНадпись);

        кнВыгрузить = findViewById(R.id.ВыгрузкаТовары_кнВыгрузить);

        Монитор = findViewById(R.id.ВыгрузкаТовары_Монитор);
        // Needed so my_progressUpdate can scroll the monitor to keep the newest line in view.
        Монитор.setMovementMethod(new ScrollingMovementMethod());
        Монитор.setText("");

        кнCSV = findViewById(R.id.кнCSV);
        кнJSON = findViewById(R.id.кнJSON);
        // CSV is the default; ВыгрузитьДанные passes "JSON" whenever this button is unchecked.
        кнCSV.setChecked(true);

        path_SD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS ).getAbsolutePath() + "/";
        path_to_file = path_SD + fileName;

        TextView Маршрут = (TextView)findViewById(R.id.ВыгрузкаТовары_Маршрут);
        // Shows the target folder so the user sees where the exported file will appear.
        Маршрут.setText(path_SD);

        setTitle("Экспорт справочника товаров");

        ОриентацияЭкрана = getIntent().getIntExtra("ОриентацияЭкрана", Configuration.ORIENTATION_PORTRAIT);
        if(ОриентацияЭкрана ==  Configuration.ORIENTATION_LANDSCAPE) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Если пользователь дает разрешение на запись на SD
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Reached after ВыгрузитьДанные asked for write access. On a grant it calls
        // ВыгрузитьДанные again, which rechecks the permission and now launches the task; an empty
        // or denied result appends a red line and starts nothing.
        if(requestCode==REQUEST_CODE_PERMISSION_WRITE_STORAGE){
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                Монитор.append("Пользователь разрешил доступ к папке!\n");
                ВыгрузитьДанные();
            }else{
                SpannableStringBuilder ошибка = new SpannableStringBuilder("Пользователь не разрешил доступ к папке :-)\n Импорт отменен.\n");
                ошибка.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 0, ошибка.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Монитор.append(ошибка);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Click entry for the export button; it only delegates, so the permission callback can reuse
     * the same path.
     */
    public void кнВыгрузить(View view) {
        ВыгрузитьДанные();
    }

    /**
     * Clears the monitor, then either requests WRITE_EXTERNAL_STORAGE and returns, leaving
     * onRequestPermissionsResult to resume, or stores a fresh ExportTask in выгрузить before
     * executing it with the format string.
     */
    private void ВыгрузитьДанные(){
        Монитор.setText("");

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck==PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_PERMISSION_WRITE_STORAGE);
        }else  {
            выгрузить = new ExportTask();
            выгрузить.execute(кнCSV.isChecked() ? "CSV" : "JSON");
        }
    }



    /**
     * Does nothing when no task is stored; the handler resets выгрузить to null after each task
     * ends, so a tap after completion shows no dialog.
     */
    public void Отменить(View view) {
        if(выгрузить==null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getTitle())  // заголовок
                .setMessage("Вы хотите прервать загрузку?") // сообщение
                .setCancelable(false)
                .setIcon(R.drawable.ic_pan_tool_red_24dp)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Calls the task's onCancelled directly instead of
                                // AsyncTask.cancel: this re-enables the button, clears the back
                                // lock and raises the cancel flag, and the worker sees the flag on
                                // its next row and throws CancellationException.
                                выгрузить.onCancelled();
                            }
                        })
                .setNegativeButton("Нет",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    ExportTask выгрузить = null;
    private class ExportTask extends AsyncTask<String, String, Void> {
        /**
         * Written on the UI thread by onCancelled and read by the worker in every row loop, hence
         * volatile so the background thread sees the change.
         */
        private volatile boolean cancel = false;

        @Override
        protected void onPreExecute() {
            // Disabling the button keeps a second task from starting while this one writes; the
            // back-lock flag is read by onBackPressed and onOptionsItemSelected.
            кнВыгрузить.setEnabled(false);
            AppState.ЗапретитьВыходНазад = true;
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread after doInBackground returns, including after its early returns,
         * and undoes what onPreExecute set.
         */
        @Override
        protected void onPostExecute(Void unused) {
            кнВыгрузить.setEnabled(true);
            AppState.ЗапретитьВыходНазад = false;
            super.onPostExecute(unused);
        }


        /**
         * Also invoked directly from the confirmation dialog in Отменить, on the UI thread.
         */
        @Override
        protected void onCancelled() {
            AppState.ЗапретитьВыходНазад = false;
            кнВыгрузить.setEnabled(true);
            cancel = true;
        }

        /**
         * Runs on the UI thread, so every view change the worker asks for passes through here.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            my_progressUpdate(values);
        }

        /**
         * params[0] picks the format: "CSV" selects the text branch, any other value the JSON
         * branch. Both branches pick a free file name, probe PRODUCT with LIMIT 1 to stop early on
         * an empty table, write folders first and products second, and in finally hide the bar and
         * post "kill" with this task as sender.
         */
        @Override
        protected Void doInBackground(String... params) {

            if (params[0].equals("CSV")) {
                // Example: with prefix P, if P.csv exists and P-1.csv does not, getMyFileName
                // returns "P-1.csv"; null means P.csv and P-1 through P-100 all exist.
                String namefile = getMyFileName(path_SD, fileName +"_"+ new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()), ".csv");
                String temp = namefile;
                // A null name returns before the try, so neither the finally block nor the "kill"
                // message runs in this case.
                if(temp==null){
                    publishProgress("Не удалось создать файл (имя файла). \n", "ошибка");
                    return null;
                }

                Cursor cursor = null;
                OutputStreamWriter OutputStreamWriter = null;
                try {
                    // The one-row probe supplies the column names and order used for the header
                    // and every later row; returning here still runs the finally block.
                    cursor = AppState.db.ВыполнитьЗапрос("select * from PRODUCT order by PROD_CODE LIMIT 1");
                    if (!cursor.moveToFirst()) {
                        publishProgress("Нет данных для выгрузки. \n", "ошибка");
                        return null;
                    }

                    // Shows the bar with max 0 before the real row count is known; the count
                    // arrives with the next "показатьProgressBar".
                    publishProgress(new String[]{"показатьProgressBar", String.valueOf(0), null});
                    publishProgress(new String[]{"Выгрузка начата...\n"});

                    OutputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(path_SD, namefile)), "windows-1251");
                    int i, l = 0;

                    String[] s2 = cursor.getColumnNames();
                    int col = cursor.getColumnCount();

                    // Keeps only columns that нужнаяКолонка accepts, strips "PROD_" and joins with
                    // ";", so PROD_CODE and PROD_NAME become "CODE;NAME".
                    String head = "";
                    for (i = 0; i < col; i++) {
                        if (нужнаяКолонка(s2[i]))
                            head += (head.equals("") ? "" : ";") + s2[i].replace("PROD_", "");
                    }

                    OutputStreamWriter.append(head);
                    OutputStreamWriter.append("\n");

                    // Папки выгружаются по колонкам справочника товаров
                    cursor.close();
                    // Folder rows are laid out by the product column list s2, so each folder line
                    // has as many fields as the header.
                    cursor = AppState.db.ВыполнитьЗапрос("select * from PRODUCT_FOLDER order by PROD_CODE");
                    int count = cursor.getCount();
                    publishProgress(new String[]{"показатьProgressBar", String.valueOf(count), null});

                    if (cursor.moveToFirst()) {
                        publishProgress(new String[]{"Выгружаются папки... \n"});

                        while (!cursor.isAfterLast()) {

                            if (cancel) throw new CancellationException();
                            //Перебираем строки

                            head = "";
                            // Every accepted column adds a separator, but only the four folder
                            // fields get a value, read by name because folder column positions
                            // differ. A header CODE;NAME;PRICE gives a folder line like
                            // "5;Drinks;".
                            for (i = 0; i < col; i++) {
                                if (нужнаяКолонка(s2[i]))
                                {
                                    head += (head.equals("") ? "" : ";");
                                    if(s2[i].equals("PROD_CODE")){
                                        head += cursor.getInt(cursor.getColumnIndex("PROD_CODE"));
                                    }else if(s2[i].equals("PROD_THIS_FOLDER")){
                                        head += cursor.getInt(cursor.getColumnIndex("PROD_THIS_FOLDER"));
                                    }else if(s2[i].equals("PROD_NAME")){
                                        head += cursor.getString(cursor.getColumnIndex("PROD_NAME"));
                                    }else if(s2[i].equals("PROD_FOLDER_CODE")){
                                        head += cursor.getInt(cursor.getColumnIndex("PROD_FOLDER_CODE"));
                                    }
                                }
                            }
                            OutputStreamWriter.append(head);
                            OutputStreamWriter.append("\n");

                            // следующая строка
                            cursor.moveToNext();

                            // l counts written rows; it feeds both the "l из count" label and the
                            // bar position.
                            l += 1;
                            String[] msg = new String[]{"двинутьProgressBar", l + " из " + count, String.valueOf(l)};
                            publishProgress(msg);

                        }//while
                    }//if

                    cursor.close();
                    // Reread without LIMIT; positions i from the probe are reused because both
                    // queries select * from the same table in the same column order.
                    cursor = AppState.db.ВыполнитьЗапрос("select * from PRODUCT order by PROD_CODE");
                    count = cursor.getCount();
                    publishProgress(new String[]{"показатьProgressBar", String.valueOf(count), null});

                    if (cursor.moveToFirst()) {
                        publishProgress(new String[]{"Выгружаются товары... \n"});
                        // The counter restarts so the product pass fills the bar from zero against
                        // its own count.
                        l = 0;

                        while (!cursor.isAfterLast()) {

                            if (cancel) throw new CancellationException();
                            //Перебираем строки

                            head = "";
                            for (i = 0; i < col; i++) {
                                // Cancellation is also checked per column, so a wide row stops
                                // mid-way.
                                if (cancel) throw new CancellationException();

                                if (нужнаяКолонка(s2[i]))
                                {
                                    head += (head.equals("") ? "" : ";");
                                    if(s2[i].equals("PROD_CODE")){
                                        head += cursor.getInt(i);
                                    }else if(s2[i].equals("PROD_THIS_FOLDER")){
                                        head += cursor.getInt(i);
                                    }else if(s2[i].equals("PROD_NAME")){
                                        head += cursor.getString(i);
                                    }else if(s2[i].equals("PROD_FOLDER_CODE")){
                                        head += cursor.getInt(i);
                                    }else if(s2[i].equals("PROD_PRICE")){
                                        // Written with Double's toString, so 12.5 appears as
                                        // "12.5" with a dot whatever the device locale.
                                        head += String.valueOf(cursor.getDouble(i));
                                    }else if(s2[i].equals("PROD_TYPE")){
                                        head += cursor.getInt(i);
                                    }else if(s2[i].equals("PROD_UNIT")){
                                        head += cursor.getString(i);
                                    }else if(!s2[i].equals("PROD_AGENT")){
                                        if(s2[i].equals("PROD_SHTRIH_KOD")){
                                            head += cursor.getString(i);
                                        } else if(s2[i].equals("PROD_MARKED_SIGN")){
                                            head += cursor.getInt(i);
                                        } else if(s2[i].equals("PROD_TAX")){
                                            head += cursor.getInt(i);
                                        } else if(s2[i].equals("PROD_PRODUCT_TYPE_CODE")){
                                            head += cursor.getInt(i);
                                        }else if(cursor.getType(i)==Cursor.FIELD_TYPE_STRING){
                                            head += cursor.getString(i);
                                        }else if(cursor.getType(i)==Cursor.FIELD_TYPE_NULL){
                                            head += "0";
                                        }else if(cursor.getType(i)==Cursor.FIELD_TYPE_BLOB){
                                            head += cursor.getBlob(i);
                                        }else if(cursor.getType(i)==Cursor.FIELD_TYPE_FLOAT){
                                            head += cursor.getFloat(i);
                                        }else if(cursor.getType(i)==Cursor.FIELD_TYPE_INTEGER){
                                            head += cursor.getInt(i);
                                        }
                                    }
                                }
                            }
                            OutputStreamWriter.append(head);
                            OutputStreamWriter.append("\n");

                            // следующая строка
                            cursor.moveToNext();

                            l += 1;
                            String[] msg = new String[]{"двинутьProgressBar", l + " из " + count, String.valueOf(l)};
                            publishProgress(msg);

                        }//while
                    }//if

                    cursor.close();
                    // Flushed and closed on success; the finally block repeats close only as a
                    // fallback for the failure paths.
                    OutputStreamWriter.flush();
                    OutputStreamWriter.close();

                    // The file line is printed uncoloured, then the "конец" tag makes
                    // my_progressUpdate paint the last line green.
                    publishProgress("Данные выгружены в файл: " + namefile + "\n");
                    publishProgress("Выгрузка выполнена\n", "конец");


                } catch (CancellationException e) {
                    // Cancellation deletes the partly written file, so no incomplete export stays
                    // in Downloads.
                    publishProgress("Загрузка отменена\n", "ошибка");
                    File file = new File(path_SD, namefile);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (IOException e) {
                    // IO and other failures keep the partial file and report the exception message
                    // in red.
                    e.printStackTrace();
                    String[] msg = new String[]{"Ошибка: " + e.getMessage() + "\n", "ошибка"};
                    publishProgress(msg);
                    publishProgress("Загрузка прекращена\n", "ошибка");
                } catch (Exception e) {
                    e.printStackTrace();
                    String[] msg = new String[]{"Ошибка: " + e.getMessage() + "\n", "ошибка"};
                    publishProgress(msg);
                    publishProgress("Загрузка прекращена\n", "ошибка");
                } finally {
                    // A three-element array so my_progressUpdate treats it as a bar command;
                    // "kill" goes to the UI-thread handler, which clears выгрузить only if it
                    // still refers to this task.
                    publishProgress("скрытьProgressBar", null, null);
                    sendMessage("kill", this);
                    if (cursor != null) cursor.close();
                    if (OutputStreamWriter != null) try { OutputStreamWriter.close(); } catch (IOException ignored) {}
                }
            } else {
                // Same flow as the CSV branch with a .json extension and the same null-name early
                // return.
                String namefile = getMyFileName(path_SD, fileName +"_"+ new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()), ".json");
                String temp = namefile;
                if(temp==null){
                    publishProgress("Не удалось создать файл (имя файла). \n", "ошибка");
                    return null;
                }

                Cursor cursor = null;
                JsonWriter writer = null;
                try {
                    cursor = AppState.db.ВыполнитьЗапрос("select * from PRODUCT order by PROD_CODE LIMIT 1");
                    if (!cursor.moveToFirst()) {
                        publishProgress("Нет данных для выгрузки. \n", "ошибка");
                        return null;
                    }

                    publishProgress(new String[]{"Выгрузка начата...\n"});
                    File file = new File(path_SD, namefile);
                    FileOutputStream fout = new FileOutputStream(file);
                    // JSON is written in UTF-8, unlike the windows-1251 CSV.
                    writer = new JsonWriter(new OutputStreamWriter(fout, "UTF-8"));

                    // Records whether the folder pass already opened {"base":[ so the product pass
                    // opens it only once; the file is one object with a single array, folders
                    // first, then products.
                    boolean arrayStarted = false;

                    cursor.close();
                    cursor = AppState.db.ВыполнитьЗапрос("select * from PRODUCT_FOLDER order by PROD_CODE");
                    if (cursor.moveToFirst()) {
                        int l = 0;

                        publishProgress(new String[]{"показатьProgressBar", String.valueOf(cursor.getCount()), null});
                        publishProgress(new String[]{"Выгружаются папки... \n"});

                        writer.beginObject().name("base").beginArray(); // Начало массива данных
                        arrayStarted = true;

                        while (!cursor.isAfterLast()) {

                            if (cancel) throw new CancellationException();
                            //Перебираем строки

                            writer.beginObject();
                            writer.name("code").value(cursor.getInt(cursor.getColumnIndex("PROD_CODE")));
                            // Names longer than 128 characters are cut, so a 130-character name
                            // keeps its first 128.
                            writer.name("name").value(cursor.getString(cursor.getColumnIndex("PROD_NAME")).length()>128?cursor.getString(cursor.getColumnIndex("PROD_NAME")).substring(0,128):cursor.getString(cursor.getColumnIndex("PROD_NAME")));
                            writer.name("this_folder").value(cursor.getInt(cursor.getColumnIndex("PROD_THIS_FOLDER")));
                            writer.name("folder_code").value(cursor.getInt(cursor.getColumnIndex("PROD_FOLDER_CODE")));
                            writer.endObject();

                            cursor.moveToNext();

                            l += 1;
                            // The total in the label is read from the cursor on each row, not
                            // stored once.
                            String[] msg = new String[]{"двинутьProgressBar", l + " из " + cursor.getCount(), String.valueOf(l)};
                            publishProgress(msg);
                        }
                    }

                    cursor.close();
                    cursor = AppState.db.ВыполнитьЗапрос("select * from PRODUCT order by PROD_CODE");
                    if (cursor.moveToFirst()) {
                        int l = 0;

                        publishProgress(new String[]{"показатьProgressBar", String.valueOf(cursor.getCount()), null});
                        publishProgress(new String[]{"Выгружаются элементы... \n"});

                        // Массив открывается здесь, если папок не было
                        if (!arrayStarted) writer.beginObject().name("base").beginArray();

                        while (!cursor.isAfterLast()) {

                            if (cancel) throw new CancellationException();
                            //Перебираем строки

                            writer.beginObject();
                            writer.name("code").value(cursor.getInt(cursor.getColumnIndex("PROD_CODE")));
                            writer.name("this_folder").value(cursor.getInt(cursor.getColumnIndex("PROD_THIS_FOLDER")));
                            writer.name("folder_code").value(cursor.getInt(cursor.getColumnIndex("PROD_FOLDER_CODE")));

                            // The barcode key appears only for a non-empty PROD_SHTRIH_KOD.
                            // Outside UZ, text that parses as a long, such as "4601234567890", is
                            // written as a JSON number, otherwise as the raw string; for UZ it
                            // stays text, with "$" and PROD_IKPU appended when that is non-empty,
                            // so "123" and "987" give "123$987".
                            if(!cursor.getString(cursor.getColumnIndex("PROD_SHTRIH_KOD")).equals("")) {
                                long möj = 0;
                                String str = "";
                                if(!AppState.ПолучитьСтрану().equals("UZ")) {
                                    try {
                                        möj = Long.valueOf(cursor.getString(cursor.getColumnIndex("PROD_SHTRIH_KOD")));
                                    } catch (NumberFormatException nfe) {
                                        möj = 0;
                                        str = cursor.getString(cursor.getColumnIndex("PROD_SHTRIH_KOD"));
                                    }
                                }
                                else{
                                    String piece = cursor.getString(cursor.getColumnIndex("PROD_IKPU"));
                                    piece = piece==null?"":piece;
                                    str = cursor.getString(cursor.getColumnIndex("PROD_SHTRIH_KOD")) + (piece.equals("")?"":("$" + piece));
                                }
                                if (möj != 0) {
                                    writer.name("barcode").value(möj);
                                } else {
                                    writer.name("barcode").value(str);
                                }
                            }

                            writer.name("name").value(cursor.getString(cursor.getColumnIndex("PROD_NAME")).length()>128?cursor.getString(cursor.getColumnIndex("PROD_NAME")).substring(0,128):cursor.getString(cursor.getColumnIndex("PROD_NAME")));
                            // Price becomes a rounded integer in hundredths: 12.5 gives 1250, and
                            // 0.125 gives 12.5, which Math.round turns into 13.
                            writer.name("price").value(Math.round(cursor.getDouble(cursor.getColumnIndex("PROD_PRICE"))*100));
                            // marked is true for any non-zero PROD_MARKED_SIGN.
                            writer.name("marked").value(cursor.getInt(cursor.getColumnIndex("PROD_MARKED_SIGN"))!=0);

                            if(!AppState.ПолучитьСтрану().equals("UZ")) {
                                writer.name("typeCode").value(cursor.getInt(cursor.getColumnIndex("PROD_PRODUCT_TYPE_CODE")));
                            }
                            // undivided is true only when PROD_TYPE equals 0.
                            writer.name("undivided").value(cursor.getInt(cursor.getColumnIndex("PROD_TYPE")) == 0);

                            writer.name("taxCode").value(cursor.getInt(cursor.getColumnIndex("PROD_TAX")));

                            // exciseAmount is written only for a positive excise and is scaled to
                            // hundredths like the price.
                            if(cursor.getDouble(cursor.getColumnIndex("PROD_EXCISE"))>0)
                                writer.name("exciseAmount").value(Math.round(cursor.getDouble(cursor.getColumnIndex("PROD_EXCISE"))*100));

                            // These extra fields are written for every country except UZ.
                            if(!AppState.ПолучитьСтрану().equals("UZ")) {
                                writer.name("unit").value(cursor.getString(cursor.getColumnIndex("PROD_UNIT")));
                                writer.name("marked_type").value(cursor.getInt(cursor.getColumnIndex("PROD_MARKED_TYPE")));
                                writer.name("is_part_marked").value(cursor.getInt(cursor.getColumnIndex("PROD_IS_PART_MARKED")));
                                writer.name("parts_in_marked").value(cursor.getInt(cursor.getColumnIndex("PROD_PARTS_IN_MARKED")));
                                writer.name("measureUnit").value(cursor.getInt(cursor.getColumnIndex("PROD_MEASURE_QUANTITY")));
                            }
                            writer.endObject();

                            cursor.moveToNext();

                            l += 1;
                            String[] msg = new String[]{"двинутьProgressBar", l + " из " + cursor.getCount(), String.valueOf(l)};
                            publishProgress(msg);
                        }

                        // The array and the object are closed only here, inside the product pass,
                        // which runs only when PRODUCT returns rows.
                        writer.endArray().endObject(); // Конец массива данных
                        writer.flush();
                        writer.close();
                        publishProgress(new String[]{"\nДанные выгружены в файл: " + namefile + "\n"});
                        publishProgress("Выгрузка выполнена\n", "конец");
                    }
                } catch (CancellationException e) {
                    publishProgress("Загрузка отменена\n", "ошибка");
                    File file = new File(path_SD, namefile);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (IOException e) {
                    // In this branch an IO failure logs the stack trace and reports only the error
                    // line.
                    e.printStackTrace();
                    String[] msg = new String[]{"Ошибка: " + e.getMessage() + "\n", "ошибка"};
                    publishProgress(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    String[] msg = new String[]{"Ошибка: " + e.getMessage() + "\n", "ошибка"};
                    publishProgress(msg);
                    publishProgress("Загрузка прекращена\n", "ошибка");
                } finally {
                    // Same cleanup as the CSV branch: hide the bar, post "kill", then close the
                    // cursor and the writer if they are still open.
                    publishProgress("скрытьProgressBar", null, null);
                    sendMessage("kill", this);
                    if (cursor != null) cursor.close();
                    if (writer != null) try { writer.close(); } catch (IOException ignored) {}
                }
            }

            return null;
        }
    }

    /**
     * Decodes worker updates. Three elements with a known command drive the bar:
     * "показатьProgressBar" shows it with max values[1], "двинутьProgressBar" sets label values[1]
     * and position values[2], "скрытьProгрессBar" hides it. Two elements are a line and a colour
     * tag ("ошибка" red, "конец" green, others plain); one element is appended plain.
     */
    private void my_progressUpdate(String... values) {
        if (values.length == 3) {
            if (values[0].equals("показатьProgressBar")) {
                progress.setVisibility(View.VISIBLE);
                progressBar.setMax(Integer.parseInt(values[1]));
                // Adds one step right after setting the max.
                progressBar.incrementProgressBy(1);
                return;
            } else if (values[0].equals("двинутьProgressBar")) {
                загрузка_ProgressНадпись.setText(values[1]);
                progressBar.setProgress(Integer.parseInt(values[2]));
                return;
            } else if (values[0].equals("скрытьProgressBar")) {
                progress.setVisibility(View.GONE);
                return;
            }
        }

        // A three-element array with an unknown command also lands here and is printed, with
        // values[1] used as its colour tag.
        if (values.length > 1) {
            SpannableStringBuilder строка = new SpannableStringBuilder(values[0]);
            if (values[1].equals("ошибка")) {
                строка.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 0, строка.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (values[1].equals("конец")) {
                строка.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Green)), 0, строка.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            Монитор.append(строка);
        } else Монитор.append(values[0]);

        // The top of the line past the last one equals the full text height; scrolling by that
        // minus the view height keeps the last line at the bottom. For example, 900 px of text in
        // a 600 px view scrolls to 300, and shorter text scrolls back to 0.
        int lineTop = Монитор.getLayout().getLineTop(Монитор.getLineCount());
        int scrollAmount = lineTop - Монитор.getHeight();
        if (scrollAmount > 0)
            Монитор.scrollTo(0, scrollAmount);
        else
            Монитор.scrollTo(0, 0);

    }

    /**
     * Tries Prefix+Extension, then Prefix-1 to Prefix-100 with the same extension, and returns
     * only the bare file name because callers rebuild the File from path. It returns null once all
     * 101 names exist.
     */
    private String getMyFileName(String path, String Prefix, String Extension) {
        File file = new File(path, Prefix + Extension);
        if (!file.exists()) return file.getName();
        else {
            int i = 0;
            while (i < 100) {
                i++;
                file = new File(path, Prefix + "-" + String.valueOf(i) + Extension);
                if (!file.exists()) return file.getName();
            }
        }
        return  null;
    }


    // Колонки, которые не выгружаются для текущей страны
    private boolean нужнаяКолонка(String имяКолонки) {
        // The exclusion list depends on AppState.ПолучитьСтрану(): one list for "RU" and one for
        // "UZ", both containing _id and PROD_AGENT; names must match exactly, including case.
        String[] не_нужные_колонки = null;
        if (AppState.ПолучитьСтрану().equals("RU")) не_нужные_колонки = new String[]{"_id", "PROD_AGENT", "PROD_EXCISE", "PROD_IKPU"};
        if (AppState.ПолучитьСтрану().equals("UZ")) не_нужные_колонки = new String[]{"_id", "PROD_AGENT", "PROD_PRODUCT_TYPE_CODE", "PROD_MARKED_TYPE", "PROD_IS_PART_MARKED", "PROD_PARTS_IN_MARKED"};

        int i = 0;
        while (i < не_нужные_колонки.length) {
            if (имяКолонки.equals(не_нужные_колонки[i])) return false;
            i++;
        }
        return true;
    }

    /**
     * Back is ignored while the flag is set; onPostExecute and onCancelled clear it.
     */
    @Override
    public void onBackPressed() {
        // Отключаем кнопку назад
        if (!AppState.ЗапретитьВыходНазад) super.onBackPressed();
    }

    /**
     * While locked, menu and up selections are consumed by returning true, so none of them reaches
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // нажатие на кнопку назад
        if (!AppState.ЗапретитьВыходНазад) return super.onOptionsItemSelected(item);
        else return true;
    }

    /**
     * Key events whose device descriptor equals AppState.kkt.idHidScaner are consumed. When that
     * id is empty, or the event has no device, keys go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Отключаем действия Сканера
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner))
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Created without a looper argument, so it binds to the thread that constructs the activity,
     * the main thread, and выгрузить is reset only there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // "kill" is the only message sent. It drops the finished task so that Отменить becomes
            // a no-op, unless a newer task has already replaced it.
            if (msg.getData().getString("msg").equals("kill") && msg.obj == выгрузить) {
                выгрузить = null;
            }
        }
    };

    private void sendMessage(String reply) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg", reply);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Puts reply into a Bundle under "msg" and the sender into obj, which the handler compares by
     * identity with выгрузить.
     */
    private void sendMessage(String reply, Object sender) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg", reply);
        msg.setData(bundle);
        msg.obj = sender;
        handler.sendMessage(msg);
    }

}
