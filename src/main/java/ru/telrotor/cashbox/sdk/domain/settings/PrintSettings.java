package ru.telrotor.cashbox.sdk.domain.settings;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * контейнер настроек печати
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PrintSettings
{
    /**
     * Размер маленького шрифта
     */
    public static final int SmallFontSize = 0;
    /**
     * Размер среденего шрифта
     */
    public static final int MiddleFontSize = 1;
    /**
     * Размер большого шрифта
     */
    public static final int LargeFontSize = 2;

    /**
     * Размер шрифта
     */
    private int fontSize = MiddleFontSize;
    /**
     * Заголовок чека
     */
    private String receiptHeader = "";
    /**
     * Окончание чека
     */
    private String receiptFooter = "";
}
