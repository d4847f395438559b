/*
 * Describes a piece of text with align, size, decoration and QR flag; there is no no-args
 * constructor, so callers must pass all five values in field order.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Setter
@AllArgsConstructor
public class PrintFrag {
    private String text;
    private int align;
    private int size;
    private int decoration;
    /**
     * Lombok drops the "is" prefix of a boolean field, so the generated setter is setQRCode.
     */
    private boolean isQRCode;

    public String getText() {
        return text;
    }

    public int getAlign() {
        return align;
    }

    public int getSize() {
        return size;
    }

    public int getDecoration() {
        return decoration;
    }

    public boolean isQRCode() {
        return isQRCode;
    }
}
