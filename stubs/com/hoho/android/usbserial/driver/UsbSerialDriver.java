/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no package registry
 * serves. Only the members the app calls; the CDC ACM driver talks to the device through
 * Android's USB host API (UsbDeviceConnection control and bulk transfers).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
