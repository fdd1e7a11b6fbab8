/*
 * Hosts the list of preconfigured display pages for one configuration type. launchActivity starts
 * it for a result, putting the type's name and a caller string into the intent. The contained
 * fragment reads the type back through getDisplayConfigurationType, and the Up button closes the
 * activity.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.view.StdActionBarUtils;
import com.ralrevio.support.view.ThemeHelper;

public class DisplayPreCfgPageListActivity extends Activity {
    
    private static final String TAG = "DisplayPreCfgPageListActivity";

    private static final Logger L = new Logger(TAG);
    
    public static final String SELECTED_PAGE_JSON_KEY = "SELECTED_PAGE_JSON_KEY";
    
    public DisplayCfgType getDisplayConfigurationType() {
        // This fails if the extra is missing or names no DisplayCfgType, so the activity has to be
        // started with an intent like the one launchActivity builds.
        final String displayCfgTypeStr = getIntent().getStringExtra("DisplayConfigurationType");
        return Enum.valueOf(DisplayCfgType.class, displayCfgTypeStr);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Finishing here without calling setResult leaves the caller with RESULT_CANCELED.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.setTheme(this);
        
        setContentView(R.layout.display_pre_cfg_page_list_activity);
        StdActionBarUtils.setDisplayHomeAsUpEnabled(this, true);
    }
    
    public static void launchActivity(Activity activity, DisplayCfgType type, String extra, int requestCode) {
        L.d("launchActivity", type, extra, requestCode);
        
        Intent intent = new Intent(activity, DisplayPreCfgPageListActivity.class);
        intent.putExtra("DisplayConfigurationType", type.toString());
        intent.putExtra("extra", extra);
        activity.startActivityForResult(intent, requestCode);
    }
    
}
