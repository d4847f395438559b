/*
 * A Material text field that checks key events before the soft keyboard sees them, so input from a
 * hardware HID scanner can be taken out of the typing stream. It reads the shared AppState.kkt
 * each time a key event arrives, so a change to the scanner settings there takes effect on the
 * next key.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public class EditTextEx extends TextInputEditText {
    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }


    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // A scanner object that consumes the event ends it here; if it declines, the descriptor
        // check below is skipped and the key goes on to the field as usual.
        if (AppState.kkt.scannerHid != null) {
            if (AppState.kkt.scannerHid.dispatchKeyEvent(event)) {
                return true;
            }
        }
        else if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)) {
            // With no scanner object, keys from the device whose descriptor matches idHidScaner
            // are swallowed, so scanner input never lands in this field.
            if (event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
                return true;
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
