package ru.brivoria.mecr_pos_lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The USB cable between the app and the register stand-in: a CDC port "Mercury Virtual ComPort"
 * (VID 0xFFFF, PID 0x1111) attached to the UsbManager, whose bulk transfers go over a loopback
 * socket to the stand-in (OUT endpoint: written, IN endpoint: read with the transfer's timeout).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink {
    private static Socket кабель;

    /** Plugs the virtual port into the phone and its other end into the stand-in on this port. */
    public static void подключить(int port) throws IOException {
        подключить(port, 0xFFFF, 0x1111, "Incotex", "Mercury Virtual ComPort");
    }

    /**
     * Plugs another CDC device on the same kind of cable: its ids and names, and the interfaces that
     * come before the data one (a CDC ACM device shows its control interface, class 2 subclass 2, first).
     */
    public static UsbDevice подключить(int port, int vendorId, int productId, String manufacturer, String product,
                                       UsbInterface... перед) throws IOException {
        кабель = new Socket(InetAddress.getLoopbackAddress(), port);
        кабель.setTcpNoDelay(true);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(перед.length, 0, "CDC", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        Parcelable[] interfaces = new Parcelable[перед.length + 1];
        System.arraycopy(перед, 0, interfaces, 0, перед.length);
        interfaces[перед.length] = data;
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 50);
        config.setInterfaces(interfaces);
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, manufacturer), ClassParameter.from(String.class, product),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0000000001";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static void отключить() throws IOException {
        if (кабель != null) кабель.close();
        кабель = null;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                кабель.getOutputStream().write(buffer, offset, length);
                return length;
            }
            кабель.setSoTimeout(Math.max(timeout, 1));
            return кабель.getInputStream().read(buffer, offset, length);
        } catch (SocketTimeoutException e) {
            return -1;
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }
}
