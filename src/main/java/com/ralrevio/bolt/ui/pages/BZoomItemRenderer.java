/*
 * Contract for the zoom-item renderers: a renderer refreshes its data from a definition type and
 * short name, then draws onto a canvas, reading the host view's position and state through Parent.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxDefnType;

public abstract class BZoomItemRenderer {

    interface Parent {

        @NonNull
        Context getContext();

        boolean isAboveFooter();

        boolean isAboveNotif();

        boolean isLeft();

        boolean isRight();

        boolean isNotifVisible();

        boolean isDark();
    }

    @NonNull
    private final Parent mParent;

    BZoomItemRenderer(@NonNull Parent parent) {
        mParent = parent;
    }

    @NonNull
    protected Parent getParent() {
        return mParent;
    }

    abstract void draw(@NonNull Canvas canvas);

    /**
     * Called before draw so that draw works from data that has already been fetched.
     */
    abstract void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String shortName);

}
