/*
 * Drives the app's JSON-over-TCP cash register drivers against in-process fake devices and raw
 * sockets, checking both whole user journeys and the wire rules. The job helper walks the real
 * screens: pick a driver in settings, point it at a fake device started on a free local port, open
 * a shift, sell two items, pay cash, print an X-report and close the shift. The other tests call
 * the driver directly through выбрать and пробитьЧек and inspect the frames and commands that
 * reached the device. All tests share the static AppState, which reset puts back to known values
 * before each test.
 */
package ru.brivoria.mecr_pos_lite;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.KKT.KKT;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.standin.jsonkkt.JsonKktDevice;

/** The JSON-over-TCP registers (К1-Ф / АМС-300Ф / Облако-1Ф, Меркурий UZ, Меркурий 119Ф) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JsonKktTest {

    /**
     * Every fake device started by a test, kept so stopDevices can stop each one even when an
     * assertion fails midway.
     */
    private final List<JsonKktDevice> devices = new ArrayList<>();

    /**
     * AppState is static and shared by every test in the JVM, so the receipt, receipt type, driver
     * and defaults are set back here to keep tests from depending on one another's leftovers.
     */
    @Before
    public void reset() {
        AppState.Товары.clear();
        AppState.ТипЧека_Код = 0;
        AppState.ПечататьЧекНаПринтереККТ = true;
        AppState.kkt.TekKKT = new KKT();
        AppState.НастройкиСчитаныПриЗапуске = false;
        AppState.ПервоначальнаяПроверкаСовместимостиККТ = false;
        AppState.НадоСохранитьНастройки = false;
        AppState.ПоУмолчанию_СНО = 0;
        AppState.ПоУмолчанию_СпособРасчета = -1;
        AppState.ПоУмолчанию_ПредметРасчета = -1;
        AppState.ПоУмолчанию_КассирФИО = "Кассир";
    }

    @After
    public void stopDevices() throws Exception {
        for (JsonKktDevice d : devices) d.stop();
    }

    /**
     * Port 0 lets the OS pick a free port; callers read it back from d.port to point the driver at
     * it.
     */
    private JsonKktDevice device(String model) throws Exception {
        JsonKktDevice d = new JsonKktDevice(model);
        d.start(0);
        devices.add(d);
        return d;
    }

    /** What a settings fragment does on its button: a new driver by the chosen name, loaded with the fields. */
    private static KKT выбрать(String name, int port, String connectionPassword, String password) throws Exception {
        // The same JSON a settings fragment hands to the driver: address, port, connection
        // password, login and password, with a Timeout of 1500 so unanswered requests end quickly.
        JSONObject po = new JSONObject().put("mServerName", "127.0.0.1").put("mServerPort", port)
                .put("Passw_Svyaz", connectionPassword).put("Login", "admin").put("Passw", password).put("Timeout", 1500);
        // The driver is looked up by its display name and stored in AppState, so later calls such
        // as пробитьЧек reach this driver through AppState.kkt.TekKKT.
        AppState.kkt.TekKKT = new KKT_Manager().getKKT_byName(name);
        AppState.kkt.TekKKT.ЗагрузитьНастрокиВ_ККТ_JSON(po);
        return AppState.kkt.TekKKT;
    }

    private static KKT выбрать(String model, int port) throws Exception {
        // Any model other than "VT" or "UZ", including "119", falls to the default branch and gets
        // the third driver with that driver's passwords.
        switch (model) {
            case "VT": return выбрать(AppState.НазваниеККТ_VT_2XX, port, "ast-01", "12");
            case "UZ": return выбрать(AppState.НазваниеККТ_Меркурий_UZ, port, "Mercury", "22");
            default: return выбрать(AppState.НазваниеККТ_Меркурий_119F, port, "Mercury", "22");
        }
    }

    private static void товар(String name, int tax, double price, double qty, double sum, double discountPercent) {
        // The line number is the current count plus one, so lines added in order are numbered 1,
        // 2, 3 and so on. The remaining constructor arguments are held fixed for every test line.
        AppState.Товары.add(new ReceiptItem(AppState.Товары.size() + 1, 1, 4, 0, name, tax, 0, price, qty, sum, 0, "шт",
                0, false, discountPercent, 0, true, false, "", "", 0, 0, false, null, null, 0, false));
    }

    /** ПробитьЧек as Oplata's PrintCheckTask calls it: parameters, "", payment in kopecks. */
    private static ErrMessage пробитьЧек(long cash) throws Exception {
        // The receipt parameters take the receipt type from AppState and a fixed cashier; the cash
        // amount is in kopecks, so 1000 pays 10.00 and every other payment kind is zero.
        JSONObject p = new JSONObject().put("ТипЧека_Код", AppState.ТипЧека_Код).put("СНО_Код", 0).put("Покупатель", "")
                .put("ДопРеквизитЧека", "").put("Кассир", new JSONObject().put("КассирФИО", "Иванов").put("КассирИНН", ""))
                .put("чекКоррекции", false);
        JSONObject оплата = new JSONObject().put("cash", cash).put("ecash", 0L).put("prepayment", 0L).put("credit", 0L).put("consideration", 0L);
        JSONObject d = new JSONObject().put("Оплата", оплата).put("РеквизитыПокупателя", "").put("произвольнаяСтрока", "").put("InternetSale", 0);
        return AppState.kkt.TekKKT.ПробитьЧек(p.toString(), "", d.toString());
    }

    // ------------------------------------------------------------ jobs: check, shift, sale, X-report, close

    /** Waits for the dialog that follows an operation and returns its text, closing it. */
    private static String ответ(Dialog прежний) {
        // A progress dialog shows first while the operation runs. The wait therefore skips it and
        // the previous answer, and ends only on a new dialog that is showing.
        Screens.waitFor("answer", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != прежний && d.isShowing() && !(d instanceof ProgressDialog);
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // The text is read before dismiss, so the next call's "previous dialog" check is made
        // against a dialog that is already closed.
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }

    private static void свободнаяЦена(Screens s, MainActivity main, String наименование, int ндс, String цена, String количество) {
        // The free-price editor takes its name and VAT from these defaults, so they are set before
        // the button opens it.
        AppState.ПоУмолчанию_Наименование = наименование;
        AppState.ПоУмолчанию_НДС = ндс;
        Screens.click(main, R.id.Main_СвободнаяЦена);
        AddTovar editor = s.open(AddTovar.class);
        Screens.type(editor, R.id.Цена_addTovar, цена);
        Screens.type(editor, R.id.Количество_addTovar, количество);
        Screens.click(editor, R.id.OK_addTovar);
        // Returns to the main screen, so the next free-price item or the payment button is clicked
        // on MainActivity again.
        s.back();
    }

    /**
     * From the start as a user goes: Настройки → model → the stand-in's address and port → check;
     * back on the main screen: open the shift, two goods at a free price, pay cash on Oplata, X-report, close the shift.
     */
    private JsonKktDevice job(String model, String name, String connected, String connectionPassword, String password) throws Exception {
        JsonKktDevice d = device(model);
        MainActivity main = StartTest.start();
        Screens s = new Screens(main);
        Screens.menu(main, "Настройки");
        KKT_Settings settings = s.open(KKT_Settings.class);
        Screens.click(settings, R.id.KKT_Setting_KKT_Select);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Finds the popup entry whose title equals the driver name and fires its listener
        // directly, as a user's tap would.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(name))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        Screens.idle();
        Screens.type(settings, R.id.KKTSetting_ККТ_Адрес, "127.0.0.1");
        Screens.type(settings, R.id.KKTSetting_ККТ_Порт, String.valueOf(d.port));
        Screens.type(settings, R.id.KKTSetting_ККТ_ПарольНаСвязь, connectionPassword);
        Screens.type(settings, R.id.KKTSetting_ККТ_Логин, "admin");
        Screens.type(settings, R.id.KKTSetting_ККТ_Пароль, password);
        Screens.click(settings, R.id.KKTSetting_OK);
        // The connection check runs behind a wait dialog, which the click has already shown by
        // this point. The next wait polls the settings window until the expected "connected" text
        // appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);   // the check runs behind a wait dialog
        Screens.waitFor(connected, () -> StartTest.texts(settings.getWindow().getDecorView(), new ArrayList<>()).contains(connected));
        assertEquals(name, AppState.kkt.TekKKT.Название_ККТ());
        s.back();

        Dialog last = null;
        Screens.menu(main, "Открыть смену");
        // last starts null because no answer dialog has been shown yet. After each operation it is
        // set to that operation's dialog so the next ответ waits for a newer one.
        assertEquals("Смена открыта", ответ(last));
        last = ShadowDialog.getLatestDialog();
        assertTrue(d.shiftOpen);

        // Bread 45.50 × 2 = 91.00 plus milk 80 × 1.5 = 120.00 gives 211.00, which the later
        // assertions expect as CH_SUM 211 and as "ИТОГ 21100" in kopecks; the 250 paid in cash
        // covers it.
        свободнаяЦена(s, main, "Хлеб", 6, "45.50", "2");
        свободнаяЦена(s, main, "Молоко", 2, "80", "1.5");
        Screens.click(main, R.id.ПробитьЧек_Main);
        Oplata oplata = s.open(Oplata.class);
        // The UZ driver hides the tax-system choice on the payment screen, while the other drivers
        // show it.
        assertEquals(model.equals("UZ") ? View.GONE : View.VISIBLE, oplata.findViewById(R.id.СНО_Oplata1).getVisibility());
        Screens.type(oplata, R.id.КассирФИО_Oplata, "Иванов");
        Screens.type(oplata, R.id.Наличными_Oplata, "250");
        Screens.click(oplata, R.id.Оплатить_Oplata);
        Screens.waitFor("payment", oplata::isFinishing);
        s.back();
        // After payment the receipt is stored locally with its sum in whole units, together with
        // the fiscal drive number the fake device reported.
        assertEquals(List.of("1|1|211|9999078900000001"), table("SELECT CH_NKL, CH_NCHECK, CH_SUM, CH_FN_NUM FROM CHECKS"));
        assertEquals(List.of("Стенд-" + model + "|0000000001"), table("SELECT KKT_MODEL, KKT_KKT_NUM FROM KKT"));
        assertTrue(d.printed.get(d.printed.size() - 1).endsWith("ИТОГ 21100"));

        Screens.menu(main, "X-отчёт");
        assertEquals("Отчет напечатан", ответ(last));
        last = ShadowDialog.getLatestDialog();
        assertTrue(d.printed.get(d.printed.size() - 1).contains("смена 1 открыта чеков 1 приход 21100"));

        Screens.menu(main, "Закрыть смену");
        // Closing the shift first asks for confirmation, which button1 (the positive button)
        // accepts before the answer dialog appears.
        Screens.press(android.R.id.button1);
        ответ(last);
        assertFalse(d.shiftOpen);
        assertTrue(d.printed.contains("Закрытие смены 1"));
        return d;
    }

    /**
     * Builds one string from every AddGoods command the device got: each requested key's JSON
     * value, or "-" when the command lacks it, separated by spaces, with ";" after the last key.
     */
    private static String goods(JsonKktDevice d, String... keys) {
        StringBuilder s = new StringBuilder();
        for (JsonObject g : d.commands("AddGoods")) {
            for (String k : keys) s.append(g.has(k) ? g.get(k).toString() : "-").append(k.equals(keys[keys.length - 1]) ? ";" : " ");
        }
        return s.toString();
    }

    @Test
    public void k1fChecksOpensShiftSellsPrintsXReportAndClosesShift() throws Exception {
        JsonKktDevice d = job("VT", AppState.НазваниеККТ_VT_2XX, "(0) Сессия открыта", "ast-01", "12");
        // VT sends quantity × 10000 (2 becomes 20000, 1.5 becomes 15000), the price in kopecks and
        // the tax code unchanged.
        assertEquals("\"Хлеб\" 20000 4550 6;\"Молоко\" 15000 8000 2;", goods(d, "productName", "qty", "price", "taxCode"));
        assertEquals("1", d.commands("PrintReport").get(0).get("reportCode").getAsString());
    }

    @Test
    public void mercuryUzChecksOpensShiftSellsPrintsXReportAndClosesShift() throws Exception {
        JsonKktDevice d = job("UZ", AppState.НазваниеККТ_Меркурий_UZ, "(0) Сессия открыта", "Mercury", "22");
        // UZ sends quantity × 1000 and a tax field, where code 6 becomes -100 and code 2 becomes
        // 1000. Its X-report code is 0, while VT uses 1.
        assertEquals("\"Хлеб\" 2000 4550 -100;\"Молоко\" 1500 8000 1000;", goods(d, "productName", "qty", "price", "tax"));
        assertEquals("0", d.commands("PrintReport").get(0).get("reportCode").getAsString());
    }

    @Test
    public void mercury119ChecksOpensShiftSellsPrintsXReportAndClosesShift() throws Exception {
        JsonKktDevice d = job("119", AppState.НазваниеККТ_Меркурий_119F, "ККТ: Стенд-119 успешно подключена.", "Mercury", "22");
        // This driver also scales the quantity by 1000. It adds payment-form and product-type
        // codes taken from the item defaults.
        assertEquals("\"Хлеб\" 2000 4550 6 4 1;\"Молоко\" 1500 8000 2 4 1;",
                goods(d, "productName", "qty", "price", "taxCode", "paymentFormCode", "productTypeCode"));
        assertEquals("Иванов", d.commands("OpenCheck").get(0).getAsJsonObject("cashierInfo").get("cashierName").getAsString());
        // The OpenCheck command carries tax system 0 even though the driver's own getTaxSystem
        // reports 0b11 after the check.
        assertEquals(0, d.commands("OpenCheck").get(0).get("taxSystem").getAsInt());
        assertEquals(0b11, AppState.kkt.TekKKT.getTaxSystem());
        assertEquals("Стенд-119", AppState.kkt.model);
    }

    // ------------------------------------------------------------ rules

    /** A raw device: records each request's length prefix and body, answers OpenSession with a 20000-byte reply in pieces. */
    private static List<String> сырыеОбмены(String name, String connectionPassword) throws Exception {
        // seen gathers each request as "length:body" from the device thread; the test thread
        // appends "code:message length" once the check returns.
        List<String> seen = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // Exactly two exchanges are served: the session-opening request, then one
                    // follow-up request that must carry the session key from the first reply.
                    for (int i = 0; i < 2; i++) {
                        int len = in.readInt();
                        byte[] body = new byte[len];
                        in.readFully(body);
                        seen.add(len + ":" + new String(body, StandardCharsets.UTF_8));
                        // 10000 Cyrillic "я" characters take 2 UTF-8 bytes each, so the
                        // description alone is 20000 bytes, and the frame length is counted in
                        // bytes, not characters.
                        String reply = i == 0 ? "{\"result\":0,\"sessionKey\":\"K-7\",\"description\":\"" + "я".repeat(10000) + "\"}"
                                : "{\"result\":0,\"description\":\"\"}";
                        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                        out.writeInt(data.length);
                        // The reply is written in 7000-byte pieces with 20 ms pauses. A driver
                        // that stops after one read gets a truncated JSON, so this proves it reads
                        // until the full length has arrived.
                        for (int off = 0; off < data.length; off += 7000) {
                            out.write(data, off, Math.min(7000, data.length - off));
                            out.flush();
                            Thread.sleep(20);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            t.start();
            выбрать(name, server.getLocalPort(), connectionPassword, "12");
            // The check call returns only after both exchanges. join waits at most 5 seconds so a
            // stuck server thread cannot hang the test.
            ErrMessage e = AppState.kkt.TekKKT.ПроверкаСвязиС_ККТ();
            t.join(5000);
            seen.add(e.KOD + ":" + e.Message.length());
        }
        return seen;
    }

    @Test
    public void framesAreFourByteBigEndianUtf8LengthsAndLongRepliesAreReadWhole() throws Exception {
        for (String name : new String[]{AppState.НазваниеККТ_VT_2XX, AppState.НазваниеККТ_Меркурий_UZ}) {
            List<String> seen = сырыеОбмены(name, "связь");
            String open = seen.get(0);
            int len = Integer.parseInt(open.substring(0, open.indexOf(':')));
            String body = open.substring(open.indexOf(':') + 1);
            // readInt reads four big-endian bytes, so this checks that the length prefix equals
            // the body's UTF-8 byte count. With the Cyrillic password, a count in characters would
            // be smaller.
            assertEquals(name, body.getBytes(StandardCharsets.UTF_8).length, len);
            assertTrue(body.contains("\"connectionPassword\":\"связь\""));
            // Before a session exists the driver sends the literal string "null" as its session
            // key.
            assertTrue(body.contains("\"sessionKey\":\"null\""));
            assertTrue(name, seen.get(1).contains("\"sessionKey\":\"K-7\""));
            // The driver ends with code 0, and its message is the whole 10000-character
            // description.
            assertEquals("0:10000", seen.get(2));
        }
    }

    @Test
    public void registerDroppingTheLinkAtCloseCheckIsAnErrorNotThePreviousReply() throws Exception {
        for (String model : new String[]{"VT", "UZ"}) {
            try (ServerSocket server = new ServerSocket(0)) {
                // answers every command with success until CloseCheck, then resets the connection unanswered
                Thread t = new Thread(() -> {
                    try (Socket s = server.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        while (true) {
                            byte[] body = new byte[in.readInt()];
                            in.readFully(body);
                            // Every command before CloseCheck gets a full success reply with all
                            // the fields the driver reads. On CloseCheck the loop stops without
                            // answering.
                            if (new String(body, StandardCharsets.UTF_8).contains("\"CloseCheck\"")) {
                                // A zero linger makes the socket's close send a reset instead of a
                                // normal end, so the driver sees the connection fail while it
                                // waits for the reply.
                                s.setSoLinger(true, 0);
                                return;
                            }
                            byte[] data = ("{\"result\":0,\"description\":\"OK\",\"sessionKey\":\"K-1\",\"shiftNum\":1,\"checkNum\":1,"
                                    + "\"model\":\"M\",\"kktNum\":\"1\",\"fnNum\":\"2\",\"ffdFnVer\":\"4\",\"ffdKktVer\":\"4\",\"ffdTotalVer\":\"4\","
                                    + "\"mac\":\"m\",\"programVer\":\"1\",\"programDate\":\"d\",\"protocolVer\":\"2.05\",\"crc\":\"c\"}").getBytes(StandardCharsets.UTF_8);
                            out.writeInt(data.length);
                            out.write(data);
                            out.flush();
                        }
                    } catch (Exception ignored) {
                    }
                });
                t.start();
                выбрать(model, server.getLocalPort());
                товар("Хлеб", 6, 10, 1, 10, 0);
                ErrMessage e = пробитьЧек(1000);
                // A non-zero code is required; a driver that reused the previous OK reply for
                // CloseCheck would return 0 here.
                assertTrue(model + " " + e.KOD + " " + e.Message, e.KOD != 0);
                t.join(5000);
                // Each model in the loop needs an empty receipt before its single bread line is
                // added again.
                AppState.Товары.clear();
            }
        }
    }

    @Test
    public void receiptWithoutShiftOpensShiftAndRetriesOnce() throws Exception {
        for (String model : new String[]{"VT", "UZ", "119"}) {
            JsonKktDevice d = device(model);
            выбрать(model, d.port);
            товар("Хлеб", 6, 10, 1, 10, 0);
            assertEquals(model, 0, пробитьЧек(1000).KOD);
            // The fake device refuses OpenCheck while no shift is open. The driver must then run
            // OpenShift and repeat OpenCheck exactly once before adding goods and closing.
            assertEquals(model, "[OpenSession, ResetCheck, GetCommonInfo, OpenCheck, OpenShift, OpenCheck, AddGoods, CloseCheck, CloseSession]",
                    d.commandNames().toString());
            assertTrue(d.shiftOpen);
            AppState.Товары.clear();
        }
    }

    @Test
    public void addGoodsConvertsQuantityPriceAndTaxAsEachDriverDoes() throws Exception {
        // VT: qty × 10000, unit price = sum / qty in kopecks (the discount is in the sum), taxCode as is
        JsonKktDevice vt = device("VT");
        выбрать("VT", vt.port);
        товар("Сыр", 3, 600.00, 0.333, 189.81, 5);
        товар("Вода", 5, 33.335, 3, 100.01, 0);
        assertEquals(0, пробитьЧек(30000).KOD);
        assertEquals("3330 57000 3;30000 3333 5;", goods(vt, "qty", "price", "taxCode"));
        // UZ: qty × 1000, price = unit price in kopecks, tax = VAT % × 100, a markup (negative percent) as extra
        AppState.Товары.clear();
        JsonKktDevice uz = device("UZ");
        выбрать("UZ", uz.port);
        // Cheese 0.333 × 1000 = 333 at 60000 kopecks, and tax code 1 becomes 2000. The -5.5
        // percent markup goes into extra as -550, and water with code 6 gets tax -100 and no
        // extra.
        товар("Сыр", 1, 600.00, 0.333, 209.79, -5.5);
        товар("Вода", 6, 33.335, 3, 100.01, 0);
        assertEquals(0, пробитьЧек(40000).KOD);
        assertEquals("333 60000 2000 {\"type\":0,\"value\":-550};3000 3333 -100 -;", goods(uz, "qty", "price", "tax", "extra"));
    }

    @Test
    public void compatibilityAcceptsOnlyTheDriversProtocolMajorVersion() throws Exception {
        // Each case is model, protocol version reported by the device, and expected code. VT
        // accepts only major version 2 and UZ only 3; any other major version gives code 3030.
        String[][] cases = {{"VT", "2.05", "0"}, {"VT", "3.01", "3030"}, {"UZ", "3.01", "0"}, {"UZ", "2.05", "3030"}};
        for (String[] c : cases) {
            JsonKktDevice d = device(c[0]);
            d.protocolVer = c[1];
            ErrMessage e = выбрать(c[0], d.port).ПроверкаСовместимости();
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), e.KOD);
            // Model and protocol version are stored in AppState even when the check fails.
            assertEquals("Стенд-" + c[0], AppState.kkt.model);
            assertEquals(c[1], AppState.kkt.ВерсияПротокола);
        }
    }

    @Test
    public void refusedSocketGivesTheDriversConnectionError() throws Exception {
        int port;
        // The port is taken from a socket that is closed right away, so nothing listens there and
        // each connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[][] cases = {{"VT", "3011"}, {"UZ", "2011"}, {"119", "2011"}};
        for (String[] c : cases) {
            KKT kkt = выбрать(c[0], port);
            // A connection check, shift opening and receipt all end with the same driver-specific
            // code and the same message naming the address.
            for (ErrMessage e : new ErrMessage[]{kkt.ПроверкаСвязиС_ККТ(), kkt.ОткрытиеСмены(), пробитьЧек(100)}) {
                assertEquals(c[0], Integer.parseInt(c[1]), e.KOD);
                assertEquals("Не удалось подключиться к ККТ 127.0.0.1:" + port, e.Message);
            }
        }
    }

    @Test
    public void aRegisterThatNeverAnswersGivesTheDriversErrorAfterTheAnswerTimeout() throws Exception {
        // The OS completes TCP connects into the listen backlog without accept, so each driver
        // connects and then waits for an answer that never comes.
        try (ServerSocket silent = new ServerSocket(0)) {   // connects are taken into its backlog, nothing is ever answered
            String[][] cases = {{"VT", "3013"}, {"UZ", "3009"}, {"119", "3009"}};
            ErrMessage[] answers = new ErrMessage[cases.length];
            List<Thread> checks = new ArrayList<>();
            // Each driver gets its own thread, so the three answer timeouts run at the same time
            // instead of one after another.
            for (int i = 0; i < cases.length; i++) {
                KKT kkt = выбрать(cases[i][0], silent.getLocalPort());
                int n = i;
                checks.add(new Thread(() -> answers[n] = kkt.ПроверкаСвязиС_ККТ()));
            }
            for (Thread t : checks) t.start();
            for (Thread t : checks) t.join(60_000);
            for (int i = 0; i < cases.length; i++) {
                // A thread still running after 60 seconds leaves its slot null, which is reported
                // as "hangs" instead of a code.
                assertEquals(cases[i][0], cases[i][1], answers[i] == null ? "hangs" : String.valueOf(answers[i].KOD));
            }
        }
    }
}
