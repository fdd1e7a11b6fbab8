/*
 * Manages one ANT channel for a subclass: requestAccess acquires a channel from ANTService, wiring
 * in this object's adapter and channel event handlers, and opens it with the configured channel
 * id, while releaseAccess releases it. The channel reference lives in the lock object ML, and
 * every read or write of it is synchronized there. Incoming messages are decoded on the callback
 * thread and handed to the onAntReceiveDataMessage and onAntReceiveChannelEvent hooks, whereas
 * channel death and background scan changes are posted to mThread. onRequestAccess runs after a
 * successful open, and onReleaseAccess runs after every releaseAccess call.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.LogCounter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.ant.ANTChecker;

abstract class ANTChannelManager {

    @NonNull
    private final ANTChannelCfg mANTChannelCfg;

    /**
     * Handler onto which deferred work is posted, so that channel death, background scan reopening
     * and the subclasses' posted runnables run in the order they were posted.
     */
    @NonNull
    protected final Handler mThread;

    /**
     * Counts RX_FAIL events, which the channel handler counts instead of logging one line per
     * event.
     */
    @NonNull
    private final LogCounter mRxFailCounter;

    @NonNull
    private final LogCounter mCollisionCounter;

    ANTChannelManager(@NonNull ANTChannelCfg antChannelCfg, @NonNull Handler thread) {
        mANTChannelCfg = antChannelCfg;
        mThread = thread;

        ANTNetworkType antNetworkType = antChannelCfg.getANTNetworkType();
        ChannelId channelId = antChannelCfg.getChannelId();
        // For a device number of 1234 and a device type of 11, the tag is "ANTChannelManager:"
        // plus the network type plus ":1234:11", and each counter appends its own event suffix.
        String rxFailTag = "ANTChannelManager:" + antNetworkType + ":" + channelId.getDeviceNumber() + ":" + channelId.getDeviceType();

        mRxFailCounter = new LogCounter(rxFailTag + ":RX_FAIL", 50);
        mCollisionCounter = new LogCounter(rxFailTag + ":COLLISION", 50);
    }

    /**
     * Uses an empty tag, so its log lines read " releaseAccess".
     */
    public final void releaseAccess() {
        releaseAccess("");
    }

    @NonNull
    protected abstract Logger L();

    /**
     * Guarded by synchronizing on the ML instance; antChannel is non-null from a successful
     * acquire until releaseAccess clears it.
     */
    private static class MustLock {

        @Nullable
        ANTChannel antChannel;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    //--------------------------------------------------------------------------------
    // Channel Access
    //--------------------------------------------------------------------------------

    /**
     * Acquire and open a channel for the configured channel id
     *
     * @return true if successful or already requested, false otherwise
     */
    public final boolean requestAccess(@NonNull Context context) {
        // The start time is taken before entering the lock, so the logged duration also includes
        // any wait for the lock.
        long requestAccessStartTimeMillis = TimePeriod.upTimeMs();
        synchronized (ML) {
            // A repeated request keeps the existing channel and returns true, without reopening it
            // and without calling onRequestAccess again.
            if (ML.antChannel != null) {
                L().e("requestAccess", "already requested");
                return true;
            }

            {
                // Any status other than SUPPORTED fails here, before any channel is acquired, so
                // ML.antChannel stays null.
                ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(context);
                if (antStatus != ANTChecker.ANTStatus.SUPPORTED) {
                    L().e("requestAccess", "not supported", antStatus);
                    return false;
                }
            }

            L().i("requestAccess");

            ML.antChannel = ANTService.acquireChannel(context, mANTChannelCfg,
                    mAdapterEventReceiver, mChannelEventReceiver);

            if (ML.antChannel == null) {
                L().e("requestAccess", "acquireChannel FAILED");
                return false;
            }

            // openChannel reads the channel through getAntChannel, which re-enters the ML monitor
            // on the same thread; if the open fails, openChannel has already called releaseAccess,
            // so a failed request leaves no channel held.
            boolean openChannel = openChannel("requestAccess");

            long requestAccessTimeMillis = TimePeriod.upTimeElapsedMs(requestAccessStartTimeMillis);

            L().ie(openChannel, "requestAccess", "took", requestAccessTimeMillis, "ms");

            // onRequestAccess runs while ML is still held, after a plain success or after
            // BACKGROUND_SCAN_IN_USE was accepted for a background config.
            if (openChannel) {
                onRequestAccess();
            }

            return openChannel;
        }
    }

    /**
     * Returns a snapshot of the field; a later releaseAccess clears the field but not a copy that
     * a caller is holding.
     */
    @Nullable
    protected ANTChannel getAntChannel() {
        synchronized (ML) {
            ANTChannel antChannel = ML.antChannel;
            return antChannel;
        }
    }

    protected final void releaseAccess(@NonNull String logTag) {
        logTag += " releaseAccess";

        synchronized (ML) {
            if (ML.antChannel != null) {
                L().i(logTag);
                ML.antChannel.release();
                ML.antChannel = null;
            } else {
                L().v(logTag, "already released");
            }
        }

        // Called outside the lock, and even when the channel was already released, so subclass
        // cleanup runs on every call; for example, a channel death followed by a CHANNEL_CLOSED
        // event calls it twice.
        onReleaseAccess();
    }

    //--------------------------------------------------------------------------------
    // Adapter Callback
    //--------------------------------------------------------------------------------

    private void onAntBackgroundScanStateChange(@NonNull final BackgroundScanState bs) {

        // Only background configs react; for any other config this handler is a no-op.
        if (!mANTChannelCfg.isBackground()) return;

        String logTag = "onAntBackgroundScanStateChange " + toHrString(bs);

        // While a background scan is configured or running, a reopen would hit
        // BACKGROUND_SCAN_IN_USE again, so it waits.
        if (bs.isConfigured() || bs.isInProgress()) {
            L().v(logTag, "bg scan in progress, ignore");
        } else {
            L().i(logTag);
            // This is the retry for a background config whose earlier open returned
            // BACKGROUND_SCAN_IN_USE and kept the channel acquired but unopened.
            openChannel(logTag);
        }
    }

    @NonNull
    protected final IAntAdapterEventHandler mAdapterEventReceiver = new IAntAdapterEventHandler() {

        @Override
        public void onLibConfigChange(final LibConfig libConfig) {
            L().v("<< ANT onLibConfigChange pre", libConfig);
        }

        @Override
        public void onEventBufferSettingsChange(final EventBufferSettings settings) {
            L().v("<< ANT onEventBufferSettingsChange pre", settings);
        }

        @Override
        public void onBurstStateChange(final BurstState burstState) {
            L().w("onBurstStateChange unexpected", burstState);
        }

        @Override
        public void onBackgroundScanStateChange(final BackgroundScanState backgroundScanState) {
            // A null state is dropped; a non-null one is handled on mThread instead of on the
            // callback thread.
            if (backgroundScanState == null) return;

            mThread.post(new Runnable() {

                @Override
                public void run() {
                    onAntBackgroundScanStateChange(backgroundScanState);
                }
            });
        }
    };

    //--------------------------------------------------------------------------------
    // Message Callbacks
    //--------------------------------------------------------------------------------

    @SuppressWarnings("incomplete-switch")
    @NonNull
    protected final IAntChannelEventHandler mChannelEventReceiver = new IAntChannelEventHandler() {

        @Override
        public void onChannelDeath() {
            L().v("<< onChannelDeath pre");

            // The release is posted, so it runs on mThread after any work already queued there;
            // releaseAccess nulls the channel and triggers onReleaseAccess.
            mThread.post(new Runnable() {

                @Override
                public void run() {

                    L().v("<< onChannelDeath post");

                    String logTag = "onAntChannelDeath";

                    releaseAccess(logTag);
                }
            });
        }

        @Override
        public void onReceiveMessage(final MessageFromAntType messageType, final AntMessageParcel antMessageParcel) {

            // A message with a null type or a null parcel is dropped before decoding.
            if (null == messageType || null == antMessageParcel) return;

            // Decoding and the calls into the hooks happen directly on the callback thread; the
            // subclasses decide what to post to mThread.
            switch (messageType) {
                case BROADCAST_DATA:
                    onAntReceiveDataMessage(new BroadcastDataMessage(antMessageParcel));
                    break;
                case ACKNOWLEDGED_DATA:
                    L().v("<< ANT onReceiveMessage ACKNOWLEDGED_DATA");
                    onAntReceiveDataMessage(new AcknowledgedDataMessage(antMessageParcel));
                    break;

                case BURST_TRANSFER_DATA:
                    L().v("<< ANT onReceiveMessage BURST_TRANSFER_DATA");
                    onAntReceiveDataMessage(new BurstTransferDataMessage(antMessageParcel));
                    break;

                // Channel status is only logged and is not passed to any hook.
                case CHANNEL_STATUS:
                    ChannelStatusMessage statusMessage = new ChannelStatusMessage(antMessageParcel);
                    ChannelState channelState = statusMessage.getChannelState();
                    L().v("<< ANT ChannelStatusMessage", channelState);
                    break;

                case CHANNEL_EVENT:

                    EventCode eventCode = new ChannelEventMessage(antMessageParcel).getEventCode();

                    // Collisions and RX_FAIL only bump their counters, the listed events log one
                    // verbose line, and any other code passes through silently; every event code
                    // is then forwarded to onAntReceiveChannelEvent.
                    switch (eventCode) {
                        case TRANSFER_RX_FAILED:
                        case TRANSFER_TX_FAILED:
                        case TRANSFER_TX_COMPLETED:
                        case TRANSFER_TX_START:
                        case TX:
                        case RX_SEARCH_TIMEOUT:
                        case CHANNEL_CLOSED:
                        case RX_FAIL_GO_TO_SEARCH:
                        case UNKNOWN:
                            L().v("<< ANT onReceiveMessage CHANNEL_EVENT", eventCode);
                            break;
                        case CHANNEL_COLLISION:
                            mCollisionCounter.increment();
                            break;
                        case RX_FAIL:
                            mRxFailCounter.increment();
                            break;
                    }

                    onAntReceiveChannelEvent(eventCode);
                    break;
            }
        }
    };

    /**
     * Default hooks do nothing, so a subclass overrides only the messages it uses.
     */
    protected void onAntReceiveDataMessage(@NonNull DataMessage dataMessage) {

    }

    protected void onAntReceiveChannelEvent(@NonNull EventCode channelEvent) {

    }

    protected abstract void onReleaseAccess();

    protected abstract void onRequestAccess();

    /**
     * Returns true when the channel is open or, for background configs, when the open is deferred
     * to the background scan handler; on any failure it has already released access.
     */
    private boolean openChannel(@NonNull String logTag) {
        logTag += " openChannel";

        ANTChannel antChannel = getAntChannel();
        if (antChannel == null) {
            L().e("openChannel no channel");
            return false;
        }

        ANTChannel.ANTChannelOpenResult openResult = antChannel.open(mANTChannelCfg.getChannelId());

        switch (openResult) {
            case SUCCESS:
                L().i(logTag, "open", openResult);
                return true;

            // For a background config this counts as success, and onAntBackgroundScanStateChange
            // reopens the channel once the scan clears; for any other config it is treated as a
            // failure.
            case BACKGROUND_SCAN_IN_USE:
                if (mANTChannelCfg.isBackground()) {
                    L().w(logTag, "open", openResult);
                    return true;
                }
                L().e(logTag, "open", openResult, "unexpected");
                releaseAccess(logTag);
                return false;

            case COMMAND_FAILED:
            case REMOTE_EXCEPTION:
                L().e(logTag, "open", openResult);
                releaseAccess(logTag);
                return false;

            // Any result not handled above is reported through Logger.assert_ and returns false
            // without releasing the channel.
            default:
                Logger.assert_(openResult);
                return false;
        }
    }

    @NonNull
    static String toHrString(@NonNull AntCommandFailedException acfe) {
        MessageFromHostType messageType = acfe.getAttemptedMessageType();
        AntCommandFailureReason failureReason = acfe.getFailureReason();
        if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE) {
            ChannelResponseMessage responseMessage = acfe.getResponseMessage();
            ResponseCode responseCode = responseMessage != null ? responseMessage.getResponseCode() : null;
            return messageType + " " + failureReason + " " + responseCode;
        }
        return messageType + " " + failureReason;
    }

    @NonNull
    static String toHrString(@Nullable BackgroundScanState bs) {
        if (bs == null) return "null";

        if (bs.isInProgress()) return "PROGRESS";
        if (bs.isConfigured()) return "CFG";
        return "NONE";
    }

    @Nullable
    protected static Rssi extractRssiFromDataMessage(@NonNull DataMessage dataMessage) {
        if (!dataMessage.hasExtendedData()) return null;

        ExtendedData extendedData = dataMessage.getExtendedData();
        if (extendedData == null) return null;

        Rssi rssi = extendedData.getRssi();
        return rssi;
    }

    @NonNull
    protected ANTNetworkType getANTNetworkType() {
        return mANTChannelCfg.getANTNetworkType();
    }
}
