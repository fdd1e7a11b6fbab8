/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in for the Stride SDM plugin access. Each subscribe keeps its receiver; values come only from the caller playing the device. */
public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    IStrideCountReceiver mStrideCountReceiver;
    IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver;
    IInstantaneousSpeedReceiver mInstantaneousSpeedReceiver;
    IDistanceReceiver mDistanceReceiver;

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        mStrideCountReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        mInstantaneousCadenceReceiver = receiver;
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        mInstantaneousSpeedReceiver = receiver;
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        mDistanceReceiver = receiver;
    }

    private AntPlusStrideSdmPcc() {
    }

    /**
     * searchProximityThreshold is ignored and no device search runs, unlike the ANT+ plugin, which
     * uses the threshold to limit its search to nearby sensors.
     */
    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        requestAccess(context, antDeviceNumber, new AntPlusStrideSdmPcc(), resultReceiver, stateReceiver);
    }
}
