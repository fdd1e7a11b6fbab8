/*
 * Turns MAM packets from an X-counting activity into cumulative motion data and passes it to
 * listeners. processPacket filters packets and hands qualifying ones to processPacket_xmotion.
 * That method, holding the mMustLock monitor, feeds the device's rolling counters into
 * accumulators, builds an immutable XMotionData snapshot, registers the XMotion capability and
 * posts the snapshot to listeners through mCallbackHandler. The first packet after construction or
 * after resetXMotionData seeds the accumulators, and later packets extend them. getXMotionData
 * reads the latest snapshot under the same lock, and resetXMotionData drops all accumulated state
 * so the next packet starts over.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.XMotion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_XCountInfo;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class XMotion_Helper extends CharacteristicHelper implements XMotion {

	private static final Logger L = new Logger("XMotion_Helper");

	/**
	 * Immutable snapshot built once per published packet; the three time periods come from
	 * accumulated 1/1024 s totals, and timeMs is the packet's own time passed to CapabilityData.
	 */
	private static class XMotionData extends CapabilityData implements XMotion.Data {

		@NonNull
		private final TimePeriod accumCorrectPosTime;

		@NonNull
		private final TimePeriod accumIncorrectPosTime;

		private final long accumMotionCount;

		@NonNull
		private final TimePeriod accumMovingTime;

		@NonNull
		private final DeviceOrientation deviceOrientation;

		@NonNull
		private final TimeInstant lastMotionDeviceTime;

		public XMotionData(long timeMs, long accumMotionCount, @NonNull TimeInstant lastMotionDeviceTime,
				@NonNull TimePeriod accumMovingTime, @NonNull TimePeriod accumCorrectPosTime,
				@NonNull TimePeriod accumIncorrectPosTime, @NonNull DeviceOrientation deviceOrientation) {
			super(timeMs);
			this.accumMotionCount = accumMotionCount;
			this.lastMotionDeviceTime = lastMotionDeviceTime;
			this.accumMovingTime = accumMovingTime;
			this.accumCorrectPosTime = accumCorrectPosTime;
			this.accumIncorrectPosTime = accumIncorrectPosTime;
			this.deviceOrientation = deviceOrientation;
		}

		@Override
		@NonNull
		public TimePeriod getAccumCorrectPosTime() {
			return accumCorrectPosTime;
		}

		@Override
		@NonNull
		public TimePeriod getAccumIncorrectPosTime() {
			return accumIncorrectPosTime;
		}

		@Override
		public long getAccumMotionCount() {
			return accumMotionCount;
		}

		@Override
		@NonNull
		public TimePeriod getAccumMovingTime() {
			return accumMovingTime;
		}

		@Override
		@NonNull
		public DeviceOrientation getDeviceOrientation() {
			return deviceOrientation;
		}

		@Override
		@NonNull
		public TimeInstant getLastMotionDeviceTime() {
			return lastMotionDeviceTime;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("XMotionData");
			sb.append(" [accumCorrectPosTime=");
			sb.append(accumCorrectPosTime);
			sb.append(" accumIncorrectPosTime=");
			sb.append(accumIncorrectPosTime);
			sb.append(" accumMotionCount=");
			sb.append(accumMotionCount);
			sb.append(" accumMovingTime=");
			sb.append(accumMovingTime);
			sb.append(" deviceOrientation=");
			sb.append(deviceOrientation);
			sb.append(" lastMotionDeviceTime=");
			sb.append(lastMotionDeviceTime);
			sb.append(" ");
			sb.append(getTimeMs());
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * All mutable state of the helper; in this class every field is read and written only inside
	 * synchronized (mMustLock) blocks, and all fields are null until the first packet and again
	 * after a reset.
	 */
	private static class MustLock {

		/**
		 * The three *_1024s accumulators are created lazily, each on the first packet that carries
		 * its field, so one can stay null while the others run.
		 */
		CodedValueAccumulator accumCorrectPosTime_1024s;

		CodedValueAccumulator accumIncorrectPosTime_1024s;

		CodedValueAccumulator accumMotionCount;

		CodedValueAccumulator accumMovingTime_1024s;

		XMotion.Data data;

		// Used to keep track of the device's last motion event time (1/1024 s), which wraps about every minute
		WFTimestamp3 deviceTimeAccumulator;

		/**
		 * Only tested for null, as the marker that the device-time and motion-count accumulators
		 * have been seeded.
		 */
		MAM_Packet lastPacket;
	}

	private final MustLock mMustLock = new MustLock();

	/**
	 * A copy-on-write set lets listeners be added or removed while a posted callback is iterating,
	 * without ConcurrentModificationException.
	 */
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

	public XMotion_Helper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public XMotion.Data getXMotionData() {
		// Null until a packet has produced a snapshot, and again after resetXMotionData.
		synchronized (mMustLock) {
			return mMustLock.data;
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {

		case MAM_Packet:
			MAM_Packet mamPacket = (MAM_Packet) packet;
			// MAM packets for other activity types are ignored, as are all non-MAM packets.
			if (mamPacket.getActivityType() == ActivityType.X_COUNTING) {
				processPacket_xmotion(mamPacket);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void resetXMotionData() {
		L.i("resetXMotionData");

		// Clearing lastPacket sends the next packet down the seeding branch, so fresh accumulators
		// are built from that packet instead of continuing the old run.
		synchronized (mMustLock) {
			mMustLock.deviceTimeAccumulator = null;
			mMustLock.lastPacket = null;
			mMustLock.accumMotionCount = null;
			mMustLock.accumMovingTime_1024s = null;
			mMustLock.accumCorrectPosTime_1024s = null;
			mMustLock.accumIncorrectPosTime_1024s = null;
			mMustLock.data = null;
		}

		// Runs after the lock is released; it posts only when at least one listener is registered.
		notifyXMotionDataReset();

	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	private void processPacket_xmotion(@NonNull MAM_Packet pkt) {
		long timeMs = pkt.getTimeMs();

		// The cast relies on the activity info of X_COUNTING packets being MAM_XCountInfo, since
		// processPacket routes only those packets here.
		MAM_XCountInfo activityInfo = (MAM_XCountInfo) pkt.getActivityInfo();

		// Becomes true when any accumulator is created or any update call returns true; only then
		// is a new snapshot built and published.
		boolean ok = false;

		synchronized (mMustLock) {

			// First packet since construction or reset: seed the device-time and motion-count
			// accumulators and always publish.
			if (mMustLock.lastPacket == null) {
				mMustLock.deviceTimeAccumulator = new WFTimestamp3(64000, 1024, "TXMAC_Helper");
				mMustLock.deviceTimeAccumulator.updateTimestamp(pkt.getLastMotionEventTime_1024s(), timeMs);

				// Unlike the time accumulators below, the motion count takes its rollover from the
				// packet itself.
				mMustLock.accumMotionCount = new CodedValueAccumulator(pkt.getMotionCount(), timeMs,
						pkt.getMotionCountRollover());

				ok = true;

			} else {

				// |= makes every update run even after an earlier one returned true; a
				// short-circuit || would skip the later updates and leave those accumulators
				// behind.
				ok |= mMustLock.deviceTimeAccumulator.updateTimestamp(pkt.getLastMotionEventTime_1024s(), timeMs);
				ok |= mMustLock.accumMotionCount.registerValue(pkt.getMotionCount(), timeMs);
			}

			//
			// Process Accum*Time
			//

			TimePeriod accumMovingTime = null;
			TimePeriod accumCorrectPosTime = null;
			TimePeriod accumIncorrectPosTime = null;

			// Each optional time field follows the same pattern. The first time it appears, an
			// accumulator is created with a fixed 0xffff rollover; after that, the new raw value
			// is registered. The accumulated 1/1024 s total is then converted to seconds, e.g.
			// 3072 / 1024.0 = 3.0 s. If a packet lacks the field, that TimePeriod stays null in
			// this snapshot even when earlier packets carried it.
			if (activityInfo.hasAccumMovingTime()) {
				int accumMovingTime_1024s = activityInfo.getAccumMovingTime_1024s();
				if (mMustLock.accumMovingTime_1024s == null) {
					mMustLock.accumMovingTime_1024s = new CodedValueAccumulator(accumMovingTime_1024s, timeMs, 0xffff);
					ok = true;
				} else {
					ok |= mMustLock.accumMovingTime_1024s.registerValue(accumMovingTime_1024s, timeMs);
				}
				accumMovingTime = TimePeriod.fromSeconds(mMustLock.accumMovingTime_1024s.getAccumulatedValue() / 1024.0);
			}
			
			if (activityInfo.hasAccumCorrectPosTime()) {
				int accumCorrectPosTime_1024s = activityInfo.getAccumCorrectPosTime_1024s();
				if (mMustLock.accumCorrectPosTime_1024s == null) {
					mMustLock.accumCorrectPosTime_1024s = new CodedValueAccumulator(accumCorrectPosTime_1024s, timeMs, 0xffff);
					ok = true;
				} else {
					ok |= mMustLock.accumCorrectPosTime_1024s.registerValue(accumCorrectPosTime_1024s, timeMs);
				}
				accumCorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumCorrectPosTime_1024s.getAccumulatedValue() / 1024.0);
			}
			
			if (activityInfo.hasAccumIncorrectPosTime()) {
				int accumIncorrectPosTime_1024s = activityInfo.getAccumIncorrectPosTime_1024s();
				if (mMustLock.accumIncorrectPosTime_1024s == null) {
					mMustLock.accumIncorrectPosTime_1024s = new CodedValueAccumulator(accumIncorrectPosTime_1024s, timeMs, 0xffff);
					ok = true;
				} else {
					ok |= mMustLock.accumIncorrectPosTime_1024s.registerValue(accumIncorrectPosTime_1024s, timeMs);
				}
				accumIncorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumIncorrectPosTime_1024s.getAccumulatedValue() / 1024.0);
			}

			// Stored whether or not anything changed, so every later packet takes the update
			// branch.
			mMustLock.lastPacket = pkt;

			// When no update reports true, the previous snapshot stays in data and listeners are
			// not notified.
			if (ok) {

				long accumMotionCount = mMustLock.accumMotionCount.getAccumulatedValue();

				TimeInstant lastMotionDeviceTime = TimeInstant.fromMs(mMustLock.deviceTimeAccumulator
						.getCurrentDeviceTimeMs());

				// Orientation is taken straight from this packet, not accumulated.
				DeviceOrientation deviceOrientation = activityInfo.getDeviceOrientation();

				mMustLock.data = new XMotionData(timeMs, accumMotionCount, lastMotionDeviceTime, accumMovingTime, 
						accumCorrectPosTime, accumIncorrectPosTime, deviceOrientation);

				registerCapability(Capability.CapabilityType.XMotion);

				notifyXMotionData(mMustLock.data);

			}
		}
	}

	/**
	 * Captures the snapshot in a Runnable and posts it to mCallbackHandler, so listener callbacks
	 * run from that handler rather than inside processPacket; nothing is posted when there are no
	 * listeners.
	 */
	private void notifyXMotionData(final XMotion.Data data) {
		L.v("notifyXMotionData", data);

		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {

			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onXMotionData(data);
				}
			}
		});
	}

	/**
	 * Same posting pattern as notifyXMotionData, for the reset event.
	 */
	private void notifyXMotionDataReset() {
		L.v("notifyXMotionDataReset");

		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {

			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onXMotionDataReset();
				}
			}
		});
	}
}
