/*
 * Imports product records into AppState.db from a file the user picks. кнВыбрать opens
 * FileNavigator, onActivityResult stores the returned path in path_to_file, and checkFileExists
 * enables the load button only while that file exists. кнЗагрузить calls loadData, which checks
 * read access and starts LoadCsvTask for a ".csv" name or LoadJsonTask for a ".json" name. Each
 * task works inside one database transaction: it calls ОчиститьСправочникТоваров, passes folder
 * records to ДобавитьТоварВСправочник before the other records, and reports through
 * publishProgress strings that my_progressUpdate turns into monitor text and progress-bar moves.
 * While a task runs, AppState.ЗапретитьВыходНазад blocks the back key and menu items, and the
 * task's closing "kill" message through handler clears the task references that Отменить checks.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CancellationException;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs_new;
import ru.brivoria.mecr_pos_lite.AppState;

/**
 * The inner task classes read this activity's fields: path_to_file from their background threads,
 * and the buttons and views from their UI-thread callbacks.
 */
public class ImportProduct extends AppCompatActivity {

    /**
     * Request code for the FileNavigator launch; onActivityResult acts only on a result carrying
     * this code.
     */
    private static final int SELECT_AGENT_REQUEST = 1;
    LinearLayout progress;
    ProgressBar progressBar;
    TextView progressLabel;
    TextView monitorView;
    Button loadButton;
    Button selectButton;

    /**
     * Request code for the storage permission prompt raised in loadData and matched in
     * onRequestPermissionsResult.
     */
    final int REQUEST_CODE_PERMISSION = 0;

    /**
     * Set in onCreate to the absolute path of the public Downloads directory.
     */
    String path_SD = "";

    /**
     * Stays empty until FileNavigator returns a path. new File("") does not exist, so with an
     * empty path checkFileExists keeps the load button disabled and loadData returns at once.
     */
    String path_to_file = "";

    /**
     * Taken from the launching intent in onCreate; only the landscape value leads to a landscape
     * lock.
     */
    int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Non-null from the moment loadData creates a task until the handler processes that task's
     * "kill" message; Отменить shows its dialog only while one of these is set.
     */
    LoadCsvTask loadCsvTask = null;
    LoadJsonTask loadJsonTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_product);

        progress = findViewById(R.id.Загрузка_Progress);
        // Stays hidden until a task publishes показатьProgressBar, and is hidden again by
        // скрытьProgressBar from the task's finally block.
        progress.setVisibility(View.GONE);
        progressBar = findViewById(R.id.Загрузка_ProgressBar);
        progressLabel = findViewById(R.id.Загрузка_ProgressНадпись);

        loadButton = findViewById(R.id.Загрузка_кнЗагрузить);
        selectButton = findViewById(R.id.Загрузка_кнВыбрать);

        monitorView = findViewById(R.id.Загрузка_Монитор);
        // The movement method makes the monitor text scrollable; my_progressUpdate scrolls it with
        // scrollTo after each append.
        monitorView.setMovementMethod(LinkMovementMethod.getInstance());
        monitorView.setText("");

        path_SD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        path_to_file = "";

        setTitle("Импорт справочника товаров");

        Intent intent = getIntent();
        // The default 1 equals Configuration.ORIENTATION_PORTRAIT, so a missing extra, like any
        // value other than ORIENTATION_LANDSCAPE, locks the screen to portrait.
        screenOrientation = intent.getIntExtra("ОриентацияЭкрана",1);

        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on first display and again whenever the activity returns to the foreground,
        // for example after FileNavigator closes, so the load button follows the file's current
        // existence.
        checkFileExists();
    }

    /**
     * Shows path_to_file and enables the load button only if the file exists. The tasks also call
     * it from onPostExecute, so a file removed during an import leaves the button disabled.
     */
    private void checkFileExists(){
        TextView path = findViewById(R.id.Загрузка_Маршрут);
        File f = new File(path_to_file);
        path.setText(path_to_file);

        if (f.exists()){
            loadButton.setEnabled(true);
        }else{
            loadButton.setEnabled(false);
        }
    }

    /**
     * Reads /proc/mounts line by line, skips lines containing "secure" or "asec", and takes the
     * mount point (second whitespace-separated column) of the first line containing "fat" whose
     * mount point differs from the primary external storage path. For a line "/dev/block/x
     * /storage/sd1 vfat rw 0 0" the result is "/storage/sd1". It returns null when no line matches
     * or when reading fails.
     */
    private String getSDcardPath() {
        String root = Environment.getExternalStorageDirectory().getPath();
        String newPath = null;
        try{
            FileReader fr = new FileReader(new File("/proc/mounts"));
            BufferedReader bReader=new BufferedReader(fr);
            String line="";
            while((line=bReader.readLine())!=null){
                if(line.contains("secure") || line.contains("asec")) continue;
                if(line.contains("fat")){//TF card
                    String columns[]=line.split("\\s");
                    if(columns.length>1){
                        newPath = columns[1];
                        // A match equal to the primary storage path is discarded and the scan
                        // continues; any other match ends the loop.
                        if (newPath.equals(root)) newPath = null; else break;
                    }
                }
            }
            fr.close();
            bReader.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return newPath;
    }

    /**
     * Load button handler; it only delegates to loadData.
     */
    public void кнЗагрузить(View view) {
        loadData();
    }

    /**
     * Builds one record from a map keyed by upper-case column name, with values already trimmed by
     * the caller. Empty values keep the defaults below, and a number that cannot be parsed throws
     * NumberFormatException to the caller. It returns the database message for KOD 3001 or 3002 so
     * the caller can count the row as skipped; any other outcome, including the retry after 3003,
     * returns an empty string.
     */
    private String addProductToDb(Map<String, String> fields) throws Exception {

        int code = 0;
        String name = "";
        int thisFolder = 0;
        int folderCode = 0;
        double price = 0;
        int type = 0;
        // Stays "шт" only when the map has no UNIT key; an empty UNIT value is resolved in its own
        // case below.
        String unit = "шт";
        boolean marked = false;
        String barcode = "";
        int productType = 0;
        int taxCode = 0;
        double excise = 0;
        int markedType = 0;
        boolean isPartMarked = false;
        int partsInMarked = 0;
        int measure_quantity = 0;

        // HashMap iteration order is unspecified, so a case cannot rely on another column's local
        // having been set yet; that is why the UNIT case reads THIS_FOLDER and TYPE from the map
        // directly.
        Iterator it = fields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (!fields.containsKey(pair.getKey())) continue;
            switch ((String) pair.getKey()) {
                case "CODE":                code = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                case "NAME":                name = (String) pair.getValue(); break;
                case "THIS_FOLDER":         thisFolder = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                case "FOLDER_CODE":         folderCode = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                // Commas become dots before parsing, so "12,50" gives 12.5.
                case "PRICE":               price = (!pair.getValue().equals(""))? Double.parseDouble(((String) pair.getValue()).replace(",",".")):0;break;
                case "TYPE":                type = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                case "UNIT":
                    unit = (String) pair.getValue();
                    // Пустая единица у товара (не папки) берётся по весовому признаку
                    if (unit.equals("") && ((!fields.containsKey("THIS_FOLDER")) || (fields.get("THIS_FOLDER").equals("")? 0:Integer.parseInt(fields.get("THIS_FOLDER")))<=0)) {
                        // The local type is used only when the map has no TYPE key, and in that
                        // case it is still 0. Example: UNIT "", THIS_FOLDER "", TYPE "1" gives t =
                        // 1, so unit becomes "кг"; TYPE "" or "0" gives "шт". A record with
                        // THIS_FOLDER greater than 0 keeps its empty unit.
                        int t = fields.containsKey("TYPE")? (fields.get("TYPE").equals("")? 0:Integer.parseInt(fields.get("TYPE"))) : type;
                        if (t == 0) unit = "шт"; else unit = "кг";
                    }
                break;
                // Any positive number counts as marked: "2" gives true, while "0" and "" give
                // false.
                case "MARKED_SIGN":         marked = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue())>0:false;break;
                case "PRODUCT_TYPE_CODE":   productType = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                case "TAX":                 taxCode = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                case "EXCISE":              excise = (!pair.getValue().equals(""))? Double.parseDouble(((String) pair.getValue()).replace(",",".")):0;break;
                case "MARKED_TYPE":         markedType = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                case "IS_PART_MARKED":      isPartMarked = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue())>0:false;break;
                case "PARTS_IN_MARKED":     partsInMarked = (!pair.getValue().equals(""))? Integer.parseInt((String) pair.getValue()):0; break;
                // An empty value leaves measure_quantity at its default of 0, the same result the
                // other numeric cases reach through their ternary.
                case "MEASURE_QUANTITY":    if (!pair.getValue().equals("")) measure_quantity = Integer.parseInt((String) pair.getValue()); break;
                // The literal text "null" counts as empty. For country "UZ", a non-empty IKPU
                // column is appended after "$": barcode "460" with IKPU "10" becomes "460$10", and
                // an empty barcode with IKPU "10" becomes "$10".
                case "SHTRIH_KOD":          barcode = (pair.getValue().equals("") || pair.getValue().equals("null"))? "":(String)pair.getValue();
                    if (AppState.ПолучитьСтрану().equals("UZ")) {
                        String IKPU = fields.containsKey("IKPU")? fields.get("IKPU") : "";
                        if (!IKPU.equals("")) barcode += "$" + IKPU;
                    }
                    break;
            }
        }
        // Runs after the loop, so product types 30 to 33 set marked regardless of the MARKED_SIGN
        // value or the order in which the columns were read.
        if (productType >= 30 && productType <= 33) marked = true;

        ErrMessage rez = AppState.db.ДобавитьТоварВСправочник(
                code,
                name,
                thisFolder,
                folderCode,
                price,
                type,
                unit,
                0,
                0,
                barcode,
                marked,
                productType,
                taxCode,
                excise,
                markedType,
                isPartMarked,
                partsInMarked,
                measure_quantity
                );

        // KOD 0 is treated as success; only 3001, 3002 and 3003 get special handling, and any
        // other non-zero code falls through to the empty return.
        if (rez.KOD!=0){
            if (rez.KOD==3001){
                return rez.Message;
            }else if (rez.KOD==3002){
                return rez.Message;
            }else if (rez.KOD==3003){
                // Код 3003: повторяем добавление с кодом папки 0
                rez = AppState.db.ДобавитьТоварВСправочник(
                        code,
                        name,
                        thisFolder,
                        0,
                        price,
                        type,
                        unit,
                        0,
                        0,
                        barcode,
                        marked,
                        productType,
                        taxCode,
                        excise,
                        markedType,
                        isPartMarked,
                        partsInMarked,
                        measure_quantity
                        );
            }
        }
        // An empty string is the caller's signal to count the row as loaded.
        return "";
    }

    /**
     * Handles the answer to the WRITE_EXTERNAL_STORAGE prompt that loadData raises.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION: {
                // An interrupted prompt returns empty result arrays, hence the length check before
                // reading grantResults[0]. On a grant, loadData runs again, so the import
                // continues without another button press.
                if ( (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    monitorView.append("Пользователь разрешил доступ к файлу!\n");
                    loadData();
                }
                else
                {
                    SpannableStringBuilder strBuff2 = new SpannableStringBuilder("Пользователь не разрешил доступ к папке :-)\n Импорт отменен.\n");
                    strBuff2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 0, strBuff2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    monitorView.append(strBuff2);
                }
            }
        }
        // super is called for every request code, including this one.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clears the monitor, then returns quietly if the file is missing. An unreadable file triggers
     * the permission prompt only while the permission is denied; if the permission is already
     * granted, the file is reported as inaccessible instead. Only a readable file reaches the
     * extension check.
     */
    private void loadData() {
        String file_csv;
        monitorView.setText("");
        monitorView.scrollTo(0,0);
        File file = new File(path_to_file);
        if (!file.exists()) return;
        if (!file.canRead()){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_PERMISSION);
            }else{
                monitorView.append("Ошибка: Нет доступа к файлу \n");
            }
            return;
        }
        file_csv = "";
        if (file.getName().lastIndexOf(".")!=-1)
        {
            // This expression equals substring(lastIndexOf(".")). For "goods.csv" (length 9, dot
            // at 5) it is substring(9 - 4, 9) = ".csv". The comparison below is case-sensitive, so
            // "GOODS.CSV" yields ".CSV" and gets the extension error.
            file_csv = file.getName().substring(file.getName().length()-(file.getName().length() - file.getName().lastIndexOf(".")), file.getName().length());
        }
        if (file_csv.equals(".csv"))
        {
            // Each load gets a new task object, because an AsyncTask instance can be executed only
            // once.
            loadCsvTask = new LoadCsvTask();
            loadCsvTask.execute();
        }
        else if (file_csv.equals(".json"))
        {
            loadJsonTask = new LoadJsonTask();
            loadJsonTask.execute();
        }
        else
        {
            SpannableStringBuilder strBuff2 = new SpannableStringBuilder("Ошибка: Файл должен иметь расширение \".csv\" или \".json\" \n");
            strBuff2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 0, strBuff2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            monitorView.append(strBuff2);
        }
    }

    /**
     * Reads the semicolon-separated windows-1251 file twice. The first pass validates the header,
     * calls ОчиститьСправочникТоваров, adds folder rows and counts lines; the second pass adds
     * every non-folder row. Keeping folders in the first pass lets item rows find their folders
     * whatever their order in the file.
     */
    private class LoadCsvTask extends AsyncTask<Void, String, Void> {

        /**
         * Polled once per line in both passes; set through onCancelled, which Отменить calls
         * directly.
         */
        private boolean cancel = false;

        @Override
        protected void onPreExecute() {
            // Disables both buttons and sets the flag that onBackPressed and onOptionsItemSelected
            // check. onPostExecute restores all three once doInBackground returns, whether it
            // succeeded, failed or was cancelled.
            loadButton.setEnabled(false);
            selectButton.setEnabled(false);
            AppState.ЗапретитьВыходНазад = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadButton.setEnabled(true);
            selectButton.setEnabled(true);
            AppState.ЗапретитьВыходНазад = false;
            // Runs after the button was re-enabled above, so the load button ends up enabled only
            // if the file still exists.
            checkFileExists();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            cancel = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            File file = new File(path_to_file);
            Boolean found = false;
            // Countries other than RU and UZ get no required fields. The map below then stays
            // empty, containsValue(false) is false, and any header is accepted.
            String[] required_fields = new String[]{};
            if (AppState.ПолучитьСтрану().equals("RU")) {
                required_fields = new String[]{"NAME"};
            }else if (AppState.ПолучитьСтрану().equals("UZ")) {
                required_fields = new String[]{"NAME"};
            }

            int i = 0;
            BufferedReader fileBufferedReader = null;
            try {
                // The transaction opens before the file does, and the finally block always ends
                // it. Following the SQLiteDatabase pattern, the changes are kept only if
                // setTransactionSuccessful was reached, so an error, a cancellation or a rejected
                // header also undoes the ОчиститьСправочникТоваров call and the folder rows.
                AppState.db.getmDB().beginTransaction();
                FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader fileReader = new InputStreamReader(fileInputStream, "windows-1251");
                fileBufferedReader = new BufferedReader(fileReader);
                // Keys are upper-cased so the header check below is case-insensitive; Boolean
                // false marks a field not yet seen.
                Map <String,Boolean> required_field_founded = new HashMap<>();
                String s;
                String[] rez;
                int folder_column_position = -1;
                Map<Integer,String> header_map;
                long count_record_in_file;
                long count_record_load_to_file = 0;
                long count_record_skip = 0;

                for (String required_field : required_fields) {
                    required_field_founded.put(required_field.toUpperCase(), found);
                }

                header_map = new HashMap<>();

                // Первый проход: заголовок, очистка справочника, загрузка папок и подсчёт строк
                while((s = fileBufferedReader.readLine()) != null)
                {
                    if (cancel) throw new CancellationException();

                    // Runs only when a doubled quote appears after index 0. Example: 1;"A ""B""";2
                    // becomes 1;A ""B""";2, then 1;A ""B"";2, then 1;A "B";2. The second
                    // doubled-quote replace changes nothing in this case.
                    if ( s.lastIndexOf("\"\"")>0 )
                    {
                        s = s.replace(";\"",";");
                        s = s.replace("\";",";");
                        s = s.replace("\"\"","\"");
                        s = s.replace("\"\"","\"");
                    }
                    // i counts physical lines including the header, so count_record_in_file below
                    // is i - 1 and the error messages name the file line.
                    i++;
                    // The -1 limit keeps trailing empty cells, so "a;b;;" gives four cells and the
                    // header positions line up with the data cells.
                    rez = s.split(";",-1);
                    if ( i==1 )
                    {
                        int j = 0;
                        while(j < rez.length)
                        {
                            if (required_field_founded.containsKey(rez[j].toUpperCase()))
                            {
                                required_field_founded.put(rez[j].toUpperCase(), true);
                            }
                            // Without a THIS_FOLDER column, folder_column_position stays -1, so
                            // neither pass treats any row as a folder and every data row is loaded
                            // in the second pass.
                            if (rez[j].toUpperCase().equals("THIS_FOLDER")){
                                folder_column_position = j;
                            }
                            header_map.put(j,rez[j].trim().toUpperCase());
                            j++;
                        }
                        // The catalogue is cleared only after every required field was found in
                        // the header.
                        if (!required_field_founded.containsValue(found)) {
                            publishProgress("Удаляем все записи в справочнике товаров \n", "выделить");
                            AppState.db.ОчиститьСправочникТоваров();
                            publishProgress("Подсчет количества записей в файле \n");
                        }else{
                            // Collects the names still mapped to false. With only NAME required,
                            // the message reads "... Отсутствуют: NAME".
                            Iterator<Map.Entry<String,Boolean>> it = required_field_founded.entrySet().iterator();
                            String fields = "";
                            while (it.hasNext()) {
                                Map.Entry pair = it.next();
                                if ((Boolean)pair.getValue() == false){
                                    if (!fields.equals("")) fields += ", ";
                                    fields += pair.getKey();
                                }
                            }
                            publishProgress("Ошибка: Неверный формат файла. Не все обязательные поля присутствуют. Отсутствуют: "+fields+"\n","ошибка");
                            // Returning here skips setTransactionSuccessful, while the finally
                            // block still ends the transaction, hides the progress bar and sends
                            // "kill".
                            return null;
                        }
                    }else{
                        if (folder_column_position!=-1){
                            if (!rez[folder_column_position].trim().equals("")){
                                // Only a trimmed value of exactly "1" marks a folder here; any
                                // other non-empty value, such as "0", is loaded in the second
                                // pass.
                                if (rez[folder_column_position].trim().equals("1")){
                                    // Folder rows are added here, so an exception in a folder
                                    // row aborts the import; a folder the database refuses is
                                    // reported and skipped. Fields past the header's columns
                                    // are not mapped.
                                    Map <String, String> product_fields = new HashMap<String, String>();
                                    for (int j = 0; j<rez.length && j<header_map.size(); j++) {
                                        product_fields.put(header_map.get(j),rez[j].trim());
                                    }
                                    String err = addProductToDb(product_fields);
                                    if (!"".equals(err)) {
                                        publishProgress("Ошибка при загрузке в строке "+i+" ("+err+"). Строка пропущена.\n","ошибка");
                                        count_record_skip += 1;
                                    } else count_record_load_to_file += 1;
                                }
                            }
                        }
                    }
                }
                // The header line is excluded from the count; the count sets the progress bar's
                // maximum.
                count_record_in_file = i-1;
                // The readers are closed and reopened because the second pass must start again at
                // the first line.
                fileBufferedReader.close();
                fileReader.close();
                fileInputStream.close();

                fileInputStream = new FileInputStream(file);
                fileReader = new InputStreamReader(fileInputStream, "windows-1251");
                fileBufferedReader = new BufferedReader(fileReader);

                // The three-argument form is a command for my_progressUpdate. Its last element is
                // unused here and may be null.
                publishProgress("показатьProgressBar", String.valueOf(count_record_in_file), null);
                publishProgress("Начата загрузка... \n");

                // Второй проход: загрузка товаров, папки уже загружены
                i = 0;
                while((s = fileBufferedReader.readLine()) != null)
                {
                    if (cancel) throw new CancellationException();
                    i = i+1;

                    // Published before the header check, so the label updates on every line,
                    // header included.
                    publishProgress("двинутьProgressBar", i+" из "+count_record_in_file, String.valueOf(i));

                    // The header was already mapped in the first pass.
                    if (i == 1) continue;

                    if ( s.lastIndexOf("\"\"")>0 )
                    {
                        s = s.replace(";\"",";");
                        s = s.replace("\";",";");
                        s = s.replace("\"\"","\"");
                        s = s.replace("\"\"","\"");
                    }
                    // The -1 limit keeps trailing empty columns, so each header column still gets
                    // a key. The split in the first pass keeps them as well.
                    rez = s.split(";",-1);

                    if (folder_column_position!=-1){
                        // Folder rows were added in the first pass. Here the trimmed value "1" is
                        // enough to skip a row.
                        if (rez[folder_column_position].trim().equals("1")) continue;
                    }

                    Map <String, String> product_fields = new HashMap<String, String>();
                    for (int j = 0; j<rez.length; j++) {
                        product_fields.put(header_map.get(j),rez[j].trim());
                    }
                    // Per-row try: a parse error in an item row skips only that row, unlike the
                    // first pass, where an exception in a folder row aborts the whole import.
                    try {
                        String err = addProductToDb(product_fields);
                        if (!"".equals(err)) {
                            publishProgress("Ошибка при загрузке в строке "+i+" ("+err+"). Строка пропущена.\n","ошибка");
                            count_record_skip += 1;
                            continue;
                        }

                        count_record_load_to_file += 1;
                    }catch (Exception e){
                        publishProgress("Ошибка при загрузке в строке "+i+". Строка пропущена.\n","ошибка");
                        count_record_skip += 1;
                    }
                }
                // Reached only when both passes finished without an exception or a cancellation.
                AppState.db.getmDB().setTransactionSuccessful();
                publishProgress("\nЗагрузка выполнена \n","конец");
                publishProgress("Загружено: "+String.valueOf(count_record_load_to_file)+"\n","конец");
                publishProgress("Пропущено: "+String.valueOf(count_record_skip)+"\n","ошибка");

                // Removing a collection's own elements from itself empties AppState.Folder_Stack.
                AppState.Folder_Stack.removeAll(AppState.Folder_Stack);
            } catch (IOException e) {
                publishProgress("Ошибка при загрузке в строке "+i+". ("+e.getMessage()+")\n","ошибка");
                publishProgress("Загрузка отменена\n","ошибка");
            } catch (CancellationException e) {
                publishProgress("Загрузка отменена\n","ошибка");
            } catch (Exception e) {
                publishProgress("Ошибка при загрузке в строке "+i+". ("+e.getMessage()+")\n","ошибка");
                publishProgress("Загрузка отменена\n","ошибка");
            } finally {
                // Runs on every path, including the early return after a header error. The "kill"
                // message clears loadCsvTask and loadJsonTask on the UI thread through the
                // handler.
                AppState.db.getmDB().endTransaction();
                publishProgress("скрытьProgressBar", null, null);
                sendMessage("kill");
                try {
                    // Closes the second-pass reader, or the first-pass reader if the failure
                    // happened before the reopen.
                    if (fileBufferedReader != null) fileBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        // Метод  вызывается из doInBackground() при вызове publishProgress()
        @Override
        protected void onProgressUpdate(String... values) {
            my_progressUpdate(values);
        }
    }

    /**
     * Reads a UTF-8 JSON object whose "base" array holds one object per record, and ignores every
     * other top-level key. The first pass counts the records and notes whether any has this_folder
     * 1. Then come ОчиститьСправочникТоваров and, only if a folder was seen, a pass adding
     * folders. A last pass adds the remaining records. Each pass reopens the file, since
     * JsonReader reads forward only.
     */
    private class LoadJsonTask extends AsyncTask<Void, String, Void> {

        private boolean cancel = false;

        @Override
        protected void onPreExecute() {
            loadButton.setEnabled(false);
            selectButton.setEnabled(false);
            AppState.ЗапретитьВыходНазад = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadButton.setEnabled(true);
            selectButton.setEnabled(true);
            AppState.ЗапретитьВыходНазад = false;
            checkFileExists();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            cancel = true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            my_progressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // One transaction covers all passes, so the clearing step and every insert are kept
            // only if the last pass completes and setTransactionSuccessful runs.
            AppState.db.getmDB().beginTransaction();

            JsonReader reader = null;

            int i = 0;

            try {
                FileInputStream fstream = new FileInputStream(path_to_file);
                reader = new JsonReader(new InputStreamReader(fstream, "UTF-8"));
                // Becomes 1 once any record in "base" has this_folder equal to 1, and never goes
                // back to 0.
                int take_folders = 0;
                long count_record_in_file = 0;
                long count_record_load_to_file = 0;
                long count_record_skip = 0;

                // Подсчёт записей и проверка наличия папок
                publishProgress("Подсчёт количества записей в файле \n");
                reader.beginObject();
                while (reader.hasNext()) {
                    if (reader.nextName().equals("base")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            if (cancel) throw new CancellationException();
                            while (reader.hasNext()) {
                                if (cancel) throw new CancellationException();
                                if (take_folders == 0 && reader.nextName().equals("this_folder")){
                                    if (reader.nextInt() == 1) take_folders = 1;
                                    continue;
                                }
                                reader.skipValue();
                            }
                            reader.endObject();
                            // Every object in "base" is counted, folders included, so the progress
                            // maximum covers the folder pass and the item pass together.
                            count_record_in_file = count_record_in_file + 1;
                        }
                        reader.endArray();
                    } else reader.skipValue();
                }
                reader.endObject();
                reader.close();

                // Unlike the CSV task, no field is required: the clearing step follows directly
                // after a count that parsed without error.
                publishProgress("Удаляем все записи в справочнике товаров \n", "выделить");
                AppState.db.ОчиститьСправочникТоваров();
                publishProgress("показатьProgressBar", String.valueOf(count_record_in_file), null);
                publishProgress("Начата загрузка... \n");

                // Папки загружаются отдельным проходом до элементов
                if (take_folders != 0) {
                    fstream = new FileInputStream(path_to_file);
                    reader = new JsonReader(new InputStreamReader(fstream, "UTF-8"));

                    publishProgress("загружаются папки... \n");

                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (cancel) throw new CancellationException();
                        if (reader.nextName().equals("base")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                if (cancel) throw new CancellationException();
                                reader.beginObject();
                                /*
                                    Перед началом чтения записи, сбрасываем все поля на заводские установки
                                 */
                                int code = 0;
                                String name = "";
                                int this_folder = 0;
                                int folder_code = 0;

                                while (reader.hasNext()) {
                                    if (cancel) throw new CancellationException();
                                    String p = reader.nextName();
                                    if (p.equals("code")) {
                                        code = reader.nextInt();
                                    } else if (p.equals("name")) {
                                        name = reader.nextString();
                                    } else if (p.equals("this_folder")) {
                                        this_folder = reader.nextInt();
                                    } else if (p.equals("folder_code")) {
                                        folder_code = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                reader.endObject();

                                // In this pass only records with a non-zero this_folder are sent
                                // to the database; the others wait for the item pass and do not
                                // advance i.
                                if (this_folder == 0) continue;

                                // Folder records carry only code, name, this_folder and
                                // folder_code from the file; the remaining arguments are fixed
                                // literals.
                                ErrMessage rez = AppState.db.ДобавитьТоварВСправочник(
                                        code,
                                        name,
                                        this_folder,
                                        folder_code,
                                        0,
                                        0,
                                        "",
                                        0,
                                        0,
                                        "",
                                        false,
                                        1,
                                        0,
                                        0,
                                        0,
                                        false,
                                        0,
                                        0
                                );

                                // i is shared across the folder pass and the item pass, so the
                                // label keeps counting from the folders into the items toward
                                // count_record_in_file.
                                i = i + 1;
                                if (rez.KOD == 0) {
                                    count_record_load_to_file += 1;
                                    publishProgress("двинутьProgressBar", i + " из " + count_record_in_file, String.valueOf(i));
                                } else {
                                    count_record_skip += 1;
                                    publishProgress(String.valueOf(i)+" Пропущен элемент ("+rez.Message+") " + code + " \"" + name + "\"\n", "ошибка");
                                    publishProgress("двинутьProgressBar", i + " из " + count_record_in_file, String.valueOf(i));
                                }
                            }
                            reader.endArray();
                        } else reader.skipValue();
                    }
                    reader.endObject();
                    reader.close();
                }

                fstream = new FileInputStream(path_to_file);
                reader = new JsonReader(new InputStreamReader(fstream, "UTF-8"));

                // A fresh reader starts the last pass at the beginning of the file.
                if (take_folders != 0) publishProgress("загружаются элементы... \n");

                reader.beginObject();
                while (reader.hasNext()) {
                    if (cancel) throw new CancellationException();

                    if (reader.nextName().equals("base")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            if (cancel) throw new CancellationException();
                            reader.beginObject();
                            /*
                                Перед началом чтения записи, сбрасываем все поля на заводские установки
                             */
                            int code = 0;
                            String name = "";
                            String unit = "";
                            String barcode = "";
                            // Holds a barcode given as a JSON number; a barcode given as a string
                            // goes to barcode instead.
                            long barcode_number = 0;
                            // Defaults used when the key is absent: typeCode 1, undivided true,
                            // and price 0.
                            int productType = 1;
                            int undivided = 1;
                            boolean marked = false;
                            int this_folder = 0;
                            // The price is read as an integer and divided by 100.0 when passed on,
                            // so 12550 becomes 125.5.
                            int price = 0;
                            int folder_code = 0;
                            int taxCode = 0;
                            int markedType = 0;
                            boolean isPartMarked = false;
                            int partsInMarked = 0;
                            int measure_unit = 0;
                            // No key sets excise in this loop, so 0 is always passed.
                            double excise = 0;

                            while (reader.hasNext()) {
                                if (cancel) throw new CancellationException();
                                String p = reader.nextName();
                                if (p.equals("code")){
                                    code = reader.nextInt();
                                }else if(p.equals("barcode")){
                                    if (reader.peek() == JsonToken.NUMBER){
                                        barcode_number = reader.nextLong();
                                    }else{
                                        barcode = reader.nextString();
                                    }
                                }else if(p.equals("name")){
                                    name = reader.nextString();
                                }else if(p.equals("price")){
                                    price = reader.nextInt();
                                }else if(p.equals("marked")){
                                    marked = reader.nextBoolean();
                                }else if(p.equals("section")){
                                    // section, taxSystem and agent are read only to advance the
                                    // reader; their values are discarded.
                                    reader.nextInt();
                                }else if(p.equals("typeCode")){
                                    productType = reader.nextInt();
                                }else if(p.equals("undivided")){
                                    // Stored as 1 or 0 and passed as undivided ^ 1: true becomes
                                    // type 0 and false becomes type 1, matching the CSV TYPE
                                    // column, where 0 means "шт".
                                    undivided = reader.nextBoolean()?1:0;
                                }else if(p.equals("taxSystem")){
                                    reader.nextInt();
                                }else if(p.equals("taxCode")){
                                    taxCode = reader.nextInt();
                                }else if(p.equals("agent")){
                                    reader.nextInt();
                                }else if(p.equals("measureUnit")){
                                    // Kept both as the record's measure value and as the lookup
                                    // key for a unit name when unit is empty.
                                    measure_unit = reader.nextInt();
                                    Tabs_new.getMera().containsKey(0);
                                }else if(p.equals("marked_type")){
                                    markedType = reader.nextInt();
                                }else if(p.equals("is_part_marked")){
                                    // A numeric field here, unlike the boolean marked key; any
                                    // non-zero number gives true.
                                    isPartMarked = reader.nextInt()!=0;
                                }else if(p.equals("parts_in_marked")){
                                    partsInMarked = reader.nextInt();
                                }else if (p.equals("this_folder")) {
                                    this_folder = reader.nextInt();
                                } else if (p.equals("folder_code")) {
                                    folder_code = reader.nextInt();
                                }else if (p.equals("unit")) {
                                    unit = reader.nextString();
                                }else{
                                    reader.skipValue();
                                }
                            }

                            reader.endObject();

                            // When a folder pass ran, folder records were already added there and
                            // are skipped now. When none ran, every record, including one with
                            // this_folder 0, goes to the database here.
                            if (take_folders != 0){
                                if (this_folder == 1) continue;
                            }

                            ErrMessage rez;

                            // As in the CSV path, product types 30 to 33 are always marked.
                            if (productType >= 30 && productType <= 33) marked = true;

                            rez = AppState.db.ДобавитьТоварВСправочник(
                                    code,
                                    name,
                                    this_folder,
                                    folder_code,
                                    price / 100.0,
                                    undivided ^ 1,
                                    TextUtils.isEmpty(unit) && Tabs_new.getMera().containsKey(measure_unit) ?
                                            ((String[]) Tabs_new.getMera().get(measure_unit))[1]
                                            : unit,
                                    0,
                                    0,
                                    barcode_number == 0 ? barcode : String.valueOf(barcode_number),
                                    marked,
                                    productType,
                                    taxCode,
                                    excise,
                                    markedType,
                                    isPartMarked,
                                    partsInMarked,
                                    measure_unit
                            );

                            i = i + 1;
                            if (rez.KOD == 0) {
                                count_record_load_to_file += 1;
                                publishProgress("двинутьProgressBar", i + " из " + count_record_in_file, String.valueOf(i));
                            } else {
                                count_record_skip += 1;
                                publishProgress(String.valueOf(i)+" Пропущен элемент ("+rez.Message+") " + code + " \"" + name + "\"\n", "ошибка");
                                publishProgress("двинутьProgressBar", i + " из " + count_record_in_file, String.valueOf(i));
                            }
                        }
                        reader.endArray();
                    } else reader.skipValue();
                }
                // Reaching the end of the top-level object is the only path that marks the
                // transaction successful.
                reader.endObject();
                AppState.db.getmDB().setTransactionSuccessful();
                publishProgress("\nЗагрузка выполнена \n", "конец");
                publishProgress("Загружено: " + String.valueOf(count_record_load_to_file) + "\n", "конец");
                publishProgress("Пропущено: " + String.valueOf(count_record_skip) + "\n", "ошибка");

                AppState.Folder_Stack.removeAll(AppState.Folder_Stack);
            } catch (UnsupportedEncodingException e) {
                publishProgress("Ошибка при загрузке в строке "+i+". ("+e.getMessage()+")\n","ошибка");
                publishProgress("Загрузка отменена\n","ошибка");
            } catch (FileNotFoundException e) {
                publishProgress("Загрузка отменена\n","ошибка");
            } catch (CancellationException e) {
                publishProgress("Загрузка отменена\n","ошибка");
            } catch (IOException e) {
                publishProgress("Ошибка при загрузке в строке "+i+". ("+e.getMessage()+")\n","ошибка");
                publishProgress("Загрузка отменена\n","ошибка");
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress("Ошибка: " + e.getMessage() + "\n", "ошибка");
                publishProgress("Загрузка прекращена\n", "ошибка");
            } finally {
                // Always runs. Without setTransactionSuccessful, ending the transaction undoes the
                // clearing step and all inserts of this run.
                AppState.db.getmDB().endTransaction();
                publishProgress("скрытьProgressBar", null, null);
                sendMessage("kill");
                try {
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * Works only while a task reference exists. onCancelled is called directly, so it only sets
     * the flag. The background loop then throws CancellationException,
     * and the transaction ends unsuccessful. AsyncTask.cancel is not used, so onPostExecute still
     * runs once doInBackground returns, and it re-enables the buttons and the back key.
     */
    public void Отменить(View v){
        if (loadCsvTask == null && loadJsonTask == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so it closes only through one of its two buttons; "Нет"
        // only dismisses it.
        builder.setTitle(getTitle())
                .setMessage("Вы хотите прервать загрузку?")
                .setCancelable(false)
                .setIcon(R.drawable.ic_pan_tool_red_24dp)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the task that loadData started is non-null. Calling
                                // onCancelled sets that task's cancel flag, which its background
                                // loop checks at the next line or JSON element.
                                if (loadCsvTask!=null) loadCsvTask.onCancelled();
                                if (loadJsonTask!=null) loadJsonTask.onCancelled();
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

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread and clears the task references there, in order with the Отменить dialog callbacks.
     * Messages other than "kill" are ignored.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            if (data.getString("msg").equals("kill")) {
                loadCsvTask = null;
                loadJsonTask = null;
            }
        }
    };

    /**
     * Wraps the text in a Bundle under "msg", the key handleMessage reads. Called from the tasks'
     * background threads.
     */
    private void sendMessage(String str)
    {
        android.os.Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("msg", str);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Normalizes a text value by a type name. For "integer", "long" and "double", an empty value
     * or the text "null" (any case, surrounding spaces ignored) becomes "0", and a value that does
     * not parse becomes "". "string" and unknown type names give the trimmed text. Examples:
     * ("integer", " 007") gives "7", ("double", "1,5") gives "1.5", ("long", "abc") gives "".
     */
    private String getStringFieldValue(String type, String value){
        String rez = "";
        try {
            int iType = -1;
            switch (type) {
                case "string":
                    iType = 1;
                    break;
                case "integer":
                    iType = 0;
                    break;
                case "long":
                    iType = 3;
                    break;
                case "double":
                    iType = 2;
                    break;
            }
            // The iType numbers are internal to this method: 0 integer, 1 string, 2 double, 3
            // long, and -1 for any other name.
            if (iType == 0) {
                if (!value.toLowerCase().trim().equals("null") && !value.toLowerCase().trim().equals(""))
                    rez = String.valueOf(Integer.valueOf(value.trim()));
                else
                    rez = "0";
            } else if (iType == 1) {
                rez = value.trim();
            } else if (iType == 2) {
                if (!value.toLowerCase().trim().equals("null") && !value.toLowerCase().trim().equals(""))
                    rez = String.valueOf(Double.valueOf(value.trim().replace(",", ".")));
                else
                    rez = "0";
            } else if (iType == 3) {
                if (!value.toLowerCase().trim().equals("null") && !value.toLowerCase().trim().equals(""))
                    rez = String.valueOf(Long.valueOf(value.trim()));
                else
                    rez = "0";
            } else {
                rez = value.trim();
            }
        }catch (NumberFormatException e) {
            rez = "";
        }
        return rez;
    }

    /**
     * Decodes the tasks' progress protocol on the UI thread. A three-element array whose first
     * element is a command moves the progress panel. Two elements mean text plus style: "ошибка"
     * is red, "конец" is green, and any other style, such as "выделить", is appended without
     * color. A single element is appended as plain text.
     */
    private void my_progressUpdate(String... values) {
        if (values.length==3){
            if (values[0].equals("показатьProgressBar")){
                progress.setVisibility(View.VISIBLE);
                // The maximum is the record count; the bar then moves up by one step before the
                // first двинутьProgressBar sets an absolute value.
                progressBar.setMax(Integer.parseInt(values[1]));
                progressBar.incrementProgressBy(1);
                return;
            }else if (values[0].equals("двинутьProgressBar")){
                progressLabel.setText(values[1]);
                // The third element is the absolute position, the task's running counter i.
                progressBar.setProgress(Integer.parseInt(values[2]));
                return;
            }else if (values[0].equals("скрытьProgressBar")){
                progress.setVisibility(View.GONE);
                return;
            }
        }
        if (values.length>1) {
            // значит передали стиль и текст
            SpannableStringBuilder strBuff2 = new SpannableStringBuilder(values[0]);
            if ( values[1].equals("ошибка")){
                strBuff2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 0, strBuff2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else if ( values[1].equals("конец")) {
                strBuff2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Green)), 0, strBuff2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            monitorView.append(strBuff2);
        }else{
            monitorView.append(values[0]);
        }
        // getLineTop(lineCount) is the bottom of the text, so this is how far the text extends
        // past the view. Text 900 px tall in a 600 px view scrolls to 300, keeping the last line
        // visible; shorter text scrolls back to the top.
        int scrollAmount = monitorView.getLayout().getLineTop(monitorView.getLineCount()) - monitorView.getHeight();
        if (scrollAmount > 0) {
            monitorView.scrollTo(0, scrollAmount);
        } else {
            monitorView.scrollTo(0,0);
        }
    }
    /**
     * While a task runs, the back key is ignored; the tasks' onPreExecute sets the flag and
     * onPostExecute clears it.
     */
    @Override
    public void onBackPressed(){
        if (!AppState.ЗапретитьВыходНазад){
            super.onBackPressed();
        }
    }
    /**
     * While the flag is set, every options item, including the toolbar's up button, is consumed
     * without action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (!AppState.ЗапретитьВыходНазад) {
            return super.onOptionsItemSelected(item);
        }else{
            return true;
        }
    }

    /**
     * The chosen path comes back in onActivityResult under the extra "Ответ".
     */
    public void кнВыбрать(View view) {
        Intent intent = new Intent(this, FileNavigator.class);
        startActivityForResult(intent, SELECT_AGENT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick keeps the previous path; an accepted one replaces it, updates the load
        // button and clears the monitor.
        if(SELECT_AGENT_REQUEST == requestCode && resultCode == Activity.RESULT_OK){
            path_to_file = data.getStringExtra("Ответ");
            checkFileExists();
            monitorView.setText("");
            monitorView.scrollTo(0,0);
        }
    }

    /**
     * A key event is dropped only when a scanner id is set and the event's input device descriptor
     * equals it. Events without a device, and all events when no id is set, go through the normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Нажатия с HID-сканера, если он задан, поглощаются.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner))
            return true;
        else
            return super.dispatchKeyEvent(event);
    }
}
