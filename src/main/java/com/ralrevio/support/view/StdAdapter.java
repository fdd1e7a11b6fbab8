/*
 * ArrayAdapter whose items build and fill their own row views. getView asks the item to create a
 * view only when no recycled view is offered, and always calls populateView after that. Each
 * item's view type is passed on to the list, so rows are recycled only among items of the same
 * type. The number of view types is fixed at construction.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Useful delegate to support ViewHolder ListView Adapters.
 */
public class StdAdapter<T extends StdAdapter.StdAdapterItem> extends ArrayAdapter<T> {

    public static interface StdAdapterItem {

        int getItemViewType();

        /**
         * When creating a view you should use the ViewHolder convention.
         *
         * @return a view containing a viewHolder tag
         */
        @NonNull
        View createView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent);

        void populateView(@NonNull final View convertView);
    }

    @NonNull
    private final LayoutInflater mLayoutInflater;
    private final int mViewTypeCount;

    public StdAdapter(@NonNull Context context, int viewTypeCount) {
        // Resource id 0 is given because getView is overridden and each item inflates its own
        // view.
        super(context, 0);
        mLayoutInflater = LayoutInflater.from(context);
        mViewTypeCount = viewTypeCount;
    }

    public StdAdapter(@NonNull Context context) {
        this(context, 1);
    }

    @NonNull
    public final T getItemNonNull(int position) {
        return super.getItem(position);
    }

    @Override
    public final int getItemViewType(int position) {
        // The list requires every returned type to lie in 0 to getViewTypeCount() - 1.
        return getItemNonNull(position).getItemViewType();
    }

    @Override
    @NonNull
    public final View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        T item = getItemNonNull(position);
        // A recycled convertView comes from a row of the same view type, so populateView can rely
        // on the layout its own createView built.
        if (convertView == null) {
            convertView = item.createView(mLayoutInflater, parent);
        }
        item.populateView(convertView);

        return convertView;
    }

    @Override
    public final int getViewTypeCount() {
        return mViewTypeCount;
    }

}
