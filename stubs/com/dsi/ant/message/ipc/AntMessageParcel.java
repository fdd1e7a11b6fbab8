/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.ipc;

/** Stand-in for a message as the ANT radio service hands it over: its id and its raw content. */
public class AntMessageParcel {

    private final int mMessageId;
    private final byte[] mMessageContent;

    public AntMessageParcel(int messageId, byte[] messageContent) {
        mMessageId = messageId;
        mMessageContent = messageContent;
    }

    public byte[] getMessageContent() {
        return mMessageContent;
    }
}
