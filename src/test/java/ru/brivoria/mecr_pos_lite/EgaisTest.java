package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_setting;
import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.standin.egais.UtmStandIn;
import ru.telrotor.cashbox.core.FiscalCoreService;

/** Alcohol: the EGAIS settings with the test of the transport module, and the cheques sent to it at sale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EgaisTest {
    static final String FSRAR = "030000123456";
    UtmStandIn utm;

    /**
     * AppState fields are static, so the EGAIS settings are put back to "off, no id, no address,
     * port 8080" before every test; the settings test relies on the 8080 default appearing on
     * screen.
     */
    @Before
    public void reset() {
        SaleTest.reset();
        AppState.coreService = null;
        AppState.coreService12 = null;
        AppState.EGAIS_setting.Активность = false;
        AppState.EGAIS_setting.BEER_TAP = false;
        AppState.EGAIS_setting.FSRAR_ID = "";
        AppState.EGAIS_setting.IP = "";
        AppState.EGAIS_setting.IP_PORT = "8080";
    }

    @After
    public void stop() {
        if (utm != null) utm.close();
    }

    /** An excise mark of the 150-character kind. */
    static String mark(char kind) {
        // 34 symbols, so the index below always falls inside the string.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
        StringBuilder s = new StringBuilder("22N").append(kind);
        // Starts from "22N" plus the kind and appends until the length is exactly 150; character i
        // is alphabet[(i*7 + kind) % 34], e.g. for 'A' (65) i=0 gives 31 → '7' and i=1 gives 72 %
        // 34 = 4 → 'E', so different kinds give different marks.
        for (int i = 0; s.length() < 150; i++) s.append(alphabet.charAt((i * 7 + kind) % alphabet.length()));
        return s.toString();
    }

    @Test
    public void settingsTestTheModuleShowItsOrganisationAndAreSaved() throws Exception {
        utm = new UtmStandIn("ООО Винный погреб", "7709876543", FSRAR);
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        SaleTest.menu(main, R.id.menu_Настройка);
        KKT_Settings kkt = screens.open(KKT_Settings.class);
        Screens.click(kkt, R.id.KKT_Setting_Дополнительно);
        Screens.dialog().findViewById(R.id.KKT_Setting_ЕГАИС).performClick();
        EGAIS_setting egais = screens.open(EGAIS_setting.class);
        // Until EGAIS is switched on there is nothing to check, so the check button is hidden.
        assertEquals(View.GONE, egais.findViewById(R.id.EGAIS_OK).getVisibility());

        Screens.click(egais, R.id.EGAIS_Использовать);
        Screens.click(egais, R.id.EGAIS_Beer_Tap);
        assertEquals(View.VISIBLE, egais.findViewById(R.id.EGAIS_OK).getVisibility());
        assertEquals("8080", Screens.text(egais, R.id.EGAIS_IP_PORT));
        Screens.type(egais, R.id.EGAIS_IP_адрес, "127.0.0.1");
        // another web service on the port: its first, then its second answer is not JSON, and each time the check says so
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        java.util.concurrent.atomic.AtomicInteger gost = new java.util.concurrent.atomic.AtomicInteger();
        other.createContext("/", e -> {
            // getAndIncrement returns the count before this request, so the first orginfo request
            // gets HTML and the second gets "{}"; any other path always gets HTML.
            byte[] page = (e.getRequestURI().getPath().equals("/api/gost/orginfo") && gost.getAndIncrement() > 0 ? "{}" : "<html></html>").getBytes();
            e.sendResponseHeaders(200, page.length);
            e.getResponseBody().write(page);
            e.close();
        });
        other.start();
        Screens.type(egais, R.id.EGAIS_IP_PORT, String.valueOf(other.getAddress().getPort()));
        for (int request = 1; request <= 2; request++) {
            Screens.click(egais, R.id.EGAIS_OK);
            // The error message shown to the user mentions JSONObject for both answers.
            assertTrue(MarkingTest.answer(null).contains("JSONObject"));
        }
        other.stop(0);
        // Exactly one orginfo request per press of the check button.
        assertEquals(2, gost.get());
        assertEquals("", Screens.text(egais, R.id.EGAIS_print));
        // A failed check neither prints organisation data nor stores the address into the
        // settings.
        assertEquals("", AppState.EGAIS_setting.IP);

        Screens.type(egais, R.id.EGAIS_IP_PORT, String.valueOf(utm.port()));
        Screens.click(egais, R.id.EGAIS_OK);
        // The check runs off the UI thread, so the test polls until the result text appears.
        SaleTest.waitFor(() -> !Screens.text(egais, R.id.EGAIS_print).isEmpty());
        String line = "---------------------------------------\n";
        assertEquals("Успешное подключение к УТМ\n\nДанные из раздела \"Сертификаты\" УТМ\n" + line
                + "Наименование организации: ООО Винный погреб\nИНН: 7709876543\nFSRAR_ID: " + FSRAR + "\n" + line, Screens.text(egais, R.id.EGAIS_print));

        screens.back();
        // Leaving both the EGAIS and the register settings screens is what writes the "ЕГАИС"
        // entry into the settings file.
        screens.back();
        JSONObject saved = new JSONObject(AppState.ФайлНастроек.getString("ЕГАИС", "{}"));
        // Compared as one string, so key order matters, and the port is stored as a quoted string
        // rather than a number.
        assertEquals("{\"Активность\":true,\"FSRAR_ID\":\"" + FSRAR + "\",\"BEER_TAP\":true,\"IP\":\"127.0.0.1\",\"IP_PORT\":\"" + utm.port() + "\"}", saved.toString());
    }

    /** Main screen → "Код / Штрихкод" → the bottle's barcode → its excise mark → line editor → OK. */
    static void addBottle(MainActivity main, String barcode, String mark) throws InterruptedException {
        // Each dialog is taken as the latest one, so the code dialog must be answered before the
        // mark dialog appears.
        main.findViewById(R.id.Main_ПоКоду).performClick();
        AlertDialog code = SaleTest.latestDialog();
        ((EditText) code.findViewById(R.id.input_text)).setText(barcode);
        SaleTest.press(code, DialogInterface.BUTTON_POSITIVE);
        AlertDialog markDialog = SaleTest.latestDialog();
        ((EditText) markDialog.findViewById(R.id.input_text)).setText(mark);
        SaleTest.press(markDialog, DialogInterface.BUTTON_POSITIVE);
        // The line editor is started asynchronously after the mark is accepted; follow() needs
        // that started intent to exist.
        SaleTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        AddTovar editor = SaleTest.follow(main, AddTovar.class);
        editor.findViewById(R.id.OK_addTovar).performClick();
        // Brings the main screen back to the foreground, so the bottle's line is there for the
        // payment screen.
        SaleTest.resume(main);
    }

    @Test
    public void aSaleOfAlcoholSendsTheChequeToTheModuleAndAFailedReceiptCancelsIt() throws Exception {
        utm = new UtmStandIn("ООО Винный погреб", "7709876543", FSRAR);
        // A registered core is needed for the payment to produce fiscal documents the assertions
        // below count.
        FiscalCoreService core = FiscalCoreStandIn.register("3.0.12", true);
        MainActivity main = StartTest.start();
        // The app reads the register's serial number asynchronously; waiting for it ensures the
        // register is connected before selling.
        SaleTest.waitFor(() -> core.заводскойНомер.equals(AppState.kkt.kktNum));
        AppState.EGAIS_setting.Активность = true;
        AppState.EGAIS_setting.FSRAR_ID = FSRAR;
        AppState.EGAIS_setting.IP = "127.0.0.1";
        AppState.EGAIS_setting.IP_PORT = String.valueOf(utm.port());
        // A marked product whose barcode is the one addBottle types, priced 350.00.
        AppState.db.getmDB().execSQL("INSERT INTO PRODUCT (PROD_THIS_FOLDER, PROD_CODE, PROD_NAME, PROD_PRICE, PROD_TAX, PROD_SHTRIH_KOD, "
                + "PROD_PRODUCT_TYPE_CODE, PROD_MARKED_SIGN, PROD_MARKED_TYPE, PROD_TYPE) VALUES (0, 401, 'Вино красное', 350.00, 2, '4601111111119', 2, 1, 1, 0)");
        SaleTest.menu(main, R.id.menu_ОткрытьКассовуюСмену);
        MarkingTest.answer(null);

        addBottle(main, "4601111111119", mark('A'));
        Oplata oplata = PaymentTest.openPayment(main);
        PaymentTest.pay(oplata);
        assertTrue(oplata.isFinishing());
        List<UtmStandIn.Cheque> cheques = utm.cheques();
        assertEquals(1, cheques.size());
        UtmStandIn.Cheque sale = cheques.get(0);
        assertEquals(FSRAR, sale.owner);
        assertEquals("Продажа", sale.type);
        assertEquals("0F1", sale.identity);   // cheque number in the shift (of the last document), "F", shift
        assertEquals("9999078900001234", sale.kassa);
        assertEquals("1", sale.shift);
        // The cheque number equals the number of documents in the core, i.e. the receipt just
        // printed.
        assertEquals(String.valueOf(core.документы.size()), sale.number);   // the document this receipt became
        assertEquals(1, sale.bottles.size());
        assertEquals(mark('A'), sale.bottles.get(0).barcode);
        assertEquals("4601111111119", sale.bottles.get(0).ean);
        // The price goes out as "350.0", the database value 350.00 printed as a double.
        assertEquals("350.0", sale.bottles.get(0).price);
        assertTrue(sale.xml, sale.xml.contains("<ns:Documents Version=\"1.0\" xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\" xmlns:ck=\"http://fsrar.ru/WEGAIS/ChequeV3\">\n<ns:Owner>"));
        assertTrue(utm.isSold(mark('A')));
        assertEquals("КАССОВЫЙ ЧЕК", core.документы.get(core.документы.size() - 1).тип);

        // the register fails: the cheque sent to EGAIS is taken back by a return of the same bottles
        addBottle(main, "4601111111119", mark('B'));
        // With no paper the register fails the receipt after the sale cheque has already reached
        // EGAIS.
        core.естьБумага = false;
        oplata = PaymentTest.openPayment(main);
        PaymentTest.pay(oplata);
        // The payment screen stays open when the receipt fails.
        assertFalse(oplata.isFinishing());
        cheques = utm.cheques();
        // The first sale, the second sale and the return that cancels it, in that order.
        assertEquals(3, cheques.size());
        assertEquals("Продажа", cheques.get(1).type);
        assertEquals("Возврат", cheques.get(2).type);
        // The return repeats the identity of the failed sale, so both refer to the same receipt.
        assertEquals(cheques.get(1).identity, cheques.get(2).identity);
        assertEquals(mark('B'), cheques.get(2).bottles.get(0).barcode);
        assertFalse(utm.isSold(mark('B')));
        // The unsold bottle is still the one line of the current sale.
        assertEquals(1, AppState.Товары.size());
    }
}
