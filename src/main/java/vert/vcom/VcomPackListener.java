package vert.vcom;

/**
 * 
 * @apiNote Listener for incoming VCOM pack 
 */

public interface VcomPackListener {

	/**
	 * Receives one complete frame, from the 'qQ' marker through its trailing CRC.
	 */
	void incomingVcomPack(byte[] pack);

}
