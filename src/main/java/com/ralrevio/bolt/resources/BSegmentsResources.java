/*
 * Maps a segment effort type to its KOM or PR drawable, in large or small size.
 */
package com.ralrevio.bolt.resources;

import android.support.annotation.NonNull;

import com.ralrevio.bolt.R;
import com.ralrevio.support.segments.StdSegmentEffortType;

public class BSegmentsResources {

    public static int getSegmentsEffortTypeIcon(@NonNull StdSegmentEffortType type, boolean largeIcon) {
        switch (type) {
            case KOM:
                return largeIcon ? R.drawable.segments_kom_large : R.drawable.segments_kom_small;
            case PR:
                return largeIcon ? R.drawable.segments_pr_large : R.drawable.segments_pr_small;
        }
        // Any other effort type falls out of the switch, so the caller gets 0 instead of a
        // drawable id.
        return 0;
    }

}
