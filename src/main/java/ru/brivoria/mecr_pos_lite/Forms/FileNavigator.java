/*
 * Lets the user walk the external storage tree, starting in the public Downloads folder, and pick
 * one file, whose absolute path goes back to the caller in the extra "Ответ" with RESULT_OK, while
 * any options-menu item cancels. The static array_FileList holds the current listing: fill
 * rebuilds it on each directory change, and both the click listener and the adapter read it by
 * position. The first listing waits for the storage permission, starting in onCreate if it is
 * already held, otherwise in onRequestPermissionsResult. Key events from the configured HID
 * scanner are swallowed.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

public class FileNavigator extends AppCompatActivity {


    /**
     * Directory now on screen, set only by browseTo; it stays null until the first listing, and
     * fill compares it with the storage root to decide whether to offer "..".
     */
    private File текущийКаталог;
    //Путь к корню
    final File корневойКаталог = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    ListView My_ListView;
    item_FileNavigator My_item_list;
    /**
     * Static and shared with the adapter, which reads this same list rather than its own copy;
     * entries are absolute paths plus the literal marker "..".
     */
    public static List<String> array_FileList = new ArrayList<>();

    /**
     * Matched again in onRequestPermissionsResult to recognise the answer to this request.
     */
    final int REQUEST_CODE_PERMISSION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_navigator);

        My_ListView = (ListView) findViewById(R.id.FileNavigator_ListView);
        // The adapter wraps the very list object that fill clears and refills, so
        // notifyDataSetChanged is enough to redraw and no new adapter is needed.
        My_item_list = new item_FileNavigator(this, array_FileList);
        My_ListView.setAdapter(My_item_list);
        My_ListView.setOnItemClickListener(ListViewClick);

        //Проверим разрешение
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //Разрешения нет, запрашиваем разрешение
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_PERMISSION);
        } else browseTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

    }

    /**
     * A directory becomes current and is listed; anything else ends the activity with its path, so
     * tapping "/storage/emulated/0/Download/a.csv" returns exactly that string.
     */
    private void browseTo(final File aDirectory) {
        if (aDirectory.isDirectory()) {
            this.текущийКаталог = aDirectory;
            // listFiles gives null for an unreadable directory; fill then shows only "..", or
            // nothing at the storage root.
            fill(aDirectory.listFiles());

            ((TextView) findViewById(R.id.FileNavigator_titleManager)).setText(aDirectory.getAbsolutePath());
        } else {

            Intent leResult = new Intent();
            leResult.putExtra("Ответ", aDirectory.getAbsoluteFile().toString());
            FileNavigator.this.setResult(RESULT_OK, leResult);
            finish();
        }
    }

    private void upOneLevel() {
        // getParent is null only at the filesystem root, where the tap does nothing.
        if (this.текущийКаталог.getParent() != null) browseTo(this.текущийКаталог.getParentFile());
    }

    /**
     * Order shown is "..", then directories, then files, each group sorted as plain strings, so
     * the sort is case-sensitive and "B.txt" comes before "a.txt".
     */
    private void fill(File[] files) {

        if (FileNavigator.array_FileList != null) FileNavigator.array_FileList.clear();

        List<String> directoryList = new ArrayList<String>();
        List<String> fileList = new ArrayList<String>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) directoryList.add(file.getAbsolutePath());
            }
        }

        Collections.sort(directoryList);

        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) fileList.add(file.getAbsolutePath());
            }
        }
        Collections.sort(fileList);


        // The marker is hidden only when the current path equals the storage root path, so from
        // Downloads one step up reaches the root and the climb stops there.
        if (!this.текущийКаталог.getAbsolutePath().equals(this.корневойКаталог.getAbsolutePath()))
            FileNavigator.array_FileList.add("..");
        for (int i = 0; i < directoryList.size(); i++) {
            FileNavigator.array_FileList.add(directoryList.get(i));
        }
        for (int i = 0; i < fileList.size(); i++) {
            FileNavigator.array_FileList.add(fileList.get(i));
        }
        My_item_list.notifyDataSetChanged();
    }


    private final AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {
        @Override
            public void onItemClick(AdapterView<?> arg0, View v, int n_position, long id) {
            //position - в нумерации начинается всегда с нуля

            String selectedFileString = FileNavigator.array_FileList.get(n_position);
                // The marker is checked before building a File, so ".." is never resolved as a
                // relative path.
                if (selectedFileString.equals("..")) upOneLevel();
            else {
                File clickedFile = new File(selectedFileString);
                FileNavigator.this.browseTo(clickedFile);
            }
        }
    };


    /**
     * Every menu item, the home arrow included, cancels with an empty result intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent leResult = new Intent();
        FileNavigator.this.setResult(RESULT_CANCELED, leResult);
        finish();
        return true;
    }

    /**
     * getView reads the static list by position and inflates its own rows, so the -1 layout
     * resource passed to the superclass is never used.
     */
    static class item_FileNavigator extends ArrayAdapter<String> {

        private static class ViewHolder {
            ImageView tvЗначек;
            TextView tvНаименование;
        }

        public item_FileNavigator(Context context, List<String> Menu) {
            super(context, -1, Menu);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            item_FileNavigator.ViewHolder ТекЭлементы;
            // New rows get a ViewHolder stored as the tag; recycled rows reuse it and skip the
            // findViewById lookups.
            if (convertView == null) {
                ТекЭлементы = new item_FileNavigator.ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_file_navigator, parent, false);

                ТекЭлементы.tvЗначек = convertView.findViewById(R.id.FileNavigator_Значек);
                ТекЭлементы.tvНаименование = convertView.findViewById(R.id.FileNavigator_Наименование);

                convertView.setTag(ТекЭлементы);
            } else ТекЭлементы = (item_FileNavigator.ViewHolder) convertView.getTag();


            if (FileNavigator.array_FileList.get(position).equals("..")) {
                ТекЭлементы.tvНаименование.setText(FileNavigator.array_FileList.get(position));
                ТекЭлементы.tvЗначек.setImageResource(R.drawable.ic_folder_open);

            }
            else {
                // isDirectory touches the file system on every bind to choose the folder or file
                // icon; the row shows only the last name part.
                File TekFile = new File(FileNavigator.array_FileList.get(position));
                ТекЭлементы.tvНаименование.setText(TekFile.getName());
                if (TekFile.isDirectory()) ТекЭлементы.tvЗначек.setImageResource(R.drawable.ic_folder);
                else ТекЭлементы.tvЗначек.setImageResource(R.drawable.circle_blue);
            }


            return convertView;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // An empty grantResults, as after an interrupted request, counts as a refusal, and
                // after a refusal the list stays empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Все ок получили разрешение, грузим данные
                    browseTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                } else {
                    //Пользователь отказал, выводим сообщение
                    Snackbar.make(findViewById(android.R.id.content), "Доступ запрещент", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }


        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When a scanner descriptor is set, any key from the device with that descriptor is
        // consumed here and never reaches the list; other devices pass through.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)) // - событие с HID-сканера
            if (event.getDevice() != null && event.getDevice().
                    getDescriptor().
                    equals(AppState.kkt.idHidScaner))
                return true;
        return super.dispatchKeyEvent(event);
    }

}
