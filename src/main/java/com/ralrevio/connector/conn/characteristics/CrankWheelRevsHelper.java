/*
 * Turns raw cumulative revolution counters and event-time ticks from crank and wheel packets into
 * speeds, accumulated revolution counts and accumulation periods. processPacket hands each packet,
 * under the mustLock monitor, to a crank or a wheel RevsProcessor. Both processors share one
 * algorithm: the first sample sets up wrapping accumulators and reports zero speed, and a new tick
 * value yields a speed from the masked deltas. Repeated tick values either repeat the last data
 * or, after the auto-zero period, report zero speed and call the subclass's onAutoZeroDetected().
 * Listeners are called synchronously on the processing thread while the lock is held.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Super lightweight CSC helper that simply reports the crank speed and/or wheel speed.
 */
public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {

    private static final Logger logger = new Logger("CrankWheelRevsHelper");

    /**
     * Crank rates at or above this, and any rate that is not a number, are treated as spikes and
     * trigger a reset.
     */
    private static final double MAX_CRANK_RPM = 255;
    
    /**
     * The same spike limit for the wheel, in wheel revolutions per minute.
     */
    private static final double MAX_WHEEL_RPM = 3000;

    /**
     * Per-measurement state; every caller reaches it from inside a synchronized block on the outer
     * mustLock.
     */
    private abstract class RevsProcessor {
        
        @NonNull
        final Logger logger;

        final double cfgMaxRpm;

        @NonNull
        TimePeriod autoZeroPeriod;
        
        /**
         * Both accumulators stay null until the first sample; hasCrankRevs() and hasWheelRevs()
         * use that to report whether a measurement has been seen.
         */
        CodedValueAccumulator revsAccumulator;

        CodedTimeAccumulator deviceTimeAccumulator;
        
        RevsProcessor(@NonNull TimePeriod autoZeroPeriod, 
                      double cfgMaxRpm, String logTag) {
            this.autoZeroPeriod = autoZeroPeriod;
            this.cfgMaxRpm = cfgMaxRpm;
            this.logger = new Logger("CrankWheelRevsHelper-" + logTag);
        }

        /**
         * Returns 0 before the first sample.
         */
        long getAccumCrankRevsPeriodMs() {
            return deviceTimeAccumulator != null ? deviceTimeAccumulator.getAccumDeviceTimeMs() : 0;
        }
        
        void add(long timeMs, 
                 long revs, long revsMask,
                 int ticks, int ticksMask, int ticksPerSecond) { 
            
            // Both accumulators are created together here, so they are either both null or both
            // set.
            if (deviceTimeAccumulator == null || revsAccumulator == null) {
                // First time - send zero speed
                revsAccumulator = new CodedValueAccumulator(revs, timeMs, revsMask);
                // Uses integer division: with a 0xFFFF mask and 1024 ticks per second, 65535 /
                // 1024 is 63, giving a 63000 ms roll period.
                final int deviceTimeRollMs = 1000 * (ticksMask / ticksPerSecond);
                deviceTimeAccumulator = new CodedTimeAccumulator(deviceTimeRollMs, ticksPerSecond, logger.getTag());
                
                deviceTimeAccumulator.add(ticks, timeMs);
                onData(timeMs, revs, AngularSpeed.ZERO, 0, 0);
                
            } else if (deviceTimeAccumulator.getDeviceTimeTicks() != ticks) {
                // New sample

                final long deltaRevs = revs - revsAccumulator.getLastValue() & revsMask;
                // The subtraction happens before the mask, so a counter wrap gives a small
                // positive delta; for example, last revs 65530 and new revs 4 with mask 0xFFFF
                // give 10. Likewise, 2 revs over 1024 ticks at 1024 per second give 1 s and 120
                // rpm.
                final double deltaTimeSec = 1d * (ticks - deviceTimeAccumulator.getDeviceTimeTicks() & ticksMask) / ticksPerSecond;
                double rpm = deltaRevs / deltaTimeSec * 60d;
                
                // The negated form sends NaN and infinity, which fail every comparison, down the
                // reset path. The tick accumulator is updated before the rate is checked. On
                // reset, the revs accumulator is only adjusted and no data is sent.
                if (!deviceTimeAccumulator.add(ticks, timeMs) || !(rpm < cfgMaxRpm)) {
                    // Reset if anything looks buggy
                    logger.w("add spike rpm=", rpm, "deltaRevs=", deltaRevs, "deltaTimeSec=", deltaTimeSec, "resetting");
                    revsAccumulator.adjust(revs, timeMs);
                    return;
                }

                // Only the crank processor changes the rate here; correction comes after the spike
                // check, so the limit applies to the raw rate.
                rpm = correctRevsPerMin(rpm);
                revsAccumulator.registerValue(revs, timeMs);
                final long accumRevs = revsAccumulator.getAccumulatedValue();
                // Time comes from the device tick accumulator, not from packet arrival times.
                final long accumTimeMs = deviceTimeAccumulator.getDeltaDeviceTimeMs();
                final AngularSpeed spd = AngularSpeed.fromRpm(rpm);
                onData(timeMs, revs, spd, accumRevs, accumTimeMs);

            } else if (timeMs - revsAccumulator.getLastChangeTimeMs() >= autoZeroPeriod.asMs()) {
                // Auto-zero
                logger.v("add time-based auto-zero detected");
                // Reports zero speed with the accumulator running; this branch repeats for every
                // further packet with unchanged ticks, so onAutoZeroDetected() can be called many
                // times.
                mockNewSample(timeMs, true, true);
                onAutoZeroDetected();
                
            } else {
                // Mock sample (nothing new)
                mockNewSample(timeMs, false, false);
            }
        }
        
        abstract void mockNewSample(long timeMs, boolean runAccumulator, boolean zero);
        
        abstract void onData(long timeMs, long revs, @NonNull AngularSpeed spd, long accumRevs, long accumTimeMs);
        
        /**
         * The default passes the rate through; CrankRevsProcessor overrides it.
         */
        double correctRevsPerMin(double rpm) {
            return rpm;
        }
    }

    private class CrankRevsProcessor extends RevsProcessor {

        private CrankRevsData data;

        CrankRevsProcessor() {
            super(CrankRevs.AUTO_ZERO, MAX_CRANK_RPM, "Crank");
        }

        void add(long timeMs, @NonNull CrankRevsPacket p) {
            add(timeMs, 
                p.getCrankRevs(), 0xFFFFL, 
                p.getCrankRevsTicks(), 0xFFFF, p.getCrankRevsTicksPerSecond());
        }
        
        @Override
        double correctRevsPerMin(double rpm) {
            // For this product type a linear correction applies, so 100 rpm becomes 0.8652 * 100 +
            // 5.2617 = 91.7817 rpm.
            if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE)) {
                // m = 0.8652, c = 5.2617
                rpm = (0.8652 * rpm) + 5.2617;
            }
            return rpm;
        }
        
        @Override
        void mockNewSample(long timeMs, boolean runAccumulator, boolean zero) {
            if (data == null) return; // cannot mock if they havent had a real sample yet
            
            // The copy keeps the revolution counts and, when runAccumulator is set, extends the
            // period by the time since the last data.
            data = data.copy(timeMs, runAccumulator, zero);
            notifyCrankRevsData(data);
        }

        @Override
        void onData(long timeMs, long revs, @NonNull AngularSpeed spd, long accumRevs, long accumTimeMs) {
            // The first report has a 0 period; later reports add the tick-based time to the
            // previous data's period.
            final long totalAccumulatedTimeMs = data != null ? accumTimeMs + data.getAccumulationPeriodMs() : 0;
            data = new CrankRevsData(timeMs, (int) revs, spd, accumRevs, totalAccumulatedTimeMs);
            
            // Registration waits for positive speed, so the zero-speed first sample alone never
            // registers the capability.
            if (spd.isPositive()) {
                CrankWheelRevsHelper.this.registerCapability(Capability.CapabilityType.CrankRevs);
            }
            notifyCrankRevsData(data);
        }
    }

    private class WheelRevsProcessor extends RevsProcessor {

        private WheelRevsData data;

        WheelRevsProcessor() {
            super(WheelRevs.AUTO_ZERO, MAX_WHEEL_RPM, "Wheel");
        }

        /**
         * The parameter order differs from CrankRevsProcessor.add; wheel counts use a 32-bit mask
         * while the event time uses 16 bits.
         */
        void add(@NonNull WheelRevsPacket p, long timeMs) {
            add(timeMs, 
                p.getWheelRevs(), 0xFFFFFFFFL, 
                p.getWheelRevsTicks(), 0xFFFF, p.getWheelRevsTicksPerSecond());
        }
        
        @Override
        void mockNewSample(long timeMs, boolean runAccumulator, boolean zero) {
            if (data == null) return; // cannot mock if they havent had a real sample yet
            
            data = data.copy(timeMs, runAccumulator, zero);
            notifyWheelRevsData(data);
        }

        @Override
        void onData(long timeMs, long revs, @NonNull AngularSpeed spd, long accumRevs, long accumTimeMs) {
            final long totalAccumulatedTimeMs = data != null ? accumTimeMs + data.getAccumulationPeriodMs() : 0;
            // Unlike the crank data, revs is kept as a long here.
            data = new WheelRevsData(timeMs, revs, spd, accumRevs, totalAccumulatedTimeMs);
            
            if (spd.isPositive()) {
                CrankWheelRevsHelper.this.registerCapability(Capability.CapabilityType.WheelRevs);
            }
            notifyWheelRevsData(data);
        }
    }

    /**
     * Doubles as the monitor for all processor state; both processors are created with it and live
     * as long as the helper.
     */
    private class MustLock  {
        @NonNull
        final CrankRevsProcessor crankRevsProcessor;

        @NonNull 
        final WheelRevsProcessor wheelRevsProcessor;
        
        MustLock() {
            this.crankRevsProcessor = new CrankRevsProcessor();
            this.wheelRevsProcessor = new WheelRevsProcessor();
        }
    }

    @NonNull
    private final CopyOnWriteArraySet<CrankRevs.Listener> crankRevsListeners = new CopyOnWriteArraySet<>();
    
    @NonNull
    private final CopyOnWriteArraySet<WheelRevs.Listener> wheelRevsListeners = new CopyOnWriteArraySet<>();
    
    @NonNull
    private final MustLock mustLock = new MustLock();
    
    public CrankWheelRevsHelper(@NonNull Observer observer) {
        super(observer);
    }

    protected abstract void onAutoZeroDetected();

    //
    // CrankRevs interface
    //

    @Override
    public void addListener(@NonNull CrankRevs.Listener listener) {
        crankRevsListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull WheelRevs.Listener listener) {
        wheelRevsListeners.add(listener);
    }

    public long getAccumCrankRevsPeriodMs() {
        synchronized (mustLock) {
            return mustLock.crankRevsProcessor.getAccumCrankRevsPeriodMs();
        }
    }

    public long getAccumWheelRevsPeriodMs() {
        synchronized (mustLock) {
            // Follows the same rule as getAccumCrankRevsPeriodMs, written inline: 0 before the
            // first wheel sample.
            return mustLock.wheelRevsProcessor.deviceTimeAccumulator != null ? 
                        mustLock.wheelRevsProcessor.deviceTimeAccumulator.getAccumDeviceTimeMs() : 0;
        }
    }

    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (mustLock) {
            return mustLock.crankRevsProcessor.data;
        }
    }

    @Override
    public WheelRevs.Data getWheelRevsData() {
        synchronized (mustLock) {
            return mustLock.wheelRevsProcessor.data;
        }
    }

    // Since some CSC sensors only broadcast one of these measurements, these
    // convenience methods let you know which measurements are supported.
    //
    public boolean hasCrankRevs() {
        synchronized (mustLock) {
            // True from the first crank sample onward, even if that sample's speed was zero.
            return mustLock.crankRevsProcessor.revsAccumulator != null;
        }
    }

    public boolean hasWheelRevs() {
        synchronized (mustLock) {
            return mustLock.wheelRevsProcessor.revsAccumulator != null;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        final long timeMs = packet.getTimeMs();

        synchronized (mustLock) {
        
            // These are two independent checks, not else-if, so a packet that is both types feeds
            // both processors.
            if (packet instanceof CrankRevsPacket) {
                CrankRevsPacket crankRevsPacket = (CrankRevsPacket) packet;
                
                // Packets that report no crank data skip the processor entirely, so auto-zero is
                // not evaluated for them.
                if (crankRevsPacket.hasCrankRevs()) {
                    mustLock.crankRevsProcessor.add(timeMs, crankRevsPacket);
                }
            }
            
            if (packet instanceof WheelRevsPacket) {
                WheelRevsPacket wheelRevsPacket = (WheelRevsPacket) packet;
                
                if (wheelRevsPacket.hasWheelRevs()) {
                    mustLock.wheelRevsProcessor.add(wheelRevsPacket, timeMs);
                }
            }
        }
    }

    @Override
    public void removeListener(@NonNull CrankRevs.Listener listener) {
        crankRevsListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull WheelRevs.Listener listener) {
        wheelRevsListeners.remove(listener);
    }

    @Override
    public void setCrankRevsAutoZeroTime(@NonNull TimePeriod autoZeroPeriod) {
        logger.i("setCrankRevsAutoZeroTime", autoZeroPeriod);
        synchronized (mustLock) {
            // Takes effect on the next packet with unchanged ticks, because the auto-zero check
            // reads this field each time.
            mustLock.crankRevsProcessor.autoZeroPeriod = autoZeroPeriod;
        }
    }

    @Override
    public void setWheelRevsAutoZeroTime(@NonNull TimePeriod autoZeroPeriod) {
        logger.i("setWheelRevsAutoZeroTime", autoZeroPeriod);
        synchronized (mustLock) {
            mustLock.wheelRevsProcessor.autoZeroPeriod = autoZeroPeriod;
        }
    }

    @Override
    protected void clearListeners() {
        crankRevsListeners.clear();
        wheelRevsListeners.clear();
    }

    //
    // CrankRevs.Listener notify
    //
    
    protected void notifyCrankRevsData(@NonNull CrankRevs.Data data) {
        logger.v("notifyCrankRevsData", data);
        // Runs on the caller's thread, inside mustLock when reached from processPacket, so a slow
        // listener delays packet processing and the locked getters.
        for (CrankRevs.Listener listener : crankRevsListeners) {
            listener.onCrankRevsData(data);
        }
    }

    //
    // WheelRevs.Listener notify
    //
    
    protected void notifyWheelRevsData(@NonNull WheelRevs.Data data) {
        logger.v("notifyWheelRevsData", data);
        for (WheelRevs.Listener listener : wheelRevsListeners) {
            listener.onWheelRevsData(data);
        }
    }

    @Override
    protected void onDeviceConnected() {
        logger.i("onDeviceConnected");
        super.onDeviceConnected();
    }

    @Override
    protected void onDeviceNotConnected() {
        logger.i("onDeviceNotConnected");
        super.onDeviceNotConnected();
    }

}
