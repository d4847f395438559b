package vert.vcom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vert.Crc32;
import vert.MercHolder;

/**
 * Reassembles frames from raw port reads on a background thread and passes each frame whose CRC
 * matches to the listener.
 */
public abstract class PortRwFifo implements WriteToPort{

	private static final Logger logger = LoggerFactory.getLogger(PortRwFifo.class);

	private VcomPackListener listener = null;
	private AtomicBoolean exit = new AtomicBoolean(false);
	private AtomicBoolean works = new AtomicBoolean(false);
	private Thread analyzeThread = null;

	ByteArrayOutputStream readFifoQueue = new ByteArrayOutputStream( 1024 * 5 );

	// set event_listener to VCOM stack when incoming buffer to VCOM

	public void setEventListener(VcomPackListener l){
		if(l!=null) logger.debug("setEventListener() " + l.getClass().getSimpleName());
		else logger.debug("setEventListener() to null");
		listener = l;
	}

	public void resetQueue() {
		 readFifoQueue.reset();
	}

	public abstract boolean open();

	public abstract void close();

	public abstract byte[] read();

	@Override
	public abstract void write(byte[] buff);


	/**
	 * Frame layout is 'q','Q', bytes 6-7 a little-endian payload length, the payload from byte 8,
	 * then a 4-byte little-endian CRC32 of the payload. A length of 10 at offset 0 spans bytes
	 * 0..21, with the CRC at 18..21.
	 */
	private ArrayList<byte[]> findPack() {
		// INFO (tick) Getting bytes from byteArrayOutputStream mean: convert -> clear -> set  
		ArrayList<byte[]> res = new ArrayList<byte[]>();
		byte[] st = readFifoQueue.toByteArray(); // store copy of input fifo
		int read_pointer = 0;
		int consumed = 0; // position up to which the fifo has been processed
		int pack_pos = 0;
		long crc = 0;
		for (read_pointer = 0; read_pointer < st.length; read_pointer++) {
			if (read_pointer + 1 < st.length && st[read_pointer] == 'q' && st[read_pointer + 1] == 'Q') {
				if (read_pointer + 7 < st.length) {
					int pack_len = (st[read_pointer + 6] & 0xff) + ((st[read_pointer + 7] & 0xff) << 8);
					pack_pos = pack_len + 8 + 4 + read_pointer;
					// A frame that is not fully received yet stays in the queue for a later pass.
					if (pack_pos <= st.length) {
						crc = Crc32.calc(st, 8 + read_pointer, pack_len);
						int pos4check = read_pointer + 8 + pack_len;
						// The top byte is widened to long first, so a set high bit cannot make the
						// value negative and fail the compare with the long CRC.
						long pos = ((st[pos4check] & 0xFF) + ((st[pos4check + 1] & 0xFF) << 8) + ((st[pos4check + 2] & 0xFF) << 16) + (((long) st[pos4check + 3] & 0xFF) << 24));
						if (crc == pos) {
							byte[] tmp_buff = Arrays.copyOfRange(st, read_pointer, pack_pos);
							logger.trace("Find pack {}", MercHolder.getHexByteString("<< ", tmp_buff));
							consumed = pack_pos;
							res.add(tmp_buff);
						} else {
							logger.debug("CRC compare ERROR calc_crc = " + crc + " recv_crc = " + pos);
						}
						// the loop's increment brings the scan to the first byte after the frame,
						// where the next frame of the same read may start
						read_pointer = pack_pos - 1;
					}
				}
			}
		}

		// Bytes after the consumed position are kept, so a frame split across reads can still
		// complete.
		if (readFifoQueue.size() > consumed) {
			readFifoQueue.reset();
			readFifoQueue.write(st, consumed, st.length - consumed);
		} else {
			readFifoQueue.reset();
		}
		return res;
	}


	public void startAnalyzeThread() {
		// Starting is refused while a thread runs and no stop was asked; after a stop, the old
		// thread is waited for before a new one starts.
		synchronized (this) {
		if (works.get()) {
			if(!exit.get()) {
			logger.debug("Can't start another analyze thread!"); 
			return;
			}
			try {
				analyzeThread.join();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		works.set(true);
		exit.set(false);
		analyzeThread = new Thread(new Runnable() {

			@Override
			public void run() {

				works.set(true);
				logger.info("Start fifo analyze thread");

				while (exit.get() == false) {

					byte[] for_fifo = read(); 

					if (for_fifo != null) {
						try {
							readFifoQueue.write(for_fifo);
						}
						catch (IOException e1) {
							logger.debug("Put in fifo queue exception!", e1); 
						}

					}

					ArrayList<byte[]> l = findPack();
					for (byte[] a : l) {
						if(a != null) {
							if( listener!=null) listener.incomingVcomPack(a);
						}
					}

					// Keeps the loop from spinning when read() returns null.
					try {
						Thread.sleep(1);
					}
					catch (InterruptedException e) {
						logger.debug("Ohh...", e);
					}

				}
				logger.info("STOP fifo analyze thread!"); 
				// exit stays set until the next start clears it, so a start that comes while this
				// thread is ending still sees the stop and waits for it.
				works.set(false);
			}
		}, "FifoReadThread");
		analyzeThread.start();
		}
	}
	
	public void stopAnalyzeThread() {
		exit.set(true);		
	}

}
