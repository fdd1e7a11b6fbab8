/*
 * Checks the factory reset by having Robolectric create a BApplication subclass. Its onCreate
 * first plants the reset flag and two files, then runs the real onCreate. By the time the test
 * method runs, creation is over, so the test only inspects what is left.
 */
package com.ralrevio.bolt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrevio.bolt.service.sys.BFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

/**
 * A factory reset acts at the next start: what the previous start left (the reset flag that the factory reset
 * confirm registers, a saved file and a FIT file) is laid down before BApplication.onCreate runs, as it finds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BApplicationFactoryResetTest.LeftByTheLastStart.class)
public class BApplicationFactoryResetTest {

    /** The application of the next start, with what the last one left in place before it starts. */
    public static class LeftByTheLastStart extends BApplication {

        /**
         * Static, so the test can find the files planted during application creation.
         */
        static File saved;
        static File fit;

        @Override
        public void onCreate() {
            // commit, not apply, so the flag is written before super.onCreate reads it.
            getSharedPreferences("BApplication", Context.MODE_PRIVATE).edit().putBoolean("reset", true).commit();
            try {
                saved = new File(getFilesDir(), "left.txt");
                fit = new File(new BFileManager(this).getFitFolder(), "2026-01-01-100000-ELEMNT 0000-1-0.fit");
                // createNewFile returns false when the file already exists, so a leftover from an
                // earlier run fails here instead of passing by chance.
                assertTrue(saved.createNewFile() && fit.createNewFile());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void theNextStartDeletesTheAppDataAndTheFitFiles() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LeftByTheLastStart);
        assertFalse(LeftByTheLastStart.saved.exists());
        assertFalse(LeftByTheLastStart.fit.exists());
        // The default is true, so a removed key and a stored false both pass; only a stored true
        // fails.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("BApplication", Context.MODE_PRIVATE)
                .getBoolean("reset", true));
    }
}
