package com.selvelix.library;

/**
 * Conversions between 32-bit integers and their four big-endian bytes.
 */
class ByteMan {

	/**
	 * Most significant byte first: 0x01020304 gives the bytes 1, 2, 3, 4.
	 */
	protected static byte[] integer32ToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * @return the four big-endian bytes as an unsigned value
	 */
	protected static long bytesToInteger32(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			// The & 0xFF stops sign extension, so four 0xFF bytes give 4294967295, not -1.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
