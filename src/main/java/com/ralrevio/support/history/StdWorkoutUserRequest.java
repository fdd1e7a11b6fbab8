/*
 * Asks the user for a new workout name in a text prompt prefilled with the current name, then
 * stores the answer on the given period record and commits it.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.support.R;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.view.UserRequest;

public abstract class StdWorkoutUserRequest {

    public static void requestWorkoutRename(@NonNull Context context,
                                            @NonNull final StdPeriodDao workout) {
        UserRequest.requestText(context,
                0,
                R.string.RENAME_WORKOUT,
                null,
                workout.getName(),
                null,
                new UserRequest.TextListener() {
                    @Override
                    protected void onText(@NonNull String text) {
                        // An empty entry is stored as null rather than an empty string, which
                        // clears the name. setName is chained with commit, so the change is
                        // written in the same step.
                        String name = text.isEmpty() ? null : text;
                        workout.setName(name).commit();
                    }
                });
    }
}
