/*
 * Shows the display configurations for one device type. launchActivity passes the type name and a
 * workout profile as intent extras, which the getters read back, and onCreate uses the type for
 * the window title and enables the up button.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ralrevio.support.R;
import com.ralrevio.support.resources.ApiResources;
import com.ralrevio.support.view.StdActionBarUtils;
import com.ralrevio.support.view.ThemeHelper;

public class DisplayCfgListActivity extends Activity {
	
	public DisplayCfgType getDisplayCfgType() {
		// valueOf throws if the extra is missing or names no constant, so the activity should be
		// started through launchActivity.
		return DisplayCfgType.valueOf(getIntent().getStringExtra("DisplayCfgType"));
	}
	
	public String getWorkoutProfile() {
		return getIntent().getStringExtra("workoutProfile");
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button just finishes, returning to whichever activity started this one.
		case android.R.id.home:
			this.finish();
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeHelper.setTheme(this);

		setContentView(R.layout.display_cfg_list_activity);

		StdActionBarUtils.setDisplayHomeAsUpEnabled(this, true);
		
		setTitle(ApiResources.toString(this, getDisplayCfgType()) + " Configurations");
	}
	
    public static void launchActivity(Activity from, DisplayCfgType displayCfg, String workoutProfile) {
    	Intent intent = new Intent(from, DisplayCfgListActivity.class);
    	// Stored by name so getDisplayCfgType can map it back with valueOf.
    	intent.putExtra("DisplayCfgType", displayCfg.name());
    	intent.putExtra("workoutProfile", workoutProfile);
    	from.startActivity(intent);
    }

}
