/*
 * Adapts the Bluetooth socket held in AppState to the vcom port interface. open takes the socket's
 * streams, close only drops them, and read and write use whichever streams are held. Nothing here
 * closes the socket itself.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.brivoria.mecr_pos_lite.AppState;
import vert.vcom.PortRwFifo;

/**
 * Канал vcom через Bluetooth (RFCOMM SPP) сокет AppState.bluetoothSocket, который подключает
 * форма настроек ККТ (BTConnect). Сокет закрывает форма, драйвер только читает и пишет.
 */
public class EmptyPort_BT extends PortRwFifo {

    /**
     * Set by open and cleared by close; read and write copy them into locals first.
     */
    private InputStream вход;
    private OutputStream выход;

    @Override
    public boolean open() {
        BluetoothSocket socket = AppState.bluetoothSocket;
        if (socket == null) return false;
        try {
            вход = socket.getInputStream();
            выход = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void close() {
        вход = null;
        выход = null;
    }

    /** Всё, что уже пришло, или null. */
    @Override
    public byte[] read() {
        InputStream in = вход;
        if (in == null) return null;
        try {
            // available() lets read return null at once when nothing has arrived, instead of
            // blocking on the socket.
            int n = in.available();
            if (n <= 0) return null;
            byte[] buf = new byte[n];
            int r = in.read(buf);
            // The copy trims the buffer when read returns fewer bytes than available reported.
            return r > 0 ? Arrays.copyOf(buf, r) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void write(byte[] buff) {
        OutputStream out = выход;
        if (out == null) return;
        try {
            out.write(buff);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
