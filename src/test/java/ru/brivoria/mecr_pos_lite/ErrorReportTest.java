/*
 * Checks the error-report cycle: an uncaught failure writes error_report.txt, and a restart asks
 * whether to send it. Sending opens a chooser around an ACTION_SEND intent that carries the file's
 * FileProvider URI. The file is removed only when the main screen resumes after the mail app. The
 * static switches in AppState are set in setUp and restored in tearDown, because the test turns
 * sending on.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;

/** Error reports: written when the app fails, offered for sending at the next start, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Before
    public void setUp() {
        SaleTest.reset();
        // Sending starts off so that only the settings switch turns it on.
        AppState.sendOnError = false;
        AppState.ЗапросОбОтправкеСообщенияОбОшибке = true;
        AppState.МожноУдалятьСообщенияОбОшибке = false;
    }

    @After
    public void tearDown() {
        // The test turns sendOnError on and it is static, so it is cleared for the tests that
        // follow.
        AppState.sendOnError = false;
    }

    @Test
    public void aFailureIsReportedOfferedForSendingAtTheNextStartAndThenDeleted() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        Screens.menu(main, "Настройки");
        Screens.click(screens.open(KKT_Settings.class), R.id.KKT_Setting_sendOnError);
        screens.back();
        // Calls the default handler directly with a made-up thread and exception, so the report is
        // written without any thread dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("касса"), new IllegalStateException("проба отказа"));
        File report = new File(AppState.fileDirAppHome, "error_report.txt");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // The report carries the app version line and the exception's toString.
        assertTrue(text, text.contains("версия 3.71 (31)") && text.contains("java.lang.IllegalStateException: проба отказа"));

        SaleTest.resetSession(); // the app starts again: the switch comes from the saved settings
        // Cleared so that only the value restored from the saved settings can enable the prompt
        // below.
        AppState.sendOnError = false;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        MainActivity next = StartTest.start();
        assertEquals("При прошлой работе программы произошла ошибка. Отправить отчёт об ошибке?", CloudBaseTest.dialogText());
        CloudBaseTest.click(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(next).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://ru.brivoria.mecr_pos_lite.fileprovider/external_files/")
                && uri.toString().endsWith("/error_report.txt"));
        // The report still exists while the mail app is open.
        assertTrue(report.exists());

        // The activity's controller is read by reflection so its lifecycle can be driven like a
        // return from another app.
        ActivityController<MainActivity> main2 = ReflectionHelpers.getField(shadowOf(next), "controller");
        main2.pause().stop().restart().resume(); // back from the mail app
        // Resuming after the share is what deletes the report.
        assertFalse(report.exists());
    }
}
