/*
 * Tests the receipt journal, the screen of one receipt and the CSV export of sales.
 * twoReceiptsOnTwoDays sells two receipts through the app, moves the first to yesterday and adds a
 * receipt of another fiscal drive. The journal and export tests filter that data by date and
 * drive. pickDate and exportThroughTheJournalMenu drive the date pickers and the export screen.
 * Each test starts with the journal range set to today.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.brivoria.mecr_pos_lite.PaymentTest.openPayment;
import static ru.brivoria.mecr_pos_lite.PaymentTest.pay;
import static ru.brivoria.mecr_pos_lite.PaymentTest.startWithShift;
import static ru.brivoria.mecr_pos_lite.PaymentTest.type;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;
import static ru.brivoria.mecr_pos_lite.SaleTest.addFreePrice;
import static ru.brivoria.mecr_pos_lite.SaleTest.follow;
import static ru.brivoria.mecr_pos_lite.SaleTest.idle;
import static ru.brivoria.mecr_pos_lite.SaleTest.latestDialog;
import static ru.brivoria.mecr_pos_lite.SaleTest.menu;
import static ru.brivoria.mecr_pos_lite.SaleTest.press;
import static ru.brivoria.mecr_pos_lite.SaleTest.resume;
import static ru.brivoria.mecr_pos_lite.SaleTest.shown;
import static ru.brivoria.mecr_pos_lite.SaleTest.waitFor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.brivoria.mecr_pos_lite.Forms.ChecksJournalActivity;
import ru.brivoria.mecr_pos_lite.Forms.Check_Sales;
import ru.brivoria.mecr_pos_lite.Forms.Export_Sales;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;

/** The receipt journal, one receipt's lines, and the CSV export with its delete switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JournalTest {

    @Before
    public void resetState() {
        SaleTest.reset();
        // Both ends of the journal range are today, so by default only today's receipts are
        // listed.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        AppState.ЖурналЧеков_ДатаС = today;
        AppState.ЖурналЧеков_ДатаПо = today;
    }

    /**
     * Computed once when the class loads, one calendar day before that moment.
     */
    static final Calendar yesterday = Calendar.getInstance();
    static {
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
    }

    /** Two receipts through the app; the first is then dated yesterday, as if sold a day earlier. */
    static MainActivity twoReceiptsOnTwoDays() throws Exception {
        MainActivity main = startWithShift();
        AppState.ПоУмолчанию_Наименование = "Товар";
        // Default VAT code 6, which the export shows as "БЕЗ НДС".
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "10", "1");
        // First receipt: 10 × 1 + 20 × 2 = 50.00 in two lines; the second receipt holds a single 5
        // × 1 line.
        addFreePrice(main, "20", "2");
        Oplata oplata = openPayment(main);
        pay(oplata);
        resume(main);
        addFreePrice(main, "5", "1");
        pay(openPayment(main));
        resume(main);
        // Receipt _id 1 is the first sale; moving its date keeps it out of today's list and in
        // yesterday's.
        AppState.db.getmDB().execSQL("UPDATE CHECKS SET CH_DATE = ? WHERE _id = 1",
                new Object[]{new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime())});
        // a receipt of another fiscal drive is not shown
        AppState.db.getmDB().execSQL("INSERT INTO CHECKS (CH_NCHECK, CH_NKL, CH_DATE, CH_TIME, CH_FN_NUM, CH_SUM, CH_TYPE, CH_IS_CORRECTION, CH_CORRECTION_TYPE) VALUES (9, 9, date('now','localtime'), '10:00:00', '999', 1, 0, 0, 0)");
        return main;
    }

    static void pickDate(Activity activity, int field, Calendar day) {
        activity.findViewById(field).performClick();
        // The date picker opens on the looper; idling lets it appear before it is fetched as the
        // latest dialog.
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the chosen date reach its field before the caller continues.
        idle();
    }

    @Test
    public void journalFiltersByDateAndFiscalDriveAndOpensAReceiptWithItsLines() throws Exception {
        MainActivity main = twoReceiptsOnTwoDays();
        menu(main, R.id.menu_ЖурналЧеков);
        ChecksJournalActivity journal = follow(main, ChecksJournalActivity.class);
        ListView list = journal.findViewById(R.id.Cheks_ListView);
        // Today there is only the second receipt; the foreign-drive receipt is not counted.
        waitFor(() -> list.getAdapter().getCount() == 1);

        pickDate(journal, R.id.Cheks_Дата_С, yesterday);
        journal.findViewById(R.id.Cheks_OK).performClick();
        // Widening the start to yesterday adds the first receipt.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The chosen start date is kept in AppState in dd.MM.yyyy form.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(yesterday.getTime()), AppState.ЖурналЧеков_ДатаС);

        // Position 0 is the first receipt: number 1, two lines, 10 + 40 = 50.00.
        list.performItemClick(null, 0, 0);
        Check_Sales receipt = follow(journal, Check_Sales.class);
        ListView lines = receipt.findViewById(R.id.Chek_Sales_List);
        waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2);
        assertEquals("50.00", shown(receipt, R.id.Chek_Сумма));
        assertEquals("Приход", shown(receipt, R.id.Chek_ТипЧека));
        assertEquals("1", shown(receipt, R.id.Chek_НомЧека));
    }

    @Test
    public void aReceiptShowsAPaymentPartAndADiscountUnderOneRuble() throws Exception {
        MainActivity main = startWithShift();
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "11", "1");
        menu(main, R.id.menu_Скидка);
        AlertDialog discount = latestDialog();
        ((Switch) discount.findViewById(R.id.ПРОЦ_РУБ)).setChecked(true);
        ((EditText) discount.findViewById(R.id.input_text)).setText("0.5");
        press(discount, DialogInterface.BUTTON_POSITIVE);
        Oplata oplata = openPayment(main);
        type(oplata, R.id.Наличными_Oplata, "0.50");
        // Clicking the card field fills in the remainder, 10.50 − 0.50 = 10.00.
        oplata.findViewById(R.id.Безналиные_Oplata).performClick();
        pay(oplata);
        resume(main);

        menu(main, R.id.menu_ЖурналЧеков);
        ChecksJournalActivity journal = follow(main, ChecksJournalActivity.class);
        ListView list = journal.findViewById(R.id.Cheks_ListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Check_Sales receipt = follow(journal, Check_Sales.class);
        // Each payment part is followed by a space, including the last.
        assertEquals("Наличные: 0.50 Безналичные: 10.00 ", shown(receipt, R.id.Chek_СтрокаФормаОплаты));
        ListView lines = receipt.findViewById(R.id.Chek_Sales_List);
        waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        View line = lines.getAdapter().getView(0, null, lines);
        // The line shows the discount as a ruble discount.
        assertEquals("Скидка (РУБ)", ((TextView) line.findViewById(R.id.Скидка)).getText().toString());
    }

    static File exportThroughTheJournalMenu(MainActivity main, boolean delete) throws Exception {
        menu(main, R.id.menu_ЖурналЧеков);
        ChecksJournalActivity journal = follow(main, ChecksJournalActivity.class);
        RoboMenu options = new RoboMenu(journal);
        // The options menu is built into a RoboMenu so its export item can be clicked by title.
        journal.onCreateOptionsMenu(options);
        options.findMenuItem("Экспорт чеков в файл").click();
        Export_Sales export = follow(journal, Export_Sales.class);
        assertEquals("Без ККТ:1", shown(export, R.id.Выгрузка_Касса));
        // Start date yesterday, so both of the app's own receipts fall in range.
        pickDate(export, R.id.Выгрузка_Дата_С, yesterday);
        ((Switch) export.findViewById(R.id.Выгрузка_УдалятьЧеки)).setChecked(delete);
        export.findViewById(R.id.Выгрузка_кнВыгрузить).performClick();
        // Export runs in the background; the monitor text signals it is done.
        waitFor(() -> shown(export, R.id.Выгрузка_Монитор).contains("Выгрузка выполнена"));
        // The file goes to Downloads, named after today's date.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "cheks_" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + ".csv");
        assertTrue(file.exists());
        return file;
    }

    @Test
    public void exportWritesReceiptsAndLinesAsWindows1251CsvAndDeletesThemWhenAsked() throws Exception {
        MainActivity main = twoReceiptsOnTwoDays();
        File file = exportThroughTheJournalMenu(main, false);
        List<String> csv = Files.readAllLines(file.toPath(), Charset.forName("windows-1251"));
        // A header plus three sale lines: two from the first receipt, one from the second; the
        // foreign receipt has no lines.
        assertEquals(4, csv.size());
        List<String> header = List.of(csv.get(0).split(";"));
        assertTrue(header.containsAll(List.of("CH_NCHECK", "CH_DATE", "CH_SUM", "CH_TYPE", "SALE_PROD_NAME", "SALE_QTY", "SALE_SUM", "SALE_TAX_TYPE")));
        // Internal ids and the agent column are left out of the export.
        assertTrue(!header.contains("_id") && !header.contains("SALE_CH_ID") && !header.contains("SALE_AGENT"));
        // The limit −1 keeps empty trailing fields, so header indices still match the values.
        String[] line = csv.get(2).split(";", -1);
        assertEquals("Приход", line[header.indexOf("CH_TYPE")]);
        assertEquals("Товар", line[header.indexOf("SALE_PROD_NAME")]);
        assertEquals("40,0", line[header.indexOf("SALE_SUM")]);
        assertEquals("БЕЗ НДС", line[header.indexOf("SALE_TAX_TYPE")]);
        // Without the delete switch all three receipts stay in the database.
        assertEquals(3, table("SELECT _id FROM CHECKS").size());

        // Removed so the second export writes a new file of the same name.
        file.delete();
        exportThroughTheJournalMenu(main, true);
        // Deleting removes every exported receipt and all sale lines; only the foreign-drive
        // receipt, outside the export, remains.
        assertEquals(List.of("999"), table("SELECT CH_FN_NUM FROM CHECKS"));
        assertEquals(0, table("SELECT _id FROM SALES").size());
    }
}
