/*
 * Reads bolt resources through a bare Application and checks them the way callers use them. It
 * checks plural quantity selection, the filled sensor-field add and remove messages, and the
 * styleable indices that text views read by position.
 */
package com.ralrevio.bolt.res;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The bolt resources as their callers read them: the sync plurals, the "{n}" templates of the sensor field
 * messages, and the attribute order of the text views that read their attributes by index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoltResourcesTest {

    /**
     * A plain Application from the config, so the resources load without the app's own startup.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void syncAgePluralsCountOneAndMany() {
        // The quantity picks the plural form and the last argument fills its number: 1 gives the
        // "day" form and 5 the "minutes" form.
        assertEquals("Synced 1 day ago", ctx.getResources().getQuantityString(R.plurals.map_synced_days_ago, 1, 1));
        assertEquals("Synced 5 minutes ago", ctx.getResources().getQuantityString(R.plurals.map_synced_mins_ago, 5, 5));
    }

    @Test
    public void sensorFieldMessagesFillEveryToken() {
        // The three true flags map to Heart rate, Cadence and Power, as the expected text shows.
        // Three formats are passed, and the result joins the three names with a comma and "and".
        String add3 = BADisplayCfgManager.createConfirmAddRemoveString(ctx, true, true, true, false, false, false,
                ctx.getString(R.string.ba_notif_add_fmt1), ctx.getString(R.string.ba_notif_add_fmt2),
                ctx.getString(R.string.ba_notif_add_fmt3));
        assertEquals("Heart rate, Cadence and Power fields added to your pages", add3);
        // Only the sixth flag is set, and it maps to Tyre pressure in the one-item remove message.
        String remove1 = BADisplayCfgManager.createConfirmAddRemoveString(ctx, false, false, false, false, false, true,
                ctx.getString(R.string.ba_notif_remove_fmt1), ctx.getString(R.string.ba_notif_remove_fmt2),
                ctx.getString(R.string.ba_notif_remove_fmt3));
        assertEquals("Remove Tyre pressure fields from your pages?", remove1);
    }

    @Test
    public void textViewAttributesKeepTheIndicesTheViewsReadThemBy() {
        // BTextView: 0 autoSize, 1 fixMargins, 2 maxTextSize, 3 allCaps.
        assertEquals(0, R.styleable.BTextView_autoSize);
        // R.styleable constants are positions in the declared attribute array, so reordering the
        // attributes shifts these values and the views would read the wrong attribute.
        assertEquals(2, R.styleable.BTextView_maxTextSize);
        assertEquals(3, R.styleable.BTextView_allCaps);
        // BTextView2: 0 align, 1 upper, 2 text size, 3 fontType, 4 maxLines, 5 maxTextSize, 6 minTextSize.
        assertEquals(0, R.styleable.BTextView2_align);
        assertEquals(1, R.styleable.BTextView2_upper);
        assertEquals(2, R.styleable.BTextView2_fixedTextSize);
        assertEquals(3, R.styleable.BTextView2_fontType);
        assertEquals(4, R.styleable.BTextView2_maxLines);
        assertEquals(5, R.styleable.BTextView2_maxTextSize);
        assertEquals(6, R.styleable.BTextView2_minTextSize);
    }
}
