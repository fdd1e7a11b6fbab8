/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;

/** Stand-in for an ANT channel response (only read from a failed command). */
public class ChannelResponseMessage {

    private final ResponseCode mResponseCode;

    ChannelResponseMessage(ResponseCode responseCode) {
        mResponseCode = responseCode;
    }

    public ResponseCode getResponseCode() {
        return mResponseCode;
    }
}
