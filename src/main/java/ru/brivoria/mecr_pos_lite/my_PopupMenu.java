/*
 * Turns an EditText into a non-editable drop-down selector backed by an Android PopupMenu.
 * Per-field state lives in three maps keyed by the view id: the chosen value, the source data and
 * the built menu. Each setPopupMenu or setPopupMenuStrigs overload fills a menu from a string
 * array, a Map of strings or a Map of string arrays and stores the data. It then hands off to
 * setPopupMenu_noRun, which runs the popupMenu_loop hook, saves the menu, optionally preselects an
 * item and wires the click listeners. Picking an item or calling menuSetValue records the value
 * and renders text through renderObj. Subclasses adjust behaviour through on_MenuItemClick,
 * popupMenu_loop, both addTitleItemPopupMenu_Owerride overloads and renderObj_Strings. Because
 * state is keyed by view id, fields sharing an id share state.
 */
package ru.brivoria.mecr_pos_lite;

import android.app.Activity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Базовый класс для меню
 *
 */
public class my_PopupMenu {

    /**
     * Used as the context for every PopupMenu built here.
     */
    Activity activity;
    public my_PopupMenu(Activity activity) {
        this.activity=activity;
    }

    // Коллекция хранения значения ко кажому menu
    private Map<Integer, Integer> menuValue=new HashMap<Integer, Integer>();
    // коллекция данных для каждого меню
    private Map<Integer, Object> menuData=new HashMap<Integer, Object>();
    // коллекция самих меню
    private Map<Integer, PopupMenu> menuPopup=new HashMap<Integer, PopupMenu>();

    // Получить
    public PopupMenu getMenuPopup(final EditText _edit) {
        // Returns null for a null field and for a field that has no stored menu.
        if (_edit==null) {
            return null;
        }
        if (!menuPopup.containsKey(_edit.getId())) {
            return null;
        }
        return menuPopup.get(_edit.getId());
    }
    /**
     * This replaces only the stored menu. It adds no listeners and leaves menuData and menuValue
     * unchanged.
     */
    public void setMenuPopup(final EditText _edit, final PopupMenu _menu) {
        if (_edit==null) { return; }
        menuPopup.put(_edit.getId(), _menu);
    }

    public final void setPopupMenu(final EditText _edit, String[] arr) {
        setPopupMenu(_edit, arr, -1);
    }
    public final void setPopupMenu(final EditText _edit, String[] arr, int selected) {
        // Only the array form anchors its menu with Gravity.CENTER.
        final PopupMenu popupMenu = new PopupMenu(activity, _edit, Gravity.CENTER);
        menuData.put(_edit.getId(), arr);
        // Item id and order both equal the array index, so {"A","B"} gives ids 0 and 1. renderObj
        // later uses the id as an index back into the same array.
        for (int Ш = 0; Ш < arr.length; Ш++) {
            popupMenu.getMenu().add(0, Ш,Ш, arr[Ш]);
        }
        setPopupMenu_noRun(_edit, popupMenu, selected);
    }

    public final void setPopupMenu(final EditText _edit, Map<Integer, String> map) {
        setPopupMenu(_edit, map, -1);
    }
    public final void setPopupMenu(final EditText _edit, Map<Integer, String> map, int selected) {
        final PopupMenu popupMenu = new PopupMenu(activity, _edit);
        menuData.put(_edit.getId(), map);
        for (Map.Entry<Integer, String> entry: map.entrySet()) {
            // The key is passed as both item id and order, so the menu lists items sorted by key,
            // whatever the map's iteration order.
            popupMenu.getMenu().add(0, entry.getKey(), entry.getKey(), addTitleItemPopupMenu_Owerride(_edit, entry.getKey(), entry.getValue()) );
        }
        setPopupMenu_noRun(_edit, popupMenu, selected);
    }

    // строки [Код][Наименование]
    public final void setPopupMenuStrigs(final EditText _edit, Map<Integer, String[]> map) {
        setPopupMenuStrigs(_edit, map, -1);
    }
    public final void setPopupMenuStrigs(final EditText _edit, Map<Integer, String[]> map, int selected) {
        final PopupMenu popupMenu = new PopupMenu(activity, _edit);
        menuData.put(_edit.getId(), map);
        for (Map.Entry<Integer, String[]> entry: map.entrySet()) {
            // Each title is built by the String[] overload as "first (second)". Every array
            // therefore needs at least two elements.
            popupMenu.getMenu().add(0, entry.getKey(), entry.getKey(), addTitleItemPopupMenu_Owerride(_edit, entry.getValue()) );
        }
        setPopupMenu_noRun(_edit, popupMenu, selected);
    }

    private void setPopupMenu_noRun(final EditText _edit, PopupMenu popupMenu0, int selected) {
        // The hook runs first, so the menu that is saved, preselected and shown is whatever
        // popupMenu_loop returns.
        final PopupMenu finalPopupMenu = popupMenu_loop(_edit, popupMenu0);

        // Сохраним само меню
        menuPopup.put(_edit.getId(), finalPopupMenu);

        // selected is a menu position, not an id, and is converted to the id at that position. For
        // a map {5:"X", 2:"Y"}, position 0 gives id 2. The preselect goes through menuSetValue, so
        // on_MenuItemClick already fires during setup.
        if ((selected!=-1) && (selected<finalPopupMenu.getMenu().size())) {
            // Если передан сохраненный выбор 'selected' - то выберем его.
            int sel_id = finalPopupMenu.getMenu().getItem(selected).getItemId();
            menuSetValue(_edit, sel_id);
        }

        _edit.setClickable(true);
        _edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ugolok, 0);
        // Removing the key listener blocks typing while the field stays clickable and focusable,
        // so taps only open the menu.
        _edit.setKeyListener(null);
        _edit.setFocusable(true);
        finalPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The private setter does no menu search, so on_MenuItemClick runs exactly once,
                // from the next line.
                menuSetValue_(_edit, item.getItemId());
                on_MenuItemClick(_edit, item);
                return true;
            }
        });
        _edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalPopupMenu.show();
            }
        });
    }

    /**
     * No-op hook, called after the value has been stored and rendered.
     */
    public void on_MenuItemClick(final EditText _edit, MenuItem item) {
    }
    /**
     * No-op hook; a subclass may return a changed or different menu.
     */
    public PopupMenu popupMenu_loop(final EditText _edit, PopupMenu popupMenu0) {
        return popupMenu0;
    }

    public String addTitleItemPopupMenu_Owerride(final EditText _edit, int code, String title) {
        return title;
    }
    public String addTitleItemPopupMenu_Owerride(final EditText _edit, String[] strings) {
        return strings[0] + " ("+strings[1]+")";
    }

    // Для переделки из String[] или String в пользовательский
    private void renderObj(EditText _edit, Integer id) {
        // A null id clears the text and skips the data lookup.
        if (id==null) {
            _edit.setText("");
            return;
        }
        if (menuData.get(_edit.getId())==null) {
            return;
        }

        // The data kind is judged by runtime type. Any Map matches the map branch,
        // and only the first value's type is checked, so all values must share one type.
        if (menuData.get(_edit.getId()).getClass().getSimpleName().equals("String[]")) {
            // Сами даные
            String[] data=(String[])menuData.get(_edit.getId());
            // Array data is indexed by id. An id outside the array renders as "".
            _edit.setText((id>=0 && id<data.length) ? data[id] : "");
        }
        if (menuData.get(_edit.getId()) instanceof Map) {
            Map myMap=(Map)menuData.get(_edit.getId());
            // With an empty map the text is left as it was.
            if (myMap.size()==0) { return; }
            Collection c=myMap.values();
            // c is instance of Collection
            if (c.toArray()[0].getClass().getSimpleName().equals("String")) {
                // Сами даные
                Map<Integer, String> data=(Map<Integer, String>)menuData.get(_edit.getId());
                _edit.setText(data.get(id));
            }
            if (c.toArray()[0].getClass().getSimpleName().equals("String[]")) {
                // Сами даные
                Map<Integer, String[]> data=(Map<Integer, String[]>)menuData.get(_edit.getId());
                // A missing key clears the text instead of calling renderObj_Strings.
                if (data.get(id)==null) { _edit.setText(""); return; }
                renderObj_Strings(_edit, data.get(id));
            }
        }
    }
    /**
     * Shows only the second element, while the menu title shows both.
     */
    public void renderObj_Strings(EditText _edit, String[] strings) {
        _edit.setText(strings[1]);
    }
    private void menuSetValue_(final EditText _edit, Integer value) {
        menuValue.put(_edit.getId(), value);
        renderObj(_edit, value);
    }

    // извне
    public final void menuSetValue(final EditText _edit, Integer value) {
        if (_edit==null) {
            return;
        }
        menuValue.put(_edit.getId(), value);
        renderObj(_edit, value);
        if (value==null) {
            return;
        }
        if (menuPopup.get(_edit.getId())==null) {
            return;
        }
        PopupMenu popupMenu=menuPopup.get(_edit.getId());
        for (int Ш = 0; Ш < popupMenu.getMenu().size(); Ш++) {
            if (popupMenu.getMenu().getItem(Ш).getItemId() == value) {
                // к его действиям
                on_MenuItemClick(_edit, popupMenu.getMenu().getItem(Ш));
                return;
            }
        }
    }

    /**
     * Returns null until a value is stored. _edit must not be null.
     */
    public final Integer menuGetValue(final EditText _edit) {
        return menuValue.get(_edit.getId());
    }

    /**
     * Returns the menu item's title, which for string-array data is "first (second)" rather than
     * the text shown in the field.
     */
    public final String menuGetValueTitle(EditText _edit) {
        if (menuPopup.get(_edit.getId())==null) {
            return "";
        }
        Integer value = menuGetValue(_edit);
        if (value == null) {
            return "";
        }
        PopupMenu popupMenu=menuPopup.get(_edit.getId());
        for (int Ш = 0; Ш < popupMenu.getMenu().size(); Ш++) {
            if (popupMenu.getMenu().getItem(Ш).getItemId() == value) {
                return popupMenu.getMenu().getItem(Ш).getTitle().toString();
            }
        }
        return "";
    }

    /**
     * Meaningful only for fields built with setPopupMenuStrigs. Returns null when there is no
     * menu, no value or no entry for the value.
     */
    public final String[] menuGetValueTitleArray(EditText _edit) {
        if (menuPopup.get(_edit.getId())==null) {
            return null;
        }
        Integer id = menuGetValue(_edit);
        if (id == null) {
            return null;
        }
        // Сами даные
        Map<Integer, String[]> data=(Map<Integer, String[]>)menuData.get(_edit.getId());
        return data.get(id);
    }

}
