/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ bike power plugin access. Each subscribe keeps its receiver and each
 * request keeps the receivers its answer goes to; the values come only from the caller playing the device.
 */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    public enum DataSource {
        POWER_ONLY_DATA, INITIAL_VALUE_POWER_ONLY_DATA, WHEEL_TORQUE_DATA, INITIAL_VALUE_WHEEL_TORQUE_DATA,
        CRANK_TORQUE_DATA, INITIAL_VALUE_CRANK_TORQUE_DATA, CTF_DATA, INITIAL_VALUE_CTF_DATA,
        INVALID_CTF_CAL_REQ, COAST_OR_STOP_DETECTED
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CTF_ZERO_OFFSET
    }

    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
        }
    }

    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY
    }

    public enum CrankLengthSetting {
        MANUAL_CRANK_LENGTH
    }

    public static class CrankParameters {
        private final BigDecimal mFullCrankLength;
        private final CrankLengthStatus mCrankLengthStatus;
        private final boolean mAutoCrankLengthSupported;

        public CrankParameters(BigDecimal fullCrankLength, CrankLengthStatus crankLengthStatus, boolean autoCrankLengthSupported) {
            mFullCrankLength = fullCrankLength;
            mCrankLengthStatus = crankLengthStatus;
            mAutoCrankLengthSupported = autoCrankLengthSupported;
        }

        public BigDecimal getFullCrankLength() {
            return mFullCrankLength;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return mCrankLengthStatus;
        }

        public boolean isAutoCrankLengthSupported() {
            return mAutoCrankLengthSupported;
        }
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                                     long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                                     long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                             BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                   int instantaneousPower, long accumulatedPower);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                  boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                      BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness);
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedTorque);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, int instantaneousCadence);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes, int dataType,
                                        BigDecimal timeStamp, BigDecimal measurementValue);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    IRawCrankTorqueDataReceiver mRawCrankTorqueDataReceiver;
    IRawWheelTorqueDataReceiver mRawWheelTorqueDataReceiver;
    IRawCtfDataReceiver mRawCtfDataReceiver;
    IRawPowerOnlyDataReceiver mRawPowerOnlyDataReceiver;
    IPedalPowerBalanceReceiver mPedalPowerBalanceReceiver;
    IPedalSmoothnessReceiver mPedalSmoothnessReceiver;
    ITorqueEffectivenessReceiver mTorqueEffectivenessReceiver;
    ICalculatedPowerReceiver mCalculatedPowerReceiver;
    ICalculatedTorqueReceiver mCalculatedTorqueReceiver;
    IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver;
    IRequestFinishedReceiver mRequestFinishedReceiver;
    ICalibrationMessageReceiver mCalibrationMessageReceiver;
    IMeasurementOutputDataReceiver mMeasurementOutputDataReceiver;
    ICrankParametersReceiver mCrankParametersReceiver;

    private AntPlusBikePowerPcc() {
    }

    /**
     * searchProximityThreshold is ignored and no search runs, unlike the ANT+ plugin, which uses
     * it to limit its search to nearby sensors; this stub also returns nothing where the plugin
     * returns a release handle.
     */
    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        requestAccess(context, antDeviceNumber, new AntPlusBikePowerPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) {
        mRawCrankTorqueDataReceiver = receiver;
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {
        mRawWheelTorqueDataReceiver = receiver;
    }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) {
        mRawCtfDataReceiver = receiver;
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        mRawPowerOnlyDataReceiver = receiver;
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
        mPedalPowerBalanceReceiver = receiver;
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver) {
        mPedalSmoothnessReceiver = receiver;
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver) {
        mTorqueEffectivenessReceiver = receiver;
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        mCalculatedPowerReceiver = receiver;
    }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {
        mCalculatedTorqueReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        mInstantaneousCadenceReceiver = receiver;
    }

    /** Sends the request; the device's answer goes to the given receivers. */
    public boolean requestManualCalibration(IRequestFinishedReceiver requestFinishedReceiver,
                                            ICalibrationMessageReceiver calibrationMessageReceiver,
                                            IMeasurementOutputDataReceiver measurementOutputDataReceiver) {
        // Nothing is sent and the result is always true; the stub only keeps the three receivers,
        // unlike the ANT+ plugin, which sends the calibration request to the sensor and returns
        // false when it cannot be sent.
        mRequestFinishedReceiver = requestFinishedReceiver;
        mCalibrationMessageReceiver = calibrationMessageReceiver;
        mMeasurementOutputDataReceiver = measurementOutputDataReceiver;
        return true;
    }

    /**
     * crankLengthSetting and fullCrankLength are both ignored and nothing is sent; the stub only
     * keeps the finished receiver and always returns true, whereas the ANT+ plugin sends these
     * crank parameters to the sensor.
     */
    public boolean requestSetCrankParameters(CrankLengthSetting crankLengthSetting, BigDecimal fullCrankLength,
                                             IRequestFinishedReceiver requestFinishedReceiver) {
        mRequestFinishedReceiver = requestFinishedReceiver;
        return true;
    }

    /**
     * Always returns true without sending a request; only the two receivers are kept, so crank
     * parameters arrive only if a caller invokes them, unlike the ANT+ plugin, which asks the
     * sensor for them.
     */
    public boolean requestCrankParameters(IRequestFinishedReceiver requestFinishedReceiver,
                                          ICrankParametersReceiver crankParametersReceiver) {
        mRequestFinishedReceiver = requestFinishedReceiver;
        mCrankParametersReceiver = crankParametersReceiver;
        return true;
    }
}
