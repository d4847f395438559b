/*
 * Builds UsbSerialProber instances whose one-entry probe tables bind a vendor/product ID pair to
 * the CDC ACM driver. getCustomProber uses the fixed pair 0xffff/0x1111, and my_addDevice uses any
 * pair it is given.
 */
package ru.brivoria.mecr_pos_lite.serial_usb;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

public class CustomProber {
    public static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
            customTable.addProduct(0xffff, 0x1111, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }

    public static UsbSerialProber my_addDevice(int vendorId, int productId){
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(vendorId, productId, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }

}
