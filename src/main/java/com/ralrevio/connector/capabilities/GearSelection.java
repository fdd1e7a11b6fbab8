/*
 * Describes a gear-selection capability. GearStatus holds the current gear index and gear count
 * for one gear type. GearType gives the front and rear sets integer codes with a reverse lookup.
 * Data reports a status per gear type, and listeners receive each new Data.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public interface GearSelection extends Capability {

    public static class GearStatus {

        @NonNull
        private final GearType mGearType;

        private final int mGearCount;

        private final int mGearIndex;

        /**
         * Index comes before count, the reverse of the field order; new GearStatus(REAR, 4, 11)
         * means gear 4 of 11.
         */
        public GearStatus(@NonNull GearType gearType, int index, int count) {
            this.mGearType = gearType;
            this.mGearCount = count;
            this.mGearIndex = index;
        }

        /**
         * Only count and index are compared, not gear type, so FRONT at 2 of 3 equals REAR at 2 of
         * 3.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            GearStatus that = (GearStatus) o;

            if (mGearCount != that.mGearCount)
                return false;
            return mGearIndex == that.mGearIndex;

        }

        public int getGearCount() {
            return mGearCount;
        }

        public int getGearIndex() {
            return mGearIndex;
        }

        @NonNull
        public GearType getGearType() {
            return mGearType;
        }

        /**
         * Built from the same two fields as equals, keeping the two consistent; count 11 and index
         * 4 give 31*11+4 = 345.
         */
        @Override
        public int hashCode() {
            int result = mGearCount;
            result = 31 * result + mGearIndex;
            return result;
        }

        @Override
        public String toString() {
            // Gear type is left out of the text.
            return "GearStatus [count=" + mGearCount + " current=" + mGearIndex + "]";
        }

    }

    public enum GearType {
        FRONT(0), REAR(1);

        @NonNull
        public static final GearType[] VALUES = GearType.values();

        /**
         * Static fields initialize in textual order, so VALUES and this map exist before the
         * static block below fills the map.
         */
        @NonNull
        private static SparseArray<GearType> CODE_LOOKUP = new SparseArray<GearSelection.GearType>();

        private final int code;

        GearType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isFront() {
            return this == FRONT;
        }

        /**
         * Returns null for a code with no constant; 0 gives FRONT, 1 gives REAR, 2 gives null.
         */
        @Nullable
        public static GearType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            // A duplicate code throws AssertionError during class initialization, so each code
            // maps to exactly one constant.
            for (GearType element : VALUES)
                if (CODE_LOOKUP.indexOfKey(element.code) >= 0) {
                    throw new AssertionError("Non unique code " + element.code);
                } else {
                    CODE_LOOKUP.put(element.code, element);
                }
        }

    }

    public interface Data extends Capability.Data {

        /**
         * A Data may hold status for only one gear type; check this before calling getStatus.
         */
        boolean hasGearStatus(@NonNull GearType gearType);

        /**
         * Null when no status is held for the given type.
         */
        @Nullable
        GearStatus getStatus(@NonNull GearType gearType);

    }

    public interface Listener {

        public void onGearSelectionData(@NonNull Data data);

    }

    /**
     * Add a Listener for GearSelection data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * @return null if data has not been received.
     */
    @Nullable
    public GearSelection.Data getGearSelectionData();

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);

}
