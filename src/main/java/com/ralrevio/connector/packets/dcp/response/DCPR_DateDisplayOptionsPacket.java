/*
 * Response carrying the display's date and time presentation settings, plus encoders for the
 * matching get and set requests. Each setting is a small enum whose constants hold a one-byte wire
 * code, with a SparseArray that maps each code back to its constant. Decoding looks up each
 * payload byte in that map, and encoding writes each constant's code. On a successful response the
 * constructor reads the bytes at indices 2 to 5 in this order: date format, time format, start day
 * of week, watch face style. The set request writes the same four settings in that order after its
 * op code, and a failed response leaves every setting null.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

    private static final String TAG = "DCPR_DateDisplayOptionsPacket";

    private static final Logger L = new Logger(TAG);
    
    public enum DisplayTimeFormat {
        TWELVE_HOUR(0x00),
        TWENTY_FOUR_HOUR(0x01);

        /**
         * Built once when the enum is loaded. fromCode returns null for any code with no constant,
         * including the -1 that the outer constructor uses for bytes it could not read.
         */
        private static final SparseArray<DisplayTimeFormat> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<DisplayTimeFormat>();
            for (DisplayTimeFormat displayTimeFormat : DisplayTimeFormat.values()) {
                CODE_LOOKUP.put(displayTimeFormat.getCode(), displayTimeFormat);
            }
        }

        private final byte code;

        private DisplayTimeFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayTimeFormat fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    /**
     * The constants are not listed in code order, but every lookup goes through CODE_LOOKUP and
     * the code field, so reordering them changes nothing on the wire.
     */
    public enum DisplayDateFormat {
        DD_MM_YYYY(0x02),
        DD_MM_YYYY_2(0x03),
        MM_DD_YYYY(0x01),
        YYYY_MM_DD(0x00);

        private static final SparseArray<DisplayDateFormat> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<DisplayDateFormat>();
            for (DisplayDateFormat displayDateFormat : DisplayDateFormat.values()) {
                CODE_LOOKUP.put(displayDateFormat.getCode(), displayDateFormat);
            }
        }

        private final byte code;

        private DisplayDateFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayDateFormat fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
    
    /**
     * Codes run from SUNDAY as 0 to SATURDAY as 6.
     */
    public enum DisplayDayOfWeek {
        FRIDAY(0x05),
        MONDAY(0x01),
        SATURDAY(0x06),
        SUNDAY(0x00),
        THURSDAY(0x04),
        TUESDAY(0x02),
        WEDNESDAY(0x03);

        private static final SparseArray<DisplayDayOfWeek> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<DisplayDayOfWeek>();
            for (DisplayDayOfWeek displayDayOfWeek : DisplayDayOfWeek.values()) {
                CODE_LOOKUP.put(displayDayOfWeek.getCode(), displayDayOfWeek);
            }
        }

        private final byte code;

        private DisplayDayOfWeek(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayDayOfWeek fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
    
    public enum DisplayWatchFaceStyle {
        ANALOG(0x01),
        DIGITAL(0x00),
        TRADITIONAL(0x02);

        private static final SparseArray<DisplayWatchFaceStyle> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<DisplayWatchFaceStyle>();
            for (DisplayWatchFaceStyle watchFaceStyle : DisplayWatchFaceStyle.values()) {
                CODE_LOOKUP.put(watchFaceStyle.getCode(), watchFaceStyle);
            }
        }

        private final byte code;

        private DisplayWatchFaceStyle(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayWatchFaceStyle fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    /**
     * Each setting is null when the response failed or when its byte was missing or unknown, so
     * callers must check before using it.
     */
    private final DisplayDateFormat dateFormat;

    private final DisplayTimeFormat timeFormat;

    private final DisplayDayOfWeek startDayOfWeek;

    private final DisplayWatchFaceStyle watchfaceStyle;

    public DCPR_DateDisplayOptionsPacket(byte[] data, DCPR_Packet.DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_DateDisplayOptionsPacket, rspCode);
        
        if (successfull()) {
            // Each code starts at -1, which matches no enum constant, so any byte that is not read
            // becomes a null setting. These local names shadow the fields, and the this. prefix
            // below is what assigns the fields.
            int dateFormat = -1, timeFormat = -1, watchFaceStyle = -1, startDayOfWeek = -1;
            // Reading stops at the first missing byte. A five-byte array, for example, decodes
            // date format, time format and start day from indices 2 to 4, logs the error and
            // leaves the watch face style null.
            try { 
                dateFormat = Decode.uint8(data[2]); 
                timeFormat = Decode.uint8(data[3]);
                startDayOfWeek = Decode.uint8(data[4]);
                watchFaceStyle = Decode.uint8(data[5]);
            } catch (ArrayIndexOutOfBoundsException e) { 
                L.e(e.getMessage());
            }
            this.dateFormat = DisplayDateFormat.fromCode(dateFormat);
            this.timeFormat = DisplayTimeFormat.fromCode(timeFormat);
            this.startDayOfWeek = DisplayDayOfWeek.fromCode(startDayOfWeek);
            this.watchfaceStyle = DisplayWatchFaceStyle.fromCode(watchFaceStyle);
        } else {
            // No locals are declared in this branch, so these plain names refer to the fields.
            dateFormat = null;
            timeFormat = null;
            startDayOfWeek = null;
            watchfaceStyle = null;
        }
    }

    public DisplayDateFormat getDateFormat() {
        return dateFormat;
    }

    public DisplayDayOfWeek getStartDayOfWeek() {
        return startDayOfWeek;
    }

    public DisplayTimeFormat getTimeFormat() {
        return timeFormat;
    }

    public DisplayWatchFaceStyle getWatchfaceStyle() {
        return watchfaceStyle;
    }

    @Override
    public String toString() {
        return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", startDayOfWeek=" +
                startDayOfWeek + ", timeFormat=" + timeFormat + ", watchfaceStyle=" +
                watchfaceStyle + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode() };
    }
    
    /**
     * Every argument must be non-null, because each one is asked for its code. The four codes
     * follow the op code in the same order in which the response is decoded.
     */
    public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchFaceStyle) {
        return new byte[] { DCP_Packet.DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode(), dateFormat.getCode(), timeFormat.getCode(), startDayOfWeek.getCode(),  watchFaceStyle.getCode() };
    }
}
