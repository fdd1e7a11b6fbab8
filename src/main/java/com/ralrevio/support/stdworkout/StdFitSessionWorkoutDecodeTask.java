/*
 * Decodes one workout file off the UI thread and delivers progress and the result on the UI
 * thread. Inside doInBackground a StdFitSessionWorkoutDecoder runs. Its completion hook stores the
 * workout in a holder that doInBackground returns, and its progress hook publishes percents that
 * AsyncTask relays to onImportProgress. Callers construct the task and call execute() once, since
 * an AsyncTask cannot run twice.
 */
package com.ralrevio.support.stdworkout;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public abstract class StdFitSessionWorkoutDecodeTask {

    @NonNull
    private final AsyncTask<Void, Integer, StdSessionWorkout> mTask;

    public StdFitSessionWorkoutDecodeTask(@NonNull final Context context,
                                          @NonNull final StdSessionWorkout.Parent parent,
                                          @NonNull final File stdFitFile,
                                          @Nullable final File stdFitFolder) {

        mTask = new AsyncTask<Void, Integer, StdSessionWorkout>() {
            @Override
            protected StdSessionWorkout doInBackground(Void... params) {
                // An AtomicReference is used so the anonymous decoder subclass can write the
                // result into an effectively final local; it stays null unless onDecodeComplete
                // runs.
                final AtomicReference<StdSessionWorkout> mStdSessionWorkout = new AtomicReference<>(null);
                StdFitSessionWorkoutDecoder stdFitSessionWorkoutDecoder =
                new StdFitSessionWorkoutDecoder(parent, stdFitFile, 0, stdFitFolder) {
                    @Override
                    protected void onDecodeComplete(@Nullable StdSessionWorkout stdSessionWorkout) {
                        mStdSessionWorkout.set(stdSessionWorkout);
                    }
                    @Override
                    protected void onProgressPercent(int percent) {
                        publishProgress(percent);
                    }
                };
                // The result is read right after decode() returns, so it is non-null only if
                // onDecodeComplete fired during this call.
                stdFitSessionWorkoutDecoder.decode();
                return mStdSessionWorkout.get();
            }

            @Override
            protected void onProgressUpdate(@NonNull Integer... values) {
                int percentageComplete = values[0];
                onImportProgress(percentageComplete);
            }

            @Override
            protected void onPostExecute(@Nullable StdSessionWorkout stdSessionWorkout) {
                onImportComplete(stdSessionWorkout);
            }
        };
    }

    public void execute() {
        // The thread-pool executor lets several decode tasks run at the same time instead of
        // queueing on AsyncTask's default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On UI thread.
     *
     * @param percent [0,100]
     */
    protected void onImportProgress(int percent) {}

    /**
     * On UI thread.
     * @param result may be null
     */
    protected abstract void onImportComplete(@Nullable StdSessionWorkout result);

}
