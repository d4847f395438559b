/*
 * A card form for adding or editing a cashier's name and ИНН. Intent extras pick the mode: with
 * РежимРедактирования true, НоваяЗапись false and a positive Запись_ID, the fields are filled from
 * AppState.db.getCashier and saving updates that row. Otherwise saving inserts a new cashier. Key
 * events from the configured HID scanner are swallowed, so they never reach the fields.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.R;

public class Spr_Cashier_Card extends AppCompatActivity{

    static boolean НоваяЗапись = true;
    boolean РежимРедактирования = false;
    int Запись_ID = 0;

    private EditText Наименование;
    private EditText ИНН;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_cashier_card);
        setTitle("Кассир");

        Наименование = findViewById(R.id.CashierCard_Наименование);
        ИНН = findViewById(R.id.CashierCard_ИНН);

        Intent intent = getIntent();
        РежимРедактирования = intent.getBooleanExtra("РежимРедактирования", false);
        НоваяЗапись = intent.getBooleanExtra("НоваяЗапись", false);
        Запись_ID = intent.getIntExtra("Запись_ID", 0);

        // Existing values are loaded only when all three conditions hold. Otherwise the fields
        // stay empty.
        if (!НоваяЗапись && РежимРедактирования && Запись_ID > 0) {
            Cursor cashier = AppState.db.getCashier(Запись_ID);
            if (cashier.moveToFirst()) {
                Наименование.setText(cashier.getString(cashier.getColumnIndex("CASHIER_NAME")));
                ИНН.setText(cashier.getString(cashier.getColumnIndex("CASHIER_INN")));
            }
            cashier.close();
        }
    }

    public void кн_Сохранить(View view) {
        // Earlier errors on both fields are cleared before the name is checked again.
        TextInputLayout error = (TextInputLayout) findViewById(R.id.CashierCard_Наименование1);
        error.setErrorEnabled(false);

        error = (TextInputLayout) findViewById(R.id.CashierCard_ИНН1);
        error.setErrorEnabled(false);

        // Only the name is required; the ИНН may be saved empty.
        if (Наименование.getText().toString().equals("")) {
            error = (TextInputLayout) findViewById(R.id.CashierCard_Наименование1);
            error.setError("Введите наименование кассира");
            error.setErrorEnabled(true);
        } else {
            String ФИО = Наименование.getText().toString();
            String ИННКассира = ИНН.getText().toString();
            // Update or insert is chosen by РежимРедактирования alone, not by НоваяЗапись.
            if (РежимРедактирования) {
                AppState.db.ОбновитьКассираВСправочнике(Запись_ID, ФИО, ИННКассира);
            } else {
                AppState.db.ДобавитьКассираВСправочник(ФИО, ИННКассира);
            }
            // Closes the card after saving. An empty name instead keeps the form open with the
            // error shown.
            this.onBackPressed();
        }
    }

    //Перехватывает события с клавиатуры: события от HID сканера поглощаются и дальше не передаются
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no scanner id configured, every key event passes through normally.
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)) {
            InputDevice inputDevice = event.getDevice();
            // Events whose device descriptor matches the stored scanner id are consumed here and
            // never dispatched to the views.
            if (inputDevice != null && inputDevice.getDescriptor().equals(AppState.kkt.idHidScaner))
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
