/*
 * Sends typed commands to a device over a VcomCore built on a PortRwFifo and returns the matching
 * typed answers. init starts the core and registers a long-lived broadcast pipe. Each command
 * method hands its message, request id, query and answer classes and command code to frQuery.
 * frQuery registers a fresh command pipe and answer pipe, sends the query, and waits for the
 * answer with that request id. It turns a nonzero error block into a KktException and unregisters
 * both pipes on every path. Static helpers format bytes as hex and hand out request ids from one
 * counter shared by all instances.
 */
package vert;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vert.vcom.PortRwFifo;
import vert.vcom.VcomCore;
import vert.vcom.VcomException;
import vert.vcom.VcomPipeBroadcast;
import vert.vcom.VcomPipeCommon;
import vert.vcom.VcomPipeFrVtAnsw3;
import vert.vcom.VcomPipeFrVtCmd3;
import vert.vcom.VcomPipeFrVtCmd3.CMD_FR_VT;
import vert.vcom.proto.EcrCommon.PrAnswGetEcrVer_T;
import vert.vcom.proto.EcrCommon.PrError_T;
import vert.vcom.proto3.EcrFr3ModeVt.*;

public class MercHolder3 {
	private static final Logger logger = LoggerFactory.getLogger(MercHolder3.class);
	/**
	 * Shared by every instance and changed only by getNextReqId; frQuery's reqId parameter shadows
	 * it inside that method.
	 */
	private static int reqId = 0;

	private final VcomCore core;
	/**
	 * Created with the holder but attached to the core only in init, after the core has
	 * initialised.
	 */
	private final VcomPipeBroadcast brPipe;

	public MercHolder3(PortRwFifo rwPort) {
		this.core = new VcomCore(rwPort);
		this.brPipe = new VcomPipeBroadcast();
	}

	/**
	 * Registration runs only after core.init succeeds, so a failed core returns false with no pipe
	 * attached; otherwise the result is whatever brPipe.startUp reports.
	 */
	public boolean init() {
		logger.info("init()");
		if (!core.init()) {
			logger.debug("Init failed");
			return false;
		}
		core.pipeReg(brPipe);
		return brPipe.startUp();
	}

	public void deInit() {
		logger.info("deInit()");
		core.deInit();
	}

	/**
	 * Uses a short-lived common pipe that finally unregisters whether the version arrives or a
	 * VcomException propagates.
	 */
	public PrAnswGetEcrVer_T getEcrVer() throws VcomException {
		logger.info("getEcrVer()");
		VcomPipeCommon pipe = new VcomPipeCommon();
		try {
			core.pipeReg(pipe);
			return pipe.getEcrVer();
		} catch (VcomException e0) {
			throw e0;
		} finally {
			core.pipeUnreg(pipe);
		}
	}

	/**
	 * The cast of recv's result to R is unchecked, which the annotation silences; callers keep it
	 * sound by passing the answer class that matches R.
	 */
	@SuppressWarnings("unchecked")
	private <Q, R> R frQuery(int reqId, Q command, Class<Q> msgQueryType, Class<R> msgAnswType,
			CMD_FR_VT cmdFrVtType, int plusTmo)
					throws VcomException, KktException {
		VcomPipeFrVtCmd3 pipeCmd = new VcomPipeFrVtCmd3();
		VcomPipeFrVtAnsw3 pipeAnsw = new VcomPipeFrVtAnsw3();
		R resp;
		try {
			// Both pipes are registered before the query is sent, and finally unregisters them on
			// success, on KktException and on VcomException alike.
			core.pipeReg(pipeCmd);
			core.pipeReg(pipeAnsw);
			pipeCmd.query(command, msgQueryType, cmdFrVtType);
			// reqId and cmdFrVtType go to recv along with the answer class; plusTmo is also passed
			// through, and callers give 0 except shiftClose (40000) and ticketClose (20000).
			resp = (R) pipeAnsw.recv(msgAnswType, reqId, cmdFrVtType, plusTmo);
			try {
				/* every answer type carries an error block, read it through reflection */
				Method meth = msgAnswType.getMethod("getErr");
				PrError_T error = (PrError_T) meth.invoke(resp);
				// Code 0 means success and lets resp be returned; any other code becomes a
				// KktException carrying that code.
				if (error.getCode() != 0) {
					String text = null;
					if (error.hasMessage()) {
						try {
							// The message bytes are decoded as windows-1251; if that charset is
							// unavailable the exception is swallowed and text stays null, so the
							// KktException still carries the code.
							text = new String(error.getMessage().toByteArray(), "windows-1251");
						} catch (UnsupportedEncodingException e) {}
					}
					// KktException is not in the catch list below, so it leaves frQuery unchanged
					// after finally unregisters the pipes.
					throw new KktException(error.getCode(), text);
				}
			} catch (SecurityException | ExceptionInInitializerError | NullPointerException
					| NoSuchMethodException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e0) {
				logger.debug("Reflect exception!", e0);
				throw new VcomException(VcomException.VCOM_ERROR.PARSE_PROTO);
			}
		} catch (VcomException e1) {
			throw e1;
		} finally {
			core.pipeUnreg(pipeCmd);
			core.pipeUnreg(pipeAnsw);
		}
		return resp;
	}

	/**
	 * Some command types carry the request id at top level (getRequestID) and others inside
	 * getQueryParams; each wrapper reads it from the place its message type uses.
	 */
	public PrAnswSessionOpen sessionOpen(PrCmdSessionOpen m) throws VcomException, KktException {
		logger.info("sessionOpen()");
		return frQuery(m.getRequestID(), m, PrCmdSessionOpen.class, PrAnswSessionOpen.class,
				CMD_FR_VT.SESSION_OPEN, 0);
	}

	public PrAnswCommon sessionClose(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("sessionClose()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswCommon.class,
				CMD_FR_VT.SESSION_CLOSE, 0);
	}

	public PrAnswShiftOpen shiftOpen(PrCmdShiftOpen m) throws VcomException, KktException {
		logger.info("shiftOpen()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdShiftOpen.class,
				PrAnswShiftOpen.class, CMD_FR_VT.SHIFT_OPEN, 0);
	}

	/**
	 * The only caller with a 40000 extra timeout for frQuery.
	 */
	public PrAnswShiftClose shiftClose(PrCmdShiftClose m) throws VcomException, KktException {
		logger.info("shiftClose()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdShiftClose.class,
				PrAnswShiftClose.class, CMD_FR_VT.SHIFT_CLOSE, 40000);
	}

	public PrAnswTicketOpen ticketOpen(PrCmdTicketOpen m) throws VcomException, KktException {
		logger.info("ticketOpen()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdTicketOpen.class,
				PrAnswTicketOpen.class, CMD_FR_VT.TICKET_OPEN, 0);
	}

	/**
	 * Passes 20000 as the extra timeout, the only other nonzero value.
	 */
	public PrAnswTicketClose ticketClose(PrCmdTicketClose m) throws VcomException, KktException {
		logger.info("ticketClose()");
		return frQuery(m.getRequestID(), m, PrCmdTicketClose.class, PrAnswTicketClose.class,
				CMD_FR_VT.TICKET_CLOSE, 20000);
	}

	public PrAnswCommon ticketReset(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("ticketReset()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswCommon.class,
				CMD_FR_VT.TICKET_RESET, 0);
	}

	public PrAnswTicketOper ticketOper(PrCmdTicketOper m) throws VcomException, KktException {
		logger.info("ticketOper()");
		return frQuery(m.getRequestID(), m, PrCmdTicketOper.class, PrAnswTicketOper.class,
				CMD_FR_VT.TICKET_OPER, 0);
	}

	public PrAnswGetTableParamKKT getDataKkt(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("getDataKkt()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswGetTableParamKKT.class,
				CMD_FR_VT.GET_PARAM_KKT, 0);
	}

	public PrAnswGetStatusKKT getStatusKkt(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("getStatusKkt()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswGetStatusKKT.class,
				CMD_FR_VT.GET_STATUS_KKT, 0);
	}

	public PrAnswRepCurStatOfSettl reportCurrentStatusOfSettlements(PrCmdCommonSessionParam m)
			throws VcomException, KktException {
		logger.info("reportCurrentStatusOfSettlements()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSessionParam.class,
				PrAnswRepCurStatOfSettl.class, CMD_FR_VT.REP_CUR_STAT_OF_SETTLEMENTS, 0);
	}

	public PrAnswCashInOutcome cashInOutCome(PrCmdCashInOutcome m) throws VcomException, KktException {
		logger.info("cashInOutCome()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdCashInOutcome.class,
				PrAnswCashInOutcome.class, CMD_FR_VT.CASH_IN_OUTCOME, 0);
	}

	public PrAnswCommon printText(PrCmdPrintTextString m) throws VcomException, KktException {
		logger.info("printText()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdPrintTextString.class,
				PrAnswCommon.class, CMD_FR_VT.PRINT_TEXT_STRING, 0);
	}

	public PrAnswCommon printBarcode(PrCmdPrintBarcode m) throws VcomException, KktException {
		logger.info("printBarcode()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdPrintBarcode.class,
				PrAnswCommon.class, CMD_FR_VT.PRINT_BARCODE, 0);
	}

	public PrAnswGetLineLength getLineLength(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("getLineLength()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswGetLineLength.class,
				CMD_FR_VT.GET_LINE_LENGTH, 0);
	}

	public PrAnswCommon printXReport(PrCmdPrintXReport m) throws VcomException, KktException {
		logger.info("printXReport()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdPrintXReport.class,
				PrAnswCommon.class, CMD_FR_VT.PRINT_XREPORT, 0);
	}

	public PrAnswCommon printFDCopy(PrCmdPrintFDCopy m) throws VcomException, KktException {
		logger.info("printFDCopy()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdPrintFDCopy.class,
				PrAnswCommon.class, CMD_FR_VT.PRINT_FD_COPY, 0);
	}

	public PrAnswCheckMarkingCode checkMarkingCode(PrCmdCheckMarkingCode m)
			throws VcomException, KktException {
		logger.info("checkMarkingCode()");
		return frQuery(m.getQueryParams().getRequestID(), m, PrCmdCheckMarkingCode.class,
				PrAnswCheckMarkingCode.class, CMD_FR_VT.CHECK_MARKING_CODE, 0);
	}

	public PrAnswGetMarkingCodeCheckResult markingCheckResuld(PrCmdCommonSession m)
			throws VcomException, KktException {
		logger.info("markingCheckResuld()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class,
				PrAnswGetMarkingCodeCheckResult.class, CMD_FR_VT.GET_MARKING_CHECK_RESULT, 0);
	}

	public PrAnswCommon abortMarkingCheck(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("abortMarkingCheck()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswCommon.class,
				CMD_FR_VT.ABORT_MARKING_CHECK, 0);
	}

	public PrAnswAcceptMarkingCode acceptMarkingCode(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("acceptMarkingCode()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswAcceptMarkingCode.class,
				CMD_FR_VT.ACCEPT_MARKING_CODE, 0);
	}

	public PrAnswCommon rejectMarkingCode(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("rejectMarkingCode()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswCommon.class,
				CMD_FR_VT.REJECT_MARKING_CODE, 0);
	}

	public PrAnswCommon clearAllMarkingResult(PrCmdCommonSession m) throws VcomException, KktException {
		logger.info("clearAllMarkingResult()");
		return frQuery(m.getRequestID(), m, PrCmdCommonSession.class, PrAnswCommon.class,
				CMD_FR_VT.CLEAR_ALL_MARKING_RESULT, 0);
	}

	/**
	 * Gives the message, a space, then each byte as two lowercase hex digits followed by a space.
	 * For example, "tx" with bytes 0x0A and (byte)0xFF gives "tx 0a ff " with a trailing space.
	 */
	public static String getHexByteString(String message, byte[] bytes) {
		StringBuilder sb = new StringBuilder(message + " ");
		for (byte b : bytes) {
			// Masking with 0xff maps a negative byte to 128..255, so (byte)0xFF prints as ff
			// rather than a sign-extended int.
			String s = Integer.toHexString(0xff & b);
			// toHexString drops leading zeros, so values below 16 are padded to keep two digits
			// per byte.
			if (s.length() == 1)
				s = "0" + s;
			sb.append(s).append(" ");
		}
		return sb.toString();
	}

	/** Returns the next request id, wrapping back to 1 after Integer.MAX_VALUE. */
	public static int getNextReqId() {
		// Resetting to 0 before the pre-increment makes the value after Integer.MAX_VALUE equal 1,
		// and the first call also returns 1, so 0 is never returned.
		if (reqId == Integer.MAX_VALUE)
			reqId = 0;
		return ++reqId;
	}
}
