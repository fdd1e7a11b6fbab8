/*
 * Replaces the zoom controller's speed and visibility calls with a no-op and a stored flag, so a
 * map view that sets them does not fail.
 */
package com.ralrevio.bolt.launch;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The host's part: Robolectric's zoom buttons keep no buttons, so the speed and visibility a map sets on them (as
 * Mapbox's map view does) end in a NullPointerException; the device's take them. Registered for every test and the
 * start command in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowDeviceZoomButtons extends ShadowZoomButtonsController {

    /**
     * Starts false; setVisible stores it and isVisible answers it, with no view behind it.
     */
    private boolean visible;

    /**
     * Speed is ignored, since no buttons exist for it to affect.
     */
    @Implementation
    protected void setZoomSpeed(long speed) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
