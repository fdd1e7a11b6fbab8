/*
 * Shows one editable row per gear for the sensor and front/rear type given in the arguments.
 * onCreateView loads the gear set from StdCfgManager; add, remove and each row's up/down change
 * edit that in-memory object and then save it back through the manager. refreshView rebuilds the
 * rows from the in-memory object on each resume and whenever the listener, active only between
 * onStart and onStop, reports a change for the same sensor and matching gear type. The object must
 * be loaded in onCreateView before onResume and the click handlers use it.
 */
package com.ralrevio.support.cfg.bike.gear;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.StdIntegerUpDownView;

public class StdBikeGearCfgListFragment extends StdFragment {
    
    private static final Logger L = new Logger("StdBikeGearCfgListFragment");
    
    /**
     * The three values go into the arguments bundle, and the private getters read them back.
     */
    public static StdBikeGearCfgListFragment create(@Nullable String appToken, int sensorId, @NonNull GearSelection.GearType gearType) {
        StdBikeGearCfgListFragment fragment = new StdBikeGearCfgListFragment();
        
        Bundle args = new Bundle();
        args.putString("appToken", appToken);
        args.putInt("sensorId", sensorId);
        args.putSerializable("gearType", gearType);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @NonNull
    public StdCfgManager cfg() {
        return StdCfgManager.get();
    }
    
    private StdBikeGearCfg mStdBikeGearCfg;
    
    private LinearLayout mList;

    public int getLayoutId() {
        return R.layout.std_bike_gear_cfg_builder_fragment;
    }
    
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        
        mList = (LinearLayout) view.findViewById(R.id.sbgcbf_list);
        
        view.findViewById(R.id.sbgcbf_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save runs whether or not addGear accepted the gear; the rows are not rebuilt
                // here but in refreshView.
                mStdBikeGearCfg.addGear();
                save();
            }
        });
        
        view.findViewById(R.id.sbgcbf_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStdBikeGearCfg.removeGear();
                save();
            }
        });
        
        // Loaded once per view creation; refreshView renders this object and never reloads it from
        // the manager.
        mStdBikeGearCfg = cfg().getSensorStdBikeGearCfg(getAppToken(), getSensorId(), getGearType());
        
        return view;
    }
    
    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();
        refreshView();
    }
    
    @Override
    public void onStart() {
        L.i("onStart");
        super.onStart();
        mStdCfgManagerListener.start(getActivity());
    }
    
    @Override
    public void onStop() {
        L.i("onStop");
        super.onStop();
        mStdCfgManagerListener.stop();
    }
    
    @Nullable
    private String getAppToken() {
        return getArgumentsNonNull().getString("appToken");
    }
    
    @Nullable
    private GearSelection.GearType getGearType() {
        return (GearSelection.GearType) getArgumentsNonNull().getSerializable("gearType");
    }
    
    private void refreshView() {
        View view = getView();
        
        // No view exists before onCreateView or after the view is destroyed, so the rebuild is
        // skipped.
        if (view == null) {
            L.e("refreshView no view");
            return;
        }
        
        Context context = view.getContext();
        
        // Every row is thrown away and recreated, each with its own listener bound to its index.
        mList.removeAllViews();

        int gearCount = mStdBikeGearCfg.getGearCount();
        for (int gearIndex=0; gearIndex<gearCount; gearIndex++) {
            int toothCount = mStdBikeGearCfg.getToothCount(gearIndex);
            final int finalGearIndex = gearIndex;
            StdBikeGearCfgItem item = new StdBikeGearCfgItem(context, gearIndex, toothCount, new StdIntegerUpDownView.Listener() {
                @Override
                public void onChange(int newScaledValue) {
                    L.i("onChange", finalGearIndex, newScaledValue);
                    // A rejected value has already been restored inside the gear set, so
                    // rebuilding resets the control; e.g. front [34, 50] with gear 0 set to 50 is
                    // not ascending and the row shows 34 again.
                    if (mStdBikeGearCfg.setGearToothCount(finalGearIndex, newScaledValue)) {
                        save();
                    } else {
                        refreshView();
                    }
                }
            });
            mList.addView(item);
        }
    }
    
    private void save() {
        cfg().setSensorStdBikeGearCfg(getAppToken(), getSensorId(), getGearType(), mStdBikeGearCfg);
    }
    
    private int getSensorId() {
        return getArgumentsNonNull().getInt("sensorId");
    }
    
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        
        @Override
        protected void onSensorCfgChanged(@Nullable String appToken, int sensorId, @NonNull StdCfgManager.StdSensorCfgType sensorCfgType) {
            // Only the sensor id is compared; the app token is logged but not checked.
            if (sensorId != getSensorId()) return;
            
            GearSelection.GearType gearType = getGearType();
            
            // A change refreshes the list only when its type matches this fragment's gear type,
            // FRONT_GEAR_CFG with FRONT or REAR_GEAR_CFG with REAR.
            if ((sensorCfgType == StdCfgManager.StdSensorCfgType.FRONT_GEAR_CFG) && (gearType == GearSelection.GearType.FRONT)) {
                L.i("onSensorCfgChanged", appToken, sensorId, sensorCfgType);
            } else if ((sensorCfgType == StdCfgManager.StdSensorCfgType.REAR_GEAR_CFG) && (gearType == GearSelection.GearType.REAR)) {
                L.i("onSensorCfgChanged", appToken, sensorId, sensorCfgType);
            } else {
                return;
            }
            
            refreshView();
        }
    };
}
