/*
 * Robolectric tests of the main sale screen: lines are added by code, barcode and free price
 * through the AddTovar editor, then discounts and markups, receipt type switching, the quantity
 * dialog, rounding, a shift with the no-register driver, and KKT_Manager lookup by name. Nothing
 * here starts activities or runs posted work on its own, so follow builds each started activity
 * from its intent, resume replays pause and resume on the main screen, and idle and waitFor pump
 * the main looper that background tasks post back to. reset puts AppState back to known defaults
 * before each test, and tests that need a default name or VAT code set them afterwards.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.KKT.KKT;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.KKT.KKT_NoKKT;

/** Building the receipt on the main screen, shift and X-report without a register, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SaleTest {

    /** AppState is static and Robolectric keeps it between tests. */
    @Before
    public void resetState() {
        reset();
    }

    /**
     * Clears the session and then sets the defaults that the tests rely on; tests that need a
     * default name or VAT code set them after starting the app.
     */
    static void reset() {
        resetSession();
        AppState.ПоУмолчанию_Наименование = "";
        AppState.ПоУмолчанию_НДС = -1;
        AppState.ПоУмолчанию_СпособРасчета = -1;
        AppState.ПоУмолчанию_ПредметРасчета = -1;
        AppState.ПоУмолчанию_СНО = 0;
        AppState.ПоУмолчанию_КассирФИО = "Кассир";
        AppState.ПоУмолчанию_КассирИНН = "";
        AppState.ГорячиеКлавиши = null;
        AppState.ЗапретитьВыходНазад = false;
    }

    /** What a restart of the app forgets. */
    static void resetSession() {
        AppState.Товары.clear();
        AppState.ТипЧека_Код = 0;
        AppState.ПоследнийНомерПозиции = 0;
        // A fresh base KKT object; KKT_Manager also hands out this exact class for an unknown
        // name.
        AppState.kkt.TekKKT = new KKT();
        AppState.kkt.kktNum = "";
        AppState.kkt.fnNum = "";
        AppState.НастройкиСчитаныПриЗапуске = false;
        AppState.ПервоначальнаяПроверкаСовместимостиККТ = false;
        AppState.НадоСохранитьНастройки = false;
    }

    /**
     * Runs every task waiting on the main looper, including results that background work has
     * posted back.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks post back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static AlertDialog latestDialog() {
        // Idling first lets a dialog whose display was posted to the looper appear. The cast fails
        // if the latest dialog is not an appcompat AlertDialog.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return (AlertDialog) dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Opens the activity the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Robolectric only records the started intent. getNextStartedActivity takes it from the
        // queue, so a later call in the same test sees only activities started after this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The activity is built from the recorded intent, so any extras the main screen put into
        // it reach the editor.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    /** The screen comes back to the front after the one it started has finished. */
    static void resume(Activity main) {
        // A pause followed by a resume makes main's onResume run again, as after returning from
        // the editor.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void addProduct(int code, String name, double price, int tax, String barcode) {
        // Values are bound as arguments. PROD_THIS_FOLDER 0 makes the row a good rather than a
        // folder, and no folder code is given.
        AppState.db.getmDB().execSQL("INSERT INTO PRODUCT (PROD_THIS_FOLDER, PROD_CODE, PROD_NAME, PROD_PRICE, PROD_TAX, PROD_SHTRIH_KOD, PROD_PRODUCT_TYPE_CODE) VALUES (0, ?, ?, ?, ?, ?, 1)",
                new Object[]{code, name, price, tax, barcode});
    }

    /** Main screen → "Код / Штрихкод" → the code → line editor → OK. */
    static void addByCode(MainActivity main, String code) {
        main.findViewById(R.id.Main_ПоКоду).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(code);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        AddTovar editor = follow(main, AddTovar.class);
        editor.findViewById(R.id.OK_addTovar).performClick();
        // A finishing editor means OK accepted the line; a refused line would leave the editor
        // open.
        assertTrue(editor.isFinishing());
        resume(main);
    }

    /** Main screen → "Свободная цена" → price (and quantity) → OK. */
    static void addFreePrice(MainActivity main, String price, String quantity) {
        main.findViewById(R.id.Main_СвободнаяЦена).performClick();
        AddTovar editor = follow(main, AddTovar.class);
        ((EditText) editor.findViewById(R.id.Цена_addTovar)).setText(price);
        ((EditText) editor.findViewById(R.id.Количество_addTovar)).setText(quantity);
        editor.findViewById(R.id.OK_addTovar).performClick();
        assertTrue(editor.isFinishing());
        resume(main);
    }

    static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    static MainActivity startWithNoKKT() throws Exception {
        // The no-register driver is chosen in the preferences before start-up, so the app picks it
        // up as it starts.
        AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ККТ", AppState.НазваниеККТ_БезККТ).commit();
        MainActivity main = StartTest.start();
        // Start-up is complete once that driver has reported fn number "1".
        waitFor(() -> "1".equals(AppState.kkt.fnNum));
        return main;
    }

    @Test
    public void goodsByCodeAndByFreePriceFillTheReceiptAndTotal() throws Exception {
        MainActivity main = StartTest.start();
        addProduct(101, "Хлеб", 45.50, 2, "4600000000011");
        AppState.ПоУмолчанию_Наименование = "Разное";
        AppState.ПоУмолчанию_НДС = 6;

        addByCode(main, "101");
        // The same good found by barcode makes a second line, not a larger quantity, which is why
        // there are three lines.
        addByCode(main, "4600000000011");
        addFreePrice(main, "10.25", "2");

        assertEquals(3, AppState.Товары.size());
        ReceiptItem bread = AppState.Товары.get(0);
        assertEquals("Хлеб", bread.НаименованиеТовара);
        assertEquals(101, bread.Код);
        assertEquals(45.50, bread.Сумма, 0.001);
        assertEquals(2, bread.КодНДС);
        // VAT code 2 is 10 % included in the price: 45.50 × 10 / 110 = 4.136, which rounds to
        // 4.14.
        assertEquals(4.14, bread.СуммаНалога, 0.001);
        assertTrue(bread.ТоварИзСправочника);
        ReceiptItem free = AppState.Товары.get(2);
        assertEquals("Разное", free.НаименованиеТовара);
        assertEquals(6, free.КодНДС);
        // With the defaults for payment method and subject at -1, a free-price line still gets 4
        // and 1.
        assertEquals(4, free.СпособРасчета);
        assertEquals(1, free.ПредметРасчета);
        assertEquals(20.50, free.Сумма, 0.001);
        assertEquals(3, ((ListView) main.findViewById(R.id.e_My_ListView)).getAdapter().getCount());
        // 45.50 + 45.50 + 10.25 × 2 = 111.50. String.format uses the default locale, as the screen
        // does.
        assertEquals(String.format("Итого: %.2f", 111.50), shown(main, R.id.Сумма));
    }

    @Test
    public void anEmptyCodeAddsNothingAndAnUnknownCodeIsReported() throws Exception {
        MainActivity main = StartTest.start();
        main.findViewById(R.id.Main_ПоКоду).performClick();
        AlertDialog dialog = latestDialog();
        // OK with an empty field starts no editor and adds nothing.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, AppState.Товары.size());

        main.findViewById(R.id.Main_ПоКоду).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText("777");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        // An unknown code starts nothing and is reported in a dialog that quotes the code.
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("777"));
    }

    @Test
    public void lineEditorRefusesAZeroQuantityAndAppliesItsDiscount() throws Exception {
        MainActivity main = StartTest.start();
        AppState.ПоУмолчанию_Наименование = "Услуга";
        AppState.ПоУмолчанию_НДС = 1;
        main.findViewById(R.id.Main_СвободнаяЦена).performClick();
        AddTovar editor = follow(main, AddTovar.class);
        ((EditText) editor.findViewById(R.id.Цена_addTovar)).setText("120");
        ((EditText) editor.findViewById(R.id.Количество_addTovar)).setText("0");
        // A quantity of zero is refused: OK adds no line and the editor stays open for the next
        // steps.
        editor.findViewById(R.id.OK_addTovar).performClick();
        assertEquals(0, AppState.Товары.size());

        EditText quantity = editor.findViewById(R.id.Количество_addTovar);
        quantity.setText("");
        // ".5" typed key by key: the field holds "." alone after the first key.
        quantity.append(".");
        // A lone "." counts as zero instead of breaking the total.
        assertEquals("0.00", shown(editor, R.id.Сумма_addTovar));
        quantity.append("5");
        // 0.5 × 120 = 60.00.
        assertEquals("60.00", shown(editor, R.id.Сумма_addTovar));

        quantity.setText("1");
        ((EditText) editor.findViewById(R.id.Скидка_addTovar)).setText("12");
        // The plain discount button takes the field as a sum: 120 − 12 = 108.00.
        editor.findViewById(R.id.кнСкидка_addTovar).performClick();
        assertEquals("108.00", shown(editor, R.id.Сумма_addTovar));
        editor.findViewById(R.id.кнСкидкаПроцент_addTovar).performClick();
        // The percent button replaces the sum discount with 12 % of 120, that is 14.40, giving
        // 105.60; it does not stack on 108.
        assertEquals("105.60", shown(editor, R.id.Сумма_addTovar));
        editor.findViewById(R.id.OK_addTovar).performClick();
        ReceiptItem line = AppState.Товары.get(0);
        // Discounts are stored as negative values.
        assertEquals(-12, line.Скидка_Процент, 0.001);
        assertEquals(-14.40, line.Скидка_Сумма, 0.001);
        assertEquals(105.60, line.Сумма, 0.001);
        // VAT code 1 is 20 % included: 105.60 × 20 / 120 = 17.60.
        assertEquals(17.60, line.СуммаНалога, 0.001);
    }

    @Test
    public void vatFollowsTheCodeOfTheLine() {
        AppState.kkt.TekKKT = new KKT_NoKKT();
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12};
        double[] vat = {20, 10, 20, 10, 0, 0, 5, 7, 22, 22};
        for (int i = 0; i < codes.length; i++) {
            // Each line is 100 plus the rate, so the tax included in the price equals the rate,
            // for example 120 × 20 / 120 = 20.
            double sum = 100 + vat[i];
            ReceiptItem line = new ReceiptItem(1, 1, 4, 0, "т", codes[i], 0, sum, 1, sum, 0, "", 0, false,
                    0, 0, true, false, "", "", 0, 1, false, null, null, 0, false);
            assertEquals("code " + codes[i], vat[i], line.СуммаНалога, 0.001);
        }
    }

    @Test
    public void discountByPercentAndBySumAndMarkupChangeEveryLine() throws Exception {
        MainActivity main = StartTest.start();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 1;
        addFreePrice(main, "100", "1");
        // 33.33 × 3 = 99.99, so the receipt is 199.99 before any discount.
        addFreePrice(main, "33.33", "3");

        menu(main, R.id.menu_Скидка);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText("10");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-10, AppState.Товары.get(0).Скидка_Процент, 0.001);
        // 10 % takes 10.00 from 100.00, and 9.999 from 99.99, which rounds to 10.00 and leaves
        // 89.99.
        assertEquals(90.00, AppState.Товары.get(0).Сумма, 0.001);
        assertEquals(-10.00, AppState.Товары.get(1).Скидка_Сумма, 0.001);
        assertEquals(89.99, AppState.Товары.get(1).Сумма, 0.001);
        assertEquals(String.format("Итого: %.2f", 179.99), shown(main, R.id.Сумма));

        menu(main, R.id.menu_Скидка);
        dialog = latestDialog();
        ((Switch) dialog.findViewById(R.id.ПРОЦ_РУБ)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.input_text)).setText("20");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-10.00, AppState.Товары.get(0).Скидка_Сумма, 0.001);
        assertEquals(-10.00, AppState.Товары.get(1).Скидка_Сумма, 0.001);
        assertTrue(!AppState.Товары.get(0).СкидкаВ_процентах);
        assertEquals(179.99, MainActivity.СуммаЧека(), 0.001);
        // 90.00 with VAT code 1 carries 90 × 20 / 120 = 15.00 in tax.
        assertEquals(15.00, AppState.Товары.get(0).СуммаНалога, 0.001);

        // ПрименитьСкидку returns an error text when it refuses and null when it applies; a
        // discount of 200 roubles exceeds the 179.99 receipt.
        assertEquals("Скидка не может быть больше суммы чека", MainActivity.ПрименитьСкидку(-200, false));
        // With true, a positive 5 is a 5 % markup on the undiscounted prices: 100 → 105.00, and
        // 99.99 × 1.05 = 104.9895 → 104.99.
        assertNull(MainActivity.ПрименитьСкидку(5, true));
        assertEquals(105.00, AppState.Товары.get(0).Сумма, 0.001);
        assertEquals(104.99, AppState.Товары.get(1).Сумма, 0.001);
    }

    @Test
    public void receiptTypeGoesRoundTheFourTypesAndClearingEmptiesTheReceipt() throws Exception {
        MainActivity main = StartTest.start();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "5", "1");
        TextView type = main.findViewById(R.id.ТипЧека_Main);
        String[] names = {"Возврат прихода", "Расход", "Возврат расхода", "Приход"};
        for (int i = 0; i < 4; i++) {
            type.performClick();
            assertEquals(names[i], type.getText().toString());
            // Each click moves the code one step, 1, 2, 3 and back to 0, with the name shown
            // alongside.
            assertEquals((i + 1) % 4, AppState.ТипЧека_Код);
        }
        // This extra click sets the type to 1, so clearing has to put it back to 0 and "Приход".
        type.performClick();
        main.findViewById(R.id.кнУдалитьЧек).performClick();
        assertEquals(0, AppState.Товары.size());
        assertEquals(0, AppState.ТипЧека_Код);
        assertEquals("Приход", type.getText().toString());
        assertEquals(String.format("Итого: %.2f", 0.0), shown(main, R.id.Сумма));
    }

    @Test
    public void quantityDialogAndLongPressChangeAndRemoveALine() throws Exception {
        MainActivity main = StartTest.start();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "2.50", "1");
        ListView list = main.findViewById(R.id.e_My_ListView);
        // Tapping a line opens its quantity dialog; each plus adds one, taking the quantity from 1
        // to 3, so the total is 3 × 2.50.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.кн_Плюс).performClick();
        dialog.findViewById(R.id.кн_Плюс).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, AppState.Товары.get(0).Количество, 0.001);
        assertEquals(String.format("Итого: %.2f", 7.50), shown(main, R.id.Сумма));

        // The listener is called directly with no row view, and a long press followed by
        // confirming removes the line.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, AppState.Товары.size());
    }

    @Test
    public void aHalfKopeckRoundsUpByOneKopeck() throws Exception {
        MainActivity main = StartTest.start();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        // 0.75 × 1.5 = 1.125; the half kopeck rounds up to 1.13 in both the line and the total.
        addFreePrice(main, "0.75", "1.5");
        assertEquals(1.13, AppState.Товары.get(0).Сумма, 0.001);
        assertEquals(String.format("Итого: %.2f", 1.13), shown(main, R.id.Сумма));
    }

    /** The next dialog shown after the given one, once a background register command has ended. */
    static Dialog nextDialog(Dialog previous) throws InterruptedException {
        // Register commands show a ProgressDialog while they run, so only a different dialog that
        // is showing and is not a progress dialog counts. A null previous accepts any such dialog.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Reads the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void shiftOpensShowsTheXReportAndClosesWithoutARegister() throws Exception {
        MainActivity main = startWithNoKKT();
        menu(main, R.id.menu_ОткрытьКассовуюСмену);
        Dialog opened = nextDialog(null);
        // The spacing in "Смена    1" must match the report text exactly.
        assertTrue(message(opened).contains("Смена    1"));
        press((AlertDialog) opened, DialogInterface.BUTTON_POSITIVE);

        menu(main, R.id.menu_ОткрытьКассовуюСмену);
        Dialog again = nextDialog(opened);
        assertEquals("Смена уже открыта", message(again));

        menu(main, R.id.menu_X_отчет);
        Dialog x = nextDialog(again);
        // The X-report is shown as HTML in a WebView inside the dialog, so the test checks the
        // data it loaded for a table.
        WebView report = findWebView(x.getWindow().getDecorView());
        assertNotNull(report);
        assertTrue(shadowOf(report).getLastLoadDataWithBaseURL().data.contains("<table"));

        menu(main, R.id.menu_ЗакрытьКассовуюСмену);
        AlertDialog confirm = latestDialog();
        // The confirmation hides the goods-report option when the shift is closed without a
        // register.
        assertEquals(View.GONE, confirm.findViewById(R.id.печататьТоварныйОтчет).getVisibility());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(nextDialog(confirm)).contains("Смена успешно закрыта"));
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void managerGivesTheDriverForEachName() {
        KKT_Manager manager = new KKT_Manager();
        for (String name : manager.getKKT_List()) {
            // Every listed name gives a driver that reports the same name back.
            assertEquals(name, manager.getKKT_byName(name).Название_ККТ());
        }
        assertTrue(manager.getKKT_byName(AppState.НазваниеККТ_БезККТ) instanceof KKT_NoKKT);
        // An unknown name gives the plain base KKT class itself, not a subclass.
        assertSame(KKT.class, manager.getKKT_byName("нет такой").getClass());
    }
}
