/*
 * Carries a session number, open/close-needed flags and an error code; the all-args constructor
 * takes them in declared order.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Session information
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class SessionInfo {
    private int sessionNumber;
    private boolean mustBeClosed;
    private boolean mustBeOpened;
    private int errorCode;
}
