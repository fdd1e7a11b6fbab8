/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for an ANT channel status message: channel number, then the status byte. */
public class ChannelStatusMessage {

    private final ChannelState mChannelState;

    public ChannelStatusMessage(AntMessageParcel parcel) {
        mChannelState = ChannelState.create(parcel.getMessageContent()[1]);
    }

    public ChannelState getChannelState() {
        return mChannelState;
    }
}
