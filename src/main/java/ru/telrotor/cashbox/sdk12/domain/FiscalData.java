/*
 * Holds fiscal values for a document; with no constructor annotation only a no-args constructor
 * exists, so values are set through setters, and wrapper types let each be null.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.Data;

@Data
public class FiscalData {

    private Long fd;
    private Long fpd;
    private Integer session;
    private Integer receipt;
    private String datetime;

    public Long getFd() {
        return fd;
    }

    public Long getFpd() {
        return fpd;
    }

    public Integer getSession() {
        return session;
    }

    public Integer getReceipt() {
        return receipt;
    }

    public String getDatetime() {
        return datetime;
    }
}
