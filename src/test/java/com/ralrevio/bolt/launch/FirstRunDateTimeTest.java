package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;

import com.ralrevio.common.datatypes.TimeInstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The first-run time zone and year pages, as the user goes through them: UP on each sets the device's time zone and
 * clock (the year through the launcher), which the app then reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunDateTimeTest {

    private static int year() {
        return TimeInstant.now().asCalandar().get(Calendar.YEAR);
    }

    @Test
    public void timeZoneAndYearSetOnTheFirstRunPagesTakeEffect() {
        LaunchApp.start();
        for (int i = 0; i < 5; i++) {
            LaunchApp.press("right_button.down");
        }
        int offsetMs = TimeZone.getDefault().getRawOffset();
        LaunchApp.press("up_button.down");
        assertEquals(offsetMs + 3600000, TimeZone.getDefault().getRawOffset());

        LaunchApp.press("right_button.down");
        int year = year();
        LaunchApp.press("up_button.down");
        assertEquals(year + 1, year());
    }
}
