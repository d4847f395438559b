/*
 * Reads the OFD settings in onCreate and shows them in the form; the button parses the form and
 * writes it back. The save rereads the full settings just before writing and replaces only the OFD
 * part, so the other channels are kept as the device holds them. A failure of the remote call is
 * shown with code 2050, and a command error with the device's own code.
 */
package ru.brivoria.mecr_pos_lite.KKT.Mercury_105F;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

import ru.telrotor.cashbox.sdk12.domain.CashBoxSettings;
import ru.telrotor.cashbox.sdk12.domain.settings.OfdSettings;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;
import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;

/**
 * OFD settings screen (FFD 1.1) that uses AppState.coreService rather than coreService12.
 */
public class OFD_setting extends AppCompatActivity {

    private TextInputEditText АдресСервера;
    private TextInputEditText Порт;
    private TextInputEditText Таймаут_фискализации;
    private TextInputEditText Таймаут_подключения;

    private TextView кн_Сохранить;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ofd_setting);

        АдресСервера = (TextInputEditText) findViewById(R.id.ofd_settig_АдресСервера);
        Порт = (TextInputEditText) findViewById(R.id.ofd_settig_Порт);
        Таймаут_фискализации = (TextInputEditText) findViewById(R.id.ofd_settig_Таймаут_фискализации);
        Таймаут_подключения = (TextInputEditText) findViewById(R.id.ofd_settig_Таймаут_подключения);
        кн_Сохранить = (TextView) findViewById(R.id.ofd_settig_Сохранить);

        CashBoxSettings cashBoxSettings;

        //читаем настройки
        try {

            // Called on the UI thread, so the screen waits for the device before it appears.
            cashBoxSettings = AppState.coreService.readSettings();

        } catch (RemoteException e) {
            ErrMessage errm = new ErrMessage(2050, e.getMessage());
            errm.showAlertDialog(this);

            // After a failed read the form isn't filled and the save button is disabled.
            кн_Сохранить.setEnabled(false);

            return;
        } catch (CommandExecutionException e) {
            ErrMessage errm = new ErrMessage(e.getErrorCode(), e.getMessage());
            errm.showAlertDialog(this);

            кн_Сохранить.setEnabled(false);

            return;
        }

        OfdSettings ofdSettings = cashBoxSettings.getOfdSettings();

        // A null host and a port of 0 show as empty fields, while the timers are shown even when
        // they are 0.
        АдресСервера.setText((ofdSettings.getHostAddress() != null ? ofdSettings.getHostAddress() : ""));
        Порт.setText((ofdSettings.getPortNumber() != 0 ? String.valueOf(ofdSettings.getPortNumber()) : ""));
        Таймаут_фискализации.setText(String.valueOf(ofdSettings.getFiscalTimer()));
        Таймаут_подключения.setText(String.valueOf(ofdSettings.getConnectionTimer()));

        setTitle("Настройки ОФД");

    }

    /**
     * Parses every numeric field with Integer.parseInt. An empty or non-numeric field stops
     * the save with a message before anything is sent.
     */
    public void кн_Сохранить(View view) {

        // Only the OFD part is built from the form; the rest comes from the fresh read below.
        OfdSettings ofdSettings = new OfdSettings();
        ofdSettings.setHostAddress(Objects.requireNonNull(АдресСервера.getText()).toString().trim());
        try {
            ofdSettings.setPortNumber(Integer.parseInt(Objects.requireNonNull(Порт.getText()).toString()));
            ofdSettings.setFiscalTimer(Integer.parseInt(Objects.requireNonNull(Таймаут_фискализации.getText()).toString()));
            ofdSettings.setConnectionTimer(Integer.parseInt(Objects.requireNonNull(Таймаут_подключения.getText()).toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Порт и таймауты должны быть целыми числами", Toast.LENGTH_LONG).show();
            return;
        }

        try {

            // Read again right before saving, so the other channels are written back with the
            // values the device holds now rather than those from when the screen opened.
            CashBoxSettings cashBoxSettings = AppState.coreService.readSettings();

            cashBoxSettings.setOfdSettings(ofdSettings);

            AppState.coreService.saveSettings(cashBoxSettings);

        } catch (RemoteException e) {
            ErrMessage errm = new ErrMessage(2050, e.getMessage());
            errm.showAlertDialog(this);
            return;
        } catch (CommandExecutionException e) {
            ErrMessage errm = new ErrMessage(e.getErrorCode(), e.getMessage());
            errm.showAlertDialog(this);
            return;
        }

        Toast.makeText(this, "Настойки ОФД успешно сохранены", Toast.LENGTH_LONG).show();

    }
}
