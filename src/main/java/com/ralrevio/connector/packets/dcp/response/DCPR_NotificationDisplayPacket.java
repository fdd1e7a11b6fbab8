/*
 * Decodes the display's answer about notification display into a single enabled flag, and builds
 * the get and set requests. The response keeps the parameter byte only when the response code is a
 * success and the byte is present, so a failed response reads as disabled. The set request can be
 * built only while a display configuration exists, so callers must handle a null result.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.support.annotation.Nullable;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

/**
 * Response to SET_NOTIFICATION_DISPLAY or GET_NOTIFICATION_DISPLAY, with one parameter byte at
 * RESPONSE_PARAMS_OFFSET.
 */
public class DCPR_NotificationDisplayPacket extends DCPR_Packet {

    private final int notificationDisplay;

    public DCPR_NotificationDisplayPacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_NotificationDisplayPacket, rspCode);
        if (successfull() && value.length > RESPONSE_PARAMS_OFFSET) {
            notificationDisplay = Convert.decode1Byte(value[RESPONSE_PARAMS_OFFSET]);
        } else {
            notificationDisplay = 0;
        }
    }

    /**
     * Only exactly 1 means enabled.
     */
    public boolean isEnabled() {
        return notificationDisplay == 0x01;
    }

    @Override
    public String toString() {
        return "DCPR_NotificationDisplayPacket [notificationDisplay=" + notificationDisplay + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_NOTIFICATION_DISPLAY.getCode() };
    }

    /**
     * Null while no display configuration is loaded: the display shows notifications only on a
     * configuration of its own.
     */
    @Nullable
    public static byte[] encodeSetRequest(boolean enabled, @Nullable DisplayConfiguration displayConfiguration) {
        if (displayConfiguration == null) return null;
        // The request is two bytes: the opcode, then 0x01 to enable or 0x00 to disable. The
        // configuration object is not sent.
        return new byte[] { DCP_Packet.DCP_OpCode.SET_NOTIFICATION_DISPLAY.getCode(), (byte) (enabled ? 0x01 : 0x00) };
    }
}
