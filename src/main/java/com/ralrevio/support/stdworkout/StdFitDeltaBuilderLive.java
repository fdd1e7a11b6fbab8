/*
 * Runs a background thread that, every two seconds, snapshots the session workout's whole period,
 * latest lap and lap count, and writes them as a small FIT file into the delta folder. Each pass
 * writes a file-id message, a record, an optional sport message, a lap and a session message to a
 * ".tmp" file, then renames it to its final name. The thread and stop() share only the stop flag
 * in ML, which is read under its lock at the top of each pass. start() must be called once before
 * stop(), since a Thread can't be started twice.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.garmin.fit.FileEncoder;
import com.garmin.fit.Fit;
import com.garmin.fit.SportMesg;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

import java.io.File;

/**
 * Periodically writes FIT delta files for the current workout's latest lap and session to a folder.
 * A Sport mesg is added when the workout type has changed since the last file was written.
 */
@SuppressWarnings("FieldCanBeLocal")
public class StdFitDeltaBuilderLive {

    private final static @NonNull Logger L = new Logger("StdFitDeltaBuilderLive");

    /**
     * Holds the state shared between stop() and the worker thread; every access to it goes through
     * synchronized (ML).
     */
    private static class MustLock {
        boolean stopThread;
    }

    private final @NonNull MustLock ML = new MustLock();

    private final @NonNull StdSessionWorkout mWorkout;
    private final @NonNull File mFitDeltaFolder;

    private final Thread mThread = new Thread() {
        @Override
        public void run() {
            L.i("run thread started");
            // Numbers the file-id messages and is incremented each time one is built, across
            // passes of this thread.
            long fileIdNum = 0;
            // Stays null until the first pass ends, so the first delta always carries a sport
            // message.
            Integer lastCruxWorkoutType = null;

            while (true) {

                synchronized (ML) {
                    if (ML.stopThread) break;
                }

                try {
                    // An interrupt from stop() only cuts the sleep short; the rest of the pass
                    // still runs, and the loop exits at the next flag check.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }

                final StdPeriod stdPeriodWorkout = mWorkout.getStdPeriodWorkout();
                final int lapCount = mWorkout.getLapCount();
                // Index lapCount - 1 selects the most recent lap.
                final StdPeriod stdPeriodLap = mWorkout.getStdPeriodLap(lapCount - 1);

                if (!mFitDeltaFolder.exists()) {
                    if (!mFitDeltaFolder.mkdirs()) {
                        L.e("run mkdirs FAILED", mFitDeltaFolder);
                        // Folder problems skip this pass only; the next attempt comes after the
                        // following two-second sleep.
                        continue;
                    }
                }

                if (!mFitDeltaFolder.isDirectory()) {
                    L.e("run not a folder", mFitDeltaFolder);
                    continue;
                }

                final StdWorkoutId stdWorkoutId = mWorkout.getStdWorkoutId();
                final long startTimeMs = TimeInstant.nowMs();

                // The name joins token, workout number and the current epoch milliseconds, so
                // successive passes get distinct names; e.g. token "abc", workout 7 at 1234567 ms
                // gives "abc-7-1234567.fit".
                final String fitFilename = stdWorkoutId.getAppToken() + "-" + stdWorkoutId.getWorkoutNum()
                        + "-" + startTimeMs + ".fit";

                final File fitDeltaFileTmp = new File(mFitDeltaFolder, fitFilename + ".tmp");
                if (fitDeltaFileTmp.exists()) {
                    if (!fitDeltaFileTmp.delete()) {
                        L.e("run delete FAILED", fitDeltaFileTmp);
                        continue;
                    }
                }

                final File fitDeltaFile = new File(mFitDeltaFolder, fitFilename);
                if (fitDeltaFile.exists()) {
                    if (!fitDeltaFile.delete()) {
                        L.e("run delete FAILED", fitDeltaFile);
                        continue;
                    }
                }

                SportMesg sportMesg;
                final Integer cruxWorkoutType = stdPeriodWorkout.getCruxWorkoutType();
                // A null last type always counts as a change, so while the workout type stays null
                // a sport message goes into every delta.
                if (lastCruxWorkoutType != null && lastCruxWorkoutType.equals(cruxWorkoutType)) {
                    // Type has remained unchanged since last run
                    sportMesg = null;
                } else {
                    // Type has changed since last run
                    L.d("run CruxWorkoutType changed from", lastCruxWorkoutType, "to", cruxWorkoutType);
                    sportMesg = StdFitUtils.encodeSportMesg(cruxWorkoutType);
                }

                FileEncoder encode = null;

                try {
                    encode = new FileEncoder(fitDeltaFileTmp, Fit.ProtocolVersion.V1_0);

                    // Post-increment: the first delta gets file-id number 0, the next 1, and so
                    // on.
                    encode.write(StdFitUtils.encodeFileIdMesg(0, fileIdNum++));

                    encode.write(StdFitUtils.encodeRecordMesg(startTimeMs, stdPeriodWorkout, true));

                    if (sportMesg != null)
                        encode.write(sportMesg);

                    encode.write(StdFitUtils.encodeLapMesg(stdPeriodLap));

                    encode.write(StdFitUtils.encodeSessionMesg(stdPeriodWorkout, lapCount));

                    encode.close();
                    L.v("run delta written", fitDeltaFileTmp, fitDeltaFileTmp.length());

                } catch (Exception ex) {
                    L.e("run Exception", ex);
                    ex.printStackTrace();

                } finally {
                    if (encode != null) {
                        try {
                            encode.close();
                        } catch (Exception ignore) {

                        }
                    }
                }

                // The rename happens only if the tmp path is a regular file after encoding;
                // renameTo's result is only logged.
                if (fitDeltaFileTmp.isFile()) {
                    boolean renameTo = fitDeltaFileTmp.renameTo(fitDeltaFile);
                    L.ve(renameTo, "run renameTo", ToString.ok(renameTo));
                }
                // Updated after the write attempt, so the next pass compares against this pass's
                // type.
                lastCruxWorkoutType = cruxWorkoutType;
            }
            L.i("run thread stopped");
        }
    };

    public StdFitDeltaBuilderLive(@NonNull StdSessionWorkout workout, @NonNull File fitDeltaFolder) {
        mWorkout = workout;
        mFitDeltaFolder = fitDeltaFolder;
    }

    public void start() {
        L.i("start");
        mThread.start();
    }

    public void stop() {
        L.i("stop");
        synchronized (ML) {
            // Set under the lock so the worker's check at the top of its loop sees it.
            ML.stopThread = true;
        }
        // Wakes the worker from its sleep so it reaches the flag check sooner; the pass already
        // under way still completes.
        mThread.interrupt();
    }

}
