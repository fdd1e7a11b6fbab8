/*
 * Downloads the user's upcoming Today's Plan workouts and turns each one into a stored plan file.
 * sync runs on a worker thread and first checks authentication and network. It then pages through
 * an activity search covering today and the next five days, ten results per page. After the first
 * readable page it clears the provider's plan folder, keeping only yesterday's plans. For each
 * result it writes a summary file, fetches the workout detail through fetchPlanFile, and hands
 * both files to a converter that writes the .plan file. Every request goes through TPlanRequest,
 * which adds the client id and bearer token headers.
 */
package com.ralrevio.support.plan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.io.JsonArray;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetRequest;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanConverterTodaysPlan;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.share.TodaysPlanClient;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class StdPlanProviderTodaysPlan extends StdPlanProvider {
    @NonNull
    private static final Logger L = new Logger("StdPlanProviderTodaysPlan");

    /**
     * Supplies the authorization state, host, client id and access token used by every request; it
     * is created once per provider from the same context given to the base class.
     */
    @NonNull
    private final TodaysPlanClient mTodaysPlanClient;

    public StdPlanProviderTodaysPlan(@NonNull Context context) {
        super(context, CruxPlanProviderType.TODAYS_PLAN);
        mTodaysPlanClient = new TodaysPlanClient(context);
    }

    @Override
    public int getNameId() {
        return R.string.share_site_todaysplan;
    }

    @Override
    public boolean isAuthenticated() {
        return mTodaysPlanClient.isAuthorized();
    }

    @Override
    public boolean sync() {
        // Taken before the thread assertion and used only for the elapsed-time log at the end.
        final long startMs = TimePeriod.upTimeMs();

        ThreadChecker.assertWorker();

        // The method returns false only for these checks and for a missing plans folder. Once
        // paging starts it returns true even if a page request, the JSON or individual conversions
        // fail.
        if (!isAuthenticated()) {
            L.v("sync not authenticated");
            return false;
        } else if (!NetworkChecker.isNetworkAvailable(getContext())) {
            L.v("sync no network");
            return false;
        }

        final File planFolder = StdFileManager.get().getPlansFolder(getProviderType());
        if (planFolder == null) {
            L.e("sync FS error");
            return false;
        }

        // Page size: each request asks for COUNT results starting at offset*COUNT, and a page
        // shorter than COUNT ends the loop.
        final int COUNT = 10;

        boolean cleanedUp = false;
        // Starts at -1 because the loop increments before use, so the first path ends in
        // /search/0/10, the second in /search/10/10, and so on.
        int offset = -1;
        boolean fetchMore = true;

        while (fetchMore) {
            offset++;
            final String PATH = "/rest/users/activities/search/" + (offset * COUNT) + "/" + COUNT;

            final String url = getHost() + PATH;
            L.v(">> TPlanRequest sync in sync page=" + offset);

            final NetResult netResult = new TPlanRequest(1, url, 0) {
                @Override
                @NonNull
                protected String getRequestContent() {
                    // Every page sends the same window, from last midnight to five days later;
                    // only the offset in the path changes between pages.
                    final TimeInstant startTime = TimeInstant.prevMidnight();
                    final TimeInstant endTime = startTime.add(TimePeriod.fromDays(5));
                    return getSummariesRequestContent(startTime.asMs(), endTime.asMs()).toString();
                }
            }.sync();

            final boolean success = netResult.success();
            L.ve(success, "<< TPlanRequest sync in sync page=" + offset, netResult);
            // A failed request or a body without JSON stops paging, and results already converted
            // from earlier pages stay on disk.
            if (!success) {
                break;
            } else {
                final JsonObject jsonObj = netResult.getJsonObject();
                if (jsonObj == null) {
                    L.e("sync no json");
                    break;
                } else {
                    // Cleanup runs once, and only after the first page parses, so a failed first
                    // request leaves old files untouched. Any file that does not load as a plan is
                    // deleted, including summary and detail JSON files. So is any plan whose start
                    // is not strictly between yesterday's and today's midnight, which means a
                    // start exactly at yesterday's midnight is deleted as well.
                    if (!cleanedUp) {
                        final TimeInstant todayStart = TimeInstant.prevMidnight();
                        final TimeInstant yesterdayStart = todayStart.subtract(TimePeriod.DAY);
                        for (File file : FileHelper.listFiles(planFolder)) {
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
                        cleanedUp = true;
                    }

                    // The result list is read from result then results in the response; without it
                    // paging stops.
                    final JsonArray summaries = jsonObj.queryJsonArray("result:results");
                    if (summaries == null) {
                        L.e("sync results field");
                        break;
                    }

                    final int summaryCount = summaries.length();
                    L.v("sync summaryCount=" + summaryCount);

                    // A bad entry, a missing workoutId or an unwritable summary skips only that
                    // entry, and the loop moves on.
                    for (int x = 0; x < summaryCount; x++) {
                        final JsonObject summary = summaries.getJsonObject(x);
                        if (summary == null) {
                            L.e("sync no summary json", x);
                            continue;
                        } else {
                            final Integer workoutId = summary.getInteger("workoutId");
                            if (workoutId == null) {
                                L.e("sync no workoutId", x);
                                continue;
                            } else {
                                // Files share the workoutId as base name. Workout 42 yields
                                // 42.summary.json here, 42.json from fetchPlanFile and 42.plan
                                // from the converter.
                                final File summaryFile = new File(planFolder, workoutId + ".summary.json");
                                if (!JsonHelper.writeToFile(summary.getRaw(), summaryFile)) {
                                    L.e("sync failed to write summary file", x);
                                    continue;
                                } else {
                                    L.v("sync fetchPlanFile", x, workoutId);
                                    final File planFile = fetchPlanFile(workoutId);
                                    if (planFile != null) {
                                        final File cruxPlanFile = StdFileManager.get().getPlanFile(getProviderType(), workoutId + ".plan");
                                        if (cruxPlanFile == null) {
                                            L.e("sync FS error");
                                        } else {
                                            L.v("sync converting", summaryFile, planFile, cruxPlanFile);
                                            final CruxPlanConverterTodaysPlan converter =
                                                    new CruxPlanConverterTodaysPlan(summaryFile, planFile, cruxPlanFile);
                                            // The converter reads the summary and detail files and
                                            // writes the plan file; its result is only logged.
                                            final boolean ok = converter.convertSync();
                                            L.ve(ok, "sync conversion to plan", ToString.ok(ok));
                                        }
                                    } else {
                                        L.e("sync fetchPlanFile FAILED", x, workoutId);
                                    }
                                }
                            }
                        }
                    }

                    // A full page of 10 requests another page, which may come back empty and then
                    // end the loop; a page of 7 ends it at once.
                    fetchMore = summaryCount >= COUNT;
                }
            }
        }

        L.v("sync took", TimePeriod.upTimeElapsedMs(startMs), "ms");
        return true;
    }

    /**
     * Downloads the detail JSON for one workout into <id>.json in the plans folder and returns
     * that file. It returns null when no file path is available, when the request fails, or when
     * no file exists afterwards. The anonymous request gives this file back from getOutputFile as
     * its output target.
     */
    @WorkerThread
    @Nullable
    protected File fetchPlanFile(int workoutId) {
        ThreadChecker.assertWorker();

        final String url = getHost() + "/rest/plans/workouts/fragment/workout/" + workoutId;
        final File file = StdFileManager.get().getPlanFile(CruxPlanProviderType.TODAYS_PLAN, workoutId + ".json");
        if (file == null) {
            L.e("fetchPlanFile FS error");
            return null;
        }

        L.v(">> TPlanRequest sync in fetchPlanFile", workoutId);
        final NetResult netResult = new TPlanRequest(3, url, 1) {
            @Override
            @NonNull
            protected File getOutputFile() {
                return file;
            }
        }.sync();

        // Success needs both a successful result and an existing file, so a request that reports
        // success without the file still yields null.
        final boolean success = netResult.success() && file.isFile();

        L.ve(success, "<< TPlanRequest sync complete fetchPlanFile", workoutId, netResult);

        return !success ? null : file;
    }

    /**
     * The host is read from the client on each call, so URLs follow whatever host the client
     * currently reports.
     */
    private String getHost() {
        return mTodaysPlanClient.getHost();
    }

    /**
     * fromTs and toTs are added only when positive, so passing 0 leaves that side of the window
     * open. The criteria also exclude rest workouts and require fileId to be null, and fields
     * lists what each result should carry.
     */
    @NonNull
    private static JSONObject getSummariesRequestContent(long from, long to) {
        final JSONObject ret = new JSONObject();

        JsonHelper.put(ret, "opts", 1);

        final JSONObject criteria = new JSONObject();
        JsonHelper.put(ret, "criteria", criteria);

        if (from > 0) {
            JsonHelper.put(criteria, "fromTs", from);
        }

        if (to > 0) {
            JsonHelper.put(criteria, "toTs", to);
        }

        final JSONArray isNull = new JSONArray();
        {
            JsonHelper.put(criteria, "isNull", isNull);
            isNull.put("fileId");
        }

        final JSONArray isNotNull = new JSONArray();
        {
            JsonHelper.put(criteria, "isNotNull", isNotNull);
        }

        final JSONArray excludeWorkouts = new JSONArray();
        {
            JsonHelper.put(criteria, "excludeWorkouts", excludeWorkouts);
            excludeWorkouts.put("rest");
        }

        final JSONArray fields = new JSONArray();
        {
            JsonHelper.put(ret, "fields", fields);

            fields.put("scheduled.name");
            fields.put("scheduled.day");
            fields.put("workout");
            fields.put("state");
            fields.put("reason");
        }

        return ret;
    }

    /**
     * Inner class, so each request reads the provider's client. Headers are built when the request
     * asks for them, so the current access token is sent. The three int arguments pass to
     * NetRequest unchanged.
     */
    private class TPlanRequest extends NetRequest {
        public TPlanRequest(int post, @NonNull String url, int content) {
            super(post, url, content);
        }

        @Nullable
        @Override
        protected String[] getRequestProperties() {
            return new String[]{
                    "Api-Key", mTodaysPlanClient.getClientId(),
                    "Authorization", "Bearer " + mTodaysPlanClient.getAccessToken()
            };
        }
    }

    /**
     * This provider is left out of startup sync and reports that it needs network, matching the
     * network check in sync.
     */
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
        return "StdPlanProviderTodaysPlan []";
    }
}
