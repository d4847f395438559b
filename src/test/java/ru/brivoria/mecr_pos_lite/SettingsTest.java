/*
 * Robolectric tests that drive the settings screens through their views and check what reaches the
 * sale flow. The first test opens KKT_Settings from the main menu, assigns F5 on the hot-key list,
 * saves, and presses F5 on the main screen to reach payment. The second test fills the defaults
 * screen, restarts the app, and checks that a new free-price line carries those defaults into the
 * receipt. Each test starts from SaleTest.reset() and uses SaleTest's and PaymentTest's helpers to
 * move between activities and popups.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.brivoria.mecr_pos_lite.PaymentTest.chooseNoKKT;
import static ru.brivoria.mecr_pos_lite.PaymentTest.choosePopup;
import static ru.brivoria.mecr_pos_lite.SaleTest.addFreePrice;
import static ru.brivoria.mecr_pos_lite.SaleTest.follow;
import static ru.brivoria.mecr_pos_lite.SaleTest.idle;
import static ru.brivoria.mecr_pos_lite.SaleTest.menu;
import static ru.brivoria.mecr_pos_lite.SaleTest.resume;
import static ru.brivoria.mecr_pos_lite.SaleTest.shown;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.HotKey;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Oplata;
import ru.brivoria.mecr_pos_lite.Forms.Parameters_Default;

/** Hot keys set in KKT_Settings → Дополнительно, and the default parameters of a free-price line. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    @Before
    public void resetState() {
        // Clears the shared AppState before each test, so hot keys or defaults left by another
        // test cannot leak in.
        SaleTest.reset();
    }

    /**
     * Builds every adapter row afresh with a null convertView and returns the first one whose
     * action text equals the given string exactly. It fails the test with an AssertionError rather
     * than returning null.
     */
    static View row(ListView list, String action) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_hotkey_Действие)).getText().toString().equals(action)) return row;
        }
        throw new AssertionError("no row " + action);
    }

    /**
     * Clicks the key cell of the matching row, which opens a popup, then picks the key from that
     * popup by its title.
     */
    static void assign(ListView list, String action, String key) {
        row(list, action).findViewById(R.id.item_hotkey_Клавиша).performClick();
        choosePopup(key);
    }

    /**
     * Reads the key text from a freshly built row, so it shows what the adapter now holds, not a
     * view that was kept earlier.
     */
    static String keyOf(ListView list, String action) {
        return ((TextView) row(list, action).findViewById(R.id.item_hotkey_Клавиша)).getText().toString();
    }

    @Test
    public void hotKeySetInSettingsOpensPaymentFromTheMainScreen() throws Exception {
        MainActivity main = StartTest.start();
        chooseNoKKT(main);
        menu(main, R.id.menu_Настройка);
        KKT_Settings settings = follow(main, KKT_Settings.class);
        settings.findViewById(R.id.KKT_Setting_Дополнительно).performClick();
        idle();
        Dialog more = ShadowDialog.getLatestDialog();
        more.findViewById(R.id.KKT_Setting_ГорячиеКлавиши).performClick();
        HotKey hotKey = follow(settings, HotKey.class);
        ListView list = hotKey.findViewById(R.id.HotKey_ListView);

        // The same key goes to two actions on different screens. The assertion below shows that
        // the second assignment does not clear the first.
        assign(list, "Главный экран. Итого", "F5");
        assign(list, "Оплата. Оплатить", "F5");
        assertEquals("F5", keyOf(list, "Главный экран. Итого"));
        hotKey.findViewById(R.id.HotKey_Сохранить).performClick();
        hotKey.onBackPressed();
        assertTrue(hotKey.isFinishing());
        settings.onBackPressed();
        resume(main);
        // Saving and backing out must leave no pending settings save, and both assignments must be
        // stored as two entries.
        assertFalse(AppState.НадоСохранитьНастройки);
        assertEquals(2, AppState.ГорячиеКлавиши.size());

        // Defaults are set straight in AppState before the line is added, so they do not depend on
        // the second test's screen.
        AppState.ПоУмолчанию_Наименование = "Товар";
        AppState.ПоУмолчанию_НДС = 6;
        addFreePrice(main, "3", "1");
        // Only the F5 key event is dispatched, with no click, so reaching Oplata proves that the
        // saved hot key is handled by MainActivity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        Oplata oplata = follow(main, Oplata.class);
        assertTrue(shown(oplata, R.id.К_Оплате_Oplata).contains("3.00"));
    }

    /**
     * Finds a popup item by its exact title and returns its enabled flag; a missing title fails
     * the test instead of reading as disabled.
     */
    static boolean enabled(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) return popup.getMenu().getItem(i).isEnabled();
        throw new AssertionError("no item " + title);
    }

    /** After 2026-01-01 the 22 % entries are offered and the 20 % ones are not (the date here is past it). */
    static void choose2026Vat(android.app.Activity screen, int field) {
        // The popup used is the most recent one Robolectric recorded, so it must be the one this
        // click opened.
        screen.findViewById(field).performClick();
        PopupMenu vat = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(AppState.проверка2026());
        assertFalse(enabled(vat, "НДС 20%"));
        assertFalse(enabled(vat, "НДС 20/120"));
        assertTrue(enabled(vat, "НДС 22/122"));
        choosePopup("НДС 22%");
    }

    @Test
    public void defaultsSetOnTheirScreenAreUsedByTheNextFreePriceLineAndSurviveARestart() throws Exception {
        MainActivity main = StartTest.start();
        menu(main, R.id.menu_ПоУмолчнию);
        Parameters_Default defaults = follow(main, Parameters_Default.class);
        ((EditText) defaults.findViewById(R.id.Наименование_p_default)).setText("Мелкий товар");
        choose2026Vat(defaults, R.id.НДС_p_default);
        defaults.findViewById(R.id.СпособРасчета_p_default).performClick();
        choosePopup("ПРЕДОПЛАТА");
        defaults.findViewById(R.id.ПредметРасчета_p_default).performClick();
        choosePopup("УСЛУГА");
        defaults.findViewById(R.id.OK_p_default1).performClick();
        assertTrue(defaults.isFinishing());
        resume(main);

        // Resets the in-memory state and starts again, so the defaults must come from storage and
        // not from fields set earlier in this test.
        SaleTest.reset();
        main = StartTest.start();
        main.findViewById(R.id.Main_СвободнаяЦена).performClick();
        AddTovar editor = follow(main, AddTovar.class);
        assertEquals("Мелкий товар", shown(editor, R.id.Наименование_addTovar));
        // The editor already shows the saved rate before it is chosen again below.
        assertEquals("НДС 22%", shown(editor, R.id.НДС_addTovar));
        choose2026Vat(editor, R.id.НДС_addTovar);
        ((EditText) editor.findViewById(R.id.Цена_addTovar)).setText("122");
        editor.findViewById(R.id.OK_addTovar).performClick();
        ReceiptItem line = AppState.Товары.get(0);
        assertEquals("Мелкий товар", line.НаименованиеТовара);
        // The price of 122 at 22/122 gives a tax of 122 × 22 / 122 = 22.00. The assertions below
        // show that 11 is the stored rate code and 2 and 4 the stored codes for ПРЕДОПЛАТА and
        // УСЛУГА.
        assertEquals(11, line.КодНДС);
        assertEquals(22.00, line.СуммаНалога, 0.001);
        assertEquals(2, line.СпособРасчета);
        assertEquals(4, line.ПредметРасчета);
    }
}
