package ru.telrotor.cashbox.sdk12.domain;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.CmdCheckMarkingCode;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.IndAttribute;

/**
 * All-args constructor parameters follow field order, so reordering fields silently changes its
 * signature.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@ToString
public class CheckItem {
    private String productName;              //Наименование товара
    /**
     * Price and quantity are boxed and stay null after the no-args constructor, while primitive
     * fields start at zero.
     */
    private Double price;                    //Цена
    private Double quantity;                 //Количество
    private int nds;                         //НДС
    private int productAttribute;
    private int productCalcMethod;
    private AgentInfo agentInfo;             //Что то про ТОРГОВЫХ АГЕНТОВ
    private double exciseSum;                //Сумма акциза с товара
    private String additionalRequisite;      //Дополнительный реквизит предмета расчета
    private String country;                  //Код страны
    private String customDeclaration;        //Номер таможенной декларации
    private CmdCheckMarkingCode checkMarkingCode;
    private ArrayList<IndAttribute> indAttribute;
}
