/*
 * Runs the app's own screens against a MercuryStandIn. Each test starts MainActivity, picks a
 * Mercury model and link on KKT_Settings through its popups, then works the register from the main
 * menu and the payment screen. chooseMercury and shiftSaleReportClose hold the shared path and
 * read the field rig, so a test must create the rig, and plug the USB shadow for serial links,
 * before calling them. Register work runs in the background behind progress dialogs, so each step
 * waits through waitForOperation or SaleTest.waitFor before it reads the tape, the command list or
 * the app database. tearDown drains the background queue before closing the rig.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_2XX;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_3XX;

/** The Mercury 115/130/180/185Ф registers from the start: settings, shift, sale, X-report, shift close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowUsbLink.class)
public class MercuryJobsTest {
    /**
     * Created by each test, since the settings form needs its port; closed in tearDown.
     */
    private MercuryRig rig;

    @Before
    public void setUp() {
        // The free-price line added in the sale below is expected on the tape under the default
        // name Товар set here.
        SaleTest.resetSession();
        MercuryRig.reset();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 1;
        AppState.ПоУмолчанию_СНО = 0;
        AppState.ПоУмолчанию_КассирФИО = "Кассир";
    }

    @After
    public void tearDown() throws Exception {
        // register operations still running on the main screen's background queue end first
        CountDownLatch queueDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after
        // every register operation queued before it. Closing the rig afterwards keeps those
        // operations from meeting a closed port.
        AsyncTask.SERIAL_EXECUTOR.execute(queueDone::countDown);
        queueDone.await(60, TimeUnit.SECONDS);
        if (rig != null) rig.close();
        // rig.close() only disconnects rig.kkt, which these tests never set, so the driver chosen
        // through the app is disconnected here.
        AppState.kkt.TekKKT.Отключиться_от_ККТ();
    }

    static void choosePopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup", popup);
        // Items are matched on their full title text, and the first match is clicked through the
        // popup's listener as a tap would be.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                SaleTest.idle();
                return;
            }
        }
        // Reached only when no item matches, so a renamed menu item fails the test here.
        throw new AssertionError("no popup item " + title);
    }

    /** Main menu → Настройка → model → interface (TCP: address and port) → check; back to the main screen. */
    private KKT_Settings chooseMercury(MainActivity main, String model, String link) throws InterruptedException {
        SaleTest.menu(main, R.id.menu_Настройка);
        KKT_Settings settings = SaleTest.follow(main, KKT_Settings.class);
        settings.findViewById(R.id.KKT_Setting_KKT_Select).performClick();
        choosePopup(model);
        settings.findViewById(R.id.KKT_Mercury_Интерфейс).performClick();
        choosePopup(link);
        // Only TCP/IP shows the address fields; 49151 is the form's default port, which is
        // replaced by the loopback address and the rig's port.
        if (link.equals("TCP/IP")) {
            assertEquals(View.VISIBLE, settings.findViewById(R.id.KKTSetting_TCP).getVisibility());
            assertEquals("49151", ((EditText) settings.findViewById(R.id.KKTSetting_ККТ_Порт)).getText().toString());
            ((EditText) settings.findViewById(R.id.KKTSetting_ККТ_Адрес)).setText("127.0.0.1");
            ((EditText) settings.findViewById(R.id.KKTSetting_ККТ_Порт)).setText(String.valueOf(rig.port));
        }
        settings.findViewById(R.id.KKTSetting_KKT_Mercury_OK).performClick();
        // the TCP check runs in the background behind a progress dialog
        waitForOperation();
        // Both protocol rigs report the model Меркурий-185Ф, so the same success message is
        // expected for every link.
        assertTrue(StartTest.texts(settings.getWindow().getDecorView(), new ArrayList<>()).contains("ККТ: Меркурий-185Ф успешно подключена."));
        // Cleared so onBackPressed is allowed to leave the settings screen.
        AppState.ЗапретитьВыходНазад = false;
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        SaleTest.resume(main);
        // the main screen checks the newly chosen register again (session, table, version), in the background
        SaleTest.waitFor(() -> rig.commands().size() >= 9 && !AppState.kkt.ВерсияПротокола.isEmpty());
        return settings;
    }

    /** Waits until the register operation started on the main screen has ended (its progress dialog is gone). */
    static void waitForOperation() throws InterruptedException {
        // Also true when no dialog was ever shown, since instanceof is false for null. It
        // therefore does not wait for a dialog to appear.
        SaleTest.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Shift open from the menu, two goods paid in cash with change, X-report and shift close from the menu. */
    private void shiftSaleReportClose(MainActivity main) throws Exception {
        SaleTest.menu(main, R.id.menu_ОткрытьКассовуюСмену);
        waitForOperation();
        assertTrue(rig.standIn.касса.сменаОткрыта);

        // Product 101 at 45.50 is scanned twice, then a free-price line of 80 is added: 4550 +
        // 4550 + 8000 = 17100 in hundredths.
        SaleTest.addProduct(101, "Хлеб", 45.50, 1, "");
        SaleTest.addByCode(main, "101");
        SaleTest.addByCode(main, "101");
        SaleTest.addFreePrice(main, "80", "1");
        main.findViewById(R.id.ПробитьЧек_Main).performClick();
        Oplata oplata = SaleTest.follow(main, Oplata.class);
        ((EditText) oplata.findViewById(R.id.Наличными_Oplata)).setText("200");
        // 200 paid in cash against 171 gives the change of 2900 that the tape line below expects.
        oplata.findViewById(R.id.Оплатить_Oplata).performClick();
        SaleTest.waitFor(oplata::isFinishing);
        SaleTest.resume(main);
        // An empty receipt shows that the sale also finished in the app, not only on the register.
        assertEquals(0, AppState.Товары.size());

        List<String> lines = rig.standIn.касса.лента;
        // Tape entries 1 to 4 belong to this receipt; quantities are in thousandths (1000 is 1)
        // and sums in hundredths.
        assertEquals("[Хлеб 4550 x 1000 = 4550, Хлеб 4550 x 1000 = 4550, Товар 8000 x 1000 = 8000, ИТОГ 17100 НАЛИЧНЫМИ 20000 СДАЧА 2900 ФД 2]",
                lines.subList(1, 5).toString());
        // The database keeps sums in whole units (171), while the tape shows hundredths.
        assertEquals(List.of("1|1|171|171|9999078900000001|2"),
                table("SELECT CH_NKL, CH_NCHECK, CH_SUM, CH_PAY_CASH, CH_FN_NUM, CH_FD_NUM FROM CHECKS"));
        assertEquals(List.of("Меркурий-185Ф|0000000001|9999078900000001"), table("SELECT KKT_MODEL, KKT_KKT_NUM, KKT_FN_NUM FROM KKT"));

        SaleTest.menu(main, R.id.menu_X_отчет);
        waitForOperation();
        // The last tape entry holds the newest document.
        assertEquals("X-ОТЧЕТ СМЕНА 1 ОТКРЫТА ЧЕКОВ 1 ПРОДАЖИ 17100 В КАССЕ 17100", lines.get(lines.size() - 1));

        SaleTest.menu(main, R.id.menu_ЗакрытьКассовуюСмену);
        // Closing the shift asks for confirmation first; the positive button lets it go on.
        SaleTest.press(SaleTest.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForOperation();
        assertFalse(rig.standIn.касса.сменаОткрыта);
        assertEquals("ЗАКРЫТИЕ СМЕНЫ 1 ЧЕКОВ 1 ПРОДАЖИ 17100", lines.get(lines.size() - 1));
    }

    @Test
    public void protocol3RegisterOverTcpFromTheSettingsScreen() throws Exception {
        MainActivity main = StartTest.start();
        // Protocol-10 rig; the TCP link needs no USB shadow.
        rig = new MercuryRig(10);
        chooseMercury(main, AppState.НазваниеККТ_Меркурий_3XX, "TCP/IP");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_3XX);
        assertEquals("Меркурий-185Ф", AppState.kkt.model);
        assertEquals("0000000001", AppState.kkt.kktNum);
        assertEquals("9999078900000001", AppState.kkt.fnNum);
        shiftSaleReportClose(main);
    }

    @Test
    public void protocol2RegisterOverUsbSerialFromTheSettingsScreen() throws Exception {
        MainActivity main = StartTest.start();
        rig = new MercuryRig(2);
        // The USB shadow is plugged into the rig's port before the settings try the serial link.
        ShadowUsbLink.подключить(rig.port);
        chooseMercury(main, AppState.НазваниеККТ_Меркурий_2XX, "USB Serial port");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_2XX);
        assertEquals("9999078900000001", AppState.kkt.fnNum);
        shiftSaleReportClose(main);
    }

    /** A register answering the other protocol than the chosen model's: the settings switch the driver (5014 / 5013). */
    @Test
    public void registerOfTheOtherProtocolSwitchesTheDriver() throws Exception {
        MainActivity main = StartTest.start();
        rig = new MercuryRig(10);
        ShadowUsbLink.подключить(rig.port);
        // The 2XX model is chosen while a protocol-10 register answers, so the settings are
        // expected to swap in the 3XX driver and rewrite the model choice.
        chooseMercury(main, AppState.НазваниеККТ_Меркурий_2XX, "USB Serial port");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_3XX);
        assertEquals(AppState.НазваниеККТ_Меркурий_3XX, KKT_Settings.Select_KKT.getText().toString());
        assertEquals("10.0.3", AppState.kkt.ВерсияПротокола);

        // The rig is closed and replaced, so the second choice meets a protocol-2 register.
        rig.close();
        rig = new MercuryRig(2);
        ShadowUsbLink.подключить(rig.port);
        chooseMercury(main, AppState.НазваниеККТ_Меркурий_3XX, "USB Serial port");
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_2XX);
        assertEquals(AppState.НазваниеККТ_Меркурий_2XX, KKT_Settings.Select_KKT.getText().toString());
        assertEquals("2.1.2", AppState.kkt.ВерсияПротокола);
    }

    /** The Bluetooth link: a paired device chosen in settings; its RFCOMM socket is relayed to the stand-in. */
    @Test
    public void protocol3RegisterOverBluetoothFromTheSettingsScreen() throws Exception {
        MainActivity main = StartTest.start();
        rig = new MercuryRig(10);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Mercury-185F");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // Relays bytes between the app's Bluetooth socket shadow and the rig's TCP port. This
        // thread forwards what the app writes, and a second thread carries the register's replies
        // back.
        Thread relay = new Thread(() -> {
            try (Socket cable = new Socket(InetAddress.getLoopbackAddress(), rig.port)) {
                while (AppState.bluetoothSocket == null) Thread.sleep(10);
                // The polling above ends only once the app has opened its socket, which happens
                // after the device is picked below.
                ShadowBluetoothSocket bt = shadowOf(AppState.bluetoothSocket);
                Thread back = new Thread(() -> copy(cable, bt));
                back.start();
                // The loop ends when read returns -1 at end of stream; any error ends the relay
                // quietly.
                byte[] b = new byte[1024];
                int n;
                while ((n = bt.getOutputStreamSink().read(b)) > 0) cable.getOutputStream().write(b, 0, n);
            } catch (Exception ignored) {
            }
        });
        // Started before the device is chosen, so it is already connected to the rig when the app
        // opens its socket.
        relay.start();

        SaleTest.menu(main, R.id.menu_Настройка);
        KKT_Settings settings = SaleTest.follow(main, KKT_Settings.class);
        settings.findViewById(R.id.KKT_Setting_KKT_Select).performClick();
        choosePopup(AppState.НазваниеККТ_Меркурий_3XX);
        settings.findViewById(R.id.KKT_Mercury_Интерфейс).performClick();
        choosePopup("Bluetooth");
        settings.findViewById(R.id.KKTSetting_KKT_Mercury_OK).performClick();
        // With Bluetooth, OK opens a list of paired devices; item 0 is the only device set as
        // bonded above.
        SaleTest.idle();
        AlertDialog devices = SaleTest.latestDialog();
        devices.getListView().performItemClick(null, 0, 0);
        // Waits until the app sets ПервоначальныйСтартСистемы after the Bluetooth choice.
        SaleTest.waitFor(() -> AppState.ПервоначальныйСтартСистемы);
        assertTrue(AppState.kkt.TekKKT instanceof KKT_Mercury_3XX);
        assertEquals("00:11:22:33:44:55", AppState.kkt.TekKKT.ПолучитьПараметр_S("MAC_Bluetooth"));
        // Exactly one command, 1, has reached the rig by this point.
        assertEquals(List.of(1), rig.commands());
        assertEquals(0, AppState.kkt.TekKKT.X_отчет().KOD);
        assertTrue(rig.standIn.касса.лента.get(0).startsWith("X-ОТЧЕТ"));
        relay.interrupt();
    }

    /**
     * The reply direction of the Bluetooth relay, copying until end of stream or any error.
     */
    private static void copy(Socket from, ShadowBluetoothSocket to) {
        try {
            byte[] b = new byte[1024];
            int n;
            while ((n = from.getInputStream().read(b)) > 0) to.getInputStreamFeeder().write(b, 0, n);
        } catch (Exception ignored) {
        }
    }
}
