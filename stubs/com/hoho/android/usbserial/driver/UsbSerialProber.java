/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no package registry
 * serves. Only the members the app calls; the CDC ACM driver talks to the device through
 * Android's USB host API (UsbDeviceConnection control and bulk transfers).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /** The prober of the known chips: none is known here, devices are matched by the app's own tables. */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable());
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = table.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
