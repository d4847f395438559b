/*
 * Builds the legal-entity tab of the customer card, filling phone, email, name and ИНН from the
 * record being edited (Spr_PokupatelCard.ТекПокупатель). When the card is neither editing nor
 * creating a record, it fills them from the customer stored in AppState, but only if that
 * customer's type is 1. After each edit the phone text goes through PhoneNumber.EnterPhoneNumber.
 * It depends on the static flags of Spr_PokupatelCard being set before the view is created.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.R;

public class spr_pokupatel_card_ur_lico extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_pokupatel_ur_lico, viewGroup, false);

        final EditText НомерТелефона_ЮР = v.findViewById(R.id.НомерТелефона_ЮР);
        final EditText ЭлПочта_ЮР = v.findViewById(R.id.ЭлПочта_ЮР);
        final EditText Наименование_ЮР = v.findViewById(R.id.Наименование_ЮР);
        final EditText ИНН_ЮР = v.findViewById(R.id.ИНН_ЮР);

        if (Spr_PokupatelCard.РежимРедактирования) {
            // The stored phone is converted with PhoneNumber.Телефон_Экран before it is shown.
            НомерТелефона_ЮР.setText(PhoneNumber.Телефон_Экран(Spr_PokupatelCard.ТекПокупатель.НомерТелефона));
            ЭлПочта_ЮР.setText(Spr_PokupatelCard.ТекПокупатель.ЭлПочта);
            Наименование_ЮР.setText(Spr_PokupatelCard.ТекПокупатель.Наименование);
            ИНН_ЮР.setText(Spr_PokupatelCard.ТекПокупатель.ИНН);
        } else if (!Spr_PokupatelCard.РежимРедактирования && !Spr_PokupatelCard.НоваяЗапись) {
            // Type 1 marks a legal entity; for any other type, and for a new record, the fields
            // stay blank, including ИНН.
            if (AppState.Покупатель_Тип == 1) {
                НомерТелефона_ЮР.setText(PhoneNumber.Телефон_Экран(AppState.Покупатель_Телефон));
                ЭлПочта_ЮР.setText(AppState.Покупатель_ЭлПочта);
                Наименование_ЮР.setText(AppState.Покупатель_Наименование);
                ИНН_ЮР.setText(AppState.Покупатель_ИНН);
            }
        }

        // Attached after the prefill, so only the user's later edits to the phone pass through
        // EnterPhoneNumber.
        НомерТелефона_ЮР.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                PhoneNumber.EnterPhoneNumber(s);
            }
        });


        // In the mode that fills the form from AppState, the OK label reads "Сохранить в чек".
        if (!Spr_PokupatelCard.РежимРедактирования && !Spr_PokupatelCard.НоваяЗапись) {
            TextView tv = v.findViewById(R.id.OK_ЮР);
            tv.setText("Сохранить в чек");
        }

        return v;
    }
}
