/*
 * Shows the visible pages of a display configuration as a list and turns the user's taps into
 * edits of that configuration. The adapter reports taps on a page preview or on one of its button
 * slots to the listener held here. That listener opens option dialogs, confirmations or other
 * activities, and their results come back through onActivityResult, keyed by the two request
 * codes, to add or replace a page. Every change is saved with saveDisplayConfiguration and
 * followed by notifyDataSetChanged, so the list redraws from the same configuration object the
 * adapter reads. onCreateView must run before any listener or result handler, because it sets both
 * mDisplayConfiguration and mAdapter.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.view.UserRequest;

import java.util.ArrayList;
import java.util.List;

public class DisplayCfgEditFragmentPages extends DisplayCfgEditFragment {

    /**
     * Request code for picking a preconfigured page. It is used both by the menu's add action and
     * by the "select" option on an existing page; onActivityResult tells the two apart by the
     * "extra" string in the result.
     */
    public static final int DISPLAY_NEW_PAGE_REQUEST_CODE = 455;
    /**
     * Request code for editing one page's contents; its result carries the edited page as JSON.
     */
    public static final int DISPLAY_EDIT_PAGE_REQUEST_CODE = 543;

    private static final String TAG = "DisplayCfgEditFragmentPages";

    private static final Logger L = new Logger(TAG);

    private DisplayCfgEditFragmentPagesAdapter mAdapter;


    /**
     * Set in onCreateView and handed to the adapter, so edits made here through this reference
     * appear in the list after notifyDataSetChanged.
     */
    private DisplayConfiguration mDisplayConfiguration;

    /**
     * Handles taps reported by the adapter's rows. The five options are created once so the dialog
     * callback can identify the chosen one with equals against these same instances.
     */
    private final DisplayCfgEditFragmentPagesAdapter.Listener mAdapterListener = new DisplayCfgEditFragmentPagesAdapter.Listener() {

        private final UserRequest.Option setPageOption = new UserRequest.Option(R.drawable.ic_action_favorite, R.string.display_dlg_set_page_option_select);
        private final UserRequest.Option editPageOption = new UserRequest.Option(R.drawable.ic_action_settings, R.string.display_dlg_set_page_option_edit);
        private final UserRequest.Option delPageOption = new UserRequest.Option(R.drawable.ic_action_discard, R.string.display_dlg_set_page_option_delete);
        private final UserRequest.Option moveUpOption = new UserRequest.Option(R.drawable.ic_action_collapse, R.string.display_dlg_set_page_option_up);
        private final UserRequest.Option moveDownOption = new UserRequest.Option(R.drawable.ic_action_expand, R.string.display_dlg_set_page_option_down);

        @Override
        public void onPageClicked(DisplayPage displayPage) {
            // A page that is not editable gets only an explanatory message; no option dialog
            // opens.
            if (!displayPage.isEditable()) {
                UserRequest.showMessage(getActivity(), 0, R.string.display_dlg_page_no_edit_title, R.string.display_dlg_page_no_edit_desc);
                return;
            }

            // Select, edit and delete are offered for every editable page; the move options are
            // appended below only when the page has a neighbour in the visible list.
            final List<UserRequest.Option> options = new ArrayList<>();
            options.add(setPageOption);
            options.add(editPageOption);
            options.add(delPageOption);

            final List<DisplayPage> visiblePages = mDisplayConfiguration.getVisiblePages();

            // Example: with three visible pages, the first gets only "down", the middle one gets
            // both and the last gets only "up"; with a single page neither is added.
            if (visiblePages.size() > 1) {
                int indexOf = visiblePages.indexOf(displayPage);

                if (indexOf >= 0) {
                    if (indexOf > 0) {
                        options.add(moveUpOption);
                    }

                    if (indexOf < visiblePages.size() - 1) {
                        options.add(moveDownOption);
                    }
                } else {
                    L.e("onPageClicked page not found in configuration");
                }
            } else {
                L.v("onPageClicked not enough pages to warrant adding 'move' options");
            }

            UserRequest.requestOptions(getActivity(),
                    0,
                    R.string.display_dlg_set_page_title,
                    options,
                    new UserRequest.OptionListener() {
                        @Override
                        public void onOptionSelected(int index) {
                            // The index refers to this same options list, so it lines up with what
                            // was shown even when the move options were left out.
                            final UserRequest.Option option = options.get(index);

                            if (option.equals(setPageOption)) {

                                // The page's index is passed to the picker as a string, together
                                // with the request code whose result onActivityResult handles.
                                final String pageNumber = "" + displayPage.getPageIndex() ;

                                DisplayPreCfgPageListActivity.launchActivity(getActivity(),
                                        getDisplayConfigurationType(),
                                        pageNumber,
                                        DISPLAY_NEW_PAGE_REQUEST_CODE);

                            } else if (option.equals(editPageOption)) {

                                DisplayPageEditActivity.launchActivity(getActivity(),
                                        getDisplayConfigurationType(),
                                        displayPage,
                                        DISPLAY_EDIT_PAGE_REQUEST_CODE);

                            } else if (option.equals(delPageOption)) {

                                // Deletion waits for a yes in a confirmation dialog; answering no
                                // leaves the configuration unchanged.
                                UserRequest.confirm(getActivity(),
                                        option.getIcon(),
                                        R.string.display_dlg_del_page_title,
                                        R.string.display_dlg_del_page_desc,
                                        R.string.display_cfg_yes,
                                        R.string.display_cfg_no,
                                        new UserRequest.ConfirmationListener() {

                                            @Override
                                            public void onConfirmation() {
                                                mDisplayConfiguration.removePage(displayPage);
                                                saveDisplayConfiguration();
                                                mAdapter.notifyDataSetChanged();
                                            }

                                        });

                            } else if (option.equals(moveUpOption)) {
                                // Moves the page by removing it and reinserting it at one less
                                // than the index it reports; a page reporting index 2 is
                                // reinserted at 1.
                                mDisplayConfiguration.removePage(displayPage);
                                mDisplayConfiguration.insertPage(displayPage, displayPage.getPageIndex() - 1);
                                saveDisplayConfiguration();
                                mAdapter.notifyDataSetChanged();
                            } else if (option.equals(moveDownOption)) {
                                // Same as moving up, but reinserts at one more than the reported
                                // index.
                                mDisplayConfiguration.removePage(displayPage);
                                mDisplayConfiguration.insertPage(displayPage, displayPage.getPageIndex() + 1);
                                saveDisplayConfiguration();
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // Reached only if options held an instance other than the five
                                // fields above.
                                throw new AssertionError("Unexpected option index " + index);
                            }
                        }
                    });
        }

        @Override
        public void onPageButtonClicked(final DisplayPage displayPage, final int displayButtonPosition) {
            if (!displayPage.isEditable()) {
                UserRequest.showMessage(getActivity(), 0, R.string.display_dlg_page_no_edit_title, R.string.display_dlg_page_no_edit_desc);
                return;
            }

            final DisplayConfiguration displayConfiguration = getDisplayConfiguration();
            // The configuration-wide function at this button position is checked first: a hardware
            // function is locked and cannot be overridden for a single page.
            final DisplayButtonFunction displayButtonFunction = DisplayButtonFunction.fromString(displayConfiguration.getButtonCfg().getButtonFunction(displayButtonPosition));

            if ((displayButtonFunction != null) && displayButtonFunction.isHardware()) {
                UserRequest.showMessage(getActivity(), 0, R.string.display_dlg_locked_button_title, R.string.display_dlg_locked_button_desc);
                return;
            }

            // Clearing is offered only when the page sets its own function at this position;
            // otherwise the page already falls back to the configuration's function.
            final boolean allowClear = displayPage.getButtonCfg().getButtonFunction(displayButtonPosition) != null;
            final DisplayCfgType type = getDisplayConfigurationType();
            DisplayButtonFunctionDlg.requestDisplayButtonFunction(getActivity(), type, allowClear, new DisplayButtonFunctionDlg.Listener() {

                @Override
                public void onSelect(DisplayButtonFunction displayButtonFunction) {
                    // A null choice removes the page's own assignment, so the adapter shows the
                    // configuration-wide function, dimmed, again.
                    if (displayButtonFunction != null) {
                        displayPage.getButtonCfg().setButtonFunction(displayButtonPosition, displayButtonFunction.toString());
                    } else {
                        displayPage.getButtonCfg().setButtonFunction(displayButtonPosition, null);
                    }

                    saveDisplayConfiguration();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DISPLAY_NEW_PAGE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen page arrives as JSON under SELECTED_PAGE_JSON_KEY.
                    final String json = data.getStringExtra("SELECTED_PAGE_JSON_KEY");
                    L.i("onActivityResult DISPLAY_NEW_PAGE_REQUEST_CODE OK");
                    DisplayPage selectedPage = DisplayPage.fromJson(json);

                    String extra = data.getStringExtra("extra");
                    // With an "extra" string the new page replaces the page at that parsed index;
                    // without one it is appended. Example: extra "2" removes the page at index 2
                    // and inserts the new page at 2.
                    if (extra != null) {
                        int pageIndex = Integer.parseInt(extra);
                        mDisplayConfiguration.removePage(pageIndex);
                        mDisplayConfiguration.insertPage(selectedPage, pageIndex);
                    } else {
                        mDisplayConfiguration.addPage(selectedPage);
                    }

                    mAdapter.notifyDataSetChanged();
                    saveDisplayConfiguration();
                } else {
                    L.i("onActivityResult DISPLAY_NEW_PAGE_REQUEST_CODE cancelled");
                }
                break;
            case DISPLAY_EDIT_PAGE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    final String json = data.getStringExtra("EDITED_PAGE_JSON_KEY");

                    L.i("onActivityResult DISPLAY_PAGE_EDIT_REQUEST_CODE OK");
                    DisplayPage editedPage = DisplayPage.fromJson(json);

                    if (editedPage != null) {
                        // The edited page carries its own index, so it replaces the page at that
                        // same position; JSON that fails to parse is logged and the configuration
                        // is left as it was.
                        int index = editedPage.getPageIndex();
                        mDisplayConfiguration.removePage(index);
                        mDisplayConfiguration.insertPage(editedPage, index);
                        mAdapter.notifyDataSetChanged();
                        saveDisplayConfiguration();
                    } else {
                        L.e("onActivityResult DisplayPage.fromJson() FAILED", json);
                    }
                } else {
                    L.i("onActivityResult DISPLAY_PAGE_EDIT_REQUEST_CODE cancelled");
                }
                break;
            default:
                // Request codes other than the two above are only logged.
                L.w("onActivityResult unexpected result");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add action does not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.display_cfg_edit_menu_pages, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter and both listeners all work on this one instance.
        mDisplayConfiguration = getDisplayConfiguration();

        final View view = inflater.inflate(R.layout.display_cfg_edit_fragment_pages, null);

        final ListView listView = (ListView) view.findViewById(R.id.dcefp_listview);
        // The empty view is shown while the adapter reports no visible pages.
        listView.setEmptyView(view.findViewById(R.id.dcefp_empty));

        // The configuration type decides the row layout and the background used when rendering
        // previews.
        mAdapter = new DisplayCfgEditFragmentPagesAdapter(inflater.getContext(),
                mDisplayConfiguration,
                getDisplayConfigurationType(),
                mAdapterListener);

        listView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.display_cfg_edit_menu_pages_action_add:

                // A null page index asks for a new page; its result has no "extra" and is
                // appended.
                DisplayPreCfgPageListActivity.launchActivity(getActivity(), getDisplayConfigurationType(), null, DISPLAY_NEW_PAGE_REQUEST_CODE);

                return true;

            default:
                // Returning false leaves menu items this fragment does not own to other handlers.
                return false;
        }
    }



}
