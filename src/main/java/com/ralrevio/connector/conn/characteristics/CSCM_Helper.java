/*
 * Reuses the crank and wheel revolution handling of its base and does nothing when an auto zero is
 * detected.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

public class CSCM_Helper extends CrankWheelRevsHelper  {

    public CSCM_Helper(@NonNull CharacteristicHelper.Observer observer) {
        super(observer);
    }

    @Override
    protected void onAutoZeroDetected() {
        // NA
    }

}
