/*
 * Base for the editor tabs: each getter casts the host activity to DisplayCfgEditActivity and
 * delegates to it, so all tabs share one configuration, store, type and image. Calls need an
 * attached host of that class, or getActivity returns null or the cast fails.
 */
package com.ralrevio.support.rflkt;

import android.graphics.Bitmap;
import android.preference.PreferenceFragment;

import com.ralrevio.common.display.DisplayConfiguration;

abstract class DisplayCfgEditFragment extends PreferenceFragment {

	public DisplayConfiguration getDisplayConfiguration() {
		return ((DisplayCfgEditActivity) getActivity()).getDisplayConfiguration();
	}

	public DisplayCfgDataStore getDisplayConfigurationDataStore() {
		return ((DisplayCfgEditActivity) getActivity()).getDisplayConfigurationDataStore();
	}

	public DisplayCfgType getDisplayConfigurationType() {
		return ((DisplayCfgEditActivity) getActivity()).getDisplayConfigurationType();
	}

	public void saveDisplayConfiguration() {
		((DisplayCfgEditActivity) getActivity()).saveDisplayConfiguration();
	}

	public Bitmap getButtonImage() {
		return ((DisplayCfgEditActivity) getActivity()).getButtonImage();
	}

}
