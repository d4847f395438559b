/*
 * Holds information-exchange status values; the hand-written getters take the place of Lombok's,
 * while Lombok still adds setters, equals, hashCode, toString and both constructors.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InformationExchangeInfo {

    /**
     * These fields have no access modifier, so classes in this package can read and write them
     * directly without the setters.
     */
    int state;
    boolean readingState;
    long documentsCount;
    long documentNumber;
    String firstDocumentDateTime;


    public int getState() {
        return state;
    }

    public boolean isReadingState() {
        return readingState;
    }

    public long getDocumentsCount() {
        return documentsCount;
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    public String getFirstDocumentDateTime() {
        return firstDocumentDateTime;
    }
}
