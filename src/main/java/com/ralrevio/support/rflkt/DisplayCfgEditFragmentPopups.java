/*
 * Lists one row for each popup trigger of the current display configuration and lets the user
 * pick, edit or unassign the hidden page bound to that trigger. rebuildAllPagesAndBitmaps derives
 * the rows from the configuration. Each popup trigger gets either its hidden page or a placeholder
 * page marked with "trigger_unassigned". Tapping a row launches the pre-configured page list or
 * the page editor, and their results come back through onActivityResult, which updates the
 * configuration, rebuilds the rows and saves. The adapter is created in onCreateView, so
 * rebuildAllPagesAndBitmaps needs onCreateView to have run first.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.view.UserRequest;

import java.util.ArrayList;
import java.util.List;

public class DisplayCfgEditFragmentPopups extends DisplayCfgEditFragment {
	
	private static final String TAG = "DisplayCfgEditFragmentPopups";
	private static final Logger L = new Logger(TAG);

	/**
	 * Passed to the launched activity and matched in onActivityResult to tell a newly selected
	 * popup page apart from an edited one.
	 */
	protected static final int DISPLAY_NEW_POPUP_REQUEST_CODE = 234;
	
	protected static final int DISPLAY_EDIT_POPUP_REQUEST_CODE = 235;
	
    /**
     * Rebuilt from scratch on every rebuild, holding one entry per popup trigger in DisplayTrigger
     * order, then handed to the adapter.
     */
    private final List<DisplayPage> mDisplayPages = new ArrayList<>();

    private DisplayCfgEditFragmentPopupsAdapter mAdapter;

    private ListView mListView;
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	DisplayConfiguration displayConfiguration = getDisplayConfiguration();
    	DisplayCfgDataStore ds = getDisplayConfigurationDataStore();
    	
    	switch (requestCode) {
    	default:
    		break;
    	
    	case DISPLAY_NEW_POPUP_REQUEST_CODE:
    		if (resultCode == Activity.RESULT_OK) {
    			// The trigger name in "extra" decides which hidden page slot the selected page
    			// replaces.
    			String trigger = data.getStringExtra("extra");
    			
    			// Remove any previous pages
    			List<DisplayPage> previouslyAssigned = new ArrayList<>();
    			// Matches are collected first and removed in a second loop, so the loop over
    			// getPages never changes the list it is walking.
    			for (DisplayPage page : displayConfiguration.getPages()) {
    				// Only hidden pages count as assigned to a trigger; a visible page carrying
    				// the same tag is left in place.
    				if (page.isHidden() && trigger.equals(page.getCustom("trigger"))) {
    					previouslyAssigned.add(page);
    				}
    			}
    			for (DisplayPage page : previouslyAssigned) {
    				displayConfiguration.removePage(page);
    			}
    			
    			String key = "SELECTED_PAGE_JSON_KEY";
                String json = data.getStringExtra(key);
                L.i("onActivityResult DISPLAY_NEW_POPUP_REQUEST_CODE OK");
                DisplayPage page = DisplayPage.fromJson(json);
                // Tagging the page with the trigger and hiding it is what lets
                // rebuildAllPagesAndBitmaps find it as that trigger's popup.
                page.setCustom("trigger", trigger);
                page.setHidden(true);
                displayConfiguration.addPage(page);

                // The rebuild runs before the save because it can clear stray trigger tags (on
                // visible pages or duplicates), so those clean-ups are saved too.
                rebuildAllPagesAndBitmaps();
                
                ds.saveConfiguration(displayConfiguration);
                
    		} else {
    			L.i("onActivityResult DISPLAY_NEW_POPUP_REQUEST_CODE CANCELLED");
    		}
    		break;
    		
    	case DISPLAY_EDIT_POPUP_REQUEST_CODE:
    		if (resultCode == Activity.RESULT_OK) {
    			String key = "EDITED_PAGE_JSON_KEY";
                String json = data.getStringExtra(key);
                L.i("onActivityResult DISPLAY_EDIT_POPUP_REQUEST_CODE OK");
                DisplayPage page = DisplayPage.fromJson(json);
                // The edited page goes back at its own page index, taken from the JSON. For
                // example, a page at index 3 is removed and the edited copy is inserted at 3, so
                // the index must still match its original position.
                int pos = page.getPageIndex();
                displayConfiguration.removePage(pos);
                displayConfiguration.insertPage(page, pos);

                rebuildAllPagesAndBitmaps();
                
                ds.saveConfiguration(displayConfiguration);
    		} else {
    			L.i("onActivityResult DISPLAY_EDIT_POPUP_REQUEST_CODE cancelled");
    		}
    		break;
    	}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.display_cfg_edit_fragment_notif, null);
        
        mListView = (ListView) view.findViewById(R.id.dcefn_listview);
        
        // Passing true puts the text label before the preview image in each row.
        mAdapter = new DisplayCfgEditFragmentPopupsAdapter(inflater.getContext(), true, getDisplayConfigurationType());
        
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setAdapter(mAdapter);
        
        rebuildAllPagesAndBitmaps();
        
        return view;
    }
    
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	final DisplayPage displayPage = mAdapter.getItem(position);

        	// Placeholder rows carry "trigger_unassigned" and go straight to page selection;
        	// assigned rows first show a menu.
        	if (displayPage.getCustom("trigger_unassigned") != null) {
        		DisplayPreCfgPageListActivity.launchActivity(getActivity(), 
						getDisplayConfigurationType(), 
						displayPage.getCustom("trigger"), 
						DISPLAY_NEW_POPUP_REQUEST_CODE);
        	} else {
        		// The array order defines the indices handled in onOptionSelected: 0 select, 1
        		// edit, 2 unassign.
        		UserRequest.Option[] menuOptions = new UserRequest.Option[] {
            			new UserRequest.Option(R.drawable.ic_action_favorite, R.string.display_dlg_set_popup_option_select),
            			new UserRequest.Option(R.drawable.ic_action_settings, R.string.display_dlg_set_popup_option_edit),
            			new UserRequest.Option(R.drawable.ic_action_remove, R.string.display_dlg_set_popup_option_unassign),
            	};
            	UserRequest.requestOptions(getActivity(), 0, R.string.display_dlg_set_popup_title, menuOptions, new UserRequest.OptionListener() {
            		@Override
            		public void onOptionSelected(int which) {
            			// Fetched when the option is chosen, not when the row was tapped.
            			DisplayConfiguration displayConfiguration = getDisplayConfiguration();
            			DisplayCfgDataStore ds = getDisplayConfigurationDataStore();
            			switch (which) {
						case 0:
							DisplayPreCfgPageListActivity.launchActivity(getActivity(), 
									getDisplayConfigurationType(), 
									displayPage.getCustom("trigger"), 
									DISPLAY_NEW_POPUP_REQUEST_CODE);
							break;
						case 1:
							DisplayPageEditActivity.launchActivity(getActivity(), 
									getDisplayConfigurationType(), 
									displayPage, 
									DISPLAY_EDIT_POPUP_REQUEST_CODE);
							break;
						case 2:
							// Unassigning deletes the page by its index, so the next rebuild shows
							// a placeholder for that trigger. Here the save runs before the
							// rebuild, so any tag clean-up the rebuild does is not part of this
							// save.
							displayConfiguration.removePage(displayPage.getPageIndex());
							
							ds.saveConfiguration(displayConfiguration);
							
							rebuildAllPagesAndBitmaps();
							break;
						default:
							throw new AssertionError("Unexpected option index " + which);
						}
            		}
            	});
        	}
        	
        }
    };

    /**
     * For each popup trigger, scans every page for a "trigger" tag equal to the trigger's string.
     * The first hidden match becomes that trigger's row. Visible matches and later hidden matches
     * have their tag cleared, which changes the configuration in memory. For example, if hidden
     * pages 2 and 5 both carry trigger X, page 2 is listed and page 5 loses its tag. Triggers with
     * no match get a fresh placeholder page that is never added to the configuration.
     */
    public void rebuildAllPagesAndBitmaps() {
    	DisplayConfiguration displayConfiguration = getDisplayConfiguration();
    	
    	L.d("rebuildAllPagesAndBitmaps", displayConfiguration.getPageCount(), "pages");
    	
    	mDisplayPages.clear();
        // Decoded once per rebuild and shared by all placeholders. Because they already have a
        // bitmap, the adapter never renders them.
        Bitmap notif = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_action_new); 
        
        for (DisplayTrigger trigger : DisplayTrigger.values()) {
        	String triggerStr = trigger.toString();
        	if (trigger.isPopup()) {
        		DisplayPage foundPage = null;
        		for (DisplayPage page : displayConfiguration.getPages()) {
        			if (triggerStr.equals(page.getCustom("trigger"))) {
        				if (!page.isHidden()) {
        					L.e("rebuildAllPagesAndBitmaps visible page found with trigger", trigger, "Cleaning");
        					page.setCustom("trigger", null);
        				} else if (foundPage != null) {
        					L.e("rebuildAllPagesAndBitmaps multiple pages found with trigger", trigger, "Cleaning");
        					page.setCustom("trigger", null);
        				} else {
        					foundPage = page;
        					// The readable trigger name becomes the page comment, which the
        					// adapter shows as the bold first line.
        					foundPage.setComment(DisplayValueResourceMapper.toString(getActivity(), trigger));
        				}
            		}
            	}
        		
        		if (foundPage != null) {
        			// Clears the marker so a real page is never treated as a placeholder when
        			// tapped.
        			foundPage.setCustom("trigger_unassigned", null);
            		mDisplayPages.add(foundPage);
        		} else {
        			DisplayPage unassigned = new DisplayPage();
            		unassigned.setBitmap(notif);
            		unassigned.setCustom("trigger", triggerStr);
            		unassigned.setComment(DisplayValueResourceMapper.toString(getActivity(), trigger));
            		unassigned.setCustom("trigger_unassigned", triggerStr);
            		mDisplayPages.add(unassigned);
        		}
        		
        	}
        }

        // Replaces the adapter's contents with the rows just built.
        mAdapter.refresh(mDisplayPages);
    }
    
}
