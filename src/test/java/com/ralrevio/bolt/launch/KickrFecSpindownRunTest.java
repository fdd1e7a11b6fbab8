/*
 * Connects a fitness-equipment trainer over ANT and sends its pages until the app attaches a
 * StdSpinDownProcessor to the sensor. The test then finds the trainer's row in settings, presses
 * SPINDOWN, and checks the calibration request the app sends. Next the trainer reports a target
 * speed and is sped past it until the page asks the rider to stop pedalling. Finally the trainer
 * sends its result, and the page's text is checked.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.support.stdprocessors.StdSpinDownProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Spindown of a trainer over ANT FE-C: the trainer asks for a resistance calibration (page 25), so its row on the
 * settings page offers SPINDOWN; the spindown page asks the trainer for one (calibration request, page 1), the
 * trainer gives the speed to reach (page 2), is spun up past it (page 16), and the page shows its result (page 1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KickrFecSpindownRunTest {

    @Test
    public void settingsStartASpindownAndThePageShowsItsResult() {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        AntPeer.installRadio();
        LaunchApp.pass(12);
        AntPeer trainer = new AntPeer(ANTSensorType.ANTPLUS_FITNESS_EQUIPMENT, 5678);
        trainer.connectWhenAsked(17);
        // At most ten seconds of pages, ending as soon as the app has attached the spindown
        // processor to this sensor.
        for (int s = 1; s <= 10 && trainer.sensor.getProcessor(StdSpinDownProcessor.class) == null; s++) {
            pages(trainer, s, 0);
            LaunchApp.pass(1);
        }

        // The power button press opens the settings page that MenuRows reads.
        LaunchApp.press("power_button.pressed");
        // Moves down one row at a time, up to 40 times, until the selected row belongs to this
        // trainer.
        for (int i = 0; i < 40 && !isSelected(MenuRows.page(activity), trainer); i++) {
            LaunchApp.press("down_button.down");
        }
        LaunchApp.press("left_button.down"); // SPINDOWN
        assertEquals("BSpindownFragment (SPINDOWN)", LaunchApp.currentPage(activity));
        // Waits up to ten seconds for the first acknowledged page the app sends.
        for (int i = 0; i < 10 && trainer.channel().getAcknowledgedData().isEmpty(); i++) {
            LaunchApp.pass(1);
        }
        List<byte[]> sent = trainer.channel().getAcknowledgedData();
        // calibration request: spin-down (bit 7), the rest not set
        assertArrayEquals(new byte[]{1, (byte) 0x80, 0, -1, -1, -1, -1, -1}, sent.get(sent.size() - 1));

        // until the page asks to stop pedalling (at most 20 s): page 2, calibration in progress: spin-down, no
        // temperature, target speed 8 m/s (mm/s); spun up, 1.5 m/s faster each second
        for (int s = 4; s < 24 && !PageTexts.of(activity).contains("Spindn"); s++) {
            trainer.broadcast(0x02, 0x80, 0, 0xFF, 8000 & 0xFF, 8000 >> 8, 0xFF, 0xFF);
            pages(trainer, s, Math.min(1500 * (s - 3), 12000));
            LaunchApp.pass(1);
        }
        // page 1, the result: spin-down, temperature 23.5 C (0.5 C from -25), no offset, 12.5 s (ms)
        trainer.broadcast(0x01, 0x80, 0xFF, 97, 0xFF, 0xFF, 12500 & 0xFF, 12500 >> 8);
        String result = "Spindown complete. Temp 23.5, time 12.5 s";
        for (int i = 0; i < 10 && !PageTexts.of(activity).contains(result); i++) {
            LaunchApp.pass(1);
        }
        assertTrue(PageTexts.of(activity).toString(), PageTexts.of(activity).contains(result));
    }

    /** The general page (16) at this speed, and the trainer page (25) asking for a resistance calibration. */
    private static void pages(AntPeer trainer, int s, int speedMmps) {
        trainer.broadcast(0x10, 0x19, (4 * s) & 0xFF, 0, speedMmps & 0xFF, speedMmps >> 8, 0xFF, 0x30);
        trainer.broadcast(0x19, s & 0xFF, 0, 0, 0, 0, 0x20, 0x30);
    }

    /**
     * Matches by identity: the row's sensor field must be the very sensor object this peer
     * connected.
     */
    private static boolean isSelected(Fragment settings, AntPeer trainer) {
        Object selected = MenuRows.selected(settings);
        return selected != null && MenuRows.field(selected, "sensor") == trainer.sensor;
    }
}
