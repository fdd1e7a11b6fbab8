/*
 * Streams a recorded workout as encoded packets on a background thread. An AsyncTask walks every
 * sample, drops those before the requested offset, and keeps a value only when it moved at least
 * minDelta since the last value kept for that type. It batches the kept samples through
 * BWorkoutSampleCodec, and each packet goes to onPacketEncoded with a sequence number that keeps
 * rising across batches. stop sets a shared flag that the loop checks before each sample;
 * subclasses then hear onTaskCancelled, or onTaskComplete once the walk ends.
 */
package com.ralrevio.bolt.service.btle;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutSampleCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutSampleCodec.BWorkoutSampleImplem;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BWorkoutEncoderTask {

    /**
     * Counters shared by the sample loop and send for one run; a fresh instance per start makes
     * sequence numbers and totals begin at zero.
     */
    private static class StdSampleLoopHelper {
        long bytesSent = 0;
        long packetsSent = 0;
        int sequence = 0;
        boolean cancelNotified = false;
    }

    /**
     * Written by stop on any thread and read by the background loop, hence atomic; nothing here
     * sets it back to false, so after stop a later start on this instance cancels at its first
     * sample.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final Logger L = new Logger("BWorkoutEncoderTask");

    public void start(@NonNull final StdWorkout stdWorkout,
                             final long relTimeMs,
                      final boolean compressed,
                             final int maxPacketSize) {
        final int sampleCount = stdWorkout.getSampleCount();
        L.i("start woId=" + stdWorkout.getWorkoutId(), "relTimeMs=" + relTimeMs, "sampleCount=" + sampleCount,
                "hasGps=" + stdWorkout.contains(CruxDataType.LAT_GPS), 
                "hasRoute=" + stdWorkout.contains(CruxDataType.LAT_ROUTE),
                "compressed=",compressed);

        new AsyncTask<Void, Object, Boolean>() {
            private final Logger L = new Logger("BWorkoutEncoderTask-EncodeTask");

            @Override
            protected Boolean doInBackground(Void... params) {
                L.i("start background started");

                final StdSampleLoopHelper helper = new StdSampleLoopHelper();

                // Holds the last value emitted per type, not the last one seen, so small steps add
                // up: with heart rate kept at 120, a reading of 120.01 (delta 0.01, under 1/60) is
                // skipped, and 120.02 is then compared with 120 and sent.
                final Map<BoltWorkout.BWorkoutDataType, Double> valueHistory = new EnumMap(BoltWorkout.BWorkoutDataType.class);
                final Array<BWorkoutSampleImplem> samples = new Array<>();
                final long startTimeMs = stdWorkout.getStartTimeMs();

                // The looper returns false to end the walk early and true to continue; the boolean
                // loop returns is only logged below.
                final boolean loop = stdWorkout.loop(new StdSample.Looper() {
                    @Override
                    public boolean onStdSample(int index, @NonNull StdSample stdSample) {
                        if (cancelled.get()) {
                            L.i("start cancel detected");
                            // Records that onTaskCancelled already ran, so the check after the
                            // loop does not call it a second time.
                            helper.cancelNotified = true;
                            onTaskCancelled();

                            return false;
                        }

                        // Offset from workout start. Samples earlier than relTimeMs are skipped
                        // without touching valueHistory, so with relTimeMs 60000 the first minute
                        // is dropped and the first kept value of each type is always emitted.
                        final long sampleRelTimeMs = stdSample.getTimeMs() - startTimeMs;

                        if (sampleRelTimeMs < relTimeMs)
                            return true;

                        final BWorkoutSampleImplem encodedSample = new BWorkoutSampleImplem(sampleRelTimeMs);

                        // A sample whose values all fail the filter is still added, carrying only
                        // its time offset.
                        for (BoltWorkout.BWorkoutDataType dataType : BoltWorkout.BWorkoutDataType.VALUES) {
                            final CruxDataType cruxType = CruxDataType.fromCode(dataType.getStdDataTypeCode());

                            final Double value = stdSample.getValue(cruxType);

                            if (value == null)
                                continue;

                            final Double previousValue = valueHistory.get(dataType);

                            if (previousValue != null) {
                                final float minDelta = minDelta(dataType);

                                final double delta = Math.abs(value - previousValue);

                                if (delta < minDelta) {
                                    L.v("start skipping", cruxType, "delta", delta);
                                    continue;
                                }
                            }

                            L.v("start adding", cruxType, "value", value);

                            valueHistory.put(dataType, value);

                            encodedSample.putValue(dataType, value.floatValue());
                        }

                        samples.add(encodedSample);

                        // Flushes once the buffer holds 301 samples; send empties it.
                        if (samples.size() > 300)
                            send(samples, helper, maxPacketSize);

                        return true;
                    }

                });

                // Cancellation may land after the last sample, so notify here unless the looper
                // already did. Returning null makes onPostExecute skip onTaskComplete, and
                // buffered samples are not sent.
                if (cancelled.get()) {
                    if (!helper.cancelNotified)
                        onTaskCancelled();
                    return null;
                }

                if (samples.size() > 0)
                    send(samples, helper, maxPacketSize);

                L.ie(loop, "start stdWorkout.loop returned", ToString.ok(loop));
                L.ie(loop, "start transfer complete", (helper.bytesSent / 1000.0), "KB over", helper.packetsSent, "packets");

                return true;
            }

            // Runs on the background thread, so onPacketEncoded is called off the main thread. The
            // codec gets the next unused sequence number and may return several parts, each
            // numbered in turn.
            public void send(@NonNull Array<BWorkoutSampleImplem> samples, @NonNull StdSampleLoopHelper helper, int maxPacketSize) {
                Array<byte[]> encoded = BWorkoutSampleCodec.encodeSampleGroup(samples, helper.sequence, compressed, maxPacketSize);

                L.i("send", samples.size(), "samples over", encoded.size(), "parts");

                for (byte[] data : encoded) {
                    helper.packetsSent++;
                    helper.bytesSent += data.length;

                    onPacketEncoded(helper.sequence++, data);
                }

                L.i("send", (helper.bytesSent / 1000.0), "KB over", helper.packetsSent, "packets");

                samples.clear();
            }

            // A null result means the run was cancelled and already reported.
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                L.i("onPostExecute", aBoolean);
                if (aBoolean != null)
                    onTaskComplete(aBoolean);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    
    void stop() {
        L.i("stop");
        cancelled.set(true);
    }

    protected abstract void onPacketEncoded(int sequence, @NonNull byte[] data);

    protected abstract  void onTaskComplete(boolean success);

    protected abstract  void onTaskCancelled();

    /**
     * Smallest change per data type that counts as new: 0.00001 for GPS and route coordinates,
     * 0.0045 for speed, 1/60 for cadence and heart rate, mostly 1 otherwise. A type missing from
     * the switch throws an AssertionError carrying its name.
     */
    private static float minDelta(BoltWorkout.BWorkoutDataType dataType){
        switch (dataType) {
            case CADENCE:
            case HEARTRATE:
                return (1/60F);

            case TEMPERATURE:
            case WORK:
            case HEART_BEATS:
            case POWER_BIKE:
            case DISTANCE:
                return (1);
            case ELEVATION:
                return (1);
            case GRADE:
                return (1);

            case GPS_LAT:
                return (0.00001f);
            case GPS_LON:
                return (0.00001f);
            case GPS_HEADING:
                return (1);

            case ROUTE_LAT:
                return (0.00001f);
            case ROUTE_LON:
                return (0.00001f);
            case ROUTE_HEADING:
                return (1);
            case SPEED:
                return (0.0045f);

            case ACTIVE:
                return (1);

            case LAP_INDEX:
                return (1);

            case INTERVAL_INDEX:
                return (1);

            case POWER_BIKE_LR_BALANCE:
                return (0.1f);

            case BATTERY_LOCAL:
                return (0.5f);

            case HEMOGLOBIN_CONCENTRATION:
                return (0.01f);

            case SATURATED_HEMOGLOBIN:
                return (0.1f);

        }

        throw new AssertionError(dataType.name());
      }

}
