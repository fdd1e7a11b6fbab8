/*
 * Decodes 8-byte device-specific ANT data pages from a tyre pressure sensor into packets and
 * forwards each one that decodes to the parent. One Decoder is reused across pages and guarded by
 * a lock object, while the parent supplies the Handler used for the channel.
 */
package com.ralrevio.connector.conn.profiles;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.tyrepressure.ANTTyrePressurePacket;

public class ANTCustomPccTyrePressure extends ANTCustomPcc {
	
    @NonNull
    private final static Logger L = new Logger("ANTCustomPccTyrePressure");

    @NonNull
	@Override
	protected String TAG() {
		return L.getTag();
	}

    @NonNull
    private final Parent mParent;

    @NonNull
    protected Parent getParent() {
        return mParent;
    }

    @NonNull
	@Override
	protected Handler getThread() {
		return mParent.getThread();
	}

    public ANTCustomPccTyrePressure(@NonNull Parent parent, @NonNull ANTSensorConnectionParams params, 
    		@NonNull AntPluginPcc.IDeviceStateChangeReceiver iDeviceStateChangeReceiver) {
        super(iDeviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(params), "ANTCustomPccTyrePressure");
        mParent = parent;
	}

	@Override
    protected void onANTDataPageDeviceSpecific(@NonNull byte[] antDataPayload) {
		if (antDataPayload.length != 8) {
			L.e("onANTDataPageDeviceTypeSpecific invalid length", antDataPayload.length);
		} else {
			final Packet pkt;
			// The shared decoder is reset and read under the lock so two pages arriving at once
			// cannot interleave. The parent is called after the lock is released, so its handling
			// never runs while holding it.
			synchronized (ML) {
				ML.decoder.reset(antDataPayload);
				pkt = ANTTyrePressurePacket.create(ML.decoder);
			}
			if (pkt == null) {
				L.w("onANTDataPageDeviceTypeSpecific decode FAILED", ToString.obj(antDataPayload));
			} else { 
				getParent().onPacket(pkt);
			}
		}
	}
    
    /**
     * Groups the state that may only be touched while synchronized on ML; the empty array is a
     * placeholder that each reset replaces.
     */
    private static class MustLock {
    	@NonNull
    	final Decoder decoder = new Decoder(new byte[0]);
    }
    
    @NonNull
    private final MustLock ML = new MustLock();

}
