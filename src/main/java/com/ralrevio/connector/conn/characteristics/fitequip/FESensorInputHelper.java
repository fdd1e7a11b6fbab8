/*
 * Pushes heart rate and cadence values to fitness equipment. Each value is encoded with
 * GCSensorInputCodec and written through executeWriteCommand, and the caller gets back only
 * whether the write was issued. The FESensorInput capability is registered on connect. The class
 * keeps no listeners and handles no incoming packets, so clearListeners and processPacket are
 * empty.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FESensorInput;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCSensorInputCodec;

public class FESensorInputHelper extends ControlPointHelper implements FESensorInput {

    private static final Logger log = new Logger("FESensorInputHelper");
	
	public FESensorInputHelper(Observer observer) {
		// Delegates with a null characteristic type.
		this(observer, null);
	}

	public FESensorInputHelper(Observer observer, BTLECharacteristic.Type charType) {
		super(observer, charType);
	}
	
	@Override
	protected void clearListeners() {
	}

	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();
		registerCapability(Capability.CapabilityType.FESensorInput);
	}

	@Override
    public boolean sendHeartrate(int bpm) {
		log.i("sendHeartrate", bpm);
		byte[] cmd = GCSensorInputCodec.encodeSendHeartrateReq(bpm);
		// The packet type passed alongside the bytes identifies which command this write is.
		return executeWriteCommand(cmd, Packet.Type.GCSendHeartratePacket).success();
	}

	@Override
    public boolean sendHeartrateCadence(int bpm, int rpm) {
		log.i("sendHeartrateCadence", bpm, rpm);
		byte[] cmd = GCSensorInputCodec.encodeSendHeartrateCadenceReq(bpm, rpm);
		// Heart rate and cadence go out together in one request rather than as two writes.
		return executeWriteCommand(cmd, Packet.Type.GCSendHeartrateCadencePacket).success();
	}

	@Override
    public boolean sendCadence(int rpm) {
		log.i("sendCadence", rpm);
		byte[] cmd = GCSensorInputCodec.encodeSendCadenceReq(rpm);
		return executeWriteCommand(cmd, Packet.Type.GCSendCadencePacket).success();
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		// no packets are handled here
	}
}
