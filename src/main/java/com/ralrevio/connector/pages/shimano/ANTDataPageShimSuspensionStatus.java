/*
 * Decodes the Shimano suspension status page, whose byte 1 holds the suspension position. The
 * nested enum maps that raw byte to a position by linear search. NO_SUSPENSION is both the
 * constant for 0xFF and the fallback for any unmatched value, so the getter never returns null.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ANTDataPageShimSuspensionStatus extends ANTDataPageShim {
    /**
     * The position is the single byte at offset 1.
     */
    protected static final int OFFSET_SUSPENSION_POSITION = 1;
    protected static final int SIZE_SUSPENSION_POSITION = 1;

    public enum SuspensionPosition {

        DESCEND(0),
        TRAIL(1),
        CLIMB(2),
        NO_SUSPENSION(0xFF),;

        @NonNull
        private static final SuspensionPosition[] VALUES = values();

        private final int mRawPosition;

        private SuspensionPosition(int raw) {
            this.mRawPosition = raw;
        }

        /**
         * A private int overload, not an override of Object.equals.
         */
        private boolean equals(int raw) {
            return raw == this.mRawPosition;
        }

        /**
         * Starts from NO_SUSPENSION and replaces it only on a match. For example, raw 2 gives
         * CLIMB and raw 5 gives NO_SUSPENSION.
         */
        public static SuspensionPosition fromRaw(int raw) {
            SuspensionPosition position = NO_SUSPENSION;

            for (SuspensionPosition tmpPosition : VALUES) {
                if (tmpPosition.equals(raw)) {
                    position = tmpPosition;
                    break;
                }
            }

            return position;
        }
    }

    @NonNull
    private final SuspensionPosition mSuspensionPosition;

    public ANTDataPageShimSuspensionStatus(@NonNull byte[] payload) {
        mSuspensionPosition = SuspensionPosition.fromRaw((int) MessageUtils.numberFromBytes(payload, OFFSET_SUSPENSION_POSITION, SIZE_SUSPENSION_POSITION));
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.SUSPENSION_STATUS;
    }

    @NonNull
    public SuspensionPosition getSuspensionPosition() {
        return mSuspensionPosition;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimSuspensionStatus [pos=" + mSuspensionPosition + "]";
    }

}
