package vert.vcom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Модуль работы с пайпом ответов PB_FISK_ANSW_REG.
 * 
 * Ответ на отправленную команду "pb_fr" получается методом .recv(...).
 */
public class VcomPipeFrVtAnsw extends VcomPipe {
	private static final Logger logger = LoggerFactory.getLogger(VcomPipeFrVtAnsw.class);
	
	public VcomPipeFrVtAnsw() {
		super(PIPE_TYPE.PB_FISK_ANSW_REG);
	}
	
	/**
	 * Блокирующее ожидание ответа в пайпе.
	 * @param protobufClass - Class<R> ответа -> .class
	 * @param reqId - идентификатор запроса (iRequestID)
	 * @param cmd_fr - тип команды, см. CMD_FR_VT класс в {@link VcomPipeFrVtCmd}
	 * @param timeout_ms - таймаут wait в мс, если не указано - 10000мС
	 * @return полученный ответ
	 * @throws VcomException
	 */
	public <R> R recv(Class<R> protobufClass, int reqId, VcomPipeFrVtCmd.CMD_FR_VT cmd_fr, int timeout_ms) throws VcomException {
		// A timeout_ms of zero or below means 10000 ms. iter_ms keeps the wait alive 2000 ms after
		// each fragment, so long answers can outlast timeout_ms. Only an answer with a matching
		// reqId is returned.
		int first_ms = 10000;
		int iter_ms = 2000;
		if (timeout_ms > 0) {
			first_ms = timeout_ms;
		}
		R r = super.waitProtobufData(protobufClass, reqId,
				cmd_fr.get(), first_ms, iter_ms);

		logger.info("\nANSWER <<\n {}", r);
		return r;
	}
}
