/*
 * Converts a TrainingPeaks workout, given as a summary JSON file and a structured-details JSON
 * file, into a plan file. convertSync, or convertAsync on the AsyncTask thread pool, calls
 * convert. convert reads both files, sets the plan's name, description, scheduled day, TSS and IF
 * from the summary, then addSteps walks the structure recursively into one stream of intervals and
 * saves the plan. Naming is shared with CruxPlanConverterTodaysPlan.newPlan.
 */
package com.ralrevio.crux.plan;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * A converter for training peaks to a plan
 */
public class CruxPlanConverterTrainingPeaks extends CruxObject {

    @NonNull
    private final static Logger L = new Logger("CruxPlanConverterTrainingPeaks");

    @NonNull
    private final File mSummaryFile;

    @NonNull
    private final File mDetailsFile;

    @NonNull
    private final File mOutFile;

    public CruxPlanConverterTrainingPeaks(@NonNull File summaryFile, @NonNull File detailsFile,
                                             @NonNull File outFile) {
        // Only paths are kept; nothing is read until a convert call.
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;

        // create_cpp_obj returns 0 and holds no resource, so this handle only satisfies the base
        // class.
        initCppObj(create_cpp_obj());
    }

    public void convertAsync() {
        // Runs convertSync on the shared thread pool. onPostExecute only calls super, so the
        // boolean result is not passed on anywhere.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            @NonNull
            protected Boolean doInBackground(Void... params) {
                return convertSync();
            }

            @Override
            protected void onPostExecute(@NonNull Boolean isConverted) {
                super.onPostExecute(isConverted);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return true if the plan was successfully generated
     */
    public boolean convertSync() {
        // Paths are passed as given, so relative paths resolve against the process's working
        // directory.
        return convert(mCppObj,
                mSummaryFile.getPath(),
                mDetailsFile.getPath(),
                mOutFile.getPath());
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
     * The summary is one workout of the WOD listing: its "Title", "Description", "WorkoutDay"
     * ("yyyy-MM-ddT..."), "TssPlanned" and "IFPlanned". The details are its structured workout: a
     * "Structure" list of blocks whose "Steps" it repeats "Length" {"Value", "Unit": "Repetition"}
     * times, each step with a "Name", a "Length" in Second/Minute/Hour or Meter/Kilometer/Mile and
     * "Targets" [{"MinValue", "MaxValue"}] in the "PrimaryIntensityMetric" (percentOfFtp gives
     * PERCENT_FTP_LO/HI). Steps become intervals of one stream; a block repeated more than once
     * becomes one interval that REPEATs its steps.
     * Field names follow TrainingPeaks' API documentation.
     */
    private boolean convert(long cppObj,
                            @NonNull String summaryFilePath,
                            @NonNull String detailsFilePath,
                            @NonNull String outFilePath) {
        org.json.JSONObject summary = com.ralrevio.common.io.JsonHelper.fromFile(new File(summaryFilePath));
        org.json.JSONObject details = com.ralrevio.common.io.JsonHelper.fromFile(new File(detailsFilePath));
        org.json.JSONArray structure = details != null ? details.optJSONArray("Structure") : null;
        // A missing or unparsable file, or details with no Structure list, fail without writing
        // anything.
        if (summary == null || structure == null) {
            L.e("convert no summary or structure", summaryFilePath, detailsFilePath);
            return false;
        }

        // A null or missing title becomes "", and newPlan then names the plan after the summary
        // file up to its first dot.
        String title = summary.isNull("Title") ? "" : summary.optString("Title");
        com.ralrevio.crux.plan.editor.CruxPlanEditor editor = CruxPlanConverterTodaysPlan.newPlan(title, summaryFilePath);
        if (!summary.isNull("Description"))
            editor.setDescription(summary.optString("Description"));
        String day = summary.optString("WorkoutDay", "");
        // Only a yyyy-MM-dd prefix is taken; its dashes are removed to give yyyyMMdd.
        if (day.matches("\\d{4}-\\d{2}-\\d{2}.*"))
            editor.setScheduled(day.substring(0, 10).replace("-", ""));
        // -1 marks an absent value, so negative values are skipped while a planned 0 is kept.
        if (summary.optDouble("TssPlanned", -1) >= 0)
            editor.setActionValue(CruxPlanActionType.TSS, summary.optDouble("TssPlanned"));
        if (summary.optDouble("IFPlanned", -1) >= 0)
            editor.setActionValue(CruxPlanActionType.IF, summary.optDouble("IFPlanned"));

        com.ralrevio.crux.plan.editor.CruxPlanStreamEditor stream = editor.addStream();
        if (stream == null)
            return false;
        // Targets are written only when this metric is percentOfFtp; with any other metric, steps
        // get lengths but no targets.
        boolean percentFtp = details.optString("PrimaryIntensityMetric").equalsIgnoreCase("percentOfFtp");
        addSteps(structure, stream, null, percentFtp);
        return editor.save(outFilePath);
    }

    /**
     * Adds the steps to the stream, or as sub-intervals of parent when that is set.
     */
    private static void addSteps(@NonNull org.json.JSONArray steps,
                                 @NonNull com.ralrevio.crux.plan.editor.CruxPlanStreamEditor stream,
                                 @android.support.annotation.Nullable com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor parent,
                                 boolean percentFtp) {
        for (int i = 0; i < steps.length(); i++) {
            org.json.JSONObject step = steps.optJSONObject(i);
            if (step == null)
                continue;
            org.json.JSONObject length = step.optJSONObject("Length");
            String unit = length != null ? length.optString("Unit").toLowerCase(java.util.Locale.US) : "";
            // A step without Length gets unit "" and value 0, so it gets no duration or distance.
            double value = length != null ? length.optDouble("Value", 0) : 0;
            org.json.JSONArray children = step.optJSONArray("Steps");
            // A block that does not really repeat, such as Length {Value 1, Unit Repetition}, adds
            // its steps directly to the current parent, with no interval of its own.
            if (children != null && (value <= 1 || !unit.equals("repetition"))) {
                addSteps(children, stream, parent, percentFtp);
                continue;
            }
            com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor interval = parent != null ? parent.addSubInterval() : stream.addInterval();
            if (interval == null)
                continue;
            if (children != null) {
                // Fractional repeat counts are rounded, so 2.6 gives 3.
                interval.setActionValue(CruxPlanActionType.REPEAT, Math.round(value));
                addSteps(children, stream, interval, percentFtp);
                continue;
            }
            if (!step.isNull("Name"))
                interval.setName(step.optString("Name"));
            // Times become seconds and distances metres, so 2 minute gives 120 s and 1.5 kilometer
            // gives 1500 m. Any other unit leaves the interval without a length.
            switch (unit) {
                case "second": interval.setDurationSec(value); break;
                case "minute": interval.setDurationSec(value * 60); break;
                case "hour": interval.setDurationSec(value * 3600); break;
                case "meter": interval.setDistanceM(value); break;
                case "kilometer": interval.setDistanceM(value * 1000); break;
                case "mile": interval.setDistanceM(value * 1609.344); break;
                default: break;
            }
            org.json.JSONArray targets = step.optJSONArray("Targets");
            // Only the first target is used; any further targets are ignored.
            org.json.JSONObject target = targets != null ? targets.optJSONObject(0) : null;
            if (percentFtp && target != null && target.has("MinValue") && target.has("MaxValue")) {
                interval.setActionValue(CruxPlanActionType.PERCENT_FTP_LO, target.optDouble("MinValue"));
                interval.setActionValue(CruxPlanActionType.PERCENT_FTP_HI, target.optDouble("MaxValue"));
            }
        }
    }
}
