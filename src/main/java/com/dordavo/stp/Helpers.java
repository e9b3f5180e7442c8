package com.dordavo.stp;

/**
 * Checksums of the frame and a sleep, used by Device.
 */
public class Helpers {

	/**
	 * 8-bit two's complement checksum (the LRC of Intel HEX records): the byte that makes the sum
	 * of all bytes and itself 0 modulo 256.
	 *
	 * @param bytes Bytes to check, the four length bytes of a frame
	 * @return Checksum byte
	 */
	public static byte calculateChecksum(byte[] bytes) {
		int sum = 0;
		for (byte b : bytes)
			sum += b & 0xFF;
		return (byte) -sum;
	}

	/**
	 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR.
	 *
	 * @param bytes Payload
	 * @return CRC in 0..65535
	 */
	public static int calculateCrc(byte[] bytes) {
		int crc = 0xFFFF;
		for (byte b : bytes) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	/**
	 * Sleeps, ignoring interrupts.
	 *
	 * @param ms Time in milliseconds
	 */
	public static void sleepMS(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// swallow
		}
	}
}
