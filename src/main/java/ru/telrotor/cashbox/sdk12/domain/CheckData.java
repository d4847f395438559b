/*
 * Holds the fields of one receipt as a mutable bean. Lombok's @Data generates accessors, equals,
 * hashCode and toString over all fields, and @AllArgsConstructor takes every field in declaration
 * order, so reordering fields changes that constructor's parameter order.
 */
package ru.telrotor.cashbox.sdk12.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.CheckOperationDetails;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.ClientInfo;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.IndAttribute;

/**
 * Данные чека
 */
@Data
@AllArgsConstructor
@EqualsAndHashCode
public class CheckData
{
    private String pointAddress;
    private String pointPlace;
    private String cashier;
    private String cashierInn;
    private int taxSystem;
    private int calculationType;
    private String userMailOrPhone;
    private ClientInfo clientInfo;
    private long payCash;
    private long payElectron;
    private long payDeposit;
    private long payCredit;
    private long payBarter;
    private String numberAutomatic;
    private String addRequisite;
    private String addUserRequisiteName;
    private String addUserRequisiteValue;
    private boolean noPrinting;
    private boolean forceOpenCloseSession;
    private List<PrintFrag> fragments;
    private List<IndAttribute> indAttribute;
    private String senderEmail;
    private CheckOperationDetails checkOperationDetails;
    private int internetPaymentSign;
    /**
     * Typed as ArrayList rather than List, so the generated all-args constructor and setter accept
     * only an ArrayList.
     */
    private ArrayList<Non_CashPayment> non_CashPayments;
    private int timeZone;

    /**
     * Leaves every field at its Java default, so the three lists stay null rather than empty and
     * callers must check them before iterating.
     */
    public CheckData()
    {
        // Assigns the same null the field already holds by default.
        clientInfo = null;
    }
}
