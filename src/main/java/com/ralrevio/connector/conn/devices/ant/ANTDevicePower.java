/*
 * Connects to an ANT+ bike power sensor through the AntPlusBikePowerPcc plugin and turns its event
 * callbacks into connector packets. requestAccess starts the plugin connection, and the
 * access-result receiver subscribes every data receiver once a plugin object arrives. The
 * receivers write into one shared MustLock object under its monitor. reportPower reads that object
 * and builds a CPMM_Packet. It runs when calculated power arrives, when pedal balance arrives with
 * no calculated power, and on coasting steps. Cadence becomes a CrankSpeedPacket, a
 * calibration-required state becomes a shared packet, and every packet goes through processPacket,
 * which also checks manufacturer identification for crank-length support.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.CPMCPA_Helper2;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CpmCtfCalibrationRequiredPacket;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Relies on ANTDevice for onPacketReceived, processPacket, registerHelper, getHelperObserver,
 * onRequestAccessResult and mDeviceStateChangeReceiver. This class adds only the power-specific
 * receivers and state.
 */
class ANTDevicePower extends ANTDevice {

    /**
     * One shared instance is passed to processPacket each time the calculated torque or calculated
     * power receiver sees INVALID_CTF_CAL_REQ. No new packet is allocated per event.
     */
    @NonNull
    public static final CpmCtfCalibrationRequiredPacket CPM_CTF_CALIBRATION_REQUIRED_PACKET = new CpmCtfCalibrationRequiredPacket();

    /**
     * Built in the constructor from the device number, so device 12345 logs as
     * "ANTDevicePower:12345". TAG() returns this value.
     */
    @NonNull
    private final String TAG;

    /**
     * Created in the constructor and registered in init. It receives the plugin object in
     * onResultReceived, and processPacket tells it when the manufacturer and model support crank
     * length.
     */
    @NonNull
    private final CPMCPA_Helper2 mCpmControlHelper;

    /**
     * Every field is read and written only inside synchronized (lockedState), in the receivers,
     * the accumulator callback and reportPower. A null boxed field means no data of that kind yet,
     * and reportPower leaves the matching packet field unset.
     */
    private class MustLock {
        /**
         * -1 until the first power-only event. Repeated epochs are compared against it and
         * dropped, and the pedal balance receiver compares against it to act once per power-only
         * event.
         */
        long powerOnlyEventCount = -1;
        /**
         * reportPower falls back to this value when no calculated power has been stored, so it
         * stays -1 until a power-only event arrives.
         */
        int powerOnlyWatts = -1;
        /**
         * -1 means no calculated power yet. Only values from 0 to 2000 are ever stored, and
         * nothing in this class resets it to -1, so once set, calculated power wins for good.
         */
        int powerCalcWatts = -1;
        /**
         * Holds the rightPedalIndicator flag from the last balance event, and false when the
         * sensor reports balance as unsupported.
         */
        boolean pedalPowerBalanceKnownLeft;
        /**
         * Stored as 100 minus the reported percentage, so a report of 52 becomes 48.0. It is null
         * when the reported percentage is negative.
         */
        Float pedalPowerBalancePercent;
        /**
         * After any smoothness event, either the left/right pair is in use or the combined value
         * is in use, never both. The other fields are cleared to null.
         */
        Float pedalSmoothLeftPercent;
        Float pedalSmoothRightPercent;
        Float pedalSmoothCombinedPercent;
        Float torqueEffectLeftPercent;
        Float torqueEffectRightPercent;
        /**
         * Written together with accumTorque_1_32Nm by whichever source wrote last: CRANK, WHEEL,
         * or the accumulator's source. The last writer wins.
         */
        BikeTorque.TorqueSource torqueSource = BikeTorque.TorqueSource.UNKNOWN;
        /**
         * Torque in 1/32 Nm, wrapped to 16 bits. For example, 2100 Nm gives 67200, and 67200 &
         * 0xFFFF is 1664.
         */
        Integer accumTorque_1_32Nm;
        /**
         * A running total in 1/2048 s. The first wheel event seeds it and later events add to it.
         */
        Integer wheelTicks_1_2048Sec;
        /**
         * The plugin's last wheel period. It is assigned only by the wheel receiver, so the first
         * wheel event always takes the seeding branch.
         */
        Double wheelPeriodSec;
        Long wheelRevs;
        /**
         * Crank time in 1/1024 s. The crank torque receiver adds to it, the CTF receiver replaces
         * it, and coasting steps add to it.
         */
        Integer crankRevsTicks_1_1024Sec;
        Double crankPeriodSec;
        /**
         * Set from crankRevs by the crank torque receiver and from the event epoch by the CTF
         * receiver.
         */
        Integer crankRevs;
        /**
         * estTimestamp of the last new crank event or coasting step. Both crank receivers measure
         * the coasting gap from it.
         */
        long crankTimeMs = 0;

        /**
         * True as soon as any calculated power has been stored, and it stays true from then on.
         */
        public boolean hasPowerFromCalc() {
            return powerCalcWatts != -1;
        }
    }

    /**
     * This object is both the shared data and the lock for it.
     */
    @NonNull
    private final MustLock lockedState = new MustLock();

    @NonNull
    private final ANTDevicePowerTorqueAccumulator mCtfTorqueAccumulator = new ANTDevicePowerTorqueAccumulator() {
        @Override
        void onAccumTorqueNm(double torqueNm, @NonNull BikeTorque.TorqueSource torqueSource) {
            // The lock is needed because addTorqueNm is called outside any lock. When the callback
            // instead comes from addRawCtfData, the lock is already held, and Java monitors are
            // reentrant, so that path does not block.
            synchronized (lockedState) {
                lockedState.accumTorque_1_32Nm = ((int) (torqueNm * 32.0)) & 0xFFFF; // eg 459.754 -> 14712
                lockedState.torqueSource = torqueSource;
            }
        }
    };

	/*-*************
	 *-** PCC Stuff
	 *-*************/

    @NonNull
	private final AntPlusCommonPcc.IManufacturerSpecificDataReceiver mManufacturerSpecificDataReceiver =
            new AntPlusCommonPcc.IManufacturerSpecificDataReceiver() {
                @Override
                public void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] payload) {
                    if (Log.isv()) Log.v(TAG, "<< PCC onNewManufacturerSpecificData", estTimestamp, eventFlags, payload);
                    onPacketReceived();
                }
            };

    @NonNull
	private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver mRawCrankTorqueDataReceiver =
            new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {

                // -1 until the first crank torque event. This counter belongs to this receiver
                // alone; the wheel and CTF receivers keep their own.
                private long lastEventCount = -1;

                @Override
                public void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long epoch,
                                                    long crankRevs, BigDecimal crankPeriodSec, BigDecimal accumCrankTorqueNm) {
                    if (Log.isv()) Log.v(TAG, "<< PCC onNewRawCrankTorqueData " + estTimestamp + " " + eventFlags,
                            epoch, crankRevs, crankPeriodSec, accumCrankTorqueNm);
                    // Every receiver calls onPacketReceived before checking its inputs, so events
                    // with missing values still count as received.
                    onPacketReceived();
                    // A missing torque or period drops the event before any shared state changes.
                    if (accumCrankTorqueNm == null) {
                        Log.e(TAG, "onNewRawCrankTorqueData no accumCrankTorqueNmBig");
                        return;
                    }

                    if (crankPeriodSec == null) {
                        Log.e(TAG, "onNewRawCrankTorqueData no crankPeriodSecBig");
                        return;
                    }

                    final double accumCrankTorqueNm2 = accumCrankTorqueNm.doubleValue();
                    final double crankPeriodSec2 = crankPeriodSec.doubleValue();

                    synchronized (lockedState) {
                        // A repeated epoch means no new crank event, so only the coasting path may
                        // change state.
                        if (epoch == lastEventCount) {
                            // Example: crankTimeMs 10000 and estTimestamp 11500 give 1.5 s, which
                            // adds 1536 ticks.
                            double deltaSec = (estTimestamp - lockedState.crankTimeMs) / 1000.0;
                            // This step runs only when calculated power is exactly 0, so it never
                            // runs while powerCalcWatts is still -1. reportPower runs with the
                            // lock held, which reentry allows.
                            if ((lockedState.powerCalcWatts == 0) && (deltaSec >= 1)) {
                                // coasting, increment the crankRevTicks (only once a second)
                                Log.v(TAG, "onNewRawCrankTorqueData coasting, increment the crankRevTicks");
                                lockedState.crankRevsTicks_1_1024Sec += (int) (deltaSec * 1024.0);
                                // Moving crankTimeMs forward makes the next coasting step wait at
                                // least another second.
                                lockedState.crankTimeMs = estTimestamp;
                                reportPower();
                            }
                        } else {
                            // This is never zero here because the epochs differ, so the division
                            // below is safe. It is only used once earlier crank values exist.
                            long deltaCrankRevs = epoch - lastEventCount;
                            lastEventCount = epoch;

                            lockedState.crankTimeMs = estTimestamp;

                            // Overwrites any torque the wheel receiver or the accumulator stored.
                            lockedState.accumTorque_1_32Nm = ((int) (accumCrankTorqueNm2 * 32.0)) & 0xFFFF; // eg 459.754 -> 14712
                            lockedState.torqueSource = BikeTorque.TorqueSource.CRANK;

                            // crankPeriodSec is assigned only in this receiver, so the first crank
                            // torque event always takes the else branch.
                            if ((lockedState.crankRevs != null) && (lockedState.crankPeriodSec != null)) {
                                // In case we missed some packets we use the EXTRAPOLATED crankPeriodSec2

                                long deltaCrankRevs2 = crankRevs - lockedState.crankRevs;
                                double deltaCrankPeriodSec2 = crankPeriodSec2 - lockedState.crankPeriodSec;

                                // If crankRevs moved as many steps as the epoch did, the period
                                // delta is used as is. Otherwise it is scaled. Example: epoch
                                // delta 2, revs delta 4 and period delta 1.0 s give dt = 4 × 0.5 =
                                // 2.0 s, which adds 2048 ticks.
                                double dt = (deltaCrankRevs2 == deltaCrankRevs) ? deltaCrankPeriodSec2 : (deltaCrankRevs2 * (deltaCrankPeriodSec2 / deltaCrankRevs));

                                lockedState.crankRevs = (int) crankRevs;
                                // Adds rather than replaces, so reportPower sends a running total.
                                lockedState.crankRevsTicks_1_1024Sec += (int) (dt * 1024.0);
                                lockedState.crankPeriodSec = crankPeriodSec2;

                                Log.v(TAG, "onNewRawCrankTorqueData", crankPeriodSec, lockedState.crankRevsTicks_1_1024Sec,
                                        deltaCrankPeriodSec2, dt);
                            } else {
                                lockedState.crankRevs = (int) crankRevs;
                                // Seeds the running total. For example, 0.5 s becomes 512 ticks.
                                lockedState.crankRevsTicks_1_1024Sec = (int) (crankPeriodSec2 * 1024.0);
                                lockedState.crankPeriodSec = crankPeriodSec2;
                            }
                        }
                    }
                }
            };

    @NonNull
	private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver mRawWheelTorqueDataReceiver = new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {

        // This receiver's own epoch counter, -1 until its first event.
        private long lastEventCount = -1;

        @Override
        public void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long epoch,
                                            long wheelRevs, BigDecimal wheelPeriodSec, BigDecimal accumWheelTorqueNm) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewRawWheelTorqueData " + estTimestamp + " " + eventFlags, epoch, wheelRevs, wheelPeriodSec, accumWheelTorqueNm);
            onPacketReceived();
            if (accumWheelTorqueNm == null) {
                Log.e(TAG, "onNewRawWheelTorqueData no accumWheelTorqueNmBig");
                return;
            }

            if (wheelPeriodSec == null) {
                Log.e(TAG, "onNewRawWheelTorqueData no wheelPeriodSecBig");
                return;
            }

            final double accumWheelTorqueNm2 = accumWheelTorqueNm.doubleValue();
            final double wheelPeriodSec2 = wheelPeriodSec.doubleValue();

            synchronized (lockedState) {
                // Unlike the crank receivers, a repeated wheel epoch has no coasting handling and
                // is simply dropped.
                if (epoch == lastEventCount) {
                    Log.v(TAG, "onNewRawWheelTorqueData ignore", epoch);
                    return;
                }

                // Used only when earlier wheel values exist, and never zero at that point.
                long deltaWheelRevs = epoch - lastEventCount;
                lastEventCount = epoch;

                // Overwrites any crank or accumulator torque. This receiver never calls
                // reportPower, so its values go out on the next report triggered elsewhere.
                lockedState.accumTorque_1_32Nm = ((int) (accumWheelTorqueNm2 * 32.0)) & 0xFFFF; // eg 459.754 -> 14712
                lockedState.torqueSource = BikeTorque.TorqueSource.WHEEL;

                if ((lockedState.wheelRevs != null) && (lockedState.wheelPeriodSec != null)) {
                    // In case we missed some packets we use the EXTRAPOLATED wheelPeriod2

                    double deltaWheelPeriodSec2 = wheelPeriodSec2 - lockedState.wheelPeriodSec;
                    long deltaWheelRevs2 = wheelRevs - lockedState.wheelRevs;

                    // The same scaling as the crank path, in 1/2048 s. For example, dt 0.25 s adds
                    // 512 ticks.
                    double dt = (deltaWheelRevs2 == deltaWheelRevs) ? deltaWheelPeriodSec2 : (deltaWheelRevs2 * (deltaWheelPeriodSec2 / deltaWheelRevs));

                    lockedState.wheelRevs = wheelRevs;
                    lockedState.wheelTicks_1_2048Sec += (int) (dt * 2048.0);
                    lockedState.wheelPeriodSec = wheelPeriodSec2;
                } else {
                    lockedState.wheelRevs = wheelRevs;
                    lockedState.wheelTicks_1_2048Sec = (int) (wheelPeriodSec2 * 2048.0);
                    lockedState.wheelPeriodSec = wheelPeriodSec2;
                }
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.IRawCtfDataReceiver mRawCtfDataReceiver = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {
        // Kept apart from the crank torque receiver's counter even though both write the crank
        // fields.
        private long lastEventCount = -1;

        @Override
        public void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long epoch, BigDecimal crankPeriodSec, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewRawCtfData " + estTimestamp + " " + eventFlags, epoch, crankPeriodSec, accumulatedTimeStamp, accumulatedTorqueTicksStamp);
            onPacketReceived();

            if (crankPeriodSec == null) {
                Log.e(TAG, "onNewRawCtfData no crankPeriodSecBig");
                return;
            }

            final double crankPeriodSec2 = crankPeriodSec.doubleValue();

            synchronized (lockedState) {
                // Coasting works as in the crank torque receiver: at least one second with
                // calculated power at 0.
                if (epoch == lastEventCount) {
                    double deltaSec = (estTimestamp - lockedState.crankTimeMs) / 1000.0;
                    if ((lockedState.powerCalcWatts == 0) && (deltaSec >= 1)) {
                        // coasting, increment the crankRevTicks (only once a second)
                        Log.v(TAG, "onNewRawCtfData coasting, increment the crankRevTicks");
                        lockedState.crankRevsTicks_1_1024Sec += (int) (deltaSec * 1024.0);
                        lockedState.crankTimeMs = estTimestamp;
                        reportPower();
                    }
                } else {
                    // A new event replaces crankRevs with the epoch itself and replaces the tick
                    // total instead of adding to it. For example, 0.75 s becomes 768 ticks.
                    lastEventCount = epoch;

                    lockedState.crankTimeMs = estTimestamp;
                    lockedState.crankRevs = (int) epoch;
                    lockedState.crankRevsTicks_1_1024Sec = (int) (crankPeriodSec2 * 1024.0);
                }

                // Runs for every event, repeats included, while the lock is held. The
                // accumulator's callback locks lockedState again, which reentry allows.
                mCtfTorqueAccumulator.addRawCtfData(estTimestamp, epoch);
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver mCalculatedTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {
        @Override
        public void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedTorqueNmBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewCalculatedTorque", estTimestamp, eventFlags, dataSource, calculatedTorqueNmBig);
            onPacketReceived();

            // A null source or torque drops the event.
            if (dataSource == null) {
                Log.e(TAG, "onNewCalculatedTorque dataSource null");
                return;
            }

            if (calculatedTorqueNmBig == null) {
                Log.e(TAG, "onNewCalculatedTorque torqueNm null");
                return;
            }

            final double calculatedTorqueNm = calculatedTorqueNmBig.doubleValue();

            // Only CTF sources feed the accumulator, and this call happens outside the lock. Every
            // other source is ignored.
            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    mCtfTorqueAccumulator.addTorqueNm(estTimestamp, calculatedTorqueNm);
                    break;

                case INVALID_CTF_CAL_REQ:
                    Log.d(TAG, "onNewCalculatedTorque calibration required before torque can be calculated");
                    processPacket(CPM_CTF_CALIBRATION_REQUIRED_PACKET);
                    break;

                default:
                    break;
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver mRawPowerOnlyDataReceiver = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
        @Override
        public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long epoch, int powerOnlyWatts, long accumulatedPower) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewRawPowerOnlyData " + estTimestamp, eventFlags, epoch, powerOnlyWatts, accumulatedPower);
            onPacketReceived();

            synchronized (lockedState) {
                // A repeated epoch is dropped. A new one stores the count and the watts but does
                // not report. Reporting comes from the pedal balance or calculated power
                // receivers.
                if (epoch == lockedState.powerOnlyEventCount) {
                    Log.v(TAG, "onNewRawPowerOnlyData ignore", epoch);
                    return;
                }

                // Storing the count lets the pedal balance receiver see that a new power-only
                // event has arrived.
                lockedState.powerOnlyEventCount = epoch;
                lockedState.powerOnlyWatts = powerOnlyWatts;
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, int cadenceRpm) {
            // Cadence never touches lockedState. It goes straight out as its own packet.
            if (Log.isv()) Log.v(TAG, "<< PCC onNewInstantaneousCadence", estTimestamp, eventFlags, dataSource, cadenceRpm);
            onPacketReceived();

            if (dataSource == null) {
                Log.e(TAG, "onNewInstantaneousCadence no dataSource");
                return;
            }

            if (cadenceRpm == -1) { // Invalid => -1
                Log.e(TAG, "onNewInstantaneousCadence no crankSpeedRpm");
                return;
            }

            boolean hasData;

            // Only the listed sources produce a CrankSpeedPacket. Any other source, crank torque
            // and CTF among them, sends nothing.
            switch (dataSource) {
                case INITIAL_VALUE_POWER_ONLY_DATA:
                case POWER_ONLY_DATA:
                case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                case WHEEL_TORQUE_DATA:
                case COAST_OR_STOP_DETECTED:
                    hasData = true;
                    break;

                default:
                    hasData = false;
                    break;
            }

            Packet packet;
            if (hasData) {
                packet = new CrankSpeedPacket(cadenceRpm);
                processPacket(packet);
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver mPedalPowerBalanceReceiver = new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {

        // Starts at -1, the same value as powerOnlyEventCount. So until a power-only event
        // arrives, every balance event is ignored.
        private long lastPowerOnlyEventCount = -1;

        @Override
        public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewPedalPowerBalance", estTimestamp, eventFlags, rightPedalIndicator, pedalPowerPercentage);
            onPacketReceived();

            synchronized (lockedState) {
                // Acts at most once per new power-only event, however many balance events come in
                // between.
                if (lastPowerOnlyEventCount == lockedState.powerOnlyEventCount) {
                    Log.v(TAG, "onNewPedalPowerBalance (ignore)", lastPowerOnlyEventCount);
                    return;
                }

                lastPowerOnlyEventCount = lockedState.powerOnlyEventCount;

                // A negative percentage is treated as balance unsupported, which clears the stored
                // balance.
                if (pedalPowerPercentage >= 0) {
                    lockedState.pedalPowerBalanceKnownLeft = rightPedalIndicator;
                    lockedState.pedalPowerBalancePercent = 100.0f - pedalPowerPercentage;
                } else {
                    lockedState.pedalPowerBalanceKnownLeft = false;
                    lockedState.pedalPowerBalancePercent = null; // PedalPowerBalance not supported
                }

                if (!lockedState.hasPowerFromCalc()) {
                    // With calculated power, reporting is left to onNewCalculatedPower
                    reportPower();
                }
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.IPedalSmoothnessReceiver mPedalSmoothnessReceiver = new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
        @Override
        public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long epoch, boolean perPedal, BigDecimal leftPedalSmoothness, BigDecimal rightPedalSmoothness) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewPedalSmoothness " + estTimestamp + " " + eventFlags, epoch, perPedal, leftPedalSmoothness, rightPedalSmoothness);
            onPacketReceived();

            synchronized (lockedState) {
                if (perPedal) {
                    lockedState.pedalSmoothLeftPercent = (leftPedalSmoothness != null) ? leftPedalSmoothness.floatValue() : null;
                    lockedState.pedalSmoothRightPercent = (rightPedalSmoothness != null) ? rightPedalSmoothness.floatValue() : null;
                    lockedState.pedalSmoothCombinedPercent = null;
                } else {
                    lockedState.pedalSmoothLeftPercent = null;
                    lockedState.pedalSmoothRightPercent = null;
                    lockedState.pedalSmoothCombinedPercent = (leftPedalSmoothness != null) ? leftPedalSmoothness.floatValue() : null;
                }
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.ITorqueEffectivenessReceiver mTorqueEffectivenessReceiver = new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
        @Override
        public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long epoch, BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewTorqueEffectiveness "+ estTimestamp, eventFlags, epoch, leftTorqueEffectiveness, rightTorqueEffectiveness);
            onPacketReceived();

            synchronized (lockedState) {
                // Each side is stored or cleared on its own. reportPower sends torque
                // effectiveness only when both sides are present.
                lockedState.torqueEffectLeftPercent = (leftTorqueEffectiveness != null) ? leftTorqueEffectiveness.floatValue() : null;
                lockedState.torqueEffectRightPercent = (rightTorqueEffectiveness != null) ? rightTorqueEffectiveness.floatValue() : null;
            }
        }
    };

    @NonNull
	private final AntPlusBikePowerPcc.ICalculatedPowerReceiver mCalculatedPowerReceiver = new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
        @Override
        public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal powerWattsBig) {
            if (Log.isv()) Log.v(TAG, "<< PCC onNewCalculatedPower", estTimestamp, eventFlags, dataSource, powerWattsBig);
            onPacketReceived();

            if (dataSource == null) {
                Log.e(TAG, "onNewCalculatedPower no dataSource");
                return;
            }

            if (powerWattsBig == null) {
                Log.e(TAG, "onNewCalculatedPower no powerWattsBig");
                return;
            }

            // intValue drops the fraction, so 250.9 becomes 250.
            final int calculatedPowerWatts = powerWattsBig.intValue();

            // Values above 2000 are dropped before the source is even checked.
            if (calculatedPowerWatts > 2000) {
                Log.e(TAG, "onNewCalculatedPower invalid calculatedPowerWatts", calculatedPowerWatts);
                return;
            }

            switch (dataSource) {
                case CTF_DATA:
                case WHEEL_TORQUE_DATA:
                case CRANK_TORQUE_DATA:
                case INITIAL_VALUE_CTF_DATA:
                case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                case INITIAL_VALUE_CRANK_TORQUE_DATA:
                    // Negative values are only logged. Valid values are stored under the lock, and
                    // then reportPower takes the lock again itself.
                    if (calculatedPowerWatts >= 0) {
                        synchronized (lockedState) {
                            lockedState.powerCalcWatts = calculatedPowerWatts;
                        }

                        reportPower();
                    } else {
                        Log.d(TAG, "onNewCalculatedPower invalid calculatedPower", powerWattsBig);
                    }
                    break;

                case INVALID_CTF_CAL_REQ:
                    Log.d(TAG, "onNewCalculatedPower calibration required before power can be calculated");
                    processPacket(CPM_CTF_CALIBRATION_REQUIRED_PACKET);
                    break;

                default:
                    break;
            }
        }
    };

    @NonNull
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> mPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        @Override
        public void onResultReceived(AntPlusBikePowerPcc antPlusBikePowerPcc, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            Log.i(TAG, "<< PCC onResultReceived", resultCode, initialDeviceState);

            if (resultCode == null) {
                Log.e(TAG, "onResultReceived requestAccessResult null");
                return;
            }

            onRequestAccessResult(antPlusBikePowerPcc, resultCode, initialDeviceState);

            mCpmControlHelper.setAntPlusBikePowerPcc(antPlusBikePowerPcc);

            // Subscribes all eleven receivers in a row. Each receiver only acts on events that
            // arrive after its subscription.
            if (antPlusBikePowerPcc != null) {
                Log.d(TAG, ">> PCC subscribeRawCrankTorqueDataEvent");
                antPlusBikePowerPcc.subscribeRawCrankTorqueDataEvent(mRawCrankTorqueDataReceiver);

                Log.d(TAG, ">> PCC subscribeRawWheelTorqueDataEvent");
                antPlusBikePowerPcc.subscribeRawWheelTorqueDataEvent(mRawWheelTorqueDataReceiver);

                Log.d(TAG, ">> PCC subscribeRawCtfDataEvent");
                antPlusBikePowerPcc.subscribeRawCtfDataEvent(mRawCtfDataReceiver);

                Log.d(TAG, ">> PCC subscribeRawPowerOnlyDataEvent");
                antPlusBikePowerPcc.subscribeRawPowerOnlyDataEvent(mRawPowerOnlyDataReceiver);

                Log.d(TAG, ">> PCC subscribePedalPowerBalanceEvent");
                antPlusBikePowerPcc.subscribePedalPowerBalanceEvent(mPedalPowerBalanceReceiver);

                Log.d(TAG, ">> PCC subscribePedalSmoothnessEvent");
                antPlusBikePowerPcc.subscribePedalSmoothnessEvent(mPedalSmoothnessReceiver);

                Log.d(TAG, ">> PCC subscribeTorqueEffectivenessEvent");
                antPlusBikePowerPcc.subscribeTorqueEffectivenessEvent(mTorqueEffectivenessReceiver);

                Log.d(TAG, ">> PCC subscribeCalculatedPowerEvent");
                antPlusBikePowerPcc.subscribeCalculatedPowerEvent(mCalculatedPowerReceiver);

                Log.d(TAG, ">> PCC subscribeCalculatedTorqueEvent");
                antPlusBikePowerPcc.subscribeCalculatedTorqueEvent(mCalculatedTorqueReceiver);

                Log.d(TAG, ">> PCC subscribeInstantaneousCadenceEvent");
                antPlusBikePowerPcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);

                Log.d(TAG, ">> PCC subscribeManufacturerSpecificDataEvent");
                antPlusBikePowerPcc.subscribeManufacturerSpecificDataEvent(mManufacturerSpecificDataReceiver);
            } else {
                Log.e(TAG, "onResultReceived antPlusBikePowerPcc null");
            }
        }
    };

    public ANTDevicePower(@NonNull Context androidContext,
                          @NonNull ANTConnectionParams connectionParams,
                          @NonNull BaseDevice.Observer observer) {
        super(androidContext, connectionParams, observer, true);

        final int deviceNum = connectionParams.getDeviceNumber();
        TAG = "ANTDevicePower:" + deviceNum;

        mCpmControlHelper = new CPMCPA_Helper2(deviceNum, getHelperObserver());
    }

    @Override
    public void init() {
        super.init();

        final ANTHelper.Observer helperObserver = getHelperObserver();
        registerHelper(new CPMM_Helper(helperObserver));
        registerHelper(new CrankSpeedHelper(getHelperObserver()));
        registerHelper(mCpmControlHelper);
    }

    @Override
    protected @NonNull String TAG() {
        return TAG;
    }

    @Override
    protected void processPacket(@NonNull Packet packet) {
        super.processPacket(packet);
        switch (packet.getType()) {
            case ANTManufacturerIdentificationPacket:
                ANTManufacturerIdentificationPacket manufacturerIdentificationPacket = (ANTManufacturerIdentificationPacket) packet;
                ANTPlusManufacturer antPlusManufacturer = manufacturerIdentificationPacket.getAntPlusManufacturer();
                int modelNumber = manufacturerIdentificationPacket.getModelNumber();
                // Crank-length support is confirmed only for the manufacturer and model pairs
                // listed in isSupportsCrankLength.
                if (isSupportsCrankLength(antPlusManufacturer, modelNumber)) {
                    mCpmControlHelper.onCrankLengthSupportConfirmed();
                }
                break;
        }
    }

    @Override
    protected void requestAccess(@NonNull Context androidContext) {
        Log.d(TAG, ">> PCC requestAccess AntPlusBikePowerPcc");
        AntPlusBikePowerPcc.requestAccess(androidContext, getDeviceNumber(), 0,
                mPluginAccessResultReceiver, mDeviceStateChangeReceiver);
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        Log.e(TAG, "sendAcknowledgedData unexpected");
        return false;
    }

    private void reportPower() {
        // Builds one CPMM_Packet from a snapshot of lockedState. Each optional field is added only
        // when all of its inputs are non-null.
        Log.v(TAG, "reportPower");

        synchronized (lockedState) {
            // Example: powerCalcWatts 0 gives 0 even if powerOnlyWatts is 180. With neither set,
            // the result is -1.
            int power = lockedState.hasPowerFromCalc() ? lockedState.powerCalcWatts : lockedState.powerOnlyWatts;

            CPMM_Packet packet = new CPMM_Packet().setPower(power);

            if (lockedState.pedalPowerBalancePercent != null) {
                packet.setPedalPowerBalance(lockedState.pedalPowerBalanceKnownLeft, lockedState.pedalPowerBalancePercent);
            }

            // Combined smoothness is preferred. The left/right pair is sent only when both sides
            // exist.
            if (lockedState.pedalSmoothCombinedPercent != null) {
                packet.setPedalSmoothnessCombined(lockedState.pedalSmoothCombinedPercent);
            } else if ((lockedState.pedalSmoothRightPercent != null) && (lockedState.pedalSmoothLeftPercent != null)) {
                packet.setPedalSmoothnessLeftRight(lockedState.pedalSmoothLeftPercent, lockedState.pedalSmoothRightPercent);
            }

            if ((lockedState.torqueEffectLeftPercent != null) && (lockedState.torqueEffectRightPercent != null)) {
                packet.setTorqueEffectiveness(lockedState.torqueEffectLeftPercent, lockedState.torqueEffectRightPercent);
            }

            if ((lockedState.accumTorque_1_32Nm != null) && (lockedState.torqueSource != null)) {
                packet.setAccumTorque(lockedState.accumTorque_1_32Nm, lockedState.torqueSource);
            }

            if ((lockedState.wheelRevs != null) && (lockedState.wheelTicks_1_2048Sec != null)) {
                // The scale of 2048 matches the unit of wheelTicks_1_2048Sec, and the crank call
                // below uses 1024 for its 1/1024 s ticks.
                packet.setWheelRevs(lockedState.wheelRevs, lockedState.wheelTicks_1_2048Sec, 32000, 2048);
            }

            if ((lockedState.crankRevs != null) && (lockedState.crankRevsTicks_1_1024Sec != null)) {
                packet.setCrankRevs(lockedState.crankRevs, lockedState.crankRevsTicks_1_1024Sec, 64000, 1024);
            }

            // processPacket, and everything it triggers, runs while lockedState is still held.
            processPacket(packet);
        }
    }

    /**
     * For each of the three listed manufacturers, only the listed model numbers return true. An
     * unlisted model falls through to break, and an unlisted manufacturer skips the switch; both
     * return false.
     */
    private static boolean isSupportsCrankLength(@NonNull ANTPlusManufacturer antPlusManufacturer, int modelNum) {
        switch (antPlusManufacturer) {
            case FAVERO_ELECTRONICS:
                switch(modelNum) {
                    case 12:
                        return true;
                }
                break;

            case SARIS:
                switch(modelNum) {
                    case 288:
                    case 289:
                        return true;
                }
                break;

            case GARMIN:
                switch(modelNum) {
                    case 2161:
                        return true;
                }
                break;
        }

        return false;
    }
}
