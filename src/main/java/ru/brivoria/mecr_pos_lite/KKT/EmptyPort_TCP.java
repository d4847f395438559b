/*
 * Connects to the register over TCP and exposes the socket as a vcom port. open and write hand
 * their work to a single worker thread and wait for it, so the caller blocks until the connection
 * or write completes. read runs on the caller's thread and returns after at most the 50 ms read
 * timeout. close drops the streams, closes the socket and shuts the worker down; the next open
 * creates a new worker.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vert.vcom.PortRwFifo;

/**
 * Канал vcom по TCP до ККТ (адрес и порт из настроек TCP_ip / TCP_port). Соединение
 * устанавливается в open() и закрывается в close(). Подключение и запись идут в своём потоке:
 * драйвер могут вызывать из главного потока, где Android запрещает работу с сетью.
 */
public class EmptyPort_TCP extends PortRwFifo {

    private static final int ТаймаутПодключения = 5000;
    private static final int ТаймаутЧтения = 50;

    private final String host;
    private final int port;
    /**
     * Replaced in open after close has shut it down, so one port object can be reopened.
     */
    private ExecutorService сеть = Executors.newSingleThreadExecutor();
    private Socket socket;
    private InputStream вход;
    private OutputStream выход;

    public EmptyPort_TCP(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean open() {
        if (host == null) return false;
        if (сеть.isShutdown()) сеть = Executors.newSingleThreadExecutor();
        try {
            // get() blocks the caller until the worker finishes; connect itself gives up after 5
            // seconds.
            return сеть.submit(() -> {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), ТаймаутПодключения);
                    s.setSoTimeout(ТаймаутЧтения);
                    s.setTcpNoDelay(true);
                    вход = s.getInputStream();
                    выход = s.getOutputStream();
                    // The fields are set only after every socket step succeeds; a failure closes
                    // the half-made socket and leaves them as they were.
                    socket = s;
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    s.close();
                    return false;
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void close() {
        Socket s = socket;
        // The fields are cleared before the socket closes, so concurrent read or write calls see
        // null and return.
        socket = null;
        вход = null;
        выход = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        сеть.shutdown();
    }

    /** То, что пришло за время ожидания чтения, или null. */
    @Override
    public byte[] read() {
        InputStream in = вход;
        if (in == null) return null;
        // Up to 1024 bytes per call; longer replies arrive over successive reads.
        byte[] buf = new byte[1024];
        try {
            // End of stream returns -1, which also yields null, as does a read timeout.
            int n = in.read(buf);
            return n > 0 ? Arrays.copyOf(buf, n) : null;
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void write(byte[] buff) {
        OutputStream out = выход;
        if (out == null) return;
        try {
            // Any failure in the worker reaches this thread wrapped by get() and is only printed;
            // the caller is not told.
            сеть.submit(() -> {
                out.write(buff);
                out.flush();
                return null;
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
