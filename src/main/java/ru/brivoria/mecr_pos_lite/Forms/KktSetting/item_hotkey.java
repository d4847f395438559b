package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.KeyBinding;
import ru.brivoria.mecr_pos_lite.R;

/**
 * Строки экрана HotKey: действие из таблицы горячих клавиш и назначенная ему клавиша ("нет",
 * F1..F12), которую выбирают из меню.
 */
public class item_hotkey extends ArrayAdapter<KeyBinding> {

    public item_hotkey(Context context, List список) {
        super(context, R.layout.item_hotkey, список);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_hotkey, parent, false);
        KeyBinding клавиша = getItem(position);
        ((TextView) view.findViewById(R.id.item_hotkey_Действие)).setText(клавиша.getДействие());
        TextView выбор = view.findViewById(R.id.item_hotkey_Клавиша);
        выбор.setText(AppState.Таблицы.getNameByKod("гКлавиши", клавиша.getkeyCode()));
        выбор.setOnClickListener(v -> {
            PopupMenu меню = new PopupMenu(getContext(), v);
            ArrayList клавиши = AppState.Таблицы.getTabl("гКлавиши");
            for (int i = 0; i < клавиши.size(); i++) меню.getMenu().add(0, i, i, клавиши.get(i).toString());
            меню.setOnMenuItemClickListener(item -> {
                НазначитьКлавишу(клавиша, AppState.Таблицы.getKodByName("гКлавиши", item.getTitle().toString()));
                return true;
            });
            меню.show();
        });
        return view;
    }

    public void НазначитьКлавишу(KeyBinding клавиша, int keyCode) {
        клавиша.setkeyCode(keyCode);
        HotKey.БылиИзменения = true;
        notifyDataSetChanged();
    }
}
