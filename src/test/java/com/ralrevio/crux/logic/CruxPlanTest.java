/*
 * Exercises the plan code end to end on one small text plan. CruxPlan loads, explodes, graphs and
 * scales it. CruxPlanEditor edits it, saves it and loads it back. CruxPlanManager finds it by its
 * scheduled day, runs it from elapsed-time triggers and reports events and action values through
 * overridden hooks. The ERG/MRC and FIT converters write .plan files that the editor loads back.
 * Each test writes its files into its own TemporaryFolder and builds its own objects, so nothing
 * carries over between tests.
 */
package com.ralrevio.crux.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garmin.fit.FileEncoder;
import com.garmin.fit.Fit;
import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.WorkoutStepMesg;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanConverterErgMrc;
import com.ralrevio.crux.plan.CruxPlanConverterFit;
import com.ralrevio.crux.plan.CruxPlanErgMrcConversionResult;
import com.ralrevio.crux.plan.CruxPlanEventType;
import com.ralrevio.crux.plan.CruxPlanFitConversionResult;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.crux.plan.CruxTriggerType;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxPlanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A warm up, then twice 60 s over and 30 s under.
    private static final String PLAN = "NAME=Over unders\nSCHEDULED=20261215\nSTREAM {\n"
            + " INTERVAL {\n  INTERVAL_NAME=Warm up\n  DURATION_SEC=300\n  PWR_LO=100\n  PWR_HI=150\n }\n"
            + " INTERVAL {\n  REPEAT=2\n  PWR_LO=200\n"
            + "  INTERVAL {\n   DURATION_SEC=60\n   PWR_HI=300\n  }\n"
            + "  INTERVAL {\n   DURATION_SEC=30\n   PWR_HI=220\n  }\n }\n}\n";

    /**
     * Writes the text as UTF-8, replacing any earlier content. It returns the file so the result
     * can go straight into a loader.
     */
    private File write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aPlanFileLoadsExplodedScaledAndGraphed() throws Exception {
        CruxPlan plan = new CruxPlan(new CruxPlanId(CruxPlanProviderType.SD_FOLDER, "ou"),
                write(tmp.getRoot(), "ou.plan", PLAN));
        plan.load();
        assertEquals("Over unders", plan.getName());
        assertNotNull(plan.getScheduledStartTime());
        // The REPEAT=2 block has two sub-intervals, so it explodes into four intervals; with the
        // warm up that makes 1 + 2 × 2 = 5.
        assertEquals(5, plan.getExplodedIntervalCount());
        // 300 s of warm up plus 2 × (60 + 30) s gives 480 s.
        assertEquals(480, plan.getDurationSec(false), 0);
        assertEquals(CruxPlanActionType.PWR_LO, plan.getPrimaryActionType());
        // Five exploded intervals give ten graph points, two per interval. Point 2 is where the
        // second interval starts, at 300 s.
        assertEquals(10, plan.getGraphPointCount());
        assertEquals(300, plan.getGraphPoint(2).getProgressSec(), 0);
        // 250 is the midpoint of that interval's 200 low and 300 high, which shows that the
        // block's PWR_LO reaches its sub-intervals.
        assertEquals(250, plan.getGraphPoint(2).getActionValue(), 0);
        plan.setScalePercent(50);
        // Scaling to 50% halves the inherited 200 W low of exploded interval 1 to 100.
        assertEquals(100, plan.getExplodedInterval(1).getActionValueNum(CruxPlanActionType.PWR_LO, 0), 0);
    }

    @Test
    public void editedPlansSaveAndLoadBack() throws Exception {
        CruxPlanEditor editor = new CruxPlanEditor();
        assertTrue(editor.load(write(tmp.getRoot(), "ou.plan", PLAN).getPath()));
        // Interval 1 of stream 0 is the unexploded repeat block, so it still holds its two
        // sub-intervals.
        CruxPlanIntervalEditor block = editor.getStreams().get(0).getInterval(1);
        assertEquals(2, block.getSubIntervalCount());
        // The block's duration counts its repeats: 2 × (60 + 30) = 180.
        assertEquals(180, block.getDurationSec(false), 0);
        // Lengthening the 30 s sub-interval to 60 s makes the block 2 × (60 + 60) = 240, which the
        // reload below checks.
        block.getSubInterval(1).setDurationSec(60);
        // The newline in the description must survive the save and the load.
        editor.setDescription("two\nlines");
        File saved = tmp.newFile("saved.plan");
        assertTrue(editor.save(saved.getPath()));

        CruxPlanEditor reloaded = new CruxPlanEditor();
        assertTrue(reloaded.load(saved.getPath()));
        assertEquals("two\nlines", reloaded.getDescription());
        assertEquals(240, reloaded.getStreams().get(0).getInterval(1).getDurationSec(false), 0);
        // An unclosed STREAM block makes load return false, even on an editor that has already
        // loaded a file successfully.
        assertFalse(reloaded.load(write(tmp.getRoot(), "bad.plan", "STREAM {\n").getPath()));
    }

    @Test
    public void theManagerRunsTheSelectedPlan() throws Exception {
        // The folder is named after the SD_FOLDER provider code and is registered with the manager
        // below.
        File folder = tmp.newFolder(String.valueOf(CruxPlanProviderType.SD_FOLDER.getCode()));
        write(folder, "ou.plan", PLAN);
        final List<String> seen = new ArrayList<>();
        CruxPlanManager m = new CruxPlanManager() {
            @Override
            protected void onCruxPlanEvent(CruxPlanEventType type, int value) {
                seen.add(type + " " + value);
            }

            @Override
            protected void onActionValue(CruxPlanActionType action, double value) {
                seen.add(action + "=" + value);
            }
        };
        m.registerFolder(folder);
        m.setFtp(250);
        // 12:00 UTC on 2026-12-15 and -16 fall on those days in any zone within 11 hours.
        assertEquals(1, m.queryPlanPathsSync(1797336000000L, 1797422400000L).size() + m.queryPlanPathsSync(0, 1000).size());
        assertTrue(m.selectPlanSync(new CruxPlanId(CruxPlanProviderType.SD_FOLDER, "ou"), 100).success());
        assertEquals(5, m.getExplodedIntervalCount());
        // Before any trigger, the target is the warm up's 100 W low.
        assertEquals(100, m.getValue(CruxDataType.PLAN_TARGET_POWER_LO), 0);

        // A zero delta starts the workout. The first event is WORKOUT_STARTED, and the warm up's
        // actions go out, including its 150 W high.
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 0);
        assertEquals("WORKOUT_STARTED 0", seen.get(0));
        assertTrue(seen.contains("PWR_HI=150.0"));
        // 310 s passes the end of the 300 s warm up. That completes interval 0 and leaves interval
        // 1 with 60 − 10 = 50 s, or 50000 ms.
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 310);
        assertTrue(seen.contains("INTERVAL_COMPLETE 0"));
        assertEquals(1, m.getIntervalIndex());
        assertEquals(50000, m.getIntervalDurationRemainingMs());
        // 250 is the midpoint of interval 1's 200 W low and 300 W high.
        assertEquals(250, m.getActionValueMidPoint(CruxPlanActionType.PWR_LO), 0);

        // While the manager is inactive, elapsed time is ignored, so the 100 s delta leaves
        // progress at 310.
        m.setActive(false);
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 100);
        assertEquals(310, m.getProgressSec(), 0);
        m.setActive(true);
        // The exploded intervals start at 0, 300, 360, 390 and 450 s, so 470 falls in interval 4,
        // the last 30 s sub-interval.
        m.skipToProgressSec(470);
        assertEquals(4, m.getIntervalIndex());
        // 470 + 10 reaches the 480 s end. The last event is WORKOUT_COMPLETE with 5, the interval
        // count, and the plan is no longer live.
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 10);
        assertEquals("WORKOUT_COMPLETE 5", seen.get(seen.size() - 1));
        assertFalse(m.isLive());
        // The first deselect drops the plan and reports true; with nothing selected, the second
        // reports false.
        assertTrue(m.deselectPlan());
        assertFalse(m.deselectPlan());
    }

    @Test
    public void ergFilesConvertToPlans() throws Exception {
        // The data is in minutes and watts: 100 W held for five minutes, then 200 W at minute 5
        // rising to 250 W at minute 10.
        File erg = write(tmp.getRoot(), "ramp.erg", "[COURSE HEADER]\nVERSION = 2\nDESCRIPTION = Ramp\n"
                + "FILE NAME = ramp\nMINUTES WATTS\n[END COURSE HEADER]\n[COURSE DATA]\n"
                + "0\t100\n5\t100\n5\t200\n10\t250\n[END COURSE DATA]\n");
        File out = new File(tmp.getRoot(), "ramp.erg.plan");
        // The .erg is recognised, but the .plan written from it is not.
        assertTrue(CruxPlanConverterErgMrc.isFormat(erg));
        assertEquals(CruxPlanErgMrcConversionResult.SUCCESS, CruxPlanConverterErgMrc.convertToPlan(erg, out));
        assertFalse(CruxPlanConverterErgMrc.isFormat(out));
        CruxPlanEditor editor = new CruxPlanEditor();
        assertTrue(editor.load(out.getPath()));
        editor.explode();
        assertEquals("ramp", editor.getName());
        // The two segments become two exploded intervals. The second lasts 5 minutes, 300 s, and
        // its high is the 250 W end point.
        assertEquals(2, editor.getExplodedIntervalCount());
        CruxPlanIntervalEditor ramp = editor.getExplodedInterval(1);
        assertEquals(300, ramp.getDurationSec(false), 0);
        assertEquals(250, ramp.getActionValueNum(CruxPlanActionType.PWR_HI), 0);
        // Course data with no header giving its units gives NOT_A_PLAN.
        File noUnits = write(tmp.getRoot(), "x.mrc", "[COURSE DATA]\n0 50\n1 60\n");
        assertEquals(CruxPlanErgMrcConversionResult.NOT_A_PLAN, CruxPlanConverterErgMrc.convertToPlan(noUnits, out));
    }

    @Test
    public void fitWorkoutsConvertWithTheirRepeats() throws Exception {
        // The workout has step 0 at 600 s and steps 1 and 2 at 60 s each. Step 3 repeats back from
        // step 1 with a repeat count of 3.
        File fit = tmp.newFile("wkt.fit");
        FileEncoder encoder = new FileEncoder(fit, Fit.ProtocolVersion.V1_0);
        WorkoutMesg workout = new WorkoutMesg();
        workout.setWktName("Intervals");
        encoder.write(workout);
        encoder.write(step(0, 600, 1100, 1150));
        encoder.write(step(1, 60, 1300, 1320));
        encoder.write(step(2, 60, 50, 60));
        WorkoutStepMesg repeat = new WorkoutStepMesg();
        repeat.setMessageIndex(3);
        repeat.setDurationType(WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT);
        repeat.setDurationStep(1L);
        repeat.setTargetType(WktStepTarget.OPEN);
        repeat.setRepeatSteps(3L);
        encoder.write(repeat);
        encoder.close();

        File out = new File(tmp.getRoot(), "wkt.fit.plan");
        assertEquals(CruxPlanFitConversionResult.SUCCESS, CruxPlanConverterFit.convertToPlan(fit, out));
        CruxPlanEditor editor = new CruxPlanEditor();
        assertTrue(editor.load(out.getPath()));
        editor.explode();
        assertEquals("Intervals", editor.getName());
        // Steps 1 and 2 run three times in all after step 0: 1 + 3 × 2 = 7 intervals and 600 + 3 ×
        // 120 = 960 s.
        assertEquals(7, editor.getExplodedIntervalCount());
        assertEquals(960, editor.getExplodedDurationSec(false), 0);
        // In FIT, custom power targets above 1000 are watts offset by 1000, so step 1's 1300
        // becomes a 300 W low. Step 2's 50 to 60 are percentages of FTP, so its high is 60 % FTP.
        assertEquals(300, editor.getExplodedInterval(1).getActionValueNum(CruxPlanActionType.PWR_LO, 0), 0);
        assertEquals(60, editor.getExplodedInterval(2).getActionValueNum(CruxPlanActionType.PERCENT_FTP_HI, 0), 0);
    }

    /**
     * Builds a timed power step: sec is its duration in seconds, and lo and hi are the raw FIT
     * custom power bounds.
     */
    private static WorkoutStepMesg step(int index, float sec, long lo, long hi) {
        WorkoutStepMesg step = new WorkoutStepMesg();
        step.setMessageIndex(index);
        step.setDurationType(WktStepDuration.TIME);
        step.setDurationTime(sec);
        step.setTargetType(WktStepTarget.POWER);
        step.setCustomTargetPowerLow(lo);
        step.setCustomTargetPowerHigh(hi);
        return step;
    }
}
