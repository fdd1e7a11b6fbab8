/*
 * Buffers up to 1024 code bytes for one start address and streams them out in chunks, bracketed by
 * a start packet carrying the address and an end packet carrying the length. resetCodePointer
 * rewinds the read position and clears the sent flags before copyBytes hands out bytes.
 */
package com.ralrevio.connector.firmware;

import android.support.annotation.NonNull;

import java.util.ArrayList;

class WBCodeBlock {

	private final long ulStartAddress;

	private final ArrayList<Byte> code = new ArrayList<Byte>(1024);

	private int codeIndex = 0;

	private boolean bStartSent;

	private boolean bEndSent;

	WBCodeBlock(long start) {
		ulStartAddress = start;
	}

	boolean hasRemainingBytes() {
		return remainingBytes() > 0;
	}

	private int remainingBytes() {
		return code.size() > 0 ? code.size() - codeIndex : 0;
	}

	private int remainingCapacity() {
		return 1024 - length();
	}

	boolean hasRemainingCapacity() {
		return remainingCapacity() > 0;
	}

	int length() {
		return code.size();
	}

	boolean addByte(byte b) {
		// The read position advances together with the size, so added bytes cannot be read through
		// copyBytes until resetCodePointer sets it back to 0.
		boolean hasRemainingCapacity = hasRemainingCapacity();
		if (hasRemainingCapacity) {
			code.add(b);
			codeIndex++;
		}
		return hasRemainingCapacity;
	}

	int copyBytes(int length, @NonNull byte[] buffer, int ulOffset) {

		final int copyLength;
		final int remainingBytes = remainingBytes();
		// Copies at most length bytes from the read position into buffer at ulOffset; the count
		// returned is 0 once the block is exhausted.
		if (remainingBytes > length) {
			copyLength = length;
		} else {
			copyLength = remainingBytes;
		}

		if (copyLength > 0) {
			for (int i = 0; i < copyLength; i++) {
				buffer[ulOffset + i] = code.get(codeIndex++);
			}
		}

		return copyLength;
	}

	int encodeStartPacket(@NonNull byte[] packet) {

		final int dwSize = 5;
		packet[0] = 4;
		// The address is written low byte first in four bytes, so 0x00012345 gives 45 23 01 00.
		packet[1] = (byte) ulStartAddress;
		packet[2] = (byte) (ulStartAddress >> 8);
		packet[3] = (byte) (ulStartAddress >> 16);
		packet[4] = (byte) (ulStartAddress >> 24);

		bStartSent = true;

		return dwSize;
	}

	int encodeEndPacket(@NonNull byte[] packet) {

		final int dwSize = 0x03;

		int size = length();
		packet[0] = 6;
		// The length goes into two bytes, low byte first, so a full block of 1024 writes 00 04.
		packet[1] = (byte) (size);
		packet[2] = (byte) (size >> 8);

		bEndSent = true;

		return dwSize;
	}

	void resetCodePointer() {
		codeIndex = 0;
		bStartSent = false;
		bEndSent = false;
	}

	boolean isEndSent() {
		return bEndSent;
	}

	boolean isStartSent() {
		return bStartSent;
	}

	long getStartAddress() {
		return ulStartAddress;
	}
}
