package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Setting_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F_12;
import ru.telrotor.cashbox.core.FiscalCoreService;

/** Mercury 105Ф: the app on a terminal with the fiscal core (the stand-in) installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Mercury105Test {

    FiscalCoreService core;

    @Before
    public void reset() {
        AppState.coreService = null;
        AppState.coreService12 = null;
        AppState.kkt.TekKKT = new KKT();
        AppState.kkt.kktNum = "";
        AppState.доступКкнопкамПоРаботеС_ФН = false;
    }

    static void ждать(BooleanSupplier условие) throws InterruptedException {
        long конец = System.currentTimeMillis() + 10_000;
        while (!условие.getAsBoolean()) {
            if (System.currentTimeMillis() > конец) throw new AssertionError("не дождались");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the app on a terminal whose core has this versionName, and waits for the driver's check. */
    void start(String versionName) throws Exception {
        core = FiscalCoreStandIn.register(versionName, true);
        StartTest.start();
        ждать(() -> core.заводскойНомер.equals(AppState.kkt.kktNum));
    }

    /** The service screen as KKT_Settings hosts it. */
    View экран() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new KKT_Setting_Mercury_105F()).commitNow();
        return host.findViewById(android.R.id.content);
    }

    /** Waits for the answer dialog that follows an action, and returns its text. */
    static String ответ(Dialog прежний) throws InterruptedException {
        ждать(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != прежний && !(d instanceof ProgressDialog) && d.isShowing();
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String текст = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return текст;
    }

    static EditText поле(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = поле(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Cash in or out through the screen's dialog; returns the answer shown. */
    String наличные(View экран, int кнопка, String сумма) throws InterruptedException {
        AlertDialog прежний = ShadowAlertDialog.getLatestAlertDialog();
        экран.findViewById(кнопка).performClick();
        androidx.appcompat.app.AlertDialog диалог = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        поле(диалог.getWindow().getDecorView()).setText(сумма);
        диалог.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ответ(прежний);
    }

    @Test
    public void coreVersion3ChoosesFfd12DriverAndChecksIt() throws Exception {
        start("3.0.12");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12);
        assertEquals("9999078900001234", AppState.kkt.fnNum);
        assertTrue(AppState.НадоСохранитьНастройки);
    }

    @Test
    public void coreVersion2ChoosesFfd11Driver() throws Exception {
        start("2.4.1");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_105F);
        assertEquals(3, AppState.kkt.TekKKT.getFfdVersion());
    }

    @Test
    public void cashInThenOutAndOutAboveDrawerIsRefusedWithCoreError() throws Exception {
        start("3.0.12");
        View экран = экран();
        assertEquals("Внесение выполнено", наличные(экран, R.id.KKTSetting_105_Внесение, "100.00"));
        assertEquals("Выплата выполнена", наличные(экран, R.id.KKTSetting_105_Выплата, "30.00"));
        assertEquals(7000, core.наличные);
        assertEquals("Сумма выплаты больше наличных в кассе: 70.00", наличные(экран, R.id.KKTSetting_105_Выплата, "70.01"));
        assertEquals("Сумма должна быть больше нуля", наличные(экран, R.id.KKTSetting_105_Внесение, "0"));
        assertEquals(7000, core.наличные);
        assertTrue(core.напечатано.contains("СУММА 30.00"));
    }
}
