/*
 * Hosts the gear-list fragment: launch packs the app token, sensor id and front/rear gear type
 * into the intent, and onCreate reads them back and places a fragment built from them into the
 * layout's container.
 */
package com.ralrevio.support.cfg.bike.gear;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.support.R;

public class StdBikeGearCfgListActivity extends Activity {
    
    public static void launch(Activity activity, String appToken, int sensorId, GearSelection.GearType gearType) {
        Intent intent = new Intent(activity, StdBikeGearCfgListActivity.class);
        
        intent.putExtra("appToken", appToken);
        intent.putExtra("sensorId", sensorId);
        // The gear type travels as a Serializable, which is why gearType() reads it with
        // getSerializableExtra and a cast.
        intent.putExtra("gearType", gearType);
        
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.std_bike_gear_cfg_builder_activity);
                
        // A new fragment is built on every onCreate, including a recreated activity, and replace
        // swaps out whatever the container held.
        StdBikeGearCfgListFragment fragment = StdBikeGearCfgListFragment.create(appToken(), sensorId(), gearType());
        
        FragmentTransaction transaction =  getFragmentManager().beginTransaction();
        transaction.replace(R.id.sbgcla_fragment, fragment, null);
        transaction.commit();
    }
    
    private GearSelection.GearType gearType() {
        return (GearSelection.GearType) getIntent().getSerializableExtra("gearType");
    }
    
    private int sensorId() {
        // Returns -1 when the intent carries no sensor id.
        return getIntent().getIntExtra("sensorId", -1);
    }
    
    private String appToken() {
        return getIntent().getStringExtra("appToken");
    }
}
