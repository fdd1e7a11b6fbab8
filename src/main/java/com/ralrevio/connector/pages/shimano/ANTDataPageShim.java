/*
 * Base type for decoded Shimano data pages and their factory. create reads byte 0 as an unsigned
 * page number, maps it through the nested enum, and constructs the matching subclass with the
 * whole payload. An unknown number logs a warning and returns null. Each subclass reports its kind
 * through getANTDataPageShimType.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

abstract public class ANTDataPageShim extends ANTDataPage {
    @NonNull
    private static final Logger L = new Logger("ANTDataPageShim");

    public enum ANTDataPageShimType {

        BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0x00),
        GEAR_SHIFTING_ADJUSTMENT(0x02),
        SUSPENSION_STATUS(0x03),
        SWITCH_STATUS(0x04),
        BIKE_STATUS(0x11),
        ANT_SLAVE_STATUS(0x80),

        /**
         * 0xFFFF is outside the range of an unsigned byte, so a page number read from byte 0 can
         * never match UNKNOWN; UNKNOWN is reached only as the fallback.
         */
        UNKNOWN(0xFFFF);

        @NonNull
        private static final ANTDataPageShimType[] VALUES = values();

        private final int mPageNumber;

        private ANTDataPageShimType(int pageNumber) {
            this.mPageNumber = pageNumber;
        }

        /**
         * A private int overload, not an override of Object.equals.
         */
        private boolean equals(int pageNumber) {
            return (pageNumber == mPageNumber);
        }

        @NonNull
        public static ANTDataPageShimType fromPageNumber(int pageNumber) {
            for (ANTDataPageShimType t : VALUES)
                if (t.equals(pageNumber))
                    return t;

            return UNKNOWN;
        }

        public int getPageNumber() {
            return mPageNumber;
        }
    }

    abstract
    @NonNull
    public ANTDataPageShimType getANTDataPageShimType();

    @Nullable
    public static ANTDataPageShim create(@NonNull byte[] payload) {

        // Byte 0 is read as unsigned, so 0x80 gives 128 and matches ANT_SLAVE_STATUS. An empty
        // payload throws here.
        final int rawPageNumber = Decode.uint8(payload[0]);

        final ANTDataPageShimType pageType = ANTDataPageShimType.fromPageNumber(rawPageNumber);

        switch (pageType) {
            case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                return new ANTDataPageShimBattSpeeds(payload);
            case ANT_SLAVE_STATUS:
                return new ANTDataPageShimAntSlaveStatus(payload);
            case BIKE_STATUS:
                return new ANTDataPageShimBikeStatus(payload);
            case SUSPENSION_STATUS:
                return new ANTDataPageShimSuspensionStatus(payload);
            case SWITCH_STATUS:
                return new ANTDataPageShimSwitchStatus(payload);
            case GEAR_SHIFTING_ADJUSTMENT:
                return new ANTDataPageShimGearShiftAdjustment(payload);
            case UNKNOWN:
                L.w("create unknown pageNumber", rawPageNumber);
                break;
            // Every current constant has its own case, so this branch is reached only by a
            // constant added to the enum without a case of its own.
            default:
                Logger.assert_(pageType);
                break;
        }

        return null;
    }

    /**
     * Protected so that only subclasses or code in this package construct pages; create is the
     * entry point for decoding.
     */
    protected ANTDataPageShim() {
    }
}
