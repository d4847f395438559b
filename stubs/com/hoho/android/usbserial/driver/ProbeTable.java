/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no package registry
 * serves. Only the members the app calls; the CDC ACM driver talks to the device through
 * Android's USB host API (UsbDeviceConnection control and bulk transfers).
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {
    private final Map<Long, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(((long) vendorId << 16) | (productId & 0xffff), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(((long) vendorId << 16) | (productId & 0xffff));
    }
}
