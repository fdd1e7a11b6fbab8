/*
 * Links a BOLT workout control point to the listeners registered on it: commands are encoded and
 * written out, and each packet that comes back is sent by `processPacket` to the matching branch
 * by its type. State shared between the packet path and callers lives in the `ML` object and is
 * read or written only while holding its monitor: the latest workout status, the cached summary
 * values, and at most one active sample transfer. A sample transfer begins when a start-transfer
 * response reports OK, which creates a `TransferHelper`. Sample packets are fed to that helper
 * until a stop response, a decoding error or an out-of-sequence packet clears it. Deletion-request
 * parts are reassembled by a separate blob receiver before listeners are told which workouts were
 * deleted.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDataPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDeletionsCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDisplayValuesCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutEventPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutSampleCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStartTransferPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStatusCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The BWorkoutHelper manages the BOLT workout control point
 * 
 */
public class BWorkoutHelper extends ControlPointHelper implements BoltWorkout {

    /**
     * Map key for one cached summary value, made from the workout, data type, averaging code and
     * optional lap and interval indexes.
     */
    private static class SummaryDataKey {

        final int workoutId;
        final int stdDataTypeCode;
        final int stdAvgCode;
        /**
         * Null means the value is not scoped to a lap; `equals` treats null as equal only to null.
         */
        @Nullable
        final Integer lapIndex;
        @Nullable
        final Integer intervalIndex;

        /**
         * Boxed indexes are stored as given, so `getWorkoutData` must be called with the same
         * null/non-null shape that the data response carried, or the lookup misses.
         */
        SummaryDataKey(int workoutId, int stdDataTypeCode, int stdAvgCode, @Nullable Integer lapIndex, @Nullable Integer intervalIndex) {
            this.workoutId = workoutId;
            this.stdDataTypeCode = stdDataTypeCode;
            this.stdAvgCode = stdAvgCode;
            this.lapIndex = lapIndex;
            this.intervalIndex = intervalIndex;
        }

        /**
         * Two keys match only when all five fields match; lap and interval are compared
         * null-safely, so a key with lap 0 never matches a key with a null lap.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SummaryDataKey other = (SummaryDataKey) obj;
            if (intervalIndex == null) {
                if (other.intervalIndex != null)
                    return false;
            } else if (!intervalIndex.equals(other.intervalIndex))
                return false;
            if (lapIndex == null) {
                if (other.lapIndex != null)
                    return false;
            } else if (!lapIndex.equals(other.lapIndex))
                return false;
            if (stdAvgCode != other.stdAvgCode)
                return false;
            if (stdDataTypeCode != other.stdDataTypeCode)
                return false;
            if (workoutId != other.workoutId)
                return false;
            return true;
        }

        /**
         * Combines the same five fields that `equals` compares, so equal keys always hash alike.
         * Example with both indexes null, stdAvgCode 1, type 2, workout 3: ((1*31*31+1)*31+2)*31+3
         * gives 923524.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((intervalIndex == null) ? 0 : intervalIndex.hashCode());
            result = prime * result + ((lapIndex == null) ? 0 : lapIndex.hashCode());
            result = prime * result + stdAvgCode;
            result = prime * result + stdDataTypeCode;
            result = prime * result + workoutId;
            return result;
        }
    }

    /**
     * Holder for all mutable state shared across threads; every access in this class synchronizes
     * on this instance.
     */
    private static class MustLock {

        /**
         * Last status received from the device; null until the first get-status response arrives.
         */
        BWorkoutStatus status;

        /**
         * Active sample transfer, or null when none is running; a new OK start response replaces
         * any existing one.
         */
        TransferHelper transfer;

        /**
         * Summary values keyed by `SummaryDataKey`; entries are only added or overwritten, never
         * removed here.
         */
        @NonNull
        final Map<SummaryDataKey, Double> summaryData = new HashMap<SummaryDataKey, Double>();
    }

    /**
     * Reassembles sample packets into blobs for one workout and decodes each blob into samples
     * relative to the previous sample.
     */
    private class TransferHelper extends BlobReceiver {

        final int workoutId;

        /**
         * Baseline that each blob is decoded against; it is advanced to the last sample decoded so
         * the next blob continues from there.
         */
        @NonNull
        BWorkoutSampleCodec.BWorkoutSampleImplem prevSample;

        final int samplePeriodSec;

        final boolean compressed;

        public TransferHelper(int workoutId, long relTimeMs, int samplePeriodSec, boolean compressed) {
            this.workoutId = workoutId;
            // Seeds the baseline one sampling period before the requested start. For example,
            // relTimeMs 60000 with a 5 s period gives 55000, so the first decoded sample can land
            // at 60000.
            this.prevSample = new BWorkoutSampleCodec.BWorkoutSampleImplem(relTimeMs - (samplePeriodSec * 1000));
            this.samplePeriodSec = samplePeriodSec;
            this.compressed = compressed;
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            // The decoder returns null on failure instead of throwing, which is checked next.
            final Array<BWorkoutSampleCodec.BWorkoutSampleImplem> samples = BWorkoutSampleCodec.decodeSampleGroup(blob, prevSample, samplePeriodSec, compressed);

            // Listeners get each sample in order, and `prevSample` moves forward after each one.
            if (samples != null) {
                for (BWorkoutSampleCodec.BWorkoutSampleImplem sample : samples) {
                    notifyWorkoutSample(workoutId, sample);
                    prevSample = sample;
                }
            } else {
                // On a decoding failure the device is told to stop, listeners get DECODING_ERROR,
                // and the transfer is dropped so later sample packets are logged and ignored.
                L.e("onSmallBlob samples decoding error");
                sendStopTransferWorkoutSamples(workoutId);
                notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
                ML.transfer = null;
            }
        }

        /**
         * Called when blob reassembly itself fails; it stops the device and reports
         * DECODING_ERROR.
         */
        @Override
        protected void onBlobDecodeFailed() {
            sendStopTransferWorkoutSamples(workoutId);
            notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
        }

        /**
         * A packet arrived with a sequence number other than `expSeq`; the transfer is stopped,
         * reported as OUT_OF_SEQUENCE and cleared.
         */
        @Override
        protected void onOutOfSequence(IBlobPacket packet, int expSeq) {
            L.e("onOutOfSequence");
            sendStopTransferWorkoutSamples(workoutId);
            notifyStopTransferRsp(workoutId, BStopTransferResult.OUT_OF_SEQUENCE);
            ML.transfer = null;
        }

        /**
         * Gives the blob receiver base class this class's logger.
         */
        @NonNull
        @Override
        protected Logger L() {
            return L;
        }
    }

    @NonNull
    private static final Logger L = new Logger("BWorkoutHelper");

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Copy-on-write set: duplicate adds are ignored, and each notify loop iterates a snapshot, so
     * listeners may add or remove themselves during a callback without a
     * ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Reassembles deletion-request parts using the SEND_DELETIONS and SEND_DELETIONS_LAST op
     * codes. The `StdBlobResult` it returns goes back to the `StdBlobReceiver` base.
     */
    @NonNull
    private final StdBlobReceiver mDeletionsReceiver =
            new StdBlobReceiver(BWorkoutPacket.OpCode.SEND_DELETIONS.getCode(), BWorkoutPacket.OpCode.SEND_DELETIONS_LAST.getCode(), null) {

                @Override
                @NonNull
                protected Logger L() {
                    return L;
                };

                @Override
                @NonNull
                protected StdBlobResult onBlob(int requestId, int seqNum, @NonNull IBlob blob) {
                    // Decodes the whole reassembled payload; null means it was malformed.
                    final BWorkoutDeletionsCodec.BWorkoutDeletionsReq req = BWorkoutDeletionsCodec.decodeReq(blob.getData());

                    if (req == null) {
                        L.e("onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
                        return StdBlobResult.DECODING_ERROR;
                    }

                    L.v("onBlob", req);

                    // Every listener receives the same deleted-id collection taken from the
                    // decoded request.
                    for (BoltWorkout.Listener listener : mListeners) {
                        listener.onDeletedWorkouts(req.deletedWorkoutIds);
                    }

                    return StdBlobResult.SUCCESS;
                }
            };

    /**
     * The characteristic type passed to the base class ties this helper to the BOLT workout
     * characteristic.
     */
    public BWorkoutHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_WORKOUT);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Returns -1 when no transfer is active, so callers must not use -1 as a real workout id.
     */
    @Override
    public int getTransferringWorkoutId() {
        synchronized (ML) {
            return (ML.transfer != null) ? ML.transfer.workoutId : -1;
        }
    }

    /**
     * Returns null both when no value was cached for this exact key and when the cached value
     * itself was null.
     */
    @Override
    public Double getWorkoutData(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lapIndex, Integer intervalIndex) {
        final SummaryDataKey key = new SummaryDataKey(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
        synchronized (ML) {
            return ML.summaryData.get(key);
        }
    }

    @Override
    public BWorkoutStatus getWorkoutStatus() {
        synchronized (ML) {
            return ML.status;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each branch casts to the concrete packet class for its type; types with no branch fall
        // through to the default and are ignored.
        final Packet.Type type = packet.getType();

        switch (type) {
        case BWorkoutEventPacket: {
            final BWorkoutEventPacket rpacket = (BWorkoutEventPacket) packet;
            notifyWorkoutEvent(rpacket.getEventType());
            break;
        }

        case BSetWorkoutStatusPacket: {
            final BWorkoutStatusCodec.SetRsp rpacket = (BWorkoutStatusCodec.SetRsp) packet;
            notifySetWorkoutStatusRsp(rpacket.getResult());
            break;
        }

        case BGetWorkoutStatusPacket: {
            final BWorkoutStatusCodec.GetRsp rpacket = (BWorkoutStatusCodec.GetRsp) packet;
            // The status is stored before listeners are notified, and both happen under the lock,
            // so a listener calling `getWorkoutStatus` sees the new value.
            synchronized (ML) {
                ML.status = rpacket;
                notifyWorkoutStatus(ML.status);
            }
            break;
        }

        // Only DECODING_ERROR, SUCCESS and OUT_OF_SEQUENCE results are forwarded to listeners; any
        // other code is dropped without notice.
        case BWorkoutDisplayValuesPacket: {
            final BWorkoutDisplayValuesCodec.Rsp rpacket = (BWorkoutDisplayValuesCodec.Rsp) packet;
            final StdBlobRsp stdBlobRsp = rpacket.getStdBlobRsp();
            final StdBlobResultCode stdBlobResultCode = stdBlobRsp.getStdBlobResultCode();

            switch (stdBlobResultCode) {
            case DECODING_ERROR:
            case SUCCESS:
            case OUT_OF_SEQUENCE:
                notifySetDisplayValuesRsp(stdBlobRsp.getRequestId(), stdBlobResultCode);
                break;
            default:
                break;
            }
            break;
        }

        case BWorkoutDataPacket: {
            final BWorkoutDataPacket.Rsp rpacket = (BWorkoutDataPacket.Rsp) packet;
            final int workoutId = rpacket.getWorkoutId();
            final int stdDataTypeCode = rpacket.getStdDataTypeCode();
            final int stdAvgCode = rpacket.getStdAvgCode();
            final Integer lapIndex = rpacket.getLapIndex();
            final Integer intervalIndex = rpacket.getIntervalIndex();
            final Double value = rpacket.getValue();

            // The cache is updated before notification, so listeners can read the same value back
            // through `getWorkoutData`.
            final SummaryDataKey key = new SummaryDataKey(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
            synchronized (ML) {
                ML.summaryData.put(key, value);
                notifyWorkoutSummaryData(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex, value);
            }

            break;
        }

        case BWorkoutStartTransferPacket: {
            final BWorkoutStartTransferPacket.Rsp rpacket = (BWorkoutStartTransferPacket.Rsp) packet;

            final int workoutId = rpacket.getWorkoutId();
            final long relTimeMs = rpacket.getRelTimeMs();
            final int samplingPeriodSec = rpacket.getSamplingPeriodSec();
            final BStartTransferResult result = rpacket.getResult();

            // Only an OK result creates a transfer helper; listeners are notified of every result,
            // including failures.
            if (result == BStartTransferResult.OK) {
                synchronized (ML) {
                    L.i("processPacket creating TransferHelper", workoutId);
                    // The helper is built from the device's response (relative time, period,
                    // compression) rather than from the request that was sent.
                    ML.transfer = new TransferHelper(workoutId, relTimeMs, samplingPeriodSec, rpacket.isCompressed());
                }
            }

            notifyStartTransferRsp(workoutId, relTimeMs, result);

            break;
        }

        case BWorkoutStopTransferPacket: {
            final BWorkoutStopTransferPacket.Rsp rpacket = (BWorkoutStopTransferPacket.Rsp) packet;

            final int workoutId = rpacket.getWorkoutId();

            // The transfer is cleared regardless of which workout id the stop response names.
            synchronized (ML) {
                L.i("processPacket deleting TransferHelper");
                ML.transfer = null;
            }

            notifyStopTransferRsp(workoutId, rpacket.getResult());

            break;
        }

        // Parts are accumulated by `mDeletionsReceiver`, which decodes the blob and notifies
        // listeners once it is complete.
        case BWorkoutDeletionsReqPart: {
            final BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart rpacket = (BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart) packet;
            mDeletionsReceiver.addPacket(rpacket);
            break;
        }

        case BWorkoutDeletionsRsp: {
            final BWorkoutDeletionsCodec.BWorkoutDeletionsRsp rpacket = (BWorkoutDeletionsCodec.BWorkoutDeletionsRsp) packet;
            final StdBlobRsp stdBlobRsp = rpacket.getStdBlobRsp();
            final int requestId = stdBlobRsp.getRequestId();
            notifyWorkoutDeletionsRsp(requestId, rpacket.getDeletedWorkoutCount());
            break;
        }

        // Sample packets arriving with no active transfer, for example after an error cleared it,
        // are only logged.
        case BWorkoutSamplePacket: {
            final BWorkoutSampleCodec.BWorkoutSamplePacket samplePacket = (BWorkoutSampleCodec.BWorkoutSamplePacket) packet;
            synchronized (ML) {
                if (ML.transfer != null) {
                    // `addPacket` runs while holding the `ML` lock, so the helper's callbacks are
                    // reached with that lock held.
                    ML.transfer.addPacket(samplePacket);
                } else {
                    L.e("processPacket samples unexpected BWorkoutSamplePacket", samplePacket);
                }
            }

            break;
        }

        default:
            break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Splits the id list into packets that fit the maximum packet size and writes each one.
     */
    @Override
    public boolean sendDeletedWorkouts(int requestId, @NonNull int[] ids) {
        L.i("sendDeletedWorkouts", requestId, Arrays.toString(ids));

        // Stays true only if every part was written successfully. A failed write does not stop the
        // loop, so later parts are still sent; an empty part list returns true.
        boolean success = true;
        final Array<byte[]> packets = BWorkoutDeletionsCodec.encodeReqParts(requestId, ids, getMaxPacketSize());
        final int size = packets.size();
        for (int i = 0; i < size; i++) {
            // Each part gets its own int tag, requestId * 100 + i; for example, request 7, part 2
            // gives 702.
            final boolean sendCmd = executeWriteCommand(packets.get(i), Packet.Type.BWorkoutDeletionsReqPart, requestId * 100 + i).success();
            success &= sendCmd;
        }
        return success;
    }

    @Override
    public boolean sendGetWorkoutData(int workoutId, int stdDataTypeCode, int stdAvgCode, @Nullable Integer lapIndex, @Nullable Integer intervalIndex) {
        L.i("sendGetWorkoutData", workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
        // The tag combines the request fields: workout 3, type 5, average code 2 gives 3000 + 100
        // + 2 = 3102. Lap and interval indexes do not affect the tag.
        return executeWriteCommand(BWorkoutDataPacket.encodeReq(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex),
                Packet.Type.BWorkoutDataPacket,
                workoutId * 1000 + stdDataTypeCode * 20 + stdAvgCode).success();
    }

    @Override
    public boolean sendGetWorkoutStatus() {
        L.i("sendGetWorkoutStatus");
        // The answer arrives later as a BGetWorkoutStatusPacket, which updates `ML.status`.
        return executeWriteCommand(BWorkoutStatusCodec.encodeGetReq(), Packet.Type.BGetWorkoutStatusPacket).success();
    }

    @Override
    public boolean sendSetDisplayValues(int requestId, @NonNull byte[] displayValues) {
        L.i("sendSetDisplayValues", requestId);

        boolean success = true;
        // Same multi-part scheme as `sendDeletedWorkouts`: one write per encoded packet, tagged
        // requestId * 100 + i, and the result is true only if all writes succeed.
        final Array<byte[]> packets = BWorkoutDisplayValuesCodec.encodeSendValuesReqPackets(requestId, displayValues, getMaxPacketSize());
        final int size = packets.size();
        for (int i = 0; i < size; i++) {
            final boolean sendCmd = executeWriteCommand(packets.get(i), Packet.Type.BWorkoutDisplayValuesPacket, requestId * 100 + i).success();
            success &= sendCmd;
        }
        return success;
    }

    @Override
    public boolean sendSetWorkoutStatus(@NonNull BWorkoutStatus status) {
        L.i("sendSetWorkoutStatus", status);
        return executeWriteCommand(BWorkoutStatusCodec.encodeSetReq(status), Packet.Type.BSetWorkoutStatusPacket).success();
    }

    /**
     * Only sends the request; the transfer helper is created later, when the OK response arrives
     * in `processPacket`.
     */
    @Override
    public boolean sendStartTransferWorkoutSamples(int workoutId, long relTimeMs) {
        L.i("sendStartTransferWorkoutSamples", workoutId, relTimeMs);
        return executeWriteCommand(BWorkoutStartTransferPacket.encodeReq(workoutId, relTimeMs), Packet.Type.BWorkoutStartTransferPacket, workoutId).success();
    }

    /**
     * Called directly by callers and also by `TransferHelper` on decoding or sequence errors.
     */
    @Override
    public boolean sendStopTransferWorkoutSamples(int workoutId) {
        L.i("sendStopTransferWorkoutSamples", workoutId);
        return executeWriteCommand(BWorkoutStopTransferPacket.encodeReq(workoutId), Packet.Type.BWorkoutStopTransferPacket, workoutId).success();
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * The base connection handling runs first, then the capability is registered only when the
     * feature flag is on, and a status request is sent either way so `ML.status` gets filled.
     */
    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();

        // 16 is the DEVICE_ELEMNT feature flag
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltWorkout);
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        sendGetWorkoutStatus();
    }

    /**
     * Each notify method below logs and then calls one listener callback on every registered
     * listener, in the thread that handled the packet.
     */
    private void notifySetDisplayValuesRsp(int requestId, @NonNull StdBlobResultCode stdBlobResultCode) {
        L.v("notifySetDisplayValuesRsp", requestId, stdBlobResultCode);
        for (Listener listener : mListeners) {
            listener.onSetDisplayValuesRsp(requestId, stdBlobResultCode);
        }
    }

    private void notifySetWorkoutStatusRsp(@NonNull BSetWorkoutStatusResult result) {
        L.v("notifySetWorkoutStatusRsp", result);
        for (Listener listener : mListeners) {
            listener.onSetWorkoutStatusRsp(result);
        }
    }

    private void notifyStartTransferRsp(int workoutId, long relTimeMs, @NonNull BStartTransferResult result) {
        L.v("notifyStartTransferRsp", workoutId, relTimeMs, result);
        for (Listener listener : mListeners) {
            listener.onStartTransferRsp(workoutId, relTimeMs, result);
        }
    }

    private void notifyStopTransferRsp(int workoutId, @NonNull BStopTransferResult result) {
        L.v("notifyStopTransferRsp", workoutId, result);
        for (Listener listener : mListeners) {
            listener.onStopTransferRsp(workoutId, result);
        }
    }

    private void notifyWorkoutDeletionsRsp(int requestId, int deletedWorkoutCount) {
        L.v("notifyWorkoutDeletionsRsp", requestId, deletedWorkoutCount);
        for (Listener listener : mListeners) {
            listener.onWorkoutDeletionsRsp(requestId, deletedWorkoutCount);
        }
    }

    private void notifyWorkoutEvent(@NonNull BWorkoutEventType event) {
        L.v("notifyWorkoutEvent", event);
        for (Listener listener : mListeners) {
            listener.onWorkoutEvent(event);
        }
    }

    /**
     * Called from `TransferHelper.onBlob` once for each decoded sample, in decode order.
     */
    private void notifyWorkoutSample(int workoutId, @NonNull BWorkoutSample sample) {
        L.v("notifyWorkoutSample", workoutId, workoutId, sample);
        for (Listener listener : mListeners) {
            listener.onWorkoutSample(workoutId, sample);
        }
    }

    /**
     * Called from `processPacket` while the `ML` lock is held.
     */
    private void notifyWorkoutStatus(@NonNull BWorkoutStatus status) {
        L.v("notifyWorkoutStatus", status);
        for (Listener listener : mListeners) {
            listener.onWorkoutStatus(status);
        }
    }

    /**
     * Called while holding the `ML` lock, right after the value is cached; the value may be null.
     */
    private void notifyWorkoutSummaryData(int workoutId, int stdDataTypeCode, int stdAvgCode, @Nullable Integer lapIndex, @Nullable Integer intervalIndex,
            @Nullable Double value) {
        L.v("notifyWorkoutSummaryData", workoutId, stdDataTypeCode, stdAvgCode, value);
        for (Listener listener : mListeners) {
            listener.onWorkoutSummaryData(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex, value);
        }
    }
}
