/*
 * Builds a binary message by appending values, in call order, to one in-memory byte stream, so the
 * order of calls defines the byte layout and a reader must decode fields in that same order. The
 * convenience writers (bool, format, flags, double_, long_, the latch variants, the string, list
 * and time methods) all reduce to a few primitive writers that convert their argument with the
 * Encode helpers and append the returned bytes. toByteArray returns everything written so far, and
 * length reports its size.
 */
package com.ralrevio.common.codecs;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

public class Encoder {
	
	/**
	 * The single buffer every writer appends to; it is never reset, so one Encoder builds one
	 * message.
	 */
	@NonNull
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public void bool(boolean b) {
		// One byte: true is written as 1, false as 0.
		uint8(b ? 1 : 0);
	}
	
	public void bytes(@NonNull byte[] b) {
		try {
			bos.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void double_(double d) {
		// doubleToLongBits gives the IEEE 754 bit pattern, so the exact value round-trips, with
		// every NaN collapsed into one pattern.
		sint64(Double.doubleToLongBits(d));
	}
	
	public void flags(boolean b0, boolean b1, boolean b2, boolean b3, 
						  boolean b4, boolean b5, boolean b6, boolean b7) {
		// Each flag is folded in at its position, b0 at 0 through b7 at 7, and the result is
		// written as a single byte through uint8.
		int val = 0;
		val = Encode.bit(val, 0, b0);
		val = Encode.bit(val, 1, b1);
		val = Encode.bit(val, 2, b2);
		val = Encode.bit(val, 3, b3);
		val = Encode.bit(val, 4, b4);
		val = Encode.bit(val, 5, b5);
		val = Encode.bit(val, 6, b6);
		val = Encode.bit(val, 7, b7);
		uint8(val);
	}
	
	public void float4(float f) {
		bytes(Encode.float4_LE(f));
	}

	public void format(int format) {
		uint8(format);
	}
	
	public void int8(int b) {
		try {
			bos.write(Encode.int8(b));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	/**
	 * Number of bytes appended so far, usable as the offset of the next field.
	 */
	public int length() {
		return bos.size();
	}
	
	public void long_(long l) {
		sint64(l);
	}
	
	public void sint16(int i) {
		try {
			bos.write(Encode.sint16_LE(i));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void sint16_latch(int i) {
		sint16(Encode.latch_sint16(i));
	}
	
	public void sint32(long l) {
		try {
			bos.write(Encode.sint32_LE(l));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void sint32_latch(long l) {
		sint32(Encode.latch_sint32(l));
	}
	
	public void sint64(long l) {
		try {
			bos.write(Encode.sint64_LE(l));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void sint8_latch(int i) {
		int8(Encode.latch_sint8(i));
	}
	
	public void stringWithLen(@NonNull String s) {
		// The prefix is one byte, so the length is capped at 255.
		// Uses the platform default charset, so the reader must decode with the same one.
		byte[] b = s.getBytes();
		// The check runs before the length byte is written, so a rejected string leaves the buffer
		// unchanged.
		if (b.length > 255) throw new IllegalArgumentException("Max string len is 255");
		uint8(b.length);
		try {
			bos.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void stringWithNull(@NonNull String s) {
		// No length prefix here; a reader finds the end by scanning for the zero byte written
		// next.
		bytes(s.getBytes());
		uint8(0);  // null terminator
	}
	
	public void timeInstantMs48(@NonNull TimeInstant instance) {
		uint48(instance.asMs());
	}

	public void timeInstantSec32(@NonNull TimeInstant instance) {
		timeMsAsSec32(instance.asMs());
	}

	public void timeMsAsSec32(long ms) {
		// Rounds down to whole seconds, e.g. 1500 ms gives 1.
		long sec = (long) Math.floor(ms / 1000.0);
		
		// Seconds above 0xFFFFFFFF do not fit 32 bits; the value is logged and 0 is written in its
		// place, so the field keeps its width and encoding continues.
		if (sec > 0xFFFFFFFFL) {
			Logger.assert_("Cannot encode dates after 21060702_0628 (UTC): " + ms);
			uint32(0L);
		} else {
			uint32(sec);
		}
	}
	
	public void timePeriodSec24(@NonNull TimePeriod period) {
		// Rounds down, e.g. 90.7 s gives 90; unlike timeMsAsSec32, a value over 0xFFFFFF
		// (16,777,215 s) throws instead of writing 0.
		long sec = (long) Math.floor(period.asSeconds());
		
		if (sec > 0xFFFFFF) {
			throw new AssertionError("Cannot encode times greater than 0xFFFFFF seconds: " + period);
		}

		uint24((int) sec);
	}
	
	@NonNull
	public byte[] toByteArray() {
		// Returns a copy of all bytes so far; the buffer is not cleared, so later writes extend
		// the same message.
		return bos.toByteArray();
	}
	
	@Override
	public String toString() {
		return "Encoder [" + bos.size() + "]";
	}

	public void uint16(int i) {
		try {
			bos.write(Encode.uint16_LE(i));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint16_latch(int i) {
		uint16(Encode.latch_uint16(i));
	}
	
	@NonNull
	public Encoder uint16_listWithLen(@NonNull Collection<Integer> list) {
		// The element count is written first, through the same uint16 writer as each element.
		uint16(list.size());
		return uint16_listNoLen(list);
	}

	@NonNull
	public Encoder uint16_listNoLen(@NonNull Collection<Integer> list) {
		for (Integer ele : list) {
			uint16(ele);
		}
		// Returns this so list writes can be chained.
		return this;
	}

	public void uint24(int i) {
		try {
			bos.write(Encode.uint24_LE(i));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint32(long l) {
		try {
			bos.write(Encode.uint32_LE(l));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint32_latch(long l) {
		uint32(Encode.latch_uint32(l));
	}
	
	public void uint48(long l) {
		try {
			bos.write(Encode.uint48_LE(l));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint8(int i) {
		try {
			bos.write(Encode.uint8(i));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint8_latch(int i) {
		uint8(Encode.latch_uint8(i));
	}
}
