/*
 * Holds the fields of a marking-code check result as a mutable bean with hand-written accessors,
 * value equality and a string form. Fields start at zero, false or null, and each setter replaces
 * one field independently. equals, hashCode and toString all read through the getters and handle
 * the byte array by content. Two instances whose codes are equal but sit in separate arrays
 * therefore compare equal and hash alike.
 */
package ru.telrotor.cashbox.sdk12.domain.ffd_12;

public class AnswMarkingCodeCheckResult {
    private int StatusOISMAnswer;
    private int MarkReqCode;
    private int MarkReqRes;
    private int MarkCheckRes;
    private int ProcessingMode;
    private int MarkCodeType;
    private byte[] MarkCode;
    private boolean Completed;

    @Override
    public String toString() {
        // Arrays.toString prints the code's bytes as a bracketed list of signed numbers, or "null"
        // when no code is set.
        return "AnswMarkingCodeCheckResult(StatusOISMAnswer=" + this.getStatusOISMAnswer() + ", MarkReqCode=" + this.getMarkReqCode() + ", MarkReqRes=" + this.getMarkReqRes() + ", MarkCheckRes=" + this.getMarkCheckRes() + ", ProcessingMode=" + this.getProcessingMode() + ", MarkCodeType=" + this.getMarkCodeType() + ", MarkCode=" + java.util.Arrays.toString(this.getMarkCode()) + ", Completed=" + this.isCompleted() + ")";
    }

    public int getStatusOISMAnswer() {
        return this.StatusOISMAnswer;
    }

    public int getMarkReqCode() {
        return this.MarkReqCode;
    }

    public int getMarkReqRes() {
        return this.MarkReqRes;
    }

    public int getMarkCheckRes() {
        return this.MarkCheckRes;
    }

    public int getProcessingMode() {
        return this.ProcessingMode;
    }

    public int getMarkCodeType() {
        return this.MarkCodeType;
    }

    public byte[] getMarkCode() {
        return this.MarkCode;
    }

    public boolean isCompleted() {
        return this.Completed;
    }

    /**
     * Lets a subclass that overrides this refuse equality with a plain instance. equals asks the
     * other object, which keeps the relation symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AnswMarkingCodeCheckResult;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AnswMarkingCodeCheckResult)) return false;
        final AnswMarkingCodeCheckResult other = (AnswMarkingCodeCheckResult) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getStatusOISMAnswer() != other.getStatusOISMAnswer()) return false;
        if (this.getMarkReqCode() != other.getMarkReqCode()) return false;
        if (this.getMarkReqRes() != other.getMarkReqRes()) return false;
        if (this.getMarkCheckRes() != other.getMarkCheckRes()) return false;
        if (this.getProcessingMode() != other.getProcessingMode()) return false;
        if (this.getMarkCodeType() != other.getMarkCodeType()) return false;
        if (this.isCompleted() != other.isCompleted()) return false;
        // The array is checked last, after the cheap int and boolean checks. Arrays.equals treats
        // two null codes as equal.
        if (!java.util.Arrays.equals(this.getMarkCode(), other.getMarkCode())) return false;
        return true;
    }

    public int hashCode() {
        // Folds each field into result with the multiplier 59, so objects that equals treats as
        // equal hash alike. Any overflow simply wraps around.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getStatusOISMAnswer();
        result = result * PRIME + this.getMarkReqCode();
        result = result * PRIME + this.getMarkReqRes();
        result = result * PRIME + this.getMarkCheckRes();
        result = result * PRIME + this.getProcessingMode();
        result = result * PRIME + this.getMarkCodeType();
        // The boolean contributes 79 or 97 instead of 1 or 0.
        result = result * PRIME + (this.isCompleted() ? 79 : 97);
        result = result * PRIME + java.util.Arrays.hashCode(this.getMarkCode());
        return result;
    }

    public void setCompleted(boolean completed) {
        this.Completed = completed;
    }

    public void setMarkCheckRes(int markCheckRes) {
        this.MarkCheckRes = markCheckRes;
    }

    /**
     * Stores the caller's array without copying it. Changing that array later alters this object's
     * equality and hash.
     */
    public void setMarkCode(byte[] markCode) {
        this.MarkCode = markCode;
    }

    public void setMarkCodeType(int markCodeType) {
        this.MarkCodeType = markCodeType;
    }

    public void setMarkReqCode(int markReqCode) {
        this.MarkReqCode = markReqCode;
    }

    public void setMarkReqRes(int markReqRes) {
        this.MarkReqRes = markReqRes;
    }

    public void setProcessingMode(int processingMode) {
        this.ProcessingMode = processingMode;
    }

    public void setStatusOISMAnswer(int statusOISMAnswer) {
        this.StatusOISMAnswer = statusOISMAnswer;
    }
}
