/*
 * A RecyclerView that hands item count, view types, holder creation and binding to a
 * StdRecyclerViewParent, can add a blank footer row of fixed height, and supports drag-to-reorder
 * from a handle view plus swipe removal through ItemTouchHelper. init must run before use: it
 * stores the parent and footer height, installs a LinearLayoutManager and the inner adapter, and
 * attaches the touch helper. Until then mParent is a stub with no items. The footer counts as one
 * row past the parent's items, and every footer check compares a position against the parent's
 * count. During a drag each step is reported through onStdRecyclerItemMoving, and clearView
 * reports the overall first and last positions once through onStdRecyclerItemMoved.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrevio.common.android.Screen;
import com.ralrevio.common.log.Log;

public class StdRecyclerView extends RecyclerView {
    /**
     * Parent view types must not use this value, or onCreateViewHolder would build a footer in
     * their place.
     */
    private static final int FOOTER_VIEW_TYPE = 99999;

    @NonNull
    private static final String TAG = "StdRecyclerView";

    /**
     * The footer is a plain View with no drag handle. It takes whatever width it is offered and a
     * fixed height in pixels.
     */
    @NonNull
    private static StdRecyclerViewHolder createFooterViewHolder(final Context context, final int footerViewHeightPx) {
        View itemView = new View(context) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // heightMeasureSpec is ignored, so the footer always measures exactly
                // footerViewHeightPx tall.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), footerViewHeightPx);
            }
        };

        return new StdRecyclerViewHolder(itemView, null);
    }

    /**
     * This placeholder parent is used until init. It reports zero items, and any holder it creates
     * wraps a bare TextView.
     */
    @NonNull
    private final static StdRecyclerViewParent STUB = new StdRecyclerViewParent() {
        @Override
        public int getStdRecyclerItemCount() {
            return 0;
        }

        @Override
        public int getStdRecyclerItemViewType(int position) {
            return 0;
        }

        @Override
        public void onStdRecyclerItemMoving(int fromPosition, int toPosition) {
        }

        @Override
        public void onStdRecyclerItemMoved(int fromPosition, int toPosition) {
        }

        @Override
        public void onStdRecyclerItemSwiped(int position) {
        }

        @Override
        public void populateStdRecyclerViewHolder(
                @NonNull StdRecyclerViewHolder vh, int position) {
        }

        @NonNull
        @Override
        public StdRecyclerViewHolder createStdRecyclerViewHolder(
                @NonNull Context context,
                @NonNull ViewGroup parent, int viewType) {
            return new StdRecyclerViewHolder(new TextView(context), null);
        }
    };

    /**
     * dragView is an optional handle: when it is non-null, onBindViewHolder makes a touch-down on
     * it start a drag. The touch helper calls onItemSelected when a drag or swipe begins and
     * onItemClear when it ends.
     */
    public static class StdRecyclerViewHolder extends ViewHolder {

        @Nullable
        private final View dragView;

        public StdRecyclerViewHolder(@NonNull View itemView, @Nullable View dragView) {
            super(itemView);
            this.dragView = dragView;
        }

        @Nullable
        protected View getDragView() {
            return dragView;
        }

        @NonNull
        public View getItemView() {
            return itemView;
        }

        protected void onItemClear() {

        }

        protected void onItemSelected() {

        }
    }

    /**
     * Positions passed to this interface are always below getStdRecyclerItemCount, because the
     * footer row is never bound, moved onto or swiped through it. onStdRecyclerItemSwiped runs
     * after the adapter has already been told the row is removed.
     */
    public interface StdRecyclerViewParent {
        int getStdRecyclerItemCount();

        int getStdRecyclerItemViewType(int position);

        void onStdRecyclerItemMoving(int fromPosition, int toPosition);

        void onStdRecyclerItemMoved(int fromPosition, int toPosition);

        void onStdRecyclerItemSwiped(int position);

        void populateStdRecyclerViewHolder(
                @NonNull StdRecyclerViewHolder vh,
                int position);

        @NonNull
        StdRecyclerViewHolder createStdRecyclerViewHolder(
                @NonNull Context context,
                @NonNull ViewGroup parent,
                int viewType);
    }

    @NonNull
    private StdRecyclerViewParent mParent = STUB;

    /**
     * This stays null until init, which notifyDataSetChanged checks before using it.
     */
    private MyAdapter mAdapter;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * It is read through isItemViewSwipeEnabled on every swipe check, so setEnableSwipe takes
     * effect at once.
     */
    private boolean mEnableSwipe;

    /**
     * >0 if we have a footer
     */
    private int mFooterHeightPx;

    public StdRecyclerView(Context context) {
        super(context);
    }

    public StdRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StdRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A negative footerHeightDp is clamped to 0 before conversion, which gives no footer.
     */
    public void init(boolean enableSwipe, int footerHeightDp, @NonNull StdRecyclerViewParent parent) {
        Log.i(TAG, "init");

        final Context context = getContext();

        mEnableSwipe = enableSwipe;

        mParent = parent;

        mFooterHeightPx = Screen.dpToPx(context, Math.max(0, footerHeightDp));

        // This tells RecyclerView that adapter changes do not alter the size of the list view
        // itself.
        setHasFixedSize(true);

        setLayoutManager(new LinearLayoutManager(context));

        mAdapter = new MyAdapter();
        setAdapter(mAdapter);

        ItemTouchHelper.Callback callback = new MyItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(this);
    }

    /**
     * Before init this only logs an error and refreshes nothing.
     */
    public void notifyDataSetChanged() {
        if (mAdapter == null) {
            Log.e(TAG, "notifyDataSetChanged no adapter");
        } else {
            Log.v(TAG, "notifyDataSetChanged");
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setEnableSwipe(boolean enableSwipe) {
        mEnableSwipe = enableSwipe;
    }

    private class MyAdapter extends RecyclerView.Adapter<StdRecyclerViewHolder> {

        @Override
        public int getItemCount() {
            // The footer adds one row: with 3 parent items and a footer, the count is 4 and the
            // footer sits at position 3.
            if (mFooterHeightPx == 0) {
                return mParent.getStdRecyclerItemCount();
            } else {
                return mParent.getStdRecyclerItemCount() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Continuing that example, position 3 is at or past the parent's count of 3, so it
            // gets FOOTER_VIEW_TYPE.
            if (mFooterHeightPx > 0 && position >= mParent.getStdRecyclerItemCount()) {
                Log.v(TAG, "getItemViewType position", position, "is a footer");
                return FOOTER_VIEW_TYPE;
            }

            return mParent.getStdRecyclerItemViewType(position);
        }

        @Override
        public void onBindViewHolder(@NonNull final StdRecyclerViewHolder viewHolder, int position) {
            // The footer has no content to populate and no drag handle.
            if (position >= mParent.getStdRecyclerItemCount()) {
                return; // footer view
            }

            mParent.populateStdRecyclerViewHolder(viewHolder, position);

            final View dragView = viewHolder.getDragView();
            if (dragView != null) {
                // The listener is set again on every bind because holders are recycled across
                // positions. Returning false lets the touch continue to other handlers.
                dragView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, @NonNull MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            // Long-press dragging is disabled, so this handle is the only way a
                            // drag starts.
                            mItemTouchHelper.startDrag(viewHolder);
                        }
                        return false;
                    }
                });
            }
        }

        @Override
        public StdRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = StdRecyclerView.this.getContext();
            if (viewType == FOOTER_VIEW_TYPE) {
                Log.i(TAG, "onCreateViewHolder creating footer");
                return createFooterViewHolder(context, mFooterHeightPx);
            } else {
                return mParent.createStdRecyclerViewHolder(context, parent, viewType);
            }
        }
    }

    private class MyItemTouchHelperCallback extends ItemTouchHelper.Callback {
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            Log.v(TAG, "clearView");
            super.clearView(recyclerView, viewHolder);

            // Both creation paths in the adapter build StdRecyclerViewHolder instances, so this
            // cast holds.
            StdRecyclerViewHolder mViewHolder = (StdRecyclerViewHolder) viewHolder;
            // This restores the opacity that onChildDraw lowered while the row was being swiped.
            mViewHolder.getItemView().setAlpha(ALPHA_FULL);
            mViewHolder.onItemClear();

            // Dragging 2→3→4 reports Moving(2,3) and Moving(3,4), then Moved(2,4). A drag that
            // ends where it began has from equal to to and reports no Moved.
            if (fromIndex != -1 &&
                    toIndex != -1 &&
                    fromIndex != toIndex) {
                mParent.onStdRecyclerItemMoved(fromIndex, toIndex);
            }

            // Resetting both indexes makes the next drag start fresh.
            fromIndex = -1;
            toIndex = -1;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            // Grid layouts allow dragging in every direction but no swiping.
            if (lm instanceof GridLayoutManager) {
                // dragging in all directions supported - swiping NOT supported
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags, 0);
            } else {
                // vertical dragging and horizontal swiping supported
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return mEnableSwipe;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onChildDraw(
                Canvas c,
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder,
                float dX,
                float dY,
                int actionState,
                boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fade out the view as it is swiped out of the parent's bounds
                final float alpha = ALPHA_FULL - Math.abs(dX) / viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);
            } else {
                // Drag and idle states keep the default drawing.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);
            }
        }

        @Override
        public boolean onMove(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder srcViewHolder,
                RecyclerView.ViewHolder dstViewHolder) {
            int srcViewHolderItemType = srcViewHolder.getItemViewType();
            int dstViewHolderItemType = dstViewHolder.getItemViewType();
            if (srcViewHolderItemType != dstViewHolderItemType) {
                Log.w(TAG, "onMove view type mismatch, re-order will not be smooth");
            }

            int fromPosition = srcViewHolder.getAdapterPosition();
            int toPosition = dstViewHolder.getAdapterPosition();
            // The footer row lies past the parent's count and is never a drop target.
            if (toPosition >= mParent.getStdRecyclerItemCount()) {
                return false;
            }

            // Only the source of the first step is kept, so clearView can report where the drag
            // began.
            if (fromIndex == -1) {
                fromIndex = fromPosition;
            }

            toIndex = toPosition;

            // The row is moved in the adapter first, and then the parent hears the same one-step
            // positions.
            mAdapter.notifyItemMoved(fromPosition, toPosition);
            mParent.onStdRecyclerItemMoving(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // ItemTouchHelper passes a null holder for the idle state, so the cast and hook run
            // only when a drag or swipe starts.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                StdRecyclerViewHolder mViewHolder = (StdRecyclerViewHolder) viewHolder;
                mViewHolder.onItemSelected();
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int pos = viewHolder.getAdapterPosition();
            // This ignores NO_POSITION (-1) and the footer row, which is swipeable but not a
            // parent item.
            if (pos < 0 || pos >= mParent.getStdRecyclerItemCount()) {
                return;
            }

            // As in onMove, the adapter is notified before the parent callback.
            mAdapter.notifyItemRemoved(pos);
            mParent.onStdRecyclerItemSwiped(pos);
        }

        static final float ALPHA_FULL = 1.0f;

        /**
         * A value of -1 means no drag is in progress; clearView sets both indexes back to it.
         */
        private int fromIndex = -1;
        private int toIndex = -1;
    }
}
