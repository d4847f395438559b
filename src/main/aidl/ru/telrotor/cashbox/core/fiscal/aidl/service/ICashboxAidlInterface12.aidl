// The contract with the cashbox core app (FFD 1.2): JSON in, JSON out.
package ru.telrotor.cashbox.core.fiscal.aidl.service;

interface ICashboxAidlInterface12 {
    void init();
    String processRegister(String registerData);
    String processOpenSession(String cashier, String cashierInn, String p3, String p4, String p5, String p6, boolean p7);
    String processCloseSession(String cashier, String cashierInn, String p3, String p4, String p5, String p6, boolean p7);
    String processPrintCheck(String checkData, String p2);
    String processCalculationReport(String p1, String p2, String p3, String p4);
    String processPrintCheckCorrection(String p1, String p2, String p3);
    String getDeviceInfo();
    String getRegisterData();
    String processCloseFiscalDocument(String p1, String p2, String p3, String p4, String p5, String p6);
    String processOfdTicketFiscalDocument(long number);
    String processAnyReportFiscalDocument(long number, boolean fromArchive);
    String readSettings();
    String saveSettings(String settings);
    String processClearFiscal();
    String diagnosticReport();
    String continuePrinting();
    String incomingCash(long sum);
    String extractCash(long sum);
    String incomingCashExt(long sum, String p2, String p3);
    String extractCashExt(long sum, String p2, String p3);
    String xReport();
    String makeEncashment();
    String printFragments(String fragments);
    String getSessionStateNow();
    String processRegistrationReportShortDocument(long number);
    String getInformationExchangeState();
    String processCloseSessionAutoEncashment(String p1, String p2, boolean p3, boolean p4);
    String getCurrentMoneyValue();
    String checkMarkingCode(String code);
    String getMarkingCodeCheckResult();
    String acceptMarkingCode();
    String rejectMarkingCode();
    String clearMarkingCodeValidationTable();
    String generateNotificationsOffline();
    String confirmationNotificationsOffline(String p1);
}
