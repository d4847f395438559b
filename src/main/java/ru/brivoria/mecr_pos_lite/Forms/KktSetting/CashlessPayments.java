/*
 * Edits and stores the settings for three cashless payment options, each kept as Gson JSON in
 * AppState.ФайлНастроек under its own key ("PmSettings", PAY_PRO_SETTING and BEZNAL_INTERNET).
 * onCreate reads each group into a field and copies it into the widgets, and switchClick shows or
 * hides each section as its checkbox or row changes. When the user leaves by Back or a menu item,
 * былиИзменения compares the widgets against the loaded objects, and ЗапросНаСохранение offers to
 * save before leaving. The screen also starts other activities: a refund through PayMasterSbp, and
 * the external app behind the PAY_PRO URI for authorization and settings. Their replies come back
 * through onActivityResult, matched by request code.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.util.TextUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F_12;
import ru.brivoria.mecr_pos_lite.PayMaster.Forms.PayMasterSbp;
import ru.brivoria.mecr_pos_lite.PayMaster.PmSettings;
import ru.brivoria.mecr_pos_lite.PayMaster.VtQrCodeDisplay;
import ru.brivoria.mecr_pos_lite.R;

public class CashlessPayments extends AppCompatActivity {

    /**
     * Records which payPro request is waiting for a reply, so onActivityResult can tell a return
     * from the authorization screen apart from other returns; each constant carries a string
     * readable through getValue.
     */
    private enum Operation {

        PURCHASE("purchase"),
        OPEN_AUTH_SCREEN("AuthStatus");

        private String value;

        Operation(String operation) {
            this.value = operation;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Request code for the storage permission prompt raised by switchClick when logging is
     * switched on. It shares the value 0 with PAY_MASTER_REQUEST_CODE, but permission replies and
     * activity results arrive through separate callbacks.
     */
    final int REQUEST_CODE_PERMISSION_WRITE_STORAGE = 0;

    private CheckBox activeInternetBeznal;
    private Switch printCheck;

    private CheckBox activeBeznal_payMaster;
    private EditText e_url;
    private EditText e_codePoint;
    private EditText e_secretKey;
    private EditText e_lifetime;
    /**
     * Lifetime put into an empty field by onCreate. When no lifetime was stored, былиИзменения
     * treats a field holding this value as unchanged.
     */
    private int lifetime = 5;
    /**
     * Address put into an empty URL field by onCreate. When no URL was stored, былиИзменения
     * treats this value as unchanged.
     */
    private String defaulUrlPm = "https://paymaster.ru/qpay/ApiService.svc";
    /**
     * Settings as loaded. save writes the widget values into this same object before serializing
     * it, and былиИзменения compares the widgets against it.
     */
    private PmSettings pmSettings;

    private Switch switch_log_file;
    private Switch use_VtQrCodeDisplay;
    private TextInputLayout vtQrCodeDisplay_IP;
    private TextInputLayout vtQrCodeDisplay_PORT;

    /**
     * The row layout and image beside each checkbox also act as click targets: switchClick flips
     * the matching checkbox itself when either is tapped.
     */
    private LinearLayout activeBeznal_payMaster1;
    private ImageView activeBeznal_payMaster2;

    private LinearLayout activeInternetBeznal1;
    private ImageView activeInternetBeznal2;

    private CheckBox payPro;
    private LinearLayout payPro1;
    private ImageView payPro2;
    /**
     * Set in onCreate only for the two Mercury KKT classes. Otherwise it stays null, and both
     * былиИзменения and save skip the payPro group.
     */
    private PayProSetting payProSetting;
    final int PAY_MASTER_REQUEST_CODE = 0;

    /**
     * URI the external payPro app answers to. displayElements_PayPro resolves it to check that the
     * app is present, and bt_Setting_PayPro launches it with an "action" extra.
     */
    String PAY_PRO = "incotexposlite://cashbox.emoney";
    final int PAY_PRO_REQUEST_CODE = 1001;
    static final public String PAY_PRO_SETTING = "PayProSettings";
    /**
     * Shown only before the settings screen of the payPro app is opened, and dismissed on every
     * PAY_PRO_REQUEST_CODE result.
     */
    protected ProgressDialog progressDialog;
    /**
     * Set to OPEN_AUTH_SCREEN just before the authorization screen is launched, and reset to null
     * in onActivityResult once that screen returns.
     */
    private Operation operation;



    /**
     * Binds the widgets and loads the three groups. The order matters: the PmSettings widgets are
     * filled before the default URL and lifetime are applied, so the defaults fill only fields
     * that the stored values left empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashless_payments);

        activeInternetBeznal = findViewById(R.id.activeInternetBeznal);
        activeInternetBeznal1 = findViewById(R.id.activeInternetBeznal1);
        activeInternetBeznal2 = findViewById(R.id.activeInternetBeznal2);
        printCheck = findViewById(R.id.printCheck);

        activeBeznal_payMaster = findViewById(R.id.activeBeznal);
        activeBeznal_payMaster1 = findViewById(R.id.activeBeznal1);
        activeBeznal_payMaster2 = findViewById(R.id.activeBeznal2);
        e_url = findViewById(R.id.url);
        e_codePoint = findViewById(R.id.сodePoint);
        e_secretKey = findViewById(R.id.secretKey);
        e_lifetime = findViewById(R.id.lifetime);

        switch_log_file = findViewById(R.id.switch_log_file);
        use_VtQrCodeDisplay = findViewById(R.id.switch_useVtCodeDisplay);
        vtQrCodeDisplay_IP = findViewById(R.id.ip);
        vtQrCodeDisplay_PORT = findViewById(R.id.port);

        // When the URL field loses focus, one trailing slash is cut off: "host/api/" becomes
        // "host/api", but "host//" only becomes "host/". An empty field or one without a trailing
        // slash is left alone.
        e_url.setOnFocusChangeListener((view, b) ->
        {
            if(!b)
            {
                EditText e =(EditText) view;
                String s = new String(e.getText().toString().trim());
                if(TextUtils.isEmpty(s))
                    return;
                //отрезаем последний слэш
                if(!s.substring(s.length()-1).equals("/"))
                    return;
                s = s.substring(0, s.length()-1);
                e.setText(s);
            }
        });

        setTitle("Оплата по безналу");
        FrameLayout setting = findViewById(R.id.Setting);
        // The detailed settings frame starts collapsed; bt_VisiblseSetting_PayMaster expands it.
        setting.setVisibility(View.GONE);
        loadScreenElement_PayMaster();
        if(TextUtils.isEmpty(e_url.getText().toString()))
            e_url.setText(defaulUrlPm);
        if(TextUtils.isEmpty(e_lifetime.getText().toString()))
            e_lifetime.setText(String.valueOf(lifetime));

        LinearLayout payPro_gl = findViewById(R.id.PayPro_gl);
        payPro =  findViewById(R.id.PayPro);
        payPro1= findViewById(R.id.PayPro1);
        payPro2 = findViewById(R.id.PayPro2);


        // The payPro group appears only when AppState.kkt.TekKKT is one of these two classes. For
        // any other model it is hidden and payProSetting is never loaded.
        if(!(AppState.kkt.TekKKT instanceof KKT_Mercury_105F) && !(AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12))
            payPro_gl.setVisibility(View.GONE);
        else
        {
            payPro_gl.setVisibility(View.VISIBLE);
            payProSetting = loadSetting_PayPro();
            this.payPro.setChecked(payProSetting.isActive());
            // Passing the checkbox sends switchClick into its payPro branch, which applies the
            // loaded state. If that state is on and nothing resolves the URI, the box is unchecked
            // again and an error is shown.
            switchClick(payPro);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Загрузка данных");
        progressDialog.setCancelable(true);


        //Настройки Оплата безналичными в интернете
        beznalInternetSetting = load_beznalInternet_settig();
        if(beznalInternetSetting != null) {
            activeInternetBeznal.setChecked(beznalInternetSetting.isActive());
            TextInputEditText url_beznal = findViewById(R.id.url_beznal);
            url_beznal.setText(beznalInternetSetting.getMestoRaschetov());
            printCheck.setChecked(beznalInternetSetting.isPrintCheck());
        }
        display_beznalInternet(activeInternetBeznal.isChecked());
    }

    /**
     * Reads the "PmSettings" JSON. A missing key, or JSON that Gson turns into null, gives a fresh
     * PmSettings, so the result is never null.
     */
    public PmSettings loadSetting_PayMaster()
    {
       PmSettings pmSettings = null;
        if (AppState.ФайлНастроек.contains("PmSettings")) {
            Gson gson = new Gson();
            pmSettings = gson.fromJson(AppState.ФайлНастроек.getString("PmSettings", ""), PmSettings.class);
        }
        if(pmSettings == null)
            return new PmSettings();

        return pmSettings;
    }

    /**
     * Copies the stored values into the widgets, skipping empty strings and a zero lifetime so
     * those fields keep their current text. The "Нет" button of the save dialog also calls this to
     * revert the PmSettings widgets.
     */
    private void loadScreenElement_PayMaster()
    {
        pmSettings = loadSetting_PayMaster();

        if (pmSettings != null) {
            activeBeznal_payMaster.setChecked(pmSettings.isActive());

            if(!TextUtils.isEmpty(pmSettings.getUrl()))
                e_url.setText(pmSettings.getUrl());
            if(!TextUtils.isEmpty(pmSettings.getCodePoint()))
                e_codePoint.setText(pmSettings.getCodePoint());
            if(!TextUtils.isEmpty(pmSettings.getSecretKey()))
                e_secretKey.setText(pmSettings.getSecretKey());
            if(pmSettings.getLifetime() != 0)
                e_lifetime.setText(String.valueOf(pmSettings.getLifetime()));
            switch_log_file.setChecked(pmSettings.isLogging());


            use_VtQrCodeDisplay.setChecked(pmSettings.isUse_VtQrCodeDisplay());
            if(!TextUtils.isEmpty(pmSettings.getVtQrCodeDisplay_IP()))
                vtQrCodeDisplay_IP.getEditText().setText(pmSettings.getVtQrCodeDisplay_IP());
            // A stored port of 0 means none was saved, and 47010 is shown instead. Because save
            // writes the port only when the field is non-empty, this shown value becomes stored at
            // the first save.
            if(pmSettings.getVtQrCodeDisplay_PORT() == 0)
                vtQrCodeDisplay_PORT.getEditText().setText("47010");
            else
                vtQrCodeDisplay_PORT.getEditText().setText(String.valueOf(pmSettings.getVtQrCodeDisplay_PORT()));


            displayElements_payMaster(activeBeznal_payMaster.isChecked());
        }
        else
        {
            displayElements_payMaster(false);
            pmSettings = new PmSettings();
        }
    }

    /**
     * Same loading pattern as loadSetting_PayMaster under PAY_PRO_SETTING: a missing or null
     * result yields a new PayProSetting with active false.
     */
    public PayProSetting loadSetting_PayPro() {
        PayProSetting r = null;
        if (AppState.ФайлНастроек.contains(PAY_PRO_SETTING)) {
            Gson gson = new Gson();
            r = gson.fromJson(AppState.ФайлНастроек.getString(PAY_PRO_SETTING, ""), PayProSetting.class);
        }
        if (r == null)
            return new PayProSetting();

        return r;
    }

    /**
     * Shared onClick handler that dispatches on the id of the clicked view. The checks run in
     * order and the first match wins, so each id must belong to one branch only.
     */
    public void switchClick(View view) {
        if(view.getId() == switch_log_file.getId())
        {
            // checkSelfPermission returns -1 (PERMISSION_DENIED) when the permission is missing.
            // The switch stays on while the prompt is open, and onRequestPermissionsResult turns
            // it off if the user refuses.
            if(((Switch)view).isChecked() && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_WRITE_STORAGE);
                return;
            }
        }
        else if(view.getId() == activeBeznal_payMaster.getId())
        {
            // When the checkbox is turned off, the expanded frame is collapsed before the fields
            // are disabled, so hidden settings are not left open.
            if(!((CheckBox)view).isChecked())
                скрытьНастройки_PayMaster();
            displayElements_payMaster((((CheckBox)view)).isChecked());
        }
        else if(view.getId() == activeBeznal_payMaster1.getId() || view.getId() == activeBeznal_payMaster2.getId())
        {
            // A tap on the row or icon does not toggle the checkbox, so it is flipped here and
            // then handled the same way as a direct tap.
            activeBeznal_payMaster.setChecked(!activeBeznal_payMaster.isChecked());
            if(!activeBeznal_payMaster.isChecked())
                скрытьНастройки_PayMaster();
            displayElements_payMaster(activeBeznal_payMaster.isChecked());
        }
        else if(view.getId() == payPro.getId())
            displayElements_PayPro(((CheckBox)view).isChecked());
        else if(view.getId() == payPro1.getId() || view.getId() == payPro2.getId()) {
            payPro.setChecked(!payPro.isChecked());
            displayElements_PayPro(payPro.isChecked());
        }
        else if(view.getId() == activeInternetBeznal.getId() || view.getId() == activeInternetBeznal1.getId() || view.getId() == activeInternetBeznal2.getId())
        {
            // Android has already toggled the checkbox when it is tapped directly; only taps on
            // the row or icon need the manual flip.
            if(view.getId() != activeInternetBeznal.getId())
                activeInternetBeznal.setChecked(!activeInternetBeznal.isChecked());
            display_beznalInternet(activeInternetBeznal.isChecked());
        }
}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_CODE_PERMISSION_WRITE_STORAGE)
        {
            // An empty result array, which Android returns when the request is interrupted, is
            // treated the same as a refusal.
            if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                View contentView = findViewById(android.R.id.content);
                Snackbar.make(contentView, "Пользователь не разрешил доступ к внешнему накопителю", Snackbar.LENGTH_LONG).show();
                switch_log_file.setChecked(false);
            }
        }
    }



    /**
     * When turned on, checks that some activity can handle PAY_PRO. If none can, the message
     * depends on what AppState reports: the "not installed" text by default, or an update request
     * when the package is present with a version code below 168. A versionCode of -1 keeps the
     * default text. The checkbox is then unchecked.
     */
    private void displayElements_PayPro(boolean active){
        if(active){
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAY_PRO));
            if(appIntent.resolveActivity(getPackageManager()) == null){
                String errs = "На ККТ не установлено приложение \"PayPro Эквайринг\"";
                if(AppState.isAppInstalled(CashlessPayments.this, "ru.telrotor.cashless_paypro")){
                    int version = AppState.versionCode(CashlessPayments.this, "ru.telrotor.cashless_paypro");
                    if(version != -1){
                        if(version < 168){
                            errs = "На ККТ установлено приложение \"PayPro Эквайринг\" версией ниже, чем 3.0.17. Обновите приложение \"PayPro Эквайринг\" до нужной версии.";
                        }
                    }
                }
                new ErrMessage(6, errs).showAlertDialog(this);
                payPro.setChecked(false);
                return;
            }
            Button bt_Setting_payPro = findViewById(R.id.bt_Setting_PayPro);
            bt_Setting_payPro.setVisibility(View.VISIBLE);
        }
        else {
            Button bt_Setting_payPro = findViewById(R.id.bt_Setting_PayPro);
            bt_Setting_payPro.setVisibility(View.GONE);
        }
    }

    /**
     * View overload, wired to the settings button. It asks the app for its authorization status
     * ("getAuthStatus"). The reply carries currentAuthStatus, which onActivityResult passes to the
     * boolean overload.
     */
    public void bt_Setting_PayPro(View view){
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAY_PRO));
        appIntent.putExtra("action", "getAuthStatus");
        startActivityForResult(appIntent, PAY_PRO_REQUEST_CODE);
    }

    /**
     * With false, opens the app's authorization screen and marks operation so that its return
     * triggers a new status query. With true, shows the progress dialog and opens the app's
     * settings screen.
     */
    public void bt_Setting_PayPro(boolean isActivate){
        if(!isActivate){

                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAY_PRO));
                appIntent.putExtra("action", "openAuthScreen");
                operation = Operation.OPEN_AUTH_SCREEN;
                startActivityForResult(appIntent, PAY_PRO_REQUEST_CODE);
        }
        else {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAY_PRO));
            appIntent.putExtra("action", "openSettingsScreen");
            progressDialog.setMessage("Инициализация");
            progressDialog.show();
            startActivityForResult(appIntent, PAY_PRO_REQUEST_CODE);
        }
    }

    /**
     * Enables or disables the PmSettings fields. The refund and settings-toggle buttons are
     * enabled and shown only while active, and removed from the layout otherwise.
     */
    private void displayElements_payMaster(boolean active)
    {
        e_url.setEnabled(active);
        e_codePoint.setEnabled(active);
        e_secretKey.setEnabled(active);
        e_lifetime.setEnabled(active);
        switch_log_file.setEnabled(active);

        Button bt_Refund = (Button) findViewById(R.id.bt_Refund);
        bt_Refund.setEnabled(active);
        bt_Refund.setVisibility(active ? View.VISIBLE : View.GONE);

        Button bt_VisiblseSetting = (Button) findViewById(R.id.bt_VisiblseSetting);
        bt_VisiblseSetting.setEnabled(active);
        bt_VisiblseSetting.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * If there are unsaved changes, the dialog is shown and leaving is put off. After save or
     * discard, the dialog's buttons call onBackPressed again to finish leaving.
     */
    @Override
    public void onBackPressed() {
        if(ЗапросНаСохранение(true))
            return;
        super.onBackPressed();
    }

    /**
     * Any menu item, including Up, first goes through the unsaved-changes check. Returning true
     * consumes the item while the dialog is open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(ЗапросНаСохранение(true))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set by "Нет" so that the repeated onBackPressed finds no changes and closes without asking
     * again. When the dialog does not close the screen, the flag is cleared after the widgets are
     * reloaded.
     */
    private boolean спрашивалиСохранениеНоМыОтказались = false;
    /**
     * Returns false when nothing changed, so the caller goes on. Otherwise it shows a dialog that
     * cannot be cancelled by tapping outside, and returns true so the caller stops. "Отмена" only
     * closes the dialog and keeps the edits.
     */
    private boolean ЗапросНаСохранение(boolean выходить)
    {
        if(былиИзменения() == false)
            return false;

        //запрашиваем сохранение
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getTitle())
                .setMessage("Сохранить изменения?")
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                save();
                                if(выходить)
                                    onBackPressed();
                            }
                        })
                .setNegativeButton("Нет",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                спрашивалиСохранениеНоМыОтказались = true;
                                if(выходить)
                                    onBackPressed();
                                else
                                {
                                    loadScreenElement_PayMaster();
                                    спрашивалиСохранениеНоМыОтказались = false;
                                }
                                dialog.cancel();
                            }
                        })
                .setNeutralButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

        return true;
    }
    /**
     * Compares widget contents with the loaded objects and returns true at the first difference. A
     * stored empty string matches an empty field, and an empty stored URL also matches the default
     * address.
     */
    private boolean былиИзменения()
    {
        if(спрашивалиСохранениеНоМыОтказались)
            return false;
        if(pmSettings != null){
            if(android.text.TextUtils.isEmpty(pmSettings.getUrl()))
            {
                if(!android.text.TextUtils.isEmpty(e_url.getText().toString().trim()) && !e_url.getText().toString().trim().equals(defaulUrlPm))
                    return true;
            }
            else if(!pmSettings.getUrl().equals(e_url.getText().toString().trim()))
                return true;

            if(android.text.TextUtils.isEmpty(pmSettings.getCodePoint()))
            {
                if(!android.text.TextUtils.isEmpty(e_codePoint.getText().toString().trim()))
                    return true;
            }
            else if(!pmSettings.getCodePoint().equals(e_codePoint.getText().toString().trim()))
                return true;

            if(android.text.TextUtils.isEmpty(pmSettings.getSecretKey()))
            {
                if(!android.text.TextUtils.isEmpty(e_secretKey.getText().toString().trim()))
                    return true;
            }
            else if(!pmSettings.getSecretKey().equals(e_secretKey.getText().toString().trim()))
                return true;

            // Example: stored 0 with field "5" counts as unchanged. Stored 10 with an empty field
            // compares 10 against 0 and counts as changed. A non-numeric lifetime makes parseInt
            // throw here.
            if(pmSettings.getLifetime() == 0)
            {
                if(!android.text.TextUtils.isEmpty(e_lifetime.getText().toString().trim()) && !e_lifetime.getText().toString().trim().equals(String.valueOf(lifetime)))
                    return true;
            }
            else if(pmSettings.getLifetime() != (android.text.TextUtils.isEmpty(e_lifetime.getText().toString().trim()) ? 0 : Integer.parseInt(e_lifetime.getText().toString().trim())))
                return true;

            if(pmSettings.isLogging() != switch_log_file.isChecked())
                return true;

            if(pmSettings.isActive() != activeBeznal_payMaster.isChecked())
                return true;

            if(pmSettings.isUse_VtQrCodeDisplay() != use_VtQrCodeDisplay.isChecked())
                return true;


            if(android.text.TextUtils.isEmpty(pmSettings.getVtQrCodeDisplay_IP()))
            {
                if(!android.text.TextUtils.isEmpty(vtQrCodeDisplay_IP.getEditText().getText().toString().trim()))
                    return true;
            }
            else if(!pmSettings.getVtQrCodeDisplay_IP().equals(vtQrCodeDisplay_IP.getEditText().getText().toString().trim()))
                return true;


            // An empty port field counts as 0, which matches a store that never held a port.
            int port = 0;
            if(!android.text.TextUtils.isEmpty(vtQrCodeDisplay_PORT.getEditText().getText().toString()))
                port = Integer.parseInt(vtQrCodeDisplay_PORT.getEditText().getText().toString());
            if(pmSettings.getVtQrCodeDisplay_PORT() != port)
                return true;
        }

        if(payProSetting != null){
            if(payProSetting.isActive() != payPro.isChecked())
                return true;
        }

        if(beznalInternetSetting != null){
            if(beznalInternetSetting.isActive() != activeInternetBeznal.isChecked())
                return true;
            // While the internet section is off, differences in its address and print flag are not
            // counted.
            if(activeInternetBeznal.isChecked()) {
                TextInputEditText url_beznal = findViewById(R.id.url_beznal);
                if(TextUtils.isEmpty(beznalInternetSetting.getMestoRaschetov()) && TextUtils.isEmpty(url_beznal.getText().toString()))
                    return false;
                if(!url_beznal.getText().toString().equals(beznalInternetSetting.getMestoRaschetov()))
                    return true;
                if(beznalInternetSetting.isPrintCheck() != printCheck.isChecked())
                    return true;
            }
        }

        return false;
    }

    /**
     * Strips one trailing slash the same way as the focus listener, then copies every widget into
     * the loaded objects and writes each group with its own apply. An empty lifetime is stored as
     * 0, while an empty port field keeps the previously stored port.
     */
    private void save()
    {
        String s = new String(e_url.getText().toString().trim());
        if(!TextUtils.isEmpty(s)) {
            if(s.substring(s.length() - 1).equals("/")) {
                s = s.substring(0, s.length() - 1);
                e_url.setText(s);
            }
        }
        pmSettings.setUrl(e_url.getText().toString().trim());
        pmSettings.setCodePoint(e_codePoint.getText().toString().trim());
        pmSettings.setSecretKey(e_secretKey.getText().toString().trim());
        pmSettings.setLifetime(TextUtils.isEmpty(e_lifetime.getText().toString().trim()) ? 0 : Integer.parseInt(e_lifetime.getText().toString().trim()));
        pmSettings.setLogging(switch_log_file.isChecked());
        pmSettings.setActive(activeBeznal_payMaster.isChecked());

        pmSettings.setUse_VtQrCodeDisplay(use_VtQrCodeDisplay.isChecked());
        pmSettings.setVtQrCodeDisplay_IP(vtQrCodeDisplay_IP.getEditText().getText().toString());
        if(!TextUtils.isEmpty(vtQrCodeDisplay_PORT.getEditText().getText().toString()))
            pmSettings.setVtQrCodeDisplay_PORT(Integer.parseInt(vtQrCodeDisplay_PORT.getEditText().getText().toString()));

        AppState.ФайлНастроек.edit().putString("PmSettings", new Gson().toJson(pmSettings)).apply();

        if(payProSetting != null)
        {
            payProSetting.setActive(payPro.isChecked());
            AppState.ФайлНастроек.edit().putString(PAY_PRO_SETTING, new Gson().toJson(payProSetting)).apply();
        }
// The address and print flag are written even when the internet section is switched off.
if(beznalInternetSetting != null)
{
    beznalInternetSetting.setActive(activeInternetBeznal.isChecked());
    TextInputEditText url_beznal = findViewById(R.id.url_beznal);
    beznalInternetSetting.setMestoRaschetov(url_beznal.getText().toString());
    beznalInternetSetting.setPrintCheck(printCheck.isChecked());
    AppState.ФайлНастроек.edit().putString(BEZNAL_INTERNET, new Gson().toJson(beznalInternetSetting)).apply();
}
    }

    /**
     * Toggles the detailed frame. While it is expanded the refund button is hidden, and the button
     * label switches to the "hide" text.
     */
    public void bt_VisiblseSetting_PayMaster(View view)
    {
        FrameLayout setting = findViewById(R.id.Setting);
        Button bt_Refund = findViewById(R.id.bt_Refund);
        Button visiblseSetting = findViewById(R.id.bt_VisiblseSetting);
        if(setting.getVisibility() == View.GONE) {
            setting.setVisibility(View.VISIBLE);
            bt_Refund.setVisibility(View.GONE);
            visiblseSetting.setText("Скрыть настройки");
        }
        else
            скрытьНастройки_PayMaster();
    }

    /**
     * Restores the collapsed state and shows the refund button. When the PmSettings checkbox is
     * turned off, displayElements_payMaster runs next and hides that button again.
     */
    private void скрытьНастройки_PayMaster()
    {
        FrameLayout setting = findViewById(R.id.Setting);
        Button bt_Refund = findViewById(R.id.bt_Refund);
        Button visiblseSetting = findViewById(R.id.bt_VisiblseSetting);
        setting.setVisibility(View.GONE);
        bt_Refund.setVisibility(View.VISIBLE);
        visiblseSetting.setText("Настройки");
    }

    /**
     * Collects a payment id and an amount in a dialog, then starts a refund in PayMasterSbp. The
     * reply arrives in onActivityResult under PAY_MASTER_REQUEST_CODE.
     */
    public void bt_Refund(View view)
    {
        CashlessPayments cl = this;
        View v = View.inflate(cl, R.layout.view_dialog_refund, null);
        EditText idPlatezha = v.findViewById(R.id.idPlatezha);
        EditText e_summa = v.findViewById(R.id.summa);
        AppState.DecimalDigitsInput(e_summa, 2);
        //запрашиваем реквизиты для выполнения возврата средств
        AlertDialog.Builder builder = new AlertDialog.Builder(cl);
        builder.setView(v);
        builder.setTitle("Возврат средств")
                .setMessage("Заполните реквизиты для выполнения возврата средств.")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                // The dialog is already dismissed when validation runs. An empty
                                // id, or one that Long.parseLong rejects such as "12a", shows a
                                // toast and needs the dialog to be opened again.
                                if(android.text.TextUtils.isEmpty(idPlatezha.getText().toString()))
                                {
                                    Toast.makeText(cl, "Не заполнен идентификатор платежа", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                long idTransaction;
                                try{idTransaction = Long.parseLong(idPlatezha.getText().toString());}
                                catch (Exception ex)
                                {
                                    Toast.makeText(cl, "Неправильный идентификатор платежа", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                              // The refund request is described by extras: the kind "Возврат", the
                              // id as a long, and the amount below.
                              Intent pm_Refund = new Intent(cl, PayMasterSbp.class);
                              pm_Refund.putExtra( "ВидПлатежа", "Возврат");
                              pm_Refund.putExtra( "идПлатежа", idTransaction);
                              // The amount is sent in hundredths, rounded to int: "150.5" becomes
                              // 15050. An empty amount is sent as 0.
                              int summa = android.text.TextUtils.isEmpty(e_summa.getText().toString()) ? 0 :
                                      (int)Math.round(Double.parseDouble(e_summa.getText().toString()) * 100);
                                pm_Refund.putExtra("Сумма", summa);
                              startActivityForResult(pm_Refund, PAY_MASTER_REQUEST_CODE);

                            }
                        })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles two request codes. The PayMaster branch reacts only to RESULT_OK; any other result
     * code shows nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PAY_MASTER_REQUEST_CODE)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // A missing resultCode extra reads as -100. Code 0 gives a dialog with an empty
                // title; any other code, for example 5, gives the title "Ошибка (5)".
                int resultCode_ = data.getIntExtra("resultCode", -100);
                String resultMessage_ = data.getStringExtra("resultMessage");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(resultCode_ == 0 ? "" : "Ошибка (" + String.valueOf(resultCode_) + ")")
                        .setMessage(resultMessage_)
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        } else if (requestCode == PAY_PRO_REQUEST_CODE) {
            // Dismissed for every payPro reply, because the dialog may have been shown before the
            // settings screen was opened.
            progressDialog.dismiss();
            if (resultCode == Activity.RESULT_OK) {
                // After the authorization screen returns, the status is queried again. The null
                // argument selects the View overload, since null cannot be a boolean, so this
                // sends "getAuthStatus" again.
                if(operation == Operation.OPEN_AUTH_SCREEN){
                    operation = null;
                    bt_Setting_PayPro(null);
                }
                if (data == null) return;
                String message = data.getStringExtra("message");
                String errorCode = data.getStringExtra("code");
                // A non-empty message is shown as an error and takes precedence over any
                // currentAuthStatus extra in the same reply.
                if (!android.text.TextUtils.isEmpty(message)) {
                    Toast.makeText(this, "Ошибка: " + message, Toast.LENGTH_LONG).show();
                }
                else if  (data.hasExtra("currentAuthStatus")) {
                    boolean isActivate = data.getBooleanExtra("currentAuthStatus", false);
                    bt_Setting_PayPro(isActivate);
                }
            }
            else {
                // For a result other than RESULT_OK, an error dialog appears only if the
                // authorization screen was the one open and the reply has a message. operation is
                // cleared in every case.
                if (data != null) {
                    String message = data.getStringExtra("message");
                    String errorCode = data.getStringExtra("code");
                    boolean isAuth = operation == Operation.OPEN_AUTH_SCREEN;
                    if(isAuth && !android.text.TextUtils.isEmpty(message)) new ErrMessage(8, message).showAlertDialog(this);
                }
                operation = null;
            }
        }
    }

    public static final String BEZNAL_INTERNET = "beznalInternet";

    /**
     * Stored by Gson under BEZNAL_INTERNET. Gson uses the field names as JSON keys by default, so
     * renaming a field would lose values that are already saved.
     */
    public static class BeznalInternet_Setting{
        private boolean active;
        private String mestoRaschetov;
        private boolean printCheck;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public String getMestoRaschetov() {
            return mestoRaschetov;
        }

        public void setMestoRaschetov(String mestoRaschetov) {
            this.mestoRaschetov = mestoRaschetov;
        }

        public boolean isPrintCheck() {
            return printCheck;
        }

        public void setPrintCheck(boolean printCheck) {
            this.printCheck = printCheck;
        }
    }
    private BeznalInternet_Setting beznalInternetSetting;

    /**
     * Shows or hides every direct child of the internetBeznal layout except those whose class
     * simple name is exactly "LinearLayout"; those always stay visible.
     */
    private void display_beznalInternet(boolean active){
        LinearLayout l = findViewById(R.id.internetBeznal);
        for (int i = 0; i < l.getChildCount(); i++) {
            if(!l.getChildAt(i).getClass().getSimpleName().equals("LinearLayout"))
                l.getChildAt(i).setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike the other loaders, checks first whether the preference file exists and returns null
     * if it does not. Otherwise a missing or null result yields a new object with every field
     * false or null.
     */
    public BeznalInternet_Setting load_beznalInternet_settig(){
        BeznalInternet_Setting r = null;
        if(AppState.ФайлНастроек == null) return null;
        if (AppState.ФайлНастроек.contains(BEZNAL_INTERNET)) {
            Gson gson = new Gson();
            r = gson.fromJson(AppState.ФайлНастроек.getString(BEZNAL_INTERNET, ""), BeznalInternet_Setting.class);
        }
        if(r == null)
            return new BeznalInternet_Setting();

        return r;
    }

    /**
     * Shows an info dialog whose WebView loads a bundled HTML page from the app assets.
     */
    public void кн_Inform(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.view_about_the_program, null);
        WebView e_web = v.findViewById(R.id.e_web);
        e_web.loadUrl("file:///android_asset/info_vtQrCodeDisplay.html");
        builder.setView(v);
        builder.setTitle("Информация")
                .setCancelable(true)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks that IP and port are filled in, then sends a test command built from the values
     * entered on screen, which need not be the saved ones. The command shows an OK image with a
     * test text and asks the display to clear after 3000 ms.
     */
    public void displayTest(View view) {
        vtQrCodeDisplay_IP.setErrorEnabled(false);
        boolean error = false;
        if(TextUtils.isEmpty(vtQrCodeDisplay_IP.getEditText().getText().toString())) {
            error = true;
            vtQrCodeDisplay_IP.setErrorEnabled(false);
            vtQrCodeDisplay_IP.setError("Не заполнен параметр");
        }
        if(TextUtils.isEmpty(vtQrCodeDisplay_PORT.getEditText().getText().toString())) {
            error = true;
            vtQrCodeDisplay_IP.setErrorEnabled(false);
            vtQrCodeDisplay_IP.setError("Не заполнен параметр");
        }

        if(error){
            new ErrMessage(0, "Не заполнены некоторые параметры").showAlertDialog(this);
            return;
        }

        String ip = vtQrCodeDisplay_IP.getEditText().getText().toString();
        // The field is only checked for emptiness, so a non-numeric port makes parseInt throw
        // here.
        int port = Integer.parseInt(vtQrCodeDisplay_PORT.getEditText().getText().toString());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command", "DisplayOkImage");
            jsonObject.put("text", "Тестовая команда");
            jsonObject.put("auto_clear_ms", 3000);

        } catch (JSONException e) {
        }

        VtQrCodeDisplay vtQrCodeDisplay = new VtQrCodeDisplay(this, ip, port);
        vtQrCodeDisplay.sendCommand(jsonObject);
    }

    public void imageClick(View view) {
    }

    /**
     * Stored by Gson under PAY_PRO_SETTING; it holds just the on/off state of the payPro checkbox.
     */
    public static class PayProSetting {
        private boolean active;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
