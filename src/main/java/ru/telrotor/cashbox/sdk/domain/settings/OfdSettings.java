package ru.telrotor.cashbox.sdk.domain.settings;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Контейнер с настройками ОФД
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OfdSettings
{
    /**
     * IP ОФД или DNS ОФД
     */
    private String HostAddress = "";
    /**
     * Порт ОФД
     */
    private int portNumber = 7777;
    /**
     * Период отправки фикскального накопителя в ОФД
     */
    private int fiscalTimer = 10;
    /**
     * время таймаута подключения к ОФД
     */
    private int connectionTimer = 300;
}
