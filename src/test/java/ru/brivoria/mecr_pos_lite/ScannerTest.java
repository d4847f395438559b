/*
 * Tests three ways a barcode reaches a sale or a directory card: a serial scanner on USB read by
 * ScannerService, an HID scanner whose key events the app learns to recognize, and the camera
 * screen whose decoder is fed a zxing-encoded frame. Each test drives real screens through
 * Screens, while android() does the service starting and stopping that Robolectric only records.
 * Shared static state in AppState is reset before every test, and ShadowUsbAsk keeps the pending
 * permission question so that a later ответить call can answer it. A USB test must call
 * подключитьСканер before revoking permission, and must call android() after each step that asks
 * for the service.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.Screens.click;
import static ru.brivoria.mecr_pos_lite.Screens.clickRow;
import static ru.brivoria.mecr_pos_lite.Screens.clickText;
import static ru.brivoria.mecr_pos_lite.Screens.dialog;
import static ru.brivoria.mecr_pos_lite.Screens.idle;
import static ru.brivoria.mecr_pos_lite.Screens.menu;
import static ru.brivoria.mecr_pos_lite.Screens.rows;
import static ru.brivoria.mecr_pos_lite.Screens.text;
import static ru.brivoria.mecr_pos_lite.Screens.type;
import static ru.brivoria.mecr_pos_lite.Screens.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Beer_Tap;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Beer_Tap_Card;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Product;
import ru.brivoria.mecr_pos_lite.scanner.CustomScannerActivity;
import ru.brivoria.standin.scanner.ScannerStandIn;

/** Barcode scanners (USB serial, HID keyboard, camera) and the screen that owns the scan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowUsbLink.class, ScannerTest.ShadowUsbAsk.class})
public class ScannerTest {

    // A 13-digit code used both as the product barcode given to addProduct and as the EAN_13 the
    // camera test encodes, so it has to stay encodable as EAN_13.
    static final String ШК = "4600000000015";
    /** The scanner test's QR: digits, GS, letters and signs. */
    static final String ТЕСТ_GS = "12\u001d3Aa!+=";
    // The descriptor the tests expect the app to keep as idHidScaner once the scanner is learned
    // (asserted after learning and again in the saved preferences).
    static final String HID_ID = "usb-hid-scanner";
    // Id 7 is copied into every KeyEvent that набрать builds, and the device itself is attached
    // through the shadow, so the app can tell this scanner's keys apart.
    static final InputDevice HID = InputDeviceBuilder.newBuilder().setId(7).setName("HID сканер").setDescriptor(HID_ID).build();
    // A second keyboard with its own descriptor; its keys must not count as coming from the
    // learned scanner.
    static final InputDevice КЛАВИАТУРА = InputDeviceBuilder.newBuilder().setId(8).setName("Клавиатура").setDescriptor("usb-keyboard").build();

    private final Application app = RuntimeEnvironment.getApplication();
    // Controllers built by android() for each recorded start of ScannerService; they are destroyed
    // on a recorded stop and in stop().
    private final List<ServiceController<ScannerService>> службы = new ArrayList<>();
    // Set only by подключитьСканер, so it stays null in the HID and camera tests, which is why
    // stop() checks it.
    private ScannerStandIn сканер;

    @Before
    public void reset() {
        SaleTest.reset();
        AppState.kkt.ПодключенUSB_сканер = false;
        AppState.kkt.ПодключенHID_сканер = false;
        AppState.kkt.ПодключенUSB_сканер_ServiceRun = false;
        AppState.kkt.idHidScaner = null;
        AppState.kkt.scannerHid = null;
        AppState.Serial_Scanner = null;
        // Empty, so that keys left over from an earlier test cannot prefix this test's first code.
        AppState.буферСканера = "";
        AppState.опросСканераШК.ОбслуживающаяАктивити = "";
        AppState.EGAIS_setting.BEER_TAP = false;
        // Cleared so that the assertNotNull in the serial test proves that this test's click asked
        // for permission.
        ShadowUsbAsk.вопрос = null;
    }

    @After
    public void stop() throws Exception {
        for (ServiceController<ScannerService> служба : службы) служба.destroy();
        waitFor("scanner service stopped", () -> !AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        if (AppState.Serial_Scanner != null) AppState.Serial_Scanner.disconnect();
        ShadowUsbLink.отключить();
        if (сканер != null) сканер.close();
    }

    @Test
    public void serialScannerSwitchedOnInSettingsAddsTheScannedGood() throws Exception {
        MainActivity main = StartTest.start();
        SaleTest.addProduct(101, "Хлеб", 45.50, 2, ШК);
        UsbDevice device = подключитьСканер();
        // Removes the permission that attaching the device gave, so the settings switch has to ask
        // the user.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).revokePermission(device, app.getPackageName());
        Screens screens = new Screens(main);
        menu(main, "Настройки");
        KKT_Settings settings = screens.open(KKT_Settings.class);

        click(settings, R.id.KKT_Setting_ВыборСканера);
        assertNotNull("Android asks the user for the device", ShadowUsbAsk.вопрос);
        assertFalse(AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        ShadowUsbAsk.ответить(true);
        // Starts the service that the permission answer asked for; without this call ServiceRun
        // would stay false.
        android();
        assertTrue(AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        assertTrue(((Switch) settings.findViewById(R.id.KKT_Setting_ВыборСканера)).isChecked());
        screens.back();
        android();
        // The choice is saved as JSON under "Сканер" only once settings is left, so the check
        // comes after back().
        assertTrue(new JSONObject(AppState.getSharedPreferences(app).getString("Сканер", "{}")).getBoolean("ПодключенUSB_сканер"));

        // without its CR suffix a code is dropped at the next silent read; with it, even in pieces, it is taken
        сканер.суффикс("");
        сканер.сканировать(ШК);
        // Real time rather than looper time, because the service reads the port on its own thread;
        // 1200 ms is more than a second of silence, so the partial code is dropped before idle()
        // runs.
        Thread.sleep(1200);
        idle();
        // Nothing is started, because the code without a suffix never completed.
        assertFalse(открывает(main, AddTovar.class));
        сканер.суффикс("\r\n");
        сканер.сканировать(ШК, 4);
        // Polled, because the serial read and the hand-off to the main thread happen in the
        // background.
        waitFor("line editor", () -> открывает(main, AddTovar.class));
        AddTovar editor = screens.open(AddTovar.class);
        // Processes the stop that AddTovar asked for when it took over the scanner.
        android();
        assertFalse("the screen that owns the scanner stops its service", AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        assertEquals("Хлеб", text(editor, R.id.Наименование_addTovar));
        click(editor, R.id.OK_addTovar);
        screens.back();
        // Back on the main screen the service is asked to start again, and android() performs it.
        android();
        assertTrue(AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        assertEquals(1, AppState.Товары.size());
        assertEquals("Хлеб", AppState.Товары.get(0).НаименованиеТовара);
        // The expected text is formatted in the default locale, like the screen's, so the decimal
        // separator matches whatever the locale is; one unit at 45.50 gives "Итого: 45.50" with a
        // dot separator.
        assertEquals(String.format("Итого: %.2f", 45.50), text(main, R.id.Сумма));
    }

    @Test
    public void hidScannerLearnedFromTheOnScreenCodeAddsTheScannedGood() throws Exception {
        MainActivity main = StartTest.start();
        SaleTest.addProduct(101, "Хлеб", 45.50, 2, ШК);
        Screens screens = new Screens(main);
        menu(main, "Настройки");
        KKT_Settings settings = screens.open(KKT_Settings.class);
        click(settings, R.id.KKT_Setting_ВыборСканераHID);
        // The learn dialog is the most recent dialog shown.
        Dialog learn = dialog();

        // ШК is a complete, CR-terminated code, but not the one the dialog expects, so no device
        // is recorded.
        набрать(learn::dispatchKeyEvent, HID, ШК + "\r");
        assertNull("another code does not identify the scanner", AppState.kkt.idHidScaner);
        // Only this code makes the app store the sending device's descriptor, turn the HID flag
        // on, toast and close the dialog.
        набрать(learn::dispatchKeyEvent, HID, "9980301379627\r");
        assertEquals(HID_ID, AppState.kkt.idHidScaner);
        assertTrue(AppState.kkt.ПодключенHID_сканер);
        assertEquals("Сканер: HID сканер подключен.", ShadowToast.getTextOfLatestToast());
        assertFalse(learn.isShowing());
        assertTrue(settings.findViewById(R.id.KKT_Setting_ТестСканера).isEnabled());
        screens.back();
        // The learned descriptor is persisted when settings closes.
        assertEquals(HID_ID, new JSONObject(AppState.getSharedPreferences(app).getString("Сканер", "{}")).getString("idHidScaner"));

        // Keys sent to the main activity from the learned device start AddTovar with the product
        // found by ШК.
        набрать(main::dispatchKeyEvent, HID, ШК + "\r");
        AddTovar editor = screens.open(AddTovar.class);
        click(editor, R.id.OK_addTovar);
        screens.back();
        assertEquals(1, AppState.Товары.size());
        assertEquals("Хлеб", AppState.Товары.get(0).НаименованиеТовара);
    }

    @Test
    public void scannerTestTellsWhetherGsComesThrough() throws Exception {
        // A saved HID scanner is written to preferences before start, so settings opens with the
        // switch on and the test button usable.
        AppState.getSharedPreferences(app).edit()
                .putString("Сканер", "{\"ПодключенHID_сканер\":true,\"idHidScaner\":\"" + HID_ID + "\"}").commit();
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Настройки");
        KKT_Settings settings = screens.open(KKT_Settings.class);
        assertTrue(((Switch) settings.findViewById(R.id.KKT_Setting_ВыборСканераHID)).isChecked());

        click(settings, R.id.KKT_Setting_ТестСканера);
        AlertDialog test = (AlertDialog) dialog();
        // The neutral button, which reruns the test, stays hidden until a verdict is shown.
        assertEquals(View.GONE, test.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // GS is typed as F8 by набрать, so a pass here means the app maps F8 back to the
        // separator.
        набрать(test::dispatchKeyEvent, HID, ТЕСТ_GS + "\r");
        // The prefix is compared exactly as the app spells it.
        assertTrue(SaleTest.message(test).startsWith("ТЕСТ УПЕШНО ПРОЙДЕН."));

        // Rerunning closes this dialog and opens a new one, which dialog() then returns.
        test.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog again = (AlertDialog) dialog();
        assertFalse(test.isShowing());
        // The same text with the GS removed gives a fail verdict.
        набрать(again::dispatchKeyEvent, HID, ТЕСТ_GS.replace("\u001d", "") + "\r");
        assertTrue(SaleTest.message(again).startsWith("ТЕСТ НЕ ПРОЙДЕН."));
        набрать(again::dispatchKeyEvent, HID, "12\r");
        // "12" is neither the test code nor the test code without GS, so the message stays the
        // earlier fail.
        assertTrue("another code gives no verdict", SaleTest.message(again).startsWith("ТЕСТ НЕ ПРОЙДЕН."));
    }

    /** A device with a camera the app may use. */
    private void камера() {
        // The camera feature and the CAMERA permission let the camera button open the scanner
        // screen without a prompt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Every sound the app loads is given a 200 ms MediaInfo, which ShadowMediaPlayer needs
        // before it will play that source.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The camera sees the code: zxing decodes the frame and the decoder hands the result on. */
    static void камераВидит(CustomScannerActivity camera, String text, BarcodeFormat format, int width, int height) throws Exception {
        // The size is taken from the matrix rather than from the arguments, because the writer may
        // return a matrix of a different size.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) pixels[y * code.getWidth() + x] = code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        BinaryBitmap frame = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        // The barcode view's private callback field is read by reflection, so the result goes down
        // the same path a camera frame would take.
        BarcodeCallback decoder = ReflectionHelpers.getField(
                ((DecoratedBarcodeView) camera.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView(), "callback");
        // If zxing cannot read the frame, decode throws and fails the test; the source image
        // passed is null.
        decoder.barcodeResult(new BarcodeResult(new MultiFormatReader().decode(frame), null));
        idle();
        // The scanner screen closes itself after one result, which Screens.back() then relies on.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraResultAddsTheGood() throws Exception {
        камера();
        MainActivity main = StartTest.start();
        SaleTest.addProduct(101, "Хлеб", 45.50, 2, ШК);
        Screens screens = new Screens(main);

        click(main, R.id.Main_Камера);
        камераВидит(screens.open(CustomScannerActivity.class), ШК, BarcodeFormat.EAN_13, 300, 100);
        // Back hands the scan result to the main screen, which starts AddTovar for the found
        // product.
        screens.back();

        AddTovar editor = screens.open(AddTovar.class);
        click(editor, R.id.OK_addTovar);
        screens.back();
        assertEquals(1, AppState.Товары.size());
        assertEquals("Хлеб", AppState.Товары.get(0).НаименованиеТовара);
    }

    @Test
    public void cameraReadsTheKegMarkOfABeerTap() throws Exception {
        камера();
        AppState.EGAIS_setting.BEER_TAP = true;
        MainActivity main = StartTest.start();
        // A draught product the new tap can be bound to; it has to exist before the product list
        // is opened.
        AppState.db.ДобавитьТоварВСправочник(30, "Пиво разливное", 0, 0, 150, 1, "л", 0, 0, "", true, 33, 1, 0, 12, false, 0, 41);
        Screens screens = new Screens(main);

        menu(main, "Пивные краны");
        click(screens.open(Spr_Beer_Tap.class), R.id.bt_AddBeerTap);
        Spr_Beer_Tap_Card card = screens.open(Spr_Beer_Tap_Card.class);
        type(card, R.id.Beer_Tap_Card_TapName, "Кран 1");
        click(card, R.id.Beer_Tap_Card_Tovar);
        ListView goods = screens.open(Spr_Product.class).findViewById(R.id.Product_myListview);
        // The product list fills in the background, so its rows are polled before one is clicked.
        waitFor("goods", () -> rows(goods).contains("Пиво разливное"));
        clickRow(goods, "Пиво разливное");
        screens.back();
        click(card, R.id.Beer_Tap_Card__Камера);
        // The keg mark is a square DATA_MATRIX, hence 300 by 300.
        камераВидит(screens.open(CustomScannerActivity.class), DirectoriesTest.МАРКА, BarcodeFormat.DATA_MATRIX, 300, 300);
        screens.back();
        assertEquals(DirectoriesTest.МАРКА, text(card, R.id.Beer_Tap_Card_Mark));
        clickText(card, "Сохранить");
        screens.back();
        // Saving writes one row with the tap name and the mark, shown joined by "|".
        assertEquals(List.of("Кран 1|" + DirectoriesTest.МАРКА), ProductDirectoryTest.table("SELECT BEER_TAP_NAME, BEER_TAP_MARK FROM BEER_TAP"));
    }

    @Test
    public void aScanGoesToTheScreenThatOwnsTheScanner() throws Exception {
        AppState.getSharedPreferences(app).edit().putString("Сканер", "{\"ПодключенUSB_сканер\":true}").commit();
        AppState.EGAIS_setting.BEER_TAP = true;
        UsbDevice device = подключитьСканер();
        // Revoked before start, so start-up must ask permission again; ответить(true) answers
        // before android() starts the service.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).revokePermission(device, app.getPackageName());
        MainActivity main = StartTest.start();
        SaleTest.addProduct(101, "Хлеб", 45.50, 2, ШК);
        ShadowUsbAsk.ответить(true);
        android();
        assertTrue("the saved scanner is opened again at the start", AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        Screens screens = new Screens(main);

        сканер.сканировать(ШК);
        waitFor("line editor", () -> открывает(main, AddTovar.class));
        // Removes the AddTovar start from the recorded list without opening it, so that
        // screens.open later finds the settings start instead.
        shadowOf(main).getNextStartedActivityForResult();

        menu(main, "Настройки");
        KKT_Settings settings = screens.open(KKT_Settings.class);
        click(settings, R.id.KKT_Setting_ТестСканера);
        AlertDialog test = (AlertDialog) dialog();
        // While the test dialog is open, the serial code goes to the test and not to a sale.
        сканер.сканировать(ТЕСТ_GS);
        waitFor("verdict", () -> SaleTest.message(test).startsWith("ТЕСТ УПЕШНО ПРОЙДЕН."));
        test.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screens.back();

        menu(main, "Пивные краны");
        Spr_Beer_Tap taps = screens.open(Spr_Beer_Tap.class);
        // Performs any service start or stop that opening the tap list asked for.
        android();
        click(taps, R.id.bt_AddBeerTap);
        Spr_Beer_Tap_Card card = screens.open(Spr_Beer_Tap_Card.class);
        // Same for the tap card, which must be listening before the mark is scanned.
        android();
        сканер.сканировать(DirectoriesTest.МАРКА);
        waitFor("keg mark", () -> text(card, R.id.Beer_Tap_Card_Mark).equals(DirectoriesTest.МАРКА));
        // The mark went only to the card: nothing was started and the sale is still empty.
        assertFalse(открывает(main, AddTovar.class));
        assertEquals(0, AppState.Товары.size());
    }

    @Test
    public void hidCodeEndsAtItsCrAndPartialInputIsDroppedAfterASecondOfSilence() throws Exception {
        MainActivity main = StartTest.start();
        SaleTest.addProduct(101, "Хлеб", 45.50, 2, ШК);
        SaleTest.addProduct(102, "Соль", 20.00, 2, "");
        Screens screens = new Screens(main);
        menu(main, "Настройки");
        KKT_Settings settings = screens.open(KKT_Settings.class);
        click(settings, R.id.KKT_Setting_ВыборСканераHID);
        Dialog learn = dialog();
        набрать(learn::dispatchKeyEvent, HID, "9980301379627");
        // Without CR the learn dialog only gathers the digits, and the silent second drops them,
        // so nothing is learned.
        секунда();
        assertEquals("Буфер сканера сброшен по таймауту. Возможно в настройках сканера отсутствует суффикс CR", ShadowToast.getTextOfLatestToast());
        assertNull(AppState.kkt.idHidScaner);
        набрать(learn::dispatchKeyEvent, HID, "9980301379627\r");
        screens.back();

        // the learnt scanner: a code without CR shows progress and is dropped a second later
        набрать(main::dispatchKeyEvent, HID, "460");
        // Gathered HID input shows the progress bar until the code ends or is dropped.
        assertEquals(View.VISIBLE, main.findViewById(R.id.Main_progressBar).getVisibility());
        секунда();
        assertEquals(View.GONE, main.findViewById(R.id.Main_progressBar).getVisibility());
        набрать(main::dispatchKeyEvent, HID, ШК + "\r");
        // The completed code reaches the data the line editor reads.
        assertEquals(ШК, AppState.данныеДобТовара.getInputKod());
        screens.open(AddTovar.class).findViewById(R.id.OK_addTovar).performClick();
        screens.back();

        // another keyboard: its keys gather in the session's scanner buffer, a second of silence clears it
        набрать(main::dispatchKeyEvent, КЛАВИАТУРА, "99");
        секунда();
        набрать(main::dispatchKeyEvent, КЛАВИАТУРА, "102\r");
        screens.open(AddTovar.class).findViewById(R.id.OK_addTovar).performClick();
        screens.back();
        assertEquals(2, AppState.Товары.size());
        assertEquals("Соль", AppState.Товары.get(1).НаименованиеТовара);
    }

    // ---------------------------------------------------------------- the devices and Android's part

    /** The stand-in scanner on a USB cable: a CDC ACM device (control interface, then data). */
    private UsbDevice подключитьСканер() throws Exception {
        // A fresh ScannerStandIn per call; stop() closes it.
        сканер = new ScannerStandIn(0, "\r");
        // A CDC control interface: communications class, subclass 2 (abstract control model),
        // protocol 1.
        UsbInterface control = new UsbInterface(0, 0, "CDC Control", UsbConstants.USB_CLASS_COMM, 2, 1);
        // Endpoint 0x83 is IN number 3 (bit 0x80 marks IN), an interrupt endpoint with an 8-byte
        // packet and an interval of 10.
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        return ShadowUsbLink.подключить(сканер.port(), 0x1234, 0x5678, "Scanner", "Barcode Scanner", control);
    }

    /** The keyboard device types the text: key down and up of each character; GS comes as F8, CR as Enter. */
    static void набрать(Consumer<KeyEvent> окно, InputDevice device, String text) {
        // The virtual keyboard map turns a character into its full key sequence, including any
        // shift key events.
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (char c : text.toCharArray()) {
            // Enter and F8 have no character of their own, so they are mapped by hand; 0 marks a
            // character to be looked up in the map.
            int key = c == '\r' ? KeyEvent.KEYCODE_ENTER : c == 0x1D ? KeyEvent.KEYCODE_F8 : 0;
            KeyEvent[] events = key != 0 ? new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, key), new KeyEvent(KeyEvent.ACTION_UP, key)}
                    : map.getEvents(new char[]{c});
            for (KeyEvent e : events) {
                // The map's events carry no device, so each one is rebuilt with the device's id
                // while its timing, action, key and meta state are kept.
                KeyEvent event = new KeyEvent(e.getDownTime(), e.getEventTime(), e.getAction(), e.getKeyCode(), 0, e.getMetaState(), device.getId(), 0);
                // getDevice() would otherwise return nothing useful in Robolectric; the app checks
                // the device's descriptor.
                shadowOf(event).setDevice(device);
                окно.accept(event);
            }
        }
        // A single idle after the whole text, so handlers see all the keys of a code before any
        // timer runs.
        idle();
    }

    /** The screen has started this activity (the latest start, not yet opened). */
    private static boolean открывает(Activity from, Class<?> cls) {
        // Only a peek; the start stays recorded, so Screens.open can still take it.
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        return next != null && next.intent.getComponent().getClassName().equals(cls.getName());
    }

    private static void секунда() {
        // 1100 ms on the main looper clock only, just over the one-second silence after which the
        // app clears the buffer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Android's part for the scanner service, which Robolectric only records: started and stopped as the screens ask. */
    private void android() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // Stops are handled before starts, so a stop and a start recorded together leave exactly
        // one running service.
        for (Intent i; (i = shadow.getNextStoppedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(ScannerService.class.getName())) continue;
            // Every controller is destroyed, not only the one the intent names.
            for (ServiceController<ScannerService> служба : службы) служба.destroy();
            службы.clear();
            waitFor("scanner service stopped", () -> !AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        }
        for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(ScannerService.class.getName())) continue;
            // Start ids count up from 1 with the number of services built so far.
            службы.add(Robolectric.buildService(ScannerService.class, i).create().startCommand(0, службы.size() + 1));
            waitFor("scanner service running", () -> AppState.kkt.ПодключенUSB_сканер_ServiceRun);
        }
    }

    /** Android asks the user before an app opens a USB device; until then there is no connection. */
    @Implements(UsbManager.class)
    public static class ShadowUsbAsk extends ShadowUsbManager {
        /**
         * Static, so that ответить can reach what requestPermission saved; a second request
         * replaces the first.
         */
        static PendingIntent вопрос;
        static UsbDevice устройство;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Without permission there is no connection, so the app cannot open the port until the
            // user agrees.
            return hasPermission(device) ? super.openDevice(device) : null;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            устройство = device;
            вопрос = pi;
        }

        /** The user answers; the app hears it by the broadcast it gave with the question. */
        static void ответить(boolean да) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Only a yes re-adds the device with its permission granted; after a no it stays
            // without permission.
            if (да) shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(устройство, true);
            // The reply travels as a broadcast through the app's own PendingIntent, with the
            // device and the granted flag as extras.
            вопрос.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, устройство).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, да));
            // Delivers the broadcast so that the app reacts before the caller goes on.
            idle();
        }
    }
}
