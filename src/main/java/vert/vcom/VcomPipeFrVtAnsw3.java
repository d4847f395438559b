/*
 * Answer pipe for PB_FISK3_ANSW_REG. recv sends nothing; it waits for an answer matching the
 * command and request ID. timeout_ms sets the initial wait when positive, otherwise the wait is
 * 10000 ms, and it is extended by 2000 ms while packets keep arriving.
 */
package vert.vcom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Модуль работы с пайпом ответов PB_FISK3_ANSW_REG.
 * 
 * Ответ на отправленную команду "pb_fr" получается методом .recv(...).
 */
public class VcomPipeFrVtAnsw3 extends VcomPipe {
	private static final Logger logger = LoggerFactory.getLogger(VcomPipeFrVtAnsw3.class);
	
	public VcomPipeFrVtAnsw3() {
		super(PIPE_TYPE.PB_FISK3_ANSW_REG);
	}
	public <R> R recv(Class<R> protobufClass, int reqId, VcomPipeFrVtCmd3.CMD_FR_VT cmd_fr, int timeout_ms) throws VcomException {
		int first_ms = 10000;
		int iter_ms = 2000;
		if (timeout_ms > 0) {
			first_ms = timeout_ms;
		}
		R r = super.waitProtobufData(protobufClass, reqId,
				cmd_fr.get(), first_ms, iter_ms);

		// The parsed answer is logged at info level before it is returned.
		logger.info("\nANSWER <<\n {}", r);
		return r;
	}
}
