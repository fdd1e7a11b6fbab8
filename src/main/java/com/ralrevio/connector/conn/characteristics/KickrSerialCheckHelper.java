/*
 * Runs a step-by-step check of a KICKR trainer's serial number and brake strength factor over
 * Bluetooth control points, as a state machine whose current state is held in MustLock. Public
 * calls, response packets, advanced-spindown callbacks and poller ticks all become Event values.
 * Each event goes to the current State, which sends the next request, notifies listeners or moves
 * on through setState. A flow starts with begin from READY and reads device info. It asks the user
 * for a serial if the reported one is not accepted and writes it with an ant id. It then reads the
 * brake factor and writes it back, asks the user for one, or asks for an advanced spindown. If a
 * serial was written, the flow ends by rebooting the device and waiting for it to drop and regain
 * the connection.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_SelfTestCommandPacket;
import com.ralrevio.connector.util.Features;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Exposes the KickrSerialCheck capability on top of ControlPointHelper, which supplies
 * executeWriteCommand, getObserver and the processPacket hook that feeds responses into the state
 * machine.
 */
public class KickrSerialCheckHelper extends ControlPointHelper implements KickrSerialCheck {
	@NonNull
	private final static Logger L = new Logger("KickrSerialCheckHelper");

	/**
	 * Each timeout is compared with the poller's seconds count, and setState restarts that count
	 * on entering a polling state, so the limit applies to time spent in one waiting state, not to
	 * the whole flow.
	 */
	private static final int TIMEOUT_GET_SERIAL_SEC = 300;
	private static final int TIMEOUT_GET_BRAKE_STRENGTH_SEC = 300;
	private static final int TIMEOUT_SET_BRAKE_STRENGTH_SEC = 300;
	private static final int TIMEOUT_SET_SERIAL_SEC = 300;
	private static final int TIMEOUT_WAIT_DEVICE_REBOOT_SEC = 300;

	/**
	 * Sent with every read device info request, encoded by
	 * CPMCPWR_ReadDeviceInfoPacket.encodeRequest.
	 */
	private static final int WCPMCP_CALIBRATION_PASSCODE = 64748;

	@NonNull
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

	@NonNull
	private final MustLock ML = new MustLock();

	@NonNull
	private final Poller mPoller = new Poller(1000, "KickrSerialCheckHelper") {
		@Override
		protected void onPoll() {
			handleEvent(Event.on_poll, mPoller.getPollCountSec());
		}
	};
	@NonNull
	SpinDownAdvanced.Listener mSpinDownAdvancedListener = new SpinDownAdvanced.Listener() {
		@Override
		public void onSpinDownStateChanged(@NonNull SpinDownAdvanced.State state) {
		}

		@Override
		public void onBrakeOnSpindownComplete(@NonNull SpinDownAdvanced.SpinDownResult result) {
		}

		@Override
		public void onBrakeOffSpindownComplete(@NonNull SpinDownAdvanced.SpinDownResult result) {
		}

		@Override
		public void onBrakeFactorCalculated(double brakeFactor) {
			L.i("<< SpinDownAdvanced onBrakeFactorCalculated", brakeFactor);

			synchronized (ML) {
				// The computed factor is passed along, but PERFORMING_ADV_SPINDOWN handles success
				// and failure alike and does not use it.
				ML.state.handleEvent(Event.advanced_spindown_complete_success, brakeFactor);
			}
		}

		@Override
		public void onSpindownFailed(@NonNull SpinDownAdvanced.ErrorCode errorCode) {
			L.i("<< SpinDownAdvanced onSpindownFailed", errorCode);

			synchronized (ML) {
				ML.state.handleEvent(Event.advanced_spindown_complete_failed);
			}
		}
	};

	public KickrSerialCheckHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type type) {
		super(observer, type);
	}

	@Override
	public void addListener(@NonNull Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void begin() {
		L.i("begin");

		// Goes through the private handleEvent, which takes ML itself. Only READY acts on
		// user_begin; every other state logs it as unexpected and returns false.
		handleEvent(Event.user_begin);
	}

	@Override
	public void cancel() {
		L.i("cancel");

		synchronized (ML) {
			// READY and WAIT_DEVICE_REBOOT ignore a cancel, the serial states drop back to READY,
			// and the brake strength and spindown states go through rebootDeviceOrComplete, so a
			// written serial still triggers a reboot.
			ML.state.handleEvent(Event.user_cancel);
		}
	}

	/**
	 * Holds the last successful device info response; it stays null until one arrives.
	 */
	@Nullable
	public BikeTrainer.DeviceInfo getDeviceInfo() {
		synchronized (ML) {
			return ML.deviceInfo;
		}
	}

	@Override
	@NonNull
	public KickrSerialCheckState getState() {
		synchronized (ML) {
			return ML.state.getState();
		}
	}

	/**
	 * Maps each response packet type to a success or failure event for the current state. Other
	 * packet types reach default and are dropped. A state that is not waiting for the given
	 * response logs it as unexpected.
	 */
	@Override
	public void processPacket(@NonNull Packet packet) {
		synchronized (ML) {
			switch (packet.getType()) {
				case CPMCPWR_ReadDeviceInfoPacket:
					CPMCPWR_ReadDeviceInfoPacket deviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
					if (deviceInfoPacket.success()) {
						// Stored before the event so WAIT_USER_ENTER_SERIAL can reuse the device's
						// own ant id when it writes a user-entered serial.
						ML.deviceInfo = deviceInfoPacket;
						ML.state.handleEvent(Event.get_serial_rsp_ok, deviceInfoPacket.getSerialNumber());
					} else {
						ML.state.handleEvent(Event.get_serial_rsp_failed);
					}
					break;
				case CPMCPWR_ReadBrakeStrengthFactorPacket:
					CPMCPWR_ReadBrakeStrengthFactorPacket brakeStrengthPacket = (CPMCPWR_ReadBrakeStrengthFactorPacket) packet;
					if (brakeStrengthPacket.success()) {
						ML.state.handleEvent(Event.get_device_brake_strength_rsp_ok, brakeStrengthPacket.getReportedBrakeStrengthFactor());
					} else {
						ML.state.handleEvent(Event.get_device_brake_strength_rsp_failed);
					}
					break;
				case CPMCPWR_SetBrakeStrengthFactorPacket:
					CPMCPWR_SetBrakeStrengthFactorPacket setBrakeStrengthFactorPacket = (CPMCPWR_SetBrakeStrengthFactorPacket) packet;
					if (setBrakeStrengthFactorPacket.success()) {
						ML.state.handleEvent(Event.set_brake_strength_rsp_ok);
					} else {
						ML.state.handleEvent(Event.set_brake_strength_rsp_failed);
					}
					break;
				// This response answers the combined serial and ant id write that
				// sendSetDeviceInfo sends on the firmware control point.
				case FCPR_SelfTestCommandPacket:
					FCPR_SelfTestCommandPacket selfTestCommandPacket = (FCPR_SelfTestCommandPacket) packet;
					if (selfTestCommandPacket.successfull()) {
						ML.state.handleEvent(Event.set_serial_rsp_ok);
					} else {
						ML.state.handleEvent(Event.set_serial_rsp_failed);
					}
				default:
					break;
			}
		}
	}

	@Override
	public void rejectAdvSpindown() {
		L.i("rejectAdvSpindown");

		synchronized (ML) {
			ML.state.handleEvent(Event.advanced_spindown_complete_failed);
		}
	}

	@Override
	public void removeListener(@NonNull Listener listener) {
		mListeners.remove(listener);

		// Also detaches the spindown listener from whichever SpinDownAdvanced capability is
		// current, because WAIT_INPUT_BRAKE_STRENGTH attached it there.
		SpinDownAdvanced spinDownAdvanced = (SpinDownAdvanced) getObserver().getCurrentCapability(Capability.CapabilityType.SpinDownAdvanced);
		if (spinDownAdvanced != null)
			spinDownAdvanced.removeListener(mSpinDownAdvancedListener);
	}

	@Override
	public void setInputBrakeStrength(double brakeStrength) {
		L.i("setSerialCheckInputBrakeStrength", brakeStrength);

		synchronized (ML) {
			// Only WAIT_INPUT_BRAKE_STRENGTH acts on this; there a value of zero or less starts
			// the advanced spindown path instead of a write.
			ML.state.handleEvent(Event.input_brake_strength_value, brakeStrength);
		}
	}

	@Override
	public void setInputSerial(@NonNull String serial) {
		L.i("setSerialCheckInputSerial", serial);

		synchronized (ML) {
			// Only WAIT_USER_ENTER_SERIAL acts on this; it turns the text into a number with
			// getSerialNumberForFirmware and counts failed attempts.
			ML.state.handleEvent(Event.user_entered_serial, serial);
		}
	}

	@Override
	protected void clearListeners() {
		L.i("clearListeners");

		mListeners.clear();
	}

	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();

		// The capability is registered only when the checked feature flag is on and the product is
		// a KICKR other than WAHOO_KICKR_CORE; in every other case the reason is only logged.
		if (!Features.isEnabled(20))
			L.i("onDeviceConnected feature not enabled");
		else {
			ProductType productType = getObserver().getProductType();
			if (!productType.isKickr())
				L.w("onDeviceConnected", productType, "not a kickr");
			else if (productType == ProductType.WAHOO_KICKR_CORE)
				L.w("onDeviceConnected", productType, "core doesn't support KickrSerialCheck");
			else
				registerCapability(Capability.CapabilityType.KickrSerialCheck);
		}
	}

	/**
	 * Supplies a replacement id when the device's own ant id fails isValidAntId. For example, a
	 * draw of 131071 gives 131071 % 65535 = 1, plus one is 2. For a non-negative draw the
	 * remainder is at most 65534, so adding one keeps the result inside 1..65535.
	 */
	private int generateReplacementAntId() {
		// anywhere from 1->65535
		return Math.abs(new Random().nextInt()) % (65535) + 1;
	}

	private long getSerialNumberForFirmware(@NonNull String userinput) {
		// Removes every occurrence of both prefixes, then requires what is left to parse as a
		// positive long. "TRNR12345" yields 12345. "TRNR0" and "TR20-1" both yield -1 after
		// parsing, as does text with letters or spaces left in it. The caller treats -1 as invalid
		// input.
		String serialNumberText = userinput.replaceAll("TRNR", "").replaceAll("TR20", "");
		long serialNumberLong;

		try {
			serialNumberLong = Long.parseLong(serialNumberText);
		} catch (NumberFormatException e) {
			return -1L;
		}

		if (serialNumberLong <= 0) {
			return -1L;
		} else {
			return serialNumberLong;
		}
	}

	/**
	 * Handle the specified event and return true if the event was handled
	 */
	private boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
		synchronized (ML) {
			return ML.state.handleEvent(event, args);
		}
	}

	/**
	 * Accepts 1 through 65535. Both zero and the -1 default, which is used when no device info was
	 * stored, fail here, so the caller generates a replacement id.
	 */
	private boolean isValidAntId(long antId) {
		return antId > 0 && antId < 65536;
	}

	private boolean isValidSerial(long serial) {
		// A reported serial is accepted only for the WAHOO_KICKR and WAHOO_KICKR_SNAP product
		// types, and only when it is neither of the two excluded values. For any other product the
		// user is always asked to enter a serial.
		ProductType productType = getObserver().getProductType();
		return (productType.equals(ProductType.WAHOO_KICKR) || productType.equals(ProductType.WAHOO_KICKR_SNAP)) && serial != 94967295L
				&& serial != 4294967295L;
	}

	private void notifyComplete() {
		L.i("notifyComplete");

		// Every notify method is reached from inside a state handler, so listeners run while ML is
		// held. A listener that blocks also holds up processPacket, the poller and the public
		// calls, since they all wait for ML.
		for (Listener listener : mListeners) {
			listener.onComplete();
		}
	}

	private void notifyFailed(@NonNull KickrSerialCheckErrorCode errorCode) {
		L.i("notifyFailed");

		for (Listener listener : mListeners) {
			listener.onFailed(errorCode);
		}
	}

	private void notifyRequireAdvancedSpindown() {
		L.i("notifyRequireAdvancedSpindown");

		for (Listener listener : mListeners) {
			listener.onRequireAdvSpindown();
		}
	}

	private void notifyRequireInputBrakeStrength() {
		L.i("notifyRequireInputBrakeStrength");

		for (Listener listener : mListeners) {
			listener.onRequireInputBrakeStrength();
		}
	}

	private void notifyRequireUserSerialInput() {
		L.i("notifyRequireUserSerialInput");

		for (Listener listener : mListeners) {
			listener.onRequireInputSerial();
		}
	}

	private void sendGetBrakeStrength() {
		L.i("sendGetBrakeStrengthFactor");

		// The write result is discarded; WAIT_GET_BRAKE_STRENGTH moves on only when a response
		// packet arrives or its poll timeout passes.
		executeWriteCommand(CPMCPWR_ReadBrakeStrengthFactorPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadBrakeStrengthFactorPacket);
	}

	/**
	 * Send a read device info request to the control point and return true if the write succeeded.
	 */
	private boolean sendGetDeviceInfo() {
		L.i("sendGetDeviceInfo");

		// The result is checked so that begin leaves the machine in READY when the request could
		// not be written.
		return executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE),
				Packet.Type.CPMCPWR_ReadDeviceInfoPacket).success();
	}

	/**
	 * Send a reboot request to the firmware control point and return true if the write succeeded.
	 */
	private boolean sendRebootRequest() {
		L.i("sendRebootRequest");

		// Sends a one-byte command on the firmware control point; rebootDeviceOrComplete ignores
		// the returned result and enters WAIT_DEVICE_REBOOT either way.
		return executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, (byte) 8, Packet.Type.FCP_RebootPacket).success();
	}

	private void sendSetBrakeFactor(double brakeFactor) {
		L.i("sendSetBrakeFactor");

		executeWriteCommand(CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(brakeFactor), Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket);
	}

	private void sendSetDeviceInfo(long serial, long antId) {
		// Serial and ant id travel together in one self-test request; its response comes back
		// through processPacket as FCPR_SelfTestCommandPacket.
		byte[] bytes = FCPR_SelfTestCommandPacket.encodeRequest(serial, antId);
		executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, bytes, Packet.Type.FCPR_SelfTestCommandPacket);
	}

	/**
	 * Set the state to the specified state, start or stop the poller as the state requires, and return true.
	 */
	private boolean setState(@NonNull State state) {
		// Transitions go through here so the poller stays in step with the state. Entering a
		// polling state restarts the count, so each waiting state gets its own full timeout.
		synchronized (ML) {
			L.i("setState", ML.state, "to", state);
			ML.state = state;
			// The log prefix follows the state name, so later log lines show which step produced
			// them.
			L.setPrefix(state.toString());
			if (state.polls()) {
				mPoller.restart();
			} else {
				mPoller.stop();
			}
			return true;
		}
	}

	/**
	 * Every State switch lists each value explicitly. A new event needs a case in all nine states,
	 * or it falls to the default branch, which calls Logger.assert_ and returns false.
	 */
	private enum Event {
		user_begin,
		on_poll,
		get_serial_rsp_ok,
		get_serial_rsp_failed,
		user_entered_serial,
		set_serial_rsp_ok,
		set_serial_rsp_failed,
		get_device_brake_strength_rsp_ok,
		get_device_brake_strength_rsp_failed,
		input_brake_strength_value,
		advanced_spindown_complete_success,
		advanced_spindown_complete_failed,
		set_brake_strength_rsp_ok,
		set_brake_strength_rsp_failed,
		user_cancel;
	}

	private class MustLock {
		@NonNull
		State state = new State_1_READY();
		@Nullable
		BikeTrainer.DeviceInfo deviceInfo;
		/**
		 * If the user cancels out of the workflow and this is false, the state machine just moves back to READY. But if the serial and ant id were
		 * written to the kickr, then we need to reboot the kickr.
		 */
		boolean modifiedSerial = false;
	}

	/**
	 * Base state.
	 */
	private abstract class State {
		/**
		 * @return the observable state associated with this internal state.
		 */
		@NonNull
		abstract KickrSerialCheckState getState();

		/**
		 * Returns true when the event was acted on or deliberately ignored, and false when it was
		 * unexpected, its request could not be sent, it was re-prompted input, or it ended in
		 * error().
		 */
		abstract boolean handleEvent(@NonNull Event event, @NonNull Object... params);

		/**
		 * @return true if this state requires the poller.
		 */
		abstract boolean polls();

		@NonNull
		@Override
		public abstract String toString();

		/**
		 * Tells listeners about the failure and resets to READY, returning false. Unlike
		 * rebootDeviceOrComplete, it never sends a reboot request.
		 */
		boolean error(@NonNull Event event, @NonNull KickrSerialCheckErrorCode error) {
			L.i("handleEvent error", event, error);

			notifyFailed(error);
			setState(new State_1_READY());
			return false;
		}

		boolean ignore(@NonNull Event event) {
			L.i("handleEvent ignore", event);
			return true;
		}

		/**
		 * Shared ending for the brake strength and spindown states. With modifiedSerial true, the
		 * device is told to reboot and WAIT_DEVICE_REBOOT later notifies completion. Otherwise the
		 * flow goes straight to READY, and no onComplete is sent.
		 */
		boolean rebootDeviceOrComplete() {
			synchronized (ML) {
				if (ML.modifiedSerial) {
					// the serial was written to the kickr,
					// so reboot it
					sendRebootRequest();
					return setState(new State_9_WAIT_DEVICE_REBOOT());
				} else {
					// nothing was written to the kickr;
					// no need to reboot.
					return setState(new State_1_READY());
				}
			}
		}

		boolean unexpected(@NonNull Event event) {
			L.i("handleEvent unexpected", event);
			return false;
		}
	}

	/**
	 * READY
	 */
	private class State_1_READY extends State {
		@NonNull
		@Override
		public String toString() {
			return "READY";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.READY;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case user_begin:
					// The state changes only if the request was written; on a failed write the
					// machine stays in READY.
					boolean ok = sendGetDeviceInfo();
					L.ie(ok, "handleEvent", event, "sendGetDeviceInfo", ToString.ok(ok));
					if (ok)
						setState(new State_2_WAIT_GET_SERIAL());
					return ok;
				case on_poll:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case user_entered_serial:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case input_brake_strength_value:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				case user_cancel:
					return ignore(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return false;
		}
	}

	/**
	 * WAIT_GET_SERIAL
	 */
	private class State_2_WAIT_GET_SERIAL extends State {
		@NonNull
		@Override
		public String toString() {
			return "WAIT_GET_SERIAL";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.PROCESSING;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case on_poll:
					// params[0] is the poller's seconds count, which reaches here boxed as an
					// Object and is unboxed by the cast.
					if ((long) params[0] > TIMEOUT_GET_SERIAL_SEC) {
						return error(event, KickrSerialCheckErrorCode.TIMEOUT);
					} else {
						return ignore(event);
					}
				case get_serial_rsp_ok:
					Long serialNumber = (Long) params[0];
					// A serial that fails isValidSerial sends the user to enter one. A valid
					// serial goes straight to reading the brake strength, writing nothing to the
					// device, so modifiedSerial stays false.
					if (!isValidSerial(serialNumber)) {
						notifyRequireUserSerialInput();
						setState(new State_3_WAIT_USER_ENTER_SERIAL());
					} else {
						sendGetBrakeStrength();
						setState(new State_5_WAIT_GET_BRAKE_STRENGTH());
					}
					return true;
				case get_serial_rsp_failed:
					return error(event, KickrSerialCheckErrorCode.BLUETOOTH_ERROR);
				case user_cancel:
					return setState(new State_1_READY());
				case user_begin:
				case user_entered_serial:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case input_brake_strength_value:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return true;
		}
	}

	/**
	 * WAIT_USER_ENTER_SERIAL
	 */
	private class State_3_WAIT_USER_ENTER_SERIAL extends State {
		/**
		 * Counts rejected entries during this visit. The first two bad entries each re-prompt and
		 * return false; the third, with retryCount at 3, ends the flow with INVALID_SERIAL_INPUT.
		 */
		int retryCount = 0;

		@NonNull
		@Override
		public String toString() {
			return "WAIT_USER_ENTER_SERIAL";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.AWAITING_SERIAL_INPUT;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case user_entered_serial:
					String userSerial = (String) params[0];
					long serialForFirmware = getSerialNumberForFirmware(userSerial);
					if (serialForFirmware == -1L) {
						retryCount++;
						if (retryCount < 3) {
							notifyRequireUserSerialInput();
							mPoller.resetPollCount();
							return false;
						} else {
							return error(event, KickrSerialCheckErrorCode.INVALID_SERIAL_INPUT);
						}
					}
					// antId keeps -1 when no device info was stored; isValidAntId rejects that, so
					// a random id from generateReplacementAntId is written instead.
					int antId = -1;
					synchronized (ML) {
						if (ML.deviceInfo != null) {
							antId = ML.deviceInfo.getAntId();
						}
					}
					if (!isValidAntId(antId)) {
						antId = generateReplacementAntId();
					}
					// The write result is not checked; WAIT_SET_SERIAL moves on only when the
					// self-test response arrives or its timeout passes.
					sendSetDeviceInfo(serialForFirmware, antId);
					return setState(new State_4_WAIT_SET_SERIAL());
				case user_cancel:
					return setState(new State_1_READY());
				case user_begin:
				case on_poll:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case input_brake_strength_value:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return false;
		}
	}

	/**
	 * WAIT_SET_SERIAL
	 */
	private class State_4_WAIT_SET_SERIAL extends State {
		@NonNull
		@Override
		public String toString() {
			return "WAIT_SET_SERIAL";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.PROCESSING;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case on_poll:
					if ((long) params[0] > TIMEOUT_SET_SERIAL_SEC) {
						return error(event, KickrSerialCheckErrorCode.TIMEOUT);
					} else {
						return ignore(event);
					}
				case set_serial_rsp_ok:
					synchronized (ML) {
						// Set as soon as the device confirms the write. From then on, any ending
						// through rebootDeviceOrComplete sends a reboot request; endings through
						// error() do not.
						ML.modifiedSerial = true;
					}
					sendGetBrakeStrength();
					return setState(new State_5_WAIT_GET_BRAKE_STRENGTH());
				case set_serial_rsp_failed:
					return error(event, KickrSerialCheckErrorCode.ERROR_SETTING_SERIAL);
				case user_cancel:
					return setState(new State_1_READY());
				case user_begin:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case user_entered_serial:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case input_brake_strength_value:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return true;
		}
	}

	/**
	 * WAIT_GET_BRAKE_STRENGTH
	 */
	private class State_5_WAIT_GET_BRAKE_STRENGTH extends State {
		@NonNull
		@Override
		public String toString() {
			return "WAIT_GET_BRAKE_STRENGTH";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.PROCESSING;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case on_poll:
					if ((long) params[0] > TIMEOUT_GET_BRAKE_STRENGTH_SEC) {
						return error(event, KickrSerialCheckErrorCode.TIMEOUT);
					} else {
						return ignore(event);
					}
				case get_device_brake_strength_rsp_ok:
					Double brakeStrength = (Double) params[0];
					// A reported factor of exactly 1.0 or 0.0 is treated as unset, and the user is
					// asked for one. Any other value, such as 1.15, is written straight back with
					// sendSetBrakeFactor.
					if (brakeStrength == 1.0 || brakeStrength == 0.0) {
						notifyRequireInputBrakeStrength();
						return setState(new State_6_WAIT_INPUT_BRAKE_STRENGTH());
					} else {
						sendSetBrakeFactor(brakeStrength);
						return setState(new State_8_WAIT_SET_BRAKE_STRENGTH());
					}

				case get_device_brake_strength_rsp_failed:
					// A failed read does not call error(). The flow ends through
					// rebootDeviceOrComplete, so listeners get no onFailed here.
					return rebootDeviceOrComplete();
				case user_cancel:
					return rebootDeviceOrComplete();
				case user_begin:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case user_entered_serial:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case input_brake_strength_value:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return true;
		}
	}

	/**
	 * WAIT_INPUT_BRAKE_STRENGTH
	 */
	private class State_6_WAIT_INPUT_BRAKE_STRENGTH extends State {
		@NonNull
		@Override
		public String toString() {
			return "WAIT_INPUT_BRAKE_STRENGTH";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.AWAITING_BRAKE_STRENGTH_INPUT;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case input_brake_strength_value:
					Double brakeStrength = (Double) params[0];
					// A null or non-positive value starts an advanced spindown if the capability
					// is present. Without the capability, listeners get SPINDOWN_UNAVAILABLE, and
					// the flow ends through rebootDeviceOrComplete.
					if (brakeStrength == null || brakeStrength <= 0.) {
						SpinDownAdvanced spinDownAdvanced = (SpinDownAdvanced) getObserver().getCurrentCapability(Capability.CapabilityType.SpinDownAdvanced);
						if (spinDownAdvanced != null) {
							notifyRequireAdvancedSpindown();
							// The spindown callbacks synchronize on ML. A callback from another
							// thread therefore waits until this handler has finished switching to
							// PERFORMING_ADV_SPINDOWN.
							spinDownAdvanced.addListener(mSpinDownAdvancedListener);
							return setState(new State_7_PERFORMING_ADV_SPINDOWN());
						} else {
							notifyFailed(KickrSerialCheckErrorCode.SPINDOWN_UNAVAILABLE);
							return rebootDeviceOrComplete();
						}
					} else {
						sendSetBrakeFactor(brakeStrength);
						return setState(new State_8_WAIT_SET_BRAKE_STRENGTH());
					}
				case user_cancel:
					return rebootDeviceOrComplete();
				case user_begin:
				case on_poll:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case user_entered_serial:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return false;
		}
	}

	/**
	 * PERFORMING_ADV_SPINDOWN
	 */
	private class State_7_PERFORMING_ADV_SPINDOWN extends State {
		@NonNull
		@Override
		public String toString() {
			return "PERFORMING_ADV_SPINDOWN";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.ADV_SPINDOWN;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				// Success, failure and cancel all lead to the same ending; no brake factor is
				// written from this state.
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case user_cancel:
					return rebootDeviceOrComplete();
				case user_begin:
				case on_poll:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case user_entered_serial:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case input_brake_strength_value:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return false;
		}
	}

	/**
	 * WAIT_SET_BRAKE_STRENGTH
	 */
	private class State_8_WAIT_SET_BRAKE_STRENGTH extends State {
		@NonNull
		@Override
		public String toString() {
			return "WAIT_SET_BRAKE_STRENGTH";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.PROCESSING;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case on_poll:
					if ((long) params[0] > TIMEOUT_SET_BRAKE_STRENGTH_SEC) {
						return error(event, KickrSerialCheckErrorCode.TIMEOUT);
					} else {
						return ignore(event);
					}
				case set_brake_strength_rsp_ok:
					return rebootDeviceOrComplete();
				case set_brake_strength_rsp_failed:
					// error() reports BLUETOOTH_ERROR and sets READY. rebootDeviceOrComplete then
					// runs anyway and replaces that state, rebooting first when a serial was
					// written.
					error(event, KickrSerialCheckErrorCode.BLUETOOTH_ERROR);
					return rebootDeviceOrComplete();
				case user_cancel:
					return rebootDeviceOrComplete();
				case user_begin:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case user_entered_serial:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case input_brake_strength_value:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return true;
		}
	}

	/**
	 * WAIT_DEVICE_REBOOT
	 */
	private class State_9_WAIT_DEVICE_REBOOT extends State {
		/**
		 * The flags latch in order. A disconnect must be seen on some poll before a later
		 * reconnect counts, so a link that never drops does not complete the flow.
		 */
		private boolean lostConnection = false;
		private boolean regainedConnection = false;

		@NonNull
		@Override
		public String toString() {
			return "WAIT_DEVICE_REBOOT";
		}

		@NonNull
		@Override
		KickrSerialCheckState getState() {
			return KickrSerialCheckState.REBOOTING;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
			switch (event) {
				case on_poll:
					// The flow fails with ERROR_REBOOTING_DEVICE only if the drop and the return
					// were not both seen in time. For example, a drop seen at poll 3 and a
					// reconnect at poll 20 completes the flow at poll 20.
					if ((long) params[0] > TIMEOUT_WAIT_DEVICE_REBOOT_SEC) {
						return error(event, KickrSerialCheckErrorCode.ERROR_REBOOTING_DEVICE);
					} else {
						CharacteristicHelper.Observer observer = getObserver();
						if (!lostConnection) {
							if (!observer.isConnected()) {
								lostConnection = true;
							}
						} else if (observer.isConnected()) {
							regainedConnection = true;
						}

						if (lostConnection && regainedConnection) {
							notifyComplete();
							return setState(new State_1_READY());
						} else {
							return ignore(event);
						}
					}
				case user_cancel:
					// wait for it to reboot
					return ignore(event);
				case user_begin:
				case get_serial_rsp_ok:
				case get_serial_rsp_failed:
				case user_entered_serial:
				case set_serial_rsp_ok:
				case set_serial_rsp_failed:
				case get_device_brake_strength_rsp_ok:
				case get_device_brake_strength_rsp_failed:
				case input_brake_strength_value:
				case advanced_spindown_complete_success:
				case advanced_spindown_complete_failed:
				case set_brake_strength_rsp_ok:
				case set_brake_strength_rsp_failed:
					return unexpected(event);
				default:
					Logger.assert_(event);
					return false;
			}
		}

		@Override
		boolean polls() {
			return true;
		}
	}

}
