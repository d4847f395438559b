/*
 * Runs the device's close-fiscal-report command after the user confirms it. The button handler
 * shows a confirmation dialog. On Yes, closeFnYes reads six text fields on the UI thread and makes
 * the remote call on a worker thread. Errors and cleanup are then posted back to the UI thread.
 * The close button is disabled after every attempt, success or failure, so this activity instance
 * can't send the command twice. Key events from the configured HID scanner are consumed.
 */
package ru.brivoria.mecr_pos_lite.KKT.Mercury_105F;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;
import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;

public class CloseFN  extends AppCompatActivity {
    /**
     * Kept as a field so the worker's finally block can disable it once the command has finished.
     */
    private TextView bt_CloseFN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_close_fn);

        setTitle("Закрытие ФН");

        bt_CloseFN = (TextView) findViewById(R.id.bt_CloseFN);
    }

    /**
     * Signature matches a layout onClick handler. The dialog can't be cancelled by back or by
     * tapping outside, so the user must pick Yes or Cancel, and only Yes starts the close.
     */
    public void кн_ЗакрытьФН(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Закрытие ФН")
                .setMessage("Действие приведет к закрытию ФН! Вы уверены, что хотите продолжить?")
                .setCancelable(false)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        closeFnYes();

                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a blocking progress dialog and reads all field values here on the UI thread. Only
     * plain strings are then handed to the worker, which makes the call that may block.
     */
    private void closeFnYes(){
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Закрытие ФН");
        dialog.setCancelable(false);
        dialog.show();

        TextInputLayout tiCashier = (TextInputLayout) findViewById(R.id.cashier);
        TextInputLayout tiCashierINN = (TextInputLayout) findViewById(R.id.cashierINN);
        TextInputLayout tiDopRekvOZFN = (TextInputLayout) findViewById(R.id.dopRekvOZFN);
        TextInputLayout tiDopDataOZFN = (TextInputLayout) findViewById(R.id.dopDataOZFN);
        TextInputLayout tiАдресРасчетов = (TextInputLayout) findViewById(R.id.АдресРасчетов);
        TextInputLayout tiМестоРасчетов = (TextInputLayout) findViewById(R.id.МестоРасчетов);

        // Requires every TextInputLayout to wrap an EditText; getEditText() returning null would
        // throw here, before the command is sent.
        String cashier = tiCashier.getEditText().getText().toString();
        String cashierINN = tiCashierINN.getEditText().getText().toString();
        String dopRekvOZFN = tiDopRekvOZFN.getEditText().getText().toString();
        String dopDataOZFN = tiDopDataOZFN.getEditText().getText().toString();
        String АдресРасчетов = tiАдресРасчетов.getEditText().getText().toString();
        String МестоРасчетов = tiМестоРасчетов.getEditText().getText().toString();

        // A new pool for each close. shutdown() right after submit lets the one task run to the
        // end and then lets its thread finish.
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(() -> {

            try {

                AppState.coreService12.processCloseFiscalReport(cashier, cashierINN, dopRekvOZFN, dopDataOZFN, АдресРасчетов, МестоРасчетов);

            } catch (RemoteException e) {

                runOnUiThread(() -> {
                    // A failure of the remote call itself is reported with code 2050, the same
                    // code used for other runtime failures below.
                    ErrMessage errm = new ErrMessage(2050, e.getMessage());
                    errm.showAlertDialog(CloseFN.this);
                });

            } catch (CommandExecutionException e) {

                runOnUiThread(() -> {
                    // A command rejected by the device keeps the device's own error code in the
                    // alert.
                    ErrMessage errm = new ErrMessage(e.getErrorCode(), e.getMessage());
                    errm.showAlertDialog(CloseFN.this);
                });

            } catch (RuntimeException e) {

                // Any other failure (no service, a bad answer) is shown too, with code 2050.
                runOnUiThread(() -> {
                    ErrMessage errm = new ErrMessage(2050, e.toString());
                    errm.showAlertDialog(CloseFN.this);
                });

            } finally {

                // Runs after any outcome. The progress dialog is always dismissed and the close
                // button disabled, even when an error alert was shown.
                runOnUiThread(() -> {

                    dialog.dismiss();
                    bt_CloseFN.setEnabled(false);

                });

            }

        });
        executorService.shutdown();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An event is consumed when its input device descriptor equals the configured scanner id,
        // so scanner keystrokes never reach the form fields. With no scanner id set, every event
        // goes to the default handling.
        if(!TextUtils.isEmpty(AppState.kkt.idHidScaner) && event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)){
            // Это событие от сканера, его никуда не передаем
            return true;
        }else {
            return super.dispatchKeyEvent(event);
        }
    }
}
