package com.jalvedex.game;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.CRC32;

public class GameUtils {

	private GameUtils() {
	}

	/**
	 * Null when the text is no valid URL.
	 */
	public static URL url(String spec) {
		try {
			return new URL(spec);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * spec resolved against base; null when either is malformed.
	 */
	public static URL url(String spec, String base) {
		try {
			return new URL(new URL(base), spec);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Four bytes big-endian.
	 */
	public static int readInt(byte[] b, int offset) {
		// Masking with 0xff stops sign extension: bytes 0x00 0x00 0x01 0x2C give 300.
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
				| ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	public static void writeInt(int v, byte[] b, int offset) {
		// The byte cast keeps only the low eight bits, so a shift of 24 leaves the top byte.
		b[offset] = (byte) (v >> 24);
		b[offset + 1] = (byte) (v >> 16);
		b[offset + 2] = (byte) (v >> 8);
		b[offset + 3] = (byte) v;
	}

	/**
	 * The CRC-32 of the range as 4 bytes big-endian, as a PNG chunk stores it.
	 */
	public static byte[] crc32(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		byte[] ret = new byte[4];
		// getValue holds the unsigned 32 bits in a long; the int cast keeps those same bits.
		writeInt((int) crc.getValue(), ret, 0);
		return ret;
	}
}
