/*
 * Implements one logical channel (pipe) of a packet link. Outgoing messages are split into blocks
 * of at most 490 bytes and sent one block per acknowledgement. Incoming blocks are reassembled by
 * position and queued as complete messages. Subclasses call writeProtobufData, queryProtobufData
 * or waitProtobufData, which write through the WriteToPort given to setWriteToPort and then poll
 * the atomic flags and lists that incomingVcomPack fills as packets arrive. setWriteToPort must
 * come before any exchange: incomingVcomPack drops every packet while writer is null, and the send
 * paths call writer directly.
 */
package vert.vcom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vert.Crc32;

public abstract class VcomPipe implements vert.vcom.VcomPackListener {
	private static final Logger logger = LoggerFactory.getLogger(VcomPipe.class);
	
	/**
	 * Each constant carries the 16-bit pipe number found in bytes 4-5 of a packet header; UNDEF
	 * covers any number not listed.
	 */
	public static enum PIPE_TYPE {
		UNDEF(-1),
		/* Протокол общения с Vcom */
		BROADCAST(0),
		/* Протокол сбора общей информации */
		PB_COMMON(1),
		/* Протокол доступа к файлам конфигурации */
		PB_FILE_CFG(10),
		/* Протокол встроенного ПО */
		PRG_FIRMWARE(11),
		/* Протокол ОФД */
		PB_FISK_REG(20),
		/* Потоковая передача данных. Чек на ККТ */
		STREAM_OFD_SRV(30),
		/* Потоковая передача данных. Чек от ККТ */
		STREAM_KKT_SRV(50),
		/* Протокол ФР - команды */
		PB_FISK_CMD_REG(60),
		/* Протокол ФР - ответы */
		PB_FISK_ANSW_REG(70),
		/* Протокол ФР - команды, версия 3 */
		PB_FISK3_CMD_REG(80),
		/* Протокол ФР - ответы, версия 3 */
		PB_FISK3_ANSW_REG(90),
		;
		
		private final int pipe;
		
		private PIPE_TYPE(int v) {
			pipe = v;
		}
		public int get() {
			return this.pipe;
		}
		/**
		 * Reverse lookup used on incoming headers; an unlisted number such as 2 yields UNDEF.
		 */
		public static PIPE_TYPE from(int v) {
			switch (v) {
			case 0:
				return BROADCAST;
			case 1:
				return PB_COMMON;
			case 10:
				return PB_FILE_CFG;
			case 11:
				return PRG_FIRMWARE;
			case 20:
				return PB_FISK_REG;
			case 30:
				return STREAM_OFD_SRV;
			case 50:
				return STREAM_KKT_SRV;
			case 60:
				return PB_FISK_CMD_REG;
			case 70:
				return PB_FISK_ANSW_REG;
			case 80:
				return PB_FISK3_CMD_REG;
			case 90:
				return PB_FISK3_ANSW_REG;
			default:
				return UNDEF;
			}
		}
		
		/**
		 * Resolves through from(pipe), so each constant prints as its own name prefixed with
		 * PIPE_TYPE.
		 */
		@Override
		public String toString() {
			switch (VcomPipe.PIPE_TYPE.from(this.pipe)) {
			case BROADCAST:
				return "PIPE_TYPE.BROADCAST";
			case PB_COMMON:
				return "PIPE_TYPE.PB_COMMON";
			case PB_FILE_CFG:
				return "PIPE_TYPE.PB_FILE_CFG";
			case PRG_FIRMWARE:
				return "PIPE_TYPE.PRG_FIRMWARE";
			case PB_FISK_REG:
				return "PIPE_TYPE.PB_FISK_REG";
			case STREAM_OFD_SRV:
				return "PIPE_TYPE.STREAM_OFD_SRV";
			case STREAM_KKT_SRV:
				return "PIPE_TYPE.STREAM_KKT_SRV";
			case PB_FISK_CMD_REG:
				return "PIPE_TYPE.PB_FISK_CMD_REG";
			case PB_FISK_ANSW_REG:
				return "PIPE_TYPE.PB_FISK_ANSW_REG";
			case PB_FISK3_CMD_REG:
				return "PIPE_TYPE.PB_FISK3_CMD_REG";
			case PB_FISK3_ANSW_REG:
				return "PIPE_TYPE.PB_FISK3_ANSW_REG";
			default:
				return "PIPE_TYPE.UNDEF";
			}
		}
	}
	
	
	/**
	 * Fragments of the message being received, keyed by byte offset so values() returns them in
	 * offset order whatever order they arrived in; emptied when the end packet is handled.
	 */
	TreeMap <Integer, byte[]> inData = new TreeMap <>(); 
	/**
	 * Packets of the message being sent: data blocks in order, then the end packet; index 0 is the
	 * packet written last and awaiting its acknowledgement.
	 */
	ArrayList <byte[]> outData = new ArrayList<>();
	
	// Implement WriteToPort interface to send packets
	protected WriteToPort writer = null;
	/**
	 * statusRecv and statusVal are set together by incomingVcomPack on a status or
	 * end-acknowledgement packet and read then reset by the wait methods; 0 means success, any
	 * other value becomes a VcomException error.
	 */
	protected AtomicBoolean statusRecv = new AtomicBoolean(false);
	protected AtomicInteger statusVal = new AtomicInteger(0);
	// Признак получения пакета (движения)
	private AtomicBoolean packMotion = new AtomicBoolean(false);
	
	/**
	 * Complete received messages, index-aligned with recvDataCmd, which holds each message's
	 * command number; incomingVcomPack appends to both and the wait methods read them.
	 */
	private List <byte[]> recvData = Collections.synchronizedList(new ArrayList <byte[]>());
	private Vector <Integer> recvDataCmd = new Vector<>();
	
	/**
	 * Fixed per instance; incoming packets whose header names another pipe are dropped.
	 */
	final PIPE_TYPE ptype;
	public VcomPipe (PIPE_TYPE t) {
		ptype = t;
	}
	public void setWriteToPort(WriteToPort writer) {
		this.writer = writer;
	}
	public PIPE_TYPE getType() {
		return ptype;
	}
	
	/**
	 * Example: 1000 bytes give blocks of 490, 490 and 20 bytes at offsets 0, 490 and 980, followed
	 * by the end packet; only the first block is written here, and each VCOM_ID_ACK handled in
	 * incomingVcomPack writes the next.
	 */
	private void push_data (int cmd, byte[] data) {
		/* Split data into blocks, send the first one; the rest go on ACK */
		
		outData.clear();
		
		// The end packet carries the CRC32 and length of the whole data, not of a single block.
		long crc32 = Crc32.calc(data, 0, data.length);
		byte[] endPack = VcomProtocol.prepareCmdWriteEnd(getType(), cmd, data.length, crc32);
		
		
		int pos = 0;
		int msgLen;
		int msgLenBase = 490;
		byte[] blockPack;
		// msgLen is the count of bytes still to pack, so data.length - msgLen is the offset of the
		// current block.
		for (msgLen = data.length; msgLen > 0; msgLen -= pos) {
			pos = (msgLen < msgLenBase) ? msgLen : msgLenBase;
			logger.debug("push_data() Prepare VCOM_CmdBlock to {} blocksize = {}", this.ptype, pos);
			blockPack = VcomProtocol.prepareCmdWrite(getType(), cmd, data, data.length - msgLen, pos);
			outData.add(blockPack);
		}
		
		outData.add(endPack);
		// Empty data adds no block, so outData holds only the end packet and nothing is written.
		if (outData.size() >= 2) {
			this.writer.write(outData.get(0));
		} else {
			logger.debug("VcomCore::push_data() Unexpected error!");
		}
	}
	
	/*
	 * С помощью методов protobuf.Query & Write реализуются
	 * запросы на ккт и получение-отправление соответствующих
	 * структур данных, которые специфичны для доступных 
	 * протоколов ккт (общий, офд, фр...)
	 */
	protected <Q> void writeProtobufData(Q query, Class<Q> queryClass, 
			int cmd, int retries, int first_ms, int iter_ms)
		throws VcomException {
		// retries must be positive, otherwise NO_RESP is thrown before anything is sent.
		if (retries <= 0) {
			throw new VcomException(VcomException.VCOM_ERROR.NO_RESP);
		}
		// Cleared before sending so that a status left over from an earlier exchange is not taken
		// as this one's result.
		statusVal.set(0);
		statusRecv.set(false);

		byte[] prepared_data;
		try {
			// Serializes the query through its public toByteArray() by reflection; a missing
			// method or a throwing call becomes PARSE_PROTO.
			Method toByteArray = queryClass.getMethod("toByteArray");
			prepared_data = (byte[]) toByteArray.invoke(query);
		} catch (SecurityException | ExceptionInInitializerError | NullPointerException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			logger.debug("Reflect exception!", e);
			throw new VcomException(VcomException.VCOM_ERROR.PARSE_PROTO);
		}
		
		// After the last block, VCOM_ID_ACK_END sets a zero status, which waitStatus treats as
		// success.
		push_data(cmd, prepared_data);

		try {
			// Throws on a non-zero status from the far end or when no status arrives before the
			// deadline.
			waitStatus(first_ms, iter_ms);
		} catch (VcomException e) {
			logger.info("sendProtobufData() waitStatus get it ERROR");
			throw e;
		}
		logger.info("sendProtobufData() waitStatus get it OK");
	}
	
	
	/**
	 * Sends a read request for cmd, waits for the complete answer and parses it with the static
	 * parseFrom(byte[]) of retClass. On VCOM_NO_READY or VCOM_REPEAT it sleeps 100 ms and calls
	 * itself with one retry fewer. The call that reaches 0 throws NO_RESP, so retries 10 allows up
	 * to 10 requests.
	 */
	@SuppressWarnings("unchecked")
	protected <R> R queryProtobufData (Class<R> retClass, int cmd, 
			int retries, int first_ms, int iter_ms)
		throws VcomException {
		if (retries <= 0) {
			throw new VcomException(VcomException.VCOM_ERROR.NO_RESP);
		}
		statusVal.set(0);
		statusRecv.set(false);
		// Emptied so that only messages arriving after this request can be taken as its answer.
		recvData.clear();
		recvDataCmd.clear();
		/* Prepare command here with cmd, ptype PIPE_TYPE */
		byte[] cmdData = VcomProtocol.prepareCmdRead(ptype, cmd);
		this.writer.write(cmdData);
		
		
		/* Wait answer here. 
		 * Get it with protobuf parse method */
		try {
			// Need wait data
			waitAnswer(cmd, first_ms, iter_ms);
			// GET It OK
			Method parseFrom = retClass.getMethod("parseFrom", byte[].class);
			// waitAnswer returns only once the message at index 0 has command cmd, so that message
			// is the one parsed.
			Object b = parseFrom.invoke(null, (Object)recvData.get(0));
			return (R) b;
		} catch (VcomException e) {
			if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY
				|| e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_REPEAT) {
				logger.info("GetData() get NO_READY||REPEAT try repeat pack");
				try { Thread.sleep(100); } catch (InterruptedException e1) { logger.debug("Ohh...", e1); }
				// The other arguments are passed on unchanged, so each retry gets the full
				// first_ms wait again.
				return queryProtobufData(retClass, cmd, --retries, first_ms,iter_ms);
			}
			throw e;
		} catch (SecurityException | ExceptionInInitializerError | NullPointerException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			logger.debug("Reflect exception!", e);
			throw new VcomException(VcomException.VCOM_ERROR.PARSE_PROTO);
		}
	}

	/**
	 * Waits, without sending, for a message with command cmd whose getRequestID() equals reqId;
	 * retClass must provide a static parseFrom(byte[]) and getRequestID(). The deadline starts
	 * first_ms ahead and can be pushed forward while blocks keep arriving.
	 */
	protected <T> T waitProtobufData(Class<T> retClass, int reqId, int cmd,
			int first_ms, int iter_ms) throws VcomException {
		logger.info("waitProtobufData() first_ms = " + first_ms +
				" iter_ms = " + iter_ms);
		// Example: first_ms 10000 and iter_ms 2000. With 500 ms left, a new block moves the
		// deadline to 2000 ms from now; with 5000 ms left it stays unchanged. iter_ms of 0 or less
		// never extends the deadline.
		long timeout = System.currentTimeMillis() + (long)first_ms;
		
		while (System.currentTimeMillis() < timeout) {
			if (packMotion.get()) {
				if (iter_ms > 0) {
					if (timeout < (System.currentTimeMillis() + iter_ms)) {
						timeout = System.currentTimeMillis() + (long)iter_ms;
					}
				}
				packMotion.set(false);
			}
			// Scans only when both lists have the same size: incomingVcomPack appends the message
			// before its command number, so a scan in between would pair them wrongly.
			if (recvData.size() > 0 && recvData.size() == recvDataCmd.size()) {
				for (int i = 0; i < recvData.size(); i++) {
					// Entries set to null were already checked and skipped
					if (recvDataCmd.get(i) == cmd && recvData.get(i) != null) {
						try {
							Method parseFrom = retClass.getMethod("parseFrom", byte[].class);
							Method getRequestId = retClass.getMethod("getRequestID");
							
							Object b = parseFrom.invoke(null, recvData.get(i));
							int retReqId = (int) getRequestId.invoke(b);

							if (retReqId == reqId) {
								try { Thread.sleep(100); } catch (InterruptedException e) { logger.debug("Ohh...", e); }
								logger.debug("waitProtobufData() Found answer ReqID = " + reqId);
								@SuppressWarnings("unchecked")
								T modelb = (T) b;
								return (T) modelb;
							} else { 
								logger.debug("waitProtobufData() Protobuf wrong ReqID. Wait = " + reqId + " get = " + retReqId);
								// Only the data slot is nulled, while recvDataCmd keeps its entry,
								// so both lists keep the same size and indexes and this message is
								// not parsed again.
								recvData.set(i, null);
							}
						} catch (SecurityException | ExceptionInInitializerError | NullPointerException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
							logger.debug("waitProtobufData() Reflect exception!", e);
							throw new VcomException(VcomException.VCOM_ERROR.PARSE_PROTO);
						}

					}
				}
			}
			// On interrupt the flag is restored and the loop ends, which falls through to the
			// TIMEOUT exception.
			try { Thread.sleep(1); } catch (InterruptedException e) { logger.debug("Ohh...", e); Thread.currentThread().interrupt(); break; }
		}
		logger.debug("waitProtobufData() TIMEOUT ERROR");
		throw new VcomException(VcomException.VCOM_ERROR.TIMEOUT);
	}
	
	/**
	 * Polls until the oldest queued message has command cmd and leaves it at index 0 for the
	 * caller; older messages with other commands are discarded one per pass. A non-zero status
	 * ends the wait with its error, while a zero status is left set and does not end it.
	 */
	private void waitAnswer(int cmd, int first_ms, int iter_ms) throws VcomException {
		long timeout = System.currentTimeMillis() + (long)first_ms;
		logger.info("waitAnswer() first_ms = " + first_ms +
				" iter_ms = " + iter_ms);
		while (System.currentTimeMillis() < timeout) {
			if (packMotion.get()) {
				if (iter_ms > 0) { /* Протяжная операция */
					if (timeout < (System.currentTimeMillis() + iter_ms)) {
						timeout = System.currentTimeMillis() + (long)iter_ms;
					}
				}
				packMotion.set(false);
			}
			// Only the head of the queue is checked, and a wrong-command head is removed so the
			// next pass sees the following message.
			if (!recvData.isEmpty() && !recvDataCmd.isEmpty()) {
				if (recvDataCmd.get(0)==cmd) {
					logger.info("waitAnswer() GET IT OK!");
					return; /* GET IT! */
				} else {
					logger.info("waitAnswer() WRONG CMD, skip pack");
					/* Skip wrong cmd */
					recvData.remove(0);
					recvDataCmd.remove(0);
				}
			}
			// The status is cleared before throwing so that the next exchange starts without it.
			if (statusRecv.get() && (statusVal.get() != 0)) {
				/* GET IT! */
				int find_status_val = statusVal.get();
				statusRecv.set(false);
				statusVal.set(0);
				logger.info("waitStatus() GET ERROR {}", VcomException.VCOM_ERROR.from(find_status_val));
				throw new VcomException(VcomException.VCOM_ERROR.from(find_status_val));
			}
			try { Thread.sleep(1); } catch (InterruptedException e) { logger.debug("Ohh...", e); }
		}
		logger.info("waitStatus() TIMEOUT!");
		throw new VcomException(VcomException.VCOM_ERROR.TIMEOUT);
	}
	/**
	 * Waits for any status, zero or not, and consumes it: zero returns, anything else is thrown as
	 * VCOM_ERROR.from(value). The deadline extends the same way as in waitProtobufData.
	 */
	private void waitStatus(int first_ms, int iter_ms) throws VcomException {
		long timeout = System.currentTimeMillis() + (long)first_ms;
		while (System.currentTimeMillis() < timeout) {
			if (packMotion.get()) {
				if (iter_ms > 0) { /* Протяжная операция */
					if (timeout < (System.currentTimeMillis() + iter_ms)) {
						timeout = System.currentTimeMillis() + (long)iter_ms;
					}
				}
				packMotion.set(false);
			}
			// Reads the value before clearing both fields, so a later wait cannot see this status
			// again.
			if (statusRecv.get()) {
				int find_status_val = statusVal.get();
				statusRecv.set(false);
				statusVal.set(0);
				/* GET IT! */
				if (find_status_val==0) {
					logger.info("waitStatus() GET IT OK!");
					return;
				}
				logger.info("waitStatus() GET ERROR {}", VcomException.VCOM_ERROR.from(find_status_val));
				throw new VcomException(VcomException.VCOM_ERROR.from(find_status_val));
			}
			try { Thread.sleep(1); } catch (InterruptedException e) { logger.debug("Ohh...", e); }
		}
		logger.info("waitStatus() TIMEOUT!");
		throw new VcomException(VcomException.VCOM_ERROR.TIMEOUT);
	}

	/* (non-Javadoc)
	 * @see vert.vcom.VcomPackListener#incomingVcomPack(byte[])
	 */
	@Override
	public void incomingVcomPack(byte[] buffer) {
		// All header fields read here are little-endian: bytes 4-5 pipe number, bytes 6-7 payload
		// length pLen (accepted 2 to 490), payload from byte 8 whose first two bytes are the
		// packet type. Packets that are too short, have a bad length or belong to another pipe are
		// dropped silently.
		if (this.writer == null) {
			return;
		}
		// 1. Check if pack valid
		if (buffer.length < 8) 
			return;
		// Example: bytes 6 and 7 of 0x2C and 0x01 give 44 + 256 = 300.
		int pLen = (buffer[6] & 0xFF) + ((buffer[7] & 0xFF) << 8);
		if (pLen == 0 || (pLen > 490)) {
			return;
		}
		// Skip other PIPE, wrong pack
		if (PIPE_TYPE.from((buffer[4] & 0xFF) + ((buffer[5] & 0xFF) << 8)) != this.ptype) {
			return;
		}
		// Skip error length
		if (buffer.length - 8 < pLen) {
			return;
		}
		// Skip error length
		if (pLen < 2) {
			return;
		}
		// 2. Parse pack
		int i_pack_type = ((int) (buffer[8] & 0xFF) + (int) ((buffer[9] & 0xFF) << 8));
		VcomProtocol.PACK_TYPE pack_type = VcomProtocol.PACK_TYPE.from(i_pack_type);
		
		logger.info("VcomPipe:" + ptype + " incoming " + pack_type + "(" + i_pack_type + ")");
		// Header (8 bytes) + pack type (2 bytes)
		int pcStart = 10;
		
		switch (pack_type) {
		case VCOM_ID_STARTUP:
			byte[] answStartUp = VcomProtocol.prepareStartUp();
			this.writer.write(answStartUp);
			break;
		// A status request is always answered with an OK status for this pipe.
		case VCOM_ID_REQ_STATUS:
			byte[] status = VcomProtocol.prepareStatus(this.ptype, VcomException.VCOM_ERROR.VCOM_OK);
			this.writer.write(status);
			break;
		// The status is the single byte after the type, and it is the value the wait methods
		// consume.
		case VCOM_ID_STATUS:
			int receivedStatus = (buffer[pcStart] & 0xFF);
			logger.debug("case VCOM_ID_STATUS:: receivedStatus = " + receivedStatus);
			statusRecv.set(true);
			statusVal.set(receivedStatus);
			break;
		// Payload after the type: 2-byte command, 4-byte position, 2-byte fragment size, then the
		// fragment bytes.
		case VCOM_ID_CMD_SEND:
			// 3. For write +++++ 
			// For VCOM_ID_CMD_SEND_T only
			if (pLen < VcomProtocol.PACK_TYPE.VCOM_ID_CMD_SEND.length()) 
				return;
			
			int blockCmd = (buffer[pcStart] & 0xFF) + (int) ((buffer[pcStart+1] & 0xFF) << 8);
			// Assembled as a long so that a top byte of 0x80 or more still yields a positive
			// offset.
			long position = (buffer[pcStart+2] & 0xFF) + 
					(long) ((buffer[pcStart+3] & 0xFF) << 8) + 
					(long) ((buffer[pcStart+4] & 0xFF) << 16) + 
					(long) ((long)(buffer[pcStart+5] & 0xFF) << 24);
			int fragment_size = (buffer[pcStart+6] & 0xFF) + (int) ((buffer[pcStart+7] & 0xFF) << 8);
			
			logger.trace("case VCOM_ID_CMD_SEND:: BlockCMD = " + blockCmd + " position = " + position + 
					" fragment_size = " + fragment_size);
			
			// The fragment is accepted only when its size equals the buffer length minus the
			// 8-byte header, the type's length and 4 further bytes; any other block is dropped
			// without an acknowledgement.
			if ((fragment_size > 0) && 
					(fragment_size == ((buffer.length - 8
							- VcomProtocol.PACK_TYPE.VCOM_ID_CMD_SEND.length()) - 4))) {
				int skip = VcomProtocol.PACK_TYPE.VCOM_ID_CMD_SEND.length() + 8;
				
				logger.trace("case VCOM_ID_CMD_SEND:: skip = " + skip);
				
				// Keyed by position, so a resent block overwrites the stored copy instead of
				// adding a duplicate.
				inData.put((int) position, Arrays.copyOfRange(buffer, skip, skip + fragment_size));
				packMotion.set(true);
				byte[] ack = VcomProtocol.prepareAck(this.ptype, (short)blockCmd, position);
				this.writer.write(ack);
			}
			break;
		// The end packet is acknowledged first. The stored fragments are then joined in position
		// order into one message queued with its command; if none were stored, nothing is queued.
		case VCOM_ID_CMD_END:
			if (pLen < VcomProtocol.PACK_TYPE.VCOM_ID_CMD_END.length())
				return;
			int cmd = (buffer[pcStart] & 0xFF) + (int) ((buffer[pcStart+1] & 0xFF) << 8);
			byte[] ackEnd = VcomProtocol.prepareAckEnd(this.ptype, (short)cmd);
			this.writer.write(ackEnd);
			
			try {
				ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
				for (byte[] subData: inData.values()) {
					logger.trace("case VCOM_ID_CMD_END:: copy part message leng = " + subData.length);
					bOutStream.write(subData);
				}
				inData.clear();
				if (bOutStream.size() > 0) {
					// The data is appended before the command number, which is why the scans in
					// waitProtobufData require equal sizes.
					recvData.add(bOutStream.toByteArray());
					recvDataCmd.add(cmd);
					logger.debug("Put full message to recvData, size after = " + recvData.size());
				}
			} catch (IOException e) {
				logger.debug("Collect full data exception!", e);
			}
			break;
		// Each acknowledgement drops the packet at index 0 and writes the next. Example: from [b0,
		// b1, end], the first ACK sends b1, the second sends end, and a third finds one entry and
		// sends nothing.
		case VCOM_ID_ACK:
			if (this.outData.size() <= 1) {
				logger.debug("Need more pack to send, break!");
				break;
			}
			this.outData.remove(0);
			this.packMotion.set(true);
			this.writer.write(this.outData.get(0));
			break;
		// Completes a send: the packet list is emptied and a zero status is set, which the
		// waitStatus call in writeProtobufData accepts as success.
		case VCOM_ID_ACK_END:
			this.outData.clear();
			// Send pack finish, set true for immediately send command
			this.statusRecv.set(true);
			this.statusVal.set(0);
			break;
			
		default:
			break;
		}
	}

}
