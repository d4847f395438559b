/*
 * Robolectric tests for the About page and the new-version notice. setUp lists a version under a
 * different product name, so no notice appears unless a test lists this app's product with a
 * higher build. The tests check the About text, and that a notice hidden by the user stores its
 * build number in settings. They also check that a hidden notice is neither fetched nor shown
 * again, and which listed versions give a notice.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import ru.brivoria.mecr_pos_lite.Forms.MainActivity;
import ru.brivoria.standin.vendor.VendorPageStandIn;

/** About the program, and the notice of a newer version listed on the vendor's page. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AboutAndNewVersionTest {
    private VendorPageStandIn vendor;

    @Before
    public void setUp() throws Exception {
        // AppState is static and outlives each test, so any checker left from an earlier test is
        // cleared.
        AppState.newVersion = null;
        SaleTest.reset();
        vendor = new VendorPageStandIn();
        vendor.setVersion("MercPOS", "5.1", 77);
    }

    @After
    public void tearDown() {
        vendor.close();
    }

    @Test
    public void aboutShowsTheProgramAndItsVersion() throws Exception {
        MainActivity main = StartTest.start();
        Screens.menu(main, "О программе");
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.e_web);
        // The About text is read from the HTML last loaded into the dialog's web view.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Меркурий POS Лайт") && page.contains("Версия 3.71 (31)"));
    }

    @Test
    public void aNewerVersionOnThePageIsShownOnceAndCanBeHidden() throws Exception {
        vendor.setVersion("MercPOSLite", "3.72", 32);
        StartTest.start();
        // The check runs in the background, so the test polls until the dialog appears.
        CloudBaseTest.waitFor("the notice", () -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Новая версия программы", shadowOf((AlertDialog) notice).getTitle().toString());
        String message = ((TextView) notice.findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains("новая версия программы: 3.72"));
        assertEquals("https://www.cashregister-vendor.example/support/mercposlite", ((TextView) notice.findViewById(R.id.host)).getText().toString());
        ((CheckBox) notice.findViewById(R.id.visible)).setChecked(true);
        CloudBaseTest.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(32, AppState.ФайлНастроек.getInt("newVersion", 0));

        Robolectric.buildActivity(MainActivity.class).setup();
        // A second main activity starts. A fetch count of 1 and an unchanged latest dialog show
        // that the page was not read again and no second notice appeared.
        CloudBaseTest.waitFor("a second look", () -> !AppState.newVersion.isWork());
        assertEquals(1, vendor.fetches());
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyANewerVersionNotHiddenByTheUserIsShownAndThePageIsReadAtMostHourly() throws Exception {
        StartTest.start();
        // Expected results: the running build 31 gives no notice, build 32 marked hidden gives
        // none, and build 33 gives a notice.
        assertEquals(List.of(false, false, true), Arrays.asList(
                noticeFor("3.71-31"), noticeFor("3.72-32 hidden"), noticeFor("3.73-33")));

        CheckingNewVersion once = new CheckingNewVersion(RuntimeEnvironment.getApplication());
        int before = vendor.fetches();
        once.check();
        CloudBaseTest.waitFor("the check", () -> !once.isWork());
        once.check();
        CloudBaseTest.waitFor("the check", () -> !once.isWork());
        // Two checks on one checker read the page only once, because the second falls inside the
        // waiting period.
        assertEquals(before + 1, vendor.fetches());
    }

    /** Lists the version on the page, checks it with a fresh checker and says whether the notice showed. */
    private boolean noticeFor(String listed) throws Exception {
        // For example, "3.72-32 hidden" splits into "3.72", "32" and "hidden", so v[1] is the
        // build number.
        String[] v = listed.split("[- ]");
        vendor.setVersion("MercPOSLite", v[0], Integer.parseInt(v[1]));
        // Marking a build hidden writes it to settings, just as ticking the box in the notice
        // would.
        if (listed.endsWith("hidden")) AppState.ФайлНастроек.edit().putInt("newVersion", Integer.parseInt(v[1])).commit();
        CheckingNewVersion checker = new CheckingNewVersion(RuntimeEnvironment.getApplication());
        checker.check();
        CloudBaseTest.waitFor("the check", () -> !checker.isWork());
        assertTrue(checker.isSuccessfully());
        Dialog before = ShadowDialog.getLatestDialog();
        checker.showAlertDialog(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A new latest dialog means showAlertDialog displayed the notice.
        return ShadowDialog.getLatestDialog() != before;
    }
}
