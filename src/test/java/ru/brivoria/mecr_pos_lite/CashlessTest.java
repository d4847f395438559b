package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.SaleTest.follow;
import static ru.brivoria.mecr_pos_lite.SaleTest.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.KKT.KKT;
import ru.brivoria.mecr_pos_lite.PayMaster.Forms.PayMasterSbp;
import ru.brivoria.standin.paymaster.PayMasterStandIn;
import ru.brivoria.standin.qrdisplay.QrDisplayStandIn;
import ru.telrotor.cashbox.core.FiscalCoreService;

/** Cashless payments: SBP through PayMaster, the PayPro card app, internet sale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS of the HTTPS stand-in does not run over Robolectric's Conscrypt
public class CashlessTest {

    static final String ТОЧКА = "40718", КЛЮЧ = "k9-Секрет";

    PayMasterStandIn payMaster;
    QrDisplayStandIn дисплей;
    FiscalCoreService core;

    @Before
    public void reset() throws Exception {
        SaleTest.resetSession();
        AppState.coreService = null;
        AppState.coreService12 = null;
        AppState.ПоУмолчанию_КассирФИО = "Кассир";
        AppState.ПоУмолчанию_СНО = 0;
        payMaster = new PayMasterStandIn();
        payMaster.точка(ТОЧКА, КЛЮЧ);
        дисплей = new QrDisplayStandIn(0);
    }

    @After
    public void stop() throws Exception {
        payMaster.close();
        дисплей.close();
    }

    /** The PayMaster settings as CashlessPayments saves them. */
    void настройкиPayMaster(String ключ, int минут) throws Exception {
        JSONObject pm = new JSONObject().put("url", "https://paymaster.ru/qpay/ApiService.svc").put("сodePoint", ТОЧКА)
                .put("secretKey", ключ).put("lifetime", минут).put("logging", false).put("active", true)
                .put("use_VtQrCodeDisplay", true).put("VtQrCodeDisplay_IP", "127.0.0.1").put("VtQrCodeDisplay_PORT", дисплей.port());
        AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PmSettings", pm.toString()).commit();
    }

    /** The app on a Mercury 105Ф terminal (FFD 1.2 core), with a product of the given price in the receipt. */
    MainActivity startOn105(double цена) throws Exception {
        core = FiscalCoreStandIn.register("3.0.12", true);
        MainActivity main = StartTest.start();
        waitFor(() -> core.заводскойНомер.equals(AppState.kkt.kktNum));
        SaleTest.addProduct(7, "Кофе", цена, 1, "");
        SaleTest.addByCode(main, "7");
        return main;
    }

    /** Итого → payment screen, the rest as cashless, Pay → the cashless chooser shows. */
    static Oplata оплатаБезналом(MainActivity main) {
        main.findViewById(R.id.ПробитьЧек_Main).performClick();
        Oplata oplata = follow(main, Oplata.class);
        oplata.findViewById(R.id.Безналиные_Oplata).performClick();
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        SaleTest.idle();
        return oplata;
    }

    static void выбрать(int вариант) {
        Dialog chooser = ShadowDialog.getLatestDialog();
        View item = chooser.findViewById(вариант);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        SaleTest.idle();
    }

    /** Runs the SBP screen Oplata started, with its clock, until it closes; hands its result back. */
    static PayMasterSbp sbp(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(started);
        PayMasterSbp sbp = Robolectric.buildActivity(PayMasterSbp.class, started.intent).setup().get();
        return sbp;
    }

    /** Lets the SBP screen's countdown run, its clock keeping pace with the real one, until the condition holds. */
    static void ждатьЭкран(BooleanSupplier условие) throws InterruptedException {
        long конец = System.currentTimeMillis() + 20_000;
        while (!условие.getAsBoolean()) {
            if (System.currentTimeMillis() > конец) throw new AssertionError("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits for the SBP screen to close and hands its result back to the screen that started it. */
    static Intent вернуть(PayMasterSbp sbp, Activity caller) throws InterruptedException {
        ждатьЭкран(sbp::isFinishing);
        Intent result = shadowOf(sbp).getResultIntent();
        shadowOf(caller).receiveResult(sbp.getIntent(), shadowOf(sbp).getResultCode(), result);
        SaleTest.idle();
        return result;
    }

    com.google.gson.JsonObject последняяКоманда() {
        return дисплей.принято.get(дисплей.принято.size() - 1);
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sbpPaymentShowsQrOnDisplayPrintsPreReceiptAndClosesReceiptWithPayMasterBlock() throws Exception {
        настройкиPayMaster(КЛЮЧ, 5);
        MainActivity main = startOn105(150.50);
        Oplata oplata = оплатаБезналом(main);
        выбрать(R.id.payMaster);
        PayMasterSbp sbp = sbp(oplata);
        assertEquals("Оплата чека на сумму: 150.50 руб.", shown(sbp, R.id.textView));

        // the QR reaches the customer's display; the cashier prints it as a pre-receipt too
        ждатьЭкран(() -> дисплей.экран().startsWith("QR "));
        String qr = дисплей.принято.get(0).get("qr").getAsString();
        assertEquals("150.50 руб.", дисплей.принято.get(0).get("text").getAsString());
        PayMasterStandIn.Счет счет = payMaster.счета().get(0);
        assertEquals(qr, счет.qr);
        assertEquals(15050, счет.сумма);
        assertEquals(View.VISIBLE, sbp.findViewById(R.id.bt_print).getVisibility());
        sbp.findViewById(R.id.bt_print).performClick();
        assertTrue(core.напечатано.contains("[QR] " + qr));

        // the customer pays in the bank app; the screen sees it paid and returns to Oplata
        payMaster.pay(qr);
        Intent result = вернуть(sbp, oplata);
        assertEquals(0, result.getIntExtra("resultCode", -1));
        assertEquals(счет.orderid, result.getLongExtra("orderid", 0));
        assertEquals("DisplayOkImage", последняяКоманда().get("command").getAsString());

        waitFor(oplata::isFinishing);
        assertTrue(String.join("\n", core.напечатано).contains("ID платежа        : " + счет.orderid));
        Cursor c = AppState.db.getmDB().rawQuery("SELECT CH_PAY_ECASH FROM CHECKS", null);
        assertTrue(c.moveToLast());
        assertEquals(150.50, c.getDouble(0), 0.001);
        c.close();
        assertEquals(PayMasterStandIn.ОПЛАЧЕН, payMaster.счет(счет.orderid).state);
    }
}
