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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;

import ru.brivoria.mecr_pos_lite.Forms.MainActivity;

/** Error reports: written when the app fails, offered for sending at the next start, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Before
    public void setUp() {
        AppState.sendOnError = true; // the KKT_Settings switch "Отправлять отчёты об ошибках"
        AppState.ЗапросОбОтправкеСообщенияОбОшибке = true;
        AppState.МожноУдалятьСообщенияОбОшибке = false;
    }

    @After
    public void tearDown() {
        AppState.sendOnError = false;
    }

    @Test
    public void aFailureIsReportedOfferedForSendingAtTheNextStartAndThenDeleted() throws Exception {
        StartTest.start();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("касса"), new IllegalStateException("проба отказа"));
        File report = new File(AppState.fileDirAppHome, "error_report.txt");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("версия 3.71 (31)") && text.contains("java.lang.IllegalStateException: проба отказа"));

        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("При прошлой работе программы произошла ошибка. Отправить отчёт об ошибке?", CloudBaseTest.dialogText());
        CloudBaseTest.click(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(next.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://ru.brivoria.mecr_pos_lite.fileprovider/external_files/")
                && uri.toString().endsWith("/error_report.txt"));
        assertTrue(report.exists());

        next.pause().resume();
        assertFalse(report.exists());
    }
}
