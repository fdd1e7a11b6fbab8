/*
 * Downloads TrainingPeaks workouts of the day for today and the following days and converts each
 * into a stored plan file. sync checks authentication, network and the plans folder, refreshes the
 * access token, then makes one WOD request for five days starting at today's date. After a parsed
 * response it clears old files, keeping only yesterday's plans. For each Bike or MTB workout that
 * offers a json file format, it writes the summary, downloads the detail file and runs a converter
 * that writes the .plan file. Requests go through TPeaksRequest, which adds the bearer token.
 */
package com.ralrevio.support.plan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetRequest;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanConverterTrainingPeaks;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.share.TrainingPeaksClient2;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class StdPlanProviderTrainingPeaks extends StdPlanProvider {
    @NonNull
    private static final Logger L = new Logger("StdPlanProviderTrainingPeaks");

    /**
     * Supplies the authorization state and access token; the API host comes from a static method
     * on its class instead.
     */
    @NonNull
    private final TrainingPeaksClient2 mTrainingPeaksClient2;

    /**
     * Protected, so instances can only be made from this package or from subclasses.
     */
    protected StdPlanProviderTrainingPeaks(@NonNull Context context) {
        super(context, CruxPlanProviderType.TRAINING_PEAKS);
        mTrainingPeaksClient2 = new TrainingPeaksClient2(context);
    }

    @Override
    public int getNameId() {
        return R.string.share_site_trainingpeaks;
    }

    @Override
    public boolean isAuthenticated() {
        return mTrainingPeaksClient2.isAuthorized();
    }

    @Override
    public boolean sync() {
        final long startMs = TimePeriod.upTimeMs();

        ThreadChecker.assertWorker();

        // Returns false for these checks, a missing folder, a failed WOD request or a non-array
        // body. After that it returns true whatever happens to individual workouts.
        if (!isAuthenticated()) {
            L.v("sync not authenticated");
            return false;
        } else if (!NetworkChecker.isNetworkAvailable(getContext())) {
            L.v("sync no network");
            return false;
        }

        final StdFileManager fileManager = StdFileManager.get();

        final File plansFolder = fileManager.getPlansFolder(getProviderType());
        if (plansFolder == null) {
            L.e("sync FS error");
            return false;
        }

        L.v(">> TrainingPeaksClient refreshAccessTokenSync in sync");
        // A failed refresh is only logged; the WOD request still runs with whatever token the
        // client holds.
        final boolean refreshed = mTrainingPeaksClient2.refreshAccessTokenSync();
        L.ve(refreshed, "<< TrainingPeaksClient refreshAccessTokenSync in sync", ToString.ok(refreshed));

        // REST UPDATE - Call the WOD summary REST api to fetch today, tomorrow's etc workouts.

        final String today = TimeInstant.prevMidnight().format("yyyy-MM-dd");

        // The path date is last midnight formatted as yyyy-MM-dd. numberOfDays=5 asks for five
        // days in one response, so unlike a paged search there is a single request.
        final String wodFileUrl = TrainingPeaksClient2.getHostApi() + "/v1/workouts/wod/" + today + "?numberOfDays=5&includeDescription=true";

        L.v(">> TPeaksRequest sync in sync", wodFileUrl);
        final NetResult wodFileNetResult = new TPeaksRequest(3, wodFileUrl, 0).sync();
        final boolean success = wodFileNetResult.success();
        L.ve(success, "<< TPeaksRequest sync in sync", wodFileNetResult);
        if (!success) {
            return false;
        }

        // The body must be a JSON array of workout summaries; any other body aborts before any
        // file is deleted.
        final JSONArray jsonArray = wodFileNetResult.getJSONArray();
        if (jsonArray == null) {
            L.e("sync no JSONArray");
            return false;
        }

        // Delete outdated plan files, keeping yesterday's plans

        {
            // Any file that does not load as a plan, including leftover summary and detail JSON,
            // is deleted. A plan is kept only when its start is strictly after yesterday's
            // midnight and before today's.
            final TimeInstant todayStart = TimeInstant.prevMidnight();
            final TimeInstant yesterdayStart = todayStart.subtract(TimePeriod.DAY);
            for (File file : FileHelper.listFiles(plansFolder)) {
                final CruxPlan plan = StdPlanManager.get().getPlan(file);
                if (plan != null) {
                    final TimeInstant scheduledStartTime = plan.getScheduledStartTime();
                    if (scheduledStartTime != null &&
                            scheduledStartTime.asMs() > yesterdayStart.asMs() &&
                            scheduledStartTime.asMs() < todayStart.asMs()) {
                        L.d("sync keeping yesterdays plan", plan);
                        continue;
                    }
                }
                final boolean deleted = file.delete();
                L.ve(deleted, "sync delete", file, ToString.ok(deleted));
            }
        }

        // REST UPDATE - Call the WOD file REST api for every summary we have that has "json" file format

        final int workoutCount = jsonArray.length();

        L.v("sync fetching", workoutCount, "plans");

        // Each skip below affects only the current workout; nothing is retried.
        for (int workoutIndex = 0; workoutIndex < workoutCount; workoutIndex++) {

            // Get the TrainingPeaks summary metadata
            // We will ultimately convert the summary + full plan into a CruxPlan

            final JsonObject summaryJson = JsonHelper.getJsonObject(jsonArray, workoutIndex);
            if (summaryJson == null) {
                L.e("sync json at", workoutIndex);
                continue;
            } else if (!hasJsonWorkoutFileFormat(summaryJson)) {
                L.e("sync no json workout file available for summary", workoutIndex);
                continue;
            } else {
                final Integer workoutId = summaryJson.getInteger("Id");
                if (workoutId == null) {
                    L.e("sync no id in", workoutIndex);
                    continue;
                } else {
                    // Keep only Bike and MTB workouts
                    final String workoutType = summaryJson.getString("WorkoutType", "Bike");
                    // A missing WorkoutType defaults to Bike and so is kept, and the
                    // case-insensitive comparison lets mtb or bike pass too.
                    if (!workoutType.equalsIgnoreCase("Bike") && !workoutType.equalsIgnoreCase("MTB")) {
                        L.w("sync filtering workout type", workoutType);
                        continue;
                    }

                    final CruxPlanProviderType providerType = getProviderType();
                    final File summaryFile = fileManager.getPlanFile(providerType, workoutId + ".summary.json");
                    final File detailsFile = fileManager.getPlanFile(providerType, workoutId + ".json");
                    final File cruxPlanFile = fileManager.getPlanFile(getProviderType(), workoutId + ".plan");

                    // All three paths share the workout Id, so Id 42 gives 42.summary.json,
                    // 42.json and 42.plan. If any path is unavailable, the workout is skipped
                    // before anything is written.
                    if (summaryFile == null || detailsFile == null || cruxPlanFile == null) {
                        L.e("sync FS error");
                        continue;
                    } else {
                        // An existing summary is removed before writing; if removal fails, the
                        // workout is skipped and no details are fetched for it.
                        if (summaryFile.isFile() && !summaryFile.delete()) {
                            L.e("sync delete FAILED", summaryFile);
                            continue;
                        } else if (!JsonHelper.writeToFile(summaryJson.getRaw(), summaryFile)) {
                            L.e("sync writeToFile FAILED", summaryFile);
                            continue;
                        } else {
                            final String fileFormat = "json";

                            // The detail download always asks for the json format that
                            // hasJsonWorkoutFileFormat confirmed earlier; getOutputFile points the
                            // response at detailsFile.
                            final String planFileUrl = TrainingPeaksClient2.getHostApi() + "/v1/workouts/wod/file/" + workoutId + "/?format=" + fileFormat;

                            L.v(">> TPeaksRequest sync in sync", planFileUrl);
                            final NetResult planFileNetResult = new TPeaksRequest(3, planFileUrl, 2) {
                                @Override
                                protected File getOutputFile() {
                                    return detailsFile;
                                }
                            }.sync();

                            final boolean planFileSuccess = planFileNetResult.success();
                            L.ve(planFileSuccess, "<< TPeaksRequest sync in sync", planFileNetResult);
                            // When the download fails, no conversion runs for this workout.
                            if (planFileSuccess) {
                                // Convert the summary + details json into a CruxPlan

                                if (cruxPlanFile.isFile() && !cruxPlanFile.delete()) {
                                    L.e("sync delete FAILED", cruxPlanFile);
                                    continue;
                                } else {
                                    L.v("sync converting", summaryFile, detailsFile, cruxPlanFile);
                                    final CruxPlanConverterTrainingPeaks converter =
                                            new CruxPlanConverterTrainingPeaks(summaryFile, detailsFile, cruxPlanFile);
                                    final boolean ok = converter.convertSync();
                                    L.ve(ok, "sync conversion to plan", ToString.ok(ok));
                                }
                            }
                        }
                    }
                }
            }
        }
        L.v("sync took", TimePeriod.upTimeElapsedMs(startMs), "ms");

        return true;
    }

    /**
     * True when the summary's WorkoutFileFormats array holds a json entry in any case:
     * ["tcx","JSON"] gives true. A missing array, or one with no json entry, gives false. Entries
     * that can't be read as strings print a stack trace and are passed over.
     */
    private static boolean hasJsonWorkoutFileFormat(@NonNull JsonObject jsonObj) {
        final JSONArray fileFormats = jsonObj.queryJSONArray("WorkoutFileFormats");
        if (fileFormats == null) {
            return false;
        }

        final int fileFormatCount = fileFormats.length();

        for (int x = 0; x < fileFormatCount; x++) {
            String fileFormat = null;
            try {
                fileFormat = fileFormats.getString(x);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (fileFormat != null && fileFormat.equalsIgnoreCase("json")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends only an Authorization header. The token is read when headers are built, so a token
     * refreshed earlier in sync is the one sent.
     */
    private class TPeaksRequest extends NetRequest {
        public TPeaksRequest(int post, @NonNull String url, int content) {
            super(post, url, content);
        }

        @Nullable
        @Override
        protected String[] getRequestProperties() {
            return new String[]{
                    "Authorization", "Bearer " + mTrainingPeaksClient2.getAccessToken()
            };
        }
    }

    @Override
    public boolean isSyncOnStartup() {
        return false;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public String toString() {
        return "StdPlanProviderTrainingPeaks []";
    }
}
