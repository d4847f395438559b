/*
 * Holds one result as a numeric code, a text and the raw device answer, and turns it into a
 * blocking alert dialog. response_processing fills these fields from a JSON reply, and
 * showAlertDialog later picks the title and icon from KOD. Pressing OK first runs a follow-up
 * check: for code 113 on a KKT_Mercury_105F it offers to resume printing. That resume call runs on
 * a background thread through AppState.coreService and reports any error with a new ErrMessage,
 * built and shown on the UI thread.
 */
package ru.brivoria.mecr_pos_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.RemoteException;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;

public class ErrMessage {
    /**
     * Zero means no error: showAlertDialog then shows the message with no title or icon.
     */
    public int KOD;
    public String Message;
    public String InputStringFromKKT;

    public ErrMessage() {
        KOD = 0;
        Message = "";
        InputStringFromKKT = "";
    }

    public ErrMessage(int errKOD, String errMessage, String inputStringFromKKT) {
        KOD = errKOD;
        Message = errMessage;
        InputStringFromKKT = inputStringFromKKT;
    }

    public ErrMessage(int errKOD, String erroMessage) {
        KOD = errKOD;
        Message = erroMessage;
        InputStringFromKKT = "";
    }

    /**
     * Needs a JSON object with an int "result" and a string "description". A null input leaves
     * every field as it was, and the method returns this so a call can be chained straight into
     * showAlertDialog.
     */
    public ErrMessage response_processing(String InpuString) {
        // обрабатывает InputString
        if (InpuString != null) {
            try {
                JSONObject json_otvet = new JSONObject(InpuString);
                KOD = json_otvet.getInt("result");
                Message = json_otvet.getString("description");
                InputStringFromKKT = InpuString;
            } catch (JSONException e) {
                // Any parse failure, including a missing key after "result" was already read,
                // overwrites KOD with 3009 but still keeps the raw text for inspection.
                KOD = 3009;
                Message = "Ошибка обработки данных от ККТ";
                InputStringFromKKT = InpuString;
            }
        }
        return this;
    }

    public void ClearVariable() {
        KOD = 0;
        Message = "";
        InputStringFromKKT = "";
    }

    // вывод прямоугольного сообщения с кодом ошибки и расшифровкой
    public void showAlertDialog(Activity activity) {
        showAlertDialog(activity, false, null);
    }

    public void showAlertDialog(Activity activity, boolean FromKKT) {
        showAlertDialog(activity, FromKKT, null);
    }

    public void showAlertDialog(Activity activity, Handler handler) {
        showAlertDialog(activity, false, handler);
    }

    /**
     * Handler may be null; when given, it gets message 1 after OK, so the caller learns when the
     * user closed the dialog.
     */
    public void showAlertDialog(Activity activity, boolean FromKKT, Handler handler) {

        Activity activity_local = activity;

        // A null or empty message shows nothing at all, so callers can pass a cleared ErrMessage
        // without a check.
        if (Message == null) {
            return;
        }


        if (Message.equals("")) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity_local);
        alertDialog.setMessage("" + Message);

        if (KOD != 0) {

            if (!FromKKT) {

                // Codes 1 to 255 also show their low byte in hex, e.g. KOD 113 gives the title
                // "Ошибка (113 (71h)) ".
                if (KOD > 0 && KOD < 256) {
                    alertDialog.setTitle("Ошибка (" + KOD + " (" + String.format("%02Xh", KOD & 0xFF) + ")) ");
                } else if (KOD == 3050) {
                    alertDialog.setTitle("Ошибка");
                } else if (KOD == 9999) {
                    alertDialog.setTitle("Успешное пробитие чека");
                } else {
                    alertDialog.setTitle("Ошибка (" + KOD + ")");
                }
            } else {
                alertDialog.setTitle("Ошибка от ККТ (" + KOD + ")");
            }

            if (KOD == 9999)
                alertDialog.setIcon(activity_local.getDrawable(R.drawable.check_circle));
            else
                alertDialog.setIcon(activity_local.getDrawable(R.drawable.error_24));
        }

        // Not cancelable, so only OK can close it and the follow-up in the click handler always
        // runs.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs before the handler is told, so the resume-printing offer appears before the
                // caller continues.
                ЗавершитьПечать(activity_local);
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();

        alert.show();

    }

    private void ЗавершитьПечать(Activity activity) {

        // Compares the simple class name of the current device object, so only that exact class
        // qualifies and a subclass does not.
        if (!AppState.kkt.TekKKT.getClass().getSimpleName().equals("KKT_Mercury_105F")) {
            return;
        }
        if (KOD != 113){
            return;
        }


        final Activity activity_local = activity;



        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity_local);
        alertDialog.setTitle("Предложение");
        alertDialog.setMessage("Если Вы вставили бумагу и хотите, чтобы сейчас выполнилась печать последнего документа, сформированного ККТ, то нажмите на кнопку НАПЕЧАЧТАТЬ. В случае отмены данная команда доступна в Меню\\Настройки на главном окне.");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("НАПЕЧАЧТАТЬ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog mProgress = new ProgressDialog(activity_local);
                mProgress.setMessage("Подождите...");
                mProgress.setCancelable(false);
                mProgress.show();
                // A new pool is made on each click; the call may block, so it stays off the UI
                // thread while the progress dialog is up.
                ExecutorService executor = Executors.newCachedThreadPool();
                executor.submit(() -> {
                    try {
                        AppState.coreService.continuePrinting();
                    } catch (RemoteException e) {
                        activity_local.runOnUiThread(()->new ErrMessage(2050, e.getMessage()).showAlertDialog(activity));
                    } catch (CommandExecutionException e) {
                        // Device errors keep their own error code. A resumed print that fails
                        // again with 113 on this device therefore leads, after OK, to the same
                        // offer once more.
                        Objects.requireNonNull(activity).runOnUiThread(() -> new ErrMessage(e.getErrorCode(),e.getMessage()).showAlertDialog(activity));
                    } catch (RuntimeException e) {
                        // Any other failure (no service, a bad answer) is shown with code 2050 too.
                        Objects.requireNonNull(activity).runOnUiThread(() -> new ErrMessage(2050, e.toString()).showAlertDialog(activity));
                    }

                    // Runs after every caught exception, so the progress dialog closes on
                    // success and on any failure.
                    Objects.requireNonNull(activity).runOnUiThread(() -> mProgress.dismiss());
                });


                dialog.dismiss();

            }
        });

        alertDialog.setNegativeButton("Отмена", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog alert = alertDialog.create();

        alert.show();

    }
}
