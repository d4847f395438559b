/*
 * Keeps crash reports in a text file in the app folder and offers them for sending. установить
 * wraps the default uncaught-exception handler: when reporting is on and the folder is known, it
 * appends a dated entry with the version, device and stack trace, then passes the crash on.
 * спросить first deletes a report the user chose to send last time. It then asks once whether to
 * send the remaining file through a share chooser, and deletes the file at once if the user
 * declines.
 */
package ru.brivoria.mecr_pos_lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Отчёты об ошибках (переключатель "Отправлять отчёты об ошибках", AppState.sendOnError): при падении
 * программы отчёт пишется в файл в папке программы (поэтому переключатель просит доступ к накопителю);
 * при следующем показе главного окна один раз спрашивается, отправить ли его
 * (AppState.ЗапросОбОтправкеСообщенияОбОшибке); отправленный отчёт удаляется, когда главное окно
 * снова показано (AppState.МожноУдалятьСообщенияОбОшибке), неотправленный - сразу.
 */
public class СообщенияОбОшибке {
    /**
     * This guard stops repeated calls from wrapping the handler around itself, which would write
     * each crash more than once.
     */
    private static boolean установлен = false;

    static File файл() {
        return new File(AppState.fileDirAppHome, "error_report.txt");
    }

    public static void установить() {
        if (установлен) return;
        установлен = true;
        Thread.UncaughtExceptionHandler прежний = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((поток, ошибка) -> {
            if (AppState.sendOnError && AppState.fileDirAppHome != null) {
                StringWriter стек = new StringWriter();
                ошибка.printStackTrace(new PrintWriter(стек));
                // The file is opened in append mode, so several crashes before the next prompt
                // collect in one file.
                try (FileWriter writer = new FileWriter(файл(), true)) {
                    writer.write("[" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date()) + "] версия " + BuildConfig.VERSION_NAME
                            + " (" + BuildConfig.VERSION_CODE + "), " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                            + ", поток " + поток.getName() + "\n" + стек + "\n");
                } catch (IOException e) {
                    // отчёт не записан, ничего не поделаешь
                }
            }
            // Passing the crash to the previous handler keeps the platform's usual crash handling
            // after the report is written.
            if (прежний != null) прежний.uncaughtException(поток, ошибка);
        });
    }

    public static void спросить(Activity activity) {
        File отчёт = файл();
        // The file is not deleted in the send handler, because the chosen app reads it through the
        // content URI after the chooser opens. It is removed here, on the next call after sending.
        if (AppState.МожноУдалятьСообщенияОбОшибке) {
            отчёт.delete();
            AppState.МожноУдалятьСообщенияОбОшибке = false;
        }
        if (!AppState.sendOnError || !AppState.ЗапросОбОтправкеСообщенияОбОшибке || !отчёт.exists()) return;
        // The flag is cleared before the dialog shows, so later calls do not ask again until the
        // flag is set anew.
        AppState.ЗапросОбОтправкеСообщенияОбОшибке = false;
        new AlertDialog.Builder(activity)
                .setTitle("Отчёт об ошибке")
                .setMessage("При прошлой работе программы произошла ошибка. Отправить отчёт об ошибке?")
                .setCancelable(false)
                .setPositiveButton("Отправить", (dialog, id) -> {
                    AppState.МожноУдалятьСообщенияОбОшибке = true;
                    Intent отправка = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + ": отчёт об ошибке")
                            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", отчёт))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(отправка, "Отправить отчёт об ошибке"));
                })
                .setNegativeButton("Не отправлять", (dialog, id) -> отчёт.delete())
                .show();
    }
}
