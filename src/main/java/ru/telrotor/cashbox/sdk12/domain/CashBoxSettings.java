package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.telrotor.cashbox.sdk12.domain.settings.OfdSettings;
import ru.telrotor.cashbox.sdk12.domain.settings.OismSettings;
import ru.telrotor.cashbox.sdk12.domain.settings.OkpSettings;
import ru.telrotor.cashbox.sdk12.domain.settings.PrintSettings;

/**
 * Контейнер с настройками ККМ
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CashBoxSettings
{
    /**
     * Контейнер с настройками ОФД
     */
    private OfdSettings ofdSettings;
    /**
     * Контейнер с настройками печати
     */
    private PrintSettings printSettings;

    /**
     * Контейнер с настройками ОИСМ (операторы идентификации)
     */
    private OismSettings oismSettings;

    /**
     * Контейнер с настройками OKP
     */
    private OkpSettings okpSettings;
}
