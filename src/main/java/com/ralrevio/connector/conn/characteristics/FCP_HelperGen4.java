/*
 * Runs a device firmware upgrade as a state machine: public calls, download callbacks, response
 * packets, connection changes and poller ticks all become Event values that handleEvent passes,
 * under the ML lock, to the current State. Each State subclass decides per event which commands to
 * write and which State setState installs next, carrying one StateData through a run. A normal run
 * goes READY, DOWNLOADING if the file is absent, a go-to-DFU wait, RESTARTING, WAIT_DFU_CHARS,
 * WAIT_COMMAND_RSP steps around FLASHING, RECOVERING, then READY; recovery mode begins at the
 * start-DFU command. Every run ends by building a READY state from a Result.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Defines how firmware upgrade is handled on Generation4 hardware.
 */
@SuppressWarnings("SpellCheckingInspection")
class FCP_HelperGen4 extends FCP_Helper {

    @NonNull
    private static final Logger L = new Logger("FCP_HelperGen4");

    /**
     * Limit, in poller counts, for WAIT_COMMAND_RSP to get its expected response; reaching it
     * picks a timeout Result matched to the awaited command and moves to RECOVERING.
     */
    private static final long WAIT_COMMAND_RSP_TIMEOUT_SEC = 30;
    /**
     * Limit, in poller counts, for WAIT_DFU_CHARS; reaching it moves to RECOVERING with
     * DFU_MODE_TIMEOUT.
     */
    private static final long WAIT_DFU_CHAR_TIMEOUT_SEC = 60;
    /**
     * Number of times WAIT_DFU_CHARS may find the device reconnected without DFU characteristics
     * and repeat the go-to-DFU request; the sixth miss ends the run with DFU_MODE_FAILED.
     */
    private static final int MAX_DFU_MISSES = 5;
    /**
     * Largest image slice FLASHING puts in one DFU data packet; the final slice is shorter when
     * the image length is not a multiple of 20.
     */
    private static final int DFU_MAX_PACKET_SIZE = 20;
    /**
     * Tick period set by every State constructor, so in all states except FLASHING the tick count
     * advances once a second.
     */
    private static final int NORMAL_POLL_PERIOD_MS = 1000;
    /**
     * Tick period used only while FLASHING; since at most one 20-byte slice goes out per tick,
     * this caps the send rate at 20 bytes per 8 ms, which is 2500 bytes a second.
     */
    private static final int FLASH_POLL_PERIOD_MS = 8;

    /**
     * Characteristic that takes the DFU commands (start, init parameters, receive image, validate,
     * activate, exit); in recovery mode it is also the characteristic given to the base class.
     */
    @NonNull
    private static final BTLECharacteristic.Type DFU_CONTROL_POINT = BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT;
    /**
     * Characteristic that takes bulk bytes: the 12-byte size record, the init parameter block and
     * the image slices.
     */
    @NonNull
    private static final BTLECharacteristic.Type DFU_PACKET = BTLECharacteristic.Type.WAHOO_DFU_PACKET;

    /**
     * Used for the download target file, the downloader and analytics reporting.
     */
    @NonNull
    private final Context mContext;
    /**
     * Lock object and holder of the state shared between threads: current State, lastResult and
     * the DFU-characteristics flag. Every read or write of these goes through synchronized (ML).
     */
    @NonNull
    private final FCP_HelperGen4.MustLock ML;
    /**
     * Ticker that drives every timeout and the flashing loop by feeding timer_tick events into
     * handleEvent; each State constructor restarts it and READY stops it. It is initialised as a
     * field before the constructor body creates ML, which matters because the first READY state
     * built inside MustLock already calls mPoller.
     */
    @NonNull
    private final RunPoller mPoller = RunPoller.main(NORMAL_POLL_PERIOD_MS,
            "FCP_HelperGen4", new Runnable() {
                @Override
                public void run() {
                    handleEvent(Event.timer_tick);
                }
            });
    /**
     * Sequence number attached to each DFU data packet; incrementAndGet makes the first packet 1,
     * and nothing here resets it between runs.
     */
    @NonNull
    private final AtomicInteger mSequence = new AtomicInteger(0);
    /**
     * When true the go-to-DFU and restart steps are skipped, the run starts with the start-DFU
     * command, and READY does not clear ML.dfuCharsRcvd at the end of a run.
     */
    private final boolean mIsDfuRecoveryMode;

    public FCP_HelperGen4(@NonNull Context context, 
            boolean isDfuRecoveryMode, @NonNull Observer observer) {
        // Recovery mode gives the base class the DFU control point, normal mode the firmware
        // control point.
        super(observer, isDfuRecoveryMode ? 
                DFU_CONTROL_POINT : 
                BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        mContext = context;
        mIsDfuRecoveryMode = isDfuRecoveryMode;
        ML = new MustLock();
    }

    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (ML) {
            return ML.state.getFirmwareDownloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgress() {
        synchronized (ML) {
            return ML.state.getFirmwareFlashProgress();
        }
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (ML) {
            return ML.state.isFirmwareUpgradeInProgress();
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case FCPR_GoToDfuModePacket:
            case DFU4CPR_StartDfuPacket:
            case DFU4CPR_RecieveFirmwareImagePacket:
            case DFU4CPR_InitDfuParamsPacket:
            case DFU4CPR_ValidateFirmwarePacket:
            case DFU4CPR_ReportReceivedSizePacket:
                L.i("processPacket", packet);
                handleEvent(Event.command_response_received, packet);
                break;

            default:
                break;
        }
    }

    /**
     * Called when DFU characteristics have been delivered
     */
    public void setDfuCharacteristicsRcvd() {
        L.i("setDfuCharacteristicsRcvd");
        handleEvent(Event.dfu_characteristics_received);
    }

    /**
     * Call to attempt to upgrade the firmware on the associated device.
     *
     * @return result
     */
    @Override
    @NonNull
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
        L.i("upgradeFirmware", firmwareVersion);
        // Every State returns a non-null result for user_upgrade: READY returns the outcome of
        // starting the run and all others UPGRADE_ALREADY_IN_PROGRESS, so result is non-null here.
        final FirmwareUpgrade.FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, firmwareVersion);
        synchronized (ML) {
            // A successful start clears lastResult; anything else, including
            // UPGRADE_ALREADY_IN_PROGRESS, is stored, overwriting whatever a READY built during
            // this call wrote.
            if (result.success()) {
                ML.lastResult = null;
            } else {
                ML.lastResult = result;
            }
            return result;
        }
    }

    @Override
    protected void clearListeners() {
        // No listeners
    }

    @Override
    protected void onDeviceConnected() {
        handleEvent(Event.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    //
    // INTERNALS + HELPERS
    //

    private void error(Event event) {
        L.e("Unexpected event", event);
    }

    /**
     * ignore logs at debug level for events a state accepts and drops; error logs at error level
     * for events that do not belong in the current state.
     */
    private void ignore(Event event) {
        L.d("Ignoring event", event);
    }

    private void error(Packet packet) {
        L.e("Unexpected packet", packet);
    }

    @Nullable
    private FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object... args) {
        if (event != Event.timer_tick) {
            L.v("handleEvent", event);
        }
        synchronized (ML) {
            return ML.state.handleEvent(event, args);
        }
    }

    /**
     * Replaces the current State. The new State's constructor, which may write commands and
     * restarts the poller, has already run while the old State was still installed.
     */
    private void setState(@NonNull State state) {
        synchronized (ML) {
            ML.state = state;
        }
    }

    @NonNull
    private Result startDownload(@NonNull String url, @NonNull File file,
            @NonNull StateData stateData) {
        L.i("startDownload", url, file);
        AsyncFileDownload downloader = new AsyncFileDownload(url, file, mContext,
                new AsyncFileDownload.Observer() {
                    @Override
                    public void onDownloadComplete(@NonNull AsyncFileDownload fileDownload,
                            @NonNull File file) {
                        L.i("onDownloadComplete", file);
                        handleEvent(Event.download_complete, file);
                    }

                    @Override
                    public void onDownloadFailed(@NonNull AsyncFileDownload fileDownload,
                            @NonNull AsyncDownload.AsyncDownloadError downloadError) {
                        L.i("onDownloadFailed", downloadError);
                        // Maps downloader errors to the Result carried by download_failed;
                        // connection error and connection timeout both become
                        // DOWNLOAD_CONNECTION_ERR.
                        switch (downloadError) {
                            // The only cancel call shown comes from READY's constructor, which has
                            // already left DOWNLOADING, so no event is raised.
                            case CANCELLED:
                                // NOOP
                                break;
                            case CONNECTION_ERROR:
                            case CONNECTION_TIMEOUT:
                                handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                                break;
                            case SERVER_ERROR:
                                handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                                break;
                            default:
                                throw new AssertionError("Unexpected enum constant " + downloadError);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(@NonNull AsyncFileDownload fileDownload,
                            int percent) {
                        L.i("onDownloadProgressChanged", percent);
                        handleEvent(Event.download_progress, percent);
                    }
                });

        // Keeps an existing downloader; with the fresh StateData each run starts from this is
        // null, so the new downloader is stored.
        if (stateData.downloader == null) {
            stateData.downloader = downloader;
        }

        // Success here means only that the download began; completion or failure arrives later as
        // an event.
        if (downloader.begin().success()) {
            return Result.SUCCESS;
        } else {
            L.e("startDownload the request to start download FAILED");
            return Result.DOWNLOAD_START_FAILED;
        }
    }

    @Nullable
    private static FlashHelper readFirmwareData(@NonNull File file) {
        L.i("readFirmwareData", file);

        final byte[] bytes = FileHelper.readBytes(file);
        // The <= 0x02 bound also rejects a file holding only a CRC, which would leave an empty
        // image.
        if ((bytes == null) || (bytes.length <= 0x02)) {
            L.e("readFirmwareData file read failed or file empty");
            return null;
        }

        // The last two bytes of the file hold the CRC
        final int crcIndex = bytes.length - 0x02;
        // The CRC stays as the raw two file bytes in file order and is later copied unchanged into
        // the init parameter block.
        final byte[] crcBytes = new byte[]{bytes[crcIndex], bytes[crcIndex + 1]};
        L.i("readFirmwareData CRC", Convert.bytesToHexString(crcBytes));

        // copyOfRange excludes its end index, so the CRC bytes are neither flashed nor counted in
        // the size record.
        final byte[] firmwareBytes = Arrays.copyOfRange(bytes, 0, bytes.length - 2);
        return new FlashHelper(firmwareBytes, crcBytes);
    }

    @SuppressWarnings("SameParameterValue")
    private boolean isBatteryPercentAbove(int requiredPercent) {
        final BatteryPercent batteryPercent = (BatteryPercent) getFcpObserver()
                .getCurrentCapability(Capability.CapabilityType.BatteryPercent);
        if (batteryPercent == null) {
            L.v("isBatteryPercentAbove no cap");
            return false;
        }

        final BatteryPercent.Data data = batteryPercent.getBatteryPercentData();
        if (data == null) {
            L.v("isBatteryPercentAbove no data");
            return false;
        }

        final int actualPercent = data.getBatteryPercent();
        L.v("isBatteryPercentAbove actual=" + actualPercent, "required=" + requiredPercent);
        return actualPercent >= requiredPercent;
    }

    /**
     * Only one product type is checked, against 20 percent; every other type passes.
     */
    private boolean isSufficientBattery(@NonNull ProductType productType) {
        switch (productType) {
            case WAHOO_TICKR_FIT:
                return isBatteryPercentAbove(20);
            default:
                return true;
        }
    }

    /**
     * Base class observer, used here for the product-type and battery lookups.
     */
    private FCP_Helper.Observer getFcpObserver() {
        return getObserver();
    }
    
    // DFU COMMANDS
    
    private boolean sendStartDFU() {
        L.i("sendStartDFU");

        byte[] data = DFU4CPR_StartDfuPacket.encodeRequest(DFU4CP_Packet.DFU4CP_ReqCode.REQ_OP_CODE_APP);
        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Packet.Type.DFU4CPR_StartDfuPacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendStartDFU", result);

        return isOk;
    }

    /**
     * Writes a 12-byte size record to the packet characteristic: softdevice size, bootloader size,
     * then image size, four bytes each, least significant first. Every caller passes 0 for the
     * first two and the image length without CRC. Example: a 0x012345-byte image gives 00 00 00
     * 00, 00 00 00 00, 45 23 01 00.
     */
    private boolean sendImageSize(long imageSizeu32, 
            long softdeviceSize, long bootloaderSize) {
        L.i("sendImageSize", imageSizeu32);

        // Each shift is cast to byte, so only the low 32 bits of each long reach the record.
        final byte[] imageSizePacket = new byte[]{
                (byte) softdeviceSize, (byte) (softdeviceSize >> 8) , (byte) (softdeviceSize >> 16) , (byte) (softdeviceSize >> 24) , 
                (byte) bootloaderSize, (byte) (bootloaderSize >> 8) , (byte) (bootloaderSize >> 16) , (byte) (bootloaderSize >> 24) , 
                (byte) imageSizeu32, (byte) (imageSizeu32 >> 8) , (byte) (imageSizeu32 >> 16) , (byte) (imageSizeu32 >> 24)};
                                
        BTLEQueueResult result = executeWriteCommand(
                DFU_PACKET,
                imageSizePacket,
                Packet.Type.DFU_SizePacket);

        return result.success();
    }

    private boolean sendGoToDfuModeRequest() {
        L.i("sendGoToDfuModeRequest");
        // Single-byte command through the two-argument executeWriteCommand, with no characteristic
        // given, unlike the DFU commands; a successful FCPR_GoToDfuModePacket reply leads to
        // RESTARTING.
        BTLEQueueResult result = executeWriteCommand((byte) 0x80, Packet.Type.FCP_GoToDfuModePacket);
        return result.success();
    }

    /**
     * First of the two init-parameter commands (argument 0); the init block itself then goes out
     * as a DFU data packet, and sendEndInitDfuParams (argument 1) closes the sequence.
     */
    private boolean sendStartInitDfuParams() {
        L.i("sendStartInitDfuParams");

        byte[] data = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0);
        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Packet.Type.DFU4CPR_InitDfuParamsPacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendStartInitDfuParams", result);

        return isOk;
    }

    /**
     * Writes one slice to the packet characteristic with the next sequence number. Used for the
     * init block and every image slice; FLASHING waits until no DFU_DataPacket is queued before
     * calling it again.
     */
    private boolean sendDfuDataPacket(@NonNull byte[] data) {
        BTLEQueueResult result = executeWriteCommand(
                DFU_PACKET,
                data,
                Packet.Type.DFU_DataPacket,
                mSequence.incrementAndGet());

        final boolean isOk = result.success();
        L.ve(isOk, "sendDfuDataPacket", result);
        return isOk;
    }

    private boolean sendEndInitDfuParams() {
        L.i("sendEndInitDfuParams");

        // Written from WAIT_COMMAND_RSP on the first even count after the init block; the reply to
        // it is what the following InitDfuParamsPacket wait accepts.
        byte[] data = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 1);
        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Packet.Type.DFU4CPR_InitDfuParamsPacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendEndInitDfuParams", result);

        return isOk;
    }

    /**
     * Written once before FLASHING starts and again every fifth count while waiting for its reply;
     * a successful reply after the last slice leads to validation.
     */
    private boolean sendReceiveFirmwareImage() {
        L.i("sendReceiveFirmwareImage");

        byte data = DFU4CPR_RecieveFirmwareImagePacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Packet.Type.DFU4CPR_RecieveFirmwareImagePacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendReceiveFirmwareImage", result);

        return isOk;
    }

    /**
     * A successful reply to this is the only path to RECOVERING with SUCCESS; a CRC_ERROR reply
     * gives CMD_VALIDATE_CRC_FAILED.
     */
    private boolean sendValidateFirmware() {
        L.i("sendValidateFirmware");

        byte data = DFU4CPR_ValidateFirmwarePacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Packet.Type.DFU4CPR_ValidateFirmwarePacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendValidateFirmware", result);

        return isOk;
    }

    private boolean sendReportReceivedSize() {
        L.i("sendReportReceivedSize");

        byte data = DFU4CPR_ReportReceivedSizePacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Packet.Type.DFU4CPR_ReportReceivedSizePacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendReportReceivedSize", result);

        return isOk;
    }

    /**
     * Written only by RECOVERING when the run succeeded.
     */
    private boolean sendActivateAndReset() {
        L.i("sendActivateAndReset");

        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                DFU4CP_Packet.DFU4CP_OpCode.ACTIVATE_AND_RESET.getCode(),
                Packet.Type.DFU4CP_ActivateAndResetPacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendActivateAndReset", result);

        return isOk;
    }

    /**
     * Single-byte command through the two-argument executeWriteCommand. Written when RESTARTING
     * begins, on cancel during RESTARTING, and by RECOVERING after a failure when no DFU
     * characteristics were seen.
     */
    private boolean sendRebootRequest() {
        L.i("sendRebootRequest");
        BTLEQueueResult result = executeWriteCommand((byte) 0x08, Packet.Type.FCP_RebootPacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendRebootRequest", result);

        return isOk;
    }

    /**
     * Uses the control point's RESET_SYSTEM opcode; written when DFU characteristics appear in a
     * state that does not expect them, and by RECOVERING after a failure once they were seen.
     */
    private boolean sendExitDfu() {
        L.i("sendExitDfu");

        final BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                DFU4CP_Packet.DFU4CP_OpCode.RESET_SYSTEM.getCode(),
                Packet.Type.DFU4CP_ExitDfuPacket);

        boolean isOk = result.success();
        L.ve(isOk, "sendExitDfu", result);

        return isOk;
    }
    
    /**
     * Per-run data handed from State to State; READY's Result constructor swaps in a fresh
     * instance, so a new run starts with no downloader, no image and zero misses.
     */
    private static class StateData {

        @Nullable
        AsyncFileDownload downloader;
        @Nullable
        FlashHelper flashHelper;
        /**
         * Counts reconnects without DFU characteristics in WAIT_DFU_CHARS; reported to analytics
         * when the run ends.
         */
        int dfuMisses = 0;

    }

    /**
     * Base for all states. Every constructor logs the state name, sets the log prefix and restarts
     * the poller at the normal period, so each state's tick-count checks against
     * mPoller.getPollCountSec() run on a poller restarted at that transition; READY then stops the
     * poller and FLASHING shortens its period.
     */
    private abstract class State {

        @NonNull
        final StateData stateData;

        public State(@NonNull StateData stateData, @NonNull String state) {
            L.i("goto", state);
            L.setPrefix(state);
            this.stateData = stateData;
            mPoller.restart();
            mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
        }

        //
        // FirmwareUpdateHelper calls
        //

        public boolean isFirmwareUpgradeInProgress() {
            // Overridden only by READY, so every other State counts as an upgrade in progress.
            return true;
        }

        abstract int getFirmwareDownloadProgress();

        abstract int getFirmwareFlashProgress();

        //
        // Event Handling
        //

        @Nullable
        abstract FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args);

    }

    /**
     * Idle, no firmware upgrade in progress.
     */
    private class State1_READY extends State {

        /**
         * Used only for the first state, from MustLock; stops the poller the base constructor just
         * restarted, so an idle helper gets no ticks.
         */
        public State1_READY(@NonNull StateData stateData) {
            super(stateData, "READY");
            mPoller.stop();
        }

        /**
         * Ends a run. The stateData parameter shadows the field: the field gets a new StateData
         * while the parameter keeps the finished run's downloader and miss count, which this
         * constructor cancels and reports.
         */
        public State1_READY(@NonNull Result result, @NonNull StateData stateData) {
            super(new StateData(), "READY"); // Use new (resetting) StateData

            L.ie(result.success(), "goto READY", result);

            synchronized (ML) {
                // Success is stored too, as SUCCESS; for runs that end inside an upgradeFirmware
                // call, that method overwrites this with its own returned result.
                ML.lastResult = result.asFirmwareUpgradeResult();

                // Outside recovery mode the flag restarts as false, so WAIT_DFU_CHARS proceeds
                // only on characteristics seen after the next reboot.
                if (!mIsDfuRecoveryMode) {
                    ML.dfuCharsRcvd = false; // Reset for next time (not in DFU recovery mode)
                }
            }

            // Stops a download still running when the run ends, as on cancel or disconnect during
            // DOWNLOADING; the CANCELLED callback that follows raises no event.
            if (stateData.downloader != null) {
                stateData.downloader.cancel();
            }

            final String resultStr = result.name();
            L.i("goto READY dfuMisses=", stateData.dfuMisses);
            // Reports the Result name and miss count for every finished run, successful or not.
            GoogleAnalytics.firmwareUpgradeResultDfu(mContext, getObserver().getProductType(),
                    resultStr, stateData.dfuMisses, 0);

            mPoller.stop();

            // Notifications
            if (result.success()) {
                // Success is announced as flash progress 100 with the completion flag set; a
                // failure goes to notifyFirmwareUpgradeFailed with the mapped public result.
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
            }
        }

        @Nullable
        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                // Starts a run: battery check, then a local firmware file if one exists, otherwise
                // a download. Example: a cached file that parses leads straight to the first DFU
                // command and returns SUCCESS; a missing file starts DOWNLOADING and returns
                // SUCCESS only if the download began.
                case user_upgrade: {
                    final ProductType productType = getFcpObserver().getProductType();
                    // A refused start still goes through a READY built from a Result, so
                    // lastResult, analytics and the failure notification follow the same path as
                    // any failed run.
                    if (!isSufficientBattery(productType)) {
                        L.w("upgradeFirmware insufficient battery", productType);
                        setState(new State1_READY(Result.INSUFFICIENT_BATTERY, stateData));
                        return FirmwareUpgrade.FirmwareUpgradeResult.INSUFFICIENT_BATTERY;
                    }

                    final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
                    final File file = firmwareVersion.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.BIN);

                    // isFile is false both when the file is missing and when the path is not a
                    // regular file; either way the same path becomes the download target.
                    if (file.isFile()) {
                        final FlashHelper flashHelper = readFirmwareData(file);
                        if (flashHelper != null) {
                            stateData.flashHelper = flashHelper;
                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);

                            // Recovery mode skips the go-to-DFU request and restart, writing the
                            // start command and size record at once.
                            if (mIsDfuRecoveryMode) {
                                long imageSizeu32;
                                synchronized (ML) {
                                    // The size record uses the image length without the two CRC
                                    // bytes.
                                    imageSizeu32 = stateData.flashHelper.data.length;
                                }
                                sendStartDFU();
                                sendImageSize(imageSizeu32, 0, 0);
                                setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_StartDfuPacket,
                                        stateData));
                            } else {
                                sendGoToDfuModeRequest();
                                setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket,
                                        stateData));
                            }

                            // SUCCESS means only that the run has started; the final outcome
                            // arrives through notifications and lastResult.
                            return FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
                        } else {
                            L.e("failed to read bytes from", file);
                            setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                            return FirmwareUpgrade.FirmwareUpgradeResult.FILE_ERROR;
                        }
                    } else {
                        // The path from getDownloadFile is also the download destination, and
                        // download_complete hands that file to readFirmwareData.
                        final String downloadUrl = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                        final Result result = startDownload(downloadUrl, file, stateData);
                        if (result.success()) {
                            setState(new State2_DOWNLOADING(stateData));
                        } else {
                            L.e("startDownload FAILED", result);
                            setState(new State1_READY(result, stateData));
                        }
                        return result.asFirmwareUpgradeResult();
                    }
                }

                case user_cancel:
                    ignore(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case device_disconnected:
                    ignore(event);
                    return null;

                case timer_tick:
                    error(event);
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    // Outside recovery mode, characteristics arriving while idle are logged as an
                    // error and answered with the exit-DFU command.
                    if (mIsDfuRecoveryMode) {
                        L.v("handleEvent", event, "recovery mode, ignore");
                    } else {
                        error(event);
                        sendExitDfu();
                    }
                    return null;

                case device_connected:
                    ignore(event);
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        @Override
        int getFirmwareDownloadProgress() {
            // -1 marks that no upgrade is running.
            return -1; // offline
        }

        @Override
        int getFirmwareFlashProgress() {
            return -1; // offline
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }
    }

    /**
     * Downloading firmware binary...
     */
    private class State2_DOWNLOADING extends State {

        /**
         * Last percentage reported by the downloader; starts at 0 for each DOWNLOADING instance.
         */
        private int progressPercent = 0;

        public State2_DOWNLOADING(@NonNull StateData stateData) {
            super(stateData, "DOWNLOADING");
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return progressPercent;
        }

        @Override
        int getFirmwareFlashProgress() {
            return -1; // offline
        }

        @Override
        @Nullable
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                case user_upgrade:
                    // A second start is rejected without disturbing the download.
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // READY's constructor cancels the downloader held in the old stateData.
                    setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
                    return null;

                case download_progress: {
                    // Integer from the download callback; the != below unboxes it, so values are
                    // compared and a repeated percentage sends no notification.
                    final Integer newProgressPercent = (Integer) args[0];

                    if (newProgressPercent != progressPercent) {
                        progressPercent = newProgressPercent;
                        notifyFirmwareDownloadProgressChanged(progressPercent, false);
                    }
                    return null;
                }

                // Same steps as READY's cached-file path: parse the file, clear the downloader
                // reference, announce download 100 and flash 0, then write the start-DFU commands
                // in recovery mode or the go-to-DFU request otherwise.
                case download_complete: {
                    final File file = (File) args[0];
                    final FlashHelper flashHelper = readFirmwareData(file);
                    if (flashHelper != null) {
                        // Cleared so that READY's constructor does not cancel a download that has
                        // already finished.
                        stateData.downloader = null;
                        stateData.flashHelper = flashHelper;

                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);

                        if (mIsDfuRecoveryMode) {
                            long imageSizeu32;
                            synchronized (ML) {
                                imageSizeu32 = stateData.flashHelper.data.length;
                            }
                            sendStartDFU();
                            sendImageSize(imageSizeu32, 0, 0);
                            setState(new State7_WAIT_COMMAND_RSP(
                                    Packet.Type.DFU4CPR_StartDfuPacket, stateData));
                        } else {
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(
                                    Packet.Type.FCPR_GoToDfuModePacket, stateData));
                        }
                    } else {
                        L.e("failed to read bytes from", file);
                        setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                    }
                    return null;
                }

                case download_failed: {
                    // Result chosen by the error mapping in startDownload's callback.
                    final Result result = (Result) args[0];
                    notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
                    setState(new State1_READY(result, stateData));
                    return null;
                }

                case device_disconnected:
                    setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
                    return null;

                case timer_tick: {
                    // Ticks here only produce a log line every fifth count; this state has no
                    // download timeout.
                    final long pollCount = mPoller.getPollCountSec();
                    if (pollCount % 5 == 0) {
                        L.i("Still DOWNLOADING...");
                    }
                    return null;
                }

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    // Characteristics appearing mid-download get the exit-DFU command, as in READY
                    // outside recovery mode.
                    error(event);
                    sendExitDfu();
                    return null;

                case device_connected:
                    error(event);
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * In process of rebooting the device into DFU mode...
     * <p>
     * Send reboot request.
     * Wait for disconnect. (starting)
     * Wait for reconnect and DFU chars. (waiting DFU chars)
     * Send start (waiting for response)
     */
    private class State3_RESTARTING extends State {

        /**
         * Entered after a successful go-to-DFU reply. Marks the BTLE device for a characteristic
         * change before the reboot request is written, so the mark is already set when the device
         * drops.
         */
        public State3_RESTARTING(@NonNull StateData stateData) {
            super(stateData, "RESTARTING");
            L.i("State3_RESTARTING setCharChangeImminent");
            getObserver().getBtleDevice().setCharChangeImminent("FWU STARTING");
            L.i("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100; // complete
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0; // not started
        }

        @Override
        @Nullable
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // The reboot is requested and READY entered at once instead of waiting for the
                    // disconnect; later connection events are then handled by READY, which ignores
                    // them.
                    sendRebootRequest(); // Attempt to reboot
                    setState(new State1_READY(Result.CANCEL_RESTARTING,
                            stateData)); // Don't wait for disconnect
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case device_disconnected:
                    // The disconnect after the reboot request is the expected progress; the
                    // reconnect is awaited in WAIT_DFU_CHARS.
                    setState(new State4_WAIT_DFU_CHARS(stateData));
                    return null;

                case timer_tick:
                    // Fail if not disconnected in 60 seconds
                    final long pollCount = mPoller.getPollCountSec();
                    // These compare with ==, so each fires once on that exact count: at 20 the
                    // BTLE device is interrupted, at 60 the run moves to RECOVERING with
                    // DFU_MODE_FAILED. Other multiples of 5 only log.
                    if (pollCount == 60) {
                        L.e("TIMEOUT, recovering");
                        setState(new State6_RECOVERING(Result.DFU_MODE_FAILED, stateData));
                    } else if (pollCount == 20) {
                        L.e("TIMEOUT waiting for disconnect, interrupt", pollCount);
                        getObserver().getBtleDevice().interrupt("FWU RESTART TIMEOUT");
                    } else if (pollCount % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    error(event);
                    return null;

                case device_connected:
                    ignore(event);
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Waiting for DFU characteristics to be delivered
     * <p>
     * DFU char delivery is mandatory before we can proceed
     */
    private class State4_WAIT_DFU_CHARS extends State {

        public State4_WAIT_DFU_CHARS(@NonNull StateData stateData) {
            super(stateData, "WAIT_DFU_CHARS");
            // Reached only from RESTARTING, which recovery mode never enters, so an entry in
            // recovery mode is reported through the assert.
            if (mIsDfuRecoveryMode) Logger.assert_("Unexpected wait wahoo char state");
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100; // complete
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0; // not started
        }

        @Override
        @Nullable
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Cancel goes through RECOVERING, so the device is sent exit-DFU or a reboot
                    // request before READY.
                    setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case device_disconnected:
                    ignore(event);
                    return null;

                case timer_tick:
                    final long pollCount = mPoller.getPollCountSec();
                    if (pollCount % 5 == 0) {
                        L.i("Still waiting...");
                    }

                    // At 60 counts without a usable reconnect the run gives up with
                    // DFU_MODE_TIMEOUT.
                    if (pollCount >= WAIT_DFU_CHAR_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
                    }
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    // Only records the arrival; the run proceeds on device_connected, so
                    // characteristics must arrive before the connect event or the connect counts
                    // as a miss.
                    synchronized (ML) {
                        ML.dfuCharsRcvd = true;
                    }
                    L.i("handleEvent", event, "wait for device_connected");
                    return null;

                case device_connected:
                    boolean dfuCharsRcvd;
                    long imageSizeu32;
                    synchronized (ML) {
                        // flashHelper is set here because READY and DOWNLOADING store it before
                        // writing the go-to-DFU request that leads to this state.
                        dfuCharsRcvd = ML.dfuCharsRcvd;
                        imageSizeu32 = stateData.flashHelper.data.length;
                    }

                    L.ie(dfuCharsRcvd, "dfuCharsDelivered", dfuCharsRcvd);
                    // Characteristics seen: start DFU and write the size record, then wait for the
                    // start response.
                    if (dfuCharsRcvd) {
                        sendStartDFU();
                        sendImageSize(imageSizeu32, 0, 0);
                        setState(
                                new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_StartDfuPacket,
                                        stateData));

                    } else {
                        // Connected without DFU characteristics. Misses 1 to 5 repeat the
                        // go-to-DFU request and the whole reboot cycle; the sixth ends the run in
                        // READY with DFU_MODE_FAILED.
                        stateData.dfuMisses++;

                        if (stateData.dfuMisses <= MAX_DFU_MISSES) {
                            L.e("not in DFU mode, restart procedure", stateData.dfuMisses);
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket,
                                    stateData));
                        } else {
                            L.e("not in DFU mode, max retries reached", stateData.dfuMisses);
                            setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
                        }
                    }
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Flashing firmware, sending the image in DFU data packets.
     */
    private class State5_FLASHING extends State {
        private int progressPercent;

        /**
         * Entered after a successful init-parameters reply, with the receive-image command already
         * written; the image then goes out one slice per tick.
         */
        public State5_FLASHING(@NonNull StateData stateData) {
            super(stateData, "FLASHING");
            L.i("setPollTimeMs", FLASH_POLL_PERIOD_MS);
            // Overrides the normal period the base constructor just set, so it must come after
            // super.
            mPoller.setPollTimeMs(FLASH_POLL_PERIOD_MS);
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100; // complete
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }

        @Override
        @Nullable
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case device_disconnected:
                    setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
                    return null;

                case timer_tick:
                    final FlashHelper flashHelper = stateData.flashHelper;
                    if (flashHelper == null) {
                        L.e("handleEvent", event, "no flashHelper");
                        return null;
                    }

                    // If any DFU_DATA_PACKET is still queued, wait until it has been sent
                    if (getObserver().getBtleDevice().isPacketTypeQueued(Packet.Type.DFU_DataPacket)) {
                        // At most one slice is written per tick, and only when no earlier
                        // DFU_DataPacket is still queued, so slices do not pile up in the BTLE
                        // queue.
                        L.v("handleEvent wait for DFU_DataPacket send");
                        return null;
                    }

                    if (flashHelper.bytesRemaining > 0) {
                        // Create next message
                        int maxPayload = DFU_MAX_PACKET_SIZE;
                        // The last slice shrinks to what is left. Example: a 45-byte image goes
                        // out as 20, 20 and 5 bytes, with progress 44, 88 and 100 percent from
                        // bytesSent * 100 / data.length.
                        if (flashHelper.bytesRemaining <= maxPayload) {
                            maxPayload = flashHelper.bytesRemaining;
                        }
                        // The slice is copied before the offsets move, so bytesSent always marks
                        // the start of the next slice.
                        final byte[] dfuDataPacket = Arrays.copyOfRange(flashHelper.data, flashHelper.bytesSent, flashHelper.bytesSent + maxPayload);
                        flashHelper.bytesSent += maxPayload;
                        flashHelper.bytesRemaining -= maxPayload;

                        sendDfuDataPacket(dfuDataPacket);

                        final int newProgressPercent = (flashHelper.bytesSent * 100) / flashHelper.data.length;
                        if (newProgressPercent != progressPercent) {
                            progressPercent = newProgressPercent;
                            notifyFirmwareFlashProgressChanged(progressPercent, false);
                        }
                    }

                    // Checked in the same tick as the last slice, so the move to the receive-image
                    // wait happens right after that slice is written, without waiting for the
                    // queue to drain.
                    if (flashHelper.bytesRemaining == 0) {
                        // All bytes sent, wait for the receive firmware image response
                        setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_RecieveFirmwareImagePacket,
                                stateData));
                    }
                    return null;

                case command_response_received:
                    // Only failures are acted on here; a successful start or receive-image reply
                    // at this point is logged as unexpected and flashing continues on ticks.
                    final Packet packet = (Packet) args[0];
                    final Packet.Type packetType = packet.getType();

                    switch (packetType) {
                        case DFU4CPR_StartDfuPacket:
                            final DFU4CPR_StartDfuPacket startDfuPacket = (DFU4CPR_StartDfuPacket) packet;
                            if (!startDfuPacket.successfull()) {
                                L.e("startDfuPacket failed");
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
                            } else {
                                error(packet);
                            }
                            break;

                        case DFU4CPR_RecieveFirmwareImagePacket:
                            final DFU4CPR_RecieveFirmwareImagePacket recieveFirmwareImagePacket = (DFU4CPR_RecieveFirmwareImagePacket) packet;
                            if (!recieveFirmwareImagePacket.successfull()) {
                                L.e("recieveFirmwareImage failed");
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
                            } else {
                                error(packet);
                            }
                            break;

                        default:
                            error(packet);
                            break;
                    }
                    return null;

                case dfu_characteristics_received:
                    error(event);
                    return null;
                case device_connected:
                    error(event);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Winds the device down after a run in the DFU phases. A successful run writes
     * activate-and-reset; a failed one writes exit-DFU if DFU characteristics were seen or a
     * reboot request if not. It then waits for a disconnect, a connect or count 60 before going to
     * READY with the stored Result.
     */
    private class State6_RECOVERING extends State {

        @NonNull
        final Result upgradeResult;

        public State6_RECOVERING(@NonNull Result upgradeResult, @NonNull StateData stateData) {
            super(stateData, "RECOVERING-" + upgradeResult);
            this.upgradeResult = upgradeResult;

            L.i("State6_RECOVERING setCharChangeImminent");
            // Marked before the command below, as RESTARTING does before its reboot request.
            getObserver().getBtleDevice().setCharChangeImminent("FWU COMPLETE");

            if (upgradeResult.success()) {
                L.i("State6_RECOVERING", upgradeResult, "sendActivateAndReset");
                sendActivateAndReset();
            } else {
                boolean dfuCharsRcvd;
                synchronized (ML) {
                    dfuCharsRcvd = ML.dfuCharsRcvd;
                }
                if (dfuCharsRcvd) {
                    L.w("State6_RECOVERING", upgradeResult, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu();
                } else {
                    L.w("State6_RECOVERING", upgradeResult, "no DFU chars, sendRebootRequest");
                    sendRebootRequest();
                }
            }
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100; // complete
        }

        @Override
        int getFirmwareFlashProgress() {
            return 100; // complete
        }

        @Override
        @Nullable
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    ignore(event); // Too late to cancel at this point
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                // A disconnect or a connect is taken as the device reacting to the command, and
                // finishes the run with the Result given at construction.
                case device_disconnected:
                    setState(new State1_READY(upgradeResult, stateData));
                    return null;

                case timer_tick:
                    final long pollCount = mPoller.getPollCountSec();
                    // Same exact-count checks as RESTARTING: interrupt at 20, finish at 60 with
                    // the stored Result even if the device never dropped.
                    if (pollCount == 60) {
                        L.e("TIMEOUT, recovering");
                        setState(new State1_READY(upgradeResult, stateData));
                    } else if (pollCount == 20) {
                        L.e("TIMEOUT waiting for disconnect, interrupt", pollCount);
                        getObserver().getBtleDevice().interrupt("FWU RECOVERY TIMEOUT");
                    } else if (pollCount % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    error(event);
                    sendExitDfu();
                    return null;

                case device_connected:
                    setState(new State1_READY(upgradeResult, stateData));
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Waiting for a command to be responded to
     */
    private class State7_WAIT_COMMAND_RSP extends State {

        /**
         * Response type this wait accepts; it also selects the timeout Result and the special tick
         * handling for the init pause and the receive-image resend.
         */
        @NonNull
        final Packet.Type expectedCommandResponse;

        public State7_WAIT_COMMAND_RSP(@NonNull Packet.Type expectedCommandResponse,
                @NonNull StateData stateData) {
            super(stateData, "WAIT_COMMAND_RSP-" + expectedCommandResponse);
            this.expectedCommandResponse = expectedCommandResponse;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100; // complete
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0; // not started
        }

        @Override
        @Nullable
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Every listed type leads to the same cancel Result through RECOVERING; a type
                    // not listed throws.
                    switch (expectedCommandResponse) {
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_InitDfuParamsPacketWait:
                            setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case device_disconnected:
                    // A disconnect during any wait ends the run directly in READY with
                    // DISCON_WAITING_RSP, without a recovery command.
                    switch (expectedCommandResponse) {
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_InitDfuParamsPacketWait:
                            setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    return null;

                case timer_tick:
                    // Fail if not responded in 30 seconds
                    final long pollCount = mPoller.getPollCountSec();

                    // processPacket never forwards DFU4CPR_InitDfuParamsPacketWait, so this pause
                    // after the init block ends only here: on the first even count it writes the
                    // end-init command and replaces itself with a wait for the InitDfuParamsPacket
                    // reply.
                    if(expectedCommandResponse == Packet.Type.DFU4CPR_InitDfuParamsPacketWait){
                        L.i("Waiting in intermediate state");
                        if(pollCount % 2 ==0){
                            L.i("Transitioned from intermediate state");
                            sendEndInitDfuParams();
                            setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_InitDfuParamsPacket, stateData));
                        }
                    }

                    // For the receive-image wait the command is written again every fifth count
                    // until its reply arrives or the timeout hits.
                    if (pollCount % 5 == 0) {
                        L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");
                        if (expectedCommandResponse == Packet.Type.DFU4CPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage();
                        }
                    }

                    // At 30 counts each awaited type maps to its own timeout Result and
                    // RECOVERING; in recovery mode a go-to-DFU wait only triggers the assert.
                    if (pollCount >= WAIT_COMMAND_RSP_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        switch (expectedCommandResponse) {
                            case FCPR_GoToDfuModePacket:
                                if (mIsDfuRecoveryMode) {
                                    Logger.assert_("FCPR not valid in single bank");
                                } else {
                                    setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT,
                                            stateData));
                                }
                                break;

                            case DFU4CPR_StartDfuPacket:
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT,
                                        stateData));
                                break;

                            case DFU4CPR_RecieveFirmwareImagePacket:
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT,
                                        stateData));
                                break;

                            case DFU4CPR_InitDfuParamsPacket:
                                setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT,
                                        stateData));
                                break;

                            case DFU4CPR_ValidateFirmwarePacket:
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT,
                                        stateData));
                                break;

                            case DFU4CPR_ReportReceivedSizePacket:
                                setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT,
                                        stateData));
                                break;

                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }
                    return null;

                case command_response_received:

                    // A reply of another type is logged and the wait continues; a matching reply
                    // is cast to its packet class to read successfull().
                    final Packet packet = (Packet) args[0];

                    // Verify the correct response
                    if (packet.isType(expectedCommandResponse)) {
                        switch (expectedCommandResponse) {
                            case FCPR_GoToDfuModePacket:
                                final FCPR_GoToDfuModePacket goToDfuModePacket = (FCPR_GoToDfuModePacket) args[0];
                                if (goToDfuModePacket.successfull()) {
                                    setState(new State3_RESTARTING(stateData));
                                } else {
                                    setState(
                                            new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
                                }
                                break;

                            case DFU4CPR_StartDfuPacket:

                                final DFU4CPR_StartDfuPacket responseSdp = (DFU4CPR_StartDfuPacket) packet;

                                // Start accepted: write start-init, then the init block as one DFU
                                // data packet, and pause in the InitDfuParamsPacketWait state
                                // before end-init.
                                if (responseSdp.successfull())
                                {
                                    sendStartInitDfuParams();
                                    // Builds a 14-byte block: two fixed bytes, deviceType (2),
                                    // devRevision (4), appVer (2), sdReq (2), then the two CRC
                                    // bytes from the file tail, so it fits one 20-byte data
                                    // packet.
                                    ByteArrayOutputStream initDfuParamsPacket = new ByteArrayOutputStream();
                                    final byte[] deviceType = new byte[]{(byte)0xFF, (byte)0xFF};
                                    final byte[] devRevision = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                                    final byte[] appVer = new byte [] {(byte) 0x01, (byte) 0x00};
                                    final byte[] sdReq  = new byte[] {(byte) 0xFE, (byte) 0xFF};
                                    // flashHelper is set here because every path to the start-DFU
                                    // wait stores it first.
                                    final byte[] crc = stateData.flashHelper.crc;

                                    try {
                                        initDfuParamsPacket.write(new byte[]{(byte) 0xFF, (byte) 0xFF});
                                        initDfuParamsPacket.write(deviceType);
                                        initDfuParamsPacket.write(devRevision);
                                        initDfuParamsPacket.write(appVer);
                                        initDfuParamsPacket.write(sdReq);
                                        initDfuParamsPacket.write(crc);
                                    }catch(IOException e){
                                        // Not thrown by ByteArrayOutputStream
                                    }

                                    final byte[] initParams = initDfuParamsPacket.toByteArray();

                                    sendDfuDataPacket(initParams);
                                    // The new State restarts the poller, so the even-count check
                                    // for the init pause counts from this transition.
                                    setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_InitDfuParamsPacketWait, stateData));

                                }else
                                {
                                    L.e("startDfuPacket failed");
                                    setState(
                                            new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
                                }
                                break;

                            case DFU4CPR_RecieveFirmwareImagePacket:
                                final DFU4CPR_RecieveFirmwareImagePacket recieveFirmwareImagePacket = (DFU4CPR_RecieveFirmwareImagePacket) packet;

                                // Receive-image success leads to the validate command and its
                                // wait.
                                if(recieveFirmwareImagePacket.successfull())
                                {
                                    L.i("receiveFirmwarePacket OK");

                                    sendValidateFirmware();
                                    setState(new State7_WAIT_COMMAND_RSP(
                                                Packet.Type.DFU4CPR_ValidateFirmwarePacket, stateData));
                                }else
                                {
                                    L.e("receiveFirmwarePacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED,
                                            stateData));
                                }
                                break;
                            case DFU4CPR_InitDfuParamsPacket:
                                final DFU4CPR_InitDfuParamsPacket initDfuParamsPacket = (DFU4CPR_InitDfuParamsPacket) packet;
                                // Init parameters accepted: the receive-image command is written
                                // before flashing starts, and its reply is awaited only after the
                                // last slice.
                                if(initDfuParamsPacket.successfull()){
                                    sendReceiveFirmwareImage();
                                    setState(new State5_FLASHING(stateData));
                                }else {
                                    L.e("initDfuParamsPacket failed");
                                    setState(
                                            new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
                                }

                                break;
                            case DFU4CPR_ValidateFirmwarePacket:
                                DFU4CPR_ValidateFirmwarePacket validateFirmwarePacket = (DFU4CPR_ValidateFirmwarePacket) packet;

                                // Validation success is the only path to a SUCCESS run; RECOVERING
                                // then writes activate-and-reset.
                                if(validateFirmwarePacket.successfull())
                                {
                                    setState(new State6_RECOVERING(Result.SUCCESS, stateData));
                                }else {
                                    L.e(validateFirmwarePacket);
                                    
                                    // CRC_ERROR gets its own Result so a checksum rejection is
                                    // told apart from other validation failures.
                                    final DFU4CPR_Packet.DFU4CPR_RspCode rspCode = validateFirmwarePacket.getRspCode();
                                    if(rspCode == DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR)
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_CRC_FAILED, stateData));
                                    else
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_FAILED, stateData));
                                }
                                break;

                            case DFU4CPR_ReportReceivedSizePacket:

                                // A report-size reply is only logged; the wait keeps running and
                                // ends by timeout with CMD_REPORTSIZE_TIMEOUT.
                                DFU4CPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFU4CPR_ReportReceivedSizePacket) packet;
                                L.e("Unexpected", reportReceivedSizePacket);
                                break;

                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        error(packet);
                    }
                    return null;

                case dfu_characteristics_received:
                    error(event);
                    return null;

                case device_connected:
                    error(event);
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Image bytes without the CRC, plus the cursor FLASHING advances; bytesSent plus
     * bytesRemaining stays equal to data.length.
     */
    private static class FlashHelper {
        @NonNull
        byte[] data;
        int bytesSent = 0;
        int bytesRemaining;
        @NonNull
        byte[] crc;

        FlashHelper(@NonNull byte[] data, @NonNull byte[] crc) {
            this.bytesRemaining = data.length;
            this.data = data;
            this.crc = crc;
        }
    }

    /**
     * Internal outcome of a run, specific to where it ended, each mapped to a coarser public
     * FirmwareUpgradeResult. Example: all five CANCEL_ values map to USER_CANCELLED, so callers
     * see only that the user cancelled, while analytics gets the specific name.
     */
    private enum Result {
        SUCCESS(FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS),
        CANCEL_DOWNLOADING(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED),
        CMD_GOTODFU_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_STARTDFU_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_TIMEOUT(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_INITDFU_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_CRC_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT),
        DFU_MODE_TIMEOUT(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DISCON_DOWNLOADING(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DOWNLOAD_START_FAILED(FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_CONNECTION_ERR(FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        FW_FILE_ERROR(FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),
        INSUFFICIENT_BATTERY(FirmwareUpgrade.FirmwareUpgradeResult.INSUFFICIENT_BATTERY);

        @NonNull
        private final FirmwareUpgrade.FirmwareUpgradeResult firmwareUpgradeResult;

        Result(@NonNull FirmwareUpgrade.FirmwareUpgradeResult firmwareUpgradeResult) {
            this.firmwareUpgradeResult = firmwareUpgradeResult;
        }

        @NonNull
        FirmwareUpgrade.FirmwareUpgradeResult asFirmwareUpgradeResult() {
            return firmwareUpgradeResult;
        }

        /**
         * Only SUCCESS counts; READY and RECOVERING branch on this.
         */
        boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Every input to the state machine; each State switches over all ten values and throws for
     * anything else, so a new value needs a case in every State.
     */
    private enum Event {
        user_upgrade,
        user_cancel,
        download_progress,
        download_complete,
        download_failed,
        timer_tick,
        device_connected,
        device_disconnected,
        command_response_received,
        dfu_characteristics_received
    }

    /**
     * Everything here is read and written only inside synchronized (ML); handleEvent holds the
     * same lock for whole transitions.
     */
    private class MustLock {

        @Nullable
        FirmwareUpgrade.FirmwareUpgradeResult lastResult;

        /**
         * Set in WAIT_DFU_CHARS, read there on reconnect and by RECOVERING to choose exit-DFU or a
         * reboot request, and cleared by READY except in recovery mode.
         */
        boolean dfuCharsRcvd = false;

        /**
         * Built when MustLock is constructed, through READY's one-argument constructor, which
         * leaves the poller stopped.
         */
        @NonNull
        State state = new State1_READY(new StateData());

    }

}
