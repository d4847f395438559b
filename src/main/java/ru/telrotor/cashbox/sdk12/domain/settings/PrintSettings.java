package ru.telrotor.cashbox.sdk12.domain.settings;

import lombok.Data;

/**
 * Настройки печатающего устройства оборудования, которые задаются пользователем.
 *
 */
@Data
public class PrintSettings {
    /**
     * Малый размер шрифта (меньше среднего)
     */
    public static final int SmallFontSize = 0;
    /**
     * Средний размер шрифта
     */
    public static final int MiddleFontSize = 1;
    /**
     * Большой размер шрифта (больше маленького и среднего)
     */
    public static final int LargeFontSize = 2;

    /**
     * Размер шрифта печати
     */
    private int fontSize;
    /**
     * Верхний колонтитул чека
     */
    private String receiptHeader;
    /**
     * Нижний колонтитул чека
     */
    private String receiptFooter;

    /**
     * Конструктор с параметрами
     * @param fontSize - размер шрифта печати
     * @param receiptHeader - верхний колонтитул чека
     * @param receiptFooter - нижний колонтитул чека
     */
    public PrintSettings(int fontSize, String receiptHeader, String receiptFooter) {
        // The font size is not checked against the three constants, and the header and footer may
        // be null.
        this.fontSize = fontSize;
        this.receiptHeader = receiptHeader;
        this.receiptFooter = receiptFooter;
    }

    /**
     * Конструктор по-умолчанию
     */
    public PrintSettings() {
        // Defaults to the middle font with empty header and footer strings rather than null.
        this.fontSize = MiddleFontSize;
        this.receiptHeader = "";
        this.receiptFooter = "";
    }
}
