/*
 * Takes payment for the goods in AppState.Товары against the total AppState.К_Оплате. The amount
 * can be split between cash, cashless, offset advance, credit and counter prepayment, and the
 * screen recalculates the amount due and the change as the fields are edited. Pressing pay runs
 * the checks in order: credit limits, cashier, tax system, correction data. If there is a cashless
 * amount on an ordinary check, it can then go through an external payment screen, whose result
 * arrives in onActivityResult. Printing on the current device runs in PrintCheckTask. It reads the
 * form, the AppState buyer data and the fields строкаДляЧека, местоРасчетов and
 * beznalIntrnet_NOT_PrintCheck, which must be set before the task starts. It then saves the check
 * record and clears AppState through the handler.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.marcoscg.dialogsheet.DialogSheet;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.Forms.KktSetting.CashlessPayments;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_119;
import ru.brivoria.mecr_pos_lite.KKT.KKT_NoKKT;
import ru.brivoria.mecr_pos_lite.KeyBinding;
import ru.brivoria.mecr_pos_lite.PayMaster.Forms.PayMasterSbp;
import ru.brivoria.mecr_pos_lite.PayMaster.PmSettings;
import ru.brivoria.mecr_pos_lite.PayPro.ReceiptInfo;
import ru.brivoria.mecr_pos_lite.PayPro.printCheckPayPro;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs_new;
import ru.brivoria.mecr_pos_lite.my_PopupMenu;

//==========================================================================

public class Oplata extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * cashier pick apart from the results of the two external cashless payment flows.
     */
    private static final int ВЫБРАТЬ_КАССИРА = 0;
    private static final int ОПЛАТА_PAY_MASTER = 1;
    private static final int ОПЛАТА_PAY_PRO = 2;

    /**
     * Amount fields hold decimal text; every reader in this class treats an empty field as zero
     * and only otherwise parses it with AddTovar.число, so the same empty check comes before each
     * parse.
     */
    private EditText Наличными, Безналиными, АвансПогашение, Кредит, Встреч_Предоплатой,
            КассирФИО, КассирИНН, СНО;
    private TextView КОплате, Сдача, Кассир, Дополнительно;
    //номер и дата предписания, тип операции для чека коррекции:
    private TextInputEditText номерПредписания, датаПредписания, типОперацииКоррекцииЧека;
    /**
     * Place of settlement for the internet cashless option; reset to null each time the choice
     * sheet opens and set only by that option's row. A non-empty value makes PrintCheckTask mark
     * the sale as internet and require buyer phone or e-mail.
     */
    private String местоРасчетов;

    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Created during field initialisation with this activity; its overrides in myPopupMenu_1 read
     * СНО and типОперацииКоррекцииЧека, which exist only after onCreate has looked them up.
     */
    private myPopupMenu_1 myPopupMenu = new myPopupMenu_1(this);
    /**
     * Toggle state read by b_Кассир: true means the next b_Кассир call shows the cashier fields,
     * false means it hides them. b_Кассир flips it after each call, so the first onStart leaves it
     * true with the fields hidden.
     */
    private boolean кн_Кассир = false;
    /**
     * Whether the extra section (advance, credit, counter prepayment, extra requisite, correction
     * switch) is expanded; flipped only by кн_ОплатаДополнительно(true) and overridden while any
     * of those fields holds a value.
     */
    private boolean ОплатаДополнительно = false;
    /**
     * Formats amounts with two decimals; every displayed or written amount also passes through
     * replace(",", ".") because the locale may use a comma, so fields and labels always show a
     * dot.
     */
    private DecimalFormat df2 = new DecimalFormat("0.00");
    private TextInputLayout АвансПогашение1, Кредит1, Встреч_Предоплатой1, КассирИНН_1, КассирФИО_1;
    private static final NumberFormat ДенежныйФормат = java.text.NumberFormat.getCurrencyInstance();
    /**
     * Appended after each displayed amount; it stays empty unless ОтображениеЭлементовПоКассам
     * finds that the current device's country is RU.
     */
    private String СимволРубля = "";
    /**
     * Sums of item amounts per settlement method, filled once in onCreate: method 6 gives the
     * smallest allowed credit, methods 6 and 5 together give the largest, and method 3 items add
     * to Сумма_Аванс.
     */
    private double Сумма_ПередачаВ_кредит = 0.0;
    private double Сумма_Аванс = 0.0;
    private double Сумма_ЧастичноВКредит = 0.0;
    // чек коррекции
    Switch чекКоррекции;
    /**
     * Free text sent to the device as произвольнаяСтрока; set from an external payment result just
     * before PrintCheckTask starts and stays null when no such result arrived.
     */
    private String строкаДляЧека;//произвольная строка для печати в чеке
    /**
     * True when the internet cashless settings say not to print the check; PrintCheckTask then
     * sends the flag and ends with code 9999, so the cashier sees check number, shift and sum in a
     * dialog before the form closes.
     */
    private boolean beznalIntrnet_NOT_PrintCheck;
//==========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oplata);

        Наличными = (EditText) findViewById(R.id.Наличными_Oplata);
        Безналиными = (EditText) findViewById(R.id.Безналиные_Oplata);
        Безналиными.setKeyListener(null); // отключить возможность ручного ввода
        АвансПогашение = (EditText) findViewById(R.id.Аванс_Oplata);
        АвансПогашение1 = (TextInputLayout) findViewById(R.id.Аванс_Oplata1);
        Кредит = (EditText) findViewById(R.id.Кредит_Oplata);
        Кредит1 = (TextInputLayout) findViewById(R.id.Кредит_Oplata1);
        Встреч_Предоплатой = (EditText) findViewById(R.id.Встреч_Предоплата_Oplata);
        Встреч_Предоплатой1 = (TextInputLayout) findViewById(R.id.Встреч_Предоплата_Oplata1);

        activity = this;
        местоРасчетов = null;
        beznalIntrnet_NOT_PrintCheck = false;
        Кассир = (TextView) findViewById(R.id.Кассир_Oplana);
        КассирФИО = (EditText) findViewById(R.id.КассирФИО_Oplata);
        КассирФИО_1 = (TextInputLayout) findViewById(R.id.КассирФИО_Oplata1);
        // The corner icon marks the cashier name as a picker: the field takes no typing, and a
        // click opens Spr_Cashiers whose result comes back under ВЫБРАТЬ_КАССИРА.
        Drawable img = getResources().getDrawable(R.drawable.ic_ugolok);
        КассирФИО.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

        КассирФИО.setInputType(InputType.TYPE_NULL);
        КассирФИО.setCursorVisible(false); // отключить курсор
        КассирФИО.setKeyListener(null);// отключить возможность ручного ввода
        КассирФИО.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen row is read back as the int extra "Ответ" in onActivityResult and
                // passed to ОтобразитьНаименованиеКассира.
                Intent intent = new Intent(activity, Spr_Cashiers.class);
                intent.putExtra("РежимВыбора", true);
                startActivityForResult(intent, ВЫБРАТЬ_КАССИРА);
            }
        });
        КассирИНН = (EditText) findViewById(R.id.КассирИНН_Oplata);
        КассирИНН_1 = (TextInputLayout) findViewById(R.id.КассирИНН_Oplata1);
        КассирИНН.setCursorVisible(false); // отключить курсор
        КассирИНН.setKeyListener(null);// отключить возможность ручного ввода
        // The INN is filled only from the chosen cashier row or the AppState default; with no
        // focus and no key listener it cannot be edited here.
        КассирИНН.setFocusable(false);
        КОплате = (TextView) findViewById(R.id.К_Оплате_Oplata);
        Сдача = (TextView) findViewById(R.id.Сдача_Oplata);
        СНО = (EditText) findViewById(R.id.СНО_Oplata);
        // The tax system is picked from the Tabs_new.getSNO() list; the selected index, read with
        // menuGetValue, is what goes to the device as СНО_Код and into the stored check.
        myPopupMenu.setPopupMenu(СНО, Tabs_new.getSNO());
        Дополнительно = (TextView) findViewById(R.id.Дополнительно_Oplata);

        // Limits each manually entered amount to two decimal digits, in line with the kopeck
        // conversion done before printing.
        AppState.DecimalDigitsInput(Наличными, 2);
        AppState.DecimalDigitsInput(АвансПогашение, 2);
        AppState.DecimalDigitsInput(Кредит, 2);
        AppState.DecimalDigitsInput(Встреч_Предоплатой, 2);

        // One shared watcher recalculates due and change after any edit of these four fields and
        // clears the cashless amount, so cashless must be filled again after any of them changes.
        Наличными.addTextChangedListener(ВычислениеСдачи);
        АвансПогашение.addTextChangedListener(ВычислениеСдачи);
        Кредит.addTextChangedListener(ВычислениеСдачи);
        Встреч_Предоплатой.addTextChangedListener(ВычислениеСдачи);

        Безналиными.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Безналиными.callOnClick();//"возвращаем" работу обработчика нажатия
                }
                return false;//возвращаем false для корректной обработки системой
            }
        });

        AppState.context = this;


        // чек коррекции

        чекКоррекции = findViewById(R.id.Oplata_чекКоррекции);

        номерПредписания = findViewById(R.id.НомерПредписания);
        датаПредписания = findViewById(R.id.Oplata_датаКоррекции);
        // The date is entered through the shared date input listener from AppState rather than by
        // typing.
        датаПредписания.setOnClickListener(AppState.вводДаты);

        // Index 0 is the self-initiated correction and index 1 the one made by prescription; index
        // 1 makes the prescription number mandatory in кн_Оплата, and the popup starts at 0.
        String[] ТипОперацииКоррекцииЧека = {"Чек коррекции \"САМОСТОЯТЕЛЬНО\"", "Чек коррекции \"ПО ПРЕДПИСАНИЮ\""};
        типОперацииКоррекцииЧека = (TextInputEditText) findViewById(R.id.Oplata_типОперации);
        myPopupMenu.setPopupMenu(типОперацииКоррекцииЧека, ТипОперацииКоррекцииЧека, 0);

        //ПоУмолчанию_СНО
        if (AppState.ПоУмолчанию_СНО != -1) {
            // A value of -1 means no default tax system; otherwise the default index is
            // preselected and checked against the device's registered systems right away, so the
            // error shows before the cashier pays.
            myPopupMenu.menuSetValue(СНО, AppState.ПоУмолчанию_СНО);
            //проверка, что выбранное СНО зарегистрировано в ККТ
            приВыбореСно();
        }

        // Advance, credit and counter fields are still empty here, so the title shows
        // AppState.К_Оплате itself, e.g. 1234.5 gives "Оплата: 1234.50".
        setTitle("Оплата: " + df2.format(РасчетК_Оплате()).replace(",", ".") + СимволРубля);
        TextView ТВ;
        // Appends the currency symbol to each preset cash button label;
        // кн_ДобавитьНаличныеПоШаблону strips that symbol again before parsing the label as a
        // number.
        ТВ = (TextView) findViewById(R.id.Оплата_5_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_10_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_50_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_100_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_200_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_500_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_1000_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_2000_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        ТВ = (TextView) findViewById(R.id.Оплата_5000_Oplata);
        ТВ.setText(ТВ.getText() + " " + СимволРубля);

        // Defaults from AppState prefill the cashier; the watcher keeps the "Кассир:" header in
        // step with later name changes, including those made by onActivityResult.
        КассирФИО.setText(AppState.ПоУмолчанию_КассирФИО);
        КассирИНН.setText(AppState.ПоУмолчанию_КассирИНН);
        КассирФИО.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Кассир.setText("Кассир: " + КассирФИО.getText().toString().trim());
            }
        });

        // Credit stays disabled unless some item uses settlement method 5 or 6.
        Кредит.setEnabled(false);

        // Example: method 6 items totalling 300 and method 5 items totalling 200 enable credit,
        // prefill it with 300.00 and allow values from 300 to 500.
        for (int i = 0; i < AppState.Товары.size(); i++) {
            if (AppState.Товары.get(i).СпособРасчета == 5) {
                Кредит.setEnabled(true);//при наличии в чеке товара с кредитом делаем доступным поле "кредит"
                Сумма_ЧастичноВКредит = Сумма_ЧастичноВКредит + AppState.Товары.get(i).Сумма;
            }
            if (AppState.Товары.get(i).СпособРасчета == 6) {
                Сумма_ПередачаВ_кредит = Сумма_ПередачаВ_кредит + AppState.Товары.get(i).Сумма;//сумма Передача в кредит
                Кредит.setEnabled(true);//при наличии в чеке товара с полной передачей в кредит делаем доступным поле "кредит"
            }
            if (AppState.Товары.get(i).СпособРасчета == 3) {
                Сумма_Аванс = Сумма_Аванс + AppState.Товары.get(i).Сумма;//сумма авансом
            }
        }
        // setText fires the shared watcher, which already recalculates; the labels set below cover
        // the case where no credit is prefilled.
        if (Сумма_ПередачаВ_кредит > 0) {
            Кредит.setText(df2.format(Сумма_ПередачаВ_кредит).replace(",", "."));
        }
        КОплате.setText("К оплате: " + df2.format(РасчетК_Оплате()).replace(",", ".") + СимволРубля);
        Сдача.setText("Сдача: " + df2.format(Сдача()).replace(",", ".")
                + СимволРубля);

        // Adapts the currency symbol and hides fields by the device's country; it returns at once
        // when no device is selected.
        ОтображениеЭлементовПоКассам();

        //оброботчик потери фокуса элемента
        Кредит.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Credit is validated when it loses focus; the button handlers call
                // Кредит_сменаФокуса too, since a button press does not always take the focus
                // away.
                if (!hasFocus) {
                    Кредит_сменаФокуса();
                }
            }
        });
    }//конец основного метода

    /**
     * Marks the tax system field when the device setting demands registered systems and the
     * selected index is not set in the bit set built from getTaxSystem(). With the setting off
     * nothing changes, so an error set earlier stays.
     */
    private void приВыбореСно() {
        //если ВКЛ настройка ККТ использовать только зарегистрированное СНО...
        if (AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО")) {
            //если выбранное СНО не зарегистрировано в текущей кассе, показываем ошибку у поля СНО
            BitSet МассивСно = AppState.getBitSetFromInt(AppState.kkt.TekKKT.getTaxSystem());
            // The TextInputLayout sits two levels up because the material layout wraps its
            // EditText in an inner frame.
            TextInputLayout СНО_1 = (TextInputLayout) СНО.getParent().getParent();
            if (!МассивСно.get(myPopupMenu.menuGetValue(СНО))) {
                СНО_1.setErrorEnabled(true);
                СНО_1.setError("Данное СНО не зарегистрировано в ККТ");
            } else {
                СНО_1.setErrorEnabled(false);
            }
        }
    }

    //проверка суммы в поле кредит, при ошибке восстанавливает сумму передачи в кредит
    private boolean Кредит_сменаФокуса() {
        // Returns false after resetting the field to the transfer-to-credit sum and showing an
        // alert. Example with transfer 300 and partial 200: 600 exceeds 500 and 100 is below 300,
        // and both are reset to 300.00; 450 passes. An empty field counts as 0 and passes only
        // when the transfer sum is 0.
        Double ДанныеВПолеКредит = 0d;

        if (!Кредит.getText().toString().equals("")) {
            ДанныеВПолеКредит = AddTovar.число(Кредит);
        }

        if (ДанныеВПолеКредит > Сумма_ПередачаВ_кредит + Сумма_ЧастичноВКредит) {
            Кредит.setText(df2.format(Сумма_ПередачаВ_кредит).replace(",", "."));
            ErrMessage err = new ErrMessage(0, "Сумма кредита не может быть больше, чем сумма товаров в \"Передача в кредит\" и сумма товаров \"Частичный расчет и кредит\"");
            err.showAlertDialog(activity);
            return false;
        }
        if (ДанныеВПолеКредит < Сумма_ПередачаВ_кредит) {
            Кредит.setText(df2.format(Сумма_ПередачаВ_кредит).replace(",", "."));
            ErrMessage err = new ErrMessage(0, "Сумма кредита не может быть меньше, чем сумма товаров в \"Передача в кредит\" ");
            err.showAlertDialog(activity);
            return false;
        }
        return true;
    }

    //=======================================
    @Override
    protected void onStart() {
        // Reapplies the extra section state without toggling it. b_Кассир flips its state on every
        // call, so each onStart (for instance after returning from the cashier picker) toggles the
        // cashier fields.
        super.onStart();
        кн_ОплатаДополнительно(false);
        b_Кассир(); //кнопка

        // An empty cashless value also hides its clear button.
        if (Безналиными.getText().toString().equals("")) {
            ОчиститьБезнал(null);
        }
    }

    //=======================================
    private double РасчетК_Оплате() {
        // Example: К_Оплате 1000, advance 200, credit 300 and empty counter prepayment give 500;
        // the result turns negative when the offsets exceed the total.
        double Аванс = 0, Кредит1 = 0, ВстречПредоплата = 0;

        if (!АвансПогашение.getText().toString().equals("")) {
            Аванс = AddTovar.число(АвансПогашение);
        }
        if (!Кредит.getText().toString().equals("")) {
            Кредит1 = AddTovar.число(Кредит);
        }
        if (!Встреч_Предоплатой.getText().toString().equals("")) {
            ВстречПредоплата = AddTovar.число(Встреч_Предоплатой);
        }

        return AppState.К_Оплате - Аванс - Кредит1 - ВстречПредоплата;
    }

    //=======================================
    private double Сдача() {
        // Example: due 500 after offsets, cash 600 and cashless 0 give change 100; when cash plus
        // cashless does not exceed the due amount the result is 0, never negative.
        double НачисЛичными = 0, Безналичными = 0, Аванс = 0, СуммаКредита = 0, ВстречПредоплата = 0;


        if (!Наличными.getText().toString().equals("")) {
            НачисЛичными = AddTovar.число(Наличными);
        }
        if (!Безналиными.getText().toString().equals("")) {
            Безналичными = AddTovar.число(Безналиными);
        }
        if (!АвансПогашение.getText().toString().equals("")) {
            Аванс = AddTovar.число(АвансПогашение);
        }
        if (!Кредит.getText().toString().equals("")) {
            СуммаКредита = AddTovar.число(Кредит);
        }
        if (!Встреч_Предоплатой.getText().toString().equals("")) {
            ВстречПредоплата = AddTovar.число(Встреч_Предоплатой);
        }

        //сдача считается только с наличных и безналичных
        double СуммаВнесения = НачисЛичными + Безналичными;

        if (СуммаВнесения > РасчетК_Оплате()) {
            return СуммаВнесения - РасчетК_Оплате();
        } else {
            return 0;
        }
    }

    //=======================================
    private TextWatcher ВычислениеСдачи = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Identifies the advance field by comparing hash codes of the edited text and the
            // field's text; only that field gets the bound check below.
            if (editable.hashCode() == АвансПогашение.getText().hashCode()) {
                if (!editable.toString().equals("")) {
                    // Adding the advance back to РасчетК_Оплате gives К_Оплате minus credit minus
                    // counter prepayment. Example: К_Оплате 100, credit 20, advance 90: due is
                    // -10, plus 90 is 80, and 90 > 80 clears the advance and shows the error.
                    if (AddTovar.число(АвансПогашение) > РасчетК_Оплате() + AddTovar.число(АвансПогашение)) {
                        // clear() fires this watcher again with an empty field, which refreshes
                        // the labels from the cleared value.
                        editable.clear();
                        ErrMessage err = new ErrMessage(0, "Сумма зачета аванса не может быть больше суммы к оплате");
                        err.showAlertDialog(activity);
                    }
                }
            }
            // Any change in these fields makes a cashless amount computed from the old values
            // stale, so it is dropped.
            ОчиститьБезнал(null);
            КОплате.setText("К оплате: " + df2.format(РасчетК_Оплате()).replace(",", ".") + СимволРубля);
            Сдача.setText("Сдача: " + df2.format(Сдача()).replace(",", ".")
                    + СимволРубля);
        }
    };

    //=======================================
    public void switchClick_чекКоррекции(View v) {
        // Is the toggle on?
        boolean on = ((Switch) v).isChecked();
        // Switching off hides the group, wipes date and number and resets the type to 0, so a
        // hidden correction group never sends old prescription values.
        LinearLayout чекКоррекции = (LinearLayout) findViewById(R.id.Oplata_чекКоррекцииГруппа);
        int ЦветФона = ContextCompat.getColor(this, R.color.BlueLight);


        if (on) {
            чекКоррекции.setVisibility(View.VISIBLE);
            чекКоррекции.setBackgroundColor(ЦветФона);
            v.setBackgroundColor(ЦветФона);
        } else {
            чекКоррекции.setVisibility(View.GONE);
            v.setBackgroundColor(0);
            датаПредписания.setText("");
            номерПредписания.setText("");
            myPopupMenu.menuSetValue(типОперацииКоррекцииЧека, 0);
        }
    }

    //=======================================
    private void кн_ОплатаДополнительно(boolean Переключение) {
        // Переключение true flips the expanded state, false only reapplies it. The toggle works
        // only while all extra fields are empty and the correction switch is off; otherwise the
        // code below forces the section open so filled values stay visible.
        EditText ДопРекизитЧека = (EditText) findViewById(R.id.ДополнительныйРеквизитЧека_Oplata);

        TextInputLayout ДопРекизитЧека1 = (TextInputLayout) findViewById(R.id.ДополнительныйРеквизитЧека_Oplata1);
        LinearLayout чекКоррекцииГруппа = (LinearLayout) findViewById(R.id.Oplata_чекКоррекцииГруппа);

        if (АвансПогашение.getText().toString().equals("") && Кредит.getText().toString().equals("")
                && Встреч_Предоплатой.getText().toString().equals("") && ДопРекизитЧека.getText().toString().equals("")
                && !чекКоррекции.isChecked()) {

            if (Переключение) {
                ОплатаДополнительно = !ОплатаДополнительно;
            }

            if (ОплатаДополнительно) {
                АвансПогашение1.setVisibility(View.VISIBLE);
                Кредит1.setVisibility(View.VISIBLE);
                Встреч_Предоплатой1.setVisibility(View.VISIBLE);
                ДопРекизитЧека1.setVisibility(View.VISIBLE);

                чекКоррекции.setVisibility(View.VISIBLE);

                Дополнительно.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_24dp, 0);
            } else {
                АвансПогашение1.setVisibility(View.GONE);
                Кредит1.setVisibility(View.GONE);
                Встреч_Предоплатой1.setVisibility(View.GONE);
                ДопРекизитЧека1.setVisibility(View.GONE);

                чекКоррекции.setVisibility(View.GONE);
                // Collapsing also hides the correction group itself, which the switch handler may
                // have left visible.
                чекКоррекцииГруппа.setVisibility(View.GONE);

                Дополнительно.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_24dp, 0);
            }
            return;
        }

        //есть заполненные дополнительные поля: всегда показываем их
        АвансПогашение1.setVisibility(View.VISIBLE);
        Кредит1.setVisibility(View.VISIBLE);
        Встреч_Предоплатой1.setVisibility(View.VISIBLE);
        ДопРекизитЧека1.setVisibility(View.VISIBLE);

        чекКоррекции.setVisibility(View.VISIBLE);

        Дополнительно.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_24dp, 0);
    }

    //=======================================
    public void button_ОплатаДополнительно(View v) {
        // Validates credit first, since the press may not take the focus away from the credit
        // field.
        Кредит_сменаФокуса();
        кн_ОплатаДополнительно(true);
    }

    //=======================================
    private void b_Кассир() {
        // Refreshes the header text from the name field before showing or hiding the cashier
        // fields according to кн_Кассир.
        Кассир.setText("Кассир: " + КассирФИО.getText().toString().trim());
        if (кн_Кассир) {
            КассирИНН_1.setVisibility(View.VISIBLE);
            КассирФИО_1.setVisibility(View.VISIBLE);
            Кассир.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_24dp, 0);
        } else {
            КассирИНН_1.setVisibility(View.GONE);
            КассирФИО_1.setVisibility(View.GONE);
            Кассир.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_24dp, 0);
        }
        кн_Кассир = !кн_Кассир;
    }

    //=======================================
    public void кн_Кассир(View v) {
        Кредит_сменаФокуса();//проверка поля кредит, т.к. нажатие кнопки не всегда снимает с него фокус
        b_Кассир();
    }

    //=======================================
    public void кн_БезСдачи(View v) {
        Кредит_сменаФокуса();//проверка поля кредит, т.к. нажатие кнопки не всегда снимает с него фокус
        // Puts the whole due amount into cash, e.g. due 430 gives 430.00 and change 0; setting
        // cash fires the watcher, which clears cashless as well, and cashless is emptied again
        // explicitly.
        Наличными.setText(df2.format(РасчетК_Оплате()).replace(",", "."));
        Безналиными.setText("");
        // Reapplies the collapsed state so that extra fields which now hold values are shown.
        if (!ОплатаДополнительно)
            кн_ОплатаДополнительно(false);
    }

    //=======================================
    public void кн_Безналичные(View v) {

        // Cashless covers whatever cash, advance, credit and counter prepayment leave of К_Оплате.
        // Example: К_Оплате 1000, cash 300 and advance 200 give cashless 500.00; when the others
        // reach 1000 or more, cashless is cleared. The cashless field has no watcher, so change is
        // refreshed here by hand.
        double СуммаВнесения = 0;

        if (!Наличными.getText().toString().equals("")) {
            СуммаВнесения = СуммаВнесения + AddTovar.число(Наличными);
        }
        if (!АвансПогашение.getText().toString().equals("")) {
            СуммаВнесения = СуммаВнесения + AddTovar.число(АвансПогашение);
        }
        if (!Кредит.getText().toString().equals("")) {
            СуммаВнесения = СуммаВнесения + AddTovar.число(Кредит);
        }
        if (!Встреч_Предоплатой.getText().toString().equals("")) {
            СуммаВнесения = СуммаВнесения + AddTovar.число(Встреч_Предоплатой);
        }

        if (СуммаВнесения < AppState.К_Оплате) {
            double ВведенаБезнал = AppState.К_Оплате - СуммаВнесения;
            Безналиными.setText(df2.format(ВведенаБезнал).replace(",", "."));
        } else {
            Безналиными.setText("");
            ОчиститьБезнал(null);
        }

        // The clear button shows only while a cashless amount is present.
        ImageButton Бтн = (ImageButton) findViewById(R.id.Oplata_ОчиститьБезнал);
        if (Безналиными.getText().toString().equals("")) {
            Бтн.setVisibility(View.GONE);
        } else {
            Бтн.setVisibility(View.VISIBLE);
        }
        Сдача.setText("Сдача: " + df2.format(Сдача()).replace(",", ".")
                + СимволРубля);
    }

    //=======================================
    public void кн_ДобавитьНаличныеПоШаблону(View v) {
        Кредит_сменаФокуса();
        // The label is a preset amount plus the currency symbol; removing the symbol leaves a
        // number for parseDouble, which ignores surrounding spaces. Example: label 100 with 50
        // already in cash gives 150.00. Setting cash fires the watcher and clears cashless.
        String ТекПризначение = ((AppCompatTextView) v).getText().toString().replace(СимволРубля, "");
        double НачЛичными = Double.parseDouble(ТекПризначение);
        if (!Наличными.getText().toString().equals("")) {
            НачЛичными = НачЛичными + AddTovar.число(Наличными);
        }

        Наличными.setText(df2.format(НачЛичными).replace(",", "."));
        Сдача.setText("Сдача: " + df2.format(Сдача()).replace(",", ".")
                + СимволРубля);
    }

    //=======================================
    private void akt(ErrMessage err) {
        // Shows the error code in brackets followed by its text in a long snackbar over the
        // content view.
        Snackbar.make(findViewById(android.R.id.content), "(" + err.KOD + ") " + err.Message, Snackbar.LENGTH_LONG)
                .setAction("Action", null)
                .show();
    }

    //=======================================
    public void кн_Оплата(View v) {
        // Checks run in order and stop at the first failure: credit range, cashier name, credit
        // rules, tax system for RU, correction data; only then is a cashless service offered or
        // printing started.
        if (!Кредит_сменаФокуса()) return;//проверка суммы в поле кредит
        if (КассирФИО.getText().toString().equals("")) {
            КассирФИО_1.setErrorEnabled(true);
            КассирФИО_1.setError("Поле кассир ФИО не может быть пустым");
            // When the cashier fields are collapsed (кн_Кассир true), b_Кассир opens them so the
            // error is visible.
            if (кн_Кассир) b_Кассир();
            return;
        } else {
            КассирФИО_1.setErrorEnabled(false);
        }

        // Repeats the focus checks with alerts that quote the limits, and adds a third rule: with
        // partial-credit items some credit is required, e.g. partial 200, transfer 0 and credit 0
        // is rejected.
        Double ДанныеВПолеКредит = 0d;

        if (!Кредит.getText().toString().equals("")) {
            ДанныеВПолеКредит = AddTovar.число(Кредит);
        }

        //кредит не может быть меньше суммы товаров "Передача в кредит"
        if (ДанныеВПолеКредит < Сумма_ПередачаВ_кредит) {
            ErrMessage err = new ErrMessage(0, "Значение поля КРЕДИТ не может быть меньше суммы товаров с признаком способа оплаты \"Передача в кредит\", а именно " + String.valueOf(Сумма_ПередачаВ_кредит));
            err.showAlertDialog(this);
            return;
        }
        //кредит не может быть больше суммы товаров "Передача в кредит" и "Частичный расчет и кредит"
        if (ДанныеВПолеКредит > Сумма_ПередачаВ_кредит + Сумма_ЧастичноВКредит) {
            ErrMessage err = new ErrMessage(0, "Значение поля КРЕДИТ не может быть больше суммы товаров с признаком способа оплаты \"Передача в кредит\" плюс \"Частичный расчет и кредит\", а именно " + String.valueOf(Сумма_ПередачаВ_кредит + Сумма_ЧастичноВКредит));
            err.showAlertDialog(this);
            return;
        }
        //при наличии товаров "Частичный расчет и кредит" кредит не может быть нулевым
        if (Сумма_ЧастичноВКредит > 0 && ДанныеВПолеКредит == 0) {
            ErrMessage err = new ErrMessage(0, "Значение поля КРЕДИТ не может быть равно нулю, т.к. есть товары с признаком способа оплаты \"Частичный расчет и кредит\"");
            err.showAlertDialog(this);
            return;
        }

        //СНО проверяется только для России
        if (AppState.ПолучитьСтрану().equals("RU")) {
            // An empty tax system blocks payment only when AppState.ПолучитьСтрану() returns RU.
            TextInputLayout СНО_1 = (TextInputLayout) findViewById(R.id.СНО_Oplata1);
            if (СНО.getText().toString().equals("")) {
                СНО_1.setErrorEnabled(true);
                СНО_1.setError("Выберите СНО");
                ErrMessage err = new ErrMessage(0, "Не выбрана СНО");
                err.showAlertDialog(this);
                return;
            } else {
                //повторная проверка регистрации выбранного СНО в ККТ
                if (СНО_1.isErrorEnabled()) {
                    // An earlier error is cleared and the registration check runs again to refresh
                    // the field's error state; this branch does not return.
                    СНО_1.setErrorEnabled(false);
                    приВыбореСно();
                }
            }
        }

        // Both errors are reset first and then each missing value is flagged, so the cashier sees
        // every problem before the method returns.
        if (чекКоррекции.isChecked()) {
            boolean errorFlag = false;
            TextInputLayout текПарент = (TextInputLayout) датаПредписания.getParent().getParent();
            текПарент.setErrorEnabled(false);
            текПарент = (TextInputLayout) номерПредписания.getParent().getParent();
            текПарент.setErrorEnabled(false);

            if (TextUtils.isEmpty(датаПредписания.getText().toString())) {
                текПарент = (TextInputLayout) датаПредписания.getParent().getParent();
                текПарент.setErrorEnabled(true);
                текПарент.setError("Не указана дата совершения корректируемого расчета.");
                errorFlag = true;
            }

            if (myPopupMenu.menuGetValue(типОперацииКоррекцииЧека) == 1 && TextUtils.isEmpty(номерПредписания.getText().toString())) {
                текПарент = (TextInputLayout) номерПредписания.getParent().getParent();
                текПарент.setErrorEnabled(true);
                текПарент.setError("Не указан номер предписания налогового органа.");
                errorFlag = true;
            }

            if (errorFlag) {
                return;
            }
        }


        // The choice of services is offered only for a cashless amount with check type code 0;
        // every other case goes straight to printing.
        if (!TextUtils.isEmpty(Безналиными.getText().toString())
                && AppState.ТипЧека_Код == 0) {
            final CashlessPayments cashlessPayments = new CashlessPayments();
            final PmSettings pmSettings = cashlessPayments.loadSetting_PayMaster();
            final CashlessPayments.PayProSetting payProSetting = cashlessPayments.loadSetting_PayPro();
            final CashlessPayments.BeznalInternet_Setting betznalIntertnetSetting = cashlessPayments.load_beznalInternet_settig();

            //если включен хотя бы один сервис безналичной оплаты, предлагаем выбор
            if (pmSettings.isActive() || payProSetting.isActive() || betznalIntertnetSetting.isActive()) {
                // Rows of inactive services are hidden; the row not tied to any service is always
                // shown.
                View beznal_view = View.inflate(this, R.layout.view_beznal, null);
                LinearLayout payMaster = beznal_view.findViewById(R.id.payMaster);
                LinearLayout notServise = beznal_view.findViewById(R.id.notServise);
                LinearLayout payPro = beznal_view.findViewById(R.id.payPro);
                LinearLayout beznalInternet = beznal_view.findViewById(R.id.beznalInternet);

                //отключаем не активные виды оплат
                if (!pmSettings.isActive()) payMaster.setVisibility(View.GONE);
                if (!payProSetting.isActive()) payPro.setVisibility(View.GONE);
                if (!betznalIntertnetSetting.isActive()) beznalInternet.setVisibility(View.GONE);

                DialogSheet dialogSheet = new DialogSheet(this, true)
                        .setView(beznal_view);

                // Reset for every sheet so values from an earlier choice do not carry over; only
                // the internet row sets them again.
                местоРасчетов=null;//дополнительный реквизит
                beznalIntrnet_NOT_PrintCheck = false;

                // The external screen gets the amount in kopecks; printing starts only after it
                // reports success in onActivityResult.
                payMaster.setOnClickListener(listener -> {
                    //оплата по средствам PayMaster
                    dialogSheet.dismiss();
                    // Amount in kopecks, rounded to an int. For example, 150.5 becomes 15050.
                    int С = (int) Math.round(AddTovar.число(Безналиными) * 100.0);
                    Intent intent = new Intent(this, PayMasterSbp.class);
                    intent.putExtra("ВидПлатежа", "Оплата");
                    intent.putExtra("Сумма", С);
                    startActivityForResult(intent, ОПЛАТА_PAY_MASTER);
                });

                payPro.setOnClickListener(listener -> {
                    //оплата по средствам PayPro
                    dialogSheet.dismiss();
                    // Same kopeck conversion; the intent targets a URI scheme, and resolveActivity
                    // checks that an installed app handles it, otherwise a short error toast is
                    // shown.
                    int С = (int) Math.round(AddTovar.число(Безналиными) * 100.0);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("incotexposlite://cashbox.emoney"));
                    intent.putExtra("amount", С);
                    intent.putExtra("action", "purchase");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, ОПЛАТА_PAY_PRO);
                    } else {
                        Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show();
                    }
                });

                // The internet row prints at once with the place of settlement and the print flag
                // taken from its settings.
                beznalInternet.setOnClickListener(listener -> {
                    //безналичная оплата через интернет
                    dialogSheet.dismiss();
                    местоРасчетов = betznalIntertnetSetting.getMestoRaschetov();
                    beznalIntrnet_NOT_PrintCheck = !betznalIntertnetSetting.isPrintCheck();
                    new PrintCheckTask().execute();
                });

                notServise.setOnClickListener(listener -> {
                    //оплата которая не привязана к каким то сервисам
                    dialogSheet.dismiss();
                    new PrintCheckTask().execute();
                });

                // Not cancelable, so the cashier has to pick one of the rows to continue.
                dialogSheet.setCancelable(false);
                dialogSheet.show();

            } else {
                new PrintCheckTask().execute();
            }

        } else {
            //если не безнал и не приход сразу пробиваем
            new PrintCheckTask().execute();
        }
    }

    //возврат назад (дополнительные действия, если они необходимы)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //=======================================
    public void ОчиститьБезнал(View v) {
        // Callers in this class pass null; clearing the field also hides its clear button.
        Безналиными.setText("");

        ImageButton Бтн = (ImageButton) findViewById(R.id.Oplata_ОчиститьБезнал);
        Бтн.setVisibility(View.GONE);
    }

    //=======================================
    private void ПереспроситьКассира_О_ПробитииЧека(final ErrMessage err) {
        // Used when the device did not answer: YES saves the check JSON that PrintCheckTask put
        // into InputStringFromKKT, clears the sale and leaves the screen; NO only closes the
        // dialog, leaving the form for another attempt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Чек пробит?");
        // With code 0 the passed message is shown, otherwise a fixed question about whether the
        // receipt came out.
        if (err.KOD == 0) {
            builder.setMessage("" + err.Message);
        } else {
            builder.setMessage("Касса не ответила после подачи команды на пробитие чека. \n\nКасса напечатала чек на кассовой ленте?");
        }
        builder.setIcon(getDrawable(R.drawable.ic_vopros));
        builder.setCancelable(false);
        builder.setPositiveButton("ДА",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppState.db.ДобавитьЧек(err.InputStringFromKKT.toString());
                        AppState.ClearData();
                        onBackPressed();
                    }
                });
        builder.setNeutralButton("НЕТ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //=======================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only bindings with a nonzero key code and a form name equal to this activity's class
        // name are considered. Action codes 20 to 24 call the matching buttons; any other
        // matched action is reported in a toast.
        if (AppState.ГорячиеКлавиши==null) return super.onKeyDown(keyCode, event);
        // Every binding for this form with the pressed key is processed, so two bindings on one
        // key both run; Действие keeps the last match and is cleared when that code was handled,
        // so the toast appears only when the last match has no handler.
        if (AppState.ГорячиеКлавиши.size()>0) {
            event.toString();
            String Действие = null;
            String НазваниеOpenForm = this.getClass().getSimpleName();
            for (int i = 0; i < AppState.ГорячиеКлавиши.size(); i++){
                KeyBinding Клавиша = AppState.ГорячиеКлавиши.get(i);
                if (Клавиша.getkeyCode()==0) continue;
                if (Клавиша.getНазваниеФормы().equals(НазваниеOpenForm)){
                    if (Клавиша.getkeyCode()==keyCode){
                        Действие = Клавиша.getДействие();

                        if (Клавиша.getКодДействия()==20){
                            кн_Оплата(null);
                            Действие=null;
                        }
                        if (Клавиша.getКодДействия()==21){
                            кн_Безналичные(null);
                            Действие=null;
                        }

                        if (Клавиша.getКодДействия()==22){
                            кн_БезСдачи(null);
                            Действие=null;
                        }

                        if (Клавиша.getКодДействия()==23){
                            // Action 23 toggles the extra section directly, without the credit
                            // check that button_ОплатаДополнительно performs.
                            кн_ОплатаДополнительно(true);
                            Действие=null;
                        }

                        if (Клавиша.getКодДействия()==24){
                            кн_Кассир(null);
                            Действие=null;
                        }
                    }
                }
            }
            if (Действие!=null) {
                Toast.makeText(this, "Горячие клавиши. Необработанное действие: " + Действие, Toast.LENGTH_LONG).show();
            }
        }
        // Handled keys are still passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the main thread during field initialisation; message 1, sent after a successful
     * print, clears the sale data and leaves the screen. It is also handed to the dialog for code
     * 9999.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                AppState.ClearData();
                onBackPressed();
            }
        }
    };

    //=======================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ВЫБРАТЬ_КАССИРА: {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra gives 0, which ОтобразитьНаименованиеКассира treats as
                    // clearing both cashier fields.
                    int ИндексВыбранойСтрокиВТаблицеКассиров = data.getIntExtra("Ответ", 0);
                    ОтобразитьНаименованиеКассира(ИндексВыбранойСтрокиВТаблицеКассиров);
                }
                break;
            }
            case ОПЛАТА_PAY_MASTER: {
                if (resultCode == RESULT_OK) {
                    int resultCode1 = data.getIntExtra("resultCode", -100);
                    String resultMessage = data.getStringExtra("resultMessage");
                    long orderid = data.getLongExtra("orderid", 0);
                    String summa = data.getStringExtra("summa");

                    String codePoint = data.getStringExtra("codePoint");

                    // Only 0 is success: PayMasterSbp ends with 200 (the HTTP status) when the
                    // service answered with an error. Any other code, including the default -100
                    // for a missing extra, is shown as an error with the returned message.
                    if (resultCode1 == 0) {
                        //данные об оплате СБП печатаются в чеке
                        if (orderid != 0) {

                            //Байтовый массив с символом -, заполнить и преобразовать в string
                            byte[] bytes = new byte[32];
                            // When orderid is nonzero, the payment details become the free receipt
                            // text; with orderid 0 the text keeps its earlier value and printing
                            // still starts.
                            Arrays.fill(bytes, (byte) '-');
                            String str1 = new String(bytes);
                            str1 = str1 + "\n";

                            // For the device class tested with instanceof here, the separator
                            // lines and the final newline are left out; for others the block is
                            // framed by two lines of 32 dashes.
                            строкаДляЧека = (AppState.kkt.TekKKT instanceof KKT_Mercury_119 ? "" : str1) +
                                    "Информация об оплате\n" +
                                    "СБП <PayMaster>\n" +
                                    "Код точки продажи : " + codePoint + "\n" +
                                    "ID платежа        : " + String.valueOf(orderid) + "\n" +
                                    ((AppState.kkt.TekKKT instanceof KKT_Mercury_119) ? "Сумма платежа     : " + summa + "руб" : "Сумма платежа     : " + summa + "руб" + "\n") +
                                    ((AppState.kkt.TekKKT instanceof KKT_Mercury_119) ? "" : str1);
                        }
                        // Printing starts only on code 0; any other code shows an alert and the
                        // form stays open.
                        new PrintCheckTask().execute();

                    } else {
                        ErrMessage err = new ErrMessage(resultCode1, resultMessage);
                        err.showAlertDialog(this);
                    }

                }

                break;
            }
            case ОПЛАТА_PAY_PRO: {
                if (resultCode == Activity.RESULT_OK) {

                    // The receipt JSON is parsed only when present; otherwise prepare_SleepCheck
                    // gets null.
                    String receipt = data.getStringExtra("receipt");

                    ReceiptInfo receiptInfo = null;

                    if (!TextUtils.isEmpty(receipt)) {
                        Gson gson = new Gson();
                        receiptInfo = gson.fromJson(receipt, ReceiptInfo.class);
                    }
                    строкаДляЧека = new printCheckPayPro().prepare_SleepCheck(receiptInfo);
                    new PrintCheckTask().execute();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A canceled result shows the returned message or a default authorization
                    // error; code 13 is used for both failure branches.
                    String message =
                            (data != null && data.hasExtra("message"))
                                    ? data.getStringExtra("message")
                                    : "Ошибка авторизации";

                    ErrMessage err = new ErrMessage(13, message);
                    err.showAlertDialog(this);
                } else {
                    ErrMessage err = new ErrMessage(13, "Ошибка вызова PayPro");
                    err.showAlertDialog(this);
                }

                break;
            }
        }
    }

    //=======================================
    private void ОтобразитьНаименованиеКассира(int ПрочитатьИзБазыКассиров) {
        // Positive values are row ids for AppState.db.getCashier; 0 or less clears both fields.
        // The cursor is closed whether or not a row was found.
        if (ПрочитатьИзБазыКассиров > 0) {
            Cursor Table_Select_Cashier = AppState.db.getCashier(ПрочитатьИзБазыКассиров);
            if (Table_Select_Cashier.moveToFirst()) {
                КассирФИО.setText(Table_Select_Cashier.getString(Table_Select_Cashier.getColumnIndex("CASHIER_NAME")));
                КассирИНН.setText(Table_Select_Cashier.getString(Table_Select_Cashier.getColumnIndex("CASHIER_INN")));
            }
            Table_Select_Cashier.close();
        } else {
            КассирФИО.setText("");
            КассирИНН.setText("");
        }
    }

    //=======================================
    private void ОтображениеЭлементовПоКассам() {
        // Nothing is adapted while no device is selected, so the symbol stays empty and all fields
        // stay visible.
        if (AppState.kkt.TekKKT == null) return;

        if (AppState.kkt.TekKKT.Страна().equals("RU")) {
            // For RU the HTML entity text becomes the symbol string shown after amounts; for UZ
            // the tax system, the extra section and every preset cash button with its companion
            // view are hidden; other countries keep the layout with an empty symbol.
            СимволРубля = Html.fromHtml(" &#x20bd").toString();
        } else if (AppState.kkt.TekKKT.Страна().equals("UZ")) {
            ((TextInputLayout) findViewById(R.id.СНО_Oplata1)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Дополнительно_Oplata)).setVisibility(View.GONE);


            ((TextInputLayout) findViewById(R.id.Аванс_Oplata1)).setVisibility(View.GONE);
            ((TextInputLayout) findViewById(R.id.Кредит_Oplata1)).setVisibility(View.GONE);
            ((TextInputLayout) findViewById(R.id.Встреч_Предоплата_Oplata1)).setVisibility(View.GONE);
            ((TextInputLayout) findViewById(R.id.ДополнительныйРеквизитЧека_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_5_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_5_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_10_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_10_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_50_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_50_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_100_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_100_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_200_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_200_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_500_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_500_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_1000_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_1000_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_2000_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_2000_Oplata1)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.Оплата_5000_Oplata)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Оплата_5000_Oplata1)).setVisibility(View.GONE);
        }
    }

    //пробитие чека на кассе в фоне
    private class PrintCheckTask extends AsyncTask<Void, Void, ErrMessage> {

        //-------------------------------------------------------------------------------------------
        @Override
        protected ErrMessage doInBackground(Void... params) {
            //для типов чека с кодом больше 1 маркированный товар не допускается
            if (AppState.ТипЧека_Код > 1) {
                // Check type codes above 1 are refused with 5009 as soon as any item carries
                // marking data.
                for (int i = 0; i < AppState.Товары.size(); i++) {
                    if (!AppState.Товары.get(i).ДанныеМаркировки.equals("")) {
                        return new ErrMessage(5009, "Нельзя использовать данный тип чека, при продаже маркированного товара");
                    }
                }

            }

            // B24 becomes the InternetSale flag; a place of settlement is refused with 5010 on two
            // device classes and with 5011 when neither buyer e-mail nor phone is set.
            boolean B24 = false;
            if (!TextUtils.isEmpty(местоРасчетов)) {
                if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F
                        || AppState.kkt.TekKKT instanceof KKT_NoKKT) {
                    return new ErrMessage(5010, "Данная ККТ не поддерживает данный режим");
                }

                B24 = true;
                if (TextUtils.isEmpty(AppState.Покупатель_ЭлПочта) && TextUtils.isEmpty(AppState.Покупатель_Телефон)) {
                    return new ErrMessage(5011, "Не заполнен реквизит «телефон или электронный адрес покупателя».");
                }

            }

            // The buyer JSON is built only when both name and INN are set; otherwise an empty
            // string is sent as Покупатель.
            String покупатель = "";
            if (!AppState.Покупатель_Наименование.equals("") && !AppState.Покупатель_ИНН.equals("")) {
                JSONObject jПокупатель = new JSONObject();
                try {
                    jПокупатель.put("Наименование", AppState.Покупатель_Наименование);
                    jПокупатель.put("ИНН", AppState.Покупатель_ИНН);
                    покупатель = jПокупатель.toString();
                } catch (JSONException e) {

                }
            }
            String ДопРеквизитЧека = ((EditText) findViewById(R.id.ДополнительныйРеквизитЧека_Oplata)).getText().toString().trim();

            // Cashier name and INN go as a nested object under the key Кассир.
            JSONObject КассирКакНадо = new JSONObject();
            try {
                КассирКакНадо.put("КассирФИО", КассирФИО.getText().toString().trim());
                КассирКакНадо.put("КассирИНН", КассирИНН.getText().toString().trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Holds check type, tax system index, buyer, extra requisite, cashier and correction
            // flag, plus place of settlement, the no-print flag and correction details only when
            // set; sent to ПробитьЧек as a string.
            JSONObject Параметры = new JSONObject();
            try {
                Параметры.put("ТипЧека_Код", AppState.ТипЧека_Код);
                Параметры.put("СНО_Код", myPopupMenu.menuGetValue(СНО));
                Параметры.put("Покупатель", покупатель);
                Параметры.put("ДопРеквизитЧека", ДопРеквизитЧека);

                if (!TextUtils.isEmpty(местоРасчетов)) {
                    Параметры.put("местоРасчетов", местоРасчетов);
                }

                if (beznalIntrnet_NOT_PrintCheck) {
                    Параметры.put("beznalIntrnet_NOT_PrintCheck", beznalIntrnet_NOT_PrintCheck);
                }

                Параметры.put("Кассир", КассирКакНадо);
                Параметры.put("чекКоррекции", чекКоррекции.isChecked());

                if (чекКоррекции.isChecked()) {
                    Параметры.put("типОперацииКоррекцииЧека", myPopupMenu.menuGetValue(типОперацииКоррекцииЧека));
                    Параметры.put("датаПредписания", датаПредписания.getText().toString().trim());
                    Параметры.put("номерПредписания", номерПредписания.getText().toString().trim());
                }

            } catch (JSONException e) {
            }

            // Payment parts in currency units, read from the fields with empty taken as zero.
            double С = 0, Е = 0, АВ = 0, КР = 0, ВП = 0;

            if (!Наличными.getText().toString().equals("")) {
                С = AddTovar.число(Наличными);
            }
            if (!Безналиными.getText().toString().equals("")) {
                Е = AddTovar.число(Безналиными);
            }
            if (!АвансПогашение.getText().toString().equals("")) {
                АВ = AddTovar.число(АвансПогашение);
            }
            if (!Кредит.getText().toString().equals("")) {
                КР = AddTovar.число(Кредит);
            }
            if (!Встреч_Предоплатой.getText().toString().equals("")) {
                ВП = AddTovar.число(Встреч_Предоплатой);
            }

            //если сумма не введена, считаем оплату наличными без сдачи
            if (С == 0 & Е == 0) {
                // The amount due, rounded with AppState.округлить, becomes cash, so the check is
                // paid in cash with zero change.
                С = AppState.округлить(РасчетК_Оплате()) * 100 / 100;
            }

            //суммы в копейках
            JSONObject Оплата = new JSONObject();
            // Each part is scaled to kopecks and rounded before the cast to long, so 150.5 becomes
            // 15050.
            try {
                Оплата.put("cash", (long) AppState.округлить(С * 100));
                Оплата.put("ecash", (long) AppState.округлить(Е * 100));
                Оплата.put("prepayment", (long) AppState.округлить(АВ * 100));
                Оплата.put("credit", (long) AppState.округлить(КР * 100));
                Оплата.put("consideration", (long) AppState.округлить(ВП * 100));
            } catch (JSONException e) {
            }

            //предпочтительно телефон (без форматирования), иначе электронная почта
            String РеквизитыПокупателя =
                    (!AppState.Покупатель_ЭлПочта.equals("")) | (!AppState.Покупатель_Телефон.equals(""))
                            ? (!AppState.Покупатель_Телефон.equals("")) ? AppState.Покупатель_Телефон.replace("(", "").replace(")", "").replace("-", "").replace(" ", "") : (!AppState.Покупатель_ЭлПочта.equals("")) ? AppState.Покупатель_ЭлПочта : ""
                            : "";

            // Carries payments, buyer contact, free receipt text and the internet flag as 1 or 0.
            // The contact prefers the phone with brackets, dashes and spaces removed, e.g. "(900)
            // 12-34" gives "9001234"; otherwise the e-mail as is, or an empty string.
            JSONObject другое = new JSONObject();
            try {
                другое.put("Оплата", Оплата);
                другое.put("РеквизитыПокупателя", РеквизитыПокупателя);
                другое.put("произвольнаяСтрока", строкаДляЧека);
                другое.put("InternetSale", B24 ? 1 : 0);
            } catch (JSONException e) {
            }

            ErrMessage результат = AppState.kkt.TekKKT.ПробитьЧек(Параметры.toString(), "", другое.toString());

            // Returns at once on any error except 5001 with a non-empty answer; that case, where
            // the device went silent after the command, and success go on to build the check
            // record.
            if (результат.KOD != 0 && (результат.KOD != 5001 || результат.InputStringFromKKT.toString().equals(""))) {
                return результат;
            }

            //Пробитый чек
            JSONObject Чек = null;
            try {
                // The device answer is parsed as JSON and extended with the amounts and the form
                // settings.
                Чек = new JSONObject(результат.InputStringFromKKT);

                Чек.put("СуммаЧека", AppState.К_Оплате);
                // Cash is stored net of change, e.g. 500 handed over on 430 due is stored as 430.
                Чек.put("наличные", С-Сдача());
                Чек.put("безналичные", Е);
                Чек.put("аванс", АВ);
                Чек.put("кредит", КР);
                Чек.put("встреч_предоплатой", ВП);
                Чек.put("ДопРеквизитЧека", ДопРеквизитЧека);
                Чек.put("СНО", myPopupMenu.menuGetValue(СНО));

                Чек.put("Покупатель_Наименование", AppState.Покупатель_Наименование);
                Чек.put("Покупатель_ИНН", AppState.Покупатель_ИНН);

                Чек.put("чекКоррекции", чекКоррекции.isChecked() ? 1 : 0);
                if (чекКоррекции.isChecked()) {
                    Чек.put("типОперацииКоррекцииЧека", myPopupMenu.menuGetValue(типОперацииКоррекцииЧека));
                    Чек.put("датаПредписания", датаПредписания.getText().toString().trim());
                    Чек.put("номерПредписания", номерПредписания.getText().toString().trim());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            //касса не ответила: данные чека передаются кассиру для подтверждения
            if (результат.KOD != 0) {
                // On 5001 the built record replaces the device answer so the confirmation dialog
                // can save it; nothing is written to the database here.
                if (результат.KOD == 5001) {
                    результат.InputStringFromKKT = Чек.toString();
                }
                return результат;
            }

            // Opens the database when no shared instance exists yet, then stores the record.
            if (AppState.db == null) {
                AppState.db = new DB(activity);
                AppState.db.open();
            }
            AppState.db.ДобавитьЧек(Чек.toString());

            // In no-print mode, code 9999 carries check number, shift, date with T replaced by a
            // space, and sum; a missing key leaves its part empty.
            if (beznalIntrnet_NOT_PrintCheck) {
                String shiftNum = "", checkNum = "", СуммаЧека = "", dateTime = "";
                try {
                    shiftNum = Чек.getString("shiftNum");
                    checkNum = Чек.getString("checkNum");
                    СуммаЧека = Чек.getString("СуммаЧека");
                    dateTime = Чек.getString("dateTime").replace("T", " ");
                } catch (JSONException e) {
                }
                return new ErrMessage(9999,
                        "ЧЕК: " + checkNum + "/" + shiftNum + "  "
                                + dateTime
                                + "\nСУММА: " + СуммаЧека);

            } else {
                return new ErrMessage(0, "Успешно выполнено.");
            }
        }

        //-------------------------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
            // Non-cancelable, so the form cannot be used while the device is working;
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Операция на кассе");
            progressDialog.setMessage("Подождите, пробивается чек на кассе...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        //-------------------------------------------------------------------------------------------

        @Override
        protected void onPostExecute(ErrMessage result) {
            // Code 0 closes the form through the handler; 9999 shows the summary and hands the
            // handler to the dialog; 5001 with data asks the cashier; any other code, including
            // 5001 with an empty answer, shows an alert.
            progressDialog.dismiss();
            if (result.KOD == 0) {
                handler.sendEmptyMessage(1);
            } else if (result.KOD == 9999) {
                result.showAlertDialog(activity, handler);
            } else if (result.KOD == 5001) {
                if (result.InputStringFromKKT.toString().equals("")) {
                    result.showAlertDialog(activity);
                } else {
                    ПереспроситьКассира_О_ПробитииЧека(result);
                }
            } else {
                result.showAlertDialog(activity);
            }

        }// конец onPostExecute
    }

    //=======================================
    class myPopupMenu_1 extends my_PopupMenu {
        /**
         * Adds screen rules to the shared popup helper: which tax system entries are enabled, and
         * what happens after a pick.
         */
        public myPopupMenu_1(Activity activity) {
            super(activity);
        }

        @Override
        public PopupMenu popupMenu_loop(EditText ET, PopupMenu PopupMenu) {
            if (ET.getId() == СНО.getId()) {

                BitSet МассивСно = AppState.getBitSetFromInt(AppState.kkt.TekKKT.getTaxSystem());

                for (int i = 0; i < PopupMenu.getMenu().size(); i++) {
                    // Applies only to the tax system field: the entry whose title equals the
                    // fourth item of Tabs_new.getSNO() is always disabled; with the device setting
                    // on, entries whose index i is not set in the registered bit set are disabled
                    // as well.
                    if (PopupMenu.getMenu().getItem(i).getTitle().equals(Tabs_new.getSNO().get(3))) {
                        PopupMenu.getMenu().getItem(i).setEnabled(false);
                    }

                    //если ВКЛ настройка ККТ использовать только зарегистрированное СНО...
                    if (AppState.kkt.TekKKT.ПолучитьПараметр_B("использоватьТолькоЗарегистрированныеСНО")) {
                        if (!МассивСно.get(i)) {
                            PopupMenu.getMenu().getItem(i).setEnabled(false);
                        }
                    }
                }
            }
            return PopupMenu;
        }

        @Override
        public void on_MenuItemClick(EditText editText, MenuItem item) {
            // After a tax system pick, the registration check refreshes the field error.
            if (editText.getId() == СНО.getId()) {
                приВыбореСно();
            }
            // Type 0 disables the prescription number and type 1 enables it, in line with
            // кн_Оплата, which requires the number only for type 1.
            if (editText.getId() == типОперацииКоррекцииЧека.getId()) {
                if (menuGetValue(типОперацииКоррекцииЧека) == 0) {
                    номерПредписания.setEnabled(false);
                } else {
                    номерПредписания.setEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //события от HID-сканера на этой форме игнорируются
        if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)){
            // Returning true consumes key events whose device descriptor equals
            // AppState.kkt.idHidScaner, so scanner input reaches neither the fields nor onKeyDown;
            // other events are dispatched normally.
            if (event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
