/*
 * Rear-side gear processor: passes GearType.REAR to the base class, so its values are
 * GEAR_INDEX_REAR and GEAR_COUNT_REAR, and supplies its own logger and name.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;

public class StdGearSelectionProcessorRear extends StdGearSelectionProcessor {
    private static final Logger L = new Logger("StdGearSelectionProcessorRear");

    public StdGearSelectionProcessorRear(@NonNull Parent parent, @NonNull GearSelection cap) {
        super(parent, cap, GearSelection.GearType.REAR);
    }

    @NonNull
    @Override
    protected Logger L() {
        // The base class logs through L(), so its config-mismatch warning carries this class's
        // tag.
        return L;
    }

    @Override
    public String toString() {
        return "StdGearSelectionProcessorRear []";
    }
}
