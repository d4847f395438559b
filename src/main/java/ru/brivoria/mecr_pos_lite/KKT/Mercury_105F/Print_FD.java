/*
 * An Android screen that asks the cash register service to reprint a fiscal document whose number
 * the user types in. onCreate reads two flags from the launching intent; they set the title and
 * hint and later pick which service call the print button makes. The button handler first checks
 * that at least one of the two service bindings exists, then shows a wait dialog and runs the call
 * on a background thread. The service is chosen by the class of AppState.kkt.TekKKT, and errors
 * and the dialog's dismissal are posted back to the UI thread.
 */
package ru.brivoria.mecr_pos_lite.KKT.Mercury_105F;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.Executors;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F_12;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

public class Print_FD extends AppCompatActivity {
    /**
     * Passed to processAnyReportFiscalDocument as its archive argument; it has no effect when
     * isRegistration is true.
     */
    private boolean isArchive;
    private boolean isRegistration;
    /*
    * Исполняет роль диалогового окна ожидания выполнения длительных запросов к фискальнику
    * */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_fd);
        Intent cameFrom = getIntent();
        // Missing extras default to false, so a plain launch prints a fiscal report by number.
        isArchive = cameFrom.getBooleanExtra("isArchive", false);
        isRegistration = cameFrom.getBooleanExtra("isRegistration", false);
        if (isRegistration)
        {
            setTitle(R.string.title_fiscal_report_from_registration);
            // The hint is set on the layout wrapper printFD_НомерФД1, while кн_Печать reads the
            // text from printFD_НомерФД.
            TextInputLayout til = findViewById(R.id.printFD_НомерФД1);
            til.setHint("Порядковый номер отчета о регистрации");
        }
        else
        {
            setTitle(isArchive ? R.string.title_fiscal_report_from_archive_activity : R.string.title_fiscal_report_by_number_activity);
        }
    }

    /**
     * Печать фискального документа по введённому номеру
     * @param view
     */
    public void кн_Печать(View view) {
        // If neither service is bound, an alert is shown and nothing is sent.
        if (!isKktCoreConnected())
            return;
        TextInputEditText textInputEditText = findViewById(R.id.printFD_НомерФД);

        // Kept in a field so the background task's finally block can dismiss it; it is not
        // cancellable, so the user cannot leave it while the call runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Подождите...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The service call blocks, so it runs off the UI thread; each tap creates a new thread
        // pool.
        Executors.newCachedThreadPool().submit(() -> {
            try {
                // KKT_Mercury_105F goes to coreService and KKT_Mercury_105F_12 goes to
                // coreService12; any other TekKKT type sends nothing and only closes the dialog.
                if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F){
                    if (isRegistration)
                    {
                        // Long.valueOf turns "12" into 12L; empty or non-numeric text throws
                        // NumberFormatException, which the RuntimeException branch reports with
                        // code 2050.
                        AppState.coreService.processRegistrationReportShortDocument(Long.valueOf(textInputEditText.getText().toString()));
                    }
                    else
                        AppState.coreService.processAnyReportFiscalDocument(Long.valueOf(textInputEditText.getText().toString()), isArchive);
                }
                else if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12){
                    if (isRegistration)
                    {
                        AppState.coreService12.processRegistrationReportShortDocument(Long.valueOf(textInputEditText.getText().toString()));
                    }
                    else
                        AppState.coreService12.processAnyReportFiscalDocument(Long.valueOf(textInputEditText.getText().toString()), isArchive);
                }
            } catch (RemoteException e) {
                runOnUiThread(() -> new ru.brivoria.mecr_pos_lite.ErrMessage(2050, e.getMessage()).showAlertDialog(Print_FD.this));
            } catch (ru.telrotor.cashbox.sdk12.exception.CommandExecutionException e){
                // Device command failures carry their own error code, which is shown instead of
                // 2050.
                runOnUiThread(() -> new ErrMessage(e.getErrorCode(), e.getMessage()).showAlertDialog(Print_FD.this));
            } catch (RuntimeException e) {
                runOnUiThread(() -> new ErrMessage(2050, e.getMessage()).showAlertDialog(Print_FD.this));
            } finally {
                // Runs after success or any caught error, so the dialog always closes once the
                // call returns or fails.
                runOnUiThread(() -> progressDialog.dismiss());
            }
        });
    }

    /**
     * Returns true if either service is non-null; it does not check that the bound service matches
     * the TekKKT type.
     */
    private boolean isKktCoreConnected(){
        if (AppState.coreService == null && AppState.coreService12 == null)
        {
            new ErrMessage(2050, "Внутренняя ошибка ККТ. Перезагрузите ККТ, при повторном появлении ошибки обратитесь к разработчику ККТ").showAlertDialog(Print_FD.this);
            return false;
        }
        else
            return true;
    }
}
