/*
 * Edits the network settings (host, port, fiscal timer, connection timer) of one of three channels
 * on the cash box. The channel is picked by the Intent's index: 0 is OFD, 1 is OISM, and any other
 * value is OKP. onStart reads the full settings in a background task and fills the form. Leaving
 * by back or through a menu item compares the form with the stored copy and, if they differ, asks
 * whether to save. A save writes the edited channel together with the other two as last read, then
 * rereads and refills the form. cashBoxSettings is the shared baseline both for change detection
 * and for the two untouched channels.
 */
package ru.brivoria.mecr_pos_lite.KKT.Mercury_105F;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import ru.telrotor.cashbox.sdk12.domain.CashBoxSettings;
import ru.telrotor.cashbox.sdk12.domain.DeviceInfo;
import ru.telrotor.cashbox.sdk12.domain.settings.NetSetting;
import ru.telrotor.cashbox.sdk12.domain.settings.OfdSettings;
import ru.telrotor.cashbox.sdk12.domain.settings.OismSettings;
import ru.telrotor.cashbox.sdk12.domain.settings.OkpSettings;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;
import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;

public class OFD_OISM_setting extends AppCompatActivity {

    /**
     * Titles indexed by tekVybor, taken from the Intent. onStart needs the array to be present and
     * long enough for the selected index.
     */
    String[] data;
    /**
     * Selected channel index. Defaults to 0 (OFD) when the extra is absent.
     */
    int tekVybor;

    TextView setting_АдресСервера;
    TextView setting_Порт;
    TextView setting_Таймаут_фискализации;
    TextView setting_Таймаут_подключения;
    private TextView кн_Сохранить;

    /**
     * Last settings read from the device. It stays null until the first read succeeds, and while
     * it is null БылиИзменения reports no changes.
     */
    CashBoxSettings cashBoxSettings;

    Activity context;

    private ProgressDialog progressDialog;

    /**
     * Set once the user answers No. From then on change detection always reports nothing, so the
     * next onBackPressed leaves instead of asking again.
     */
    boolean СпрашивалиСохранениеНоМыОтказались = false;

    /**
     * Set when the device rejected the last save. The screen then stays open with the form as
     * entered.
     */
    private boolean СохранениеНеУдалось = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ofd_setting);

        progressDialog = new ProgressDialog(this);
        // Cancelable, so back can dismiss the wait dialog while the read is still running.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Подождите...");

        data = getIntent().getStringArrayExtra("СписокНастроек");
        tekVybor = getIntent().getIntExtra("Текущая", 0);

        setting_АдресСервера = (TextView) findViewById(R.id.ofd_settig_АдресСервера);
        setting_Порт = (TextView) findViewById(R.id.ofd_settig_Порт);
        setting_Таймаут_фискализации = (TextView) findViewById(R.id.ofd_settig_Таймаут_фискализации);
        setting_Таймаут_подключения = (TextView) findViewById(R.id.ofd_settig_Таймаут_подключения);
        кн_Сохранить = (TextView) findViewById(R.id.ofd_settig_Сохранить);

        // The button is hidden; saving happens only through the prompt shown when leaving.
        кн_Сохранить.setVisibility(View.GONE);

        context = this;

    }

    /**
     * The preset menu is offered only when the device info stored as JSON under "deviceInfo" has
     * one of two fixed serials and the channel index is 0 or 1. Returning false shows no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Gson g = new Gson();
        DeviceInfo deviceInfo =  g.fromJson(AppState.kkt.TekKKT.ПолучитьПараметр_S("deviceInfo"), DeviceInfo.class);

        if(!TextUtils.isEmpty(deviceInfo.getDeviceSerial()) &&
                (deviceInfo.getDeviceSerial().equals("23002300") || deviceInfo.getDeviceSerial().equals("23003115")) &&
                tekVybor < 2) {
            getMenuInflater().inflate(R.menu.main_ofd_default_menu, menu);
            return true;
        } else
            return false;

    }

    /**
     * Menu handler that puts fixed values into the form for channel 0 or 1; other indexes leave
     * the form as it is. Nothing is sent to the device here. The values reach it through the save
     * prompt, which fires because they now differ from the stored copy.
     */
    public void loadTaxcom(MenuItem item) {

        if(tekVybor == 0){ // ОФД Таском

            setting_АдресСервера.setText("f1test.taxcom.ru");
            setting_Порт.setText("7778");
            setting_Таймаут_фискализации.setText("10");
            setting_Таймаут_подключения.setText("300");

        }else if(tekVybor == 1) { //ОИСМ Таском

            setting_АдресСервера.setText("f1test.taxcom.ru");
            setting_Порт.setText("7903");
            setting_Таймаут_фискализации.setText("10");
            setting_Таймаут_подключения.setText("300");

        }
    }

    /**
     * Runs on every start, including a return from another screen, so the form is re-read from the
     * device each time. Stored values that are non-empty or non-zero replace what the form shows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setTitle(data[tekVybor]);

        new readSettings().execute();

    }

    /**
     * Reads the full settings off the UI thread and hands the outcome to onPostExecute in a
     * SettingReturn.
     */
    private class  readSettings extends AsyncTask<Void, Void, SettingReturn>{

        @Override
        protected SettingReturn doInBackground(Void... params){

            String err = null;

            CashBoxSettings cashBoxSettings = null;

            try {


                cashBoxSettings = AppState.coreService12.readSettings();

                switch (tekVybor){
                    case 0:

                        break;
                    case 1:

                        break;
                    case 2:

                        break;

                }

            } catch (RemoteException e) {

                e.printStackTrace();

                err = e.getMessage();

            } catch (CommandExecutionException e) {

                e.printStackTrace();

                err = e.getMessage();

            }

            // On an exception the settings stay null and err carries the exception message.
            SettingReturn sr = new SettingReturn(err, cashBoxSettings);

            return sr;

        }

        @Override
        protected void onPreExecute() {

            progressDialog.show();

        }

        @Override
        protected void onPostExecute(SettingReturn sr){

            progressDialog.dismiss();

            // On an error the previous baseline is kept and the form is not refilled.
            if(!TextUtils.isEmpty(sr.getErr())){
                ErrMessage errm = new ErrMessage(0, sr.getErr());

                errm.showAlertDialog(context);

                return;

            }

            if(sr == null)
                return;

            // Stored as the baseline before the form is filled. The filled form then compares
            // equal, so leaving without edits asks nothing.
            cashBoxSettings = sr.getCashBoxSettings();
            fillForm();

        }

    }

    /**
     * Copies the channel picked by tekVybor into the form. An empty host and zero numbers are
     * skipped, and those fields keep their current text. For example, a stored port of 0 leaves
     * whatever the port field already shows.
     */
    private void fillForm(){

        NetSetting netSettings;

        switch (tekVybor){
            case 0:
                netSettings = cashBoxSettings.getOfdSettings();
                break;
            case 1:
                netSettings = cashBoxSettings.getOismSettings();
                break;
            default:
                netSettings = cashBoxSettings.getOkpSettings();
                break;

        }

        if(!TextUtils.isEmpty(netSettings.getHostAddress()))
            setting_АдресСервера .setText(netSettings.getHostAddress());

        if(netSettings.getPortNumber() != 0)
            setting_Порт .setText(String.valueOf(netSettings.getPortNumber()));

        if(netSettings.getFiscalTimer() != 0)
            setting_Таймаут_фискализации .setText(String.valueOf(netSettings.getFiscalTimer()));

        if(netSettings.getConnectionTimer() != 0)
            setting_Таймаут_подключения .setText(String.valueOf(netSettings.getConnectionTimer()));

    }

    /**
     * Leaves right away only when there is nothing to ask. Otherwise the save dialog decides, and
     * it calls onBackPressed again itself.
     */
    @Override
    public void onBackPressed() {

        if(!ЗапросНаСохранение())
            super.onBackPressed();

    }

    /**
     * Every menu item first goes through the save prompt. Returning true marks the item handled
     * while the dialog is open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(!ЗапросНаСохранение())
            return super.onOptionsItemSelected(item);
        else
            return true;

    }

    /**
     * Returns true when it has shown the dialog, which tells the caller not to leave yet. Yes
     * saves and leaves only if the save worked; No sets the skip flag and then leaves.
     */
    private boolean ЗапросНаСохранение(){

        if(БылиИзменения()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Сохранение изменений")
                    .setMessage("Сохранить изменения?")
                    .setCancelable(false)
                    .setPositiveButton("Да",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    saveSetting();

                                    // saveSetting runs synchronously, so the flag is already set
                                    // at this point. After a failure the screen stays open behind
                                    // the error alert.
                                    if(!СохранениеНеУдалось)
                                        onBackPressed();
                                }
                            })
                    .setNegativeButton("Нет",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    // Must be set before onBackPressed so that ЗапросНаСохранение
                                    // returns false and back goes through.
                                    СпрашивалиСохранениеНоМыОтказались = true;

                                    onBackPressed();

                                    dialog.cancel();

                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;

        }else
            return false;

    }

    /**
     * Compares the form with the stored copy of the same channel. The type that readFromForm
     * returns picks which stored channel is used.
     */
    private boolean БылиИзменения(){

        if(СпрашивалиСохранениеНоМыОтказались)
            return false;

        // настройки из кассы не прочитаны - сравнивать не с чем
        if(cashBoxSettings == null)
            return false;

        NetSetting ns_From = readFromForm();
        NetSetting ns_FromCashBox;

        if(ns_From instanceof OfdSettings){

            ns_FromCashBox = cashBoxSettings.getOfdSettings();

        }else if(ns_From instanceof OismSettings){

            ns_FromCashBox = cashBoxSettings.getOismSettings();

        }else {

            ns_FromCashBox = cashBoxSettings.getOkpSettings();

        }

        // The host is compared as the trimmed form text against the stored string. The numbers are
        // compared as ints, with an empty field counting as 0, so an empty port matches a stored
        // port of 0.
        if( !ns_From.getHostAddress().equals(ns_FromCashBox.getHostAddress())
                || ns_From.getPortNumber() != ns_FromCashBox.getPortNumber()
                || ns_From.getFiscalTimer() != ns_FromCashBox.getFiscalTimer()
                || ns_From.getConnectionTimer() != ns_FromCashBox.getConnectionTimer()
        ) {



            return true;
        }else
            return false;

    }

    /**
     * Builds a new settings object that holds the form's channel plus the other two from the last
     * read, so the save carries all three channels. It sets СохранениеНеУдалось for the caller and
     * runs on the UI thread.
     */
    private void saveSetting(){



        CashBoxSettings cashBoxSettings_new = new CashBoxSettings();

        // модифицируем Настройки
        NetSetting netSetting = readFromForm();

        OfdSettings ofdSettings = null;
        OismSettings oismSettings = null;
        OkpSettings okpSettings = null;

        if(netSetting instanceof OfdSettings){
            ofdSettings = (OfdSettings)netSetting;
            oismSettings = this.cashBoxSettings.getOismSettings();
            okpSettings = this.cashBoxSettings.getOkpSettings();
        }

        if(netSetting instanceof OismSettings){
            ofdSettings = this.cashBoxSettings.getOfdSettings();
            oismSettings = (OismSettings)netSetting;
            okpSettings = this.cashBoxSettings.getOkpSettings();
        }

        if(netSetting instanceof OkpSettings){
            ofdSettings = this.cashBoxSettings.getOfdSettings();
            oismSettings = this.cashBoxSettings.getOismSettings();
            okpSettings = (OkpSettings)netSetting;
        }

        cashBoxSettings_new.setOfdSettings(ofdSettings);
        cashBoxSettings_new.setOismSettings(oismSettings);
        cashBoxSettings_new.setOkpSettings(okpSettings);

        //сохраним Настройки
        СохранениеНеУдалось = false;
        try {
            AppState.coreService12.saveSettings(cashBoxSettings_new);
        } catch (RemoteException e) {
            e.printStackTrace();
            СохранениеНеУдалось = true;
            new ErrMessage(0, e.getMessage()).showAlertDialog(context);
            return;
        } catch (CommandExecutionException e) {
            e.printStackTrace();
            СохранениеНеУдалось = true;
            new ErrMessage(0, e.getMessage()).showAlertDialog(context);
            return;
        }

        // перечитаем настройки из кассы
        try {
            this.cashBoxSettings = AppState.coreService12.readSettings();
            this.fillForm();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (CommandExecutionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a settings object of the type for tekVybor from the form. The host is trimmed and
     * empty numeric fields become 0. Any other non-numeric text, whitespace included, makes
     * Integer.parseInt throw NumberFormatException out of this method.
     */
    private NetSetting readFromForm(){

        NetSetting pc_NetSetting = null;
        switch (tekVybor) {
            case 0:
                pc_NetSetting = new OfdSettings();
                break;
            case 1:
                pc_NetSetting = new OismSettings();
                break;
            default:
                pc_NetSetting = new OkpSettings();
                break;

        }

        pc_NetSetting.setHostAddress(setting_АдресСервера.getText().toString().trim());
        pc_NetSetting.setPortNumber(TextUtils.isEmpty(setting_Порт.getText().toString()) ? 0 : Integer.parseInt(setting_Порт.getText().toString()));
        pc_NetSetting.setFiscalTimer(TextUtils.isEmpty(setting_Таймаут_фискализации.getText().toString()) ? 0 : Integer.parseInt(setting_Таймаут_фискализации.getText().toString()));
        pc_NetSetting.setConnectionTimer(TextUtils.isEmpty(setting_Таймаут_подключения.getText().toString()) ? 0 : Integer.parseInt(setting_Таймаут_подключения.getText().toString()));

        return pc_NetSetting;

    }

    /**
     * Outcome of the background read: an error message, the settings, or both null.
     */
    private class SettingReturn{

        String err;
        CashBoxSettings cashBoxSettings;

        public SettingReturn(String err, CashBoxSettings cashBoxSettings){

            this.err = err;
            this.cashBoxSettings = cashBoxSettings;

        }

        public String getErr() {
            return err;
        }

        public void setErr(String err) {
            this.err = err;
        }

        public CashBoxSettings getCashBoxSettings() {
            return cashBoxSettings;
        }

        public void setCashBoxSettings(CashBoxSettings cashBoxSettings) {
            this.cashBoxSettings = cashBoxSettings;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Same scanner filter as elsewhere: events from the configured scanner device are consumed
        // and all others are passed on.
        if(!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)){
            // Это событие от сканера, его никуда не передаем
            return true;
        }else {
            return super.dispatchKeyEvent(event);
        }
    }
}
