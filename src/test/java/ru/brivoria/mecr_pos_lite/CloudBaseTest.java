/*
 * Drives directory sync with the cloud directory service end to end under Robolectric. The `cloud`
 * server object, keyed by KEY, answers the app's JSON requests and records each one, so the tests
 * check both the SQLite tables the sync fills and the method names, batch sizes and parameters it
 * sent. Sync is reached three ways: from the settings screen, from the started
 * `Service_VT_CloudBase` that `runStartedService` builds by hand, and from direct `CloudBase.run`
 * calls. Results arrive asynchronously, so `waitFor` alternates real sleeps with main-looper steps
 * until a toast, the indicator or a dialog shows the outcome.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brivoria.mecr_pos_lite.ProductDirectoryTest.table;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.brivoria.mecr_pos_lite.Forms.KktSetting.KKT_Settings;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.VT_CloudBase_Setting;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Agent;
import ru.brivoria.mecr_pos_lite.Forms.Spr_Product;
import ru.brivoria.standin.cloudbase.CloudBaseStandIn;
import ru.brivoria.standin.cloudbase.CloudBaseStandIn.Kind;

/** Directory sync with VT:CloudBase: its settings screen, the background service, the indicator. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = CloudBaseTest.ShadowAppState.class, instrumentedPackages = "ru.brivoria.mecr_pos_lite.AppState")
public class CloudBaseTest {

    /** The date gate of AppState: the tests say which side of 2026-01-01 "today" is. */
    @Implements(AppState.class)
    public static class ShadowAppState {
        /**
         * Static so a test can flip it before a run; setUp puts it back to true, and the shadowed
         * `проверка2026` returns it in place of the real check.
         */
        static boolean после2026 = true;

        /**
         * This replaces the app's own static method only because AppState is listed in
         * instrumentedPackages; without that, Robolectric would not rewrite the app class.
         */
        @Implementation
        protected static boolean проверка2026() {
            return после2026;
        }
    }

    private static final String KEY = "cb-key-7f3a";
    private CloudBaseStandIn cloud;
    /**
     * Every service a test builds is kept here so that tearDown destroys each one after the test.
     */
    private final List<ServiceController<Service_VT_CloudBase>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // AppState keeps these values, the indicator and the update flag as statics that outlive a
        // single test in the same JVM, so each is reset before the server is rebuilt.
        ShadowAppState.после2026 = true;
        AppState.handlerCloudBaseService = null;
        AppState.ledCloudBaseService.ledOn = false;
        AppState.ledCloudBaseService.ledRed = false;
        AppState.newVersion = null;
        SaleTest.reset();
        // A fresh server holding one folder, one agent operation, one agent and three goods. Good
        // 1 carries a barcode, good 3 links to agent 5 and operation 7, and good 2 has neither.
        cloud = new CloudBaseStandIn(KEY);
        cloud.put(Kind.folders, "{selfId:10, parentId:0, name:'Хлеб и выпечка'}");
        cloud.put(Kind.agentOps, "{id:7, name:'Приём платежей'}");
        cloud.put(Kind.agents, "{id:5, name:'ООО Платёжный агент', typeCode:1, payingPhone:['+79001234567'], supplierINN:'7700000000', supplierName:'Поставщик'}");
        // Prices travel in hundredths: 4550 lands in PRODUCT as 45.5, 500 as 5 and 10000 as 100.
        cloud.put(Kind.goods, "{id:1, code:101, name:'Батон', folderID:10, price:4550, taxCode:2, unit:0, barcodes:[{bc:'4600000000011'}]}");
        cloud.put(Kind.goods, "{id:2, code:102, name:'Пакет', folderID:0, price:500, taxCode:1, unit:0}");
        cloud.put(Kind.goods, "{id:3, code:103, name:'Оплата услуг', folderID:0, price:10000, taxCode:6, unit:0, agentID:5, agentOpID:7}");
    }

    @After
    public void tearDown() {
        for (ServiceController<Service_VT_CloudBase> s : services) s.destroy();
        cloud.close();
    }

    @Test
    public void turnedOnInSettingsItFillsTheDirectoriesAndLightsTheIndicator() throws Exception {
        MainActivity main = StartTest.start();
        // This local good must be wiped by the confirmation below, which is why PRODUCT counts 0
        // right after it.
        AppState.db.ДобавитьТоварВСправочник(0, 900, "Свой товар", 0, 0, 10.0, 0, "шт", 0, 0, "", false, 0, 6, 0.0, 0, false, 0, 0);
        Screens screens = new Screens(main);
        Screens.menu(main, "Настройки");
        Screens.click(screens.open(KKT_Settings.class), R.id.KKT_Setting_Дополнительно);
        Screens.dialog().findViewById(R.id.KKT_Setting_VT_CloudBase).performClick();
        VT_CloudBase_Setting settings = screens.open(VT_CloudBase_Setting.class);
        EditText key = settings.findViewById(R.id.key);
        EditText period = settings.findViewById(R.id.periodicity);
        // 30 is both the default period shown and, as the failed save below proves, the lowest one
        // accepted.
        assertEquals("30", period.getText().toString());

        key.setText(KEY);
        // Turning the service on asks for confirmation first, because the local directories are
        // cleared before the cloud copy replaces them.
        settings.findViewById(R.id.Service_on).performClick();
        assertTrue(dialogText().contains("будут очищены справочники"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("PRODUCT"));

        settings.findViewById(R.id.log_on).performClick();
        // 10 is below the minimum. The save is refused, the field reverts to 30, and the
        // TextInputLayout two parents up from the EditText carries the error.
        period.setText("10");
        settings.onBackPressed();
        assertEquals("Сохранить изменения?", dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Не все реквизиты правильно заполнены", dialogText());
        assertEquals("30", period.getText().toString());
        assertTrue(((TextInputLayout) period.getParent().getParent()).getError().toString().contains("не должно быть меньше 30"));
        // This closes the error dialog; the second back press then saves with the reverted 30.
        click(DialogInterface.BUTTON_POSITIVE);

        settings.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        screens.back();
        screens.back();
        // Key, on-state, period and log flag are stored together as one JSON string under
        // CloudBaseSetting.
        assertEquals("{\"key\":\"" + KEY + "\",\"active\":true,\"periodicity\":30,\"log_on\":true}",
                AppState.ФайлНастроек.getString("CloudBaseSetting", null));

        // Leaving the settings started the service, but nothing runs it under Robolectric until it
        // is built from the last started intent.
        runStartedService();
        waitFor("the first sync", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("VT:CloudBase: справочники обновлены", ShadowToast.getTextOfLatestToast());
        ImageView led = main.findViewById(R.id.led);
        assertEquals(View.VISIBLE, led.getVisibility());
        assertEquals(R.drawable.circle_green, shadowOf(led.getDrawable()).getCreatedFromResId());

        // Good 2's cloud tax code 1 is stored as 11 because `после2026` is true. A missing barcode
        // comes back from `table` as the text null.
        assertEquals(List.of("1|101|Батон|45.5|10|2|4600000000011", "2|102|Пакет|5|0|11|null", "3|103|Оплата услуг|100|0|6|null"),
                table("SELECT _id, PROD_CODE, PROD_NAME, PROD_PRICE, PROD_FOLDER_CODE, PROD_TAX, PROD_SHTRIH_KOD FROM PRODUCT ORDER BY _id"));
        assertEquals(List.of("10|10|Хлеб и выпечка"), table("SELECT _id, PROD_CODE, PROD_NAME FROM PRODUCT_FOLDER"));
        assertEquals(List.of("5|ООО Платёжный агент|+79001234567"), table("SELECT _id, AGENT_NAME, AGENT_PAYING_PHONE FROM AGENTS"));
        assertEquals(List.of("7|Приём платежей"), table("SELECT _id, PAO_OPER_NAME FROM AGENTS_OPERS"));
        // The first run asks for changes once, then fetches agents, agent operations, folders and
        // goods, in that order.
        assertEquals(List.of("Changes.Get", "Agents.Get", "Agents.Operations.Get", "Folders.Get", "Goods.Get"), methods());
        Screens.menu(main, "Справочник товаров");
        ProductDirectoryTest.shows(screens.open(Spr_Product.class), "Хлеб и выпечка", "Оплата услуг", "Пакет");
        screens.back();
        Screens.menu(main, "Справочник агентов");
        ListView agents = screens.open(Spr_Agent.class).findViewById(R.id.agent_myListview);
        Screens.waitFor("the agent listed", () -> Screens.rows(agents).equals(List.of("ООО Платёжный агент")));
        // The log file exists because log_on was switched on in the settings screen.
        String log = new String(Files.readAllBytes(new File(AppState.fileDirAppHome, "CloudBase.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("Справочники успешно обновлены (Агенты: (изм:1) Агентские операции: (изм:1) Товары: (изм:3) )"));
    }

    @Test
    public void laterAdditionsAndDeletionsArriveAfterThePeriod() throws Exception {
        // Period 1 lets the service's next run fall inside waitFor's twenty-second limit.
        store("{\"key\":\"" + KEY + "\",\"active\":true,\"periodicity\":1,\"log_on\":false}");
        StartTest.start();
        runStartedService();
        waitFor("the first sync", () -> ShadowToast.shownToastCount() == 1);
        // This is the server time the first run saved. The next Changes.Get must send it back as
        // fromTime.
        String serverTime = AppState.ФайлНастроек.getString("CloudBase_LastRequest", null);

        // Between the two runs, good 2 is deleted, good 4 added, good 1 renamed and repriced, and
        // agent 5 deleted. The second toast marks the second run.
        cloud.delete(Kind.goods, 2);
        cloud.put(Kind.goods, "{id:4, code:104, name:'Кефир', folderID:10, price:8990, taxCode:2, unit:41}");
        cloud.put(Kind.goods, "{id:1, code:101, name:'Батон нарезной', folderID:10, price:4790, taxCode:2, unit:0, barcodes:[{bc:'4600000000011'}]}");
        cloud.delete(Kind.agents, 5);
        waitFor("the changes", () -> ShadowToast.shownToastCount() == 2);

        assertEquals(List.of("1|Батон нарезной|47.9", "3|Оплата услуг|100", "4|Кефир|89.9"),
                table("SELECT _id, PROD_NAME, PROD_PRICE FROM PRODUCT ORDER BY _id"));
        assertEquals(0, count("AGENTS"));
        List<JsonObject> changes = new ArrayList<>();
        for (JsonObject r : cloud.requests()) if (r.get("method").getAsString().equals("Changes.Get")) changes.add(r);
        assertEquals(serverTime, changes.get(1).getAsJsonObject("params").get("fromTime").getAsString());
        // Only the added and changed ids are fetched, 4 then 1. Deleted good 2 is not fetched, yet
        // it is gone from PRODUCT.
        assertEquals("[4,1]", lastParams("Goods.Get", "goodsIDs"));
    }

    @Test
    public void manyChangedIdsAreFetchedInBatchesOfFifty() throws Exception {
        // 98 goods plus the three from setUp make 101; 120 agents plus the one from setUp make
        // 121.
        for (int i = 10; i < 108; i++) cloud.put(Kind.goods, "{id:" + i + ", code:" + (1000 + i) + ", name:'Товар " + i + "', price:100, taxCode:6, unit:0}");
        for (int i = 10; i < 130; i++) cloud.put(Kind.agents, "{id:" + i + ", name:'Агент " + i + "', typeCode:1}");
        StartTest.start();
        CloudBase.ChangeCounter counter = new CloudBase(RuntimeEnvironment.getApplication()).run(new CloudBase.CloudBase_Setting(KEY, true, 30, false));

        assertFalse(counter.isError);
        // The test expects the 101 goods to be fetched as 50 then 51 ids, and the 121 agents as
        // 50, 50 and 21.
        assertEquals(List.of(50, 51), batchSizes("Goods.Get", "goodsIDs"));
        assertEquals(List.of(50, 50, 21), batchSizes("Agents.Get", "agentIDs"));
        assertEquals(101, count("PRODUCT"));
        assertEquals(121, count("AGENTS"));
    }

    @Test
    public void goodsRefusedByTheDirectoryArriveAtTheNextRunOnceTheConflictIsGone() throws Exception {
        StartTest.start();
        // This local good has the same barcode as cloud good 1, so the directory refuses the cloud
        // good and the run reports an error.
        AppState.db.ДобавитьТоварВСправочник(50, 900, "Свой батон", 0, 0, 40.0, 0, "шт", 0, 0, "4600000000011", false, 0, 6, 0.0, 0, false, 0, 0);
        CloudBase.CloudBase_Setting setting = new CloudBase.CloudBase_Setting(KEY, true, 30, false);

        CloudBase.ChangeCounter counter = new CloudBase(RuntimeEnvironment.getApplication()).run(setting);
        assertTrue(counter.isError);
        assertTrue(counter.errorMessage, counter.errorMessage.contains("Штрих код не уникален"));

        // Once the local good is gone, a second run with the same setting still delivers all three
        // goods, including the one refused before.
        AppState.db.УдалитьТоварВСправочнике(50, 0);
        assertFalse(new CloudBase(RuntimeEnvironment.getApplication()).run(setting).isError);
        assertEquals(List.of("101|Батон", "102|Пакет", "103|Оплата услуг"), table("SELECT PROD_CODE, PROD_NAME FROM PRODUCT ORDER BY _id"));
    }

    @Test
    public void vatCodesFollowThe2026Rule() throws Exception {
        cloud.put(Kind.goods, "{id:11, code:111, name:'НДС 22', price:100, taxCode:11, unit:0}");
        cloud.put(Kind.goods, "{id:12, code:112, name:'НДС 22/122', price:100, taxCode:12, unit:0}");
        cloud.put(Kind.goods, "{id:13, code:113, name:'Неизвестная ставка', price:100, taxCode:13, unit:0}");
        StartTest.start();
        String taxes = "SELECT PROD_TAX FROM PRODUCT ORDER BY _id";
        CloudBase.CloudBase_Setting setting = new CloudBase.CloudBase_Setting(KEY, true, 30, false);

        ShadowAppState.после2026 = false;
        new CloudBase(RuntimeEnvironment.getApplication()).run(setting);
        // Cloud codes 2, 1, 6, 11, 12 and 13 (goods 1, 2, 3, 11, 12, 13) are stored as 2, 1, 6, 1,
        // 3, 6 while `после2026` is false.
        assertEquals(List.of("2", "1", "6", "1", "3", "6"), table(taxes));

        ShadowAppState.после2026 = true;
        // Clearing the saved request time makes the next run fetch every good again rather than
        // only what changed since the first run.
        new CloudBase(RuntimeEnvironment.getApplication()).clear_CloudBase_LastRequest();
        new CloudBase(RuntimeEnvironment.getApplication()).run(setting);
        // With the flag true the same codes become 2, 11, 6, 11, 12, 6. Unknown code 13 falls to 6
        // both times.
        assertEquals(List.of("2", "11", "6", "11", "12", "6"), table(taxes));
    }

    @Test
    public void aWrongKeyFailsTheCheckAndTheRunAndTurnsTheIndicatorRed() throws Exception {
        store("{\"key\":\"wrong\",\"active\":true,\"periodicity\":1,\"log_on\":true}");
        MainActivity main = StartTest.start();
        runStartedService();
        // A rejected key turns the indicator red, leaves PRODUCT empty and stores no request time.
        waitFor("a failed run", () -> AppState.ledCloudBaseService.ledRed);
        ImageView led = main.findViewById(R.id.led);
        assertEquals(View.VISIBLE, led.getVisibility());
        assertEquals(R.drawable.circle_red, shadowOf(led.getDrawable()).getCreatedFromResId());
        assertEquals(0, count("PRODUCT"));
        assertNull(AppState.ФайлНастроек.getString("CloudBase_LastRequest", null));
        String log = new String(Files.readAllBytes(new File(AppState.fileDirAppHome, "CloudBase.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("Ошибка: (401) Указан недействительный ключ аутентификации"));

        VT_CloudBase_Setting settings = Robolectric.buildActivity(VT_CloudBase_Setting.class).setup().get();
        ((EditText) settings.findViewById(R.id.key)).setText("wrong");
        // The check button is driven directly with a null view. Its answer comes back later as a
        // dialog, hence the waits.
        settings.кн_Проверка(null);
        waitFor("the check's answer", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Указан недействительный ключ аутентификации", dialogText());

        ((EditText) settings.findViewById(R.id.key)).setText(KEY);
        settings.кн_Проверка(null);
        waitFor("the check's answer", () -> "Успешно".equals(dialogText()));
    }

    @Test
    public void theServiceStopsWithoutAnActiveSettingOrWithPeriodZero() throws Exception {
        StartTest.start();
        Application app = RuntimeEnvironment.getApplication();
        // Three cases: no setting at all, an inactive setting, and period 0. Each must make the
        // service stop itself.
        for (String setting : new String[]{null, "{\"key\":\"" + KEY + "\",\"active\":false,\"periodicity\":30}",
                "{\"key\":\"" + KEY + "\",\"active\":true,\"periodicity\":0}"}) {
            if (setting == null) AppState.ФайлНастроек.edit().remove("CloudBaseSetting").commit();
            else store(setting);
            Intent start = new Intent(app, Service_VT_CloudBase.class);
            services.add(Robolectric.buildService(Service_VT_CloudBase.class, start).create().startCommand(0, 1));
            // getNextStoppedService consumes the record it returns, so each pass of the loop waits
            // for its own stop.
            waitFor("the service to stop itself", () -> shadowOf(app).getNextStoppedService() != null);
        }
        // Across all three cases no request reached the server.
        assertTrue(cloud.requests().isEmpty());
    }

    // --- helpers

    private void store(String setting) {
        AppState.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("CloudBaseSetting", setting).commit();
    }

    /** Does what Android does with the service the app started last. */
    private void runStartedService() {
        Intent intent = null, next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) intent = next;
        assertEquals(Service_VT_CloudBase.class.getName(), intent.getComponent().getClassName());
        services.add(Robolectric.buildService(Service_VT_CloudBase.class, intent).create().startCommand(0, 1));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds of wall time. Each pass moves the main looper's clock 50 ms and also
        // sleeps 50 ms, so work on other threads can progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs what the finished work posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    static void click(int button) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The app shows both AppCompat and framework dialogs, and each type has its own getButton.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(button).performClick();
        else ((android.app.AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> methods() {
        List<String> out = new ArrayList<>();
        for (JsonObject r : cloud.requests()) out.add(r.get("method").getAsString());
        return out;
    }

    private List<Integer> batchSizes(String method, String param) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject r : cloud.requests())
            if (r.get("method").getAsString().equals(method)) out.add(r.getAsJsonObject("params").getAsJsonArray(param).size());
        return out;
    }

    private String lastParams(String method, String param) {
        String out = null;
        for (JsonObject r : cloud.requests())
            if (r.get("method").getAsString().equals(method)) out = r.getAsJsonObject("params").get(param).toString();
        return out;
    }

    static int count(String table) {
        // The table name is concatenated into the SQL, so only literal names from these tests are
        // passed.
        Cursor c = AppState.db.getmDB().rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
