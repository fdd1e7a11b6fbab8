/*
 * Walks a new user through six first-run pages to the year page, presses UP and checks that the
 * year read through TimeInstant has gone up by one.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;

import com.ralrevio.common.datatypes.TimeInstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/**
 * The first-run year page, reached with the right button as a new user does: UP sets the device's clock a year on,
 * through the launcher, and the app reads the new year.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunDateTimeTest {

    private static int year() {
        // Reads the year through the app's own time type, so the value reflects whatever clock the
        // app sees.
        return TimeInstant.now().asCalandar().get(Calendar.YEAR);
    }

    @Test
    public void upOnTheYearPageSetsTheClockAYearOn() {
        LaunchApp.start();
        // Six right presses lead from the first page to the year page.
        for (int page = 0; page < 6; page++) {
            LaunchApp.press("right_button.down");
        }
        // The year is read just before the press, so the check does not depend on the current
        // date.
        int year = year();
        LaunchApp.press("up_button.down");
        assertEquals(year + 1, year());
    }
}
