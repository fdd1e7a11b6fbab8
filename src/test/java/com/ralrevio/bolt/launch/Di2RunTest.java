/*
 * Starts the app past its first-run pages and installs the ANT radio. A shifting unit then
 * broadcasts its status and gear pages while the test shifts between two rear gears. After the
 * first gear has arrived, the unit's fields are added. For each gear, the test reads the page's
 * texts and finds which of the eleven rear boxes is filled.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Di2 shifting over ANT: a Shimano Di2 unit played on the ANT radio side, paired and its gear field added as the
 * pairing's confirm page does, shows each gear it shifts to on the workout page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Di2RunTest {

    @Test
    public void workoutPageShowsTheGears() {
        // Marking first run complete makes the start land on the home activity instead of the
        // first-run pages.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        AntPeer.installRadio();
        LaunchApp.pass(12);
        AntPeer di2 = new AntPeer(ANTSensorType.SHIMANO_DI2, 4567);
        di2.connectWhenAsked(1);
        int[] rear = {5, 7};
        // Each gear is broadcast for three seconds, so the app can settle on it before the page is
        // read.
        for (int t = 0; t < rear.length; t++) {
            for (int i = 0; i < 3; i++) {
                di2.broadcast(0x11, 0, 2, 11, 0, 0, 0, 0); // bike status: 2 front and 11 rear speeds
                di2.broadcast(0x00, 0, 2, rear[t], 80, 0, 0, 0); // front gear 2, rear gear, battery 80 %
                LaunchApp.pass(1);
            }
            // The fields are added once, after the first gear has been received, and they stay on
            // the page for the second gear.
            if (t == 0) {
                RunSteps.addFieldsAsConfirmed(di2.sensor);
            }
            // the gear field draws a box a gear, the rear's eleven first, the gear in use filled
            List<String> texts = PageTexts.of(activity);
            // The rear boxes are taken to begin at the first empty box, or at index 0 when there
            // is none. This relies on neither tested gear being 1.
            int first = Math.max(texts.indexOf("[ ]"), 0);
            // Math.min keeps the sublist inside the list when the page shows fewer than eleven
            // boxes after the first one.
            List<String> rearBoxes = texts.subList(first, Math.min(first + 11, texts.size()));
            // The filled box's position, counted from 1, is the gear. Gear 7 puts "[#]" at index
            // 6, and 6 + 1 = 7.
            assertEquals(texts.toString(), rear[t], rearBoxes.indexOf("[#]") + 1);
        }
    }
}
