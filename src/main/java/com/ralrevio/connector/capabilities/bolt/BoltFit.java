/*
 * Declares the FIT transfer capability. Callers register a Listener, start a transfer for a
 * workout at a file offset and later stop it, while data chunks and responses arrive through the
 * listener. The two enums map numeric result codes to constants: one by linear scan, the other
 * through a SparseArray built once when the class loads.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltFit extends Capability {

    enum BStartFitTransferResult {
        
        /**
         * Codes do not follow declaration order, so ordinal() cannot stand in for getCode.
         */
        FIT_NOT_FOUND(1),
        
        OK(0),
        
        FIT_DECODING_ERROR(2),
        
        ;
        
        @NonNull
        public static final BStartFitTransferResult[] VALUES = values();

        private final byte code;

        BStartFitTransferResult(int code) {
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }

        public boolean success() {
            return this == OK;
        }

        @Nullable
        public static BStartFitTransferResult fromCode(int code) {
            // Linear scan that returns null for unknown codes. The byte code is widened to int
            // before comparing, so fromCode(256) finds nothing rather than wrapping to OK.
            for (final BStartFitTransferResult value : VALUES) {
                if (value.code == code) return value;
            }
            return null;
        }
        
    }

    enum BStopFitTransferResult {
        
        CANCELLED(4),
        COMPLETE(3),
        DECODING_ERROR(2),
        OK(0),
        OUT_OF_SEQUENCE(1),
        WORKOUT_NOT_FOUND(5),
        FIT_DECODING_ERROR(6),
        ;
        
        @NonNull
        public static final BStopFitTransferResult[] VALUES = values();

        @NonNull
        private static SparseArray<BStopFitTransferResult> CODE_LOOKUP = new SparseArray<>();

        static {
            for (final BStopFitTransferResult value : VALUES) {
                // A repeated code throws AssertionError during class initialization, so a
                // duplicate added to the list fails on first use of the enum.
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code " + value.code);
                }
                CODE_LOOKUP.put(value.code, value);
            }
        }

        private final int code;

        BStopFitTransferResult(int code) {
            this.code = code;
        }

        public boolean complete() {
            // Only COMPLETE (3) counts; OK (0) returns false here.
            return this == COMPLETE;
        }
        
        public int getCode() {
            return code;
        }
        
        @Nullable
        public static BStopFitTransferResult fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

    }

    //
    // BoltFit.Listener
    //

    interface Listener {

        void onFitData(int workoutId, long fileOffset, @NonNull byte[] data);

        void onStartFitTransferRsp(int workoutId, long fileOffset, @NonNull BStartFitTransferResult result, long fileSize);

        void onStopFitTransferRsp(int workoutId, @NonNull BStopFitTransferResult result);

    }

    //
    // API
    //

    void addListener(@NonNull Listener listener);

    /**
     * @return the workoutId currently being transferred from Bolt
     */
    int getTransferringWorkoutId();

    boolean sendStartFitTransfer(int workoutId, long fileOffset);

    boolean sendStopFitTransfer(int workoutId);

    void removeListener(@NonNull Listener listener);

}
