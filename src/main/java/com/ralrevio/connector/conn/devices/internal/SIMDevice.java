/*
 * Simulates a connected sensor without hardware by feeding synthetic packets into the same
 * characteristic helpers a real device would use. The constructor marks the device connected and
 * starts a 100 ms main-thread poller. init() registers the battery helper plus helpers chosen by
 * product type. Each poll tick reads time-based value generators, builds packets and hands them to
 * those helpers, which report back through the shared observer. disconnect() only clears
 * mConnected; the next tick stops the poller and posts DISCONNECTED. Product-specific packets need
 * init() to have created the matching helper first.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.LinearValueGenerator;
import com.ralrevio.common.test.valuegenerators.RateAccumGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

public class SIMDevice extends BaseDevice {
    
    /**
     * Gear counts sent with each simulated gear status; the gear generators below are capped just
     * under these counts so indexes stay in range.
     */
    private static final int FRONT_GEAR_COUNT = 2;
    private static final int REAR_GEAR_COUNT = 10;

    /**
     * Every connection-state notification is posted through this handler rather than delivered on
     * the caller's stack.
     */
    @NonNull
    private final Handler mHandler = Handler.main(SIMDevice.class.getSimpleName());
    
    /**
     * Value generators take (min, max, periodMs) and are sampled with milliseconds elapsed since
     * construction, e.g. heart rate swings between 100 and 200 bpm once a minute.
     */
    @NonNull
    private final IValueGenerator mGeneratorHeartrateBpm = new SineWaveGenerator(100, 200, 60 * 1000);
    
    @NonNull
    private final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100, 230, 60 * 1000);

    @NonNull
    private final IValueGenerator mGeneratorPercent = new SineWaveGenerator(0, 100, 300 * 1000);

    /**
     * Pressure in newtons per square metre, oscillating 600 N/m² around roughly sea-level pressure
     * every 30 seconds.
     */
    @NonNull
    private final IValueGenerator mGeneratorPressureNpM2 = new SineWaveGenerator(101025, 101625, 3 * 10 * 1000);

    @NonNull
    private final IValueGenerator mGeneratorRunCadSpm = new SineWaveGenerator(40, 100, 2 * 60 * 1000);

    @NonNull
    private final IValueGenerator mGeneratorStrideMeters = new SineWaveGenerator(0, 2.3, 60 * 1000);

    @NonNull
    private final IValueGenerator mGeneratorTempDegC = new SineWaveGenerator(20, 35, 10 * 60 * 1000);

    /**
     * The maximum is 9.99 so that truncating to int yields rear gear indexes 0..9 and never 10,
     * matching REAR_GEAR_COUNT.
     */
    @NonNull
    private final IValueGenerator mGeneratorRearGear = new SineWaveGenerator(0, 9.99, 3 * 10 * 1000);

    /**
     * The maximum is 1.99, so the int cast gives front gear 0 or 1 for FRONT_GEAR_COUNT of 2.
     */
    @NonNull
    private final IValueGenerator mGeneratorFrontGear = new SineWaveGenerator(0, 1.99, 2 * 10 * 1000);

    @NonNull
    private final IValueGenerator mGeneratorBatteryPercent = new LinearValueGenerator(0, 100, 60 * 1000, 2);

    /**
     * Crank and wheel revolution streams for the combined speed/cadence case, driven by poll-count
     * milliseconds rather than elapsed uptime.
     */
    @NonNull
    private final RevsGenerator1024 mGeneratorBlueScCrankRevs = new RevsGenerator1024(40, 60, 2 * 10 * 1000);

    @NonNull
    private final RevsGenerator1024 mGeneratorBlueScWheelRevs = new RevsGenerator1024(240, 360, 5 * 10 * 1000);

    /**
     * Crank-only revolution stream used for the WAHOO_RPM product, 60 to 70 rpm over a 10 second
     * period.
     */
    @NonNull
    private final RevsGenerator1024 mGeneratorRpmCrankRevs = new RevsGenerator1024(60, 70, 1 * 10 * 1000);

    /**
     * Accumulates a 0 to 12.5 m/s speed wave into a running total and rate, read by simHelperRscm.
     */
    @NonNull
    private final RateAccumGenerator mGeneratorRunSpeedMps = new RateAccumGenerator(new SineWaveGenerator(0, 12.5, 60 * 1000));

    /**
     * Reference instant for upTimeElapsedMs, so every sine-driven value starts its cycle when the
     * device is constructed.
     */
    private final long mConnectionTimeMs = TimePeriod.upTimeMs();

    /////////////////////////////////////////////////
    // Common to all BaseDevices
    
    @NonNull
    private final CharacteristicHelper.Observer mCharacteristicHelperObserver = new CharacteristicHelper.Observer() {

        @Override
        @Nullable
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return SIMDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        @NonNull
        public ProductType getProductType() {
            return SIMDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return SIMDevice.this.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(SIMDevice.this, capabilityType);
        }
    };
    
    /**
     * Product-specific helpers stay null until init() creates the ones the product type needs; the
     * sim methods check for null and log instead of sending.
     */
    private CPMM_Helper mHelperCpmm = null;

    private CSCM_Helper mHelperCscm = null;

    private DWE_Helper mHelperDwe = null;

    /**
     * Battery helper is built in the constructor and registered in init() for every product type.
     */
    @NonNull
    private final Batt_Helper mHelperBattery;

    private HRM_Helper mHelperHrm = null;

    private RSCM_Helper mHelperRscm = null;

    private GearSelectionHelper mGearSelectionBattery = null;

    @NonNull
    private final Logger logger;
    
    /**
     * Desired connection state; the poller compares it with its own running state to decide
     * whether to report a transition.
     */
    private boolean mConnected;
    
    public SIMDevice(@NonNull Context context, 
                     @NonNull ConnectionParams connectionParams, 
                     @NonNull BaseDevice.Observer deviceObserver) {
        
        super(context, connectionParams, deviceObserver);

        // Logger tag combines the class name and connection id so several simulated devices can be
        // told apart in logs.
        logger = new Logger(SIMDevice.class.getSimpleName() + "-" + connectionParams.getId());
        
        mHelperBattery = new Batt_Helper(mCharacteristicHelperObserver);

        // Connect automatically
        mConnected = true;
        // mDataPoller is declared further down, but instance field initializers run before this
        // constructor body, so it is already built here.
        mDataPoller.start();
    }
    
    @Override
    public void disconnect() {
        // Disconnect automatically
        mConnected = false;
        notifyDeviceDisconnecting();
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // State follows the poller, not mConnected, so after disconnect() this still reports
        // CONNECTED until the next tick stops polling.
        return mDataPoller.isPolling() ? HardwareConnectorEnums.SensorConnectionState.CONNECTED
                : HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    @Override
    public String getName() {
        return getConnectionParams().getName();
    }

    @Override
    public int getRssi() {
        // Fixed signal strength, since there is no radio to measure.
        return -55;
    }

    @SuppressWarnings("incomplete-switch,fallthrough")
    @Override
    public void init() {
        // CONNECTING is posted before any helper is registered, and CONNECTED is posted last only
        // if the device is still flagged connected.
        notifyDeviceConnecting();
        
        registerHelper(mHelperBattery);

        ConnectionParams currentConnectionParams = getConnectionParams();
        ProductType currentProductType = currentConnectionParams.getProductType();

        switch (currentProductType) {
        case GENERIC_HEARTRATE:
            mHelperHrm = new HRM_Helper(mCharacteristicHelperObserver);
            registerHelper(mHelperHrm);
            break;

        case GENERIC_FOOTPOD:
            mHelperRscm = new RSCM_Helper(mCharacteristicHelperObserver);
            registerHelper(mHelperRscm);
            break;

        case WAHOO_RFLKT_PLUS:
            mHelperDwe = new DWE_Helper(getContext(), mCharacteristicHelperObserver);
            registerHelper(mHelperDwe);
            break;

        // All three Wahoo cycling products use the same CSCM helper; the poller decides whether
        // both crank and wheel, crank only, or nothing is simulated.
        case WAHOO_BLUESC:
            mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
            registerHelper(mHelperCscm);
            break;

        case WAHOO_RPM:
            mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
            registerHelper(mHelperCscm);
            break;

        case WAHOO_RPM_SPEED:
            mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
            registerHelper(mHelperCscm);
            break;

        case GENERIC_BIKE_POWER:
            mHelperCpmm = new CPMM_Helper(mCharacteristicHelperObserver);
            registerHelper(mHelperCpmm);

            // Power meters whose name contains this marker also get a CSCM helper, and the poller
            // sends speed/cadence packets only when that helper exists.
            if (currentConnectionParams.getName().contains("PWR-SPD-CAD")) {
                mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
                registerHelper(mHelperCscm);
            }
            
            break;
            
        case GENERIC_GEAR_SELECTION:
        case SHIMANO_DI2:
            mGearSelectionBattery = new GearSelectionHelper(mCharacteristicHelperObserver);
            registerHelper(mGearSelectionBattery);
            break;

        default:
            // Any product type without a simulation fails fast here and again in the poller's
            // switch.
            throw new AssertionError(currentProductType + " not simulated yet");
        }

        if (mConnected) {
            notifyDeviceConnected();
        }
    }

    /////////////////////////////////////////////////
    // Specific to SIMDevice

    // POLLER SIMULATOR
    
    private final RunPoller mDataPoller = RunPoller.main(100, "SIMDevice.Data", new Runnable() {
        @Override
        public void run() {
            // With a 100 ms period, sendEverySecond is true only when the poll count in ms is a
            // multiple of 1000, e.g. 0, 1000, 2000, so once-a-second packets go out on every tenth
            // tick.
            final long pollCountMs = mDataPoller.getPollCountMs();
            final boolean sendEverySecond = pollCountMs % 1000 == 0;
            final long upTimeElapsedMs = TimePeriod.upTimeElapsedMs(mConnectionTimeMs);

            // Reconciles mConnected with the poller state; a tick that changes state only starts
            // or stops polling and notifies, without sending data.
            if (mConnected && !mDataPoller.isPolling()) {
                mDataPoller.start();
                notifyDeviceConnected();
                return;
                
            } else if (!mConnected && mDataPoller.isPolling()) {
                mDataPoller.stop();
                notifyDeviceDisconnected();
                return;
            }
            
            final long nowMs = TimeInstant.nowMs();

            final ProductType currentProductType = getConnectionParams().getProductType();
            
            // Battery is reported once a second for every product type, before the
            // product-specific packets.
            if (sendEverySecond) {
                simHelperSensorBattery(upTimeElapsedMs);
            }

            switch (currentProductType) {
            case GENERIC_HEARTRATE:
                if (sendEverySecond) {
                    simHelperHrm(nowMs, upTimeElapsedMs);
                }
                break;

            case GENERIC_FOOTPOD:
                if (sendEverySecond) {
                    simHelperRscm(upTimeElapsedMs);
                }
                break;

            case WAHOO_RFLKT_PLUS:
                if (sendEverySecond) {
                    simHelperDwe(nowMs, upTimeElapsedMs);
                }
                break;

            // Revolution packets are checked on every tick rather than once a second, since a
            // revolution can fall due at any 100 ms step.
            case WAHOO_BLUESC:
                simHelperCscm(pollCountMs, nowMs);
                break;

            case WAHOO_RPM:
                simHelperCscm_CrankOnly(pollCountMs, nowMs);
                break;

            case WAHOO_RPM_SPEED:
                // FIXME: NYI
                break;

            case GENERIC_BIKE_POWER:
                if (sendEverySecond) {
                    simHelperCpmm(nowMs, upTimeElapsedMs);
                }
                // Matches init(): only power meters named with the speed/cadence marker have this
                // helper.
                if (mHelperCscm != null) {
                    simHelperCscm(pollCountMs, nowMs);
                }
                break;

            case GENERIC_GEAR_SELECTION:
            case SHIMANO_DI2:
                if (sendEverySecond) {
                    simHelperGearSelection(upTimeElapsedMs);
                }
                break;

            default:
                throw new AssertionError(currentProductType + " not simulated yet");
            }
        }
    });
    
    /**
     * Exposes the desired-connection flag to the helper observer, distinct from
     * getConnectionState(), which reflects the poller.
     */
    protected boolean isConnected() {
        return mConnected;
    }

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    private void notifyDeviceConnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.CONNECTED);
            }
        });
    }

    private void notifyDeviceConnecting() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.CONNECTING);
            }
        });
    }

    private void notifyDeviceDisconnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
            }
        });
    }

    private void notifyDeviceDisconnecting() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.DISCONNECTING);
            }
        });
    }

    private void simHelperCpmm(long nowMs, long upTimeElapsedMs) {
        if (mHelperCpmm == null) {
            logger.e("simHelperCpmm no helper");
            
        } else {
            // Power is truncated to whole watts; the balance percent comes from a separate
            // five-minute 0 to 100 wave.
            int powerWatts = (int)mGeneratorPowerWatts.get(upTimeElapsedMs);
            final CPMM_Packet cpmm = new CPMM_Packet(nowMs)
                    .setPower(powerWatts);

            double percent = mGeneratorPercent.get(upTimeElapsedMs);
            cpmm.setPedalPowerBalance(true, (float)percent);

            logger.v("SIMULATING", cpmm);
            mHelperCpmm.processPacket(cpmm);
        }
    }
    
    private void simHelperCscm(long pollCountMs, long nowMs) {
        if (mHelperCscm == null) {
            logger.e("simHelperCscm no helper");
            
        } else {
            // Each generator returns null on ticks where no new revolution is due, so either side
            // may be missing.
            final Pair<Long, Long> crankRevs = mGeneratorBlueScCrankRevs.next(pollCountMs);
            final Pair<Long, Long> wheelRevs = mGeneratorBlueScWheelRevs.next(pollCountMs);
            
            // A packet is sent if at least one side produced a revolution; the missing side is
            // passed as null values.
            if ((crankRevs != null) || (wheelRevs != null)) {
                Integer revCrankTotal = null;
                Integer revCrankTime = null;
                if (crankRevs != null) {
                    assert (crankRevs.first != null);
                    assert (crankRevs.second != null);
                    // Crank totals are narrowed to int, while the wheel total below stays a Long.
                    revCrankTotal = crankRevs.first.intValue();
                    revCrankTime = crankRevs.second.intValue();
                }
                Long revWheelTotal = null;
                Integer revWheelTime = null;
                if (wheelRevs != null) {
                    assert (wheelRevs.first != null);
                    assert (wheelRevs.second != null);
                    revWheelTotal = wheelRevs.first;
                    revWheelTime = wheelRevs.second.intValue();
                }
                CSCM_Packet cscm = new CSCM_Packet(nowMs, revCrankTotal, revCrankTime, revWheelTotal, revWheelTime); 
                logger.v("SIMULATING", cscm);
                mHelperCscm.processPacket(cscm);
            }
        }
    }
    
    private void simHelperCscm_CrankOnly(long pollCountMs, long nowMs) {
        if (mHelperCscm == null) {
            logger.e("simHelperCscm_CrankOnly no helper");
            
        } else {
            final Pair<Long, Long> crankRevs = mGeneratorRpmCrankRevs.next(pollCountMs);
            
            if (crankRevs != null) {
                assert (crankRevs.first != null);
                assert (crankRevs.second != null);
                Integer revCrankTotal = crankRevs.first.intValue();
                Integer revCrankTime = crankRevs.second.intValue();
                // Crank-only packet: wheel total and wheel time are always null for this product.
                CSCM_Packet cscm = new CSCM_Packet(nowMs, revCrankTotal, revCrankTime, null, null); 
                logger.v("SIMULATING", cscm);
                mHelperCscm.processPacket(cscm);
            }
        }
    }
    
    private void simHelperDwe(long nowMs, long upTimeElapsedMs) {
        if (mHelperDwe == null) {
            logger.e("simHelperDwe no helper");
            
        } else {
            double pressureNpM2 = mGeneratorPressureNpM2.get(upTimeElapsedMs);
            double tempDegC = mGeneratorTempDegC.get(upTimeElapsedMs);
            DWE_Packet dwe = new DWE_Packet(nowMs, pressureNpM2, tempDegC);
            logger.v("SIMULATING", dwe);
            mHelperDwe.processPacket(dwe);
        }
    }

    private void simHelperGearSelection(long upTimeElapsedMs) {
        // Truncation maps the 0..1.99 wave to gear 0 or 1 and the 0..9.99 wave to gears 0..9; e.g.
        // 1.6 becomes front gear 1.
        int frontGear = (int)mGeneratorFrontGear.get(upTimeElapsedMs);
        GearSelection.GearStatus frontGearStatus = new GearSelection.GearStatus(GearSelection.GearType.FRONT,
                frontGear, FRONT_GEAR_COUNT);
        int rearGear = (int)mGeneratorRearGear.get(upTimeElapsedMs);
        GearSelection.GearStatus rearGearStatus = new GearSelection.GearStatus(GearSelection.GearType.REAR,
                rearGear, REAR_GEAR_COUNT);
        mGearSelectionBattery.processPacket(new GearSelectionPacket(frontGearStatus, rearGearStatus));
    }
    
    private void simHelperHrm(long nowMs, long upTimeElapsedMs) {
        if (mHelperHrm == null) {
            logger.e("simHelperHrm no helper");
        } else {
            final double heartrateBpm = mGeneratorHeartrateBpm.get(upTimeElapsedMs);
            final HRM_Packet hrm = new HRM_Packet((int)heartrateBpm, nowMs);
            logger.v("SIMULATING", hrm);
            mHelperHrm.processPacket(hrm);
        }
    }

    private void simHelperRscm(long upTimeElapsedMs) {
        if (mHelperRscm == null) {
            logger.e("simHelperRscm no helper");
        } else {
            Integer cadenceRpm = (int)mGeneratorRunCadSpm.get(upTimeElapsedMs);
            // The accumulator must advance to the current time before its rate and total are read,
            // otherwise both would describe the previous tick.
            mGeneratorRunSpeedMps.next(upTimeElapsedMs);
            Float rateMpS = (float)mGeneratorRunSpeedMps.getRateEps();
            Integer revTotal = (int)mGeneratorRunSpeedMps.getTotalEvents();
            Float strideLengthM = (float)mGeneratorStrideMeters.get(upTimeElapsedMs);
            // The simulated footpod always reports walking.
            boolean walking = true;
            final RSCM_Packet rscm = new RSCM_Packet(cadenceRpm, revTotal, rateMpS, strideLengthM, walking); 
            logger.v("SIMULATING", rscm);
            mHelperRscm.processPacket(rscm);
        }
    }

    private void simHelperSensorBattery(long upTimeElapsedMs) {
        // Percent is truncated when packed, e.g. 99.7 is sent as 99.
        final double percent = mGeneratorBatteryPercent.get(upTimeElapsedMs);

        ProductType productType = getProductType();
        
        // Gear-selection products report battery as a percent packet; all other products use the
        // level packet.
        if ((productType == ProductType.GENERIC_GEAR_SELECTION) || (productType == ProductType.SHIMANO_DI2)) {
            final BatteryPercentPacket batteryLevel = new BatteryPercentPacket((int)percent);
            logger.v("SIMULATING", batteryLevel);
            mHelperBattery.processPacket(batteryLevel);
            
        } else {
            final BatteryLevelPacket batteryLevel = new BatteryLevelPacket((int)percent);
            logger.v("SIMULATING", batteryLevel);
            mHelperBattery.processPacket(batteryLevel);
        }
    }
    
    /**
     * Generates a stream of revolution where time is always reported as a 1/1024 second (so accuracy is improved).
     */
    private static class RevsGenerator1024 {

        /** The part of the IValueGenerator used to give the RPM or the event that cause a rev to be generated. */ 
        private final IValueGenerator generatorRpm;
        
        /**
         * Revolutions emitted so far, the time the next one falls due, and the accumulated event
         * time in 1/1024 s units.
         */
        long accumRevs = 0L;
        long nextRevTimeMs = -1L;
        double time1024 = 0;
        
        /**
         * Holds the most recent return of next(), including null when no revolution was due.
         */
        Pair<Long, Long> lastResult;
        
        /**
         * Build a RevsGenerator1024.
         * @param minRpm See {@link SineWaveGenerator#SineWaveGenerator(double, double, double)}
         * @param maxRpm See {@link SineWaveGenerator#SineWaveGenerator(double, double, double)}
         * @param periodMs See {@link SineWaveGenerator#SineWaveGenerator(double, double, double)}
         */
        RevsGenerator1024(double minRpm, double maxRpm, double periodMs) {
            super();
            generatorRpm = new SineWaveGenerator(minRpm, maxRpm, periodMs);
        }

        @Nullable
        public Pair<Long, Long> next(long timeMs) {
            Pair<Long, Long> result = null;
            
            // First call schedules a revolution at the given time, so the very first result is
            // always (0, 0).
            if (nextRevTimeMs == -1) {
                nextRevTimeMs = timeMs;
            }
            
            // Only one revolution is emitted per call even if the caller's time has passed several
            // scheduled ones.
            if (timeMs >= nextRevTimeMs) {
                double rpm = generatorRpm.get(timeMs);
                // Converts rpm to the time between revolutions, e.g. 60 rpm gives 1000 ms, which
                // advances time1024 by 1024.
                double revPeriodMs = 1 / rpm * 60 * 1000;
                
                // The pair is the count and 1/1024 s timestamp of the revolution being reported,
                // taken before both are advanced for the next one.
                result = new Pair<>(accumRevs, Math.round(time1024));
                
                ++accumRevs;
                // Scheduling from the previous due time, not from timeMs, keeps the rev timing
                // exact even though calls only arrive every 100 ms.
                nextRevTimeMs += revPeriodMs;
                time1024 += revPeriodMs * 1024 / 1000;
            }
            
            lastResult = result;
            return result;
        }
    }
}
