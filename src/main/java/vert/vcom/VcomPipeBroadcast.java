/*
 * Broadcast pipe whose startUp() writes a start-up packet, then polls for up to 16 seconds for a
 * zero status set by incomingVcomPack; it returns true on that status and false when the time runs
 * out.
 */
package vert.vcom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcomPipeBroadcast extends VcomPipe {
	private static final Logger logger = LoggerFactory.getLogger(VcomPipeBroadcast.class);
	
	public VcomPipeBroadcast() {
		super(PIPE_TYPE.BROADCAST);
	}

	public boolean startUp() {
		logger.info("startUp()");
		statusVal.set(0);
		statusRecv.set(false);
		
		byte[] data = VcomProtocol.prepareStartUp();
		this.writer.write(data);
		
		int first_ms = 16000;
		long timeout = System.currentTimeMillis() + first_ms;
		while (System.currentTimeMillis() < timeout) {
			// A non-zero status does not end the loop; only a zero status or the deadline does.
			if (statusRecv.get() && statusVal.get()==0) {
				logger.info("startUp() RETURN TRUE");
				return true; 
			}
		}
		logger.info("startUp() RETURN FALSE : wait error");
		return false;
	}
}
