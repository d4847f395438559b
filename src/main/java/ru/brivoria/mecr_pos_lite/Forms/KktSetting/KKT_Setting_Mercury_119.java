/*
 * Edits network connection settings for the Mercury 119 cash register and checks the connection at
 * once. `onCreateView` fills the fields from the current device's JSON settings, but only when
 * that device is a `KKT_Mercury_119`. Fields still empty then get fixed defaults. `onStart` sets
 * the tax-system switch from a parameter of the current device. The button checks that no field is
 * empty and that port and timeout parse as `int`. It then builds a JSON object and makes a new
 * device from the name in `KKT_Settings.Select_KKT`. The JSON is loaded into that device, and
 * `KKT_Settings.ПроверитьСвязьВФоне` reports the result through a `Snackbar`.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_119;
import ru.brivoria.mecr_pos_lite.R;

public class KKT_Setting_Mercury_119  extends Fragment implements View.OnClickListener {
    TextInputEditText адресККТ, порт, таймаутПодключения, парольСвязь, логинПользователяКкт, парольПользователяКкт;
    TextView кнСохранить_ПроверитьСвязь;
    Switch толькоЗарегистрированныеСНО;
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View V = inflater.inflate(R.layout.fragment_kkt_setting_mercury_119, container, false);
//Запросим кнопки
        кнСохранить_ПроверитьСвязь = (TextView) V.findViewById(R.id.KKTSetting_OK);
        кнСохранить_ПроверитьСвязь.setOnClickListener(this);
//Запросим поля ввода
        адресККТ = (TextInputEditText) V.findViewById(R.id.KKTSetting_ККТ_Адрес);
        порт = (TextInputEditText) V.findViewById(R.id.KKTSetting_ККТ_Порт);
        таймаутПодключения = (TextInputEditText) V.findViewById(R.id.KKTSetting_ККТ_Таймаут);
        парольСвязь = (TextInputEditText) V.findViewById(R.id.KKTSetting_ККТ_ПарольНаСвязь);
        логинПользователяКкт = (TextInputEditText) V.findViewById(R.id.KKTSetting_ККТ_Логин);
        парольПользователяКкт = (TextInputEditText) V.findViewById(R.id.KKTSetting_ККТ_Пароль);
        толькоЗарегистрированныеСНО = (Switch) V.findViewById(R.id.KKTSetting_ИспользованиеЗарегистрированныхСНО);
//Получим настройки
        //Пустые поля заполняются значениями по умолчанию
        if (AppState.kkt.TekKKT != null && (AppState.kkt.TekKKT instanceof KKT_Mercury_119)) {
            JSONObject po = AppState.kkt.TekKKT.ПолучитьНастройкиККТ_JSON();

            if (po != null) {

                try {
                    // Each key is optional. A `JSONException` from one key, such as a non-numeric
                    // `mServerPort`, stops the remaining keys from being read, and the defaults
                    // fill those fields.
                    if (po.has("mServerName")) {
                        адресККТ.setText(po.getString("mServerName"));
                    }
                    if (po.has("mServerPort")) {
                        порт.setText(String.valueOf(po.getInt("mServerPort")));
                    }
                    if (po.has("Passw_Svyaz")) {
                        парольСвязь.setText(po.getString("Passw_Svyaz"));
                    }
                    if (po.has("Login")) {
                        логинПользователяКкт.setText(po.getString("Login"));
                    }
                    if (po.has("Passw")) {
                        парольПользователяКкт.setText(po.getString("Passw"));
                    }
                    if (po.has("Timeout")) {
                        таймаутПодключения.setText(String.valueOf(po.getInt("Timeout")));
                    }
                } catch (JSONException e) {
                    //Значит поля не могут быть заполнены
                }
            }
        }

        // Defaults apply only to fields that are still empty. The address gets no default, so an
        // empty address is caught by the check on save.
        if (TextUtils.isEmpty(порт.getText().toString())) {
            порт.setText("49152");
        }
        if (TextUtils.isEmpty(таймаутПодключения.getText().toString())) {
            таймаутПодключения.setText("1500");
        }
        if (TextUtils.isEmpty(парольСвязь.getText().toString())) {
            парольСвязь.setText("Mercury");
        }
        if (TextUtils.isEmpty(логинПользователяКкт.getText().toString())) {
            логинПользователяКкт.setText("admin");
        }
        if (TextUtils.isEmpty(парольПользователяКкт.getText().toString())) {
            парольПользователяКкт.setText("22");
        }

        return V;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The switch is set each time the fragment starts, from the current device's parameter
        // rather than from the JSON read in `onCreateView`.
        толькоЗарегистрированныеСНО.setChecked(AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО"));

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == кнСохранить_ПроверитьСвязь.getId()) {
            ПроверитьСвязь();
        }
    }

    /// <summary>
    /// Обработчик нажатия на кнопку сохранить
    /// </summary>
    private void ПроверитьСвязь() {
        // Only direct children of `KKTSetting_LL` whose class simple name is exactly
        // `TextInputLayout` are checked. Nested layouts or subclasses are skipped. Each checked
        // field has its old error cleared first, so fixed fields lose their message.
        LinearLayout kl = (LinearLayout) getView().findViewById(R.id.KKTSetting_LL);
        boolean мошПропущена = false;
        for (int ii = 0; ii < kl.getChildCount(); ii++) {

            //Проверка обязательных полей. Не нулл
            if (kl.getChildAt(ii).getClass().getSimpleName().equals("TextInputLayout")) {
                TextInputLayout td = (TextInputLayout) kl.getChildAt(ii);
                td.setErrorEnabled(false);
                if (TextUtils.isEmpty(((TextInputLayout) td).getEditText().getText().toString())) {
                    td.setError("Введите значение");
                    td.setErrorEnabled(true);
                    мошПропущена = true;
                }
            }
        }
        // If any field is empty, nothing has been sent to the device yet. The serial port is not
        // closed and the current device is not replaced.
        if (мошПропущена) {
            ErrMessage km = new ErrMessage(3050, "Не все параметры заполнены правильно.");
            km.showAlertDialog(getActivity());
            return;
        }
        // The fields are only known to be non-empty here. Text that is not a number is reported
        // before anything is changed on the device.
        int sn_pt, sn_tm;
        try {
            // The text is parsed untrimmed, so " 5000" or a value beyond `int` range, such as
            // 99999999999, falls into the error branch.
            sn_pt = Integer.parseInt(порт.getText().toString());
            sn_tm = Integer.parseInt(таймаутПодключения.getText().toString());
        } catch (NumberFormatException e) {
            ErrMessage km = new ErrMessage(3050, "Не все параметры заполнены правильно.");
            km.showAlertDialog(getActivity());
            return;
        }
        // The serial connection is closed only after every input has passed the checks.
        KKT_Settings.ЗакрытьSerial();

        // Text values are trimmed only here. An address of only spaces passes the empty check
        // above and is stored as "".
        String sn_sn = адресККТ.getText().toString().trim();
        String sn_psw = парольСвязь.getText().toString().trim();
        String sn_login = логинПользователяКкт.getText().toString().trim();
        String sn_psw_user = парольПользователяКкт.getText().toString().trim();

        JSONObject po = new JSONObject();
        try {
            po.put("mServerName", sn_sn);
            po.put("mServerPort", sn_pt);
            po.put("Passw_Svyaz", sn_psw);
            po.put("Login", sn_login);
            po.put("Passw", sn_psw_user);
            po.put("Timeout", sn_tm);
            // The switch state travels in the same JSON object as the connection fields.
            po.put("использоватьТолькоЗарегистрированныеСНО", толькоЗарегистрированныеСНО.isChecked());
        } catch (JSONException e) {


        }
        //Сохраним настройки
        AppState.kkt.TekKKT = (new KKT_Manager()).getKKT_byName(KKT_Settings.Select_KKT.getText().toString());
        // The driver comes from the name selected in `KKT_Settings.Select_KKT`, not from this
        // form's type. Settings are loaded into the new instance before the connection check runs.
        AppState.kkt.TekKKT.ЗагрузитьНастрокиВ_ККТ_JSON(po);
        //Сразу проверим
        KKT_Settings.ПроверитьСвязьВФоне(this, new Consumer<ErrMessage>() {
            @Override
            public void accept(ErrMessage кмпп) {
                // A non-zero `KOD` shows the code and message for a long time. Zero shows the
                // model from `AppState.kkt.model` for a short time.
                if (кмпп.KOD != 0) {
                    Snackbar.make(getView(), "(" + кмпп.KOD + ") " + кмпп.Message, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    Snackbar.make(getView(), "ККТ: " + AppState.kkt.model + " успешно подключена.", Snackbar.LENGTH_SHORT)
                            .setCallback(new Snackbar.Callback() {
                        // The callback only calls the base method, so dismissing the message
                        // starts nothing else.
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                        }
                    }).show();
                }
            }
        });

    }


}
