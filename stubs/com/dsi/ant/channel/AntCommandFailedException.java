/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

/** Stand-in for the failure of a command sent to an ANT channel. */
public class AntCommandFailedException extends Exception {

    private final MessageFromHostType mAttemptedMessageType;
    private final AntCommandFailureReason mFailureReason;

    AntCommandFailedException(MessageFromHostType attemptedMessageType, AntCommandFailureReason failureReason) {
        super(attemptedMessageType + " " + failureReason);
        mAttemptedMessageType = attemptedMessageType;
        mFailureReason = failureReason;
    }

    public AntCommandFailureReason getFailureReason() {
        return mFailureReason;
    }

    public MessageFromHostType getAttemptedMessageType() {
        return mAttemptedMessageType;
    }

    /** Only set for a CHANNEL_RESPONSE failure, which the stand-in never raises. */
    public ChannelResponseMessage getResponseMessage() {
        return null;
    }
}
