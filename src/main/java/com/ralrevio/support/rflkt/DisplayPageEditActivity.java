/*
 * Edits a single display page passed in by launchActivity, which stores the configuration type
 * name and the page as JSON in the intent. The getters read both back from that intent.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.support.R;
import com.ralrevio.support.view.ThemeHelper;

public class DisplayPageEditActivity extends Activity {

    public static final String EDITED_PAGE_JSON_KEY = "EDITED_PAGE_JSON_KEY";

    public DisplayCfgType getDisplayConfigurationType() {
        String typeStr = getIntent().getStringExtra("DisplayConfigurationType");
        // valueOf throws if the extra is missing or is not a DisplayCfgType name.
        return Enum.valueOf(DisplayCfgType.class, typeStr);
    }

    /* package */DisplayPage displayPage;

    public DisplayPage getDisplayPage() {
        String pageJsonString = getIntent().getStringExtra("DisplayPage");
        // The JSON is parsed only on the first call; later calls return the same cached page, so
        // changes made to it last across calls.
        if (displayPage == null)
            displayPage = DisplayPage.fromJson(pageJsonString);

        return displayPage;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.setTheme(this);

        setContentView(R.layout.display_page_editor_activity);

    }

    public static void launchActivity(Activity activity, DisplayCfgType type, DisplayPage page, int requestCode) {
        Intent intent = new Intent(activity, DisplayPageEditActivity.class);
        intent.putExtra("DisplayConfigurationType", type.toString());
        // Started for a result, so the caller receives the outcome in onActivityResult under
        // requestCode.
        intent.putExtra("DisplayPage", page.toJson().toString());
        activity.startActivityForResult(intent, requestCode);
    }

}
