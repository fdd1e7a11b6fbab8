/*
 * Gives SessionStateControl implementations a CharacteristicHelper whose listener clearing and
 * packet handling do nothing; being abstract, it leaves the SessionStateControl methods to a
 * subclass.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.packets.Packet;

public abstract class SessionStateControlHelper extends CharacteristicHelper 
	implements SessionStateControl {
	
	private final static Logger L = new Logger("SessionStateControlHelper");	
	
	public SessionStateControlHelper(Observer observer) {
  	super(observer);
  }
  
  //
  // CharacteristicHelper
  //
	
	@Override
	protected void clearListeners() {
	}

	/**
	 * Drops every packet, of any type.
	 */
	@Override
	public void processPacket(@NonNull Packet packet) {
	}
		
}
