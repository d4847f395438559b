/*
 * Hosts a camera barcode scanner. onCreate builds the view, hides the flashlight button when the
 * device has no flash, and hands the view to a CaptureManager that reads the starting intent and
 * starts decoding. Each lifecycle, permission and save-state callback is passed on to that manager
 * after the superclass call, so the camera and decoding follow the activity's state. The
 * flashlight button and the torch callbacks share the button text as the only record of whether
 * the light is on.
 */
package ru.brivoria.mecr_pos_lite.scanner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import ru.brivoria.mecr_pos_lite.R;

/**
 * Сканирование штрихкода камерой (zxing). Запускается через IntentIntegrator; прочитанный код
 * CaptureManager возвращает результатом активити (IntentIntegrator.parseActivityResult).
 * Кнопка switch_flashlight включает и выключает подсветку, если она есть в устройстве.
 */
public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private Button switchFlashlightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // The listener is set before any torch change, so onTorchOn and onTorchOff can keep the
        // button text in step from the start.
        barcodeScannerView.setTorchListener(this);
        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            switchFlashlightButton.setVisibility(View.GONE);
        }
        capture = new CaptureManager(this, barcodeScannerView);
        // This must run before decode, because it takes the scan options from the starting intent
        // and from the saved state.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the scanner view first; only keys it does not consume reach the
        // default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public void switchFlashlight(View view) {
        // The button's current text decides the action: the torch is switched on while the text
        // reads the turn-on label, and off otherwise. The text itself changes only in the torch
        // callbacks below.
        if (getString(R.string.turn_on_flashlight).equals(switchFlashlightButton.getText().toString())) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }

    @Override
    public void onTorchOn() {
        switchFlashlightButton.setText(R.string.turn_off_flashlight);
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setText(R.string.turn_on_flashlight);
    }
}
