/*
 * Runs the app's built-in plan assets under Robolectric's application. StdPlanProviderBuiltInTests
 * copies them, StdFileManager gives their paths, and each one is loaded as a CruxPlan. A
 * CruxPlanManager then drives the first FTP test with elapsed time and work, and the test keeps
 * only its FTP_TEST_RESULT values.
 */
package com.ralrevio.crux.logic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.crux.plan.CruxTriggerType;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.plan.StdPlanProviderBuiltInTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The built-in plans as the app joins them (StdApp started by the application): sync copies the
 * five assets into their folders, each reads back as a plan, and the 8 minute FTP test run by the
 * plan manager gives 90% of the mean power of its two efforts. One test, because StdApp starts
 * once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltInPlansTest {

    @Test
    public void builtInPlansCopyLoadAndTheFtpTestGivesItsResult() {
        Application app = RuntimeEnvironment.getApplication();
        // sync must succeed first, because the loads below read the files it copies.
        assertTrue(new StdPlanProviderBuiltInTests(app).sync());

        StdFileManager fsm = StdFileManager.get();
        // The test plans are found under BUILT_IN_TESTS and the other three under SKY. Each must
        // load with a name and a positive duration.
        String[] tests = {"Wahoo_8min_FTP.v1", "Wahoo_20min_FTP.v1"};
        String[] sky = {"Sky_Climbing.v1", "Sky_Sprinting.v1", "Sky_Mixed.v1"};
        for (String name : tests)
            assertTrue(name, load(fsm.getPlanFile(CruxPlanProviderType.BUILT_IN_TESTS, name + ".plan")).getDurationSec(false) > 0);
        for (String name : sky)
            assertTrue(name, load(fsm.getPlanFile(CruxPlanProviderType.SKY, name + ".plan")).getDurationSec(false) > 0);

        final List<Double> results = new ArrayList<>();
        CruxPlanManager m = new CruxPlanManager() {
            @Override
            protected void onActionValue(CruxPlanActionType action, double value) {
                if (action == CruxPlanActionType.FTP_TEST_RESULT)
                    results.add(value);
            }
        };
        m.registerFolder(fsm.getPlansFolder(CruxPlanProviderType.BUILT_IN_TESTS));
        assertTrue(m.selectPlanSync(new CruxPlanId(CruxPlanProviderType.BUILT_IN_TESTS, tests[0]), 100).success());
        // Zero starts the plan. The later deltas pass 600 s, then 480 s with an effort's work
        // added, and the same again for a second effort.
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 0);
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 600);
        // 300 W for 480 s is 144000 J over 480000 ms.
        m.addDeltaWork(480000, 300 * 480);
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 480);
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 600);
        // The second effort is 280 W for 480 s.
        m.addDeltaWork(480000, 280 * 480);
        m.setValue(CruxTriggerType.DELTA_DURATION_SEC, 480);
        assertEquals(1, results.size());
        // There is one result: 90 % of the mean of 300 and 280 W, which is 0.9 × 290 = 261.
        assertEquals(261, results.get(0), 0);
    }

    /**
     * Loads the file under the BUILT_IN_TESTS provider whatever folder it came from, and fails the
     * test if the plan has no name.
     */
    private static CruxPlan load(File file) {
        CruxPlan plan = new CruxPlan(new CruxPlanId(CruxPlanProviderType.BUILT_IN_TESTS, file.getName()), file);
        plan.load();
        assertTrue(file.getName(), plan.getName() != null);
        return plan;
    }
}
