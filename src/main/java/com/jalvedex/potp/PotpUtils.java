/*
 * Encodes and decodes the tagged binary format used for message payloads. Each value starts with a
 * one-byte type tag followed by little-endian lengths and data: null, Integer in 1, 2 or 4 bytes,
 * Vector, byte[], int[], String and String[] as two bytes per char, Long, and HashMap, with
 * containers encoded recursively. dumplen predicts how many bytes dumps writes. loads reads values
 * back and rejects a declared count that the remaining bytes cannot hold. safeSleep is a separate
 * helper used by the connection thread.
 */
package com.jalvedex.potp;

import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class PotpUtils {
	/**
	 * Must stay in step with dumps: [5, "ab"] counts 2 for the Vector header, 2 for the Integer
	 * and 3+4 for the String, 11 in total, exactly what dumps writes. Types dumps does not handle
	 * count 0.
	 */
	public static final int dumplen(Object o) {
		int l = 0;
		if (o == null) {
			l++;
		} else {
			// The tag plus the smallest width that holds the value: 100 takes 2 bytes, 300 takes
			// 3, 70000 takes 5.
			if (o instanceof Integer) {
				int i = (Integer) o;
				l++;
				if (i >= -128 && i <= 127)
					l += 1;
				else {
					if (i >= -32768 && i <= 32767)
						l += 2;
					else
						l += 4;
				}
			} else if (o instanceof Vector) {
				Vector k = (Vector) o;
				if (k.size() <= 0xFF)
					l += 2;
				else
					l += 3;
				for (int i = 0; i < k.size(); i++) {
					l += dumplen(k.elementAt(i));
				}
			} else if (o instanceof byte[]) {
				byte[] b = (byte[]) o;
				if (b.length <= 0xFF)
					l += 2;
				else {
					if (b.length <= 0xFFFF)
						l += 3;
					else
						l += 5;
				}
				l += b.length;
			} else if (o instanceof int[]) {
				int[] a = (int[]) o;
				l = 3 + 4 * a.length;
			} else if (o instanceof String) {
				String s = (String) o;
				// A tag and a two-byte length, then two bytes per char.
				l = 3 + s.length() * 2;
			} else if (o instanceof String[]) {
				String[] ss = (String[]) o;
				l = 3;
				for (int i = 0; i < ss.length; i++) {
					if (ss[i] != null) {
						String s = ss[i];
						// Each entry has a two-byte length; a null entry is written as length 0,
						// so it reads back as an empty string.
						l += 2 + s.length() * 2;
					} else {
						l += 2;
					}
				}
			} else if (o instanceof Long) {
				l += 9;
			} else if (o instanceof HashMap) {
				HashMap h = (HashMap) o;
				if (h.size() <= 255)
					l += 2;
				else
					l += 3;
				Object[] ks = h.keySet().toArray();
				for (int i = 0; i < ks.length; i++) {
					l += dumplen(ks[i]);
					l += dumplen(h.get(ks[i]));
				}
			}
		}
		return l;
	}

	public static final void dumps(OutputStream out, Object o) throws IOException {
		if (o == null)
			out.write(0);
		else {
			if (o instanceof Integer) {
				int i = (Integer) o;
				// 300 is 0x012C, so it is written as tag 2, then 0x2C, 0x01, low byte first.
				if (i >= -128 && i <= 127) {
					out.write(1);
					out.write((byte) (i & 0xFF));
				} else if (i >= -32768 && i <= 32767) {
					out.write(2);
					out.write((byte) (i & 0xFF));
					out.write((byte) ((i >> 8) & 0xFF));
				} else {
					out.write(3);
					out.write((byte) (i & 0xFF));
					out.write((byte) ((i >> 8) & 0xFF));
					out.write((byte) ((i >> 16) & 0xFF));
					out.write((byte) ((i >> 24) & 0xFF));
				}
			} else if (o instanceof Vector) {
				Vector k = (Vector) o;
				// Tag 4 carries a one-byte count for up to 255 elements; tag 5 carries two count
				// bytes.
				if (k.size() <= 0xFF) {
					out.write(4);
					out.write((byte) (k.size()));
				} else {
					out.write(5);
					out.write((byte) (k.size() & 0xFF));
					out.write((byte) ((k.size() >> 8) & 0xFF));
				}
				for (int i = 0; i < k.size(); i++) {
					dumps(out, k.elementAt(i));
				}
			} else if (o instanceof byte[]) {
				byte[] b = (byte[]) o;
				// Tags 6, 7 and 8 use one, two or four length bytes; a 300-byte array starts 7,
				// 0x2C, 0x01.
				if (b.length <= 0xFF) {
					out.write(6);
					out.write((byte) (b.length));
				} else {
					if (b.length <= 0xFFFF) {
						out.write(7);
						out.write((byte) (b.length & 0xFF));
						out.write((byte) ((b.length >> 8) & 0xFF));
					} else {
						out.write(8);
						out.write((byte) (b.length & 0xFF));
						out.write((byte) ((b.length >> 8) & 0xFF));
						out.write((byte) ((b.length >> 16) & 0xFF));
						out.write((byte) ((b.length >> 24) & 0xFF));
					}
				}
				out.write(b);
			} else if (o instanceof int[]) {
				int[] a = (int[]) o;
				out.write(9);
				out.write((byte) (a.length & 0xFF));
				out.write((byte) ((a.length >> 8) & 0xFF));
				for (int i = 0; i < a.length; i++) {
					out.write((byte) (a[i]));
					out.write((byte) (a[i] >> 8));
					out.write((byte) (a[i] >> 16));
					out.write((byte) (a[i] >> 24));
				}
			} else if (o instanceof String) {
				String s = (String) o;
				out.write(10);
				out.write((byte) (s.length() & 0xFF));
				out.write((byte) ((s.length() >> 8) & 0xFF));
				// Each char goes out as its two UTF-16 bytes, low first: 'A' becomes 0x41, 0x00.
				for (int i = 0; i < s.length(); i++) {
					out.write((byte) (s.charAt(i)));
					out.write((byte) (s.charAt(i) >> 8));
				}
			} else if (o instanceof String[]) {
				String[] ss = (String[]) o;
				out.write(11);
				out.write((byte) (ss.length & 0xFF));
				out.write((byte) ((ss.length >> 8) & 0xFF));
				for (int i = 0; i < ss.length; i++) {
					if (ss[i] != null) {
						String s = ss[i];
						out.write((byte) (s.length() & 0xFF));
						out.write((byte) ((s.length() >> 8) & 0xFF));
						for (int j = 0; j < s.length(); j++) {
							out.write((byte) (s.charAt(j)));
							out.write((byte) (s.charAt(j) >> 8));
						}
					} else {
						out.write(0);
						out.write(0);
					}
				}
			} else if (o instanceof Long) {
				// A Long always uses tag 12 and eight bytes, whatever its magnitude.
				long i = (Long) o;
				out.write(12);
				out.write((int) (i & 0xFFL));
				out.write((int) ((i >> 8) & 0xFFL));
				out.write((int) ((i >> 16) & 0xFFL));
				out.write((int) ((i >> 24) & 0xFFL));
				out.write((int) ((i >> 32) & 0xFFL));
				out.write((int) ((i >> 40) & 0xFFL));
				out.write((int) ((i >> 48) & 0xFFL));
				out.write((int) ((i >> 56) & 0xFFL));
			} else if (o instanceof HashMap) {
				HashMap h = (HashMap) o;
				if (h.size() <= 255) {
					out.write(13);
					out.write((byte) (h.size()));
				} else {
					out.write(14);
					out.write((byte) (h.size() & 0xFF));
					out.write((byte) ((h.size() >> 8) & 0xFF));
				}
				// Entries follow the key set's iteration order, key then value, so equal maps may
				// encode in different orders.
				Object[] ks = h.keySet().toArray();
				for (int i = 0; i < ks.length; i++) {
					dumps(out, ks[i]);
					dumps(out, h.get(ks[i]));
				}
			}
		}
	}

	/**
	 * ByteArrayOutputStream writes to memory, so a failing stream is not the expected route into
	 * the empty catch.
	 */
	public static final byte[] dumps(Object o) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			dumps(out, o);
			out.close();
		} catch (IOException e) {

		}
		return out.toByteArray();
	}

	public static final Object loads(byte[] s) {
		ByteArrayInputStream in = new ByteArrayInputStream(s);
		Object ret = loads(in);
		try {
			in.close();
		} catch (IOException ex) {

		}
		return ret;
	}

	/**
	 * Reads one value and leaves the stream just after it, which lets container cases call it once
	 * per element. Tag 0, any unknown tag, and the -1 that read() returns at end of input all give
	 * null, so an empty frame decodes to null.
	 */
	public static final Object loads(ByteArrayInputStream in) {
		Object o = null;
		int i = in.read();
		switch (i) {
		case 0:
			break;
		case 1:
			// The byte cast restores the sign: 0xFF reads back as -1.
			o = Integer.valueOf((byte) in.read());
			break;
		case 2:
			// The short cast sign-extends 16 bits: 0xD4, 0xFE gives 0xFED4, which is -300.
			o = Integer.valueOf((short) (in.read() | (in.read() << 8)));
			break;
		case 3:
			// Shifting the top byte by 24 sets the sign bit directly, so no cast is needed here.
			o = Integer.valueOf(in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24);
			break;
		case 5:
		case 4: {
			int len = in.read();
			if (i == 5)
				len |= in.read() << 8;
			// Every element takes at least one byte, a null tag, so a Vector claiming 200 elements
			// with 50 bytes left throws IllegalArgumentException before anything is allocated.
			checkedLength(in, len, 1);
			Vector k = new Vector(len);
			for (i = 0; i < len; i++) {
				k.addElement(loads(in));
			}
			o = k;
			break;
		}
		case 6:
		case 7:
		case 8: {
			int len = in.read();
			if (i == 7)
				len |= in.read() << 8;
			else if (i == 8) {
				len |= in.read() << 8;
				len |= in.read() << 16;
				len |= in.read() << 24;
			}
			checkedLength(in, len, 1);
			byte b[] = new byte[len];
			try {
				// checkedLength has ensured len bytes remain, so this fills b; the catch is there
				// because InputStream.read(byte[]) declares IOException.
				in.read(b);
			} catch (IOException ex) {

			}
			o = b;
			break;
		}
		case 9: {
			int len = in.read();
			len |= in.read() << 8;
			checkedLength(in, len, 4);
			int a[] = new int[len];
			for (i = 0; i < len; i++) {
				a[i] = in.read();
				a[i] |= (in.read() << 8);
				a[i] |= (in.read() << 16);
				a[i] |= (in.read() << 24);
			}
			o = a;
			break;
		}
		case 10: {
			int len = in.read();
			len |= in.read() << 8;
			checkedLength(in, len, 2);
			StringBuilder s = new StringBuilder(len);
			for (i = 0; i < len; i++) {
				char c = (char) in.read();
				c |= in.read() << 8;
				s.append(c);
			}
			o = s.toString();
			break;
		}
		case 11: {
			int len = in.read();
			len |= in.read() << 8;
			checkedLength(in, len, 2);
			String ss[] = new String[len];
			for (int j = 0; j < len; j++) {
				StringBuilder s = new StringBuilder();
				int len2 = in.read();
				len2 |= in.read() << 8;
				for (i = 0; i < len2; i++) {
					char c = (char) in.read();
					c |= in.read() << 8;
					s.append(c);
				}
				ss[j] = s.toString();
			}
			o = ss;
			break;
		}

		case 12: {
			// Each byte is widened to long before shifting, because Java masks an int shift
			// distance to five bits and a shift by 32 or more would wrap.
			o = Long.valueOf(in.read() | (((long) in.read()) << 8) | (((long) in.read()) << 16)
					| (((long) in.read()) << 24) | (((long) in.read()) << 32) | (((long) in.read()) << 40)
					| (((long) in.read()) << 48) | (((long) in.read()) << 56));
			break;
		}

		case 13:
		case 14: {
			int len = in.read();
			if (i == 14)
				len |= in.read() << 8;
			// Each entry needs at least a key tag and a value tag, hence a unit of 2.
			checkedLength(in, len, 2);
			HashMap h = new HashMap(len);
			for (i = 0; i < len; i++) {
				Object x = loads(in);
				h.put(x, loads(in));
			}
			o = h;
			break;
		}
		default:
			break;
		}
		return o;
	}

	/**
	 * unit is the fewest bytes one element can take; the product is computed in long, so a count
	 * like 0x7FFFFFFF times 4 cannot overflow past the check.
	 */
	private static void checkedLength(ByteArrayInputStream in, int len, int unit) {
		if (len < 0 || (long) len * unit > in.available()) {
			throw new IllegalArgumentException("invalid length: " + len);
		}
	}

	/**
	 * An interrupt ends the sleep early and is only logged, so the caller carries on as if the
	 * full time had passed.
	 */
	public static void safeSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			LogUtils.i("Failed to sleep:" + e);
		}
	}
}
