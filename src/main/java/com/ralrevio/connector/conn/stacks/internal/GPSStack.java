/*
 * Readiness comes from the system LocationManager each time it is asked. The base stack's
 * discovery reports the GPS params that getParams builds anew on every start.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stack of the phone's GPS receiver. Discovery finds its one GPSConnectionParams.
 */
public class GPSStack extends FixedParamsStack {

    @NonNull
    private static final Logger L = new Logger("GPSStack");

    public GPSStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer, NetworkType.GPS);
    }

    /**
     * Not supported without a GPS provider, not enabled while the user has location turned off.
     */
    @NonNull
    public static HardwareConnectorState getHardwareState(@NonNull Context context) {
        // Static so the state can be read without a stack; a missing location service counts as
        // not supported.
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }
        // The provider is checked to exist before asking whether it is enabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return HardwareConnectorState.HARDWARE_NOT_ENABLED;
        }
        return HardwareConnectorState.HARDWARE_READY;
    }

    @NonNull
    @Override
    protected Collection<ConnectionParams> getParams() {
        final Collection<ConnectionParams> params = new ArrayList<>();
        // create may return null; the list is then empty, and discovery still reports SUCCESS with
        // nothing found.
        final GPSConnectionParams gpsConnectionParams = GPSConnectionParams.create(mContext, 1000L, 0.0F, 20.0F, 0, false);
        if (gpsConnectionParams != null) params.add(gpsConnectionParams);
        return params;
    }

    @NonNull
    @Override
    public HardwareConnectorState getHardwareState() {
        // This override makes the base stack's discovery and isEnabled follow the location setting
        // each time.
        return getHardwareState(mContext);
    }

    @NonNull
    @Override
    protected Logger L() {
        // The base stack logs through L(), so its messages carry the GPSStack name.
        return L;
    }
}
