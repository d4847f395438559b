/*
 * Holds one payment entry: a long summa, an int flag and two strings; only a no-args constructor
 * exists, so values come from setters.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.Data;

@Data
public class Non_CashPayment {
    private long summa;
    private int paymentMethodFlag;
    private String identifiers;
    private String additionalInformation;

    public long getSumma() {
        return summa;
    }

    public int getPaymentMethodFlag() {
        return paymentMethodFlag;
    }

    public String getIdentifiers() {
        return identifiers;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }
}
