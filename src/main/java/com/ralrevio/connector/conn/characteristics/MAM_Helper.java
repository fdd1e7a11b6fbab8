/*
 * Turns motion packets from a running sensor into run-motion readings (step rate, per-step motion
 * power, ground contact time and vertical oscillation). When a speed source is set, it also turns
 * them into run-smoothness readings. Packets enter through processPacket, and running MAM packets
 * are rebuilt as TXMAC packets so both kinds share one path that diffs each packet against the
 * previous one. All mutable state lives in one MustLock object and is touched only while
 * synchronized on it. Results are stored as immutable snapshots and handed to listeners by posting
 * to mCallbackHandler. The first packet after construction or a reset only primes the deltas.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements both RunMotion and RunSmoothness because smoothness is derived from each new
 * RunMotion result, so the two capabilities share one packet stream.
 */
public class MAM_Helper extends CharacteristicHelper implements RunMotion, RunSmoothness {

    private final static Logger LOG = new Logger("MAM_Helper");

    /**
     * Largest gap allowed between the motion reading's time and the speed reading's time for them
     * to be combined; a gap of 12000 ms exceeds this 10000 ms limit, so no smoothness is produced.
     */
    private final static long MAX_TIMEDELTA_MS = 10000;

    private final Context mContext;

    private final MustLock state = new MustLock();

    /**
     * Copy-on-write sets let listeners be added or removed while a posted callback iterates them,
     * and adding the same listener twice keeps only one entry.
     */
    private final CopyOnWriteArraySet<RunMotion.Listener> mRunMotionListeners = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<RunSmoothness.Listener> mRunSmoothnessListeners = new CopyOnWriteArraySet<>();

    /**
     * Difference of two 16-bit counters that may have rolled over; masking keeps the result in
     * 0..65535, so x=10 and y=65530 give 16 rather than -65520.
     */
    private static int UINT16_WRAPPED_SUBTRACT(int x, int y) {
        return (x - y) & 0xFFFF;
    }

    /**
     * Same wrap handling for 24-bit counters: x=5 and y=16777214 give 7.
     */
    private static int UINT24_WRAPPED_SUBTRACT(int x, int y) {
        return (x - y) & 0xFFFFFF;
    }

    /**
     * Same wrap handling for 8-bit counters: a step count of 3 after 250 gives 9 steps.
     */
    private static int UINT8_WRAPPED_SUBTRACT(int x, int y) {
        return (x - y) & 0xFF;
    }

    /**
     * The context is kept only to start the internal GpsConnector when smoothness is enabled
     * without a custom provider.
     */
    public MAM_Helper(Context context, Observer observer) {
        super(observer);
        mContext = context;
    }

    @Override
    public void addListener(@NonNull RunMotion.Listener listener) {
        mRunMotionListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull RunSmoothness.Listener listener) {
        mRunSmoothnessListeners.add(listener);
    }

    @Override
    public void disableSmoothness() {
        LOG.i("disableSmoothness");

        // Stops and clears an internal GPS provider; the block below then also drops a custom
        // provider, which is not stopped, so smoothness stops for either kind.
        releaseSpeedProvider();

        synchronized (state) {
            state.speedProvider = null;
            state.speedProviderInternal = false;
        }
    }

    @Override
    public void enableSmoothness() {
        synchronized (state) {
            // Keeps a running internal provider rather than restarting GPS; every other case,
            // including a custom provider being set, falls through to create the internal one.
            if (state.speedProvider != null && state.speedProviderInternal) {
                LOG.i("enableSmoothness internal gpsSpeedProvider already setup");
                return;
            }

            // A null argument selects the internal GPS provider in the overload below.
            enableSmoothness(null);
        }
    }

    @Override
    public void enableSmoothness(@NonNull SpeedProvider customSpeedProvider) {
        LOG.i("enableSmoothness", customSpeedProvider != null ? "custom" : "internal");

        synchronized (state) {
            // Any previously created internal provider is stopped before being replaced; a custom
            // provider is simply overwritten.
            releaseSpeedProvider();

            if (customSpeedProvider == null) {
                // Null means build and start a GpsConnector here; the internal flag marks it as
                // owned, so releaseSpeedProvider may later cast and stop it.
                GpsConnector gpsSpeedProvider = new GpsConnector();
                gpsSpeedProvider.start(mContext);
                state.speedProvider = gpsSpeedProvider;
                state.speedProviderInternal = true;
            } else {
                state.speedProvider = customSpeedProvider;
                state.speedProviderInternal = false;

            }
        }
    }

    @Override
    public RunMotion.Data getRunMotionData() {
        synchronized (state) {
            // Null before the second packet has been processed and after resetRunMotionData.
            return state.runMotionData;
        }
    }

    @Override
    public RunSmoothness.Data getRunSmoothnessData() {
        synchronized (state) {
            // Null until a smoothness above zero has been computed; resetRunMotionData does not
            // clear it.
            return state.runSmoothnessData;
        }
    }

    @Override
    public boolean isSmoothnessEnables() {
        synchronized (state) {
            // True for an internal or a custom provider alike.
            return state.speedProvider != null;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only TXMAC and MAM packets are handled; other types fall through and are ignored.
        switch (packet.getType()) {
            case TXMAC_Packet:
                process_TXMAC_Packet((TXMAC_Packet) packet);
                break;
            case MAM_Packet:
                process_MAM_Packet((MAM_Packet) packet);
                break;
        }
    }

    @Override
    public void removeListener(@NonNull RunMotion.Listener listener) {
        mRunMotionListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull RunSmoothness.Listener listener) {
        mRunSmoothnessListeners.remove(listener);
    }

    @Override
    public void resetRunMotionData() {
        synchronized (state) {
            // Clearing lastPacket makes the next packet prime again with a fresh timestamp
            // accumulator, so no delta is taken across the reset, and the step total restarts at
            // zero.
            state.accumMotionCount = 0;
            state.deviceTimeAccumulator = null;
            state.lastPacket = null;
            state.runMotionData = null;
        }

        if (mRunMotionListeners.isEmpty()) return;

        // Listeners are told on the callback handler, not on the calling thread.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : mRunMotionListeners)
                    listener.onRunMotionDataReset();
            }
        });
    }

    @Override
    protected void clearListeners() {
        mRunMotionListeners.clear();
        mRunSmoothnessListeners.clear();

        // Also stops an internal GPS provider so it does not keep running once the listeners are
        // gone.
        releaseSpeedProvider();
    }

    // ====================================================================================
    // PRIVATE
    // ====================================================================================

    private void notifyRunMotionData(final RunMotion.Data data) {
        if (mRunMotionListeners.isEmpty()) return;

        // The runnable captures this data object, so listeners get the snapshot from this call
        // even if state.runMotionData is replaced before the post runs.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : mRunMotionListeners)
                    listener.onRunMotionData(data);
            }
        });
    }

    private void notifyRunSmoothnessData(final RunSmoothness.Data data) {
        if (mRunSmoothnessListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSmoothness.Listener listener : mRunSmoothnessListeners)
                    listener.onRunSmoothnessData(data);
            }
        });
    }

    private void process_MAM_Packet(MAM_Packet mam) {
        final ActivityType activityType = mam.getActivityType();

        // Only running activity is processed; MAM packets for other activity types are dropped.
        switch (activityType) {
            case RUNNING:
                process_MAM_Packet_Running(mam);
                break;
        }
    }

    private void process_MAM_Packet_Running(MAM_Packet mam) {
        if (!mam.hasMotionCountInfo()) {
            LOG.e("process_MAM_Packet_Running no motion count info");
            return;
        }
        // Running packets are read as MAM_RunningInfo to get the accumulated jerk, ground contact
        // and vertical oscillation values.
        final MAM_RunningInfo runningInfo = (MAM_RunningInfo) mam.getActivityInfo();
        if (!runningInfo.hasAccumJerk()) {
            LOG.e("process_MAM_Packet_Running no jerk info");
            return;
        }

        long time = mam.getTimeMs();
        long upTime = mam.getUpTimeMs();

        int squaredJerkX = runningInfo.getAccumSquaredJerkX();
        int squaredJerkY = runningInfo.getAccumSquaredJerkY();
        int squaredJerkZ = runningInfo.getAccumSquaredJerkZ();
        int motionCount = mam.getMotionCount();
        int lastMotionEventTime1024 = mam.getLastMotionEventTime_1024s();
        // Absent accumulators become null, which later leaves the matching average null; leg swing
        // is always passed as null from this path.
        Integer gctMs = runningInfo.hasAccumGroundContactTimeMs() ? runningInfo.getAccumGroundContactTimeMs() : null;
        Integer legSwingMs = null;
        Integer vertOscMm = runningInfo.hasAccumVerticalOscillation() ? runningInfo.getAccumVerticalOscillationMm() : null;

        // Rebuilding the packet as a TXMAC_Packet lets MAM input use the same delta logic and
        // lastPacket history as TXMAC input.
        TXMAC_Packet txmac = new TXMAC_Packet(time, upTime, squaredJerkX, squaredJerkY, squaredJerkZ,
                motionCount, lastMotionEventTime1024, gctMs, legSwingMs, vertOscMm);

        process_TXMAC_Packet(txmac);
    }

    /**
     * Called from process_TXMAC_Packet while that method already holds the state lock; Java
     * monitors are reentrant, so the nested synchronized block does not block.
     */
    private void process_smoothness() {
        synchronized (state) {
            if (state.runMotionData == null) {
                LOG.w("process_smoothness cannot calculate smoothness, no runMotionData");
                return;
            }

            // No provider means smoothness is disabled, so this returns without logging.
            if (state.speedProvider == null)
                return;

            final SpeedProvider.Data speedData = state.speedProvider.getSpeedData();
            if (speedData == null) {
                LOG.w("process_smoothness cannot calculate smoothness, no speedData");
                return;
            }

            long time = state.runMotionData.getTimeMs();
            long timeSpeed = speedData.getTimeMs();
            final TimePeriod deltaTime = TimePeriod.betweenMilliseconds(time, timeSpeed);
            // For example, a motion time of 20000 ms and a speed time of 31000 ms are 11000 ms
            // apart, which is over the limit, so no value is produced.
            if (deltaTime.asMilliseconds() > MAX_TIMEDELTA_MS) {
                LOG.w("process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=",
                        time, "speedData=", timeSpeed, "delta=", deltaTime);
                return;
            }

            double x = state.runMotionData.getMotionPowerX();
            double y = state.runMotionData.getMotionPowerY();
            double z = state.runMotionData.getMotionPowerZ();
            double speed = speedData.getSpeed().asMetersPerSecond();

            // Combines the per-step motion powers with the speed in metres per second; when the
            // packet had no new steps, these powers are -1.
            double smoothness = RunSmoothnessCalculator.calculateSmoothness(x, y, z, speed);

            // Only positive results are stored and sent; otherwise the previous smoothness
            // snapshot stays in place.
            if (smoothness > 0) {

                int color = RunSmoothnessCalculator.colorForSmoothness(smoothness);

                state.runSmoothnessData = new RunSmoothnessData(time, smoothness, color, state.runMotionData);

                notifyRunSmoothnessData(state.runSmoothnessData);
            }
        }
    }

    private void process_TXMAC_Packet(@NonNull TXMAC_Packet mac) {
        synchronized (state) {
            long time = mac.getTimeMs();

            if (state.lastPacket == null) {
                // First packet gets swallowed to prime algorithm (except for updating the time)
                state.deviceTimeAccumulator = new WFTimestamp3(64000, 1024, "MAM_Helper");
                // A new WFTimestamp3 is built each time priming happens, so device time is tracked
                // from this packet onward.
                state.deviceTimeAccumulator.updateTimestamp(mac.getMotionCountTime1024(), time);

            } else {
                // Second and subsequent packets get processed
                state.deviceTimeAccumulator.updateTimestamp(mac.getMotionCountTime1024(), time);
                // Device time is read after feeding the accumulator this packet's 1/1024 s event
                // time paired with the local time.
                TimeInstant motionDeviceTimeStamp = TimeInstant.fromMs(state.deviceTimeAccumulator.getCurrentDeviceTimeMs());

                // The sensor's counters are cumulative, so each value is the wrapped difference
                // from the previous packet: steps wrap at 8 bits and acceleration sums at 24 bits.
                int deltaSteps = UINT8_WRAPPED_SUBTRACT(mac.getMotionCount(), state.lastPacket.getMotionCount());
                int xAccel = UINT24_WRAPPED_SUBTRACT(mac.getMa_x(), state.lastPacket.getMa_x());
                int yAccel = UINT24_WRAPPED_SUBTRACT(mac.getMa_y(), state.lastPacket.getMa_y());
                int zAccel = UINT24_WRAPPED_SUBTRACT(mac.getMa_z(), state.lastPacket.getMa_z());

                // Running total across packets, cleared only by resetRunMotionData.
                state.accumMotionCount += deltaSteps;

                double deltaTimeMs = state.deviceTimeAccumulator.getLastDeviceTimeDeltaMs();
                // Steps per minute over the device-time gap: 3 steps across 1000 ms give
                // 3*60000/1000 = 180 per minute; a zero or negative gap gives Rate.ZERO instead of
                // dividing by it.
                final Rate stepRate = (deltaTimeMs > 0) ? Rate.fromEventsPerMinute((deltaSteps * 60 * 1000.0) / deltaTimeMs) : Rate.ZERO;

                // Acceleration sum per step; -1 marks a packet with no new steps, where no
                // per-step value exists.
                final double motionPowerX = (deltaSteps > 0) ? xAccel / (double) deltaSteps : -1;
                final double motionPowerY = (deltaSteps > 0) ? yAccel / (double) deltaSteps : -1;
                final double motionPowerZ = (deltaSteps > 0) ? zAccel / (double) deltaSteps : -1;

                // Ground contact time per step, truncated to whole milliseconds: a wrapped 16-bit
                // rise from 1000 to 1750 over 3 steps gives 250 ms. It is null unless both packets
                // carry it and steps were taken.
                final TimePeriod avgGct = (
                        (deltaSteps > 0) && mac.hasGct() && state.lastPacket.hasGct()) ?
                        TimePeriod.fromMilliseconds((long) ((UINT16_WRAPPED_SUBTRACT(mac.getGctMs(), state.lastPacket.getGctMs()) / (double) deltaSteps))) : null;

                // Vertical oscillation per step, kept fractional: a rise of 250 mm over 3 steps
                // gives about 83.3 mm. It is null unless both packets carry it and steps were
                // taken.
                final Distance avgVerticalOscillation = (
                        (deltaSteps > 0) && mac.hasVerticalOsc() && state.lastPacket.hasVerticalOsc()) ?
                        Distance.fromMillimeters((UINT16_WRAPPED_SUBTRACT(mac.getVerticalOsc(), state.lastPacket.getVerticalOsc()) / (double) deltaSteps)) : null;

                state.runMotionData = new RunMotionData(time, motionDeviceTimeStamp, state.accumMotionCount,
                        stepRate, motionPowerX, motionPowerY, motionPowerZ, avgGct, avgVerticalOscillation);

                // Both capabilities are registered here on each processed packet, so they appear
                // once motion data exists, whether or not a speed provider is set.
                registerCapability(Capability.CapabilityType.RunMotion);
                registerCapability(Capability.CapabilityType.RunSmoothness);

                notifyRunMotionData(state.runMotionData);

                // Smoothness is computed from the motion snapshot just stored, so it pairs with
                // the newest motion data.
                process_smoothness();

            }
            // Stored for the priming packet and for later ones alike, so the next packet diffs
            // against this one.
            state.lastPacket = mac;
        }
    }

    /**
     * Called both inside and outside the state lock; reentrancy lets enableSmoothness call it
     * while already holding the lock.
     */
    private void releaseSpeedProvider() {
        synchronized (state) {
            // Only a GpsConnector created here is stopped, and then the fields are cleared.
            if (state.speedProvider != null && state.speedProviderInternal) {
                ((GpsConnector) state.speedProvider).stop();
                state.speedProvider = null;
                state.speedProviderInternal = false;
            }
        }
    }

    /**
     * Groups every field that changes after construction; the instance itself is the lock that
     * every access in this class synchronizes on.
     */
    private final class MustLock {
        /** The last processed TXMAC packet */
        TXMAC_Packet lastPacket;

        /** Converts device timestamps into local timestamps */
        WFTimestamp3 deviceTimeAccumulator;

        /** Overall motion counter */
        int accumMotionCount;

        /**
         * Latest motion snapshot; process_smoothness reads it and returns early while it is null.
         */
        RunMotion.Data runMotionData;

        RunSmoothness.Data runSmoothnessData;

        /**
         * Either a GpsConnector created by this class or one supplied by the caller; null when
         * smoothness is off.
         */
        SpeedProvider speedProvider;

        /**
         * True only when speedProvider was created here, which is what lets releaseSpeedProvider
         * cast it and stop it.
         */
        boolean speedProviderInternal;
    }

    /**
     * Immutable motion snapshot built once per processed packet; time is the local packet time,
     * while motionDeviceTime is the converted sensor time.
     */
    private static class RunMotionData extends CapabilityData implements RunMotion.Data {

        @NonNull
        private final TimeInstant mMotionDeviceTime;
        /**
         * Holds the accumulated step total, not the per-packet delta.
         */
        private final long mMotionCount;
        @NonNull
        private final Rate mStepRate;
        /**
         * Acceleration sum per step for each axis, or -1 when the packet carried no new steps.
         */
        private final double mMotionPowerX;
        private final double mMotionPowerY;
        private final double mMotionPowerZ;
        @NonNull
        private final TimePeriod mAvgGroundContactTime;
        @NonNull
        private final Distance mAvgVerticalOscillation;

        public RunMotionData(
                long time,
                @NonNull TimeInstant motionDeviceTime,
                long motionCount,
                @NonNull Rate stepRate,
                double motionPowerX,
                double motionPowerY,
                double motionPowerZ,
                @NonNull TimePeriod avgGroundContactTime,
                @NonNull Distance avgVerticalOscillation) {
            super(time);

            mMotionDeviceTime = motionDeviceTime;
            mMotionCount = motionCount;
            mStepRate = stepRate;
            mMotionPowerX = motionPowerX;
            mMotionPowerY = motionPowerY;
            mMotionPowerZ = motionPowerZ;
            mAvgGroundContactTime = avgGroundContactTime;
            mAvgVerticalOscillation = avgVerticalOscillation;
        }

        @Override
        @NonNull
        public TimePeriod getAvgGroundContactTime() {
            return mAvgGroundContactTime;
        }

        @Override
        @NonNull
        public Distance getAvgVerticalOscillation() {
            return mAvgVerticalOscillation;
        }

        @Override
        public long getMotionCount() {
            return mMotionCount;
        }

        @Override
        @NonNull
        public TimeInstant getMotionDeviceTime() {
            return mMotionDeviceTime;
        }

        @Override
        public double getMotionPowerX() {
            return mMotionPowerX;
        }

        @Override
        public double getMotionPowerY() {
            return mMotionPowerY;
        }

        @Override
        public double getMotionPowerZ() {
            return mMotionPowerZ;
        }

        @Override
        @NonNull
        public Rate getStepRate() {
            return mStepRate;
        }

        @Override
        public String toString() {
            return "RunMotionData [gct=" + mAvgGroundContactTime + " vertOcs=" + mAvgVerticalOscillation +
                    " devTime=" + mMotionDeviceTime + " motionCount=" + mMotionCount +
                    " x=" + mMotionPowerX + " y=" + mMotionPowerY + " z=" + mMotionPowerZ +
                    " stepRate=" + mStepRate + "]";
        }
    }

    /**
     * Immutable smoothness snapshot that keeps the motion data it was computed from and shares
     * that data's local time.
     */
    private static class RunSmoothnessData extends CapabilityData implements RunSmoothness.Data {

        private final double smoothness;

        /**
         * Colour value chosen by RunSmoothnessCalculator for this smoothness.
         */
        private final int color;

        @NonNull
        private final RunMotion.Data runMotionData;

        public RunSmoothnessData(long time,
                                 double smoothness,
                                 int color,
                                 @NonNull RunMotion.Data runMotionData) {
            super(time);
            this.smoothness = smoothness;
            this.color = color;
            this.runMotionData = runMotionData;
        }

        @Override
        public double getSmoothness() {
            return smoothness;
        }

        @Override
        public int getColor() {
            return color;
        }

        @NonNull
        @Override
        public RunMotion.Data getRunMotionData() {
            return runMotionData;
        }

        @Override
        public String toString() {
            // Leaves out the linked motion data, whose own toString gives those values.
            return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
        }

    }
}
