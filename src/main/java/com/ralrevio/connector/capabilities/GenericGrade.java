/*
 * Declares a grade capability in which each Data holds a non-null Angle from getGrade. Callers
 * poll getGradeData or register a Listener for onGradeData.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;

public interface GenericGrade extends Capability {

    public interface Data extends Capability.Data {

        /** How much grade are we climbing/descending. */
        @NonNull
        Angle getGrade();
    }

    interface Listener {

        void onGradeData(@NonNull Data gradeData);
    }

    Data getGradeData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
