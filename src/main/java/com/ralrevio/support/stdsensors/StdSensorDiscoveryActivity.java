/*
 * Hosts a StdSensorDiscoveryFragment as its fragment; launch starts this activity from any other
 * activity with an explicit intent.
 */
package com.ralrevio.support.stdsensors;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class StdSensorDiscoveryActivity extends StdFragmentActivity {

	@Override
	@Nullable
	protected Fragment createFragment() {
		return StdSensorDiscoveryFragment.create();
	}
	
	public static void launch(@NonNull Activity activity) {
		activity.startActivity(new Intent(activity, StdSensorDiscoveryActivity.class));
	}
}
