/*
 * Hosts a ShareSiteUploadMaskFragment. launch packs an app token and up to two title lines into
 * intent extras and starts this activity; createFragment reads the same three keys back to build
 * the fragment, so the key strings in both methods must stay in sync.
 */
package com.ralrevio.support.share;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.ToString;
import com.ralrevio.support.managers.StdFragmentActivity;

public class ShareSiteUploadMaskActivity extends StdFragmentActivity {
    
    @Override
    @Nullable
    protected Fragment createFragment() {
        Intent i = getIntentNonNull();
        String appToken = i.getStringExtra("appToken");
        String title1 = i.getStringExtra("titleLine1");
        String title2 = i.getStringExtra("titleLine2");
        return ShareSiteUploadMaskFragment.create(appToken, title1, title2);
    }
    
    public static void launch(@NonNull Context context, @Nullable String appToken, @Nullable Object title1, @Nullable Object title2) {
        Intent i = new Intent(context, ShareSiteUploadMaskActivity.class);
        
        i.putExtra("appToken", appToken);
        
        // A title of null or Integer 0 leaves the extra out, so createFragment reads null for that
        // line; any other value goes through ToString.fromStrOrId first. A String "0" does not
        // equal Integer 0, so it is passed on.
        if (title1 != null && !title1.equals(0)) {
            i.putExtra("titleLine1", ToString.fromStrOrId(context, title1));
        }
        if (title2 != null && !title2.equals(0)) {
            i.putExtra("titleLine2", ToString.fromStrOrId(context, title2));
        }
        
        context.startActivity(i);
    }
}
