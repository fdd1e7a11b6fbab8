/*
 * Keeps one StdDatabaseManager reachable through the static get, which fetches it once from StdApp
 * and caches it, and through db, which returns the StdDatabase given at construction. While the
 * manager is started, it also listens for three broadcast actions. These mark every workout row
 * deleted, mark every workout row undeleted, or write all workouts to a CSV file. The listener is
 * registered in onStart and unregistered in onStop, so the actions only take effect between those
 * two calls.
 */
package com.ralrevio.support.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdDataTypeAvgTypePair;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import lombok.SneakyThrows;

/**
 * A singleton to query StdPeriodDao from sqlite.
 *
 */
public class StdDatabaseManager extends StdManager {
    @NonNull
    private static final Logger L = new Logger("StdDatabaseManager");

    /**
     * Set lazily by get and never reset in this class, so the first manager returned by StdApp is
     * reused from then on.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdDatabaseManager sInstance;

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Each action name is this prefix followed by its own suffix.
        static final String PREFIX = "com.ralrevio.support.database.StdDatabaseManager.";

        static final String DEL_ALL_WORKOUT_DAOS = PREFIX + "DEL_ALL_WORKOUT_DAOS";     // Mark all Workout DAOs as deleted
        static final String UNDEL_ALL_WORKOUT_DAOS = PREFIX + "UNDEL_ALL_WORKOUT_DAOS"; // Mark all Workout DAOs as undeleted
        static final String DUMP_ALL_WORKOUT_DAOS = PREFIX + "DUMP_ALL_WORKOUT_DAOS";   // Dump DAOs to /sdcard/StdPeriodDaoDump.csv

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(DEL_ALL_WORKOUT_DAOS);
            filter.addAction(UNDEL_ALL_WORKOUT_DAOS);
            filter.addAction(DUMP_ALL_WORKOUT_DAOS);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            // Only the three registered actions are handled; any other action falls through the
            // switch with no effect.
            switch (action) {

                case DEL_ALL_WORKOUT_DAOS: {
                    // queryWorkouts runs again on each broadcast, so the loop works on the rows as
                    // they are at that moment.
                    List<StdPeriodDao> workoutDaos = StdPeriodDao.queryWorkouts();
                    for (StdPeriodDao workoutDao : workoutDaos) {
                        workoutDao.delete(true);
                    }
                    break;
                }

                case UNDEL_ALL_WORKOUT_DAOS: {
                    List<StdPeriodDao> workoutDaos = StdPeriodDao.queryWorkouts();
                    for (StdPeriodDao workoutDao : workoutDaos) {
                        workoutDao.undelete(true);
                    }
                    break;
                }

                case DUMP_ALL_WORKOUT_DAOS:
                    dumpStdPeriodDaosToCsv();
                    break;
            }
        }

        // Lombok's SneakyThrows lets checked exceptions that the catch below does not handle
        // escape without a throws clause.
        @SneakyThrows
        void dumpStdPeriodDaosToCsv() {
            List<StdPeriodDao> workouts = StdPeriodDao.queryWorkouts();

            // A fixed path on external storage, so every dump writes to the same file.
            File csvFile = new File("/sdcard/StdPeriodDaoDump.csv");

            CsvLogger.Builder builder = new CsvLogger.Builder(csvFile, false);

            // The order of addColumn calls sets the header order, and each setCell below must use
            // one of these names.
            builder.addColumn("dbId");
            builder.addColumn("deviceId");
            builder.addColumn("workoutId");
            builder.addColumn("startTimeMs");
            builder.addColumn("startTime");
            builder.addColumn("activeDurationMs");
            builder.addColumn("pausedDurationMs");
            builder.addColumn("totalDurationMs");
            builder.addColumn("deleted");

            // Adds one extra column per data-type and average-type pair, named in the dt:at form
            // produced by key.
            for (StdDataTypeAvgTypePair v : StdDataTypeAvgTypePair.VALUES) {
                builder.addColumn(key(v));
            }

            CsvLogger csvLogger = null;

            try {
                csvLogger = builder.build();
                L.i("dumpStdPeriodDaosToCsv", workouts.size(), "workouts");

                for (StdPeriodDao workout : workouts) {
                    L.i("dumpStdPeriodDaosToCsv", workout);
                    csvLogger.setCell("dbId", workout.getId());
                    csvLogger.setCell("deviceId", workout.getDeviceId());
                    csvLogger.setCell("workoutId", workout.getWorkoutId());
                    csvLogger.setCell("startTimeMs", workout.getStartTimeMs());
                    csvLogger.setCell("startTime", workout.getStartTime());
                    csvLogger.setCell("activeDurationMs", workout.getActiveDurationMs());
                    csvLogger.setCell("pausedDurationMs", workout.getPausedDurationMs());
                    csvLogger.setCell("totalDurationMs", workout.getTotalDurationMs());
                    csvLogger.setCell("deleted", workout.isDeleted());

                    for (StdDataTypeAvgTypePair v : StdDataTypeAvgTypePair.VALUES) {
                        Object value = workout.getValue(v.dt, v.at);
                        // A missing value becomes an empty cell instead of the text null.
                        csvLogger.setCell(key(v), value == null ? "" : value);
                    }

                    // newLine ends the current row once all its cells are set; rows follow the
                    // order that queryWorkouts returned.
                    csvLogger.newLine();
                }

            } catch (IOException e) {
                L.e("dumpStdPeriodDaosToCsv IOException", e);
                e.printStackTrace();

            } finally {
                // csvLogger is still null when build throws, and in that case close is skipped.
                if (csvLogger != null) {
                    csvLogger.close();
                }
            }

        }

        @NonNull
        String key(@NonNull StdDataTypeAvgTypePair v) {
            // The same key is used for the header and for each cell, so the names always match.
            return v.dt + ":" + v.at;
        }
    };

    @NonNull
    private final StdDatabase mStdDatabase;

    /**
     * The database is passed in rather than created here, so db returns whatever instance the app
     * supplied.
     */
    public StdDatabaseManager(@NonNull Context context, @NonNull StdDatabase stdDatabase) {
        super(context);
        mStdDatabase = stdDatabase;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");
        mTestReceiver.start(getContext());
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        mTestReceiver.stop();
    }

    //*********************************************************************************************
    // STATIC ACCESS
    //*********************************************************************************************

    /**
     * @return StdDatabase
     */
    @NonNull
    public static StdDatabase db() {
        // Goes through get, so the first call resolves the manager from StdApp.
        return get().mStdDatabase;
    }

    /**
     * @return StdDatabaseManager
     */
    @NonNull
    public static synchronized StdDatabaseManager get() {
        // Synchronized, so two threads calling get at the same time still look up the manager only
        // once.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdDatabaseManager.class);
        }
        return sInstance;
    }
}
