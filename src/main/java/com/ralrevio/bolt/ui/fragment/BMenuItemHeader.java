/*
 * Menu header row that shows a title in a BMenuHeaderView. The title is resolved through
 * ToString.fromStrOrId with the view's context on every populate. Whether the row can be selected
 * is fixed at construction and defaults to false.
 */
package com.ralrevio.bolt.ui.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.view.BMenuHeaderView;
import com.ralrevio.common.log.ToString;

class BMenuItemHeader extends BMenuItem {

    @NonNull
    private final Object title;

    private final boolean selectable;

    BMenuItemHeader(@NonNull Object title) {
        this.title = title;
        this.selectable = false;
    }

    BMenuItemHeader(@NonNull Object title, boolean selectable) {
        this.title = title;
        this.selectable = selectable;
    }

    @Override
    @NonNull
    protected final View createView(@NonNull Context context) {
        // Populating right away means the new view already shows its title before anything else
        // touches it.
        BMenuHeaderView view = new BMenuHeaderView(context);

        populateView(view);

        return view;
    }

    @Override
    protected boolean isSelectable() {
        return selectable;
    }

    @Override
    protected final void populateView(@NonNull View view) {
        BMenuHeaderView headerView = (BMenuHeaderView) view;
        headerView.setText(ToString.fromStrOrId(headerView.getContext(), title));
    }

}
