package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Codes 1–4. FECStateInfo takes the state from the low 3 bits, while FECSpecificTrainerDataPacket
 * takes it from the high nibble.
 */
public enum FECState {
    
    /** The FECState Asleep */
    ASLEEP(0x01),
    
    /** The FECState Ready */
    READY(0x02),
    
    /** The FECState In Use */
    IN_USE(0x03),
    
    /** The FECState Finished/Paused */
    FINISHED_PAUSED(0x04);

    /** The FECState Values */
    @NonNull
    public static final FECState[] VALUES = values();

    private final int code;
    
    private FECState(int code) {
        this.code = code;
    }

    /**
     * Gets the code
     * 
     * @return int
     */
    public int getCode() {
        return code;
    }
    
    /**
     * From code
     * 
     * @param code int
     * @param defVal FECState
     * @return FECState
     */
    @NonNull
    public static FECState fromCode(int code, @NonNull FECState defVal) {
        FECState value = FECState.fromCode(code);
        return ((value == null) ? defVal : value);
    }

    /**
     * From code
     * 
     * @param code int
     * @return FECState
     */
    @Nullable
    public static FECState fromCode(int code) {
        // Returns null for 0 and for anything above 4. Callers either keep the null or pass a
        // default through the two-argument overload.
        for (FECState value : VALUES) {
            if (value.code == code) return value;
        }
        return null;
    }
}
