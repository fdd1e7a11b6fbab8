/*
 * Builds one row of the gear list: it inflates the row layout into itself, labels it with the
 * one-based gear number, shows the tooth count in an up/down control and gives that control the
 * caller's listener, so edits go straight back to the row's builder.
 */
package com.ralrevio.support.cfg.bike.gear;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevio.support.R;
import com.ralrevio.support.view.StdIntegerUpDownView;

@SuppressLint("ViewConstructor")
public class StdBikeGearCfgItem extends LinearLayout {
    
    public StdBikeGearCfgItem(Context context, int gearIndex, int toothCount, 
            @NonNull StdIntegerUpDownView.Listener listener) 
    {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.std_bike_gear_cfg_builder_item, this, true);
        
        TextView text = (TextView) findViewById(R.id.sbgcbi_text);
        StdIntegerUpDownView value = (StdIntegerUpDownView) findViewById(R.id.sbgcbi_value);
        
        text.setText("Gear #" + (gearIndex + 1));
        value.setValue(toothCount);
        value.setListener(listener);
    }
}
