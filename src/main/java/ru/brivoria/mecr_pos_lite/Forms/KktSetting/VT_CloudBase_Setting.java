/*
 * Activity for the cloud sync settings: authentication key, whether the background service is
 * active, polling period in seconds and a logging flag. onCreate loads the stored setting from a
 * CloudBase instance, and the test button sends the key to the service, with the answer shown by
 * handler as a dialog. Turning the service switch on first asks to clear the product, agent and
 * agent-operation directories. Leaving by back or by any menu item goes through
 * ЗапросНаSохранение, which offers to save when былиИзменения finds a difference. After the user
 * answers, спрашивалиСохранениеНоМыОтказались lets the second pass through it go straight out.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import ru.brivoria.mecr_pos_lite.CloudBase;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Service_VT_CloudBase;
import ru.brivoria.mecr_pos_lite.AppState;

public class VT_CloudBase_Setting extends AppCompatActivity {


    private Switch workService;
    private Switch log_on;
    private EditText key_ET;
    private EditText periodicity_ET;
    /**
     * Kept for the whole activity: it supplies the stored setting to onCreate and былиИзменения
     * and persists changes through saveSetting.
     */
    private CloudBase cloudBase;
    /**
     * Also set after a successful save, and reset when validation fails so that the next exit asks
     * again.
     */
    private boolean спрашивалиСохранениеНоМыОтказались = false; // после ответа на вопрос о сохранении он повторно не задаётся


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vt_cloud_base_setting);
        setTitle("Настройка VT:CloudBase");


        // FindView
        workService = findViewById(R.id.Service_on);
        log_on = findViewById(R.id.log_on);
        key_ET = findViewById(R.id.key);
        periodicity_ET = findViewById(R.id.periodicity);

        cloudBase = new CloudBase(this);

        CloudBase.CloudBase_Setting cloudBase_setting = cloudBase.getSetting();
        // With no stored setting the key stays empty, the switches keep their layout state and the
        // period shows minPeriodicity, 30.
        if (cloudBase_setting != null) {
            if (!TextUtils.isEmpty(cloudBase_setting.key)) {
                key_ET.setText(cloudBase_setting.key);
            }
            workService.setChecked(cloudBase_setting.active);
            periodicity_ET.setText(String.valueOf(cloudBase_setting.periodicity));
            log_on.setChecked(cloudBase_setting.log_on);

        } else {
            periodicity_ET.setText(String.valueOf(minPeriodicity));
        }


    }

    /**
     * Handles both switches, told apart by view id. Turning the service on with a blank or
     * whitespace-only key shows an error and turns the switch back off; otherwise the clearing
     * warning opens. Turning it off does nothing here, and the change is only picked up on exit.
     */
    public void switchClick(View view) {


        if (view.getId() == workService.getId()) {
            if (((Switch) view).isChecked()) {
                if (TextUtils.isEmpty(key_ET.getText().toString().trim())) {
                    new ErrMessage(-1, "Не заполнено поле \"Ключ аутентификации\". ").showAlertDialog(this);
                    workService.setChecked(false);
                    return;
                }
                предупредить_И_ОчиститьСправочники();

            }
        } else if (view.getId() == log_on.getId()) {
            ((Switch) view).isChecked();

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {

        // With no scanner id stored, every key event passes on. Otherwise events from the device
        // whose descriptor matches are swallowed so they never reach the input fields, while
        // events with no device pass on.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)) {
            if (ev.getDevice() != null && ev.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
                // события от HID-сканера дальше не передаём
                return true;
            }
        }

        return super.dispatchKeyEvent(ev);
    }

    /**
     * Tests only the key as typed, untrimmed, using a separate CloudBase and a setting built from
     * the key alone; the answer arrives later in handler, not as a return value.
     */
    public void кн_Проверка(View view) {
        if (TextUtils.isEmpty(key_ET.getText().toString())) {
            new ErrMessage(3052, "Не заполнен \"Ключ аутентификации\"").showAlertDialog(this);
            return;
        }
        CloudBase.CloudBase_Setting cloudBase_setting = new CloudBase.CloudBase_Setting(key_ET.getText().toString());
        CloudBase cloudBase = new CloudBase(this);
        cloudBase.check(cloudBase_setting, handler);

    }

    @Override
    public void onBackPressed() {
        // Trace of a save: the user edits the key and presses back, a dialog opens and this
        // returns without leaving. Choosing Да saves, sets the flag and calls onBackPressed again.
        // There былиИзменения now returns false, the service is started if needed and super
        // finishes the activity.
        if (!ЗапросНаСохранение())
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home arrow, goes through the save prompt; while the
        // dialog is shown the item is consumed, and after a save the activity is left through
        // onBackPressed, not through the item's own action.
        if (!ЗапросНаСохранение()) {
            return super.onOptionsItemSelected(item);
        } else
            return true;
    }

    /**
     * Checks fully only when the service is on, clearing old errors first; otherwise the period
     * must only be a valid number. The key and period EditTexts
     * must sit two levels inside a TextInputLayout, or the casts fail. A period below 30 is
     * replaced by 30 in the field but still fails this pass, so the user sees the corrected value
     * and confirms again.
     */
    private boolean ПроверкаЗаполненностиРеквизитов() {
        boolean ВернутьРезультат = true;

        if (workService.isChecked()) {

            // отключим уведомление если оно было установлено ранее
            TextInputLayout lineText = (TextInputLayout) key_ET.getParent().getParent();
            lineText.setErrorEnabled(false);

            lineText = (TextInputLayout) periodicity_ET.getParent().getParent();
            lineText.setErrorEnabled(false);
            if (TextUtils.isEmpty(periodicity_ET.getText().toString())) {
                lineText.setError("Не заполнен \"Периодичность опроса сервиса (сек)\".");
                lineText.setErrorEnabled(true);
                ВернутьРезультат = false;
            } else {
                int periodicity = 0;
                try {
                    periodicity = Integer.parseInt(periodicity_ET.getText().toString());
                } catch (NumberFormatException nfe) {
                    lineText.setError("Неверно заполнен \"Периодичность опроса сервиса (сек)\".");
                    lineText.setErrorEnabled(true);
                    // Falls back to 30 after a parse error so the minimum check below does not
                    // also fire; the field itself keeps the bad text.
                    periodicity = minPeriodicity;
                    ВернутьРезультат = false;
                }
                if (periodicity < minPeriodicity) {
                    lineText.setError("Значение \"Периодичность опроса сервиса (сек)\" не должно быть меньше " + String.valueOf(minPeriodicity) + ".");
                    lineText.setErrorEnabled(true);
                    periodicity_ET.setText(String.valueOf(minPeriodicity));
                    ВернутьРезультат = false;
                }
            }

            // The key error is set after the period checks, so both fields can show errors at the
            // same time.
            if (TextUtils.isEmpty(key_ET.getText().toString().trim())) {
                lineText = (TextInputLayout) key_ET.getParent().getParent();
                lineText.setError("Не заполнен \"Ключ аутентификации\".");
                lineText.setErrorEnabled(true);
                ВернутьРезультат = false;
            }
        } else {
            // With the service off only the period's numeric form is checked, so "5" passes and an
            // empty field fails.
            TextInputLayout lineText = (TextInputLayout) periodicity_ET.getParent().getParent();
            lineText.setErrorEnabled(false);
            try {
                Integer.parseInt(periodicity_ET.getText().toString());
            } catch (NumberFormatException nfe) {
                lineText.setError("Неверно заполнен \"Периодичность опроса сервиса (сек)\".");
                lineText.setErrorEnabled(true);
                ВернутьРезультат = false;
            }
        }

        return ВернутьРезультат;
    }

    /**
     * Returns true when a dialog was shown and leaving must wait, and false when the caller may go
     * on. Only the false path starts Service_VT_CloudBase, and only if AppState reports it is
     * not running.
     */
    private boolean ЗапросНаСохранение() {

        if (былиИзменения()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getTitle())
                    .setMessage("Сохранить изменения?")
                    .setCancelable(false)
                    .setPositiveButton("Да",
                            (dialog, id) -> {
                                // проверка заполненности реквизитов
                                if (!ПроверкаЗаполненностиРеквизитов()) {
                                    // The dialog closes without leaving, and the flag is reset so
                                    // the next back press asks again.
                                    new ErrMessage(0, "Не все реквизиты правильно заполнены").showAlertDialog(this);
                                    спрашивалиСохранениеНоМыОтказались = false;
                                    dialog.cancel();
                                } else {
                                    спрашивалиСохранениеНоМыОтказались = true;
                                    // parseInt cannot fail here because validation has just
                                    // accepted the period text.
                                    CloudBase.CloudBase_Setting _cloudBase_setting = new CloudBase.CloudBase_Setting(
                                            key_ET.getText().toString().trim(),
                                            workService.isChecked(),
                                            Integer.parseInt(periodicity_ET.getText().toString()),
                                            log_on.isChecked()
                                    );
                                    cloudBase.saveSetting(_cloudBase_setting);

                                    // Re-enters the back handling; with the flag now true it
                                    // leaves and may start the service.
                                    onBackPressed();
                                }

                            }
                    )
                    .setNegativeButton("Нет",
                            (dialog, id) -> {
                                // Declining leaves without saving, and the stored setting is
                                // unchanged, but the no-change branch still runs and may start the
                                // service.
                                спрашивалиСохранениеНоМыОтказались = true;
                                onBackPressed();
                                dialog.cancel();
                            }
                    ).setNeutralButton("Отмена",
                            (dialog, id) -> {
                                // Cancel only closes the dialog and stays on the screen, leaving
                                // the flag as it was.
                                dialog.cancel();
                            }
                    );

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        } else {
            // Service_VT_CloudBase
            if (!AppState.isRunService_VT_CloudBase())
                startService(new Intent(getApplicationContext(), Service_VT_CloudBase.class));
            return false;
        }
    }


    /**
     * Returns false at once after the user has answered the prompt. With a stored setting, a
     * difference in any of the four values counts. The key is compared trimmed, with a null stored
     * key taken as empty, and the period is compared as text, so "030" against a stored 30 counts
     * as a change. With no stored setting the period is ignored and only an on switch, any key
     * text or logging on counts.
     */
    private boolean былиИзменения() {
        if (спрашивалиСохранениеНоМыОтказались)
            return false;

        CloudBase.CloudBase_Setting cloudBase_setting = cloudBase.getSetting();
        if (cloudBase_setting != null) {
            if (cloudBase_setting.active != workService.isChecked()) {
                return true;
            } else if (!key_ET.getText().toString().trim().equals(cloudBase_setting.key == null ? "" : cloudBase_setting.key)) {
                return true;
            } else if (!periodicity_ET.getText().toString().equals(String.valueOf(cloudBase_setting.periodicity))) {
                return true;
            } else if (cloudBase_setting.log_on != log_on.isChecked()) {
                return true;
            }

        } else {
            if (workService.isChecked() == true) {
                return true;
            } else if (!TextUtils.isEmpty(key_ET.getText().toString())) {
                return true;
            } else if (log_on.isChecked() == true) {
                return true;
            }
        }

        return false;
    }


    /**
     * The dialog cannot be dismissed by tapping outside. Да opens the database if AppState.db is
     * null, then clears the three directories and calls clear_CloudBase_LastRequest at once,
     * before any setting is saved. Нет turns the service switch back off.
     */
    private void предупредить_И_ОчиститьСправочники() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getTitle())
                .setIcon(R.drawable.ic_warning_24)
                .setMessage("Сейчас будут очищены справочники \"Товары\", \"Агенты\" и \"Агентские операции\" и подключена синхронизация данных справочников с облачным сервисом VT:CloudBase/\n\nВы уверены ?")
                .setCancelable(false)
                .setPositiveButton("Да",
                        (dialog, id) -> {
                            if (AppState.db == null) {
                                AppState.db = new DB(this);
                                AppState.db.open();
                            }
                            AppState.db.ОчиститьСправочникТоваров();
                            AppState.db.ОчиститьСправочникАгентов();
                            AppState.db.ОчиститьСправочникАгентскихОпераций();
                            cloudBase.clear_CloudBase_LastRequest();

                            dialog.dismiss();
                        }
                )
                .setNegativeButton("Нет",
                        (dialog, id) -> {
                            workService.setChecked(false);
                            dialog.cancel();
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Lower bound in seconds for the polling period. It is also the default shown when nothing is
     * stored and the value written back when validation finds a smaller one.
     */
    private final int minPeriodicity = 30;

    /**
     * Receives the answer of cloudBase.check; the no-argument Handler constructor ties it to the
     * looper of the thread that creates the activity. An HttpAnswer stored under "Msg" with code
     * 200 shows success with code 0. Any other code is shown with its own message, or the default
     * one when that is empty, and a missing answer shows code -10.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String defaultMessage = "Ошибка.";
            CloudBase.HttpAnswer httpAnswer = (CloudBase.HttpAnswer) msg.getData().getSerializable("Msg");
            if (httpAnswer == null) {
                new ErrMessage(-10, defaultMessage).showAlertDialog(VT_CloudBase_Setting.this);
            } else {
                if (httpAnswer.resultCode != 200) {
                    String message = TextUtils.isEmpty(httpAnswer.resultMessage) ? defaultMessage : httpAnswer.resultMessage;
                    new ErrMessage(httpAnswer.resultCode, message).showAlertDialog(VT_CloudBase_Setting.this);
                } else {
                    new ErrMessage(0, "Успешно").showAlertDialog(VT_CloudBase_Setting.this);
                }
            }
        }
    };


}
