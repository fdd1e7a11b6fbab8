/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in for the Bike Speed Distance plugin access. Each subscribe keeps its receiver; values come only from the caller playing the device. */
public class AntPlusBikeSpeedDistancePcc extends AntPlusLegacyCommonPcc {

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    IRawSpeedAndDistanceDataReceiver mRawSpeedAndDistanceDataReceiver;

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        mRawSpeedAndDistanceDataReceiver = receiver;
    }

    private AntPlusBikeSpeedDistancePcc() {
    }

    /**
     * searchProximityThreshold and isSpdCadCombinedSensor are ignored and no search runs, unlike
     * the ANT+ plugin, which uses them to choose the sensor it connects to.
     */
    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor,
                                     IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        requestAccess(context, antDeviceNumber, new AntPlusBikeSpeedDistancePcc(), resultReceiver, stateReceiver);
    }
}
