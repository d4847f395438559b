/*
 * Robolectric tests of the product directory and the product card: folders and goods added, edited
 * and renamed by hand, barcodes entered by typing, by HID scanner keystrokes and by camera,
 * uniqueness checks on code and barcode, and a read-only card while cloud sync is active. The
 * Screens helper tracks the activity stack: open waits for and returns the next activity of a
 * class, back closes the top one, and top returns the current one. Each test checks the resulting
 * PRODUCT, PRODUCT_FOLDER and CHECKS rows through SQL, and one sells an edited good from the main
 * screen to show the new price is used.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.DirectoriesTest.popup;
import static ru.brivoria.mecr_pos_lite.DirectoriesTest.typeInto;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.shows;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;
import static ru.brivoria.mecr_pos_lite.Screens.click;
import static ru.brivoria.mecr_pos_lite.Screens.clickRow;
import static ru.brivoria.mecr_pos_lite.Screens.dialog;
import static ru.brivoria.mecr_pos_lite.Screens.find;
import static ru.brivoria.mecr_pos_lite.Screens.longClickRow;
import static ru.brivoria.mecr_pos_lite.Screens.menu;
import static ru.brivoria.mecr_pos_lite.Screens.press;
import static ru.brivoria.mecr_pos_lite.Screens.rows;
import static ru.brivoria.mecr_pos_lite.Screens.text;
import static ru.brivoria.mecr_pos_lite.Screens.type;
import static ru.brivoria.mecr_pos_lite.Screens.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Agent;
import ru.brivoria.mecr_pos_lite.Forms.Spr_AgentOperation;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Product;
import ru.brivoria.mecr_pos_lite.Forms.Spr_ProductCard;
import ru.brivoria.mecr_pos_lite.scanner.CustomScannerActivity;

/** Goods and folders added and edited by hand in the products directory (the product card), from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductCardTest {

    /**
     * The test application, used for shared preferences, package-manager features and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Beyond SaleTest.reset, clears the folder navigation stack and every HID scanner field, so a
     * scanner set up by one test cannot route keystrokes in another.
     */
    @Before
    public void reset() {
        SaleTest.reset();
        AppState.Folder_Stack.clear();
        AppState.kkt.ПодключенHID_сканер = false;
        AppState.kkt.idHidScaner = null;
        AppState.kkt.scannerHid = null;
        AppState.опросСканераШК.ОбслуживающаяАктивити = "";
    }

    /** The directory's add-good button: a new card with its name, price and VAT rate. */
    static Spr_ProductCard newGood(Screens screens, String name, String price) {
        click(screens.top(), R.id.Product_кн_ДобавитьТовар);
        Spr_ProductCard card = screens.open(Spr_ProductCard.class);
        type(card, R.id.ProductCard_Наименование, name);
        type(card, R.id.ProductCard_Цена, price);
        click(card, R.id.ProductCard_НалоговаяСтавка);
        popup("НДС 10%");
        return card;
    }

    static Spr_Product directory(MainActivity main, Screens screens) {
        menu(main, "Справочник товаров");
        return screens.open(Spr_Product.class);
    }

    @Test
    public void goodsAddedInANewFolderByTheCardAreSoldAtTheEditedPrice() throws Exception {
        // The scanner preference is written before start so the app picks up the HID scanner with
        // the id ScannerTest.HID_ID on startup.
        AppState.getSharedPreferences(app).edit()
                .putString("Сканер", "{\"ПодключенHID_сканер\":true,\"idHidScaner\":\"" + ScannerTest.HID_ID + "\"}").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // ShadowMediaPlayer needs media info for a source before it can prepare it; every sound is
        // given 200 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(200, 0));
        MainActivity main = DirectoriesTest.startWithOpenShift();
        AppState.db.ДобавитьАгентаВСправочник("ИП Агентов", 4, "", "", "", "", "", "", "9123456789", DirectoriesTest.ИНН, "ООО Поставщик");
        Screens screens = new Screens(main);
        Spr_AgentOperation opers = AgentOperationTest.open(main, screens);
        // The two agent operations are created in order, so "Оплата услуг связи" gets code 2,
        // which PROD_AGENTS_OP later shows.
        for (String operation : new String[]{"Приём платежей", "Оплата услуг связи"}) {
            click(opers, R.id.agent_кн_Добавить);
            AgentOperationTest.name(operation);
        }
        screens.back();
        Spr_Product products = directory(main, screens);

        click(products, R.id.Product_кн_ДобавитьПапку);
        typeInto(dialog().getWindow().getDecorView(), "Напитки");
        press(android.R.id.button1);
        // Opens the new folder; goods added next are placed in it, with folder code 1.
        clickRow(shows(products, "Напитки"), "Напитки");

        // the first barcode typed, the second from the HID scanner
        Spr_ProductCard card = newGood(screens, "Квас", "55.50");
        assertEquals("\\Напитки\\", text(card, R.id.ProductCard_Folder));
        type(card, R.id.ProductCard_ШтрихКод, "4600000000015");
        click(card, R.id.ProductCard_кн_Сохранить);
        screens.back();
        card = newGood(screens, "Морс", "70");
        // The HID keystrokes end with "\r", after which the scanned code is placed in the barcode
        // field.
        ScannerTest.набрать(card::dispatchKeyEvent, ScannerTest.HID, "4600000000022\r");
        assertEquals("4600000000022", text(card, R.id.ProductCard_ШтрихКод));
        click(card, R.id.ProductCard_кн_Сохранить);
        screens.back();
        // ".." is the row that leads back up to the parent folder.
        shows(products, "..", "Квас", "Морс");
        // Codes 1 and 2 are assigned in creation order, both goods are in folder 1 with VAT type
        // 2, and the prices are stored as typed.
        assertEquals(List.of("1|Квас|1|55.5|4600000000015|2", "2|Морс|1|70|4600000000022|2"),
                table("SELECT PROD_CODE, PROD_NAME, PROD_FOLDER_CODE, PROD_PRICE, PROD_SHTRIH_KOD, PROD_TAX FROM PRODUCT ORDER BY PROD_CODE"));

        // Квас's barcode read by the camera for a third good is refused with the database's message
        card = newGood(screens, "Сок", "40");
        click(card, R.id.ProductCard_Камера);
        ScannerTest.камераВидит(screens.open(CustomScannerActivity.class), "4600000000015", BarcodeFormat.EAN_13, 300, 100);
        screens.back();
        click(card, R.id.ProductCard_кн_Сохранить);
        assertEquals("Штрих код не уникален ( 4600000000015 )", SaleTest.message(dialog()));
        press(android.R.id.button1);
        // A refused save leaves the card open; the following back discards this third good.
        assertFalse(card.isFinishing());
        screens.back();

        // a scan in the directory finds the good; its card changes the price and gives it an agent and an operation
        ScannerTest.набрать(products::dispatchKeyEvent, ScannerTest.HID, "4600000000022\r");
        // A scan on the directory screen fills the search field, which narrows the list to Морс.
        assertEquals("4600000000022", text(products, R.id.Product_Поиск));
        longClickRow(shows(products, "Морс"), "Морс");
        click(products, R.id.Product_Menu_Select_Edit);
        card = screens.open(Spr_ProductCard.class);
        assertEquals("70.00", text(card, R.id.ProductCard_Цена));
        type(card, R.id.ProductCard_Цена, "75");
        click(card, R.id.ProductCard_Агент);
        Spr_Agent agents = screens.open(Spr_Agent.class);
        ListView agentList = agents.findViewById(R.id.agent_myListview);
        // The agent list fills asynchronously, so the test waits for its single row before
        // clicking it.
        waitFor("agents", () -> rows(agentList).equals(List.of("ИП Агентов")));
        clickRow(agentList, "ИП Агентов");
        screens.back();
        click(card, R.id.Агент_опер_);
        Spr_AgentOperation operations = screens.open(Spr_AgentOperation.class);
        ListView operationList = operations.findViewById(R.id.agent_op_myListview);
        waitFor("operations", () -> rows(operationList).size() == 2);
        clickRow(operationList, "Оплата услуг связи");
        screens.back();
        assertEquals("Оплата услуг связи", text(card, R.id.Агент_опер_));
        click(card, R.id.ProductCard_кн_Сохранить);
        screens.back();
        // The edited good keeps code 2 and now has price 75, agent 1 and operation 2.
        assertEquals(List.of("2|75|1|2"), table("SELECT PROD_CODE, PROD_PRICE, PROD_AGENT, PROD_AGENTS_OP FROM PRODUCT WHERE PROD_NAME = 'Морс'"));
        // Closes the directory, leaving the main screen on top.
        screens.back();

        // sold from the main screen by its barcode
        click(main, R.id.Main_ПоКоду);
        typeInto(dialog().getWindow().getDecorView(), "4600000000022");
        press(android.R.id.button1);
        AddTovar editor = screens.open(AddTovar.class);
        // Adding by barcode opens the line editor with the card's new price of 75.00.
        assertEquals("75.00", text(editor, R.id.Цена_addTovar));
        click(editor, R.id.OK_addTovar);
        screens.back();
        click(main, R.id.ПробитьЧек_Main);
        Oplata pay = screens.open(Oplata.class);
        type(pay, R.id.Наличными_Oplata, "100");
        click(pay, R.id.Оплатить_Oplata);
        waitFor("receipt paid", pay::isFinishing);
        screens.back();
        // The receipt is paid with 100 in cash, and its recorded sum is 75, the edited price.
        assertEquals(List.of("75"), table("SELECT CH_SUM FROM CHECKS"));
    }

    @Test
    public void cardRefusesAnEmptyNameAndATakenCodeAndStaysOpen() throws Exception {
        MainActivity main = StartTest.start();
        // Квас is written straight to the database with code 10 so the card below can collide with
        // it.
        AppState.db.ДобавитьТоварВСправочник(10, "Квас", 0, 0, 55.5, 0, "", 0, 0, "", false, 1, 2, 0, 0, false, 0, 0);
        Screens screens = new Screens(main);
        directory(main, screens);
        Spr_ProductCard card = newGood(screens, "", "20");

        click(card, R.id.ProductCard_кн_Сохранить);
        assertEquals("Введите наименование товара", DirectoriesTest.error(card, R.id.ProductCard_Наименование1));
        type(card, R.id.ProductCard_Наименование, "Морс");
        type(card, R.id.ProductCard_Код, "10");
        click(card, R.id.ProductCard_кн_Сохранить);
        // A taken code is refused in a dialog and the card stays open; the table still holds only
        // Квас.
        assertEquals("Код не уникален (10 )", SaleTest.message(dialog()));
        assertFalse(card.isFinishing());
        assertEquals(List.of("10|Квас"), table("SELECT PROD_CODE, PROD_NAME FROM PRODUCT"));
    }

    @Test
    public void folderIsRenamedByEditKeepingItsCodeAndGoods() throws Exception {
        MainActivity main = StartTest.start();
        AppState.db.ДобавитьГруппуТовараВСправочник(5, "Напитки", 0);
        AppState.db.ДобавитьТоварВСправочник(10, "Квас", 0, 5, 55.5, 0, "", 0, 0, "", false, 1, 2, 0, 0, false, 0, 0);
        Screens screens = new Screens(main);
        Spr_Product products = directory(main, screens);

        longClickRow(shows(products, "Напитки"), "Напитки");
        click(products, R.id.Product_Menu_Select_Edit);
        EditText name = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals("Напитки", name.getText().toString());
        // A name of only a space counts as empty and keeps the dialog open.
        name.setText(" ");
        press(android.R.id.button1);
        assertTrue("an empty name keeps the dialog open", dialog().isShowing());
        name.setText("Соки и воды");
        press(android.R.id.button1);
        shows(products, "Соки и воды");
        // Renaming keeps the folder's code 5, so Квас still points to it through PROD_FOLDER_CODE
        // 5.
        assertEquals(List.of("5|Соки и воды|0"), table("SELECT PROD_CODE, PROD_NAME, PROD_FOLDER_CODE FROM PRODUCT_FOLDER"));
        assertEquals(List.of("Квас|5"), table("SELECT PROD_NAME, PROD_FOLDER_CODE FROM PRODUCT"));
    }

    @Test
    public void cardOpensReadOnlyWhileCloudBaseIsActive() throws Exception {
        // Cloud sync is switched on in preferences before start; while it is active the card still
        // shows the good but its Save button is disabled.
        AppState.getSharedPreferences(app).edit()
                .putString("CloudBaseSetting", "{\"key\":\"k\",\"active\":true,\"periodicity\":60}").commit();
        MainActivity main = StartTest.start();
        AppState.db.ДобавитьТоварВСправочник(10, "Квас", 0, 0, 55.5, 0, "", 0, 0, "", false, 1, 2, 0, 0, false, 0, 0);
        Screens screens = new Screens(main);
        Spr_Product products = directory(main, screens);
        longClickRow(shows(products, "Квас"), "Квас");
        click(products, R.id.Product_Menu_Select_Edit);
        Spr_ProductCard card = screens.open(Spr_ProductCard.class);
        assertEquals("Квас", text(card, R.id.ProductCard_Наименование));
        assertFalse(card.findViewById(R.id.ProductCard_кн_Сохранить).isEnabled());
    }
}
