/*
 * Robolectric tests that drive the product directory the way a user would, then check both the
 * list views and the PRODUCT and PRODUCT_FOLDER tables through raw SQL. Each test writes a CSV
 * into the public Downloads folder with downloads, starts the app and opens the directory. It then
 * loads the file with importFile, which walks the import screen, the file navigator and the
 * background load. shows waits for the list to settle on an exact set of rows, and table turns a
 * query into "a|b" strings so whole rows can be compared. reset clears the static AppState before
 * each test so receipt lines, folder navigation and the back-lock flag do not leak between tests.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.brivoria.mecr_pos_lite.Screens.click;
import static ru.brivoria.mecr_pos_lite.Screens.clickRow;
import static ru.brivoria.mecr_pos_lite.Screens.longClickRow;
import static ru.brivoria.mecr_pos_lite.Screens.menu;
import static ru.brivoria.mecr_pos_lite.Screens.press;
import static ru.brivoria.mecr_pos_lite.Screens.rows;
import static ru.brivoria.mecr_pos_lite.Screens.text;
import static ru.brivoria.mecr_pos_lite.Screens.type;
import static ru.brivoria.mecr_pos_lite.Screens.waitFor;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.Export_Product;
import ru.brivoria.mecr_pos_lite.Forms.FileNavigator;
import ru.brivoria.mecr_pos_lite.Forms.ImportProduct;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Product;

/** The products directory, its import and export, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductDirectoryTest {

    /** Two folders and five goods; the beer is a weight good sold from a tap. */
    static final String CSV = "CODE;NAME;THIS_FOLDER;FOLDER_CODE;PRICE;TYPE;UNIT;SHTRIH_KOD;PRODUCT_TYPE_CODE;TAX;MARKED_TYPE\n"
            + "1;Напитки;1;0\n"
            + "2;Выпечка;1;0\n"
            + "10;Квас;0;1;55,50;0;;4600000000010;1;1;0\n"
            + "11;Морс;0;1;70;0;шт;;1;1;0\n"
            + "20;Батон;0;2;45;0;;;1;2;0\n"
            + "21;Булочка;0;2;25,10;0;;;1;2;0\n"
            + "30;Пиво разливное;0;0;150;1;л;;33;1;12\n";

    @Before
    public void reset() {
        // The directory's folder navigation lives in this static stack; without clearing it a test
        // could open inside a folder left by an earlier test.
        AppState.Folder_Stack.clear();
        AppState.Товары.clear();
        // Starts receipt line numbering from zero for the picking test.
        AppState.ПоследнийНомерПозиции = 0;
        // importFile waits for this flag to be false, so a true left over from an earlier test
        // would keep that wait from ending.
        AppState.ЗапретитьВыходНазад = false;
    }

    /**
     * Writes the text in the given charset (the CSV tests use windows-1251) into the public
     * Downloads folder, creating the folder first. Files.write truncates an existing file, so a
     * second call with the same name replaces the content.
     */
    static File downloads(String name, String content, Charset charset) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(charset));
        return file;
    }

    /** Products menu → Импорт → choose the file in the navigator → Загрузить; returns the import log. */
    static String importFile(Screens screens, String fileName) {
        // The directory screen must be on top, since the Импорт menu item belongs to it.
        menu(screens.top(), "Импорт");
        ImportProduct imp = screens.open(ImportProduct.class);
        click(imp, R.id.Загрузка_кнВыбрать);
        FileNavigator nav = screens.open(FileNavigator.class);
        // Picking a row and going back returns the chosen path to the import screen, where the
        // endsWith check confirms that the file reached it.
        clickRow(nav.findViewById(R.id.FileNavigator_ListView), fileName);
        screens.back();
        assertTrue(text(imp, R.id.Загрузка_Маршрут).endsWith(fileName));
        click(imp, R.id.Загрузка_кнЗагрузить);
        // Both outcomes end the first wait, so a failed load returns its log to the caller instead
        // of timing out here.
        waitFor("import", () -> text(imp, R.id.Загрузка_Монитор).contains("Загрузка выполнена")
                || text(imp, R.id.Загрузка_Монитор).contains("Ошибка"));
        // The monitor text can change before the background task ends; waiting for
        // ЗапретитьВыходНазад to clear makes sure the task is done before the log is read and the
        // screen is left.
        waitFor("import task end", () -> !AppState.ЗапретитьВыходНазад);
        String log = text(imp, R.id.Загрузка_Монитор);
        screens.back();
        return log;
    }

    /** Waits until the directory lists these rows. */
    static ListView shows(Spr_Product products, String... names) {
        ListView list = products.findViewById(R.id.Product_myListview);
        // The rows must match in order and in number, so an extra row, a missing row or a
        // different order keeps the wait going until it gives up.
        waitFor(List.of(names) + " in the list", () -> rows(list).equals(List.of(names)));
        return list;
    }

    /**
     * Each result row becomes its columns joined with "|", for example "Морс|2" for name and
     * folder code. Queries without ORDER BY are used only where a single row or the table's own
     * order is expected.
     */
    static List<String> table(String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = AppState.db.getmDB().rawQuery(sql, null);
        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
            out.add(String.join("|", row));
        }
        c.close();
        return out;
    }

    @Test
    public void importedGoodsAreFoundMovedAndPickedIntoTheReceipt() throws Exception {
        // The file holds 2 folders and 5 goods, so a complete load reports 7.
        downloads("tovar.csv", CSV, Charset.forName("windows-1251"));
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);

        menu(main, "Справочник товаров");
        Spr_Product products = screens.open(Spr_Product.class);
        String log = importFile(screens, "tovar.csv");
        assertTrue(log, log.contains("Загружено: 7"));

        // The root shows the two folders whose FOLDER_CODE is 0 and the one good at the root, the
        // beer.
        ListView list = shows(products, "Выпечка", "Напитки", "Пиво разливное");
        clickRow(list, "Напитки");
        // Inside a folder a ".." row comes first, for going back up.
        list = shows(products, "..", "Квас", "Морс");
        assertEquals("\\Напитки\\", text(products, R.id.Product_Маршрут));

        // Морс goes to Выпечка, chosen in the folder tree with a long press and OK.
        longClickRow(list, "Морс");
        // A long press starts selection mode and marks the row, and the selection bar counts the
        // marks.
        assertEquals("Отмечено: 1", text(products, R.id.Product_Menu_Select_Text));
        click(products, R.id.Product_Menu_Select_Move);
        ProductFolderTree tree = screens.open(ProductFolderTree.class);
        ListView folders = tree.findViewById(R.id.folderTree_ListView);
        // The folder tree lists the root, "Справочник", followed by the two folders.
        assertEquals(List.of("Справочник", "Выпечка", "Напитки"), rows(folders));
        longClickRow(folders, "Выпечка");
        menu(tree, "ОК");
        screens.back();
        list = shows(products, "..", "Квас");
        // Folder code 2 is Выпечка, so the move is stored in the table and not only shown on
        // screen.
        assertEquals(List.of("Морс|2"), table("SELECT PROD_NAME, PROD_FOLDER_CODE FROM PRODUCT WHERE PROD_CODE = 11"));

        // The lower-case "бул" finds "Булочка", and the search drops the ".." row and the other
        // goods.
        type(products, R.id.Product_Поиск, "бул");
        list = shows(products, "Булочка");
        // The CSV price "25,10" with a comma is shown as "25.10". getView renders the first row so
        // that its price field can be read.
        assertEquals("25.10", rowText(list.getAdapter().getView(0, null, list), R.id.Product_Цена));
        screens.back();

        // Добавить on the main screen opens the directory for a pick; the picked good is a receipt line.
        click(main, R.id.Main_Добавить);
        Spr_Product pick = screens.open(Spr_Product.class);
        // The new directory screen opens inside Напитки, where the earlier one was left, not at
        // the root.
        list = shows(pick, "..", "Квас");
        clickRow(list, "Квас");
        // In pick mode a click on a good closes the directory and opens the line editor instead of
        // entering the good.
        assertTrue(pick.isFinishing());
        AddTovar editor = screens.open(AddTovar.class);
        // The editor takes the price from the directory: "55,50" in the file becomes "55.50".
        assertEquals("55.50", text(editor, R.id.Цена_addTovar));
        click(editor, R.id.OK_addTovar);
        screens.back();
        assertEquals(1, AppState.Товары.size());
        assertEquals("Квас", AppState.Товары.get(0).НаименованиеТовара);
        // The receipt line carries the SHTRIH_KOD column of the CSV as its EAN.
        assertEquals("4600000000010", AppState.Товары.get(0).EAN);
        assertEquals("Итого: 55.50", text(main, R.id.Сумма));
    }

    static String rowText(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void exportedJsonReadsBackIntoTheSameDirectory() throws Exception {
        downloads("tovar.csv", CSV, Charset.forName("windows-1251"));
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник товаров");
        Spr_Product products = screens.open(Spr_Product.class);
        importFile(screens, "tovar.csv");
        String goods = "SELECT PROD_CODE, PROD_NAME, PROD_FOLDER_CODE, PROD_PRICE, PROD_TYPE, PROD_UNIT, PROD_SHTRIH_KOD, PROD_PRODUCT_TYPE_CODE, PROD_TAX, PROD_MARKED_TYPE FROM PRODUCT ORDER BY PROD_CODE";
        String folders = "SELECT PROD_CODE, PROD_NAME, PROD_FOLDER_CODE FROM PRODUCT_FOLDER ORDER BY PROD_CODE";
        List<String> before = table(goods);
        // The 5 goods and 2 folders together must match the 7 loaded rows before the export
        // starts.
        assertEquals(7, before.size() + table(folders).size());

        menu(products, "Экспорт");
        Activity export = screens.open(Export_Product.class);
        // Chooses JSON instead of the default format before starting the export.
        click(export, R.id.кнJSON);
        click(export, R.id.ВыгрузкаТовары_кнВыгрузить);
        waitFor("export", () -> text(export, R.id.ВыгрузкаТовары_Монитор).contains("Выгрузка выполнена"));
        // The export names the file after today's date in dd.MM.yyyy form, so the test builds the
        // same name to find it.
        File json = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Tovar_" + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()) + ".json");
        assertTrue(text(export, R.id.ВыгрузкаТовары_Монитор).contains(json.getName()));
        String written = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        // The JSON starts with a "base" array, and its first entry is folder 1, exported with its
        // folder flag and a parent code of 0.
        assertTrue(written, written.startsWith("{\"base\":[{\"code\":1,\"name\":\"Напитки\",\"this_folder\":1,\"folder_code\":0}"));
        // Prices are written as whole kopecks: 25,10 becomes 2510.
        assertTrue(written, written.contains("\"name\":\"Булочка\",\"price\":2510"));
        screens.back();

        // Removing the beer before the reimport means the JSON load has to restore it for the
        // table to equal the snapshot taken before the export.
        AppState.db.getmDB().execSQL("DELETE FROM PRODUCT WHERE PROD_CODE = 30");
        String log = importFile(screens, json.getName());
        // The count is again 7, so the rows that still exist are loaded again as well, and the
        // table equality shows they leave no duplicates.
        assertTrue(log, log.contains("Загружено: 7"));
        assertEquals(before, table(goods));
        assertEquals(List.of("1|Напитки|0", "2|Выпечка|0"), table(folders));
    }

    @Test
    public void csvWithoutNameColumnIsRefusedAndTheDirectoryKept() throws Exception {
        downloads("tovar.csv", CSV, Charset.forName("windows-1251"));
        // The header has CODE and PRICE but names its name column TITLE, so the required NAME
        // column is missing.
        downloads("bad.csv", "CODE;TITLE;PRICE\n5;Чай;10\n", Charset.forName("windows-1251"));
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник товаров");
        screens.open(Spr_Product.class);
        importFile(screens, "tovar.csv");

        String log = importFile(screens, "bad.csv");
        assertTrue(log, log.contains("Ошибка: Неверный формат файла. Не все обязательные поля присутствуют. Отсутствуют: NAME"));
        // The 5 goods and 2 folders from the first import are still there, so the refused file
        // does not clear the directory.
        assertEquals(5, table("SELECT * FROM PRODUCT").size());
        assertEquals(2, table("SELECT * FROM PRODUCT_FOLDER").size());
    }

    @Test
    public void csvFolderRowsLoadBeforeTheGoodsListedAboveThem() throws Exception {
        // The good comes before its folder in the file; the first pass loads folders, the second goods.
        downloads("order.csv", "NAME;CODE;FOLDER_CODE;THIS_FOLDER;PRICE\nСок;7;3;0;12,5\nСоки;3;0;1;\n",
                Charset.forName("windows-1251"));
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник товаров");
        screens.open(Spr_Product.class);
        String log = importFile(screens, "order.csv");
        assertTrue(log, log.contains("Загружено: 2"));
        // The price "12,5" reads as 12.50; multiplying by 100 and casting gives 1250, which avoids
        // comparing floating-point text. The good keeps folder code 3 even though that folder
        // appears later in the file.
        assertEquals(List.of("7|Сок|3|1250"), table("SELECT PROD_CODE, PROD_NAME, PROD_FOLDER_CODE, CAST(PROD_PRICE * 100 AS INTEGER) FROM PRODUCT"));
        assertEquals(List.of("3|Соки"), table("SELECT PROD_CODE, PROD_NAME FROM PRODUCT_FOLDER"));
    }

    @Test
    public void twoMarkedFoldersMovedIntoTheSecondLeaveItWhereItWas() throws Exception {
        downloads("tovar.csv", CSV, Charset.forName("windows-1251"));
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник товаров");
        Spr_Product products = screens.open(Spr_Product.class);
        importFile(screens, "tovar.csv");
        ListView list = shows(products, "Выпечка", "Напитки", "Пиво разливное");

        // The long press turns on selection mode, and in that mode a plain click on Выпечка adds a
        // second mark instead of opening the folder.
        longClickRow(list, "Напитки");
        clickRow(list, "Выпечка");
        assertEquals("Отмечено: 2", text(products, R.id.Product_Menu_Select_Text));
        click(products, R.id.Product_Menu_Select_Move);
        ProductFolderTree tree = screens.open(ProductFolderTree.class);
        longClickRow(tree.findViewById(R.id.folderTree_ListView), "Выпечка");
        menu(tree, "ОК");
        screens.back();
        // Напитки goes into Выпечка; Выпечка cannot go into itself and stays at the root.
        shows(products, "Выпечка", "Пиво разливное");
        // Напитки now has parent code 2, Выпечка, while Выпечка keeps parent 0.
        assertEquals(List.of("1|Напитки|2", "2|Выпечка|0"),
                table("SELECT PROD_CODE, PROD_NAME, PROD_FOLDER_CODE FROM PRODUCT_FOLDER ORDER BY PROD_CODE"));
    }

    @Test
    public void csvWithTheFolderFlagLastLoadsAndARefusedRowIsCountedAsSkipped() throws Exception {
        // Goods leave the last column, THIS_FOLDER, empty; code 11 comes twice.
        downloads("last.csv", "CODE;NAME;PRICE;THIS_FOLDER\n1;Напитки;;1\n10;Квас;55;\n11;Морс;70;\n11;Морс 2;70;\n",
                Charset.forName("windows-1251"));
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник товаров");
        screens.open(Spr_Product.class);
        String log = importFile(screens, "last.csv");
        // Of the four data rows, three load and the second code 11 is skipped; the log names the
        // code that repeats.
        assertTrue(log, log.contains("Загружено: 3") && log.contains("Пропущено: 1") && log.contains("Код не уникален (11 )"));
        // The first row with code 11 wins, so "Морс" is kept and "Морс 2" is not.
        assertEquals(List.of("10|Квас", "11|Морс"), table("SELECT PROD_CODE, PROD_NAME FROM PRODUCT ORDER BY PROD_CODE"));
        assertEquals(List.of("1|Напитки"), table("SELECT PROD_CODE, PROD_NAME FROM PRODUCT_FOLDER"));
    }

    @Test
    public void deletingAFolderDeletesWhatItHolds() throws Exception {
        // Adds folder 3, Квасы, inside Напитки, holding one good, so that the delete has to reach
        // a nested folder as well as plain goods.
        downloads("tovar.csv", CSV + "3;Квасы;1;1\n12;Квас тёмный;0;3;60;0;;;1;1;0\n", Charset.forName("windows-1251"));
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник товаров");
        Spr_Product products = screens.open(Spr_Product.class);
        importFile(screens, "tovar.csv");
        ListView list = shows(products, "Выпечка", "Напитки", "Пиво разливное");

        longClickRow(list, "Напитки");
        clickRow(list, "Пиво разливное");
        assertEquals("Отмечено: 2", text(products, R.id.Product_Menu_Select_Text));
        // A second click on a marked row unmarks it, which leaves only Напитки marked for
        // deletion.
        clickRow(list, "Пиво разливное");
        click(products, R.id.Product_Menu_Select_DeleteAllSelected);
        // android.R.id.button1 is the positive button of the confirmation dialog.
        press(android.R.id.button1);
        shows(products, "Выпечка", "Пиво разливное");
        // After the delete the selection bar is hidden again.
        assertEquals(View.GONE, products.findViewById(R.id.Product_Menu_Select).getVisibility());
        // Квас and Морс from Напитки, and Квас тёмный from the nested Квасы, are gone, while the
        // goods of Выпечка and the root beer stay.
        assertEquals(List.of("Батон", "Булочка", "Пиво разливное"),
                table("SELECT PROD_NAME FROM PRODUCT ORDER BY PROD_NAME"));
        // The nested folder Квасы is removed along with Напитки.
        assertEquals(List.of("Выпечка"), table("SELECT PROD_NAME FROM PRODUCT_FOLDER"));
        // Joining every remaining name checks that no name contains "Квас", which covers both Квас
        // and Квас тёмный.
        assertFalse(table("SELECT PROD_NAME FROM PRODUCT").stream().collect(Collectors.joining()).contains("Квас"));
    }
}
