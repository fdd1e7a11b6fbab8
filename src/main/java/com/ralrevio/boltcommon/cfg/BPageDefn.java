/*
 * Pairs a page type with a numeric page id so a page can be identified, compared, hashed and
 * serialized. encode writes a format marker of 0, then the type code and the page id as two uint16
 * values. decode reads them back in the same order and maps the code through BPageType.fromCode,
 * returning null for an unknown code or for any exception. Equality and hashing use the same two
 * fields, so instances work as map or set keys.
 */
package com.ralrevio.boltcommon.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

/**
 * Identifies a page by both its page type and its id.
 */
public class BPageDefn {

    private final static @NonNull Logger L = new Logger("BPageDefn");

    private final @NonNull BPageType pageType;
    private final int pageId;

    public BPageDefn(@NonNull BPageType pageType, int pageId) {
        this.pageType = pageType;
        this.pageId = pageId;
    }

    @NonNull
    public byte[] encode() {
        // The field order must match decode: format 0, then type code, then page id. Reordering
        // them makes bytes written earlier unreadable by decode.
        Encoder encoder = new Encoder();
        encoder.format(0);
        encoder.uint16(pageType.getCode());
        encoder.uint16(pageId);
        return encoder.toByteArray();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;

        // Comparing exact classes means a subclass instance never equals a BPageDefn, which keeps
        // equals symmetric.
        if (obj == null || !getClass().equals(obj.getClass()))
            return false;

        if (!(obj instanceof BPageDefn))
            return false;

        BPageDefn other = (BPageDefn) obj;
        return (pageType == other.pageType && pageId == other.pageId);
    }

    @Override
    public int hashCode() {
        // Combines the type code with the id. For example, SENSOR_INFO (code 33) with page id 2
        // hashes to 31*33+2 = 1025. Equal objects share both fields, so they always get equal
        // hashes.
        return 31 * pageType.getCode() + pageId;
    }

    public int getPageId() {
        return pageId;
    }

    @NonNull
    public BPageType getPageType() {
        return pageType;
    }

    @Nullable
    public static BPageDefn decode(@NonNull Decoder decoder) {
        try {
            // Reads mirror encode: format marker, type code, page id. Any exception thrown by the
            // decoder here is caught below and turns into a null result.
            decoder.format(0);
            int pageTypeCode = decoder.uint16();
            int pageId = decoder.uint16();
            BPageType pageType = BPageType.fromCode(pageTypeCode);
            if (pageType == null) {
                L.e("decode invalid pageTypeCode", pageTypeCode);
                return null;
            }
            return new BPageDefn(pageType, pageId);
        } catch (Exception e) {
            L.e("decode Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "BPageDefn [" + pageType + " " + pageId + "]";
    }

    // A page type (could have multiple pages of the same type e.g. SENSOR_INFO)
    public enum BPageType {

        /**
         * These codes are written into encoded page definitions, so an existing constant's code
         * must not change and a new constant needs an unused code.
         */
        COMPLIANCE(0),
        DEBUG(1),

        CONFIRM_ADD_FIELD(2),
        DISCOVERY_HOLD(3),
        DISCOVERY_LIST_SENSORS(4),
        DISCOVERY_LIST_TYPES(5),
        DISCOVERY_MOVE(6),
        DISCOVERY_SAVE(7),

        FIRSTRUN_QRPAGE(8),
        FIRSTRUN_NOPHONECONFIRM(9),
        FIRSTRUN_DISTANCEUNITS(10),
        FIRSTRUN_ELEVATIONUNITS(11),
        FIRSTRUN_TEMPERATUREUNITS(12),
        FIRSTRUN_YEAR(13),
        FIRSTRUN_LANGUAGE(14),
        FIRSTRUN_MONTH(15),
        FIRSTRUN_DAY(16),
        FIRSTRUN_HOUR(17),
        FIRSTRUN_MINUTE(18),
        FIRSTRUN_TIMEZONE(19),

        FREE_SPACE(20),

        KICKR(21),
        MANUAL_ZERO(22),

        MAP(23),
        MAP_PACK(24),

        NOTIFICATION(25),
        NOTIF_TEST(26),

        QR_CODE(27),
        RECOVERING(28),

        ROUTE_MENU(29),

        SEGMENT(30),
        SEGMENT_LIST(31),
        SELECTED_ROUTE(32),

        SENSOR_INFO(33),
        SENSOR_UPGRADE_MORE(34),

        SETTINGS(35),

        SPINDOWN(36),
        SYS_INFO(37),
        TEST_MODE(38),

        WEEKLY_TOTALS(39),
        WORKOUT_DETAILS(40),
        ZOOM(41),

        REMOTE_NOTIF_MORE(42),

        PLAN_LIST(43),
        PLAN_DETAILS(44),
        PLAN_LIVE(45),
        PLAN_SCALE(46),
        PLAN_GOTO_INTERVAL(47),

        PIONEER_PM_MAGNET_CALIBRATION(48),
        PIONEER_PM_MODE_SWITCH(49),
        PIONEER_PM_MANUAL_ZERO(50),
        ;

        @NonNull
        public static final BPageType[] VALUES = values();

        private final int code;

        BPageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BPageType fromCode(int code) {
            // Linear scan over the cached VALUES array. It returns the first constant with a
            // matching code, or null when none matches (for example, code 51).
            for (BPageType value : VALUES)
                if (code == value.code)
                    return value;
            return null;
        }
    }
}
