/*
 * Reuses the NetSetting fields unchanged; it starts with an empty host and a zero port, so
 * isEmpty() returns true.
 */
package ru.telrotor.cashbox.sdk12.domain.settings;

/**
 * Настройки ИСМ (ОИСМ)
 *
 */
public class OismSettings extends NetSetting {
    public OismSettings() {
    }
}
