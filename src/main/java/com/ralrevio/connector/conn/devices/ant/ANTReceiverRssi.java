/*
 * Subscribes a single signal-strength receiver on either kind of ANT+ plugin connection and passes
 * readings on to the subclass through onRssi, dropping any that a rate reducer reports as too
 * soon.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.RateReducer;

import java.util.EnumSet;

public abstract class ANTReceiverRssi {
    
    protected abstract void onRssi(int rssi);
    
    @NonNull
    protected abstract String TAG();
    
    @NonNull
    private final AntPlusCommonPcc.IRssiReceiver mRssiReceiver = new AntPlusCommonPcc.IRssiReceiver() {

        @NonNull
        final RateReducer mRateReducerRssi = new RateReducer(5 * 1000);
        
        @Override
        public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi) {
            // Dropped readings are neither logged nor passed to onRssi.
            if (mRateReducerRssi.tooSoon())
                return;
            Log.v(TAG(), "<< PCC onRssiData", rssi);
            onRssi(rssi);
        }
    };
    
    
    /**
     * Both branches pass the same receiver object. Unlike device-info registration there is no
     * capability check, and an unknown class is only logged.
     */
    void registerForRssiUpdates(@NonNull AntPluginPcc antPlusDevicePcc) {
        
        if (antPlusDevicePcc instanceof AntPlusCommonPcc) {
            Log.d(TAG(), ">> PCC AntPlusCommonPcc subscribeRssiEvent");
            AntPlusCommonPcc commonPcc = (AntPlusCommonPcc)antPlusDevicePcc;
            commonPcc.subscribeRssiEvent(mRssiReceiver);
        } else if (antPlusDevicePcc instanceof AntPlusLegacyCommonPcc) {
            Log.d(TAG(), ">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
            AntPlusLegacyCommonPcc legacyCommonPcc  = (AntPlusLegacyCommonPcc)antPlusDevicePcc;
            legacyCommonPcc.subscribeRssiEvent(mRssiReceiver);
        } else {
            Log.e(TAG(), "registerForRssiUpdates unexpected class", antPlusDevicePcc.getClass().getSimpleName());
        }
    }
}
