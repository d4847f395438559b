/*
 * Robolectric tests that drive the main screen, the register settings and the payment screen
 * (Oplata) through clicks and key events, then read the rows written to the CHECKS, SALES and KKT
 * tables and the messages or field errors the screens show. The helpers build on each other:
 * startWithShift starts the app, selects the no-register driver through chooseNoKKT and opens a
 * shift; openPayment then moves a filled receipt to Oplata, and pay presses its pay button and
 * waits for an outcome. AppState is static and shared by the screens and the tests, so each test
 * first resets it and then sets the defaults for the goods it adds.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;
import static ru.brivoria.mecr_pos_lite.SaleTest.addByCode;
import static ru.brivoria.mecr_pos_lite.SaleTest.addFreePrice;
import static ru.brivoria.mecr_pos_lite.SaleTest.addProduct;
import static ru.brivoria.mecr_pos_lite.SaleTest.follow;
import static ru.brivoria.mecr_pos_lite.SaleTest.idle;
import static ru.brivoria.mecr_pos_lite.SaleTest.latestDialog;
import static ru.brivoria.mecr_pos_lite.SaleTest.menu;
import static ru.brivoria.mecr_pos_lite.SaleTest.message;
import static ru.brivoria.mecr_pos_lite.SaleTest.nextDialog;
import static ru.brivoria.mecr_pos_lite.SaleTest.press;
import static ru.brivoria.mecr_pos_lite.SaleTest.resume;
import static ru.brivoria.mecr_pos_lite.SaleTest.shown;
import static ru.brivoria.mecr_pos_lite.SaleTest.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Cashiers;
import ru.brivoria.mecr_pos_lite.KKT.KKT_NoKKT;

/** Choosing "Без ККТ" in settings, paying on Oplata, the rows it writes, and the payment rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaymentTest {

    /**
     * Runs before every test so each one starts from the state SaleTest.reset leaves, rather than
     * from the defaults, goods or hot keys an earlier test put into AppState.
     */
    @Before
    public void resetState() {
        SaleTest.reset();
    }

    /**
     * Finds the item with exactly this title in the most recently shown popup and fires the
     * popup's own listener for it; the caller must have just opened the popup, and the test fails
     * if no popup exists or no title matches.
     */
    static void choosePopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup", popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // A popup item is not a view that can be clicked, so the listener registered on
                // the popup is taken from its shadow and called directly.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Main menu → Настройка → model "Без ККТ" → check → back to the main screen. */
    static KKT_Settings chooseNoKKT(MainActivity main) throws Exception {
        // Walks the real UI path: settings screen, model chooser popup, the driver's check button,
        // then back, so the same code a user triggers stores the choice.
        menu(main, R.id.menu_Настройка);
        KKT_Settings settings = follow(main, KKT_Settings.class);
        settings.findViewById(R.id.KKT_Setting_KKT_Select).performClick();
        choosePopup(AppState.НазваниеККТ_БезККТ);
        settings.findViewById(R.id.KKTSetting_NoKKT_OK).performClick();
        idle();
        AppState.ЗапретитьВыходНазад = false; // the check's message is shown for a while
        settings.onBackPressed();
        // Fails the test if the back press was refused instead of closing the settings screen.
        assertTrue(settings.isFinishing());
        resume(main);
        // resume returns before the driver has filled its numbers, so the test blocks until fnNum
        // reads "1"; the assertions on AppState.kkt in the first test run only after this.
        waitFor(() -> "1".equals(AppState.kkt.fnNum));
        return settings;
    }

    /**
     * Every payment test starts here: a fresh start, the no-register driver, and the shift opened
     * by accepting the confirmation dialog with its positive button.
     */
    static MainActivity startWithShift() throws Exception {
        MainActivity main = StartTest.start();
        chooseNoKKT(main);
        menu(main, R.id.menu_ОткрытьКассовуюСмену);
        press((AlertDialog) nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    /**
     * Presses the main screen's receipt button and returns the Oplata activity started from it;
     * the caller must have added goods first.
     */
    static Oplata openPayment(MainActivity main) {
        main.findViewById(R.id.ПробитьЧек_Main).performClick();
        return follow(main, Oplata.class);
    }

    /**
     * idle() follows setText so anything posted in reaction to the new text has run before the
     * caller reads dependent fields such as change or amount due.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /** Presses "Оплатить" and waits until the payment screen closes or shows a dialog. */
    static void pay(Oplata oplata) throws InterruptedException {
        // Remembered so the wait below can tell a dialog opened by this press from one left over
        // from an earlier step, such as a previous error.
        Dialog before = ShadowDialog.getLatestDialog();
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        // Done when Oplata is finishing or a new dialog is showing; a ProgressDialog does not
        // count, so the wait continues past it to the final result (a refusal, a question or the
        // closed screen).
        waitFor(() -> oplata.isFinishing() || (ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
    }

    @Test
    public void choosingNoKKTInSettingsSelectsTheDriverAndIsSaved() throws Exception {
        MainActivity main = StartTest.start();
        chooseNoKKT(main);
        assertTrue(AppState.kkt.TekKKT instanceof KKT_NoKKT);
        // The saved preference "ККТ" holds the model's display name, which is how the choice
        // survives a restart.
        assertEquals("1", AppState.kkt.kktNum);
        assertEquals(AppState.НазваниеККТ_БезККТ,
                AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).getString("ККТ", ""));
    }

    @Test
    public void saleFromCodeAndFreePriceWithDiscountIsPaidMixedAndWithChangeAndRecorded() throws Exception {
        MainActivity main = startWithShift();
        addProduct(101, "Хлеб", 45.50, 2, "");
        AppState.ПоУмолчанию_Наименование = "Разное";
        AppState.ПоУмолчанию_НДС = 1;
        addByCode(main, "101");
        addFreePrice(main, "54.50", "2");
        menu(main, R.id.menu_Скидка);
        AlertDialog discount = latestDialog();
        ((EditText) discount.findViewById(R.id.input_text)).setText("10");
        press(discount, DialogInterface.BUTTON_POSITIVE);
        // Both checks and stores the total: 45.50 + 2 × 54.50 = 154.50, less 10% = 139.05, and
        // this value is assigned to AppState.К_Оплате.
        assertEquals(139.05, AppState.К_Оплате = MainActivity.СуммаЧека(), 0.001);

        Oplata oplata = openPayment(main);
        assertTrue(shown(oplata, R.id.К_Оплате_Oplata).contains("139.05"));
        type(oplata, R.id.Наличными_Oplata, "100");
        // Clicking the cashless field fills it with what cash leaves unpaid: 139.05 − 100 = 39.05.
        oplata.findViewById(R.id.Безналиные_Oplata).performClick();
        assertEquals("39.05", shown(oplata, R.id.Безналиные_Oplata));
        pay(oplata);
        assertTrue(oplata.isFinishing());
        // A successful payment empties the receipt's goods, so the next sale starts from zero.
        assertEquals(0, AppState.Товары.size());
        resume(main);
        assertEquals(String.format("Итого: %.2f", 0.0), shown(main, R.id.Сумма));

        addByCode(main, "101");
        oplata = openPayment(main);
        // The quick-amount buttons add up: 50 + 5 = 55 tendered, and 55 − 45.50 gives the 9.50
        // change.
        oplata.findViewById(R.id.Оплата_50_Oplata).performClick();
        oplata.findViewById(R.id.Оплата_5_Oplata).performClick();
        assertTrue(shown(oplata, R.id.Сдача_Oplata).contains("9.50"));
        pay(oplata);
        assertTrue(oplata.isFinishing());

        // Shift 1, receipts 1 and 2; a cash and cashless mix is recorded as "Смеш", cash alone as
        // "Нал", and the cash column holds 45.5, the receipt sum, not the 55 tendered.
        assertEquals(List.of("1|1|139.05|100|39.05|Смеш|0|1|0", "1|2|45.5|45.5|0|Нал|0|1|0"),
                table("SELECT CH_NKL, CH_NCHECK, CH_SUM, CH_PAY_CASH, CH_PAY_ECASH, CH_PAYMENT, CH_TYPE, CH_FN_NUM, CH_SNO_ID FROM CHECKS ORDER BY _id"));
        // The 10% discount is spread over each line: Хлеб 45.50 → 40.95 (−4.55), Разное 109.00 →
        // 98.10 (−10.90); the VAT is taken from the discounted sum, 40.95 × 10 / 110 = 3.72.
        assertEquals(List.of("1|1|Хлеб|45.5|1|40.95|-4.55|2|3.72", "1|2|Разное|54.5|2|98.1|-10.9|1|16.35", "2|1|Хлеб|45.5|1|45.5|0|2|4.14"),
                table("SELECT SALE_CH_ID, SALE_NPP, SALE_PROD_NAME, SALE_PRICE, SALE_QTY, SALE_SUM, SALE_DISCOUNT_SUM, SALE_TAX_TYPE, SALE_TAX_SUM FROM SALES ORDER BY _id"));
        // Exactly one KKT row, describing the no-register driver with register and fiscal-storage
        // numbers of 1.
        assertEquals(List.of("Без ККТ|1|1"), table("SELECT KKT_MODEL, KKT_KKT_NUM, KKT_FN_NUM FROM KKT"));

        menu(main, R.id.menu_X_отчет);
        Dialog x = nextDialog(null);
        String html = shadowOf(SaleTest.findWebView(x.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        // 184.55 is the turnover of both receipts (139.05 + 45.50), and 145.50 on the next line is
        // their cash (100 + 45.50).
        assertTrue(html, html.contains("184.55"));
        assertTrue(html, html.contains("145.50"));
    }

    @Test
    public void amountDueAndChangeTakeAdvanceCreditAndCounterProvisionIntoAccountAndCreditHasBounds() throws Exception {
        MainActivity main = startWithShift();
        AppState.ПоУмолчанию_Наименование = "В кредит";
        AppState.ПоУмолчанию_НДС = 6;
        // The three free-price lines differ only in payment method code (6, 5, 4); the code-6 line
        // of 100 comes up as credit and is left out of the amount due, which is 50 + 30 = 80.
        AppState.ПоУмолчанию_СпособРасчета = 6;
        addFreePrice(main, "100", "1");
        AppState.ПоУмолчанию_СпособРасчета = 5;
        addFreePrice(main, "50", "1");
        AppState.ПоУмолчанию_СпособРасчета = 4;
        addFreePrice(main, "30", "1");

        Oplata oplata = openPayment(main);
        assertEquals("100.00", shown(oplata, R.id.Кредит_Oplata));
        assertTrue(shown(oplata, R.id.К_Оплате_Oplata).contains("80.00"));
        oplata.findViewById(R.id.Дополнительно_Oplata).performClick();
        // Advance 20 and counter provision 10 lower the amount due from 80 to 50, so 70 in cash
        // gives 20 change.
        type(oplata, R.id.Аванс_Oplata, "20");
        type(oplata, R.id.Встреч_Предоплата_Oplata, "10");
        assertTrue(shown(oplata, R.id.К_Оплате_Oplata).contains("50.00"));
        type(oplata, R.id.Наличными_Oplata, "70");
        assertTrue(shown(oplata, R.id.Сдача_Oplata).contains("20.00"));

        // The credit amount is checked when focus moves on; in this receipt 160 is refused as too
        // large and 90 as too small, and after a refusal the field is set back to 100.00.
        type(oplata, R.id.Кредит_Oplata, "160");
        oplata.findViewById(R.id.Дополнительно_Oplata).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("не может быть больше"));
        assertEquals("100.00", shown(oplata, R.id.Кредит_Oplata));
        type(oplata, R.id.Кредит_Oplata, "90");
        oplata.findViewById(R.id.Дополнительно_Oplata).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("не может быть меньше"));

        type(oplata, R.id.Кредит_Oplata, "150");
        type(oplata, R.id.Наличными_Oplata, "");
        // With credit 150 and advance 20, "Без сдачи" finds nothing left for cash: 180 − 150 − 20
        // − 10 = 0; after the advance drops to 10 it puts 10 into cash.
        oplata.findViewById(R.id.БезСдачи_Oplata).performClick();
        assertEquals("0.00", shown(oplata, R.id.Наличными_Oplata));
        type(oplata, R.id.Аванс_Oplata, "10");
        oplata.findViewById(R.id.БезСдачи_Oplata).performClick();
        pay(oplata);
        assertTrue(oplata.isFinishing());
        // The recorded row: sum 180, cash 10, advance 10, credit 150, counter provision 10, mixed
        // payment.
        assertEquals(List.of("180|10|0|10|150|10|Смеш"),
                table("SELECT CH_SUM, CH_PAY_CASH, CH_PAY_ECASH, CH_PAY_PREPAYMENT, CH_PAY_CREDIT, CH_PAY_CONSIDERATION, CH_PAYMENT FROM CHECKS"));
    }

    @Test
    public void nonCashPaymentsMayReachTheTotalButNotExceedIt() throws Exception {
        MainActivity main = startWithShift();
        AppState.ПоУмолчанию_Наименование = "В кредит";
        AppState.ПоУмолчанию_НДС = 6;
        AppState.ПоУмолчанию_СпособРасчета = 6;
        addFreePrice(main, "1.15", "1");
        Oplata oplata = openPayment(main);
        // A receipt made only of a credit line is fully covered by credit, so it is paid with no
        // cash at all.
        assertEquals("1.15", shown(oplata, R.id.Кредит_Oplata));
        pay(oplata);
        assertTrue(oplata.isFinishing());
        resume(main);

        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_СпособРасчета = 4;
        addFreePrice(main, "100", "1");
        oplata = openPayment(main);
        oplata.findViewById(R.id.Дополнительно_Oplata).performClick();
        type(oplata, R.id.Аванс_Oplata, "80");
        // Advance 80 plus counter provision 50 is 130, more than the 100 total, so payment is
        // refused whatever cash is typed.
        type(oplata, R.id.Встреч_Предоплата_Oplata, "50");
        type(oplata, R.id.Наличными_Oplata, "50");
        pay(oplata);
        assertFalse(oplata.isFinishing());
        assertEquals("Сумма безналичных видов оплаты больше рассчитанного итога", message(ShadowDialog.getLatestDialog()));
        // Credit is multiplied by 100 to compare 1.15 as the integer 115; only the first receipt
        // exists, since the second was refused.
        assertEquals(List.of("1.15|0|115"), table("SELECT CH_SUM, CH_PAY_CASH, CH_PAY_CREDIT * 100 FROM CHECKS"));
    }

    @Test
    public void receiptTypesZeroToThreeAreRecordedAndCashOutNeedsCashInTheDrawer() throws Exception {
        MainActivity main = startWithShift();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        String[] prices = {"100", "30", "200", "10", "50"};
        int[] types = {0, 1, 2, 3, 2};
        for (int i = 0; i < prices.length; i++) {
            addFreePrice(main, prices[i], "1");
            while (AppState.ТипЧека_Код != types[i]) main.findViewById(R.id.ТипЧека_Main).performClick();
            Oplata oplata = openPayment(main);
            pay(oplata);
            // The third receipt, type 2 for 200, needs more cash than the 130 taken in by all
            // earlier receipts, so the driver refuses it and the receipt is deleted before the
            // next round.
            if (i == 2) {
                assertFalse(oplata.isFinishing());
                assertEquals("501 Недостаточно наличных", message(ShadowDialog.getLatestDialog()));
                main.findViewById(R.id.кнУдалитьЧек).performClick();
            } else {
                assertTrue(oplata.isFinishing());
            }
            resume(main);
        }
        // The refused receipt leaves no row; CH_OF_SALE is 1 for types 0 and 3 and 0 for types 1
        // and 2.
        assertEquals(List.of("100|0|1", "30|1|0", "10|3|1", "50|2|0"),
                table("SELECT CH_SUM, CH_TYPE, CH_OF_SALE FROM CHECKS ORDER BY _id"));
    }

    @Test
    public void correctionReceiptNeedsItsDateAndForAnOrderItsNumber() throws Exception {
        MainActivity main = startWithShift();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "15", "1");
        Oplata oplata = openPayment(main);
        oplata.findViewById(R.id.Дополнительно_Oplata).performClick();
        oplata.findViewById(R.id.Oplata_чекКоррекции).performClick();
        // The button is clicked directly, not through pay(), because a missing field shows an
        // error on the field itself, with no dialog to wait for and no finishing screen.
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        idle();
        // The EditText sits in a FrameLayout inside the Material TextInputLayout, hence two
        // getParent calls to reach the layout that carries the error.
        TextInputLayout date = (TextInputLayout) oplata.findViewById(R.id.Oplata_датаКоррекции).getParent().getParent();
        assertEquals("Не указана дата совершения корректируемого расчета.", date.getError().toString());

        oplata.findViewById(R.id.Oplata_типОперации).performClick();
        // Choosing the "по предписанию" correction type adds a second required field, the number
        // of the tax authority's order.
        choosePopup("Чек коррекции \"ПО ПРЕДПИСАНИЮ\"");
        type(oplata, R.id.Oplata_датаКоррекции, "01.12.2026");
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        idle();
        TextInputLayout number = (TextInputLayout) oplata.findViewById(R.id.НомерПредписания).getParent().getParent();
        assertEquals("Не указан номер предписания налогового органа.", number.getError().toString());
        assertEquals(0, table("SELECT _id FROM CHECKS").size());

        type(oplata, R.id.НомерПредписания, "77-1");
        pay(oplata);
        assertTrue(oplata.isFinishing());
        // Correction flag 1, correction type 1 for "по предписанию", with the date and order
        // number as typed.
        assertEquals(List.of("1|1|01.12.2026|77-1"),
                table("SELECT CH_IS_CORRECTION, CH_CORRECTION_TYPE, CH_CORRECTION_DOC_DATE, CH_CORRECTION_DOC_NUM FROM CHECKS"));
    }

    @Test
    public void taxSystemMustBeChosenAndRegisteredInTheRegister() throws Exception {
        MainActivity main = startWithShift();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        // -1 stands for no tax system chosen; payment is refused with a dialog and no row is
        // written.
        AppState.ПоУмолчанию_СНО = -1;
        addFreePrice(main, "8", "1");
        Oplata oplata = openPayment(main);
        pay(oplata);
        assertEquals("Не выбрана СНО", message(ShadowDialog.getLatestDialog()));
        assertEquals(0, table("SELECT _id FROM CHECKS").size());

        // the register reports no tax system (mask 0) and only registered ones may be used
        AppState.kkt.TekKKT.УстановитьПараметр("использоватьТолькоЗарегистрированныеСНО", true);
        // With tax system 0 as the default, the payment screen marks the field as unregistered,
        // and the popup offers items 0 and 1 only as disabled.
        AppState.ПоУмолчанию_СНО = 0;
        oplata = openPayment(main);
        assertEquals("Данное СНО не зарегистрировано в ККТ",
                ((TextInputLayout) oplata.findViewById(R.id.СНО_Oplata1)).getError().toString());
        oplata.findViewById(R.id.СНО_Oplata).performClick();
        PopupMenu sno = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(sno.getMenu().findItem(0).isEnabled());
        assertFalse(sno.getMenu().findItem(1).isEnabled());
    }

    @Test
    public void unansweredPrintAsksWhetherTheReceiptWasPrintedAndSavesItOnYes() throws Exception {
        MainActivity main = startWithShift();
        // Runs the real no-register driver, then replaces its answer with error 5001 while keeping
        // its response text, so the receipt is printed but the app cannot tell.
        AppState.kkt.TekKKT = new KKT_NoKKT() {
            @Override
            public ErrMessage ПробитьЧек(String чек, String покупатель, String оплата) {
                ErrMessage ответ = super.ПробитьЧек(чек, покупатель, оплата);
                return new ErrMessage(5001, "Нет ответа от ККТ", ответ.InputStringFromKKT);
            }
        };
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "25", "1");
        Oplata oplata = openPayment(main);
        pay(oplata);
        android.app.AlertDialog question = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Чек пробит?", shadowOf(question).getTitle().toString());
        // The neutral answer leaves the receipt unsaved and open for another try.
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(oplata.isFinishing());
        assertEquals(1, AppState.Товары.size());
        assertEquals(0, table("SELECT _id FROM CHECKS").size());

        pay(oplata);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(oplata.isFinishing());
        assertEquals(0, AppState.Товары.size());
        assertEquals(List.of("25|2"), table("SELECT CH_SUM, CH_NCHECK FROM CHECKS"));
    }

    @Test
    public void cashierIsPickedFromTheCashiersAndRequired() throws Exception {
        MainActivity main = startWithShift();
        AppState.db.ДобавитьКассираВСправочник("Иванова И.И.", "500100732259");
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "5", "1");
        Oplata oplata = openPayment(main);
        // The cashier button shows the cashier fields; emptying the name and paying puts the error
        // on the name's TextInputLayout.
        oplata.findViewById(R.id.Кассир_Oplana).performClick();
        type(oplata, R.id.КассирФИО_Oplata, "");
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        assertEquals("Поле кассир ФИО не может быть пустым",
                ((TextInputLayout) oplata.findViewById(R.id.КассирФИО_Oplata1)).getError().toString());

        oplata.findViewById(R.id.КассирФИО_Oplata).performClick();
        // Clicking the name field starts Spr_Cashiers for a result; returning "Ответ" = 1 selects
        // the cashier added above and fills both name and INN.
        Intent pick = shadowOf(oplata).getNextStartedActivityForResult().intent;
        assertEquals(Spr_Cashiers.class.getName(), pick.getComponent().getClassName());
        shadowOf(oplata).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Ответ", 1));
        assertEquals("Иванова И.И.", shown(oplata, R.id.КассирФИО_Oplata));
        assertEquals("500100732259", shown(oplata, R.id.КассирИНН_Oplata));
        pay(oplata);
        assertTrue(oplata.isFinishing());
    }

    @Test
    public void cashlessChooserShowsWhenACashlessServiceIsOnAndPaysWithoutAService() throws Exception {
        MainActivity main = startWithShift();
        // An active internet cashless setting makes paying by cashless open a chooser, in which
        // only that service's button is visible.
        AppState.ФайлНастроек.edit().putString("beznalInternet", "{\"active\":true,\"mestoRaschetov\":\"shop.example\",\"printCheck\":true}").commit();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "12", "1");
        Oplata oplata = openPayment(main);
        oplata.findViewById(R.id.Безналиные_Oplata).performClick();
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(android.view.View.GONE, chooser.findViewById(R.id.payMaster).getVisibility());
        assertEquals(android.view.View.VISIBLE, chooser.findViewById(R.id.beznalInternet).getVisibility());
        // The "no service" button pays without any service: a cashless row of 12 marked "Безнал".
        chooser.findViewById(R.id.notServise).performClick();
        waitFor(oplata::isFinishing);
        assertEquals(List.of("12|Безнал"), table("SELECT CH_PAY_ECASH, CH_PAYMENT FROM CHECKS"));
    }

    @Test
    public void hotKeysRunTheirActionsOnTheMainScreenAndOnPayment() throws Exception {
        MainActivity main = startWithShift();
        AppState.ГорячиеКлавиши = new ArrayList<>();
        // Each binding ties a screen name and a key code to an action number; the text gives the
        // action's description.
        AppState.ГорячиеКлавиши.add(new KeyBinding("MainActivity", KeyEvent.KEYCODE_F5, 10, "Главный экран. Итого"));
        AppState.ГорячиеКлавиши.add(new KeyBinding("MainActivity", KeyEvent.KEYCODE_F7, 7, "Главный экран. Добавить. Свободная цена"));
        AppState.ГорячиеКлавиши.add(new KeyBinding("Oplata", KeyEvent.KEYCODE_F1, 22, "Оплата. Без Сдачи"));
        AppState.ГорячиеКлавиши.add(new KeyBinding("Oplata", KeyEvent.KEYCODE_F2, 20, "Оплата. Оплатить"));
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;

        // F7 opens the free-price editor on the main screen; F5 opens payment for the 7.77
        // receipt.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7));
        Activity editor = follow(main, ru.brivoria.mecr_pos_lite.Forms.AddTovar.class);
        type(editor, R.id.Цена_addTovar, "7.77");
        editor.findViewById(R.id.OK_addTovar).performClick();
        resume(main);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        Oplata oplata = follow(main, Oplata.class);
        oplata.findViewById(R.id.Наличными_Oplata).requestFocus();
        // F1 on Oplata runs "Без сдачи", filling cash with exactly 7.77; F2 then pays, which
        // finishes the screen.
        oplata.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertEquals("7.77", shown(oplata, R.id.Наличными_Oplata));
        oplata.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        waitFor(oplata::isFinishing);
        assertEquals(List.of("7.77"), table("SELECT CH_PAY_CASH FROM CHECKS"));
    }
}
