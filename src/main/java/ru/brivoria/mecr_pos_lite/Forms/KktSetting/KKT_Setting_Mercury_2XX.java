/*
 * Lets the user choose how the app talks to the cash register (USB serial, Bluetooth or TCP/IP),
 * then recreates the register driver and checks the link. onCreateView builds the interface popup
 * and onStart fills the form from the current driver in AppState.kkt.TekKKT. The save button runs
 * ПроверитьСвязь, which disconnects and rebuilds the driver for the model named in the static
 * KKT_Settings.Select_KKT, sets its interface and then checks it. The serial check runs on the UI
 * thread, the TCP check on a worker thread behind a modal dialog, and Bluetooth goes through a
 * paired-device list and the BTConnect task. Every path writes shared AppState flags and the model
 * name.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.serial_usb.MySerial;
import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Works with state owned elsewhere: the driver and sockets live in AppState and the model selector
 * lives in KKT_Settings, so this screen only reads and replaces them.
 */
public class KKT_Setting_Mercury_2XX extends Fragment implements View.OnClickListener {
    TextView кнСохранить_ПроверитьСвязь;
    /**
     * Static, so whatever view was inflated last is the one the listeners and ПроверитьСвязь read.
     */
    public static EditText Select_Интерфейс;

    private PopupMenu popupMenu_Интерфейс;
    private final static String Интерфейс_SerialUSB = "USB Serial port";
    private final static String Интерфейс_TCP = "TCP/IP";
    private final static String Интерфейс_Bluetooth = "Bluetooth";
    Context con;
    View view_G;
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Choosing TCP/IP refills the address fields from the driver's stored settings and shows the
     * TCP block; any other choice only hides it.
     */
    private final PopupMenu.OnMenuItemClickListener ВыбраноМеню_Select_Интерфейс = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Select_Интерфейс.setText(item.getTitle().toString());
            if (Select_Интерфейс.getText().toString().equals(Интерфейс_TCP)) {
                Заполнить_TCP();
                ll_tcp.setVisibility(View.VISIBLE);
            } else {
                ll_tcp.setVisibility(View.GONE);
            }
            return false;
        }
    };
    private Switch толькоЗарегистрированныеСНО;
    private LinearLayout ll_tcp;
    private TextInputEditText ip;
    private TextInputEditText port;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The layout is shared with another register settings screen, so the view IDs below come
        // from that layout.
        View view = inflater.inflate(R.layout.fragment_kkt_setting_mercury_130f, viewGroup, false);

        кнСохранить_ПроверитьСвязь = (TextView) view.findViewById(R.id.KKTSetting_KKT_Mercury_OK);
        кнСохранить_ПроверитьСвязь.setOnClickListener(this);

        Select_Интерфейс = (EditText) view.findViewById(R.id.KKT_Mercury_Интерфейс);

        ll_tcp = view.findViewById(R.id.KKTSetting_TCP);
        // Hidden until TCP/IP is chosen, either in the popup or by onStart for a driver already on
        // TCP.
        ll_tcp.setVisibility(View.GONE);

        ip = view.findViewById(R.id.KKTSetting_ККТ_Адрес);
        port = view.findViewById(R.id.KKTSetting_ККТ_Порт);

        popupMenu_Интерфейс = new PopupMenu(getContext(), Select_Интерфейс);

        popupMenu_Интерфейс.getMenu().add(0, 1, 1, Интерфейс_SerialUSB);
        // Bluetooth is offered only when the device has an adapter.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            popupMenu_Интерфейс.getMenu().add(0, 2, 1, Интерфейс_Bluetooth);
        }
        // TCP/IP is offered only when the selected model text matches this exact string.
        if (KKT_Settings.Select_KKT.getText().toString().equals("Меркурий 115/130/180/185 Ф (1.2)")) {
            popupMenu_Интерфейс.getMenu().add(0, 2, 1, Интерфейс_TCP);
        }
        popupMenu_Интерфейс.setOnMenuItemClickListener(ВыбраноМеню_Select_Интерфейс);
        Select_Интерфейс.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu_Интерфейс.show();
            }
        });
        con = getContext();
        // The activity's content view, which BTConnect uses as the Snackbar anchor.
        view_G = this.getActivity().findViewById(android.R.id.content);

        толькоЗарегистрированныеСНО = (Switch) view.findViewById(R.id.KKTSetting_ИспользованиеЗарегистрированныхСНО);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty model name clears the interface field, so the user must pick one before saving.
        if (!KKT_Settings.Select_KKT.getText().toString().equals("")) {
            // The checks run in order, so if more than one reports true the last one wins and
            // TCP/IP takes priority.
            if (AppState.kkt.TekKKT.Интерфейс_SerialPort()) {
                Select_Интерфейс.setText(Интерфейс_SerialUSB);
            }
            if (AppState.kkt.TekKKT.Интерфейс_BlueTooth()) {
                Select_Интерфейс.setText(Интерфейс_Bluetooth);
            }
            толькоЗарегистрированныеСНО.setChecked(AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО"));

            if (AppState.kkt.TekKKT.Интерфейс_TCP()) {
                Select_Интерфейс.setText(Интерфейс_TCP);
                Заполнить_TCP();
                ll_tcp.setVisibility(View.VISIBLE);
            }
        } else {
            Select_Интерфейс.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == кнСохранить_ПроверитьСвязь.getId()) {
            ПроверитьСвязь();
        }
    }

    public void ПроверитьСвязь() {
        // Maps the chosen text to a code: 1 for USB serial, 2 for Bluetooth, 3 for TCP/IP; any
        // other non-empty text leaves 0.
        int новыйИнтерфейс=0;
        if (Select_Интерфейс.getText().toString().equals(Интерфейс_SerialUSB)) {
            новыйИнтерфейс=1;
        } else {
            if (Select_Интерфейс.getText().toString().equals(Интерфейс_Bluetooth)) {
                новыйИнтерфейс = 2;
            } else {
                if (Select_Интерфейс.getText().toString().equals(Интерфейс_TCP)) {
                    новыйИнтерфейс = 3;
                }
            }
        }
        // The error layout is looked up in the activity, not in this fragment's view.
        TextInputLayout rl = (TextInputLayout) getActivity().findViewById(R.id.KKT_Mercury_Интерфейс1);
        if (Select_Интерфейс.getText().toString().equals("")) {
            rl.setErrorEnabled(true);
            rl.setError("Выберите интерфейс");
            return;
        } else {
            rl.setErrorEnabled(false);
        }
        // разрываем связь
        AppState.kkt.TekKKT.Отключиться_от_ККТ();

        if (AppState.kkt.интерфейс == 2) {
            if (AppState.bluetoothSocket != null) {
                try {
                    AppState.bluetoothSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppState.bluetoothSocket = null;
            }
        }
        // пересоздаем екземпляр
        AppState.kkt.TekKKT = new KKT_Manager().getKKT_byName(KKT_Settings.Select_KKT.getText().toString());
        // устонавливаем необходимый нам интерфейс
        AppState.kkt.TekKKT.ИнтерфейсУстановить(новыйИнтерфейс);
        // Copies the interface back from the driver, so the shared value is whatever the driver
        // accepted.
        AppState.kkt.интерфейс = AppState.kkt.TekKKT.ИнтерфейсПолучить();
        // запоминаем, какие СНО можно использовать
        AppState.kkt.TekKKT.УстановитьПараметр("использоватьТолькоЗарегистрированныеСНО", толькоЗарегистрированныеСНО.isChecked());

        // The serial path runs on the UI thread; the port is opened only if not already connected.
        if (AppState.kkt.TekKKT.Интерфейс_SerialPort()) {
            if (AppState.Serial_KKT == null) {
                AppState.Serial_KKT = new MySerial();
            }
            if (!AppState.Serial_KKT.getConnect()) {
                String mess = AppState.Serial_KKT.connect(getActivity(), null, true);
                // A reconnect message ends the attempt without a dialog, while a failed connection
                // is shown in an alert.
                if (mess.contains("Надо переподключиться")) {
                    return;
                }
                if (mess.contains("connection failed:")) {
                    ErrMessage erm = new ErrMessage(0, mess);
                    erm.showAlertDialog(getActivity());
                    return;
                }
            }
            // определим тип ККТ
            ErrMessage err = AppState.kkt.TekKKT.ПроверкаСвязиС_ККТ();
            // Codes 5014 and 5013 swap the driver for the one returned for FFD argument 10 or 2,
            // and the interface and tax-system setting are applied again because the new instance
            // starts without them.
            if (err.KOD == 5014) {
                // пробуем драйвер под другую версию ФФД
                AppState.kkt.TekKKT.Отключиться_от_ККТ();
                AppState.kkt.TekKKT = new KKT_Manager().getMercuryForVersionFFD(10);
                AppState.kkt.TekKKT.ИнтерфейсУстановить(новыйИнтерфейс);
                AppState.kkt.интерфейс = AppState.kkt.TekKKT.ИнтерфейсПолучить();
                // запоминаем, какие СНО можно использовать
                AppState.kkt.TekKKT.УстановитьПараметр("использоватьТолькоЗарегистрированныеСНО", толькоЗарегистрированныеСНО.isChecked());
            } else if (err.KOD == 5013) {
                // пробуем драйвер под другую версию ФФД
                AppState.kkt.TekKKT.Отключиться_от_ККТ();
                AppState.kkt.TekKKT = new KKT_Manager().getMercuryForVersionFFD(2);
                AppState.kkt.TekKKT.ИнтерфейсУстановить(новыйИнтерфейс);
                AppState.kkt.интерфейс = AppState.kkt.TekKKT.ИнтерфейсПолучить();
                // запоминаем, какие СНО можно использовать
                AppState.kkt.TekKKT.УстановитьПараметр("использоватьТолькоЗарегистрированныеСНО", толькоЗарегистрированныеСНО.isChecked());
            }
            // The link-check result is replaced here, so only the compatibility result decides the
            // message shown.
            err = AppState.kkt.TekKKT.ПроверкаСовместимости();
            // The model selector takes the name from the final driver, which may be the swapped
            // one.
            KKT_Settings.Select_KKT.setText(AppState.kkt.TekKKT.Название_ККТ());
            AppState.НадоСохранитьНастройки = true;
            AppState.ПервоначальнаяПроверкаСовместимостиККТ = false;
            // On failure the driver is disconnected and the serial port closed, but the save flag
            // stays set.
            if (err.KOD != 0) {
                Snackbar.make(getView(), "(" + err.KOD + ") " + err.Message, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                AppState.kkt.TekKKT.Отключиться_от_ККТ();
                KKT_Settings.ЗакрытьSerial();
            } else {
                String info = "ККТ: "+AppState.kkt.model+" успешно подключена.";
                Snackbar.make(getView(), info, Snackbar.LENGTH_SHORT)
                        .setCallback(new Snackbar.Callback(){
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                            }
                        })
                        .show();
            }
        } // if (AppState.kkt.TekKKT.Интерфейс_SerialPort())

        if (AppState.kkt.TekKKT.Интерфейс_BlueTooth()) {
            AppState.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (AppState.bluetoothAdapter == null) {
                Toast.makeText(getActivity(), "Bluetooth не поддерживается аппаратной платформой на Вашем устройстве", Toast.LENGTH_LONG).show();
                return;
            }
            // When Bluetooth is off, the system request is started and onActivityResult continues
            // to the device list once the user agrees.
            if (!AppState.bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return;
            }
            выборBluetooth_устройств();
        }
        ///////////////TCP
        if (AppState.kkt.TekKKT.Интерфейс_TCP()) {
            // An empty address stops the attempt; the port is not checked here.
            if (TextUtils.isEmpty(ip.getText().toString())) {
                ErrMessage erm = new ErrMessage(3030, "Не заполнет IP адрес ККТ");
                erm.showAlertDialog(getActivity());
                return;
            }
            // The serial port is closed first, since the register is now reached over the network.
            KKT_Settings.ЗакрытьSerial();
            AppState.kkt.TekKKT.УстановитьПараметр("использоватьТолькоЗарегистрированныеСНО", толькоЗарегистрированныеСНО.isChecked());
            AppState.kkt.TekKKT.УстановитьПараметр("TCP_ip", ip.getText().toString());
            AppState.kkt.TekKKT.УстановитьПараметр("TCP_port", port.getText().toString());
            // Final copies are taken because the worker thread must apply the same values again if
            // it swaps the driver.
            int новыйИнтерфейс1 = новыйИнтерфейс;
            final String ip1 = ip.getText().toString();
            final String port1 = port.getText().toString();
            final boolean сно1 = толькоЗарегистрированныеСНО.isChecked();
            final Activity activity = getActivity();
            // The check runs in the background; like the Bluetooth connect, a modal dialog stays
            // up until it ends, so the driver is not used from the screen meanwhile.
            final ProgressDialog ожидание = new ProgressDialog(con);
            ожидание.setTitle("Подключение к ККТ");
            ожидание.setMessage("Подождите, проверяем связь с кассой...");
            ожидание.setCancelable(false);
            ожидание.show();
            // Does the same detection as the serial path (swap on 5014 or 5013, then compatibility
            // check) but off the UI thread, and also writes the TCP address and port onto a
            // swapped driver.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ErrMessage err = AppState.kkt.TekKKT.ПроверкаСвязиС_ККТ();
                    if (err.KOD == 5014) {
                        // пробуем драйвер под другую версию ФФД
                        AppState.kkt.TekKKT.Отключиться_от_ККТ();
                        AppState.kkt.TekKKT = new KKT_Manager().getMercuryForVersionFFD(10);
                        AppState.kkt.TekKKT.ИнтерфейсУстановить(новыйИнтерфейс1);
                        AppState.kkt.интерфейс = AppState.kkt.TekKKT.ИнтерфейсПолучить();
                        AppState.kkt.TekKKT.УстановитьПараметр("использоватьТолькоЗарегистрированныеСНО", сно1);
                        AppState.kkt.TekKKT.УстановитьПараметр("TCP_ip", ip1);
                        AppState.kkt.TekKKT.УстановитьПараметр("TCP_port", port1);
                    } else if (err.KOD == 5013) {
                        // пробуем драйвер под другую версию ФФД
                        AppState.kkt.TekKKT.Отключиться_от_ККТ();
                        AppState.kkt.TekKKT = new KKT_Manager().getMercuryForVersionFFD(2);
                        AppState.kkt.TekKKT.ИнтерфейсУстановить(новыйИнтерфейс1);
                        AppState.kkt.интерфейс = AppState.kkt.TekKKT.ИнтерфейсПолучить();
                        AppState.kkt.TekKKT.УстановитьПараметр("использоватьТолькоЗарегистрированныеСНО", сно1);
                        AppState.kkt.TekKKT.УстановитьПараметр("TCP_ip", ip1);
                        AppState.kkt.TekKKT.УстановитьПараметр("TCP_port", port1);
                    }
                    // As on the serial path, the compatibility result is what gets reported.
                    err = AppState.kkt.TekKKT.ПроверкаСовместимости();
                    final ErrMessage err1 = err;
                    // The name is read on the worker thread because the driver may have changed;
                    // only UI updates go through runOnUiThread.
                    final String название = AppState.kkt.TekKKT.Название_ККТ();
                    AppState.НадоСохранитьНастройки = true;
                    AppState.ПервоначальнаяПроверкаСовместимостиККТ = false;
                    if (err1.KOD != 0) {
                        AppState.kkt.TekKKT.Отключиться_от_ККТ();
                        KKT_Settings.ЗакрытьSerial();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed and the model name set before the view
                            // check, so both happen even if the fragment's view is gone.
                            ожидание.dismiss();
                            KKT_Settings.Select_KKT.setText(название);
                            // The fragment may have lost its view while the check ran; then no
                            // Snackbar is shown.
                            if (getView() == null) {
                                return;
                            }
                            if (err1.KOD != 0) {
                                Snackbar.make(getView(), "(" + err1.KOD + ") " + err1.Message, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else {
                                String info = "ККТ: " + AppState.kkt.model + " успешно подключена.";
                                Snackbar.make(getView(), info, Snackbar.LENGTH_SHORT)
                                        .setCallback(new Snackbar.Callback() {
                                            @Override
                                            public void onDismissed(Snackbar snackbar, int event) {
                                                super.onDismissed(snackbar, event);
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                }
            });
            thread.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a granted enable request goes on to the device list; a refusal does nothing.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            выборBluetooth_устройств();
        }
    }

    private void выборBluetooth_устройств() {
        Set<BluetoothDevice> pairedDevices = AppState.bluetoothAdapter.getBondedDevices();
        // With no paired devices no dialog appears and nothing else happens.
        if (pairedDevices.size() > 0) {
            ArrayList pairedDeviceArrayList = new ArrayList();

            for (BluetoothDevice device : pairedDevices) {
                // Each entry is the name, a newline and the address, which the click handler
                // relies on.
                pairedDeviceArrayList.add(device.getName() + "\n" + device.getAddress());
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Выберите устройство")
                    .setItems((String[]) pairedDeviceArrayList.toArray(new String[pairedDeviceArrayList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the last 17 characters as the address, which fits Android's
                            // address format; for "Printer\n00:11:22:AA:BB:CC" it passes
                            // "00:11:22:AA:BB:CC".
                            new BTConnect().execute(((String) pairedDeviceArrayList.get(which)).substring(((String) pairedDeviceArrayList.get(which)).length() - 17));
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void Заполнить_TCP() {
        try {
            JSONObject obj = AppState.kkt.TekKKT.ПолучитьНастройкиККТ_JSON();
            // Both fields are reset first, so settings without TCP show an empty address and port
            // 49151 instead of stale values.
            ip.setText("");
            port.setText("49151");
            if (!obj.has("Использует_TCP"))
                return;
            if (!obj.getBoolean("Использует_TCP"))
                return;
            if (obj.has("TCP_ip")) {
                ip.setText(obj.getString("TCP_ip"));
            }
            if (obj.has("TCP_port")) {
                // A stored port of 0 is shown as 49151 rather than 0.
                if (obj.getInt("TCP_port") == 0) {
                    port.setText("49151");
                } else {
                    port.setText(obj.getString("TCP_port"));
                }
            }
        } catch (JSONException e) {
            // A JSON error is rethrown unchecked, so it ends the caller's menu or onStart
            // handling.
            throw new RuntimeException(e);
        }
    }

    /**
     * onPreExecute shows a non-cancelable dialog on the UI thread, doInBackground opens the socket
     * and checks the register, and onPostExecute reports the result and dismisses the dialog.
     */
    private class BTConnect extends AsyncTask<String, Void, ErrMessage> {
        @Override
        protected ErrMessage doInBackground(String... strings) {
            boolean conected = false;
            // The parameter is the address taken from the device list.
            BluetoothDevice bluetoothDevice = AppState.bluetoothAdapter.getRemoteDevice(strings[0]);
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            try {
                AppState.bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // пытаемся открыть соединение
            for (int times = 3; times >= 1; times--) {
                try {
                    AppState.bluetoothSocket.connect();
                    conected = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (times > 1) {
                        continue;
                    }
                    try {
                        AppState.bluetoothSocket.close();
                        AppState.bluetoothSocket = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            ErrMessage err;
            if (conected) {
                // Here only the link check runs, without the compatibility check or the driver
                // swap used by the other paths.
                err = AppState.kkt.TekKKT.ПроверкаСвязиС_ККТ();
                AppState.НадоСохранитьНастройки = true;
                AppState.ПервоначальнаяПроверкаСовместимостиККТ = false;
                // A failed check disconnects and clears the save flag set just above.
                if (err.KOD != 0) {
                    AppState.kkt.TekKKT.Отключиться_от_ККТ();
                    AppState.НадоСохранитьНастройки = false;
                }
                // The address is stored whether or not the check succeeded.
                AppState.kkt.TekKKT.УстановитьПараметр("MAC_Bluetooth", strings[0]);
            } else {
                // Connection failure uses code 0, so onPostExecute tells it apart only by the
                // cleared socket.
                err = new ErrMessage(0, "Не удалось подключиться по Bluetooth");
            }
            return err;
        }

        @Override
        protected void onPostExecute(ErrMessage result) {
            super.onPostExecute(result);
            // Needs both code 0 and a connected socket; after a failed connection (code 0, socket
            // null) the start-up flag is not set.
            if (result.KOD == 0 && AppState.bluetoothSocket != null && AppState.bluetoothSocket.isConnected()) {
                AppState.ПервоначальныйСтартСистемы = true;
            }
            Snackbar.make(view_G, "(" + result.KOD + ") " + result.Message, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(con);
            progressDialog.setTitle("Подключение к устройству Bluetooth");
            progressDialog.setMessage("Подождите, пытаемся подключиться по Bluetooth к кассе...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
