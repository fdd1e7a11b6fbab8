/*
 * Backs a list of display configurations in which each row has a radio button for picking the
 * active configuration, a settings button and a warning marker. The owner fills the adapter
 * through addItem or insertItem. Each Item holds one configuration id, its flags and the Listener
 * that receives the row's actions, and reads the shown name from the adapter's data store when the
 * row is bound. getView either rebinds a recycled row through populateView or inflates a new one
 * through createView, so each row is rebuilt entirely from its Item's state.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.ralrevio.support.R;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.UserRequest.Option;
import com.ralrevio.support.view.UserRequest.OptionListener;

/* package */ class DisplayCfgListAdapter extends ArrayAdapter<DisplayCfgListAdapter.Item> {

    /**
     * Callbacks fired by a row; the adapter only routes user actions to them and never changes the
     * configurations itself.
     */
    public interface Listener {
        void onItemSelected(Item item);

        void onRenameRequested(Item item);

        void onEditRequested(Item item);

        void onDeleteRequested(Item item);

        void onCopyRequested(Item item);
    }

    /**
     * Inner, non-static class, so populateView reads configuration names through the enclosing
     * adapter's mDataStore.
     */
    class Item {

        private final String mId;

        private final Listener mListener;

        private final boolean mValid;

        private final boolean mCanEdit;

        /**
         * Whether this row's radio button is shown checked; it is fixed at construction, so a
         * selection change needs new Items.
         */
        private final boolean mIsSelected;

        public Item(String id, boolean canEdit, boolean valid, boolean isSelected, Listener listener) {
            mId = id;
            mListener = listener;
            mValid = valid;
            mCanEdit = canEdit;
            mIsSelected = isSelected;
        }

        /**
         * Inflates without a parent, then fills the new row the same way a recycled row is filled.
         */
        public View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.display_cfg_listview_item, null);
            populateView(view);
            return view;
        }

        public String getDisplayConfigurationId() {
            return mId;
        }

        /**
         * Sets every piece of view state the row depends on (text, typeface, check state,
         * listeners, button icon, warning), since a recycled row still carries the previous Item's
         * values.
         */
        public void populateView(View view) {
            final RadioButton checkbox = (RadioButton) view.findViewById(R.id.dclvi_checkbox);
            checkbox.setText(mDataStore.getConfigurationName(mId));

            // Editable configurations are shown in normal type, read-only ones in italics.
            if (mCanEdit) {
                checkbox.setTypeface(null, Typeface.NORMAL);
            } else {
                checkbox.setTypeface(null, Typeface.ITALIC);
            }

            // Without detaching first, setting the check state on a recycled row would call the
            // previous Item's listener and select the wrong configuration.
            checkbox.setOnCheckedChangeListener(null); // prevent OnCheckedChangeListener from firing
            checkbox.setChecked(mIsSelected);
            checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mListener.onItemSelected(Item.this);
                    } else {
                        // Unchecking is undone at once, so a row loses its selection only when
                        // another row is selected and the list is rebuilt.
                        checkbox.setChecked(true);
                    }
                }
            });

            final ImageButton settings = (ImageButton) view.findViewById(R.id.dclvi_settings);

            // Editable rows get an overflow menu; read-only rows get a copy button that requests a
            // copy directly.
            if (mCanEdit) {
                settings.setImageResource(R.drawable.ic_action_overflow);
                settings.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final Context context = view.getContext();
                        final Option renName = new Option(R.drawable.ic_action_edit,
                                context.getString(R.string.display_dlg_menu_cfg_list_rename));
                        final Option edit = new Option(R.drawable.ic_action_settings,
                                context.getString(R.string.display_dlg_menu_cfg_list_edit));
                        final Option copy = new Option(R.drawable.ic_action_copy,
                                context.getString(R.string.display_dlg_menu_cfg_list_copy));
                        final Option delete = new Option(R.drawable.ic_action_discard,
                                context.getString(R.string.display_dlg_menu_cfg_list_delete));

                        final Option[] options;

                        // Inside this branch mCanEdit is true, so the menu lists rename, edit,
                        // copy and delete in that order.
                        if (mCanEdit) {
                            options = new Option[] { renName, edit, copy, delete };
                        } else {
                            options = new Option[] { copy };
                        }

                        UserRequest.requestOptions(view.getContext(),
                                0,
                                R.string.display_dlg_menu_cfg_list_title,
                                options,
                                new OptionListener() {
                                    @Override
                                    public void onOptionSelected(int which) {
                                        // The chosen index is mapped back to its Option by
                                        // comparing it with the four instances built above; an
                                        // option matching none of them throws AssertionError.
                                        if (options[which].equals(renName)) {
                                            mListener.onRenameRequested(Item.this);
                                        } else if (options[which].equals(delete)) {
                                            mListener.onDeleteRequested(Item.this);
                                        } else if (options[which].equals(edit)) {
                                            mListener.onEditRequested(Item.this);
                                        } else if (options[which].equals(copy)) {
                                            mListener.onCopyRequested(Item.this);
                                        } else {
                                            throw new AssertionError("Unexpected request option " + which);
                                        }
                                    }
                                });
                    }
                });

            } else {
                settings.setImageResource(R.drawable.ic_action_copy);
                settings.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        mListener.onCopyRequested(Item.this);
                    }
                });
            }

            // An invalid configuration shows the warning and its radio button is disabled, so it
            // cannot be picked as the selection.
            if (mValid) {
                view.findViewById(R.id.dclvi_warning).setVisibility(View.GONE);
                checkbox.setEnabled(true);
            } else {
                view.findViewById(R.id.dclvi_warning).setVisibility(View.VISIBLE);
                checkbox.setEnabled(false);
            }
        }

    }

    private final DisplayCfgDataStore mDataStore;

    private final LayoutInflater mInflater;

    /**
     * The listener argument is not stored; each row's listener comes in through addItem or
     * insertItem.
     */
    public DisplayCfgListAdapter(Context context, DisplayCfgDataStore dataStore, Listener listener) {
        super(context, 0);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataStore = dataStore;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        View view;

        // A recycled row is rebound in place; only when there is none is a new row inflated.
        if (convertView != null) {
            view = convertView;
            item.populateView(view);
        } else {
            view = item.createView(mInflater);
        }

        return view;
    }

    public void addItem(String id, boolean canEdit, boolean valid, boolean isSelected, Listener listener) {
        Item item = new Item(id, canEdit, valid, isSelected, listener);
        add(item);
    }

    /**
     * Places the row at idx and shifts later rows down; for example, idx 0 makes it the first row.
     */
    public void insertItem(String id, boolean canEdit, boolean valid, boolean isSelected, Listener listener, int idx) {
        Item item = new Item(id, canEdit, valid, isSelected, listener);
        insert(item, idx);
    }

}
