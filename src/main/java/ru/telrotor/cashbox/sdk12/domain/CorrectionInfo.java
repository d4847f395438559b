/*
 * Lombok-generated data holder for a correction: its type, description, basis document date and
 * number, and print fragments.
 */
package ru.telrotor.cashbox.sdk12.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * parameters.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@ToString
public class CorrectionInfo {
    private int correctionType;          //тип коррекции
    private String correctionDescription;//описание коррекции
    private long docDate;                //дата документа основания
    private String docNumber;            //номер документа основания
    private List<PrintFrag> fragments;
}
