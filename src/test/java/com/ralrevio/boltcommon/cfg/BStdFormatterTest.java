/*
 * Checks how BStdFormatter turns durations and percentages into text, compared against fixed
 * strings. It also checks which fields show "0" when they have no source, and when a duration
 * title gains the hours label.
 */
package com.ralrevio.boltcommon.cfg;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralrevio.crux.track.CruxDefnType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BStdFormatterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final BStdFormatter fmt = new BStdFormatter(app);

    @Test
    public void durationsAndPercentagesTakeTheBoltForm() {
        // 44,600 ms rounds to 45 s and prints as "00:45". 65,000 ms prints as "01:05", and
        // 3,723,000 ms (1 h 2 min 3 s) prints as "1:02:03". At 36,000,000 ms (10 h) the form
        // becomes hours:minutes, "10:00", and the seconds are dropped.
        assertEquals("00:45", fmt.fmtDuration(44_600));
        assertEquals("01:05", fmt.fmtDuration(65_000));
        assertEquals("1:02:03", fmt.fmtDuration(3_723_000));
        assertEquals("10:00", fmt.fmtDuration(36_000_000));
        // The percentage is rounded to a whole number, so 42.6 gives "43%".
        assertEquals("43%", fmt.fmtPercent(42.6));
    }

    @Test
    public void onlyClimbingShowsZeroWhenNotSourced() {
        // Ascent and lap descent show "0" when they have no source. Speed gives the same text as
        // the base StdFormatter, so only the climbing fields are overridden.
        assertEquals("0", fmt.getNotSourcedValueString(CruxDefnType.ASCENT.getStdDefn()));
        assertEquals("0", fmt.getNotSourcedValueString(CruxDefnType.DESCENT_LAP.getStdDefn()));
        assertEquals(new com.ralrevio.support.stdworkout.StdFormatter(app)
                        .getNotSourcedValueString(CruxDefnType.SPEED.getStdDefn()),
                fmt.getNotSourcedValueString(CruxDefnType.SPEED.getStdDefn()));
    }

    @Test
    public void aDurationTitleGetsTheHoursLabelFromTenHours() {
        // The label is added only from 36,000,000 ms, the same point at which the duration
        // switches to hours:minutes, so the value 35,999,000 leaves the title as it is.
        assertEquals("Time", BStdFormatter.fixDurationTitle(app, "Time", 35_999_000));
        assertEquals("Time " + app.getString(com.ralrevio.boltcommon.R.string.HOURS),
                BStdFormatter.fixDurationTitle(app, "Time", 36_000_000));
    }
}
