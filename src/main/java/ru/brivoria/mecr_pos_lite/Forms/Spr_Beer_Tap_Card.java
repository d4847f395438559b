/*
 * Edits one beer tap record. In edit mode it loads the name, keg mark and product by Запись_ID
 * from AppState.db.getBeerTap. When saving it calls setBeeTap with that id, or with 0 for a new
 * tap. The product is picked in Spr_Product started for a result, and ПоказатьТовар keeps idТовара
 * in step with the product field. The mark reaches the Марка field from typing, from the camera
 * result in onActivityResult, or from the scanner poller, which is bound to Марка in onResume and
 * released in onStop.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.scanner.CustomScannerActivity;

/**
 * Карточка пивного крана: наименование, товар из справочника и марка кеги. Марка вводится
 * сканером (карточка становится обслуживающей активити опроса сканера, BEER_TAP_CARD) или камерой
 * (CustomScannerActivity).
 */
public class Spr_Beer_Tap_Card extends AppCompatActivity {

    /**
     * Request code for the product picker. Every result also passes through the camera parser, so
     * only this code marks a product result.
     */
    private static final int ВЫБРАТЬ_ТОВАР = 1;

    /**
     * Read from the intent. Together with Запись_ID > 0 it decides whether a record is loaded and
     * whether saving passes Запись_ID or 0.
     */
    boolean РежимРедактирования = false;
    int Запись_ID = 0;
    /**
     * Id of the product shown in Товар. A value of 0 means no product is chosen, and saving is
     * blocked.
     */
    int idТовара = 0;

    private EditText Наименование;
    private EditText Товар;
    private EditText Марка;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spr_beer_tap_card);
        setTitle("Пивной кран");

        Наименование = findViewById(R.id.Beer_Tap_Card_TapName);
        Товар = findViewById(R.id.Beer_Tap_Card_Tovar);
        Марка = findViewById(R.id.Beer_Tap_Card_Mark);

        // In selection mode Spr_Product returns the tapped product's _id in the "Ответ" extra,
        // because this screen is its calling activity.
        Товар.setOnClickListener(view -> {
            Intent intent = new Intent(this, Spr_Product.class);
            intent.putExtra("РежимВыбора", true);
            startActivityForResult(intent, ВЫБРАТЬ_ТОВАР);
        });
        // Clearing goes through ПоказатьТовар(0), which resets the text and idТовара together.
        findViewById(R.id.Beer_Tap_Card_Tovar_Clear).setOnClickListener(view -> ПоказатьТовар(0));
        findViewById(R.id.Beer_Tap_Card_Marka_Clear).setOnClickListener(view -> Марка.setText(""));
        findViewById(R.id.Beer_Tap_Card__Камера).setOnClickListener(view ->
                new IntentIntegrator(this).setCaptureActivity(CustomScannerActivity.class).initiateScan());
        findViewById(R.id.Beer_Tap_Card__Камера).setVisibility(AppState.ЕстьКамераВУстройстве ? View.VISIBLE : View.GONE);

        РежимРедактирования = getIntent().getBooleanExtra("РежимРедактирования", false);
        Запись_ID = getIntent().getIntExtra("Запись_ID", 0);

        if (РежимРедактирования && Запись_ID > 0) {
            Cursor кран = AppState.db.getBeerTap(Запись_ID);
            if (кран.moveToFirst()) {
                Наименование.setText(кран.getString(кран.getColumnIndex("BEER_TAP_NAME")));
                Марка.setText(кран.getString(кран.getColumnIndex("BEER_TAP_MARK")));
                ПоказатьТовар(кран.getInt(кран.getColumnIndex("BEER_TAP_PRODUCT")));
            }
            кран.close();
        }
    }

    /**
     * Товар показывается как "(код) наименование", как в списке кранов.
     */
    private void ПоказатьТовар(int id) {
        // Resetting first means an id of 0, or one that is not found, leaves no stale product. For
        // example, id 5 missing from the database leaves idТовара 0 and an empty field.
        idТовара = 0;
        Товар.setText("");
        if (id <= 0) return;
        Cursor tov = AppState.db.ПолучитьТовар(id, 0);
        if (tov.moveToFirst()) {
            idТовара = id;
            Товар.setText("(" + tov.getString(tov.getColumnIndex("PROD_CODE")) + ") " + tov.getString(tov.getColumnIndex("PROD_NAME")));
        }
        tov.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only on RESULT_OK. IntentIntegrator.parseActivityResult returns null for
        // request codes other than its own, so the product result is not taken as a mark.
        if (requestCode == ВЫБРАТЬ_ТОВАР && resultCode == RESULT_OK) ПоказатьТовар(data.getIntExtra("Ответ", 0));
        // марка кеги, прочитанная камерой
        IntentResult скан = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (скан != null && скан.getContents() != null) Марка.setText(скан.getContents());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Сканированная строка (USB-сервис или HID-сканер) становится маркой кеги.
        AppState.опросСканераШК.обслуживать(this, AppState.опросСканераШК.ОбслуживающаяАктивити_Значения.BEER_TAP_CARD, Марка);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the claim that onResume makes on the scanner poller for BEER_TAP_CARD.
        AppState.опросСканераШК.отпустить(this, AppState.опросСканераШК.ОбслуживающаяАктивити_Значения.BEER_TAP_CARD);
    }

    public void кн_Сохранить(View view) {
        // Кран без товара нельзя выбрать при продаже (getBeerTap берёт BEER_TAP_PRODUCT > 0).
        if (Наименование.getText().toString().trim().equals("")) {
            Наименование.setError("Введите наименование крана");
            return;
        }
        if (idТовара == 0) {
            Товар.setError("Выберите товар");
            return;
        }
        // The name and mark are saved trimmed, and the mark may be empty. A non-zero KOD shows the
        // message and keeps the card open with its values.
        ErrMessage err = AppState.db.setBeeTap(РежимРедактирования ? Запись_ID : 0, Наименование.getText().toString().trim(), idТовара, Марка.getText().toString().trim());
        if (err.KOD != 0) {
            err.showAlertDialog(this);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // События HID-сканера собирает ScannerHid, в поля они не попадают.
        if (AppState.kkt.scannerHid != null && AppState.kkt.scannerHid.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
