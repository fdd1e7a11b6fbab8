/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message;

/**
 * Stand-in for the extended data that trails an ANT data message: a flag byte, then the channel
 * id (flag 0x80, 4 bytes) and the RSSI (flag 0x40, 3 bytes), as the ANT message protocol lays them out.
 */
public class ExtendedData {

    private final ChannelId mChannelId;
    private final Rssi mRssi;

    public ExtendedData(byte[] content, int offset) {
        int flag = content[offset] & 0xFF;
        int pos = offset + 1;
        ChannelId channelId = null;
        if ((flag & 0x80) != 0 && content.length >= pos + 4) {
            channelId = new ChannelId((int) MessageUtils.numberFromBytes(content, pos, 2),
                    content[pos + 2] & 0xFF, content[pos + 3] & 0xFF);
            pos += 4;
        }
        Rssi rssi = null;
        if ((flag & 0x40) != 0 && content.length >= pos + 3) {
            rssi = new Rssi(content[pos] & 0xFF, content[pos + 1]);
        }
        mChannelId = channelId;
        mRssi = rssi;
    }

    public ChannelId getChannelId() {
        return mChannelId;
    }

    public Rssi getRssi() {
        return mRssi;
    }
}
