/*
 * Finds a USB serial device, opens one of its ports at 9600 baud and reads from it in chunks of up
 * to 512 bytes. connect calls refresh when no device has been chosen. refresh scans the attached
 * devices, filters them by the pass_last mode and records a device ID and port number, which
 * connect then looks up, probes and opens. The driver and port stay in fields until disconnect,
 * which also clears the chosen-device flag so the next connect scans again.
 */
package ru.brivoria.mecr_pos_lite.serial_usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import ru.brivoria.mecr_pos_lite.AppState;

public class MySerial {
    /**
     * Connect means the port is open. Connect_start means refresh has chosen a device ID and port
     * number.
     */
    private boolean Connect = false;
    private boolean Connect_start = false;
    private UsbSerialPort usbSerialPort = null;

    private int deviceId, portNum;
    private UsbSerialDriver driver;

    public boolean getConnect(){
        return Connect;
    }
    public UsbSerialPort getPort(){
        return usbSerialPort;
    }
    public int getDeviceId(){
        return deviceId;
    }


    /**
     * Each device that passes the filter and gets a driver overwrites deviceId and portNum, and
     * the port loop keeps its last index. The last such device and its highest port win, and
     * Connect_start ends as the result for the last device probed.
     */
    void refresh(Context context, boolean pass_last) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        UsbSerialProber customProber = CustomProber.getCustomProber();

        for(final UsbDevice device : usbManager.getDeviceList().values()) {
            // Пропускаем устройства, не подходящие под текущий режим поиска
            if(
                    (pass_last &&
                    (AppState.kkt.TekKKT.Название_ККТ() == "Меркурий 115/130/180/185 Ф") &&
                    AppState.kkt.TekKKT.Интерфейс_SerialPort() &&
                    (device.getProductName() != null) &&
                    (device.getVendorId() != 65535) &&
                    (device.getProductId() != 4369) &&
                    !device.getProductName().equals("Mercury Virtual ComPort")
                    )
                    ||
                    (!pass_last && (device.getProductName() != null) && ((device.getVendorId() == 65535) &&
                            (device.getProductId() == 4369) &&
                            device.getProductName().equals("Mercury Virtual ComPort")
                    ))

            )
            {
                // With pass_last, and only while AppState.kkt.TekKKT reports that name and a
                // serial interface, named devices differing from 65535/4369 (the getCustomProber
                // IDs) in vendor, product and name are skipped. Without pass_last, only the device
                // matching all three is skipped.
                continue;
            }
            // Devices are probed with the default prober first, then the fixed custom table. Only
            // without pass_last is a table built from the device's own IDs, and only when its
            // first interface has class 2 and subclass 2.
            UsbSerialDriver Usbdriver1 = prober.probeDevice(device);
            if(Usbdriver1 == null) {
                Usbdriver1 = customProber.probeDevice(device);
                if (Usbdriver1 == null) {
                    if(!pass_last) {
                        if (device.getConfiguration(0).getInterface(0).getInterfaceClass() == 2) {
                            if (device.getConfiguration(0).getInterface(0).getInterfaceSubclass() == 2) {
                                // Replacing customProber here means that later devices in the loop
                                // are probed only against this device's IDs.
                                customProber = CustomProber.my_addDevice(device.getVendorId(), device.getProductId());
                                Usbdriver1 = customProber.probeDevice(device);
                            }
                        }
                    }
                }
            }
            if(Usbdriver1 != null) {
                for (int portNum1 = 0; portNum1 < Usbdriver1.getPorts().size(); portNum1++) {
                    this.deviceId = device.getDeviceId();
                    this.portNum = portNum1;
                    Connect_start = true;
                }
            }
            else Connect_start = false;
        }
    }

    public String connect(Context context,  Boolean Connect_port, boolean pass_last) {
        String str_error = "";
        if(!Connect_start) refresh(context, pass_last);

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        for(UsbDevice v : usbManager.getDeviceList().values()) {
            if (v.getDeviceId() == deviceId) {
                device = v;
            }
        }
        if(device == null) {
            return str_error = "connection failed: USB Serial device not found";
        }

        // driver is kept between calls and reset only by disconnect, so a retry after the
        // permission prompt reuses it.
        if(driver == null) {
            driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            if(driver == null) {
                driver = CustomProber.getCustomProber().probeDevice(device);
                if(driver == null) {
                    driver = CustomProber.my_addDevice(device.getVendorId(), device.getProductId()).probeDevice(device);
                }
            }
        }

        if(driver == null) {
            return str_error = "connection failed: no driver for USB Serial device"  ;
        }

        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());

        if(driver.getPorts().size() < portNum) {
            return str_error = "connection failed: not enough ports at device";

        }

        usbSerialPort = driver.getPorts().get(portNum);

        // Without permission, a request is sent with this broadcast action, and connect must be
        // called again once access is granted.
        if(connection == null && !usbManager.hasPermission(driver.getDevice())) {

            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("ru.brivoria.mecr_pos_lite.GRANT_USB"), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return str_error =  "connection failed: Надо переподключиться к USB Serial устройству";

        }

        if(connection == null) {
            if (!usbManager.hasPermission(driver.getDevice()))
                str_error = "connection failed: в доступе отказано";
            else
                str_error = "connection failed: open failed";
        }
        else {
            try {
                usbSerialPort.open(connection);
                // 8 data bits, 1 stop bit, no parity, with DTR and RTS held low.
                usbSerialPort.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE);
                usbSerialPort.setDTR(false);
                usbSerialPort.setRTS(false);
            } catch (Exception e) {
                str_error = "соединение с USB Serial устройством НЕ установлено" ;
                // disconnect also clears driver and Connect_start, so the next connect scans and
                // probes from scratch.
                disconnect();
                return str_error;
            }
            // Open errors above lead to disconnect. A failure while draining below leads to disconnect.
            Connect = true;
            // Reads until a 500 ms read returns no bytes, which discards input that arrived before
            // the port was opened.
            try {
                // очистка залежавшихся данных
                while (Read() != null) ;
                str_error = "соединение с USB Serial устройством установлено";
            } catch (Exception errr) {
                str_error = "соединение с USB Serial устройством НЕ установлено" ;
                disconnect();
            }
        }
        return str_error;
    }

    /**
     * Errors from the line controls and from close are ignored, so the fields are always reset.
     * With no port, only Connect_start is cleared, which still forces a new scan.
     */
    public void disconnect() {
        if(usbSerialPort != null) {
            try {
                usbSerialPort.setDTR(false);
                usbSerialPort.setRTS(false);
            } catch (Exception errr) {
            }
            try {
                usbSerialPort.close();
            } catch (Exception errr) {
            }
            usbSerialPort = null;
            Connect = false;
            driver = null;
        }
        Connect_start = false;
    }

    /**
     * Waits up to 500 ms for up to 512 bytes and returns a copy trimmed to the count read, or null
     * if nothing arrived. It needs a port opened by connect, because usbSerialPort is otherwise
     * null.
     */
    public byte[] Read() throws Exception {
        byte[] b = new byte[512];
        int len = usbSerialPort.read(b, 500);
        if (len > 0) {
            byte[] bin = new byte[len];
            for (int i = 0; i < len; i++) {
                bin[i] = b[i];
            }
            return bin;
        }
        return null;
    }
}
