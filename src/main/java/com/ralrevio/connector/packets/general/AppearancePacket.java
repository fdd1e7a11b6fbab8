/*
 * Decodes a 16-bit appearance value from a decoder into an immutable packet. It also carries a
 * table of Bluetooth GAP appearance codes that callers can compare the value against. The
 * constructor consumes exactly two bytes, so the decoder must be positioned at the appearance
 * field.
 */
package com.ralrevio.connector.packets.general;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppearancePacket extends Packet {

    private final int appearance;

    /**
     * Reads one unsigned 16-bit value, so the stored appearance is always between 0 and 65535. It
     * is kept as read and not checked against the constants below, so codes missing from the table
     * pass through unchanged.
     */
    public AppearancePacket(@NonNull Decoder decoder) {
        super(Type.AppearencePacket);

        appearance = decoder.uint16();
    }

    public int getAppearance() {
        return appearance;
    }

    @Override
    public String toString() {
        return "AppearancePacket [" + appearance + "]";
    }

    /**
     * Bluetooth GAP appearance values
     */
    public static class AppearanceType {

        /**
         * Generic categories are multiples of 0x40, and specific devices add a small offset to
         * their category: HRM_BELT 0x0341 is GEN_HRM 0x0340 plus 1. Clearing the low six bits of
         * any value here gives its category, as in 0x0341 & ~0x3f = 0x0340.
         */
        public static final int UNKNOWN = 0x0000;

        public static final int GEN_PHONE = 0x0040;

        public static final int GEN_COMPUTER = 0x0080;

        public static final int GEN_WATCH = 0x00c0;

        public static final int WAT_SPORTS = 0x00c1;

        public static final int GEN_CLOCK = 0x0100;

        public static final int GEN_DISP = 0x0140;

        public static final int GEN_REMOTE = 0x0180;

        public static final int GEN_EYEGLASS = 0x01c0;

        public static final int GEN_TAG = 0x0200;

        public static final int GEN_KEYRING = 0x0240;

        public static final int GEN_MEDIA = 0x0280;

        public static final int GEN_BARCODE = 0x02c0;

        public static final int GEN_THERMOMETER = 0x0300;

        public static final int THERMO_EAR = 0x0301;

        public static final int GEN_HRM = 0x0340;

        public static final int HRM_BELT = 0x0341;

        public static final int GEN_BLOOD_PRESSURE = 0x0380;

        public static final int BLOOD_PRESSUE_ARM = 0x0381;

        public static final int BLOOD_PRESSURE_WRITST = 0x0382;

        public static final int HID = 0x03c0;

        public static final int KEYBOARD = 0x03c1;

        public static final int MOUSE = 0x03c2;

        public static final int JOYSTICK = 0x03c3;

        public static final int GAMEPAD = 0x03c4;

        public static final int DIGITIZER_TABLET = 0x03c5;

        public static final int CARD_READER = 0x03c6;

        public static final int DIGITAL_PEN = 0x03c7;

        public static final int BARCODE_SCANNER = 0x03c8;

        public static final int GEN_WEIGHT_SCALE = 0x0c80;

        public static final int GEN_GLUCOSE_METER = 0x0400;

        public static final int GEN_RUN_WALK = 0x0440;

        public static final int RUN_WALK_INSHOE = 0x0441;

        public static final int RUN_WALK_ON_SHOE = 0x0442;

        public static final int RUN_WALK_ONHIP = 0x0443;

        public static final int GEN_CYC = 0x0480;

        public static final int CYC_COMPUTER = 0x0481;

        public static final int CYC_SPEED = 0x0482;

        public static final int CYC_CADENCE = 0x0483;

        /**
         * Declaration order is not numeric order: CYC_SPEED_CADENCE (0x0485) comes before
         * CYC_POWER (0x0484), and GEN_WEIGHT_SCALE (0x0c80) sits before lower codes. Compare
         * values rather than relying on position.
         */
        public static final int CYC_SPEED_CADENCE = 0x0485;

        public static final int CYC_POWER = 0x0484;

        public static final int GEN_PULSE_OXIMETER = 0x0c40;

        public static final int FINGERTIP = 0x0c41;

        public static final int WRIST_WORN = 0x0c42;

        public static final int GEN_OUTDOOR_SPORTS = 0x1440;

        public static final int LOCATION_DISP_DEVICE = 0x1441;

        public static final int LOCATION_NAVIGATION_DISP_DEVICE = 0x1442;

        public static final int LOCATION_POD = 0x1443;

        public static final int LOCATION_NAVIGATION_POD = 0x1444;

        /**
         * The IntDef lists every constant declared above, so lint can flag an int annotated with
         * AppearanceTypeEnum that is none of them. With SOURCE retention the annotation gives no
         * runtime check, and getAppearance does not carry it.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({UNKNOWN, GEN_PHONE, GEN_COMPUTER, GEN_WATCH, WAT_SPORTS, GEN_CLOCK, GEN_DISP,
                GEN_REMOTE, GEN_EYEGLASS, GEN_TAG, GEN_KEYRING, GEN_MEDIA, GEN_BARCODE,
                GEN_THERMOMETER, THERMO_EAR, GEN_HRM, HRM_BELT, GEN_BLOOD_PRESSURE,
                BLOOD_PRESSUE_ARM, BLOOD_PRESSURE_WRITST, HID, KEYBOARD, MOUSE, JOYSTICK, GAMEPAD,
                DIGITIZER_TABLET, CARD_READER, DIGITAL_PEN, BARCODE_SCANNER, GEN_WEIGHT_SCALE,
                GEN_GLUCOSE_METER, GEN_RUN_WALK, RUN_WALK_INSHOE, RUN_WALK_ON_SHOE, RUN_WALK_ONHIP,
                GEN_CYC, CYC_COMPUTER, CYC_SPEED, CYC_CADENCE, CYC_SPEED_CADENCE, CYC_POWER,
                GEN_PULSE_OXIMETER, FINGERTIP, WRIST_WORN, GEN_OUTDOOR_SPORTS, LOCATION_DISP_DEVICE,
                LOCATION_NAVIGATION_DISP_DEVICE, LOCATION_POD, LOCATION_NAVIGATION_POD})
        public @interface AppearanceTypeEnum {}

    }
}
