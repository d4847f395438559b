/*
 * Plain mutable holder for the receipt values of one card operation, all kept as strings with no
 * validation or conversion. Each field stays null until its setter runs. The printer class in this
 * package reads the values through the getters and prints them as they are stored.
 */
package ru.brivoria.mecr_pos_lite.PayPro;

public class ReceiptInfo {
    private String checkInvoice;
    private String commission;
    /**
     * Printed only if it parses as yyyy-MM-dd HH:mm:ss.SSS after every 'T' is replaced by a space,
     * so a value such as yyyy-MM-ddTHH:mm:ss.SSS works, but a value without milliseconds produces
     * no date row.
     */
    private String dateTime;
    private String merchantPhone;
    private String operationType;
    /**
     * When this is null or empty, the receipt leaves out the RRN row. Every other field still gets
     * a row.
     */
    private String rrn;
    private String status;
    private String terminalId;
    /**
     * The printer appends " р" without reformatting, so "150.00" prints as "150.00 р". Commission
     * is handled the same way.
     */
    private String totalAmount;
    private String verifyCode;
    /**
     * Split into separate receipt lines at each newline. prepareSleepCheck calls split on it
     * without a check, so it must be set before that call.
     */
    private String bankAndMerchantName;       // общий текстовый блок из нескольких строк
    private String AID;
    private String APN;
    private String TSI;
    private String TVR;

    private String card;

    public String getAID() {
        return AID;
    }

    public void setAID(String AID) {
        this.AID = AID;
    }

    public String getAPN() {
        return APN;
    }

    public void setAPN(String APN) {
        this.APN = APN;
    }

    public String getTSI() {
        return TSI;
    }

    public void setTSI(String TSI) {
        this.TSI = TSI;
    }

    public String getTVR() {
        return TVR;
    }

    public void setTVR(String TVR) {
        this.TVR = TVR;
    }

    public String getBankAndMerchantName() {
        return bankAndMerchantName;
    }

    public void setBankAndMerchantName(String bankAndMerchantName) {
        this.bankAndMerchantName = bankAndMerchantName;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getCheckInvoice() {
        return checkInvoice;
    }

    public void setCheckInvoice(String checkInvoice) {
        this.checkInvoice = checkInvoice;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getMerchantPhone() {
        return merchantPhone;
    }

    public void setMerchantPhone(String merchantPhone) {
        this.merchantPhone = merchantPhone;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
