package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.brivoria.mecr_pos_lite.Forms.AddTovar;
import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.mecr_pos_lite.marking.Marking;
import ru.brivoria.mecr_pos_lite.marking.MarkingType;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;
import ru.brivoria.standin.marking.LocalModuleStandIn;
import ru.brivoria.standin.marking.TrueApiStandIn;

/**
 * Marked goods: the marking settings, the check of a scanned code in the GIS MT (permissive mode,
 * the local module as fallback) and on a FFD 1.2 register, and the code's way into the receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MarkingTest {
    static final String TOKEN = "4f9c2a-participant-token";
    static final String GS = "\u001d";
    static final String GTIN = "04601234567893";

    TrueApiStandIn api;
    LocalModuleStandIn lm;

    @Before
    public void reset() {
        SaleTest.reset();
        AppState.coreService = null;
        AppState.coreService12 = null;
        AppState.EGAIS_setting.Активность = false;
    }

    @After
    public void stop() {
        if (api != null) api.close();
        if (lm != null) lm.close();
    }

    static String cis(String serial) {
        return "01" + GTIN + "21" + serial;
    }

    /** The code as the scanner reads it: GTIN and serial, then the crypto tail after GS. */
    static String scanned(String serial, String tail) {
        return cis(serial) + GS + "91EE10" + GS + "93" + tail;
    }

    /** The service's settings under the code's key, as the settings screen saves them. */
    void settings(boolean fallback) throws Exception {
        JSONObject s = new JSONObject().put("workService", true).put("sellForError", false).put("token", TOKEN)
                .put("timeout", 2).put("actionsDuringTimeout", fallback ? 1 : 0).put("emergencyMode", false);
        if (lm != null) s.put("lmCz_Ip", "127.0.0.1").put("lmCz_Port", lm.port()).put("lmCz_Login", "admin").put("lmCz_Password", "lm-pass");
        AppState.ФайлНастроек.edit().putString("ProhibitionOfSale_setting", s.toString()).commit();
    }

    static void marked(String name, double price) {
        AppState.db.getmDB().execSQL("INSERT INTO PRODUCT (PROD_THIS_FOLDER, PROD_CODE, PROD_NAME, PROD_PRICE, PROD_TAX, PROD_SHTRIH_KOD, "
                        + "PROD_PRODUCT_TYPE_CODE, PROD_MARKED_SIGN, PROD_MARKED_TYPE, PROD_TYPE, PROD_IS_PART_MARKED, PROD_PARTS_IN_MARKED, PROD_MEASURE_QUANTITY) "
                        + "VALUES (0, 301, ?, ?, 2, ?, 33, 1, 4, 0, 0, 0, 0)",
                new Object[]{name, price, Long.valueOf(GTIN).toString()});
    }

    /** Main screen → "Код / Штрихкод" → the scanned code; returns the dialog that ends the check. */
    static AlertDialog scan(MainActivity main, String code) throws InterruptedException {
        main.findViewById(R.id.Main_ПоКоду).performClick();
        AlertDialog dialog = SaleTest.latestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(code);
        SaleTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        return result(dialog);
    }

    static AlertDialog result(Dialog before) throws InterruptedException {
        SaleTest.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d instanceof AlertDialog && d.isShowing()
                    && (d.findViewById(R.id.OffLine_stroka1) != null || d.findViewById(R.id.OnLine_stroka1) != null);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String lines(Dialog d, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) d.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    @Test
    public void eachRefusalReasonOfTheServiceStopsTheSale() throws Exception {
        api = new TrueApiStandIn(TOKEN);
        api.add(cis("Serial0000002"), "AbC1").utilised = false;
        api.add(cis("Serial0000003"), "AbC1");
        api.add(cis("Serial0000004"), "AbC1").sold = true;
        api.add(cis("Serial0000005"), "AbC1").blocked = true;
        api.add(cis("Serial0000006"), "AbC1").realizable = false;
        api.add(cis("Serial0000007"), "AbC1").expireDate = new SimpleDateFormat("dd.MM.yyyy").parse("01.03.2024").getTime();
        api.add(cis("Serial0000008"), "AbC1").mrp = 10000;
        MainActivity main = SaleTest.startWithNoKKT();
        settings(false);
        marked("Кроссовки", 120.00);

        String[][] cases = {
                {scanned("Serial0000001", "AbC1"), "Неверный статус КМ."},
                {scanned("Serial0000002", "AbC1"), "Неверный статус КМ."},
                {scanned("Serial0000003", "Zz99"), "Некорректный код проверки."},
                {scanned("Serial0000004", "AbC1"), "Товар выведен из оборота."},
                {scanned("Serial0000005", "AbC1"), "Товар заблокирован."},
                {scanned("Serial0000006", "AbC1"), "Неверный статус КМ."},
                {scanned("Serial0000007", "AbC1"), "Товар просрочен. Срок годности до 01.03.2024"},
                {scanned("Serial0000008", "AbC1"), "Продажа товара больше максимальной цены. (100.00)"},
        };
        for (String[] c : cases) {
            AlertDialog refusal = scan(main, c[0]);
            assertEquals(c[0], "Продажа запрещена|" + c[1] + "|", lines(refusal, R.id.OffLine_stroka1, R.id.OffLine_stroka2));
            SaleTest.press(refusal, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(0, AppState.Товары.size());
        assertNull(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
        List<TrueApiStandIn.Request> checks = checks(api);
        assertEquals(cases.length, checks.size());
        JSONObject asked = new JSONObject(checks.get(2).body);
        assertEquals(scanned("Serial0000003", "Zz99"), asked.getJSONArray("codes").getString(0));
        assertEquals("1", asked.getString("fiscalDriveNumber"));
    }

    static List<TrueApiStandIn.Request> checks(TrueApiStandIn api) {
        List<TrueApiStandIn.Request> out = new ArrayList<>();
        for (TrueApiStandIn.Request r : api.requests()) if (r.path.endsWith("/codes/check")) out.add(r);
        return out;
    }
}
