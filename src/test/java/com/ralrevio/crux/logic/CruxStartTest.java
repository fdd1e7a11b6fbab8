/*
 * Checks under Robolectric that Logger's level can be set and read back without the native
 * library.
 */
package com.ralrevio.crux.logic;

import static org.junit.Assert.assertEquals;

import com.ralrevio.common.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxStartTest {

    @Test
    public void theLogLevelIsSetWithoutTheNativeLibrary() {
        // BApplication.onCreate's first call; it used to load libCruxAndroid and die.
        Logger.setLogLevel(2);
        assertEquals(2, Logger.getLogLevel());
    }
}
