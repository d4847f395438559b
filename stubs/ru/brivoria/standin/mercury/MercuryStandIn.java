/*
 * Stand-in for a Mercury 115/130/180/185Ф cash register, the device that the drivers
 * KKT_Mercury_3XX (protocol 10, FFD 1.2) and KKT_Mercury_2XX (protocol 2) talk to: the vcom link
 * (frames "qQ" with pipe, length and CRC-32, STARTUP/STATUS, fragments CMD_SEND/CMD_END with
 * ACK/ACK_END) on a loopback TCP port. The commands themselves are carried out by MercuryRegister.
 *
 * Start:  java -cp <app classes + protobuf-javalite> ru.brivoria.standin.mercury.MercuryStandIn [port] [10|2]
 * App:    settings "Меркурий 115/130/180/185 Ф (1.2)", interface TCP/IP, IP 127.0.0.1 and the port.
 */
package ru.brivoria.standin.mercury;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class MercuryStandIn implements Closeable {

    static final int STARTUP = 100, REQ_STATUS = 200, STATUS = 201, CMD_READ = 300, CMD_SEND = 301,
            CMD_END = 302, ACK = 303, ACK_END = 304;
    static final int STATUS_NO_REGISTER = 1;
    /** The host drops frames whose body is longer than 490 bytes: 10 header bytes + 480 data. */
    static final int ФРАГМЕНТ = 480;

    public final MercuryRegister касса;
    private ServerSocket server;
    private final List<Socket> соединения = new CopyOnWriteArrayList<>();

    /** @param протокол 10 (answers the 3XX driver on pipes 80/90) or 2 (2XX driver, pipes 60/70) */
    public MercuryStandIn(int протокол) {
        касса = new MercuryRegister(протокол);
    }

    /** Listens on 127.0.0.1:port (0 picks a free one); returns the port. */
    public int start(int port) throws IOException {
        // Binds only to the loopback address, so the host must run on the same machine, unlike a
        // networked register that is reached at its own IP address.
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    соединения.add(s);
                    Линия линия = new Линия(s.getInputStream(), s.getOutputStream());
                    new Thread(() -> { линия.обслужить(); соединения.remove(s); закрыть(s); }, "mercury-link").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mercury-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @Override
    public void close() {
        закрыть(server);
        for (Socket s : соединения) закрыть(s);
    }

    private static void закрыть(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 49151;
        int протокол = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        MercuryStandIn standIn = new MercuryStandIn(протокол);
        System.out.println("Mercury stand-in, protocol " + протокол + ", on 127.0.0.1:" + standIn.start(port));
        Thread.currentThread().join();
    }

    /** One host link: frames in, frames out. */
    private class Линия {
        private final InputStream in;
        private final OutputStream out;
        private final ByteArrayOutputStream буфер = new ByteArrayOutputStream();
        private final Map<Integer, TreeMap<Long, byte[]>> фрагменты = new HashMap<>();
        /** ACK, ACK_END and STATUS frames from the host: {code, pipe, value}. */
        private final BlockingQueue<int[]> подтверждения = new LinkedBlockingQueue<>();
        private final ExecutorService исполнитель = Executors.newSingleThreadExecutor();

        Линия(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void обслужить() {
            byte[] b = new byte[4096];
            try {
                int n;
                while ((n = in.read(b)) > 0) {
                    буфер.write(b, 0, n);
                    разобрать();
                }
            } catch (IOException ignored) {
            } finally {
                исполнитель.shutdownNow();
            }
        }

        private void разобрать() {
            byte[] st = буфер.toByteArray();
            int i = 0;
            while (i + 8 <= st.length) {
                if (st[i] != 'q' || st[i + 1] != 'Q') { i++; continue; }
                int len = u16(st, i + 6);
                if (i + 12 + len > st.length) break;
                if (crc(st, i + 8, len) != u32(st, i + 8 + len)) { i++; continue; } // bad CRC: dropped
                кадр(u16(st, i + 4), Arrays.copyOfRange(st, i + 8, i + 8 + len));
                i += 12 + len;
            }
            буфер.reset();
            буфер.write(st, i, st.length - i);
        }

        private void кадр(int pipe, byte[] тело) {
            int код = u16(тело, 0);
            switch (код) {
                case STARTUP:
                    отправить(0, статус(0));
                    break;
                case REQ_STATUS:
                    отправить(pipe, статус(0));
                    break;
                case CMD_READ: {
                    int cmd = u16(тело, 2);
                    if (pipe == 1 && cmd == 1) исполнитель.execute(() -> сообщение(1, cmd, касса.версия()));
                    else отправить(pipe, статус(STATUS_NO_REGISTER));
                    break;
                }
                case CMD_SEND: {
                    if (!касса.свойКанал(pipe)) { отправить(pipe, статус(STATUS_NO_REGISTER)); break; }
                    int cmd = u16(тело, 2);
                    long pos = u32(тело, 4);
                    int size = u16(тело, 8);
                    фрагменты.computeIfAbsent(pipe, k -> new TreeMap<>()).put(pos, Arrays.copyOfRange(тело, 10, 10 + size));
                    отправить(pipe, ack(cmd, pos));
                    break;
                }
                case CMD_END: {
                    int cmd = u16(тело, 2);
                    отправить(pipe, короткий(ACK_END, cmd));
                    ByteArrayOutputStream данные = new ByteArrayOutputStream();
                    TreeMap<Long, byte[]> части = фрагменты.remove(pipe);
                    if (части != null) for (byte[] ч : части.values()) данные.write(ч, 0, ч.length);
                    исполнитель.execute(() -> сообщение(pipe + 10, cmd, касса.выполнить(cmd, данные.toByteArray())));
                    break;
                }
                case ACK:
                    подтверждения.add(new int[]{ACK, pipe, (int) u32(тело, 4)});
                    break;
                case ACK_END:
                    подтверждения.add(new int[]{ACK_END, pipe, u16(тело, 2)});
                    break;
                case STATUS:
                    подтверждения.add(new int[]{STATUS, pipe, тело[2] & 0xFF});
                    break;
            }
        }

        /** Sends a message in fragments, each after the host's ACK of the previous one. */
        private void сообщение(int pipe, int cmd, byte[] data) {
            подтверждения.clear();
            for (int pos = 0; pos < data.length; pos += ФРАГМЕНТ) {
                int n = Math.min(ФРАГМЕНТ, data.length - pos);
                byte[] тело = new byte[10 + n];
                le(тело, 0, CMD_SEND, 2); le(тело, 2, cmd, 2); le(тело, 4, pos, 4); le(тело, 8, n, 2);
                System.arraycopy(data, pos, тело, 10, n);
                отправить(pipe, тело);
                if (!дождаться(ACK, pipe)) return;
            }
            byte[] конец = new byte[12];
            le(конец, 0, CMD_END, 2); le(конец, 2, cmd, 2); le(конец, 4, data.length, 4); le(конец, 8, crc(data, 0, data.length), 4);
            отправить(pipe, конец);
            дождаться(ACK_END, pipe);
        }

        private boolean дождаться(int код, int pipe) {
            try {
                int[] п;
                while ((п = подтверждения.poll(10, TimeUnit.SECONDS)) != null) {
                    if (п[1] != pipe) continue;
                    if (п[0] == код) return true;
                    if (п[0] == STATUS && п[2] != 0) return false;
                }
            } catch (InterruptedException ignored) {
            }
            return false;
        }

        private synchronized void отправить(int pipe, byte[] тело) {
            byte[] кадр = new byte[12 + тело.length];
            le(кадр, 0, 0x5171, 2); le(кадр, 4, pipe, 2); le(кадр, 6, тело.length, 2);
            System.arraycopy(тело, 0, кадр, 8, тело.length);
            le(кадр, 8 + тело.length, crc(тело, 0, тело.length), 4);
            try {
                out.write(кадр);
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    static byte[] статус(int значение) {
        byte[] тело = new byte[3];
        le(тело, 0, STATUS, 2);
        тело[2] = (byte) значение;
        return тело;
    }

    static byte[] ack(int cmd, long pos) {
        byte[] тело = new byte[8];
        le(тело, 0, ACK, 2); le(тело, 2, cmd, 2); le(тело, 4, pos, 4);
        return тело;
    }

    static byte[] короткий(int код, int cmd) {
        byte[] тело = new byte[4];
        le(тело, 0, код, 2); le(тело, 2, cmd, 2);
        return тело;
    }

    static long crc(byte[] b, int off, int len) {
        CRC32 c = new CRC32();
        c.update(b, off, len);
        return c.getValue();
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static long u32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }

    static void le(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> (8 * i));
    }
}
