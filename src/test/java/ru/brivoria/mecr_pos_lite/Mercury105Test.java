/*
 * Drives the app's fiscal-register screens end to end under Robolectric, against a fiscal core
 * service registered per test with a chosen version name. Each test calls start to register the
 * core and launch MainActivity, then waits until AppState.kkt holds the core's serial number. It
 * then presses menu items and buttons and reads each answer dialog through ответ. Results are
 * checked in the core's printed lines (напечатано), its document list (документы) and cash
 * (наличные), or in the app's CHECKS and SALES tables. Driver work finishes off the main thread,
 * so every wait goes through ждать, which polls while idling the main looper.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Setting_Mercury_105F;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F_12;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.CloseFN;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.OFD_OISM_setting;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.OFD_setting;
import ru.brivoria.mecr_pos_lite.KKT.Mercury_105F.Print_FD;
import ru.telrotor.cashbox.core.FiscalCoreService;

/** Mercury 105Ф: the app on a terminal with the fiscal core (the stand-in) installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Mercury105Test {

    /**
     * Set by start; the assertions read the core's printed lines, documents and cash from it.
     */
    FiscalCoreService core;

    @Before
    public void reset() {
        // AppState fields are static and outlive a test in the same JVM. Clearing the core
        // services and the FN-access flag, and resetting the default cashier and tax system, keeps
        // one test's connection or settings from leaking into the next.
        SaleTest.resetSession();
        AppState.coreService = null;
        AppState.coreService12 = null;
        AppState.доступКкнопкамПоРаботеС_ФН = false;
        AppState.ПоУмолчанию_КассирФИО = "Кассир";
        AppState.ПоУмолчанию_СНО = 0;
    }

    /**
     * Polls the condition until it holds, or fails after 10 seconds. Each round runs the tasks
     * posted to the main looper, then sleeps 20 ms so background threads can post their results.
     */
    static void ждать(BooleanSupplier условие) throws InterruptedException {
        long конец = System.currentTimeMillis() + 10_000;
        while (!условие.getAsBoolean()) {
            if (System.currentTimeMillis() > конец) throw new AssertionError("не дождались");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    MainActivity main;

    /** Starts the app on a terminal whose core has this versionName, and waits for the driver's check. */
    void start(String versionName) throws Exception {
        // The core is registered before the activity starts, so the app's startup check finds it.
        core = FiscalCoreStandIn.register(versionName, true);
        main = StartTest.start();
        // Start counts as finished only once the driver has read the serial number from the core
        // into AppState.kkt.kktNum.
        ждать(() -> core.заводскойНомер.equals(AppState.kkt.kktNum));
    }

    AppCompatActivity host;

    /** The service screen: main menu "Настройка" → KKT_Settings, which shows the 105Ф fragment. */
    View экран() {
        // RoboMenuItem stands for the tapped "Настройка" item, so the activity handles it as a
        // real menu choice.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_Настройка));
        host = SaleTest.follow(main, ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings.class);
        // The settings frame must hold the fragment for this register, otherwise the buttons
        // looked up below would not exist.
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.KKT_Setting_Frame) instanceof KKT_Setting_Mercury_105F);
        // Returning the frame limits later findViewById calls to that fragment's views.
        return host.findViewById(R.id.KKT_Setting_Frame);
    }

    /** Waits for the answer dialog that follows an action, and returns its text. */
    static AlertDialog ждатьДиалог(Dialog прежний) throws InterruptedException {
        ждать(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. The
            // dialog seen before the action and any dismissed one are skipped as well; passing
            // null accepts any showing dialog.
            return d != null && d != прежний && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the answer's message and dismisses it with the positive button.
     */
    static String ответ(Dialog прежний) throws InterruptedException {
        AlertDialog d = ждатьДиалог(прежний);
        String текст = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the button posts before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return текст;
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if there is none.
     */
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
        // Remembered so that ответ waits for a new answer and not one left over from an earlier
        // step.
        AlertDialog прежний = ShadowAlertDialog.getLatestAlertDialog();
        экран.findViewById(кнопка).performClick();
        androidx.appcompat.app.AlertDialog диалог = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The amount goes into the first EditText found in the input dialog's window.
        поле(диалог.getWindow().getDecorView()).setText(сумма);
        диалог.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ответ(прежний);
    }

    @Test
    public void coreVersion3ChoosesFfd12DriverAndChecksIt() throws Exception {
        start("3.0.12");
        // Core version 3.x selects the driver class for the newer format.
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12);
        // The FN number is read from the core during the startup check.
        assertEquals("9999078900001234", AppState.kkt.fnNum);
        // No driver is saved yet, so choosing one leaves the settings to save. Compare the next
        // test, where the same driver is already saved and the flag stays false.
        assertTrue(AppState.НадоСохранитьНастройки);
    }

    @Test
    public void savedFfd12DriverIsKeptAndCheckedAtTheNextStart() throws Exception {
        // The saved driver name is written before start so the app reads it at launch.
        AppState.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("ККТ", AppState.НазваниеККТ_Меркурий_105F_12).commit();
        start("3.0.12");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12);
        assertTrue(!AppState.НадоСохранитьНастройки);
    }

    @Test
    public void ffd12DriverWithoutTheCoreAnswersNoConnectionAtStartAndSale() throws Exception {
        AppState.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("ККТ", AppState.НазваниеККТ_Меркурий_105F_12).commit();
        // No core is registered here, so the saved driver has no service to connect to. The same
        // "no connection" answer appears at startup and again when paying.
        main = StartTest.start();
        assertEquals("Не создано подключение к ККТ", ответ(null));
        SaleTest.addProduct(101, "Хлеб", 50.00, 2, "4600000000011");
        SaleTest.addByCode(main, "101");
        AlertDialog прежний = ShadowAlertDialog.getLatestAlertDialog();
        оплатить(false);
        assertEquals("Не создано подключение к ККТ", ответ(прежний));
    }

    @Test
    public void coreVersion2ChoosesFfd11Driver() throws Exception {
        start("2.4.1");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_105F);
        // A 2.x core selects the older driver, which reports format version 3.
        assertEquals(3, AppState.kkt.TekKKT.getFfdVersion());
    }

    @Test
    public void cashInThenOutAndOutAboveDrawerIsRefusedWithCoreError() throws Exception {
        start("3.0.12");
        View экран = экран();
        // Worked numbers: 100.00 in, then 30.00 out, leaves 70.00, which the core keeps in
        // hundredths as 7000.
        assertEquals("Внесение выполнено", наличные(экран, R.id.KKTSetting_105_Внесение, "100.00"));
        assertEquals("Выплата выполнена", наличные(экран, R.id.KKTSetting_105_Выплата, "30.00"));
        assertEquals(7000, core.наличные);
        // 70.01 is one hundredth above the 70.00 in the drawer, so the core refuses the payout and
        // its message quotes the drawer sum.
        assertEquals("Сумма выплаты больше наличных в кассе: 70.00", наличные(экран, R.id.KKTSetting_105_Выплата, "70.01"));
        assertEquals("Сумма должна быть больше нуля", наличные(экран, R.id.KKTSetting_105_Внесение, "0"));
        // Neither refused operation changes the drawer, so it still holds 7000.
        assertEquals(7000, core.наличные);
        assertTrue(core.напечатано.contains("СУММА 30.00"));
    }

    @Test
    public void cashInTakesADecimalComma() throws Exception {
        start("3.0.12");
        // A comma as decimal separator is accepted: "12,50" becomes 1250 hundredths.
        assertEquals("Внесение выполнено", наличные(экран(), R.id.KKTSetting_105_Внесение, "12,50"));
        assertEquals(1250, core.наличные);
    }

    /** The screen a button of the service screen starts. */
    <T extends android.app.Activity> T открыть(View экран, int кнопка, Class<T> класс) {
        // Robolectric only records the Intent a click starts. The helper checks that Intent's
        // target class and builds that activity from it by hand.
        экран.findViewById(кнопка).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(класс.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(класс, intent).setup().get();
    }

    static View кнопка(View v, String текст) {
        // Matches a TextView whose text equals the given string exactly; buttons are TextViews, so
        // this finds them by caption. Depth-first, null if nothing matches.
        if (v instanceof TextView && текст.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = кнопка(((ViewGroup) v).getChildAt(i), текст);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void printFiscalDocumentOneByNumber() throws Exception {
        start("3.0.12");
        Print_FD печать = открыть(экран(), R.id.KKTSetting_105_ПечатьФД_ПоНомеру, Print_FD.class);
        ((TextView) печать.findViewById(R.id.printFD_НомерФД)).setText("1");
        int было = core.напечатано.size();
        // The print button is found by its caption, not by id.
        кнопка(печать.getWindow().getDecorView(), "Печать").performClick();
        ждать(() -> core.напечатано.size() > было);
        // Reprinting document 1 prints a copy header, then the registration report.
        assertEquals("КОПИЯ", core.напечатано.get(было));
        assertEquals("ОТЧЕТ О РЕГИСТРАЦИИ", core.напечатано.get(было + 1));
        assertTrue(core.напечатано.contains("РН ККТ 0000000001012345"));
    }

    @Test
    public void ofdSettingsOnFfd11AreSavedAndReadBack() throws Exception {
        start("2.4.1");
        View экран = экран();
        OFD_setting настройки = открыть(экран, R.id.KKTSetting_105_НастройкиОФД, OFD_setting.class);
        ((TextView) настройки.findViewById(R.id.ofd_settig_АдресСервера)).setText(" ofd.example ");
        ((TextView) настройки.findViewById(R.id.ofd_settig_Порт)).setText("7779");
        ((TextView) настройки.findViewById(R.id.ofd_settig_Таймаут_фискализации)).setText("15");
        ((TextView) настройки.findViewById(R.id.ofd_settig_Таймаут_подключения)).setText("120");
        // The address was entered with surrounding spaces; the read-back below expects them
        // trimmed.
        настройки.findViewById(R.id.ofd_settig_Сохранить).performClick();
        assertEquals("Настойки ОФД успешно сохранены", ShadowToast.getTextOfLatestToast());
        // A freshly built activity, so the values come from what was saved and not from the old
        // views.
        OFD_setting снова = открыть(экран, R.id.KKTSetting_105_НастройкиОФД, OFD_setting.class);
        assertEquals("ofd.example", ((TextView) снова.findViewById(R.id.ofd_settig_АдресСервера)).getText().toString());
        assertEquals("7779", ((TextView) снова.findViewById(R.id.ofd_settig_Порт)).getText().toString());
        assertEquals("120", ((TextView) снова.findViewById(R.id.ofd_settig_Таймаут_подключения)).getText().toString());
    }

    @Test
    public void oismSettingsTheCoreRefusesStayOnScreenWithItsError() throws Exception {
        start("3.0.12");
        View экран = экран();
        экран.findViewById(R.id.KKTSetting_105_НастройкиОФД).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        OFD_OISM_setting настройки = Robolectric.buildActivity(OFD_OISM_setting.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Waits for the loading dialog to close before editing the fields.
        ждать(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((TextView) настройки.findViewById(R.id.ofd_settig_АдресСервера)).setText("oism.example");
        ((TextView) настройки.findViewById(R.id.ofd_settig_Порт)).setText("70000");
        // Going back asks whether to save; the positive button below confirms.
        настройки.onBackPressed();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Неверные настройки oismSettings", ответ(null));
        // After the core's refusal the activity stays open and keeps the entered values.
        assertTrue(!настройки.isFinishing());
        assertEquals("70000", ((TextView) настройки.findViewById(R.id.ofd_settig_Порт)).getText().toString());
    }

    @Test
    public void coreErrorReachesTheScreenAsErrMessageWithCodeAndText() throws Exception {
        start("3.0.12");
        // The first open succeeds; its answer is dismissed before the second attempt.
        SaleTest.menu(main, R.id.menu_ОткрытьКассовуюСмену);
        ответ(null);
        SaleTest.menu(main, R.id.menu_ОткрытьКассовуюСмену);
        AlertDialog повтор = ждатьДиалог(null);
        assertEquals("Смена уже открыта", shadowOf(повтор).getMessage().toString());
        // The title carries the core's error code in decimal and hex, since 22 is 16h.
        assertEquals("Ошибка (22 (16h)) ", shadowOf(повтор).getTitle().toString());
    }

    /** Opens a shift, sells bread and milk through Oplata and closes the shift with the goods report. */
    @Test
    public void shiftSaleAndCloseWithGoodsReportOnFfd11() throws Exception {
        start("2.4.1");
        SaleTest.menu(main, R.id.menu_ОткрытьКассовуюСмену);
        ответ(null);
        // Bread at 45.50 and milk at 80.00, each added once: 45.50 + 80.00 = 125.50, which the
        // core keeps as 12550.
        SaleTest.addProduct(101, "Хлеб", 45.50, 2, "4600000000011");
        SaleTest.addProduct(102, "Молоко", 80.00, 2, "4600000000028");
        SaleTest.addByCode(main, "101");
        SaleTest.addByCode(main, "102");
        ru.brivoria.mecr_pos_lite.Forms.Oplata оплата = оплатить(false);
        ждать(оплата::isFinishing);
        android.database.Cursor c = AppState.db.getmDB().rawQuery("SELECT CH_NKL, CH_NCHECK FROM CHECKS", null);
        assertTrue(c.moveToFirst());
        // Shift number 1 and receipt number 1 are stored with the receipt.
        assertEquals(1, c.getInt(0));
        assertEquals(1, c.getInt(1));
        c.close();
        assertEquals(12550, core.наличные);

        SaleTest.menu(main, R.id.menu_ЗакрытьКассовуюСмену);
        androidx.appcompat.app.AlertDialog закрыть = SaleTest.latestDialog();
        ((Switch) закрыть.findViewById(R.id.вклПриЗакрытииТоварныйОтчет)).setChecked(true);
        SaleTest.press(закрыть, DialogInterface.BUTTON_POSITIVE);
        ждать(() -> core.напечатано.contains("СМЕННЫЙ ОТЧЕТ ПО ТОВАРАМ"));
        int отчет = core.напечатано.indexOf("СМЕННЫЙ ОТЧЕТ ПО ТОВАРАМ");
        assertEquals("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ", core.документы.get(core.документы.size() - 1).тип);
        // The report's header calls the shift closed, so it is printed after the closing report,
        // which is the core's last document.
        assertEquals("СМЕНА 1, (закрыта)", core.напечатано.get(отчет + 1));
        assertTrue(core.напечатано.subList(отчет, core.напечатано.size()).contains(" СУММА                     45.50"));
        assertTrue(core.напечатано.subList(отчет, core.напечатано.size()).contains("Молоко                          "));
    }

    /** Main screen → "Пробить чек" → Oplata (cash, the whole sum) → "Оплатить"; the correction switch when asked. */
    ru.brivoria.mecr_pos_lite.Forms.Oplata оплатить(boolean коррекцияПоПредписанию) {
        main.findViewById(R.id.ПробитьЧек_Main).performClick();
        ru.brivoria.mecr_pos_lite.Forms.Oplata оплата = SaleTest.follow(main, ru.brivoria.mecr_pos_lite.Forms.Oplata.class);
        if (коррекцияПоПредписанию) {
            оплата.findViewById(R.id.Oplata_чекКоррекции).performClick();
            оплата.findViewById(R.id.Oplata_типОперации).performClick();
            android.widget.PopupMenu выбор = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(выбор).getOnMenuItemClickListener().onMenuItemClick(выбор.getMenu().getItem(1));
            ((TextView) оплата.findViewById(R.id.Oplata_датаКоррекции)).setText("01.02.2024");
            ((TextView) оплата.findViewById(R.id.НомерПредписания)).setText("77");
        }
        оплата.findViewById(R.id.Оплатить_Oplata).performClick();
        // Runs the posted work from the payment click before returning.
        SaleTest.idle();
        return оплата;
    }

    @Test
    public void goodsReportGroupsShiftSalesPerProductAndReceiptType() throws Exception {
        start("3.0.12");
        AppState.kkt.TekKKT.ОткрытиеСмены();
        // Worked numbers: shift 1 bread income is 1 + 2 = 3.000 for 45.50 + 91.00 = 136.50. Type 1
        // is printed as a return of income, and milk from shift 2 is left out.
        продажа(1, 0, "Хлеб", 1, 45.50);
        продажа(1, 0, "Хлеб", 2, 91.00);
        продажа(1, 1, "Хлеб", 1, 45.50);
        продажа(1, 0, "Молоко", 1, 80.00);
        продажа(2, 0, "Молоко", 5, 400.00);
        int было = core.напечатано.size();
        assertEquals("Выполнено", ответ(null, экран(), R.id.KKTSetting_105_СменныйТоварныйОтчет));
        // Products appear alphabetically (Молоко before Хлеб), each line padded to 32 characters
        // and each product block closed by a dashed rule.
        assertEquals(java.util.Arrays.asList("СМЕННЫЙ ОТЧЕТ ПО ТОВАРАМ", "СМЕНА 1, (открыта)",
                "--------------------------------", "Молоко                          ", "ПРИХОД",
                " КОЛ-ВО                    1.000", " СУММА                     80.00",
                "--------------------------------", "Хлеб                            ", "ПРИХОД",
                " КОЛ-ВО                    3.000", " СУММА                    136.50", "ВОЗВРАТ ПРИХОДА",
                " КОЛ-ВО                    1.000", " СУММА                     45.50",
                "--------------------------------"), core.напечатано.subList(было, core.напечатано.size()));
    }

    @Test
    public void goodsReportSkipsAReceiptWithoutLinesAndRoundsWeightAndSum() throws Exception {
        start("3.0.12");
        AppState.kkt.TekKKT.ОткрытиеСмены();
        // A receipt with no SALES line must add nothing to the report.
        AppState.db.getmDB().execSQL("INSERT INTO CHECKS (CH_NKL, CH_TYPE, CH_IS_CORRECTION, CH_CORRECTION_TYPE) VALUES (1, 0, 0, 0)");
        продажа(1, 0, "Сахар", 1.001, 70.07);
        продажа(1, 0, "Спички", 1, 1.15);
        int было = core.напечатано.size();
        assertEquals("Выполнено", ответ(null, экран(), R.id.KKTSetting_105_СменныйТоварныйОтчет));
        // Quantity is printed with three decimals (1.001 stays 1.001, 1 becomes 1.000) and sums
        // with two.
        assertEquals(java.util.Arrays.asList("СМЕННЫЙ ОТЧЕТ ПО ТОВАРАМ", "СМЕНА 1, (открыта)",
                "--------------------------------", "Сахар                           ", "ПРИХОД",
                " КОЛ-ВО                    1.001", " СУММА                     70.07",
                "--------------------------------", "Спички                          ", "ПРИХОД",
                " КОЛ-ВО                    1.000", " СУММА                      1.15",
                "--------------------------------"), core.напечатано.subList(было, core.напечатано.size()));
    }

    /** A CHECKS row of the given shift and type with one SALES line. */
    static void продажа(int смена, int тип, String товар, double количество, double сумма) {
        android.database.sqlite.SQLiteDatabase db = AppState.db.getmDB();
        db.execSQL("INSERT INTO CHECKS (CH_NKL, CH_TYPE, CH_IS_CORRECTION, CH_CORRECTION_TYPE) VALUES (?, ?, 0, 0)", new Object[]{смена, тип});
        // last_insert_rowid on the same connection gives the id of the receipt just inserted,
        // which links the SALES line to it.
        android.database.Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
        c.moveToFirst();
        db.execSQL("INSERT INTO SALES (SALE_CH_ID, SALE_PROD_NAME, SALE_QTY, SALE_SUM) VALUES (?, ?, ?, ?)",
                new Object[]{c.getLong(0), товар, количество, сумма});
        c.close();
    }

    /** Presses a button of the screen and returns the answer shown. */
    static String ответ(Dialog прежний, View экран, int кнопка) throws InterruptedException {
        экран.findViewById(кнопка).performClick();
        return ответ(прежний);
    }

    @Test
    public void correctionReceiptByOrderOnFfd12() throws Exception {
        start("3.0.12");
        SaleTest.addProduct(101, "Хлеб", 50.00, 2, "4600000000011");
        SaleTest.addByCode(main, "101");
        ru.brivoria.mecr_pos_lite.Forms.Oplata оплата = оплатить(true);
        ждать(оплата::isFinishing);
        int последний = core.документы.size() - 1;
        // The last document the core produced is the correction receipt, carrying the order number
        // and date entered in оплатить.
        assertEquals("КАССОВЫЙ ЧЕК КОРРЕКЦИИ", core.документы.get(последний).тип);
        assertTrue(core.документы.get(последний).строки.contains("ПО ПРЕДПИСАНИЮ 77"));
        assertTrue(core.документы.get(последний).строки.contains("ДАТА ДОКУМЕНТА ОСНОВАНИЯ 01.02.2024"));
        android.database.Cursor c = AppState.db.getmDB().rawQuery("SELECT CH_IS_CORRECTION, CH_CORRECTION_TYPE, CH_FD_NUM FROM CHECKS", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        // Correction type 1 matches menu item 1 picked in оплатить.
        assertEquals(1, c.getInt(1));
        // The stored FD number equals the core's document count, so numbering starts at 1.
        assertEquals(последний + 1, c.getInt(2));
        c.close();
    }

    @Test
    public void serviceActionsDiagnosticsSerialInterruptedPrintingAndGatedFnReset() throws Exception {
        start("3.0.12");
        View экран = экран();
        assertEquals("Заводской номер ККТ: 1050000001\nНомер ФН: 9999078900001234", ответ(null, экран, R.id.KKTSetting_105_ПолучитьЗН));
        // Without paper the diagnostic report is refused and nothing is printed.
        core.естьБумага = false;
        assertEquals("Нет бумаги. Вставьте бумагу и допечатайте документ", ответ(null, экран, R.id.KKTSetting_105_ДиагоностическийОтчет));
        assertTrue(!core.напечатано.contains("ДИАГНОСТИЧЕСКИЙ ОТЧЕТ"));
        core.естьБумага = true;
        // With paper back, resuming interrupted printing prints the report that was held.
        assertEquals("Выполнено", ответ(null, экран, R.id.KKTSetting_105_ПрерваннаяПечать));
        assertTrue(core.напечатано.contains("ДИАГНОСТИЧЕСКИЙ ОТЧЕТ"));

        // FN reset stays disabled until the access switch is turned on.
        assertTrue(!экран.findViewById(R.id.KKTSetting_105_СбросФН).isEnabled());
        ((Switch) экран.findViewById(R.id.KKTSetting_105_Доступ)).setChecked(true);
        assertTrue(экран.findViewById(R.id.KKTSetting_105_СбросФН).isEnabled());
        экран.findViewById(R.id.KKTSetting_105_СбросФН).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Выполнено", ответ(null));
        // After the reset the core holds no documents.
        assertEquals(0, core.документы.size());
    }

    @Test
    public void closeFnFromTheServiceScreen() throws Exception {
        start("3.0.12");
        View экран = экран();
        ((Switch) экран.findViewById(R.id.KKTSetting_105_Доступ)).setChecked(true);
        CloseFN закрытие = открыть(экран, R.id.KKTSetting_105_ЗакрытиеФН, CloseFN.class);
        ((com.google.android.material.textfield.TextInputLayout) закрытие.findViewById(R.id.cashier)).getEditText().setText("Петров");
        закрытие.findViewById(R.id.bt_CloseFN).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The close button turning disabled marks that the operation has finished.
        ждать(() -> !закрытие.findViewById(R.id.bt_CloseFN).isEnabled());
        assertEquals("ОТЧЕТ О ЗАКРЫТИИ ФН", core.документы.get(core.документы.size() - 1).тип);
        assertTrue(core.напечатано.contains("КАССИР Петров"));
    }
}
