/*
 * Holds a marking-code check answer. Lombok @Data generates its accessors, equals, hashCode and
 * toString.
 */
package ru.telrotor.cashbox.sdk12.domain.ffd_12;

import lombok.Data;

@Data
public class AnswCheckMarkingCode {
    private boolean OnlineCheckRun;
    private int OnlineCheckNotRunErr;
    private byte[] MarkCode;
    private int MarkCodeType;
    private int ProdCodeType;
    private byte[] ProdCode;
    private int FNCheckRes;
    private int FNCheckVal;
}
