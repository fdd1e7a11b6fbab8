/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/**
 * Stand-in for an ANT data message. Its content is laid out as in the ANT message protocol: the
 * channel number, the 8 payload bytes, then optional extended data.
 */
public abstract class DataMessage {

    private static final int PAYLOAD_OFFSET = 1;
    private static final int PAYLOAD_LENGTH = 8;

    private final MessageFromAntType mMessageType;
    private final byte[] mContent;

    DataMessage(MessageFromAntType messageType, AntMessageParcel parcel) {
        mMessageType = messageType;
        mContent = parcel.getMessageContent();
    }

    public MessageFromAntType getMessageType() {
        return mMessageType;
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(mContent, PAYLOAD_OFFSET, PAYLOAD_OFFSET + PAYLOAD_LENGTH);
    }

    public boolean hasExtendedData() {
        return mContent.length > PAYLOAD_OFFSET + PAYLOAD_LENGTH;
    }

    public ExtendedData getExtendedData() {
        return hasExtendedData() ? new ExtendedData(mContent, PAYLOAD_OFFSET + PAYLOAD_LENGTH) : null;
    }
}
