/*
 * Reads a 32-bit feature mask from a Decoder and unpacks its low twenty bits, from bit 0 upward,
 * into one boolean per feature. The constructor calls decoder.uint32() once and reads nothing else
 * from the decoder. The flags are fixed at construction. isSetCrankLengthSupported exposes the
 * flag from bit 12, and toString prints all twenty.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmf;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.math.BigInteger;

public class CPMCPF_Packet extends Packet {
	
	private final boolean mPedalPowerBalance;
	private final boolean mAccumulatedTorque;
	private final boolean mWheelRevolutionData;
	private final boolean mCrankRevolutionData;
	private final boolean mExtremeMagnitudes;
	private final boolean mExtremeAngles;
	private final boolean mTopAndBottomDeadSpotAngles;
	private final boolean mAccumulatedEnergy;
	private final boolean mOffsetCompensationIndicator;
	private final boolean mOffsetCompensation;
	private final boolean mCyclingPowerMeasurementCharacteristicContentMasking;
	private final boolean mMultipleSensorLocations;
	private final boolean mCrankLengthAdjustment;
	private final boolean mChainLengthAdjustment;
	private final boolean mChainWeightAdjustment;
	private final boolean mSpanLengthAdjustment;
	private final boolean mSensorMeasurementContext;
	private final boolean mInstantaneousMeasurementDirection;
	private final boolean mFactoryCalibrationDate;
	private final boolean mEnhancedOffsetCompensation;
	
	public CPMCPF_Packet(@NonNull Decoder decoder) {
		super(Type.CPMCPF_Packet);
		
		// BigInteger wraps the mask so that testBit can address a bit by its index. For example, a
		// mask of 0x1001 (bits 0 and 12 set) leaves mPedalPowerBalance and mCrankLengthAdjustment
		// true and every other flag false.
		BigInteger flags = BigInteger.valueOf(decoder.uint32());
		
		// i is the running bit index. Each assignment below tests the current bit and then
		// advances i, so the order of these lines decides which bit each field reads. Inserting,
		// removing or moving a line shifts every later flag by one bit.
		int i = 0;
		
		mPedalPowerBalance                                     = flags.testBit(i++);
		mAccumulatedTorque                                     = flags.testBit(i++);
		mWheelRevolutionData                                   = flags.testBit(i++);
		mCrankRevolutionData                                   = flags.testBit(i++);
		mExtremeMagnitudes                                     = flags.testBit(i++);
		mExtremeAngles                                         = flags.testBit(i++);
		mTopAndBottomDeadSpotAngles                            = flags.testBit(i++);
		mAccumulatedEnergy                                     = flags.testBit(i++);
		mOffsetCompensationIndicator                           = flags.testBit(i++);
		mOffsetCompensation                                    = flags.testBit(i++);
		mCyclingPowerMeasurementCharacteristicContentMasking   = flags.testBit(i++);
		mMultipleSensorLocations                               = flags.testBit(i++);
		mCrankLengthAdjustment                                 = flags.testBit(i++);
		mChainLengthAdjustment                                 = flags.testBit(i++);
		mChainWeightAdjustment                                 = flags.testBit(i++);
		mSpanLengthAdjustment                                  = flags.testBit(i++);
		mSensorMeasurementContext                              = flags.testBit(i++);
		mInstantaneousMeasurementDirection                     = flags.testBit(i++);
		mFactoryCalibrationDate                                = flags.testBit(i++);
		// This last flag reads bit 19, after which i is 20. Bits 20 to 31 of the mask are never
		// examined.
		mEnhancedOffsetCompensation                            = flags.testBit(i++);
			
	}

	/**
	 * Returns the flag taken from bit 12, the thirteenth assignment in the constructor.
	 */
	public boolean isSetCrankLengthSupported() {
		return mCrankLengthAdjustment;
	}

	@Override
	public String toString() {
		return "CPMCPF_Packet [pedPwrBal=" + mPedalPowerBalance 
				+ " accumTorque=" + mAccumulatedTorque 
				+ " wheelRevData=" + mWheelRevolutionData 
				+ " crankRevData=" + mCrankRevolutionData 
				+ " extremeMag=" + mExtremeMagnitudes 
				+ " extremeAng=" + mExtremeAngles 
				+ " topBottDeadSpot=" + mTopAndBottomDeadSpotAngles 
				+ " accumEnergy=" + mAccumulatedEnergy 
				+ " offsetCompIndic=" + mOffsetCompensationIndicator 
				+ " offsetComp=" + mOffsetCompensation 
				+ " cpmmMasking=" + mCyclingPowerMeasurementCharacteristicContentMasking 
				+ " multiLoc=" + mMultipleSensorLocations 
				+ " crankLenAdj=" + mCrankLengthAdjustment 
				+ " chainLenAdj=" + mChainLengthAdjustment 
				+ " chainWeightAdj=" + mChainWeightAdjustment 
				+ " spanLenAdj=" + mSpanLengthAdjustment 
				+ " measContext=" + mSensorMeasurementContext 
				+ " measDir=" + mInstantaneousMeasurementDirection  
				+ " calibDate=" + mFactoryCalibrationDate 
				+ " offsetComp=" + mEnhancedOffsetCompensation + "]";
	}
}
