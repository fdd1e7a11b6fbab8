package com.ralrevio.bolt.ui.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BFooterView;

/**
 * Base type representing each item in the menu.
 */
public abstract class BMenuItem {

    /**
     * @return An Android [View] that is capable of representing an instance of this type of
     * [BMenuItem]
     */
    @NonNull
    protected abstract View createView(@NonNull Context context);

    /**
     * Allows a [View] created by one instance of [createView] to be re-used by another
     * instance. The adapter calls this method only if the previous view in the same position
     * was created for exactly the same type as this menu item.
     */
    protected abstract void populateView(@NonNull View view);

    /**
     * @return True if this menu item can be selected with the Up/Down buttons
     */
    protected boolean isSelectable() {
        // Non-selectable items are skipped by Up/Down, and setSelectedItem never makes them the
        // selection.
        return true;
    }

    /**
     * Customizes the footer actions when this menu item is selected.
     */
    @NonNull
    protected BFooterView.FooterInfo getFooterInfo() {
        // Shown in the footer only while this item is selected.
        return BMenuFragment.FI_NONE;
    }

    /**
     * Footer actions are routed here when this menu item is the currently selected one.
     */
    protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // The return value is reported as whether the action was handled.
        return false;
    }

}
