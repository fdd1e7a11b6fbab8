/*
 * Front-side gear processor: passes GearType.FRONT to the base class, so its values are
 * GEAR_INDEX_FRONT and GEAR_COUNT_FRONT, and supplies its own logger and name.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;

public class StdGearSelectionProcessorFront extends StdGearSelectionProcessor {
    private static final Logger L = new Logger("StdGearSelectionProcessorFront");

    public StdGearSelectionProcessorFront(@NonNull Parent parent, @NonNull GearSelection cap) {
        super(parent, cap, GearSelection.GearType.FRONT);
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
        return "StdGearSelectionProcessorFront []";
    }
}
