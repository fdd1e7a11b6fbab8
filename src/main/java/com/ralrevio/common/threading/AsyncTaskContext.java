/*
 * Base AsyncTask that holds its Context only through a WeakReference, so a running task does not
 * keep an Activity from being collected. Subclasses must fetch it again and null-check it on each
 * use.
 */
package com.ralrevio.common.threading;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.ref.WeakReference;

public abstract class AsyncTaskContext<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @NonNull
    private final WeakReference<Context> mContextWeak;

    protected AsyncTaskContext(@NonNull Context context) {
        mContextWeak = new WeakReference<>(context);
    }

    @Nullable
    protected Activity getActivityWeak() {
        // Returns null when the context was collected, the Activity is finishing, or the context
        // is not an Activity. A collected context also fails instanceof and so reaches the assert
        // branch.
        final Context context = getContextWeak();

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;

            if (activity.isFinishing()) {
                return null;
            } else {
                return activity;
            }
        } else {
            Logger.assert_("Unexpected type");
            return null;
        }
    }

    @Nullable
    protected Context getContextWeak() {
        return mContextWeak.get();
    }
}
