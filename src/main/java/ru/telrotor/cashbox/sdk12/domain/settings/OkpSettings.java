/*
 * Reuses the NetSetting host, port and timers; a new instance stays empty until both the host
 * address and the port are set.
 */
package ru.telrotor.cashbox.sdk12.domain.settings;

/**
 * Настройки ОКП
 *
 */
public class OkpSettings extends NetSetting {
    public OkpSettings() {
    }
}
