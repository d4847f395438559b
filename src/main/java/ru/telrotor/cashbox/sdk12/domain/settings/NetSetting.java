package ru.telrotor.cashbox.sdk12.domain.settings;

import android.text.TextUtils;

/**
 * Настройки оборудования, содержащие совкупность настроек
 * для его взаимодействия через сетевой интерфейс.
 *
 */
public abstract class NetSetting {
    /**
     * Адрес хоста для подключения к оборудованию
     */
    private String HostAddress = "";
    /**
     * Порт для подключения к оборудованию
     */
    private int portNumber;
    /**
     * Таймаут на выполнение фискальных команд
     */
    private int fiscalTimer;
    /**
     * Таймаут на соединение с ресурсом
     */
    private int connectionTimer;

    /**
     * Проверяет, заданы ли адрес хоста и порт для обмена
     * с оборудованием через сетевой интерфейс
     *
     * @return true, если не задан адрес хоста или порт.
     */
    public boolean isEmpty() {
        // A null or empty host, or port 0, counts as unset. Timer values are not checked here.
        return TextUtils.isEmpty(HostAddress) || (portNumber == 0);
    }

    public String getHostAddress() {
        return HostAddress;
    }

    public void setHostAddress(String hostAddress) {
        // Any value is stored as given. A null host makes isEmpty() return true.
        HostAddress = hostAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public int getFiscalTimer() {
        return fiscalTimer;
    }

    public void setFiscalTimer(int fiscalTimer) {
        this.fiscalTimer = fiscalTimer;
    }

    public int getConnectionTimer() {
        return connectionTimer;
    }

    public void setConnectionTimer(int connectionTimer) {
        this.connectionTimer = connectionTimer;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // getClass() gives the subclass name, such as OfdSettings, so each kind of setting labels
        // itself.
        sb.append(getClass().getSimpleName() + " (");
        // A null host prints as the text "null".
        sb.append("HostAddress = " + getHostAddress()).append("; ");
        sb.append("portNumber = " + String.valueOf(getPortNumber())).append("; ");
        sb.append("fiscalTimer = " + String.valueOf(getFiscalTimer())).append("; ");
        sb.append("connectionTimer = " + String.valueOf(getConnectionTimer())).append(")");

        return sb.toString();
    }
}
