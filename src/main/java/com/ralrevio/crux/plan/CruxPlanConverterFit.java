/*
 * Converts FIT workout files into plan files using the FIT SDK. convert_to_plan decodes the file,
 * keeping the workout name and the workout steps in file order. It folds each repeat step,
 * together with the steps it points back to, into one repeat node, so the nodes form a tree.
 * addInterval then writes that tree into a CruxPlanEditor stream recursively, with repeat nodes as
 * intervals that hold sub-intervals. The int result code from convert_to_plan is mapped to a
 * CruxPlanFitConversionResult.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * Converts .fit files in to .plan files
 *
 */
public class CruxPlanConverterFit extends CruxObject{

    @NonNull
    private final static Logger L = new Logger("CruxPlanConverterFit");

    /**
     * A code that matches no result is reported as FILE_ERROR.
     */
    @NonNull
    public static CruxPlanFitConversionResult  convertToPlan(@NonNull File infile, @NonNull File outFile) {
        int code = convert_to_plan(infile.getAbsolutePath(), outFile.getAbsolutePath());

        return CruxPlanFitConversionResult.fromCode(code, CruxPlanFitConversionResult.FILE_ERROR);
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
        // Do nothing
    }

    //
    // native
    //

    /**
     * Reads a FIT workout file: the workout's name and its steps. A step that lasts a time or a
     * distance becomes an interval of that length (an open or other step: of no length) with the
     * step's name, notes and custom power (PWR in watts, or PERCENT_FTP below 1000), heart rate
     * (HR in bpm from 100), cadence or speed targets; a "repeat until steps complete" step makes
     * the steps from the one it names on the sub-intervals of one interval that REPEATs them.
     */
    private static int convert_to_plan(@NonNull String infilePath,
                                       @NonNull String outfilePath) {
        final java.util.List<com.garmin.fit.WorkoutStepMesg> steps = new java.util.ArrayList<>();
        // A one-element array, so the anonymous listener can set it; locals captured by the
        // listener must be effectively final.
        final String[] name = new String[1];
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(infilePath))) {
            // Decode.read pushes every message to the listener. Only WORKOUT and WORKOUT_STEP
            // messages are kept, and if several workouts appear, the last name wins.
            new com.garmin.fit.Decode().read(in, new com.garmin.fit.MesgListener() {
                @Override
                public void onMesg(com.garmin.fit.Mesg mesg) {
                    if (mesg.getNum() == com.garmin.fit.MesgNum.WORKOUT)
                        name[0] = new com.garmin.fit.WorkoutMesg(mesg).getWktName();
                    else if (mesg.getNum() == com.garmin.fit.MesgNum.WORKOUT_STEP)
                        steps.add(new com.garmin.fit.WorkoutStepMesg(mesg));
                }
            });
        } catch (java.io.IOException | com.garmin.fit.FitRuntimeException e) {
            L.e("convert_to_plan", infilePath, e);
            return CruxPlanFitConversionResult.FILE_ERROR.getCode();
        }
        // A file that decodes but has no steps is NOT_A_PLAN.
        if (steps.isEmpty()) {
            L.e("convert_to_plan no workout steps", infilePath);
            return CruxPlanFitConversionResult.NOT_A_PLAN.getCode();
        }

        // Each step as a plan node: {step, sub-steps or null, repeat count}.
        java.util.List<Object[]> top = new java.util.ArrayList<>();
        // Maps each step's message index, or its position when the index is missing, to its node,
        // so a later repeat step can find where its block starts.
        java.util.Map<Integer, Object[]> byIndex = new java.util.HashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            com.garmin.fit.WorkoutStepMesg step = steps.get(i);
            Integer index = step.getMessageIndex();
            Object[] node;
            if (step.getDurationType() == com.garmin.fit.WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT) {
                // A repeat step names the index of the first step it repeats. A missing index is
                // looked up as -1, which matches no step unless a step was stored under -1.
                Object[] first = byIndex.get(step.getDurationStep() != null ? step.getDurationStep().intValue() : -1);
                int from = first != null ? top.indexOf(first) : -1;
                // The repeat step is dropped when its first step is unknown or is no longer top
                // level, having already been folded into another block.
                if (from < 0)
                    continue;
                java.util.List<Object[]> block = new java.util.ArrayList<>(top.subList(from, top.size()));
                // The block's steps leave the top level and live only inside the new node. Steps
                // warmup, hard, easy and "repeat from hard ×4" become [warmup, {[hard, easy], 4}].
                top.subList(from, top.size()).clear();
                Long repeat = step.getRepeatSteps();
                node = new Object[]{null, block, repeat != null ? repeat : 1L};
            } else {
                node = new Object[]{step, null, 1L};
            }
            top.add(node);
            // Repeat nodes are indexed too, so an outer repeat can point back at an inner one and
            // nest it.
            byIndex.put(index != null ? index : i, node);
        }

        com.ralrevio.crux.plan.editor.CruxPlanEditor editor = new com.ralrevio.crux.plan.editor.CruxPlanEditor();
        editor.setName(name[0] != null ? name[0] : new File(infilePath).getName().replaceAll("\\.[^.]*$", ""));
        com.ralrevio.crux.plan.editor.CruxPlanStreamEditor stream = editor.addStream();
        if (stream == null)
            return CruxPlanFitConversionResult.FILE_ERROR.getCode();
        for (Object[] node : top) {
            // Each top-level node gets one interval, and its children become sub-intervals of it.
            addInterval(stream.addInterval(), node);
        }
        return (editor.save(outfilePath) ? CruxPlanFitConversionResult.SUCCESS : CruxPlanFitConversionResult.FILE_ERROR).getCode();
    }

    @SuppressWarnings("unchecked")
    private static void addInterval(@android.support.annotation.Nullable com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor interval, @NonNull Object[] node) {
        // When the editor gives no interval, the node and all its children are skipped.
        if (interval == null)
            return;
        // A repeat node only sets REPEAT and its children; it has no name, length or target of its
        // own.
        if (node[1] != null) {
            interval.setActionValue(CruxPlanActionType.REPEAT, (Long) node[2]);
            for (Object[] child : (java.util.List<Object[]>) node[1]) {
                addInterval(interval.addSubInterval(), child);
            }
            return;
        }
        com.garmin.fit.WorkoutStepMesg step = (com.garmin.fit.WorkoutStepMesg) node[0];
        interval.setName(step.getWktStepName());
        if (step.getNotes() != null)
            interval.setDescription(step.getNotes());
        // Only timed or distance steps get a length, taken as seconds or metres. Open and other
        // step types get none.
        if (step.getDurationType() == com.garmin.fit.WktStepDuration.TIME && step.getDurationTime() != null)
            interval.setDurationSec(step.getDurationTime());
        else if (step.getDurationType() == com.garmin.fit.WktStepDuration.DISTANCE && step.getDurationDistance() != null)
            interval.setDistanceM(step.getDurationDistance());
        if (step.getTargetType() == null)
            return;
        switch (step.getTargetType()) {
            case POWER:
                Long pLo = step.getCustomTargetPowerLow();
                Long pHi = step.getCustomTargetPowerHigh();
                if (pLo != null && pHi != null) {
                    // In FIT, custom power of 1000 or more is watts offset by 1000, and lower
                    // values are percent of FTP. So 1250 gives PWR 250 W and 85 gives 85% FTP. The
                    // low value decides the type for both.
                    boolean watts = pLo >= 1000;
                    interval.setActionValue(watts ? CruxPlanActionType.PWR_LO : CruxPlanActionType.PERCENT_FTP_LO, watts ? pLo - 1000 : pLo);
                    interval.setActionValue(watts ? CruxPlanActionType.PWR_HI : CruxPlanActionType.PERCENT_FTP_HI, watts ? pHi - 1000 : pHi);
                }
                break;
            case HEART_RATE:
                Long hLo = step.getCustomTargetHeartRateLow();
                Long hHi = step.getCustomTargetHeartRateHigh();
                // Custom heart rate of 100 or more is bpm offset by 100, so 245 means 145 bpm.
                // Lower values use another scale and are not converted.
                if (hLo != null && hHi != null && hLo >= 100) {
                    interval.setActionValue(CruxPlanActionType.HR_LO, hLo - 100);
                    interval.setActionValue(CruxPlanActionType.HR_HI, hHi - 100);
                }
                break;
            case CADENCE:
                if (step.getCustomTargetCadenceLow() != null && step.getCustomTargetCadenceHigh() != null) {
                    // Cadence and speed targets are copied unchanged.
                    interval.setActionValue(CruxPlanActionType.CAD_LO, step.getCustomTargetCadenceLow());
                    interval.setActionValue(CruxPlanActionType.CAD_HI, step.getCustomTargetCadenceHigh());
                }
                break;
            case SPEED:
                if (step.getCustomTargetSpeedLow() != null && step.getCustomTargetSpeedHigh() != null) {
                    interval.setActionValue(CruxPlanActionType.SPD_LO, step.getCustomTargetSpeedLow());
                    interval.setActionValue(CruxPlanActionType.SPD_HI, step.getCustomTargetSpeedHigh());
                }
                break;
            default:
                break;
        }
    }
}
