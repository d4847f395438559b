/*
 * Rejects any edit whose resulting text would have more than digits characters after a point or
 * comma.
 */
package ru.brivoria.mecr_pos_lite;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Не даёт ввести больше заданного числа знаков после десятичной точки (или запятой).
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int digits;

    public DecimalDigitsInputFilter(int digits) {
        this.digits = digits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        int point = Math.max(result.indexOf('.'), result.indexOf(','));
        // Returning "" drops the typed text and null keeps it; with digits 2, typing 5 after
        // "1.23" leaves 3 digits after the point.
        if (point >= 0 && result.length() - point - 1 > digits) return "";
        return null;
    }
}
