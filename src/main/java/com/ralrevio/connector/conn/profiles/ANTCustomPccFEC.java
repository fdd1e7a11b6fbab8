/*
 * Decodes device-specific ANT data pages from a fitness equipment channel into packets and hands
 * each decoded packet to the parent. The parent also supplies the Handler that the base channel
 * class runs on.
 */
package com.ralrevio.connector.conn.profiles;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECPacket;

public class ANTCustomPccFEC extends ANTCustomPcc {
	
    @NonNull
    private final static Logger L = new Logger("ANTCustomPccFEC");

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

    public ANTCustomPccFEC(@NonNull Parent parent, @NonNull ANTConnectionParams params, @NonNull AntPluginPcc.IDeviceStateChangeReceiver iDeviceStateChangeReceiver) {
        super(iDeviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(params), "ANTCustomPccFEC");
        mParent = parent;
	}

	@Override
    protected void onANTDataPageDeviceSpecific(@NonNull byte[] antDataPayload) {
		// Only 8-byte payloads are decoded; any other length is logged and dropped without
		// reaching the parent.
		if (antDataPayload.length != 8) {
			L.e("onANTDataPageDeviceTypeSpecific invalid length", antDataPayload.length);
		} else {
			// A new Decoder is made for each call, so no decoder state is shared between payloads
			// and no lock is needed here, unlike the tyre pressure variant.
			final Decoder decoder = new Decoder(antDataPayload);
			final Packet pkt = FECPacket.create(decoder);
			// A null result means the page could not be decoded; the raw bytes are logged and
			// nothing is forwarded.
			if (pkt == null) {
				L.w("onANTDataPageDeviceTypeSpecific decode FAILED", ToString.obj(antDataPayload));
			} else { 
				getParent().onPacket(pkt);
			}
		}
	}
    
	@Override
	public String toString() {
		return "ANTCustomPccFEC []";
	}

}
