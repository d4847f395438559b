package ru.telrotor.cashbox.sdk12.domain.ffd_12;

import lombok.Data;

/**
 * Отраслевой реквизит
 */
@Data
public class IndAttribute {
    /**
     * Идентификатор ФОИВ
     */
    private String idFOIV;
    /**
     * Дата документа основания
     */
    private String docDate;
    /**
     * Номер документа основания
     */
    private String docNum;
    /**
     * Значение реквизита
     */
    private String value;
}
