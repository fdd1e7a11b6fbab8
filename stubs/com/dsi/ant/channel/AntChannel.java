/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an acquired ANT channel. It keeps the configuration and the event handlers it is
 * given; received messages reach the handlers only from whoever plays the radio, through the radio
 * side below (AntChannelProvider.getChannels() lists the channels in use).
 */
public class AntChannel {

    /** ANT message id of a channel response or event. */
    private static final int MESSAGE_ID_CHANNEL_EVENT = 0x40;

    private final AntChannelProvider mProvider;
    private final int mChannelNumber;
    private boolean mReleased = false;
    private boolean mAssigned = false;
    private boolean mOpen = false;
    private ChannelId mChannelId;
    private byte[] mBroadcastData;
    private final List<byte[]> mAcknowledgedData = new ArrayList<>();
    private IAntAdapterEventHandler mAdapterEventHandler;
    private IAntChannelEventHandler mChannelEventHandler;

    AntChannel(AntChannelProvider provider, int channelNumber) {
        mProvider = provider;
        mChannelNumber = channelNumber;
    }

    private void check(MessageFromHostType type) throws AntCommandFailedException {
        if (mReleased) throw new AntCommandFailedException(type, AntCommandFailureReason.CHANNEL_RELEASING);
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment) throws RemoteException, AntCommandFailedException {
        // The channel type and extended assignment are ignored, and only a released channel fails;
        // the SDK sends the assign command to the radio, which can reject it.
        check(MessageFromHostType.ASSIGN_CHANNEL);
        mAssigned = true;
    }

    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.CHANNEL_ID);
        mChannelId = channelId;
    }

    public void open() throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.OPEN_CHANNEL);
        if (!mAssigned) throw new AntCommandFailedException(MessageFromHostType.OPEN_CHANNEL, AntCommandFailureReason.INVALID_REQUEST);
        mOpen = true;
    }

    public void release() {
        if (mReleased) return;
        mReleased = true;
        mOpen = false;
        mProvider.onRelease(this);
    }

    public AntVersionMessage requestAntVersion() throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.REQUEST_MESSAGE);
        // Returns a fixed message instead of asking the radio for its version, as the SDK does.
        return new AntVersionMessage("");
    }

    /** Kept for the next broadcast; on a released channel it is dropped. */
    public void setBroadcastData(byte[] data) throws RemoteException {
        if (!mReleased) mBroadcastData = data;
    }

    public void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.ACKNOWLEDGED_DATA);
        if (!mOpen) throw new AntCommandFailedException(MessageFromHostType.ACKNOWLEDGED_DATA, AntCommandFailureReason.INVALID_REQUEST);
        synchronized (mAcknowledgedData) {
            mAcknowledgedData.add(data.clone());
        }
        // The service reports the transfer done after the call returns, as the radio does
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This call never reports a failed transfer, unlike the real radio, which reports
                // failure when the peer does not acknowledge the data.
                receiveEvent(EventCode.TRANSFER_TX_COMPLETED);
            }
        });
    }

    public void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException {
        // Stored, but this stub never calls the adapter handler, while the SDK reports adapter
        // changes through it.
        mAdapterEventHandler = handler;
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        mChannelEventHandler = handler;
    }

    public void disableEventBuffer() throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.CONFIGURE_EVENT_BUFFER);
    }

    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException {
        // Like the other configuration setters here, this one ignores its argument and fails only
        // on a released channel; the SDK sends the setting to the radio.
        check(MessageFromHostType.CHANNEL_RF_FREQUENCY);
    }

    public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.CHANNEL_PERIOD);
    }

    public void setProximityThreshold(int threshold) throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.PROXIMITY_SEARCH);
    }

    public void setSearchTimeout(LowPrioritySearchTimeout timeout) throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.LOW_PRIORITY_SEARCH_TIMEOUT);
    }

    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException {
        check(MessageFromHostType.LIB_CONFIG);
    }

    // The radio side: what the caller playing the peer device reads from the channel and hands to it.

    public int getChannelNumber() {
        return mChannelNumber;
    }

    public ChannelId getChannelId() {
        return mChannelId;
    }

    public boolean isOpen() {
        return mOpen;
    }

    /** The data the channel sends in its broadcasts, as last set. */
    public byte[] getBroadcastData() {
        return mBroadcastData;
    }

    /** The acknowledged data sent on the channel, oldest first. */
    public List<byte[]> getAcknowledgedData() {
        synchronized (mAcknowledgedData) {
            return new ArrayList<>(mAcknowledgedData);
        }
    }

    /** Delivers a message from the radio to the channel's event handler; false when the channel has none or is released. */
    public boolean receiveMessage(MessageFromAntType messageType, AntMessageParcel parcel) {
        IAntChannelEventHandler handler = mChannelEventHandler;
        if (mReleased || handler == null) return false;
        handler.onReceiveMessage(messageType, parcel);
        return true;
    }

    /** Delivers a channel event: channel number, message id 1 (an event), the event code. */
    public boolean receiveEvent(EventCode eventCode) {
        return receiveMessage(MessageFromAntType.CHANNEL_EVENT, new AntMessageParcel(MESSAGE_ID_CHANNEL_EVENT,
                new byte[]{(byte) mChannelNumber, 1, (byte) eventCode.getRawValue()}));
    }
}
