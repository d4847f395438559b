/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no package registry
 * serves. Only the members the app calls; the CDC ACM driver talks to the device through
 * Android's USB host API (UsbDeviceConnection control and bulk transfers).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    class CdcAcmPort implements UsbSerialPort {
        private static final int REQUEST_TYPE = 0x21; // class request to the interface
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private UsbDeviceConnection connection;
        private UsbEndpoint in, out;
        private boolean dtr, rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // Unlike the library's open, which throws when the port is already open, this stub
            // claims every interface and keeps the endpoints it finds.
            this.connection = connection;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                connection.claimInterface(usbInterface, true);
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                }
            }
            if (in == null || out == null) throw new IOException("no bulk endpoints");
        }

        @Override
        public void close() throws IOException {
            if (connection == null) throw new IOException("not open");
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) throw new IOException("not open");
            int n = connection.bulkTransfer(in, dest, dest.length, timeout);
            return Math.max(n, 0);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (connection == null) throw new IOException("not open");
            if (connection.bulkTransfer(out, src, src.length, timeout) < src.length) throw new IOException("write failed");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Only 2 stop bits are kept here. The library sends 1 for 1.5 stop bits, while this
            // stub sends 0 for them.
            byte stop = (byte) (stopBits == 2 ? 2 : 0);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stop, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            if (connection == null) throw new IOException("not open");
            if (connection.controlTransfer(REQUEST_TYPE, request, value, 0, data, data == null ? 0 : data.length, 1000) < 0) {
                throw new IOException("control transfer " + request + " failed");
            }
        }
    }
}
