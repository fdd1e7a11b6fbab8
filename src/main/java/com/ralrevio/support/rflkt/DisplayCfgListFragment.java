/*
 * Shows every display configuration of the hosting activity's type and lets the user select,
 * rename, copy, edit, delete or create one. The data store is created in onCreateView for the type
 * the activity reports. refresh rebuilds the adapter from that store and marks the id selected for
 * the activity's workout profile. The rows report user actions to the one listener held here; each
 * action either updates the store and calls refresh, or opens the editor activity, and onResume
 * refreshes again so changes made there show on return. The host must be a DisplayCfgListActivity,
 * because the type and the workout profile are read by casting to it.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.TextView;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.UserRequest.ConfirmationListener;
import com.ralrevio.support.view.UserRequest.TextListener;

public class DisplayCfgListFragment extends Fragment {

    private static final Logger L = new Logger("DisplayCfgListFragment");

    private ListView mListView;

    private DisplayCfgDataStore mDataStore;

    private DisplayCfgListAdapter mAdapter;

    /**
     * Single listener shared by every row; each handler changes the data store and then calls
     * refresh, because rows hold fixed flags and only a rebuild shows the new state.
     */
    private final DisplayCfgListAdapter.Listener mDisplayCfgListAdapterListener = new DisplayCfgListAdapter.Listener() {

        @Override
        public void onItemSelected(final DisplayCfgListAdapter.Item item) {
            // The selection is stored per workout profile, so the same list can show a different
            // selection under another profile.
            mDataStore.setSelectedConfigurationId(getWorkoutProfile(), item.getDisplayConfigurationId());
            refresh();
        }

        @Override
        public void onRenameRequested(DisplayCfgListAdapter.Item item) {
            final Context context = getActivity();
            final String id = item.getDisplayConfigurationId();
            final String existingName = mDataStore.getConfigurationName(id);

            // The dialog is prefilled with the current name, so the user edits it rather than
            // retyping it.
            UserRequest.requestText(context, 0,
                    R.string.display_dlg_rename_title,
                    R.string.display_dlg_rename_desc,
                    existingName,
                    R.string.display_dlg_rename_hint,
                    new TextListener() {
                        @Override
                        public void onText(@NonNull String theText) {
                            // Surrounding spaces are dropped before the checks, e.g. "  Road  "
                            // becomes "Road"; a name of only spaces is then empty and is rejected
                            // with a message, leaving the configuration unchanged.
                            theText = theText.trim();
                            if (theText.isEmpty()) {
                                UserRequest.showMessage(context, 0,
                                        R.string.display_dlg_err_empty_name_title,
                                        R.string.display_dlg_err_empty_name_desc);
                                return;
                            }
                            // A name the store already reports as present is refused with a
                            // message, and nothing is renamed.
                            if (mDataStore.containsConfiguration(theText)) {
                                UserRequest.showMessage(context, 0,
                                        R.string.display_dlg_err_name_exists_title,
                                        R.string.display_dlg_err_name_exists_desc);
                                return;
                            }
                            mDataStore.renameConfiguration(id, theText);
                            refresh();
                        }
                    });
        }

        @Override
        public void onEditRequested(DisplayCfgListAdapter.Item item) {
            // Editing happens in a separate activity; onResume refreshes the list when the user
            // returns.
            DisplayCfgEditActivity.launch(getActivity(), getDisplayCfgType(), item.getDisplayConfigurationId());
        }

        @Override
        public void onCopyRequested(DisplayCfgListAdapter.Item item) {
            final Context context = getActivity();
            final String id = item.getDisplayConfigurationId();
            final String existingName = mDataStore.getConfigurationName(id);

            // The suggested name appends " (copy)", e.g. "Road" becomes "Road (copy)"; the same
            // trim, empty and duplicate checks as for rename run before duplicateConfiguration.
            UserRequest.requestText(context, 0,
                    R.string.display_dlg_copy_title,
                    R.string.display_dlg_copy_desc,
                    existingName + " (copy)",
                    R.string.display_dlg_copy_hint,
                    new TextListener() {
                        @Override
                        public void onText(@NonNull String theText) {
                            theText = theText.trim();
                            if (theText.isEmpty()) {
                                UserRequest.showMessage(context, 0,
                                        R.string.display_dlg_err_empty_name_title,
                                        R.string.display_dlg_err_empty_name_desc);
                                return;
                            }
                            if (mDataStore.containsConfiguration(theText)) {
                                UserRequest.showMessage(context, 0,
                                        R.string.display_dlg_err_name_exists_title,
                                        R.string.display_dlg_err_name_exists_desc);
                                return;
                            }
                            mDataStore.duplicateConfiguration(id, theText);
                            refresh();

                        }
                    });
        }

        @Override
        public void onDeleteRequested(DisplayCfgListAdapter.Item item) {
            final Activity activity = getActivity();
            final String id = item.getDisplayConfigurationId();

            // Deletion happens only after the user confirms; declining leaves the store untouched.
            UserRequest.confirm(activity, 0,
                    R.string.display_dlg_delete_title,
                    R.string.display_dlg_delete_desc,
                    R.string.display_cfg_yes,
                    R.string.display_cfg_no,
                    new ConfirmationListener() {

                        @Override
                        public void onConfirmation() {
                            mDataStore.deleteConfiguration(id);
                            refresh();
                        }
                    });
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add-configuration action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.display_cfg_list_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("onCreateView");
        View view = inflater.inflate(R.layout.display_cfg_list_fragment, null);

        final DisplayCfgType type = getDisplayCfgType();

        // Built before the adapter, which reads names from it; refresh below and the one in
        // onResume both need the store and the adapter to be set.
        mDataStore = new DisplayCfgDataStore(type, getActivity());
        // A type with no configuration yet starts with its default one, under the type's default name.
        if (mDataStore.getConfigurationIds().isEmpty()) {
            String name = mDataStore.getDefaultConfigurationName();
            mDataStore.saveConfiguration(mDataStore.buildDefaultEmptyConfiguration(name, false));
        }

        mListView = (ListView) view.findViewById(R.id.dclf_listview);

        mAdapter = new DisplayCfgListAdapter(getActivity(), mDataStore, mDisplayCfgListAdapterListener);
        mListView.setAdapter(mAdapter);

        refresh();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the add action, so other menu items go on to other handlers.
        if (item.getItemId() == R.id.display_cfg_list_action_add) {
            onNewConfigClick();
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list after returning from another screen, so changes made while away are
        // shown.
        refresh();
    }

    public void refresh() {
        // Read once before the loop; a null or unknown id matches no row, so no radio button is
        // checked.
        final String selectedId = mDataStore.getSelectedConfigurationId(getWorkoutProfile());

        // Clearing first keeps each refresh from adding the rows a second time.
        mAdapter.clear();

        for (String id : mDataStore.getConfigurationIds()) {
            // Every row is built as editable, so each shows the overflow menu and normal type.
            final boolean canEdit = true;
            final boolean valid = mDataStore.isConfigurationValid(id);
            final boolean isSelected = id.equals(selectedId);
            mAdapter.addItem(id, canEdit, valid, isSelected, mDisplayCfgListAdapterListener);
        }
        mAdapter.notifyDataSetChanged();
    }

    private DisplayCfgType getDisplayCfgType() {
        // The cast throws ClassCastException if any other activity hosts the fragment; the same
        // holds in getWorkoutProfile.
        final DisplayCfgListActivity activity = (DisplayCfgListActivity) getActivity();
        return activity.getDisplayCfgType();
    }

    private String getWorkoutProfile() {
        final DisplayCfgListActivity activity = (DisplayCfgListActivity) getActivity();
        return activity.getWorkoutProfile();
    }

    private void onNewConfigClick() {
        final Context context = getActivity();
        Builder builder = UserRequest.builder(context, 0, context.getString(R.string.display_dlg_new_title));

        // The default text "New Config" is fully selected, so typing replaces it.
        final EditText cfgNameEditText = new EditText(context);
        cfgNameEditText.setText("New Config");
        cfgNameEditText.setHint(context.getString(R.string.display_dlg_new_hint));
        cfgNameEditText.selectAll();
        cfgNameEditText.requestFocus();

        final TextView typeTextView = UserRequest.buildTextView(context, "Type");

        final RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        RadioButton radioButton;

        radioButton = new RadioButton(context);
        radioButton.setText("Empty");
        radioButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        radioGroup.addView(radioButton);

        final RadioButton emptyRadioButton = radioButton;

        radioButton = new RadioButton(context);
        radioButton.setText("Default");
        radioButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        radioGroup.addView(radioButton);

        // Checking by id works because the group gives each button an id as it is added; "Empty"
        // starts out selected.
        radioGroup.check(emptyRadioButton.getId());

        builder.setView(UserRequest.buildLayout(context, R.string.display_dlg_new_desc,
                cfgNameEditText, typeTextView, radioGroup));

        builder.setNegativeButton(context.getString(R.string.display_cfg_cancel), null);
        builder.setPositiveButton(context.getString(R.string.display_cfg_ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The same trim, empty-name and duplicate-name rules as for rename and copy apply
                // here.
                String name = cfgNameEditText.getText().toString().trim();

                if (name.isEmpty()) {
                    UserRequest.showMessage(context, 0,
                            R.string.display_dlg_err_empty_name_title,
                            R.string.display_dlg_err_empty_name_desc);
                    return;
                }

                if (mDataStore.containsConfiguration(name)) {
                    UserRequest.showMessage(context, 0,
                            R.string.display_dlg_err_name_exists_title,
                            R.string.display_dlg_err_name_exists_desc);
                    return;
                }

                // The second argument is true when "Empty" is checked and false when "Default" is
                // checked.
                DisplayConfiguration dc = mDataStore.buildDefaultEmptyConfiguration(name, emptyRadioButton.isChecked());
                // The new configuration becomes the selection for the current workout profile,
                // keyed by the entered name, before it is saved.
                mDataStore.setSelectedConfigurationId(getWorkoutProfile(), name);
                mDataStore.saveConfiguration(dc);

                // Opens the editor directly on the new configuration's id.
                DisplayCfgEditActivity.launch(getActivity(), mDataStore.getConfigurationType(), dc.getId());
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's window is available only after show, so the soft input mode is set
        // afterwards to open the keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

}
