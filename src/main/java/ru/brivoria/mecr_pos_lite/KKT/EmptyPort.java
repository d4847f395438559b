package ru.brivoria.mecr_pos_lite.KKT;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.serial_usb.MySerial;
import vert.vcom.PortRwFifo;

/**
 * Канал vcom через USB Serial порт ККТ (AppState.Serial_KKT). Порт открывает и закрывает форма
 * настроек ККТ, драйвер только читает и пишет через него.
 */
public class EmptyPort extends PortRwFifo {

    private static final int ТаймаутЗаписи = 2000;

    @Override
    public boolean open() {
        return AppState.Serial_KKT != null && AppState.Serial_KKT.getConnect();
    }

    @Override
    public void close() {
        // порт остаётся открытым: его закрывает форма настроек (KKT_Settings.ЗакрытьSerial)
    }

    /** До 512 байт, пришедших за 500 мс, или null. */
    @Override
    public byte[] read() {
        MySerial serial = AppState.Serial_KKT;
        if (serial == null || !serial.getConnect()) return null;
        try {
            return serial.Read();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void write(byte[] buff) {
        MySerial serial = AppState.Serial_KKT;
        if (serial == null || serial.getPort() == null) return;
        try {
            serial.getPort().write(buff, ТаймаутЗаписи);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
