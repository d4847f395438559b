package ru.telrotor.cashbox.sdk12.domain.ffd_12;

import lombok.Data;

/**
 * Параметры команды проверки кода маркировки
 */
@Data
public class CmdCheckMarkingCode {
    /**
     * Полный код маркировки
     */
    private byte[] MarkFull;
    /**
     * Планируемый статус товара
     */
    private int StatusPlanned;
    /**
     * Количество товара
     */
    private Double Count;
    /**
     * Числитель дробного количества
     */
    private int FractUp;
    /**
     * Знаменатель дробного количества
     */
    private int FractDown;
    /**
     * Мера количества
     */
    private int Measure;
    /**
     * Режим обработки
     */
    private int ProcessingMode = 0;
    /**
     * Таймаут ожидания ответа ОИСМ
     */
    private int TimeoutOISM = 30000;
}
