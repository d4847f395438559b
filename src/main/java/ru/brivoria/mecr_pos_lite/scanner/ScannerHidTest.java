package ru.brivoria.mecr_pos_lite.scanner;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Diagnostic variant. It locks onto whichever device sends the first key and keeps every character
 * except NUL and LF, CR included.
 */
public class ScannerHidTest {
    private Context context = null;
    private String inputDevice = null;
    private String buffer = "" ;
    private ProgressBar progressBar = null;
    private CountDownTimer timer = new CountDownTimer(1000, 1000) {

        public void onTick(long millisUntilFinished) {
        }

        // Nothing here cancels the timer when a scan ends: Enter comes as LF, which is not kept,
        // and the caller clears the buffer, and with it the timer, on Enter. So this fires, with
        // the hint about a missing CR suffix, one second after input that no Enter follows.
        public void onFinish() {
            clearBuffer();
            Toast.makeText(
                    context,
                    "Буфер сканера сброшен по таймауту. Возможно в настройках сканера отсутствует суффикс CR",
                    Toast.LENGTH_LONG)
                    .show();
        }
    };

    public ScannerHidTest(Context context){
        buffer  = "";
        this.context = context;
        progressBar = null;
    }

    public ScannerHidTest(Context context, ProgressBar progressBar){
        buffer  = "";
        this.context = context;
        this.progressBar = progressBar;
    }

    public String getBuffer (){
        return buffer;
    }

    public boolean dispatchKeyEvent (KeyEvent event) {
        String descriptor = (event.getDevice() != null) ? event.getDevice().getDescriptor() : "";
        if (inputDevice == null) {
            inputDevice = descriptor;
            clearBuffer();
        } else if (!inputDevice.equals(descriptor)) {
            inputDevice = descriptor;
            clearBuffer();
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // CR (13) is kept, so a correctly set suffix shows up at the end of getBuffer.
            if ((event.getUnicodeChar() != 0) && (event.getUnicodeChar() != 10)) {
                buffer = buffer + (char) event.getUnicodeChar();
                timer.cancel();
                timer.start();

                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return true;
    }

    public void clearBuffer(){
        buffer = "";
        timer.cancel();
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

}
