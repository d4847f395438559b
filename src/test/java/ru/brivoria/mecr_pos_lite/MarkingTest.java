/*
 * Tests marked-goods handling: the marking settings screen, checking a scanned code with an HTTPS
 * marking service (with a local module as fallback when the service is slow or unreachable), a
 * check on a register that supports format 1.2, and how the checked code lands in the receipt,
 * print and sales table. The helpers build codes from GS1 application identifiers around a fixed
 * GTIN, store the service settings in the preferences the app reads, insert a matching marked
 * product and drive the scan dialog through to its result. Fake HTTP services record every
 * request, so tests assert on hosts, paths and bodies. Each test replaces the JVM-wide default TLS
 * factory and restores it afterwards.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.Markirovka_Setting;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.marking.Marking;
import ru.brivoria.mecr_pos_lite.marking.MarkingType;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;
import ru.brivoria.standin.marking.LocalModuleStandIn;
import ru.brivoria.standin.marking.TrueApiStandIn;

/**
 * Marked goods: the marking settings, the check of a scanned code in the GIS MT (permissive mode,
 * the local module as fallback) and on a FFD 1.2 register, and the code's way into the receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MarkingTest {
    static final String TOKEN = "4f9c2a-participant-token";
    /**
     * ASCII group separator (0x1D), which ends variable-length GS1 fields inside a DataMatrix
     * code.
     */
    static final String GS = "\u001d";
    static final String GTIN = "04601234567893";

    TrueApiStandIn api;
    LocalModuleStandIn lm;
    /**
     * The JVM-wide default TLS socket factory saved before each test so stop can put it back.
     */
    javax.net.ssl.SSLSocketFactory jvmDefault;

    @Before
    public void reset() throws Exception {
        // Besides the shared sale reset, both fiscal core services are cleared so no earlier
        // register survives, and AppState.EGAIS_setting is switched off.
        SaleTest.reset();
        // HttpsURLConnection keeps its default TLS for the whole JVM: the one of this Robolectric
        // mode (Conscrypt, as on Android), not one an earlier test with @ConscryptMode(OFF) left
        jvmDefault = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(javax.net.ssl.SSLContext.getInstance("Default").getSocketFactory());
        AppState.coreService = null;
        AppState.coreService12 = null;
        AppState.EGAIS_setting.Активность = false;
    }

    @After
    public void stop() {
        // Restored first, so tests that run later see the factory they had before, even if closing
        // a fake service throws.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefault);
        if (api != null) api.close();
        if (lm != null) lm.close();
    }

    static String cis(String serial) {
        // AI 01 carries the 14-digit GTIN and AI 21 the serial. The result is the short code that
        // the service and the local module record.
        return "01" + GTIN + "21" + serial;
    }

    /** The code as the scanner reads it: GTIN and serial, then the crypto tail after GS. */
    static String scanned(String serial, String tail) {
        // AI 91 and AI 93 follow, each after a GS, with the caller's tail in 93. A wrong tail
        // makes the service refuse the code.
        return cis(serial) + GS + "91EE10" + GS + "93" + tail;
    }

    /** The service's settings under the code's key, as the settings screen saves them. */
    void settings(boolean fallback) throws Exception {
        JSONObject s = new JSONObject().put("workService", true).put("sellForError", false).put("token", TOKEN)
                .put("timeout", 2).put("actionsDuringTimeout", fallback ? 1 : 0).put("emergencyMode", false);
        // The local module's address is added only when a test has started one, so other tests get
        // no fallback target.
        if (lm != null) s.put("lmCz_Ip", "127.0.0.1").put("lmCz_Port", lm.port()).put("lmCz_Login", "admin").put("lmCz_Password", "lm-pass");
        // commit writes synchronously, so the settings are in place before the next scan reads
        // them.
        AppState.ФайлНастроек.edit().putString("ProhibitionOfSale_setting", s.toString()).commit();
    }

    static void marked(String name, double price) {
        AppState.db.getmDB().execSQL("INSERT INTO PRODUCT (PROD_THIS_FOLDER, PROD_CODE, PROD_NAME, PROD_PRICE, PROD_TAX, PROD_SHTRIH_KOD, "
                        + "PROD_PRODUCT_TYPE_CODE, PROD_MARKED_SIGN, PROD_MARKED_TYPE, PROD_TYPE, PROD_IS_PART_MARKED, PROD_PARTS_IN_MARKED, PROD_MEASURE_QUANTITY) "
                        + "VALUES (0, 301, ?, ?, 2, ?, 33, 1, 4, 0, 0, 0, 0)",
                new Object[]{name, price, Long.valueOf(GTIN).toString()});
    }

    /** Main screen → "Код / Штрихкод" → the scanned code; returns the dialog that ends the check. */
    static AlertDialog scan(MainActivity main, String code) throws InterruptedException {
        main.findViewById(R.id.Main_ПоКоду).performClick();
        // The code dialog opened by the button is the latest dialog. Pressing OK starts the check,
        // and result waits for its outcome.
        AlertDialog dialog = SaleTest.latestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(code);
        SaleTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        return result(dialog);
    }

    static AlertDialog result(Dialog before) throws InterruptedException {
        // Only a dialog that has the offline or the online result rows counts, so wait and
        // progress dialogs in between are skipped.
        SaleTest.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d instanceof AlertDialog && d.isShowing()
                    && (d.findViewById(R.id.OffLine_stroka1) != null || d.findViewById(R.id.OnLine_stroka1) != null);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String lines(Dialog d, int... ids) {
        StringBuilder s = new StringBuilder();
        // Each row's text is followed by '|', so two rows "A" and "B" give "A|B|".
        for (int id : ids) s.append(((TextView) d.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    @Test
    public void eachRefusalReasonOfTheServiceStopsTheSale() throws Exception {
        api = new TrueApiStandIn(TOKEN);
        // Serial 1 is never added, so the service does not know it. Serials 2 to 8 each break one
        // rule: not applied, wrong tail, sold, blocked, not sellable, expired, and over the
        // maximum price.
        api.add(cis("Serial0000002"), "AbC1").utilised = false;
        api.add(cis("Serial0000003"), "AbC1");
        api.add(cis("Serial0000004"), "AbC1").sold = true;
        api.add(cis("Serial0000005"), "AbC1").blocked = true;
        api.add(cis("Serial0000006"), "AbC1").realizable = false;
        // An expiry date in the past makes the service report the goods as expired, quoting that
        // date.
        api.add(cis("Serial0000007"), "AbC1").expireDate = new SimpleDateFormat("dd.MM.yyyy").parse("01.03.2024").getTime();
        // The maximum retail price is 10000 kopecks, shown as 100.00, below the product's price of
        // 120.00.
        api.add(cis("Serial0000008"), "AbC1").mrp = 10000;
        MainActivity main = SaleTest.startWithNoKKT();
        settings(false);
        marked("Кроссовки", 120.00);

        String[][] cases = {
                {scanned("Serial0000001", "AbC1"), "Неверный статус КМ."},
                {scanned("Serial0000002", "AbC1"), "Неверный статус КМ."},
                {scanned("Serial0000003", "Zz99"), "Некорректный код проверки."},
                {scanned("Serial0000004", "AbC1"), "Товар выведен из оборота."},
                {scanned("Serial0000005", "AbC1"), "Товар заблокирован."},
                {scanned("Serial0000006", "AbC1"), "Неверный статус КМ."},
                {scanned("Serial0000007", "AbC1"), "Товар просрочен. Срок годности до 01.03.2024"},
                {scanned("Serial0000008", "AbC1"), "Продажа товара больше максимальной цены. (100.00)"},
        };
        for (String[] c : cases) {
            AlertDialog refusal = scan(main, c[0]);
            assertEquals(c[0], "Продажа запрещена|" + c[1] + "|", lines(refusal, R.id.OffLine_stroka1, R.id.OffLine_stroka2));
            SaleTest.press(refusal, DialogInterface.BUTTON_POSITIVE);
        }
        // No refusal may add a line or open the goods editor.
        assertEquals(0, AppState.Товары.size());
        assertNull(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
        List<TrueApiStandIn.Request> checks = checks(api);
        // Exactly one service request per scan, with no retries and no extra requests.
        assertEquals(cases.length, checks.size());
        JSONObject asked = new JSONObject(checks.get(2).body);
        // The request carries the full scanned code, crypto tail included. Without a register, the
        // fiscal drive number sent is "1".
        assertEquals(scanned("Serial0000003", "Zz99"), asked.getJSONArray("codes").getString(0));
        assertEquals("1", asked.getString("fiscalDriveNumber"));
    }

    /** Main menu → Настройка → Дополнительно → Маркировка. */
    static Markirovka_Setting openSettings(Screens screens, MainActivity main) {
        SaleTest.menu(main, R.id.menu_Настройка);
        KKT_Settings kkt = screens.open(KKT_Settings.class);
        Screens.click(kkt, R.id.KKT_Setting_Дополнительно);
        // "Дополнительно" opens a dialog whose "Маркировка" entry leads to the marking screen.
        Screens.dialog().findViewById(R.id.KKT_Setting_Маркировка).performClick();
        return screens.open(Markirovka_Setting.class);
    }

    static EditText field(android.app.Activity a, int layout) {
        // The ids name TextInputLayout wrappers, so the EditText inside each one is returned.
        return ((com.google.android.material.textfield.TextInputLayout) a.findViewById(layout)).getEditText();
    }

    /** The text of the next plain answer dialog (ErrMessage), which is then closed. */
    static String answer(Dialog before) throws InterruptedException {
        SaleTest.waitFor(() -> {
            // Uses the platform AlertDialog, unlike result, and skips progress dialogs and the
            // dialog passed in, so an answer shown before an operation is not taken as its answer.
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing() && !(d instanceof android.app.ProgressDialog);
        });
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        String text = org.robolectric.Shadows.shadowOf(d).getMessage().toString();
        // The positive button closes the answer; idle then runs whatever the screen does on close
        // before the test goes on.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SaleTest.idle();
        return text;
    }

    static android.app.AlertDialog last() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsCheckTheTokenInitialiseTheLocalModuleAndAreSavedUnderTheCodesKey() throws Exception {
        api = new TrueApiStandIn(TOKEN);
        lm = new LocalModuleStandIn("admin", "lm-pass", "7701234567");
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        Markirovka_Setting s = openSettings(screens, main);
        assertEquals(View.VISIBLE, s.findViewById(R.id.off_line).getVisibility());
        // The token field stays disabled until the service switch below is turned on.
        assertFalse(s.findViewById(R.id.Token).isEnabled());

        Screens.click(s, R.id.Service_ProhibitionOfSale);
        assertEquals("2", field(s, R.id.Timeout).getText().toString());
        // Turning the service on reports at once that the local module is not configured, because
        // no module address has been entered yet.
        assertEquals("Не настроены параметры доступа к ЛМ ЧЗ", answer(null));
        field(s, R.id.Token).setText("old-token");
        Screens.click(s, R.id.bt_examination);
        assertEquals("Токен не действителен.", answer(null));
        field(s, R.id.Token).setText(TOKEN);
        // the screen does not wait for the service: the click returns to a wait dialog while the stand-in is held
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1), release = new java.util.concurrent.CountDownLatch(1);
        // The holder thread takes the fake service's monitor and keeps it until release is counted
        // down or 5 seconds pass.
        Thread holder = new Thread(() -> {
            synchronized (api) {
                held.countDown();
                try { release.await(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        });
        holder.start();
        held.await();
        Screens.click(s, R.id.bt_examination);
        SaleTest.idle();
        // release still at 1 shows the service was not released before the screen returned, and
        // the showing progress dialog shows the check runs off the UI thread.
        assertTrue(release.getCount() == 1 && last() instanceof android.app.ProgressDialog && last().isShowing());
        release.countDown();
        assertEquals("Успешно.", answer(null));

        Screens.click(s, R.id.bt_settingOffLine);
        // The module's port field starts at 5995 until it is overwritten below.
        assertEquals("5995", field(s, R.id.settingOffLine_Port).getText().toString());
        field(s, R.id.settingOffLine_IP).setText("127.0.0.1");
        field(s, R.id.settingOffLine_Port).setText(String.valueOf(lm.port()));
        field(s, R.id.settingOffLine_Login).setText("admin");
        field(s, R.id.settingOffLine_Password).setText("lm-pass");
        Screens.click(s, R.id.off_line_btn_status);
        // The status request runs asynchronously, so the test polls the status text until the
        // module's NOT_CONFIGURED state appears.
        SaleTest.waitFor(() -> Screens.text(s, R.id.off_line_Status).contains("status: NOT_CONFIGURED"));
        assertTrue(Screens.text(s, R.id.off_line_Status).startsWith("Локальный модуль ЧЗ\nversion: 1.5.0\nURL: https://cdn.crpt.ru\nИНН: 7701234567"));

        Screens.click(s, R.id.off_line_btn_init);
        assertEquals("Выполнено успешно.", answer(null));
        // Initialising hands the service token to the module, which then reports ready.
        assertEquals("ready", lm.status());
        assertEquals(TOKEN, lm.token());
        android.app.AlertDialog before = last();
        Screens.click(s, R.id.off_line_btn_init);
        // A second init first asks for confirmation because the module is already initialised.
        // Confirming runs init again, so the module counts two.
        SaleTest.waitFor(() -> Screens.dialog() != before && Screens.dialog().isShowing());
        AlertDialog again = (AlertDialog) Screens.dialog();
        assertTrue(((TextView) again.findViewById(android.R.id.message)).getText().toString().startsWith("Инициализация модуля уже была выполнена."));
        SaleTest.press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Выполнено успешно.", answer(before));
        assertEquals(2, lm.inits());

        Screens.click(s, R.id.Sell);
        Screens.click(s, R.id.emergencyMode);
        assertEquals(View.VISIBLE, s.findViewById(R.id.alarmText).getVisibility());
        s.onBackPressed();
        // Leaving the screen asks whether to save, and the positive button saves and finishes it.
        SaleTest.press((AlertDialog) Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        JSONObject saved = new JSONObject(AppState.ФайлНастроек.getString("ProhibitionOfSale_setting", ""));
        // Checks the exact saved JSON: the Sell and emergency switches turned on sellForError and
        // emergencyMode, actionsDuringTimeout became 1, and the module fields were added.
        assertEquals("{\"workService\":true,\"sellForError\":true,\"token\":\"" + TOKEN + "\",\"timeout\":2,\"actionsDuringTimeout\":1,"
                + "\"emergencyMode\":true,\"lmCz_Ip\":\"127.0.0.1\",\"lmCz_Port\":" + lm.port() + ",\"lmCz_Login\":\"admin\",\"lmCz_Password\":\"lm-pass\"}", saved.toString());
    }

    @Test
    public void aCodeTheServiceKnowsIsCheckedOnTheRegisterAndItsCheckIdIsPrintedWithTheLine() throws Exception {
        api = new TrueApiStandIn(TOKEN);
        api.add(cis("Serial0000001"), "AbC1");
        ru.telrotor.cashbox.core.FiscalCoreService core = FiscalCoreStandIn.register("3.0.12", true);
        MainActivity main = StartTest.start();
        // The app has connected once it has read the fake core's factory number into AppState.
        SaleTest.waitFor(() -> core.заводскойНомер.equals(AppState.kkt.kktNum));
        settings(false);
        marked("Кроссовки", 120.00);
        SaleTest.menu(main, R.id.menu_ОткрытьКассовуюСмену);
        // The shift-opening answer is only dismissed here; its text is not checked.
        answer(null);

        String code = scanned("Serial0000001", "AbC1");
        AlertDialog checked = scan(main, code);
        // the core has no OISM address, so the register checked the code in its FN only
        assertEquals("Онлайн проверка кода не выполнена (1015)|Проверка КП в ФН: выполнена|",
                lines(checked, R.id.OffLine_stroka1, R.id.OffLine_stroka2));
        SaleTest.press(checked, DialogInterface.BUTTON_POSITIVE);
        SaleTest.waitFor(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        // Confirming the result opens the goods editor for the product found by the code's GTIN.
        AddTovar editor = SaleTest.follow(main, AddTovar.class);
        assertEquals("Кроссовки", Screens.text(editor, R.id.Наименование_addTovar));
        editor.findViewById(R.id.OK_addTovar).performClick();
        SaleTest.resume(main);

        ReceiptItem line = AppState.Товары.get(0);
        assertEquals(code, line.ДанныеМаркировки);
        // The 1.2 check result keeps the full scanned code and the register's check result code.
        assertEquals(code, line.РезутьтатПроверкиМарки_1_2.getString("MarkFull"));
        assertEquals(3, line.РезутьтатПроверкиМарки_1_2.getInt("MarkCheckRes"));
        String reqId = line.ЗапретПродаж.getString("reqId");
        // The service's request id on the line maps back, in the fake service, to the short code
        // it checked.
        assertEquals(cis("Serial0000001"), api.checked(reqId));

        Oplata oplata = PaymentTest.openPayment(main);
        PaymentTest.pay(oplata);
        assertTrue(oplata.isFinishing());
        List<String> printed = core.документы.get(core.документы.size() - 1).строки;
        assertTrue(printed.toString(), printed.contains("  [М]"));
        // The receipt line carries the marking flag and an industry requisite built from the
        // service's reqId and reqTimestamp.
        assertTrue(printed.toString(), printed.contains("  ОТРАСЛЕВОЙ РЕКВИЗИТ 030 UUID=" + reqId + "&Time=" + line.ЗапретПродаж.getString("reqTimestamp")));
        android.database.Cursor c = AppState.db.getmDB().rawQuery("SELECT SALE_MARKING_DATA FROM SALES", null);
        assertTrue(c.moveToFirst());
        // The sales table keeps the full scanned code for the sold line.
        assertEquals(code, c.getString(0));
        c.close();
    }

    @Test
    public void anOnlineCheckOnTheRegisterIsShownAndTheMarkConfirmed() throws Exception {
        // KKT_Mercury_3XX.holder is static and is cleared before and after, so this test's
        // connection neither reuses nor leaves one.
        ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_3XX.holder = null;
        try (ru.brivoria.standin.mercury.MercuryStandIn register = new ru.brivoria.standin.mercury.MercuryStandIn(10)) {
            int port = register.start(0);
            // The register choice and its TCP address go into preferences before start, so the app
            // connects to the fake register on launch.
            AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ККТ", AppState.НазваниеККТ_Меркурий_3XX)
                    .putString("ККТ_Настройки", new JSONObject().put("Использует_TCP", true).put("TCP_ip", "127.0.0.1").put("TCP_port", port).toString())
                    .commit();
            MainActivity main = StartTest.start();
            SaleTest.waitFor(() -> !AppState.kkt.kktNum.isEmpty());
            marked("Кроссовки", 120.00);

            AlertDialog online = scan(main, scanned("Serial0000001", "AbC1"));
            assertEquals("Код: " + cis("Serial0000001") + "|Проверка КП в ФН: положительная|Ответ ОИСМ: получен|Статус товара: корректен|Проверка завершена|",
                    lines(online, R.id.OnLine_stroka1, R.id.OnLine_stroka2, R.id.OnLine_stroka3, R.id.OnLine_stroka4, R.id.OnLine_zavershena));
            SaleTest.press(online, DialogInterface.BUTTON_POSITIVE);
            SaleTest.waitFor(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
            SaleTest.follow(main, AddTovar.class).findViewById(R.id.OK_addTovar).performClick();
            JSONObject result = AppState.Товары.get(0).РезутьтатПроверкиМарки_1_2;
            // The register's positive check is stored with the OISM answer and planned-status
            // flags set to 1.
            assertEquals(15, result.getInt("MarkCheckRes"));
            assertEquals(1, result.getInt("StatusOISMAnswer"));
            assertEquals(1, result.getInt("StatusPlanned"));
            List<Integer> commands = register.касса.команды();
            // Command 118 reached the register before 119, and 119 before 121.
            assertTrue(commands.toString(), commands.indexOf(118) < commands.indexOf(119) && commands.indexOf(119) < commands.indexOf(121));
        } finally {
            // Runs even when an assertion fails, so the connection is dropped before the fake
            // register is closed.
            if (AppState.kkt.TekKKT != null) AppState.kkt.TekKKT.Отключиться_от_ККТ();
            ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_3XX.holder = null;
        }
    }

    /** The service's check as the add-goods step runs it, waited for. */
    static ProhibitionOfSale check(String code, int priceKopecks) throws InterruptedException {
        ProhibitionOfSale p = new ProhibitionOfSale(RuntimeEnvironment.getApplication());
        // The price is in kopecks, so 12000 means 120.00. The call returns at once, and isWork is
        // polled until the check has ended.
        p.codesCheck(new String[]{code}, "9999078900001234", priceKopecks);
        SaleTest.waitFor(() -> !p.isWork());
        return p;
    }

    static List<String> hostsAsked(TrueApiStandIn api) {
        List<String> out = new ArrayList<>();
        for (TrueApiStandIn.Request r : checks(api)) out.add(r.host);
        return out;
    }

    @Test
    public void theFastestHostIsAskedAFailingOneIsBlockedAndTheNextAnswers() throws Exception {
        api = new TrueApiStandIn(TOKEN);
        api.add(cis("Serial0000001"), "AbC1");
        // Slowing the health answer of HOSTS[0] by 400 makes the other host the fastest, so it
        // gets the first check.
        api.slowHealth(TrueApiStandIn.HOSTS[0], 400);
        StartTest.start();
        settings(false);
        String code = scanned("Serial0000001", "AbC1");

        assertEquals(0, check(code, 12000).getCodeAnswer());
        assertEquals(List.of("cdn02.crpt.ru"), hostsAsked(api));
        api.fail("cdn02.crpt.ru", 503);
        ProhibitionOfSale failed = check(code, 12000);
        // After the 503 the failed check tried the same host twice, for three requests in all, and
        // reports a service error that names the host.
        assertEquals(ProhibitionOfSale.ERROR_SERVICE, failed.getCodeAnswer());
        assertEquals("Сервер cdn02.crpt.ru временно недоступен", failed.getAnswer());
        assertEquals(List.of("cdn02.crpt.ru", "cdn02.crpt.ru", "cdn02.crpt.ru"), hostsAsked(api));
        // The failing host is saved in preferences with a lock time, so the next check skips it.
        JSONObject hosts = new JSONObject(AppState.ФайлНастроек.getString("ProhibitionOfSale_hosts", ""));
        assertEquals("https://cdn02.crpt.ru", hosts.getJSONObject("0").getString("host"));
        assertTrue(hosts.getJSONObject("0").getLong("lock") > 0);

        ProhibitionOfSale next = check(code, 12000);
        assertEquals(0, next.getCodeAnswer());
        // The next check goes to the other host and succeeds; one more request makes four.
        assertEquals("cdn01.crpt.ru", hostsAsked(api).get(3));
        assertEquals(4, hostsAsked(api).size());
        // the host list, fetched once, serves for 6 hours
        assertEquals(1, api.requests().stream().filter(r -> r.path.endsWith("/cdn/info")).count());
    }

    @Test
    public void withNoHostListedTheServiceIsBlockedFor15MinutesAndSalesRefused() throws Exception {
        api = new TrueApiStandIn(TOKEN);
        // The fake service lists no hosts, so there is nothing to ask.
        api.emptyList(true);
        MainActivity main = SaleTest.startWithNoKKT();
        settings(false);
        marked("Кроссовки", 120.00);
        for (int i = 0; i < 2; i++) {
            AlertDialog refusal = scan(main, scanned("Serial0000001", "AbC1"));
            // With no host and no local module configured, the refusal names the offline module as
            // off.
            assertEquals("Продажа запрещена|\nЛокальный модуль (оффлайн) ЧЗ - отключен.|", lines(refusal, R.id.OffLine_stroka1, R.id.OffLine_stroka2));
            SaleTest.press(refusal, DialogInterface.BUTTON_POSITIVE);
        }
        // the second scan does not ask the CDN again: the service is blocked
        assertEquals(1, api.requests().size());
        // The block time and its 15-minute length are saved in preferences, and the service log
        // records the block.
        assertTrue(AppState.ФайлНастроек.getLong("ProhibitionOfSale_lockedTime", 0) > 0);
        assertEquals(15, AppState.ФайлНастроек.getInt("ProhibitionOfSale_durationOfBlocking", 0));
        String log = new String(Files.readAllBytes(new File(AppState.fileDirAppHome, "ProhibitionOfSale.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("работа данной службы заблокирована на 15 мин"));
        assertEquals(0, AppState.Товары.size());
    }

    @Test
    public void whenTheServiceTimesOutOrIsUnreachableTheLocalModuleAnswers() throws Exception {
        api = new TrueApiStandIn(TOKEN);
        api.add(cis("Serial0000001"), "AbC1");
        // Every host's check answer is delayed so the service times out. settings(true) then lets
        // the local module answer instead.
        for (String host : TrueApiStandIn.HOSTS) api.slowCheck(host, 3000);
        lm = new LocalModuleStandIn("admin", "lm-pass", "7701234567");
        MainActivity main = SaleTest.startWithNoKKT();
        settings(true);
        marked("Кроссовки", 120.00);
        // The module is initialised directly with a Basic credential, base64 of "login:password",
        // and the token.
        assertEquals("Выполнено успешно.", new ProhibitionOfSale(RuntimeEnvironment.getApplication()).initOffLineServer(
                "http://127.0.0.1:" + lm.port() + "/api/v1/init", java.util.Base64.getEncoder().encodeToString("admin:lm-pass".getBytes()), TOKEN));
        // Serial 2 is blocked in the module, so it is refused once the module answers.
        lm.block(cis("Serial0000002"));

        ProhibitionOfSale timedOut = check(scanned("Serial0000001", "AbC1"), 12000);
        assertEquals(0, timedOut.getCodeAnswer());
        assertEquals(List.of(cis("Serial0000001")), lm.checked());
        // The module's answer still gives a request id, but the service never recorded a check
        // under it.
        assertFalse(timedOut.getReqId().isEmpty());
        assertNull(api.checked(timedOut.getReqId()));

        // Closing the service makes it unreachable, so the next scans fall back to the module
        // without waiting for a timeout.
        api.close();
        api = null;
        AlertDialog refusal = scan(main, scanned("Serial0000002", "AbC1"));
        assertEquals("Продажа запрещена|Продажа продукции заблокирована по решению ОГВ.|", lines(refusal, R.id.OffLine_stroka1, R.id.OffLine_stroka2));
        SaleTest.press(refusal, DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.Main_ПоКоду).performClick();
        AlertDialog dialog = SaleTest.latestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(scanned("Serial0000003", "AbC1"));
        SaleTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Serial 3 passes the module's check, so the goods editor opens instead of a refusal.
        SaleTest.waitFor(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        SaleTest.follow(main, AddTovar.class);
        assertEquals(List.of(cis("Serial0000001"), cis("Serial0000002"), cis("Serial0000003")), lm.checked());
        assertFalse(AppState.данныеДобТовара.getЗапретПродаж().getString("reqId").isEmpty());
    }

    @Test
    public void dataMatrixIsSplitAtGsIntoItsPartsAndItsCryptoTailChecked() {
        // AI 92: 28 bytes of key and their CRC32, little-endian
        byte[] key = new byte[32];
        // 28 key bytes (i × 7 + 3) are followed by their CRC32 written little-endian into the last
        // 4 bytes, and the 32 bytes are base64-encoded to form the AI 92 tail.
        for (int i = 0; i < 28; i++) key[i] = (byte) (i * 7 + 3);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(key, 0, 28);
        java.nio.ByteBuffer.wrap(key, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue());
        String tail92 = java.util.Base64.getEncoder().encodeToString(key);
        String code = cis("Serial0000001") + GS + "91EE10" + GS + "92" + tail92;

        Marking m = new Marking(code.getBytes());
        // With an AI 92 tail after a GS the code is parsed as kt_GS_1_M, and its parts come out by
        // identifier in the code's order.
        assertEquals(MarkingType.kt_GS_1_M, m.getMarkingType());
        Map<String, byte[]> parts = m.getKm_gs1();
        assertEquals(List.of("01", "21", "91", "92"), new ArrayList<>(parts.keySet()));
        assertEquals("Serial0000001", new String(parts.get("21")));
        assertEquals("EE10", new String(parts.get("91")));
        // The tag value for this type is the short code: AI 01 with the GTIN and AI 21 with the
        // serial.
        assertEquals(cis("Serial0000001"), new String(m.getTags_13xx(MarkingType.kt_GS_1_M.getId())));
        assertTrue(m.isCrc_valid());
        // The valid CRC gives mark code type 3.
        assertEquals(3, m.getMarkCodeType());
        // Flipping one key bit breaks the CRC, which changes the mark code type to 4. A code with
        // an AI 93 tail gives 0.
        key[3] ^= 1;
        Marking damaged = new Marking((cis("Serial0000001") + GS + "91EE10" + GS + "92" + java.util.Base64.getEncoder().encodeToString(key)).getBytes());
        assertEquals(4, damaged.getMarkCodeType());
        assertEquals(0, new Marking(scanned("Serial0000001", "AbC1").getBytes()).getMarkCodeType());
        // without a GS after it the serial runs on for up to 20 characters
        Marking noGs = new Marking((cis("Serial0000001") + "91EE10").getBytes());
        assertEquals(MarkingType.kt_GS_1_0, noGs.getMarkingType());
        assertEquals(List.of("01", "21"), new ArrayList<>(noGs.getKm_gs1().keySet()));
        // With no GS ending it, the serial takes the following characters too: 19 of them here,
        // within the 20 allowed.
        assertEquals("Serial000000191EE10", new String(noGs.getKm_gs1().get("21")));
        assertEquals(MarkingType.kt_KMK, new Marking("00000046198488X?io+qCABm8wAYa".getBytes()).getMarkingType());

        Marking_old ru = new Marking_old().getMarking();
        // Marking_old recognises the code as marked, unlike a bare 13-digit barcode. Its goods
        // code is the GTIN without the leading zero, and goods code plus serial is the short code
        // for either tail.
        assertTrue(ru.ЭтоМарка(code.getBytes()));
        assertFalse(ru.ЭтоМарка("4601234567893".getBytes()));
        assertEquals("4601234567893", ru.получитьКодТовара(code.getBytes()));
        assertEquals(cis("Serial0000001"), ru.получитьКодТовара_И_Серию(code.getBytes()));
        assertEquals(cis("Serial0000001"), ru.получитьКодТовара_И_Серию(scanned("Serial0000001", "AbC1")));
    }

    static List<TrueApiStandIn.Request> checks(TrueApiStandIn api) {
        List<TrueApiStandIn.Request> out = new ArrayList<>();
        // Keeps only code-check requests, leaving out host-list and health requests.
        for (TrueApiStandIn.Request r : api.requests()) if (r.path.endsWith("/codes/check")) out.add(r);
        return out;
    }
}
