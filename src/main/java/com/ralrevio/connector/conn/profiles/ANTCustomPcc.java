/*
 * ANTCustomPcc adapts an ANTChannelManagerDevice to the AntPlusCommonPcc API so that subclasses
 * receive decoded pages the same way plugin PCCs do. requestAccess creates the channel manager on
 * the subclass's Handler, and mANTChannelManagerDeviceParent routes each received page by
 * category. Common pages go to the subscribed battery, manufacturer or product receivers, while
 * device-specific and manufacturer-specific pages go to subclass hooks. Outgoing acknowledged data
 * passes through ANTCmdQueue, and its outcome returns through onSendAcknowledgedDataResult. The
 * receivers and the manager live in ML and are touched only under its lock; requestAccess must
 * come before sends or broadcasts, and releaseAccess clears the manager so access can be requested
 * again.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.devices.ant.ANTCmdQueue;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonBattStatus;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonManufacturerInfo;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonProductInfo;
import com.ralrevio.connector.util.CmdQueue;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Wrapper around ANTChannelManagerDevice.
 */
public abstract class ANTCustomPcc extends AntPlusCommonPcc {

	/**
	 * For PCCs that decode their pages into packets themselves: takes the packets, and gives the
	 * thread the PCC runs on.
	 */
	public interface Parent {
		void onPacket(@NonNull Packet packet);

		@NonNull
		Handler getThread();
	}
	
    @NonNull
    private final String mLogTag;
	
    @NonNull
    private final ANTChannelCfg mANTChannelCfg;

	@NonNull
	private final AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver;
	
	/**
	 * Plugin messages are dropped, because data reaches this class through
	 * mANTChannelManagerDeviceParent instead.
	 */
	@Override
	protected void handlePluginEvent(Message msg) {
	}
	
    /**
     * The logger tag
     *
     * @return the tag
     */
    @NonNull
    protected abstract String TAG();

    /**
     * Get the thread to post to from the inheriting class
     *
     * @return the thread
     */
    @NonNull
    protected abstract Handler getThread();

	@Override
	protected final String getPluginPrintableName() {
		return TAG();
	}
	
	@Override
	protected int getRequiredServiceVersionForBind() {
		return 0;
	}

	/**
	 * No bind intent is given; the channel is opened by ANTChannelManagerDevice in requestAccess
	 * instead.
	 */
	@Nullable
	@Override
	protected Intent getServiceBindIntent() {
		return null;
	}

	public ANTCustomPcc(@NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, @NonNull ANTChannelCfg antChannelCfg, @NonNull String logTag) {
		mLogTag = logTag;
		mDeviceStateChangeReceiver = deviceStateChangeReceiver;
		mANTChannelCfg = antChannelCfg;
	}
	
    @NonNull
	private final ANTChannelManagerDevice.Parent mANTChannelManagerDeviceParent = new ANTChannelManagerDevice.Parent() {

		@Override
		public void onAntReceiveDataMessage(@NonNull byte[] dataMessage) {
			// The first payload byte is the page number, and fromPageNumber reduces it to a
			// category whose cases are labelled below; the raw number is still kept for the
			// common-page lookup.
			int dataPageInt = Decode.uint8(dataMessage[0]);
			int dataPage = ANTDataPage.ANTDataPageType.fromPageNumber(dataPageInt);
			switch (dataPage) {
			case 1: // common
				// The raw page number, not the category, is mapped onto the plugin's common-page
				// enum.
				CommonDataPage commonDataPage = AntPlusCommonPcc.CommonDataPage.getValueFromInt(dataPageInt);
				onAntReceiveCommonDataMessage(commonDataPage, dataMessage);
				break;
			case 0: // device specific
				onANTDataPageDeviceSpecific(dataMessage);
				break;
			case 3: // manufacturer specific
				onANTDataPageManufacturerSpecific(dataMessage);
				break;
			case 2:
			case 4:
				Log.v(TAG(), "<< ANTChannelManagerDevice onAntReceiveDataMessage (ignore)", 
						ANTDataPage.ANTDataPageType.toString(dataPage), Integer.valueOf(dataPageInt));
				break;
			default:
				break;
			}
		}

		@Override
		public void onRssiUpdate(int rssi) {
			// RSSI is forwarded with timestamp 0 and no event flags, and is dropped when no
			// receiver is subscribed.
			synchronized (ML) {
				if (ML.rssiReceiver != null) ML.rssiReceiver.onRssiData(0, EnumSet.noneOf(EventFlag.class), rssi);
			}
		}

		@Override
		public void onDeviceStateChanged(@NonNull DeviceState deviceState) {
			Log.v(TAG(), "<< ANTChannelManagerDevice onDeviceStateChanged", deviceState);
			mDeviceStateChangeReceiver.onDeviceStateChange(deviceState);
		}
		
		@Override
		public void onSendAcknowledgedDataResult(@NonNull Object cmdId, boolean result) {
			Log.ve(TAG(), result, "<< ANTChannelManagerDevice onANTSendAcknowledgedDataResult", Boolean.valueOf(result));
			// Completes the queued command with the same cmdId that sendReq sent, keyed by this
			// PCC instance.
			ANTCmdQueue.onCmdRsp(ANTCustomPcc.this, cmdId, result);
		}
	};
	
	protected abstract void onANTDataPageDeviceSpecific(@NonNull byte[] data);
	
	/**
	 * Default is a no-op, so manufacturer-specific pages are discarded unless a subclass overrides
	 * this.
	 */
	protected void onANTDataPageManufacturerSpecific(@NonNull byte[] data) {
		
	}
	
    /**
     * The data is dropped with an error log if requestAccess has not run yet or access was already
     * released.
     */
    protected void setBroadcastData(@NonNull byte[] data) {
    	synchronized (ML) {
    		if (ML.antChannelManager == null) {
    			Log.e(TAG(), "setBroadcast no channel manager");
    			return;
    		}
    		Log.v(TAG(), "setBroadcast", ToString.obj(data));
        	ML.antChannelManager.setBroadcastData(data);
    	}
	}

    @Override
    @NonNull
    public DeviceState getCurrentDeviceState() {
    	// SEARCHING is reported both before requestAccess and after releaseAccess, when no manager
    	// exists.
    	synchronized (ML) {
    		if (ML.antChannelManager != null) {
        		return ML.antChannelManager.getDeviceState();
        	} else {
        		return DeviceState.SEARCHING;
        	}
    	}
    }

    public boolean isAcknowledgedDataQueued(@NonNull Object cmdId) {
    	// The lookup is scoped to this instance, so equal cmdIds from other PCCs do not count.
    	return ANTCmdQueue.isQueued(this, cmdId);
    }

    @Override
    public void releaseAccess() {
    	synchronized (ML) {
    		if (ML.antChannelManager != null) {
    			Log.v(TAG(), "releaseAccess");
    			ML.antChannelManager.releaseAccess();
        		// Clearing the field lets a later requestAccess build a fresh manager; a second
        		// release only logs an error.
        		ML.antChannelManager = null;
    		} else {
    			Log.e(TAG(), "releaseAccess already released");
    		}
    	}
    }

    public void requestAccess(@NonNull Context context) {
    	Log.i(TAG(), "requestAccess");
    	synchronized (ML) {
    		// A second request without a release is refused, which keeps this instance at no more
    		// than one channel manager.
    		if (ML.antChannelManager != null) {
    			Log.e(TAG(), "requestAccess already requested - forgot to call releaseAccess");
    			return;
    		}
    		// getThread() is called here, so a subclass must be able to supply its Handler by the
    		// time requestAccess runs.
    		ML.antChannelManager = new ANTChannelManagerDevice(mANTChannelCfg, mANTChannelManagerDeviceParent, mLogTag, getThread());
    		ML.antChannelManager.requestAccess(context);
    	}
    }

    /**
     * A true result means only that the command was queued; the real outcome arrives later through
     * onSendAcknowledgedDataResult. A false result comes before queuing, when there is no manager
     * or the device is CLOSED, SEARCHING, DEAD or UNRECOGNIZED; all other states are allowed
     * through.
     */
    public boolean sendAcknowledgedData(@NonNull final Object cmdId, @NonNull final byte[] data) {
    	final String logTag = cmdId + " " + ToString.hex(data);
    	synchronized (ML) {
    		if (ML.antChannelManager == null) {
    			Log.e(TAG(), "sendAcknowledgedData no channel manager", logTag);
    			return false;
    		}
    		DeviceState deviceState = ML.antChannelManager.getDeviceState();
    		switch (deviceState) {
    		case CLOSED:
    		case SEARCHING:
    		case DEAD:
    		case UNRECOGNIZED:
    			Log.w(TAG(), "sendAcknowledgedData deviceState=" + deviceState, logTag);
    			return false;
    		default:
    			break;
    		}
    	}
    	Log.v(TAG(), ">> ANTCmdQueue sendAcknowledgedData", logTag);
    	ANTCmdQueue.addP2(new CmdQueue.Cmd(ANTCustomPcc.this, cmdId, null, null, 2000, 3) {
    		
			@Override
			@NonNull
			public CmdQueue.CmdSendResult sendReq() {
				Log.v(TAG(), "<< ANTCmdQueue sendAcknowledgedData", logTag);
				synchronized (ML) {
					if (ML.antChannelManager == null) {
		    			Log.e(TAG(), "sendAcknowledgedData no channel manager", logTag);
		    			return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
		    		}
					ANTChannelManagerDevice.ANTSendAcknowledgedDataResult antSendAcknowledgedDataResult = ML.antChannelManager.sendAcknowledgedData(cmdId, data);
					Log.v(TAG(), "sendAcknowledgedData", logTag, antSendAcknowledgedDataResult);
					// Only FAIL_BUSY maps to SEND_FAIL; not-connected, cancelled and any unlisted
					// result all map to SEND_FAIL_DONE.
					switch (antSendAcknowledgedDataResult) {
					case SUCCESS:
						return CmdQueue.CmdSendResult.SENT_OK;
					case FAIL_NOT_CONNECTED:
						return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
					case FAIL_BUSY:
						return CmdQueue.CmdSendResult.SEND_FAIL;
					case CANCELLED:
						return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
					default:
						return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
					}
				}
			}
		});
    	return true;
    }

	/**
	 * Groups every field that is shared between caller threads and channel callbacks; each read or
	 * write holds the monitor of ML.
	 */
	private class MustLock {
		@Nullable
		IRssiReceiver rssiReceiver = null;
		@Nullable
		IBatteryStatusReceiver batteryStatusReceiver = null;
		@Nullable
		IManufacturerIdentificationReceiver manufacturerIdentificationReceiver = null;
		@Nullable
		IProductInformationReceiver productInformationReceiver = null;
		@Nullable
		ANTChannelManagerDevice antChannelManager = null;
	}
	
	@NonNull
	private final MustLock ML = new MustLock();
	
	/**
	 * RSSI Event
	 * @return whether the event has been successfully subscribed to
	 */
	@Override
	public final boolean subscribeRssiEvent(IRssiReceiver receiver) {
		// Replaces any earlier receiver; passing null unsubscribes, because every dispatch path
		// checks for null. The result is always true.
		synchronized (ML) {
   			ML.rssiReceiver = receiver;
   		}
		return true;
	}

	@Override
	public final void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
		synchronized (ML) {
			ML.batteryStatusReceiver = receiver;
   		}
	}

	@Override
	public final void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
		synchronized (ML) {
			ML.manufacturerIdentificationReceiver = receiver;
   		}
	}

	@Override
	public final void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
		synchronized (ML) {
			ML.productInformationReceiver = receiver;
   		}
	}
	
	/**
	 * Each case builds the page object only when a receiver is subscribed. The lock is held across
	 * the callback, so a concurrent unsubscribe cannot clear the receiver partway through the
	 * call.
	 */
	private void onAntReceiveCommonDataMessage(CommonDataPage page, byte[] data) {
		Log.v(TAG(), "onAntReceiveCommonDataMessage", page);

		switch (page) {
		case BATTERY_STATUS:
			synchronized (ML) {
				if (ML.batteryStatusReceiver != null) {
					ANTDataPageCommonBattStatus dp = new ANTDataPageCommonBattStatus(data);
					
					// No receive timestamp is tracked, so 0 and an empty flag set are passed for
					// every common page.
					long estTimestamp = 0L;
					EnumSet<EventFlag> preciseEvents = EnumSet.noneOf(EventFlag.class);
					int cumOpTimeSeconds = dp.getCumulativeOperatingTimeSeconds();
					BigDecimal voltage = BigDecimal.valueOf(dp.getBatteryVoltage());
					BatteryStatus batStatus = dp.getBatteryStatus();
					int cumOpTimeRes = dp.getCumulativeOperatingTimeResolutionSeconds();
					int numBatts = dp.getNumberOfBatteries();
					int batId = dp.getIdentifier();
					ML.batteryStatusReceiver.onNewBatteryStatus(estTimestamp, preciseEvents, cumOpTimeSeconds, voltage, batStatus, cumOpTimeRes, numBatts, batId);
				}
			}
			break;
		case MANUFACTURER_IDENTIFICATION:
			synchronized (ML) {
				if (ML.manufacturerIdentificationReceiver != null) {
					ANTDataPageCommonManufacturerInfo dp = new ANTDataPageCommonManufacturerInfo(data);
					long estTimestamp = 0L;
					EnumSet<EventFlag> preciseEvents = EnumSet.noneOf(EventFlag.class);
					int hardwareRevision = dp.getHardwareRevision();
					int manufacturerId = dp.getManufacturerId();
					int modelNumber = dp.getModelNumber();
					ML.manufacturerIdentificationReceiver.onNewManufacturerIdentification(estTimestamp, preciseEvents, hardwareRevision, manufacturerId, modelNumber);
				}
			}
			break;
		case PRODUCT_INFORMATION:
			synchronized (ML) {
				if (ML.productInformationReceiver != null) {
					ANTDataPageCommonProductInfo dp = new ANTDataPageCommonProductInfo(data);
					long estTimestamp = 0L;
					EnumSet<EventFlag> preciseEvents = EnumSet.noneOf(EventFlag.class);
					int swRevisionMain = dp.getSoftwareRevisionMain();
					int swRevisionSupp = dp.getSoftwareRevisionSupplemental();
					long serialNumber = dp.getSerialNumber();
					ML.productInformationReceiver.onNewProductInformation(estTimestamp, preciseEvents, swRevisionMain, swRevisionSupp, serialNumber);
				}
			}
			break;
		// Common pages other than the three handled above are logged and otherwise ignored.
		default:
			break;
		}
	}
}
