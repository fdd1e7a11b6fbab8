/*
 * Shows a ListView of menu items driven by up/down buttons and footer actions, with the current
 * selection kept in the inner adapter. onCreateContentView inflates the layout, binds the list to
 * a single adapter that is created once, and restores any list state saved in onPause. onResume
 * and refreshView rebuild or rebind items through BMenuAdapter.refreshItems, which also repairs
 * the selection, refreshes the footer and posts an auto-scroll. Up/down presses either move the
 * selection or scroll by pixels. The footer layout comes from the selected item, and footer
 * actions go to that item before the whole view is refreshed.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.bolt.ui.view.BStatusBarView;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

import java.util.Locale;

/**
 * Base fragment where the content is a scrolling list of [BMenuItem]s.
 */
public abstract class BMenuFragment extends BBaseFragment {

    /**
     * Footer with no action in any position; used when nothing is selected and returned by
     * BMenuItem.getFooterInfo by default.
     */
    @NonNull
    protected static final BFooterView.FooterInfo FI_NONE = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);

    /**
     * Footer whose only action is a centre SETTINGS_TOGGLE; ItemToggler returns it so the centre
     * button cycles the item's value.
     */
    @NonNull
    protected static final BFooterView.FooterInfo FI_TOGGLE = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SETTINGS_TOGGLE, BFooterView.FooterAction.NONE);

    @NonNull
    protected static final BFooterView.FooterInfo FI_SELECT = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SELECT, BFooterView.FooterAction.NONE);

    @NonNull
    protected static final BFooterView.FooterInfo FI_DOWNLOAD = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.DOWNLOAD, BFooterView.FooterAction.NONE);

    /**
     * Footer with only a centre DELETE action; unlike the others it is package-visible.
     */
    @NonNull
    static BFooterView.FooterInfo FI_DELETE = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.DELETE, BFooterView.FooterAction.NONE);

    /**
     * Declared as an inner class so it can read the fragment's mListView and call fragment methods
     * such as L(), isMenuSelectable, refreshFooter and getActivityNonNull. It owns the selection
     * state used by all navigation and footer routing.
     */
    public abstract class BMenuAdapter extends ArrayAdapter<BMenuItem> {

        /**
         * Null when nothing is selected. Matching is done with equals, so an item that
         * recreateItems rebuilds as an equal instance still counts as selected.
         */
        private BMenuItem mSelectedItem = null;

        public BMenuAdapter(@NonNull Context context) {
            // Resource id 0 is passed because getView builds every row through
            // BMenuItem.createView rather than inflating a layout.
            super(context, 0);
        }

        /**
         * Generate the menu item view
         *
         * @see ArrayAdapter#getView(int, View, ViewGroup)
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            BMenuItem item = getItem(position);

            // A recycled view is rebound only when its tag, which is the item it last showed, has
            // exactly the same runtime class. Two different subclasses of BMenuItemLR therefore
            // get fresh views even though they share a view type.
            if ((convertView != null) &&
                    convertView.getTag().getClass().equals(item.getClass())) {
                item.populateView(convertView);
            } else {
                convertView = item.createView(getActivityNonNull());
            }
            // The tag links each row back to its item. The class check above relies on it, and
            // autoScroll uses it to turn visible children into adapter positions.
            convertView.setTag(item);
            return convertView;
        }

        /**
         * @return The position of the [BMenuItem] or -1 if not found
         */
        public int indexOf(@Nullable BMenuItem item) {
            if (item == null) {
                return -1;
            }
            // Linear scan using equals, so if several items are equal the lowest position is
            // returned.
            for (int i = 0, ii = getCount(); i < ii; i++) {
                if (getItem(i).equals(item)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * @return The item that should be pre-selected when this fragment is first displayed.
         * <p>
         * Note: This method is only called if [isMenuSelectable] returns true.
         * </p>
         */
        @Nullable
        protected BMenuItem getDefaultSelectedItem() {
            return null;
        }

        /**
         * @return The selected item or null if none selected
         */
        @Nullable
        protected BMenuItem getSelectedItem() {
            return mSelectedItem;
        }

        /**
         * @see #getDefaultSelectedItem()
         */
        protected void setSelectedItem(@NonNull BMenuItem selectedItem) {
            // A non-selectable item is refused with an error log, and the previous selection is
            // kept.
            if (!selectedItem.isSelectable()) {
                L().e("setSelectedItem item not selectable", selectedItem);
            } else {
                mSelectedItem = selectedItem;
            }
        }

        protected boolean isItemSelected(BMenuItem item) {
            BMenuItem selectedItem = getSelectedItem();
            // A null item is never reported as selected. With no selection the result depends on
            // item.equals(null).
            return (item != null) ? item.equals(selectedItem) : false;
        }

        /**
         * Moves forward to the next selectable item and wraps from the last selectable item to the
         * first. Example: with A (selectable), B (not selectable) and C (selectable), A moves to C
         * by skipping B, and C wraps to A. Returns false only when no selectable item is found.
         */
        protected boolean selectNext() {
            boolean ok = true;

            if (mSelectedItem != null) {
                if (mSelectedItem.equals(getLastSelectableItem())) {
                    mSelectedItem = getFirstSelectableItem();
                } else {
                    ok = false;
                    // Use the adapter's positions to find the next selectable item
                    for (int i = indexOf(mSelectedItem) + 1, ii = getCount(); i < ii; i++) {
                        BMenuItem next = getItem(i);
                        if (next.isSelectable()) {
                            mSelectedItem = next;
                            ok = true;
                            break;
                        }
                    }
                }
            } else {
                // With nothing selected, starts at the first selectable item. This fails when the
                // list has none.
                mSelectedItem = getFirstSelectableItem();
                ok = mSelectedItem != null;
            }

            // refreshItems(false) only rebinds rows and the footer, then posts a deferred
            // autoScroll. The immediate autoScroll works on the rows already laid out.
            if (ok) {
                // update views
                refreshItems(false, "selectNext");
                // adjust scrolling
                autoScroll("selectNext");
            }

            return ok;
        }

        /**
         * Mirror of selectNext that wraps from the first selectable item to the last. With nothing
         * selected it still starts at the first selectable item, not the last.
         */
        protected boolean selectPrev() {
            boolean ok = true;

            if (mSelectedItem != null) {
                if (mSelectedItem.equals(getFirstSelectableItem())) {
                    mSelectedItem = getLastSelectableItem();
                } else {
                    ok = false;
                    // Use the adapter's positions to find the previous selectable item
                    for (int i = indexOf(mSelectedItem) - 1; i >= 0; i--) {
                        BMenuItem prev = getItem(i);
                        if (prev.isSelectable()) {
                            mSelectedItem = prev;
                            ok = true;
                            break;
                        }
                    }
                }
            } else {
                mSelectedItem = getFirstSelectableItem();
                ok = mSelectedItem != null;
            }

            if (ok) {
                // update views
                refreshItems(false, "selectPrev");
                // adjust scrolling
                autoScroll("selectPrev");
            }

            return ok;
        }

        /**
         * Recreate the adapter items.
         * <p/>
         * Should call [add] to make each new item.
         *
         * @see #refreshItems(boolean, String)
         */
        protected abstract void recreateItems();

        /**
         * @param recreateItems IF true the routine [recreateItems] will be called to re-create the adapter
         *                      items (using the [add] method).
         */
        final void refreshItems(boolean recreateItems, @NonNull String logTag) {
            // The extended tag is also captured by the posted autoScroll, so its logs show which
            // refresh scheduled it.
            logTag = logTag + " refreshItems (recreateItems=" + recreateItems + ")";

            if (recreateItems) {
                L().v(logTag);
                // Taken before recreateItems because recreation replaces the items and shifts
                // positions.
                int oldSelectedIndex = indexOf(mSelectedItem);
                recreateItems();
                BMenuItem firstSelectableItem = null;
                int newSelectedIndex = -1;
                // One pass finds the first selectable item and checks whether an item equal to the
                // old selection still exists. If one exists, the old instance is kept as the
                // selection.
                for (int i = 0, ii = getCount(); i < ii; i++) {
                    BMenuItem item = getItem(i);
                    if (item.isSelectable()) {
                        if (firstSelectableItem == null) {
                            firstSelectableItem = item;
                        }
                        if (item.equals(mSelectedItem)) {
                            newSelectedIndex = i;
                        }
                    }
                }
                // The selection is dropped for non-selectable menus and for lists with no
                // selectable item.
                if ((firstSelectableItem == null) || (!isMenuSelectable())) {
                    mSelectedItem = null;
                } else if (newSelectedIndex == -1) {
                    // mSelectedItem was deleted - select nearest selectable item to the original position
                    if (oldSelectedIndex != -1) {
                        mSelectedItem = null;
                        for (int i = oldSelectedIndex, ii = getCount(); i < ii; i++) {
                            BMenuItem item = getItem(i);
                            if (item.isSelectable()) {
                                mSelectedItem = item;
                                break;
                            }
                        }
                        if (mSelectedItem == null) {
                            // Math.min clamps the start when the list shrank. Example: old index 6
                            // with 4 items starts the backward search at 3.
                            for (int i = Math.min(oldSelectedIndex, getCount() - 1); i >= 0; i--) {
                                BMenuItem item = getItem(i);
                                if (item.isSelectable()) {
                                    mSelectedItem = item;
                                    break;
                                }
                            }
                        }
                    } else {
                        // oldSelectedIndex of -1 means nothing was selected before, as on first
                        // display. The subclass default is used first, then the first selectable
                        // item; the default is not checked for selectability.
                        mSelectedItem = getDefaultSelectedItem();
                        if (mSelectedItem == null) {
                            mSelectedItem = firstSelectableItem;
                        }
                    }
                }
            }

            // Makes the ListView call getView again so rows pick up new text and dark/light state.
            // The footer is refreshed because it comes from the selected item.
            notifyDataSetChanged();
            refreshFooter("mnu-refresh");

            final String finalLogTag = logTag;
            // Posting delays the scroll until the list has laid out children for the new data.
            // Called now, getChildAt would still describe the old rows.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    autoScroll(finalLogTag);
                }
            });
        }

        /**
         * Ensure the selected item is visible
         */
        private void autoScroll(@NonNull String logTag) {
            logTag = logTag + " autoScroll";

            // Nothing to scroll when there is no data, no laid-out row or no selection.
            if (getCount() == 0) {
                L().w(logTag, "adapter empty");
                return;
            }
            int childCount = mListView.getChildCount();
            if (childCount == 0) {
                L().w(logTag, "listview empty");
                return;
            }

            if (mSelectedItem == null) {
                return;
            }

            // Visible rows are mapped back to adapter positions through the item tags set in
            // getView.
            int topIndex = indexOf((BMenuItem) mListView.getChildAt(0).getTag());
            BMenuItem firstSelectableItem = getFirstSelectableItem();
            int selectedIndex = indexOf(mSelectedItem);
            int bottomIndex = indexOf((BMenuItem) mListView.getChildAt(childCount - 1).getTag());

            String indexes = String.format(Locale.US, "[%d %d %d]", topIndex, selectedIndex, bottomIndex);

            // A -1 means a visible row's item no longer equals any adapter item, for example just
            // after a recreate and before layout. No scroll is attempted in that case.
            if (topIndex == -1) {
                L().e(logTag, indexes, "topIndex is -1");
            } else if (bottomIndex == -1) {
                L().e(logTag, indexes, "bottomIndex is -1");
            } else if (mSelectedItem.equals(firstSelectableItem)) {
                // Always scroll to the top if top item is selected
                L().v(logTag, indexes, "scrolling up to top", mSelectedItem);
                mListView.setSelection(0);
            } else if (selectedIndex <= topIndex) {
                // Scroll up so that the selected item is at the top of the listview
                L().v(logTag, indexes, "scrolling up to", mSelectedItem);
                mListView.setSelection(selectedIndex);
            } else if (selectedIndex >= bottomIndex) {
                // Scroll down so that the selected item is at the bottom of the listview
                L().v(logTag, indexes, "scrolling down to", mSelectedItem);
                int newTop = calcTopIndexToEnsureBottomViewVisible(topIndex, selectedIndex, bottomIndex);
                mListView.setSelection(newTop);
            } else {
                L().v(logTag, indexes, "no scroll needed");
            }
        }

        /**
         * Sums the child panel heights from the bottom of the listview to work out the
         * appropriate topIndex before calling setSelection.
         *
         * @param topIndex      The first child view position in list view
         * @param selectedIndex The adapter position of the selected item
         * @param bottomIndex   The last child view in the list view
         * @return The adapter position that should be set as the first child view so that the
         * selected view ends up at the bottom of the list view
         */
        private int calcTopIndexToEnsureBottomViewVisible(int topIndex, int selectedIndex, int bottomIndex) {
            // Walks visible rows from the bottom, subtracting each height from the list height
            // until the space is used up. That row is the furthest-up one that still fits, and the
            // top is shifted so the selection lands in the bottom slot. Example: list height 100
            // with 35 px rows at positions 4..7 gives 65, 30, -5, stopping at position 5. With
            // selection 8 the result is 8 - (7 - 5) + 1 = 7, so rows 7, 8 and 9 are shown.
            int result;

            int spaceLeft = mListView.getHeight();
            View topView = null;
            for (int i = mListView.getChildCount() - 1; i >= 0; i--) {  // iterate backwards thru ListView
                View child = mListView.getChildAt(i);
                topView = child;
                spaceLeft -= topView.getHeight();
                if (spaceLeft <= 0) {
                    break;
                }
            }

            if (topView != null) {
                // The count of rows from topView down to the bottom equals how many rows fit, so
                // the new top is that many places above the selection, plus one.
                result = selectedIndex - (bottomIndex - indexOf((BMenuItem) topView.getTag())) + 1;
            } else {
                L().e("autoScroll failed to calculate top view");
                // Fallback that assumes the same number of rows as are visible now will fit.
                result = selectedIndex - (bottomIndex - topIndex) + 1;
            }

            return result;
        }

        @Nullable
        protected BMenuItem getFirstSelectableItem() {
            for (int i = 0, ii = getCount(); i < ii; i++) {
                BMenuItem item = getItem(i);
                if (item.isSelectable()) {
                    return item;
                }
            }
            return null;
        }

        @Nullable
        private BMenuItem getLastSelectableItem() {
            for (int i = getCount() - 1; i >= 0; i--) {
                BMenuItem item = getItem(i);
                if (item.isSelectable()) {
                    return item;
                }
            }
            return null;
        }

        private void scrollDown() {
            // Fixed 50-pixel steps, used only by menus that return false from isMenuSelectable.
            mListView.scrollListBy(50);
        }

        private void scrollUp() {
            mListView.scrollListBy(-50);
        }

    }

    /**
     * Assigned by onCreateContentView; adapter methods that scroll or post use it without a null
     * check.
     */
    private ListView mListView; // Non-null after onCreateContentView

    /**
     * Created once in onCreateContentView and kept after that. refreshItems, getSelectedItem,
     * isItemSelected and button handling all need it to be set first.
     */
    private BMenuAdapter mAdapter;

    /**
     * Saved in onPause and reapplied when the content view is rebuilt, so the scroll position
     * survives.
     */
    private Parcelable mListViewState; // Populated during onPause

    //
    // Lifecycle - base implementations of base methods
    //

    @Override
    @NonNull
    public BFooterView.FooterInfo getFooterInfo() {
        // Footer info comes from the selected item, or FI_NONE when nothing is selected. When
        // isLeftFooterBack is true, the left slot is forced to BACK, and an error is logged if the
        // item asked for its own left action.
        BMenuItem item = getSelectedItem();
        BFooterView.FooterInfo footerInfo = (item != null) ? item.getFooterInfo() : FI_NONE;
        if (isLeftFooterBack()) {
            if (footerInfo.getLeft() != BFooterView.FooterAction.NONE) {
                L().e("getFooterInfo unexpected footer action override");
            }
            return new BFooterView.FooterInfo(BFooterView.FooterAction.BACK, footerInfo.getCenter(), footerInfo.getRight());
        } else {
            return footerInfo;
        }
    }

    @Override
    public void onDownButtonPressed() {
        // Selectable menus move the selection; other menus scroll by pixels.
        if (isMenuSelectable()) {
            mAdapter.selectNext();
        } else {
            mAdapter.scrollDown();
        }
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // Actions reach only the selected item. The view is refreshed whether or not the item
        // handled the action, so a changed value such as a toggle is redrawn; the item's result is
        // returned.
        boolean handled = false;
        BMenuItem item = getSelectedItem();
        if (item != null) {
            handled = item.onFooterAction(action);
            refreshView("footer-action");
        } else {
            L().i("onFooterAction getSelectedItem() returned null");
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListView != null) {
            mListViewState = mListView.onSaveInstanceState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items are rebuilt each time the fragment resumes, so the data and the selection repair
        // in refreshItems run before display.
        refreshItems(true, "onResume");
    }

    @Override
    public void onUpButtonPressed() {
        if (isMenuSelectable()) {
            mAdapter.selectPrev();
        } else {
            mAdapter.scrollUp();
        }
    }

    @Override
    public void refreshView(@Nullable String logTag) {
        super.refreshView(logTag);

        // String concatenation turns a null tag into the text "null".
        logTag = logTag + " refreshView";

        // The layout may have no header. When showStatusBar is false the header is hidden with
        // GONE, so it takes no space.
        BStatusBarView statusBarView = (BStatusBarView) getContentView().findViewById(R.id.sf_header);
        if (statusBarView != null) {
            if (showStatusBar()) {
                statusBarView.setVisibility(View.VISIBLE);
                statusBarView.refreshView(BWifiManager.get(), BBtleManager.get());
            } else {
                statusBarView.setVisibility(View.GONE);
            }
        } else {
            L().w(logTag, "statusBarView null");
        }

        // recreateOnRefresh chooses between a full rebuild with selection repair and a plain
        // rebind.
        refreshItems(recreateOnRefresh(), logTag);
    }

    /**
     * @see BMenuAdapter#refreshItems(boolean, String)
     */
    protected void refreshItems(boolean recreateItems, @NonNull String logTag) {
        // Delegates to the adapter, so it must not run before onCreateContentView has created
        // mAdapter.
        mAdapter.refreshItems(recreateItems, logTag);
    }

    // Abstract base implementations

    /**
     * @return An instance of a [BMenuAdapter] to be used in the ListView in this fragment
     */
    protected abstract BMenuAdapter createAdapter(@NonNull Context context);

    /**
     * @return The currently selected item or null if there is none.
     * @see BMenuAdapter#getSelectedItem
     */
    @Nullable
    protected BMenuItem getSelectedItem() {
        return mAdapter.getSelectedItem();
    }

    /**
     * Sub-classes can fill the view with their own BUI widgets, they <b>must</b> add a
     * [ListView] with the id R.id.sf_list
     */
    protected int getLayoutId() {
        // Replacement layouts must still contain R.id.sf_list, or onCreateContentView returns
        // null.
        return R.layout.header_list_page;
    }

    /**
     * @return True if derived menu maintains a currently selected item, false if it just scrolls
     */
    protected boolean isMenuSelectable() {
        // Controls up/down behaviour, and refreshItems clears the selection when this returns
        // false.
        return true;
    }

    /**
     * @return True if every time [refreshView] is called the adapter should be notified to
     * re-create the items
     */
    protected boolean recreateOnRefresh() {
        return false;
    }

    /**
     * @return True if derived fragment should display a header bar for
     * Wifi and BLE connectivity info.
     */
    protected boolean showStatusBar() {
        return true;
    }

    /**
     * Special override for menu items always have a BACK in the left position.
     */
    protected boolean isLeftFooterBack() {
        return false;
    }

    protected final boolean isItemSelected(@NonNull BMenuItem item) {
        return mAdapter.isItemSelected(item);
    }

    @Nullable
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // The adapter is created only on first use and then reattached to every newly inflated
        // ListView, so items and selection survive a rebuilt view.
        Activity activity = getActivity();

        View contentView = View.inflate(activity, getLayoutId(), null);

        mListView = (ListView) contentView.findViewById(R.id.sf_list);
        if (mListView == null) {
            // A layout without the list fails an assertion and yields no content view, leaving
            // mListView and mAdapter unset.
            Logger.assert_("Custom menu layouts must have a ListView with resource id = `sf_list`");
            return null;
        } else {
            L().i("onCreateContentView mAdapter=", mAdapter != null, "mListViewState=", mListViewState != null);
            if (mAdapter == null) {
                mAdapter = createAdapter(activity);
            }
            mListView.setAdapter(mAdapter);
            // Restoring after setAdapter lets the saved scroll position apply to the attached
            // data.
            if (mListViewState != null) {
                mListView.onRestoreInstanceState(mListViewState);
            }
        }

        return contentView;
    }

    //
    // Item Creation
    //

    protected class BMenuItemLR extends BMenuItem {

        /**
         * Each value may be a String or a resource id, because setValues resolves it with
         * ToString.fromStrOrId. The empty-string default leaves a slot blank.
         */
        private final Object left, center, right;

        public BMenuItemLR() {
            left = "";
            center = "";
            right = "";
        }

        public BMenuItemLR(Object left, Object right) {
            this.left = left;
            this.center = "";
            this.right = right;
        }

        public BMenuItemLR(Object center) {
            this.left = "";
            this.center = center;
            this.right = "";
        }

        @Override
        protected final void populateView(@NonNull View view) {
            final BMenuItemLRView menuItemLRView = (BMenuItemLRView) view;
            // The argument order is left, right, center, matching the setValues signature rather
            // than the field order.
            menuItemLRView.setValues(getLeft(), getRight(), getCenter(), isDark());
        }

        @NonNull
        @Override
        protected final View createView(@NonNull Context context) {
            // Rows get their height from getHeightPx, which is 35 px unless overridden.
            BMenuFragment.BMenuItemLRView view = new BMenuFragment.BMenuItemLRView(context, getHeightPx());
            populateView(view);
            return view;
        }

        /**
         * @return The text to display in the left position.
         */
        @Nullable
        protected Object getLeft() {
            return left;
        }

        /**
         * @return The text to display in the center position.
         */
        @Nullable
        protected Object getCenter() {
            return center;
        }

        /**
         * @return The text to display in the right position.
         */
        @Nullable
        protected Object getRight() {
            return right;
        }

        /**
         * @return True if the menu item should be displayed with a black background, otherwise
         * it gets a white background. Selected items are dark by default.
         */
        protected boolean isDark() {
            // Selected items draw white on black, so the selection shows as an inverted row.
            return isItemSelected(this);
        }

        protected int getHeightPx() {
            return 35;
        }


    }

    /**
     * One row view draws up to three texts over the full canvas, each with its own padding, so
     * left and right text sit at opposite edges and the centre text spans between them.
     */
    @SuppressLint("ViewConstructor")
    static class BMenuItemLRView extends View {

        @NonNull
        private final BBounds mLeftBounds = new BBounds();
        @NonNull
        private final BTextPaint mLeftPaint = new BTextPaint(3, 4).setMaxTextSize(22);
        @NonNull
        private final BBounds mRightBounds = new BBounds();
        @NonNull
        private final BTextPaint mRightPaint = new BTextPaint(4, 5).setMaxTextSize(22);
        @NonNull
        private final BBounds mCenterBounds = new BBounds();
        @NonNull
        private final BTextPaint mCenterPaint = new BTextPaint(3, 3).setMaxTextSize(22);

        /**
         * Fixed row height in pixels, used instead of the measure spec.
         */
        private final int mHeight;

        BMenuItemLRView(@NonNull Context context, int height) {
            super(context);
            mHeight = height;
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // Each bounds is reset to the whole canvas before padding, so the three texts are laid
            // out independently on every draw.
            mLeftBounds.set(canvas).addPadd(5, 6, 0, 6)
                    .drawText(canvas, mLeftPaint);
            mRightBounds.set(canvas).addPadd(0, 6, 5, 6)
                    .drawText(canvas, mRightPaint);
            mCenterBounds.set(canvas).addPadd(5, 6, 5, 6)
                    .drawText(canvas, mCenterPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered width but always reports the fixed height.
            final int wOut = MeasureSpec.getSize(widthMeasureSpec);
            final int hOut = mHeight;
            setMeasuredDimension(wOut, hOut);
        }

        void setValues(@Nullable Object left, @Nullable Object right,
                       @Nullable Object center, boolean dark) {
            Context context = getContext();

            // A null value leaves the text set by the previous setValues call, which on a reused
            // view belongs to an earlier item.
            if (left != null) {
                String sLeft = ToString.fromStrOrId(context, left);
                mLeftPaint.setText(sLeft);
            }

            if (right != null) {
                String sRight = ToString.fromStrOrId(context, right);
                mRightPaint.setText(sRight);
            }

            if (center != null) {
                String sCenter = ToString.fromStrOrId(context, center);
                mCenterPaint.setText(sCenter);
            }

            if (dark) {
                setBackgroundColor(Color.BLACK);
                mLeftPaint.setWhite();
                mRightPaint.setWhite();
                mCenterPaint.setWhite();
            } else {
                setBackgroundColor(Color.WHITE);
                mLeftPaint.setBlack();
                mRightPaint.setBlack();
                mCenterPaint.setBlack();
            }

            // Requests a redraw, because the text and colours changed without any size change.
            invalidate();
        }

    }

    /**
     * Item with one centre label and one centre footer action. Both are fixed in the constructor
     * and cannot be changed by subclasses.
     */
    public abstract class BMenuItemCenter extends BMenuItemLR {

        @NonNull
        private BFooterView.FooterInfo footerInfo;
        @NonNull
        private Object centerText;

        protected BMenuItemCenter(@NonNull BFooterView.FooterAction action, @NonNull Object centerText) {
            footerInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, action, BFooterView.FooterAction.NONE);
            this.centerText = centerText;
        }

        @Override
        protected abstract boolean onFooterAction(@NonNull BFooterView.FooterAction action);

        @Override
        protected final Object getCenter() {
            return centerText;
        }

        @NonNull
        @Override
        protected final BFooterView.FooterInfo getFooterInfo() {
            return footerInfo;
        }

    }

    /**
     * Item whose left text reports sync state, checked in priority order: connecting to Wi-Fi,
     * syncing a named provider, never synced, then time since the last sync.
     */
    protected abstract class BMenuItemSync extends BMenuFragment.BMenuItemLR {

        BMenuItemSync() {
            super();
        }

        protected abstract long getLastSyncTimeMs();

        /**
         * If non-null then this string will be displayed here
         */
        @Nullable
        protected abstract Object getSyncingProviderName();

        @NonNull
        protected abstract BWifiWakeLock getWakeLock();

        @NonNull
        @Override
        protected abstract BFooterView.FooterInfo getFooterInfo();

        @Override
        protected abstract boolean onFooterAction(@NonNull BFooterView.FooterAction action);

        @Override
        protected final Object getLeft() {
            // Returns a blank string when detached, since getString and getResources below need an
            // attached activity.
            if (getActivity() == null) return "";

            BWifiManager bws = BWifiManager.get();
            // Holding this item's wake lock while still unconnected means a sync is waiting for
            // Wi-Fi.
            if (bws.hasWakeLock(getWakeLock()) && (!bws.isConnected())) {
                return R.string.map_connecting_wifi;
            }

            Object syncingProviderName = getSyncingProviderName();
            if (syncingProviderName != null) {
                Object syncingProviderId = ToString.fromStrOrId(getActivityNonNull(), syncingProviderName);
                return getString(R.string.map_syncing) + " " + syncingProviderId + "...";
            }

            long lastSyncTimeMs = getLastSyncTimeMs();

            // -1 is the value that means no sync has ever happened.
            if (lastSyncTimeMs == -1) {
                return R.string.map_never_synced;
            }

            long now = TimeInstant.nowMs();
            long diff = now - lastSyncTimeMs;

            // Each unit is truncated from the previous one. Example: a diff of 5,400,000 ms gives
            // 90 minutes, 1 hour and 0 days, so the hours string is shown with 1. A diff under a
            // minute, or a negative one, shows map_synced.
            int minutes = (int) (diff / 60000);
            int hours = minutes / 60;
            int days = hours / 24;

            Resources r = getResources();

            if (days > 0) {
                return r.getQuantityString(R.plurals.map_synced_days_ago, days, days);
            } else if (hours > 0) {
                return r.getQuantityString(R.plurals.map_synced_hours_ago, hours, hours);
            } else if (minutes > 0) {
                return r.getQuantityString(R.plurals.map_synced_mins_ago, minutes, minutes);
            } else {
                return R.string.map_synced;
            }
        }

    }

    /**
     * Setting row with a fixed label on the left and the current choice from values on the right.
     * The centre toggle footer steps the choice forward and wraps around.
     */
    protected abstract class ItemToggler extends BMenuItemLR {

        @NonNull
        String txt;
        @NonNull
        final Object[] values;

        ItemToggler(@NonNull String txt, @NonNull Object... values) {
            this.txt = txt;
            this.values = values;
        }

        /**
         * Must return an index inside values, because getRight indexes the array directly.
         */
        protected abstract int getSelected();

        /**
         * Must store the new index so getSelected returns it. onFooterAction in the fragment then
         * refreshes the view to show the new value.
         */
        abstract void onToggle(int newIndex);

        @NonNull
        @Override
        protected BFooterView.FooterInfo getFooterInfo() {
            return FI_TOGGLE;
        }

        @Override
        protected Object getLeft() {
            return txt;
        }

        @Override
        protected Object getRight() {
            return values[getSelected()];
        }

        @Override
        protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
            switch (action) {
                case SETTINGS_TOGGLE:
                    // Cycles through the choices. Example: with 3 values, index 2 becomes 3, which
                    // wraps to 0.
                    int newIndex = getSelected() + 1;
                    if (newIndex >= values.length) {
                        newIndex = 0;
                    }
                    onToggle(newIndex);
                    return true;

                default:
                    return false;
            }
        }
    }
}
