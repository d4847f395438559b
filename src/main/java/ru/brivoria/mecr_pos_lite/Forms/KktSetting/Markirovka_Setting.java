/*
 * Settings screen for the marking-check service: it loads one settings object from the app's
 * preference store as JSON, fills the form, and on leaving compares the form with the stored copy
 * and asks whether to save. The enabled state of the fields follows the service switch, and the
 * timeout-action menu shows or hides the block for the local module. Work that goes over the
 * network runs on plain background threads. Those threads report back through the handler field as
 * Bundle messages keyed "status", "status_noScreen" or "init", or as an empty message with what ==
 * 1. Module initialisation is a chain: a status request, then the handler, then
 * кн_offline_init(false, ...), then initOffLine, then the handler again.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.ProhibitionOfSale;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.my_PopupMenu;
import ru.brivoria.mecr_pos_lite.AppState;

public class Markirovka_Setting extends AppCompatActivity {
    /**
     * Preference key under which the whole settings object is stored as one Gson JSON string;
     * saveSetting, loadSetting and былиИзменения all go through this key.
     */
    private final String ProhibitionOfSale_setting = "ProhibitionOfSale_setting";
    private Switch workService;
    private Switch sell;
    private TextInputLayout token;
    private TextInputLayout timeout;
    TextInputEditText actionsDuringTimeout;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final int REQUEST_CODE_PERMISSION_WRITE_STORAGE = 0;
    private Button bt_examination;
    private Switch emergencyMode;
    TextInputLayout settingOffLine_IP;
    TextInputLayout settingOffLine_Port;
    TextInputLayout settingOffLine_Login;
    TextInputLayout settingOffLine_Password;
    /**
     * Set to this in onCreate; the handler and the background-thread callbacks use it as the
     * context for their alert dialogs.
     */
    Activity activity;



    // после того как спрашиваем пользователя "нужно ли сохранить изменения" никаких изменений быть не может.
    // а если идёт запрос сохранения, то это даёт повод на обновление UI - появление всяких ошибок.
    private boolean спрашивалиСохранениеНоМыОтказались = false;

    /**
     * Popup menu holder for the "action on timeout" field; its value is read with menuGetValue and
     * written with menuSetValue, and a pick calls on_MenuItemClick below.
     */
    private PopupMenuItemHandler myPopupMenu = new PopupMenuItemHandler(this);

    //обработчик результатов
    public Handler handler = new Handler() {
        // Created during field initialisation on the main thread, so messages sent from the
        // background threads are handled on the UI thread, where views and dialogs may be touched.
        // A message with none of the three keys falls through to the msg.what test. The same
        // happens to a "status" reply that is empty or lacks one of the six fields, but it then
        // has what 0 and so does nothing.
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            String txtError;
            Bundle data = msg.getData();
            if(data.containsKey("status")) {
                String json = data.getString("status");
                TextView View = findViewById(R.id.off_line_Status);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        // All six fields must be present for the formatted view; otherwise nothing
                        // is shown and the method falls through to the what check.
                        if (jsonObj.has("name") && jsonObj.has("version") && jsonObj.has("lastSync") && jsonObj.has("status") && jsonObj.has("serviceUrl") && jsonObj.has("inn")) {
                            long lastSync = jsonObj.getLong("lastSync");
                            // A lastSync of 0 leaves the date blank; any other value is treated as
                            // epoch milliseconds.
                            View.setText(jsonObj.get("name") + "\nversion: "+ jsonObj.get("version") +  "\nURL: "+ jsonObj.get("serviceUrl") + "\nИНН: "+jsonObj.get("inn") + "\nlastSync: " + (lastSync != 0 ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(lastSync)) : "") + "\n");
                            txtError = jsonObj.getString("status");
                            SpannableString styledString = new SpannableString("status: " + txtError.toUpperCase());
                            if (txtError.equals("ready")) {
                                // Offset 8 is the length of "status: ", so only the value is
                                // coloured. For a status of "ready" the text is "status: READY"
                                // and the green bold span covers characters 8 to 13; any other
                                // value is shown in red.
                                styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Green)), 8, styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Red)), 8, styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            styledString.setSpan(new StyleSpan(Typeface.BOLD), 8, styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            View.append(styledString);
                            return;
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, such as an error text from the status call, is
                        // shown as it came.
                        View.setText(json);
                        return;
                    }
                }
            }else {
                if (data.containsKey("init")) {
                    txtError = data.getString("init");
                    // An init reply shaped like "(3050)Some text" becomes ErrMessage(3050, "Some
                    // text"): the number between the first "(" and ")" is the code, and the text
                    // after ")" is the message. A reply without parentheses gets code 0. A
                    // non-numeric value in the parentheses makes parseInt throw.
                    if (txtError.contains("(") && txtError.contains(")")) {
                        new ErrMessage(Integer.parseInt(txtError.substring(txtError.indexOf("(")+1, txtError.indexOf(")"))),txtError.substring(txtError.indexOf(")")+1)).showAlertDialog(activity);
                    }else {
                        new ErrMessage(0,txtError).showAlertDialog(activity);
                    }
                    return;
                }else {
                    if (data.containsKey("status_noScreen")) {
                        String json = data.getString("status_noScreen");
                        // Second step of initialisation: the status fetched with onSrceen=false
                        // decides whether init runs.
                        кн_offline_init(false, json);
                    }
                }
            }
            // what == 1 comes only from sendEmptyMessage(1), whose Bundle is empty, so it always
            // reaches this line and starts the init request.
            if (msg.what == 1) initOffLine();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markirovka_setting);
        setTitle("Настройка Маркировки");   //установка стандартного заголовка

        activity = this;

        workService = findViewById(R.id.Service_ProhibitionOfSale);
        sell = findViewById(R.id.Sell);
        emergencyMode = findViewById(R.id.emergencyMode);
        token = findViewById(R.id.Token);
        timeout = findViewById(R.id.Timeout);
        bt_examination = findViewById(R.id.bt_examination);
        settingOffLine_IP = findViewById(R.id.settingOffLine_IP);
        settingOffLine_Port = findViewById(R.id.settingOffLine_Port);
        settingOffLine_Login = findViewById(R.id.settingOffLine_Login);
        settingOffLine_Password = findViewById(R.id.settingOffLine_Password);

        // Null when nothing has been saved yet; the else branch then applies the defaults, menu
        // value 1 and service off.
        PROHIBITION_OF_SALE_SETTING setting = loadSetting();

        actionsDuringTimeout = findViewById(R.id.действиеПриТаймауте);
        myPopupMenu.setPopupMenu(actionsDuringTimeout, new String[]{"Запретить продажу товара","Выполнять проверку в ЛМ ЧЗ"},0);

        //восстановление настроек модуля
        if (setting != null) {
            workService.setChecked(setting.workService);
            sell.setChecked(setting.sellForError);
            if(!TextUtils.isEmpty(setting.token)) token.getEditText().setText(setting.token);
            timeout.getEditText().setText(String.valueOf(setting.timeout));
            myPopupMenu.menuSetValue(actionsDuringTimeout,setting.actionsDuringTimeout);
            emergencyMode.setChecked(setting.emergencyMode);
            if(!TextUtils.isEmpty(setting.lmCz_Ip)) settingOffLine_IP.getEditText().setText(setting.lmCz_Ip);
            // A port of 0 (unset) leaves the field empty, so кн_settingOffLine can later offer its
            // default.
            if(setting.lmCz_Port > 0) settingOffLine_Port.getEditText().setText(String.valueOf(setting.lmCz_Port));
            if(!TextUtils.isEmpty(setting.lmCz_Login)) settingOffLine_Login.getEditText().setText(setting.lmCz_Login);
            if(!TextUtils.isEmpty(setting.lmCz_Password)) settingOffLine_Password.getEditText().setText(setting.lmCz_Password);
        }else {
            myPopupMenu.menuSetValue(actionsDuringTimeout,1);
            workService.setChecked(false);
        }

        //включаем или выключаем поля в зависимости от Наличия галки
        switchClick(workService);
        switchClick(emergencyMode);

        //по умолчанию скрываем блок с настройкой оффлайн сервиса
        LinearLayout ll_off_line = findViewById(R.id.ll_settingOffLine);
        // The local-module block stays hidden until кн_settingOffLine is pressed.
        ll_off_line.setVisibility(View.GONE);
        Button bt_off_line = findViewById(R.id.bt_settingOffLine);
        bt_off_line.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Puts a fixed string into the token field. Nothing is stored until the user confirms saving
     * on leaving.
     */
    public void loadTest(MenuItem item) {
        String s = "YOUR_API_TOKEN";
        token.getEditText().setText(s);
    }

    /**
     * Returns a fresh copy parsed from storage, not the values currently in the form.
     */
    public PROHIBITION_OF_SALE_SETTING getSetting() {
        return loadSetting();
    }

    /**
     * Shared click handler for the switches, told apart by view id. The service switch enables or
     * disables the dependent fields, and the emergency switch shows or hides the warning text.
     */
    public void switchClick(View view) {
        if(view.getId() == workService.getId()) {
            if(((Switch)view).isChecked()) {
                sell.setEnabled(true);
                token.setEnabled(true);
                timeout.setEnabled(true);
                bt_examination.setEnabled(true);
                actionsDuringTimeout.setEnabled(true);
                emergencyMode.setEnabled(true);

                //запрос разрешения на работу с внешним накопителем
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION_WRITE_STORAGE);
                    // Returning here skips the timeout default and the status check below on the
                    // call that asks for the permission; they run again only on a later click with
                    // the permission held.
                    return;
                }

                //если таймаут не задан мы установим по умолчанию 2сек
                if (getTimeOut_OfForm() == 0) timeout.getEditText().setText("2");

                // The argument null resolves to the View overload, which calls
                // кн_offline_status(true), so the module status is shown on screen. If any of the
                // four module fields is empty, an error dialog appears instead.
                if(myPopupMenu.menuGetValue(actionsDuringTimeout) == 1) кн_offline_status(null);
            }else {
                sell.setEnabled(false);
                token.setEnabled(false);
                timeout.setEnabled(false);
                bt_examination.setEnabled(false);
                actionsDuringTimeout.setEnabled(false);
                emergencyMode.setEnabled(false);
            }
        }else {
            if(view.getId() == emergencyMode.getId()) {
                TextView alarmText = findViewById(R.id.alarmText);
                if (((Switch) view).isChecked()) {
                    alarmText.setVisibility(View.VISIBLE);
                } else alarmText.setVisibility(View.GONE);
            }else {
                if(view.getId() == sell.getId()) {

                }
            }
        }
    }

    /** обработчик событий выбора пунктка меню "Действие при таймауте" */
    class PopupMenuItemHandler extends my_PopupMenu {
        /**
         * Popup menu handler whose callback reacts only to picks made in the timeout-action field.
         */
        public PopupMenuItemHandler(Activity Activity) {
            super(Activity);
        }

        @Override
        public void on_MenuItemClick(EditText editText, MenuItem menuItem) {
            if (editText == null) return;
            if (editText.getId() == actionsDuringTimeout.getId()) {
                LinearLayout ll_off_line = findViewById(R.id.off_line);
                // Item id 0 hides the module status block; any other id shows it.
                if (menuItem.getItemId() == 0) {
                    ll_off_line.setVisibility(View.GONE);
                } else {
                    ll_off_line.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_STORAGE: {
                // An empty result array, which happens when the request is interrupted, is treated
                // as a refusal: the service is switched off and the sell and token fields are
                // disabled.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(findViewById(android.R.id.content), "Пользователь не разрешил доступ к внешнему накопителю", Snackbar.LENGTH_LONG).show();
                    workService.setChecked(false);
                    sell.setEnabled(false);
                    token.setEnabled(false);
                }
            }
        }
    }

    /**
     * Empty text gives 0. Text that is not a whole number makes parseInt throw
     * NumberFormatException, for example "2.5".
     */
    private int getTimeOut_OfForm() {
        return TextUtils.isEmpty(timeout.getEditText().getText().toString()) ? 0 : Integer.parseInt(timeout.getEditText().getText().toString());
    }

    /**
     * Same rule as getTimeOut_OfForm, applied to any field; used for the module port.
     */
    private int getIntFromTextInputLayout(TextInputLayout ti_edit) {
        return TextUtils.isEmpty(ti_edit.getEditText().getText().toString()) ? 0 : Integer.parseInt(ti_edit.getEditText().getText().toString());
    }

    /**
     * Text values are trimmed before storing, and былиИзменения compares trimmed form text with
     * them, so stray spaces alone never count as a change. apply() writes the preferences
     * asynchronously.
     */
    private void saveSetting() {
        PROHIBITION_OF_SALE_SETTING s = new PROHIBITION_OF_SALE_SETTING(workService.isChecked(), sell.isChecked(), token.getEditText().getText().toString().trim(), getTimeOut_OfForm(), myPopupMenu.menuGetValue(actionsDuringTimeout),
                emergencyMode.isChecked(),settingOffLine_IP.getEditText().getText().toString().trim(),getIntFromTextInputLayout(settingOffLine_Port),settingOffLine_Login.getEditText().getText().toString().trim(),settingOffLine_Password.getEditText().getText().toString().trim());
        AppState.ФайлНастроек.edit().putString(ProhibitionOfSale_setting, new Gson().toJson(s)).apply();
        // Switching the service off and saving calls setClearAll on a new ProhibitionOfSale.
        if (!workService.isChecked()) new ProhibitionOfSale(this).setClearAll(); //отключили работу службы - удаляем всё
    }

    private PROHIBITION_OF_SALE_SETTING loadSetting() {
        if(AppState.ФайлНастроек.contains(ProhibitionOfSale_setting)) {
            // The stored JSON is mapped back into the inner class by Gson field names, so renaming
            // a field there loses that value on the next load.
            return new Gson().fromJson(AppState.ФайлНастроек.getString(ProhibitionOfSale_setting, ""), PROHIBITION_OF_SALE_SETTING.class);
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaves only when nothing changed. If the save dialog is shown, its buttons call
        // onBackPressed again later.
        if (!ЗапросНаСохранение()) super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, such as the up arrow, first goes through the save query, and the event
        // is consumed while the dialog is open.
        if (!ЗапросНаСохранение()) return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Checks the fields only while the service switch is on: the token must be non-empty and the
     * timeout at least 2. For example, a timeout of "1" sets the error on that field and returns
     * false. Each passing field has its error cleared.
     */
    private boolean ПроверкаЗаполненностиРеквизитов() {
        boolean err = false;

        if (workService.isChecked()) {
            if (TextUtils.isEmpty(token.getEditText().getText().toString())) {
                err = true;
                token.setError("Не заполнен токен.");
                token.setErrorEnabled(true);
            } else token.setErrorEnabled(false);

            if (getTimeOut_OfForm() < 2) {
                err = true;
                timeout.setErrorEnabled(true);
                timeout.setError("Время таймаута не может быть меньше 2 сек");
            } else timeout.setErrorEnabled(false);
        }

        return !err;
    }

    /**
     * Returns true when a dialog was shown, so the caller must not leave. Both "Yes" after passing
     * validation and "No" set the flag before calling onBackPressed. That makes былиИзменения
     * return false, so the second onBackPressed reaches super and the screen closes.
     */
    private boolean ЗапросНаСохранение() {
        if(былиИзменения()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getTitle()).setMessage("Сохранить изменения?").setCancelable(false).setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (ПроверкаЗаполненностиРеквизитов()) {
                        спрашивалиСохранениеНоМыОтказались = true;
                        saveSetting();
                        onBackPressed();
                    } else {
                        new ErrMessage(0,"Не все реквизиты правильно заполнены").showAlertDialog(Markirovka_Setting.this);
                        // Validation failed, so the flag stays false and the next back press asks
                        // again.
                        спрашивалиСохранениеНоМыОтказались = false;
                        dialog.cancel();
                    }
                }
            }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    спрашивалиСохранениеНоМыОтказались = true;
                    onBackPressed();
                    dialog.cancel();
                }
            }).setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //останемся на форме
                    dialog.cancel();
                }
            });
            adb.create().show();
            return true;
        }
        return false;
    }

    /**
     * Field by field comparison of the form with the stored settings; stored nulls compare as "".
     * With nothing stored, only a switched-on service counts as a change.
     */
    private boolean былиИзменения() {
        if (спрашивалиСохранениеНоМыОтказались) return false; //если спрашивали а мы отменили значит изменений не было

        PROHIBITION_OF_SALE_SETTING s = loadSetting();
        if(s != null) { //если есть настройки

            if(s.workService != workService.isChecked()) return true;
            if(s.sellForError != sell.isChecked()) return true;
            if(!token.getEditText().getText().toString().trim().equals(s.token == null ? "" : s.token)) return true;
            if(getTimeOut_OfForm() != s.timeout) {return true;}
            if(s.actionsDuringTimeout != myPopupMenu.menuGetValue(actionsDuringTimeout)) return true;
            if(s.emergencyMode != emergencyMode.isChecked()) return true;
            if(!settingOffLine_IP.getEditText().getText().toString().trim().equals(s.lmCz_Ip == null ? "" : s.lmCz_Ip)) return true;
            // The port is compared as a number, so an empty field (0) matches an unset stored
            // port.
            if(s.lmCz_Port != getIntFromTextInputLayout(settingOffLine_Port)) return true;
            if(!settingOffLine_Login.getEditText().getText().toString().trim().equals(s.lmCz_Login == null ? "" : s.lmCz_Login)) return true;
            return !settingOffLine_Password.getEditText().getText().toString().trim().equals(s.lmCz_Password == null ? "" : s.lmCz_Password);
        }
        return workService.isChecked(); // -> true если поставили галку службы если не поставили то false
    }

    /**
     * проверка токена в сервисе (запрос выполняется в отдельном потоке)
     */
    public void кн_Проверка(View view) {
        // A non-null result means the check could not start. With null the check is running, and
        // its result is shown later by the thread.
        ErrMessage ошибка = проверкаТокена();
        if (ошибка != null) ошибка.showAlertDialog(this);
    }

    /**
     * null: проверка запущена, до ответа сервиса экран закрыт окном ожидания, ответ показывается,
     * когда он придёт
     */
    private ErrMessage проверкаТокена() {
        ProhibitionOfSale prohibitionOfSale;

        // The emptiness test here is on untrimmed text, so a token of only spaces passes it.
        if (TextUtils.isEmpty(token.getEditText().getText().toString())) {
            return new ErrMessage(3050, "Не заполнен \"Аутентификационный токен участника оборота\"");
        }else {
            prohibitionOfSale = new ProhibitionOfSale(this);
            // A non-cancelable wait dialog stays until the UI-thread callback dismisses it.
            final ProgressDialog ожидание = ProgressDialog.show(this, getTitle(), "Подождите, проверяем токен...", true, false);

            Thread Verification = new Thread(new Runnable()  {
                @Override
                public void run() {
                    // The token text is read on the background thread at the moment the thread
                    // runs.
                    final ProhibitionOfSale.TokenVerification answer = prohibitionOfSale.проверкаТокена(token.getEditText().getText().toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ожидание.dismiss();
                            if (answer.isSuccessfully) {
                                new ErrMessage(0,"Успешно.").showAlertDialog(activity);
                            } else {
                                new ErrMessage(3050, answer.message).showAlertDialog(activity);
                            }
                        }
                    });
                }
            });
            Verification.start();
            return null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events from the input device whose descriptor matches the configured HID scanner id
        // are consumed. Scanner input therefore never reaches the form fields; events from every
        // other device are handled normally.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Base64 of "login:password", with both parts trimmed; "a:b" gives "YTpi". API 26 and above
     * use java.util.Base64, and older versions use android.util.Base64 with NO_WRAP, so neither
     * adds line breaks.
     */
    private String getAuthorization() {
        String inputString = settingOffLine_Login.getEditText().getText().toString().trim() + ":" + settingOffLine_Password.getEditText().getText().toString().trim();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(inputString.getBytes());
        }else {
            byte[] data = inputString.getBytes();
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }
    }

    /**
     * Returns true only when IP, port, login and password are all non-empty. Otherwise it shows an
     * error dialog and returns false, so callers just return. err is true when all fields are
     * filled.
     */
    private boolean isSettingOffLine() {
        boolean err = true;
        if (TextUtils.isEmpty(settingOffLine_IP.getEditText().getText().toString())) err = false;
        if (TextUtils.isEmpty(settingOffLine_Port.getEditText().getText().toString())) err = false;
        if (TextUtils.isEmpty(settingOffLine_Login.getEditText().getText().toString())) err = false;
        if (TextUtils.isEmpty(settingOffLine_Password.getEditText().getText().toString())) err = false;

        if (!err) {
            new ErrMessage(3050, "Не настроены параметры доступа к ЛМ ЧЗ").showAlertDialog(activity);
            return false;
        }
        return true;
    }

    private String getUrlOffLine() {
        return "http://" + settingOffLine_IP.getEditText().getText().toString() + ":" +settingOffLine_Port.getEditText().getText().toString();
    }

    /**
     * проверка состояния подключения к ЧЗ
     * только по нажатию второй кнопки
     */
    public void кн_offline_status(View view) {
        кн_offline_status(true);
    }

    /**
     * проверка состояния подключения к ЧЗ
     * только по нажатию второй кнопки или при первоначальных настройках модуля.
     */
    public void кн_offline_status(boolean onSrceen) {
        // The authorization and URL are read on the UI thread before the thread starts, so the
        // worker never touches views.
        if (!isSettingOffLine()) return;
        final ProhibitionOfSale prohibitionOfSale = new ProhibitionOfSale(this);
        final String finalAuthorization = getAuthorization();
        final String url = getUrlOffLine();

        new Thread(new Runnable()  {
            @Override
            public void run() {
                String status = prohibitionOfSale.checkStatusOffLine(url+"/api/v1/status", finalAuthorization);
                // The key chosen here decides the handler branch: "status" fills the status view,
                // and "status_noScreen" continues initialisation.
                if (onSrceen) sendMessage("status", status);
                else sendMessage("status_noScreen", status);
            }
        }).start();
    }

    /**
     * инициализация модуля на ЧЗ
     * только по нажатию второй кнопки
     */
    public void кн_offline_init(View view) {
        кн_offline_init(true, null);
    }

    /**
     * по результату определим что делать дальше
     */
    private void кн_offline_init(boolean firstStep, String status) {
        // при первом шаге это будет запрос статуса модуля,
        // поэтому нам нужно узнать, можно ли выполнять инициализацию.
        if (firstStep) {
            // First step only asks for the status; the answer returns through the handler as
            // "status_noScreen", which calls this method again with firstStep false.
            кн_offline_status(false);
            return;
        }else { //выполним инициализацию исходя из результата проверки.
            // A reply containing "Error: " is shown as an error and initialisation stops.
            if (status.contains("Error: ")) {
                new ErrMessage(3050, status).showAlertDialog(activity);
                return;
            }else {
                try {
                    JSONObject jsonObj = new JSONObject(status);
                    String messageStatus = jsonObj.getString("status");
                    // An unconfigured module is initialised at once. Any other status value, or a
                    // reply without a status field (which ends in the JSONException branch), does
                    // not start init here.
                    if (messageStatus.equals("not_configured")) {
                        handler.sendEmptyMessage(1); //процедура инициализации не выполнена.
                    }else {
                        alertDialogUser(); //повторная инициализация, такая инициализация обнулит данные в БД!! нужно об этом предупредить пользователя
                    }
                }catch (JSONException e) {
                    new ErrMessage(3050, e.getMessage()).showAlertDialog(activity);
                }
            }
        }
    }

    /** запрос инициализации модуля */
    private void initOffLine() {
        // Requires the module fields to be filled; this method itself does not check them. It is
        // reached only through the handler after a status request that passed isSettingOffLine.
        // The token sent is the trimmed form text, which may differ from the saved one.
        final ProhibitionOfSale prohibitionOfSale = new ProhibitionOfSale(this);
        final String finalAuthorization = getAuthorization();
        final String url = getUrlOffLine();
        final String tok = token.getEditText().getText().toString().trim();
        new Thread(new Runnable()  {
            @Override
            public void run() {
                String s = prohibitionOfSale.initOffLineServer(url+"/api/v1/init", finalAuthorization, tok);
                // The reply goes to the handler's "init" branch, which shows it as a dialog with
                // its parenthesised code.
                sendMessage("init",s);
            }
        }).start();
    }

    /**
     * Asks for confirmation before initialising a module that already reports a status other than
     * "not_configured"; only "Yes" sends message 1, which runs initOffLine.
     */
    private void alertDialogUser() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getTitle()).setMessage("Инициализация модуля уже была выполнена.\n" +
                "\nПовторная инициализация очистит БД в модуле и начнет инициализацию заново.\n" +
                "\n Продолжить?").setCancelable(false).setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                handler.sendEmptyMessage(1); //процедура повторной инициализации
                dialog.dismiss();
            }
        }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        adb.create().show();
    }

    /**
     * Wraps one string under one key so the handler can tell the result type by key. The message's
     * what stays 0, so the handler's init-by-what branch does not fire.
     */
    private void sendMessage(String typeData, String data) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(typeData,data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Reveals the module block and hides its own button; an empty port is set to 5995.
     */
    public void кн_settingOffLine(View view) {
        LinearLayout ll_off_line = findViewById(R.id.ll_settingOffLine);
        ll_off_line.setVisibility(View.VISIBLE);
        Button bt_off_line = findViewById(R.id.bt_settingOffLine);
        bt_off_line.setVisibility(View.GONE);

        if (TextUtils.isEmpty(settingOffLine_Port.getEditText().getText().toString())) {
            settingOffLine_Port.getEditText().setText("5995");
        }
    }

    /**
     * Stored form of the screen's settings, written and read as JSON by Gson. A timeout action of
     * 1 runs the check on the local module, and it is the default when nothing is saved. A port of
     * 0 means unset.
     */
    public class PROHIBITION_OF_SALE_SETTING {
        public boolean workService;
        public boolean sellForError;
        public String token;
        public int timeout;
        public int actionsDuringTimeout;
        public boolean emergencyMode;
        public String lmCz_Ip;
        public int lmCz_Port;
        public String lmCz_Login;
        public String lmCz_Password;

        public PROHIBITION_OF_SALE_SETTING(boolean workService, boolean sellForError, String token, int timeout,
                                           int actionsDuringTimeout, boolean emergencyMode, String lmCz_Ip, int lmCz_Port, String lmCz_Login, String lmCz_Password) {
            this.workService = workService;
            this.sellForError = sellForError;
            this.token = token;
            this.timeout = timeout;
            this.actionsDuringTimeout = actionsDuringTimeout;
            this.emergencyMode = emergencyMode;
            this.lmCz_Ip = lmCz_Ip;
            this.lmCz_Port = lmCz_Port;
            this.lmCz_Login = lmCz_Login;
            this.lmCz_Password = lmCz_Password;
        }
    }
}
