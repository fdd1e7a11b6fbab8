/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for the channel's message callbacks. */
public interface IAntChannelEventHandler {
    void onChannelDeath();

    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antMessageParcel);
}
