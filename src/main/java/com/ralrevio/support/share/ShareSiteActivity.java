/*
 * Hosts a ShareSiteFragment as its own screen. launch packs a mode and optional title lines into
 * the intent, createFragment reads them back to build the fragment, and the activity finishes when
 * the fragment asks to close.
 */
package com.ralrevio.support.share;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.ToString;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.managers.StdFragmentActivity;

public class ShareSiteActivity extends StdFragmentActivity implements ShareSiteFragment.Parent {

    @Override
    protected @Nullable Fragment createFragment() {
        Intent intent = getIntentNonNull();

        // A missing mode is flagged and replaced by ALL so the screen still opens.
        ShareSiteFragment.ShareSiteFragmentMode mode = (ShareSiteFragment.ShareSiteFragmentMode) intent.getSerializableExtra("mode");
        if (mode == null) {
            Hockey.assert_();
            mode = ShareSiteFragment.ShareSiteFragmentMode.ALL;
        }

        return ShareSiteFragment.create(mode, false,
                intent.getStringExtra("titleLine1"),
                intent.getStringExtra("titleLine2"));
    }

    @Override
    public void closeBCShareSiteFragment() {
        finish();
    }

    public static void launch(@NonNull Context callingContext,
                              @NonNull ShareSiteFragment.ShareSiteFragmentMode mode,
                              @Nullable Object titleLine1,
                              @Nullable Object titleLine2) {

        Intent intent = new Intent(callingContext, ShareSiteActivity.class);
        intent.putExtra("mode", mode);
        // Null or an Integer 0 means no title and leaves the extra unset, so createFragment gets
        // null for that line. Other values go through ToString.fromStrOrId.
        if ((titleLine1 != null) && !titleLine1.equals(0)) {
            intent.putExtra("titleLine1", ToString.fromStrOrId(callingContext, titleLine1));
        }
        if ((titleLine2 != null) && !titleLine2.equals(0)) {
            intent.putExtra("titleLine2", ToString.fromStrOrId(callingContext, titleLine2));
        }
        callingContext.startActivity(intent);
    }

}
