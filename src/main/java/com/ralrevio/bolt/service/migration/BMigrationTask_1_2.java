/*
 * Brings workout data stored before version 1.2 into the later layout. First, workouts with no
 * device id get the app token. Then each ".fit" file whose name carries a start time and workout
 * id is moved to the path StdFitFile builds for that workout. migrate runs the work on AsyncTask's
 * thread pool and reports success to the callback once the whole scan has finished. It reports
 * success whatever happened to the individual files. Per-file results are only counted and logged.
 */
package com.ralrevio.bolt.service.migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.migration.StdMigrationManager;
import com.ralrevio.support.migration.StdMigrationTask;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMigrationTask_1_2 extends StdMigrationTask {

    @NonNull
    private static final Logger L = new Logger("BMigrationTask_1_2");

    @NonNull
    private static final Pattern FIT_PATTERN_1_0 = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})_(\\d*)");

    @NonNull
    private static final Pattern FIT_PATTERN_1_1 = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2})_(\\d*)");

    @Override
    public int getPriority() {
        return 50;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void migrate(@NonNull Context context, @NonNull final StdMigrationManager.StdMigrationCallback callback) {

        // The scan runs off the calling thread. onPostExecute, which AsyncTask runs on the main
        // thread, reports success only after migrate_1_2 returns.
        final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                migrate_1_2();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                migrateSuccess(callback);
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    @Override
    protected String getKey() {
        return "BMigrationTask_1_2";
    }

    private void migrate_1_2() {
        StdDeviceIdManager deviceIdManager = StdDeviceIdManager.get();
        String appToken = deviceIdManager.getAppToken();

        // The token stamped here is the same one later passed to StdFitFile when the new file name
        // is built.
        for (StdPeriodDao period : StdPeriodDao.queryWorkouts()) {
            if (period.getDeviceId().isEmpty()) {
                L.i("migrate_1_2 setting appToken", appToken, "for", period);
                period.setDeviceId(appToken).commit();
            }
        }

        BFileManager fileManager = BFileManager.get();
        File fitDir = fileManager.getFitFolder();

        // A null folder only gets logged; migrate still reports success afterwards.
        if (fitDir == null) {
            L.e("migrate_1_2 FS error");

        } else {
            File[] fitFiles = fitDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(@NonNull File dir, @NonNull String name) {
                    return name.endsWith(".fit");
                }
            });

            // listFiles returns null on an I/O error. Both that case and an empty folder are
            // treated as having nothing to move.
            if ((fitFiles == null) || fitFiles.length == 0) {
                L.i("migrate_1_2 no fit files, migration complete");

            } else {
                int success = 0;
                int failed = 0;
                int skipped = 0;

                Array<File> fitFilesArr = new Array<>(fitFiles);
                // Every name starts with yyyyMMdd, so sorting by name processes files of one
                // format in date order.
                fitFilesArr.sortKeepDups(new Comparator<File>() {
                    @Override
                    public int compare(@NonNull File o1, @NonNull File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });

                for (File originalFitFile : fitFilesArr) {
                    L.i("migrate_1_2 ==================");
                    L.i("migrate_1_2", originalFitFile);

                    Pair<Integer, TimeInstant> nameDetails = parseFitFilename(originalFitFile.getName());

                    if (nameDetails != null) {
                        TimeInstant filenameTs = nameDetails.second;
                        assert filenameTs != null;
                        long detailsMs = filenameTs.asMs();

                        // Worked example: a filename time of 07:51 on 31 Jan searches for workouts
                        // from 07:51 on 30 Jan to 07:51 on 1 Feb.
                        List<StdPeriodDao> matches = StdPeriodDao.queryWorkoutsBetween(detailsMs - TimeUnit.HOURS.toMillis(24),
                                detailsMs + TimeUnit.HOURS.toMillis(24), true);

                        if (matches.isEmpty()) {
                            L.w("migrate_1_2 no StdPeriodDaos within 24hr of", filenameTs);
                            skipped++;
                        } else {
                            L.i("migrate_1_2", matches.size(), "StdPeriodDaos within 24hr of", filenameTs);

                            StdPeriodDao newPeriod = null;
                            // If several workouts in the window have the filename's workoutId, the
                            // last one in the list is kept.
                            for (StdPeriodDao match : matches) {
                                final int workoutId = match.getWorkoutId();
                                assert nameDetails.first != null;
                                if (workoutId == nameDetails.first) {
                                    L.i("migrate_1_2 workoutId found", match);
                                    newPeriod = match;
                                } else {
                                    L.w("migrate_1_2 not our workoutId", workoutId, "expected", nameDetails.first);
                                }
                            }

                            if (newPeriod == null) {
                                L.e("migrate_1_2 workout not found with workoutId", nameDetails.first);
                                skipped++;
                            } else {
                                // Every migrated file gets the biking workout type, whatever the
                                // matched workout was.
                                int workoutType = CruxWorkoutType.BIKING;

                                StdFitFile newFitFile = new StdFitFile(fitDir, appToken, nameDetails.first, filenameTs, workoutType);

                                L.i("migrate_1_2 StdFitFile created", newFitFile);
                                File destFitFile = newFitFile.getFile();
                                // An existing destination is never overwritten. The old file stays
                                // in place and is counted as skipped.
                                if (destFitFile.exists()) {
                                    L.w("migrate_1_2 FIT file already exists", destFitFile);
                                    skipped++;
                                } else {
                                    // If the move fails, the original is left where it was and
                                    // counted in failed, not skipped.
                                    FileHelper.Result result = FileHelper.move(originalFitFile, destFitFile);
                                    if (result.success()) {
                                        L.i("migrate_1_2 FIT file moved from", originalFitFile, "to", destFitFile);
                                        success++;
                                    } else {
                                        L.e("migrate_1_2 FIT file move FAILED", result, originalFitFile, "to", destFitFile);
                                        failed++;
                                    }
                                }

                            }
                        }
                    } else {
                        L.v("migrate_1_2 no match");
                        skipped++;
                    }
                }

                L.i("migrate_1_2 ==================");
                L.ie(failed == 0,  "migrate_1_2 complete success", success, "failed", failed, "skipped", skipped);
                L.i("migrate_1_2 ==================");
            }
        }
    }

    /**
     * Parse <1.2 filename and return corresponding workoutId and date, ie
     * 20170131_0751_3436 => 3436:20170131_07:51
     * 20170131_075133_3436 => 3436:20170131_07:51:33
     *
     * @param name filename
     * @return Pair<workoutId, date> or null if unknown filename format
     */
    @Nullable
    private static Pair<Integer, TimeInstant> parseFitFilename(@NonNull String name) {
        Pair<Integer, TimeInstant> rtn;

        Matcher matcher = FIT_PATTERN_1_0.matcher(name);
        Matcher matcher2 = FIT_PATTERN_1_1.matcher(name);

        // The 1.0 pattern is tried first. A name matching neither pattern returns null and is
        // skipped by the caller.
        if (matcher.find()) {
            L.i("parseFitFilename matched 1.0", name);
            try {
                int year = Integer.parseInt(matcher.group(1));
                int month = Integer.parseInt(matcher.group(2));
                int day = Integer.parseInt(matcher.group(3));
                int hour = Integer.parseInt(matcher.group(4));
                int minute = Integer.parseInt(matcher.group(5));
                // \d* also accepts an empty id, e.g. "20170131_0751_.fit". parseInt then throws,
                // the catch returns null, and the file is skipped.
                int workoutId = Integer.parseInt(matcher.group(6));

                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based. For example, "20170131_0751_3436" sets year
                // 2017, month 0, day 31, 07:51:00 in the default time zone.
                calendar.set(year, month - 1, day, hour, minute, 0);
                // Calendar.getInstance starts from the current time, so without this line the
                // instant would carry the current millisecond.
                calendar.set(Calendar.MILLISECOND, 0);
                TimeInstant dt = TimeInstant.fromCalendar(calendar);

                rtn = new Pair<Integer, TimeInstant>(workoutId, dt);

            } catch (Exception e) {
                L.e("parseFitFilename Exception", e);
                rtn = null;
            }
        } else if (matcher2.find()) {
            L.i("parseFitFilename matched 1.1", name);
            try {
                int year = Integer.parseInt(matcher2.group(1));
                int month = Integer.parseInt(matcher2.group(2));
                int day = Integer.parseInt(matcher2.group(3));
                int hour = Integer.parseInt(matcher2.group(4));
                int minute = Integer.parseInt(matcher2.group(5));
                int second = Integer.parseInt(matcher2.group(6));
                int workoutId = Integer.parseInt(matcher2.group(7));

                Calendar calendar = Calendar.getInstance();
                // Same steps as the 1.0 branch, but the seconds come from the name instead of
                // being zero.
                calendar.set(year, month - 1, day, hour, minute, second);
                calendar.set(Calendar.MILLISECOND, 0);
                TimeInstant dt = TimeInstant.fromCalendar(calendar);

                rtn = new Pair<Integer, TimeInstant>(workoutId, dt);

            } catch (Exception e) {
                L.e("parseFitFilename Exception", e);
                rtn = null;
            }
        } else {
            L.i("parseFitFilename no match", name);
            rtn = null;
        }

        return rtn;
    }

}
