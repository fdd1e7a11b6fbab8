/*
 * Runs FIT file transfers for a workout over the BOLT_FIT control point. sendStartFitTransfer and
 * sendStopFitTransfer write the requests. When the start response is OK, a TransferHelper is
 * stored in ML; it reassembles incoming BFitDataPackets into blobs, gunzips each blob and reports
 * the data together with a running file offset. A stop response, a gunzip failure or an
 * out-of-sequence packet clears the transfer. Every outcome goes to the listeners synchronously on
 * the thread that delivered the packet, and the BoltFit capability is registered on connect only
 * when feature 16 is enabled.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitDataCodec;
import com.ralrevio.connector.packets.bolt.fit.BFitStartTransferPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class BFitHelper extends ControlPointHelper implements BoltFit {

	@NonNull
	private static final Logger L = new Logger("BFitHelper");

	private class TransferHelper extends BlobReceiver {

		final int workoutId;

		/**
		 * Starts at the offset from the start response and grows by the compressed size of each
		 * blob, so it counts compressed bytes received, not decompressed output.
		 */
		long fileOffset;

		public TransferHelper(int workoutId, long fileOffset) {
			this.workoutId = workoutId;
			this.fileOffset = fileOffset;
		}

		@Override
		@NonNull
		protected Logger L() {
			return L;
		}

		@Override
		protected void onBlob(@NonNull IBlob blob) {
			byte[] blobData = blob.getData();
			// The offset advances before decompression, using the compressed length; e.g. offset
			// 4096 plus a 512-byte blob reports 4608 alongside that blob's decompressed data.
			fileOffset += blobData.length;

			try {

				int blobDataLength = blobData.length;
				byte[] decompressedBlobData = GZipHelper.decompress(blobData);

				int decompressedBlobDataLength = decompressedBlobData.length;
				// Compressed size as a percentage of decompressed size, used only for logging; 512
				// bytes inflating to 2048 logs 25%.
				int compressPercent = blobDataLength * 100 / decompressedBlobDataLength;

				L.v("onBlob received", blobDataLength, ">", decompressedBlobDataLength, "bytes", compressPercent
						+ "% compression");

				blobData = decompressedBlobData;

			} catch (IOException e) {
				// On a gunzip failure the device is asked to stop, listeners get DECODING_ERROR
				// and the helper is dropped, so later data packets are logged as unexpected.
				e.printStackTrace();
				L.e("onBlob GZipHelper.decompress() FAILED");
				sendStopFitTransfer(workoutId);
				notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
				ML.transfer = null;
				return;
			}

			notifyFitData(workoutId, fileOffset, blobData);
		}

		@Override
		protected void onBlobDecodeFailed() {
			// Asks the device to stop and reports DECODING_ERROR to listeners.
			sendStopFitTransfer(workoutId);
			notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
		}

		@Override
		protected void onOutOfSequence(IBlobPacket packet, int expSeq) {
			L.e("onOutOfSequence");
			// Stops the transfer, reports OUT_OF_SEQUENCE and drops the helper so no further
			// packets are fed to it.
			sendStopFitTransfer(workoutId);
			notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.OUT_OF_SEQUENCE);
			ML.transfer = null;
		}
	}

	/**
	 * Holds at most one active transfer; processPacket and getTransferringWorkoutId access it
	 * under synchronized (ML).
	 */
	private static class MustLock {
		TransferHelper transfer;
	}

	@NonNull
	private final MustLock ML = new MustLock();

	@NonNull
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

	public BFitHelper(@NonNull Observer observer) {
		super(observer, BTLECharacteristic.Type.BOLT_FIT);
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public int getTransferringWorkoutId() {
		// Read under the lock so it sees a helper set or cleared by processPacket; -1 means no
		// transfer is active.
		synchronized (ML) {
			if (ML.transfer != null)
				return ML.transfer.workoutId;
		}
		return -1;
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {

		case BFitStartTransferPacket:
			BFitStartTransferPacket.Rsp startTransferRsp = (BFitStartTransferPacket.Rsp) packet;
			final int workoutId = startTransferRsp.getWorkoutId();
			final long fileOffset = startTransferRsp.getFileOffset();
			final long workoutFileSize = startTransferRsp.getFileSize();
			BStartFitTransferResult startTransferResult = startTransferRsp.getResult();

			// Only an OK result creates a helper, replacing any transfer already in progress;
			// listeners hear the response whatever the result.
			if (startTransferResult == BStartFitTransferResult.OK) {
				synchronized (ML) {
					L.i("processPacket creating TransferHelper", workoutId);
					ML.transfer = new TransferHelper(workoutId, fileOffset);
				}
			}
			notifyStartFitTransferRsp(workoutId, fileOffset, startTransferResult, workoutFileSize);
			break;

		case BFitStopTransferPacket:
			BFitStopTransferPacket.Rsp stopTransferRsp = (BFitStopTransferPacket.Rsp) packet;
			final int stopWorkoutId = stopTransferRsp.getWorkoutId();
			// The helper is cleared whatever the stop result, and regardless of which workout the
			// response names.
			synchronized (ML) {
				L.i("processPacket deleting TransferHelper");
				ML.transfer = null;
			}
			notifyStopFitTransferRsp(stopWorkoutId, stopTransferRsp.getResult());
			break;

		case BFitDataPacket:
			BFitDataCodec.BFitDataPacket blobPacket = (BFitDataCodec.BFitDataPacket) packet;
			synchronized (ML) {
				// Data arriving with no active transfer, such as after a stop or an error, is
				// logged and dropped.
				if (ML.transfer != null) {
					ML.transfer.addPacket(blobPacket);

				} else {
					L.e("processPacket samples unexpected BFitDataPacket", blobPacket);
				}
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
	public boolean sendStartFitTransfer(int workoutId, long fileOffset) {
		L.i("sendStartFitTransfer", workoutId, fileOffset);

		byte[] reqData = BFitStartTransferPacket.encodeReq(workoutId, fileOffset);

		// Returns only whether the write command reported success.
		return executeWriteCommand(reqData, Packet.Type.BFitStartTransferPacket, workoutId).success();
	}

	@Override
	public boolean sendStopFitTransfer(int workoutId) {
		L.i("sendStopFitTransfer", workoutId);

		byte[] reqData = BFitStopTransferPacket.encodeReq(workoutId);

		return executeWriteCommand(reqData, Packet.Type.BFitStopTransferPacket, workoutId).success();
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	@Override
	protected void onDeviceConnected() {
		L.i("onDeviceConnected");
		// The base class handler runs first; without feature 16 the capability is not registered
		// and only an error is logged.
		super.onDeviceConnected();

		// Feature 16: DEVICE_ELEMNT
		if (Features.isEnabled(16)) {
			registerCapability(Capability.CapabilityType.BoltFit);
		} else {
			L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
		}
	}

	/**
	 * Listeners are called directly on the caller's thread; data is the decompressed blob, and
	 * fileOffset is the compressed-byte offset after that blob.
	 */
	private void notifyFitData(final int workoutId, final long fileOffset, @NonNull final byte[] data) {
		L.v("notifyFitData", workoutId, data);

		if (mListeners.isEmpty())
			return;

		for (Listener listener : mListeners) {
			listener.onFitData(workoutId, fileOffset, data);
		}
	}

	private void notifyStartFitTransferRsp(final int workoutId, final long fileOffset,
			@NonNull final BStartFitTransferResult result, final long fileSize) {
		L.v("notifyStartTransferRsp", workoutId, fileOffset, result, fileSize);

		if (mListeners.isEmpty())
			return;

		for (Listener listener : mListeners) {
			listener.onStartFitTransferRsp(workoutId, fileOffset, result, fileSize);
		}
	}

	private void notifyStopFitTransferRsp(final int workoutId, @NonNull final BStopFitTransferResult result) {
		L.v("notifyStopFitTransferRsp", workoutId, result);

		if (mListeners.isEmpty())
			return;

		for (Listener listener : mListeners) {
			listener.onStopFitTransferRsp(workoutId, result);
		}
	}
}
