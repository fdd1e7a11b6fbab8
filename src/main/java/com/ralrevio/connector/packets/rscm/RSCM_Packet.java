/*
 * Holds one running speed and cadence measurement, built from nullable values, from a raw byte
 * array, or through chained setters. Each metric has a has* flag beside its value, so readers can
 * tell an absent metric from a zero one. The nullable constructor and the setters raise these
 * flags, while the byte constructor sets them from the leading flags byte. Getters and setters are
 * synchronized on the instance, so a packet filled on one thread can be read on another. Total
 * distance is kept in tenths of a meter, and the distance and step setters mask their values to 32
 * bits.
 */
package com.ralrevio.connector.packets.rscm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class RSCM_Packet extends Packet {

	/**
	 * Mask of the low 32 bits. setAccumulatedSteps keeps only these bits, so a count past
	 * 4294967295 wraps back toward 0.
	 */
	public static final long ROLLOVER_ACCUMULATED_STEPS = 4_294_967_295L;

	/**
	 * The same 32-bit mask, applied by setTotalDistance_1_10m to a distance in tenths of a meter.
	 */
	public static final long ROLLOVER_TOTAL_DISTANCE = 4_294_967_295L;

	private boolean hasCadence = false;
	private boolean hasTotalDistance = false;
	private boolean hasAccumulatedSteps = false;
	private boolean hasSpeed = false;
	private boolean hasStrideLength = false;
	private boolean hasIsRunning = false;

	private int cadenceRpm;
	private long totalDistance_1_10m;
	private double speedMps;
	private double strideLengthMeters;
	private boolean isRunning;

	private long accumulatedSteps;

	public RSCM_Packet() {
		super(Type.RSCM_Packet);
	}

	/**
	 * A null argument leaves that metric flagged absent with value 0, or false for isRunning.
	 * Distance arrives in whole meters and is stored in tenths, so 123 m becomes 1230.
	 */
	public RSCM_Packet(@Nullable Integer cadenceRpm, @Nullable Integer totalDistance_m_u16,
			@Nullable Float speedMps, @Nullable Float strideLengthMeters, @Nullable Boolean isRunning) {
		super(Type.RSCM_Packet);

		if (cadenceRpm != null) {
			hasCadence = true;
			this.cadenceRpm = cadenceRpm;
		} else {
			hasCadence = false;
			this.cadenceRpm = 0;
		}
		if (totalDistance_m_u16 != null) {
			hasTotalDistance = true;
			// Multiplies by 10 to convert meters to tenths of a meter.
			this.totalDistance_1_10m = 10 * totalDistance_m_u16;
		} else {
			hasTotalDistance = false;
			this.totalDistance_1_10m = 0;
		}
		if (speedMps != null) {
			hasSpeed = true;
			this.speedMps = speedMps;
		} else {
			hasSpeed = false;
			this.speedMps = 0;
		}
		if (strideLengthMeters != null) {
			hasStrideLength = true;
			this.strideLengthMeters = strideLengthMeters;
		} else {
			hasStrideLength = false;
			this.strideLengthMeters = 0;
		}
		if (isRunning != null) {
			hasIsRunning = true;
			this.isRunning = isRunning;
		} else {
			hasIsRunning = false;
			this.isRunning = false;
		}
	}

	/**
	 * The layout is byte 0 for flags, bytes 1-2 for speed and byte 3 for cadence, then an optional
	 * 2-byte stride and an optional 4-byte total distance, in that order. Speed, cadence and
	 * running state are always read, so their flags are set without a check. The array must hold 4
	 * bytes plus each optional field its flags announce, or indexing throws.
	 */
	public RSCM_Packet(@NonNull byte[] bytes) {
		super(Type.RSCM_Packet);

		int flags = Decode.uint8(bytes[0]);

		// Bit 0 announces stride length and bit 1 total distance. Bit 2 is the running state
		// itself, not a presence flag.
		hasStrideLength = (flags & 0x01) > 0;
		hasTotalDistance = (flags & 0x02) > 0;
		isRunning = (flags & 0x04) > 0;
		hasIsRunning = true;
		// Speed is in units of 1/256 m/s, so a raw value of 768 gives 3.0 m/s.
		speedMps = Decode.uint16(bytes[1], bytes[2]) / 256.0d;
		hasSpeed = true;
		cadenceRpm = Decode.uint8(bytes[3]);
		hasCadence = true;
		// i tracks the read offset, so total distance is read from byte 6 when stride is present
		// and from byte 4 when it is not.
		int i = 4;
		if (hasStrideLength) {
			// Stride arrives in hundredths of a meter, so raw 120 gives 1.2 m.
			strideLengthMeters = (Decode.uint16(bytes[i], bytes[i + 1]) / 100.0d);
			i += 2;
		}
		if (hasTotalDistance) {
			// Total distance is stored raw as tenths of a meter, with no conversion.
			totalDistance_1_10m = Decode.uint32(bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]);
		}
	}

	public synchronized int getInstantaneousCadenceRpm() {
		return cadenceRpm;
	}

	public synchronized double getSpeedMps() {
		return speedMps;
	}

	public synchronized double getInstantaneousStrideLengthMeters() {
		return strideLengthMeters;
	}

	public synchronized long getTotalDistance_1_10m() {
		return totalDistance_1_10m;
	}

	public synchronized long getAccumulatedSteps() {
		return accumulatedSteps;
	}

	public synchronized boolean hasCadence() {
		return hasCadence;
	}

	public synchronized boolean hasSpeed() {
		return hasSpeed;
	}

	public synchronized boolean hasStrideLength() {
		return hasStrideLength;
	}

	public synchronized boolean hasIsRunning() {
		return hasIsRunning;
	}

	public synchronized boolean hasTotalDistance() {
		return hasTotalDistance;
	}

	public synchronized boolean hasAccumulatedSteps() {
		return hasAccumulatedSteps;
	}

	public synchronized boolean isRunning() {
		return isRunning;
	}

	/**
	 * Each setter marks its metric present and returns this, so calls can be chained.
	 */
	public synchronized RSCM_Packet setCadenceRpm(int rpm) {
		this.cadenceRpm = rpm;
		hasCadence = true;
		return this;
	}

	public synchronized RSCM_Packet setSpeedMps(double mps) {
		this.speedMps = mps;
		hasSpeed = true;
		return this;
	}

	public synchronized RSCM_Packet setStrideLengthMeters(double meters) {
		this.strideLengthMeters = meters;
		hasStrideLength = true;
		return this;
	}

	public synchronized RSCM_Packet setIsRunning(boolean isRunning) {
		this.isRunning = isRunning;
		hasIsRunning = true;
		return this;
	}

	public synchronized RSCM_Packet setTotalDistance_1_10m(long distance_1_10m) {
		// Values past ROLLOVER_TOTAL_DISTANCE wrap, so 4294967301 is stored as 5.
		this.totalDistance_1_10m = distance_1_10m & RSCM_Packet.ROLLOVER_TOTAL_DISTANCE;
		hasTotalDistance = true;
		return this;
	}

	public synchronized RSCM_Packet setAccumulatedSteps(long steps) {
		this.accumulatedSteps = steps & RSCM_Packet.ROLLOVER_ACCUMULATED_STEPS;
		hasAccumulatedSteps = true;
		return this;
	}

	@Override
	public String toString() {
		return "RSCM_Packet [hasStrideLength=" + hasStrideLength + ", hasTotalDistance="
				+ hasTotalDistance + ", cadenceRpm=" + cadenceRpm + ", speedMps=" + speedMps
				+ ", strideLengthMeters=" + strideLengthMeters + ", isRunning=" + isRunning
				+ ", totalDistance_1_10m=" + totalDistance_1_10m + "]";
	}

}
