/*
 * Edits network connection settings for the Mercury UZ cash register and checks the connection at
 * once. The fields are prefilled from the settings returned by a newly made `KKT_Mercury_UZ`
 * object, not from the current device. On the button press, address and port must be filled and
 * the port must parse as `int`. Their errors are shown under the fields through the two
 * `TextInputLayout` wrappers. The other fields are optional: empty text becomes "", and an empty
 * timeout becomes 1500. The values go into a JSON object loaded into a device made from the name
 * in `KKT_Settings.Select_KKT`. A background connection check then shows its code and message in a
 * `Snackbar`.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_UZ;
import ru.brivoria.mecr_pos_lite.R;

public class KKT_Setting_Mercury_UZ extends Fragment implements View.OnClickListener {
    private EditText ККТ_Адрес;
    private EditText ККТ_Порт;
    private EditText ККТ_ПарольНаСвязь;
    private EditText ККТ_Логин;
    private EditText ККТ_Пароль;
    private EditText ККТ_Таймаут;
    /**
     * These wrappers exist only to show error text for the address and port. The other fields
     * never show an error under them.
     */
    TextInputLayout ККТ_Адрес1;
    TextInputLayout ККТ_Порт1;

    TextView кнСохранить_ПроверитьСвязь;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View V = inflater.inflate(R.layout.fragment_kkt_setting_k1, container, false);
//Запросим кнопки
        кнСохранить_ПроверитьСвязь = (TextView) V.findViewById(R.id.KKTSetting_OK);
        кнСохранить_ПроверитьСвязь.setOnClickListener(this);
//запросим поля
        ККТ_Адрес = (EditText) V.findViewById(R.id.KKTSetting_ККТ_Адрес);
        ККТ_Порт = (EditText) V.findViewById(R.id.KKTSetting_ККТ_Порт);
        ККТ_ПарольНаСвязь = (EditText) V.findViewById(R.id.KKTSetting_ККТ_ПарольНаСвязь);
        ККТ_Логин = (EditText) V.findViewById(R.id.KKTSetting_ККТ_Логин);
        ККТ_Пароль = (EditText) V.findViewById(R.id.KKTSetting_ККТ_Пароль);
        // The user password field is set in code to a numeric keyboard with masked input.
        ККТ_Пароль.setInputType(InputType.TYPE_CLASS_NUMBER);
        ККТ_Пароль.setTransformationMethod(PasswordTransformationMethod.getInstance());
        ККТ_Таймаут = (EditText) V.findViewById(R.id.KKTSetting_ККТ_Таймаут);
        ККТ_Адрес1 = (TextInputLayout) V.findViewById(R.id.KKTSetting_ККТ_Адрес1);
        ККТ_Порт1 = (TextInputLayout) V.findViewById(R.id.KKTSetting_ККТ_Порт1);
// Закончили работать с элементами интерфейса
        ЗаполнитьЭкранныеПоляТекущимиНастройками();
        return V;
    }

    /**
     * Errors are turned on before the text is set, so the message is shown under the field.
     */
    private void ВывестиОшибку(TextInputLayout Element, String txt) {
        Element.setErrorEnabled(true);
        Element.setError(txt);
    }

    /// <summary>
    /// Обработчик нажатия в для проверки связи в ККТ
    /// </summary>
    private void ПроверитьСвязь() {
        String sn_sn;
        int sn_pt;
        String sn_psw;
        String sn_login;
        String sn_psw_user;
        int sn_tm;
        // Here the serial connection is closed before any check. A press that fails validation
        // still closes it.
        KKT_Settings.ЗакрытьSerial();

        // The empty check does not trim. An address of spaces passes and becomes "" on the next
        // line.
        if (ККТ_Адрес.getText().toString().equals("")) {
            ВывестиОшибку(ККТ_Адрес1, "Введите IP адрес ККТ");
            return;
        }
        sn_sn = ККТ_Адрес.getText().toString().trim();
        // Only the address error is cleared here. A port error stays visible until the port passes
        // its own check.
        ККТ_Адрес1.setErrorEnabled(false);


        if (ККТ_Порт.getText().toString().equals("")) {
            ВывестиОшибку(ККТ_Порт1, "Введите TCP порт ККТ");
            return;
        }
        // The port is parsed without trim. Text that is not an int (" 5000", 99999999999) is
        // reported under the field.
        try {
            sn_pt = Integer.parseInt(ККТ_Порт.getText().toString());
        } catch (NumberFormatException e) {
            ВывестиОшибку(ККТ_Порт1, "Введите TCP порт ККТ");
            return;
        }
        ККТ_Порт1.setErrorEnabled(false);
        // Empty text and text of only spaces both end up as "". The `else` branches give the same
        // result as trimming alone.
        if (!ККТ_ПарольНаСвязь.getText().toString().equals("")) {
            sn_psw = ККТ_ПарольНаСвязь.getText().toString().trim();
        } else {
            sn_psw = "";
        }
        if (!ККТ_Логин.getText().toString().equals("")) {
            sn_login = ККТ_Логин.getText().toString().trim();
        } else {
            sn_login = "";
        }
        if (!ККТ_Пароль.getText().toString().equals("")) {
            sn_psw_user = ККТ_Пароль.getText().toString().trim();
        } else {
            sn_psw_user = "";
        }
        // The timeout is optional, and empty text means 1500. Non-numeric text stops the save with
        // error 3050 shown in a dialog.
        if (!ККТ_Таймаут.getText().toString().equals("")) {
            try {
                sn_tm = Integer.parseInt(ККТ_Таймаут.getText().toString());
            } catch (NumberFormatException e) {
                new ErrMessage(3050, "Не все параметры заполнены правильно.").showAlertDialog(getActivity());
                return;
            }
        } else {
            sn_tm = 1500;
        }


        // The keys match those of the Mercury 119 form, but no tax-system switch value is written.
        JSONObject po = new JSONObject();
        try {
            po.put("mServerName", sn_sn);
            po.put("mServerPort", sn_pt);
            po.put("Passw_Svyaz", sn_psw);
            po.put("Login", sn_login);
            po.put("Passw", sn_psw_user);
            po.put("Timeout", sn_tm);
        } catch (JSONException e) {


        }
        // первоначальная настройка
        AppState.kkt.TekKKT=(new KKT_Manager()).getKKT_byName(KKT_Settings.Select_KKT.getText().toString());
        // The current device is replaced by the selected driver before its settings are loaded and
        // checked.
        AppState.kkt.TekKKT.ЗагрузитьНастрокиВ_ККТ_JSON(po);


        KKT_Settings.ПроверитьСвязьВФоне(this, new Consumer<ErrMessage>() {
            @Override
            public void accept(ErrMessage кмпп) {
                // Both branches show the code and message. Success appears as "(0) " plus the
                // message for a short time.
                if (кмпп.KOD != 0) {
                    Snackbar.make(getView(), "(" + кмпп.KOD + ") " + кмпп.Message, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    Snackbar.make(getView(), "(" + кмпп.KOD + ") " + кмпп.Message, Snackbar.LENGTH_SHORT)
                            .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                        }
                    }).show();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == кнСохранить_ПроверитьСвязь.getId()) {

            ПроверитьСвязь();
        }
    }

    private void ЗаполнитьЭкранныеПоляТекущимиНастройками() {
        try {
            // A new driver object supplies the values, so the form shows that object's settings
            // rather than those of `AppState.kkt.TekKKT`. A missing or mistyped key stops filling
            // at that field, and the remaining fields keep their layout text.
            KKT_Mercury_UZ test = new KKT_Mercury_UZ();
            JSONObject po = test.ПолучитьНастройкиККТ_JSON();
            ККТ_Адрес.setText(po.getString("mServerName"));
            ККТ_Порт.setText(Integer.toString(po.getInt("mServerPort")));
            ККТ_ПарольНаСвязь.setText(po.getString("Passw_Svyaz"));
            ККТ_Логин.setText(po.getString("Login"));
            ККТ_Пароль.setText(po.getString("Passw"));
            ККТ_Таймаут.setText(Integer.toString(po.getInt("Timeout")));
        } catch (JSONException e) {

        }

    }

}
