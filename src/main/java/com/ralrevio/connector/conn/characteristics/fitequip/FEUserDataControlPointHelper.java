/*
 * Drives a fitness-equipment user-data control point over a BLE characteristic as a lock-guarded
 * state machine. It sends user data, asks for supported workouts, lists upload issues, and uploads
 * an item in chunks. Public request and cancel methods, `processPacket`, the poller and disconnect
 * callbacks each turn their input into an `Event`. They pass it to the current `State` while
 * holding `ML`. A request is accepted only in `State_Ready`; its first write moves the machine
 * into a waiting state. That state ends on a reply, cancel, disconnect or poll timeout, notifies
 * listeners through `mCallbackHandler`, and returns to Ready. `setState` stops the poller in Ready
 * and restarts it otherwise.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_RequestSupportedWorkoutPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class FEUserDataControlPointHelper extends ControlPointHelper implements FEUserDataControlPoint {

    private static final int DONTCARE = 0;

    /**
     * `setState` replaces this logger's prefix with the new state's name, so every later log line
     * shows the state that wrote it.
     */
    @NonNull
    private final Logger L = new Logger("FEUserDataControlPointHelper");

    /**
     * Inputs to the state machine. Request and cancel events come from the public methods, `_rsp`
     * and `send_item_event` from `processPacket`, `poll` from `mPoller`, and `on_app_disconnect`
     * from `onDeviceNotConnected`.
     */
    private enum Event {
        poll,
        send_user_data_cancel, send_user_data_rsp,
        get_supported_workouts_req, get_supported_workouts_rsp,
        get_issues_req, get_issues_cancel, get_issues_rsp,
        send_item_req, send_item_cancel, send_item_event, send_item_rsp,
        send_user_data_req,
        on_app_disconnect, 
    }

    /**
     * A copy-on-write set lets the posted notify runnables iterate while listeners are added or
     * removed on other threads, and adding the same listener twice keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds the fields that are read and written only while synchronized on the `ML` instance,
     * which is also the lock every `handleEvent` call runs under.
     */
    private class MustLock {
        @NonNull
        State state = new State_Ready();
        /**
         * Next id handed to `executeWriteCommand` by `nextPacketId`.
         */
        int packetId = 0;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    /**
     * Returns the current id and then increments it, wrapping once it has passed 1000. For
     * example, at 1000 it returns 1000 and stores 1001. The next call sees 1001 > 1000, resets to
     * 0 and returns 0, so ids stay in 0..1000.
     */
    private int nextPacketId() {
        synchronized (ML) {
            if (ML.packetId > 1000)
                ML.packetId = 0;
            return ML.packetId++;
        }
    }

    /**
     * Ticks while a waiting state is current. Each tick runs under `ML` so it cannot interleave
     * with API calls or packet handling, and hands the poll count to the state, which uses it for
     * timeouts and, while uploading, for status requests.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "FEUserDataControlPointHelper") {
        @Override
        protected void onPoll() {
            synchronized (ML) {
                long pollCountSec = mPoller.getPollCountSec();

                // Logs only on every fifth count to keep the verbose log small.
                if (pollCountSec % 5 == 0)
                    L.v("onPoll");

                getState().handleEvent(Event.poll, pollCountSec);
            }
        }
    };

    /**
     * One object per machine state. `handleEvent` returns 0 when the event was handled or ignored,
     * 1 when unexpected, 2 when busy, and 4 (Ready only) when the first write failed. The public
     * `send*` methods pass that code back to their caller.
     */
    private abstract class State {

        /**
         * @return true if not waiting for a response
         */
        boolean isReady() {
            return false;
        }

        @NonNull
        public abstract String toString();

        /**
         * args depends on the event. poll passes the Long poll count, and response events pass the
         * received packet. send_item_req passes the FEUploadItem. send_user_data_req passes
         * weight, age, gender and userName, any of which may be null.
         */
        abstract int handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * Logs an error and returns 1, for a reply or poll that the current state never waits for.
         */
        protected int unexpected(@NonNull Event event) {
            L.e("handleEvent", event, "unexpected");
            return 1;
        }

        /**
         * Logs at verbose level and returns 0, so a cancel with nothing to cancel reads as success
         * to the caller.
         */
        protected int ignore(@NonNull Event event) {
            L.v("handleEvent", event, "ignored");
            return 0;
        }

        /**
         * Returns 2 when a new request arrives while another operation is still waiting for its
         * reply.
         */
        protected int busy(@NonNull Event event) {
            L.w("handleEvent", event, "busy");
            return 2;
        }
    }

    /**
     * The only state that starts operations, and the only one whose `isReady` is true, which makes
     * `setState` stop the poller.
     */
    private class State_Ready extends State {

        @Override
        boolean isReady() {
            return true;
        }

        @Override
        public String toString() {
            return "Ready";
        }

        /**
         * Each request writes its first packet and enters the matching waiting state only when
         * that write succeeds. On a failed write it stays Ready, returns 4 and notifies no
         * listener.
         */
        int handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case get_supported_workouts_req:
                    if (sendGetSupportedWorkoutsReq()) {
                        L.i("handleEvent", event, "sendGetSupportedWorkoutsReq OK");
                        setState(new State_GettingSupportedWorkouts());
                    } else {
                        L.e("handleEvent", event, "sendGetSupportedWorkoutsReq FAILED");
                        return 4;
                    }
                    break;
                case get_issues_req:
                    if (sendGetAllIssuesReq()) {
                        L.i("handleEvent", event, "sendGetAllIssuesReq OK");
                        setState(new State_GettingIssues());
                    } else {
                        L.e("handleEvent", event, "sendGetAllIssuesReq FAILED");
                        return 4;
                    }
                    break;
                case send_item_req:
                    // `sendUploadItem` passes the item as the sole argument; the same object is
                    // kept by the new state for chunking and for result callbacks.
                    FEUploadItem uploadItem = (FEUploadItem) args[0];
                    if (sendBeginUploadReq(uploadItem)) {
                        L.i("sendUploadItem sendItemUploadPacket OK");
                        setState(new State_UploadingItem(uploadItem));
                    } else {
                        L.e("sendUploadItem sendItemUploadPacket FAILED");
                        return 4;
                    }
                    break;
                case send_user_data_req:
                    // The order is weight, age, gender, userName, as passed by `sendUserData`. Any
                    // of them may be null and is handed unchanged to the encoder.
                    Weight weight = (Weight) args[0];
                    Integer age = (Integer) args[1];
                    GymConnUserData.FEGender gender = (GymConnUserData.FEGender) args[2];
                    String userName = (String) args[3];
                    if (sendUserDataReq(weight, age, gender, userName)) {
                        setState(new State_SendingUserData());
                    } else {
                        return 4;
                    }
                    break;
                // Nothing is in flight in Ready, so a disconnect needs no result callback.
                case on_app_disconnect:
                    return ignore(event);
                case get_issues_cancel:
                case send_item_cancel:
                case send_user_data_cancel:
                    return ignore(event);
                case poll:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                case send_user_data_rsp:
                    return unexpected(event);
                // Every `Event` value has a case above, so this branch runs only if a value is
                // added to the enum without a case here.
                default:
                    Logger.assert_(event.name());
                    return unexpected(event);
            }

            return 0;
        }
    }

    /**
     * Waits for the single `GCUDCPR_UserDataInputPacket` reply to the packets written by
     * `sendUserDataReq`.
     */
    private class State_SendingUserData extends State {

        @Override
        public String toString() {
            return "SendingUserData";
        }

        int handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case on_app_disconnect:
                    // Result 7 marks an operation ended by disconnect, in this and every other
                    // waiting state.
                    notifySendUserDataResult(7);
                    setState(new State_Ready());
                    break;
                case poll:
                    long pollCount = (long) args[0];
                    // Times out once the poll count passes 3, i.e. on the fourth count; listeners
                    // get 6, the timeout result used by every waiting state.
                    if (pollCount > 3) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifySendUserDataResult(6);
                        setState(new State_Ready());
                    }
                    break;
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);
                // Returns to Ready without writing anything to the device and without a result
                // callback, unlike the issue and upload cancels, which send a cancel request and
                // report 3.
                case send_user_data_cancel:
                    L.w("handleEvent", event, "go to ready");
                    setState(new State_Ready());
                    break;
                case send_user_data_rsp:
                    GCUDCPR_UserDataInputPacket uidPacket = (GCUDCPR_UserDataInputPacket) args[0];
                    int finishCode = uidPacket.getFinishCode();
                    // Maps the device finish code to a listener result: 1 gives 0, 0 or 2 gives 1,
                    // and 3 gives 5. Any other code notifies nobody, but the state still returns
                    // to Ready.
                    switch (finishCode) {
                        case 1:
                            notifySendUserDataResult(0);
                            break;
                        case 0:
                            notifySendUserDataResult(1);
                            break;
                        case 2:
                            notifySendUserDataResult(1);
                            break;
                        case 3:
                            notifySendUserDataResult(5);
                            break;
                    }
                    setState(new State_Ready());
                    break;
                case get_issues_req:
                case get_supported_workouts_req:
                case send_item_req:
                case send_user_data_req:
                    return busy(event);
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);
                default:
                    Logger.assert_(event.name());
                    return unexpected(event);
            }
            return 0;
        }
    }

    /**
     * Waits for the supported-workouts reply; this state allows the poll count to reach 12 before
     * timing out.
     */
    private class State_GettingSupportedWorkouts extends State {

        @Override
        public String toString() {
            return "GettingSupportedWorkouts";
        }

        int handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case on_app_disconnect:
                    // Failure paths report null vendor and null list, so listeners must only read
                    // them when the result is 0.
                    notifyGetSupportedWorkouts(7, null, null);
                    setState(new State_Ready());
                    break;
                case poll:
                    long pollCount = (long) args[0];
                    if (pollCount > 12) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifyGetSupportedWorkouts(6, null, null);
                        setState(new State_Ready());
                    }
                    break;
                case get_issues_cancel:
                case send_item_cancel:
                case send_user_data_cancel:
                    return ignore(event);
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                case send_user_data_req:
                    return busy(event);
                case get_supported_workouts_rsp:
                    GCUDCPR_RequestSupportedWorkoutPacket rswPacket = (GCUDCPR_RequestSupportedWorkoutPacket) args[0];
                    // Only a success response code yields vendor and workout list. Any other code
                    // reports 1, and either way the state goes back to Ready.
                    if (GCUDCPR_Packet.GCUDCP_RspCode.success(rswPacket.getRspCode())) {
                        Integer vendor = rswPacket.getVendor();
                        List<Integer> workouts = rswPacket.getSupportedWorkouts();
                        notifyGetSupportedWorkouts(0, vendor, workouts);
                    } else {
                        notifyGetSupportedWorkouts(1, null, null);
                    }
                    setState(new State_Ready());
                    break;
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                case send_user_data_rsp:
                    return unexpected(event);
                default:
                    Logger.assert_(event.name());
                    return unexpected(event);
            }
            return 0;
        }
    }

    /**
     * Collects issues that arrive one per packet. Each request creates a new state, so the list
     * starts empty every time. The same collection object is handed to listeners when the state
     * ends, and it is not added to afterwards because the state is dropped.
     */
    private class State_GettingIssues extends State {
        @NonNull
        final Array<FEUploadItemIssue> issues = new Array<>();

        @Override
        public String toString() {
            return "GettingIssues";
        }

        int handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case on_app_disconnect:
                    notifyGetIssuesResult(7, issues);
                    setState(new State_Ready());
                    break;
                case poll:
                    long pollCount = (long) args[0];
                    // No issue packet resets the poll count here, unlike chunk acks while
                    // uploading, so a count above 16 ends the whole listing with 6 and whatever
                    // issues arrived so far.
                    if (pollCount > 16) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifyGetIssuesResult(6, issues);
                        setState(new State_Ready());
                    }
                    break;
                case get_issues_cancel:
                    // The result 3 and the return to Ready happen whether or not the cancel write
                    // succeeded; `L.ie` only chooses info or error logging from `sent`.
                    boolean sent = sendCancelGetAllIssuesReq();
                    L.ie(sent, "handleEvent", event, "sendCancelGetAllIssuesReq", ToString.ok(sent));
                    notifyGetIssuesResult(3, issues);
                    setState(new State_Ready());
                    break;
                case send_item_cancel:
                case send_user_data_cancel:
                    return ignore(event);
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                case send_user_data_req:
                    return busy(event);
                case get_issues_rsp:
                    GCUDCPE_UploadIssuesPacket dcpePacket = (GCUDCPE_UploadIssuesPacket) args[0];
                    // Packet type 2 carries one issue, which is appended and reported as a running
                    // count. Type 0 ends with success and type 1 with failure, both passing the
                    // collected issues. Any other type is dropped and the state keeps waiting.
                    int issuesPacketType = dcpePacket.getUploadIssuesPacketType();
                    switch (issuesPacketType) {
                        case 2:
                            FEUploadItemIssue issue = dcpePacket.getUploadItemIssue();
                            if (issue != null) {
                                issues.add(issue);
                                notifyGetIssuesProgress(issues.size());
                            } else {
                                // A type-2 packet without an issue trips an assertion and adds
                                // nothing, leaving the count unchanged.
                                Logger.assert_("UploadIssuesPacketType type ISSUE had null issue");
                            }
                            break;
                        case 0:
                            L.i("handleEvent", event, issuesPacketType);
                            notifyGetIssuesResult(0, issues);
                            setState(new State_Ready());
                            break;
                        case 1:
                            L.e("handleEvent", event, issuesPacketType);
                            notifyGetIssuesResult(1, issues);
                            setState(new State_Ready());
                            break;
                    }
                    break;
                case get_supported_workouts_rsp:
                case send_user_data_rsp:
                    return unexpected(event);
                default:
                    Logger.assert_(event.name());
                    return unexpected(event);

            }
            return 0;
        }
    }

    /**
     * Runs the chunked upload. The device answers the begin request with op 31, which triggers the
     * first chunk. Each op 32 ack of the expected sequence number triggers the next chunk. Once
     * every byte is acked, `sendNextUploadChunk` sends the finish request, and op 33 completes the
     * upload.
     */
    private class State_UploadingItem extends State {

        @NonNull
        private final FEUploadItem uploadItem;
        /**
         * Sequence number of the chunk currently awaiting its ack; it starts at 0 and grows by one
         * per accepted ack.
         */
        private int chunkSequenceNumber = 0;
        /**
         * Size of the chunk in flight. It is added to `bytesSent` only when its ack arrives, so an
         * unacked chunk never counts as sent.
         */
        private int bytesSentInLastChunk = 0;
        /**
         * Acknowledged byte count, which is also the offset in the upload data where the next
         * chunk starts.
         */
        private int bytesSent = 0;

        public State_UploadingItem(@NonNull FEUploadItem uploadItem) {
            this.uploadItem = uploadItem;
        }

        @Override
        public String toString() {
            return "UploadingItem";
        }

        int handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case on_app_disconnect:
                    notifySendUploadItemResult(7, uploadItem);
                    setState(new State_Ready());
                    break;
                case poll:
                    long pollCount = (long) args[0];
                    // A count above 16 times out. Begin and chunk acks call `resetPollCount`, so
                    // the limit applies to each step rather than the whole upload. On counts
                    // divisible by 3 a processing-status request is written; its reply comes back
                    // as op 36.
                    if (pollCount > 16) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifySendUploadItemResult(6, uploadItem);
                        setState(new State_Ready());
                    } else if (pollCount % 3 == 0) {
                        sendGetUploadProcessingStatus();
                    }
                    break;
                case send_item_cancel:
                    // As with issues, the cancel result 3 and the return to Ready do not depend on
                    // whether the cancel write succeeded.
                    boolean sent = sendCancelUploadItemReq();
                    L.ie(sent, "handleEvent", event, "sendCancelUploadItemReq", ToString.ok(sent));
                    notifySendUploadItemResult(3, uploadItem);
                    setState(new State_Ready());
                    break;
                case get_issues_cancel:
                case send_user_data_cancel:
                    return ignore(event);
                case send_item_rsp:
                    GCUDCPR_ItemUploadPacket ipPacket = (GCUDCPR_ItemUploadPacket) args[0];
                    int rspCode = ipPacket.getRspCode();
                    int opCode = ipPacket.getOpCode();
                    switch (opCode) {
                        // Op 31 answers the begin request. A success response, error 0 and a
                        // matching item type lead to the first chunk; failing any of those checks
                        // reports 1 and returns to Ready.
                        case 31:
                            if (GCUDCPR_Packet.GCUDCP_RspCode.success(rspCode)) {
                                int errorCode = ipPacket.getError();
                                if (errorCode == 0) {
                                    Integer responseItemType = ipPacket.getItemType();
                                    int expectedItemType = uploadItem.getItemType();
                                    // `responseItemType` is an `Integer` compared with an `int`,
                                    // which unboxes it, so the null test must come first or a
                                    // missing item type would throw.
                                    if (responseItemType != null && responseItemType == expectedItemType) {
                                        if (sendNextUploadChunk()) {
                                            L.i("handleEvent", event, "OK");
                                            // Restarts the timeout window now that the device has
                                            // made progress.
                                            mPoller.resetPollCount();
                                        } else {
                                            L.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                            notifySendUploadItemResult(1, uploadItem);
                                            setState(new State_Ready());
                                        }
                                    } else {
                                        L.e("handleEvent", errorCode, "itemType mismatch actual=" + responseItemType, "expected=" + expectedItemType);
                                        notifySendUploadItemResult(1, uploadItem);
                                        setState(new State_Ready());
                                    }
                                } else {
                                    L.e("handleEvent", event, "errorCode", errorCode);
                                    notifySendUploadItemResult(1, uploadItem);
                                    setState(new State_Ready());
                                }
                            } else {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, uploadItem);
                                setState(new State_Ready());
                            }
                            break;
                        // Op 32 acks one chunk. Only the expected sequence number advances the
                        // counters; a mismatch fails the upload instead of resending.
                        case 32:
                            if (GCUDCPR_Packet.GCUDCP_RspCode.success(rspCode)) {
                                int errorCode = ipPacket.getError();
                                if (errorCode == 0) {
                                    int seqNumber = ipPacket.getSeqNumber();
                                    if (seqNumber == chunkSequenceNumber) {
                                        chunkSequenceNumber += 1;
                                        bytesSent += bytesSentInLastChunk;
                                        bytesSentInLastChunk = 0;
                                        if (sendNextUploadChunk()) {
                                            L.i("handleEvent", event, "OK");
                                            mPoller.resetPollCount();
                                            // Progress comes from acknowledged bytes. With 50
                                            // bytes of data and two 18-byte chunks acked,
                                            // bytesSent is 36, and 36 * 100.0 / 50 gives 72. After
                                            // the last ack it reaches 100 while the finish request
                                            // goes out.
                                            int progress = (int) (bytesSent * 100.0 / uploadItem.getUploadData().length);
                                            notifySendUploadItemProgress(progress);
                                        } else {
                                            L.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                            notifySendUploadItemResult(1, uploadItem);
                                            setState(new State_Ready());
                                        }
                                    } else {
                                        L.e("handleEvent", errorCode, "sequence number mismatch actual=" + seqNumber, "expected=" + chunkSequenceNumber);
                                        notifySendUploadItemResult(1, uploadItem);
                                        setState(new State_Ready());
                                    }
                                } else {
                                    L.e("handleEvent", event, "errorCode", errorCode);
                                    notifySendUploadItemResult(1, uploadItem);
                                    setState(new State_Ready());
                                }
                            } else {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, uploadItem);
                                setState(new State_Ready());
                            }
                            break;
                        // Op 33 answers the finish request; a matching item type is the only path
                        // in this switch that reports success 0.
                        case 33:
                            if (GCUDCPR_Packet.GCUDCP_RspCode.success(rspCode)) {
                                int errorCode = ipPacket.getError();
                                if (errorCode == 0) {
                                    Integer responseItemType = ipPacket.getItemType();
                                    int expectedItemType = uploadItem.getItemType();
                                    if (responseItemType != null && responseItemType == expectedItemType) {
                                        notifySendUploadItemResult(0, uploadItem);
                                        L.i("handleEvent", event, "SUCCESS");
                                        setState(new State_Ready());
                                    } else {
                                        L.e("handleEvent", errorCode, "itemType mismatch actual=" + responseItemType, "expected=" + expectedItemType);
                                        notifySendUploadItemResult(1, uploadItem);
                                        setState(new State_Ready());
                                    }
                                } else {
                                    L.e("handleEvent", event, "errorCode", errorCode);
                                    notifySendUploadItemResult(1, uploadItem);
                                    setState(new State_Ready());
                                }
                            } else {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, uploadItem);
                                setState(new State_Ready());
                            }
                            break;
                        // Replies with these op codes are only logged and change no counter or
                        // state.
                        case 0:
                        case 1:
                        case 11:
                        case 35:
                        case 51:
                        case 52:
                            L.v("handleEvent", event, "ignoring", opCode);
                            break;
                        // Op 36 carries the processing progress requested on poll ticks;
                        // `notifySendUploadItemProgress` drops values outside 0..100.
                        case 36:
                            int progress = ipPacket.getProcessingProgress();
                            notifySendUploadItemProgress(progress);
                            break;
                    }
                    break;
                // Event packets report to listeners but do not change state. After event code 12
                // (result 0) or 11 (result 1), the state keeps waiting until an op 33 reply, a
                // cancel, a disconnect or a timeout ends it.
                case send_item_event:
                    GCUDCPE_ItemUploadPacket iuPacket = (GCUDCPE_ItemUploadPacket) args[0];
                    int evCode = iuPacket.getEventCode();
                    switch (evCode) {
                        case 12:
                            notifySendUploadItemResult(0, uploadItem);
                            break;
                        case 11:
                            notifySendUploadItemResult(1, uploadItem);
                            break;
                        case 13:
                            int uploadProgress = iuPacket.getUploadProgress();
                            notifySendUploadItemProgress(uploadProgress);
                            break;
                        default:
                            L.e("handleEvent", event, "unexpected eventCode", evCode);
                            break;
                    }
                    break;
                case send_user_data_req:
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_user_data_rsp:
                    return unexpected(event);
                default:
                    Logger.assert_(event.name());
                    return unexpected(event);

            }
            return 0;
        }

        /**
         * Sends the chunk that starts at `bytesSent`, or the finish request once nothing remains.
         * For 40 bytes that is chunks of 18, 18 and 4 with sequence numbers 0, 1 and 2, then
         * finish. It returns false on a negative remainder or a failed write.
         */
        private boolean sendNextUploadChunk() {
            int remainingBytes = uploadItem.getUploadData().length - bytesSent;
            if (remainingBytes < 0) {
                L.e("sendNextUploadChunk invalid bytesRemaining", remainingBytes);
                return false;
            } else if (remainingBytes == 0) {
                if (sendFinishMessage(uploadItem)) {
                    L.i("sendNextUploadChunk sendFinishMessage OK");
                    return true;
                } else {
                    L.e("sendNextUploadChunk sendFinishMessage FAILED");
                    return false;
                }
            } else {
                int maxChunkDataLength = 18;
                int chunkDataLength = Math.min(remainingBytes, maxChunkDataLength);
                // Recorded before the write so the matching op 32 ack can add it to `bytesSent`;
                // if the write fails, the caller ends the upload.
                bytesSentInLastChunk = chunkDataLength;
                // Copies bytes from `bytesSent` up to, but not including, `bytesSent +
                // chunkDataLength`.
                byte[] chunkData = Arrays.copyOfRange(uploadItem.getUploadData(), bytesSent, bytesSent + chunkDataLength);
                byte[] packet = GCUDCPR_ItemUploadPacket.encodeSendChunkReq(chunkSequenceNumber, chunkData);
                return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
            }
        }
    }

    //-----------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------

    public FEUserDataControlPointHelper(@NonNull ControlPointHelper.Observer observer, @NonNull BTLECharacteristic.Type charType) {
        super(observer, charType);

        // Going through `setState` rather than the field default also stops the poller and sets
        // the log prefix.
        setState(new State_Ready());
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Only `State_GettingIssues` acts on this event; every other state ignores it, and the return
     * code is discarded.
     */
    @Override
    public void cancelGetIssues() {
        L.i("cancelGetAllIssues");
        synchronized (ML) {
            getState().handleEvent(Event.get_issues_cancel);
        }
    }

    /**
     * Only `State_UploadingItem` acts on this event; every other state ignores it.
     */
    @Override
    public void cancelSendUploadItem() {
        L.i("cancelUploadItem");
        synchronized (ML) {
            getState().handleEvent(Event.send_item_cancel);
        }
    }

    /**
     * Only `State_SendingUserData` acts on this event; every other state ignores it.
     */
    @Override
    public void cancelSendUserData() {
        L.i("cancelUserDataUpload");
        synchronized (ML) {
            getState().handleEvent(Event.send_user_data_cancel);
        }
    }

    /**
     * Maps each reply or event packet type to its `Event`. `GCUDCPE_UserInfoInEffectPacket`
     * notifies listeners directly, without the lock or the state, so it is reported in any state.
     * Packet types not listed are dropped.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type packetType = packet.getType();
        switch (packetType) {
            case GCUDCPR_UserDataInputPacket:
                synchronized (ML) {
                    getState().handleEvent(Event.send_user_data_rsp, packet);
                }
                break;
            case GCUDCPR_RequestSupportedWorkoutPacket:
                synchronized (ML) {
                    getState().handleEvent(Event.get_supported_workouts_rsp, packet);
                }
                break;
            // This packet type needs no state, so it is forwarded without taking `ML`.
            case GCUDCPE_UserInfoInEffectPacket:
                notifyUserDataInEffect();
                break;
            case GCUDCPE_UploadIssuesPacket:
                synchronized (ML) {
                    getState().handleEvent(Event.get_issues_rsp, packet);
                }
                break;
            case GCUDCPR_ItemUploadPacket:
                synchronized (ML) {
                    getState().handleEvent(Event.send_item_rsp, packet);
                }
                break;
            case GCUDCPE_ItemUploadPacket:
                synchronized (ML) {
                    getState().handleEvent(Event.send_item_event, packet);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns the state's code: 0 when accepted, 2 when busy, 4 when the request write failed.
     */
    @Override
    public int sendGetIssues() {
        L.i("sendGetIssues");
        synchronized (ML) {
            return getState().handleEvent(Event.get_issues_req);
        }
    }

    @Override
    public int sendGetSupportedWorkouts() {
        L.i("sendGetSupportedWorkouts");
        synchronized (ML) {
            return getState().handleEvent(Event.get_supported_workouts_req);
        }
    }

    /**
     * Every argument may be null; they travel through the event arguments to
     * `GCUDCPR_UserDataInputPacket.encodeRequest` unchanged.
     */
    @Override
    public int sendUserData(@Nullable Weight weight, @Nullable Integer age, @Nullable GymConnUserData.FEGender gender, @Nullable String userName) {
        L.i("sendUserData", weight, age, gender, userName);
        synchronized (ML) {
            return getState().handleEvent(Event.send_user_data_req, weight, age, gender, userName);
        }
    }

    @Override
    public int sendUploadItem(@NonNull FEUploadItem uploadItem) {
        L.i("sendUploadItem", uploadItem);
        synchronized (ML) {
            return getState().handleEvent(Event.send_item_req, uploadItem);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Announces the user-data control point capability once the device connects, after the base
     * class has done its own connect handling.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FEUserDataControlPoint);
    }

    /**
     * Turns a lost connection into result 7 for whichever operation is waiting and returns to
     * Ready; in Ready the event is ignored.
     */
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        synchronized (ML) {
            getState().handleEvent(Event.on_app_disconnect);
        }
    }

    /**
     * All notify methods follow this pattern. They log, skip the post when no listener is
     * registered, and otherwise post a runnable to `mCallbackHandler`. Listener callbacks
     * therefore run from that handler later, not inside `handleEvent` while `ML` is held.
     */
    private void notifyGetIssuesProgress(final int issueCount) {
        L.i("notifyGetIssuesProgress", issueCount);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onGetIssuesProgress(issueCount);
                }
            }
        });
    }

    /**
     * `issues` is the state's live collection, not a copy; it is read when the runnable runs.
     */
    private void notifyGetIssuesResult(final int result, @NonNull final Collection<FEUploadItemIssue> issues) {
        L.i("notifyGetIssuesResult", result, issues.size());

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onGetIssuesResult(result, issues);
                }
            }
        });
    }

    /**
     * `vendor` and `supported` are non-null only with result 0.
     */
    private void notifyGetSupportedWorkouts(final int result, @Nullable final Integer vendor, @Nullable final List<Integer> supported) {
        L.i("notifyGetSupportedWorkouts", result, vendor);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onGetSupportedWorkoutsResult(result, vendor, supported);
                }
            }
        });
    }

    /**
     * The same item object the upload was started with is passed back, so listeners can tell which
     * upload finished.
     */
    private void notifySendUploadItemResult(final int result, @NonNull final FEUploadItem uploadItem) {
        L.i("notifySendUploadItemResult", result, uploadItem);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onSendUploadItemResult(result, uploadItem);
                }
            }
        });
    }

    /**
     * Values outside 0..100 are logged and dropped before any listener sees them.
     */
    private void notifySendUploadItemProgress(final int progressPercent) {
        if (progressPercent < 0 || progressPercent > 100) {
            L.e("notifySendUploadItemProgress invalid progressPercent", progressPercent);
            return;
        }

        L.v("notifySendUploadItemProgress", progressPercent);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onSendUploadItemProgress(progressPercent);
                }
            }
        });
    }

    private void notifySendUserDataResult(final int result) {
        L.i("notifySendUserDataResult", result);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onSendUserDataResult(result);
                }
            }
        });
    }

    /**
     * Called directly from `processPacket`, independent of the current state.
     */
    private void notifyUserDataInEffect() {
        L.i("notifyUserDataInEffect");

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onUserDataInEffect();
                }
            }
        });
    }

    /**
     * Like the other senders, it encodes a request, writes it with a fresh id from `nextPacketId`,
     * and reports whether the write succeeded.
     */
    private boolean sendBeginUploadReq(@NonNull FEUploadItem uploadItem) {
        L.i("sendBeginUploadReq", uploadItem);
        byte[] packet = GCUDCPR_ItemUploadPacket.encodeBeginUploadReq(uploadItem);
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    private boolean sendCancelGetAllIssuesReq() {
        L.i("sendCancelGetAllIssuesReq");
        byte[] packet = GCUDCPR_UploadIssuesPacket.encodeCancelReq();
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_UploadIssuesPacket, nextPacketId()).success();
    }

    private boolean sendCancelUploadItemReq() {
        L.i("sendCancelUploadItemReq");
        byte[] packet = GCUDCPR_ItemUploadPacket.encodeCancelReq();
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    private boolean sendFinishMessage(@NonNull FEUploadItem uploadItem) {
        L.i("sendFinishMessage");
        byte[] packet = GCUDCPR_ItemUploadPacket.encodeFinishUploadReq(uploadItem);
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    private boolean sendGetAllIssuesReq() {
        L.i("sendGetAllIssuesReq");
        byte[] packet = GCUDCPR_UploadIssuesPacket.encodeGetAllIssuesReq();
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_UploadIssuesPacket, nextPacketId()).success();
    }

    /**
     * Uses the `executeWriteCommand` overload without a packet id, as does `sendUserDataReq`.
     */
    private boolean sendGetSupportedWorkoutsReq() {
        L.i("sendGetSupportedWorkoutsReq");
        byte[] packet = GCUDCPR_RequestSupportedWorkoutPacket.encodeReq();
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_RequestSupportedWorkoutPacket).success();
    }

    /**
     * The poll handler ignores this result; a failed status write only means no op 36 progress
     * arrives for that tick.
     */
    private boolean sendGetUploadProcessingStatus() {
        L.i("sendGetUploadProcessingStatus");
        byte[] packet = GCUDCPR_ItemUploadPacket.encodeGetUploadProcessingStatusReq();
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    /**
     * The encoder may split the data into several packets, which are written in order. An empty
     * result returns false, and the loop stops at the first failed write, so earlier packets may
     * already have been sent.
     */
    private boolean sendUserDataReq(@Nullable Weight weight, @Nullable Integer age, @Nullable GymConnUserData.FEGender gender, @Nullable String userName) {

        Array<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(weight, age, gender, userName);
        if (packets.isEmpty()) {
            L.e("sendUserDataReq no packets");
            return false;
        }

        for (byte[] packet : packets) {
            if (!executeWriteCommand(packet, Packet.Type.GCUDCPR_UserDataInputPacket).success())
                return false;
        }
        return true;
    }

    /**
     * Callers already hold `ML`; Java monitors are reentrant, so locking again here is allowed.
     * Stopping the poller in Ready and restarting it otherwise is what makes poll ticks, and
     * therefore timeouts, happen only while a state is waiting.
     */
    private void setState(@NonNull State state) {
        synchronized (ML) {
            L.i("setState", ML.state, "to", state);
            ML.state = state;
            L.setPrefix(state.toString());
            if (state.isReady()) {
                mPoller.stop();
            } else {
                mPoller.restart();
            }
        }
    }

}
