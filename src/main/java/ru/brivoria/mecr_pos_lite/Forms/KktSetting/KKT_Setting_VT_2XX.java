/*
 * Fragment that edits network connection settings for a register: address, TCP port, link
 * password, login, password and timeout. On creation it fills the fields from the settings
 * returned by KKT_VT_2XX.ПолучитьНастройкиККТ_JSON. On the button click it validates the fields
 * and packs them into a JSONObject under the same keys. It then loads that object into the
 * register chosen in KKT_Settings.Select_KKT, stored as AppState.kkt.TekKKT, and runs the link
 * check through KKT_Settings.ПроверитьСвязьВФоне, whose callback shows the result as a Snackbar.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.os.Bundle;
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

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.KKT.KKT_VT_2XX;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

public class KKT_Setting_VT_2XX extends Fragment implements View.OnClickListener {

    TextView кнСохранить_ПроверитьСвязь;
    // компоненты ввода
    private EditText ККТ_Адрес;
    private EditText ККТ_Порт;
    private EditText ККТ_ПарольНаСвязь;
    private EditText ККТ_Логин;
    private EditText ККТ_Пароль;
    private EditText ККТ_Таймаут;
    /**
     * Wrapper layouts of the address and port fields, used only to show and clear their inline
     * error text.
     */
    TextInputLayout ККТ_Адрес1;
    TextInputLayout ККТ_Порт1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kkt_setting_k1, container, false);


        кнСохранить_ПроверитьСвязь = view.findViewById(R.id.KKTSetting_OK);
        кнСохранить_ПроверитьСвязь.setOnClickListener(this);

        // найдем элементы с которыми дальше работаем
        ККТ_Адрес = view.findViewById(R.id.KKTSetting_ККТ_Адрес);
        ККТ_Порт = view.findViewById(R.id.KKTSetting_ККТ_Порт);
        ККТ_ПарольНаСвязь = view.findViewById(R.id.KKTSetting_ККТ_ПарольНаСвязь);
        ККТ_Логин = view.findViewById(R.id.KKTSetting_ККТ_Логин);
        ККТ_Пароль = view.findViewById(R.id.KKTSetting_ККТ_Пароль);
        ККТ_Таймаут = view.findViewById(R.id.KKTSetting_ККТ_Таймаут);

        ККТ_Адрес1 = view.findViewById(R.id.KKTSetting_ККТ_Адрес1);
        ККТ_Порт1 = view.findViewById(R.id.KKTSetting_ККТ_Порт1);


        ЗаполнитьЭкранныеПоляТекущимиНастройками();


        return view;
    }


    /**
     * Shows the message under the given field but does not stop the caller, which must return on
     * its own.
     */
    private void ВывестиОшибку(TextInputLayout Строка, String Сообщение) {
        Строка.setErrorEnabled(true);                     // отобразили маленькую красную надпись внизу строки ввода
        Строка.setError(Сообщение);

    }


    /**
     * Validation stops at the first failing required field, so with an empty address the port is
     * not checked and an earlier port error stays visible; optional text fields stay empty strings
     * when left blank.
     */
    private void ПроверитьСвязь() {
        // закроем СОМ порт, если был открыт
        KKT_Settings.ЗакрытьSerial();

        // проверим поля ввода
        String mServerName = "";
        int mServerPort = 0;
        String Passw_Svyaz = "";
        String Login = "";
        String Passw = "";
        int Timeout = 0;


        if (ККТ_Адрес.getText().toString().equals("")) {
            ВывестиОшибку(ККТ_Адрес1, "Введите IP адрес ККТ");
            return;
        } else {
            mServerName = ККТ_Адрес.getText().toString().trim();
            ККТ_Адрес1.setErrorEnabled(false);
        }


        // Empty input and non-numeric text such as "80a" both give the same port error.
        if (ККТ_Порт.getText().toString().equals("")) {
            ВывестиОшибку(ККТ_Порт1, "Введите TCP порт ККТ");
            return;
        } else {
            try {
                mServerPort = Integer.parseInt(ККТ_Порт.getText().toString());
            } catch (NumberFormatException e) {
                ВывестиОшибку(ККТ_Порт1, "Введите TCP порт ККТ");
                return;
            }
            ККТ_Порт1.setErrorEnabled(false);

        }


        if (!ККТ_ПарольНаСвязь.getText().toString().equals("")) {
            Passw_Svyaz = ККТ_ПарольНаСвязь.getText().toString().trim();
        }

        if (!ККТ_Логин.getText().toString().equals("")) {
            Login = ККТ_Логин.getText().toString().trim();
        }

        if (!ККТ_Пароль.getText().toString().equals("")) {
            Passw = ККТ_Пароль.getText().toString().trim();
        }

        // A blank timeout defaults to 1500, while non-numeric text such as "1.5" gives a dialog
        // with code 3050 instead of an inline error.
        if (!ККТ_Таймаут.getText().toString().equals("")) {
            try {
                Timeout = Integer.parseInt(ККТ_Таймаут.getText().toString());
            } catch (NumberFormatException e) {
                new ErrMessage(3050, "Не все параметры заполнены правильно.").showAlertDialog(getActivity());
                return;
            }
        } else {
            Timeout = 1500;
        }

        // These keys must match the ones read back in ЗаполнитьЭкранныеПоляТекущимиНастройками, or
        // saved values will not reappear in the fields.
        JSONObject ВходныеПараметры = new JSONObject();
        try {
            ВходныеПараметры.put("mServerName", mServerName);
            ВходныеПараметры.put("mServerPort", mServerPort);
            ВходныеПараметры.put("Passw_Svyaz", Passw_Svyaz);
            ВходныеПараметры.put("Login", Login);
            ВходныеПараметры.put("Passw", Passw);
            ВходныеПараметры.put("Timeout", Timeout);
        } catch (JSONException ignored) {
        }


        KKT_Manager Manager = new KKT_Manager();

        // The register is picked from the name in Select_KKT, not from this fragment's type, and
        // the parameters are loaded into it before the check starts.
        AppState.kkt.TekKKT = Manager.getKKT_byName(KKT_Settings.Select_KKT.getText().toString());
        AppState.kkt.TekKKT.ЗагрузитьНастрокиВ_ККТ_JSON(ВходныеПараметры);
        // The callback receives the check result, where KOD 0 is success; no back-navigation lock
        // is set here while the Snackbar is shown.
        KKT_Settings.ПроверитьСвязьВФоне(this, new Consumer<ErrMessage>() {
            @Override
            public void accept(ErrMessage Err_mes) {
                if (Err_mes.KOD != 0) {
                    // произошла ошибка
                    Snackbar.make(getView(), "(" + Err_mes.KOD + ") " + Err_mes.Message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    Snackbar.make(getView(), "(" + Err_mes.KOD + ") " + Err_mes.Message, Snackbar.LENGTH_SHORT).setCallback(new Snackbar.Callback() {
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


    /**
     * Reads the stored settings of a new KKT_VT_2XX; if a key is missing, getString or getInt
     * throws, fields already filled keep their new values and the rest keep their layout defaults.
     */
    private void ЗаполнитьЭкранныеПоляТекущимиНастройками() {
        JSONObject ВходныеПараметры;
        try {
            ВходныеПараметры = new KKT_VT_2XX().ПолучитьНастройкиККТ_JSON();
            ККТ_Адрес.setText(ВходныеПараметры.getString("mServerName"));
            ККТ_Порт.setText(Integer.toString(ВходныеПараметры.getInt("mServerPort")));
            ККТ_ПарольНаСвязь.setText(ВходныеПараметры.getString("Passw_Svyaz"));
            ККТ_Логин.setText(ВходныеПараметры.getString("Login"));
            ККТ_Пароль.setText(ВходныеПараметры.getString("Passw"));
            ККТ_Таймаут.setText(Integer.toString(ВходныеПараметры.getInt("Timeout")));
        } catch (JSONException ignored) {
        }
    }
}
