package ru.telrotor.cashbox.sdk12.exception;

/**
 * Ошибка, которую вернуло кассовое ядро: код и текст.
 */
public class CommandExecutionException extends Exception {

    private final int errorCode;

    public CommandExecutionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
