package ru.telrotor.cashbox.sdk12.domain;

import lombok.Data;

/**
 * Data for fiscal register
 */
@Data
public class RegisterData {

    /**
     * Registration type
     */
    private int registrationType;

    /**
     * Working mode
     */
    private int workMode;

    /**
     * Organisation tax system
     */
    private int orgTaxSystem;

    /**
     * Agent code
     */
    private int agent = 0;

    /**
     * Organisation name
     */
    private String orgName;

    /**
     * Organisation address
     */
    private String orgAddress;

    /**
     * Place of work
     */
    private String orgPlace;

    /**
     * Organisation INN
     */
    private String orgInn;

    /**
     * RNM number
     */
    private String rnm;

    /**
     * Automat number
     */
    private String automat;

    /**
     * OFD Name
     */
    private String ofdName;

    /**
     * OFD INN
     */
    private String ofdInn;

    /**
     * Sender e-mail
     */
    private String senderEmail;

    /**
     * User name
     */
    private String userName;

    /**
     * Excise
     */
    private boolean excise;

    /**
     * Gambling
     */
    private boolean gambling;

    /**
     * Lottery
     */
    private boolean lottery;

    /**
     * Reason: fiscal module
     */
    private boolean reasonFiscal;

    /**
     * Reason: OFD
     */
    private boolean reasonOfd;

    /**
     * Reason: requisites
     */
    private boolean reasonRequisites;

    /**
     * Reason: settings
     */
    private boolean reasonSettings;

    /**
     * Reason codes, first part
     */
    private long reasons_1_1;

    /**
     * Reason codes, second part
     */
    private long reasons_1_2;

    /**
     * Additional requisite
     */
    private String dopRekvizit_OR;

    /**
     * Additional data
     */
    private String dopDannye_OR;

    /**
     * Marked goods
     */
    private boolean markedGoods;

    /**
     * Lombard
     */
    private boolean lombard;

    /**
     * Insurance
     */
    private boolean insurance;

    /**
     * Printer is installed in Automat
     */
    private boolean printerInAutomat;

}
