/*
 * Edits the table of hot key bindings and writes the result into the shared list
 * `AppState.ГорячиеКлавиши`. `onCreate` loads a fresh copy of the table, copies onto it the key
 * codes already stored in the shared list, and shows the copy through the `item_hotkey` adapter.
 * `кнСохранить` replaces the contents of the shared list with the bound entries and raises
 * `AppState.НадоСохранитьНастройки`. Back and menu navigation first go through
 * `ЗапросНаСохранение`. While the static flag `БылиИзменения` is set, that method asks whether to
 * save instead of leaving.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.KeyBinding;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs;

public class HotKey extends AppCompatActivity {



    private ListView HotKey_ListView;
    public static item_hotkey t_item_hotkey;
    /**
     * Static, so the adapter and other code can reach the edited list. It is raw-typed, and each
     * element is cast to `KeyBinding` where it is used.
     */
    public static List СписокДляГорячихКлавиш;
    public static boolean БылиИзменения;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_key);
        setTitle("Горячие клавиши");
        СписокДляГорячихКлавиш=( new Tabs()).getTabl("ТаблицаГорячихКлавиш");

        if (AppState.ГорячиеКлавиши!=null){
            for(int i=0;i< AppState.ГорячиеКлавиши.size();i++){
                for(int j=0;j<СписокДляГорячихКлавиш.size();j++){
                    // Entries are matched by action code, checking every pair in both lists. If
                    // two table rows share an action code, both get the stored key code. For
                    // example, stored (action 5, key 131) sets key 131 on every row with action 5.
                    if (AppState.ГорячиеКлавиши.get(i).getКодДействия()==((KeyBinding)СписокДляГорячихКлавиш.get(j)).getКодДействия()){
                        KeyBinding tmp=(KeyBinding)СписокДляГорячихКлавиш.get(j);
                        tmp.setkeyCode( AppState.ГорячиеКлавиши.get(i).getkeyCode());
                        СписокДляГорячихКлавиш.set(j,tmp);
                    }
                }
            }
        }


        HotKey_ListView=findViewById(R.id.HotKey_ListView);
        t_item_hotkey=new item_hotkey(HotKey.this,СписокДляГорячихКлавиш);
        HotKey_ListView.setAdapter(t_item_hotkey);
    }



    public void кнСохранить(View view) {
        if (AppState.ГорячиеКлавиши!=null){
            // `removeAll` on the list itself empties it but keeps the same object. Any other
            // holder of this reference sees the new contents.
            AppState.ГорячиеКлавиши.removeAll( AppState.ГорячиеКлавиши);
        }
        else {
            // With no shared list yet, a fresh table is fetched and emptied, so the list object is
            // created before the copy loop below.
            AppState.ГорячиеКлавиши=AppState.Таблицы.getTabl("ТаблицаГорячихКлавиш");
            AppState.ГорячиеКлавиши.removeAll( AppState.ГорячиеКлавиши);
        }

        for(int i=0;i<СписокДляГорячихКлавиш.size();i++){
            // A key code of 0 means "not bound", so such rows are left out. The entries added are
            // the same objects as in the edited list, not copies.
            if (((KeyBinding)СписокДляГорячихКлавиш.get(i)).getkeyCode()!=0){
                AppState.ГорячиеКлавиши.add((KeyBinding)СписокДляГорячихКлавиш.get(i));
            }
        }
        БылиИзменения=false;
        AppState.НадоСохранитьНастройки=true;
    }
    //Запрос на сохранение изменений; true, если показан диалог
    private boolean ЗапросНаСохранение()
    {
        boolean Вернуть;
        Вернуть=false;

        //Попробуем сохранить, если были изменения
        if (БылиИзменения) {

            //Покажем всплывающее окно
            AlertDialog.Builder builder = new AlertDialog.Builder(HotKey.this);
            builder.setTitle("Сохранение изменений")
                    .setMessage("Сохранить изменения?")
                    .setCancelable(false)
                    .setPositiveButton("Да",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Saving clears `БылиИзменения` first. The `onBackPressed`
                                    // call that follows therefore leaves the screen instead of
                                    // opening this dialog again.
                                    HotKey.this.кнСохранить(null);
                                    HotKey.this.onBackPressed();
                                }
                            })
                    .setNegativeButton("Нет",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //Закрыли без изменений
                                    БылиИзменения=false;
                                    // The flag is cleared on the line above. Otherwise this
                                    // `onBackPressed` call would show the dialog again and never
                                    // leave.
                                    HotKey.this.onBackPressed();
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

            Вернуть= true;
        }
        return Вернуть;
    }

    @Override
    public void onBackPressed() {
        // While the dialog is shown, leaving is held back. One of the dialog's buttons then calls
        // `onBackPressed` again.
        if (!ЗапросНаСохранение()) {
            super.onBackPressed();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the menu item as handled while the dialog decides what happens
        // next.
        if (!ЗапросНаСохранение()) {
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }


}
