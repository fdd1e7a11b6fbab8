/*
 * Declares a total hemoglobin capability in which each Data pairs the THb value with an
 * OpticalMeasurementState. Callers poll getHemoglobinConcentrationData or register a Listener for
 * onHemoglobinConcentrationData.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

public interface HemoglobinConcentration extends Capability {

    public interface Data extends Capability.Data {

        /** The total hemoglobin concentration (THb). */
        double getTotalHemoglobinConcentration();

        @NonNull
        OpticalMeasurementState getOpticalMeasurementState();
    }

    public interface Listener {

        void onHemoglobinConcentrationData(@NonNull Data data);
    }

    Data getHemoglobinConcentrationData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
