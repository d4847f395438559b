package vert;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vert.vcom.PortRwFifo;
import vert.vcom.VcomCore;
import vert.vcom.VcomException;
import vert.vcom.VcomException.VCOM_ERROR;
import vert.vcom.VcomPipeBroadcast;
import vert.vcom.VcomPipeCommon;
import vert.vcom.VcomPipeFrVtAnsw;
import vert.vcom.VcomPipeFrVtCmd;
import vert.vcom.VcomPipeFrVtCmd.CMD_FR_VT;
import vert.vcom.proto.EcrCommon;
import vert.vcom.proto.EcrFrModeVt.PrAnswCashInOutcome;
import vert.vcom.proto.EcrFrModeVt.PrAnswCommon;
import vert.vcom.proto.EcrFrModeVt.PrAnswGetLineLength;
import vert.vcom.proto.EcrFrModeVt.PrAnswGetStatusKKT;
import vert.vcom.proto.EcrFrModeVt.PrAnswGetTableParamKKT;
import vert.vcom.proto.EcrFrModeVt.PrAnswRepCurStatOfSettl;
import vert.vcom.proto.EcrFrModeVt.PrAnswSessionOpen;
import vert.vcom.proto.EcrFrModeVt.PrAnswShiftClose;
import vert.vcom.proto.EcrFrModeVt.PrAnswShiftOpen;
import vert.vcom.proto.EcrFrModeVt.PrAnswTicketClose;
import vert.vcom.proto.EcrFrModeVt.PrAnswTicketOpen;
import vert.vcom.proto.EcrFrModeVt.PrAnswTicketOper;
import vert.vcom.proto.EcrFrModeVt.PrCmdCashInOutcome;
import vert.vcom.proto.EcrFrModeVt.PrCmdCommonSession;
import vert.vcom.proto.EcrFrModeVt.PrCmdCommonSessionParam;
import vert.vcom.proto.EcrFrModeVt.PrCmdPrintBarcode;
import vert.vcom.proto.EcrFrModeVt.PrCmdPrintTextString;
import vert.vcom.proto.EcrFrModeVt.PrCmdPrintXReport;
import vert.vcom.proto.EcrFrModeVt.PrCmdSessionOpen;
import vert.vcom.proto.EcrFrModeVt.PrCmdShiftClose;
import vert.vcom.proto.EcrFrModeVt.PrCmdShiftOpen;
import vert.vcom.proto.EcrFrModeVt.PrCmdTicketClose;
import vert.vcom.proto.EcrFrModeVt.PrCmdTicketOpen;
import vert.vcom.proto.EcrFrModeVt.PrCmdTicketOper;

/**
 * Класс предствляет обертку над VcomCore, для удобства работы.
 * 
 * @see VcomCore
 */
public class MercHolder {
    private static final Logger logger = LoggerFactory.getLogger(MercHolder.class);

    /**
     * This counter is shared by all instances because it is static. The frQuery calls in this
     * class take their id from the request instead of from this counter.
     */
    private static int reqId = 0;

    public static String getHexByteString(String message, byte[] arr) {
        // "Tx" with bytes {0x0A, 0xFF} gives "Tx 0a ff ", including the trailing space. An empty
        // array gives just message followed by one space.
        message += " ";
        for (int i = 0; i < arr.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending. For example, (byte)0xFF
            // gives "ff" instead of "ffffffff".
            String hex = Integer.toHexString(0xFF & arr[i]);
            // Single-digit values are zero-padded so each byte is always two characters. For
            // example, 0x0A gives "0a".
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            message += hex + " ";
        }
        return message;
    }

    public static int getNextReqId() {
        // The counter resets before incrementing, so values run 1..Integer.MAX_VALUE and never 0
        // or negative. The first call returns 1, and the call after MAX_VALUE returns 1 again.
        if (reqId == Integer.MAX_VALUE) {
            reqId = 0;
        }
        reqId++;
        return reqId;
    }

    private final VcomCore core;
    private final VcomPipeBroadcast brPipe;
    
    public MercHolder(PortRwFifo portRwFifo) {
        this.core = new VcomCore(portRwFifo);
        this.brPipe = new VcomPipeBroadcast();
    }

    public boolean init() {
        logger.info("init()");

        // The core must initialise before any pipe is registered. On failure the broadcast pipe is
        // neither registered nor started.
        if (!this.core.init()) {
            logger.debug("Init failed");
            return false;
        }

        // The broadcast pipe stays registered for the holder's lifetime. Per-call pipes, by
        // contrast, are registered and removed around each request.
        this.core.pipeReg(this.brPipe);
        // The result of init reflects the broadcast pipe start-up as well as core init.
        return this.brPipe.startUp();
    }

    public void deInit() {
        logger.info("deInit()");

        // Only the core is shut down here. The broadcast pipe is not unregistered explicitly.
        this.core.deInit();
    }

    /**
     * Вернуть версию ПО ККМ
     * 
     * @return PrAnswGetEcrVer_T - сообщение с версией ПО ККМ
     * @throws VcomException
     *             ошибка обращения к ККМ
     */
    public EcrCommon.PrAnswGetEcrVer_T getEcrVer() throws VcomException {
        logger.info("getEcrVer()");

        // The version query uses its own pipe, which is unregistered in finally even when the
        // device call throws.
        VcomPipeCommon vpipe = new VcomPipeCommon();
        try {
            this.core.pipeReg(vpipe);
            return vpipe.getEcrVer();
        } catch (VcomException e) {
            throw e;
        } finally {
            this.core.pipeUnreg(vpipe);
        }
    }

    /**
     * Универсальный метод взаимодействия с ККМ, не предназначен для вызова из приложений
     * 
     * @param <R>
     *          Класс ответа
     * @param <Q>
     *          Класс запроса
     * @param reqId
     *          Идентификатор запроса
     * @param req
     *          Запрос
     * @param reqClass
     *          Класс запроса
     * @param respClass
     *          Класс ответа
     * @param cmd
     *          Команда
     * @param timeout
     *          Время ожидания ответа от ККМ
     * @return ответ
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    private <Q, R> R frQuery(int reqId, Q req, Class<Q> reqClass, Class<R> respClass, CMD_FR_VT cmd, int timeout)
            throws VcomException, KktException {
        // Each call gets its own command and answer pipe pair. The finally block always
        // unregisters both, whether the call returns, times out, fails to parse or reports a
        // device error.
        VcomPipeFrVtCmd vpipeCmd = new VcomPipeFrVtCmd();
        VcomPipeFrVtAnsw vpipeAnsw = new VcomPipeFrVtAnsw();
        R resp;

        try {
            // Зарегистрировать канал управления
            this.core.pipeReg(vpipeCmd);

            // Зарегистрировать канал ответов
            this.core.pipeReg(vpipeAnsw);

            // Отправить запрос
            vpipeCmd.query(req, reqClass, cmd);

            /*
             * Ждем ответ
             */
            resp = vpipeAnsw.recv(respClass, reqId, cmd, timeout);

            // Проверка ошибки ккм
            try {
                // Answer types have no shared supertype here, so the error block is read by name.
                // Every respClass must expose a public no-argument getErr() that returns
                // EcrCommon.PrError_T. If it doesn't, or if the response or its error is null, the
                // catch below turns that into PARSE_PROTO instead of a device error.
                EcrCommon.PrError_T er = (EcrCommon.PrError_T) respClass.getMethod("getErr", new Class<?>[0]).invoke(
                        resp, new Object[0]);
                // Code 0 means the device accepted the command. Any other code becomes a
                // KktException, which is not in the inner catch list, so it reaches the caller
                // unchanged.
                if (er.getCode() != 0) {
                    String m = null;
                    if (er.hasMessage()) {
                        // Сообщение об ошибке
                        try {
                            byte[] bytes = er.getMessage().toByteArray();
                            // The device text is decoded as windows-1251. If that charset is
                            // unavailable, the message is dropped and the exception carries only
                            // the code.
                            m = new String(bytes, "windows-1251");
                        } catch (UnsupportedEncodingException exc) {
                            m = null;
                        }
                    }

                    throw new KktException(er.getCode(), m);
                }
            } catch (SecurityException | ExceptionInInitializerError | NullPointerException | NoSuchMethodException
                    | IllegalAccessException | IllegalArgumentException | InvocationTargetException exc) {
                // Ошибка при обращении к ответу через рефлексию
                logger.debug("Reflect exception!", exc);

                // Reflection failures are reported as a protocol parse error. The underlying cause
                // is only logged at debug level.
                throw new VcomException(VCOM_ERROR.PARSE_PROTO);
            }
        } catch (VcomException vcomExc) {
            throw vcomExc;
        } finally {
            // Разрегистрировать пайпы управления и ответов
            this.core.pipeUnreg(vpipeCmd);
            this.core.pipeUnreg(vpipeAnsw);
        }

        // This is reached only after the error code check has passed, so a returned response
        // always has error code 0.
        return resp;
    }

    /*
     * Конкретные методы взаимодействия с ккм
     */

    /**
     * Открыть банковскую смену
     * 
     * @param req
     *          Запрос открытия банковской смены
     * @return Ответ. БС открыта или нет
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswSessionOpen sessionOpen(PrCmdSessionOpen req) throws VcomException, KktException {
        logger.info("sessionOpen()");

        // A bank session open passes the request id at the top level and uses the default wait of
        // 0.
        return this.frQuery(req.getRequestID(), req, PrCmdSessionOpen.class, PrAnswSessionOpen.class,
                CMD_FR_VT.SESSION_OPEN, 0);
    }

    /**
     * Закрыть банковскую смену
     * 
     * @param req
     *          Запрос закрытия банковской смены
     * @return Ответ. БС закрыта или нет
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswCommon sessionClose(PrCmdCommonSession req) throws VcomException, KktException {
        logger.info("sessionClose()");

        return this.frQuery(req.getRequestID(), req, PrCmdCommonSession.class, PrAnswCommon.class,
                CMD_FR_VT.SESSION_CLOSE, 0);
    }

    /**
     * Открыть смену на устройстве
     * 
     * @param req
     *          Запрос открытия смены на устройстве
     * @return Ответ. Смена на устройстве открыта/не открыта
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswShiftOpen shiftOpen(PrCmdShiftOpen req) throws VcomException, KktException {
        logger.info("shiftOpen()");

        // Some request types keep their id inside getQueryParams(), others at the top level. Each
        // wrapper must read it from the same place the request carries it.
        return this.frQuery(req.getQueryParams().getRequestID(), req, PrCmdShiftOpen.class, PrAnswShiftOpen.class,
                CMD_FR_VT.SHIFT_OPEN, 0);
    }

    /**
     * Закрыть смену на устройстве
     * 
     * @param req
     *          Запрос закрытия смены на устройстве
     * @return Ответ. Смена на устройстве закрыта/не закрыта
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswShiftClose shiftClose(PrCmdShiftClose req) throws VcomException, KktException {
        logger.info("shiftClose()");

        // Shift close and ticket close pass an explicit nonzero wait. Every other command passes
        // 0, and recv decides what 0 means.
        return this.frQuery(req.getQueryParams().getRequestID(), req, PrCmdShiftClose.class, PrAnswShiftClose.class,
                CMD_FR_VT.SHIFT_CLOSE, 40000);
    }

    /**
     * Открыть чек на устройстве
     * 
     * @param req
     *          Запрос открытия чека на устройстве
     * @return Ответ. Чек на устройстве открыт/не открыт
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswTicketOpen ticketOpen(PrCmdTicketOpen req) throws VcomException, KktException {
        logger.info("ticketOpen()");

        return this.frQuery(req.getQueryParams().getRequestID(), req, PrCmdTicketOpen.class, PrAnswTicketOpen.class,
                CMD_FR_VT.TICKET_OPEN, 0);
    }

    /**
     * Закрыть чек на устройстве
     * 
     * @param req
     *          Запрос закрытия чека на устройстве
     * @return Ответ. Чек на устройстве закрыт/не закрыт
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswTicketClose ticketClose(PrCmdTicketClose req) throws VcomException, KktException {
        logger.info("ticketClose()");

        // Ticket close reads its id from the top level of the request, unlike ticketOpen, which
        // reads it from getQueryParams().
        return this.frQuery(req.getRequestID(), req, PrCmdTicketClose.class, PrAnswTicketClose.class,
                CMD_FR_VT.TICKET_CLOSE, 20000);
    }

    /**
     * Отменить текущий чек
     * 
     * @param req
     *          Запрос отмены чека
     * @return Ответ. Чек отменен/не отменен
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswCommon ticketReset(PrCmdCommonSession req) throws VcomException, KktException {
        logger.info("ticketReset()");

        return this.frQuery(req.getRequestID(), req, PrCmdCommonSession.class, PrAnswCommon.class,
                CMD_FR_VT.TICKET_RESET, 0);
    }

    /**
     * Выполнить операцию в чеке
     * 
     * @param req
     *          запрос операции в чеке
     * @return ответ. Операция выполнена/не выполнена
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswTicketOper ticketOper(PrCmdTicketOper req) throws VcomException, KktException {
        logger.info("ticketOper()");

        return this.frQuery(req.getRequestID(), req, PrCmdTicketOper.class, PrAnswTicketOper.class, CMD_FR_VT.TICKET_OPER,
                0);
    }

    /**
     * Получить параметры ККТ
     * 
     * @param req
     *          запрос
     * @return ответ. Параметры ККТ
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswGetTableParamKKT getDataKkt(PrCmdCommonSession req) throws VcomException, KktException {
        logger.info("getDataKkt()");

        return this.frQuery(req.getRequestID(), req, PrCmdCommonSession.class, PrAnswGetTableParamKKT.class,
                CMD_FR_VT.GET_PARAM_KKT, 0);
    }

    /**
     * Получить состояние ККТ
     * 
     * @param req
     *          запрос
     * @return 
     *          ответ. состояние ККТ
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswGetStatusKKT getStatusKkt(PrCmdCommonSession req) throws VcomException, KktException {
        logger.info("getStatusKkt()");

        return this.frQuery(req.getRequestID(), req, PrCmdCommonSession.class, PrAnswGetStatusKKT.class,
                CMD_FR_VT.GET_STATUS_KKT, 0);
    }

    /**
     * Получение итогов эквайрингов
     * 
     * @param req
     *          Запрос итогов эквайрингов
     * @return Ответ. Итоги эквайрингов
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswRepCurStatOfSettl reportCurrentStatusOfSettlements(PrCmdCommonSessionParam req) throws VcomException,
            KktException {
        logger.info("reportCurrentStatusOfSettlements()");

        return this.frQuery(req.getRequestID(), req, PrCmdCommonSessionParam.class, PrAnswRepCurStatOfSettl.class,
                CMD_FR_VT.REP_CUR_STAT_OF_SETTLEMENTS, 0);
    }

    /**
     * Внесение/выемка денег в/из кассы
     * 
     * @param req
     *          Запрос внесения/выемки
     * @return Ответ. Операция выполнена/не выполнена
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswCashInOutcome cashInOutCome(PrCmdCashInOutcome req) throws VcomException, KktException {
        logger.info("cashInOutCome()");

        return this.frQuery(req.getQueryParams().getRequestID(), req, PrCmdCashInOutcome.class, PrAnswCashInOutcome.class,
                CMD_FR_VT.CASH_IN_OUTCOME, 0);
    }

    /**
     * Печать строки.
     * 
     * @param req
     *          Запрос печати текстовой строки.
     * @return Ответ. Операция выполнена/не выполнена
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswCommon printText(PrCmdPrintTextString req) throws VcomException, KktException {
        logger.info("printText()");

        return this.frQuery(req.getQueryParams().getRequestID(), req, PrCmdPrintTextString.class, PrAnswCommon.class,
                CMD_FR_VT.PRINT_TEXT_STRING, 0);
    }

    /**
     * Печать штрихкода.
     * 
     * @param req
     *          Запрос печати штрихкода.
     * @return Ответ. Операция выполнена/не выполнена
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswCommon printBarcode(PrCmdPrintBarcode req) throws VcomException, KktException {
        logger.info("printBarcode()");

        return this.frQuery(req.getQueryParams().getRequestID(), req, PrCmdPrintBarcode.class, PrAnswCommon.class,
                CMD_FR_VT.PRINT_BARCODE, 0);
    }
    
    /**
     * Получение информации о текущей ширине печати
     * 
     * @param req
     *          Запрос текущей ширины печати
     * @return Ответ. Текущая ширина печати
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswGetLineLength getLineLength(PrCmdCommonSession req) throws VcomException, KktException {
        logger.info("getLineLength()");

        return this.frQuery(req.getRequestID(), req, PrCmdCommonSession.class, PrAnswGetLineLength.class,
                CMD_FR_VT.GET_LINE_LENGTH, 0);
    }

    /**
     * Печать страницы с данными о текущем состоянии аппарата.
     * 
     * @param req
     *          Запрос на печать страницы.
     * @return Ответ. Операция выполнена/не выполнена
     * @throws VcomException
     *           проблемы при взаимодействии с ККМ
     * @throws KktException
     *           проблема в работе ККМ
     */
    public PrAnswCommon printXReport(PrCmdPrintXReport req) throws VcomException, KktException {
        logger.info("printXReport()");

        return this.frQuery(req.getQueryParams().getRequestID(), req, PrCmdPrintXReport.class, PrAnswCommon.class,
                CMD_FR_VT.PRINT_XREPORT, 0);
    }
}
