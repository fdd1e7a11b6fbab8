/*
 * Enumerates five value states, each with a fixed integer code, and maps a code back to its
 * constant through a sparse table that is filled once when the enum class loads.
 */
package com.ralrevio.crux.datatypes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * The state of a value.
 */
public enum CruxValueState {

    KNOWN(1), 
    NO_WORKOUT(2), 
    NONSENSE(3), 
    NOT_SOURCED(4), 
    WAITING(5), 
    ;
    
    @NonNull
    public static final CruxValueState[] VALUES = values();

    @NonNull
    private static SparseArray<CruxValueState> CODE_LOOKUP = new SparseArray<>();
    
	static {
		for (CruxValueState valueState : VALUES) {
		    // If two constants shared a code, fromCode could not tell them apart, so class loading
		    // fails instead of keeping the first.
		    if (CODE_LOOKUP.indexOfKey(valueState.code) >= 0) {
		        throw new AssertionError("Non unique code " + valueState.code);
		    }
			CODE_LOOKUP.put(valueState.code, valueState);
		}
	}

    private final int code;

    private CruxValueState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
    
    @Nullable
    public static CruxValueState fromCode(int code) {
    	// An unknown code, such as 0 or 6, yields null.
    	return CODE_LOOKUP.get(code);
    }

}
