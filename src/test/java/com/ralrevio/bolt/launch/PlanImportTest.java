/*
 * Posts a workout to the TODAYSPLAN endpoint and a plan to the TRAININGPEAKS endpoint through
 * StandIns, each with a unique name, and signs the device in to both through SharePhone. It then
 * drives the buttons: power opens the menu, down moves to Planned workouts, and center opens the
 * plan list and then its sync row. Once both plans are listed, their durations are checked. The
 * first plan is then selected from its row and details page and started, and StdPlanManager and
 * the plan-live page are checked on the first step. MenuRows gives the helpers the rows and the
 * selected row of a page.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BPlanDetailsFragment;
import com.ralrevio.bolt.ui.fragment.BPlanListFragment;
import com.ralrevio.bolt.ui.fragment.BPlanLiveFragment;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdworkout.StdSessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Plans: the TodaysPlan and TrainingPeaks stand-ins each hold a workout planned today for the signed-in athlete;
 * with the device on wifi, Settings > Planned workouts > sync fetches them, and the plan list shows each with the
 * length of its steps; the TodaysPlan workout is then selected and ridden on the plan-live page, which follows its
 * first step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanImportTest {

    @Test
    public void plannedWorkoutShowsInThePlanList() throws Exception {
        BHomeActivity activity = SharePhone.startPastFirstRun();
        StandIns.joinWifi("home");

        // A base-36 nanoTime suffix makes the name unique, so planNamed finds this run's workout.
        // The workout's day is now in epoch milliseconds and durations are in seconds: 600 + 3 ×
        // (120 + 60) = 1140 s = 19 min.
        String name = "Over-unders " + Long.toString(System.nanoTime(), 36);
        // 10 min warm-up, then 3 x (2 min hard, 1 min easy): 19 min.
        StandIns.call("https://whats.todaysplan.com.au/_standin/workouts", "{\"name\":\"" + name + "\",\"day\":"
                + System.currentTimeMillis() + ",\"steps\":["
                + "{\"name\":\"Warm up\",\"duration\":600,\"intensity\":{\"type\":\"ftp\",\"from\":50,\"to\":60}},"
                + "{\"repeat\":3,\"steps\":["
                + "{\"name\":\"Over\",\"duration\":120,\"intensity\":{\"type\":\"power\",\"from\":280,\"to\":300}},"
                + "{\"name\":\"Under\",\"duration\":60,\"intensity\":{\"type\":\"ftp\",\"from\":40,\"to\":50}}]}]}");
        SharePhone.signInDevice(ShareSiteType.TODAYSPLAN, SharePhone.TODAYSPLAN);
        // WorkoutDay is today's date at midnight. The lengths mix units: 5 Minute plus 2 × 480
        // Second is 300 + 960 = 1260 s = 21 min.
        String coached = "Sweet spot " + Long.toString(System.nanoTime(), 36);
        // 5 min, then 2 x 8 min at 88-94 %FTP: 21 min.
        StandIns.call("https://api.trainingpeaks.com/_standin/plans", "{\"Title\":\"" + coached + "\",\"WorkoutDay\":\""
                + TimeInstant.prevMidnight().format("yyyy-MM-dd") + "T00:00:00\",\"PrimaryIntensityMetric\":"
                + "\"percentOfFtp\",\"Structure\":[{\"Length\":{\"Value\":1,\"Unit\":\"Repetition\"},\"Steps\":"
                + "[{\"Name\":\"Warm up\",\"Length\":{\"Value\":5,\"Unit\":\"Minute\"},\"Targets\":[{\"MinValue\":50,"
                + "\"MaxValue\":65}]}]},{\"Length\":{\"Value\":2,\"Unit\":\"Repetition\"},\"Steps\":[{\"Name\":"
                + "\"Sweet spot\",\"Length\":{\"Value\":480,\"Unit\":\"Second\"},\"Targets\":[{\"MinValue\":88,"
                + "\"MaxValue\":94}]}]}]}");
        SharePhone.signInDevice(ShareSiteType.TRAININGPEAKS2, SharePhone.TRAININGPEAKS);

        LaunchApp.press("power_button.pressed");
        // Each down press moves the selection, and the loop stops once the selected row's left
        // field is the Planned workouts string, after at most 40 presses.
        for (int i = 0; i < 40 && !isPlannedWorkoutsSelected(MenuRows.page(activity)); i++) {
            LaunchApp.press("down_button.down");
        }
        LaunchApp.press("center_button.down");
        Fragment list = MenuRows.page(activity);
        assertTrue(LaunchApp.currentPage(activity), list instanceof BPlanListFragment);
        LaunchApp.press("center_button.down"); // the sync row

        CruxPlan[] shown = new CruxPlan[2];
        // The page is read again on each poll because the sync fills the list after the press, and
        // both names must be present at once.
        assertTrue("plans listed", StandIns.await(() -> (shown[0] = planNamed(MenuRows.page(activity), name)) != null
                && (shown[1] = planNamed(MenuRows.page(activity), coached)) != null, 120));
        // 19 × 60,000 ms = 1,140,000 ms and 21 × 60,000 ms = 1,260,000 ms, the step totals worked
        // out above.
        assertEquals(19 * 60_000, shown[0].getDurationMs(true));
        assertEquals(21 * 60_000, shown[1].getDurationMs(true));

        // The TodaysPlan workout selected (its row, then SELECT on its details) and ridden on the plan-live page.
        for (int i = 0; i < 10 && !isSelected(MenuRows.page(activity), name); i++) {
            // The loop stops once isSelected sees the named plan on the selected row, after at
            // most 10 presses.
            LaunchApp.press("down_button.down");
        }
        LaunchApp.press("center_button.down");
        assertTrue(LaunchApp.currentPage(activity), MenuRows.page(activity) instanceof BPlanDetailsFragment);
        LaunchApp.press("center_button.down"); // SELECT
        assertTrue("plan-live page", StandIns.await(() -> MenuRows.page(activity) instanceof BPlanLiveFragment, 30));
        StdPlanManager plans = StdPlanManager.get();
        assertEquals(name, plans.getSelectedPlan().getNameNonNull());
        LaunchApp.ride(5, 5);
        LaunchApp.press("center_button.down"); // START
        LaunchApp.ride(20, 5);
        // After START and ride(20, 5), both a session and the plan must be live.
        assertTrue(StdSessionManager.get().isLive());
        assertTrue(plans.isLive());
        assertEquals(0, plans.getIntervalIndex()); // the warm-up
        // 600 s of warm-up less the 20 of ride(20, 5), within 3.
        assertEquals(600 - 20, plans.getIntervalDurationRemainingSec(), 3);
        assertTrue(MenuRows.page(activity) instanceof BPlanLiveFragment);
        // the warm-up's 50-60 %FTP of the default 200 W, first of 7 steps
        List<String> page = PageTexts.of(activity);
        // 1 + 3 × 2 = 7 steps in all; 0.5 × 200 = 100 and 0.6 × 200 = 120.
        assertTrue(page.toString(), page.contains("100-120") && page.contains("1/7"));
    }

    /**
     * True only when the selected row holds an mPlan whose name equals the given one; no selection
     * or no mPlan gives false.
     */
    private static boolean isSelected(Fragment list, String name) {
        Object selected = MenuRows.selected(list);
        Object plan = selected == null ? null : MenuRows.field(selected, "mPlan");
        return plan != null && name.equals(((CruxPlan) plan).getNameNonNull());
    }

    @After
    public void removeDownloads() {
        StandIns.removeDownloads();
    }

    /**
     * The row's left field holds a string resource id. Boxing R.string.PLANNED_WORKOUTS lets
     * equals compare it with the reflected value, and a missing field (null) gives false.
     */
    private static boolean isPlannedWorkoutsSelected(Fragment settings) {
        Object selected = MenuRows.selected(settings);
        return selected != null && Integer.valueOf(R.string.PLANNED_WORKOUTS).equals(MenuRows.field(selected, "left"));
    }

    /**
     * Returns the first row whose mPlan has the name, skipping rows without mPlan, or null when
     * none has it. A null result keeps the polled condition false while the sync fills the list.
     */
    private static CruxPlan planNamed(Fragment list, String name) {
        for (Object row : MenuRows.of(list)) {
            CruxPlan plan = (CruxPlan) MenuRows.field(row, "mPlan");
            if (plan != null && name.equals(plan.getNameNonNull())) {
                return plan;
            }
        }
        return null;
    }
}
