/*
 * Decodes a display-state frame into a timestamp, the page index shown and a bit set of button
 * states. The byte array is the payload that follows the op code: a two-byte timestamp, a one-byte
 * page index and a two-byte button field, so it must hold at least five bytes.
 */
package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.packets.Packet;

public class DCP_DisplayStatePacket extends DCP_Packet {

    private final int pageIndex;

    private final int buttonState; // one bit per button position

    private final int timestamp;

    public DCP_DisplayStatePacket(byte[] data) {
        super(Packet.Type.DCP_DisplayStatePacket);
        this.timestamp = Decode.uint16(data[0], data[1]);
        this.pageIndex = Decode.uint8(data[2]);
        this.buttonState = Decode.uint16(data[3], data[4]);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * button is used as a bit mask, not as an index: with buttonState 0x0005, a mask of 0x0004
     * gives true and 0x0002 gives false.
     */
    public boolean getButtonState(int button) {
        return ((button & buttonState) > 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int button : DisplayButtonPosition.VALUES) {
            sb.append(button);
            sb.append(":");
            sb.append(getButtonState(button));
            sb.append(", ");
        }
        return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonState=" + buttonState + ", timestamp=" +
                timestamp + ", " + sb.toString().trim() + "]";
    }

}
