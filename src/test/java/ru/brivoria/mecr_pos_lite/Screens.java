package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app's screens the way a user moves between them: the activity a screen starts is
 * opened on top of it, going back finishes the top one, hands its result to the one below and
 * brings that one to the front again (onRestart/onStart/onResume).
 */
class Screens {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requests = new ArrayDeque<>();

    Screens(Activity root) {
        stack.push(ReflectionHelpers.getField(shadowOf(root), "controller"));
        requests.push(-1);
    }

    Activity top() {
        return stack.peek().get();
    }

    /** Opens the activity the top screen has just started. */
    <T extends Activity> T open(Class<T> cls) {
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        assertNotNull("no activity started from " + top().getClass().getSimpleName(), next);
        Intent intent = next.intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        if (next.requestCode >= 0) shadowOf(controller.get()).setCallingActivity(top().getComponentName());
        stack.peek().pause();
        controller.setup();
        stack.peek().stop();
        stack.push(controller);
        requests.push(next.requestCode);
        idle();
        return controller.get();
    }

    /** The top screen closes (itself, or by Back) and the one below comes back with its result. */
    Activity back() {
        ActivityController<? extends Activity> controller = stack.pop();
        int request = requests.pop();
        Activity closing = controller.get();
        if (!closing.isFinishing()) closing.onBackPressed();
        idle();
        assertTrue(closing.getClass().getSimpleName() + " did not close", closing.isFinishing());
        // as Android orders it: the closing one pauses, the one below starts, gets the result and
        // resumes, then the closing one stops; a screen that finished itself when it started the
        // one closing now is gone as well (and its result with it)
        controller.pause();
        boolean resultTaken = !top().isFinishing();
        while (top().isFinishing()) {
            stack.pop().destroy();
            requests.pop();
        }
        stack.peek().restart();
        if (request >= 0 && resultTaken) shadowOf(top()).callOnActivityResult(request, shadowOf(closing).getResultCode(), shadowOf(closing).getResultIntent());
        stack.peek().resume();
        controller.stop().destroy();
        idle();
        return top();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work (loaders, import/export tasks) while the main looper runs. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the visible view showing this text (buttons the layouts give no id). */
    static void clickText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on " + activity.getClass().getSimpleName(), view);
        view.performClick();
        idle();
    }

    private static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && !(root instanceof EditText) && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an options-menu entry by its title, as the menu does: its onClick or onOptionsItemSelected. */
    static void menu(Activity activity, String title) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
        assertNotNull("no menu item " + title + " on " + activity.getClass().getSimpleName(), item);
        assertTrue(title + " is hidden", item.isVisible());
        if (!((MenuItemImpl) item).invoke()) activity.onOptionsItemSelected(item);
        idle();
    }

    /** The row texts a list shows (first TextView of each row). */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(firstText(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String s = firstText(((ViewGroup) view).getChildAt(i));
                if (s != null && !s.isEmpty()) return s;
            }
        }
        return null;
    }

    static int row(ListView list, String text) {
        int i = rows(list).indexOf(text);
        assertTrue("no row " + text + " in " + rows(list), i >= 0);
        return i;
    }

    static void clickRow(ListView list, String text) {
        int i = row(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle();
    }

    static void longClickRow(ListView list, String text) {
        int i = row(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle();
    }

    /** Chooses an entry of a row's context menu, built by the activity as on a long press. */
    static void contextMenu(Activity activity, ListView list, String rowText, String title) {
        int i = row(list, rowText);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), i, list.getItemIdAtPosition(i));
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class[]{ContextMenu.class},
                (p, m, a) -> m.getName().equals("add") ? menu.add((int) a[0], (int) a[1], (int) a[2], (CharSequence) a[3]) : null), list, info);
        int id = -1;
        for (int k = 0; k < menu.size(); k++) if (title.contentEquals(menu.getItem(k).getTitle())) id = menu.getItem(k).getItemId();
        assertTrue("no context item " + title, id >= 0);
        final int itemId = id;
        activity.onContextItemSelected((MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[]{MenuItem.class},
                (p, m, a) -> m.getName().equals("getItemId") ? itemId : m.getName().equals("getMenuInfo") ? info : null));
        idle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** Presses a button of the latest dialog (android.R.id.button1 = positive). */
    static void press(int button) {
        assertTrue(dialog().findViewById(button).performClick());
        idle();
    }

    /** Chooses an entry of the latest dialog's item list. */
    static void chooseItem(String text) {
        Dialog d = dialog();
        clickRow(d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView(), text);
    }

    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
