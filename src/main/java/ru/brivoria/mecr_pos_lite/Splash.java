/*
 * Runs the app's start-up: asks for write access to external storage, then on a worker thread
 * copies a database file from external storage into the app's home directory if it is not there
 * yet, and reports the outcome to a main-thread Handler. On success the handler loads preferences,
 * opens the database held in AppState, may remap product tax codes, starts the cloud service and
 * opens MainActivity. On failure it shows an error sheet that closes this activity. The worker
 * thread is started only after the permission check passes or the permission is granted.
 */
package ru.brivoria.mecr_pos_lite;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.marcoscg.dialogsheet.DialogSheet;

import java.io.File;
import java.io.IOException;

import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.util.FileOperate;

public class Splash extends AppCompatActivity {

    /**
     * Request code 0, matched again in onRequestPermissionsResult.
     */
    final int REQUEST_CODE_PERMISSION_WRITE_STORAGE = 0;
    /**
     * Receives the worker's result: what == 1 means success, and a data bundle with key "err"
     * means failure.
     */
    Handler handler;
    Thread workOnStart;
    DialogSheet dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_splash);

        ((TextView) findViewById(R.id.appName)).setText(getResources().getString(R.string.app_name));

        AppState.setFileDirAppHome(getApplicationContext());

        // Created before the worker thread so the thread can post to it; built on the main thread
        // in onCreate, it handles messages there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Only sendEmptyMessage(1) produces what == 1; error messages from sendMessage
                // keep the default what of 0 and skip this branch.
                if (message.what == 1) {

                    AppState.ФайлНастроек = AppState.getSharedPreferences(getApplicationContext());

                    AppState.db = new DB(getApplicationContext());
                    // The remap below reads AppState.db, so the database must be opened before
                    // it.
                    AppState.db.open();

                    // The tax-code remap runs only when AppState.проверка2026() returns true.
                    if (AppState.проверка2026()) {
                        CloudBase cb = new CloudBase(getApplicationContext());

                        CloudBase.CloudBase_Setting rr = cb.getSetting();

                        // Without an active cloud setting, old tax codes 1 and 3 are remapped to 11 and 12
                        if (rr == null || !rr.active) {
                            SQLiteDatabase db = AppState.db.getmDB();
                            // The LIMIT 1 query only checks whether any product has tax code 1 or
                            // 3, so the two updates run only when such a row exists.
                            Cursor c = db.rawQuery("SELECT * FROM PRODUCT WHERE PROD_TAX = " + String.valueOf(1) + " OR PROD_TAX = " + String.valueOf(3) + " LIMIT 1", null);
                            if (c.moveToFirst()) {
                                // Maps code 1 (НДС 20% in Tabs_new) to 11 (НДС 22%) and code 3
                                // (НДС 20/120) to 12 (НДС 22/122); neither new value is 1 or 3, so
                                // the order of the two updates does not matter.
                                db.execSQL("update PRODUCT SET PROD_TAX = 11 WHERE PROD_TAX = " + String.valueOf(1));
                                db.execSQL("update PRODUCT SET PROD_TAX = 12 WHERE PROD_TAX = " + String.valueOf(3));
                            }
                            c.close();
                        }
                    }
                    // Started on every successful start, whether or not the remap ran.
                    Intent servIntent = new Intent(getApplicationContext(), Service_VT_CloudBase.class);
                    startService(servIntent);

                    Intent intKiz = new Intent(getApplicationContext(), MainActivity.class);
                    Splash.this.startActivity(intKiz);

                    // Finishing removes the splash from the back stack so Back does not return to
                    // it.
                    Splash.this.finish();

                }

                // On the success path getData returns an empty bundle, so err is null and no
                // dialog appears.
                Bundle b = message.getData();
                if (b != null) {
                    String err = b.getString("err");
                    if (err != null) {
                        showError(err);
                    }
                }
            }
        };


        workOnStart = new Thread(new Runnable() {
            @Override
            public void run() {
                // work() returns null on success or an error text; on success the thread waits 1 s
                // before signalling.
                String err = work();
                if (err == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    handler.sendEmptyMessage(1);
                } else {
                    sendMessage(err);
                }
            }
        });


        // When access is denied, the request result arrives in onRequestPermissionsResult, which
        // starts the worker or shows an error.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_DENIED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_PERMISSION_WRITE_STORAGE);
        else workOnStart.start();
    }

    /**
     * Wraps the error text under key "err" for the handler's error branch.
     */
    private void sendMessage(String err) {
        Message m = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("err", err);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case (REQUEST_CODE_PERMISSION_WRITE_STORAGE): {
                // An empty grantResults array, as on a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    workOnStart.start();
                    return;
                }
                notWork();
            }
        }
    }

    /**
     * Shows a non-cancelable error sheet; the activity finishes on "ok" or after 16000 ms,
     * whichever comes first.
     */
    private void showError(String err) {
        this.findViewById(android.R.id.content);
        dialog = new DialogSheet(this, true)
                .setTitle("Ошибка")
                .setMessage(err)
                .setCancelable(false)
                .setBackgroundColorRes(R.color.Black)
                .setButtonsColorRes(R.color.Black)
                .setPositiveButtonColorRes(R.color.Black)
                .setPositiveButton("ok", v -> {
                    finish();
                });

        dialog.show();


        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) dialog.dismiss();
                Splash.this.finish();
            }
        }, 16000);
    }

    private void notWork() {
        showError("У приложения нет разрешения для доступа к Файлам");
    }


    /**
     * Returns null when the source file is absent or the target already exists, otherwise creates
     * the target directory and copies the file; any failure comes back as a message.
     */
    private String work() {

        try {
            File extcard = Environment.getExternalStorageDirectory();

            // The result looks like <external
            // storage>/Android/data/ru.brivoria.mecr_pos_lite/database/MercPosLite_DB.
            String path = extcard.getAbsolutePath() + String.format("/Android/data/%s/database", "ru.brivoria.mecr_pos_lite");
            String file = "MercPosLite_DB";

            File mf = new File(path, file);

            // AppState.fileDirAppHome is set in onCreate before the worker thread is started.
            String pathapp = AppState.fileDirAppHome + "/database";

            File mof = new File(pathapp, file);

            // Copy the database from external storage into the app's home directory once
            if (mf.exists()) {
                if (mof.exists()) {

                } else {

                    File directory = mof.getParentFile();

                    // mkdirs is tried only when the directory is absent; if it fails, the copy is
                    // skipped and an error is returned.
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        return "Не удалось создать директорию " + directory;
                    }

                    FileOperate.copyFile(getApplicationContext(), mf.toString(), mof.getParentFile().toString(), file);

                }
            }
        } catch (IOException exception) {
            // An IOException from the copy becomes a message shown by showError.
            return "Ошибка при копировании БД: " + exception.getMessage();
        }
        return null;
    }
}
