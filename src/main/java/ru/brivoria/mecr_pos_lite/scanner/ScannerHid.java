/*
 * Collects keystrokes from one HID barcode scanner, picked by its input device descriptor, and
 * delivers each finished scan to a Handler as a Message. The caller forwards key events to
 * dispatchKeyEvent, which keeps printable characters in the buffer and restarts a one-second timer
 * on each one. On Enter it sends the remapped buffer and clears it. The timer, clearBuffer and the
 * Enter path share the buffer and switch the progress bar and image between the scanning and idle
 * states.
 */
package ru.brivoria.mecr_pos_lite.scanner;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ScannerHid {
    private String inputDevice = null;
    private String buffer = "" ;
    private Handler handler;
    private ProgressBar progressBar = null;
    private ImageView imageView;
    /**
     * Restarted on every kept character, so it fires only after one second with no input, dropping
     * a partial scan that no Enter completed.
     */
    private CountDownTimer timer = new CountDownTimer(1000, 1000) {

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            clearBuffer();
        }
    };

    public ScannerHid(String inputDevice, ProgressBar progressBar, Handler handler){
        this.inputDevice = inputDevice;
        this.handler = handler;
        this.progressBar = progressBar;
    }
    /**
     * With no Handler, Enter delivers nothing and leaves the buffer as is until the timer clears
     * it.
     */
    public ScannerHid(String inputDevice, ProgressBar progressBar, ImageView imageView){
        this.inputDevice = inputDevice;
        this.progressBar = progressBar;
        this.imageView = imageView;
    }

    public ScannerHid(String inputDevice, ProgressBar progressBar, ImageView imageView, Handler handler){
        this.inputDevice = inputDevice;
        this.handler = handler;
        this.progressBar = progressBar;
        this.imageView = imageView;
    }

    public void setHandler(Handler handler){
        this.handler = handler;
    }

    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }

    public String getBuffer (){
        return processStreamHidScanner(buffer);
    }

    public boolean dispatchKeyEvent (KeyEvent event) {

        // Events from any other device, or with no descriptor configured, return false so the
        // caller can pass them on. Every event from the configured device returns true and is
        // consumed, key-up events included.
        if (TextUtils.isEmpty(inputDevice)) return false;
        if (event == null) return false;
        if (event.getDevice() == null) return false;
        if (event.getDevice().getDescriptor() == null) return false;
        if (!inputDevice.equals(event.getDevice().getDescriptor())) return false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Enter reports Unicode 10, and keys with no character report 0, so those fall through
            // to the key-code checks below instead of being stored.
            if ((event.getUnicodeChar() != 0) && (event.getUnicodeChar() != 10) && (event.getUnicodeChar() != 13)) {

                buffer = buffer + (char) event.getUnicodeChar();
                timer.cancel();
                timer.start();

                if(progressBar != null) {
                    if(progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if(imageView != null) {
                        if(imageView.getVisibility() != View.GONE) {
                            imageView.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // F8 has no Unicode character, so it reaches this branch and stores char 0x1D in
                // the buffer.
                if (event.getKeyCode() == KeyEvent.KEYCODE_F8){
                    buffer = buffer + (char) 0x0000001D;
                } else {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if(handler != null) {
                            // A bare Enter with an empty buffer sends nothing.
                            if (!TextUtils.isEmpty(buffer)) {
                                Message msg = handler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putString("Msg", getBuffer());
                                msg.setData(b);
                                handler.sendMessage(msg);
                                clearBuffer();
                            }
                        }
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
        if(imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public String processStreamHidScanner(String str) {
        String s1 = "ЙЦУКЕНГШЩЗФЫВАПРОЛДЯЧСМИТЬЁ/ХЪЖЭ/БЮ,йцукенгшщзфывапролдячсмитьё\\хъжэ\\бю.\"№;:?";
        String s2 = "QWERTYUIOPASDFGHJKLZXCVBNM~|{}:\"|<>?qwertyuiopasdfghjklzxcvbnm`\\[];'\\,./@#$^&";

        // Перевод символов, набранных в русской раскладке, обратно в латинскую
        for (int i = 0; i < str.length(); i++) {
            // The remap runs at most once, and only if some character has a code above 192. Every
            // character found in s1 is then replaced, including punctuation such as '/', ',' or
            // '.' that may have been typed in Latin.
            if (str.charAt(i) > 192) {
                String strOut = "";
                for (int i1 = 0; i1 < str.length(); i1++) {
                    boolean flag = false;
                    // s1 and s2 are matched by index, and only their first 77 positions are
                    // searched.
                    for (int i2 = 0; i2 < 77; i2++) {
                        if (str.charAt(i1) == s1.charAt(i2)) {
                            strOut += s2.substring(i2, i2 + 1);
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        strOut += str.substring(i1, i1 + 1);
                    }
                }
                str = strOut;
                break;
            }
        }
        // Turns the literal six-character text backslash-u-0-0-1-d into the single char 0x1D, the
        // same value that F8 inserts.
        str = str.replace("\\u001d",
                String.format("%s",(char) 0x0000001D));
        return str;

    }

}
