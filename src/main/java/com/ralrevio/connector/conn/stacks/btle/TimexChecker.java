/*
 * Finds a device through an external Android service instead of a radio scan. startDiscovery binds
 * to that service by explicit component. On connection the client registers its reply Messenger
 * and asks for the device address, and the reply handler turns a valid address into a
 * BluetoothDevice. That device is reported through the abstract callback and re-reported by the
 * poller while bound. mContext doubles as the started flag, and stopDiscovery unregisters,
 * unbinds, and clears the device and the poller.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;

abstract class TimexChecker {
    
    /**
     * Request and reply codes carried in Message.what; IncomingHandler uses the same codes to
     * recognise replies from the bound service.
     */
    private final static int IDE_BTS_MSG_REGISTER_CLIENT      = 111;
    private final static int IDE_BTS_MSG_UNREGISTER_CLIENT    = 112;
    private final static int IDE_BTS_MSG_GET_ADDRESS          = 113;
	
	@NonNull
	private static final Logger L = new Logger("TimexChecker");
	
	/**
	 * Fixed name reported with the device, since only an address is read from the service reply.
	 */
	private static final String DEVICE_NAME = "RUNx50 abcd";
	
	private class IncomingHandler extends Handler {
		
		public IncomingHandler(@NonNull String owner) {
			super(owner);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// Replies arrive here because each outgoing request sets replyTo to
			// mIncomingMessenger. An unregister message from the service ends discovery on this
			// side too.
			switch (msg.what) { 
			case IDE_BTS_MSG_UNREGISTER_CLIENT:
				L.i("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
				stopDiscovery();
				break;
			case IDE_BTS_MSG_GET_ADDRESS:
				L.i("handleMessage IDE_BTS_MSG_GET_ADDRESS");
				try {
					// Reply to the GET_ADDRESS request sent in onServiceConnected
					Bundle data = msg.getData();
					String deviceAddr = data.getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
					// An invalid or missing address is ignored with nothing reported. A null
					// adapter from getDefaultAdapter ends in the catch below.
					if (BluetoothAdapter.checkBluetoothAddress(deviceAddr)) {
						BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
						mTimexDevice = btAdapter.getRemoteDevice(deviceAddr);
						onTimexDiscovered(DEVICE_NAME, mTimexDevice);
					} 
				} catch (Exception e) {
					L.e("handleMessage Exception", e.getMessage());
					e.printStackTrace();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}//end switch
	    }//end method 
	}//end inner class
	
	/**
	 * Non-null only after a successful bind and until stopDiscovery. Because of that, a failed
	 * bind can simply be retried, and stopDiscovery uses this context to unbind.
	 */
	private Context mContext;
	
	/**
	 * Messenger for receiving replies from the service
	 */
	private final Messenger mIncomingMessenger = new Messenger(new IncomingHandler("Timex")) ; 
	
	/**
	 * Re-reports the discovered Timex device every second while discovery runs
	 */
	private final RunPoller mPoller = RunPoller.main(1000, "TimexChecker", new Runnable() {
		@Override
		public void run() {
			if (mTimexDevice != null) {
				onTimexDiscovered(DEVICE_NAME, mTimexDevice);
			}
		}});
	
	/**
	 * Written by the reply handler and cleared by stopDiscovery; the poller reports only while it
	 * is set.
	 */
	BluetoothDevice mTimexDevice;
	
	/**
	 * Messenger for communicating with the Service.
	 */
	private Messenger mTimexConnectedService = null; 
	
	/**
	 * Class for interacting with the main interface of the TimexConnected Android service  
	 */
	private final ServiceConnection mTimexConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			L.i("onServiceConnected");
			
			mTimexConnectedService = new Messenger(service);
			try {
				// Registration is sent before the address request so the service already holds the
				// reply target. A RemoteException skips any send not yet made.
				Message msg = Message.obtain(null, IDE_BTS_MSG_REGISTER_CLIENT);
				msg.replyTo = mIncomingMessenger;
				mTimexConnectedService.send(msg);
				
				msg = Message.obtain(null, IDE_BTS_MSG_GET_ADDRESS);
				msg.replyTo = mIncomingMessenger;
				mTimexConnectedService.send(msg);
			} catch (RemoteException e) {
				L.e("onServiceConnected RemoteException", e.getMessage());
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			L.e("onServiceDisconnected");
			// With this cleared, stopDiscovery skips the unregister message but still unbinds.
			mTimexConnectedService = null;
		}
	};
	
	protected abstract void onTimexDiscovered(@NonNull String name, @NonNull BluetoothDevice bluetoothDevice);
	
	void startDiscovery(Context context) {
		if (mContext == null) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
			intent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
			
			boolean bindOK = false;
			
			try {
				// BIND_AUTO_CREATE starts the service if it is not running. A thrown exception
				// leaves bindOK false, so mContext stays null.
				bindOK = context.bindService(intent, mTimexConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				L.e("startDiscovery Exception", e.getMessage());
				e.printStackTrace();
			}
			
			if (bindOK) {
				L.i("startDiscovery bindService OK");
				mContext = context;
				mPoller.start();
			} else {
				L.w("startDiscovery bindService NOK");
			}
		} else {
			L.i("startDiscovery already started");
		}	
	}
	
	void stopDiscovery() {
		if (mContext != null) {
			if (mTimexConnectedService != null) {
				try {
					Message msg = Message.obtain(null, IDE_BTS_MSG_UNREGISTER_CLIENT);
					msg.replyTo = mIncomingMessenger;
					mTimexConnectedService.send(msg);
				} catch (RemoteException e) {
					L.e("stopDiscovery RemoteException", e.getMessage());
					e.printStackTrace();
				}
			}
			L.i("stopDiscovery OK");
			// Unbinding and clearing the state happen even when the unregister send failed, so a
			// later startDiscovery binds afresh.
			mContext.unbindService(mTimexConnection);
			mContext = null;
			mTimexDevice = null;
			mPoller.stop();
		} else {
			L.i("stopDiscovery already stopped");
		}
	}

}
