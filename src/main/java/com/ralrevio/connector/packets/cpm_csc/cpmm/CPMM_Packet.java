/*
 * Holds one decoded CPMM reading as a set of optional measurements, each paired with a boolean
 * flag that only its setter turns on. Every accessor and setter is synchronized on the instance,
 * and each setter returns this so calls can be chained while the packet is filled. Pedal
 * smoothness has two modes, one combined value or a left/right pair, and each of its setters
 * resets the other mode's slots to -1. No method clears a flag, so once a value is set it stays
 * reported. toString prints only the measurements whose flag is set.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * Packet carrying the sensor data of a CPMM message. Each value is only valid when its matching
 * {@code has...()} method returns true.
 */
public class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

	/**
	 * 0xFFFF is 65535, the largest value that fits in 16 bits.
	 */
	public static final int ROLLOVER_ACCUMULATED_ENERGY = 0xFFFF;

	/**
	 * setAccumTorque masks its input with this same value, so the stored accumulated torque always
	 * lies in 0..65535.
	 */
	public static final int ROLLOVER_ACCUMULATED_TORQUE = 0xFFFF;

	private boolean mHasPower;

	private double mPowerWatts;

	private boolean mHasCrankRevs;

	private int mCrankRevs;

	/**
	 * Set together with mCrankRevs, the rollover and per-second fields by setCrankRevs, and
	 * returned through the CrankRevsPacket getters.
	 */
	private int mCrankRevsTicks;

	private int mCrankRevsTicksRolloverMs;

	private int mCrankRevsTicksPerSec;

	private boolean mHasWheelRevs;

	/**
	 * Declared long, while the crank count is int; setWheelRevs stores it without narrowing.
	 */
	private long mWheelRevs;

	private int mWheelRevsTicks;

	private int mWheelRevsTicksRolloverMs;

	private int mWheelRevsTicksPerSec;

	// combined or separate left and right
	private boolean mHasPedalSmoothness;

	/**
	 * Only meaningful while mHasPedalSmoothness is true; chooses whether toString and callers
	 * should read the combined slot or the left/right slots.
	 */
	private boolean mIsPedalSmoothnessCombinedSystem;

	// -1 when not set
	private float mPedalSmoothnessCombined = -1;

	// -1 when not set
	private float mPedalSmoothnessLeft = -1;

	// -1 when not set
	private float mPedalSmoothnessRight = -1;

	private boolean mHasExtremeAngles;

	/**
	 * Set by setExtremeAngles, which takes the max before the min.
	 */
	private int mExtremeAngleMaxDeg;

	private int mExtremeAngleMinDeg;

	private boolean mHasExtremeForceMagnitudes;

	private int mExtremeForceMagnitudeMaxN;

	private int mExtremeForceMagnitudeMinN;

	private boolean mHasExtremeTorqueMagnitudes;

	private double mExtremeTorqueMagnitudeMaxNm;

	private double mExtremeTorqueMagnitudeMinNm;

	private boolean mHasPedalPowerBalance;

	// true = left
	private boolean mPedalPowerBalanceKnownLeft;

	private float mPedalPowerBalancePercent;

	private boolean mHasTorqueEffectiveness;

	// -1 when not set
	private float mTorqueEffectivenessLeft = -1;

	// -1 when not set
	private float mTorqueEffectivenessRight = -1;

	private boolean mHasAccumTorque;

	/**
	 * Always within 0..0xFFFF because setAccumTorque masks the value it receives.
	 */
	private int mAccumTorque_1_32Nm;

	/**
	 * Starts as UNKNOWN so the getter never returns null, even before setAccumTorque is called.
	 */
	@NonNull
	private BikeTorque.TorqueSource mAccumTorqueSource = BikeTorque.TorqueSource.UNKNOWN;

	private boolean mHasAccumEnergy;

	private int mAccumEnergyKj;

	private boolean mHasDeadSpotAngleTop;

	private int mDeadSpotAngleTopDegrees;

	private boolean mHasDeadSpotAngleBottom;

	private int mDeadSpotAngleBottomDegrees;

	/**
	 * Passes only the packet type to Packet; the two-argument form also hands timeMs and upTimeMs
	 * to the superclass.
	 */
	public CPMM_Packet() {
		super(Type.CPMM_Packet);
	}

	public CPMM_Packet(long timeMs, long upTimeMs) {
		super(Type.CPMM_Packet, timeMs, upTimeMs);
	}

	/**
	 * Like every value getter here, it returns the stored field whether or not the matching has
	 * flag is set; an unset numeric field reads 0, except the smoothness and torque effectiveness
	 * fields, which start at -1.
	 */
	public final synchronized int getAccumEnergyKj() {
		return mAccumEnergyKj;
	}

	@NonNull
	public final synchronized BikeTorque.TorqueSource getAccumTorqueSource() {
		return mAccumTorqueSource;
	}

	public final synchronized int getAccumTorque_1_32Nm() {
		return mAccumTorque_1_32Nm;
	}

	@Override
	public final synchronized int getCrankRevs() {
		return mCrankRevs;
	}

	@Override
	public final synchronized int getCrankRevsTickRolloverMs() {
		return mCrankRevsTicksRolloverMs;
	}

	@Override
	public final synchronized int getCrankRevsTicks() {
		return mCrankRevsTicks;
	}

	@Override
	public final synchronized int getCrankRevsTicksPerSecond() {
		return mCrankRevsTicksPerSec;
	}

	public final synchronized int getDeadSpotAngleBottomDegrees() {
		return mDeadSpotAngleBottomDegrees;
	}

	public final synchronized int getDeadSpotAngleTopDegrees() {
		return mDeadSpotAngleTopDegrees;
	}

	public final synchronized int getExtremeAngleMaxDeg() {
		return mExtremeAngleMaxDeg;
	}

	public final synchronized int getExtremeAngleMinDeg() {
		return mExtremeAngleMinDeg;
	}

	public final synchronized int getExtremeForceMagnitudeMaxNewtons() {
		return mExtremeForceMagnitudeMaxN;
	}

	public final synchronized int getExtremeForceMagnitudeMinNewtons() {
		return mExtremeForceMagnitudeMinN;
	}

	public final synchronized double getExtremeTorqueMagnitudeMaxNm() {
		return mExtremeTorqueMagnitudeMaxNm;
	}

	public final synchronized double getExtremeTorqueMagnitudeMinNm() {
		return mExtremeTorqueMagnitudeMinNm;
	}

	public final synchronized float getPedalPowerBalancePercent() {
		return mPedalPowerBalancePercent;
	}

	public final synchronized float getPedalSmoothnessCombined() {
		return mPedalSmoothnessCombined;
	}

	/**
	 * Switches to combined mode and sets the left and right slots to -1 so they cannot return
	 * stale split values; for example, after setPedalSmoothnessLeftRight(20, 25) then
	 * setPedalSmoothnessCombined(30), left and right read -1 and combined reads 30.
	 */
	@NonNull
	public final synchronized CPMM_Packet setPedalSmoothnessCombined(float pedalSmoothnessCombined) {
		mHasPedalSmoothness = true;
		mIsPedalSmoothnessCombinedSystem = true;
		mPedalSmoothnessCombined = pedalSmoothnessCombined;
		mPedalSmoothnessLeft = -1;
		mPedalSmoothnessRight = -1;
		return this;
	}

	public final synchronized float getPedalSmoothnessLeft() {
		return mPedalSmoothnessLeft;
	}

	public final synchronized float getPedalSmoothnessRight() {
		return mPedalSmoothnessRight;
	}

	public final synchronized double getPowerWatts() {
		return mPowerWatts;
	}

	public final synchronized float getTorqueEffectivenessLeft() {
		return mTorqueEffectivenessLeft;
	}

	public final synchronized float getTorqueEffectivenessRight() {
		return mTorqueEffectivenessRight;
	}

	@Override
	public final synchronized long getWheelRevs() {
		return mWheelRevs;
	}

	@Override
	public final synchronized int getWheelRevsTickRolloverMs() {
		return mWheelRevsTicksRolloverMs;
	}

	@Override
	public final synchronized int getWheelRevsTicks() {
		return mWheelRevsTicks;
	}

	@Override
	public final synchronized int getWheelRevsTicksPerSecond() {
		return mWheelRevsTicksPerSec;
	}

	public final synchronized boolean hasAccumEnergy() {
		return mHasAccumEnergy;
	}

	public final synchronized boolean hasAccumTorque() {
		return mHasAccumTorque;
	}

	@Override
	public final synchronized boolean hasCrankRevs() {
		return mHasCrankRevs;
	}

	public final synchronized boolean hasDeadSpotAngleBottom() {
		return mHasDeadSpotAngleBottom;
	}

	public final synchronized boolean hasDeadSpotAngleTop() {
		return mHasDeadSpotAngleTop;
	}

	public final synchronized boolean hasExtremeAngles() {
		return mHasExtremeAngles;
	}

	public final synchronized boolean hasExtremeForceMagnitudes() {
		return mHasExtremeForceMagnitudes;
	}

	public final synchronized boolean hasExtremeTorqueMagnitudes() {
		return mHasExtremeTorqueMagnitudes;
	}

	public final synchronized boolean hasPedalPowerBalance() {
		return mHasPedalPowerBalance;
	}

	public final synchronized boolean hasPedalSmoothness() {
		return mHasPedalSmoothness;
	}

	public final synchronized boolean hasPower() {
		return mHasPower;
	}

	public final synchronized boolean hasTorqueEffectiveness() {
		return mHasTorqueEffectiveness;
	}

	@Override
	public final synchronized boolean hasWheelRevs() {
		return mHasWheelRevs;
	}

	public final synchronized boolean isPedalSmoothnessCombinedSystem() {
		return mIsPedalSmoothnessCombinedSystem;
	}

	public final synchronized boolean isPowerBalanceKnownLeft() {
		return mPedalPowerBalanceKnownLeft;
	}

	@NonNull
	public final synchronized CPMM_Packet setAccumEnergy(int accumEnergyKj) {
		mHasAccumEnergy = true;
		mAccumEnergyKj = accumEnergyKj;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setAccumTorque(int accumTorque_1_32Nm,
														 @NonNull BikeTorque.TorqueSource torqueSource) {
		// The flag is raised before the value is stored, but both happen under the instance lock,
		// so no other synchronized call sees one without the other.
		mHasAccumTorque = true;
		// only the low 16 bits are kept
		mAccumTorque_1_32Nm = accumTorque_1_32Nm & 0xFFFF;
		mAccumTorqueSource = torqueSource;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setCrankRevs(int crankRevs, int crankRevsTicks, int crankRevsTicksRolloverMs, int crankRevsTicksPerSec) {
		// All four crank fields are replaced within one locked call; a reader that calls several
		// getters in a row can still see values from different set calls unless it holds the
		// instance lock around them.
		mHasCrankRevs = true;
		mCrankRevs = crankRevs;
		mCrankRevsTicks = crankRevsTicks;
		mCrankRevsTicksRolloverMs = crankRevsTicksRolloverMs;
		mCrankRevsTicksPerSec = crankRevsTicksPerSec;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
		mHasDeadSpotAngleBottom = true;
		mDeadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
		mHasDeadSpotAngleTop = true;
		mDeadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setExtremeAngles(int extremeAngleMaxDeg, int extremeAngleMinDeg) {
		mHasExtremeAngles = true;
		mExtremeAngleMaxDeg = extremeAngleMaxDeg;
		mExtremeAngleMinDeg = extremeAngleMinDeg;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxN, int extremeForceMagnitudeMinN) {
		mHasExtremeForceMagnitudes = true;
		mExtremeForceMagnitudeMaxN = extremeForceMagnitudeMaxN;
		mExtremeForceMagnitudeMinN = extremeForceMagnitudeMinN;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm,
																	 double extremeTorqueMagnitudeMinNm) {
		mHasExtremeTorqueMagnitudes = true;
		mExtremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
		mExtremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setPedalPowerBalance(boolean pedalPowerBalanceKnownLeft, float pedalPowerBalancePercent) {
		mHasPedalPowerBalance = true;
		mPedalPowerBalanceKnownLeft = pedalPowerBalanceKnownLeft;
		mPedalPowerBalancePercent = pedalPowerBalancePercent;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setPedalSmoothnessLeftRight(float pedalSmoothnessLeft, float pedalSmoothnessRight) {
		mHasPedalSmoothness = true;
		mIsPedalSmoothnessCombinedSystem = false;
		mPedalSmoothnessCombined = -1;
		mPedalSmoothnessLeft = pedalSmoothnessLeft;
		mPedalSmoothnessRight = pedalSmoothnessRight;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setPower(double powerWatts) {
		mHasPower = true;
		mPowerWatts = powerWatts;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setTorqueEffectiveness(float torqueEffectivenessLeft, float torqueEffectivenessRight) {
		// Unlike the smoothness setters, it has no combined mode, so both sides are always stored
		// as given.
		mHasTorqueEffectiveness = true;
		mTorqueEffectivenessLeft = torqueEffectivenessLeft;
		mTorqueEffectivenessRight = torqueEffectivenessRight;
		return this;
	}

	@NonNull
	public final synchronized CPMM_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks, int wheelRevsTicksRolloverMs, int wheelRevsTicksPerSec) {
		mHasWheelRevs = true;
		mWheelRevs = wheelRevs;
		mWheelRevsTicks = wheelRevsTicks;
		mWheelRevsTicksRolloverMs = wheelRevsTicksRolloverMs;
		mWheelRevsTicksPerSec = wheelRevsTicksPerSec;
		return this;
	}

	@Override
	public synchronized String toString() {
		// The output is built by plain concatenation in a fixed order, each part followed by a
		// space, so the text ends with a space before the closing bracket; with power 250.0 and
		// crank revs 80 at 1024 ticks it reads "CPMM_Packet [250.0W crank=80-1024 ]".
		String sb = "CPMM_Packet [";
		if (mHasPower) sb += mPowerWatts + "W ";
		if (mHasExtremeAngles) sb += "exAngles=" + mExtremeAngleMinDeg + "-" + mExtremeAngleMaxDeg + " ";
		if (mHasExtremeForceMagnitudes) sb += "exForce=" + mExtremeForceMagnitudeMinN + "-" + mExtremeForceMagnitudeMaxN + " ";
		if (mHasExtremeTorqueMagnitudes) sb += "exTorque=" + mExtremeTorqueMagnitudeMinNm + "-" + mExtremeTorqueMagnitudeMaxNm + " ";
		if (mHasPedalSmoothness) {
			// Prints the combined value or the left-right pair, depending on which smoothness
			// setter was called last.
			if (mIsPedalSmoothnessCombinedSystem) sb += "smooth=" + mPedalSmoothnessCombined + " ";
			else sb += "smooth=" + mPedalSmoothnessLeft + "-" + mPedalSmoothnessRight + " ";
		}
		if (mHasAccumTorque) sb += "torque32=" + mAccumTorque_1_32Nm + "-" + mAccumTorqueSource + " ";
		if (mHasPedalPowerBalance) sb += "bal=" + mPedalPowerBalancePercent + "-" + (mPedalPowerBalanceKnownLeft ? "left" : "unknown") + " ";
		if (mHasTorqueEffectiveness) sb += "torqueEffect=" + mTorqueEffectivenessLeft + "-" + mTorqueEffectivenessRight + " ";
		if (mHasAccumEnergy) sb += "kj=" + mAccumEnergyKj + " ";
		// Wheel and crank entries print only the count and the ticks; the rollover and per-second
		// fields are left out.
		if (mHasWheelRevs) sb += "wheel=" + mWheelRevs + "-" + mWheelRevsTicks + " ";
		if (mHasCrankRevs) sb += "crank=" + mCrankRevs + "-" + mCrankRevsTicks + " ";
		sb += "]";
		return sb;
	}
}
