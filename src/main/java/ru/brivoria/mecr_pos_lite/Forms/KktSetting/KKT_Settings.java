/*
 * Lets the user pick the cash register model, turn the USB serial and HID barcode scanners on or
 * off, check that a scanner passes a test code, and allow error sending. All settings are read
 * from and written to static AppState fields, and each change sets
 * AppState.НадоСохранитьНастройки. Choosing a model swaps a model-specific fragment into
 * KKT_Setting_Frame, and onResume rebuilds that fragment from the current register's name. onStart
 * registers the USB-permission receiver and marks this screen as the scanner owner, and onStop
 * unregisters it. onResume installs the handler that gets scanner messages. A HID scanner is
 * identified by reading an EAN-13 code, and after that its keys are swallowed in dispatchKeyEvent.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Hashtable;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.EGAIS.EGAIS_setting;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.ScannerService;
import ru.brivoria.mecr_pos_lite.scanner.ScannerHid;
import ru.brivoria.mecr_pos_lite.scanner.ScannerHidTest;
import ru.brivoria.mecr_pos_lite.serial_usb.MySerial;

public class KKT_Settings extends AppCompatActivity {

    /**
     * Static, so these hold the views of the most recently created instance, and every handler in
     * this class, including the receiver and the scanner handler, reads them.
     */
    public static Switch Используем_ШК_USB,Используем_HID_ШК,send_onError;
    /**
     * Shows the chosen model name; it is set from the popup menu and from AppState in onResume,
     * and ОтображениеИнтерфейса uses its text as the lookup key.
     */
    static public EditText Select_KKT;
    /**
     * Shared by the QR test dialog and the HID-choice dialog; whichever was created last is the
     * one scannerTestMark and the HID key listener act on.
     */
    private AlertDialog alertDialog;
    private ImageView imageView;
    /**
     * Set true once the QR test dialog is shown and false when its Отмена button is pressed.
     */
    private boolean scannerTest;
    private ScannerHid scanner_Hid;
    private Activity activity;
    /**
     * Matched in onRequestPermissionsResult to find the answer to the storage request made from
     * clickSwitch.
     */
    final  int REQUEST_CODE_PERMISSION_WRITE_STORAGE=0;
    private BroadcastReceiver broadcastReceiver;
    /**
     * The only action the receiver reacts to; the filter for it is registered in onStart and
     * removed in onStop.
     */
    private static final String INTENT_ACTION_GRANT_USB = "ru.brivoria.mecr_pos_lite.GRANT_USB";
    /**
     * QR test payload with character 29 between "12" and "3"; a scan passes only if that character
     * arrives intact, see scannerTestMark.
     */
    private String STRING_TEST1=String.copyValueOf(new char[]{'1','2',(char)29,'3','A','a','!','+','='});
    /**
     * 13-digit payload drawn as EAN-13 in choiceHidScaner; the scanner whose read equals it
     * exactly is taken as the HID scanner.
     */
    private String STRING_TEST="9980301379627";
    private PopupMenu popupMenu_ККТ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kkt_settngs);
        activity=this;
        setTitle("Настройка ККТ");
        ((FrameLayout) findViewById(R.id.KKT_Setting_Frame )).removeAllViews();
        Select_KKT =  findViewById(R.id.KKT_Setting_KKT_Select);
        Используем_ШК_USB =  findViewById(R.id.KKT_Setting_ВыборСканера);
        Используем_ШК_USB.setChecked(AppState.kkt.ПодключенUSB_сканер);
        Используем_HID_ШК = findViewById(R.id.KKT_Setting_ВыборСканераHID);
        Используем_HID_ШК.setChecked(AppState.kkt.ПодключенHID_сканер);
        // Called only after both scanner switches are found, because it reads the checked state of
        // both.
        visibleButtonTest();
        send_onError = findViewById(R.id.KKT_Setting_sendOnError);
        send_onError.setChecked(AppState.sendOnError);
        // Anchored to the selector field, so the list drops down under it on click.
        popupMenu_ККТ = new PopupMenu (this, Select_KKT);
        KKT_Manager temp_KKT_Manager=new KKT_Manager();
        ArrayList<String> List_ККТ = temp_KKT_Manager.getKKT_List();
        // Item id and order are both the list index, but the click listener matches items by
        // title, not by id.
        for (int i=0;i<List_ККТ.size();i++) { popupMenu_ККТ.getMenu().add(0, i, i, List_ККТ.get(i).toString()); }
        popupMenu_ККТ.setOnMenuItemClickListener(ВыбраноМеню_Select_KKT);
        Select_KKT.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {popupMenu_ККТ.show();}
        });

        // Handles the USB permission answer; the device id from the intent tells whether it
        // concerns the scanner port or the register port.
        broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (INTENT_ACTION_GRANT_USB.equals(intent.getAction())) {
                    int deviceID=((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)).getDeviceId();
                    // A missing EXTRA_PERMISSION_GRANTED counts as refusal.
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        showMessage("Пользователь отказал в доступе к устройству:"+((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)).getManufacturerName());
                        // On refusal only the scanner switch and flag are rolled back; a refused
                        // register port just shows the message.
                        if (AppState.Serial_Scanner!=null && deviceID==AppState.Serial_Scanner.getDeviceId()){
                            Используем_ШК_USB.setChecked(false);
                            AppState.kkt.ПодключенUSB_сканер=false;

                        }
                    }
                    else {
                        if (AppState.Serial_Scanner!=null && deviceID ==AppState.Serial_Scanner.getDeviceId()){
                            // Message 3 makes the handler installed in onResume connect the
                            // scanner port again, now that access is granted.
                            AppState.опросСканераШК.handler.sendEmptyMessage(3);
                        }
                        if (AppState.Serial_KKT!=null && deviceID ==AppState.Serial_KKT.getDeviceId()){
                            // When the register port is granted while the Mercury 2XX fragment is
                            // shown, its connection check runs again.
                            if (getSupportFragmentManager().findFragmentById(R.id.KKT_Setting_Frame) instanceof   KKT_Setting_Mercury_2XX){
                                ((KKT_Setting_Mercury_2XX) getSupportFragmentManager().findFragmentById(R.id.KKT_Setting_Frame)).ПроверитьСвязь();
                            }
                        }
                    }
                // Runs after either answer, since the USB scanner switch may have changed.
                visibleButtonTest();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        if(!AppState.ЗапретитьВыходНазад) {super.onBackPressed();
            AppState.доступКкнопкамПоРаботеС_ФН=false;}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (!AppState.ЗапретитьВыходНазад)    {  AppState.доступКкнопкамПоРаботеС_ФН=false;
            return super.onOptionsItemSelected(menuItem); }else {return true;}
    }

    /**
     * Checks the connection with the current register off the main thread behind a modal wait
     * dialog, as on the Mercury 2XX screen, so a slow or silent register does not hold the screen.
     * The settings are marked for saving whether or not the check passed. The answer goes to
     * показать on the main thread while the fragment still has its view.
     */
    static void ПроверитьСвязьВФоне(final Fragment fragment, final Consumer<ErrMessage> показать) {
        final Activity activity = fragment.getActivity();
        // Indeterminate and not cancelable (the last two arguments), so the user waits until the
        // worker posts back and dismisses it.
        final ProgressDialog ожидание = ProgressDialog.show(activity, "Подключение к ККТ", "Подождите, проверяем связь с кассой...", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking call, run on this worker thread so the UI thread stays free while the
                // register answers or times out.
                final ErrMessage ответ = AppState.kkt.TekKKT.ПроверкаСвязиС_ККТ();
                AppState.НадоСохранитьНастройки = true;
                AppState.ПервоначальнаяПроверкаСовместимостиККТ = false; // одна проверка в начале цикла стартовых настроек
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ожидание.dismiss();
                        // If the fragment's view is gone by then, the answer is dropped, but the
                        // dialog is still dismissed above.
                        if (fragment.getView() != null) {
                            показать.accept(ответ);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Acts only for registers on a serial interface. A connected port is closed and removed from
     * AppState; a port that is not connected stays there. The Mercury 115/130/180/185 Ф model is
     * also told to disconnect.
     */
    public static void ЗакрытьSerial(){
        if (AppState.kkt.TekKKT.Интерфейс_SerialPort()){
            if (AppState.Serial_KKT!=null&&AppState.Serial_KKT.getConnect()){
                AppState.Serial_KKT.disconnect();
                AppState.Serial_KKT=null;
            }
            if (AppState.kkt.TekKKT.Название_ККТ().equals("Меркурий 115/130/180/185 Ф")){
                AppState.kkt.TekKKT.Отключиться_от_ККТ();}
        }
    }

    /**
     * Shared onClick for the three switches, told apart by view id; each branch marks the settings
     * for saving first.
     */
    public void clickSwitch(View vrew) {
        if (vrew.getId()==Используем_ШК_USB.getId()) {
            AppState.НадоСохранитьНастройки=true;
            Switch s = (Switch) vrew;
            AppState.kkt.ПодключенUSB_сканер = s.isChecked();
            // Turning on: the port object is created if needed and connected only if not already
            // connected.
            if (s.isChecked()) {//---включаем сканер
                    if (AppState.Serial_Scanner == null) {
                        AppState.Serial_Scanner = new MySerial();
                    }
                    if (!AppState.Serial_Scanner.getConnect()) {
                        String temp = AppState.Serial_Scanner.connect(this, null, false);
                        // On "Надо переподключиться" nothing more happens here; a later grant
                        // broadcast for the scanner device sends message 3, and the handler then
                        // connects again.
                        if (!temp.contains("Надо переподключиться")) {
                            showMessage(temp);
                            // On "connection failed:" the switch and flag are rolled back and the
                            // port disconnected; onScanerUSB then sees the flag off and stops a
                            // running service.
                            if (temp.contains("connection failed:")){//Ошибка подключения
                                Используем_ШК_USB.setChecked(false);
                                AppState.kkt.ПодключенUSB_сканер = false;
                                AppState.Serial_Scanner.disconnect();
                            }
                            onScanerUSB();
                        }
                    }
             } else { //---отключаем сканер
                    // Runs before the port is cleared; the flag is already false, so it takes the
                    // stop branch.
                    onScanerUSB();
                    if (AppState.Serial_Scanner != null) {
                        if (AppState.Serial_Scanner.getConnect()) {
                            AppState.Serial_Scanner.disconnect();
                            AppState.Serial_Scanner=null;
                            showMessage("USB Serial устройство отключено");
                        }
                        // The port object is dropped whether or not it was connected.
                        AppState.Serial_Scanner=null;
                    }
                }
                visibleButtonTest();
            } else if (vrew.getId()==Используем_HID_ШК.getId()) {
                AppState.НадоСохранитьНастройки=true;
                Switch switch_hid = (Switch) vrew;
                // Turning on only opens the choice dialog; the HID flag becomes true only after
                // the test code is read, and Отмена turns the switch back off.
                if (switch_hid.isChecked()) {
                    choiceHidScaner();
                } else {
                    // Clearing the descriptor also makes dispatchKeyEvent stop swallowing that
                    // device's keys.
                    AppState.kkt.idHidScaner = null;
                    AppState.kkt.ПодключенHID_сканер = false;
                    visibleButtonTest();
                }
        } else if (vrew.getId()==send_onError.getId()){
            AppState.НадоСохранитьНастройки=true;
            Switch sw=(Switch)vrew;
            AppState.sendOnError=sw.isChecked();
            if (sw.isChecked()){
                // Permission is requested only when it is currently denied; the answer comes back
                // in onRequestPermissionsResult.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_PERMISSION_WRITE_STORAGE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==REQUEST_CODE_PERMISSION_WRITE_STORAGE){
            // An empty result array, as from an interrupted request, counts as refusal, and the
            // switch and flag are set back to off.
            if (!(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)){
                showMessage("Пользователь не разрешил доступ к внешнему накопителю");
                AppState.sendOnError=false;
                send_onError.setChecked(AppState.sendOnError);
            }
        }
    }

    private void showMessage(String temp) {
        // The action label has no listener, so tapping it just dismisses the bar.
        Snackbar.make(findViewById(android.R.id.content), temp, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    /**
     * Matches the chosen title exactly and puts that model's fragment in the frame. A title with
     * no branch, such as the 105Ф models, only changes the text. Only "Без ККТ" and the К1-Ф group
     * re-enable the USB scanner switch. AppState.kkt.TekKKT is not changed in this class, and
     * onResume sets the text back to its name.
     */
    private final PopupMenu.OnMenuItemClickListener ВыбраноМеню_Select_KKT=new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Select_KKT.setText(menuItem.getTitle().toString());

            if (menuItem.getTitle().toString().equals("Без ККТ")) {Используем_ШК_USB.setEnabled(true);
                androidx.fragment.app.FragmentTransaction ft0= getSupportFragmentManager().beginTransaction(); ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_NoKKT());ft0.commit();}

            if (menuItem.getTitle().toString().equals("К1-Ф / АМС-300Ф / Облако-1Ф")) {Используем_ШК_USB.setEnabled(true);
                androidx.fragment.app.FragmentTransaction ft0= getSupportFragmentManager().beginTransaction(); ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_VT_2XX());ft0.commit();}

            if (menuItem.getTitle().toString().equals("Меркурий 115/130/180/185 Ф")||menuItem.getTitle().toString().equals("Меркурий 115/130/180/185 Ф (1.2)")) {
                androidx.fragment.app.FragmentTransaction ft0= getSupportFragmentManager().beginTransaction(); ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_Mercury_2XX());ft0.commit();}

            if (menuItem.getTitle().toString().equals("Меркурий UZ")) {
                androidx.fragment.app.FragmentTransaction ft0= getSupportFragmentManager().beginTransaction(); ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_Mercury_UZ());ft0.commit();}

            if (menuItem.getTitle().toString().equals("Меркурий 119Ф (1.2)")) {
                androidx.fragment.app.FragmentTransaction ft0= getSupportFragmentManager().beginTransaction(); ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_Mercury_119());ft0.commit();}
            // Returning false does not mark the click as consumed.
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Select_KKT.setText(AppState.kkt.TekKKT.Название_ККТ());

            // One transaction for all branches; if no name matches, an empty transaction is
            // committed and the frame is left as it is.
            androidx.fragment.app.FragmentTransaction ft0= getSupportFragmentManager().beginTransaction();
        if (AppState.kkt.TekKKT.Название_ККТ().equals("К1-Ф / АМС-300Ф / Облако-1Ф")) ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_VT_2XX());
        if (AppState.kkt.TekKKT.Название_ККТ().equals("Без ККТ")) ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_NoKKT());
        if (AppState.kkt.TekKKT.Название_ККТ().equals("Меркурий 115/130/180/185 Ф")||AppState.kkt.TekKKT.Название_ККТ().equals("Меркурий 115/130/180/185 Ф (1.2)")) ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_Mercury_2XX());
        if (AppState.kkt.TekKKT.Название_ККТ().equals("Меркурий UZ")) ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_Mercury_UZ());
        // For the 105Ф models the model can't be changed, error sending is forced off and hidden,
        // and the scanner test block is folded behind a link.
        if (AppState.kkt.TekKKT.Название_ККТ().equals("Меркурий 105Ф (1.1)")||AppState.kkt.TekKKT.Название_ККТ().equals("Меркурий 105Ф (1.2)")) {
            ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_Mercury_105F());
            Select_KKT.setEnabled(false);
            ((TextInputLayout)findViewById(R.id.KKT_Setting_KKT_Select1)).setVisibility(View.GONE);
            // Marks the settings for saving only when this actually changes the value, so a resume
            // with the value already off doesn't trigger a save.
            if (AppState.sendOnError){
                AppState.НадоСохранитьНастройки=true;
                AppState.sendOnError=false;
            }
            send_onError.setVisibility(View.GONE);
            LinearLayout testScanner=(LinearLayout)findViewById(R.id.testScanner);
            TextView scannerSetting=(TextView)findViewById(R.id.scannerSetting);
            // Tapping the link shows the test block and hides the link; the check below folds the
            // block again only while the link is still visible.
            scannerSetting.setOnClickListener((v)->{
                testScanner.setVisibility(View.VISIBLE);
                scannerSetting.setVisibility(View.GONE);
            });
            if (scannerSetting.getVisibility()==View.VISIBLE) testScanner.setVisibility(View.GONE);
        }
        if (AppState.kkt.TekKKT.Название_ККТ().equals("Меркурий 119Ф (1.2)")) ft0.replace(R.id.KKT_Setting_Frame, new KKT_Setting_Mercury_119());
        ft0.commit();

        // Marks this screen as the owner of scanner polling; onStop and onScanerUSB compare
        // against "KKT_SETTING" before starting or stopping the service.
        AppState.опросСканераШК.ОбслуживающаяАктивити= "KKT_SETTING";
        // A message with a "Msg" string carries a scan or a service status. A message without one
        // matters only when what is 3, the reconnect request sent by the receiver.
        AppState.опросСканераШК.handler =new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String text="";
                text=msg.getData().getString("Msg");
                if (text==null) {
                    if (msg.what== 3) {
                        // Only the receiver sends 3 in this class, and it checks first that the
                        // scanner port exists.
                        String temp=AppState.Serial_Scanner.connect(activity, null, false);
                        showMessage(temp);
                        if (temp.contains("connection failed:")){//Ошибка подключения
                            Используем_ШК_USB.setChecked(false);
                            AppState.kkt.ПодключенUSB_сканер=false;

                        }
                        onScanerUSB();
                    }
                    return;
                }
                // Text without "%%" is treated as a scan and checked as a test code; text with
                // "%%" is a status, and the USB switch is set to match
                // ПодключенUSB_сканер_ServiceRun.
                if (!text.contains("%%")) scannerTestMark(text);
                else {
                    if (AppState.kkt.ПодключенUSB_сканер_ServiceRun){//--принятые сообщения от сервиса сканера
                        if (!Используем_ШК_USB.isChecked()){Используем_ШК_USB.setChecked(true);};
                    }else{//--сервис сканера не работает
                        if (Используем_ШК_USB.isChecked()){
                            Используем_ШК_USB.setChecked(false);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When a model name is shown, looks it up and shows the ЕГАИС item only for country "RU"; for
     * any other country it also turns EGAIS off.
     */
    private void ОтображениеИнтерфейса(){
        if (!(Select_KKT.getText().toString().equals(""))){
            if (new KKT_Manager().getKKT_byName(Select_KKT.getText().toString()).Страна().equals("RU")){
                ((TextView) findViewById(R.id.KKT_Setting_ЕГАИС)).setVisibility(View.VISIBLE);
            } else if (!new KKT_Manager().getKKT_byName(Select_KKT.getText().toString()).Страна().equals("RU")){
                AppState.EGAIS_setting.Активность=false;
                ((TextView) findViewById(R.id.KKT_Setting_ЕГАИС)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the QR test dialog; it is also called with null from its own Повторить button. A HID
     * scanner's keys reach scannerTestMark through the key listener below, and a USB scanner's
     * read arrives through the handler from onResume.
     */
    public void кнТестСканера(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater=LayoutInflater.from(this);
        View promprView=layoutInflater.inflate(R.layout.alert_dialog_scanner_hid_test,null);
        imageView=promprView.findViewById(R.id.image);
        ProgressBar progressBar=(ProgressBar)promprView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // Bound to the stored HID descriptor, so it collects only that scanner's keys.
        final ScannerHid scannerHid=new ScannerHid(AppState.kkt.idHidScaner,progressBar,imageView);
        // If encoding fails the image stays empty, but the dialog still opens.
        try { imageView.setImageBitmap(createCode(STRING_TEST1, BarcodeFormat.QR_CODE,250, 250));
        } catch (WriterException e) { e.printStackTrace();  }
        alertDialogBuilder
                .setView(promprView)
                .setTitle("Тест сканера")
                .setMessage("Считайте QR сканером.")
                .setCancelable(false)
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                scannerTest = false;
                                dialog.cancel();
                            }
                        })
                .setNeutralButton("Повторить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens a fresh dialog before cancelling this one, so the alertDialog
                        // field and buttons then point at the new dialog.
                        кнТестСканера(null);
                        dialog.cancel();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event) {
                        // Only keys ScannerHid accepts are looked at, and on Enter the collected
                        // text is checked and the buffer cleared; returning true consumes every
                        // key.
                        if  (scannerHid.dispatchKeyEvent(event)){
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (event.getKeyCode() == event.KEYCODE_ENTER) {
                                    scannerTestMark(scannerHid.getBuffer());
                                    scannerHid.clearBuffer();
                                }
                            }
                        }
                        return true;
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        scannerTest = true;
        // Buttons are fetched after show, because an AlertDialog creates them only then.
        buttonCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonRepit=alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Повторить stays hidden until scannerTestMark shows a result.
        buttonRepit.setVisibility(View.GONE);

    }
    private Button buttonCancel=null,buttonRepit=null;
    /**
     * Encodes with zero margin and paints the matrix pixel by pixel in black and white. The size
     * comes from the matrix, which may differ from the requested size. For a 250×250 QR that is
     * 62,500 setPixel calls. WriterException reaches the caller, which logs it.
     */
    private Bitmap createCode(String contents, BarcodeFormat format, int imgWidth, int imgHeight) throws com.google.zxing.WriterException {
        Hashtable<EncodeHintType, Integer> hints=new Hashtable<EncodeHintType, Integer>();
        hints.put(EncodeHintType.MARGIN,0);
        BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, format, imgWidth, imgHeight, hints);
        int bitWidth = bitMatrix.getWidth();
        int bitHeight = bitMatrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.RGB_565);
        for (int y = 0; y < bitHeight; y++) { for (int x = 0; x < bitWidth; x++) {bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE); } }
        return bitmap;
    }

    /**
     * Exact match with STRING_TEST1 means pass. A match once character 29 is removed ("123Aa!+=")
     * means the scanner dropped it, so the test fails. Any other text leaves the dialog unchanged.
     */
    private void scannerTestMark(String text){
        if (text.equals(STRING_TEST1)){
            alertDialog.setMessage("ТЕСТ УПЕШНО ПРОЙДЕН.\n\nСканер можно использовать для чтения маркированной продукции.");
            imageView.setImageDrawable(getDrawable(R.drawable.ic_done_48));
            buttonRepit.setVisibility(View.VISIBLE);

        }else if (text.equals(STRING_TEST1.replace(String.valueOf((char)29),""))){
            alertDialog.setMessage("ТЕСТ НЕ ПРОЙДЕН.\n\nСканер нельзя использовать для чтения маркированной продукции.");
            imageView.setImageDrawable(getDrawable(R.drawable.ic_not_interested_48));
            buttonRepit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {super.onStop();
        // Unregisters the receiver registered in onStart, so the two must stay paired.
        unregisterReceiver(broadcastReceiver);
        // Stops the scanner service only if it is running and this screen still owns polling.
        if (AppState.kkt.ПодключенUSB_сканер_ServiceRun && AppState.опросСканераШК.ОбслуживающаяАктивити=="KKT_SETTING"){stopService(new Intent(this, ScannerService.class));}
    }

    @Override
    protected void onStart() {super.onStart();
        // Listens for USB grant answers while visible, then claims scanner polling and starts or
        // stops the service to match the saved flag.
        registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));
        AppState.опросСканераШК.ОбслуживающаяАктивити="KKT_SETTING";
        onScanerUSB();
     }

    /**
     * Starts the service when the USB scanner is on and a port object exists; otherwise stops it
     * if it is running. Both actions happen only while this screen owns polling.
     */
    private void onScanerUSB(){
        if (AppState.kkt.ПодключенUSB_сканер && AppState.Serial_Scanner!=null){
            // The switch is checked again here, since the service is started only for an enabled
            // scanner.
            if (!AppState.kkt.ПодключенUSB_сканер_ServiceRun && AppState.опросСканераШК.ОбслуживающаяАктивити=="KKT_SETTING")  {startService(new Intent(this, ScannerService.class));Используем_ШК_USB.setChecked(true);}
        }else{
            if (AppState.kkt.ПодключенUSB_сканер_ServiceRun && AppState.опросСканераШК.ОбслуживающаяАктивити=="KKT_SETTING"){stopService(new Intent(this, ScannerService.class));}
         }
    }

    /**
     * Shows an EAN-13 of STRING_TEST and learns which HID device reads it. The dialog can't be
     * cancelled, so it closes only on a matching read or on Отмена, which rolls the switch back.
     */
    private void choiceHidScaner() {
        final ScannerHidTest scannerHidTest=new ScannerHidTest(getApplicationContext());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater=LayoutInflater.from(this);
        View promprView=layoutInflater.inflate(R.layout.alert_dialog_scanner_hid_test,null);
        ImageView imageView=promprView.findViewById(R.id.image);
        ProgressBar progressBar=(ProgressBar)promprView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        try { imageView.setImageBitmap(createCode(STRING_TEST, BarcodeFormat.EAN_13,300, 150));
        } catch (WriterException e) { e.printStackTrace();  }
        alertDialogBuilder
                .setView(promprView)
                .setMessage("Считайте штрихкод сканером HID, чтобы определить сканер.")
                .setCancelable(false)
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                Используем_HID_ШК.setChecked(false);
                                AppState.kkt.idHidScaner = null;
                                AppState.kkt.ПодключенHID_сканер = false;
                                visibleButtonTest();
                                dialog.cancel();
                            }
                        })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event) {
                        // Only key-down events are collected; Enter ends a read.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            scannerHidTest.dispatchKeyEvent(event);
                            if (event.getKeyCode() == event.KEYCODE_ENTER) {
                                String temp = scannerHidTest.getBuffer();
                                // A match from a known device stores its descriptor as idHidScaner
                                // and creates a ScannerHid that sends to the current scanner
                                // handler.
                                if (temp.equals(STRING_TEST) && event.getDevice() != null) {
                                    Toast.makeText(getApplication(), "Сканер: " + event.getDevice().getName() + " подключен.", Toast.LENGTH_SHORT).show();
                                    AppState.kkt.idHidScaner = event.getDevice().getDescriptor();
                                    AppState.kkt.ПодключенHID_сканер=true;
                                    visibleButtonTest();
                                    scanner_Hid=new ScannerHid(AppState.kkt.idHidScaner,null,null,AppState.опросСканераШК.handler);
                                    alertDialog.dismiss();
                                }
                                // The buffer is cleared on every Enter, so a wrong read doesn't
                                // stay in front of the next one.
                                scannerHidTest.clearBuffer();
                            }
                        }
                        return true;
                    }
                });
        // диалоговое окно
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        buttonCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * The test button is enabled when the USB switch is on, or when the HID switch is on and a
     * descriptor is stored. For example, with HID checked but the choice dialog still open,
     * idHidScaner is empty and the button stays off.
     */
    private void visibleButtonTest(){
        TextView button=((TextView)findViewById(R.id.KKT_Setting_ТестСканера));
        boolean enabled=false;
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)&&Используем_HID_ШК.isChecked()) {enabled = true;}
        if (Используем_ШК_USB.isChecked()) enabled=true;
        button.setEnabled(enabled);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys from the device whose descriptor equals idHidScaner are consumed here and never
        // reach the screen's views; other devices are handled normally.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)&&event.getDevice()!=null&&event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)){
                return true;
        }else {
            return super.dispatchKeyEvent(event);
        }
    }
    /**
     * Opens a menu of extra settings screens; each item closes the dialog before starting its
     * activity. The local alertDialog hides the field of the same name, so scanner dialogs are not
     * affected.
     */
    public void кнДопНастройки(View view) {
        View promptView =View.inflate(this, R.layout.view_dopolnitelnye_nastroyki,null);
        final TextView hotkey=(TextView) promptView.findViewById(R.id.KKT_Setting_ГорячиеКлавиши);
        final TextView egais =(TextView) promptView.findViewById(R.id.KKT_Setting_ЕГАИС);
        final TextView cashless =(TextView) promptView.findViewById(R.id.KKT_Setting_безнал);
        final TextView markirovka =(TextView) promptView.findViewById(R.id.KKT_Setting_Маркировка);
        final TextView CloudBase =(TextView) promptView.findViewById(R.id.KKT_Setting_VT_CloudBase);
        Button buttonOpenView=(Button) promptView.findViewById(R.id.Cancel);
        AlertDialog alertDialog =new AlertDialog.Builder(this).create();
        alertDialog.setView(promptView);
        hotkey.setOnClickListener((v)->{alertDialog.dismiss();startActivity(new Intent(this, HotKey.class));});
        egais.setOnClickListener((v)->{alertDialog.dismiss();startActivity(new Intent(this, EGAIS_setting.class));});
        cashless.setOnClickListener((v)->{alertDialog.dismiss();startActivity(new Intent(this, CashlessPayments.class));});
        markirovka.setOnClickListener((v)->{alertDialog.dismiss();startActivity(new Intent(this, Markirovka_Setting.class));});
        CloudBase.setOnClickListener((v->{alertDialog.dismiss();startActivity(new Intent(this, VT_CloudBase_Setting.class));}));
        buttonOpenView.setOnClickListener((v)->{alertDialog.dismiss();});
        // Not cancelable, so only an item or the Cancel button closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

}
