/*
 * Turns button events from a ButtonInput capability into app-wide Android broadcasts. The
 * constructor registers a listener on the capability. Each event the listener receives is routed
 * by button position and action to one of four action strings, which is sent as an Intent through
 * getContext(). The processor reports no values of its own, so getValue returns null for every
 * definition.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

public class StdShimanoButtonProcessor extends StdProcessor  {
    private static final Logger L = new Logger("StdShimanoButtonProcessor");

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Actions broadcast for short presses, with LEFT_LONG and RIGHT_LONG for long presses;
     * receivers have to match these exact strings.
     */
    public static final String LEFT = "com.ralrevio.StdShimanoButtonProcessor.LEFT";
    public static final String RIGHT = "com.ralrevio.StdShimanoButtonProcessor.RIGHT";
    public static final String LEFT_LONG = "com.ralrevio.StdShimanoButtonProcessor.LEFT_LONG";
    public static final String RIGHT_LONG = "com.ralrevio.StdShimanoButtonProcessor.RIGHT_LONG";

    /**
     * Kept in a field so the instance registered in the constructor is a single, stable listener
     * object.
     */
    private final ButtonInput.Listener mButtonInputListener = new ButtonInput.Listener() {
        @Override
        public void onButtonInputData(ButtonInput.Data data) {
            onShimanoButtonEvent(data);
        }
    };

    public StdShimanoButtonProcessor(@NonNull Parent parent, @NonNull ButtonInput cap) {
        super(parent);
        // Registering during construction means events can reach onShimanoButtonEvent as soon as
        // the processor exists.
        cap.addListener(mButtonInputListener);
    }

    private void onShimanoButtonEvent(final ButtonInput.Data data) {
        L.i("onShimanoButtonEvent", data);
        final ButtonInput.ButtonPosition position = data.getPosition();
        final ButtonInput.ButtonAction action = data.getAction();
        switch (position) {
            case RIGHT_1:
                // PRESS and DOUBLE_PRESS share one action, so a double press sends a single RIGHT
                // broadcast. Every LONG_PRESS_CONTINUE event sends another RIGHT_LONG.
                switch (action) {
                    case PRESS:
                    case DOUBLE_PRESS:
                        getContext().sendBroadcast(new Intent(RIGHT));
                        break;
                    case LONG_PRESS:
                    case LONG_PRESS_CONTINUE:
                        getContext().sendBroadcast(new Intent(RIGHT_LONG));
                        break;
                    // Other actions on a known button are dropped silently, unlike unknown
                    // positions, which are logged below.
                    default:
                        break;
                }
                break;
            case LEFT_1:
                switch (action) {
                    case PRESS:
                    case DOUBLE_PRESS:
                        getContext().sendBroadcast(new Intent(LEFT));
                        break;
                    case LONG_PRESS:
                    case LONG_PRESS_CONTINUE:
                        getContext().sendBroadcast(new Intent(LEFT_LONG));
                        break;
                    default:
                        break;
                }
                break;
            // Any position other than RIGHT_1 or LEFT_1 is logged as a warning and sends nothing.
            default:
                L.w("onShimanoButtonEvent unexpected", data);
                break;
        }
    }

    // StdProcessor

    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // Returns null rather than a NotSourced value, so callers must handle a null result from
        // this processor.
        return null;
    }

    @Override
    public String toString() {
        return "StdShimanoButtonProcessor []";
    }
}
