package com.ralrevio.support.rflkt;

import com.ralrevio.common.display.DisplayConfiguration;

import java.util.Locale;

/**
 * Wrapper class for a few specific and known custom settings, which are saved with a `DisplayConfiguration`.
 */
public class DisplaySettings {
    
    /**
     * These strings are the stored keys in the configuration's custom values. Renaming one makes
     * already saved values unreadable, and the getters then fall back to their defaults.
     */
    private static final String SETTING_KEY_BACKLIGHT_BUTTON = "backlight_when_pressed";
    
    private static final String SETTING_KEY_AUTOSCROLL_DELAY = "autoscroll_delay_sec";
    
    private static final String SETTING_KEY_INVERT = "invert_colors";

    private static final String SETTING_KEY_BACKLIGHT_ON = "backlight_on";
    
    private final DisplayConfiguration mDisplayConfiguration;
    
    public DisplaySettings(DisplayConfiguration displayConfiguration) {
        mDisplayConfiguration = displayConfiguration;
    }

    /**
     * If > 0, the delay in seconds between automatic page scrolls.
     */
    public int getAutoscrollDelay() {
        return customInt(mDisplayConfiguration, SETTING_KEY_AUTOSCROLL_DELAY, 0);
    }

    /**
     * If true backlight will be on by default.
     */
    public boolean getBacklightDefaultOn() {
        return customBool(mDisplayConfiguration, SETTING_KEY_BACKLIGHT_ON, false);
    }

    /**
     * If > 0, how long the backlight stays on after a button press.
     */
    public int getBacklightOnPressPeriod() {
        return customInt(mDisplayConfiguration, SETTING_KEY_BACKLIGHT_BUTTON, 0);
    }

    /**
     * If true color values will be inverted when drawing
     */
    public boolean getColorInvert() {
        return customBool(mDisplayConfiguration, SETTING_KEY_INVERT, false);
    }

    public void setAutoscrollDelay(int autoscrollDelaySec) {
        // Negative input is stored as 0, which the getter's contract treats as off.
        int delay = Math.max(0, autoscrollDelaySec);
        mDisplayConfiguration.setCustom(SETTING_KEY_AUTOSCROLL_DELAY, "" + delay);
    }

    public void setBacklightDefaultOn(boolean backlightDefaultOn) {
        mDisplayConfiguration.setCustom(SETTING_KEY_BACKLIGHT_ON, backlightDefaultOn ? "true" : "false");
    }

    public void setBacklightOnPressPeriod(int backlightOnPressPeriodSec) {
        // Clamped the same way, so 0 means no backlight on button press.
        int delay = Math.max(0, backlightOnPressPeriodSec);
        mDisplayConfiguration.setCustom(SETTING_KEY_BACKLIGHT_BUTTON, "" + delay);
    }

    public void setColorInvert(boolean invertColors) {
        mDisplayConfiguration.setCustom(SETTING_KEY_INVERT, invertColors ? "true" : "false");
    }
    
    /**
     * Accepts "true", "false", "1" or "0", case-insensitive and trimmed. A missing or other value
     * gives def. Example: " TRUE " gives true, while "yes" gives def.
     */
    private static boolean customBool(DisplayConfiguration dc, String key, boolean def) {
        final String csVal = dc.getCustom(key);
        if (csVal != null) {
            final String csValLc = csVal.toLowerCase(Locale.US).trim();
            if (csValLc.equals("true") || csValLc.equals("1")) {
                return true;
            } else if (csValLc.equals("false") || csValLc.equals("0")) {
                return false;
            }
        }
        return def;
    }
    
    /**
     * A missing or unparseable value gives def, and so does an out-of-range number.
     * Integer.valueOf does not trim, so " 5" also gives def. A negative stored value is returned
     * as is.
     */
    private static int customInt(DisplayConfiguration dc, String key, int def) {
        String csVal = dc.getCustom(key);
        if (csVal != null) {
            try {
                final int val = Integer.valueOf(csVal);
                return val;
            } catch (Exception e) {
                // not a number, fall back to the default
            }
        }
        return def;
    }
}
