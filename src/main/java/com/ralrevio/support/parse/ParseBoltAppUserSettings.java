/*
 * Wraps one per-user settings row in Parse, keyed by the cloud user id, and exposes typed getters
 * that fall back to caller defaults. queryOrCreate looks up the row for the stored CloudId,
 * creating and saving one seeded with a default profile and log level when none exists. It hands a
 * wrapper, or null, to a QueryListener. Log levels are stored as names such as "INFO" and
 * converted to and from android.util.Log constants by the two static helpers.
 */
package com.ralrevio.support.parse;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.share.ShareSiteDataStore;

import java.util.List;

public class ParseBoltAppUserSettings {

    private static final Logger L = new Logger("ParseBoltAppUserSettings");

    @NonNull
    private static final String PARSE_CLASS = "BoltAppUserSettingsV2";

    @NonNull
    private static final String COL_USER_ID = "user_id";

    @NonNull
    private static final String COL_USER_PROFILE = "UserProfile";

    @NonNull
    private static final String COL_LOG_LEVEL = "LogLevel";

    @NonNull
    private static final String COL_TODAYS_PLAN_SKY_ENABLED = "TodaysPlanSky";

    @NonNull
    private static final String COL_RELEASE_CHANNEL = "ReleaseChannel";

    @NonNull
    private final ParseObject parseObject;

    /**
     * The constructor is private, so instances only come from queryOrCreate, wrapping either a
     * found row or a newly saved one.
     */
    private ParseBoltAppUserSettings(@NonNull ParseObject parseObject) {
        this.parseObject = parseObject;
    }

    /**
     * Falls back to defLogLevel when the column is absent, holds no string, or holds an
     * unrecognized name.
     */
    public int getLogLevel(final int defLogLevel) {
        if (!parseObject.containsKey(COL_LOG_LEVEL)) {
            L.w("getLogLevel no key");
            return defLogLevel;
        }

        String logLevelStr = parseObject.getString(COL_LOG_LEVEL);
        if (logLevelStr == null) {
            L.w("getLogLevel no value");
            return defLogLevel;
        }

        return logLevelFromStr(logLevelStr, defLogLevel);
    }

    @NonNull
    public StdCfgManager.StdUserProfile getStdUserProfile(@NonNull final StdCfgManager.StdUserProfile defStdUserProfile) {
        if (!parseObject.containsKey(COL_USER_PROFILE)) {
            L.w("getStdUserProfile no key");
            return defStdUserProfile;
        }

        String stdUserProfileStr = parseObject.getString(COL_USER_PROFILE);
        if (stdUserProfileStr == null) {
            L.w("getStdUserProfile no value");
            return defStdUserProfile;
        }

        StdCfgManager.StdUserProfile stdUserProfile = StdCfgManager.StdUserProfile.fromKey(stdUserProfileStr);
        if (stdUserProfile == null) {
            L.w("getStdUserProfile invalid stdUserProfileStr", stdUserProfileStr);
            return defStdUserProfile;
        } else {
            return stdUserProfile;
        }
    }

    public boolean isTodaysPlanSky() {
        return parseObject.getBoolean(COL_TODAYS_PLAN_SKY_ENABLED);
    }

    /**
     * No default is applied; rows created by queryOrCreate never set this column.
     */
    @Nullable
    public String releaseChannel() {
        return parseObject.getString(COL_RELEASE_CHANNEL);
    }

    /**
     * Receives null on every failure path: no cloud id, a failed query, or a failed save.
     */
    public interface QueryListener {
        void onResult(@Nullable ParseBoltAppUserSettings parseBoltAppUserSettings);
    }

    @Override
    public String toString() {
        // Uses STD and VERBOSE as fallbacks, so this always produces text, though the getters may
        // log warnings for missing columns.
        return "ParseBoltAppUserSettings [" + getStdUserProfile(StdCfgManager.StdUserProfile.STD) + " " + logLevelToStr(getLogLevel(android.util.Log.VERBOSE)) + "]";
    }

    /**
     * Every path ends in one onResult call: immediately when there is no cloud id, otherwise from
     * a Parse callback.
     */
    public static void queryOrCreate(@NonNull final Context context, @NonNull final StdCfgManager.StdUserProfile defStdUserProfile, final int defLogLevel, @NonNull final QueryListener listener) {
        final CloudId cloudId = new ShareSiteDataStore(context).getCloudId();
        if (cloudId == null) {
            L.i("queryOrCreate no cloudId");
            listener.onResult(null);
            return;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery(PARSE_CLASS);
        // Rows are matched on the user id alone.
        query.whereEqualTo(COL_USER_ID, cloudId.getUserId());

        L.i(">> PARSE findInBackground in queryOrCreate");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException parseException) {
                if (parseException != null || parseObjects == null) {
                    L.e("<< PARSE findInBackground in queryOrCreate FAILED", parseException);
                    listener.onResult(null);
                    return;
                } else {
                    final int size = parseObjects.size();
                    L.i("<< PARSE findInBackground in queryOrCreate OK", size, "records");

                    if (size == 0) {
                        // Create a new record
                        final ParseObject record = new ParseObject(PARSE_CLASS);
                        {
                            record.put(COL_USER_ID, cloudId.getUserId());
                            record.put(COL_USER_PROFILE, defStdUserProfile.getKey());
                            // The level is stored as its name; for example, Log.DEBUG (3) becomes
                            // "DEBUG". The startup flag and release channel columns are left
                            // unset.
                            record.put(COL_LOG_LEVEL, logLevelToStr(defLogLevel));

                            L.i(">> PARSE saveInBackground in queryOrCreate");
                            // The listener gets the wrapper only after the save reports no error;
                            // on error it gets null.
                            ParseSaver.saveInBackground(record, new SaveCallback() {
                                @Override
                                public void done(ParseException parseException) {
                                    if (parseException == null) {
                                        L.i("<< PARSE saveInBackground in queryOrCreate OK");
                                        final ParseBoltAppUserSettings parseBoltAppUserSettings;
                                        parseBoltAppUserSettings = new ParseBoltAppUserSettings(record);
                                        listener.onResult(parseBoltAppUserSettings);
                                    } else {
                                        L.e("<< PARSE saveInBackground in queryOrCreate FAILED");
                                        listener.onResult(null);
                                    }
                                }
                            });
                        }
                    } else {
                        // If several rows exist for the user, the first one returned is used.
                        final ParseObject record = parseObjects.get(0);
                        final ParseBoltAppUserSettings parseBoltAppUserSettings;
                        parseBoltAppUserSettings = new ParseBoltAppUserSettings(record);
                        listener.onResult(parseBoltAppUserSettings);
                    }
                }
            }
        });
    }

    /**
     * Matching ignores case and accepts either the full name or its first letter, so "w" and
     * "Warn" both give WARN, while "ASSERT" falls back to defLogLevel.
     */
    private static int logLevelFromStr(@NonNull String logLevelStr, int defLogLevel) {
        if (logLevelStr.equalsIgnoreCase("VERBOSE") || logLevelStr.equalsIgnoreCase("V")) {
            return android.util.Log.VERBOSE;
        } else if (logLevelStr.equalsIgnoreCase("DEBUG") || logLevelStr.equalsIgnoreCase("D")) {
            return android.util.Log.DEBUG;
        } else if (logLevelStr.equalsIgnoreCase("INFO") || logLevelStr.equalsIgnoreCase("I")) {
            return android.util.Log.INFO;
        } else if (logLevelStr.equalsIgnoreCase("WARN") || logLevelStr.equalsIgnoreCase("W")) {
            return android.util.Log.WARN;
        } else if (logLevelStr.equalsIgnoreCase("ERROR") || logLevelStr.equalsIgnoreCase("E")) {
            return android.util.Log.ERROR;
        } else {
            L.w("logLevelFromStr invalid logLevelStr", logLevelStr);
            return defLogLevel;
        }
    }

    @NonNull
    public static String logLevelToStr(int level) {
        switch (level) {
            case android.util.Log.VERBOSE:
                return "VERBOSE";
            case android.util.Log.DEBUG:
                return "DEBUG";
            case android.util.Log.INFO:
                return "INFO";
            case android.util.Log.WARN:
                return "WARN";
            case android.util.Log.ERROR:
                return "ERROR";
            default:
                return "";
        }
    }
}
