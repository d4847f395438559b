/*
 * Robolectric tests of app start-up, with helpers that other tests reuse. start() grants the
 * storage permission, runs Splash, polls the main looper until Splash has launched its next
 * activity, and then builds MainActivity from that intent. texts() and screenshot() record what
 * the main screen renders. The tax-code tests seed the PRODUCT table through a separate DB before
 * start() and then read back what start-up left there. The last test checks the path where the
 * storage permission is denied.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.brivoria.mecr_pos_lite.Forms.MainActivity;

/** The start: Application → Splash → MainActivity, as the launcher runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /** Starts the launcher activity with storage permission granted and follows it into MainActivity. */
    public static MainActivity start() throws Exception {
        // Granted ahead of time, so Splash goes straight on to its delayed hand-off instead of
        // taking the denied path tested at the end.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Splash's worker thread posts the start of the next activity, so it is only seen after
        // the main looper has run.
        Intent next = waitForStartedActivity(splash.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // MainActivity is built from the exact intent Splash sent, so any extras it set reach the
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work that MainActivity posted during setup before callers read its views or
        // AppState.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Splash waits a second on its worker thread before it starts the next screen. */
    static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        // The loop allows up to 10 s, sleeping 50 ms and then running the main looper each round,
        // so a start posted after Splash's one-second wait gets picked up. When the deadline
        // passes it fails instead of hanging.
        long end = System.currentTimeMillis() + 10_000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no activity started");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next;
    }

    /**
     * Walks the view tree depth first and collects the text of each TextView that is itself
     * VISIBLE and not empty. Only the view's own visibility is tested, not that of its parents.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap of its laid-out size. The class runs in NATIVE
     * graphics mode so that the bitmap holds real pixels. The file is written as a PNG under
     * target/screenshots, relative to the working directory.
     */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startsIntoMainScreenWithEmptyReceiptAndTables() throws Exception {
        MainActivity main = start();
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        File png = screenshot(main, "main.png");
        System.out.println("Main screen shows: " + shown);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertEquals(0, AppState.Товары.size());
        assertTrue(shown.contains("Итого: 0.00"));
        assertTrue(shown.contains("Приход"));
        // Start-up must have created all three tables, so the count of matching names must be
        // exactly 3.
        Cursor c = AppState.db.getmDB().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('PRODUCT','CHECKS','SALES')", null);
        assertEquals(3, c.getCount());
        c.close();
    }

    @Test
    public void taxCodesOneAndThreeBecomeElevenAndTwelveWhenCloudBaseIsInactive() throws Exception {
        // With no CloudBaseSetting stored, seeded codes 1, 3 and 2 come back as 11, 12 and 2: only
        // 1 and 3 are remapped.
        assertEquals(List.of(11, 12, 2), taxesAfterStart(null));
    }

    @Test
    public void taxCodesStayWhenCloudBaseIsActive() throws Exception {
        assertEquals(List.of(1, 3, 2), taxesAfterStart("{\"key\":\"k\",\"active\":true,\"periodicity\":60}"));
    }

    /**
     * Stores the optional preference, then opens its own DB on the app home directory to insert
     * one product per tax code in the order 1, 3, 2. It closes that DB before start() so the app
     * opens the file itself, and returns PROD_TAX in _id order, which is insertion order.
     */
    private List<Integer> taxesAfterStart(String cloudBaseSetting) throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        if (cloudBaseSetting != null) {
            AppState.getSharedPreferences(ctx).edit().putString("CloudBaseSetting", cloudBaseSetting).commit();
        }
        AppState.setFileDirAppHome(ctx);
        DB db = new DB(ctx);
        db.open();
        for (int tax : new int[]{1, 3, 2}) {
            db.getmDB().execSQL("INSERT INTO PRODUCT (PROD_NAME, PROD_TAX) VALUES (?, ?)", new Object[]{"Товар " + tax, tax});
        }
        db.close();
        start();
        List<Integer> taxes = new ArrayList<>();
        Cursor c = AppState.db.getmDB().rawQuery("SELECT PROD_TAX FROM PRODUCT ORDER BY _id", null);
        while (c.moveToNext()) taxes.add(c.getInt(0));
        c.close();
        return taxes;
    }

    @Test
    public void deniedStoragePermissionShowsErrorAndFinishes() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        // The denial is delivered straight to Splash, which stands for a user refusing the
        // permission request.
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("У приложения нет разрешения для доступа к Файлам", message.getText().toString());
        // Pressing the dialog's positive button must finish Splash.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(splash.isFinishing());
    }
}
