/*
 * Shows product folders from the PRODUCT_FOLDER table as an indented tree that can be expanded,
 * and lets the user pick one folder, which is returned to the caller as its _id. The starting
 * intent supplies the preselected id, the ids of folders to show expanded, and a current folder
 * code; that folder's own row and every row below it cannot be picked. getFolders walks the table
 * down from code 0 and appends rows to array_FolderList depth-first, so each expanded folder's
 * children follow it directly, and the adapter draws that same list. A tap toggles expansion and
 * rebuilds the whole list, a long press changes the selection, and the OK menu item returns it.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ProductFolderTree extends AppCompatActivity {
    /**
     * Flat rows of the tree in display order. The adapter holds this same list object, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List<ProductFolder> array_FolderList = new ArrayList<ProductFolder>();

    /**
     * 0 means nothing is selected; the OK item stays disabled while it is 0.
     */
    private int selectFolderId;//ид-идентификатор папки в таблице корневой. требуемая, выбранная папка

    /**
     * Holds folder _id values, not PROD_CODE values; getFolders descends into a folder only when
     * its id is here.
     */
    private List<Integer> openFolder = new ArrayList<Integer>();//лист папок (ид), которые раскрыты

    /**
     * Filled by getFolders and never cleared, so a code stays disabled across rebuilds; a code
     * already present is not added again.
     */
    private List<Integer> disabledFolder = new ArrayList<Integer>();// коды запрещённых папок, которые нельзя выбрать
    /**
     * When 0, no folder is disabled.
     */
    private int tekFolder;// код текущей папки

   private Item_FolderTree item_folderTree;
    private Menu menu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_folder_tree);

        ListView ListView = findViewById(R.id.folderTree_ListView);

        // Resource -1 is never used, because getView inflates its own row layout and does not call
        // the ArrayAdapter implementation.
        item_folderTree = new Item_FolderTree(this, -1,array_FolderList);
        ListView.setAdapter(item_folderTree);

        ListView.setOnItemClickListener(ListViewClick);
        ListView.setOnItemLongClickListener(longClickListener);


        Intent intent = getIntent();
        // A missing extra gives 0, which the rest of the code treats as no selection.
        selectFolderId = intent.getIntExtra("selectFolderId", 0);
        if (intent.hasExtra("openFolder")) {//коды папок, которые надо раскрыть

            int[] arrayFolder = intent.getIntArrayExtra("openFolder");
            if (arrayFolder.length > 0) {
                for (int k = 0; k < arrayFolder.length; k++) {
                    openFolder.add(arrayFolder[k]);
                }
            }
        }
        if (intent.hasExtra("tekFolder")) tekFolder = intent.getIntExtra("tekFolder", 0);


        // Without an open database the list stays empty.
        if (AppState.db != null) rereadFolders();

    }
    /**
     * обновит таблицы папок
     */
    private void rereadFolders(){
        // Empties the shared list in place, so the adapter keeps seeing the same object.
        array_FolderList.removeAll(array_FolderList);

        // Starting at parent code 0 and level 0 makes getFolders add the root entry first.
        getFolders(0,0);

    }
    /**
     * Looks the folder up by code and returns its PROD_FOLDER_CODE, or 0 when no row is found.
     * Top-level folders also carry 0, so callers treat 0 as the end of the chain.
     */
    public static int получитьПапкуРодитель(int codeFolder) {
        // возвращает код папки родителя для указанной папки
        Cursor c = AppState.db.ПолучитьГруппуПоКоду(codeFolder);
        int codeRoditel = 0;
        if (c.moveToFirst()) codeRoditel = c.getInt(c.getColumnIndex("PROD_FOLDER_CODE"));
        c.close();
        return codeRoditel;
    }

    /**
     * вернёт все коды папок, для данного кода папки
     *
     * @param codeFolder - код папки
     * @return - лист кодов папок
     */
    private List<Integer> getCodeFolders(int codeFolder) {
        List<Integer> g = new ArrayList<Integer>();

        if (codeFolder == 0) return g;
        // The folder itself is included only when it is the current folder, so finding tekFolder
        // in the result means the folder is tekFolder or lies below it. Example: folder 7 under
        // folder 3 under the top level gives [7, 3] when tekFolder is 7, and [3] otherwise.
        if (codeFolder == tekFolder) g.add(tekFolder);

        int codeFolderRodilel = получитьПапкуРодитель(codeFolder);

        // Climbs one parent per query until a parent code of 0 is reached.
        while (codeFolderRodilel != 0) {
            g.add(codeFolderRodilel);
            codeFolderRodilel = получитьПапкуРодитель(codeFolderRodilel);
        }

        return g;

    }



    /* рекурсивно выполнится */

    /**
     * @param codeFolderRodilel - код папки родителя, относительно которой рисуем список
     * @param uroven            - уровень относительно родителя, отступ будет
     */
    private void getFolders(int codeFolderRodilel, int uroven) {

        // Selects only the direct children of the given parent code, sorted by name; the code is
        // an int joined into the text, so it needs no quoting.
        String SQL = "select * from PRODUCT_FOLDER where PROD_FOLDER_CODE = " + String.valueOf(codeFolderRodilel) + " order by PROD_NAME";

        Cursor cur = AppState.db.ВыполнитьЗапрос(SQL);

        // Only the top call passes level 0. The root entry is therefore added once and top-level
        // folders get level 1, while recursive calls pass level 2 or more.
        if (uroven == 0){//нулевой уровень. "Справочник"
            array_FolderList.add(new ProductFolder("Справочник"));
            uroven++;
        }

        if (cur.moveToFirst()) {

            while (!cur.isAfterLast()) {

                ProductFolder folder = new ProductFolder();
                folder.id = cur.getInt(cur.getColumnIndex("_id"));
                folder.code = cur.getInt(cur.getColumnIndex("PROD_CODE"));
                folder.name = cur.getString(cur.getColumnIndex("PROD_NAME"));
                folder.folderCode = cur.getInt(cur.getColumnIndex("PROD_FOLDER_CODE"));
                folder.uroven = uroven;
                // One extra query per row decides whether an expand arrow is drawn.
                folder.subFolder=subFolder(folder.code);

                array_FolderList.add(folder);

                if (tekFolder != 0){//это запрещённые папки, которые нельзя выбрать
                    List<Integer> f = getCodeFolders(folder.code);//коды всех папок отсчитываемые от первой папки.

                    // A folder is disabled when tekFolder is the folder itself or one of its
                    // ancestors. This blocks the current folder and everything beneath it, but
                    // only rows that have been loaded into the list get checked.
                    if (f.indexOf(tekFolder) > -1 && disabledFolder.indexOf(folder.code)==-1) disabledFolder.add(folder.code);
                }

                // Recursing before moveToNext puts the children right after their parent, which
                // gives the list its tree order; each level opens its own cursor.
                if (openFolder.indexOf(folder.id) > -1)
                    getFolders(folder.code, folder.uroven + 1);// значит рекурсия

                cur.moveToNext();
            }

        }


        cur.close();
    }

    /**
     * вернёт true, если для указанной папки (код) существует хотя бы одна подпапка
     *
     * @param codeFolder - код папки
     * @return - true, значит есть подпапка
     */
    private boolean subFolder(int codeFolder) {
        // LIMIT 1 is enough because only the existence of a child row matters.
        String SQL = "SELECT * FROM PRODUCT_FOLDER WHERE PROD_FOLDER_CODE = " + String.valueOf(codeFolder) + " LIMIT 1";

        Cursor cur = AppState.db.ВыполнитьЗапрос(SQL);

        if (cur.moveToFirst()){
            cur.close();
            return true;
        } else {
            cur.close();
            return false;
        }
    }

    private final AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
           // Rows without subfolders, the root included, ignore taps.
           if (array_FolderList.get(position).subFolder){//есть подпапка, это так-же значит, что есть листик раскрытия
                // The index from indexOf is passed, so List.remove(int) removes by position;
                // passing the boxed id as an int would also be read as a position.
                if (openFolder.indexOf(array_FolderList.get(position).id)>-1) openFolder.remove(openFolder.indexOf(array_FolderList.get(position).id));
                else openFolder.add(array_FolderList.get(position).id);
                // The whole tree is queried again instead of inserting rows, and then the adapter
                // redraws.
                rereadFolders();
                item_folderTree.notifyDataSetChanged();
            }
        }
    };
    private AdapterView.OnItemLongClickListener longClickListener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {//длительное нажатие. тип-выбор папки


            if (array_FolderList.get(position).id!=0){

                // Picking a disabled code keeps the previous selection. Redrawing also refreshes
                // the OK item through getView.
                if (disabledFolder.indexOf(array_FolderList.get(position).code)==-1){
                selectFolderId=array_FolderList.get(position).id;
                    item_folderTree.notifyDataSetChanged();
                }

            }
                // Returning true consumes the long press in every case.
                return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_tree, menu);
       // Kept so that getView can enable or disable OK whenever rows are drawn.
       this.menu=menu;
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemOK = menu.findItem(R.id.ok);
        if (selectFolderId == 0) itemOK.setEnabled(false);
        else itemOK.setEnabled(true);

        return true;
    }

    public void menu_CANCEL (MenuItem item) {//отмена
        Intent intent = new Intent();

        setResult(RESULT_CANCELED, intent);
        finish();
    }


    public void menu_OK (MenuItem item) {//Подтверждение



            // With no selection no result is set, so the caller receives RESULT_CANCELED, the
            // Activity default.
            if (selectFolderId!=0){
                Intent intent = new Intent();
                // The caller reads the selected _id under the key "Ответ".
                intent.putExtra("Ответ", selectFolderId);
                setResult(RESULT_OK, intent);
            }


            finish();
    }

    class Item_FolderTree extends ArrayAdapter<ProductFolder> {
        public Item_FolderTree(Context context, int resource, List<ProductFolder> obj) {
            super(context, resource, obj);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView==null){//новое. холдер
                convertView = LayoutInflater.from( getContext()).inflate(R.layout.item_product_folder_tree, parent, false);
                holder=new ViewHolder();
                holder.Folder=convertView.findViewById(R.id.Prod_folder);
                holder.tvНаименование=convertView.findViewById(R.id.Prod_Наименование);
                holder.subFolder=convertView.findViewById(R.id.Prod_subFolder);
                convertView.setTag(holder);
            }else holder= (ViewHolder) convertView.getTag();

            // The indent comes from widening the arrow image to (uroven+1)*24 dp: 24 dp for the
            // root at level 0 and 48 dp for a top-level folder at level 1.
            ViewGroup.LayoutParams params=holder.subFolder.getLayoutParams();
            params.width=(int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (array_FolderList.get(position).uroven+1)*24,
                    getResources().getDisplayMetrics()
            );
            holder.subFolder.setLayoutParams(params);

            // The row background is set on the icon's parent view, cast to LinearLayout.
            LinearLayout linearLayout= (LinearLayout) holder.Folder.getParent();

            holder.tvНаименование.setText(array_FolderList.get(position).name );


            if (array_FolderList.get(position).subFolder) {
                if (openFolder.indexOf(array_FolderList.get(position).id)>-1) holder.subFolder.setImageResource(R.drawable.arrow_down);
                else holder.subFolder.setImageResource(R.drawable.arrow_right);
            }else holder.subFolder.setImageResource(0);


            // Both branches set the icon and background, because a recycled view keeps the
            // previous row's values.
            if (array_FolderList.get(position).id==selectFolderId && selectFolderId!=0) {
                holder.Folder.setImageResource(R.drawable.ic_folder_open);
                linearLayout.setBackgroundResource(R.color.colorGrey);
            } else {
                holder.Folder.setImageResource(R.drawable.ic_folder);
                linearLayout = (LinearLayout) holder.Folder.getParent();
                linearLayout.setBackgroundColor(0);
            }

            // Applied after the selection colours, so red overrides grey on disabled rows.
            if (disabledFolder.size()>0 && disabledFolder.indexOf(array_FolderList.get(position).code)>-1){

                linearLayout.setBackgroundResource(R.color.RedLight);
            }


            if (menu!=null){
                MenuItem itemOK = menu.findItem(R.id.ok);
                if (selectFolderId == 0) itemOK.setEnabled(false);
                else itemOK.setEnabled(true);
            }


            return convertView;
        }

        private class ViewHolder{
            TextView tvНаименование;// наименование папки
            ImageView Folder,subFolder ;// листик показа дочерних папок спозиции

        }
    }

    private static class ProductFolder{
        public ProductFolder() {
        }

        /**
         * The root entry gets id -1, which keeps it apart from the 0 that means no selection.
         */
        public ProductFolder(String name) {
            this.name=name;
            if (name.equals("Справочник")) id=-1;

        }

        public int id=0;
        public int code;//код-PROD_CODE
        public String name;//PROD_NAME
        public int folderCode=0;//PROD_FOLDER_CODE
        public int uroven;//позиция относительной отсчёта от родителя. для отступа
        public boolean subFolder=false;//есть поддиректория или нет пока

    }
}
