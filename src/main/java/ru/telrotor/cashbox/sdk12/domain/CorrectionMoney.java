/*
 * Lombok data holder for correction amounts, all as long values: one per payment kind, then sums
 * grouped by VAT rate.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class CorrectionMoney {
    private long payCash;
    private long payElectron;
    private long payDeposit;
    private long payCredit;
    private long payBarter;

    /**
     * The all-args constructor follows this declaration order, so moving fields shifts its
     * parameters.
     */
    private long sum_for_nds_20;
    private long sum_for_nds_10;
    private long sum_for_nds_0;
    private long sum_for_nds_free;

    private long sum_for_nds_20_120;
    private long sum_for_nds_10_110;
}
