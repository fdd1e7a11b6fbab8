/*
 * Checks the JSON form of DisplayConfiguration. A parsed configuration is written with toJson and
 * parsed again, and its id, name, buttons, custom values, pages, groups and element frames must
 * all survive. It also checks which points DisplayFrame.contains includes, and how
 * DisplaySoundNote maps note names to frequencies.
 */
package com.ralrevio.common.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DisplayConfigurationTest {

    /**
     * One page "p1" holds a group "hr" with frame [0,10,64,20], and that group holds one rect
     * "box" with frame [2,12,20,8]. There are also custom values at the configuration and page
     * levels and a binding for the front button.
     */
    private static final String JSON = "{\"id\":\"cfg\",\"name\":\"Ride\","
            + "\"buttons\":{\"buttonFrontTouched\":\"page_next\"},\"custom\":{\"theme\":\"dark\"},"
            + "\"pages\":[{\"key\":\"p1\",\"custom\":{\"a\":\"1\"},\"elements\":["
            + "{\"type\":\"group\",\"key\":\"hr\",\"frame\":[0,10,64,20],\"elements\":["
            + "{\"type\":\"rect\",\"key\":\"box\",\"frame\":[2,12,20,8],\"color\":\"black\"}]}]}]}";

    @Test
    public void jsonRoundTripKeepsPagesElementsButtonsAndCustomValues() throws Exception {
        DisplayConfiguration cfg = DisplayConfiguration.fromJson(new JSONObject(JSON));
        // The checks below run on the copy, so they cover both fromJson and toJson.
        DisplayConfiguration copy = DisplayConfiguration.fromJson(cfg.toJson());

        assertEquals("cfg", copy.getId());
        assertEquals("Ride", copy.getName());
        // The JSON key "buttonFrontTouched" is read as the function of
        // DisplayButtonPosition.FRONT.
        assertEquals("page_next", copy.getButtonCfg().getButtonFunction(DisplayButtonPosition.FRONT));
        assertEquals("dark", copy.getCustom("theme"));

        DisplayPage page = copy.getPages().get(0);
        assertEquals("1", page.getCustom("a"));
        DisplayElementGroup group = page.getGroups().get(0);
        assertEquals(Arrays.asList(0, 10, 64, 20), group.getFrame());
        DisplayElement box = group.getElements().get(0);
        assertEquals("rect", box.getType());
        assertEquals(Arrays.asList(2, 12, 20, 8), box.getFrame());
    }

    @Test
    public void frameContainsItsTopLeftButNotItsFarEdges() {
        // The frame [10,20,5,4] covers x 10 to 14 and y 20 to 23. The far edges x = 15 and y = 24
        // are outside, so the frame reads as x, y, width and height.
        DisplayFrame frame = DisplayFrame.fromJson(new org.json.JSONArray(Arrays.asList(10, 20, 5, 4)));
        assertTrue(frame.contains(10, 20));
        assertTrue(frame.contains(14, 23));
        assertFalse(frame.contains(15, 23));
        assertFalse(frame.contains(14, 24));
    }

    @Test
    public void soundNotesMapToPitchAndUnknownNamesToZero() {
        // A4 is 440 Hz and C5 is about 523.25 Hz. C#5 and Db5 give the same pitch.
        assertEquals(440.0, DisplaySoundNote.getFreq(DisplaySoundNote.fromString("A4")), 1e-9);
        assertEquals(523.25, DisplaySoundNote.getFreq(DisplaySoundNote.fromString("C5")), 0.01);
        assertEquals(DisplaySoundNote.getFreq(DisplaySoundNote.fromString("C#5")),
                DisplaySoundNote.getFreq(DisplaySoundNote.fromString("Db5")), 1e-9);
        // A bare number such as "440" is not a note name and gives null. getFreq gives 0 for "H2".
        assertNull(DisplaySoundNote.fromString("440"));
        assertEquals(0, DisplaySoundNote.getFreq(DisplaySoundNote.fromString("H2")), 0);
    }
}
