/*
 * Builds the byte packets exchanged over the link, one static method per packet kind. Each prepare
 * method allocates 8 header bytes, plus the kind's fixed body length from PACK_TYPE, plus 4 CRC
 * bytes. It writes the header with fillPtkHeader, then the 2-byte kind code and the kind's fields.
 * Last, it computes Crc32 over the body, from offset 8 up to the CRC, and stores it little-endian
 * in the final four bytes. The class keeps no mutable state besides its logger, so the methods can
 * be called in any order.
 */
package vert.vcom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vert.Crc32;

/**
 * Протокол обмена между кассовым менеджером и терминалом. Формат пакета:
 * 0,1 - магическое число; 2,3 - нули; 4,5 - тип канала; 6,7 - длина пакета
 * без заголовка и crc32; 8,9 - код пакета; 10...n - данные (если есть);
 * последние четыре байта - crc32 от байтов с 8 по n. Многобайтовые значения
 * записываются младшим байтом вперёд.
 *
 */
public final class VcomProtocol {

    static final int GTIMEOUT_MS = 10000;
    static final short ITERR_TIMEOUT_MS = 2000;
    /**
     * Sent to the peer as one of the fixed fields of the startup packet.
     */
    static final short MAX_PKT_SIZE = 490;
    static final int STARTUP_TIMEOUT = 16000;
    /**
     * Eight bytes are the four 2-byte fields written by fillPtkHeader, and every body and CRC
     * offset starts after them.
     */
    static final int PTK_HEADER_LENG = 8;
    /**
     * Written little-endian as bytes 0 and 1 of every packet header.
     */
    static final short PTK_MAGIC_NUMBER = 20849;
    static final int TRY_COUNT = 10;

    private final static Logger logger = LoggerFactory.getLogger(VcomProtocol.class);

    /**
     *
     * @param buffer
     * @param offset
     * @param value
     * @return
     */
    private static int short2Buffer(byte[] buffer, int offset, short value) {
        if (offset + 1 >= buffer.length) {
            throw new IllegalArgumentException();
        }
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) ((value & 0xff00) >> 8);
        return offset + 2;
    }

    /**
     *
     * @param buffer
     * @param offset
     * @param value
     * @return
     */
    private static int int2Buffer(byte[] buffer, int offset, long value) {
        if (offset + 3 >= buffer.length) {
            return 0;
        }
        buffer[offset] = (byte) (0xff & value);
        buffer[offset + 1] = (byte) ((0xff00 & value) >> 8);
        buffer[offset + 2] = (byte) ((0xff0000 & value) >> 16);
        // The int literal mask sign-extends to long, but the byte cast keeps only bits 24 to 31,
        // so the stored byte is still correct.
        buffer[offset + 3] = (byte) ((0xff000000 & value) >> 24);
        return offset + 4;
    }

    /**
     *
     * @param buffer
     * @param pipeType
     * @param packetLength
     * @return
     */
    private static int fillPtkHeader(byte[] buffer, VcomPipe.PIPE_TYPE pipeType, int packetLength) {
        int offset = 0;
        offset = short2Buffer(buffer, offset, PTK_MAGIC_NUMBER);
        offset = short2Buffer(buffer, offset, (short) 0);
        offset = short2Buffer(buffer, offset, (short) pipeType.get());
        offset = short2Buffer(buffer, offset, (short) packetLength);
        return offset;
    }

    /**
     * The second argument is the body length counted from the packet code up to, but excluding,
     * the CRC. For example, the ACK body is code 2 + id 2 + crc 4 = 8 bytes.
     */
    public static enum PACK_TYPE {
        UNDEF(-1, 0),
        VCOM_ID_STARTUP(100, 18),
        VCOM_ID_REQ_STATUS(200, 2),
        VCOM_ID_STATUS(201, 3),
        VCOM_ID_CMD_READ(300, 4),
        /**
         * Ten bytes cover only the fixed fields (code, id, cmdId, count); prepareCmdWrite adds the
         * payload length to them.
         */
        VCOM_ID_CMD_SEND(301, 10),
        VCOM_ID_CMD_END(302, 12),
        VCOM_ID_ACK(303, 8),
        VCOM_ID_ACK_END(304, 4);

        private final int packType;
        private final int headerLeng;

        PACK_TYPE(int packType, int headerLeng) {
            this.packType = packType;
            this.headerLeng = headerLeng;
        }

        public int get() {
            return packType;
        }

        public int length() {
            return headerLeng;
        }

        /**
         * Maps a wire code back to its constant. Any unlisted code, including -1, yields UNDEF.
         */
        public static PACK_TYPE from(int packType) {
            switch (packType) {
                case 100:
                    return VCOM_ID_STARTUP;
                case 200:
                    return VCOM_ID_REQ_STATUS;
                case 201:
                    return VCOM_ID_STATUS;
                case 300:
                    return VCOM_ID_CMD_READ;
                case 301:
                    return VCOM_ID_CMD_SEND;
                case 302:
                    return VCOM_ID_CMD_END;
                case 303:
                    return VCOM_ID_ACK;
                case 304:
                    return VCOM_ID_ACK_END;
            }
            return UNDEF;
        }

        @Override
        public String toString() {
            // Dispatches through from(packType), so UNDEF's -1 reaches the default branch. The
            // default's position among the cases does not affect matching.
            switch (VcomProtocol.PACK_TYPE.from(packType)) {
                case VCOM_ID_ACK:
                    return "PACK_TYPE.VCOM_ID_ACK";
                case VCOM_ID_ACK_END:
                    return "PACK_TYPE.VCOM_ID_ACK_END";
                case VCOM_ID_CMD_END:
                    return "PACK_TYPE.VCOM_ID_CMD_END";
                case VCOM_ID_CMD_READ:
                    return "PACK_TYPE.VCOM_ID_CMD_READ";
                case VCOM_ID_CMD_SEND:
                    return "PACK_TYPE.VCOM_ID_CMD_SEND";
                default:
                    return "PACK_TYPE.UNDEF";
                case VCOM_ID_REQ_STATUS:
                    return "PACK_TYPE.VCOM_ID_REQ_STATUS";
                case VCOM_ID_STARTUP:
                    return "PACK_TYPE.VCOM_ID_STARTUP";
                case VCOM_ID_STATUS:
                    return "PACK_TYPE.VCOM_ID_STATUS";
            }
        }
    }

    /**
     *
     * @param pipeType
     * @param error
     * @return
     */
    public static byte[] prepareStatus(VcomPipe.PIPE_TYPE pipeType, VcomException.VCOM_ERROR error) {
        logger.debug("Prepare message VCOM_ID_STATUS...");
        int headerOffset = 0;
        byte[] output = new byte[PTK_HEADER_LENG + PACK_TYPE.VCOM_ID_STATUS.length() + 4];
        headerOffset = fillPtkHeader(output, pipeType, PACK_TYPE.VCOM_ID_STATUS.length());
        headerOffset = short2Buffer(output, headerOffset, (short) PACK_TYPE.VCOM_ID_STATUS.get());
        // The byte cast keeps only the low 8 bits of the error code.
        output[headerOffset] = (byte) error.get();
        // The length is output.length - 12, which is the body alone: 3 bytes here.
        long crc32 = Crc32.calc(output, PTK_HEADER_LENG, output.length - 4 - PTK_HEADER_LENG);
        headerOffset = int2Buffer(output, (output.length - 4), crc32);
        return output;
    }

    /**
     *
     * @return
     */
    public static byte[] prepareStartUp() {
        logger.debug("Prepare message VCOM_ID_STARTUP...");
        int headerOffset = 0;
        byte[] output = new byte[PTK_HEADER_LENG + PACK_TYPE.VCOM_ID_STARTUP.length() + 4];
        // The header always carries the BROADCAST pipe type.
        headerOffset = fillPtkHeader(output, VcomPipe.PIPE_TYPE.BROADCAST, PACK_TYPE.VCOM_ID_STARTUP.length());
        headerOffset = short2Buffer(output, headerOffset, (short) PACK_TYPE.VCOM_ID_STARTUP.get());
        // These fixed fields run from offset 10 to 25: 100, 100, 0 and MAX_PKT_SIZE as shorts,
        // then 1000 and 0 as ints, exactly filling the 18-byte body.
        headerOffset = short2Buffer(output, headerOffset, (short) 100);
        headerOffset = short2Buffer(output, headerOffset, (short) 100);
        headerOffset = short2Buffer(output, headerOffset, (short) 0);
        headerOffset = short2Buffer(output, headerOffset, MAX_PKT_SIZE);
        headerOffset = int2Buffer(output, headerOffset, 1000);
        headerOffset = int2Buffer(output, headerOffset, 0);
        long crc32 = Crc32.calc(output, PTK_HEADER_LENG, output.length - 4 - PTK_HEADER_LENG);
        headerOffset = int2Buffer(output, (output.length - 4), crc32);
        return output;
    }

    /**
     *
     * @param pipeType
     * @param realId
     * @return
     */
    public static byte[] prepareCmdRead(VcomPipe.PIPE_TYPE pipeType, int realId) {
        logger.debug("Prepare message VCOM_ID_CMD_READ...");
        int headerOffset = 0;
        byte[] output = new byte[PTK_HEADER_LENG + PACK_TYPE.VCOM_ID_CMD_READ.length() + 4];
        headerOffset = fillPtkHeader(output, pipeType, PACK_TYPE.VCOM_ID_CMD_READ.length());
        headerOffset = short2Buffer(output, headerOffset, (short) PACK_TYPE.VCOM_ID_CMD_READ.get());
        headerOffset = short2Buffer(output, headerOffset, (short) realId);
        long crc32 = Crc32.calc(output, PTK_HEADER_LENG, output.length - 4 - PTK_HEADER_LENG);
        headerOffset = int2Buffer(output, (output.length - 4), crc32);
        return output;
    }

    /**
     *
     * @param pipeType
     * @param realId
     * @param buffer
     * @param cmdId
     * @param cmdData
     * @return
     */
    public static byte[] prepareCmdWrite(VcomPipe.PIPE_TYPE pipeType, int realId, byte[] buffer, int cmdId, int cmdData) {
        logger.debug("Prepare message VCOM_ID_CMD_SEND...");
        int headerOffset = 0;
        byte[] output = new byte[PTK_HEADER_LENG + PACK_TYPE.VCOM_ID_CMD_SEND.length() + cmdData + 4];
        headerOffset = fillPtkHeader(output, pipeType, PACK_TYPE.VCOM_ID_CMD_SEND.length() + cmdData);
        headerOffset = short2Buffer(output, headerOffset, (short) PACK_TYPE.VCOM_ID_CMD_SEND.get());
        headerOffset = short2Buffer(output, headerOffset, (short) realId);
        headerOffset = int2Buffer(output, headerOffset, cmdId);
        headerOffset = short2Buffer(output, headerOffset, (short) cmdData);
        // Copies cmdData bytes from buffer starting at index cmdId, so buffer must hold at least
        // cmdId + cmdData bytes, or arraycopy throws.
        System.arraycopy(buffer, cmdId, output, headerOffset, cmdData);
        long crc32 = Crc32.calc(output, PTK_HEADER_LENG, output.length - 4 - PTK_HEADER_LENG);
        headerOffset = int2Buffer(output, (output.length - 4), crc32);
        return output;
    }

    /**
     *
     * @param pipeType
     * @param realId
     * @param fullLength
     * @param crc32_in
     * @return
     */
    public static byte[] prepareCmdWriteEnd(VcomPipe.PIPE_TYPE pipeType, int realId, int fullLength, long crc32_in) {
        logger.debug("Prepare message VCOM_ID_CMD_END...");
        int headerOffset = 0;
        byte[] output = new byte[PTK_HEADER_LENG + PACK_TYPE.VCOM_ID_CMD_END.length() + 4];
        headerOffset = fillPtkHeader(output, pipeType, PACK_TYPE.VCOM_ID_CMD_END.length());
        headerOffset = short2Buffer(output, headerOffset, (short) PACK_TYPE.VCOM_ID_CMD_END.get());
        headerOffset = short2Buffer(output, headerOffset, (short) realId);
        headerOffset = int2Buffer(output, headerOffset, fullLength);
        // Only the low 32 bits of crc32_in are stored, and the packet's own CRC then covers them
        // too.
        headerOffset = int2Buffer(output, headerOffset, crc32_in);
        long crc32 = Crc32.calc(output, PTK_HEADER_LENG, output.length - 4 - PTK_HEADER_LENG);
        headerOffset = int2Buffer(output, (output.length - 4), crc32);
        return output;
    }

    /**
     *
     * @param pipeType
     * @param realId
     * @param crc32_in
     * @return
     */
    public static byte[] prepareAck(VcomPipe.PIPE_TYPE pipeType, short realId, long crc32_in) {
        logger.debug("Prepare message VCOM_ID_ACK...");
        int headerOffset = 0;
        byte[] output = new byte[PTK_HEADER_LENG + PACK_TYPE.VCOM_ID_ACK.length() + 4];
        headerOffset = fillPtkHeader(output, pipeType, PACK_TYPE.VCOM_ID_ACK.length());
        headerOffset = short2Buffer(output, headerOffset, (short) PACK_TYPE.VCOM_ID_ACK.get());
        headerOffset = short2Buffer(output, headerOffset, realId);
        headerOffset = int2Buffer(output, headerOffset, crc32_in);
        long crc32 = Crc32.calc(output, PTK_HEADER_LENG, output.length - 4 - PTK_HEADER_LENG);
        headerOffset = int2Buffer(output, (output.length - 4), crc32);
        return output;
    }

    /**
     *
     * @param pipeType
     * @param realId
     * @return
     */
    public static byte[] prepareAckEnd(VcomPipe.PIPE_TYPE pipeType, short realId) {
        logger.debug("Prepare message VCOM_ID_ACK_END...");
        int headerOffset = 0;
        byte[] output = new byte[PTK_HEADER_LENG + PACK_TYPE.VCOM_ID_ACK_END.length() + 4];
        headerOffset = fillPtkHeader(output, pipeType, PACK_TYPE.VCOM_ID_ACK_END.length());
        headerOffset = short2Buffer(output, headerOffset, (short) PACK_TYPE.VCOM_ID_ACK_END.get());
        headerOffset = short2Buffer(output, headerOffset, realId);
        long crc32 = Crc32.calc(output, PTK_HEADER_LENG, output.length - 4 - PTK_HEADER_LENG);
        headerOffset = int2Buffer(output, (output.length - 4), crc32);
        return output;
    }
}
