/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for an ANT channel event: channel number, message id 1, then the event code. */
public class ChannelEventMessage {

    private final EventCode mEventCode;

    public ChannelEventMessage(AntMessageParcel parcel) {
        mEventCode = EventCode.create(parcel.getMessageContent()[2] & 0xFF);
    }

    public EventCode getEventCode() {
        return mEventCode;
    }
}
