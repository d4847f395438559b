/*
 * Builds the individual-customer tab of the customer card, filling phone, email and name from the
 * record being edited (Spr_PokupatelCard.ТекПокупатель). When the card is neither editing nor
 * creating a record, it fills them from the customer already stored in AppState, but only if that
 * customer's type is 0. After each edit the phone text goes through PhoneNumber.EnterPhoneNumber.
 * It reads the static flags of Spr_PokupatelCard, so these must be set before the view is created.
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

public class spr_pokupatel_card_fiz_lico extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_pokupatel_fiz_lico, viewGroup, false);

        final EditText НомерТелефона_ФИЗ = v.findViewById(R.id.НомерТелефона_ФИЗ);
        final EditText ЭлПочта_ФИЗ = v.findViewById(R.id.ЭлПочта_ФИЗ);
        final EditText Наименование_ФИЗ = v.findViewById(R.id.Наименование_ФИЗ);

        if (Spr_PokupatelCard.РежимРедактирования) {
            // The stored phone is converted with PhoneNumber.Телефон_Экран before it is shown.
            НомерТелефона_ФИЗ.setText(PhoneNumber.Телефон_Экран(Spr_PokupatelCard.ТекПокупатель.НомерТелефона));
            ЭлПочта_ФИЗ.setText(Spr_PokupatelCard.ТекПокупатель.ЭлПочта);
            Наименование_ФИЗ.setText(Spr_PokupatelCard.ТекПокупатель.Наименование);
        } else if (!Spr_PokupatelCard.РежимРедактирования && !Spr_PokupatelCard.НоваяЗапись) {
            // Type 0 marks an individual; for any other type, and for a new record, the fields
            // stay blank.
            if (AppState.Покупатель_Тип == 0) {
                НомерТелефона_ФИЗ.setText(PhoneNumber.Телефон_Экран(AppState.Покупатель_Телефон));
                ЭлПочта_ФИЗ.setText(AppState.Покупатель_ЭлПочта);
                Наименование_ФИЗ.setText(AppState.Покупатель_Наименование);
            }
        }

        // The watcher is attached after the prefill, so those setText calls do not pass through
        // EnterPhoneNumber; only the user's later edits do.
        НомерТелефона_ФИЗ.addTextChangedListener(new TextWatcher() {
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


        // Same condition as the AppState branch: in this mode the OK label is changed to
        // "Сохранить в чек".
        if (!Spr_PokupatelCard.РежимРедактирования && !Spr_PokupatelCard.НоваяЗапись) {
            TextView tv = v.findViewById(R.id.OK_ФИЗ);
            tv.setText("Сохранить в чек");
        }

        return v;
    }
}
