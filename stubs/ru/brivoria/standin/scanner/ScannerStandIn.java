/*
 * Stand-in for a USB barcode scanner in virtual COM port mode (CDC ACM), the device that
 * serial_usb/MySerial and ScannerService read: the device side of the USB cable on a loopback TCP
 * port. Each scan sends the code's bytes followed by the suffix set in the scanner (CR, CR LF or
 * none), in one piece or in pieces as a slow USB link delivers them. What the host writes is read
 * and dropped.
 *
 * Start:  java -cp target/classes ru.brivoria.standin.scanner.ScannerStandIn [port] [CR|CRLF|NONE]
 *         then each line typed is scanned.
 * App:    tests plug a virtual CDC device "Barcode Scanner" (ShadowUsbLink) whose bulk transfers go
 *         to this port; settings → "Сканер USB (COM-порт)".
 */
package ru.brivoria.standin.scanner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ScannerStandIn implements Closeable {

    private final ServerSocket server;
    private Socket кабель;
    private String суффикс;

    /** Listens on 127.0.0.1:port (0 picks a free one). */
    public ScannerStandIn(int port, String суффикс) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.суффикс = суффикс;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The suffix the scanner's settings add after each code. */
    public void суффикс(String суффикс) {
        this.суффикс = суффикс;
    }

    /** Reads a code: sends it with the suffix, in parts of at most часть bytes (0: in one piece). */
    public void сканировать(String код, int часть) throws IOException {
        byte[] данные = (код + суффикс).getBytes(StandardCharsets.ISO_8859_1);
        OutputStream out = кабель().getOutputStream();
        int шаг = часть > 0 ? часть : данные.length;
        for (int i = 0; i < данные.length; i += шаг) {
            out.write(данные, i, Math.min(шаг, данные.length - i));
            out.flush();
            if (i + шаг < данные.length) пауза(50);
        }
    }

    public void сканировать(String код) throws IOException {
        сканировать(код, 0);
    }

    /** The host's end of the cable; what it writes is drained on a thread of its own. */
    private synchronized Socket кабель() throws IOException {
        if (кабель == null) {
            кабель = server.accept();
            кабель.setTcpNoDelay(true);
            InputStream in = кабель.getInputStream();
            Thread t = new Thread(() -> {
                byte[] b = new byte[64];
                try {
                    while (in.read(b) >= 0) ;
                } catch (IOException ignored) {
                }
            }, "scanner-cable");
            t.setDaemon(true);
            t.start();
        }
        return кабель;
    }

    private static void пауза(long мс) {
        try {
            Thread.sleep(мс);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException {
        if (кабель != null) кабель.close();
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 49160;
        String суффикс = args.length > 1 ? (args[1].equals("CRLF") ? "\r\n" : args[1].equals("NONE") ? "" : "\r") : "\r";
        try (ScannerStandIn сканер = new ScannerStandIn(port, суффикс)) {
            System.out.println("scanner on 127.0.0.1:" + сканер.port());
            BufferedReader ввод = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String код; (код = ввод.readLine()) != null; ) сканер.сканировать(код);
        }
    }
}
