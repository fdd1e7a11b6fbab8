/*
 * Forwards raw ANT packets to listeners: each RawAntPacket registers the RawAnt capability and is
 * passed to every registered listener on the calling thread, while other packet types are ignored.
 */
package com.ralrevio.connector.conn.characteristics.ant;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ant.RawAnt;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.ant.RawAntPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RawAntHelper extends CharacteristicHelper implements RawAnt {

	@NonNull
	final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

	public RawAntHelper(@NonNull Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(@NonNull Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		case RawAntPacket:
			registerCapability(Capability.CapabilityType.RawAnt);
			RawAntPacket rawAntPacket = (RawAntPacket) packet;
			notifyRawAntPacket(rawAntPacket);

		default:
			break;
		}
	}

	/**
	 * Iterates the copy-on-write set, so a listener may add or remove listeners during its
	 * callback without ConcurrentModificationException.
	 */
	private void notifyRawAntPacket(@NonNull AntPacket packet) {
		for (Listener listener : mListeners) {
			listener.onRawAntPacket(packet);
		}
	}

	@Override
	public void removeListener(@NonNull Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

}
