/*
 * Serves the Bolt workout Bluetooth LE characteristic. Each write from the connected peer is
 * decoded by its first byte and routed to a handler, and every answer goes back as a notification.
 * The handlers report workout status, return summary values from the live session or the database,
 * and stream a FIT file's samples through one background transfer task at a time. They also keep
 * workout deletions in step in both directions. The transfer task, the cached decoded workout, the
 * deletion request counter and the deletion mute deadline are shared in one object and only
 * touched while holding its monitor.
 */
package com.ralrevio.bolt.service.btle;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.boltcommon.data.BWorkoutStateUtils;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDataPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDeletionsCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket.OpCode;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStartTransferPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStatusCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStopTransferPacket;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutFit;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.util.List;

/**
 * Registered for the BOLT_WORKOUT characteristic type; start() and stop() bracket the listeners
 * that push status and deletion updates without a request.
 */
public class BWorkoutCharacteristic extends BCharacteristic {

    @NonNull
    private static final Logger LOG = new Logger("BWorkoutCharacteristic");

    /**
     * Holder for all mutable state shared between the write handler, the listeners and the
     * transfer task's callbacks. Each field is read and written only inside synchronized (lock),
     * and the monitor is re-entered by nested calls such as handleReq_StartTransfer calling
     * handleReq_StopTransfer.
     */
    private static class MustLock {
        /**
         * Last decoded non-live workout, reused when a later transfer asks for the same workout
         * number; dropped by onTrimMemory on low memory.
         */
        StdWorkout stdWorkout;
        /**
         * The single active transfer; non-null means a transfer is running, which is exactly what
         * isTransferring reports.
         */
        BWorkoutTransferTask task;
        /**
         * Deletion request counter, kept in 0..255 by sendDeletions, so the first list sent
         * carries 1.
         */
        int requestId = 0;
        /**
         * Uptime in milliseconds until which onWorkoutDeleted does not trigger sendDeletions; 0
         * means never muted.
         */
        long deleteDetectionEnableTimeMs = 0;
    }

    @NonNull
    private final MustLock lock = new MustLock();

    /**
     * Reassembles a deletions blob sent by the peer as SEND_DELETIONS parts ending with
     * SEND_DELETIONS_LAST, and answers with SEND_DELETIONS_RSP; parts are fed from
     * onCharacteristicWriteRequest.
     */
    @NonNull
    private final StdBlobReceiver mDeletionsReceiver = new StdBlobReceiver(
            OpCode.SEND_DELETIONS.getCode(),
            OpCode.SEND_DELETIONS_LAST.getCode(),
            OpCode.SEND_DELETIONS_RSP.getCode()) {

        @Override
        protected @NonNull Logger L() {
            return LOG;
        }

        @Override
        protected @NonNull StdBlobResult onBlob(int blobId, int ackSeq, @NonNull IBlob stdBlob) {
            // A blob that fails to decode deletes nothing and completes with DECODING_ERROR.
            BWorkoutDeletionsCodec.BWorkoutDeletionsReq req = BWorkoutDeletionsCodec.decodeReq(stdBlob.getData());
            if (req == null) {
                LOG.e("onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
                return StdBlobResult.DECODING_ERROR;
            } else {
                synchronized (lock) {
                    // Mutes the local deletion listener for one second, so workout-deleted events
                    // in that window, such as any raised by the deletions below, do not each send
                    // a list back. Example: uptime 5000 mutes events until uptime passes 6000.
                    // onComplete then sends one list.
                    lock.deleteDetectionEnableTimeMs = TimePeriod.upTimeMs() + 1000; // Ignore deletions for 1000ms
                }

                String appToken = StdDeviceIdManager.get().getAppToken();

                StdSessionManager ssm = StdSessionManager.get();

                int numDeletions = 0;
                // The response carries the total of the counts deleteWorkout returns for every
                // listed id, e.g. ids 3 and 9 returning 2 and 0 encode 2.
                for (int workoutId : req.deletedWorkoutIds) {
                    int deletions = ssm.deleteWorkout(appToken, workoutId);
                    LOG.v("onBlob deleteWorkout", workoutId, "had", deletions, "deletions");
                    numDeletions += deletions;
                }

                return BWorkoutDeletionsCodec.encodeRsp(numDeletions);
            }
        }

        @Override
        protected void onComplete(int blobId, int ackSeq, @NonNull StdBlobResult result) {
            super.onComplete(blobId, ackSeq, result);

            // After every blob, whatever its result, the peer receives the current full list of
            // locally deleted workouts.
            sendDeletions();
        }

        @Override
        protected void sendRsp(@NonNull byte[] rsp) {
            LOG.i("sendRsp");
            sendNotif(Packet.Type.BWorkoutDeletionsRsp, rsp);
        }
    };

    @NonNull
    private final StdPeriodDao.Listener mStdPeriodDaoListener = new StdPeriodDao.Listener() {

        @Override
        protected void onWorkoutDeleted(@NonNull StdWorkoutId stdWorkoutId) {
            LOG.i("onWorkoutDeleted", stdWorkoutId);

            synchronized (lock) {
                if (TimePeriod.upTimeMs() > lock.deleteDetectionEnableTimeMs) {
                    LOG.i("onWorkoutDeleted sendDeletions");
                    sendDeletions();
                } else {
                    LOG.i("onWorkoutDeleted sendDeletions muted");
                }
            }
        }
    };

    @NonNull
    private final StdSessionManager.Listener mSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event,
                                      @Nullable String intentTag) {

            // Only start, stop, pause and resume events push a fresh status notification; other
            // events are ignored.
            switch (event) {
                case START:
                case STOP:
                case PAUSE_AUTO:
                case RESUME_AUTO:
                case PAUSE_USER:
                case RESUME_USER:
                    handleReq_GetWorkoutStatus();
                    break;

                default:
                    break;
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    // BCharacteristic
    //---------------------------------------------------------------------------------------------

    public BWorkoutCharacteristic(@NonNull Parent parent) {
        super(parent, BTLECharacteristic.Type.BOLT_WORKOUT);
    }

    //---------------------------------------------------------------------------------------------
    // PUBLIC
    //---------------------------------------------------------------------------------------------

    public boolean isTransferring() {
        synchronized (lock) {
            return lock.task != null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // BCharacteristic
    //---------------------------------------------------------------------------------------------


    @Override
    public byte[] onCharacteristicWriteRequest(@NonNull byte[] req) {
        // An empty write is dropped without any notification, unlike an unrecognised op code.
        if (req.length == 0) {
            LOG.e("<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }

        final Decoder decoder = new Decoder(req);
        // Reads the op code byte, leaving the decoder at the payload so each packet decoder
        // continues from there.
        final int rawOpCode = decoder.uint8();

        OpCode opCode = OpCode.fromCode(rawOpCode);

        if (opCode == null) {
            LOG.e("<< onCharacteristicWriteRequest unrecognized opCode", rawOpCode);
            // Unknown op code notification is two bytes: the UNKNOWN_OP_CODE code, then the raw
            // byte received, e.g. raw 0x7f gives {UNKNOWN_OP_CODE, 0x7f}.
            sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[]{(byte) OpCode.UNKNOWN_OP_CODE.getCode(), (byte) rawOpCode});
            return null;
        }

        LOG.i("<< onCharacteristicWriteRequest", opCode);

        // Every path returns null; results reach the peer only through notifications sent by the
        // handlers.
        switch (opCode) {

            case GET_WORKOUT_STATUS:
                handleReq_GetWorkoutStatus();
                break;

            case WORKOUT_SUMMARY_DATA:
                BWorkoutDataPacket.Req dataReq = BWorkoutDataPacket.decodeReq(decoder);
                if (dataReq != null) {
                    handleReq_SummaryData(dataReq);
                } else {
                    LOG.e("<< BWorkoutDataPacket decode failed");
                }
                break;

            // A start request that fails to decode is only logged, so the peer gets no start
            // response.
            case START_TRANSFER:
                BWorkoutStartTransferPacket.Req startTransferReq = BWorkoutStartTransferPacket.decodeReq(decoder);

                if (startTransferReq != null) {
                    handleReq_StartTransfer(startTransferReq);
                } else {
                    LOG.e("<< BWorkoutStartTransferPacket decode failed");
                }
                break;

            case STOP_TRANSFER:
                Integer stopTransferWorkoutId = BWorkoutStopTransferPacket.decodeReq(decoder);
                if (stopTransferWorkoutId != null) {
                    // A stop asked for by the peer reports OK unless the workout number does not
                    // match the active transfer.
                    handleReq_StopTransfer(stopTransferWorkoutId, BoltWorkout.BStopTransferResult.OK);
                } else {
                    LOG.e("<< BWorkoutStopTransferPacket decode failed");
                }
                break;

            case SEND_DELETIONS:
            case SEND_DELETIONS_LAST:
                // Both part op codes go to the same receiver, which tells the middle parts from
                // the last by the raw code.
                boolean dDone = mDeletionsReceiver.addPacket(rawOpCode, decoder);
                LOG.ve(dDone, "<< BWorkoutDeletionsPacket addPacket", ToString.ok(dDone));
                break;

            case SET_DISPLAY_VALUES:
            case SET_DISPLAY_VALUES_LAST:
            // Op codes that are responses or other peer-bound packets get the same unknown-op-code
            // notification as unrecognised bytes.
            case SET_DISPLAY_VALUES_RSP:
            case SEND_DELETIONS_RSP:
            case SAMPLE_PART:
            case SAMPLE_LAST_PART:
            case UNKNOWN_OP_CODE:
            case SET_WORKOUT_STATUS:
            case WORKOUT_EVENT:
                LOG.e("onCharacteristicWriteRequest unexpected op code", opCode);
                sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[]{(byte) OpCode.UNKNOWN_OP_CODE.getCode(), (byte) rawOpCode});
                return null;

            default:
                // Reached only by an op code not covered above.
                Logger.assert_(opCode);
                return null;
        }

        return null;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_RUNNING_LOW frees the cached workout; the next transfer of that workout
        // then decodes the FIT file again.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            LOG.w("onTrimMemory RUNNING_LOW, free StdWorkout");
            synchronized (lock) {
                lock.stdWorkout = null;
            }
        }
    }

    @Override
    public void start() {
        super.start();
        Context context = getContext();
        // Both listeners need the context to begin delivering session events and workout
        // deletions; stop() detaches them in the same order.
        mSessionManagerListener.start(context);
        mStdPeriodDaoListener.start(context);
    }

    @Override
    public void stop() {
        super.stop();
        mSessionManagerListener.stop();
        mStdPeriodDaoListener.stop();
    }

    //---------------------------------------------------------------------------------------------
    // BCharacteristic
    //---------------------------------------------------------------------------------------------

    @Override
    protected @NonNull Logger L() {
        return LOG;
    }

    @Override
    void onCompanionDisconnected() {
        LOG.w("onCompanionDisconnected");
        super.onCompanionDisconnected();
        // Losing the companion cancels any active transfer and purges its queued packets, without
        // sending a stop response.
        stopTransfer();
    }

    @Override
    void onPoll(long pollCount) {
        // Pushes status on every tenth poll while a device is connected, e.g. poll counts 10, 20
        // and 30 send it, 15 does not.
        if ((pollCount % 10 == 0) && (getDevice() != null)) {
            handleReq_GetWorkoutStatus();
        }
    }

    //---------------------------------------------------------------------------------------------
    // PRIVATE
    //---------------------------------------------------------------------------------------------

    private void clearWorkoutTransferQueue() {
        // Removes queued outgoing start, stop and sample notifications from the parent's command
        // queue so a cancelled transfer sends nothing more; the removed count is only logged.
        int cnt = 0;
        Parent parent = getParent();
        cnt += parent.clearCmdsWithPacketType(Packet.Type.BWorkoutStartTransferPacket);
        cnt += parent.clearCmdsWithPacketType(Packet.Type.BWorkoutStopTransferPacket);
        cnt += parent.clearCmdsWithPacketType(Packet.Type.BWorkoutSamplePacket);
        LOG.i("clearWorkoutTransferQueue", cnt);
    }

    private void handleReq_GetWorkoutStatus() {
        LOG.i("<< BGetWorkoutStatusPacket");

        // Only the status half of the returned pair is encoded.
        BoltWorkout.BWorkoutStatus bWorkoutStatus = BWorkoutStateUtils.getBWorkoutStatus().first;

        byte[] data = BWorkoutStatusCodec.encodeGetRsp(bWorkoutStatus);
        sendNotif(Packet.Type.BGetWorkoutStatusPacket, data);
    }

    private void handleReq_StartTransfer(@NonNull BWorkoutStartTransferPacket.Req req) {
        final int workoutId = req.getWorkoutId();
        final long sampleBaseTime = req.getRelTimeMs();

        LOG.i("<< BWorkoutStartTransferPacket", req);

        boolean isCompressed = req.isCompressed();

        BoltWorkout.BStartTransferResult startTransferResult;

        synchronized (lock) {
            // Only one transfer may run: an active one is cancelled first, which sends the peer a
            // CANCELLED stop response for the old workout number. Because that call passes the
            // task's own number, it must clear lock.task, which the assertion checks.
            if (lock.task != null) {
                // transfer in progress
                int workoutNum = lock.task.stdFitFile.getWorkoutNum();
                LOG.w("handleReq_StartTransfer transfer in progress, stopping", workoutNum);
                handleReq_StopTransfer(workoutNum, BoltWorkout.BStopTransferResult.CANCELLED);
                if (lock.task != null) {
                    throw new AssertionError();
                }
            }

            final String appToken = BBtleManager.get().getAppToken();
            final File fitFolder = BFileManager.get().getFitFolder();

            // A missing FIT folder is reported to the peer the same way as a missing file, as
            // NOT_FOUND.
            if (fitFolder != null) {
                List<StdFitFile> stdFitFiles = StdFitFile.query(fitFolder, appToken, req.getWorkoutId());
                final int num = stdFitFiles.size();
                if (num == 0) {
                    LOG.e("handleReq_StartTransfer FIT not found", workoutId);
                    startTransferResult = BoltWorkout.BStartTransferResult.NOT_FOUND;
                } else {
                    // With several matching files, the first in the list returned by query is
                    // used.
                    if (num > 1) {
                        LOG.e("handleReq_StartTransfer multiple FIT files found, using first", num);
                    }

                    StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();

                    // A transfer of the workout still being recorded bypasses the decoded-workout
                    // cache both when reading and when storing.
                    boolean isLiveSession = (liveWorkout != null) &&
                            (liveWorkout.getWorkoutId() == workoutId);

                    StdFitFile stdFitFile = stdFitFiles.get(0);

                    // The task is stored before start so isTransferring is true at once and its
                    // completion callback can recognise itself in lock.task and clear it.
                    lock.task = new BWorkoutTransferTask(stdFitFile);
                    lock.task.start(isLiveSession, sampleBaseTime, isCompressed);
                    startTransferResult = BoltWorkout.BStartTransferResult.OK;
                }
            } else {
                LOG.e("handleReq_StartTransfer FS error");
                startTransferResult = BoltWorkout.BStartTransferResult.NOT_FOUND;
            }
        }

        // The response echoes the requested workout id, base time and compression flag with the
        // result, and is sent after the monitor is released.
        byte[] rsp = BWorkoutStartTransferPacket.encodeRsp(workoutId, sampleBaseTime, isCompressed,
                startTransferResult);
        sendNotif(Packet.Type.BWorkoutStartTransferPacket, rsp);
    }

    /**
     * 0xffff (65535) acts as a wildcard for the active transfer. Example: active workout 42 and
     * request 0xffff are treated as 42, the transfer stops, and the response carries 42. Request 7
     * with 42 active gives WORKOUT_NOT_FOUND and the transfer keeps running. With no active task
     * the requested result, e.g. OK, is returned with the number as sent.
     */
    private void handleReq_StopTransfer(int wildcardWorkoutNum, @NonNull BoltWorkout.BStopTransferResult requestedResult) {
        LOG.i("<< BWorkoutStopTransferPacket", wildcardWorkoutNum);

        BoltWorkout.BStopTransferResult result = requestedResult;

        synchronized (lock) {
            if (lock.task != null) {
                int actualWorkoutNum = lock.task.stdFitFile.getWorkoutNum();

                if (wildcardWorkoutNum == 0xffff) {
                    LOG.i("handleReq_StopTransfer wildcard workout id detected");
                    wildcardWorkoutNum = actualWorkoutNum;
                }

                if (wildcardWorkoutNum == actualWorkoutNum) {
                    LOG.i("handleReq_StopTransfer stopping", wildcardWorkoutNum);
                    stopTransfer();
                } else {
                    LOG.w("handleReq_StopTransfer invalid workout id req=", wildcardWorkoutNum,
                            "act=", actualWorkoutNum);
                    result = BoltWorkout.BStopTransferResult.WORKOUT_NOT_FOUND;
                }
            } else {
                LOG.w("handleReq_StopTransfer task not found", wildcardWorkoutNum);
            }
        }

        byte[] rsp = BWorkoutStopTransferPacket.encodeRsp(wildcardWorkoutNum, result);
        sendNotif(Packet.Type.BWorkoutStopTransferPacket, rsp);
    }

    /**
     * Live data is used when the id matches the live workout or is 0xffff; any other id reads
     * stored periods from the database. A 0xffff request goes down the live path even when no
     * session is live. A response is always sent, with a null value when nothing is found.
     */
    private void handleReq_SummaryData(int workoutId, @NonNull CruxDataType dataType,
                                       @NonNull CruxAvgType avgType, @Nullable Integer lapIndex,
                                       @Nullable Integer intervalIndex) {

        LOG.i("<< BWorkoutDataPacket", workoutId, dataType, avgType, lapIndex, intervalIndex);

        StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();
        boolean isLive = liveWorkout != null && liveWorkout.getWorkoutId() == workoutId;
        boolean isSummary = workoutId == 0xffff;

        Double value = null;

        if (!isLive && !isSummary) {

            // Fetch data from database

            final String appToken = StdDeviceIdManager.get().getAppToken();

            StdPeriodDao periodDao = null;

            // The lap and interval indexes choose the period: neither gives the whole workout, one
            // gives that lap or interval. Both present matches no query, so the value stays null.
            if ((lapIndex == null) && (intervalIndex == null)) {  // Whole workout summary
                periodDao = StdPeriodDao.queryWorkout(appToken, workoutId);

            } else if ((lapIndex != null) && (intervalIndex == null)) { // Lap summary
                periodDao = StdPeriodDao.queryLap(appToken, workoutId, lapIndex);

            } else if ((lapIndex == null) && (intervalIndex != null)) { // Interval summary
                periodDao = StdPeriodDao.queryInterval(appToken, workoutId, intervalIndex);

            } else { // both lap and interval given, in which case we dont know if its req for lap or interval
            }

            // A period marked deleted is answered as not found.
            if (periodDao != null && !periodDao.isDeleted()) {
                value = periodDao.getValue(dataType, avgType);
                LOG.i("handleReq_SummaryData HIST", dataType, avgType, value);
            } else {
                LOG.e("handleReq_SummaryData could not find period", workoutId, lapIndex, intervalIndex);
            }

        } else {

            // Fetch data from live session

            CruxPeriodDefn pd = null;

            if (isSummary) {
                // 0xffff asks for the TOTAL period, ignoring any lap or interval index given.
                pd = CruxPeriodDefn.TOTAL;

            } else if ((lapIndex == null) && (intervalIndex == null)) {  // Whole summary
                pd = CruxPeriodDefn.WORKOUT;

            } else if ((lapIndex != null) && (intervalIndex == null)) { // Lap summary
                pd = new CruxPeriodDefn(CruxPeriodType.LAP, lapIndex);

            } else if ((lapIndex == null) && (intervalIndex != null)) { // Interval summary
                pd = new CruxPeriodDefn(CruxPeriodType.INTERVAL, intervalIndex);

            } else { // both lap and interval given, in which case we dont know if its req for lap or interval
            }

            if (pd != null) {
                // The live value is read through the parent for this data type, averaging type and
                // period; a missing StdValue or a null inside it both yield null.
                CruxDefn cd = CruxDefn.overPeriod(dataType, avgType, pd);

                StdValue sv = getParent().getValue(cd);

                if (sv != null) {
                    value = sv.getValue();

                    if (value != null) {
                        LOG.i("handleReq_SummaryData LIVE", dataType, avgType, value);
                    } else {
                        LOG.w("handleReq_SummaryData not found", cd);
                    }
                } else {
                    LOG.w("handleReq_SummaryData not found", cd);
                }
            } else {
                LOG.e("handleReq_SummaryData invalid lap/index", lapIndex, intervalIndex);
            }
        }

        // Echoes the request's codes and indexes, taken back from the resolved enums.
        byte[] rsp = BWorkoutDataPacket.encodeRsp(workoutId, dataType.getCode(), avgType.getCode(),
                lapIndex, intervalIndex, value);

        sendNotif(Packet.Type.BWorkoutDataPacket, rsp);
    }

    /**
     * Converts the raw type and averaging codes to enums. An unknown code ends the request with no
     * response at all, whereas a value that is merely not found is answered with null.
     */
    private void handleReq_SummaryData(@NonNull BWorkoutDataPacket.Req req) {
        int workoutId = req.getWorkoutId();
        int rawStdDataType = req.getStdDataTypeCode();
        CruxDataType cruxDataType = CruxDataType.fromCode(rawStdDataType);
        int rawStdAvgType = req.getStdAvgCode();
        CruxAvgType cruxAvgType = CruxAvgType.fromCode(rawStdAvgType);
        Integer lapIndex = req.getLapIndex();
        Integer intervalIndex = req.getIntervalIndex();

        if ((cruxDataType == null) || (cruxAvgType == null)) {
            LOG.e("handleReq_SummaryData decode data failed", rawStdDataType, rawStdAvgType);
            return;
        }

        handleReq_SummaryData(workoutId, cruxDataType, cruxAvgType, lapIndex, intervalIndex);
    }

    /**
     * Sends the peer the full current list of deleted workouts, not only new ones, split to fit
     * the maximum packet size.
     */
    private void sendDeletions() {
        final int requestId;

        synchronized (lock) {
            lock.requestId++;
            lock.requestId &= 0xff; // Roll requestId back to 0 after 255
            requestId = lock.requestId;
        }

        List<StdPeriodDao> deletedPeriods = StdPeriodDao.queryDeletedWorkouts(StdDeviceIdManager
                .get().getAppToken());
        final int numToDelete = deletedPeriods.size();

        int[] deletedWorkoutIds = new int[numToDelete];

        for (int i = 0; i < numToDelete; i++) {
            deletedWorkoutIds[i] = deletedPeriods.get(i).getWorkoutId();
        }

        Array<byte[]> reqs = BWorkoutDeletionsCodec.encodeReqParts(requestId, deletedWorkoutIds,
                getMaxPacketSize());

        for (int i = 0, n = reqs.size(); i < n; i++) {
            byte[] req = reqs.get(i);
            // Each part is queued as its own notification tagged with its index, e.g. "0", "1".
            sendNotif(Packet.Type.BWorkoutDeletionsReqPart, null, req, "" + i);
        }
    }

    /**
     * One transfer bound to a single FIT file. It feeds a decoded workout to the encoder base
     * class and turns each encoded sample packet into a notification, then reports completion or
     * cancellation back to this characteristic.
     */
    private class BWorkoutTransferTask extends BWorkoutEncoderTask {

        @NonNull
        final Logger logger = new Logger("BWorkoutCharacteristic.BWorkoutTransferTask");

        @NonNull
        final StdFitFile stdFitFile;

        public BWorkoutTransferTask(@NonNull StdFitFile stdFitFile) {
            this.stdFitFile = stdFitFile;
            // Log lines of each task carry its workout number.
            logger.setPrefix("" + stdFitFile.getWorkoutNum());
        }

        @Override
        protected void onPacketEncoded(int seq, @NonNull byte[] packetBytes) {
            // Sample packets are tagged with their sequence number, which is also what
            // clearWorkoutTransferQueue later purges by type.
            sendNotif(Packet.Type.BWorkoutSamplePacket, null, packetBytes, "" + seq);
        }

        @Override
        protected void onTaskCancelled() {
            logger.i("onTaskCancelled");

            // On cancellation, queued transfer notifications are purged so no stale samples
            // follow.
            clearWorkoutTransferQueue();
        }

        @Override
        protected void onTaskComplete(boolean ok) {
            logger.iw(ok, "onTaskComplete ok=" + ok);

            // Only success sends a COMPLETE stop response here; a failed run sends none from this
            // method.
            if (ok) {
                BoltWorkout.BStopTransferResult stopResult = BoltWorkout.BStopTransferResult.COMPLETE;

                byte[] data = BWorkoutStopTransferPacket.encodeRsp(stdFitFile.getWorkoutNum(), stopResult);

                sendNotif(Packet.Type.BWorkoutStopTransferPacket, data);
            }

            // Clears the shared slot only if it still holds this task. After stopTransfer it is
            // already null, and if a newer transfer replaced it, that one is left alone.
            synchronized (lock) {
                if (lock.task == null) {
                    logger.i("onPostExecute task already cleared");
                } else if (lock.task.equals(this)) {
                    logger.i("onPostExecute clearing task");
                    lock.task = null;
                } else {
                    logger.e("onPostExecute cannot clear task, not me");
                }
            }
        }

        /**
         * Tries the cached decode first: it is used only when this is not the live workout and its
         * workout number matches the file. Otherwise the FIT file is decoded asynchronously and
         * encoding starts from the callback.
         */
        void start(boolean isLive, long sampleBaseTime, boolean isCompressed) {
            synchronized (lock) {

                if (isLive) {
                    logger.i("start workout is live, cannot use cached");

                } else if (lock.stdWorkout != null) {
                    if (lock.stdWorkout.getStdWorkoutId().getWorkoutNum() == stdFitFile.getWorkoutNum()) {
                        logger.i("start cached workout match");
                        // The cached workout starts encoding at once, still under the monitor, and
                        // the asynchronous decode is skipped.
                        start(lock.stdWorkout, sampleBaseTime, isCompressed, getMaxPacketSize());
                        return;
                    } else {
                        logger.i("start cached workout does not match");
                    }
                } else {
                    logger.i("start cached workout not found");
                }
            }

            StdWorkoutFit.decodeAsync(stdFitFile, new StdWorkoutFit.DecodeListener() {

                @Override
                public void onDecodeComplete(StdWorkoutFit stdWorkout) {
                    if (stdWorkout != null) {
                        logger.i("start onDecodeComplete OK");

                        if (!isLive) {
                            synchronized (lock) {
                                // Only non-live decodes replace the cache, so the next request for
                                // the same finished workout can skip decoding.
                                lock.stdWorkout = stdWorkout;
                            }
                        }

                        start(stdWorkout, sampleBaseTime, isCompressed, getMaxPacketSize());

                    } else {
                        logger.e("start onDecodeComplete FAILED");

                        BoltWorkout.BStopTransferResult stopResult =
                                BoltWorkout.BStopTransferResult.FIT_DECODING_ERROR;

                        // A failed decode reports FIT_DECODING_ERROR as a stop response with this
                        // file's workout number.
                        byte[] data = BWorkoutStopTransferPacket.encodeRsp(stdFitFile.getWorkoutNum(), stopResult);

                        sendNotif(Packet.Type.BWorkoutStopTransferPacket, data);
                    }
                }
            });
        }

        @Override
        void stop() {
            logger.i("stop");
            super.stop();
        }

    }

    /**
     * Cancels the active transfer. The queue is purged, the task stopped and the slot cleared all
     * under one monitor, so no other thread sees a stopped task still stored. No response is sent
     * from here; callers that need one send it themselves.
     */
    private void stopTransfer() {
        synchronized (lock) {
            if (lock.task != null) {
                LOG.i("stopTransfer");

                clearWorkoutTransferQueue();
                lock.task.stop();
                lock.task = null;
            } else {
                LOG.i("stopTransfer already stopped");
            }
        }
    }
}
