/*
 * Drives a Bluetooth LE display device through two characteristics: a display control point for
 * settings and page control, and a data transfer control point for configurations and element
 * updates. Simple get and set requests are encoded and queued with executeWriteCommand; replies
 * come back through processPacket, which updates the lock-guarded state in ML and posts listener
 * callbacks. Loading a configuration runs a state machine: it first sends the configuration hash
 * in 16-byte chunks, and if the device rejects it, sends an init-transfer request, streams 20-byte
 * data packets one per response, then sends an end-transfer packet. A one-second poller times out
 * each waiting state. Text and visibility changes are queued per page and drained by a 200 ms
 * poller, with page-hidden changes sent once no element update is left.
 */
package com.ralrevio.connector.conn.characteristics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplaySound;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_NotificationDisplayPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Builds the Rflkt capability on ControlPointHelper: commands go out through executeWriteCommand,
 * and parsed replies arrive in processPacket. Device values, load progress, page queues and the
 * state machine state live in ML and are read or written inside synchronized (ML) blocks. Listener
 * callbacks are posted to mCallbackHandler rather than called directly.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

	/**
	 * Key passed to requestExclusiveMode when a load starts and to releaseExclusiveMode in
	 * goto_READY; both calls must use the same value or the exclusive mode is never released.
	 */
	private static final String EXCLUSIVE_MODE_ID = "RFLKT_Helper";
	
	private static final @NonNull Logger L = new Logger("RFLKT_Helper");

	/**
	 * Size of the buffer that sendNextDataPacket allocates. The whole backing array is written, so
	 * each data-transfer write is 20 bytes long even when fewer bytes were encoded; the rest stay
	 * zero.
	 */
	private static final int WF_DT_MAX_PACKET_SIZE = 20;
	
	// State Machine

	private static final long INIT_TRANSFER_TIMOUT_MS = 10000L;
	/**
	 * Each timeout is compared with mStateMachinePoller.getPollCountMs(), which setState restarts
	 * on every state change. In SENDING_DATA the poller is also restarted after each acknowledged
	 * packet, so there the 10 s limit runs from the last response, not from the start of the
	 * transfer.
	 */
	private static final long HASH_PACKET_TIMOUT_MS = 10000L;
	private static final long END_TRANSFER_TIMOUT_MS = 10000L;

	private static final long DATA_PACKET_TIMOUT_MS = 10000L;

	/**
	 * Payload bytes that follow the two-byte header (data type and sequence) in a data packet; 18
	 * + 2 equals WF_DT_MAX_PACKET_SIZE, so the encoded packet fills the write buffer exactly.
	 */
	private static final int WF_DT_MAX_PACKET_PAYLOAD = 18;

	/**
	 * Inputs to handleEvent: the *_rsp_rcvd events come from processPacket, timer_tick comes from
	 * mStateMachinePoller once a second, and the user_* events come from loadConfig.
	 */
	private enum Event {
		config_hash_rsp_rcvd, data_packet_rsp_rcvd, end_transfer_rsp_rcvd, init_transfer_rsp_rcvd, timer_tick, user_delete_config, user_load_config
	}

	/**
	 * READY is idle. A load moves to SENDING_HASH. An accepted hash returns straight to READY, and
	 * a rejected one continues through WAIT_INIT_TRANSFER_RSP, SENDING_DATA and
	 * WAIT_END_TRANSFER_RSP back to READY. Every non-READY state goes back to READY through
	 * goto_READY on timeout or failure.
	 */
	private enum State {
		READY, SENDING_DATA, SENDING_HASH, WAIT_END_TRANSFER_RSP, WAIT_INIT_TRANSFER_RSP,
	}

	/**
	 * Local auto scroll used when the device can't scroll by itself. sendSetAutoPageScrollDelay
	 * sets its period to the requested delay before restarting it, stops it for a delay of 0, and
	 * onDeviceNotConnected stops it too. Each tick moves one visible page forward, wrapping
	 * around.
	 */
	private final @NonNull RunPoller mAutoScrollPoller = RunPoller.main(1000, "RFLKT_Helper.AutoScroll", new Runnable() {
		@Override
		public void run() {
			sendShowNextPage();
		}
	});
	
	/**
	 * A copy-on-write set lets the posted callback loops iterate while other threads add or remove
	 * listeners; adding the same listener twice keeps one entry.
	 */
	private final @NonNull CopyOnWriteArraySet<Rflkt.Listener> mListeners = new CopyOnWriteArraySet<Rflkt.Listener>();

	/**
	 * Lock and holder for all mutable helper state; see MustLock. Methods that already hold it may
	 * call others that take it again, because Java monitors are reentrant.
	 */
	private final @NonNull MustLock ML = new MustLock();

	/**
	 * Timeout clock for the load state machine. setState restarts it when entering any non-READY
	 * state and stops it on READY, so getPollCountMs() counts the time spent in the current state.
	 */
	private final @NonNull RunPoller mStateMachinePoller = RunPoller.main(1000, "RFLKT_Helper.SM", new Runnable() {
		@Override
		public void run() {
			handleEvent(Event.timer_tick);
		}
	});

	/**
	 * Each tick sends one element-update packet for the nearest page that has queued items. If no
	 * page has any, it sends queued page-hidden changes instead. It stops itself once both are
	 * empty, and setProperty and setPageHiddenProperty start it again when they queue work.
	 */
	private final @NonNull RunPoller mUpdateElementPoller = RunPoller.main(200, "RFLKT_Helper.UpdateElement", new Runnable() {
		@Override
		public void run() {
			boolean sent = sendNextPacketForPageQueue();
			if (!sent) {
				sent = checkSendPageUpdates();
				if (!sent) {
					L.v("onPoll no more element updates. Stop polling");
					mUpdateElementPoller.stop();
				}
			}
		}
	});

	/**
	 * The constructor requires these to be the display control point and the data transfer control
	 * point. Settings, page index and sound requests go to dcpCh; configuration hash, data,
	 * delete, element updates and page updates go to dtcpCh.
	 */
	private final @NonNull BTLECharacteristic.Type dcpCh;
	private final @NonNull BTLECharacteristic.Type dtcpCh;
	private final @NonNull Context mContext;

	/**
	 * Rejects the wrong characteristic types with AssertionError before storing anything. Buttons
	 * are built from the observer's product type. A later DeviceNamePacket can build them only if
	 * this first attempt produced none.
	 */
	public RFLKT_Helper(@NonNull ControlPointHelper.Observer observer, @NonNull BTLECharacteristic.Type dcpCh,
			@NonNull BTLECharacteristic.Type dtcpCh, @NonNull Context context) {
		super(observer, dcpCh);
		
		if (!dcpCh.equals(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
			throw new AssertionError("Unexpected characteristic " + dcpCh);
		}
		if (!dtcpCh.equals(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)) {
			throw new AssertionError("Unexpected characteristic " + dtcpCh);
		}
		
		this.dcpCh = dcpCh;
		this.dtcpCh = dtcpCh;
		this.mContext = context;

		initButtons(observer.getProductType());
		
		// ML.state already starts as READY, so setState sees no change here and neither starts nor
		// stops the state-machine poller.
		setState(State.READY);
	}

	@Override
	public void addListener(@NonNull Rflkt.Listener listener) {
		mListeners.add(listener);
	}

	/**
	 * @return the auto page scroll delay.
	 */
	@Override
	public int getAutoPageScrollDelay() {
		synchronized (ML) {
			return ML.autoPageScrollDelayMs;
		}
	}

	/**
	 * @return the backlight percent (0 to 100).
	 */
	@Override
	public int getBacklightPercent() {
		synchronized (ML) {
			return ML.backlightPercent;
		}
	}

	/**
	 * Returns a copy so callers can't change the stored array; it stays null until a successful
	 * DCPR_ConfigVersionsPacket arrives.
	 */
	@Override
	public int[] getConfigVersions() {
		synchronized (ML) {
			if (ML.configVersions == null) {
				return null;
			}
			return Arrays.copyOf(ML.configVersions, ML.configVersions.length);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Deprecated
	@Override
	public @Nullable Calendar getDate() {
		// Always null: sendSetDate writes the date to the device, but no date reply is stored by
		// this helper.
		return null;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat() {
		synchronized (ML) {
			return ML.dateFormat;
		}
	}
	
	/**
	 * @return the loaded DisplayConfiguration or null if none is loaded.
	 */
	@Override
	public @Nullable DisplayConfiguration getDisplayConfiguration() {
		synchronized (ML) {
			return ML.displayConfiguration;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public LoadConfigResult getLastLoadConfigResult() {
		synchronized (ML) {
			return ML.lastLoadConfigResult;
		}
	}

	/**
	 * @return the percentage complete of the current config load or -1 if no load is in progress.
	 */
	@Override
	public int getLoadProgressPercent() {
		synchronized (ML) {
			// loadHelper exists only while a load is running, so -1 means idle. Progress is bytes
			// sent divided by data plus hash length, capped at 100.
			return ML.loadHelper != null ? ML.loadHelper.getLoadProgressPercent() : -1;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public @Nullable DisplayPage getPage() {
		synchronized (ML) {
			// pageIndex is -1 until the device reports a page, and no configuration means no page,
			// so both cases give null.
			if (ML.displayConfiguration != null && ML.pageIndex >= 0) {
				return ML.displayConfiguration.getPage(ML.pageIndex);
			} else {
				return null;
			}
		}
	}

	/**
	 * @return the index of the page currently being displayed (0..pageCount-1) (-1 if unknown)
	 */
	@Override
	public int getPageIndex() {
		synchronized (ML) {
			return ML.pageIndex;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek() {
		synchronized (ML) {
			return ML.startDayOfWeek;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat() {
		synchronized (ML) {
			return ML.timeFormat;
		}
	}

	@Override
	public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle() {
		synchronized (ML) {
			return ML.watchfaceStyle;
		}
	}
	
	@Override
	public boolean isButtonPressed(@DisplayButtonPosition.DisplayButtonPositionEnum int displayButtonPosition) {
		synchronized (ML) {
			// Buttons are keyed by the position values 1, 2, 4, 8 and 16 that initButtons uses. An
			// unknown position, or a product for which no buttons were built, reads as not
			// pressed.
			Button button = ML.buttons.get(displayButtonPosition);
			if (button != null) {
				return button.isPressed();
			}
			
			return false;
		}
	}

	/**
	 * @return true if the display is in "color inverted" mode.
	 */
	@Override
	public boolean isColorInverted() {
		synchronized (ML) {
			return ML.colorInverted;
		}
	}

	/**
	 * @return true if a configuration is current being loaded.
	 */
	@Override
	public boolean isLoading() {
		synchronized (ML) {
			// loadHelper is set when user_load_config starts a transfer. goto_READY clears it, and
			// so do a BUSY result and a delete, so this is true exactly between the start of a
			// load and its outcome.
			return ML.loadHelper != null;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public LoadConfigResult loadConfig(@Nullable DisplayConfiguration dispConfig) {
		// A null configuration means delete. The returned value is the state handler's immediate
		// answer: SUCCESS only means the hash exchange started, and the final outcome arrives
		// later through onLoadComplete or onLoadFailed and getLastLoadConfigResult. During a load,
		// both load and delete return LOAD_ALREADY_IN_PROGRESS.
		L.d("loadConfig", dispConfig != null ? "load" : "delete");
		if (dispConfig != null) {
			return handleEvent(Event.user_load_config, dispConfig);
		} else {
			return handleEvent(Event.user_delete_config);
		}
	}

	@Override
	protected void onDeviceConnected() {
		// On every connection it queues, in order: the config versions that preferredVersion needs
		// for the next load, the phone's current time, the shown page index, and the stored
		// auto-scroll delay. That last write makes the device or the local poller match the saved
		// setting again.
		super.onDeviceConnected();
		
		registerCapability(Capability.CapabilityType.Rflkt);
		
		sendGetConfigVersions();
		sendSetDate(Calendar.getInstance());
		sendGetPageIndex();
		sendSetAutoPageScrollDelay(getAutoPageScrollDelay());
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		// Settings replies only update ML and post callbacks, so they are handled under the lock.
		// Listeners run later on mCallbackHandler, outside it.
		synchronized (ML) {
			switch (packet.getType()) {
			
			case DCP_DisplayStatePacket:
				DCP_DisplayStatePacket dispStatePacket = (DCP_DisplayStatePacket) packet;
				int pageIndex = dispStatePacket.getPageIndex();
				// Unlike DCPR_PageIndexPacket, which notifies on every successful reply, the
				// display state packet notifies only when the page actually changed.
				if (ML.pageIndex != pageIndex) {
					ML.pageIndex = pageIndex;
					notifyPageIndexReceived(pageIndex);
				}
				
				// Each button reads its own bit from the state packet; Button.update turns bit
				// changes into single, double or long presses through its own poller.
				for (Button button : ML.buttons.values()) {
					button.update(dispStatePacket.getButtonState(button.getPosition()));
				}
				
				break;
				
			case DCPR_BacklightPacket:

				DCPR_BacklightPacket blPacket = (DCPR_BacklightPacket) packet;
				// A failed reply is only logged; the stored value and the listeners are left as
				// they were. The same rule applies to the other DCPR_* cases below.
				if (blPacket.successfull()) {
					int backlightPercent = blPacket.getBacklightPercent();
					ML.backlightPercent = backlightPercent;
					notifyBacklightPercentReceived(backlightPercent);
				} else {
					L.e("processPacket invalid packet", packet);
				}
				break;

			case DCPR_ColorInvertedPacket:
				DCPR_ColorInvertedPacket irPacket = (DCPR_ColorInvertedPacket) packet;
				if (irPacket.successfull()) {
					boolean isInverted = irPacket.isInverted();
					ML.colorInverted = isInverted;
					notifyColorInvertedReceived(isInverted);
				} else {
					L.e("processPacket invalid packet", packet);
				}
				break;

			case DCPR_PageIndexPacket: {
				
				DCPR_PageIndexPacket idxPacket = (DCPR_PageIndexPacket) packet;
				if (idxPacket.successfull()) {
					int newPageIndex = idxPacket.getPageIndex();
					ML.pageIndex = newPageIndex;
					notifyPageIndexReceived(newPageIndex);
				} else {
					L.e("processPacket invalid packet", packet);
				}
				
				break;
			}
				
			case DCPR_DateDisplayOptionsPacket:
				DCPR_DateDisplayOptionsPacket dispPacket = (DCPR_DateDisplayOptionsPacket) packet;
				
				if (dispPacket.successfull()) {
					DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat = dispPacket.getDateFormat();
					ML.dateFormat = dateFormat;
					DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat = dispPacket.getTimeFormat();
					ML.timeFormat = timeFormat;
					DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek = dispPacket.getStartDayOfWeek();
					ML.startDayOfWeek = startDayOfWeek;
					DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle = dispPacket.getWatchfaceStyle();
					ML.watchfaceStyle = watchFaceStyle;
					
					notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek,watchFaceStyle);
				} else {
					L.e("processPacket invalid packet", packet);
				}
				
				break;
				
			case DCPR_ConfigVersionsPacket:

				DCPR_ConfigVersionsPacket cfgVerPacket = (DCPR_ConfigVersionsPacket) packet;
				if (cfgVerPacket.successfull()) {
					int[] versions = cfgVerPacket.getVersions();
					ML.configVersions = versions;
					notifyConfigVersionsReceived(versions);
				} else {
					L.e("processPacket invalid packet", packet);
				}
				
				break;
				
			case DCPR_AutoPageScrollPacket:
				
				if (((DCPR_AutoPageScrollPacket) packet).successfull()) {
					notifyAutoPageScrollRecieved();
				} else {
					L.e("processPacket invalid packet", packet);
				}
				break;

			case DCPR_SleepOnDisconnectPacket:
				
				if (((DCPR_SleepOnDisconnectPacket) packet).successfull()) {
					L.i("processPacket OK", packet);
				} else {
					L.e("processPacket invalid packet", packet);
				}
				break;

			case DCPR_PlaySoundPacket:
				
				DCPR_PlaySoundPacket psPacket = (DCPR_PlaySoundPacket) packet;
				L.ie(psPacket.successfull(), packet);
				
				break;
				

			case DCPR_NotificationDisplayPacket:

				DCPR_NotificationDisplayPacket notifDispPacket = (DCPR_NotificationDisplayPacket) packet;
				if (notifDispPacket.successfull()) {
					boolean isEnabled = notifDispPacket.isEnabled();
					notifyNotificationDisplayReceived(isEnabled);
				} else {
					L.e("processPacket invalid packet", packet);
				}
				break;

			case DeviceNamePacket:
				
				// initButtons acts only while the button map is empty, so the device name matters
				// only when the constructor's product type produced no buttons.
				initButtons(ProductType.fromName(((DeviceNamePacket) packet).getDeviceName()));
				
				break;
				
			default:
				break;
			}
		}
		
		// Transfer packets that may call handleEvent - Don't do them in a synchronized block
		switch (packet.getType()) {

		// handleEvent takes ML itself and may reach goto_READY, which posts load callbacks and
		// releases exclusive mode. These transfer replies are therefore dispatched after the
		// settings lock above has been released.
		case DTCPR_ConfigHashPacket:
			DTCPR_ConfigHashPacket chPacket = (DTCPR_ConfigHashPacket) packet;
			handleEvent(Event.config_hash_rsp_rcvd, chPacket);
			break;
			
		case DTCPR_InitDataTransferPacket:
			DTCPR_InitDataTransferPacket iPacket = (DTCPR_InitDataTransferPacket) packet;
			handleEvent(Event.init_transfer_rsp_rcvd, iPacket);
			break;
			
		case DTCPR_EndTransferPacket:
			DTCPR_EndTransferPacket eTp = (DTCPR_EndTransferPacket) packet;
			handleEvent(Event.end_transfer_rsp_rcvd, eTp);
			break;
			
		// This response paces the data stream: in SENDING_DATA each one triggers exactly one more
		// data or end-transfer packet. In other states it is logged as unexpected.
		case DTCP_PacketResponsePacket:
			handleEvent(Event.data_packet_rsp_rcvd);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void removeListener(@NonNull Rflkt.Listener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Every sendGet* method follows one pattern: encode a request, queue it on dcpCh with the
	 * expected reply type, and return whether it was queued. The value itself arrives later
	 * through processPacket and the matching listener callback.
	 */
	@Override
	public boolean sendGetBacklightPercent() {
		L.d("sendGetBacklightPercent");

		byte[] pkt = DCPR_BacklightPacket.encodeGetRequest();

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_BacklightPacket);
		return res.success();
	}

	@Override
	public boolean sendGetColorInverted() {
		L.d("sendGetColorInverted");

		byte[] pkt = DCPR_ColorInvertedPacket.encodeGetRequest();

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_ColorInvertedPacket);
		return res.success();
	}

	/**
	 * The versions this request returns are stored in ML.configVersions and used by
	 * preferredVersion to pick the binary format of the next configuration load.
	 */
	public boolean sendGetConfigVersions() {
		L.d("sendGetConfigVersions");

		byte[] pkt = DCPR_ConfigVersionsPacket.encodeRequest();

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_ConfigVersionsPacket);
		return res.success();
	}

	@Override
	public boolean sendGetDate() {
		L.d("sendGetDate");

		byte[] pkt = DCPR_DatePacket.encodeGetRequest();

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_DatePacket);
		return res.success();
	}

	@Override
	public boolean sendGetDisplayOptions() {
		L.d("sendGetDisplayOptions");

		byte[] pkt = DCPR_DateDisplayOptionsPacket.encodeGetRequest();

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_DateDisplayOptionsPacket);
		return res.success();
	}

	@Override
	public boolean sendGetPageIndex() {
		L.d("sendGetPageIndex");

		byte[] pkt = DCPR_PageIndexPacket.encodeGetRequest();

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_PageIndexPacket);
		return res.success();
	}

	/**
	 * Get notification display is the current state enabled or disabled.
	 */
	@Override
	public boolean sendGetNotificationDisplay() {
		L.d("sendGetNotificationDisplay");

		byte[] pkt = DCPR_NotificationDisplayPacket.encodeGetRequest();

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_NotificationDisplayPacket);
		return res.success();
	}

	@Override
	public boolean sendPlaySound(String soundName) {
		// supportsSounds is set only by initButtons. It is false for the first product group and
		// for unrecognized products, so those return false without writing anything.
		synchronized (ML) {
			if (!ML.supportsSounds) {
				return false;
			}
		}
		
		L.d("sendPlaySound", soundName);

		// The sound is looked up by name in the loaded configuration. With no configuration, or an
		// unknown name, the call logs and returns false.
		DisplayConfiguration dispCfg = getDisplayConfiguration();
		if (dispCfg != null) {
			DisplaySound displaySound = dispCfg.getDisplaySound(soundName);
			if (displaySound != null) {
				byte[] pkt = DCPR_PlaySoundPacket.encodeRequest(displaySound.getBinaryKey(), displaySound.getSource(), 0);
				BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_PlaySoundPacket);
				return res.success();
			} else {
				L.e("sendPlaySound DisplaySound not found", soundName);
			}
		} else {
			L.e("sendPlaySound DisplayConfiguration null");
		}

		return false;
	}

	/**
	 * Set the auto page scroll delay.
	 * 
	 * @param autoPageScrollDelayMs
	 *            the time delayed auto page scroll in ms (0 to 0xFFFF)
	 */
	@Override
	public boolean sendSetAutoPageScrollDelay(int autoPageScrollDelayMs) {
		// 0xFFFF is 65535 ms. The range check throws before anything is stored or sent.
		if ((autoPageScrollDelayMs < 0) || (autoPageScrollDelayMs > 0xffff)) {
			throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
		}

		boolean autoScrollSupported = false;
		// The product types in this switch scroll on the device; every other type gets the local
		// mAutoScrollPoller below.
		switch (getObserver().getProductType()) {
			case MAGELLAN_BOISE:
			case MAGELLAN_ECHO:
			case TIMEX_M054: 
				autoScrollSupported = true;
				break;
			default: 
				break;
		}
		
		synchronized (ML) {
			// The delay is stored before choosing a path, so onDeviceConnected can send the same
			// setting again after a reconnect.
			ML.autoPageScrollDelayMs = autoPageScrollDelayMs;
		}
		
		L.i("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, autoPageScrollDelayMs);
		
		if (autoScrollSupported) {
			byte[] pkt = DCPR_AutoPageScrollPacket.encodeRequest(autoPageScrollDelayMs);
			
			BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_AutoPageScrollPacket);
			return res.success();
		} else {
			// The device can't scroll itself, so scroll with a local poller (0 stops it)
			if (autoPageScrollDelayMs == 0) {
				mAutoScrollPoller.stop();
			} else {
				mAutoScrollPoller.setPollTimeMs(autoPageScrollDelayMs);
				mAutoScrollPoller.restart(false);
			}
			
			// The local path writes nothing to the device and always reports success.
			return true;
		}
	}
	
	/**
	 * Set the backlight percent.
	 * 
	 * @param percent
	 *            the percentage to set the backlight to (0-100)
	 * @return OK if the backlight percent was set.
	 */
	@Override
	public boolean sendSetBacklightPercent(int percent) {
		L.d("sendSetBacklightPercent", percent);

		byte[] pkt = DCPR_BacklightPacket.encodeSetRequest(percent);

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_BacklightPacket);
		return res.success();
	}

	/**
	 * Set the color to inverted mode.
	 * 
	 * @param isInverted
	 *            if false an attempt will be made to change to normal color mode
	 * @return OK if the inverted flag was set.
	 */
	@Override
	public boolean sendSetColorInverted(boolean isInverted) {
		L.d("sendSetColorInverted", isInverted);

		byte[] pkt = DCPR_ColorInvertedPacket.encodeSetRequest(isInverted);

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_ColorInvertedPacket);
		return res.success();
	}

	@Override
	public boolean sendSetDate(Calendar date) {
		L.d("sendSetDate", date);

		byte[] pkt = DCPR_DatePacket.encodeSetRequest(date);

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_DatePacket);
		return res.success();
	}

	@Override
	public boolean sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle) {
		L.d("sendSetDisplayOptions", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

		byte[] pkt = DCPR_DateDisplayOptionsPacket.encodeSetRequest(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_DateDisplayOptionsPacket);
		return res.success();
	}

	@Override
	public boolean sendSetPageIndex(int pageIndex) {
		L.d("sendSetPageIndex", pageIndex);

		// Send all queued changes for the page before showing it.
		sendAllPacketsForPageQueue(pageIndex);

		byte[] pkt = DCPR_PageIndexPacket.encodeSetRequest(pageIndex);

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_PageIndexPacket);
		return res.success();
	}

	@Override
	public boolean sendSetPageIndex(int pageIndex, int action) {
		L.d("sendSetPageIndex", pageIndex, action);

		// Send all queued changes for the page before showing it.
		sendAllPacketsForPageQueue(pageIndex);

		byte[] pkt = DCPR_PageIndexPacket.encodeSetRequest(pageIndex, action);

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_PageIndexPacket);
		return res.success();
	}

	@Override
	public boolean sendSetNotificationDisplay(boolean enabled) {
		L.d("sendSetNotificationDisplay", enabled);
		
		byte[] pkt;
		synchronized (ML) {
			// The encoder receives the loaded configuration, which may be null. If it returns no
			// packet, nothing is written and the call fails.
			pkt = DCPR_NotificationDisplayPacket.encodeSetRequest(enabled, ML.displayConfiguration);
		}
		if (pkt != null) {
			BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_NotificationDisplayPacket);
			return res.success();
		} else {
			return false;
		}
	}

	/**
	 * Set the currently active go to sleep mode on disconnect
	 * @param sleepOnDisconnectMode (True set the sleep mode, False clear the sleep mode)
	 */
	private boolean sendSetSleepOnDisconnect(boolean sleepOnDisconnectMode) {
		// Sent with false after each successful load, both when the hash matched and when a full
		// transfer completed.
		L.es("sendSetSleepOnDisconnect", sleepOnDisconnectMode);
		
		byte[] pkt = DCPR_SleepOnDisconnectPacket.encodeRequest(sleepOnDisconnectMode);

		BTLEQueueResult res = executeWriteCommand(dcpCh, pkt, Packet.Type.DCPR_SleepOnDisconnectPacket);
		return res.success();
	}

	@Override
	public boolean sendShowNextPage() {
		// Navigation works in visible-page order, not by raw index. Example: visible page indices
		// [0, 2, 5] with page 5 shown: position 2 is the last, so it wraps to position 0 and page
		// 0 is set. A shown page that is not visible gives indexOf -1, which is logged and returns
		// false. Fewer than two visible pages does nothing.
		DisplayPage page = getPage();
		if (page == null) {
			L.e("sendShowNextPage getPage() returned null");
			return false;
		}
		
		// getPage() returned a page, which requires a loaded configuration, so dc is expected to
		// be non-null here.
		DisplayConfiguration dc = getDisplayConfiguration();
		List<DisplayPage> visiblePages = dc.getVisiblePages();
		if (visiblePages.size() > 1) {
			int currentPagePosition = visiblePages.indexOf(page);
			
			if (currentPagePosition >= 0 && currentPagePosition < visiblePages.size() - 1) {
				int nextPagePosition = currentPagePosition + 1;
				int nextPageIndex = visiblePages.get(nextPagePosition).getPageIndex();
				return sendSetPageIndex(nextPageIndex);
			} else if (currentPagePosition == visiblePages.size() - 1) {
				int nextPagePosition = 0;
				int nextPageIndex = visiblePages.get(nextPagePosition).getPageIndex();
				return sendSetPageIndex(nextPageIndex);
			} else {
				L.e("sendShowNextPage invalid visible page index", currentPagePosition);
				return false;
			}
		} else {
			L.i("sendShowNextPage not enough visible pages");
			return false;
		}
	}

	@Override
	public boolean sendShowPreviousPage() {
		// Mirror of sendShowNextPage. Example: visible indices [0, 2, 5] with page 0 shown:
		// position 0 wraps to the last position, 2, so page 5 is set.
		DisplayPage page = getPage();
		if (page == null) {
			L.e("sendShowPreviousPage getPage() returned null");
			return false;
		}

		DisplayConfiguration dc = getDisplayConfiguration();
		List<DisplayPage> visiblePages = dc.getVisiblePages();
		if (visiblePages.size() > 1) {
			int currentPagePosition = visiblePages.indexOf(page);
			
			if (currentPagePosition > 0) {
				int nextPagePosition = currentPagePosition - 1;
				int nextPageIndex = visiblePages.get(nextPagePosition).getPageIndex();
				return sendSetPageIndex(nextPageIndex);
			} else if (currentPagePosition == 0) {
				int nextPagePosition = visiblePages.size() - 1;
				int nextPageIndex = visiblePages.get(nextPagePosition).getPageIndex();
				return sendSetPageIndex(nextPageIndex);
			} else {
				L.e("sendShowPreviousPage invalid visible page index", currentPagePosition);
				return false;
			}
		} else {
			L.i("sendShowPreviousPage not enough visible pages");
			return false;
		}
	}
	
	/**
	 * Set the visismbility property for the specified element identified by the DisplayElement.getUpdateKey key.
	 * @param updateKey the update key for the DisplayElement within the DisplayConfiguration.
	 * @param isVisible if the element should be hidden (false) or shown (true)
	 */
	@Override
	public boolean setVisisble(String updateKey, boolean isVisible) {
		// Keeps the method name as declared by the Rflkt interface; the key check matches
		// setValue's.
		if ((updateKey == null) || updateKey.isEmpty()) {
			throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
		}
		
		// 9 = visibility update type
		return setProperty(updateKey, 9, isVisible);
	}

	/**
	 * Set the text property for the specified element identified by the DisplayElement.getUpdateKey key.
	 * @param updateKey the update key for the DisplayElement within the DisplayConfiguration.
	 * @param stringValue the string value to set
	 */
	@Override
	public boolean setValue(String updateKey, String stringValue) {
		if ((updateKey == null) || updateKey.isEmpty()) {
			throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
		}

		if (stringValue == null) {
			throw new IllegalArgumentException("setProperty value cannot be null " + updateKey);
		}

		// The length limit is checked before the minus-sign replacement, which swaps one char for
		// one char and so keeps the length unchanged.
		if (stringValue.length() > 14) {
			throw new IllegalArgumentException("setProperty value can't be more than 14 chars " + updateKey + " " + stringValue);
		}

		// Replace the Unicode minus sign (U+2212) with an ASCII hyphen.
		stringValue = stringValue.replace("\u2212", "-");

		// \A and \z anchor the whole string, so every char must be ASCII; an empty string passes.
		if (! stringValue.matches("\\A\\p{ASCII}*\\z")) {
			throw new IllegalArgumentException("setProperty value can only include ASCII chars " + updateKey + " " + stringValue);
		}
		
		// 0 = text update type
		return setProperty(updateKey, 0, stringValue);
	}

	/**
	 * Set the value for the property for the element on the page.
	 * @param updateKey the update key for the DisplayElement within the DisplayConfiguration.
	 * @param updateType the DisplayUpdateType
	 * @param value the value to set - a String for text updates (0), a Boolean for visibility updates (9)
	 */
	private boolean setProperty(String updateKey, int updateType, @NonNull Object value) {
		// Applies the value on every page queue. PageQueue.setProperty answers true when it
		// changed and queued something, false when the key matched but the value was already
		// equal, and null when the page has no such element. Example: a key on two pages where
		// only one value differs gives needsUpdate true. The method returns true if any page has
		// the key. It throws IllegalStateException before loadConfig.
		L.v("setProperty", updateType, updateKey, value);
		
		synchronized (ML) {
			if (ML.displayConfiguration == null) {
				throw new IllegalStateException("Must call loadConfig() before setProperty()");
			}
			
			boolean needsUpdate = false;
			boolean alreadyValid = false;
			
			// Set the property on every page so the display shows the change regardless of the current page.
			for (PageQueue pageQueue : ML.pageQueues) {
				Boolean upd = pageQueue.setProperty(updateKey, updateType, value);
				if (upd != null) {
					if (upd) {
						needsUpdate = true;
					} else {
						alreadyValid = true;
					}
				}
			}

			// If the poller is already running, the newly queued items are picked up on one of its
			// next ticks, so it is not restarted.
			if (needsUpdate && !mUpdateElementPoller.isPolling()) {
				mUpdateElementPoller.start(true);
			} else if (!needsUpdate && !alreadyValid) {
				L.e("setProperty element not found", updateKey);
			}
			
			return needsUpdate || alreadyValid;
		}
	}

	/**
	 * Set the hidden/not hidden state of a page.
	 * @param pageIndex index of the page
	 * @param hidden hidden = true, not hidden = false
	 * @return property was set or not
	 */
	@Override
	public boolean setPageHiddenProperty(int pageIndex, boolean hidden) {
		L.v("setPageHiddenProperty", pageIndex, hidden);
		
		synchronized (ML) {
			if (ML.displayConfiguration == null) {
				throw new IllegalStateException("Must call loadConfig() before setProperty()");
			}
			
			// setPageHidden reports whether the configuration changed. A change is queued as a
			// two-byte PageChangedQueueItem, which checkSendPageUpdates sends once no element
			// update is left. A false result is logged and returned.
			boolean needsUpdate = ML.displayConfiguration.setPageHidden(pageIndex, hidden);

			if (needsUpdate) {
				ML.pageChangedQueue.add(new PageChangedQueueItem(pageIndex, hidden));
			}
			
			if (needsUpdate && !mUpdateElementPoller.isPolling()) {
				mUpdateElementPoller.start(true);
			} else if (!needsUpdate) {
				L.e("setPageHiddenProperty page not found", pageIndex);
			}

			return needsUpdate;
		}
	}
	
	@Override
	protected void clearListeners() {
		mListeners.clear();
	}
	
	@Override
	protected void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		
		L.i("onDeviceNotConnected stopping autoscroll");
		// Only the local auto-scroll poller is stopped here; device-side scrolling needs no action
		// on disconnect.
		mAutoScrollPoller.stop();
	}

	private boolean sendNextPacketForPageQueue() {
		PageQueue pageQueue = null;
		
		synchronized (ML) {
			// The current page index is clamped into range: unknown (-1) becomes 0, and too large
			// becomes the last page. With no pages the loop below never runs and null is returned.
			int pageIndex = ML.pageIndex;
			int pageCount = ML.pageQueues.size();
			
			if (pageIndex < 0) {
				L.i("pageIndex unknown using index 0");
				pageIndex = 0;
			} else if (pageIndex >= pageCount) {
				L.e("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", pageIndex, "pageCount=", pageCount);
				pageIndex = pageCount -1;
			}
			
			// Search outwards from the current page for a page with queued updates
			for (int relativeOffset = 0, absoluteIndex = pageIndex ; relativeOffset < pageCount ; ) {
				pageQueue = ML.pageQueues.get(absoluteIndex);
				if (pageQueue.hasQueuedItems()) {
					break;
				}
				
				// First look up
				absoluteIndex = pageIndex + relativeOffset;
				if (absoluteIndex >= pageCount) {
					absoluteIndex -= pageCount;
				}

				pageQueue = ML.pageQueues.get(absoluteIndex);
				if (pageQueue.hasQueuedItems()) {
					break;
				}
				
				// Next look down
				absoluteIndex = pageIndex - relativeOffset;
				if (absoluteIndex < 0) {
					absoluteIndex += pageCount;
				}

				pageQueue = ML.pageQueues.get(absoluteIndex);
				if (pageQueue.hasQueuedItems()) {
					break;
				}
				
				pageQueue = null;
				
				// Look further up and down
				relativeOffset += 1;
			}
		}

		// A null queue means no page has pending updates. The overload then returns false, and the
		// update poller moves on to page-hidden changes.
		return sendNextPacketForPageQueue(pageQueue);
	}
	
	/**
	 * Packs as many queued items as fit in 17 free bytes. Example: items of 6, 6 and 6 bytes: the
	 * first two fit (17 → 11 → 5), and the third stays queued for the next call. A single item
	 * larger than 17 bytes throws AssertionError. Returns true whenever items were taken off the
	 * queue; a failed write is only logged.
	 */
	private boolean sendNextPacketForPageQueue(PageQueue pageQueue) {
		if (pageQueue == null) {
			return false;
		}
		
		List<ByteArrayOutputStream> updatePacketData = new ArrayList<ByteArrayOutputStream>();
		int freeBytes = 17; // 20 - sizeof(header) 

		while (pageQueue.hasQueuedItems()) {
			
			PageQueueItem pageQueueItem = pageQueue.peek();
			ByteArrayOutputStream data = pageQueueItem.getUpdateData();
				
			if (freeBytes >= data.size()) {
				pageQueue.pop();
				
				updatePacketData.add(data);
				freeBytes -= data.size();
				
				continue;
			}
				
			if (freeBytes == 17) {
				throw new AssertionError("PageQueueItem too big " + pageQueueItem + " " + Arrays.toString(data.toByteArray()));
			}
			
			break;
		}
		
		if (updatePacketData.isEmpty()) {
			L.v("sendNextPacketForPageQueue nothing to send");
			return false;
		}
			
		L.v("sendNextPacketForPageQueue sending", updatePacketData.size(), "items for page", pageQueue.getPageIndex());

		Encoder encoder = new Encoder();
		// Layout: leading byte 11, page index, item count, then each item's bytes back to back.
		// Example: items of 6 and 5 bytes give 3 + 11 = 14 bytes, within the 20-byte write.
		encoder.uint8(11);
		encoder.uint8(pageQueue.getPageIndex()); // Only one page per packet
		encoder.uint8(updatePacketData.size());
		for (ByteArrayOutputStream data : updatePacketData) {
			encoder.bytes(data.toByteArray());
		}
		byte[] pkt = encoder.toByteArray();
			
		BTLEQueueResult res = executeWriteCommand(dtcpCh, pkt, Packet.Type.DTCP_ElementUpdatePacket);
		if (!res.success()) {
			L.e("sendNextPacketForPageQueue executeWriteCommand FAILED", res);
		}
		
		return true;
	}

	/**
	 * Same packing for page-hidden changes. usedBytes actually holds the space still free,
	 * starting at 17. Each item is 2 bytes, so 8 fit (17 → 1). With nine queued, eight go now and
	 * one on the next tick. sendPageUpdates adds its own 2-byte header, so 8 items make an 18-byte
	 * write.
	 */
	private boolean checkSendPageUpdates() {
		List<ByteArrayOutputStream> packets = new ArrayList<ByteArrayOutputStream>();
		short usedBytes = 17;
		
		synchronized (ML) {
			while (!ML.pageChangedQueue.isEmpty()) {
				PageChangedQueueItem item = ML.pageChangedQueue.peek();
				
				ByteArrayOutputStream data = item.getData();
				
				if (usedBytes >= data.size()) {
					ML.pageChangedQueue.remove();
					packets.add(data);
					usedBytes -= data.size();
					continue;
				}
				
				if (usedBytes == 17) {
					throw new AssertionError("PageQueueItem too big " + Arrays.toString(data.toByteArray()));
				}

				break;
			}
		}
		
		if (packets.size() > 0) {
			L.v("SendPageUpdates sending", packets.size());
			sendPageUpdates(packets);
			return true;
		}
		L.w("SendPageUpdates nothing to send");
		return false;
	}
	

	/**
	 * Encode the next data transfer packet into the buffer.
	 * 
	 * While data bytes remain, this encodes a data packet made of the header (data type and sequence), the remaining hash
	 * bytes (if any) and as many data bytes as fit. Once all data bytes are sent, it encodes the end transfer packet.
	 * 
	 * @return Packet.Type.DTCPR_DataPacket if a data packet was encoded, Packet.Type.DTCPR_EndTransferPacket if the end
	 *         transfer packet was encoded
	 */
	private Packet.Type encodeDataPacket(ByteBuffer buffer) {
		// Hash bytes are sent again ahead of the data, because the NOK hash path reset both
		// offsets to 0. Example: if the hash were 16 bytes, the first packet holds 2 header bytes,
		// 16 hash bytes and 2 data bytes, and later packets hold 18 data bytes each. Requires an
		// active loadHelper.
		synchronized (ML) {
			byte[] data = ML.loadHelper.data;
			byte[] hash = ML.loadHelper.hash;
			
			// Header (data type and sequence) plus payload
			ByteBuffer buf = ByteBuffer.allocate(WF_DT_MAX_PACKET_PAYLOAD + 2);
	
			Packet.Type packetType;
	
			int bytesLeft = data.length - ML.loadHelper.dataOffset;
			if (bytesLeft > 0) {
				L.d("encodeDataPacket. bytesLeft=" + bytesLeft);
				// data packet
				packetType = Packet.Type.DTCPR_DataPacket;
	
				int bytesAvailInBuf = 0;
	
				// Both offsets are 0 only right after the NOK hash reply reset them, so the first
				// data packet of a transfer always uses sequence 0.
				if ((ML.loadHelper.dataOffset == 0) && (ML.loadHelper.hashOffset == 0)) {
					// start at 0 after init-transfer
					ML.loadHelper.packetSequence = 0;
				}
	
				buf.put((byte) 0x05); // data type
				// The sequence is cast to a byte, so it wraps every 256 packets: sequence 256 is
				// sent as 0.
				buf.put((byte) ML.loadHelper.packetSequence++); // packet sequence
	
				// put hash bytes if any remaining
				if (ML.loadHelper.hashOffset < hash.length) {
					L.d("encode hash packet");
					bytesAvailInBuf = buf.remaining();
					int bytesToCopy = bytesAvailInBuf < (hash.length - ML.loadHelper.hashOffset) ? bytesAvailInBuf : (hash.length - ML.loadHelper.hashOffset);
					for (int i = 0; i < bytesToCopy; ++i) {
						buf.put(hash[ML.loadHelper.hashOffset + i]);
					}
					ML.loadHelper.hashOffset += bytesToCopy;
				}
	
				// if there is room left in buffer for more bytes, copy over data bytes
				bytesAvailInBuf = buf.remaining();
				if (bytesAvailInBuf > 0) {
					bytesLeft = data.length - ML.loadHelper.dataOffset;
					int bytesToCopy = (bytesLeft < bytesAvailInBuf) ? bytesLeft : bytesAvailInBuf;
					for (int i = 0; i < bytesToCopy; ++i) {
						buf.put(data[ML.loadHelper.dataOffset + i]);
					}
					ML.loadHelper.dataOffset += bytesToCopy;
				}
	
			} else {
				L.d("encodeDataPacket no bytes left");
				// end packet
				byte[] pkt = DTCPR_EndTransferPacket.encodeRequest(ML.loadHelper.dataCrc);
				for (byte element : pkt) {
					buffer.put(element);
				}
				packetType = Packet.Type.DTCPR_EndTransferPacket;
			}
	
			// Copies only the bytes actually written (up to position), so the caller's buffer
			// position gives the encoded length that sendNextDataPacket counts as progress.
			if (buf.hasArray()) {
				int pos = buf.position();
				for (int i = 0; i < pos; ++i) {
					buffer.put(buf.get(i));
				}
			}
	
			return packetType;
		}
	}

	private @NonNull State getState() {
		synchronized (ML) {
			return ML.state;
		}
	}

	/**
	 * Called by the state handlers while they already hold ML. The order is: drop loadHelper so
	 * isLoading turns false, record and post the result, return to READY (which stops the timeout
	 * poller), then release exclusive mode.
	 */
	private void goto_READY(Rflkt.LoadConfigResult loadResult, String reason) {
		L.de(loadResult.success(), "goto_READY", loadResult, reason);

		synchronized (ML) {
			ML.loadHelper = null;
		}
		
		notifyLoadComplete(loadResult);
		
		setState(State.READY);

		L.i("releaseExclusiveMode");
		releaseExclusiveMode(EXCLUSIVE_MODE_ID);
	}

	/**
	 * Main state machine.
	 * @param event the event to handle
	 * @param args optional arguments
	 * @return the Rflkt.LoadConfigResult or null if a normal event
	 */
	private @Nullable Rflkt.LoadConfigResult handleEvent(@NonNull Event event, @NonNull Object... args) {
		// The state is read under the lock and then dispatched to a handler that locks again. Only
		// user events return a LoadConfigResult; device replies and ticks return null. timer_tick
		// is not logged, because it fires every second during a load.
		State initialState = getState();

		if (event != Event.timer_tick) {
			L.v("handleEvent", event, "in", initialState);
		}
		
		switch (initialState) {
		case READY:
			return handleEvent_READY(event, args);
			
		case SENDING_HASH:
			return handleEvent_SENDING_HASH(event, args);
			
		case WAIT_INIT_TRANSFER_RSP:
			return handleEvent_WAIT_INIT_TRANSFER_RSP(event, args);
			
		case SENDING_DATA:
			return handleEvent_SENDING_DATA(event);
			
		case WAIT_END_TRANSFER_RSP:
			return handleEvent_WAIT_END_TRANSFER_RSP(event);
			
		default:
			throw new AssertionError("Unexpected enum constant " + initialState);
		}
	}

	@NonNull
	private Rflkt.LoadConfigResult handleEvent_READY(@NonNull Event event, @NonNull Object[] args) {
		
		synchronized (ML) {
			switch (event) {
			case config_hash_rsp_rcvd:
			case init_transfer_rsp_rcvd:
			case data_packet_rsp_rcvd:
			case end_transfer_rsp_rcvd:
			case timer_tick:
				L.e("Unexpected event", event, "in state", getState());
				return null;
				
			case user_load_config:

				// The configuration and its page queues are replaced before the transfer begins.
				// setProperty can be used right away, and each queue starts with its non-constant
				// text items pending.
				ML.displayConfiguration = (DisplayConfiguration) args[0];
				if (ML.displayConfiguration == null) {
					throw new AssertionError();
				}
				
				ML.pageQueues.clear();
				for (DisplayPage page : ML.displayConfiguration.getPages()) {
					ML.pageQueues.add(new PageQueue(page));
				}

				// Picks the binary format from the versions the device reported at connect time,
				// falling back on the product type; see preferredVersion.
				int wfDtCfgVer = preferredVersion(ML.configVersions, getObserver().getProductType());
				
				try {
					byte[] data = ML.displayConfiguration.binaryRepresentationForVersion(wfDtCfgVer);
					byte[] hash = BTLEDataStream.computeHash(data);
					ML.loadHelper = new LoadHelper(data, hash);
					
					// The transfer reserves both control points, and one product type also
					// reserves the connection control point. If exclusive mode can't be had, the
					// load returns BUSY without sending anything.
					boolean exclusive = getObserver().getProductType() == ProductType.TIMEX_M054 ?
							requestExclusiveMode(EXCLUSIVE_MODE_ID,
								BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, 
								BTLECharacteristic.Type.DISPLAY_CONTROL_POINT, 
								BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT) : 
							requestExclusiveMode(EXCLUSIVE_MODE_ID,
								BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, 
								BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
					
					if (exclusive) {
						L.i("requestExclusiveMode OK");
						// The first hash chunk is written before moving to SENDING_HASH; setState
						// then starts the 10 s timeout for the hash reply.
						sendNextHashPacket();
						setState(State.SENDING_HASH);
						return Rflkt.LoadConfigResult.SUCCESS;
					} else {
						L.e("requestExclusiveMode FAILED");
						ML.loadHelper = null;
						return Rflkt.LoadConfigResult.BUSY;
					}
				} catch (Exception e) {
					L.e(e.getMessage());
					e.printStackTrace();
					return Rflkt.LoadConfigResult.CONFIG_ERROR;
				}

			case user_delete_config:
				ML.displayConfiguration = null;
				ML.pageQueues.clear();
				ML.loadHelper = null;
				
				// Local configuration and queues are cleared whether or not the single-byte delete
				// command is queued. The result reflects only whether that write was queued.
				BTLEQueueResult res = executeWriteCommand(dtcpCh, (byte) 0x0c, Packet.Type.DTCP_DeleteConfigPacket);
				if (res.success()) {
					return Rflkt.LoadConfigResult.SUCCESS;
				} else {
					return Rflkt.LoadConfigResult.CONNECTION_ERROR;
				}
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}

	private LoadConfigResult handleEvent_SENDING_DATA(Event event) {
	
		synchronized (ML) {
			switch (event) {
			
			case config_hash_rsp_rcvd:
			case init_transfer_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				L.e("Unexpected event", event, "in state", getState());
				return null;
				
			case data_packet_rsp_rcvd:
				
				// Each packet acknowledgement sends the next packet. true means a data packet went
				// out, so the poller restarts to reset the per-packet timeout. false means the
				// end-transfer packet went out, so the helper waits for its reply. null means the
				// write failed, and the load ends with CONNECTION_ERROR.
				Boolean hasMore = sendNextDataPacket();
				if (hasMore != null) {
					if (hasMore) {
						mStateMachinePoller.restart();
					} else {
						setState(State.WAIT_END_TRANSFER_RSP);
					}
				} else {
					goto_READY(Rflkt.LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
				}
				
				return null;
			 
			case user_delete_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case user_load_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case timer_tick:
				long timeMs = mStateMachinePoller.getPollCountMs();
				// With the poller's 1000 ms period the count goes 1000, 2000 and so on. The
				// progress line is logged at 5000 and at 10000, and at 10000 the timeout also
				// fires.
				if (timeMs % 5000L == 0L) {
					L.i("Still ", getState());
				}
				if (timeMs >= DATA_PACKET_TIMOUT_MS) {
					goto_READY(Rflkt.LoadConfigResult.TIMEOUT, "data packet response timout");
				}
				return null;
				
			default:
				throw new AssertionError("Unexpected enum constant " + event);
				
			}
		}
	}
	
	@Nullable
	private Rflkt.LoadConfigResult handleEvent_SENDING_HASH(@NonNull Event event, @NonNull Object[] args) {
		
		synchronized (ML) {
			switch (event) {
			case init_transfer_rsp_rcvd:
			case data_packet_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				L.e("Unexpected event", event, "in state", getState());
				return null;
				
			case config_hash_rsp_rcvd:

				DTCPR_ConfigHashPacket pkt = (DTCPR_ConfigHashPacket) args[0];

				// A successful reply means the chunks so far match. Once all hash bytes were sent,
				// the device already holds this configuration, so the load succeeds without any
				// data transfer. Example: a 32-byte hash takes two chunks, with offsets 0 → 16 →
				// 32.
				if (pkt.successful()) {
					L.d("DTCPR_ConfigHashPacket OK");
	
					if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {
						goto_READY(Rflkt.LoadConfigResult.SUCCESS, "Hash check match");
						// These follow goto_READY, so they are queued after exclusive mode has
						// been released, the same as after a full transfer.
						sendGetPageIndex();
						sendSetSleepOnDisconnect(false);
					} else { 
						sendNextHashPacket();
					}
				} else { 
					L.d("DTCPR_ConfigHashPacket NOK");
					// Hashes do not match continue with data transfer
					
					ML.loadHelper.dataOffset = 0;
					ML.loadHelper.hashOffset = 0;
					byte[] pkt1 = DTCPR_InitDataTransferPacket.encodeRequest(ML.loadHelper.data);
					executeWriteCommand(dtcpCh, pkt1, Packet.Type.DTCPR_InitDataTransferPacket);
					
					setState(State.WAIT_INIT_TRANSFER_RSP);
				}
				
				return null;
			 
			case user_delete_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case user_load_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case timer_tick:
				long timeMs = mStateMachinePoller.getPollCountMs();
				if (timeMs % 5000L == 0L) {
					L.i("Still ", getState());
				}
				if (timeMs >= HASH_PACKET_TIMOUT_MS) {
					goto_READY(Rflkt.LoadConfigResult.TIMEOUT, "hash packet response timout");
				}
				return null;
				
			default:
				throw new AssertionError("Unexpected enum constant " + event); 
			}
		}
	}

	private LoadConfigResult handleEvent_WAIT_END_TRANSFER_RSP(Event event) {
		
		synchronized (ML) {
			switch (event) {
			case config_hash_rsp_rcvd:
			case init_transfer_rsp_rcvd:
			case data_packet_rsp_rcvd:
				L.e("Unexpected event", event, "in state", getState());
				return null;
				
			case end_transfer_rsp_rcvd:
				
				// Any end-transfer reply is taken as success; the reply's content is not examined
				// here.
				goto_READY(Rflkt.LoadConfigResult.SUCCESS, "Transfer complete");
				
				sendGetPageIndex();
				sendSetSleepOnDisconnect(false);
				
				return null;
			 
			case user_delete_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case user_load_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case timer_tick:
				long timeMs = mStateMachinePoller.getPollCountMs();
				if (timeMs % 5000L == 0L) {
					L.i("Still ", getState());
				}
				if (timeMs >= END_TRANSFER_TIMOUT_MS) {
					goto_READY(Rflkt.LoadConfigResult.TIMEOUT, "end transfer response timout");
				}
				return null;
				
			default:
				throw new AssertionError("Unexpected enum constant " + event);
				
			}
		}
	}

	private LoadConfigResult handleEvent_WAIT_INIT_TRANSFER_RSP(Event event, Object[] args) {

		synchronized (ML) {
			switch (event) {
			case config_hash_rsp_rcvd:
			case data_packet_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				L.e("Unexpected event", event, "in state", getState());
				return null;
				
			case init_transfer_rsp_rcvd:
				
				DTCPR_InitDataTransferPacket pkt = (DTCPR_InitDataTransferPacket) args[0];
	
				// On API 18 and below the response is assumed to be OK.
				boolean assumeOK = (Build.VERSION.SDK_INT <= 18); 
				// The first data packet is sent straight away. An empty data array would make
				// encodeDataPacket produce the end-transfer packet instead, which throws the
				// AssertionError below.
				if (assumeOK || pkt.successful()) {
					
					Boolean res = sendNextDataPacket();
	
					if (res != null) {
						if (res) {
							setState(State.SENDING_DATA);
						} else {
							throw new AssertionError("Only data packet should have been sent");
						}
					} else {
						goto_READY(Rflkt.LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
					}
				} else {
					goto_READY(Rflkt.LoadConfigResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
				}
				
				return null;
			 
			case user_delete_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case user_load_config:
				return Rflkt.LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				
			case timer_tick:
				long timeMs = mStateMachinePoller.getPollCountMs();
				if (timeMs % 5000L == 0L) {
					L.i("Still ", getState());
				}
				if (timeMs >= INIT_TRANSFER_TIMOUT_MS) {
					goto_READY(Rflkt.LoadConfigResult.TIMEOUT, "init transfer response timout");
				}
				return null;
				
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}
	}
	
	/**
	 * Fills the button map only while it is empty. For the first two product groups a cleared
	 * state bit means pressed, and for the third a set bit does. An unrecognized product gets no
	 * buttons and supportsSounds stays false, so a later DeviceNamePacket can try again.
	 */
	private void initButtons(ProductType productType) {
		synchronized (ML) {
			if (ML.buttons.size() == 0) {
				if ((productType == ProductType.WAHOO_RFLKT) || (productType == ProductType.WAHOO_RFLKT_PLUS)) {
					L.i("initButtons", productType);
					ML.buttons.put(1, new Button(1, false));
					ML.buttons.put(2, new Button(2, false));
					ML.buttons.put(4, new Button(4, false));
					ML.buttons.put(8, new Button(8, false));
					ML.supportsSounds = false;
				} else if ((productType == ProductType.MAGELLAN_ECHO) || (productType == ProductType.MAGELLAN_BOISE)) {
					L.i("initButtons", productType);
					ML.buttons.put(1, new Button(1, false));
					ML.buttons.put(2, new Button(2, false));
					ML.buttons.put(4, new Button(4, false));
					ML.buttons.put(8, new Button(8, false));
					ML.buttons.put(16, new Button(16, false));
					ML.supportsSounds = true;
				} else if ((productType == ProductType.TIMEX_M054)) {
					L.i("initButtons", productType);
					ML.buttons.put(1, new Button(1, true));
					ML.buttons.put(2, new Button(2, true));
					ML.buttons.put(4, new Button(4, true));
					ML.buttons.put(8, new Button(8, true));
					ML.supportsSounds = true;
				} else {
					L.e("initButtons unexpected display device", productType);
				}
			}
		}
	}

	/**
	 * Every notify* method follows this pattern: skip the post when no listener is registered,
	 * otherwise post one Runnable that calls each listener on mCallbackHandler's thread, outside
	 * ML.
	 */
	private void notifyAutoPageScrollRecieved() {
		L.v("notifyAutoPageScrollRecieved");

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onAutoPageScrollRecieved();
				}
			}
		});
	}

	private void notifyBacklightPercentReceived(final int backlightPct) {
		L.v("notifyBacklightPercentReceived", backlightPct);

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onBacklightPercentReceived(backlightPct);
				}
			}
		});
	}

	private void notifyButtonPressed(final int buttonPosition, final ButtonPressType buttonPressType) {
		L.v("notifyButtonPressed", buttonPosition, buttonPressType);

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onButtonPressed(buttonPosition, buttonPressType);
				}
			}
		});
	}

	private void notifyColorInvertedReceived(final boolean colorInverted) {
		L.v("notifyColorInvertedReceived", colorInverted);

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onColorInvertedReceived(colorInverted);
				}
			}
		});
	}

	private void notifyNotificationDisplayReceived(final boolean enabled) {
		L.v("notifyNotificationDisplayReceived", enabled);

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onNotificationDisplayReceived(enabled);
				}
			}
		});
	}

	private void notifyConfigVersionsReceived(final int[] configVersions) {
		L.v("notifyConfigVersionsReceived", Arrays.toString(configVersions));

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					// Each listener gets its own copy, so one listener changing the array can't
					// affect the others or ML.configVersions.
					listener.onConfigVersionsReceived(Arrays.copyOf(configVersions, configVersions.length));
				}
			}
		});
	}

	private void notifyDisplayOptionsReceived(final DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek, final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle) {
		L.v("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek,watchfaceStyle);
				}
			}
		});
	}

	/**
	 * The result is stored for getLastLoadConfigResult even when no listener is registered. The
	 * analytics call and the callbacks happen only when there are listeners.
	 */
	private void notifyLoadComplete(final LoadConfigResult result) {
		L.i("notifyLoadComplete", result);
		
		synchronized (ML) {
			ML.lastLoadConfigResult = result;
		}
		
		if (mListeners.isEmpty()) {
			return;
		}
		
		GoogleAnalytics.rflktLoadResult(mContext, getObserver().getProductType(), result);

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				// result.success() picks the callback: onLoadComplete for a successful result,
				// onLoadFailed with the result otherwise.
				if (result.success()) {
					for (Rflkt.Listener listener : mListeners) {
						listener.onLoadComplete();
					}
				} else {
					for (Rflkt.Listener listener : mListeners) {
						listener.onLoadFailed(result);
					}
				}
			}
		});
	}

	private void notifyLoadProgressChanged(final int loadProgressPct) {
		L.i("notifyLoadProgressChanged", loadProgressPct);

		if (mListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onLoadProgressChanged(loadProgressPct);
				}
			}
		});
	}

	private void notifyPageIndexReceived(final int pageIndex) {
		L.v("notifyPageIndexReceived", pageIndex);

		if (mListeners.isEmpty()) {
			return;
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {

				for (Rflkt.Listener listener : mListeners) {
					listener.onPageIndexReceived(pageIndex);
				}
			}
		});
	}

	/**
	 * Layout: leading byte 0x0d, item count, then each two-byte page change. Example: three
	 * changes give 2 + 6 = 8 bytes. The IOException catch is needed only because
	 * OutputStream.write(byte[]) declares it.
	 */
	private boolean sendPageUpdates(List<ByteArrayOutputStream> data) {
		L.v("sendPageUpdates ", data.size());
		
		ByteArrayOutputStream pkt = new ByteArrayOutputStream();
		
		pkt.write(0x0d);
		pkt.write((byte) data.size());
		
		for (ByteArrayOutputStream aData : data) {
			try {
				pkt.write(aData.toByteArray());
			} catch (IOException e) {
				L.e("sendPageUpdates", e.getMessage());
				return false;
			}
		}
		
		byte[] msg = pkt.toByteArray();
		BTLEQueueResult res = executeWriteCommand(dtcpCh, msg, Packet.Type.DTCP_PacketResponsePacket);

		return res.success();
	}

	/**
	 * Send the next scheduled data packet
	 * @return true if a data packet was sent, false if the end transfer packet was sent, null on failure
	 */
	private @Nullable Boolean sendNextDataPacket() {
		L.d("sendNextDataPacket");

		// A fresh 20-byte buffer per packet; encodeDataPacket fills it, and its position becomes
		// the number of bytes counted as sent.
		ByteBuffer buffer = ByteBuffer.allocate(WF_DT_MAX_PACKET_SIZE);

		Packet.Type pktType = encodeDataPacket(buffer);

		L.d("sendNextDataPacket sending", pktType);

		switch (pktType) {
		case DTCPR_DataPacket:

			boolean success = executeWriteCommand(dtcpCh, buffer.array(), pktType).success();
			if (success) {
				
				int progressPct;
				
				synchronized (ML) {
					// The counted bytes include the 2-byte headers, so the total can pass
					// totalBytesToLoad. Example: 100 data bytes and a 16-byte hash give
					// totalBytesToLoad 116. The packets hold 20, then five of 20, then 10 bytes,
					// so 130 counted; 130 * 100 / 116 = 112, capped to 100.
					ML.loadHelper.totalBytesSent += buffer.position();
					
					progressPct = ML.loadHelper.getLoadProgressPercent();
					if (progressPct > 100) {
						progressPct = 100;
					}
				}
				
				notifyLoadProgressChanged(progressPct);

				return true;
			} else {
				L.e("sendNextDataPacket failed to send DTCPR_DataPacket");
				return null;
			}
		case DTCPR_EndTransferPacket:
			// Reaching the end-transfer packet returns false, which tells the caller to wait for
			// the end-transfer reply rather than send more.
			success = executeWriteCommand(dtcpCh, buffer.array(), pktType).success();
			if (success) {
				return false;
			} else {
				L.e("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
				return null;
			}
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Send the next scheduled hash packet
	 * @return boolean success
	 */
	private boolean sendNextHashPacket() {
		L.d("sendNextHashPacket");

		synchronized (ML) {
			if (ML.displayConfiguration == null) {
				throw new AssertionError("sendNextHashPacket displayConfiguration null");
			}
			
			if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {
				throw new AssertionError("sendNextHashPacket hash finished");
			}
			
			ByteBuffer buffer = ByteBuffer.allocate(18);
			
			buffer.put((byte) 0x0A);
			buffer.put((byte) (ML.loadHelper.hashOffset == 0 ? 0 : 1));
			
			for (int i = 0; i < 16; ++i) {
				buffer.put(ML.loadHelper.hash[ML.loadHelper.hashOffset + i]);
			}
			
			ML.loadHelper.hashOffset += 16;
			
			BTLEQueueResult res = executeWriteCommand(dtcpCh, buffer.array(), Packet.Type.DTCPR_ConfigHashPacket);
			return res.success();
		}
	}

	/**
	 * The compare-and-set happens under the lock; logging and poller control run after it.
	 * Entering any non-READY state restarts the poller, so each state's timeout counts from its
	 * own entry, and READY stops it. Setting the same state twice does nothing.
	 */
	private void setState(State newState) {
		State prevState;
		boolean modified;
		
		synchronized (ML) {
			prevState = ML.state;
			if (ML.state != newState) {
				ML.state = newState;
				modified = true;
			} else {
				modified = false;
			}
		}
		
		if (modified) {
			L.i("setState", prevState, ">>", newState);
			L.setPrefix(newState.toString());
			
			if (newState == State.READY) {
				mStateMachinePoller.stop();
			} else {
				mStateMachinePoller.restart();
			}
		}
	}
	
	/**
	 * Return the preferred wf_dt_cfg_version to use based on the supported versions.
	 */
	private static int preferredVersion(int[] wfDtCfgVersions, ProductType productType) {
		int version = -1;
		
		if (wfDtCfgVersions != null) {
			version = Integer.MIN_VALUE;
			for (int ver : wfDtCfgVersions) {
				if (ver > version) {
					version = ver;
				}
			}
		}
		
		if ((version < 1) || (version > 3)) {
			L.i("preferredVersion supported config versions unknown or invalid. Using device name to determine version", version);
			
			if ((productType == ProductType.MAGELLAN_ECHO) || (productType == ProductType.MAGELLAN_BOISE)) {
				version = 3;
			} else {
				version = 1;
			}
		}

		return version;
	}
	/**
	 * Progress of one load. The offsets mark how much of the data and hash has been packed, the
	 * sequence numbers data packets, and the CRC covers the data alone for the end-transfer
	 * packet. totalBytesToLoad counts payload only, without packet headers.
	 */
	private static class LoadHelper {
		int dataOffset = 0;
		int hashOffset = 0;
		int packetSequence = 0;
		int totalBytesSent = 0;

		final byte[] data;
		final byte[] hash;
		final int dataCrc;
		final int totalBytesToLoad;

		public LoadHelper(@NonNull byte[] data, @NonNull byte[] hash) {
			this.data = data;
			this.dataCrc = BTLEDataStream.computeCRC16(data);
			this.hash = hash;
			this.totalBytesToLoad = data.length + hash.length;
		}

		public int getLoadProgressPercent() {
			return Math.min(100, (totalBytesSent * 100) / totalBytesToLoad);
		}
	}

	/**
	 * Logs bytes as hex, eight per log line. Example: 20 bytes give lines of 8, 8 and 4 bytes; an
	 * empty array logs one empty line.
	 */
	private static void sendToLogCat(String tag, byte[] data) {
		StringBuilder sb = new StringBuilder();
		long i = 0L;
		for (byte b : data) {
			sb = sb.append(Convert.byteToHexString(b)).append(" ");
			if (++i == 8L) {
				L.i(tag, sb.toString().trim());
				sb = new StringBuilder();
				i = 0L;
			}
		}
		L.i(tag, sb.toString().trim());
	}
	
	/**
	 * Stops the poller first so no tick runs while the queues are emptied. Values already set on
	 * the elements stay in the configuration, and the page-hidden queue is left as it is.
	 */
	public void clearUpdateQueue() {
		L.i("clearUpdateQueue");
		
		mUpdateElementPoller.stop();
		
		synchronized (ML) {
			for (PageQueue pageQueue : ML.pageQueues) {
				pageQueue.clearUpdateQueue();
			}
		}
	}

	private void sendAllPacketsForPageQueue(int pageIndex) {
		synchronized (ML) {
			// An index outside the page queues is logged and nothing is flushed. Otherwise each
			// call drains up to one packet, and the loop ends once the queue is empty.
			PageQueue pageQueue = (pageIndex >= 0 && pageIndex < ML.pageQueues.size()) ? ML.pageQueues.get(pageIndex) : null;
			
			if (pageQueue != null) {
				while (sendNextPacketForPageQueue(pageQueue)) {
					L.i("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
				}
				
			} else {
				L.e("sendAllPacketsForPageQueue no page queue found", pageIndex);
			}
		}
	}

	/**
	 * Represents an item (update) queued to update an element on a display page.
	 */
	private static class PageQueueItem {
		
		/**
		 * updateType is 0 for text or 9 for visibility. The element's config index is captured
		 * here for equals and hashCode.
		 */
		final int updateType;
		@NonNull final DisplayElement element;
		final int elementCfgIndex;
		

		PageQueueItem(@NonNull DisplayElement element, int updateType) {
			this.updateType = updateType;
			this.element = element;
			this.elementCfgIndex = element.getCfgIndex();
		}

		/**
		 * Returns the element's encoded bytes for this property, or null when encoding throws.
		 */
		@Nullable ByteArrayOutputStream getUpdateData() {
			try {
				return element.updateDataForProperty(updateType);				
			} catch (Exception e) {
				L.e("getUpdateData", e.getMessage());
				return null;
			}
		}

		/**
		 * @return the key for the DisplayConfiguration associated with the DisplayElement.
		 */
		@NonNull String getUpdateKey() {
			return element.getUpdateKey();
		}
		
		/**
		 * Return if this entry can be used to update a property for the updateKey. */
		boolean matches(String updateKey, int propertyType) {
			// An item matches only when both the element's update key and the property type are
			// equal, so text and visibility updates for one key are separate items.
			return element.getUpdateKey().equals(updateKey) && updateType == propertyType;
		}
		
		@Override
		public final int hashCode() {
			// Only elementCfgIndex feeds the hash, which stays consistent with equals, because
			// equal items always share that index.
			final int prime = 31;
			int result = 1;
			result = prime * result + elementCfgIndex;
			result = prime * result;
			return result;
		}
		
		@Override
		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PageQueueItem other = (PageQueueItem) obj;
			if (elementCfgIndex != other.elementCfgIndex) {
				return false;
			}
			if (updateType != other.updateType) {
				return false;
			}
			return true;
		}
		
		/**
		 * Returns whether the element actually changed. value must be a String for type 0 and a
		 * Boolean for type 9, or the cast throws. Text sent to a non-string element is logged and
		 * returns false. Any other type throws AssertionError.
		 */
		boolean setProperty(int propertyType, @NonNull Object value) {
			boolean modified;
			
			switch (propertyType) {
			case 0: // text
				
				if (element instanceof DisplayElementString) {
					
					String newValue = (String) value;
					DisplayElementString elementString = (DisplayElementString) element;
					modified = !elementString.getValue().equals(newValue);
					if (modified) {
						elementString.setValue(newValue);
					}
				} else {
					L.e("setProperty trying to set string value for a non string element");
					return false;
				}
				break;
				
			case 9: // visibility

				Boolean newValue = (Boolean) value;
				
				modified = element.isVisible() != newValue;
				if (modified) {
					element.setVisible(newValue);
				}
				break;
				
			default:
				throw new AssertionError(DisplayUpdateType.toString(propertyType));
			}
			
			return modified;
		}

		@Override
		public String toString() {
			return "PageQueueItem [updateType=" + updateType + ", getUpdateKey()=" + getUpdateKey() + "]";
		}

	}

	/**
	 * One page-hidden change, encoded as two bytes: page index and a 1/0 hidden flag. Example:
	 * page 3 hidden gives {3, 1}. ByteArrayOutputStream.write(int) keeps only the low 8 bits of
	 * the index.
	 */
	private static class PageChangedQueueItem {
		private final int pageIndex;
		private final boolean hidden;

		public PageChangedQueueItem(int pageIndex, boolean hidden) {
			this.pageIndex = pageIndex;
			this.hidden = hidden;
		}

		public ByteArrayOutputStream getData() {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(pageIndex);
			outputStream.write(hidden ? 1 : 0);
			return outputStream;
		}
	}
	
	/**
	 * Represents a queue of pending page element updates.
	 */
	private static class PageQueue {
		
		/**
		 * allItems holds every updatable property of the page, and queue holds those waiting to be
		 * sent.
		 */
		private final int pageIndex;
		private final @NonNull String logTag;
		private final @NonNull List<PageQueueItem> allItems = new ArrayList<RFLKT_Helper.PageQueueItem>();
		
		/**
		 * The queue of pending updates
		 */
		private final @NonNull Queue<PageQueueItem> queue = new LinkedList<PageQueueItem>();
		
		PageQueue(@NonNull DisplayPage page) {
			this.pageIndex = page.getPageIndex();
			this.logTag = "PageQueue-" + page.getPageIndex();

			// Elements without an update key are skipped. Non-constant text elements are queued at
			// once, so their current values are sent after a load. Visibility items are only
			// queued after setProperty changes them.
			List<DisplayElement> elements = page.getAllElements();
			for (DisplayElement element : elements) {
				
				String updateKey = element.getUpdateKey();
				if ((updateKey != null) && !updateKey.isEmpty()) {
					if (element instanceof DisplayElementString) {
						
						DisplayElementString elementString = (DisplayElementString) element;
						
						if (!elementString.isConstant()) {
							PageQueueItem pageQueueItem = new PageQueueItem(elementString, 0);
							allItems.add(pageQueueItem);
							queue.add(pageQueueItem);
						}
					}
					
					// Every keyed element can also have its visibility updated
					PageQueueItem pageQueueItem = new PageQueueItem(element, 9);
					allItems.add(pageQueueItem);
				}
			}
		}
		
		/** @return the page index. */
		public int getPageIndex() {
			return pageIndex;
		}
		
		/** @return true if queued items exists. */
		public boolean hasQueuedItems() {
			return queue.size() > 0;
		}
		
		/** @return the first item in the queue or null if the queue is empty. */
		public @Nullable PageQueueItem peek() {
			return queue.peek();
		}

		/** Removes and returns the first item in the queue. */
		public @Nullable PageQueueItem pop() {
			// Queue.remove() throws NoSuchElementException on an empty queue, so callers check
			// hasQueuedItems or peek first.
			PageQueueItem pageQueueItem = queue.remove();
			L.v(logTag, "pop", pageQueueItem);
			return pageQueueItem;
		}

		/** Set a property on the page. */
		@Nullable Boolean setProperty(@NonNull String updateKey, int updateType, @NonNull Object value) {
			boolean modified = false;
			boolean keyMatched = false;
			
			Iterator<PageQueueItem> pageQueueItemIterator = allItems.iterator();
			while (pageQueueItemIterator.hasNext()) {
				PageQueueItem pageQueueItem = pageQueueItemIterator.next(); 
				if (pageQueueItem.matches(updateKey, updateType)) {
					keyMatched = true;
					if (pageQueueItem.setProperty(updateType, value)) { 
						L.v(logTag, "setProperty", updateType, updateKey, value);
						modified = true;
						if (!queue.contains(pageQueueItem)) {
							queue.add(pageQueueItem);
						}
					} 
				}
			}
			
			return modified ? true : keyMatched ? false : null;
		}
		
		public void clearUpdateQueue()  {
			queue.clear();
		}

		@Override
		public String toString() {
			return logTag;
		}

	}
	
	/**
	 * Turns press and release edges into gestures. A press moves to PRESSED and starts the 100 ms
	 * poller. Held for 2000 ms, it reports LONG. Released sooner, it waits up to 500 ms: a second
	 * press in that window reports DOUBLE, and silence reports SINGLE. Timings are resolved to the
	 * 100 ms poll.
	 */
	private class Button {

		final String logTag;
		final int position;
		@NonNull ButtonState state = ButtonState.RELEASED_READY;
		final boolean setMeansPressed;

		final @NonNull RunPoller poller = RunPoller.main(100, "RFLKT_Helper.Button", new Runnable() {
			// Runs on each 100 ms tick. In PRESSED_COMPLETE it keeps polling until release, and in
			// RELEASED_READY the poller stops itself.
			public void run() {
				switch (state) {
				case PRESSED:
					if (poller.getPollCountMs() >= 2000L) {
						L.i(logTag, "timeout in", state);
						state = ButtonState.PRESSED_COMPLETE;
						notifyButtonPressed(position, ButtonPressType.LONG);
						poller.stop();
					}
					break;
				case RELEASED_WAITING_FOR_DOUBLE:
					if (poller.getPollCountMs() >= 500L) {
						L.i(logTag, "timeout in", state);
						state = ButtonState.RELEASED_READY;
						notifyButtonPressed(position, ButtonPressType.SINGLE);
						poller.stop();
					}
					break;
				case RELEASED_READY:
					poller.stop();
					break;
				default:
					break;
				}
			}
		});

		Button(int position, boolean setMeansPressed) {
			this.position = position;
			this.logTag = "Button-" + position;
			this.setMeansPressed = setMeansPressed;
		}

		int getPosition() {
			return position;
		}

		/**
		 * Converts the raw bit to pressed. Example with setMeansPressed false: bit 0 means
		 * pressed. Only a change from the previous pressed state triggers handlePress or
		 * handleRelease, and the return value reports that change.
		 */
		boolean update(boolean isSet) {
			boolean wasPressed = isPressed();

			// Some devices report a set bit for a released button
			boolean pressed = setMeansPressed ? isSet : !isSet;

			if (pressed != wasPressed) {
				if (pressed) {
					handlePress();
				} else {
					handleRelease();
				}
				return true;
			}

			return false;
		}
		
		/**
		 * A press in RELEASED_READY starts timing a new gesture; a press while waiting for a
		 * double completes the DOUBLE. Other states are ignored.
		 */
		void handlePress() {
			L.i(logTag, "handlePress in", state);
			
			switch (state) {

			case RELEASED_READY:
				state  = ButtonState.PRESSED;
				poller.start();
				break;

			case RELEASED_WAITING_FOR_DOUBLE:
				state  = ButtonState.RELEASED_READY;
				notifyButtonPressed(position, ButtonPressType.DOUBLE);
				poller.stop();
				break;

			default:
				break;
			}
		}
		
		/**
		 * Releasing before the long-press limit opens the 500 ms double-press window. Releasing
		 * after a LONG was already reported just returns to RELEASED_READY without another event.
		 */
		void handleRelease() {
			L.i(logTag, "handleRelease in", state);

			switch (state) {

			case PRESSED:
				state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
				poller.restart();
				break;

			case PRESSED_COMPLETE:
				state = ButtonState.RELEASED_READY;
				break;

			default:
				break;
			}
		}
		
		boolean isPressed() {
			return state == ButtonState.PRESSED || state == ButtonState.PRESSED_COMPLETE;
		}
	}
	
	/**
	 * PRESSED_COMPLETE means a LONG press was already reported while the button is still held;
	 * isPressed counts it as pressed.
	 */
	private static enum ButtonState {
		PRESSED,
		PRESSED_COMPLETE,
		RELEASED_READY,
		RELEASED_WAITING_FOR_DOUBLE
	}

	/**
	 * Shared mutable state, accessed inside synchronized (ML) blocks.
	 */
	private static class MustLock {
		// 0=disabled 
		int autoPageScrollDelayMs = 0;
		int backlightPercent;
		boolean colorInverted;
		int[] configVersions;
		DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat;
		DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat;
		DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek;
		DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle;
		DisplayConfiguration displayConfiguration;
		/**
		 * Keyed by button position value (1, 2, 4, 8, 16), so processPacket can update every
		 * button from one state packet.
		 */
		@SuppressLint("UseSparseArrays")
		final @NonNull Map<Integer, Button> buttons = new HashMap<Integer, RFLKT_Helper.Button>();
		boolean supportsSounds;
		LoadHelper loadHelper;
		/**
		 * Null until the first load reaches goto_READY.
		 */
		LoadConfigResult lastLoadConfigResult = null;

		/**
		 * -1 means the shown page is not known yet; processPacket sets it from the device's page
		 * replies.
		 */
		int pageIndex = -1;
		/**
		 * One PageQueue per configuration page, in the order getPages() returned them;
		 * user_load_config rebuilds the list and a delete empties it.
		 */
		@NonNull List<PageQueue> pageQueues = new ArrayList<PageQueue>();
		/**
		 * Page-hidden changes wait here in FIFO order until checkSendPageUpdates packs them.
		 */
		Queue<PageChangedQueueItem> pageChangedQueue = new LinkedList<PageChangedQueueItem>();
		@NonNull State state = State.READY;
	}

}
