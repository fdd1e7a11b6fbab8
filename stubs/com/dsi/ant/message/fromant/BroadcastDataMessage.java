/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for an ANT BROADCAST_DATA message. */
public class BroadcastDataMessage extends DataMessage {

    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.BROADCAST_DATA, parcel);
    }
}
