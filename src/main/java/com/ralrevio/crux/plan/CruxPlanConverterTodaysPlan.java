package com.ralrevio.crux.plan;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
  A converter for todays plan to a plan
 */
public class CruxPlanConverterTodaysPlan extends CruxObject {

    @NonNull
    private final static Logger L = new Logger("CruxPlanConverterTodaysPlan");

    @NonNull
    private final File mSummaryFile;

    @NonNull
    private final File mDetailsFile;

    @NonNull
    private final File mOutFile;

    /**
     * The input and output files are fixed at construction. The native converter is created after
     * they are stored.
     */
    public CruxPlanConverterTodaysPlan(@NonNull File summaryFile, @NonNull File detailsFile,
                                       @NonNull File outFile) {

        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;

        initCppObj(create_cpp_obj());
    }

    /**
     * Runs convertSync on the shared thread pool. onPostExecute only calls super, so the outcome
     * is not reported back. Use convertSync to get the result.
     */
    public void convertAsync() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            @NonNull
            protected Boolean doInBackground(Void... params) {
                // Runs on a pool thread, so the native object must not be destroyed before this
                // finishes.
                return convertSync();
            }

            @Override
            protected void onPostExecute(@NonNull Boolean result) {
                super.onPostExecute(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return true if the plan was successfully generated
     */
    public boolean convertSync() {
        // All three files are passed as absolute paths.
        return convert(mCppObj,
                mSummaryFile.getAbsolutePath(),
                mDetailsFile.getAbsolutePath(),
                mOutFile.getAbsolutePath());
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // native 
    //

    private long create_cpp_obj() {
        // convert reads and writes the files itself and keeps no state.
        return 0;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    /**
     * The summary is one search result: its "scheduled" "name" and "day" (ms since 1970, or a
     * "yyyy-MM-dd"/"yyyyMMdd" string). The details are the workout: its "name", "description" and
     * "steps", each a set that repeats its own "steps" "repeat" times, or a step with a "name",
     * "description", a "duration" in s or a "distance" in m and an "intensity" {"type", "from",
     * "to"} (type power in W, ftp in %FTP, hr in bpm, cadence in rpm or speed in m/s). The steps
     * become intervals of one stream, a set one interval that REPEATs its sub-intervals.
     * Field names follow TodaysPlan's public API.
     */
    private boolean convert(long cppObj,
                            @NonNull String summaryFilePath,
                            @NonNull String detailsFilePath,
                            @NonNull String outFilePath) {
        org.json.JSONObject summary = com.ralrevio.common.io.JsonHelper.fromFile(new File(summaryFilePath));
        org.json.JSONObject details = com.ralrevio.common.io.JsonHelper.fromFile(new File(detailsFilePath));
        org.json.JSONArray steps = details != null ? details.optJSONArray("steps") : null;
        if (summary == null || steps == null) {
            L.e("convert no summary or steps", summaryFilePath, detailsFilePath);
            return false;
        }
        org.json.JSONObject scheduled = summary.optJSONObject("scheduled");
        if (scheduled == null)
            scheduled = new org.json.JSONObject();

        String name = !scheduled.isNull("name") ? scheduled.optString("name") : !details.isNull("name") ? details.optString("name") : "";
        com.ralrevio.crux.plan.editor.CruxPlanEditor editor = newPlan(name, summaryFilePath);
        if (!details.isNull("description"))
            editor.setDescription(details.optString("description"));
        Object day = scheduled.opt("day");
        if (day instanceof Number) {
            editor.setScheduled(com.ralrevio.common.datatypes.TimeInstant.fromMs(((Number) day).longValue())
                    .format("yyyyMMdd", java.util.TimeZone.getDefault()));
        } else if (day instanceof String && ((String) day).matches("\\d{4}-?\\d{2}-?\\d{2}.*")) {
            editor.setScheduled(((String) day).replace("-", "").substring(0, 8));
        }

        com.ralrevio.crux.plan.editor.CruxPlanStreamEditor stream = editor.addStream();
        if (stream == null)
            return false;
        addSteps(steps, stream, null);
        return editor.save(outFilePath);
    }

    /**
     * A new plan named name or, when that is empty, after the summary file up to its first dot.
     * Also used by CruxPlanConverterTrainingPeaks.
     */
    @NonNull
    static com.ralrevio.crux.plan.editor.CruxPlanEditor newPlan(@NonNull String name, @NonNull String summaryFilePath) {
        com.ralrevio.crux.plan.editor.CruxPlanEditor editor = new com.ralrevio.crux.plan.editor.CruxPlanEditor();
        editor.setName(!name.isEmpty() ? name : new File(summaryFilePath).getName().replaceAll("\\..*$", ""));
        return editor;
    }

    /**
     * Adds the steps to the stream, or as sub-intervals of parent when that is set.
     */
    private static void addSteps(@NonNull org.json.JSONArray steps,
                                 @NonNull com.ralrevio.crux.plan.editor.CruxPlanStreamEditor stream,
                                 @android.support.annotation.Nullable com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor parent) {
        for (int i = 0; i < steps.length(); i++) {
            org.json.JSONObject step = steps.optJSONObject(i);
            if (step == null)
                continue;
            com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor interval = parent != null ? parent.addSubInterval() : stream.addInterval();
            if (interval == null)
                continue;
            if (!step.isNull("name"))
                interval.setName(step.optString("name"));
            if (!step.isNull("description"))
                interval.setDescription(step.optString("description"));
            org.json.JSONArray children = step.optJSONArray("steps");
            if (children != null) {
                interval.setActionValue(CruxPlanActionType.REPEAT, Math.max(1, step.optInt("repeat", 1)));
                addSteps(children, stream, interval);
                continue;
            }
            if (step.has("duration"))
                interval.setDurationSec(step.optDouble("duration"));
            else if (step.has("distance"))
                interval.setDistanceM(step.optDouble("distance"));
            org.json.JSONObject intensity = step.optJSONObject("intensity");
            if (intensity == null || !intensity.has("from") || !intensity.has("to"))
                continue;
            CruxPlanActionType lo;
            CruxPlanActionType hi;
            switch (intensity.optString("type")) {
                case "power": lo = CruxPlanActionType.PWR_LO; hi = CruxPlanActionType.PWR_HI; break;
                case "ftp": lo = CruxPlanActionType.PERCENT_FTP_LO; hi = CruxPlanActionType.PERCENT_FTP_HI; break;
                case "hr": lo = CruxPlanActionType.HR_LO; hi = CruxPlanActionType.HR_HI; break;
                case "cadence": lo = CruxPlanActionType.CAD_LO; hi = CruxPlanActionType.CAD_HI; break;
                case "speed": lo = CruxPlanActionType.SPD_LO; hi = CruxPlanActionType.SPD_HI; break;
                default: continue;
            }
            interval.setActionValue(lo, intensity.optDouble("from"));
            interval.setActionValue(hi, intensity.optDouble("to"));
        }
    }
}
