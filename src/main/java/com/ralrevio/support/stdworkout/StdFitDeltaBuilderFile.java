/*
 * Cuts a workout FIT file into small delta FIT files in a folder, using one background thread. The
 * thread runs the decoder's decode() once. Then, every two seconds or sooner when interrupted, it
 * calls resume() on the decoder, and the overridden callbacks collect record messages and the
 * latest sport, lap and session messages. Records not older than the last saved time go into a new
 * .tmp file, followed by those messages or ones rebuilt from the decoder's workout, and the file
 * is then renamed. The last written record time is kept in Prefs per app token and workout number.
 * start may be called only once, since it starts a Thread.
 */
package com.ralrevio.support.stdworkout;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garmin.fit.FileEncoder;
import com.garmin.fit.Fit;
import com.garmin.fit.LapMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SportMesg;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.fit.CruxRecordMesg;

import java.io.File;

public class StdFitDeltaBuilderFile {

    @NonNull
    private static final Logger L = new Logger("StdFitDeltaBuilderFile");

    /**
     * Holds the stop flag. It is read and written only while synchronized on ML, so the worker
     * thread sees the change that stop makes.
     */
    private static class MustLock {
        boolean stopThread;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final File mFitDeltaFolder;

    @NonNull
    private final StdFitFile mStdFitFile;

    @NonNull
    private final StdFitWorkoutDecoder mStdFitWorkoutDecoder;

    @NonNull
    private final Array<CruxRecordMesg> mRecordMesgs = new Array<>();

    @NonNull
    private final Prefs mPrefs;

    public StdFitDeltaBuilderFile(@NonNull Context context, @NonNull StdFitFile stdFitFile, @NonNull File fitDeltaFolder) {
        mStdFitFile = stdFitFile;
        mFitDeltaFolder = fitDeltaFolder;

        mPrefs = new Prefs(context, "StdFitDeltaBuilderFile");

        // As the decoder reads, record messages are queued in mRecordMesgs, and each lap, session
        // or sport message replaces the one held before it.
        mStdFitWorkoutDecoder = new StdFitWorkoutDecoder(mStdFitFile.getFile(), true) {

            @Override
            protected void onLapMesg(@NonNull LapMesg mesg) {
                L.d("<< StdFitWorkoutDecoder onLapMesg");
                super.onLapMesg(mesg);
                mLapMesg = mesg;
            }

            @Override
            protected void onRecordMesg(@NonNull CruxRecordMesg cruxRecordMesg, boolean timerRunning) {
                super.onRecordMesg(cruxRecordMesg, timerRunning);
                mRecordMesgs.add(cruxRecordMesg);
            }

            @Override
            protected void onSessionMesg(@NonNull SessionMesg mesg) {
                L.d("<< StdFitWorkoutDecoder onSessionMesg");
                super.onSessionMesg(mesg);
                mSessionMesg = mesg;
            }

            @Override
            protected void onSportMesg(@NonNull SportMesg mesg) {
                L.d("<< StdFitWorkoutDecoder onSportMesg", mesg.getSport(), mesg.getSubSport());
                super.onSportMesg(mesg);
                mSportMesg = mesg;
            }

        };
    }

    @NonNull
    public StdFitFile getStdFitFile() {
        return mStdFitFile;
    }

    /**
     * Written into the next delta that has records, then cleared, so only a newer message reaches
     * a later delta.
     */
    private LapMesg mLapMesg;
    private SportMesg mSportMesg;
    private SessionMesg mSessionMesg;

    /**
     * The interrupt cuts the current two-second sleep short. If the thread is not sleeping, the
     * interrupt flag makes its next sleep end at once.
     */
    public void resume() {
        L.d("resume");
        mThread.interrupt();
    }

    public void start() {
        L.d("start");
        mThread.start();
    }

    public void stop() {
        L.d("stop");

        // The flag is set before the interrupt, so the woken thread finishes its current pass and
        // exits at the next loop check.
        synchronized (ML) {
            ML.stopThread = true;
        }
        mThread.interrupt();
    }


    @NonNull
    private final Thread mThread = new Thread() {

        @Override
        public void run() {
            L.d("run thread started");

            mStdFitWorkoutDecoder.decode();

            final String tag = "lastTimeMs-" + mStdFitFile.getAppToken() + ":" + mStdFitFile.getWorkoutNum();

            // Starts at zero for this run and rises by one for each delta file that gets a file id
            // message.
            long fileIdFourCC = 0;

            while (true) {

                synchronized (ML) {
                    if (ML.stopThread) {
                        break;
                    }
                }

                //noinspection EmptyCatchBlock
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignore) {}

                if (!mFitDeltaFolder.exists() && !mFitDeltaFolder.mkdirs()) {
                    L.e("run mkdirs FAILED", mFitDeltaFolder);
                    continue;
                }

                if (!mFitDeltaFolder.isDirectory()) {
                    L.e("run not a folder", mFitDeltaFolder);
                    continue;
                }

                // The current time in the name gives each pass a new file, and the .tmp suffix
                // keeps a partly written delta off the final name until the rename below.
                String filename = mStdFitFile.getAppToken() + "-" + mStdFitFile.getWorkoutNum() + "-" + TimeInstant.nowMs() + ".fit";
                File tmpFitDeltaFile = new File(mFitDeltaFolder, filename + ".tmp");

                if (tmpFitDeltaFile.exists() && !tmpFitDeltaFile.delete()) {
                    L.e("run delete FAILED", tmpFitDeltaFile);
                    continue;
                }

                mStdFitWorkoutDecoder.resume();

                // With no new records nothing is written, and any held lap, sport and session
                // messages wait for a pass that has records.
                if (mRecordMesgs.isEmpty()) {
                    continue;
                } else {
                    L.d("run resume yielded", mRecordMesgs.size(), "records");
                }

                FileEncoder fileEncoder = null;
                try {
                    long lastTimeMs = mPrefs.getLong(tag, 0);

                    int ignored = 0;
                    for (CruxRecordMesg recordMesg : mRecordMesgs) {

                        long timeMs = recordMesg.getTimeMs();

                        // Only records older than the saved time are skipped, and the encoder
                        // opens on the first kept record, so a pass whose records are all old
                        // creates no file. Example: saved 5000 with records at 4000, 5000 and 6000
                        // writes 5000 and 6000 and saves 6000.
                        if (timeMs < lastTimeMs) {
                            ignored++;
                            continue;
                        } else if (fileEncoder == null) {
                            fileEncoder = new FileEncoder(tmpFitDeltaFile, Fit.ProtocolVersion.V1_0);
                            // The counter advances even if writing the file id fails
                            fileEncoder.write(StdFitUtils.encodeFileIdMesg(0, fileIdFourCC++));
                        }

                        fileEncoder.write((com.garmin.fit.Mesg) recordMesg);
                        lastTimeMs = timeMs;
                    }

                    if (ignored > 0) {
                        L.d("run", ignored, "record messages already processed");
                    }

                    mPrefs.putLong(tag, lastTimeMs);

                    if (fileEncoder != null) {

                        if (mSportMesg != null) {
                            fileEncoder.write(mSportMesg);
                        }

                        if (mLapMesg != null) {
                            L.d("run writing real lap");
                            fileEncoder.write(mLapMesg);
                        }

                        if (mSessionMesg != null) {
                            L.d("run writing real session");
                            fileEncoder.write(mSessionMesg);
                        }

                        StdPeriodGen workout = mStdFitWorkoutDecoder.getWorkout();

                        // When the decoder gave no lap or session message, one is built from its
                        // workout: the lap from the last lap index and the session from the lap
                        // count.
                        if (workout != null) {
                            int lapIndex = mStdFitWorkoutDecoder.getLapCount();

                            if (mLapMesg == null) {
                                StdPeriod lap = mStdFitWorkoutDecoder.getLap(lapIndex - 1);
                                if (lap != null) {
                                    fileEncoder.write(StdFitUtils.encodeLapMesg(lap));
                                }
                            }

                            if (mSessionMesg == null) {
                                fileEncoder.write(StdFitUtils.encodeSessionMesg(workout, lapIndex));
                            }
                        }

                        mLapMesg = null;
                        mSessionMesg = null;
                        mSportMesg = null;

                        fileEncoder.close();
                    }

                    L.d("run delta written", tmpFitDeltaFile, tmpFitDeltaFile.length());
                } catch (Exception e) {
                    L.e("run Exception", e);
                    e.printStackTrace();
                } finally {
                    // Closes the encoder on the error path as well; any exception from closing is
                    // ignored.
                    if (fileEncoder != null) {
                        try {
                            fileEncoder.close();
                        } //noinspection EmptyCatchBlock
                        catch (Exception e) {}
                    }
                }

                // Only a pass that opened an encoder leaves a .tmp file, which is renamed to its
                // final name after any existing file of that name is deleted.
                if (tmpFitDeltaFile.isFile()) {
                    File file = new File(mFitDeltaFolder, filename);

                    if (file.exists() && !file.delete()) {
                        L.w("run delete FAILED", file);
                    }

                    boolean renamed = tmpFitDeltaFile.renameTo(file);
                    L.ve(renamed, "run renameTo", ToString.ok(renamed));
                }

                // Records are dropped after each pass, whether or not they were written.
                mRecordMesgs.clear();
            }

            mStdFitWorkoutDecoder.close();

            L.d("run thread stopped");
        }
    };
}
