/*
 * Drives the app through its cashless payment flows end to end under Robolectric: SBP payment and
 * refund against a local payment service object, the pre-receipt with the QR on several register
 * types, saving of the cashless settings, a card-payment app reached through a link intent, and
 * internet sale on a register reached over TCP. Each test writes settings into shared preferences,
 * starts the app on a chosen register, then clicks through the main screen, the payment screen and
 * the cashless chooser with the shared helpers. Background work is awaited either with waitFor,
 * which polls, or with ждатьЭкран, which advances the main looper in step with wall time so the
 * SBP screen's countdown and status polling run. Before each test the static session, register and
 * buyer fields are reset and a fresh payment service and display are created; after it they are
 * closed.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.SaleTest.idle;
import static ru.brivoria.mecr_pos_lite.SaleTest.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.brivoria.mecr_pos_lite.Forms.KktSetting.CashlessPayments;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.KKT.KKT;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_3XX;
import ru.brivoria.mecr_pos_lite.PayMaster.Forms.PayMasterSbp;
import ru.brivoria.standin.mercury.MercuryStandIn;
import ru.brivoria.standin.paymaster.PayMasterStandIn;
import ru.brivoria.standin.paypro.PayProStandIn;
import ru.brivoria.standin.qrdisplay.QrDisplayStandIn;
import ru.brivoria.standin.jsonkkt.JsonKktDevice;
import ru.telrotor.cashbox.core.FiscalCoreService;
import vert.vcom.proto3.EcrFr3ModeVt;

/** Cashless payments: SBP through PayMaster (pay, refund, QR display, pre-receipt), the PayPro card app, internet sale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS of the HTTPS stand-in does not run over Robolectric's Conscrypt
public class CashlessTest {

    /**
     * The point code and key the payment service is registered with in reset; настройкиPayMaster
     * writes them into the app settings, and passing a different key is how the
     * signature-rejection test gets its failure.
     */
    static final String ТОЧКА = "40718", КЛЮЧ = "k9-Секрет";

    /**
     * Per-test endpoints: the payment service and display are recreated in every reset, while
     * core, mercury and screens are set only by the start helper a test calls, so they stay null
     * for tests that do not use them.
     */
    PayMasterStandIn payMaster;
    QrDisplayStandIn дисплей;
    FiscalCoreService core;
    MercuryStandIn mercury;
    Screens screens;

    /**
     * Clears every static the app keeps between activities so one test's register, cashier, tax
     * system or buyer contact cannot leak into the next.
     */
    @Before
    public void reset() throws Exception {
        SaleTest.resetSession();
        AppState.coreService = null;
        AppState.coreService12 = null;
        KKT_Mercury_3XX.holder = null;
        AppState.ПоУмолчанию_КассирФИО = "Кассир";
        AppState.ПоУмолчанию_СНО = 0;
        AppState.Покупатель_Телефон = "";
        AppState.Покупатель_ЭлПочта = "";
        PayProStandIn.сброс();
        payMaster = new PayMasterStandIn();
        payMaster.точка(ТОЧКА, КЛЮЧ);
        // Port 0 lets the display listen on any free port, which настройкиPayMaster then reads
        // back through port().
        дисплей = new QrDisplayStandIn(0);
    }

    /**
     * The register is disconnected before its server is closed so the app does not hold a
     * connection to a socket that is going away; mercury is null unless startOnMercury ran.
     */
    @After
    public void stop() throws Exception {
        payMaster.close();
        дисплей.close();
        if (mercury != null) {
            AppState.kkt.TekKKT.Отключиться_от_ККТ();
            mercury.close();
        }
    }

    // ------------------------------------------------------------------ set-up as the cashier left it

    static void настройка(String ключ, String json) {
        // commit rather than apply so the value is on disk before the app starts and reads it
        // synchronously.
        AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(ключ, json).commit();
    }

    /** The PayMaster settings as CashlessPayments saves them. */
    void настройкиPayMaster(String ключ, int минут) throws Exception {
        // The keys and value types match what the settings screen saves, as the exact JSON
        // asserted in the settings test shows; the display address points at the local display on
        // its free port.
        настройка("PmSettings", new JSONObject().put("url", "https://paymaster.ru/qpay/ApiService.svc").put("сodePoint", ТОЧКА)
                .put("secretKey", ключ).put("lifetime", минут).put("logging", false).put("active", true)
                .put("use_VtQrCodeDisplay", true).put("VtQrCodeDisplay_IP", "127.0.0.1").put("VtQrCodeDisplay_PORT", дисплей.port()).toString());
    }

    /** The app on a Mercury 105Ф terminal (FFD 1.2 core). */
    MainActivity startOn105() throws Exception {
        // The core registered here is what the app binds to as its fiscal register; the test later
        // reads its printed lines from напечатано.
        core = FiscalCoreStandIn.register("3.0.12", true);
        MainActivity main = StartTest.start();
        // Start-up connects to the register in the background, so the test waits until the app has
        // read the core's serial number before touching any screen.
        waitFor(() -> core.заводскойНомер.equals(AppState.kkt.kktNum));
        screens = new Screens(main);
        return main;
    }

    /** The app with the register of this name chosen in the settings (Без ККТ, 105Ф (1.1)). */
    MainActivity startWith(String register) throws Exception {
        настройка("ККТ", register);
        MainActivity main = StartTest.start();
        screens = new Screens(main);
        return main;
    }

    /** The app with a Mercury 185Ф (1.2) on TCP: the register stand-in on a loopback port. */
    MainActivity startOnMercury() throws Exception {
        // Starts with no register so start-up does not try to connect, then swaps in a register
        // set up for TCP to the local register server on the port start(0) returns.
        MainActivity main = startWith(AppState.НазваниеККТ_БезККТ);
        mercury = new MercuryStandIn(10);
        KKT kkt = new KKT_Manager().getKKT_byName(AppState.НазваниеККТ_Меркурий_3XX);
        kkt.ИнтерфейсУстановить(3);
        kkt.УстановитьПараметр("TCP_ip", "127.0.0.1");
        kkt.УстановитьПараметр("TCP_port", "" + mercury.start(0));
        AppState.kkt.TekKKT = kkt;
        assertEquals(0, kkt.ПроверкаСовместимости().KOD); // as the settings screen checks a register it was given
        return main;
    }

    /**
     * Registers one product under code 7 at the given price and scans that code, leaving one line
     * in the open receipt.
     */
    static void товар(MainActivity main, double цена) {
        SaleTest.addProduct(7, "Кофе", цена, 1, "");
        SaleTest.addByCode(main, "7");
    }

    // ------------------------------------------------------------------ the screens

    /** Итого → payment screen, the rest as cashless, Pay → the cashless chooser. */
    Oplata оплатаБезналом(MainActivity main) {
        // Each step depends on the previous screen: the total button opens the payment screen, the
        // cashless button assigns the remaining sum to cashless, and pressing pay shows the
        // chooser dialog that выбрать works on.
        main.findViewById(R.id.ПробитьЧек_Main).performClick();
        Oplata oplata = screens.open(Oplata.class);
        oplata.findViewById(R.id.Безналиные_Oplata).performClick();
        нажатьОплатить(oplata);
        return oplata;
    }

    static void нажатьОплатить(Oplata oplata) {
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        idle();
    }

    static void выбрать(int вариант) {
        // Always the most recent dialog, so the chooser must still be on top when this runs.
        View item = ShadowDialog.getLatestDialog().findViewById(вариант);
        // Checking visibility first makes a hidden payment option fail the test instead of being
        // clicked anyway.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        idle();
    }

    /** Main menu → Настройки → Дополнительно → Безнал. */
    CashlessPayments безнал(MainActivity main) {
        SaleTest.menu(main, R.id.menu_Настройка);
        KKT_Settings settings = screens.open(KKT_Settings.class);
        settings.findViewById(R.id.KKT_Setting_Дополнительно).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.KKT_Setting_безнал).performClick();
        return screens.open(CashlessPayments.class);
    }

    /** Lets the SBP screen's countdown run, its clock keeping pace with the real one, until the condition holds. */
    static void ждатьЭкран(BooleanSupplier условие) throws InterruptedException {
        // The 20 s wall-clock limit bounds the loop at roughly 400 rounds of 50 ms.
        long конец = System.currentTimeMillis() + 20_000;
        while (!условие.getAsBoolean()) {
            if (System.currentTimeMillis() > конец) throw new AssertionError("timed out");
            Thread.sleep(50);
            // Advancing the looper by the same 50 ms the thread slept keeps the screen's timers in
            // step with real network replies, so a countdown does not run ahead of answers still
            // in flight.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The SBP screen closes (3 s after its outcome) and the screen below gets its result. */
    Intent закрытьSbp(PayMasterSbp sbp) throws InterruptedException {
        // Reads the result intent only after the screen is finishing, since it is set just before
        // finish, and before screens.back moves on to the screen below.
        ждатьЭкран(sbp::isFinishing);
        Intent result = shadowOf(sbp).getResultIntent();
        screens.back();
        return result;
    }

    /** The QR the SBP screen pushed to the customer's display (what the customer scans). */
    String qrНаДисплее() throws InterruptedException {
        // The display reports a screen starting with "QR " once the SBP screen has pushed the
        // code; the qr field of the last command received is then what the customer would scan.
        ждатьЭкран(() -> дисплей.экран().startsWith("QR "));
        return последняяКоманда().get("qr").getAsString();
    }

    JsonObject последняяКоманда() {
        return дисплей.принято.get(дисплей.принято.size() - 1);
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String сообщение(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The answer dialog shown after background work; closed with its first button. */
    static String ответ() throws InterruptedException {
        // Waits for the next dialog raised after background work and presses its first button, so
        // the flow under it can continue.
        Dialog d = SaleTest.nextDialog(null);
        String текст = сообщение(d);
        d.findViewById(android.R.id.button1).performClick();
        idle();
        return текст;
    }

    static int чеков() {
        // Counts saved receipts; tests use it to prove a failed or refused payment stored nothing.
        Cursor c = AppState.db.getmDB().rawQuery("SELECT COUNT(*) FROM CHECKS", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** A receipt paid by SBP from the main screen on a 105Ф; returns the invoice. */
    PayMasterStandIn.Счет оплатитьПоСБП(MainActivity main) throws Exception {
        // The full happy path: a receipt of 150.50, paid through the SBP option, the QR paid at
        // the service, result code 0 back to the payment screen, which then closes the receipt.
        товар(main, 150.50);
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.payMaster);
        PayMasterSbp sbp = screens.open(PayMasterSbp.class);
        String qr = qrНаДисплее();
        payMaster.pay(qr);
        assertEquals(0, закрытьSbp(sbp).getIntExtra("resultCode", -1));
        waitFor(oplata::isFinishing);
        screens.back();
        // Returns the newest invoice, which belongs to this payment because every invoice the
        // service records is appended in order.
        return payMaster.счета().get(payMaster.счета().size() - 1);
    }

    // ------------------------------------------------------------------ SBP payment

    @Test
    public void sbpPaymentShowsQrOnDisplayPrintsPreReceiptAndClosesReceiptWithPayMasterBlock() throws Exception {
        // Lifetime 5 minutes, long enough that the invoice cannot expire during the test.
        настройкиPayMaster(КЛЮЧ, 5);
        MainActivity main = startOn105();
        товар(main, 150.50);
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.payMaster);
        PayMasterSbp sbp = screens.open(PayMasterSbp.class);
        // The amount shown is the receipt total with two decimals.
        assertEquals("Оплата чека на сумму: 150.50 руб.", shown(sbp, R.id.textView));

        // the QR reaches the customer's display; the cashier prints it as a pre-receipt too
        String qr = qrНаДисплее();
        assertEquals("150.50 руб.", последняяКоманда().get("text").getAsString());
        // Exactly one invoice exists at this point, created by the SBP screen before it pushed the
        // QR to the display.
        PayMasterStandIn.Счет счет = payMaster.счета().get(0);
        assertEquals(qr, счет.qr);
        // The service keeps the sum in kopecks: 150.50 roubles becomes 15050.
        assertEquals(15050, счет.сумма);
        assertEquals(View.VISIBLE, sbp.findViewById(R.id.bt_print).getVisibility());
        // Printing the pre-receipt sends both a header line and the QR to the register, checked on
        // the core's printed lines.
        sbp.findViewById(R.id.bt_print).performClick();
        assertTrue(core.напечатано.contains("ПРЕДЧЕК\n"));
        assertTrue(core.напечатано.contains("[QR] " + qr));

        // the customer pays in the bank app; the screen sees it paid and returns to Oplata
        payMaster.pay(qr);
        // Result code 0 means paid; the order id in the result is the invoice the payment screen
        // will write into the receipt.
        Intent result = закрытьSbp(sbp);
        assertEquals(0, result.getIntExtra("resultCode", -1));
        assertEquals(счет.orderid, result.getLongExtra("orderid", 0));
        // After success the display is switched to its OK picture, the last command it received.
        assertEquals("DisplayOkImage", последняяКоманда().get("command").getAsString());

        // The payment screen closes itself once the receipt is registered; the printed receipt
        // then carries the payment id line and the stored receipt the cashless sum.
        waitFor(oplata::isFinishing);
        assertTrue(String.join("\n", core.напечатано).contains("ID платежа        : " + счет.orderid));
        Cursor c = AppState.db.getmDB().rawQuery("SELECT CH_PAY_ECASH FROM CHECKS", null);
        assertTrue(c.moveToLast());
        assertEquals(150.50, c.getDouble(0), 0.001);
        c.close();
        // The invoice must still be paid at the service, so closing the receipt did not cancel or
        // refund it.
        assertEquals(PayMasterStandIn.ОПЛАЧЕН, payMaster.счет(счет.orderid).state);
    }

    /** The service checks the request's signature; a rejected, expired or cancelled invoice leaves the receipt open. */
    @Test
    public void sbpWrongKeyRejectedExpiredAndCancelledInvoicesLeaveTheReceiptOpen() throws Exception {
        // A key the service does not know, and a lifetime of 1 minute used by the expiry case in
        // the loop below.
        настройкиPayMaster("не тот ключ", 1);
        MainActivity main = startOn105();
        товар(main, 99.90);
        Oplata oplata = оплатаБезналом(main);

        выбрать(R.id.payMaster);
        PayMasterSbp sbp = screens.open(PayMasterSbp.class);
        // With a bad signature the screen never gets an invoice or QR and finishes on its own with
        // the service's error code and text.
        ждатьЭкран(sbp::isFinishing);
        assertEquals("(3) Неверная подпись запроса", shown(sbp, R.id.textView));
        assertTrue(payMaster.счета().isEmpty());
        закрытьSbp(sbp);
        assertEquals("OK", ответ());

        // The right key from here on; the settings are read again each time the SBP screen opens,
        // so the loop's invoices are signed correctly.
        настройкиPayMaster(КЛЮЧ, 1);
        // Each outcome is driven differently: the service declines the QR, the looper jumps 61 s
        // past the 60 s lifetime, or the cashier presses cancel; the result message and the answer
        // dialog must both carry that text.
        String[] ожидается = {"Платеж отклонен", "Истекло время.", "Платеж отменен кассиром"};
        for (String итог : ожидается) {
            нажатьОплатить(oplata);
            выбрать(R.id.payMaster);
            sbp = screens.open(PayMasterSbp.class);
            String qr = qrНаДисплее();
            if (итог.equals("Платеж отклонен")) payMaster.decline(qr);
            // Only the screen's clock moves, not the service's, so this invoice stays awaiting
            // payment at the service, as asserted below.
            if (итог.equals("Истекло время.")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            if (итог.equals("Платеж отменен кассиром")) sbp.findViewById(R.id.bt_cancel).performClick();
            Intent result = закрытьSbp(sbp);
            assertEquals(итог, result.getStringExtra("resultMessage"));
            assertEquals(итог, ответ());
            assertEquals("DisplayErrorImage", последняяКоманда().get("command").getAsString());
        }
        // No outcome closes the payment screen or saves a receipt, so the cashier can retry.
        assertFalse(oplata.isFinishing());
        assertEquals(0, чеков());
        // Invoice 0 is the declined one and invoice 1 the expired one; the wrong-key attempt
        // created none.
        assertEquals(PayMasterStandIn.ОТКЛОНЕН, payMaster.счета().get(0).state);
        assertEquals(PayMasterStandIn.ОЖИДАЕТ_ОПЛАТЫ, payMaster.счета().get(1).state);
    }

    /** The pre-receipt with the QR on the other registers: text and barcode on a 185Ф (1.2), text with the QR on a 119Ф. */
    @Test
    public void sbpPreReceiptPrintsTheQrOnMercury185And119() throws Exception {
        настройкиPayMaster(КЛЮЧ, 5);
        // The register reached over TCP writes what it prints to лента, which is joined into one
        // string for the checks.
        MainActivity main = startOnMercury();
        товар(main, 10);
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.payMaster);
        PayMasterSbp sbp = screens.open(PayMasterSbp.class);
        String qr = qrНаДисплее();
        sbp.findViewById(R.id.bt_print).performClick();
        // On this register the QR goes out as a barcode command, recorded as a line starting "ШК
        // ".
        String лента = String.join("\n", mercury.касса.лента);
        assertTrue(лента, лента.contains("ПРЕДЧЕК") && лента.contains("Сумма: 10.00 руб.") && лента.contains("ШК " + qr));
        sbp.findViewById(R.id.bt_cancel).performClick();
        закрытьSbp(sbp);
        ответ();

        // A second register speaking JSON over a local port; it is stopped in finally so a failed
        // assertion does not leave its socket open.
        JsonKktDevice kkt119 = new JsonKktDevice("119");
        try {
            AppState.kkt.TekKKT = new KKT_Manager().getKKT_byName(AppState.НазваниеККТ_Меркурий_119F);
            // Switching TekKKT while the payment screen is still open makes the next pre-receipt
            // go to this register without restarting the app.
            AppState.kkt.TekKKT.ЗагрузитьНастрокиВ_ККТ_JSON(new JSONObject().put("mServerName", "127.0.0.1").put("mServerPort", kkt119.start(0))
                    .put("Passw_Svyaz", "Mercury").put("Login", "admin").put("Passw", "22").put("Timeout", 1500));
            нажатьОплатить(oplata);
            выбрать(R.id.payMaster);
            sbp = screens.open(PayMasterSbp.class);
            qr = qrНаДисплее();
            sbp.findViewById(R.id.bt_print).performClick();
            // Here the QR ends the first printed text block, wrapped in brackets after the
            // pre-receipt text.
            assertTrue(kkt119.printed.toString(), kkt119.printed.get(0).contains("ПРЕДЧЕК") && kkt119.printed.get(0).endsWith("[QR " + qr + "]"));
            sbp.findViewById(R.id.bt_cancel).performClick();
            закрытьSbp(sbp);
        } finally {
            kkt119.stop();
        }
    }

    // ------------------------------------------------------------------ SBP refund

    /** Настройки → Безнал → Возврат: the payment id and sum go to PayMasterSbp, which refunds and waits for the bank. */
    void возврат(CashlessPayments cp, long id, String сумма) {
        // Opens the refund dialog on the settings screen; its confirm button starts the SBP screen
        // in refund mode with the payment id and sum typed in.
        cp.findViewById(R.id.bt_Refund).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.idPlatezha)).setText(String.valueOf(id));
        ((EditText) d.findViewById(R.id.summa)).setText(сумма);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sbpRefundFromSettingsIsDoneWhenTheBankSettlesIt() throws Exception {
        настройкиPayMaster(КЛЮЧ, 5);
        MainActivity main = startOn105();
        PayMasterStandIn.Счет счет = оплатитьПоСБП(main);

        CashlessPayments cp = безнал(main);
        возврат(cp, счет.orderid, "150.14");   // 150.14 × 100 is 15013.99… in double
        PayMasterSbp sbp = screens.open(PayMasterSbp.class);
        assertEquals("Возврат средств на сумму: 150.14 руб. по идентификатору платежа: " + счет.orderid, shown(sbp, R.id.textView));
        // The screen is run until the service has recorded the refund request, which stays pending
        // until settleRefunds.
        ждатьЭкран(() -> !payMaster.счет(счет.orderid).возвраты.isEmpty());
        // Settling makes the service report the refund done, which the screen sees on its next
        // status poll and then finishes.
        payMaster.settleRefunds();
        закрытьSbp(sbp);
        assertEquals("Возврат выполнен.", ответ());
        assertEquals(PayMasterStandIn.ВОЗВРАТ_ВЫПОЛНЕН, счет.возвраты.get(0).state);
        // 15014, not 15013, so the roubles-to-kopecks conversion must round rather than truncate.
        assertEquals(15014, счет.возвраты.get(0).сумма);
    }

    @Test
    public void sbpRefundIsRefusedForTooBigSumUnknownPaymentAndARefundedOne() throws Exception {
        настройкиPayMaster(КЛЮЧ, 5);
        MainActivity main = startOn105();
        PayMasterStandIn.Счет счет = оплатитьПоСБП(main);
        CashlessPayments cp = безнал(main);

        // 200 exceeds the 150.50 paid, so the refund is refused with the text checked below.
        возврат(cp, счет.orderid, "200");
        закрытьSbp(screens.open(PayMasterSbp.class));
        assertEquals("Сумма возврата больше суммы продажи", ответ());

        // An id the service never issued; the screen finishes with the service's own error code
        // and text.
        возврат(cp, 123456789L, "10");
        PayMasterSbp sbp = screens.open(PayMasterSbp.class);
        ждатьЭкран(sbp::isFinishing);
        assertEquals("(1003) Платеж не найден", shown(sbp, R.id.textView));
        закрытьSbp(sbp);
        ответ();

        // A full refund of 150.50 is settled first so the next request targets an already refunded
        // payment.
        возврат(cp, счет.orderid, "150.50");
        sbp = screens.open(PayMasterSbp.class);
        ждатьЭкран(() -> !счет.возвраты.isEmpty());
        payMaster.settleRefunds();
        закрытьSbp(sbp);
        // Even a 1 rouble refund is refused once the payment has been refunded.
        возврат(cp, счет.orderid, "1");
        закрытьSbp(screens.open(PayMasterSbp.class));
        assertEquals("По указанному идентификатору платежа уже был выполнен возврат.", ответ());
        // Only the settled full refund is recorded; none of the refused requests added one.
        assertEquals(1, счет.возвраты.size());
    }

    // ------------------------------------------------------------------ settings

    @Test
    public void cashlessSettingsAreSavedOnLeavingAndTheDisplayTestReachesTheDisplay() throws Exception {
        // Without a register the card-app block and refund button stay hidden.
        MainActivity main = startWith(AppState.НазваниеККТ_БезККТ);
        CashlessPayments cp = безнал(main);
        assertEquals(View.GONE, cp.findViewById(R.id.PayPro_gl).getVisibility());
        assertEquals(View.GONE, cp.findViewById(R.id.bt_Refund).getVisibility());
        cp.findViewById(R.id.activeBeznal).performClick();
        cp.findViewById(R.id.bt_VisiblseSetting).performClick();
        assertEquals(View.VISIBLE, cp.findViewById(R.id.Setting).getVisibility());
        assertEquals("https://paymaster.ru/qpay/ApiService.svc", shown(cp, R.id.url));
        // Defaults shown the first time: the service URL and a 5 minute lifetime.
        assertEquals("5", shown(cp, R.id.lifetime));
        ((EditText) cp.findViewById(R.id.сodePoint)).setText(ТОЧКА);
        ((EditText) cp.findViewById(R.id.secretKey)).setText(КЛЮЧ);
        ((EditText) cp.findViewById(R.id.lifetime)).setText("3");
        cp.findViewById(R.id.switch_useVtCodeDisplay).performClick();
        EditText ip = ((com.google.android.material.textfield.TextInputLayout) cp.findViewById(R.id.ip)).getEditText();
        EditText port = ((com.google.android.material.textfield.TextInputLayout) cp.findViewById(R.id.port)).getEditText();
        // Before the user edits it, the display port field shows 47010.
        assertEquals("47010", port.getText().toString());
        ip.setText("127.0.0.1");
        port.setText(String.valueOf(дисплей.port()));
        // The display test sends a command to whatever IP and port are typed at this moment, so
        // the fields are filled before clicking.
        Screens.clickText(cp, "Тест дисплея");
        waitFor(() -> дисплей.экран().equals("OK Тестовая команда"));
        Screens.clickText(cp, "Информация");
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.e_web);
        assertEquals("file:///android_asset/info_vtQrCodeDisplay.html", shadowOf(web).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        // The print option appears only once internet sale is switched on.
        assertEquals(View.GONE, cp.findViewById(R.id.printCheck).getVisibility());
        cp.findViewById(R.id.activeInternetBeznal1).performClick();
        assertEquals(View.VISIBLE, cp.findViewById(R.id.printCheck).getVisibility());
        ((EditText) cp.findViewById(R.id.url_beznal)).setText("https://shop.example.ru");

        // Leaving asks to save; the first button confirms, so both settings blocks must then be
        // stored.
        cp.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Сохранить изменения?", сообщение(d));
        d.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(cp.isFinishing());
        // Compared as exact strings, so key order and the lifetime saved as the number 3 both
        // matter.
        assertEquals("{\"url\":\"https://paymaster.ru/qpay/ApiService.svc\",\"сodePoint\":\"" + ТОЧКА + "\",\"secretKey\":\"" + КЛЮЧ
                        + "\",\"lifetime\":3,\"logging\":false,\"active\":true,\"use_VtQrCodeDisplay\":true,\"VtQrCodeDisplay_IP\":\"127.0.0.1\",\"VtQrCodeDisplay_PORT\":"
                        + дисплей.port() + "}", AppState.ФайлНастроек.getString("PmSettings", null));
        // printCheck is saved false because its box was never ticked.
        assertEquals("{\"active\":true,\"mestoRaschetov\":\"https://shop.example.ru\",\"printCheck\":false}",
                AppState.ФайлНастроек.getString(CashlessPayments.BEZNAL_INTERNET, null));
    }

    // ------------------------------------------------------------------ PayPro

    /** The PayPro app on the terminal: its package with this versionCode, handling the link if asked. */
    static void установитьPayPro(int versionCode, boolean обрабатываетСсылку) {
        // Installs a package under the card app's name with the given versionCode; the app checks
        // that code before offering the card option.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = PayProStandIn.PACKAGE;
        app.versionCode = versionCode;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PayProStandIn.PACKAGE;
        pm.installPackage(app);
        // Without the VIEW filter on this scheme and authority no activity resolves the link, so
        // the app cannot start the card app even though the package is installed.
        if (обрабатываетСсылку) {
            ComponentName c = new ComponentName(PayProStandIn.PACKAGE, PayProStandIn.class.getName());
            pm.addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme("incotexposlite");
            f.addDataAuthority("cashbox.emoney", null);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    /** Android runs the PayPro app for the intent the caller sent and hands its answer back; returns the action. */
    static String payPro(Activity caller) {
        // Each call takes the next pending start-for-result, so the number of calls must match the
        // number of requests the screen sends.
        ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(sent);
        assertEquals("incotexposlite://cashbox.emoney", sent.intent.getDataString());
        // setup runs the activity's lifecycle; it answers and finishes at once, which the next
        // assertion checks.
        PayProStandIn app = Robolectric.buildActivity(PayProStandIn.class, sent.intent).setup().get();
        assertTrue(app.isFinishing());
        // Handing the answer back to the caller is what makes it send its next request or finish
        // the payment.
        shadowOf(caller).callOnActivityResult(sent.requestCode, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        idle();
        return sent.intent.getStringExtra("action");
    }

    @Test
    public void payProLogsInOpensItsSettingsAndIsSavedOnA105() throws Exception {
        установитьPayPro(170, true);
        MainActivity main = startOn105();
        CashlessPayments cp = безнал(main);
        assertEquals(View.VISIBLE, cp.findViewById(R.id.PayPro_gl).getVisibility());
        cp.findViewById(R.id.PayPro).performClick();
        cp.findViewById(R.id.bt_Setting_PayPro).performClick();
        // Login is four round trips in this order: status, login screen, status again, then
        // settings; each call consumes exactly one request.
        assertEquals("getAuthStatus", payPro(cp));
        assertEquals("openAuthScreen", payPro(cp));
        assertEquals("getAuthStatus", payPro(cp));
        assertEquals("openSettingsScreen", payPro(cp));
        assertTrue(PayProStandIn.авторизован);
        assertTrue(PayProStandIn.открытыНастройки);
        cp.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        // Only the active flag is saved for the card app.
        assertEquals("{\"active\":true}", AppState.ФайлНастроек.getString(CashlessPayments.PAY_PRO_SETTING, null));
    }

    @Test
    public void payProPurchasePrintsTheBankSlipOnTheReceipt() throws Exception {
        // Marked as logged in so the purchase skips the login round trips.
        установитьPayPro(170, true);
        PayProStandIn.авторизован = true;
        настройка(CashlessPayments.PAY_PRO_SETTING, "{\"active\":true}");
        MainActivity main = startOn105();
        товар(main, 250);
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.payPro);
        // One purchase request; the card app records 250 roubles as 25000 kopecks.
        assertEquals("purchase", payPro(oplata));
        waitFor(oplata::isFinishing);
        assertEquals(Long.valueOf(25000), PayProStandIn.оплаты.get(0));
        String лента = String.join("\n", core.напечатано);
        // The bank slip's terminal and total lines are printed inside the fiscal receipt.
        assertTrue(лента, лента.contains("Терминал                10300512"));
        assertTrue(лента, лента.contains("Итого                   250.00 р"));
        assertEquals(1, чеков());
    }

    @Test
    public void payProBelowVersion168IsNotOfferedAndACancelledPurchaseLeavesTheReceiptOpen() throws Exception {
        // versionCode 150 with no link handler: ticking the card option shows the version warning
        // and leaves the box unticked.
        установитьPayPro(150, false);
        MainActivity main = startOn105();
        CashlessPayments cp = безнал(main);
        cp.findViewById(R.id.PayPro).performClick();
        assertTrue(сообщение(ShadowDialog.getLatestDialog()).contains("версией ниже, чем 3.0.17"));
        // The box must stay unticked, otherwise leaving would save the card app as active.
        assertFalse(((android.widget.CheckBox) cp.findViewById(R.id.PayPro)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();
        // Declining to save keeps the card app inactive before the second half turns it on
        // directly in the settings file.
        cp.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // "Сохранить изменения?" — Нет
        screens.back();
        screens.back();

        // Reinstalled at 170 with the link handler, logged in, and set to have the buyer cancel
        // the purchase.
        установитьPayPro(170, true);
        PayProStandIn.авторизован = true;
        PayProStandIn.покупательОтменит = true;
        AppState.ФайлНастроек.edit().putString(CashlessPayments.PAY_PRO_SETTING, "{\"active\":true}").commit();
        товар(main, 250);
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.payPro);
        payPro(oplata);
        // The cancel message is shown, the payment screen stays open and no receipt or payment is
        // recorded.
        assertEquals("Операция отменена покупателем", сообщение(ShadowDialog.getLatestDialog()));
        assertFalse(oplata.isFinishing());
        assertEquals(0, чеков());
        assertTrue(PayProStandIn.оплаты.isEmpty());
    }

    // ------------------------------------------------------------------ internet sale

    @Test
    public void internetSaleSendsThePlaceOfSettlementAndShowsTheReceiptWithoutPrinting() throws Exception {
        // printCheck false, so the receipt is registered without printing and shown in the answer
        // dialog instead.
        настройка(CashlessPayments.BEZNAL_INTERNET, "{\"active\":true,\"mestoRaschetov\":\"https://shop.example.ru\",\"printCheck\":false}");
        MainActivity main = startOnMercury();
        товар(main, 120);
        // An e-mail contact is required for internet sale; without one the sale is refused, as the
        // next test shows.
        AppState.Покупатель_ЭлПочта = "buyer@example.ru";
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.beznalInternet);
        // The answer text starts with the receipt's number line.
        String ответ = ответ();
        assertTrue(ответ, ответ.startsWith("ЧЕК: 1/"));
        assertTrue(oplata.isFinishing());
        // Requests filed under 105 and 107 cast to ticket open and close commands; the place of
        // settlement goes out in windows-1251 and the close carries the internet-sale flag 1.
        EcrFr3ModeVt.PrCmdTicketOpen open = (EcrFr3ModeVt.PrCmdTicketOpen) mercury.касса.запросы(105).get(0);
        assertEquals("https://shop.example.ru", open.getPlaceSettle().toString("windows-1251"));
        EcrFr3ModeVt.PrCmdTicketClose close = (EcrFr3ModeVt.PrCmdTicketClose) mercury.касса.запросы(107).get(0);
        assertEquals(1, close.getInternetSale());
        assertEquals(1, чеков());
    }

    @Test
    public void internetSaleNeedsTheBuyersContactAndIsRefusedWithoutARegisterAndOn105Ffd11() throws Exception {
        // printCheck is true here, but no sale gets far enough to print.
        настройка(CashlessPayments.BEZNAL_INTERNET, "{\"active\":true,\"mestoRaschetov\":\"https://shop.example.ru\",\"printCheck\":true}");
        MainActivity main = startOnMercury();
        товар(main, 120);
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.beznalInternet);
        // No phone or e-mail is set, so the sale is refused before any register command.
        assertEquals("Не заполнен реквизит «телефон или электронный адрес покупателя».", ответ());

        // With a contact set, the refusal below comes from the register type alone.
        AppState.Покупатель_Телефон = "+7 (900) 123-45-67";
        // Both the no-register choice and the 105Ф with FFD 1.1 are refused; TekKKT is swapped
        // while the payment screen stays open.
        for (String register : new String[]{AppState.НазваниеККТ_БезККТ, AppState.НазваниеККТ_Меркурий_105F}) {
            AppState.kkt.TekKKT = new KKT_Manager().getKKT_byName(register);
            нажатьОплатить(oplata);
            выбрать(R.id.beznalInternet);
            assertEquals("Данная ККТ не поддерживает данный режим", ответ());
        }
        // None of the attempts saved a receipt or opened a ticket on the TCP register.
        assertEquals(0, чеков());
        assertTrue(mercury.касса.запросы(105).isEmpty());
    }
}
