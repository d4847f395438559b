/*
 * Sends protobuf-encoded requests through a pipe fixed to type PB_FISK_CMD_REG, each tagged with
 * an integer command code from CMD_FR_VT. The constructor sets the pipe type on VcomPipe once. The
 * query method logs the object, then passes it, its class, the code and VcomProtocol's retry and
 * timeout constants to the inherited writeProtobufData.
 */
package vert.vcom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обмен данными между сервером и менеджером виртуальных касс "Виртуальная
 * Торговля"
 *
 */
public class VcomPipeFrVtCmd extends VcomPipe {

    private final static Logger logger = LoggerFactory.getLogger(VcomPipeFrVtCmd.class);

    // ---------------------------------------------------
    public static enum CMD_FR_VT {
        /**
         * UNDEF holds -1, outside the 100 to 116 range used by the real commands.
         */
        UNDEF(-1),
        LOGIN(100),
        SESSION_OPEN(101),
        SESSION_CLOSE(102),
        SHIFT_OPEN(103),
        SHIFT_CLOSE(104),
        TICKET_OPEN(105),
        TICKET_OPER(106),
        TICKET_CLOSE(107),
        TICKET_RESET(108),
        GET_PARAM_KKT(109),
        GET_STATUS_KKT(110),
        REP_CUR_STAT_OF_SETTLEMENTS(111),
        CASH_IN_OUTCOME(112),
        PRINT_TEXT_STRING(113),
        PRINT_BARCODE(114),
        GET_LINE_LENGTH(115),
        PRINT_XREPORT(116),;

        private final int value;

        private CMD_FR_VT(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }
    }

    // ---------------------------------------------------
    public VcomPipeFrVtCmd() {
        super(PIPE_TYPE.PB_FISK_CMD_REG);
    }

    /**
     * Отправка протабуфферной записи в порт
     *
     * @param <Q>
     * @param obj
     * @throws vert.vcom.VcomException
     */
    public <Q> void query(Q obj, Class<Q> type, CMD_FR_VT vt) throws VcomException {
        logger.info("\nQUERY >>\n {}", obj);
        // Only vt.get(), the integer, is forwarded. The try count and timeouts passed along are
        // VcomProtocol's 10, 10000 and 2000.
        super.writeProtobufData(obj, type, vt.get(), VcomProtocol.TRY_COUNT, VcomProtocol.GTIMEOUT_MS, VcomProtocol.ITERR_TIMEOUT_MS);
    }
}
