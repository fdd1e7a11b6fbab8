/*
 * Writes hand-built summary and details JSON into a TemporaryFolder and runs each converter's
 * convertSync into a .plan file. It then reads the file back through read, so the asserts see the
 * plan as CruxPlan loads it. Bad input must make convertSync return false.
 */
package com.ralrevio.crux.logic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanConverterTodaysPlan;
import com.ralrevio.crux.plan.CruxPlanConverterTrainingPeaks;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanProviderType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The plan providers' conversions: a service's summary and workout files, as sync saves them,
 * become a .plan file that reads back as the plan the service scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxPlanConverterServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into the temporary root and returns the file for the converter.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The id is the same for every file; only the file passed in decides what is loaded.
     */
    private CruxPlan read(File planFile) {
        CruxPlan plan = new CruxPlan(new CruxPlanId(CruxPlanProviderType.SD_FOLDER, "7"), planFile);
        plan.load();
        return plan;
    }

    @Test
    public void aTrainingPeaksWorkoutBecomesItsPlan() throws Exception {
        // The summary supplies the title, the scheduled day and the planned TSS.
        File summary = write("7.summary.json", "{\"Id\":7,\"WorkoutType\":\"Bike\",\"Title\":\"Threshold\","
                + "\"Description\":\"Hold it\",\"WorkoutDay\":\"2026-12-15T00:00:00\",\"TssPlanned\":60,\"IFPlanned\":0.85}");
        // A 10 minute warm up at 50 to 60 is followed by three repeats of 300 s at 95 to 100 and
        // 120 s at 50 to 55. percentOfFtp makes these PERCENT_FTP targets.
        File details = write("7.json", "{\"PrimaryIntensityMetric\":\"percentOfFtp\",\"Structure\":["
                + "{\"Type\":\"step\",\"Length\":{\"Value\":1,\"Unit\":\"repetition\"},\"Steps\":[{\"Name\":\"Warm up\","
                + "\"Length\":{\"Value\":10,\"Unit\":\"minute\"},\"Targets\":[{\"MinValue\":50,\"MaxValue\":60}]}]},"
                + "{\"Type\":\"repetition\",\"Length\":{\"Value\":3,\"Unit\":\"repetition\"},\"Steps\":["
                + "{\"Name\":\"On\",\"Length\":{\"Value\":300,\"Unit\":\"second\"},\"Targets\":[{\"MinValue\":95,\"MaxValue\":100}]},"
                + "{\"Name\":\"Off\",\"Length\":{\"Value\":120,\"Unit\":\"second\"},\"Targets\":[{\"MinValue\":50,\"MaxValue\":55}]}]}]}");
        File out = new File(tmp.getRoot(), "7.plan");
        assertTrue(new CruxPlanConverterTrainingPeaks(summary, details, out).convertSync());

        CruxPlan plan = read(out);
        assertEquals("Threshold", plan.getName());
        // SCHEDULED holds the date part of WorkoutDay in yyyyMMdd form.
        assertEquals("20261215", plan.getActionValueStr(CruxPlanActionType.SCHEDULED));
        assertEquals(60, plan.getActionValueNum(CruxPlanActionType.TSS, -1), 0);
        // 1 + 3 × 2 = 7 intervals, and 600 + 3 × (300 + 120) = 1860 s.
        assertEquals(7, plan.getExplodedIntervalCount());
        assertEquals(600 + 3 * 420, plan.getDurationSec(false), 0);
        // Exploded interval 3 is the second On step, and its 95 low becomes PERCENT_FTP_LO.
        assertEquals(95, plan.getExplodedInterval(3).getActionValueNum(CruxPlanActionType.PERCENT_FTP_LO, 0), 0);

        // A details file with no structure makes no plan.
        assertFalse(new CruxPlanConverterTrainingPeaks(summary, write("8.json", "{}"), new File(tmp.getRoot(), "8.plan")).convertSync());
    }

    @Test
    public void aTodaysPlanWorkoutBecomesItsPlan() throws Exception {
        // The name and day come from the summary's scheduled object, not from the details' own
        // name.
        File summary = write("9.summary.json", "{\"workoutId\":9,\"scheduled\":{\"name\":\"Sprints\",\"day\":\"2026-12-15\"}}");
        // A 600 s warm up at 120 to 160 W is followed by four sets of a 20 s sprint at 500 to 700
        // W and 280 s easy at 100 to 120 bpm.
        File details = write("9.json", "{\"name\":\"Workout 9\",\"steps\":["
                + "{\"name\":\"Warm up\",\"duration\":600,\"intensity\":{\"type\":\"power\",\"from\":120,\"to\":160}},"
                + "{\"name\":\"Set\",\"repeat\":4,\"steps\":["
                + "{\"name\":\"Sprint\",\"duration\":20,\"intensity\":{\"type\":\"power\",\"from\":500,\"to\":700}},"
                + "{\"name\":\"Easy\",\"duration\":280,\"intensity\":{\"type\":\"hr\",\"from\":100,\"to\":120}}]}]}");
        File out = new File(tmp.getRoot(), "9.plan");
        assertTrue(new CruxPlanConverterTodaysPlan(summary, details, out).convertSync());

        CruxPlan plan = read(out);
        assertEquals("Sprints", plan.getName());
        assertEquals("20261215", plan.getActionValueStr(CruxPlanActionType.SCHEDULED));
        // 1 + 4 × 2 = 9 intervals, and 600 + 4 × (20 + 280) = 1800 s.
        assertEquals(9, plan.getExplodedIntervalCount());
        assertEquals(600 + 4 * 300, plan.getDurationSec(false), 0);
        // Interval 1 is the first sprint; its power intensity becomes PWR_HI 700.
        assertEquals(700, plan.getExplodedInterval(1).getActionValueNum(CruxPlanActionType.PWR_HI, 0), 0);
        // Interval 2 is the first easy step; its hr intensity becomes HR_HI 120 instead.
        assertEquals(120, plan.getExplodedInterval(2).getActionValueNum(CruxPlanActionType.HR_HI, 0), 0);

        // A summary that isn't JSON makes no plan.
        assertFalse(new CruxPlanConverterTodaysPlan(write("x.summary.json", "<html>"), details, new File(tmp.getRoot(), "x.plan")).convertSync());
    }
}
