/*
 * Drives a power meter trainer's control point. Each send method encodes a request packet and
 * writes it through the superclass's executeWriteCommand, and most setters then record the
 * requested value as pending. Replies come back through processPacket, which holds the ML lock
 * while it confirms pending values, stores the last successful read packets and posts listener
 * callbacks onto mCallbackHandler. Getters read that locked state and return a sentinel
 * (Integer.MIN_VALUE, Float.MIN_VALUE or null) until a matching reply has arrived; the
 * mode-specific getters also require the trainer to be in the matching mode. onDeviceConnected
 * decides which of the BikeTrainer, Kickr and SpinDown capabilities are registered.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeErgPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeSimPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeStdPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.util.PendingValue;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Serves three capability interfaces from one control point characteristic. Each interface has its
 * own listener set, but all device state lives in the single MustLock instance ML. Requests go out
 * through executeWriteCommand, and replies come back through processPacket.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer, Kickr, SpinDown {

    /**
     * Shared by every instance; used for the request logs in the send methods and the response
     * logs in the notify methods.
     */
    @NonNull
    private static final Logger L = new Logger("CPMCPW_Helper");

    /**
     * The default circumference of the wheel for calculating speed (2.07m).
     */
    @NonNull
    private static final Circle DEFAULT_WHEEL = Circle.fromCircumferenceM(2.07);

    /**
     * Sent as an extra argument with the calibration, device info, capability, slope and temp
     * slope requests. The factory calibrate request also carries it.
     */
    private static final int WCPMCP_CALIBRATION_PASSCODE = 64748;

    /**
     * Immutable snapshot built in processPacket when a spindown result packet arrives. Firmware
     * version and serial number come from the DeviceInfo capability at that moment, so both are
     * null if that capability was not available.
     */
    private static class SpinDownResultImplem implements SpinDownResult {

        final int offset;

        final float temp;

        final float time;

        final String version;

        final String serial;

        private SpinDownResultImplem(int offset, float temp, float time, String version, String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        @Override
        public String getFirmwareVersion() {
            return version;
        }

        @Override
        public int getResultOffset() {
            return offset;
        }

        @Override
        public float getResultTemp() {
            return temp;
        }

        @Override
        public float getResultTime() {
            return time;
        }

        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time + ", version=" + version + ", serial=" + serial + "]";
        }

    }

    /**
     * Used only to report a finished spindown to analytics inside notifySpindownComplete.
     */
    @NonNull
    private final Context mContext;

    /**
     * A CopyOnWriteArraySet ignores duplicate adds, so a listener registered twice is notified
     * once. Iteration runs over a snapshot, so a callback may add or remove listeners without
     * breaking the loop that is calling it.
     */
    @NonNull
    private final CopyOnWriteArraySet<BikeTrainer.Listener> mBikeTrainerListeners = new CopyOnWriteArraySet<>();

    /**
     * Receives spindown started, failed and complete events; all of these are driven by the init
     * and result packets in processPacket.
     */
    @NonNull
    private final CopyOnWriteArraySet<SpinDown.Listener> mSpinDownListeners = new CopyOnWriteArraySet<>();

    /**
     * Receives mode, grade, rolling resistance, wind and wheel circumference responses from
     * processPacket.
     */
    @NonNull
    private final CopyOnWriteArraySet<Kickr.Listener> mKickrListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds every piece of device state that processPacket writes and the getters read. All access
     * goes through synchronized (ML), so a reply never changes a field halfway through a getter's
     * check-then-read.
     */
    private static class MustLock {

        /**
         * Null until a read mode reply or a successful set mode reply arrives. The ERG,
         * RESISTANCE, SIM and STANDARD getters return their sentinel unless this matches their own
         * mode.
         */
        Kickr.BikeTrainerMode bikeTrainerMode;

        /**
         * The PendingValue fields follow one cycle: a send method stores the requested value with
         * pending, processPacket calls confirm on the reply, and the getters report a value only
         * once isConfirmed is true. confirm(value) is used where the reply echoes the value back.
         */
        @NonNull
        final PendingValue<Integer> ergModePower = new PendingValue<>();

        @NonNull
        final PendingValue<Float> resModeResistance = new PendingValue<>();

        @NonNull
        final PendingValue<Float> simModeGrade = new PendingValue<>();

        @NonNull
        final PendingValue<Float> simModeRollRes = new PendingValue<>();

        @NonNull
        final PendingValue<Float> simModeWeight = new PendingValue<>();

        @NonNull
        final PendingValue<Float> simModeWindRes = new PendingValue<>();

        @NonNull
        final PendingValue<Float> simModeWindSpeed = new PendingValue<>();

        @NonNull
        final PendingValue<Float> slope = new PendingValue<>();

        @NonNull
        final PendingValue<Integer> stdModeLevel = new PendingValue<>();

        @NonNull
        final PendingValue<Float> tempSlope = new PendingValue<>();

        @NonNull
        final PendingValue<Float> wheelCircumference = new PendingValue<>();

        /**
         * These hold the last successful reply of each read kind and stay null until the first one
         * arrives. A failed reply leaves the previous packet in place.
         */
        CPMCPWR_FactoryCalibratePacket factoryCalibratePacket;

        CPMCPWR_ReadAcceleromoterPacket readAccelerometerPacket;

        CPMCPWR_ReadTemperaturePacket readTemperaturePacket;

        CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket;

        CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket;

        CPMCPWR_ReadCalibrationPacket readCalibrationPacket;

        /**
         * Set from the init spindown reply's success flag and cleared when a spindown result
         * packet arrives.
         */
        boolean isSpindownRunning;

        /**
         * Replaced on every spindown result packet, including results that are then reported as
         * failed.
         */
        SpinDownResultImplem spindownResult;

        SerialNumberPacket serialNumberPacket;
    }

    /**
     * Serves as both the lock monitor and the container for the state it guards.
     */
    @NonNull
    private final CPMCPW_Helper.MustLock ML = new CPMCPW_Helper.MustLock();

    /**
     * The superclass is tied to the cycling power meter control point characteristic type; the
     * observer is later asked for capabilities and the product type.
     */
    public CPMCPW_Helper(@NonNull ControlPointHelper.Observer observer, @NonNull Context context) {
        super(observer, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        mContext = context;
    }

    // ----------------------------------------------------------------------
    // SpinDown
    // ----------------------------------------------------------------------
    @Override
    public boolean abortSpindown() {
        // Sends nothing to the device; it only logs a warning, and the false return tells the
        // caller that no abort took place.
        L.w("abortSpindown not supported over BTLE spindowns");
        return false;
    }

    @Override
    public void addListener(BikeTrainer.Listener listener) {
        // Adding the same listener again has no effect because the set ignores duplicates.
        synchronized (ML) {
            mBikeTrainerListeners.add(listener);
        }
    }

    // ----------------------------------------------------------------------
    // Kickr
    // ----------------------------------------------------------------------
    @Override
    public void addListener(@NonNull Kickr.Listener listener) {
        // Added without taking the ML lock; the CopyOnWriteArraySet is safe for concurrent adds by
        // itself.
        mKickrListeners.add(listener);
    }

    // ----------------------------------------------------------------------
    // SpinDown
    // ----------------------------------------------------------------------
    @Override
    public void addListener(@NonNull SpinDown.Listener listener) {
        mSpinDownListeners.add(listener);
    }

    @Override
    public BikeTrainer.AccelerometerInfo getAccelerometerInfo() {
        // Returns the stored reply packet itself, which also implements the info interface; the
        // result is null until a successful accelerometer reply.
        synchronized (ML) {
            return ML.readAccelerometerPacket;
        }
    }

    @Override
    public Kickr.BikeTrainerMode getBikeTrainerMode() {
        // Null before any mode has been read or set.
        synchronized (ML) {
            return ML.bikeTrainerMode;
        }
    }

    @Override
    public BikeTrainer.CalibrationInfo getCalibrationInfo() {
        // Null until a successful calibration reply; a failed reply keeps the older packet.
        synchronized (ML) {
            return ML.readCalibrationPacket;
        }
    }

    @Override
    public int getDeviceCapabilities() {
        synchronized (ML) {
            // Integer.MIN_VALUE marks "not yet read", which keeps it apart from any capability
            // mask the device may report.
            if (ML.readDeviceCapabilitiesPacket != null) {
                return ML.readDeviceCapabilitiesPacket.getDeviceCapabilities();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    @Override
    public BikeTrainer.DeviceInfo getDeviceInfo() {
        synchronized (ML) {
            return ML.readDeviceInfoPacket;
        }
    }

    @Override
    public int getErgModePower() {
        synchronized (ML) {
            // Both conditions must hold. For example, after an ERG request for 200 W is confirmed,
            // this returns 200; after a later successful resistance mode switch, it returns
            // Integer.MIN_VALUE even though the ERG value is still confirmed.
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.ERG) {
                if (ML.ergModePower.isConfirmed())
                    return ML.ergModePower.getConfirmed();
                else
                    return Integer.MIN_VALUE;
            } else
                return Integer.MIN_VALUE;
        }
    }

    @Override
    public int getFactoryCalibrateStrainTicks() {
        // Only a successful factory calibrate reply is stored, so this reports the strain ticks
        // from the last calibration the device accepted.
        synchronized (ML) {
            if (ML.factoryCalibratePacket != null) {
                return ML.factoryCalibratePacket.getStrainTicks();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    @Override
    public SpinDownResult getLastSpinDownResult() {
        // Null until the first spindown result packet; after that it keeps the last result,
        // whether that result counted as complete or failed.
        synchronized (ML) {
            if (ML.spindownResult != null) {
                return ML.spindownResult;
            } else {
                return null;
            }
        }
    }

    @Override
    public float getResistanceModeResistance() {
        // Float.MIN_VALUE is the smallest positive float (about 1.4e-45), not a negative number,
        // so callers must compare against it exactly to detect "no value".
        synchronized (ML) {
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.RESISTANCE) {
                if (ML.resModeResistance.isConfirmed())
                    return ML.resModeResistance.getConfirmed();
                else
                    return Float.MIN_VALUE;
            } else
                return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeGrade() {
        // Reports the grade only in SIM mode. A grade reply confirms simModeGrade, but a SIM mode
        // reply does not, so a grade sent before the mode switch stays readable afterwards.
        synchronized (ML) {
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.SIM) {
                if (ML.simModeGrade.isConfirmed())
                    return ML.simModeGrade.getConfirmed();
                else
                    return Float.MIN_VALUE;
            } else
                return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeRollingResistanceCoefficient() {
        // Confirmed both by a successful SIM mode reply and by any rolling resistance reply.
        synchronized (ML) {
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.SIM) {
                if (ML.simModeRollRes.isConfirmed())
                    return ML.simModeRollRes.getConfirmed();
                else
                    return Float.MIN_VALUE;
            } else
                return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWeight() {
        // Only a successful SIM mode reply confirms the weight; no separate weight request is sent
        // by this class.
        synchronized (ML) {
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.SIM) {
                if (ML.simModeWeight.isConfirmed())
                    return ML.simModeWeight.getConfirmed();
                else
                    return Float.MIN_VALUE;
            } else
                return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWindResistanceCoefficient() {
        // Confirmed by a successful SIM mode reply or by any wind resistance reply.
        synchronized (ML) {
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.SIM) {
                if (ML.simModeWindRes.isConfirmed())
                    return ML.simModeWindRes.getConfirmed();
                else
                    return Float.MIN_VALUE;
            } else
                return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWindSpeed() {
        // Set only through sendSetSimModeWindSpeed; a SIM mode reply does not confirm it.
        synchronized (ML) {
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.SIM) {
                if (ML.simModeWindSpeed.isConfirmed())
                    return ML.simModeWindSpeed.getConfirmed();
                else
                    return Float.MIN_VALUE;
            } else
                return Float.MIN_VALUE;
        }
    }

    /**
     * Not tied to a trainer mode; returns Float.MIN_VALUE until a slope reply has confirmed a
     * pending slope.
     */
    public float getSlope() {
        synchronized (ML) {
            if (ML.slope.isConfirmed())
                return ML.slope.getConfirmed();
            else
                return Float.MIN_VALUE;
        }
    }

    /**
     * Only applicable if the CPM supports a WheelRev capability.
     */
    @Override
    @Nullable
    public Speed getSpindownSpeed() {
        // Looks up the WheelRevs capability through the observer at call time; it is null when the
        // device does not provide one.
        WheelRevs wheelRevs = (WheelRevs) getObserver().getCurrentCapability(Capability.CapabilityType.WheelRevs);

        if (wheelRevs == null) {
            return null;
        }

        WheelRevs.Data wheelRevsData = wheelRevs.getWheelRevsData();

        if (wheelRevsData == null) {
            return null;
        }

        // Always converts with the fixed 2.07 m DEFAULT_WHEEL, not with the wheel circumference
        // confirmed through sendSetWheelCircumference.
        return Speed.fromAngularSpeed(wheelRevsData.getWheelSpeed(), DEFAULT_WHEEL);
    }

    @Override
    public int getStandardModeLevel() {
        // Returns the level only while in STANDARD mode. The level is validated to 0..9 before it
        // is sent.
        synchronized (ML) {
            if (ML.bikeTrainerMode == Kickr.BikeTrainerMode.STANDARD) {
                if (ML.stdModeLevel.isConfirmed())
                    return ML.stdModeLevel.getConfirmed();
                else
                    return Integer.MIN_VALUE;
            } else
                return Integer.MIN_VALUE;
        }
    }

    @Override
    @Nullable
    public Speed getSpindownTargetSpeed() {
        // A fixed 37 km/h for every device and every call; it never returns null despite the
        // annotation.
        return Speed.fromKilometersPerHour(37.0);
    }

    /**
     * Not tied to a trainer mode; confirmed by any temp slope reply after sendSetTempSlope.
     */
    public float getTempSlope() {
        synchronized (ML) {
            if (ML.tempSlope.isConfirmed())
                return ML.tempSlope.getConfirmed();
            else
                return Float.MIN_VALUE;
        }
    }

    @Override
    public int getTemperature() {
        // Integer.MIN_VALUE also serves as the failure value passed to listeners when a
        // temperature read fails.
        synchronized (ML) {
            if (ML.readTemperaturePacket != null) {
                return ML.readTemperaturePacket.getTemperature();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    @Override
    public float getWheelCircumference() {
        // Returns the circumference only after a wheel circumference reply has confirmed a pending
        // value.
        synchronized (ML) {
            if (ML.wheelCircumference.isConfirmed())
                return ML.wheelCircumference.getConfirmed();
            else
                return Float.MIN_VALUE;
        }
    }

    @Override
    public boolean isSpindownInProgress() {
        // True between a successful init spindown reply and the next spindown result packet.
        synchronized (ML) {
            return ML.isSpindownRunning;
        }
    }

    /**
     * Dispatches each reply by its packet type while holding ML. It updates state first and then
     * calls a notify method, which only posts a task to mCallbackHandler, so listener code runs
     * later and outside the lock. Packet types not listed are ignored.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        synchronized (ML) {
            switch (packet.getType()) {
                // A failed init reply is reported to spindown listeners as CONNECTION_ERROR, and
                // the running flag stays false.
                case CPMCPWR_InitSpindownPacket:
                    final CPMCPWR_InitSpindownPacket initSpindownPacket = (CPMCPWR_InitSpindownPacket) packet;
                    ML.isSpindownRunning = initSpindownPacket.success();
                    if (ML.isSpindownRunning) {
                        notifySpindownStarted();
                    } else {
                        notifySpindownFailed(ErrorCode.CONNECTION_ERROR);
                    }
                    break;

                // The serial number and firmware revision are read from the DeviceInfo capability
                // here, not from the SerialNumberPacket stored in ML.
                case CPMCPW_SpindownResultPacket:
                    final CPMCPW_SpindownResultPacket spindownResultPacket = (CPMCPW_SpindownResultPacket) packet;
                    final com.ralrevio.connector.capabilities.DeviceInfo di = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
                            .getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                    String serial = null;
                    String fw = null;
                    if (di != null) {
                        serial = di.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
                        fw = di.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
                    }

                    // The result is stored and the running flag cleared before the outcome is
                    // judged, so getLastSpinDownResult holds even a failed result.
                    ML.spindownResult = new SpinDownResultImplem(spindownResultPacket.getResultOffset(),
                            spindownResultPacket.getResultTemp(), spindownResultPacket.getResultTime(), fw, serial);
                    ML.isSpindownRunning = false;

                    // A result with time 0 and temperature 0 is treated as a failed run. For
                    // example, time 0 with temp 25 still counts as complete, while time 0 with
                    // temp 0 reports CONTINUED_SPEEDUP_DURING_SPINDOWN.
                    if (spindownResultPacket.getResultTime() == 0 && spindownResultPacket.getResultTemp() == 0) {
                        notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    } else {
                        notifySpindownComplete(ML.spindownResult);
                    }
                    break;
                // This is the only case that sets bikeTrainerMode from a device report rather than
                // from a set mode reply.
                case CPMCPWR_ReadModePacket:
					CPMCPWR_ReadModePacket readModePacket = (CPMCPWR_ReadModePacket) packet;
					if (readModePacket.success()) {
						ML.bikeTrainerMode = readModePacket.getBikeTrainerMode();
						notifyReadModeResponse(true, ML.bikeTrainerMode);
					} else {
                        notifyReadModeResponse(false, null);
					}
					break;

                // The stored packet is also handed to listeners as the AccelerometerInfo.
                case CPMCPWR_ReadAccelerometerPacket:
                    CPMCPWR_ReadAcceleromoterPacket readAccelerometerPacket = (CPMCPWR_ReadAcceleromoterPacket) packet;
                    if (readAccelerometerPacket.success()) {
                        ML.readAccelerometerPacket = readAccelerometerPacket;
                        notifyReadAccelerometerResponse(true, readAccelerometerPacket);
                    } else {
                        notifyReadAccelerometerResponse(false, null);
                    }
                    break;

                // On failure the stored temperature packet is kept, but listeners receive
                // Integer.MIN_VALUE.
                case CPMCPWR_ReadTemperaturePacket:
                    CPMCPWR_ReadTemperaturePacket readTemperaturePacket = (CPMCPWR_ReadTemperaturePacket) packet;
                    if (readTemperaturePacket.success()) {
                        ML.readTemperaturePacket = readTemperaturePacket;
                        notifyReadTemperatureResponse(true, readTemperaturePacket.getTemperature());
                    } else {
                        notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
                    }
                    break;

                // Listeners get only success and strain ticks. No BikeTrainer or Kickr listener is
                // called here, because notifyFactoryCalibrateResponse only logs.
                case CPMCPWR_FactoryCalibratePacket:
                    final CPMCPWR_FactoryCalibratePacket factoryCalibratePacket = (CPMCPWR_FactoryCalibratePacket) packet;
                    if (factoryCalibratePacket.success()) {
                        ML.factoryCalibratePacket = factoryCalibratePacket;
                        notifyFactoryCalibrateResponse(true, factoryCalibratePacket.getStrainTicks());
                    } else {
                        notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
                    }
                    break;

                // The packet object itself is passed as the DeviceInfo, and getDeviceInfo returns
                // the same instance.
                case CPMCPWR_ReadDeviceInfoPacket:
                    CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
                    if (readDeviceInfoPacket.success()) {
                        ML.readDeviceInfoPacket = readDeviceInfoPacket;
                        notifyReadDeviceInfoResponse(true, readDeviceInfoPacket);
                    } else {
                        notifyReadDeviceInfoResponse(false, null);
                    }
                    break;

                // The capability value is read out of the packet for listeners, and the packet is
                // kept for getDeviceCapabilities.
                case CPMCPWR_ReadDeviceCapabilitiesPacket:
                    CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
                    if (readDeviceCapabilitiesPacket.success()) {
                        ML.readDeviceCapabilitiesPacket = readDeviceCapabilitiesPacket;
                        notifyReadDeviceCapabilitiesResponse(true, readDeviceCapabilitiesPacket.getDeviceCapabilities());
                    } else {
                        notifyReadDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
                    }
                    break;

                case CPMCPWR_ReadCalibrationPacket:
                    CPMCPWR_ReadCalibrationPacket readCalibrationPacket = (CPMCPWR_ReadCalibrationPacket) packet;
                    if (readCalibrationPacket.success()) {
                        ML.readCalibrationPacket = readCalibrationPacket;
                        notifyReadCalibrationResponse(true, readCalibrationPacket);
                    } else {
                        notifyReadCalibrationResponse(false, null);
                    }
                    break;

                // Stored without any notification.
                case SerialNumberPacket:
                    ML.serialNumberPacket = (SerialNumberPacket) packet;
                    break;

                // Reports success to Kickr listeners without reading the packet, and leaves
                // simModeRollRes as it is.
                case CPMCPW_SetRollingResistancePacket:
                    notifySetRollingResistanceResponse(true);
                    break;

                // The result only reaches the log; no listener hears about it.
                case CPMCPWR_EnableAntRadioPacket:
                    CPMCPWR_EnableAntRadioPacket enableAntRadioPacket = (CPMCPWR_EnableAntRadioPacket) packet;
                    notifyEnableAntRadioResponse(enableAntRadioPacket.success());
                    break;

                case CPMCPWR_TestOpPacket:
                    final CPMCPWR_TestOpPacket testOpticalPacket = (CPMCPWR_TestOpPacket) packet;
                    notifyTestOpticalResponse(testOpticalPacket.success());
                    break;

                // If the reply carries the wattage, that echoed value is confirmed; otherwise the
                // value stored by sendSetErgMode is confirmed.
                case CPMCPWR_SetModeErgPacket:
                    final CPMCPWR_SetModeErgPacket ergPacket = (CPMCPWR_SetModeErgPacket) packet;
                    if (ergPacket.success()) {
                        ML.bikeTrainerMode = Kickr.BikeTrainerMode.ERG;
                        if (ergPacket.hasErgWatts()) {
                            ML.ergModePower.confirm(ergPacket.getErgWatts());
                        } else {
                            ML.ergModePower.confirm();
                        }
                        notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                // Only a successful reply confirms the grade; a failure leaves it pending and
                // getSimModeGrade keeps returning the earlier confirmed value or the sentinel.
                case CPMCPWR_SetGradePacket:
                    final CPMCPWR_SetGradePacket gradePacket = (CPMCPWR_SetGradePacket) packet;
                    if (gradePacket.success()) {
                        ML.simModeGrade.confirm();
                        notifySetGradeResponse(true);
                    } else {
                        notifySetGradeResponse(false);
                    }
                    break;

                // The same echo-or-pending confirmation as the ERG case, applied to the resistance
                // fraction.
                case CPMCPWR_SetModeResPacket:
                    final CPMCPWR_SetModeResPacket resPacket = (CPMCPWR_SetModeResPacket) packet;
                    if (resPacket.success()) {
                        ML.bikeTrainerMode = Kickr.BikeTrainerMode.RESISTANCE;
                        if (resPacket.hasResistance()) {
                            ML.resModeResistance.confirm(resPacket.getResistance());
                        } else {
                            ML.resModeResistance.confirm();
                        }
                        notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                // Confirms the pending coefficient before reading the success flag, so the getter
                // reflects the request whatever the device answered.
                case CPMCPWR_SetRollingResistancePacket:
                    final CPMCPWR_SetRollingResistancePacket rollingResistancePacket = (CPMCPWR_SetRollingResistancePacket) packet;
                    ML.simModeRollRes.confirm();
                    notifySetRollingResistanceResponse(rollingResistancePacket.success());
                    break;

                // Confirms the three values that sendSetSimMode marks as pending; grade and wind
                // speed keep their own confirmation state.
                case CPMCPWR_SetModeSimPacket:
                    final CPMCPWR_SetModeSimPacket simPacket = (CPMCPWR_SetModeSimPacket) packet;
                    if (simPacket.success()) {
                        ML.bikeTrainerMode = Kickr.BikeTrainerMode.SIM;
                        ML.simModeWeight.confirm();
                        ML.simModeRollRes.confirm();
                        ML.simModeWindRes.confirm();
                        notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                // Confirms the pending grade and reports success without inspecting the packet.
                case CPMCPW_SetGradePacket:
                    ML.simModeGrade.confirm();
                    notifySetGradeResponse(true);
                    break;

                // Confirms the pending slope whatever the reply says; listeners are not called
                // because notifySetSlopeResponse only logs.
                case CPMCPWR_SetSlopePacket:
                    final CPMCPWR_SetSlopePacket slopePacket = (CPMCPWR_SetSlopePacket) packet;
                    ML.slope.confirm();
                    notifySetSlopeResponse(slopePacket.success());
                    break;

                // The level echoed in the reply wins over the pending one sent by
                // sendSetStandardMode.
                case CPMCPWR_SetModeStdPacket:
                    final CPMCPWR_SetModeStdPacket stdModePacket = (CPMCPWR_SetModeStdPacket) packet;
                    if (stdModePacket.success()) {
                        ML.bikeTrainerMode = Kickr.BikeTrainerMode.STANDARD;
                        if (stdModePacket.hasLevel()) {
                            ML.stdModeLevel.confirm(stdModePacket.getLevel());
                        } else {
                            ML.stdModeLevel.confirm();
                        }
                        notifySetBikeTrainerModeResponse(true, ML.bikeTrainerMode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;

                // Confirms the pending value before success is checked; the result only reaches
                // the log.
                case CPMCPWR_SetTempSlopePacket:
                    final CPMCPWR_SetTempSlopePacket tempSlopePacket = (CPMCPWR_SetTempSlopePacket) packet;
                    ML.tempSlope.confirm();
                    notifySetTempSlopeResponse(tempSlopePacket.success());
                    break;

                // Confirmed whatever the success flag says; Kickr listeners receive the flag
                // itself.
                case CPMCPWR_SetWheelCircumferencePacket:
                    final CPMCPWR_SetWheelCircumferencePacket wheelCircumferencePacket = (CPMCPWR_SetWheelCircumferencePacket) packet;
                    ML.wheelCircumference.confirm();
                    notifySetWheelCircumferenceResponse(wheelCircumferencePacket.success());
                    break;

                // Confirmed whatever the success flag says; the flag is forwarded to Kickr
                // listeners.
                case CPMCPWR_SetWindResistancePacket:
                    final CPMCPWR_SetWindResistancePacket windResistancePacket = (CPMCPWR_SetWindResistancePacket) packet;
                    ML.simModeWindRes.confirm();
                    notifySetWindResistanceResponse(windResistancePacket.success());
                    break;

                // Confirmed whatever the success flag says, and the flag is forwarded to Kickr
                // listeners.
                case CPMCPWR_SetWindSpeedPacket:
                    final CPMCPWR_SetWindSpeedPacket windSpeedPacket = (CPMCPWR_SetWindSpeedPacket) packet;
                    ML.simModeWindSpeed.confirm();
                    notifySetWindSpeedResponse(windSpeedPacket.success());
                    break;
            }
        }
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    @Override
    public void removeListener(BikeTrainer.Listener listener) {
        synchronized (ML) {
            mBikeTrainerListeners.remove(listener);
        }
    }

    @Override
    public void removeListener(@NonNull Kickr.Listener listener) {
        // Taken without the lock, like addListener for this interface.
        mKickrListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull SpinDown.Listener listener) {
        // Spindown tasks already posted iterate the set when they run, so a listener removed
        // before that point is skipped.
        mSpinDownListeners.remove(listener);
    }

    /**
     * Fire-and-forget: the write result is ignored, and the reply only reaches the log through
     * processPacket.
     */
    public void sendEnableAntRadio(boolean enable) {
        L.i("sendEnableAntRadio", enable);
        executeWriteCommand(CPMCPWR_EnableAntRadioPacket.encodeRequest(enable),
                Packet.Type.CPMCPWR_EnableAntRadioPacket);
    }

    /**
     * The request carries the passcode with the strain tick byte; the stored strain ticks change
     * only when a successful reply arrives.
     */
    public void sendFactoryCalibrateRequest(byte strainTicks) {
        L.i("sendFactoryCalibrateRequest", strainTicks);
        executeWriteCommand(CPMCPWR_FactoryCalibratePacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, strainTicks),
                Packet.Type.CPMCPWR_FactoryCalibratePacket);
    }

    // ----------------------------------------------------------------------
    // BikeTrainer
    // ----------------------------------------------------------------------
    @Override
    public void sendGetAccelerometerInfo() {
        // Listeners learn the outcome through onGetAccelerometerInfoResponse once processPacket
        // sees the reply.
        L.i("sendGetAccelerometerInfo");
        executeWriteCommand(CPMCPWR_ReadAcceleromoterPacket.encodeRequest(),
                Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
    }

    @Override
    public boolean sendGetBikeTrainerMode() {
        L.i("sendGetBikeTrainerMode");
        // True only means the read request was written; the mode itself reaches Kickr listeners
        // and getBikeTrainerMode after the reply.
        return executeWriteCommand(CPMCPWR_ReadModePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadModePacket).success();
    }

    @Override
    public void sendGetCalibrationInfo() {
        L.i("sendGetCalibrationInfo");
        // Needs the same passcode as the factory calibrate request; the reply fills
        // getCalibrationInfo.
        executeWriteCommand(CPMCPWR_ReadCalibrationPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE),
                Packet.Type.CPMCPWR_ReadCalibrationPacket);
    }

    @Override
    public void sendGetDeviceCapabilities() {
        L.i("sendGetDeviceCapabilities");
        // The write result is not returned; callers rely on onGetDeviceCapabilitiesResponse for
        // the outcome.
        executeWriteCommand(CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE),
                Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
    }

    @Override
    public void sendGetDeviceInfo() {
        L.i("sendGetDeviceInfo");
        // The reply packet becomes the DeviceInfo returned by getDeviceInfo.
        executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE), Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
    }

    @Override
    public void sendGetTemperature() {
        L.i("sendGetTemperature");
        // The temperature arrives later through processPacket; getTemperature stays at its last
        // value until then.
        executeWriteCommand(CPMCPWR_ReadTemperaturePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadTemperaturePacket);
    }

    // ----------------------------------------------------------------------
    // Kickr
    // ----------------------------------------------------------------------
    @Override
    public boolean sendSetErgMode(int power) {
        L.i("sendSetErgMode", power);
        // The lock is held across the write and the pending call, so a reply handled on another
        // thread waits in processPacket until the pending value is recorded and cannot confirm an
        // older one.
        synchronized (ML) {
            if (executeWriteCommand(CPMCPWR_SetModeErgPacket.encodeRequest(power), Packet.Type.CPMCPWR_SetModeErgPacket).success()) {
                ML.ergModePower.pending(power);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean sendSetResistanceMode(float resistance) {
        L.i("sendSetResistanceMode", resistance);

        // Checked before any write or locking; for example, 1.2 throws at once and nothing is
        // sent, while 0.5 goes ahead.
        if (resistance < 0 || resistance > 1) {
            throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
        }

        synchronized (ML) {
            if (executeWriteCommand(CPMCPWR_SetModeResPacket.encodeRequest(resistance), Packet.Type.CPMCPWR_SetModeResPacket).success()) {
                ML.resModeResistance.pending(resistance);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean sendSetSimMode(float weight, float rollingResistance, float windResistance) {
        // Logs the arguments before the lock is taken.
        L.i("sendSetSimMode", weight, rollingResistance, windResistance, windResistance);
        synchronized (ML) {
            // All three values become pending together only if the single SIM mode write succeeds;
            // a successful SIM reply confirms them together.
            if (executeWriteCommand(CPMCPWR_SetModeSimPacket.encodeRequest(weight, rollingResistance, windResistance),
                    Packet.Type.CPMCPWR_SetModeSimPacket).success()) {
                ML.simModeWeight.pending(weight);
                ML.simModeRollRes.pending(rollingResistance);
                ML.simModeWindRes.pending(windResistance);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean sendSetSimModeGrade(float grade) {
        L.i("sendSetSimModeGrade", grade);

        // The grade is a fraction between -1 and 1; for example, 0.05 is sent and 1.5 throws
        // before any write.
        if (grade < -1 || grade > 1) {
            throw new IllegalArgumentException("sendSetSimModeGrade Input must be between -1 & 1");
        }

        synchronized (ML) {
            if (executeWriteCommand(CPMCPWR_SetGradePacket.encodeRequest(grade), Packet.Type.CPMCPWR_SetGradePacket).success()) {
                ML.simModeGrade.pending(grade);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean sendSetSimModeRollingResistance(float rollingResistance) {
        L.i("sendSetSimModeRollingResistance", rollingResistance);
        synchronized (ML) {
            // Pending is recorded only after a successful write, so a failed write leaves the
            // earlier confirmed coefficient visible.
            if (executeWriteCommand(CPMCPWR_SetRollingResistancePacket.encodeRequest(rollingResistance),
                    Packet.Type.CPMCPWR_SetRollingResistancePacket).success()) {
                ML.simModeRollRes.pending(rollingResistance);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean sendSetSimModeWindResistance(float windResistance) {
        L.i("sendSetWindResistence", windResistance);
        synchronized (ML) {
            // On success the coefficient waits as pending until processPacket sees the wind
            // resistance reply.
            if (executeWriteCommand(CPMCPWR_SetWindResistancePacket.encodeRequest(windResistance),
                    Packet.Type.CPMCPWR_SetWindResistancePacket).success()) {
                ML.simModeWindRes.pending(windResistance);
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Sends no command and always returns false.
     */
    @Override
    public boolean sendSetSimModeWeight(float weight) {
        return false;
    }

    @Override
    public boolean sendSetSimModeWindSpeed(float windSpeedkph) {
        L.i("sendSetSimModeWindSpeed", windSpeedkph);
        synchronized (ML) {
            // The speed is passed in kilometres per hour, as the parameter name shows, and is
            // confirmed by the wind speed reply.
            if (executeWriteCommand(CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeedkph),
                    Packet.Type.CPMCPWR_SetWindSpeedPacket).success()) {
                ML.simModeWindSpeed.pending(windSpeedkph);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unlike the boolean setters, this ignores the write result and marks the slope pending in
     * every case.
     */
    public void sendSetSlope(float slope) {
        L.i("sendSetSlope", slope);
        executeWriteCommand(CPMCPWR_SetSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE),
                Packet.Type.CPMCPWR_SetSlopePacket);
        synchronized (ML) {
            ML.slope.pending(slope);
        }
    }

    @Override
    public boolean sendSetStandardMode(int level) {
        L.i("sendSetStandardMode", level);
        // Levels 0 through 9 are accepted; for example, 10 or -1 throws before anything is
        // written.
        if (level < 0 || level > 9) {
            throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");
        }

        synchronized (ML) {
            // Holding ML across the write and the pending call keeps the reply's confirmation
            // behind this pending value.
            if (executeWriteCommand(CPMCPWR_SetModeStdPacket.encodeReq(level), Packet.Type.CPMCPWR_SetModeStdPacket).success()) {
                ML.stdModeLevel.pending(level);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Ignores the write result, then marks the temp slope pending under the lock; the passcode
     * goes with the request.
     */
    public void sendSetTempSlope(float slope) {
        L.i("sendSetTempSlope", slope);
        executeWriteCommand(CPMCPWR_SetTempSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE),
                Packet.Type.CPMCPWR_SetTempSlopePacket);
        synchronized (ML) {
            ML.tempSlope.pending(slope);
        }
    }

    @Override
    public boolean sendSetWheelCircumference(float circumference) {
        L.i("sendSetWheelCircumference", circumference);
        // The circumference becomes pending only if the write succeeds and is confirmed by the
        // wheel circumference reply.
        synchronized (ML) {
            if (executeWriteCommand(CPMCPWR_SetWheelCircumferencePacket.encodeRequest(circumference),
                    Packet.Type.CPMCPWR_SetWheelCircumferencePacket).success()) {
                ML.wheelCircumference.pending(circumference);
                return true;
            } else {
                return false;
            }

        }
    }

    @Override
    public boolean sendStartSpinDown() {
        // Listeners then see onSpindownStarted or onSpindownFailed from the init reply, and later
        // a complete or failed event from the result packet.
        L.i("sendStartSpindown");

        // The spindown result arrives later as a separate packet

        return executeWriteCommand(CPMCPWR_InitSpindownPacket.encodeRequest(), Packet.Type.CPMCPWR_InitSpindownPacket).success();
    }

    /**
     * The success of the test arrives through processPacket and goes to BikeTrainer listeners as
     * onTestOpticalResponse.
     */
    public void sendTestOptical() {
        L.i("sendTestOptical");
        executeWriteCommand(CPMCPWR_TestOpPacket.encodeRequest(), Packet.Type.CPMCPWR_TestOpPacket);
    }

    @Override
    protected void clearListeners() {
        // Empties all three listener sets; tasks already posted still run, but iterate the
        // now-empty sets.
        mBikeTrainerListeners.clear();
        mSpinDownListeners.clear();
        mKickrListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // The superclass runs first, then capabilities are registered.
        super.onDeviceConnected();

        // BikeTrainer is registered for every connected device.
        registerCapability(Capability.CapabilityType.BikeTrainer);

        final ProductType productType = getObserver().getProductType();
        // Kickr and SpinDown are added only for Kickr product types or KINETIC_IN_RIDE; other
        // products get just BikeTrainer.
        if (productType.isKickr() || (productType == ProductType.KINETIC_IN_RIDE)) {
            registerCapability(Capability.CapabilityType.Kickr);
            registerCapability(Capability.CapabilityType.SpinDown);
        }
    }

    // notify on HANDLER thread ------------------------------------------------------

    private void notifyEnableAntRadioResponse(final boolean success) {
        L.i("notifyEnableAntRadioResponse", success);
    }

    /**
     * Only logs the result; the strain ticks stay readable through getFactoryCalibrateStrainTicks.
     */
    private void notifyFactoryCalibrateResponse(final boolean success, final int strainTicks) {
        L.i("notifyFactoryCalibrateResponse", success, strainTicks);
    }

    private void notifyReadAccelerometerResponse(final boolean success, final BikeTrainer.AccelerometerInfo accelerometerResult) {
        L.i("notifyReadAcceleromoterResponse", success, accelerometerResult);
        // Skips posting when nobody listens. Otherwise the task iterates the set when it runs, so
        // listeners added after posting but before running also receive the call.
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetAccelerometerInfoResponse(success, accelerometerResult);
                }
            }
        });
    }

    private void notifyReadCalibrationResponse(final boolean success, final BikeTrainer.CalibrationInfo readCalibrationResult) {
        L.i("notifyReadCalibrationResponse", success, readCalibrationResult);
        // The calibration info passed here is the reply packet on success and null on failure.
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetCalibrationInfoResponse(success, readCalibrationResult);
                }
            }
        });

    }

    private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int readDeviceCapabilitiesResult) {
        L.i("notifyReadDeviceCapabilitiesResponse", success, readDeviceCapabilitiesResult);
        // Passes Integer.MIN_VALUE as the capability value when the read failed.
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetDeviceCapabilitiesResponse(success, readDeviceCapabilitiesResult);
                }
            }
        });
    }

    private void notifyReadDeviceInfoResponse(final boolean success, final BikeTrainer.DeviceInfo readDeviceInfoResult) {
        L.i("notifyReadDeviceInfoResponse", success, readDeviceInfoResult);
        // The same reply packet stored in ML is handed to listeners, or null on failure.
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetDeviceInfoResponse(success, readDeviceInfoResult);
                }
            }
        });

    }

    private void notifyReadModeResponse(final boolean success, final Kickr.BikeTrainerMode bikeTrainerMode) {
        L.i("notifyReadModeResponse", success, bikeTrainerMode);
		// Goes to Kickr listeners; a failed read passes a null mode.
		if (mKickrListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
					listener.onGetBikeTrainerModeResponse(success, bikeTrainerMode);
				}
			}
		});
	}

    private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
        L.i("notifyReadTemperatureResponse", success, temperature);
        // A failed read passes Integer.MIN_VALUE as the temperature.
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetTemperatureResponse(success, temperature);
                }
            }
        });
    }

    private void notifySetBikeTrainerModeResponse(final boolean success, final Kickr.BikeTrainerMode bikeTrainerMode) {
        L.i("notifySetBikeTrainerModeResponse", success, bikeTrainerMode);
        // Shared by the ERG, resistance, SIM and standard mode replies; a failure passes a null
        // mode.
        if (mKickrListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetBikeTrainerModeResponse(success, bikeTrainerMode);
                }
            }
        });
    }

    private void notifySetGradeResponse(final boolean success) {
        L.i("notifySetGradeResponse", success);
        // Used for both grade packet types; only the success flag is passed on.
        if (mKickrListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeGradeResponse(success);
                }
            }
        });
    }

    private void notifySetRollingResistanceResponse(final boolean success) {
        L.i("notifySetRollingResistanceResponse", success);
        // Used by both rolling resistance packet types; the CPMCPW variant always passes true.
        if (mKickrListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeRollingResistanceResponse(success);
                }
            }
        });
    }

    /**
     * Only logs; slope results reach no listener.
     */
    private void notifySetSlopeResponse(final boolean success) {
        L.i("notifySetSlopeResponse", success);
    }

    /**
     * Only logs; temp slope results reach no listener.
     */
    private void notifySetTempSlopeResponse(final boolean success) {
        L.i("notifySetTempSlopeResponse", success);
    }

    private void notifySetWheelCircumferenceResponse(final boolean success) {
        L.i("notifySetWheelCircumferenceResponse", success);
        // Forwards the reply's success flag to Kickr listeners on the handler.
        if (mKickrListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetWheelCircumferenceResponse(success);
                }
            }
        });
    }

    private void notifySetWindResistanceResponse(final boolean success) {
        L.i("notifySetWindResistanceResponse", success);
        // Forwards the wind resistance reply's flag to Kickr listeners.
        if (mKickrListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeWindResistanceResponse(success);
                }
            }
        });
    }

    private void notifySetWindSpeedResponse(final boolean success) {
        L.i("notifySetWindSpeedResponse", success);
        // Forwards the wind speed reply's flag to Kickr listeners.
        if (mKickrListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeWindSpeedResponse(success);
                }
            }
        });
    }

    // Notify on HANDLER thread ------------------------------------------------------

    private void notifySpindownComplete(final SpinDownResultImplem spinDownResult) {
        L.i("notifySpindownComplete", spinDownResult);
        // The analytics report is made inside the posted task, so with no spindown listeners it is
        // skipped along with the callbacks.
        if (mSpinDownListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cast to long drops the fraction; for example, a result time of 12.7 is
                // reported as 12.
                GoogleAnalytics.spindownComplete(mContext, getObserver().getProductType(), (long) spinDownResult.getResultTime());
                for (SpinDown.Listener listener : mSpinDownListeners) {
                    listener.onSpindownComplete(spinDownResult);
                }
            }
        });
    }

    private void notifySpindownFailed(final SpinDown.ErrorCode errorCode) {
        L.i("notifySpindownFailed", errorCode);
        // Used both for a failed init reply (CONNECTION_ERROR) and for a zero-time,
        // zero-temperature result.
        if (mSpinDownListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDown.Listener listener : mSpinDownListeners) {
                    listener.onSpindownFailed(errorCode);
                }
            }
        });
    }

    private void notifySpindownStarted() {
        L.i("notifySpindownStarted");
        // Posted only when the init spindown reply reports success.
        if (mSpinDownListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDown.Listener listener : mSpinDownListeners) {
                    listener.onSpindownStarted();
                }
            }
        });
    }

    private void notifyTestOpticalResponse(final boolean success) {
        L.i("notifyTestOpticalResponse", success);
        // Forwards the optical test's success flag to BikeTrainer listeners on the handler.
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onTestOpticalResponse(success);
                }
            }
        });
    }

}
