/*
 * Checks that BButtonListener turns button broadcasts into a position and action passed to
 * onButtonEvent. The tests cover the button actions of the form "<name>_button.<action>", the
 * processor actions LEFT_LONG and RIGHT, and, when the listener is built with pollContinue true,
 * the LONG_PRESS_CONTINUE events repeated on the main looper. Each test must call start, because
 * stop uses the listener that start creates.
 */
package com.ralrevio.boltcommon.sys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BButtonListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<String> events = new ArrayList<>();

    private BButtonListener listener;

    private void start(boolean pollContinue) {
        // With pollContinue true, a long press goes on producing LONG_PRESS_CONTINUE until an "up"
        // action for the same button arrives.
        listener = new BButtonListener(pollContinue) {
            @Override
            protected void onButtonEvent(BButtonPosition pos, BButtonAction action) {
                events.add(pos + " " + action);
            }
        };
        listener.start(app);
    }

    private void send(String action) {
        // The broadcast is delivered on the main looper, so the looper is idled before the events
        // are checked.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        listener.stop();
    }

    @Test
    public void aButtonBroadcastIsParsedIntoPositionAndAction() {
        start(false);
        // "center_button.pressed" gives CENTER PRESS and "up_button.long_pressed" gives UP
        // LONG_PRESS.
        send("com.ralrevio.bolt.buttons.center_button.pressed");
        send("com.ralrevio.bolt.buttons.up_button.long_pressed");
        assertEquals(Arrays.asList("CENTER PRESS", "UP LONG_PRESS"), events);
    }

    @Test
    public void di2ButtonsActAsTheSideButtons() {
        start(false);
        // These actions come in as the side buttons: LEFT_LONG gives UP with action DOWN, and
        // RIGHT gives RIGHT with action DOWN.
        send("com.ralrevio.StdShimanoButtonProcessor.LEFT_LONG");
        send("com.ralrevio.StdShimanoButtonProcessor.RIGHT");
        assertEquals(Arrays.asList("UP DOWN", "RIGHT DOWN"), events);
    }

    @Test
    public void aLongPressRepeatsUntilTheButtonIsReleased() {
        start(true);
        send("com.ralrevio.bolt.buttons.down_button.long_pressed");
        // During the 450 ms of idle time, two LONG_PRESS_CONTINUE events follow the long press.
        // The second of further idle time after the "up" event adds none, which shows the repeat
        // stopped at the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        send("com.ralrevio.bolt.buttons.down_button.up");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("DOWN LONG_PRESS", "DOWN LONG_PRESS_CONTINUE",
                "DOWN LONG_PRESS_CONTINUE", "DOWN UP"), events);
    }

    @Test
    public void anUnknownActionIsNoEvent() {
        start(false);
        // onReceive is called directly, so no broadcast takes place. An unknown action ("twisted")
        // and an unknown button ("back_button") both give no event.
        listener.onReceive("com.ralrevio.bolt.buttons.center_button.twisted", new Intent());
        listener.onReceive("com.ralrevio.bolt.buttons.back_button.pressed", new Intent());
        assertEquals(Collections.emptyList(), events);
    }
}
