/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message;

/** Stand-in for the ANT channel event codes, by their numbers in the ANT message protocol. */
public enum EventCode {
    RX_SEARCH_TIMEOUT(0x01), RX_FAIL(0x02), TX(0x03), TRANSFER_RX_FAILED(0x04), TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06), CHANNEL_CLOSED(0x07), RX_FAIL_GO_TO_SEARCH(0x08), CHANNEL_COLLISION(0x09),
    TRANSFER_TX_START(0x0A), UNKNOWN(-1);

    private final int mRaw;

    EventCode(int raw) {
        mRaw = raw;
    }

    public int getRawValue() {
        return mRaw;
    }

    public static EventCode create(int raw) {
        for (EventCode code : values()) {
            if (code.mRaw == raw) return code;
        }
        return UNKNOWN;
    }
}
