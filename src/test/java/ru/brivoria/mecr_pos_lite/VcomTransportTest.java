/*
 * Tests of the vcom transport under the Mercury drivers. Some tests feed hand-built frames through
 * ScriptedPort, a PortRwFifo whose reads come from a queue and whose writes are recorded and may
 * queue replies. Others run MercHolder3 over TCP against MercuryStandIn, or push frames straight
 * into a VcomPipeFrVtAnsw3. The frame helpers build the layout the checks expect: 'q','Q', the
 * pipe at byte 4, a little-endian body length at bytes 6–7, the body, then the CRC32 of the body
 * in 4 little-endian bytes. The tests cover reassembly across reads, fragmentation both ways,
 * matching answers by RequestID, and that one answer leaves nothing behind in the next.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.brivoria.mecr_pos_lite.KKT.EmptyPort_TCP;
import ru.brivoria.standin.mercury.MercuryStandIn;
import vert.Crc32;
import vert.MercHolder;
import vert.MercHolder3;
import vert.vcom.PortRwFifo;
import vert.vcom.VcomPipeFrVtAnsw3;
import vert.vcom.VcomPipeFrVtCmd3;
import vert.vcom.proto3.EcrFr3ModeVt;

/** The vcom link under the Mercury drivers: frames, fragments, CRC and answer matching. */
public class VcomTransportTest {
    /**
     * Text is encoded one byte per character, so byte counts below equal character counts.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private MercuryStandIn standIn;
    private MercHolder3 holder;

    @After
    public void tearDown() {
        if (holder != null) holder.deInit();
        if (standIn != null) standIn.close();
    }

    /** A port whose reads hand out prepared chunks and whose writes a script may answer. */
    static class ScriptedPort extends PortRwFifo {
        /**
         * Chunks waiting to be read by the transport; read() returns null when the queue is empty.
         * fromHost records every write in order.
         */
        final ConcurrentLinkedQueue<byte[]> toHost = new ConcurrentLinkedQueue<>();
        final List<byte[]> fromHost = Collections.synchronizedList(new ArrayList<>());

        @Override public boolean open() { return true; }
        @Override public void close() { }
        @Override public byte[] read() { return toHost.poll(); }
        @Override public void write(byte[] buff) { fromHost.add(buff); answer(buff); }
        /**
         * The default port queues no reply; subclasses override this to answer a written frame by
         * adding chunks to toHost.
         */
        void answer(byte[] frame) { }
    }

    /**
     * For a 3-byte body the frame is 15 bytes: bytes 0–1 'q','Q', pipe at 4, length 3 at 6 and 0
     * at 7, the body at 8–10, and the CRC at 11–14. Bytes 2, 3 and 5 stay zero.
     */
    static byte[] frame(int pipe, byte[] body) {
        byte[] f = new byte[12 + body.length];
        f[0] = 'q'; f[1] = 'Q'; f[4] = (byte) pipe; f[6] = (byte) body.length; f[7] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, f, 8, body.length);
        long crc = Crc32.calc(body, 0, body.length);
        for (int i = 0; i < 4; i++) f[8 + body.length + i] = (byte) (crc >> (8 * i));
        return f;
    }

    static byte[] status(int pipe, int value) {
        // The body starts with the code 201 as two little-endian bytes, then the value, matching
        // the way answer() reads a code.
        return frame(pipe, new byte[]{(byte) 201, 0, (byte) value});
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Collects the frames delivered to the listener while the analyze thread runs. It waits up to
     * 2 s for count frames, then 50 ms more, so an unexpected extra frame shows up in the exact
     * size checks.
     */
    private static List<byte[]> received(ScriptedPort port, int count) throws InterruptedException {
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        port.setEventListener(frames::add);
        port.startAnalyzeThread();
        long end = System.currentTimeMillis() + 2000;
        while (frames.size() < count && System.currentTimeMillis() < end) Thread.sleep(5);
        Thread.sleep(50);
        port.stopAnalyzeThread();
        return frames;
    }

    @Test
    public void framesGluedInOneReadOrSplitAcrossReadsArriveAndABadCrcIsDropped() throws Exception {
        byte[] a = status(0, 0), b = status(1, 2), c = status(80, 6);
        byte[] bad = status(90, 1);
        // Flipping the last CRC byte leaves the header and length intact, so the parser must read
        // the whole frame and then reject it on its CRC.
        bad[bad.length - 1] ^= 0x55;
        ScriptedPort port = new ScriptedPort();
        // a, b and bad arrive in one read. c is cut after 5 bytes, inside its header, so the
        // parser must keep a partial header across reads.
        port.toHost.add(concat(a, b, bad));
        port.toHost.add(java.util.Arrays.copyOfRange(c, 0, 5));
        port.toHost.add(java.util.Arrays.copyOfRange(c, 5, c.length));
        List<byte[]> frames = received(port, 3);
        assertEquals(3, frames.size());
        assertArrayEquals(a, frames.get(0));
        assertArrayEquals(b, frames.get(1));
        assertArrayEquals(c, frames.get(2));
    }

    /** Long text goes to the register in 490-byte fragments, a long answer comes back in 480-byte ones. */
    @Test
    public void longMessagesAreFragmentedBothWays() throws Exception {
        standIn = new MercuryStandIn(10);
        // A model name of over 700 characters makes the version answer longer than one 480-byte
        // fragment.
        standIn.касса.модель = "Меркурий-185Ф " + "М".repeat(700);
        // The value standIn.start(0) returns is used as the TCP port on loopback.
        holder = new MercHolder3(new EmptyPort_TCP("127.0.0.1", standIn.start(0)));
        assertTrue(holder.init());
        assertEquals(standIn.касса.модель, holder.getEcrVer().getEcrModelNameStr().toString(CP1251));

        ByteString session = holder.sessionOpen(EcrFr3ModeVt.PrCmdSessionOpen.newBuilder().setRequestID(MercHolder.getNextReqId())
                .setUserNum(1).setUserPasswd(ByteString.copyFrom("0", CP1251)).build()).getSessionID();
        String text = "Строка чека. ".repeat(120);
        holder.printText(EcrFr3ModeVt.PrCmdPrintTextString.newBuilder().setText(ByteString.copyFrom(text, CP1251)).setForcePrint(1)
                .setQueryParams(EcrFr3ModeVt.PrCmdCommonSession.newBuilder().setRequestID(MercHolder.getNextReqId()).setSessionID(session)).build());
        assertEquals(text, standIn.касса.лента.get(0));
    }

    /** The answer to a request is the one carrying its RequestID; an answer to another request is passed over. */
    @Test
    public void answerIsMatchedByRequestId() throws Exception {
        ScriptedPort port = new ScriptedPort() {
            @Override
            void answer(byte[] f) {
                // The code is bytes 8–9 read little-endian: 100 is 0x64,0; 301 is 0x2D,1 and 302
                // is 0x2E,1, the same leading bytes that answerMessage uses for its two frames.
                int pipe = f[4] & 0xFF, code = (f[8] & 0xFF) | (f[9] & 0xFF) << 8;
                if (code == 100) toHost.add(status(0, 0));
                if (code == 301) toHost.add(frame(pipe, new byte[]{(byte) 0x2F, 1, f[10], f[11], f[12], f[13], f[14], f[15]}));
                if (code == 302) {
                    toHost.add(frame(pipe, new byte[]{(byte) 0x30, 1, f[10], f[11]}));
                    // When a 302 frame arrives, the 301 frame written just before it is second to
                    // last in fromHost. Its protobuf runs from byte 18 (8 frame-header bytes plus
                    // a 10-byte inner header) up to the 4 CRC bytes.
                    byte[] send = fromHost.get(fromHost.size() - 2);
                    EcrFr3ModeVt.PrCmdSessionOpen request;
                    try {
                        request = EcrFr3ModeVt.PrCmdSessionOpen.parseFrom(java.util.Arrays.copyOfRange(send, 18, send.length - 4));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // The answer for RequestID+1 is queued first, so the holder must skip it and
                    // return the one that follows.
                    toHost.add(answerMessage(request.getRequestID() + 1, "S-other"));
                    toHost.add(answerMessage(request.getRequestID(), "S-mine"));
                }
            }

            // Builds a two-frame answer on pipe 90. The first frame has a 10-byte header with the
            // data length at byte 8, followed by the data. The closing frame carries the length at
            // byte 4 and the CRC32 of the data at bytes 8–11. Both go into one chunk.
            byte[] answerMessage(int requestId, String session) {
                byte[] data = EcrFr3ModeVt.PrAnswSessionOpen.newBuilder().setRequestID(requestId)
                        .setErr(vert.vcom.proto.EcrCommon.PrError_T.newBuilder().setCode(0))
                        .setSessionID(ByteString.copyFrom(session, CP1251)).build().toByteArray();
                byte[] send = new byte[10 + data.length];
                send[0] = 0x2D; send[1] = 1; send[2] = 101; send[8] = (byte) data.length;
                System.arraycopy(data, 0, send, 10, data.length);
                long crc = Crc32.calc(data, 0, data.length);
                byte[] end = {0x2E, 1, 101, 0, (byte) data.length, 0, 0, 0, (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)};
                return concat(frame(90, send), frame(90, end));
            }
        };
        holder = new MercHolder3(port);
        assertTrue(holder.init());
        EcrFr3ModeVt.PrAnswSessionOpen answer = holder.sessionOpen(EcrFr3ModeVt.PrCmdSessionOpen.newBuilder()
                .setRequestID(MercHolder.getNextReqId()).setUserNum(1).setUserPasswd(ByteString.copyFrom("0", CP1251)).build());
        assertEquals("S-mine", answer.getSessionID().toString(CP1251));
    }

    /** A shorter answer after a longer one on the same pipe is assembled from its own fragments only. */
    @Test
    public void aShorterAnswerAfterALongerOneCarriesNothingOfIt() throws Exception {
        VcomPipeFrVtAnsw3 pipe = new VcomPipeFrVtAnsw3();
        // Outgoing frames are dropped; the pipe is fed only through incomingVcomPack.
        pipe.setWriteToPort(frame -> { });
        int id = MercHolder.getNextReqId();
        byte[] mine = null;
        // The longer answer, whose 40 "x" characters add to its session text and which carries
        // id+1, comes first. The shorter one for id comes second, so stale bytes from the first
        // would land past the second's end.
        for (String session : new String[]{"S-other-" + "x".repeat(40), "S-mine"}) {
            byte[] data = EcrFr3ModeVt.PrAnswSessionOpen.newBuilder().setRequestID(session.equals("S-mine") ? id : id + 1)
                    .setErr(vert.vcom.proto.EcrCommon.PrError_T.newBuilder().setCode(0))
                    .setSessionID(ByteString.copyFrom(session, CP1251)).build().toByteArray();
            // Byte 4 holds the fragment's offset in one byte, which is enough here because both
            // messages are shorter than 256 bytes.
            for (int pos = 0; pos < data.length; pos += 20) {  // fragments of 20 bytes at their positions
                int n = Math.min(20, data.length - pos);
                byte[] send = new byte[10 + n];
                send[0] = 0x2D; send[1] = 1; send[2] = 101; send[4] = (byte) pos; send[8] = (byte) n;
                System.arraycopy(data, pos, send, 10, n);
                pipe.incomingVcomPack(frame(90, send));
            }
            long crc = Crc32.calc(data, 0, data.length);
            pipe.incomingVcomPack(frame(90, new byte[]{0x2E, 1, 101, 0, (byte) data.length, 0, 0, 0,
                    (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)}));
            // After the loop, mine holds the second message, the one whose RequestID recv asks
            // for.
            mine = data;
        }
        EcrFr3ModeVt.PrAnswSessionOpen answer = pipe.recv(EcrFr3ModeVt.PrAnswSessionOpen.class, id,
                VcomPipeFrVtCmd3.CMD_FR_VT.SESSION_OPEN, 2000);
        // Compared byte for byte, so any trailing byte from the longer answer would fail the test.
        assertArrayEquals(mine, answer.toByteArray());
    }
}
