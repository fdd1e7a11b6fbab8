/*
 * Static helpers that turn bytes into uppercase hex text, colon-separated MAC strings into six
 * bytes, and number or dotted version strings into numeric values, plus deprecated little-endian
 * decoders for one to four bytes. The string parsers return null or a given default on bad input,
 * except the MAC parser, which lets parse and index errors propagate.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Conversion utility methods. 
 */
public class Convert {

	@NonNull
	public static String byteToHexString(byte b) {
		// A negative byte is formatted as its unsigned value, so -1 gives FF.
		return String.format("%02X", b);
	}

	public static String bytesToHexString(@NonNull byte[] bytes) {
		// Every byte is followed by a comma, the last one included, so {0x0A, 0x1F} gives 0A,1F,
		// with a trailing comma.
		return bytesToHexString(bytes, "", ",");
	}

	public static String bytesToHexString(byte[] bytes, String prefix, String suffix) {
		if (bytes != null) {
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(prefix).append(byteToHexString(b)).append(suffix);
			}
			return sb.toString();
		}
		return "null";
	}

	/**
	 * Converts a MAC address String (such as "01:23:44:66:AA:BB") into an array
	 * of 6 bytes.
	 */
	@NonNull
	public static byte[] machAddressToBytes(@NonNull String machAddressStr) {
		// Fewer than six colon-separated tokens throws an index exception, and a non-hex token
		// throws NumberFormatException; any tokens after the sixth are ignored.
		String[] toks = machAddressStr.split(":");
		byte[] mac = new byte[6];
		for (int i = 0; i < 6; i++) {
			mac[i] = Integer.valueOf(Integer.parseInt(toks[i], 16)).byteValue();
		}
		return mac;
	}

	/**
	 * Returns null if cannot be converted.
	 */
	@Nullable
	public static Double toDouble(@NonNull String str) {
		try {
			str = str.replace(',', '.');// accept a comma as decimal separator
			return Double.parseDouble(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int toInt(@NonNull String str, int defaultValue) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns null if cannot be converted.
	 */
	@Nullable
	public static Integer toInt(@NonNull String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns null if cannot be converted.
	 */
	@Nullable
	public static Long toLong(@NonNull String str) {
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns null if cannot be converted.
	 */
	@Nullable
	public static Number toNumber(@NonNull String str) {
		return toDouble(str);
	}

	/**
	 * Converts a String representation of a semantic version to an int.
	 * <br>i.e. "1.6" becomes (1 * 1000 + 6 = 1006).
	 */
	@Nullable
	public static Integer versionStrToInt(@Nullable String versionStr) {
		if (versionStr == null)
			return null;
		String[] toks = versionStr.split("\\.");

		int ret = 0;
		// Walks from the last token and scales each by 1000 per position from the right: 1.6.2
		// gives 2 + 6*1000 + 1*1000000 = 1006002. Any non-numeric token makes the whole result
		// null, including the single empty token from an empty string.
		for (int i = toks.length - 1; i >= 0; --i) {
			String tok = toks[i];
			try {
				int val = Integer.parseInt(tok);
				ret += val * Math.pow(1000.0, toks.length - i - 1);
			} catch (Exception e) {
				return null;
			}
		}
		return ret;
	}

	@Deprecated
	public static int decode1Byte(byte b0) {
		int i1 = b0 & 0xFF;
		return i1;
	}

	@Deprecated
	public static int decode2Bytes(byte b0, byte b1) {
		// Little-endian: b0 is the low byte, so (0x34, 0x12) gives 0x1234, and masking with 0xFF
		// stops negative bytes from sign-extending.
		int i1 = b0 & 0xFF;
		int i2 = b1 & 0xFF;
		return (i1 | (i2 << 8));
	}

	@Deprecated
	public static long decode3Bytes(byte b0, byte b1, byte b2) {
		long i1 = b0 & 0xFF;
		long i2 = b1 & 0xFF;
		long i3 = b2 & 0xFF;
		return (i1 | (i2 << 8) | (i3 << 16));
	}

	@Deprecated
	public static long decode4Bytes(byte b0, byte b1, byte b2, byte b3) {
		long i1 = b0 & 0xFF;
		long i2 = b1 & 0xFF;
		long i3 = b2 & 0xFF;
		long i4 = b3 & 0xFF;
		return (i1 | (i2 << 8) | (i3 << 16) | (i4 << 24));
	}
}
