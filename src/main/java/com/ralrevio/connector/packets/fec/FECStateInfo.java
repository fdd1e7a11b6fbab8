/*
 * Splits a state byte into an FECState from its low three bits and a lap-toggle flag from mask
 * 0x08.
 */
package com.ralrevio.connector.packets.fec;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;

public class FECStateInfo {

    @NonNull
    private final FECState mFECState;
    private final boolean mLapToggle;


    public FECStateInfo(int stateByte) {
        // Falls back to READY when the bits match no state, so 0 yields READY and the field is
        // never null.
        mFECState = FECState.fromCode(stateByte & 0x07,FECState.READY);
        mLapToggle = Decode.flagSet(stateByte,0x08);
    }

    @NonNull
    public FECState getFECState() {
        return mFECState;
    }
    
    public boolean isLapToggle() {
        return mLapToggle;
    }

    @Override
    public String toString() {
        return "FECStateInfo [" + mFECState + " lapToggle=" + mLapToggle + "]";
    }

}
