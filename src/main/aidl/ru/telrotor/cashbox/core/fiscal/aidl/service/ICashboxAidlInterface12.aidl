// The contract with the cashbox core app (FFD 1.2): JSON in, JSON out.
package ru.telrotor.cashbox.core.fiscal.aidl.service;

interface ICashboxAidlInterface12 {
    void init();
    String processRegister(String registerData);
    String processOpenSession(String userName, String cashier, String cashierRequisite, String cashierInn, String addUserAttr, String addAttr, boolean printDoc);
    String processCloseSession(String userName, String cashier, String cashierRequisite, String cashierInn, String addUserAttr, String addAttr, boolean printDoc);
    String processPrintCheck(String checkData, String checkItems);
    String processCalculationReport(String cashier, String cashierRequisite, String cashierInn, String addData);
    String processPrintCheckCorrection(String checkData, String checkItems, String correctionInfo);
    String getDeviceInfo();
    String getRegisterData();
    String processCloseFiscalDocument(String userName, String cashier, String cashierRequisite, String cashierInn, String addUserAttr, String addAttr);
    String processOfdTicketFiscalDocument(long number);
    String processAnyReportFiscalDocument(long number, boolean fromArchive);
    String readSettings();
    String saveSettings(String settings);
    String processClearFiscal();
    String diagnosticReport();
    String continuePrinting();
    String incomingCash(long sum);
    String extractCash(long sum);
    String incomingCashExt(long sum, String cashDesk, String userName);
    String extractCashExt(long sum, String cashDesk, String userName);
    String xReport();
    String makeEncashment();
    String printFragments(String fragments);
    String getSessionStateNow();
    String processRegistrationReportShortDocument(long number);
    String getInformationExchangeState();
    String processCloseSessionAutoEncashment(String userName, String cashier, boolean unixDate, boolean needPrint);
    String getCurrentMoneyValue();
    String checkMarkingCode(String code);
    String getMarkingCodeCheckResult();
    String acceptMarkingCode();
    String rejectMarkingCode();
    String clearMarkingCodeValidationTable();
    String generateNotificationsOffline();
    String confirmationNotificationsOffline(String notifications);
}
