/*
 * Builds a StdMapView in a plain Robolectric activity and walks its view tree depth first to find
 * a Mapbox MyLocationView. The test passes if the constructed map holds one anywhere.
 */
package com.ralrevio.support.map;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.maps.widgets.MyLocationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone-side map view as StdMapActivity's fragment builds it: Mapbox's map inflates with its location view, which
 * LOST feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class StdMapViewTest {

    @Test
    public void mapViewInflatesWithItsLocationView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is never attached to the activity's window, so the search runs on the tree
        // exactly as the constructor built it.
        assertNotNull(find(new StdMapView(activity), MyLocationView.class));
    }

    /**
     * Returns the first match in pre-order: the view itself, then each child's subtree in index
     * order, or null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) {
                T found = find(((ViewGroup) view).getChildAt(ii), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
