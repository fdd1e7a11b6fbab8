/*
 * Builds a preference screen of four checkboxes that change the display settings of the current
 * configuration, and saves after every change. The backlight-on-press and autoscroll checkboxes
 * stand for a number of seconds: checking writes a default of 5, unchecking writes 0, and any
 * stored value above zero shows as checked. onCreate creates an empty screen and wraps the
 * configuration in a DisplaySettings before refresh fills the screen. Each listener updates
 * mDisplaySettings and then calls saveDisplayConfiguration.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.ralrevio.support.R;

public class DisplayCfgEditFragmentSettings extends DisplayCfgEditFragment {
	
	/**
	 * The seconds written when an option is enabled. A stored value such as 10 still shows as
	 * checked, but becomes 5 if the user unchecks and checks again.
	 */
	protected static final int DEFAULT_BACKLIGHT_ON_PRESS_SECONDS 	= 5;
	protected static final int DEFAULT_AUTO_SCROLL_DELAY_SECONDS 	= 5;
	
	private DisplaySettings mDisplaySettings;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // An empty screen must exist before refresh, which reads it back with getPreferenceScreen.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        
        // Wraps the configuration available at creation; all listeners below write through this
        // one object.
        mDisplaySettings = new DisplaySettings(getDisplayConfiguration());
        
        refresh();
    }
    
    private void refresh() {

    	final PreferenceScreen preferenceScreen = getPreferenceScreen();
    	// Clearing first lets refresh run again without adding the checkboxes twice.
    	preferenceScreen.removeAll();
    	
    	final Activity activity = getActivity();
    	
	    {
	    	CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
			checkBoxPreference.setTitle(R.string.display_cfg_settings_backlight_on_title);
			checkBoxPreference.setSummary(R.string.display_cfg_settings_backlight_on_summary);
			checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean isChecked = (Boolean) newValue;
					mDisplaySettings.setBacklightDefaultOn(isChecked);
					saveDisplayConfiguration();
					// Returning true lets the checkbox take the new state; returning false would
					// keep the old one on screen.
					return true;
				}
			});
			// Setting the checked state in code does not call the change listener, so building the
			// screen saves nothing.
			checkBoxPreference.setChecked(mDisplaySettings.getBacklightDefaultOn());
			preferenceScreen.addPreference(checkBoxPreference);
	    }

	    {
	    	CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
			checkBoxPreference.setTitle(R.string.display_cfg_settings_backlight_press_title);
			checkBoxPreference.setSummary(R.string.display_cfg_settings_backlight_press_summary);
			checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean isChecked = (Boolean) newValue;
					if (isChecked) {
						mDisplaySettings.setBacklightOnPressPeriod(DEFAULT_BACKLIGHT_ON_PRESS_SECONDS);
					} else {
						mDisplaySettings.setBacklightOnPressPeriod(0);
					}
					saveDisplayConfiguration();
					return true;
				}
			});
			// Checked whenever a period is set: 5 or any other positive value shows checked, and 0
			// shows unchecked.
			checkBoxPreference.setChecked(mDisplaySettings.getBacklightOnPressPeriod() > 0);
			preferenceScreen.addPreference(checkBoxPreference);
	    }
	    
	    {
	    	CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
			checkBoxPreference.setTitle(R.string.display_cfg_settings_autoscroll_title);
			checkBoxPreference.setSummary(R.string.display_cfg_settings_autoscroll_summary);
			checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean isChecked = (Boolean) newValue;
					if (isChecked) {
						mDisplaySettings.setAutoscrollDelay(DEFAULT_AUTO_SCROLL_DELAY_SECONDS);
					} else {
						mDisplaySettings.setAutoscrollDelay(0);
					}
					saveDisplayConfiguration();
					return true;
				}
			});
			checkBoxPreference.setChecked(mDisplaySettings.getAutoscrollDelay() > 0);
			preferenceScreen.addPreference(checkBoxPreference);
	    }

	    {
	    	CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
			checkBoxPreference.setTitle(R.string.display_cfg_settings_invert_colors_title);
			checkBoxPreference.setSummary(R.string.display_cfg_settings_invert_colors_summary);
			checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean isChecked = (Boolean) newValue;
					mDisplaySettings.setColorInvert(isChecked);
					saveDisplayConfiguration();
					return true;
				}
			});
			checkBoxPreference.setChecked(mDisplaySettings.getColorInvert());
			preferenceScreen.addPreference(checkBoxPreference);
	    }

    }

}
