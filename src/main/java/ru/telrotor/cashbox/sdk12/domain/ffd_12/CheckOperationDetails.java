/*
 * Stores an operation identifier, its data string and a timestamp kept as whole seconds since the
 * epoch. Dates go in and out only through the second-precision setter and getter. equals, hashCode
 * and toString read all three fields through the getters. Equality and hashing therefore see the
 * time after truncation, never the original milliseconds.
 */
package ru.telrotor.cashbox.sdk12.domain.ffd_12;

import java.util.Date;

public class CheckOperationDetails {
    private int operationIdentifier;
    private String operationData;
    private long operationDateTime;

    protected boolean canEqual(Object o) {
        return o instanceof CheckOperationDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CheckOperationDetails)) return false;
        CheckOperationDetails other = (CheckOperationDetails) o;
        if (!other.canEqual(this)) return false;
        if (getOperationIdentifier() != other.getOperationIdentifier()) return false;
        // The dates compared have already lost their milliseconds. Two instances set within the
        // same second are equal if their other fields match.
        Date thisDateTime = getOperationDateTime();
        Date otherDateTime = other.getOperationDateTime();
        if (thisDateTime == null ? otherDateTime != null : !thisDateTime.equals(otherDateTime)) return false;
        String thisData = getOperationData();
        String otherData = other.getOperationData();
        if (thisData == null ? otherData != null : !thisData.equals(otherData)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the id plus 59, then multiplies by 59 before adding each field. It uses the
        // same getters as equals, so equal objects hash alike.
        int result = getOperationIdentifier() + 59;
        Date dateTime = getOperationDateTime();
        result = result * 59 + (dateTime == null ? 43 : dateTime.hashCode());
        String data = getOperationData();
        return result * 59 + (data == null ? 43 : data.hashCode());
    }

    @Override
    public String toString() {
        return "CheckOperationDetails(operationIdentifier=" + getOperationIdentifier() + ", operationData="
                + getOperationData() + ", operationDateTime=" + getOperationDateTime() + ")";
    }

    public int getOperationIdentifier() {
        return operationIdentifier;
    }

    public void setOperationIdentifier(int operationIdentifier) {
        this.operationIdentifier = operationIdentifier;
    }

    public String getOperationData() {
        return operationData;
    }

    public void setOperationData(String operationData) {
        this.operationData = operationData;
    }

    /**
     * Время хранится в секундах, миллисекунды отбрасываются
     */
    public void setOperationDateTime(Date time){
        // Integer division drops the fraction. For example, 1500 ms is stored as 1 and reads back
        // as 1000 ms, and -1500 ms becomes -1. A null time throws NullPointerException.
        operationDateTime = time.getTime()/1000;
    }

    public Date getOperationDateTime(){
        // Returns a new Date on each call, so changing it does not touch the stored value. An
        // unset time reads back as the epoch.
        return new Date(operationDateTime*1000);
    }
}
