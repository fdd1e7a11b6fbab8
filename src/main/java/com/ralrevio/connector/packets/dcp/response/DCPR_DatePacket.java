/*
 * Response carrying the display's clock decoded into a Calendar, plus encoders for the get and set
 * date requests. Both directions count time in whole seconds since the OFFSET_MS_1970_2001 point.
 * The zone offset from UTC is sent as a separate count of seconds.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DCPR_DatePacket extends DCPR_Packet {

    /**
     * The offset between unix epoch 1970 and millis since year 2001
     */
    public static final long OFFSET_MS_1970_2001 = 978307200000L;

    private final Calendar date;

    public DCPR_DatePacket(byte[] data, DCPR_Packet.DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_DatePacket, rspCode);
        if (successfull()) {
            long secs2001 = Convert.decode4Bytes(data[3], data[4], data[5], data[6]); // Secs since 2001
            long millisSince2001 = secs2001 * 1000L;
            long tzOffsetMs = Convert.decode4Bytes(data[7], data[8], data[9], data[10]) * 1000L;
            // The zone keeps the default zone's ID but has no daylight saving rules. Its raw
            // offset is then replaced by the offset the display sent, so 3600 seconds becomes
            // 3,600,000 ms.
            TimeZone defaultTimeZone = new SimpleTimeZone(0, TimeZone.getDefault().getID());
            defaultTimeZone.setRawOffset((int) tzOffsetMs);
            date = Calendar.getInstance(defaultTimeZone);
            // Example: secs2001 = 86400 gives 86,400,000 ms, and adding the offset gives
            // 978,393,600,000 ms since the Unix epoch.
            date.setTimeInMillis(millisSince2001 + OFFSET_MS_1970_2001);
        } else {
            date = null;
        }
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_DATE.getCode() };
    }

    public static byte[] encodeSetRequest(Calendar calendar) {
        long timeMs = calendar.getTimeInMillis();
        // Integer division drops the sub-second part, so 1,500 ms past the offset point gives 1.
        long timeSecs = (timeMs - DCPR_DatePacket.OFFSET_MS_1970_2001) / 1000L;
        
        TimeZone timeZone = calendar.getTimeZone();
        // Offset from UTC in milliseconds at the calendar's time, including daylight saving
        long tzOffsetSecs = timeZone.getOffset(calendar.getTimeInMillis()) / 1000L;
        
        // Layout: op code, a zero byte, then the seconds and the zone offset, each as four bytes
        // with the low byte first. An offset of -3600 seconds goes out as 0xF0, 0xF1, 0xFF, 0xFF.
        return new byte[] {
                DCP_Packet.DCP_OpCode.SET_DATE.getCode(),
                (byte) 0,
                (byte) timeSecs, (byte) (timeSecs >> 8), (byte) (timeSecs >> 16), (byte) (timeSecs >> 24), 
                (byte) tzOffsetSecs, (byte) (tzOffsetSecs >> 8), (byte) (tzOffsetSecs >> 16), (byte) (tzOffsetSecs >> 24)};
    }
}
