package vert;

import java.util.zip.CRC32;

/**
 * CRC-32 (IEEE 802.3, как в zlib) для кадров vcom: считается по телу кадра и по всему сообщению.
 */
public final class Crc32 {

	private Crc32() {
	}

	/**
	 * @return беззнаковая контрольная сумма length байтов buf начиная с offset, 0..0xFFFFFFFF
	 */
	public static long calc(byte[] buf, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(buf, offset, length);
		return crc.getValue();
	}
}
