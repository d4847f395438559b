/*
 * Routes incoming packs from a PortRwFifo to registered VcomPipe objects, keyed by pipe type with
 * at most one pipe per type. init() resets the queue, installs this core as the fifo's listener,
 * opens the port and only then starts the read thread; deInit() undoes these steps. A pack aimed
 * at a valid type with no registered pipe gets a VCOM_NO_REGISTER status written back to the port.
 */
package vert.vcom;

import java.util.EnumMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcomCore implements VcomPackListener{

	private static final Logger logger = LoggerFactory.getLogger(VcomCore.class);

	EnumMap<VcomPipe.PIPE_TYPE, VcomPipe> pipes = new EnumMap<VcomPipe.PIPE_TYPE, VcomPipe>(VcomPipe.PIPE_TYPE.class);
	private final PortRwFifo fifo;

	public VcomCore(PortRwFifo f) {
		fifo = f;
	}

	/**
	 * A second pipe of an already registered type is refused with false, and the first pipe keeps
	 * its port writer.
	 */
	public Boolean pipeReg(VcomPipe pipe) {

		if (pipes.containsKey(pipe.ptype)) {
			logger.debug("This pipe {} already regs", pipe.getType());
			return false;
		}

		logger.debug("Reg pipe {}", pipe.getType());				
		pipes.put(pipe.ptype, pipe);										// save reg
		pipe.setWriteToPort(fifo);												// give write behavior		
		return true;

	}

	public void pipeUnreg(VcomPipe pipe) {
		logger.debug("Unreg pipe {}", pipe.getType());

		pipe.setWriteToPort(null);
		pipes.remove(pipe.ptype);
	}

	/**
	 * If open() fails the read thread is not started, though the listener stays set.
	 */
	public boolean init() {		
		fifo.resetQueue();
		fifo.setEventListener(this);
		if(fifo.open()) {
			fifo.startAnalyzeThread();			
			return true;
		}
		return false;
	}

	public void deInit() {
		pipes.clear();
		
		fifo.stopAnalyzeThread();
		fifo.setEventListener(null);
		fifo.close();
		fifo.resetQueue();
		
		
	}

	@Override
	public void incomingVcomPack(byte[] pack) {
		
		if (pack.length < 8) return;	// starving

		// Payload length is little-endian in bytes 6-7; bytes 0x10,0x01 give 16 + 256 = 272, which
		// passes the 1..490 range check.
		int pack_size_primary = (pack[6] & 0xFF) + ((pack[7] & 0xFF) << 8);
		if (pack_size_primary == 0 || pack_size_primary > 490) {
			return; // malformed (ignore)
		}
		int targetPipe = (pack[4] & 0xFF) + ((pack[5] & 0xFF) << 8);
		if (pack.length - 8 < pack_size_primary) { // Bad size			
			return;
		}
		// The message id is read from bytes 8-9, so at least two payload bytes are needed.
		if(pack_size_primary < 2)	{
			return;
		}
		int message_id = (pack[8] & 0xFF) + ((pack[9] & 0xFF) << 8);
		VcomPipe.PIPE_TYPE pt = VcomPipe.PIPE_TYPE.from(targetPipe);
		logger.debug("incoming "+VcomProtocol.PACK_TYPE.from(message_id)+" ("+message_id+") to pipe "+pt);						
		VcomPipe target = pipes.get(pt);
		// An UNDEF type is dropped silently, never answered with a status.
		if(pt == VcomPipe.PIPE_TYPE.UNDEF) {
			logger.debug("undef pipe IGNORE message");
		} else	if (target != null) {

			target.incomingVcomPack(pack);
		} else {
			logger.debug("dont found pipe:" + pt + " - answer VCOM_MSG_NO_REGISTER");
			fifo.write(VcomProtocol.prepareStatus(pt, VcomException.VCOM_ERROR.VCOM_NO_REGISTER));
		}
	}
}
