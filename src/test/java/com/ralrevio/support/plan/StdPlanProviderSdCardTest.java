/*
 * Writes an ERG file and a text file into the plans folder on the card and runs
 * StdPlanProviderSdCard.sync. It checks the conversion written beside the source and the copy in
 * the app's SD_FOLDER plans folder, then loads that copy as a CruxPlan. StdFileManager.get() gives
 * both folders, and the storage permission is granted before either is used.
 */
package com.ralrevio.support.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.database.StdFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SD card plan provider as the app joins it (StdApp started by the application): an ERG file
 * in the card's plans folder is converted to a plan, copied into the app's SD plans folder and
 * reads back as that plan; other files are left alone. One test, because StdApp can be
 * started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdPlanProviderSdCardTest {

    /**
     * The data rows are minute and watts pairs, as the MINUTES WATTS header line names them: 200 W
     * from minute 0 to 10, then 250 W from 10 to 20.
     */
    private static final String ERG = "[COURSE HEADER]\n"
            + "FILE NAME = Sweet Spot\n"
            + "MINUTES WATTS\n"
            + "[END COURSE HEADER]\n"
            + "[COURSE DATA]\n"
            + "0 200\n10 200\n10 250\n20 250\n"
            + "[END COURSE DATA]\n";

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream os = new FileOutputStream(f)) {
            // The text is written as ISO-8859-1 bytes; every character here is ASCII, so the bytes
            // match UTF-8.
            os.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void ergOnTheCardBecomesAPlanTheManagerReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the card folder is looked up or written.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        StdFileManager fsm = StdFileManager.get();
        File card = fsm.getPlansSdFolder();
        assertNotNull(card);
        write(new File(card, "sweet.erg"), ERG);
        write(new File(card, "notes.txt"), "not a plan");

        // sync returns true here, with one ERG converted and the text file skipped.
        assertTrue(new StdPlanProviderSdCard(app).sync());

        // The conversion is named after the source file with .plan appended and sits next to it;
        // notes.txt gets none.
        assertTrue(new File(card, "sweet.erg.plan").isFile());
        assertFalse(new File(card, "notes.txt.plan").exists());
        File copied = new File(fsm.getPlansFolder(CruxPlanProviderType.SD_FOLDER), "sweet.erg.plan");
        assertTrue(copied.isFile());

        // Read the way the plan manager reads a plans folder: the id is the file name without ".plan".
        CruxPlan plan = new CruxPlan(new CruxPlanId(CruxPlanProviderType.SD_FOLDER, "sweet.erg"), copied);
        plan.load();
        // The plan name comes from the FILE NAME line of the ERG header.
        assertEquals("Sweet Spot", plan.getName());
        // Two ten-minute steps; the zero-length step at minute 10 adds nothing.
        assertEquals(20 * 60, plan.getDurationSec(false), 1e-6);
    }
}
