/*
 * Carries the cashbox's cash amount as a Lombok data object.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Данные о денежных средствах
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CashboxMoneyInformation
{
    /**
     * Kept as a whole-number long.
     */
    private long cashValue;
}
