/*
 * Produces speed readings with running distance and time totals from two packet kinds, stores the
 * latest one, and passes it to listeners. FEC general data packets carry a distance counter that
 * wraps past 256 and a coded elapsed time, which a CodedTimeAccumulator turns into total device
 * time. When such a packet has no speed, the speed is derived from the distance delta over the
 * device-time delta. Gym-connection measurement packets carry speed, distance and elapsed time
 * directly, and only forward steps are added to the totals. Both paths update lastDistanceM and
 * accumDistM in the same MustLock, under its monitor, and listeners are called on the thread that
 * called processPacket.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles Speed measurements.
 */
public class GenericSpeedHelper extends CharacteristicHelper implements GenericSpeed {

    /**
     * Snapshot given to listeners; everything is fixed at construction except time, which is
     * filled in lazily.
     */
    private static class SpeedCapabilityData implements GenericSpeed.Data {

        private final long timeMs;

        @NonNull
        private final Speed speed;

        @NonNull
        private final Distance distance;

        @NonNull
        private final TimePeriod period;

        @Nullable
        private TimeInstant time;

        private SpeedCapabilityData(long timeMs, @NonNull Speed speed, @NonNull Distance distance,
                @NonNull TimePeriod period) {
            this.timeMs = timeMs;
            this.speed = speed;
            this.distance = distance;
            this.period = period;
        }

        @Override
        @NonNull
        public Distance getAccumulatedDistance() {
            return distance;
        }

        @Override
        @NonNull
        public TimePeriod getAccumulationPeriod() {
            return period;
        }

        @Override
        @NonNull
        public Speed getSpeed() {
            return speed;
        }

        @SuppressWarnings("deprecation")
        @Override
        @Deprecated
        @NonNull
        public TimeInstant getTime() {
            // The TimeInstant is built from timeMs on the first call and the same object is
            // returned afterwards.
            if (time == null) {
                time = TimeInstant.fromMs(timeMs);
            }
            return time;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "SpeedCapabilityData [" + timeMs + " " + speed + " " + distance + " " + period.asMs() + "]";
        }
    }

    /**
     * Shared state for both packet paths, always accessed inside synchronized (mustLock).
     */
    private static final class MustLock {

        @Nullable
        GenericSpeed.Data data;

        /**
         * Stays null until the first FEC packet, so a session with only gym-connection packets
         * never creates it.
         */
        @Nullable
        CodedTimeAccumulator codedTimeAccumulator;

        /**
         * A value of -1 means no distance seen yet, so the first packet of either kind only sets
         * the baseline.
         */
        double lastDistanceM = -1.0;
        double accumDistM = 0.0;

        /**
         * Used only by the gym-connection path; the FEC path takes its period from the accumulator
         * instead.
         */
        long lastElapsedMs = -1;
        long accumTimeMs = 0;
    }

    @NonNull
    private static final Logger logger = new Logger("GenericSpeedHelper");

    @NonNull
    private final MustLock mustLock = new MustLock();

    @NonNull
    private final CopyOnWriteArraySet<GenericSpeed.Listener> mListeners =
            new CopyOnWriteArraySet<GenericSpeed.Listener>();

    public GenericSpeedHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull GenericSpeed.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @Nullable
    public GenericSpeed.Data getSpeedData() {
        synchronized (mustLock) {
            return mustLock.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case GCMeasurementPacket:
                processGCMeasurementPacket((GCMeasurementPacket) packet);
                break;
            case FECGeneralDataPacket:
                processFECGeneralDataPacket((FECGeneralDataPacket) packet);
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull GenericSpeed.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifySpeedData(@NonNull GenericSpeed.Data data) {
        logger.v("notifySpeedData", data);
        // Runs synchronously on the caller's thread after the lock is released; a listener that
        // throws stops delivery to the remaining listeners in the set.
        for (GenericSpeed.Listener listener : mListeners) {
            listener.onSpeedData(data);
        }
    }

    private void processFECGeneralDataPacket(@NonNull FECGeneralDataPacket packet) {
        final long timeMs = packet.getTimeMs();
        final int distanceM = packet.getDistanceM();

        Double bSpeed = packet.getSpeedMps();

        final SpeedCapabilityData speedData;

        synchronized (mustLock) {
            if (mustLock.codedTimeAccumulator == null) {
                // Created once and reused, so that wrap-around tracking of the device's
                // elapsed-time counter carries over from packet to packet.
                mustLock.codedTimeAccumulator = new CodedTimeAccumulator(64000, 4, "GenericSpeedHelper");
            }

            // Adds the packet's coded elapsed time together with its reception time; the
            // accumulated device time then becomes this reading's accumulation period.
            mustLock.codedTimeAccumulator.add(packet.getElapsedTime1_4Sec(), timeMs);
            final long deviceTimeMs = mustLock.codedTimeAccumulator.getAccumDeviceTimeMs();

            double deltaDistM = 0;
            // On the first FEC packet deltaDistM stays 0, which also makes a derived speed 0 for
            // that packet.
            if (mustLock.lastDistanceM >= 0) {
                deltaDistM = distanceM - mustLock.lastDistanceM;
                // The distance counter wraps at 256. Example: last 250, now 4 gives -246, and
                // adding 256 gives 10 m travelled.
                if (deltaDistM < 0) {
                    // Rolled over
                    deltaDistM += 256;
                    // Still negative only if the value fell by more than 256, which a wrapped
                    // counter cannot produce, so the delta is logged and counted as 0.
                    if (deltaDistM < 0) {
                        logger.e("processFECGeneralDataPacket expected deltaDistM after rollover",
                                deltaDistM);
                        deltaDistM = 0;
                    }
                }
                mustLock.accumDistM += deltaDistM;
            }
            mustLock.lastDistanceM = distanceM;

            // Example: 10 m over a device-time delta of 2500 ms gives 10 * 1000 / 2500 = 4.0 m/s.
            // A zero or negative time delta gives 0.0 and avoids dividing by zero.
            if (bSpeed == null) {
                // No speed in the packet: derive it from distance delta over device time
                long deltaDeviceTimeMs = mustLock.codedTimeAccumulator.getDeltaDeviceTimeMs();
                if (deltaDeviceTimeMs > 0) {
                    bSpeed = deltaDistM * 1000.0 / deltaDeviceTimeMs;
                } else {
                    bSpeed = 0.0;
                }
            }

            final Speed speed = Speed.fromMps(bSpeed);
            final Distance accumDistance = Distance.fromM(mustLock.accumDistM);
            // The period is total device time from the accumulator, while timeMs stays the
            // packet's reception time.
            final TimePeriod accumPeriod = TimePeriod.fromMs(deviceTimeMs);

            speedData = new SpeedCapabilityData(timeMs, speed, accumDistance, accumPeriod);
            mustLock.data = speedData;
        }

        // Registered after the lock is released, on every FEC packet.
        registerCapability(Capability.CapabilityType.GenericSpeed);

        notifySpeedData(speedData);
    }

    private void processGCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        final Speed speed = (Speed)
                packet.getValue(FEMeasurement.FEMeasurementDataType.SPEED);
        final Distance distanceParam = (Distance)
                packet.getValue(FEMeasurement.FEMeasurementDataType.HORIZONTAL_DISTANCE);
        final TimePeriod timeParam = (TimePeriod)
                packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // If any value is missing the packet is dropped with no change to the baselines or totals.
        if (speed == null || distanceParam == null || timeParam == null) {
            logger.e("processGCMeasurementPacket insufficient data",
                    speed, distanceParam, timeParam);
            return;
        }

        final long timeMs = packet.getTimeMs();

        final double distanceM = distanceParam.asM();
        final long timePeriodMs = timeParam.asMs();

        final SpeedCapabilityData speedData;

        synchronized (mustLock) {

            // Only non-decreasing distance is added. Example: last 500 m, new 520 m adds 20 m; a
            // drop to 0 m adds nothing and makes 0 the new baseline.
            if (mustLock.lastDistanceM >= 0 && distanceM >= mustLock.lastDistanceM) {
                double deltaDistanceM = distanceM - mustLock.lastDistanceM;
                mustLock.accumDistM += deltaDistanceM;
            }
            mustLock.lastDistanceM = distanceM;

            // Elapsed time follows the same forward-only rule, using its own baseline in
            // lastElapsedMs.
            if (mustLock.lastElapsedMs >= 0 && timePeriodMs >= mustLock.lastElapsedMs) {
                long deltaPeriodMs = timePeriodMs - mustLock.lastElapsedMs;
                mustLock.accumTimeMs += deltaPeriodMs;
            }
            mustLock.lastElapsedMs = timePeriodMs;

            final Distance accumDistance = Distance.fromM(mustLock.accumDistM);
            final TimePeriod accumPeriod = TimePeriod.fromMs(mustLock.accumTimeMs);

            // The speed is passed through from the packet unchanged; only distance and period come
            // from the totals.
            speedData = new SpeedCapabilityData(timeMs, speed, accumDistance, accumPeriod);
            mustLock.data = speedData;
        }

        registerCapability(Capability.CapabilityType.GenericSpeed);

        notifySpeedData(speedData);
    }
}
