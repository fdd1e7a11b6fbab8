/*
 * Runs activity and summary downloads over a BLE control point as a five-state machine, and passes
 * other control-point responses (erase, abort, stop, current summary, device time, activity
 * started and ended) to listeners. Public download calls, packets arriving through processPacket
 * and ticks from a one-second poller are all turned into events and passed to handleEvent, which
 * locks ML and dispatches to the handler for the current state. Summary parts are gathered in a
 * SummaryHelper and decoded into a sorted list when the device signals the end. Activity parts are
 * gathered per requested summary in an ActivityListHelper, which fetches the requested activities
 * one after another. Timeouts, disconnects, cancels and failed responses report a failure to
 * listeners and return to READY, which stops the poller and drops both helpers; listener callbacks
 * are posted to mCallbackHandler rather than called in place.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityEndedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityStartedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_EraseActivitiesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetCurrentSummaryPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetSummariesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_StopActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCP_Activity;
import com.ralrevio.connector.packets.txcp.TXCP_Summary;
import com.ralrevio.connector.util.Features;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles the activity and summary download control point packets.
 */
public class ActivityDownload_Helper extends ControlPointHelper implements ActivityDownload {
    
    private static final Logger L = new Logger("ActivityDownload_Helper");
    
    /**
     * Each of these four limits is 20000 ms, i.e. 20 seconds, and is compared in one waiting
     * state's timer_tick branch against the poller's count; since setState restarts the poller on
     * entering a waiting state and each accepted body part restarts it again, the count measures
     * time since the last state change or data part.
     */
    private static final int TIMEOUT_WAIT_SUMMARY_HEADER_MS = 20000;
    
    private static final int TIMEOUT_WAIT_SUMMARY_BODY_MS = 20000;
    
    /**
     * Despite its name, this is the limit checked while in WAIT_ACTIVITY_HEADER.
     */
    private static final long TIMEOUT_WAIT_HEADER_BODY_MS = 20000;
    
    private static final long TIMEOUT_WAIT_ACTIVITY_BODY_MS = 20000;
    
    /**
     * Created with a 1000 ms period; each run feeds timer_tick into handleEvent, so timeouts are
     * checked under the same ML lock as packet events. setState stops it on entering READY and
     * restarts it on entering a waiting state.
     */
    private final RunPoller mPoller;
    
    /**
     * CopyOnWriteArraySet keeps one entry for a listener added twice, and each posted notification
     * loop iterates a snapshot, so listeners may be added or removed while callbacks are running.
     */
    private final CopyOnWriteArraySet<ActivityDownload.Listener> mActivityDownloadListeners;
    
    public ActivityDownload_Helper(@NonNull ControlPointHelper.Observer observer, @NonNull BTLECharacteristic.Type pairingCharType) {
        super(observer, pairingCharType);
        mActivityDownloadListeners = new CopyOnWriteArraySet<>();
        mPoller = RunPoller.main(1000, "ActivityDownload_Helper", new Runnable() {
            @Override
            public void run() {
                // Ticks are excluded from handleEvent's verbose log so the once-a-second events
                // don't flood it; READY answers them with SUCCESS and does nothing.
                handleEvent(Event.timer_tick);
            }
        });
    }
    
    // ActivityDownload impl
    
    @Override
    public void addListener(ActivityDownload.Listener listener) {
        // Adding the same listener again leaves a single entry, so it is still called once per
        // notification.
        mActivityDownloadListeners.add(listener);
    }
    
    @Override
    public void removeListener(ActivityDownload.Listener listener) {
        mActivityDownloadListeners.remove(listener);
    }

    @Override
    public boolean isDownloading() {
        // True in any of the four waiting states, whether summaries or activities are being
        // fetched.
        synchronized (ML) {
            return !State.isReady(ML.state);
        }
    }

    @Override
    public boolean isDownloadingSummaries() {
        synchronized (ML) {
            return State.isDownloadingSummary(ML.state);
        }
    }

    @Override
    @NonNull
    public ActivityDownload.ActivityDownloadResult downloadSummaries() {
        // The result is the state machine's immediate answer: SUCCESS once the request is sent and
        // WAIT_SUMMARY_HEADER entered, or SUMMARY_DOWNLOAD_IN_PROGRESS or
        // ACTIVITY_DOWNLOAD_IN_PROGRESS if a download is already running; the summaries themselves
        // arrive later through onDownloadSummaries.
        L.i("downloadSummaries");
        return handleEvent(Event.user_get_summaries);
    }

    @Override
    public int getDownloadSummariesProgress() {
        // Returns -1 whenever no SummaryHelper exists, which covers READY, both activity states
        // and WAIT_SUMMARY_HEADER before a header is accepted; otherwise the percentage from
        // SummaryHelper.progress.
        synchronized (ML) {
            if (ML.summaryHelper != null) {
                return ML.summaryHelper.progress();
            }
            return -1;
        }
    }

    @Override
    public boolean isDownloadingActivities() {
        synchronized (ML) {
            return State.isDownloadingActivity(ML.state);
        }
    }

    @Override
    public ActivityDownload.ActivityDownloadResult downloadActivity(ActivityDownload.ActivitySummary summary) {
        L.i("downloadActivity", summary);
        // The single summary is wrapped in a one-element list so it follows the same path as
        // downloadActivities; the list is never empty, so the AssertionError in handleEvent_READY
        // can't be reached from here.
        List<ActivityDownload.ActivitySummary> summaries = new ArrayList<>();
        summaries.add(summary);
        return handleEvent(Event.user_get_activity, summaries);
    }

    @Override
    @NonNull
    public ActivityDownload.ActivityDownloadResult downloadActivities(@NonNull Collection<ActivitySummary> summaries) {
        L.i("downloadActivities", summaries);
        
        // An empty collection is rejected before reaching the state machine, because
        // handleEvent_READY throws AssertionError for an empty list.
        if (summaries.isEmpty()) {
            L.e("downloadActivities empty");
            return ActivityDownloadResult.ERROR;
        }
        
        // Copied into an ArrayList because handleEvent_READY casts params[0] to List; the
        // collection's iteration order becomes the download order.
        return handleEvent(Event.user_get_activity, new ArrayList<>(summaries));
    }
    
    @Override
    public PairNonNull<Integer, Integer> getDownloadActivitiesProgress() {
        // Returns null while no ActivityListHelper exists (READY or a summary download); otherwise
        // a pair of current-activity percent and overall batch percent, as computed in
        // ActivityListHelper.progress.
        synchronized (ML) {
            if (ML.activityHelper != null) {
                return ML.activityHelper.progress();
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean cancelDownload() {
        L.i("cancelDownload");
        // Sends user_abort through the state machine: in READY an abort packet is still written
        // and SUCCESS returned; in a waiting state listeners are also told USER_CANCELLED and the
        // state returns to READY. The boolean is the returned result's success().
        return handleEvent(Event.user_abort).success();
    }

    @Override
    public ActivitySummary getCurrentSummary() {
        // Returns the summary cached from the last successful get-current-summary response; a
        // successful stop-activity response clears it to null.
        synchronized (ML) {
            return ML.currentSummary;
        }
    }

    @Override
    public boolean sendGetCurrentSummary() {
        L.i("sendGetCurrentSummary");
        // Bypasses the state machine; the reply comes back through processPacket as a
        // TXCPR_GetCurrentSummaryPacket, which updates currentSummary and calls
        // onGetCurrentSummary. The boolean only reflects the write command.
        return executeWriteCommand(TXCPR_GetCurrentSummaryPacket.encodeRequest(), 
                                   Packet.Type.TXCPR_GetCurrentSummaryPacket).success();
    }

    @Override
    public boolean sendStopCurrentActivity() {
        L.i("sendStopCurrentActivity");
        // The reply is handled in processPacket, which on success clears currentSummary and passes
        // the summary from the reply to onStopCurrentActivity.
        return executeWriteCommand(TXCPR_StopActivityPacket.encodeRequest(),
                                   Packet.Type.TXCPR_StopActivityPacket).success();
    }

    @Override
    public boolean sendEraseActivities() {
        L.i("sendEraseActivities");
        // The device's answer reaches listeners through notifyEraseActivities; no download state
        // is involved.
        return executeWriteCommand(TXCPR_EraseActivitiesPacket.encodeRequest(), 
                                   Packet.Type.TXCPR_EraseActivitiesPacket).success();
    }
    
    // ControlPoint impl
    
    @Override
    protected void onDeviceConnected() {
        // The base class runs first; the ActivityDownload capability is then registered only when
        // feature flag 2 is enabled as well as the product type matching.
        super.onDeviceConnected();
        
        if (Features.isEnabled(2)) {
            /*
             * Only TICKR_X supports this.
             */

            if (getObserver().getProductType() == ProductType.WAHOO_TICKR_X) {
                registerCapability(Capability.CapabilityType.ActivityDownload);
            }
        }
        
        // Every connection sends the current time to the device; the reply is only logged in
        // processPacket.
        sendSetDeviceTime(TimeInstant.now());
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        // In any waiting state this reports CONNECTION_ERROR to listeners and returns to READY;
        // READY ignores it.
        handleEvent(Event.device_disconnected);
    }
    
    @Override
    protected void clearListeners() {
        mActivityDownloadListeners.clear();
    }
    
    // Packet processing
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Erase, abort, set-time, stop and current-summary replies and the activity started and
        // ended events go straight to listeners or the log, while summary and activity headers and
        // parts become state-machine events whose meaning depends on the current state.
        Packet.Type type = packet.getType();
        switch (type) {
        case TXCPR_EraseActivitiesPacket:
            notifyEraseActivities(((TXCPR_EraseActivitiesPacket) packet).success());
            break;
        case TXCPR_AbortOperationPacket:
            notifyAbort(((TXCPR_AbortOperationPacket) packet).success());
            break;
        case TXCPR_SetDeviceTimePacket:
            TXCPR_SetDeviceTimePacket tpacket = (TXCPR_SetDeviceTimePacket) packet;
            L.ie(tpacket.success(), tpacket);
            break;
        case TXCPR_GetSummariesPacket:
            handleEvent(Event.req_rsp_summaries_header, packet);
            break;
        case TXCPR_GetActivityPacket:
            handleEvent(Event.req_rsp_activity_header, packet);
            break;
        case TXCPE_SummariesPartPacket:
            TXCPE_SummariesPartPacket cpe = (TXCPE_SummariesPartPacket) packet;
            int sequenceNumber = cpe.getSequenceNumber();
            byte[] data = cpe.getData();
            // A part without data marks the end of the transfer and becomes
            // req_rsp_summaries_complete; otherwise the sequence number and bytes travel to
            // handleEvent as params[0] and params[1].
            if (data != null) {
                handleEvent(Event.req_rsp_summaries_body, sequenceNumber, data);
            } else {
                handleEvent(Event.req_rsp_summaries_complete);
            }
            break;
        case TXCPE_ActivityPartPacket:
            TXCPE_ActivityPartPacket acpe = (TXCPE_ActivityPartPacket) packet;
            int acsequenceNumber = acpe.getSequenceNumber();
            byte[] acdata = acpe.getData();
            // Same rule as for summary parts: null data means the activity transfer is complete.
            if (acdata != null) {
                handleEvent(Event.req_rsp_activity_body, acsequenceNumber, acdata);
            } else {
                handleEvent(Event.req_rsp_activity_complete);
            }
            break;
        case TXCPR_StopActivityPacket:
            TXCPR_StopActivityPacket spacket = (TXCPR_StopActivityPacket) packet;
            // On success the cached current summary is cleared and the summary carried by the
            // reply goes to listeners; on failure listeners get false and null.
            if (spacket.success()) {
                ML.currentSummary = null;
                notifyStopCurrentActivity(true, spacket.getSummary());
            } else {
                notifyStopCurrentActivity(false, null);
            }
            break;
        case TXCPR_GetCurrentSummaryPacket:
            TXCPR_GetCurrentSummaryPacket cpacket = (TXCPR_GetCurrentSummaryPacket) packet;
            // Only a successful reply replaces the cached summary; a failed one leaves the
            // previous value in place.
            if (cpacket.success()) {
                ML.currentSummary = cpacket.getSummary();
                notifyGetCurrentSummary(true, ML.currentSummary);
            } else {
                notifyGetCurrentSummary(false, null);
            }
            break;
        case TXCPE_ActivityStartedPacket:
            notifyActivityStarted(((TXCPE_ActivityStartedPacket) packet).getSummary());
            break;
        case TXCPE_ActivityEndedPacket:
            TXCPE_ActivityEndedPacket epacket = (TXCPE_ActivityEndedPacket) packet;
            notifyActivityEnded(epacket.getStartTime(), epacket.getActivityCloseReason(), epacket.getActivitySaveState());
            break;
        default:
            break;
        }
    }
    
    // State machine

    @NonNull
    private ActivityDownload.ActivityDownloadResult error(int event) {
        // Logs and returns ERROR without changing state, so an unexpected packet leaves the
        // running download and its timeout untouched.
        L.e("Unexpected event", event, "in state", getState());
        return ActivityDownloadResult.ERROR;
    }

    private int getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    @NonNull
    private ActivityDownload.ActivityDownloadResult goto_READY(@NonNull ActivityDownload.ActivityDownloadResult result) {
        // Callers must send any failure notification that uses ML.activityHelper or
        // ML.summaryHelper before calling this, because setState(READY) sets both to null. The
        // given result is returned unchanged so handlers can end with return goto_READY(...).
        L.de(result.success(), "goto_READY", result);
        setState(State.READY);
        releaseExclusiveMode(true);
        return result;
    }

    @NonNull
    private ActivityDownload.ActivityDownloadResult handleEvent(@Event.EventEnum int event, @NonNull Object... params) {
        synchronized (ML) {
        @State.StateEnum int state = getState();
        
        if (event != Event.timer_tick) {
            L.v("handleEvent", event, "in", state);
        }
        
        switch (state) {
        case State.READY:
            return handleEvent_READY(event, params);
        case State.WAIT_SUMMARY_HEADER:
            return handleEvent_WAIT_SUMMARY_HEADER(event, params);
        case State.WAIT_SUMMARY_BODY:
            return handleEvent_WAIT_SUMMARY_BODY(event, params);
        case State.WAIT_ACTIVITY_HEADER:
            return handleEvent_WAIT_ACTIVITY_HEADER(event, params);
        case State.WAIT_ACTIVITY_BODY:
            return handleEvent_WAIT_ACTIVITY_BODY(event, params);
        default:
            // An unknown state value is reported through Logger.assert_ and answered with ERROR.
            Logger.assert_(state);
            return ActivityDownloadResult.ERROR;
        }
        }
    }

    /**
     * Waiting for user actions.
     */
    @NonNull
    private ActivityDownload.ActivityDownloadResult handleEvent_READY(@Event.EventEnum int event, @NonNull Object[] params) {
        // In READY, download replies from the device are errors except a summaries-complete, which
        // is only ignored; user requests start a download or send an abort.
        synchronized (ML) {
            switch (event) {
            case Event.req_rsp_summaries_header:
                return error(event);
            case Event.req_rsp_summaries_body:
                return error(event);
            case Event.req_rsp_summaries_complete:
                return ignore(event);
            case Event.req_rsp_activity_header:
                return error(event);
            case Event.req_rsp_activity_body:
                return error(event);
            case Event.req_rsp_activity_complete:
                return error(event);
            case Event.timer_tick:
                return ActivityDownloadResult.SUCCESS;
            case Event.device_disconnected:
                return ignore(event);
            case Event.user_get_summaries:
                // requestExclusiveMode returns true in this class, so the request is always sent.
                // Progress 0 is reported before any header; the write result isn't checked, so a
                // header that never arrives is ended by the 20-second header timeout.
                if (requestExclusiveMode(false)) {
                    sendGetSummariesPacket();
                    notifyGetSummariesProgress(0);
                    setState(State.WAIT_SUMMARY_HEADER);
                    return ActivityDownloadResult.SUCCESS;
                } else {
                    return ActivityDownloadResult.BUSY;
                }
            case Event.user_get_activity:
                // Only the first summary is requested now; the rest follow one at a time from
                // WAIT_ACTIVITY_BODY. The helper is built and the state changed only after a
                // successful write, so a failed write stays in READY with nothing to clean up.
                List<ActivitySummary> summaries = (List< ActivitySummary>) params[0];
                if (!summaries.isEmpty()) {
                    ActivitySummary firstSummary = summaries.get(0);
                    if (sendGetActivityPacket(firstSummary)) {
                        ML.activityHelper = new ActivityListHelper(summaries);
                        setState(State.WAIT_ACTIVITY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                        
                    } else {
                        L.e("sendGetActivityPacket FAILED");
                        return ActivityDownloadResult.CONNECTION_ERROR;
                    }
                }
                // Reached only with an empty list, which both public download methods prevent.
                throw new AssertionError("Empty summaries");
            case Event.user_abort:
                // An abort is sent even when nothing is downloading; the device's reply reaches
                // listeners through notifyAbort in processPacket.
                sendAbortPacket();
                return ActivityDownloadResult.SUCCESS;
            default:
                // Unknown event values are reported through Logger.assert_ and answered with
                // ERROR.
                Logger.assert_(event);
                return ActivityDownloadResult.ERROR;
            }
        }
    }

    /**
     * Waiting for the summaries download to start.
     */
    @NonNull
    private ActivityDownload.ActivityDownloadResult handleEvent_WAIT_SUMMARY_HEADER(@Event.EventEnum int event, @NonNull Object[] params) {
        synchronized (ML) {
            switch (event) {
            case Event.req_rsp_summaries_header:
                TXCPR_GetSummariesPacket packet = (TXCPR_GetSummariesPacket) params[0];
                if (packet.success()) {
                    // Only formats 0 and 1 are accepted; any other value aborts the transfer on
                    // the device and ends with UNRECOGNIZED_FORMAT.
                    int format = packet.getFormat();
                    
                    switch (format) {
                    case 0:
                    case 1:
                        // The summary count from the header is the progress denominator; progress
                        // 1 signals an accepted header before any part arrives.
                        ML.summaryHelper = new SummaryHelper(packet.getSummaryCount());
                        notifyGetSummariesProgress(1);
                        setState(State.WAIT_SUMMARY_BODY);
                        return ActivityDownloadResult.SUCCESS;
                    default:
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                        L.e("handleEvent_WAIT_SUMMARY_HEADER format=" + format);
                        return goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                    }
                    
                } else {
                    // A header reporting failure ends the download without sending an abort.
                    notifyGetSummariesFailed(ActivityDownloadResult.DEVICE_ERROR);
                    return goto_READY(ActivityDownloadResult.DEVICE_ERROR);
                }
            case Event.req_rsp_summaries_body:
                return error(event);
            case Event.req_rsp_summaries_complete:
                // An end-of-transfer marker arriving before any header also counts as
                // DEVICE_ERROR.
                notifyGetSummariesFailed(ActivityDownloadResult.DEVICE_ERROR);
                return goto_READY(ActivityDownloadResult.DEVICE_ERROR);
            case Event.req_rsp_activity_header:
                return error(event);
            case Event.req_rsp_activity_body:
                return error(event);
            case Event.req_rsp_activity_complete:
                return error(event);
            case Event.timer_tick:
                long pollCountMs = mPoller.getPollCountMs();
                // Logs a Still line whenever the count is a multiple of 5000 ms, for example at
                // 5000, 10000 and 15000, before the 20000 ms limit ends the wait.
                if (pollCountMs % 5000 == 0) L.i("Still", getState());
                if (pollCountMs >= TIMEOUT_WAIT_SUMMARY_HEADER_MS) {
                    // A timeout aborts the operation on the device as well as locally, then
                    // reports TIMEOUT.
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownloadResult.TIMEOUT);
                    return goto_READY(ActivityDownloadResult.TIMEOUT);
                }
                return ActivityDownloadResult.SUCCESS;
            case Event.device_disconnected:
                notifyGetSummariesFailed(ActivityDownloadResult.CONNECTION_ERROR);
                return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
            case Event.user_get_summaries:
                // A second request during a download is refused without disturbing the one in
                // progress.
                return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
            case Event.user_get_activity:
                return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
            case Event.user_abort:
                // Cancelling sends an abort to the device and reports USER_CANCELLED before
                // returning to READY.
                sendAbortPacket();
                notifyGetSummariesFailed(ActivityDownloadResult.USER_CANCELLED);
                return goto_READY(ActivityDownloadResult.USER_CANCELLED);
            }
        }
        
        // Reached only for an event value none of the cases match, since every case returns.
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Waiting for the summaries download to complete.
     */
    @NonNull
    private ActivityDownload.ActivityDownloadResult handleEvent_WAIT_SUMMARY_BODY(@Event.EventEnum int event, @NonNull Object[] params) {
        synchronized (ML) {
            switch (event) {
            case Event.req_rsp_summaries_header:
                return error(event);
            case Event.req_rsp_summaries_body:
                
                // summaryHelper is non-null here because it is created when the header moves the
                // state into WAIT_SUMMARY_BODY; the Integer is unboxed for the comparison below.
                Integer sequenceNumber = (Integer) params[0];
                byte[] data = (byte[]) params[1];
                // The first part must carry sequence 0, the counter's initial value; any gap or
                // repeat aborts with OUT_OF_SEQUENCE_ERROR.
                boolean isExpected = ML.summaryHelper.nextExpectedSequenceNumber == sequenceNumber;
                L.ve(isExpected, "sequence", sequenceNumber, ML.summaryHelper.nextExpectedSequenceNumber);
                
                if (!isExpected ) {
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                    return goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                }
                // The counter wraps at 8 bits: 255 plus one is 256, masked to 0, so a long
                // transfer expects 254, 255, 0, 1 and so on.
                ML.summaryHelper.nextExpectedSequenceNumber++;
                ML.summaryHelper.nextExpectedSequenceNumber &= 0xFF;
                
                ML.summaryHelper.write(data);
                // Restarting the poller after each accepted part resets the count, so the body
                // timeout limits the gap between parts rather than the whole transfer.
                mPoller.restart();
                notifyGetSummariesProgress(ML.summaryHelper.progress());
                return ActivityDownloadResult.SUCCESS;
            case Event.req_rsp_summaries_complete:
                
                // All buffered bytes are decoded at once; null means the byte count or a record
                // failed to decode.
                List<ActivitySummary> summaries = ML.summaryHelper.build();
                
                if (summaries != null) {
                    // Progress is forced to 100 before the list is delivered, then the state
                    // returns to READY.
                    notifyGetSummariesProgress(100);
                    notifyGetSummaries(summaries);
                    return goto_READY(ActivityDownloadResult.SUCCESS);
                } else {
                    notifyGetSummariesFailed(ActivityDownloadResult.DECODING_ERROR);
                    return goto_READY(ActivityDownloadResult.DECODING_ERROR);
                }
                
            case Event.req_rsp_activity_header:
                return error(event);
            case Event.req_rsp_activity_body:
                return error(event);
            case Event.req_rsp_activity_complete:
                return error(event);
            case Event.timer_tick:
                long pollCountMs = mPoller.getPollCountMs();
                // Same tick handling as WAIT_SUMMARY_HEADER, measured against the summary body
                // limit.
                if (pollCountMs % 5000 == 0) L.i("Still", getState());
                if (pollCountMs >= TIMEOUT_WAIT_SUMMARY_BODY_MS) {
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownloadResult.TIMEOUT);
                    return goto_READY(ActivityDownloadResult.TIMEOUT);
                }
                return ActivityDownloadResult.SUCCESS;
            case Event.device_disconnected:
                // The partial buffer is dropped when setState(READY) clears summaryHelper.
                notifyGetSummariesFailed(ActivityDownloadResult.CONNECTION_ERROR);
                return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
            case Event.user_get_summaries:
                return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
            case Event.user_get_activity:
                return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
            case Event.user_abort:
                sendAbortPacket();
                notifyGetSummariesFailed(ActivityDownloadResult.USER_CANCELLED);
                return goto_READY(ActivityDownloadResult.USER_CANCELLED);
            }
        }
        
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Waiting for the activity download to start.
     */
    @NonNull
    private ActivityDownload.ActivityDownloadResult handleEvent_WAIT_ACTIVITY_HEADER(@Event.EventEnum int event, @NonNull Object[] params) {
        synchronized (ML) {
            switch (event) {
            case Event.req_rsp_summaries_header:
                return error(event);
            case Event.req_rsp_summaries_body:
                return error(event);
            case Event.req_rsp_summaries_complete:
                return error(event);
            case Event.req_rsp_activity_header:
                // activityHelper is non-null here because it is set just before entering
                // WAIT_ACTIVITY_HEADER.
                TXCPR_GetActivityPacket packet = (TXCPR_GetActivityPacket) params[0];
                
                if (packet.success()) {
                    
                    int format = packet.getFormat();
                    switch (format) {
                    case 0:
                    case 1:
                    
                        // The reply must describe the activity at the head of the list: its start
                        // time is compared with the requested summary's, and a mismatch aborts
                        // with UNEXPECTED_ACTIVITY.
                        ActivityHelper currentHelper = ML.activityHelper.currentHelper();
                        ActivitySummary requestedSummary = currentHelper.summary;
                        TimeInstant requested = requestedSummary.getStartTime();
                        TimeInstant returned = packet.getStartTime();

                        if (returned.equals(requested)) {
                            // The reported size becomes the denominator of this activity's byte
                            // progress.
                            currentHelper.totalBytes = packet.getSize();
                            setState(State.WAIT_ACTIVITY_BODY);
                            return ActivityDownloadResult.SUCCESS;
                        } else {
                            sendAbortPacket();
                            // ActivityListHelper.notifyGetActivityFailed reports the result for
                            // every summary still in the list, including the current one, so one
                            // failure ends the whole batch.
                            ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.UNEXPECTED_ACTIVITY);
                            L.e("handleEvent_WAIT_ACTIVITY_HEADER expected="+requested+" actual="+returned);
                            return goto_READY(ActivityDownloadResult.UNEXPECTED_ACTIVITY);
                        }
                    default:
                        sendAbortPacket();
                        ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                        L.e("handleEvent_WAIT_ACTIVITY_HEADER format=" + format);
                        return goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                    }

                } else {
                    // A failed header ends the batch without sending an abort.
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.DEVICE_ERROR);
                    return goto_READY(ActivityDownloadResult.DEVICE_ERROR);
                }
            case Event.req_rsp_activity_body:
                return error(event);
            case Event.req_rsp_activity_complete:
                return error(event);
            case Event.timer_tick:
                long pollCountMs = mPoller.getPollCountMs();
                if (pollCountMs % 5000 == 0) L.i("Still", getState());
                // Same five-second logging and abort-on-limit as the summary states.
                if (pollCountMs >= TIMEOUT_WAIT_HEADER_BODY_MS) {
                    sendAbortPacket();
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.TIMEOUT);
                    return goto_READY(ActivityDownloadResult.TIMEOUT);
                }
                return ActivityDownloadResult.SUCCESS;
            case Event.device_disconnected:
                // Every remaining summary, current one included, gets CONNECTION_ERROR.
                ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
            case Event.user_get_summaries:
                return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case Event.user_get_activity:
                return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case Event.user_abort:
                sendAbortPacket();
                ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.USER_CANCELLED);
                return goto_READY(ActivityDownloadResult.USER_CANCELLED);
            }
        }
        
        // Reached only for an event value none of the cases match.
        throw new AssertionError("Unexpected enum constant " + event);
    }
    

    /**
     * Waiting for the activity download to complete.
     */
    @NonNull
    private ActivityDownload.ActivityDownloadResult handleEvent_WAIT_ACTIVITY_BODY(@Event.EventEnum int event, @NonNull Object[] params) {
        synchronized (ML) {
            switch (event) {
            case Event.req_rsp_summaries_header:
                return error(event);
            case Event.req_rsp_summaries_body:
                return error(event);
            case Event.req_rsp_summaries_complete:
                return error(event);
            case Event.req_rsp_activity_header:
                return error(event);
            case Event.req_rsp_activity_body:
                
                Integer sequenceNumber = (Integer) params[0];
                byte[] data = (byte[]) params[1];
                
                // Each ActivityHelper has its own counter starting at 0, so numbering restarts
                // with every requested activity; the same 8-bit wrap as for summaries applies.
                ActivityHelper currentHelper = ML.activityHelper.currentHelper();
                boolean isExpected = currentHelper.nextExpectedSequenceNumber == sequenceNumber;

                if (isExpected ) {
                    L.v("sequenceNumber", sequenceNumber);
                    currentHelper.nextExpectedSequenceNumber++;
                    currentHelper.nextExpectedSequenceNumber &= 0xFF;
                } else {
                    L.e("unexpected sequenceNumber exp=", currentHelper.nextExpectedSequenceNumber, "rcvd=", sequenceNumber);
                    sendAbortPacket();
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                    return goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                }
                
                currentHelper.write(data);
                // Resets the body timeout after each accepted part.
                mPoller.restart();
                
                // Pairs the current activity's byte percentage with the overall batch percentage.
                notifyDownloadActivityProgress(currentHelper.summary, ML.activityHelper.progress());
                return ActivityDownloadResult.SUCCESS;
            case Event.req_rsp_activity_complete:

                // The finished helper is removed before progress is read, so it counts as done;
                // for example with 2 activities, after the first completes the pair is (0, 50),
                // since the next one has no size yet.
                ActivityHelper completeHelper = ML.activityHelper.popHelper();
                ActivitySummary requestedSummary = completeHelper.summary;
                ActivityDownload.Activity activity = completeHelper.build();
                if (activity != null) {
                    notifyDownloadActivityProgress(requestedSummary, ML.activityHelper.progress());

                    notifyDownloadActivity(requestedSummary, activity);
                } else {
                    // A decoding failure is reported for this summary alone, through the outer
                    // notifyGetActivityFailed, and the batch goes on with the next activity.
                    notifyGetActivityFailed(requestedSummary, ActivityDownloadResult.DECODING_ERROR);
                }
                // An empty list means the batch is finished; otherwise the new head is requested
                // and the state goes back to WAIT_ACTIVITY_HEADER, which restarts the poller for
                // the header wait.
                if (ML.activityHelper.isDone()) {
                    return goto_READY(ActivityDownloadResult.SUCCESS);
                } else {
                    ActivitySummary currentSummary = ML.activityHelper.currentSummary();
                    if (sendGetActivityPacket(currentSummary)) {
                        setState(State.WAIT_ACTIVITY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        L.e("sendGetActivityPacket FAILED");
                        // The failed request's summary is still in the list, so it is among those
                        // reported.
                        ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                        return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
                    }
                }

            case Event.timer_tick:
                long pollCountMs = mPoller.getPollCountMs();
                if (pollCountMs % 5000 == 0) L.i("Still", getState());
                // Same tick handling, measured against the activity body limit.
                if (pollCountMs >= TIMEOUT_WAIT_ACTIVITY_BODY_MS) {
                    sendAbortPacket();
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.TIMEOUT);
                    return goto_READY(ActivityDownloadResult.TIMEOUT);
                }
                return ActivityDownloadResult.SUCCESS;
            case Event.device_disconnected:
                ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
            case Event.user_get_summaries:
                return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case Event.user_get_activity:
                return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
            case Event.user_abort:
                sendAbortPacket();
                ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.USER_CANCELLED);
                return goto_READY(ActivityDownloadResult.USER_CANCELLED);
            }
        }
        
        throw new AssertionError("Unexpected enum constant " + event);
    }

    @NonNull
    private ActivityDownload.ActivityDownloadResult ignore(int event) {
        // Unlike error, this logs at debug level and reports SUCCESS.
        L.d("Ignoring event", event, "in state", getState());
        return ActivityDownloadResult.SUCCESS;
    }
    
    /**
     * Returns the previous state and acts only on a real change, so setting the current state
     * neither logs nor restarts the poller. Entering READY stops the poller and drops both
     * helpers; entering any waiting state restarts the poller, starting that state's timeout from
     * zero.
     */
    private int setState(@State.StateEnum int newState) {
        synchronized (ML) {
            int oldState = ML.state;
            if (ML.state != newState) {
                ML.state = newState;
                L.i("setState", oldState, ">>", newState);
                // The state name becomes the logger prefix, so later log lines show which state
                // they came from.
                L.setPrefix(State.toString(newState));
                if (newState == State.READY) {
                    mPoller.stop();
                    ML.activityHelper = null;
                    ML.summaryHelper = null;
                } else {
                    mPoller.restart();
                }
            }
            return oldState;
        }
    }
    
    // Commands
    
    private void sendGetSummariesPacket() {
        L.i("sendGetSummariesPacket");
        // The write result is discarded; the header timeout covers a request that never gets a
        // reply.
        executeWriteCommand(TXCPR_GetSummariesPacket.encodeRequest(), 
                            Packet.Type.TXCPR_GetSummariesPacket);
    }
    
    private boolean sendGetActivityPacket(@NonNull ActivitySummary summary) {
        L.i("sendGetActivityPacket", summary);
        // The request is encoded from the summary, and the header reply's start time is later
        // checked against this same summary.
        return executeWriteCommand(TXCPR_GetActivityPacket.encodeRequest(summary), 
                                   Packet.Type.TXCPR_GetActivityPacket).success();
        
    }
    
    private boolean sendAbortPacket() {
        L.i("sendAbortPacket");
        // Used on the abort paths; the device's reply arrives separately as a
        // TXCPR_AbortOperationPacket.
        return executeWriteCommand(TXCPR_AbortOperationPacket.encodeRequest(), 
                                   Packet.Type.TXCPR_AbortOperationPacket).success();
    }
    
    private boolean sendSetDeviceTime(@NonNull TimeInstant time) {
        L.i("sendSetDeviceTime", time);
        return executeWriteCommand(TXCPR_SetDeviceTimePacket.encodeRequest(time), 
                                   Packet.Type.TXCPR_SetDeviceTimePacket).success();
    }
    
    @SuppressWarnings("unused")
    private boolean sendGetDeviceTime() {
        L.i("sendGetDeviceTime");
        return executeWriteCommand(TXCPR_GetDeviceTimePacket.encodeRequest(), 
                                   Packet.Type.TXCPR_GetDeviceTimePacket).success();
    }
    
    private boolean requestExclusiveMode(boolean isForUpgrade) {
        // Both exclusive-mode methods return true and do nothing else, so READY's BUSY branch is
        // not taken with this code.
        return true;
    }

    private boolean releaseExclusiveMode(boolean wasForUpgrade) {
        return true;
    }

    // Notifications
    
    private void notifyGetCurrentSummary(final boolean success, 
                                        @Nullable final ActivityDownload.ActivitySummary summary) {
        // Each notify method logs, returns early when there are no listeners, and otherwise posts
        // one Runnable to mCallbackHandler that calls every listener, so callbacks run on that
        // handler's thread outside the ML lock and in the order they were posted. Parameters are
        // final so the Runnable can capture them.
        L.ie(success, "notifyGetCurrentSummary", success, summary);

        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onGetCurrentSummary(success, summary);
                }
            }
        });
    }

    private void notifyStopCurrentActivity(final boolean success, 
                                           @Nullable final ActivityDownload.ActivitySummary summary) {
        L.ie(success, "notifyStopCurrentActivity", success, summary);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onStopCurrentActivity(success, summary);
                }
            }
        });
    }

    private void notifyActivityEnded(@NonNull final TimeInstant startInstant, 
                                     @NonNull final ActivityDownload.ActivityCloseReason activityCloseReason, 
                                     @NonNull final ActivityDownload.ActivitySaveState activitySaveState) {
        L.i("notifyActivityEnded", startInstant, activityCloseReason, activitySaveState);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onActivityEnded(startInstant, activityCloseReason, activitySaveState);
                }
            }
        });
    }

    private void notifyActivityStarted(@NonNull final ActivityDownload.ActivitySummary summary) {
        L.i("notifyActivityStarted", summary);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onActivityStarted(summary);
                }
            }
        });
    }

    private void notifyEraseActivities(final boolean success) {
        L.ie(success, "notifyEraseActivities", success);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onEraseActivities(success);
                }
            }
        });
    }

    private void notifyAbort(final boolean success) {
        L.ie(success, "notifyAbort", success);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onCancelDownload(success);
                }
            }
        });
    }

    private void notifyDownloadActivity(@NonNull final ActivityDownload.ActivitySummary summary, 
                                        @NonNull final ActivityDownload.Activity activity) {
        // Called once per successfully decoded activity, after its final progress update.
        L.i("notifyDownloadActivity", activity);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadActivity(summary, activity);
                }
            }
        });
    }

    /**
     * Not logged, since it fires for every activity part; percent.first is the current activity
     * and percent.second the overall batch.
     */
    private void notifyDownloadActivityProgress(@NonNull final ActivityDownload.ActivitySummary summary, 
                                                @NonNull final PairNonNull<Integer, Integer> percent) {
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadActivityProgress(summary, percent.first, percent.second);
                }
            }
        });
    }
    
    private void notifyGetActivityFailed(@NonNull final ActivityDownload.ActivitySummary summary, 
                                         @NonNull final ActivityDownload.ActivityDownloadResult activityResult) {
        // Reports one summary; ActivityListHelper.notifyGetActivityFailed calls this once per
        // remaining summary.
        L.e("notifyGetActivityFailed", summary, activityResult);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadActivityFailed(summary, activityResult);
                }
            }
        });
    }

    private void notifyGetSummaries(@NonNull final List<ActivityDownload.ActivitySummary> summaries) {
        // Delivers the sorted list built by SummaryHelper.build, only after progress 100 has been
        // posted.
        L.i("notifyGetSummaries", summaries.size());
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummaries(summaries);
                }
            }
        });
    }
    
    private void notifyGetSummariesFailed(@NonNull final ActivityDownload.ActivityDownloadResult activityResult) {
        L.e("notifyGetSummariesFailed", activityResult);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummariesFailed(activityResult);
                }
            }
        });
    }
    
    private void notifyGetSummariesProgress(final int percent) {
        // Called with 0 when the request is sent, 1 when the header is accepted, the SummaryHelper
        // percentage after each part, and 100 at completion.
        L.v("notifyGetSummariesProgress", percent);
        
        if (mActivityDownloadListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummariesProgress(percent);
                }
            }
        });
    }
    
    // Events
    
    static class Event {
        /**
         * Marker annotation kept only in source; it documents which ints are events.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface EventEnum {}
        
        /**
         * Values only need to be distinct, as they are only compared in switch statements and
         * logged.
         */
        static final int device_disconnected = 0;
        static final int req_rsp_activity_body = 1;
        static final int req_rsp_activity_complete = 2;
        static final int req_rsp_activity_header = 3;
        static final int req_rsp_summaries_body = 4;
        static final int req_rsp_summaries_complete = 5;
        static final int req_rsp_summaries_header = 6;
        static final int timer_tick = 7;
        static final int user_abort = 8;
        static final int user_get_activity = 9;
        static final int user_get_summaries = 10;
    }

    // Must Lock
    
    private static class MustLock {
        
        /**
         * Set from get-current-summary replies and cleared on a successful stop; independent of
         * the download state.
         */
        @Nullable ActivitySummary currentSummary;
        
        /**
         * Starts in READY; change it only through setState so the poller and helpers stay
         * consistent with it.
         */
        @State.StateEnum int state = State.READY;
        
        /**
         * Non-null only in WAIT_SUMMARY_BODY: created when the header is accepted and cleared on
         * return to READY.
         */
        SummaryHelper summaryHelper;
        
        /**
         * Non-null only in WAIT_ACTIVITY_HEADER and WAIT_ACTIVITY_BODY.
         */
        ActivityListHelper activityHelper;
    }
    
    /**
     * Serves as the lock for handleEvent, setState, the state handlers and the public getters, as
     * well as holding the shared state.
     */
    private final MustLock ML = new MustLock();
    
    private static class SummaryHelper {
        
        @NonNull
        private final ByteArrayOutputStream buffer;
        
        /**
         * Summary count from the header, used as the progress denominator.
         */
        private final int totalToGet;
        
        /**
         * Counts parts written, not bytes.
         */
        private int writeCount;
        
        /**
         * Starts at 0; WAIT_SUMMARY_BODY compares, increments and masks it.
         */
        public int nextExpectedSequenceNumber;
        
        public SummaryHelper(int totalToGet) {
            buffer = new ByteArrayOutputStream();
            this.totalToGet = totalToGet;
        }
        
        /**
         * For example totalToGet 10 and 4 parts written gives 4 * 100 / 10 = 40; a zero count
         * gives 0 instead of dividing by zero.
         */
        public int progress() {
            if (totalToGet == 0) {
                return 0;
            }
            return writeCount * 100 / totalToGet;
        }
        
        public void write(@NonNull byte[] data) {
            // ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
            // IOException; an in-memory stream has no I/O to fail, so any exception is rethrown as
            // an AssertionError.
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
            writeCount++;
        }
        
        @Nullable
        private List<ActivitySummary> build() {
            List<ActivitySummary> retValue = new ArrayList<>();
            
            byte[] allBytes = buffer.toByteArray();
            Decoder decoder = new Decoder(allBytes);
            // The buffer must hold whole 14-byte records: 42 bytes passes as three records, 43
            // bytes returns null.
            if (decoder.remaining() % 14 != 0) {
                L.e("build invalid number of bytes", decoder.remaining());
                return null;
            }
            
            while (decoder.remaining() > 0) {
                // Each decode consumes bytes from the decoder; a single failed record discards the
                // whole list.
                TXCP_Summary summary = TXCP_Summary.decodeSessionSummaryInfo(0, decoder);
                if (summary != null) {
                    L.i("build", summary);
                    retValue.add(summary);
                } else {
                    L.e("build decodeSessionSummaryInfo FAILED");
                    return null;
                }

                // Checked again after each record, so a record that consumes an unexpected number
                // of bytes also fails the build.
                if (decoder.remaining() % 14 != 0) {
                    L.e("build invalid number of bytes", decoder.remaining());
                    return null;
                }
            }

            // Sorted by start time, oldest first; Collections.sort is stable, so equal start times
            // keep their decoded order.
            Collections.sort(retValue, new Comparator<ActivitySummary>() {
                @Override
                public int compare(@NonNull ActivitySummary lhs, @NonNull ActivitySummary rhs) {
                    long lhsStartMs = lhs.getStartTime().asMs();
                    long rhsStartMs = rhs.getStartTime().asMs();
                    if (lhsStartMs > rhsStartMs) {
                        return 1;
                    } else if (lhsStartMs == rhsStartMs) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            
            return retValue;
        }
        
    }
    
    private static class ActivityHelper {
        
        @NonNull
        final ByteArrayOutputStream buffer;

        @NonNull
        final ActivitySummary summary;

        /**
         * Set from the header's size; while it is 0, progress reports 0.
         */
        long totalBytes;
        
        /**
         * Starts at 0 for every activity, so numbering restarts per requested activity.
         */
        int nextExpectedSequenceNumber;

        ActivityHelper(@NonNull ActivitySummary summary) {
            this.buffer = new ByteArrayOutputStream();
            this.summary = summary;
        }

        /**
         * Computed in long arithmetic: for example 2000 of 8000 bytes gives 200000 / 8000 = 25.
         */
        int progress() {
            if (totalBytes == 0) {
                return 0;
            } else {
                return (int) (buffer.size() * 100 / totalBytes);
            }
        }

        void write(@NonNull byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
        }
        
        @Nullable
        ActivityDownload.Activity build() {
            // Decoding is done by TXCP_Activity with the requested summary; null marks a decoding
            // failure.
            byte[] allBytes = buffer.toByteArray();
            return TXCP_Activity.decode(summary, allBytes);
        }
    }
    
    /**
     * Non-static so it can call the outer notifyGetActivityFailed. The head of the list is always
     * the activity being fetched; popHelper removes it when its transfer completes.
     */
    private class ActivityListHelper {
        
        @NonNull
        final List<ActivityHelper> helpers;
        
        /**
         * Fixed at construction for overall progress, while the list shrinks as activities finish.
         */
        final int initialCount;

        ActivityListHelper(@NonNull Collection<ActivitySummary> summaries) {
            this.helpers = new ArrayList<>();
            for (ActivitySummary summary : summaries) {
                // One helper per summary, in the collection's iteration order, which is the order
                // they are requested.
                helpers.add(new ActivityHelper(summary));
            }
            this.initialCount = helpers.size();
        }

        @NonNull
        public PairNonNull<Integer, Integer> progress() {
            // An empty list returns (100, 100); otherwise initialCount is at least the list size
            // and so positive. Example: 3 activities, 1 done, current at 50%: perFile = 100 / 3 =
            // 33, total = 1 * 33 + 33 * 50 / 100 = 33 + 16 = 49, giving (50, 49). Integer division
            // caps the last step before completion at 99.
            if (helpers.isEmpty()) {
                return new PairNonNull<>(100, 100);
            } else {
                int numDone = initialCount - helpers.size();
                int perFile = 100 / initialCount;

                int currentHelperProgress = helpers.get(0).progress();
                int totalProgress = (numDone * perFile) + ((perFile * currentHelperProgress) /100);
                return new PairNonNull<>(currentHelperProgress, totalProgress);
            }
        }

        @NonNull
        ActivityHelper currentHelper() {
            // Throws IndexOutOfBoundsException on an empty list; callers reach it only while a
            // download is in progress or after checking isDone.
            return helpers.get(0);
        }

        @NonNull
        ActivitySummary currentSummary() {
            return currentHelper().summary;
        }

        boolean isDone() {
            return helpers.size() == 0;
        }

        void notifyGetActivityFailed(@NonNull ActivityDownloadResult result) {
            // Reports the same result for each summary not yet completed; activities already
            // delivered get no failure.
            for (ActivityHelper helper : helpers) {
                ActivityDownload_Helper.this.notifyGetActivityFailed(helper.summary, result);
            }
        }

        @NonNull
        ActivityHelper popHelper() {
            // Removes and returns the head, so the next summary becomes current.
            ActivityHelper helper = helpers.get(0);
            helpers.remove(0);
            return helper;
        }
    }
    
    static class State {
        @Retention(RetentionPolicy.SOURCE)
        @interface StateEnum {}
        
        /**
         * Values are only compared and logged; toString gives the name used as the log prefix.
         */
        static final int READY = 0;
        static final int WAIT_ACTIVITY_BODY = 1;
        static final int WAIT_ACTIVITY_HEADER = 2;
        static final int WAIT_SUMMARY_BODY = 3;
        static final int WAIT_SUMMARY_HEADER = 4;
        
        static String toString(@StateEnum int state) {
            switch (state) {
            case READY:
                return "READY";
            case WAIT_SUMMARY_HEADER:
                return "WAIT_SUMMARY_HEADER";
            case WAIT_SUMMARY_BODY:
                return "WAIT_SUMMARY_BODY";
            case WAIT_ACTIVITY_HEADER:
                return "WAIT_ACTIVITY_HEADER";
            case WAIT_ACTIVITY_BODY:
                return "WAIT_ACTIVITY_BODY";
            default:
                // An unknown state is reported through Logger.assert_.
                Logger.assert_(state);
                return "";
            }
        }
        
        static boolean isDownloadingSummary(@StateEnum int state) {
            // True from the summary request until the summary download ends, covering both the
            // header and body waits.
            return state == State.WAIT_SUMMARY_HEADER || 
                   state == State.WAIT_SUMMARY_BODY;
        }
        
        static boolean isDownloadingActivity(@StateEnum int state) {
            // True from the first activity request until the whole batch ends, including the
            // header wait between activities.
            return state == State.WAIT_ACTIVITY_HEADER || 
                   state == State.WAIT_ACTIVITY_BODY;
        }
        
        static boolean isReady(@StateEnum int state) {
            return state == State.READY;
        }
    }
}
