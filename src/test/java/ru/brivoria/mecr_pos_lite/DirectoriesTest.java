/*
 * Walks the buyer, cashier, agent and beer-tap screens the way a user would, through the static
 * helpers of `Screens` such as menu, click, type, open and back. It checks what the screens show,
 * and what lands in AppState statics, shared preferences and the SQLite tables read with `table`.
 * `reset` clears the statics these screens read or write, because they outlive a single test.
 * Tests that need a paid receipt start without a register and open a shift first. The beer-tap
 * tests feed a scanned mark through `scan`, as the scanner service would.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;
import static ru.brivoria.mecr_pos_lite.Screens.chooseItem;
import static ru.brivoria.mecr_pos_lite.Screens.click;
import static ru.brivoria.mecr_pos_lite.Screens.clickRow;
import static ru.brivoria.mecr_pos_lite.Screens.clickText;
import static ru.brivoria.mecr_pos_lite.Screens.contextMenu;
import static ru.brivoria.mecr_pos_lite.Screens.dialog;
import static ru.brivoria.mecr_pos_lite.Screens.find;
import static ru.brivoria.mecr_pos_lite.Screens.idle;
import static ru.brivoria.mecr_pos_lite.Screens.menu;
import static ru.brivoria.mecr_pos_lite.Screens.press;
import static ru.brivoria.mecr_pos_lite.Screens.rows;
import static ru.brivoria.mecr_pos_lite.Screens.text;
import static ru.brivoria.mecr_pos_lite.Screens.type;
import static ru.brivoria.mecr_pos_lite.Screens.waitFor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.Agent;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.Forms.Parameters_Default;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Agent;
import ru.brivoria.mecr_pos_lite.Forms.Spr_AgentCard;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Beer_Tap;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Beer_Tap_Card;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Cashier_Card;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Cashiers;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Pokupatel;
import ru.brivoria.mecr_pos_lite.Forms.Spr_PokupatelCard;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Product;

/** Buyers, agents and beer taps, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DirectoriesTest.ShadowTextToast.class)
public class DirectoriesTest {

    /**
     * A company INN the card accepts. A copy differing only in its last digit is used to get the
     * refusal.
     */
    static final String ИНН = "7707083893";
    /** An EGAIS keg mark as a 2D scanner reads it (150 characters). */
    static final String МАРКА = "236200" + "1".repeat(144);

    @Before
    public void reset() {
        // The receipt lines, buyer, agent, defaults, hot keys and register are all AppState
        // statics, so each is set back to its empty value before the test.
        AppState.Folder_Stack.clear();
        AppState.Товары.clear();
        AppState.ПоследнийНомерПозиции = 0;
        // -1 is the "no buyer on the receipt" value the tests check after refusals, clears and
        // payment.
        AppState.Покупатель_Тип = -1;
        AppState.Покупатель_Наименование = "";
        AppState.Покупатель_ИНН = "";
        AppState.Покупатель_Телефон = "";
        AppState.Покупатель_ЭлПочта = "";
        AppState.Агент = "";
        AppState.EGAIS_setting.BEER_TAP = false;
        AppState.ГорячиеКлавиши = null;
        AppState.ПоУмолчанию_КассирФИО = "Кассир";
        AppState.ПоУмолчанию_КассирИНН = "";
        AppState.ПоУмолчанию_СНО = 0;
        AppState.ТипЧека_Код = 0;
        // A fresh register object and an empty fnNum, so `startWithOpenShift` can wait for the
        // register to report "1" again.
        AppState.kkt.TekKKT = new ru.brivoria.mecr_pos_lite.KKT.KKT();
        AppState.kkt.fnNum = "";
        AppState.НастройкиСчитаныПриЗапуске = false;
        AppState.ПервоначальнаяПроверкаСовместимостиККТ = false;
    }

    /** Without a register (chosen in the settings) and with the shift opened from the menu. */
    static MainActivity startWithOpenShift() throws Exception {
        // The no-register choice is stored before start. fnNum becomes "1" once that register is
        // ready, and only then does the menu open a shift.
        AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ККТ", AppState.НазваниеККТ_БезККТ).commit();
        MainActivity main = StartTest.start();
        waitFor("register", () -> "1".equals(AppState.kkt.fnNum));
        menu(main, "Открыть смену");
        // The shift confirmation is an AppCompat dialog, and button1 is its positive button.
        waitFor("shift opened", () -> dialog() instanceof androidx.appcompat.app.AlertDialog);
        press(android.R.id.button1);
        return main;
    }

    static void tab(Activity card, int tab) {
        ((ViewPager) card.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        idle();
    }

    static String error(Activity activity, int layoutId) {
        CharSequence e = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        // null means the field shows no error, so callers can assert the absence too.
        return e == null ? null : e.toString();
    }

    static void popup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Clicks through the shadow's stored listener, which is how the screen receives a menu
            // choice. Every item whose title matches is clicked.
            if (title.contentEquals(item.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        idle();
    }

    @Test
    public void companyBuyerWithInnGoesOnTheReceiptAndAWrongInnIsRefused() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);

        click(main, R.id.кнПокупатель);
        Spr_PokupatelCard card = screens.open(Spr_PokupatelCard.class);
        tab(card, 1);
        assertEquals("Сохранить в чек", text(card, R.id.OK_ЮР));
        type(card, R.id.Наименование_ЮР, "ООО Ромашка");
        // This INN differs from ИНН only in its last digit. The card shows the error, stays open
        // and leaves the receipt without a buyer.
        type(card, R.id.ИНН_ЮР, "7707083894");
        type(card, R.id.ЭлПочта_ЮР, "buh@romashka.ru");
        click(card, R.id.OK_ЮР);
        assertEquals("Некорректный ИНН", error(card, R.id.ИНН_ЮР1));
        assertFalse(card.isFinishing());
        assertEquals(-1, AppState.Покупатель_Тип);

        type(card, R.id.ИНН_ЮР, ИНН);
        click(card, R.id.OK_ЮР);
        screens.back();
        // Type 1 marks a company buyer; BUYER_TYPE uses the same 1 in the directory table.
        assertEquals(1, AppState.Покупатель_Тип);
        assertEquals("ООО Ромашка", AppState.Покупатель_Наименование);
        assertEquals(ИНН, AppState.Покупатель_ИНН);
        assertEquals("buh@romashka.ru", AppState.Покупатель_ЭлПочта);

        // Hot key 5 opens the card again on the company tab, filled from the receipt.
        AppState.ГорячиеКлавиши = new java.util.ArrayList<>(List.of(new KeyBinding("MainActivity", android.view.KeyEvent.KEYCODE_F5, 5, "")));
        main.onKeyDown(android.view.KeyEvent.KEYCODE_F5, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_F5));
        card = screens.open(Spr_PokupatelCard.class);
        assertEquals(1, ((ViewPager) card.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(ИНН, text(card, R.id.ИНН_ЮР));
        // The hot-key list is static, so it is put back to null before the test ends.
        AppState.ГорячиеКлавиши = null;
    }

    @Test
    public void paidReceiptKeepsItsBuyerAndIsPaidByACashierPickedInPayment() throws Exception {
        MainActivity main = startWithOpenShift();
        // Good 5 costs 120. Paid with 200 in cash, the receipt row still records a sum of 120.
        AppState.db.ДобавитьТоварВСправочник(5, "Чай", 0, 0, 120, 0, "шт", 0, 0, "", false, 1, 1, 0, 0, false, 0, 0);
        Screens screens = new Screens(main);

        click(main, R.id.Main_Добавить);
        Spr_Product products = screens.open(Spr_Product.class);
        ListView goods = products.findViewById(R.id.Product_myListview);
        waitFor("goods", () -> rows(goods).contains("Чай"));
        // Picking a row opens the quantity screen, and its OK adds the line to the receipt.
        clickRow(goods, "Чай");
        click(screens.open(AddTovar.class), R.id.OK_addTovar);
        screens.back();

        click(main, R.id.кнПокупатель);
        Spr_PokupatelCard card = screens.open(Spr_PokupatelCard.class);
        tab(card, 1);
        type(card, R.id.Наименование_ЮР, "ООО Ромашка");
        type(card, R.id.ИНН_ЮР, ИНН);
        // The ten-digit phone is what later appears as CH_BUYER_CONTACT on the receipt row.
        type(card, R.id.НомерТелефона_ЮР, "9123456789");
        click(card, R.id.OK_ЮР);
        screens.back();

        click(main, R.id.ПробитьЧек_Main);
        Oplata pay = screens.open(Oplata.class);
        // Tapping the cashier field opens the cashier directory. A cashier saved there and then
        // picked fills both the name and the INN fields of the payment screen.
        click(pay, R.id.КассирФИО_Oplata);
        Spr_Cashiers cashiers = screens.open(Spr_Cashiers.class);
        clickText(cashiers, "Добавить");
        Spr_Cashier_Card cashier = screens.open(Spr_Cashier_Card.class);
        type(cashier, R.id.CashierCard_Наименование, "Петрова Анна");
        type(cashier, R.id.CashierCard_ИНН, "500100732259");
        click(cashier, R.id.CashierCard_кн_Сохранить);
        screens.back();
        ListView list = cashiers.findViewById(R.id.Cashier_myListview);
        waitFor("cashier listed", () -> rows(list).equals(List.of("Петрова Анна")));
        clickRow(list, "Петрова Анна");
        screens.back();
        assertEquals("Петрова Анна", text(pay, R.id.КассирФИО_Oplata));
        assertEquals("500100732259", text(pay, R.id.КассирИНН_Oplata));

        type(pay, R.id.Наличными_Oplata, "200");
        click(pay, R.id.Оплатить_Oplata);
        // Payment completes asynchronously, so the test waits for the screen to finish.
        waitFor("receipt paid", pay::isFinishing);
        screens.back();
        assertEquals(List.of("120|ООО Ромашка|" + ИНН + "|9123456789"),
                table("SELECT CH_SUM, CH_BUYER_NAME, CH_BUYER_INN, CH_BUYER_CONTACT FROM CHECKS"));
        // After payment the next receipt starts with no lines and no buyer.
        assertEquals(0, AppState.Товары.size());
        assertEquals(-1, AppState.Покупатель_Тип);
    }

    @Test
    public void cashiersAreAddedEditedDeletedAndPickedAsTheDefault() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Значения по умолчанию");
        Parameters_Default defaults = screens.open(Parameters_Default.class);
        click(defaults, R.id.КассирФИО_default);
        Spr_Cashiers cashiers = screens.open(Spr_Cashiers.class);
        ListView list = cashiers.findViewById(R.id.Cashier_myListview);
        for (String name : new String[]{"Иванова", "Петрова"}) {
            clickText(cashiers, "Добавить");
            Spr_Cashier_Card card = screens.open(Spr_Cashier_Card.class);
            // Saving with an empty name shows the error and keeps the card open, so the second
            // save lands on the same card.
            click(card, R.id.CashierCard_кн_Сохранить);
            assertEquals("Введите наименование кассира", error(card, R.id.CashierCard_Наименование1));
            type(card, R.id.CashierCard_Наименование, name);
            click(card, R.id.CashierCard_кн_Сохранить);
            screens.back();
        }
        waitFor("two cashiers", () -> rows(list).equals(List.of("Иванова", "Петрова")));

        // The long-press menu offers Редактировать, which opens the card already filled from the
        // record.
        contextMenu(cashiers, list, "Петрова", "Редактировать");
        Spr_Cashier_Card card = screens.open(Spr_Cashier_Card.class);
        assertEquals("Петрова", text(card, R.id.CashierCard_Наименование));
        type(card, R.id.CashierCard_ИНН, "500100732259");
        click(card, R.id.CashierCard_кн_Сохранить);
        screens.back();
        contextMenu(cashiers, list, "Иванова", "Удалить");
        // Delete asks for confirmation, and button1 confirms it.
        press(android.R.id.button1);
        waitFor("one cashier", () -> rows(list).equals(List.of("Петрова")));

        // The lower-case fragment still leaves one matching row in the list.
        type(cashiers, R.id.Cashier_Поиск, "пет");
        waitFor("found", () -> rows(list).size() == 1);
        clickRow(list, "Петрова");
        screens.back();
        assertEquals("Петрова", text(defaults, R.id.КассирФИО_default));
        assertEquals("500100732259", text(defaults, R.id.КассирИНН_default));
        // Picking from the defaults screen sets the static default INN as well as the visible
        // fields.
        assertEquals("500100732259", AppState.ПоУмолчанию_КассирИНН);
    }

    @Test
    public void cardChecksPhoneEmailAndInnAsTheCodeRequires() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Покупатель");
        Spr_PokupatelCard card = screens.open(Spr_PokupatelCard.class);

        // Both "12345" and "a@b" are refused, each with an error on its own TextInputLayout.
        type(card, R.id.НомерТелефона_ФИЗ, "12345");
        type(card, R.id.ЭлПочта_ФИЗ, "a@b");
        click(card, R.id.OK_ФИЗ);
        assertEquals("Некорректный номер телефона", error(card, R.id.НомерТелефона_ФИЗ1));
        assertEquals("Некорректный адрес E-mail", error(card, R.id.ЭлПочта_ФИЗ1));

        tab(card, 1);
        type(card, R.id.ИНН_ЮР, ИНН);
        click(card, R.id.OK_ЮР);
        // The name check is reported even though the INN is valid.
        assertEquals("Наименование организации не может быть пустым", error(card, R.id.Наименование_ЮР1));
        type(card, R.id.Наименование_ЮР, "ИП Петров");
        // An empty INN is refused on the company tab even once a name is present.
        type(card, R.id.ИНН_ЮР, "");
        click(card, R.id.OK_ЮР);
        assertEquals("Некорректный ИНН", error(card, R.id.ИНН_ЮР1));
        // A twelve-digit INN passes both check digits; a phone may carry brackets and dashes.
        type(card, R.id.ИНН_ЮР, "500100732259");
        type(card, R.id.НомерТелефона_ЮР, "+7(912) 345-67-89");
        click(card, R.id.OK_ЮР);
        assertTrue(card.isFinishing());
        assertEquals("500100732259", AppState.Покупатель_ИНН);
        // Brackets, spaces and dashes are dropped, so "+7(912) 345-67-89" is stored as
        // "+79123456789".
        assertEquals("+79123456789", AppState.Покупатель_Телефон);
        // The other tab was emptied when the company was saved.
        assertEquals("", text(card, R.id.НомерТелефона_ФИЗ));
    }

    @Test
    public void buyerSlotsSaveLoadAndClear() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        click(main, R.id.кнПокупатель);
        Spr_PokupatelCard card = screens.open(Spr_PokupatelCard.class);
        menu(card, "Загрузить");
        // With nothing saved yet, loading only shows a toast.
        assertEquals("Нет сохраненных элементов", ShadowToast.getTextOfLatestToast());
        type(card, R.id.Наименование_ФИЗ, "Иванов Иван");
        type(card, R.id.ЭлПочта_ФИЗ, "ivanov@mail.ru");

        menu(card, "Сохранить");
        chooseItem("01. <Пустой слот>");
        // The save dialog's name field is prefilled with the buyer's name, and that name becomes
        // the slot key.
        EditText name = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals("Иванов Иван", name.getText().toString());
        press(android.R.id.button1);
        // Slots live in the savedPokupatel preferences file as one JSON object keyed by slot name.
        // Each value is itself a JSON string holding the fields.
        JSONObject slots = new JSONObject(card.getSharedPreferences("savedPokupatel", 0).getString("savedPokupatel", ""));
        assertEquals("ivanov@mail.ru", new JSONObject(slots.getString("Иванов Иван")).getString("ЭлАдрес"));

        // A buyer is placed on the receipt first, so the test can see that clearing the card also
        // clears the receipt buyer.
        AppState.Покупатель_Тип = 0;
        AppState.Покупатель_Наименование = "Иванов Иван";
        menu(card, "Очистить");
        press(android.R.id.button1);
        assertEquals("", text(card, R.id.Наименование_ФИЗ));
        assertEquals(-1, AppState.Покупатель_Тип);
        assertEquals("", AppState.Покупатель_Наименование);

        menu(card, "Загрузить");
        // Loading lists saved slots by name and refills both fields from the chosen one.
        chooseItem("Иванов Иван");
        assertEquals("Иванов Иван", text(card, R.id.Наименование_ФИЗ));
        assertEquals("ivanov@mail.ru", text(card, R.id.ЭлПочта_ФИЗ));
    }

    @Test
    public void buyersDirectoryAddsEditsDeletesAndPicksIntoTheReceipt() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник покупателей");
        Spr_Pokupatel buyers = screens.open(Spr_Pokupatel.class);
        ListView list = buyers.findViewById(R.id.Buyer_myListview);

        for (String[] b : new String[][]{{"Петров Пётр", "9123456789"}, {"Сидоров", "9001112233"}}) {
            clickText(buyers, "Добавить");
            Spr_PokupatelCard card = screens.open(Spr_PokupatelCard.class);
            // Opened from the directory, the button reads Сохранить; opened from the main screen,
            // it reads Сохранить в чек.
            assertEquals("Сохранить", text(card, R.id.OK_ФИЗ));
            type(card, R.id.Наименование_ФИЗ, b[0]);
            type(card, R.id.НомерТелефона_ФИЗ, b[1]);
            click(card, R.id.OK_ФИЗ);
            screens.back();
        }
        waitFor("two buyers", () -> rows(list).size() == 2);
        assertEquals(List.of("Петров Пётр", "Сидоров"), rows(list));

        contextMenu(buyers, list, "Сидоров", "Редактировать");
        Spr_PokupatelCard card = screens.open(Spr_PokupatelCard.class);
        assertEquals("Сидоров", text(card, R.id.Наименование_ФИЗ));
        type(card, R.id.Наименование_ФИЗ, "Сидоров Сидор");
        click(card, R.id.OK_ФИЗ);
        screens.back();
        waitFor("renamed", () -> rows(list).contains("Сидоров Сидор"));

        contextMenu(buyers, list, "Петров Пётр", "Удалить");
        press(android.R.id.button1);
        waitFor("deleted", () -> rows(list).equals(List.of("Сидоров Сидор")));
        // Only the renamed record remains after the delete, stored with type 0 for a person.
        assertEquals(List.of("Сидоров Сидор|0|9001112233"), table("SELECT BUYER_NAME, BUYER_TYPE, BUYER_TELEPHONE FROM BUYERS"));

        // "900 111" finds the record whose stored phone is 9001112233.
        type(buyers, R.id.Buyer_Поиск, "900 111");
        waitFor("found by phone", () -> rows(list).size() == 1);
        // Picking a row copies the buyer onto the receipt as a person, type 0.
        clickRow(list, "Сидоров Сидор");
        screens.back();
        assertEquals("Сидоров Сидор", AppState.Покупатель_Наименование);
        assertEquals("9001112233", AppState.Покупатель_Телефон);
        assertEquals(0, AppState.Покупатель_Тип);
    }

    @Test
    public void companyBuyerEditedInTheDirectoryStaysACompany() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник покупателей");
        Spr_Pokupatel buyers = screens.open(Spr_Pokupatel.class);
        ListView list = buyers.findViewById(R.id.Buyer_myListview);
        clickText(buyers, "Добавить");
        Spr_PokupatelCard card = screens.open(Spr_PokupatelCard.class);
        tab(card, 1);
        type(card, R.id.Наименование_ЮР, "ООО Ромашка");
        type(card, R.id.ИНН_ЮР, ИНН);
        click(card, R.id.OK_ЮР);
        screens.back();
        waitFor("company listed", () -> rows(list).equals(List.of("ООО Ромашка")));

        // With no buyer on the receipt the card opens on the tab of the record's own type.
        contextMenu(buyers, list, "ООО Ромашка", "Редактировать");
        card = screens.open(Spr_PokupatelCard.class);
        // The card opened on tab 1 because the record has type 1.
        assertEquals(1, ((ViewPager) card.findViewById(R.id.view_pager)).getCurrentItem());
        type(card, R.id.НомерТелефона_ЮР, "9123456789");
        click(card, R.id.OK_ЮР);
        screens.back();
        // Type 1 survives the edit, the INN is kept, and the phone is added.
        assertEquals(List.of("ООО Ромашка|1|" + ИНН + "|9123456789"),
                table("SELECT BUYER_NAME, BUYER_TYPE, BUYER_INN, BUYER_TELEPHONE FROM BUYERS"));
    }

    @Test
    public void agentsAreAddedAndEditedFromTheirDirectory() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник агентов");
        Spr_Agent agents = screens.open(Spr_Agent.class);
        ListView list = agents.findViewById(R.id.agent_myListview);

        click(agents, R.id.agent_кн_ДобавитьАгента);
        Spr_AgentCard card = screens.open(Spr_AgentCard.class);
        type(card, R.id.Наименование_Agent, "ИП Агентов");
        click(card, R.id.ВидАгента_Agent);
        // The Поверенный kind hides the payment-agent phone field and is stored as AGENT_CODE 4,
        // as the final assertion shows.
        popup("Поверенный");
        assertEquals(View.GONE, card.findViewById(R.id.ТелефонПлатежногоАгента_Agent1).getVisibility());
        click(card, R.id.OK_p_Agent);
        // A supplier INN is required before the card saves.
        assertEquals("Введите ИНН", error(card, R.id.ИНН_Поставщика_Agent1));
        type(card, R.id.ИНН_Поставщика_Agent, ИНН);
        click(card, R.id.OK_p_Agent);
        screens.back();
        waitFor("agent listed", () -> rows(list).equals(List.of("ИП Агентов")));

        // A plain tap on the row opens the card for editing, showing the stored kind.
        clickRow(list, "ИП Агентов");
        card = screens.open(Spr_AgentCard.class);
        assertEquals("Поверенный", text(card, R.id.ВидАгента_Agent));
        type(card, R.id.Наименование_Agent, "ИП Агентов и К");
        type(card, R.id.НаименованиеПоставщика_Agent, "ООО Поставщик");
        click(card, R.id.OK_p_Agent);
        screens.back();
        waitFor("agent renamed", () -> rows(list).equals(List.of("ИП Агентов и К")));
        assertEquals(List.of("ИП Агентов и К|4|" + ИНН + "|ООО Поставщик"),
                table("SELECT AGENT_NAME, AGENT_CODE, AGENT_SUPPLIER_INN, AGENT_SUPPLIER_NAME FROM AGENTS"));
    }

    @Test
    public void agentCardIsReadOnlyWhileCloudBaseIsActive() throws Exception {
        // With this active cloud setting in place, the agent card opens with its OK button
        // disabled.
        AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CloudBaseSetting", "{\"key\":\"k\",\"active\":true,\"periodicity\":60}").commit();
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Справочник агентов");
        Spr_Agent agents = screens.open(Spr_Agent.class);
        click(agents, R.id.agent_кн_ДобавитьАгента);
        Spr_AgentCard card = screens.open(Spr_AgentCard.class);
        assertFalse(card.findViewById(R.id.OK_p_Agent).isEnabled());
    }

    @Test
    public void paymentAgentOfTheReceiptIsSavedWithItsSlots() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        menu(main, "Платёжный агент");
        Agent agent = screens.open(Agent.class);
        click(agent, R.id.ВидАгента_Agent);
        popup("Поверенный");
        type(agent, R.id.ТелефонПоставщика_Agent, "9123456789");
        type(agent, R.id.ИНН_Поставщика_Agent, ИНН);

        menu(agent, "Сохранить");
        chooseItem("01. <Пустой слот>");
        // Names the slot Поставщик 1, which is the entry later chosen from the load list.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Поставщик 1");
        press(android.R.id.button1);
        // Clearing asks for confirmation and empties the fields, so the later load is what brings
        // the INN back.
        menu(agent, "Очистить");
        press(android.R.id.button1);
        assertEquals("", text(agent, R.id.ИНН_Поставщика_Agent));
        menu(agent, "Загрузить");
        chooseItem("Поставщик 1");
        assertEquals(ИНН, text(agent, R.id.ИНН_Поставщика_Agent));

        clickText(agent, "Сохранить в чек");
        assertTrue(agent.isFinishing());
        // The receipt agent is kept as a JSON string, where kind 4 is again Поверенный.
        JSONObject saved = new JSONObject(AppState.Агент);
        assertEquals(4, saved.getInt("ВидАгента"));
        assertEquals(ИНН, saved.getString("ИНН_Поставщика"));
        assertEquals("9123456789", saved.getString("ТелефонПоставщика"));
    }

    @Test
    public void beerTapIsSetUpAndSellsHalfALitre() throws Exception {
        AppState.EGAIS_setting.BEER_TAP = true;
        MainActivity main = StartTest.start();
        // Good 30 is priced 150 with unit "л". Selling 0.5 of it gives the 75.0 line and the
        // "Итого: 75.00" total below.
        AppState.db.ДобавитьТоварВСправочник(30, "Пиво разливное", 0, 0, 150, 1, "л", 0, 0, "", true, 33, 1, 0, 12, false, 0, 41);
        Screens screens = new Screens(main);

        menu(main, "Пивные краны");
        Spr_Beer_Tap taps = screens.open(Spr_Beer_Tap.class);
        click(taps, R.id.bt_AddBeerTap);
        Spr_Beer_Tap_Card card = screens.open(Spr_Beer_Tap_Card.class);
        assertEquals("no camera in the device", View.GONE, card.findViewById(R.id.Beer_Tap_Card__Камера).getVisibility());
        type(card, R.id.Beer_Tap_Card_TapName, "Кран 1");
        click(card, R.id.Beer_Tap_Card_Tovar);
        Spr_Product products = screens.open(Spr_Product.class);
        ListView goods = products.findViewById(R.id.Product_myListview);
        waitFor("goods", () -> rows(goods).contains("Пиво разливное"));
        clickRow(goods, "Пиво разливное");
        screens.back();
        // The tap card shows the picked good as its code in brackets followed by its name.
        assertEquals("(30) Пиво разливное", text(card, R.id.Beer_Tap_Card_Tovar));
        // The mark arrives through the scanner handler, the same way the scanner service delivers
        // it.
        scan(МАРКА);
        assertEquals(МАРКА, text(card, R.id.Beer_Tap_Card_Mark));
        clickText(card, "Сохранить");
        screens.back();
        ListView list = taps.findViewById(R.id.beerTap_myListview);
        waitFor("tap listed", () -> rows(list).equals(List.of("Кран 1")));
        screens.back();

        // With BEER_TAP on, the main screen shows the tap button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.Main_Beer_Tap).getVisibility());
        click(main, R.id.Main_Beer_Tap);
        Spr_Beer_Tap pick = screens.open(Spr_Beer_Tap.class);
        ListView offered = pick.findViewById(R.id.beerTap_myListview);
        waitFor("tap offered", () -> rows(offered).equals(List.of("Кран 1")));
        clickRow(offered, "Кран 1");
        // The quantity dialog's only EditText takes 0.5.
        typeInto(dialog().getWindow().getDecorView(), "0.5");
        press(android.R.id.button1);
        screens.back();

        assertEquals(1, AppState.Товары.size());
        ReceiptItem line = AppState.Товары.get(0);
        assertEquals("Пиво разливное", line.НаименованиеТовара);
        assertEquals(0.5, line.Количество, 0);
        assertEquals(75.0, line.Сумма, 0);
        assertEquals(МАРКА, line.ДанныеМаркировки);
        assertEquals("Итого: 75.00", text(main, R.id.Сумма));
    }

    /** What the scanner service hands to the screen that owns the scanner. */
    static void scan(String code) {
        // The handler belongs to whichever screen currently holds the scanner. The code goes under
        // the "Msg" key, and idle delivers it.
        Message msg = AppState.опросСканераШК.handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("Msg", code);
        msg.setData(data);
        AppState.опросСканераШК.handler.sendMessage(msg);
        idle();
    }

    static void typeInto(View root, String text) {
        find(root, EditText.class).setText(text);
        idle();
    }

    @Test
    public void onlyWeightMarkedBeerWithAKegMarkIsOfferedForSale() throws Exception {
        MainActivity main = StartTest.start();
        DB db = AppState.db;
        db.ДобавитьТоварВСправочник(1, "Пиво", 0, 0, 150, 1, "л", 0, 0, "", true, 33, 1, 0, 12, false, 0, 41);
        db.ДобавитьТоварВСправочник(2, "Пиво в бутылке", 0, 0, 90, 0, "шт", 0, 0, "", true, 33, 1, 0, 12, false, 0, 0);
        db.ДобавитьТоварВСправочник(3, "Квас", 0, 0, 50, 1, "л", 0, 0, "", false, 1, 1, 0, 0, false, 0, 41);
        db.ДобавитьТоварВСправочник(4, "Сидр", 0, 0, 150, 1, "л", 0, 0, "", true, 31, 1, 0, 12, false, 0, 41);
        // Taps refer to PRODUCT _id values, so these are read back by name after the goods are
        // added.
        int beer = id("Пиво"), bottle = id("Пиво в бутылке"), kvass = id("Квас"), cider = id("Сидр");
        // Six taps, but only Пиво and Сидр are offered. Пиво без марки has an empty mark,
        // Бутылка's good uses "шт", Квас's good was added with false where the beers have true,
        // and Пустой has product 0.
        db.setBeeTap(0, "Пиво", beer, МАРКА);
        db.setBeeTap(0, "Пиво без марки", beer, "");
        db.setBeeTap(0, "Бутылка", bottle, МАРКА);
        db.setBeeTap(0, "Квас", kvass, МАРКА);
        db.setBeeTap(0, "Сидр", cider, МАРКА);
        db.setBeeTap(0, "Пустой", 0, МАРКА);

        Screens screens = new Screens(main);
        // The flag is set after start but before the button is pressed, which is enough for the
        // picking screen.
        AppState.EGAIS_setting.BEER_TAP = true;
        click(main, R.id.Main_Beer_Tap);
        Spr_Beer_Tap pick = screens.open(Spr_Beer_Tap.class);
        ListView offered = pick.findViewById(R.id.beerTap_myListview);
        waitFor("taps for sale", () -> rows(offered).size() == 2);
        assertEquals(List.of("Пиво", "Сидр"), rows(offered));
        // In picking mode the add button is hidden.
        assertEquals(View.GONE, pick.findViewById(R.id.bt_AddBeerTap).getVisibility());
    }

    static int id(String name) {
        // The name is spliced into the SQL, so only quote-free literal names are passed. get(0)
        // throws if no good has that name.
        return Integer.parseInt(table("SELECT _id FROM PRODUCT WHERE PROD_NAME = '" + name + "'").get(0));
    }

    /** With targetSdk 29, as the app has, a text toast has its own view (the slot messages colour it). */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            // The TextView gives callers a non-null view to style. show() still goes through
            // ShadowToast, so the latest toast's text stays readable in the tests.
            toast.setView(new TextView(context));
            return toast;
        }
    }
}
