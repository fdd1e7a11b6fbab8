/*
 * Defines the app's SQLite schema on top of StdDatabase: the file name, schema version 17, the ORM
 * entity classes and the logger the base class asks for. onUpgrade calls the base upgrade first
 * and then walks a chain of independent version checks, so a database several versions behind
 * applies every later step in ascending order. Steps 2–5, 7, 10 and 13 only log a message and run
 * no SQL in this class. The other steps add columns with ALTER TABLE, create the segment table, or
 * delete stored share sites.
 */
package com.ralrevio.bolt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.j256.ormlite.support.ConnectionSource;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.segments.StdSegmentDao;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import java.util.Collection;

public class BDatabase extends StdDatabase {

    /**
     * Passed to the superclass as the schema version; a new migration step belongs in onUpgrade
     * under an `oldVersion < N` check matching the raised value.
     */
    private final static int DATABASE_VERSION = 17;

    private final static @NonNull Logger logger = new Logger("BDatabase");

    public BDatabase(@NonNull Context context) {
        super(context, "BoltApp.sqlite", null, DATABASE_VERSION);
    }

    @Override
    @NonNull
    protected Collection<Class<?>> getDatabaseClasses() {
        final Array<Class<?>> dbclass = new Array<>();
        dbclass.add(StdPeriodDao.class);
        dbclass.add(BSpinDownResult.class);
        dbclass.add(StdSegmentDao.class);
        return dbclass;
    }

    @Override
    protected @NonNull Logger L() {
        return logger;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The base upgrade runs before any of the numbered steps below.
        super.onUpgrade(database, connectionSource, oldVersion, newVersion);

        // These are separate ifs, not else-ifs, so each step whose number is above the stored
        // version runs; for example, oldVersion 12 runs steps 13 through 17 in that order.
        if (oldVersion < 2) {
            logger.w("onUpgrade-2 adding BLocationSampleGps");
        }

        if (oldVersion < 3) {
            logger.w("onUpgrade-3 adding BLocationSampleRoute");
        }

        if (oldVersion < 4) {
            logger.w("onUpgrade-4 adding BElevationSampleRoute");
        }

        if (oldVersion < 5) {
            logger.w("onUpgrade-5 adding BGradeSampleRoute");
        }

        if (oldVersion < 6) {
            logger.w("onUpgrade-6 adding Workout.workoutType");
            // Adding a column with no default leaves it NULL in rows that already exist.
            execSqlSafe(database, "ALTER TABLE Workout ADD COLUMN `workoutType` INTEGER;");
        }

        if (oldVersion < 7) {
            logger.w("onUpgrade-7 adding BPowerSampleHeart");
        }

        if (oldVersion < 8) {
            logger.w("onUpgrade-8 adding Workout.stdWorkoutType");
            execSqlSafe(database, "ALTER TABLE Workout ADD COLUMN `stdWorkoutType` INTEGER;");
        }

        if (oldVersion < 9) {
            logger.w("onUpgrade-9 adding StdPeriodDao.lastUpdateTimeMs");
            execSqlSafe(database, "ALTER TABLE StdPeriodDao ADD COLUMN `lastUpdateTimeMs` INTEGER;");
        }

        if (oldVersion < 10) {
            logger.w("onUpgrade-10 adding climb tables");
        }

        if (oldVersion < 11) {
            logger.w("onUpgrade-11 adding PowerSampleBike.torque");
            execSqlSafe(database, "ALTER TABLE PowerSampleBike ADD COLUMN `torque` REAL;");
        }

        if (oldVersion < 12) {
            logger.w("onUpgrade-12 deleting non FIT share sites");
            // The share-site records are removed through ShareSiteDataStore, built from the
            // context, rather than through the database handle passed in.
            ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(getContext());
            shareSiteDataStore.delete(ShareSiteType.MAGELLANACTIVE);
            shareSiteDataStore.delete(ShareSiteType.MYFITNESSPAL);
            shareSiteDataStore.delete(ShareSiteType.NIKEFUEL);
            shareSiteDataStore.delete(ShareSiteType.RUNKEEPER);
        }

        if (oldVersion < 13) {
            logger.w("onUpgrade-13 adding muscle oxygen tables");
        }

        if (oldVersion < 14) {
            logger.w("onUpgrade-14 adding StdPeriodDao.deleted");
            updateStdPeriodDaoDeleted(database);
        }

        if (oldVersion < 15) {
            logger.w("onUpgrade-15 adding Strava segments tables");
            // Builds the table from the StdSegmentDao class, the same class listed in
            // getDatabaseClasses.
            createTable(StdSegmentDao.class);
        }

        if (oldVersion < 16) {
            logger.w("onUpgrade-16");

            // The column is added only when the upgrade starts at exactly 15; oldVersion 14 skips
            // this ALTER even though it enters the outer block, while oldVersion 15 adds
            // syncTimeMs with existing rows set to 0.
            if (oldVersion == 15) {
                logger.w("onUpgrade-16 adding Strava segments syncTimeMs tables with default 0");
                execSqlSafe(database, "ALTER TABLE Segment ADD COLUMN `syncTimeMs` INTEGER DEFAULT 0;");
            }
        }

        if (oldVersion < 17) {
            logger.w("onUpgrade-17 adding prEffortIdStr & komEffortIdStr to Segment table");
            // Both columns are added with no default, so rows already in the table get NULL for
            // each of them.
            execSqlSafe(database, "ALTER TABLE Segment ADD COLUMN `prEffortIdStr` VARCHAR;");
            execSqlSafe(database, "ALTER TABLE Segment ADD COLUMN `komEffortIdStr` VARCHAR;");
        }
    }
}
