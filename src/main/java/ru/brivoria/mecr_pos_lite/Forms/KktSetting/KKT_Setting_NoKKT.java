/*
 * Fragment with no input fields whose one button closes any open serial port, makes the register
 * named in KKT_Settings.Select_KKT the current one in AppState.kkt.TekKKT and checks the link
 * right away. It shows the resulting code and message in a Snackbar, and on success it blocks back
 * navigation until that Snackbar is dismissed.
 */
package ru.brivoria.mecr_pos_lite.Forms.KktSetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

public class KKT_Setting_NoKKT extends Fragment implements View.OnClickListener {

    TextView кнСохранить_ПроверитьСвязь;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kkt_setting_nokkt, container, false);
        кнСохранить_ПроверитьСвязь = view.findViewById(R.id.KKTSetting_NoKKT_OK);
        кнСохранить_ПроверитьСвязь.setOnClickListener(this);
        return view;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == кнСохранить_ПроверитьСвязь.getId()) {
            ПроверитьСвязь();
        }
    }


    /**
     * ПроверкаСвязиС_ККТ is called synchronously inside the click handler, so its result is known
     * before any Snackbar appears; a KOD of 0 means success and any other value is an error code
     * shown with its message.
     */
    private void ПроверитьСвязь() {

        // закроем СОМ порт, если был открыт
        KKT_Settings.ЗакрытьSerial();
        String ВыбранноеИмяККТ = KKT_Settings.Select_KKT.getText().toString();


        // A fresh KKT_Manager is built on each click only to resolve the register by the name
        // currently in the shared Select_KKT field.
        KKT_Manager Manager = new KKT_Manager();

        AppState.kkt.TekKKT = Manager.getKKT_byName(ВыбранноеИмяККТ);
        ErrMessage Err_mes = AppState.kkt.TekKKT.ПроверкаСвязиС_ККТ();
        // Set before the result is examined, so even a failed check marks the settings as needing
        // to be saved.
        AppState.НадоСохранитьНастройки = true;
        AppState.ПервоначальнаяПроверкаСовместимостиККТ = false; // одна проверка в начале цикла стартовых настроек

        if (Err_mes.KOD != 0) {
            // произошла ошибка
            Snackbar.make(getView(), "(" + Err_mes.KOD + ") " + Err_mes.Message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        } else {
            AppState.ЗапретитьВыходНазад = true; // нельзя уходить со страницы, пока показано сообщение

            Snackbar.make(getView(), "(" + Err_mes.KOD + ") " + Err_mes.Message, Snackbar.LENGTH_SHORT).setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);


                    AppState.ЗапретитьВыходНазад = false; // теперь можно уходить со страницы
                }
            }).show();
        }

    }
}
