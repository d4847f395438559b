/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no package registry
 * serves. Only the members the app calls; the CDC ACM driver talks to the device through
 * Android's USB host API (UsbDeviceConnection control and bulk transfers).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Reads into dest, waiting at most timeout ms; returns the count read, 0 when nothing came. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;
}
