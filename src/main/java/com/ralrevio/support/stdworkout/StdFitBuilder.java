/*
 * Buffers sensor values, workout events and raw FIT messages in a queue of one-second FitSample
 * slots. Each slot is encoded into a FIT activity file, and optionally a CSV copy, once it is more
 * than 20 seconds older than the flush time. The interpolator callback writes each value into its
 * slot and every later slot, while event methods tag the slot at their time. propagateIndex alone
 * creates slots, filling gaps and carrying accumulating values forward. open must precede
 * startWorkout; files open lazily on first flush, and close flushes everything first.
 */
package com.ralrevio.support.stdworkout;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.garmin.fit.DeveloperField;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.HrZoneMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.PowerZoneMesg;
import com.garmin.fit.TimerTrigger;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.NumberUtils;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderInstant;
import com.ralrevio.support.cfg.bike.gear.StdBikeGearCfg;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.database.StdWahooProductType;
import com.ralrevio.support.map.StdMapPath;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class StdFitBuilder {

    private final static Logger L = new Logger("StdFitBuilder");

    /**
     * Slots stay queued this long so late or interpolated values can still reach them. The same
     * span is handed to the interpolator, and flush only encodes a slot when the flush time
     * exceeds the slot's time by more than this.
     */
    private static final int DELAY_WRITE_QUEUE_LENGTH_MS = 20000;

    /**
     * Shared by every builder in the process. setAppInfo and setAppProductName fill it,
     * encodeFileId reads its product and serial number, and encodeAppDeviceInfoMesg stamps and
     * writes it at workout start and whenever a slot carries BATTERY_LOCAL.
     */
    private static final DeviceInfoMesg sAppDeviceInfoMesg = new DeviceInfoMesg();

    /**
     * May only be used when locked on ML.
     */
    private static class MustLock {

        /**
         * Ordered oldest first, with consecutive slots exactly 1000 ms apart, because
         * propagateIndex only appends at one-second steps after the last slot; flush removes slots
         * from the front.
         */
        @NonNull
        private final LinkedList<FitSample> delayedWriteQueue = new LinkedList<>();
    }

    /**
     * Monitor for delayedWriteQueue. propagateIndex, propagateQueue, flush, flushOld,
     * getBufferedLocations and the interpolator callback hold it while touching the queue, so
     * methods without the builder lock, such as add(long, Mesg), still work on a consistent queue.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Null until open and again after close; while it is null, flush does nothing. Its encoders
     * are created lazily by checkOpen.
     */
    @Nullable
    private FileHelper mFiles;

    /**
     * Receives values through add and add_Dy and reports aligned values back through
     * onInterpolatedValue. It is built with the same 20 second window as the queue.
     */
    @NonNull
    private final StdDataInterpolator mStdDataInterpolator = new StdDataInterpolator(DELAY_WRITE_QUEUE_LENGTH_MS) {
        @Override
        protected void onInterpolatedValue(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double value) {
            // Unaligned times are reported and rounded by checkTime before use.
            timeMs = checkTime(timeMs);

            synchronized (ML) {
                // Finds or creates the slot for timeMs. A result of -1 means the time is older
                // than every queued slot, for example because that second was already flushed, so
                // the value is dropped with a warning.
                int atIndex = propagateIndex(timeMs);

                if (atIndex < 0) {
                    L.w("onInterpolatedValue too old", sensorId, cruxDataType, timeMs, value);
                    return;
                }

                int count = 0;

                int size = ML.delayedWriteQueue.size();
                // The value goes into the matching slot and every later queued slot, so it
                // persists until a later value of the same type overwrites it. Example: with slots
                // 10000 to 14000, a value at 12000 lands in 12000, 13000 and 14000; a following
                // value at 13000 then replaces it in 13000 and 14000.
                while (atIndex < size) {
                    FitSample fitSample = ML.delayedWriteQueue.get(atIndex++);

                    // Only the first slot visited must carry the requested time, since
                    // propagateIndex returns the matching or newly appended slot; a mismatch would
                    // mean the one-second ordering no longer holds.
                    if ((count == 0) && (fitSample.timeMs != timeMs)) {
                        Logger.assert_("onInterpolatedValue first queue item MUST match the timestamp " + fitSample.timeMs + " " + timeMs);
                    }

                    fitSample.addValue(sensorId, cruxDataType, value);
                    count++;
                }
            }
        }
    };

    /**
     * Per-sensor bookkeeping filled when addStdFitSensor first sees a sensor: its FIT device
     * index, plus the front and rear gear configurations that GearHelper uses to turn gear indices
     * into tooth counts.
     */
    private static class SensorData {

        /**
         * Maps each sensorId to the device index used in its DeviceInfoMesg.
         */
        @NonNull
        private final SparseIntArray sensorIdToDeviceIndex = new SparseIntArray();

        /**
         * Front gear configuration of each sensorId, used for gear change events.
         */
        @NonNull
        private final SparseArray<StdBikeGearCfg> frontGears = new SparseArray<>();

        /**
         * Rear gear configuration of each sensorId, used for gear change events.
         */
        @NonNull
        private final SparseArray<StdBikeGearCfg> rearGears = new SparseArray<>();

        /**
         * Assigns indices in order of first registration, starting at 1; index 0 is the app device
         * set in setAppInfo. Example: sensor 7 first gets 1, sensor 3 next gets 2, and sensor 7
         * again returns 1. Gear configurations are captured only on that first registration.
         */
        short getDeviceIndex(@NonNull StdFitSensor stdFitSensor) {
            int sensorId = stdFitSensor.getSensorId();
            int deviceIndex = sensorIdToDeviceIndex.get(sensorId, -1);
            if (deviceIndex == -1) {
                deviceIndex = sensorIdToDeviceIndex.size() + 1;
                sensorIdToDeviceIndex.put(sensorId, deviceIndex);
                frontGears.put(sensorId, stdFitSensor.getStdBikeGearCfg(GearSelection.GearType.FRONT));
                rearGears.put(sensorId, stdFitSensor.getStdBikeGearCfg(GearSelection.GearType.REAR));
            }
            return (short) deviceIndex;
        }

        @Nullable
        StdBikeGearCfg getStdBikeGearCfg(int sensorId, @NonNull GearSelection.GearType gearType) {
            // Sensors never registered yield null, which checkCreateGearEvent logs and treats as
            // no event.
            switch (gearType) {
                case FRONT:
                    return frontGears.get(sensorId);
                case REAR:
                    return rearGears.get(sensorId);
                default:
                    Logger.assert_(gearType.name());
                    return null;
            }
        }
    }

    @NonNull
    private final SensorData mSensorData = new SensorData();

    /**
     * Each constant fixes the argument layout that encodeSample casts back. START takes deviceId,
     * workoutId, workout type and uniqueId; STOP takes the workout StdPeriod, then the lap
     * StdPeriod; LAP takes one StdPeriod; PAUSE and RESUME take a manual flag; WORKOUT_TYPE takes
     * an int.
     */
    @SuppressWarnings("unused")
    private enum FitEventType {
        START, STOP, LAP, PAUSE, WORKOUT_TYPE, RESUME
    }

    /**
     * mArgs is untyped, so the order in which the public methods pass arguments must match the
     * casts in encodeSample.
     */
    private static class FitEvent {
        @NonNull
        final FitEventType mEventType;
        @NonNull
        final Object[] mArgs;

        FitEvent(@NonNull FitEventType eventType, @NonNull Object... args) {
            mEventType = eventType;
            mArgs = args;
        }

        @Override
        public String toString() {
            return "BFitEvent [" + mEventType + "]";
        }
    }

    /**
     * Records which sensor supplied a value; GearHelper uses mSensorId to find that sensor's gear
     * configuration, and StdSample values use 0.
     */
    private static class FitValue {
        final int mSensorId;
        final double mValue;

        private FitValue(int sensorId, double value) {
            mSensorId = sensorId;
            mValue = value;
        }

        @Override
        public String toString() {
            return "BFitValue [" + mSensorId + " " + mValue + "]";
        }
    }

    /**
     * Used as value in the delayedWriteQueue.
     */
    private static final class FitSample implements CruxDataTypeProviderInstant {

        /**
         * One value per data type, where the newest write wins. EnumMap iterates in enum
         * declaration order, which sets the order of the verbose log dump.
         */
        @NonNull
        final Map<CruxDataType, FitValue> values = new EnumMap<>(CruxDataType.class);

        /**
         * Created on the first addEvent. encodeSample replays events in insertion order, so a
         * PAUSE then a RESUME on one slot are applied in that order.
         */
        @Nullable
        Array<FitEvent> events = null;

        /**
         * Created on the first addMesg; these are written after this slot's record mesg.
         */
        @Nullable
        Array<Mesg> mesgs = null;

        final long timeMs;

        FitSample(long timeMs) {
            this.timeMs = timeMs;
        }

        /**
         * Seeds a new slot from the previous one, copying only types that support
         * CruxAvgType.ACCUM. Running totals therefore continue across gap-filled seconds, while
         * other types start empty.
         */
        FitSample(long timeMs, @Nullable FitSample fitSample) {
            this.timeMs = timeMs;

            if (fitSample != null) {
                for (Map.Entry<CruxDataType, FitValue> k_v : fitSample.values.entrySet()) {
                    CruxDataType cruxDataType = k_v.getKey();
                    if (cruxDataType.supportsAvgType(CruxAvgType.ACCUM)) {
                        // Propagate CruxAvgType.ACCUM values to later FitSamples
                        values.put(cruxDataType, k_v.getValue());
                    }
                }
            }
        }

        @Nullable
        @Override
        public Double getValue(@NonNull CruxDataType cruxDataType) {
            FitValue fitValue = values.get(cruxDataType);
            return (fitValue != null) ? fitValue.mValue : null;
        }

        @Override
        public double getValue(@NonNull CruxDataType cruxDataType, double defaultValue) {
            FitValue fitValue = values.get(cruxDataType);
            return (fitValue != null) ? fitValue.mValue : defaultValue;
        }

        @Override
        public String toString() {
            return "FitSample [" + timeMs + "]";
        }

        /**
         * Add event which will be recorded for this sample.
         */
        void addEvent(@NonNull FitEventType eventType, @NonNull Object... args) {
            L.d("addEvent", timeMs, eventType);
            if (events == null) {
                events = new Array<>();
            }
            events.add(new FitEvent(eventType, args));
        }

        /**
         * Add a FIT Mesg which will be written with this sample.
         */
        void addMesg(@NonNull Mesg mesg) {
            L.d("addMesg", timeMs, mesg);
            if (mesgs == null) {
                mesgs = new Array<>();
            }
            mesgs.add(mesg);
        }

        /**
         * Populate the FIT file (and optionally CSV file) with all the fields recorded on this FitSample.
         */
        void encode(@NonNull FileEncoderHelper fitEncoder, @Nullable CsvEncoder csvEncoder) {
            fitEncoder.encodeSample(this);
            // The CSV row receives the same values but none of the events or mesgs.
            if (csvEncoder != null) {
                csvEncoder.encodeSample(this);
            }
        }

        /**
         * Replaces any earlier value of this type, and keeps the sensorId of the latest writer.
         */
        private void addValue(int sensorId, @NonNull CruxDataType cruxDataType, double value) {
            FitValue fitValue = new FitValue(sensorId, value);
            values.put(cruxDataType, fitValue);
        }

        private void log() {
            // Returns at once unless verbose logging is on, so the string building is skipped.
            if (!L.isv())
                return;

            L.v("================= populateFit =================");
            L.v("timeMs", timeMs);
            if (events != null) {
                StringBuilder sb = new StringBuilder();
                for (FitEvent event : events) {
                    sb.append(event.mEventType);
                    sb.append(" ");
                }
                L.v("events", sb.toString());
            }

            if (mesgs != null) {
                StringBuilder sb = new StringBuilder();
                for (Mesg mesg : mesgs) {
                    sb.append(mesg.getClass().getSimpleName());
                    sb.append(" ");
                }
                L.v("mesgs", sb.toString());
            }

            for (Map.Entry<CruxDataType, FitValue> entry : values.entrySet()) {
                FitValue fitValue = entry.getValue();
                L.v("    ", entry.getKey(), fitValue.mValue, "from", fitValue.mSensorId);
            }
            L.v("===============================================");
        }
    }

    public StdFitBuilder() {
    }

    /**
     * Add a value to be recorded for this sensor type & time.
     *
     * @param sensorId against which recorded
     * @param cruxDataType the datatype to populate
     * @param timeMs   the time of the data point
     * @param value    the data point to record
     */
    public synchronized void add(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double value) {
        // Values reach the queue through the interpolator's onInterpolatedValue callback rather
        // than directly.
        mStdDataInterpolator.add(sensorId, cruxDataType, timeMs, value);
    }

    /**
     * Add a FIT Mesg for future recording.
     *
     * @param timeMs the time of the data.
     * @param mesg   the mesg to add.
     */
    public void add(long timeMs, @NonNull Mesg mesg) {
        // The time is aligned with fixTimeMs rather than checkTime, so unaligned times are
        // accepted without a report. A time older than the first queued slot cannot be placed, and
        // the mesg is dropped with an error log.
        L.v("add", timeMs, mesg);
        timeMs = fixTimeMs(timeMs);
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample != null) {
            fitSample.addMesg(mesg);
        } else {
            L.e("add propagateQueue FAILED", timeMs);
        }
    }

    /**
     * Add a StdSample.
     */
    public void add(@NonNull StdSample stdSample) {
        // The time is not aligned first; checkTime inside propagateIndex reports and rounds
        // unaligned times. Every value is stored with sensorId 0.
        long timeMs = stdSample.getTimeMs();
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample == null) {
            Logger.assert_("propagateQueue returned unexpected null", timeMs, TimeInstant.nowMs());
            return;
        }

        // Each listed type is expected to have a value; a missing one is reported and skipped.
        for (CruxDataType cruxDataType : stdSample.getStdDataTypes()) {
            Double value = stdSample.getValue(cruxDataType);
            if (value != null) {
                fitSample.addValue(0, cruxDataType, value);
            } else {
                Logger.assert_("Unexpected missing", cruxDataType.name());
            }
        }
    }

    /**
     * Add deviceInfoMesg for future recording.
     *
     * @param timeMs the time of the DeviceInfoMesg.
     */
    public void addStdFitSensor(long timeMs, @NonNull StdFitSensor stdFitSensor) {
        // Registers the sensor on first sight, then queues its DeviceInfoMesg under that index at
        // this time.
        short deviceIndex = mSensorData.getDeviceIndex(stdFitSensor);

        L.v("addStdFitSensor", timeMs, stdFitSensor, deviceIndex);
        add(timeMs, StdFitUtils.encodeDeviceInfoMesg(timeMs, deviceIndex, stdFitSensor));
    }

    public synchronized void add_Dy(int sensorId, @NonNull CruxDataType cruxDataType, long timeMs, double value) {
        // Like add, results arrive through onInterpolatedValue.
        mStdDataInterpolator.add_Dy(sensorId, cruxDataType, timeMs, value);
    }

    /**
     * Note: Called once, flushes all samples and then closes the file.
     */
    public synchronized void close(@Nullable Context context) {
        // A second close, or a close without open, only logs.
        if (mFiles == null) {
            L.e("close already closed");
            return;
        }

        L.i("close");
        // Writes every queued slot, including the newest 20 seconds. If no flush has happened yet,
        // the files are created here. A null context skips the media scan.
        flushAll();
        mFiles.close(context);
        // Clearing mFiles allows a later open and makes flush a no-op until then.
        mFiles = null;
    }

    /**
     * Note: Does NOT close the file.
     */
    public synchronized void flush(long flushUpToTimeMs) {
        // Flushing before open or after close leaves all slots queued.
        if (mFiles == null) {
            return;
        }

        // Creates the FIT file, and the CSV if enabled, on the first flush. If constructing the
        // encoder fails, fitEncoder stays null, this flush returns, and the next flush tries
        // again.
        mFiles.checkOpen();

        if (mFiles.fitEncoder == null) {
            L.e("flush checkOpen() FAILED");
            return;
        }

        synchronized (ML) {
            // While there are entries in the queue and the front entry is older than DELAY_WRITE_QUEUE_LENGTH_MS
            if (flushUpToTimeMs != Long.MAX_VALUE) {
                // Extends the queue with gap-filled slots up to the flush time, so seconds without
                // data still produce records. This is skipped for flushAll, where Long.MAX_VALUE
                // would make propagateIndex append slots without end.
                propagateIndex(fixTimeMs(flushUpToTimeMs));
            }

            Iterator<FitSample> iterator = ML.delayedWriteQueue.iterator();
            while (iterator.hasNext()) {
                FitSample fitSample = iterator.next();

                // Encodes from the front and stops at the first slot inside the window; the queue
                // is time ordered, so no later slot can qualify. Example: flush(50000) writes
                // 29000 (difference 21000) but keeps 30000 (exactly 20000). With Long.MAX_VALUE,
                // every non-negative slot time qualifies.
                if ((flushUpToTimeMs - fitSample.timeMs) > DELAY_WRITE_QUEUE_LENGTH_MS) {
                    fitSample.encode(mFiles.fitEncoder, mFiles.csvEncoder);
                    iterator.remove();
                } else {
                    break;
                }
            }
        }
    }

    public void flushAll() {
        // flush takes the builder lock itself.
        L.v("flushAll");
        flush(Long.MAX_VALUE);
    }

    /**
     * Flush the samples older than the delay window relative to the newest queued sample.
     */
    public synchronized void flushOld() {
        synchronized (ML) {
            if (ML.delayedWriteQueue.isEmpty())
                return;

            // Uses the newest slot time as the reference, so with slots 10000 to 40000 only those
            // up to 19000 are written. No gap filling happens because that time is already queued.
            long timeMs = ML.delayedWriteQueue.getLast().timeMs;
            flush(timeMs);
        }
    }

    @Nullable
    public StdMapPath getBufferedLocations(@Nullable LatLng currentLatLng) {
        synchronized (ML) {
            // Builds the track that is not yet written: the current position first, then each
            // queued slot holding both LAT and LON, oldest first. Positions carried forward by
            // onInterpolatedValue may repeat across slots.
            StdMapPath.Builder builder = new StdMapPath.Builder();

            if (currentLatLng != null) {
                builder.add(currentLatLng.getLatitude(), currentLatLng.getLongitude());
            }

            for (FitSample fitSample : ML.delayedWriteQueue) {
                Double lat = fitSample.getValue(CruxDataType.LAT);
                Double lon = fitSample.getValue(CruxDataType.LON);

                if ((lat != null) && (lon != null)) {
                    builder.add(lat, lon);
                }
            }

            return builder.build();
        }
    }

    /**
     * Record that a lap has finished.
     */
    public synchronized void lapWorkout(long timeMs, @NonNull StdPeriod stdLapPeriod) {
        timeMs = checkTime(timeMs);

        // The lap should end at the event time; e.g. a start of 60000 with a duration of 300000
        // expects 360000. A mismatch is only logged, and the event is still queued at timeMs.
        long end = stdLapPeriod.getStartTimeMs() + stdLapPeriod.getTotalDurationMs();
        if (timeMs != end) {
            L.e("Lap end time mismatch", timeMs, end, timeMs - end);
        }

        L.i("lapWorkout", timeMs, stdLapPeriod);
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample != null) {
            // encodeLap writes this period only if the encoder is ACTIVE when the slot is encoded.
            fitSample.addEvent(FitEventType.LAP, stdLapPeriod);
        } else {
            Logger.assert_("propagateQueue returned unexpected null", timeMs, TimeInstant.nowMs());
        }
    }

    /**
     * Open the FIT file for writing.
     */
    public synchronized void open(@NonNull StdFitFile cruxFitFile) {
        open(cruxFitFile.getFile());
    }

    /**
     * Open the FIT file for writing.
     */
    public synchronized void open(@NonNull File cruxFitFile) {
        // Opening twice without close throws. Nothing is written until the first flush creates the
        // files.
        if (mFiles != null) {
            throw new IllegalStateException("Already open " + cruxFitFile);
        }

        L.i("open", cruxFitFile);
        mFiles = new FileHelper(cruxFitFile);
    }

    /**
     * Record that the workout has been paused.
     */
    public synchronized void pauseWorkout(long timeMs, boolean manual) {
        L.i("pauseWorkout", timeMs);
        timeMs = checkTime(timeMs);
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample != null) {
            L.i("pauseWorkout", timeMs);
            // The manual flag picks a manual or automatic timer trigger. The pause takes effect
            // only if the encoder is ACTIVE when this slot is encoded.
            fitSample.addEvent(FitEventType.PAUSE, manual);
        } else {
            Logger.assert_("propagateQueue returned unexpected null", timeMs, TimeInstant.nowMs());
        }
    }

    /**
     * Record that the workout has been resumed.
     */
    public synchronized void resumeWorkout(long timeMs, boolean manual) {
        timeMs = checkTime(timeMs);

        L.i("resumeWorkout", timeMs);
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample != null) {
            // RESUME only applies if the encoder is PAUSED by then. Because events on one slot run
            // in insertion order, a pause and a resume in the same second leave it ACTIVE.
            fitSample.addEvent(FitEventType.RESUME, manual);
        } else {
            Logger.assert_("propagateQueue returned unexpected null", timeMs, TimeInstant.nowMs());
        }
    }

    /**
     * Create a set of HrZoneMesg defining the HR zones to be used.
     */
    public void setHrZones(long timeMs, @NonNull ZoneTracker.ZoneDef[] zones) {
        for (ZoneTracker.ZoneDef zone : zones) {
            HrZoneMesg hrZoneMesg = new HrZoneMesg();
            // One HrZoneMesg per zone in array order, each carrying only its upper bound; ceilings
            // above 254 are clamped, e.g. 300 becomes 254.
            hrZoneMesg.setHighBpm((short) Math.min(zone.getCeil(), 254));
            add(timeMs, hrZoneMesg);
        }
    }

    /**
     * Create a set of PowerZoneMesg defining the power zones to be used.
     */
    public void setPwrZones(long timeMs, @NonNull ZoneTracker.ZoneDef[] zones) {
        for (ZoneTracker.ZoneDef zone : zones) {
            PowerZoneMesg pwrZoneMesg = new PowerZoneMesg();
            // Power ceilings are clamped to Short.MAX_VALUE * 2, which is 65534; e.g. 70000
            // becomes 65534.
            pwrZoneMesg.setHighValue((int) Math.min(zone.getCeil(), Short.MAX_VALUE * 2));
            add(timeMs, pwrZoneMesg);
        }
    }

    /**
     * Record the workout type we think we are riding.
     */
    public void setStdWorkoutType(long timeMs, int cruxWorkoutType) {
        // Uses fixTimeMs, so unaligned times are rounded without a report. When encoded, the
        // WORKOUT_TYPE event writes a further sport mesg.
        timeMs = fixTimeMs(timeMs);

        L.v("setCruxWorkoutType", timeMs, cruxWorkoutType);
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample != null) {
            fitSample.addEvent(FitEventType.WORKOUT_TYPE, cruxWorkoutType);
        } else {
            Logger.assert_("propagateQueue returned unexpected null", timeMs, TimeInstant.nowMs());
        }
    }

    /**
     * Record that a new workout is being started.
     */
    public synchronized void startWorkout(long timeMs, @NonNull String deviceId, int workoutId,
                                          int stdWorkoutType, @NonNull String uniqueId) {
        // This is the one public method that insists open was called, throwing otherwise. Its
        // START event later moves the encoder from NULL to ACTIVE.
        assertOpen();

        timeMs = checkTime(timeMs);

        L.i("startWorkout", timeMs);
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample != null) {
            fitSample.addEvent(FitEventType.START, deviceId, workoutId, stdWorkoutType, uniqueId);
        } else {
            Logger.assert_("propagateQueue returned unexpected null", timeMs, TimeInstant.nowMs());
        }
    }

    /**
     * Record that the current workout has finished.
     */
    public synchronized void stopWorkout(long timeMs, @NonNull StdPeriod stdWorkoutPeriod, @NonNull StdPeriod stdLapPeriod) {
        timeMs = checkTime(timeMs);

        // Both the lap and the workout period should end at the stop time; mismatches are logged,
        // not rejected.
        long lapEnd = stdLapPeriod.getStartTimeMs() + stdLapPeriod.getTotalDurationMs();
        if (timeMs != lapEnd) {
            L.e("Lap end time mismatch", timeMs, lapEnd, timeMs - lapEnd);
        }

        long workoutEnd = stdWorkoutPeriod.getStartTimeMs() + stdWorkoutPeriod.getTotalDurationMs();
        if (timeMs != workoutEnd) {
            L.e("Workout end time mismatch", timeMs, workoutEnd, timeMs - workoutEnd);
        }

        L.i("stopWorkout", timeMs);
        FitSample fitSample = propagateQueue(timeMs);
        if (fitSample != null) {
            // When encoded, this slot's record is written first, then the closing lap, session and
            // activity messages.
            fitSample.addEvent(FitEventType.STOP, stdWorkoutPeriod, stdLapPeriod);
        } else {
            Logger.assert_("propagateQueue returned unexpected null", timeMs, TimeInstant.nowMs());
        }
    }

    //
    // PRIVATE
    //

    private void assertOpen() {
        if (mFiles == null) {
            throw new IllegalStateException("Forgot to call open()");
        }
    }

    /**
     * Returns the queue index of the slot for timeMs. An empty queue gets one slot at timeMs. A
     * time equal to the newest slot returns that slot. An older time is searched from the back and
     * gives -1 if absent. A newer time appends one slot per second.
     */
    private int propagateIndex(long timeMs) {
        timeMs = checkTime(timeMs);

        synchronized (ML) {
            int size = ML.delayedWriteQueue.size();

            if (size == 0) {
                FitSample newSample = new FitSample(timeMs);
                ML.delayedWriteQueue.add(newSample);
                return 0; // Returning first queue item
            }

            int index = size - 1;
            FitSample lastSample = ML.delayedWriteQueue.get(index);
            if (timeMs == lastSample.timeMs) {
                // Good enough
                return index;
            }

            if (timeMs < lastSample.timeMs) {
                // Value is older than the newest queue item, search the queue for its timestamp
                for (int searchIndex = ML.delayedWriteQueue.size() - 1; searchIndex >= 0; searchIndex--) {
                    FitSample fitSample = ML.delayedWriteQueue.get(searchIndex);
                    if (timeMs == fitSample.timeMs) {
                        return searchIndex;
                    }
                }

                // The log shows how far the requested time and the oldest queued time lie behind
                // the current clock.
                long nowMs = TimeInstant.nowMs();
                long earliestTimeMs = ML.delayedWriteQueue.getFirst().timeMs;
                L.e("propagateIndex failed to find queue item for", timeMs, (nowMs - timeMs),
                        "earliest is", earliestTimeMs, (nowMs - earliestTimeMs));
                return -1;
            } else {
                // propagate last CruxAvgType.ACCUM data to this new slot
                long tBuild = lastSample.timeMs + 1000L;
                // Example: with a newest slot of 10000 and timeMs 13000, slots 11000, 12000 and
                // 13000 are appended, each seeded from its predecessor, and the index of 13000 is
                // returned. Both ends are whole seconds, so the loop lands exactly on timeMs.
                while (tBuild <= timeMs) {
                    FitSample nextSample = new FitSample(tBuild, lastSample);
                    ML.delayedWriteQueue.add(nextSample);
                    lastSample = nextSample;
                    tBuild += 1000L;
                }

                return ML.delayedWriteQueue.size() - 1;
            }
        }
    }

    /**
     * Returns the slot itself, or null where propagateIndex gives -1. Holding ML across both calls
     * keeps the index valid until get runs.
     */
    @Nullable
    private FitSample propagateQueue(long timeMs) {
        synchronized (ML) {
            int index = propagateIndex(timeMs);
            return (index >= 0) ? ML.delayedWriteQueue.get(index) : null;
        }
    }

    private static long checkTime(long timeMs) {
        // Aligned times pass unchanged; others, such as 12345, are reported through Logger.assert_
        // and then passed to fixTimeMs.
        if ((timeMs % 1000) != 0) {
            Logger.assert_("Invalid timeMs", timeMs);
            return fixTimeMs(timeMs);
        }
        return timeMs;
    }

    public static long fixTimeMs(long timeMs) {
        // Delegates to NumberUtils.roundDownTo with a 1000 ms step, the spacing of queue slots.
        return NumberUtils.roundDownTo(timeMs, 1000L);
    }

    /**
     * Pairs the FIT file with a CSV path formed by appending .csv, e.g. ride.fit and ride.fit.csv.
     * Both encoders are created in checkOpen and released in close.
     */
    private class FileHelper {

        @NonNull
        final File fitFile;

        @NonNull
        final File csvFile;

        @Nullable
        FileEncoderHelper fitEncoder;

        @Nullable
        CsvEncoder csvEncoder;

        FileHelper(@NonNull File file) {
            fitFile = file;
            csvFile = new File(file.getAbsolutePath() + ".csv");
        }

        void checkOpen() {
            if (fitEncoder == null) {
                L.i("checkOpen opening", fitFile);
                try {
                    fitEncoder = new FileEncoderHelper(fitFile);
                    // The file id comes first, followed by the developer data definitions that
                    // later developer fields, such as battery percent, refer to.
                    fitEncoder.encodeFileId();
                    fitEncoder.encodeDeveloperFieldMesgDefns();
                } catch (FitRuntimeException e) {
                    L.e("checkOpen FitRuntimeException", fitFile, e);
                    e.printStackTrace();
                }
            }

            // CSV output is enabled only when this config file exists. A failed create returns
            // null and is retried on every checkOpen.
            if ((csvEncoder == null) && StdFileManager.isSdCfgFileExists("cfg_StdFitBuilder_LogToCsv")) {
                csvEncoder = CsvEncoder.create(csvFile);
            }
        }

        void close(@Nullable Context context) {
            if (fitEncoder != null) {
                fitEncoder.close();
                fitEncoder = null;
            }

            if (csvEncoder != null) {
                csvEncoder.close();
                csvEncoder = null;
            }

            // Passes both paths to MediaScannerConnection so the media store indexes them; the CSV
            // path is included even when no CSV was written.
            if (context != null) {
                L.i("close start MediaScanner to update SD Card files");
                MediaScannerConnection.scanFile(context, new String[]{fitFile.getAbsolutePath(), csvFile.getAbsolutePath()}, null, null);
            }
        }
    }

    /**
     * Timer state of the FIT output: NULL until START, ACTIVE while recording, PAUSED between
     * pause and resume, STOPPED after STOP. Each encode method checks its allowed source state
     * and, when called out of order, only logs and writes nothing.
     */
    private enum FileEncoderState {
        NULL, ACTIVE, PAUSED, STOPPED
    }

    /**
     * Extends the FIT SDK encoder with the workout state and a gear tracker, so each instance
     * holds the state of one file.
     */
    private class FileEncoderHelper extends FileEncoder {

        @NonNull
        private final GearHelper gearHelper = new GearHelper();

        @NonNull
        FileEncoderState state = FileEncoderState.NULL;

        FileEncoderHelper(@NonNull File file) {
            // Developer fields require FIT protocol 2.0.
            super(file, Fit.ProtocolVersion.V2_0);
        }

        void encodeDeveloperFieldMesgDefns() {
            // Developer data id mesgs are written before the field descriptions, because each
            // description refers to a developer data index that must already be defined.
            write(StdFitUtils.DEVELOPER_DATA_ID_MESG_CALIB);
            write(StdFitUtils.DEVELOPER_DATA_ID_MESG_BATTERY);
            write(StdFitUtils.DEVELOPER_DATA_ID_MESG_SMOOTHNESS);
            write(StdFitUtils.DEVELOPER_DATA_ID_MESG_ANT_PACKET_TIME_MS);
            write(StdFitUtils.DEVELOPER_DATA_ID_MESG_ANT_SENSOR_ID);
            write(StdFitUtils.FIELD_DESCRIPTION_MESG_CALIB_OFFSET);
            write(StdFitUtils.FIELD_DESCRIPTION_MESG_BATTERY_PERCENT);
            write(StdFitUtils.FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS);
            write(StdFitUtils.FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS);
            write(StdFitUtils.FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID);
        }

        void encodeFileId() {
            if (state == FileEncoderState.NULL) {
                L.v("encodeFileId");
                // Product and serial come from the shared app device info, so values set by
                // setAppInfo after this point miss this file's id.
                write(StdFitUtils.encodeFileIdMesg(
                        sAppDeviceInfoMesg.getProduct(),
                        sAppDeviceInfoMesg.getSerialNumber()
                ));
            } else {
                L.e("encodeFileId unexpected state", state);
            }
        }

        void encodeLap(@NonNull StdPeriod stdPeriod) {
            if (state == FileEncoderState.ACTIVE) {
                L.v("encodeLap", stdPeriod);
                write(StdFitUtils.encodeLapMesg(stdPeriod));
            } else {
                L.e("encodeLap unexpected state", state);
            }
        }

        void encodePause(long timeMs, boolean manual) {
            if (state == FileEncoderState.ACTIVE) {
                L.v("encodePause", timeMs);
                // The pause is written as a timer STOP event; the manual flag selects
                // TimerTrigger.MANUAL, otherwise AUTO.
                TimerTrigger timerTrigger = manual ? TimerTrigger.MANUAL : TimerTrigger.AUTO;
                write(StdFitUtils.encodeTimerEventMesg(timeMs, EventType.STOP, timerTrigger));
                state = FileEncoderState.PAUSED;
            } else {
                L.e("encodePause unexpected state", state);
            }
        }

        void encodeResume(long timeMs, boolean manual) {
            if (state == FileEncoderState.PAUSED) {
                L.v("encodeResume", timeMs);
                TimerTrigger timerTrigger = manual ? TimerTrigger.MANUAL : TimerTrigger.AUTO;
                write(StdFitUtils.encodeTimerEventMesg(timeMs, EventType.START, timerTrigger));
                state = FileEncoderState.ACTIVE;
            } else {
                L.e("encodeResume unexpected state", state);
            }
        }

        /**
         * Writes one slot in a fixed order. Events come first so their state changes apply, then
         * the record unless STOP already wrote it, then battery device info, the queued mesgs and
         * finally gear events.
         */
        void encodeSample(@NonNull FitSample fitSample) {
            final long timeMs = fitSample.timeMs;

            boolean handledMesgRecord = false;

            if (fitSample.events != null) {
                for (FitEvent fitEvent : fitSample.events) {
                    switch (fitEvent.mEventType) {
                        case START: {
                            String deviceId = (String) fitEvent.mArgs[0];
                            Integer workoutuId = (Integer) fitEvent.mArgs[1];
                            int stdWorkoutType = (int) fitEvent.mArgs[2];
                            String uniqueId = (String) fitEvent.mArgs[3];

                            // START moves the state to ACTIVE before the record below, so the
                            // first record is written as active.
                            encodeStart(timeMs, deviceId, workoutuId, stdWorkoutType, uniqueId);
                            break;
                        }
                        case STOP: {
                            if (state == FileEncoderState.ACTIVE) {
                                // The record is written before encodeStop switches to STOPPED,
                                // since afterwards the record branch would only log;
                                // handledMesgRecord then suppresses the second record and the
                                // battery mesg.
                                write(StdFitUtils.encodeRecordMesg(timeMs, fitSample, true));
                            } else if (state == FileEncoderState.PAUSED) {
                                write(StdFitUtils.encodeRecordMesg(timeMs, fitSample, false));
                            } else {
                                L.e("encodeSample unexpected state", state);
                            }
                            handledMesgRecord = true;

                            StdPeriod stdWorkoutPeriod = (StdPeriod) fitEvent.mArgs[0];
                            StdPeriod stdLapPeriod = (StdPeriod) fitEvent.mArgs[1];
                            // Example: a lap index of 2 gives a numLaps of 3.
                            int numLaps = stdLapPeriod.getLapIndex() + 1;

                            encodeStop(timeMs, stdWorkoutPeriod, stdLapPeriod, numLaps);

                            break;
                        }
                        case LAP: {
                            StdPeriod stdPeriod = (StdPeriod) fitEvent.mArgs[0];
                            encodeLap(stdPeriod);
                            break;
                        }
                        case PAUSE: {
                            boolean manual = (boolean) fitEvent.mArgs[0];
                            encodePause(timeMs, manual);
                            break;
                        }
                        case WORKOUT_TYPE: {
                            int stdWorkoutType = (int) fitEvent.mArgs[0];
                            encodeSport(stdWorkoutType);
                            break;
                        }
                        case RESUME: {
                            boolean manual = (boolean) fitEvent.mArgs[0];
                            encodeResume(timeMs, manual);
                            break;
                        }
                    }
                }

            }

            if (!handledMesgRecord) {
                // Encode the record mesg for this sample
                if (state == FileEncoderState.ACTIVE) {
                    // The flag passed is true while ACTIVE and false while PAUSED; in NULL or
                    // STOPPED no record is written.
                    write(StdFitUtils.encodeRecordMesg(timeMs, fitSample, true));
                } else if (state == FileEncoderState.PAUSED) {
                    write(StdFitUtils.encodeRecordMesg(timeMs, fitSample, false));
                } else {
                    L.e("encodeSample unexpected state", state);
                }

                // A battery percent on this slot also writes the app device info mesg at this
                // time.
                FitValue value = fitSample.values.get(CruxDataType.BATTERY_LOCAL);
                if (value != null) {
                    encodeAppDeviceInfoMesg(timeMs, (float) value.mValue);
                }
            }

            // Queued mesgs, such as sensor device info and zones, follow the record of their
            // second.
            if (fitSample.mesgs != null) {
                for (Mesg mesg : fitSample.mesgs) {
                    write(mesg);
                }
            }

            // Front is checked before rear, so when both change in one slot, the front event is
            // written first and the rear event already sees the new front gear.
            EventMesg frontGearEvent = gearHelper.checkCreateGearEvent(fitSample, GearSelection.GearType.FRONT);
            if (frontGearEvent != null) {
                L.v("encodeSample add frontGearEvent");
                write(frontGearEvent);
            }
            EventMesg rearGearEvent = gearHelper.checkCreateGearEvent(fitSample, GearSelection.GearType.REAR);
            if (rearGearEvent != null) {
                L.v("encodeSample add rearGearEvent");
                write(rearGearEvent);
            }
        }

        void encodeStart(long timeMs, @NonNull String deviceId, int workoutId, int stdWorkoutType,
                         @NonNull String uniqueId) {
            // From NULL, writes the timer start, app device info without battery, the id mesg, the
            // sport mesg and the workout mesg, then becomes ACTIVE; a second START is only logged.
            if (state == FileEncoderState.NULL) {
                L.v("encodeStart", timeMs, stdWorkoutType);
                write(StdFitUtils.encodeTimerEventMesg(timeMs, EventType.START, TimerTrigger.MANUAL));

                encodeAppDeviceInfoMesg(timeMs, null);
                write(StdFitUtils.encodeWahooIdMesg(deviceId, workoutId, stdWorkoutType));
                write(StdFitUtils.encodeSportMesg(stdWorkoutType));
                write(StdFitUtils.encodeWorkoutMesg(uniqueId));
                state = FileEncoderState.ACTIVE;
            } else {
                L.e("encodeStart unexpected state", state);
            }
        }

        /**
         * Allowed from ACTIVE or PAUSED. Writes the final lap, stop-all timer and session events,
         * the id mesg, the session summary with numLaps and the activity spanning the workout. It
         * then becomes STOPPED, so later slots write no records.
         */
        void encodeStop(long timeMs, @NonNull StdPeriod stdWorkoutPeriod, @NonNull StdPeriod stdLapPeriod, int numLaps) {
            if ((state == FileEncoderState.ACTIVE) ||
                    (state == FileEncoderState.PAUSED)) {
                L.v("encodeStop", timeMs, stdWorkoutPeriod, numLaps);

                String deviceId = stdWorkoutPeriod.getDeviceId();
                int workoutId = stdWorkoutPeriod.getWorkoutId();
                int stdWorkoutType = stdWorkoutPeriod.getCruxWorkoutType();
                long startTimeMs = stdWorkoutPeriod.getStartTimeMs();
                long totalDurationMs = stdWorkoutPeriod.getTotalDurationMs();

                write(StdFitUtils.encodeLapMesg(stdLapPeriod));

                write(StdFitUtils.encodeTimerEventMesg(timeMs, EventType.STOP_ALL, TimerTrigger.MANUAL));
                write(StdFitUtils.encodeEventMesg(timeMs, Event.SESSION, EventType.STOP_DISABLE_ALL));

                write(StdFitUtils.encodeWahooIdMesg(deviceId, workoutId, stdWorkoutType));
                write(StdFitUtils.encodeSessionMesg(stdWorkoutPeriod, numLaps));

                write(StdFitUtils.encodeActivityMesg(startTimeMs, totalDurationMs));
                state = FileEncoderState.STOPPED;
            } else {
                L.e("encodeStop unexpected state", state);
            }
        }

        private void encodeAppDeviceInfoMesg(long timeMs, @Nullable Float batteryLocalPercent) {
            L.i("encodeAppDeviceInfoMesg batteryLocalPercent=" + batteryLocalPercent);
            // Stamps the shared static mesg with this time. With a battery value, a developer
            // field tied to the battery definitions written at open carries the percent.
            sAppDeviceInfoMesg.setTimestamp(StdFitUtils.toFitDateTime(timeMs));
            if (batteryLocalPercent != null) {
                DeveloperField dField = new DeveloperField(StdFitUtils.FIELD_DESCRIPTION_MESG_BATTERY_PERCENT, StdFitUtils.DEVELOPER_DATA_ID_MESG_BATTERY);
                sAppDeviceInfoMesg.addDeveloperField(dField);
                //noinspection unchecked
                dField.setValue(batteryLocalPercent);
            }
            write(sAppDeviceInfoMesg);
        }

        private void encodeSport(int stdWorkoutType) {
            L.v("encodeSport", stdWorkoutType);
            write(StdFitUtils.encodeSportMesg(stdWorkoutType));
        }
    }

    /**
     * Writes one CSV row per encoded slot: timeMs plus each stored value in its data type's
     * column.
     */
    private static class CsvEncoder {

        @NonNull
        final CsvLogger csvLogger;

        CsvEncoder(@NonNull CsvLogger csvLogger) {
            this.csvLogger = csvLogger;
        }

        void close() {
            csvLogger.close();
        }

        void encodeSample(@NonNull FitSample fitSample) {
            csvLogger.setCell("timeMs", fitSample.timeMs);
            for (Map.Entry<CruxDataType, FitValue> entry : fitSample.values.entrySet()) {
                CruxDataType cruxDataType = entry.getKey();
                FitValue fitValue = entry.getValue();
                csvLogger.setCell(cruxDataType, fitValue.mValue);
            }
            csvLogger.newLine();
        }

        @Nullable
        static CsvEncoder create(@NonNull File file) {
            // Columns are timeMs followed by every CruxDataType, fixed at creation so rows line up
            // even when a slot holds few values.
            CsvLogger.Builder csvLoggerBuilder = new CsvLogger.Builder(file, true);

            csvLoggerBuilder.addColumn("timeMs");
            for (CruxDataType cruxDataType : CruxDataType.VALUES) {
                csvLoggerBuilder.addColumn(cruxDataType);
            }

            try {
                CsvLogger csvLogger = csvLoggerBuilder.build();
                return new CsvEncoder(csvLogger);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Remembers the last front and rear gear written, so a gear event is emitted only on a change
     * and only once both sides are known; -1 means unknown.
     */
    private class GearHelper {

        int gearIndexFront = -1;
        int gearToothCountFront = -1;

        int gearIndexRear = -1;
        int gearToothCountRear = -1;

        @Nullable
        EventMesg checkCreateGearEvent(@NonNull FitSample fitSample, @NonNull GearSelection.GearType gearType) {
            FitValue fitValue = null;
            int lastGearIndex = -1;

            switch (gearType) {
                case FRONT:
                    fitValue = fitSample.values.get(CruxDataType.GEAR_INDEX_FRONT);
                    lastGearIndex = gearIndexFront;
                    break;
                case REAR:
                    fitValue = fitSample.values.get(CruxDataType.GEAR_INDEX_REAR);
                    lastGearIndex = gearIndexRear;
                    break;
            }

            if (fitValue == null) {
                return null;
            }

            int gearIndex = (int) fitValue.mValue;
            // Values persist into later slots, so a held gear repeats here and is filtered out.
            if (gearIndex == lastGearIndex) {
                return null;
            }

            int sensorId = fitValue.mSensorId;
            StdBikeGearCfg stdBikeGearCfg = mSensorData.getStdBikeGearCfg(sensorId, gearType);
            if (stdBikeGearCfg == null) {
                L.e("checkCreateGearEvent StdBikeGearCfg not found for sensorId", sensorId);
                return null;
            }

            // Indices beyond the sensor's configured gear count are rejected and leave the
            // remembered gear unchanged.
            if (gearIndex >= stdBikeGearCfg.getGearCount()) {
                L.e("checkCreateGearEvent StdBikeGearCfg doesn't not have a gearIndex", gearIndex);
                return null;
            }

            int gearToothCount = stdBikeGearCfg.getToothCount(gearIndex);

            switch (gearType) {
                case FRONT:
                    gearIndexFront = gearIndex;
                    gearToothCountFront = gearToothCount;
                    break;
                case REAR:
                    gearIndexRear = gearIndex;
                    gearToothCountRear = gearToothCount;
                    break;
            }

            // Example: front index 1 arrives first and is stored, but rear is still -1, so there
            // is no event. When rear index 4 arrives later, both are known and a REAR event
            // carrying both gears is created.
            if ((gearIndexFront == -1) || (gearToothCountFront == -1) ||
                    (gearIndexRear == -1) || (gearToothCountRear == -1)) {
                L.i("checkCreateGearEvent insufficient data to create EventMesg");
                return null;
            }

            return StdFitUtils.encodeGearChangeEventMesg(
                    fitSample.timeMs,
                    gearType,
                    gearIndexFront,
                    gearToothCountFront,
                    gearIndexRear,
                    gearToothCountRear
            );
        }
    }

    /**
     * Static and shared by every builder. The file id written at checkOpen reads product and
     * serial from this mesg. The app takes device index 0, ahead of sensors numbered from 1.
     */
    public static void setAppInfo(@NonNull StdWahooProductType stdWahooProductType,
                                  @NonNull String productName, @NonNull String descriptor,
                                  long serialNumber, float softwareVersion) {
        L.i("setAppInfo", productName, descriptor);

        sAppDeviceInfoMesg.setProduct(stdWahooProductType.getAntProductNumber());
        sAppDeviceInfoMesg.setProductName(productName);
        sAppDeviceInfoMesg.setSerialNumber(serialNumber);
        sAppDeviceInfoMesg.setSoftwareVersion(softwareVersion);

        sAppDeviceInfoMesg.setDescriptor(descriptor);
        sAppDeviceInfoMesg.setDeviceIndex((short) 0);
        sAppDeviceInfoMesg.setManufacturer(ANTPlusManufacturer.WAHOO_FITNESS.getCode());
    }

    public static void setAppProductName(@NonNull String productName) {
        L.i("setAppProductName", productName);

        // Only the name changes; it applies to the app device info written after this call.
        sAppDeviceInfoMesg.setProductName(productName);
    }
}
