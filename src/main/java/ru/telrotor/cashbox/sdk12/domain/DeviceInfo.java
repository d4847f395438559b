/*
 * Mutable holder for a device's status values, including a nested FiscalData for the last
 * document; Lombok generates getters, setters, equals, hashCode, toString, an empty constructor
 * and a full constructor.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceInfo {

    /**
     * The all-args constructor takes parameters in this field order, so reordering or inserting
     * fields changes its signature for every caller.
     */
    private boolean canWork;
    private String deviceSerial;
    private String fiscalSerial;
    private boolean hasFiscalStorage;
    private boolean registered;
    private boolean closed;
    private int sessionNumber;
    private long lastDocumentNumber;
    private int versionSupported;
    private int versionRegistered;
    private String innStored;
    private String rnmStored;
    private boolean sessionIsOpen;
    private FiscalData lastDocumentFiscalData;
    private String modelName;
    private String versionCoreName;
    private int versionCoreCode;
}
