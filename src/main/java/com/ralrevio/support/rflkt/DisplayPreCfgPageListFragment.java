/*
 * Shows the preconfigured pages for the host activity's configuration type and returns the one the
 * user taps. onCreateView loads the matching bundled configuration from a raw resource into the
 * list adapter. The click listener then sends the chosen page back as JSON together with the
 * caller's extra string and finishes the host.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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

public class DisplayPreCfgPageListFragment extends Fragment {
    
    private static final String TAG = "DisplayPreCfgPageListFragment";

    private static final Logger L = new Logger(TAG);
    
    public static final int DISPLAY_LAYOUT_SELECTION_REQUEST_CODE = 23;
    
    private ListView mListView;
    
    private DisplayCfgEditFragmentPopupsAdapter mAdapter;
    
    /**
     * The host must be a DisplayPreCfgPageListActivity; the type comes from that activity's launch
     * intent.
     */
    public DisplayCfgType getDisplayConfigurationType() {
        final DisplayPreCfgPageListActivity activity = (DisplayPreCfgPageListActivity) getActivity();
        return activity.getDisplayConfigurationType();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {        
        final View view = inflater.inflate(R.layout.display_pre_cfg_page_list_fragment, null);
        
        mListView = (ListView) view.findViewById(R.id.dpcplf_list);
        // The adapter is attached to the list first and filled afterwards through refresh.
        mAdapter = new DisplayCfgEditFragmentPopupsAdapter(inflater.getContext(), false, getDisplayConfigurationType());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        
        DisplayConfiguration displayConfiguration;
        
        DisplayCfgType displayCfgType = getDisplayConfigurationType();
        // Each configuration type has its own bundled page set; a type with no case here fails
        // with an AssertionError.
        switch (displayCfgType) {
        case ECHO:
            displayConfiguration = DisplayConfiguration.fromRawResource(inflater.getContext().getResources(), R.raw.display_cfg_echo_preconfigured);
            break;
        case RFLKT:
            displayConfiguration = DisplayConfiguration.fromRawResource(inflater.getContext().getResources(), R.raw.display_cfg_rflkt_preconfigured);
            break;
        case TIMEX:
            displayConfiguration = DisplayConfiguration.fromRawResource(inflater.getContext().getResources(), R.raw.display_cfg_timex_preconfigured);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + displayCfgType);
        }
        
        mAdapter.refresh(displayConfiguration.getPages());
        
        return view;
    }
    
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            L.i("mAdapterListener onClicked");
            
            final DisplayPage displayPage = mAdapter.getItem(position);
            
            // The tapped row's page is serialised to JSON and returned under
            // SELECTED_PAGE_JSON_KEY.
            final String notificationJSON = displayPage.toJson().toString();
            
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(DisplayPreCfgPageListActivity.SELECTED_PAGE_JSON_KEY, notificationJSON); 
            // The extra string given to launchActivity is copied back unchanged, so the caller
            // receives it alongside the page.
            returnIntent.putExtra("extra", getActivity().getIntent().getStringExtra("extra"));
            final Activity ac = getActivity();
            ac.setResult(Activity.RESULT_OK, returnIntent);
            // The host finishes right after RESULT_OK is set, so a single tap both chooses a page
            // and closes the list.
            ac.finish();
        }
    };
}
