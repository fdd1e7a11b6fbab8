package com.ralrevio.bolt.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A BTextView's first layout pulls its margins in by its font's fractions of the text size, and the view is laid
 * out again with them.
 */
@RunWith(RobolectricTestRunner.class)
public class BTextViewTest {

    @Test
    public void firstLayoutAppliesTheFontMargins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        BTextViewValue value = new BTextViewValue(activity);
        value.setText("42");
        root.addView(value, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        int topMargin = ((ViewGroup.MarginLayoutParams) value.getLayoutParams()).topMargin;
        assertTrue(value.isMarginsFixed() && topMargin < 0);
        assertEquals(topMargin, value.getTop());
    }
}
