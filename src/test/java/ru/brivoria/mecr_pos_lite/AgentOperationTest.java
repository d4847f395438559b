/*
 * Robolectric tests for the agent-operations list opened from the main menu. They add, rename and
 * delete operations through the dialogs and check both the list rows and the AGENTS_OPERS table.
 * They check that an empty name, and deleting an operation a good refers to, are both refused.
 * They also check that with the cloud-base setting active the list cannot be edited, yet still
 * returns ids when started in pick mode. The helpers open the list, fill the name dialog and run a
 * pick that returns the id sent back.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;
import static ru.brivoria.mecr_pos_lite.Screens.click;
import static ru.brivoria.mecr_pos_lite.Screens.clickRow;
import static ru.brivoria.mecr_pos_lite.Screens.contextMenu;
import static ru.brivoria.mecr_pos_lite.Screens.dialog;
import static ru.brivoria.mecr_pos_lite.Screens.find;
import static ru.brivoria.mecr_pos_lite.Screens.menu;
import static ru.brivoria.mecr_pos_lite.Screens.press;
import static ru.brivoria.mecr_pos_lite.Screens.rows;
import static ru.brivoria.mecr_pos_lite.Screens.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Agent;
import ru.brivoria.mecr_pos_lite.Forms.Spr_AgentOperation;

/** The agent-operations directory (AGENTS_OPERS) from the main menu, and picking from it and from the agents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AgentOperationTest {

    @Before
    public void reset() {
        // Each test starts from reset app and database state, because that state is held in static
        // AppState.
        SaleTest.reset();
    }

    static Spr_AgentOperation open(MainActivity main, Screens screens) {
        menu(main, "Агентские операции");
        return screens.open(Spr_AgentOperation.class);
    }

    /** Types the name into the open name dialog and presses OK. */
    static void name(String text) {
        // The text goes into the first EditText of the open dialog; button1 is the dialog's
        // positive button.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(android.R.id.button1);
    }

    @Test
    public void operationsAreAddedRenamedAndDeleted() throws Exception {
        MainActivity main = StartTest.start();
        Screens screens = new Screens(main);
        Spr_AgentOperation opers = open(main, screens);
        ListView list = opers.findViewById(R.id.agent_op_myListview);

        for (String text : new String[]{"Банковский платёжный агент", "Платёжный агент"}) {
            click(opers, R.id.agent_кн_Добавить);
            name(text);
        }
        // The list is filled asynchronously, so the test waits until both names show, in this
        // order.
        waitFor("two operations", () -> rows(list).equals(List.of("Банковский платёжный агент", "Платёжный агент")));

        // Choosing "Редактировать" from the row's long-press menu opens the same name dialog,
        // filled with the current name.
        contextMenu(opers, list, "Платёжный агент", "Редактировать");
        assertEquals("Платёжный агент", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        name("Платёжный субагент");
        contextMenu(opers, list, "Банковский платёжный агент", "Удалить");
        press(android.R.id.button1);
        waitFor("one operation", () -> rows(list).equals(List.of("Платёжный субагент")));
        // After the rename and the delete, the table holds a single row, so renaming changed the
        // row in place rather than adding a new one.
        assertEquals(List.of("Платёжный субагент"), table("SELECT PAO_OPER_NAME FROM AGENTS_OPERS"));
    }

    @Test
    public void anEmptyNameAndDeletingAnOperationAGoodHasAreRefused() throws Exception {
        MainActivity main = StartTest.start();
        AppState.db.ДобавитьАгентскуюОперациюВСправочник("Поверенный");
        // The operation's _id is passed to the new good, so the good refers to this operation.
        int op = Integer.parseInt(table("SELECT _id FROM AGENTS_OPERS").get(0));
        AppState.db.ДобавитьТоварВСправочник(5, "Услуга", 0, 0, 100, 0, "шт", 0, op, "", false, 4, 1, 0, 0, false, 0, 0);
        Screens screens = new Screens(main);
        Spr_AgentOperation opers = open(main, screens);
        ListView list = opers.findViewById(R.id.agent_op_myListview);
        waitFor("listed", () -> rows(list).equals(List.of("Поверенный")));

        contextMenu(opers, list, "Поверенный", "Удалить");
        press(android.R.id.button1);
        // The refusal comes as a message dialog, and the table row stays.
        assertEquals("На данную запись есть ссылки в элементах справочника Товаров", SaleTest.message(dialog()));
        assertEquals(List.of("Поверенный"), table("SELECT PAO_OPER_NAME FROM AGENTS_OPERS"));

        click(opers, R.id.agent_кн_Добавить);
        Dialog ввод = dialog();
        // A name made only of spaces counts as empty: the dialog stays open with an error on the
        // field, and no row is added.
        name("  ");
        assertTrue(ввод.isShowing());
        assertEquals("Введите наименование операции", find(ввод.getWindow().getDecorView(), EditText.class).getError().toString());
        assertEquals(1, table("SELECT * FROM AGENTS_OPERS").size());
    }

    @Test
    public void whileCloudBaseIsActiveTheListIsReadOnlyAndStillPicks() throws Exception {
        // An active cloud-base setting is saved before start, so the app opens in that mode, where
        // the assertions below expect the list to be read-only.
        AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CloudBaseSetting", "{\"key\":\"k\",\"active\":true,\"periodicity\":60}").commit();
        MainActivity main = StartTest.start();
        AppState.db.ДобавитьАгентскуюОперациюВСправочник("Поверенный");
        AppState.db.ДобавитьАгентаВСправочник("ИП Агентов", 4, "", "", "", "", "", "", "", DirectoriesTest.ИНН, "");
        Screens screens = new Screens(main);
        Spr_AgentOperation opers = open(main, screens);
        ListView list = opers.findViewById(R.id.agent_op_myListview);
        waitFor("listed", () -> rows(list).equals(List.of("Поверенный")));
        assertFalse(opers.findViewById(R.id.agent_кн_Добавить).isEnabled());
        // Rows that are not long-clickable have no context menu, so rename and delete cannot be
        // reached.
        assertFalse("no context menu (edit, delete)", list.isLongClickable());
        Dialog before = ShadowDialog.getLatestDialog();
        clickRow(list, "Поверенный");
        // Outside pick mode a tap would open the rename dialog; the latest dialog being unchanged
        // shows none opened.
        assertSame("no rename", before, ShadowDialog.getLatestDialog());
        screens.back();

        // as a card picks them: started for a result in pick mode
        assertEquals(table("SELECT _id FROM AGENTS_OPERS").get(0), String.valueOf(pick(main, screens, Spr_AgentOperation.class, "Поверенный")));
        assertEquals(table("SELECT _id FROM AGENTS").get(0), String.valueOf(pick(main, screens, Spr_Agent.class, "ИП Агентов")));
    }

    /** The "Ответ" a list started in pick mode returns when its row is tapped. */
    static <T extends Activity> int pick(MainActivity main, Screens screens, Class<T> cls, String row) {
        main.startActivityForResult(new Intent(main, cls).putExtra("РежимВыбора", true), 1);
        T list = screens.open(cls);
        ListView view = find(list.getWindow().getDecorView(), ListView.class);
        waitFor("listed", () -> rows(view).contains(row));
        clickRow(view, row);
        // A tap in pick mode finishes the list with RESULT_OK and the row's id under "Ответ"; 0 is
        // read back if the extra is absent.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        int id = shadowOf(list).getResultIntent().getIntExtra("Ответ", 0);
        // Going back returns to the main screen, so the next pick can start from it.
        screens.back();
        return id;
    }
}
