/*
 * Runs a device firmware upgrade over Bluetooth LE as a state machine. It gets a firmware image
 * from a cached file or a download, then asks the device over the firmware control point to enter
 * DFU mode and waits for it to restart. It then sends the image in small writes to the DFU
 * characteristics and works through the start, init, receive-image and validate command exchanges.
 * Every input becomes an Event passed to handleEvent, which hands it to the current State while
 * holding the ML lock: public calls, poller ticks, download callbacks, received packets and
 * connection changes. States pick their successor through setState and share one StateData per
 * attempt, and every path ends in a READY state that records the Result, reports it to analytics
 * and notifies the observer.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to manage a Firmware Control Procedure from start to finish.
 */
class FCP_HelperGen3 extends FCP_Helper {

    /**
     * Shared by all states. Each State constructor calls setPrefix with its own name, so later log
     * lines show which state produced them.
     */
    @NonNull
    private static final Logger L = new Logger("FCP_HelperGen3");

    /**
     * DFU command writes go to this characteristic: start, init params, receive image, validate,
     * activate and reset, and exit.
     */
    @NonNull
    private static final BTLECharacteristic.Type DFU_CONTROL_POINT = BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT;
    /**
     * The image size, the CRC bytes and every image data chunk are written to this characteristic
     * rather than the control point.
     */
    @NonNull
    private static final BTLECharacteristic.Type DFU_PACKET = BTLECharacteristic.Type.NORDIC_DFU_PACKET;

    /**
     * Tick period in every state except FLASHING. The base State constructor sets it again on each
     * transition, so the second-based timeouts compared against getPollCountSec apply from the
     * period the state was entered with.
     */
    private static final int NORMAL_POLL_PERIOD_MS = 1000;
    /**
     * Tick period while FLASHING. Each tick sends at most one chunk, so this sets the highest rate
     * at which chunks can go out while the BTLE queue is free.
     */
    private static final int FLASH_POLL_PERIOD_MS = 8;
    /**
     * Largest chunk in bytes that FLASHING copies from the image into one data write. The last
     * chunk is shorter when the image length is not a multiple of 20.
     */
    private static final int DFU_MAX_PACKET_SIZE = 20;
    /**
     * Seconds State7_WAIT_COMMAND_RSP waits for its expected response before moving to RECOVERING
     * with the timeout Result for that response type.
     */
    private static final long WAIT_COMMAND_RSP_TIMEOUT_SEC = 30;
    /**
     * Seconds after which WAIT_DFU_CHARS, RESTARTING and RECOVERING give up. RESTARTING and
     * RECOVERING also interrupt the link at one third of it, 60 / 3 = 20 seconds.
     */
    private static final long WAIT_DFU_CHAR_TIMEOUT_SEC = 60;
    /**
     * Number of reconnects without DFU characteristics that WAIT_DFU_CHARS tolerates. The miss
     * that brings dfuMisses to 6 ends the attempt with DFU_MODE_FAILED.
     */
    private static final int MAX_DFU_MISSES = 5;

    /**
     * Turns each poll into a timer_tick event for the current state. It must be declared before
     * ML, because ML's initializer builds the first State1_READY, whose constructors call restart,
     * setPollTimeMs and stop on this field.
     */
    @NonNull
    private final RunPoller mPoller = RunPoller.main(NORMAL_POLL_PERIOD_MS, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Holds the image being flashed and the send cursor. FLASHING changes bytesSent and
     * bytesRemaining by the same chunk size, so their sum always equals data.length.
     */
    private static class FlashHelper {
        /**
         * Offset in data of the next chunk to send; it is also the numerator of the flash progress
         * percentage.
         */
        int bytesSent = 0;
        @NonNull
        byte[] data;
        int bytesRemaining;
        @NonNull
        byte[] crc;

        /**
         * Starts with nothing sent, so the first FLASHING tick copies from offset 0 and
         * bytesRemaining counts down from the full image length.
         */
        FlashHelper(@NonNull byte[] data, @NonNull byte[] crc) {
            this.data = data;
            this.bytesRemaining = data.length;
            this.crc = crc;
        }
    }

    /**
     * Per-attempt data passed from state to state. The outcome constructor of State1_READY gives
     * the new READY a fresh instance, so dfuMisses, flashHelper and downloader never carry over
     * into the next upgrade.
     */
    private static class StateData {
        /**
         * Set once an image is read successfully in READY or DOWNLOADING. WAIT_DFU_CHARS and
         * WAIT_COMMAND_RSP read it with no null check, so it must be set before either state is
         * entered.
         */
        @Nullable
        FlashHelper flashHelper;
        /**
         * Set by startDownload and cleared on download_complete. If it is still set when the
         * attempt ends, READY's outcome constructor cancels it.
         */
        @Nullable
        AsyncFileDownload downloader;
        /**
         * Counts reconnects seen in WAIT_DFU_CHARS without DFU characteristics. The final count is
         * sent to analytics when the attempt ends.
         */
        int dfuMisses = 0;
    }

    /**
     * Groups the values shared between event sources. Every read and write of them synchronizes on
     * this object, and the same monitor also serializes all event handling in handleEvent.
     */
    private class MustLock {
        @NonNull
        State state = new State1_READY(new StateData());
        /**
         * Outcome of the last attempt that ended or was refused. It is null after an accepted
         * upgradeFirmware call and is returned by getLastFirmwareResult.
         */
        @Nullable
        FirmwareUpgradeResult lastResult;
        /**
         * Set only when DFU characteristics arrive during WAIT_DFU_CHARS, and cleared by READY's
         * outcome constructor. It decides whether WAIT_DFU_CHARS starts DFU on reconnect and
         * whether RECOVERING sends exit DFU or a reboot.
         */
        boolean dfuCharsRcvd = false;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Context mContext;

    /**
     * Sequence number for each data write. incrementAndGet makes the first value 1, and nothing
     * resets it, so numbering continues across attempts on the same helper.
     */
    @NonNull
    private final AtomicInteger mSequence = new AtomicInteger(0);


    //
    // PUBLIC
    //

    public FCP_HelperGen3(@NonNull Context context, @NonNull FCP_Helper.Observer observer) {
        // Passes FIRMWARE_CONTROL_POINT to FCP_Helper together with the observer. The two DFU
        // characteristics used after the restart are named in the constants above.
        super(observer, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        mContext = context;
    }

    /**
     * Cancelling only posts an event, and its effect depends on the state. READY and RECOVERING
     * ignore it, DOWNLOADING ends at once, and the DFU states go through RECOVERING first.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    @Override
    public int getFirmwareDownloadProgess() {
        // READY reports -1 for both progress values. Every state after the download reports 100
        // for download progress.
        synchronized (ML) {
            return ML.state.getFirmwareDownloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgress() {
        // Flash progress changes only in FLASHING. The waiting states report fixed values: 0
        // before and after flashing, and 100 in RECOVERING.
        synchronized (ML) {
            return ML.state.getFirmwareFlashProgress();
        }
    }

    @Nullable
    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        // Read under ML because READY's outcome constructor and upgradeFirmware both write this
        // field.
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // True in every state except READY, including RECOVERING while the device resets or exits
        // DFU.
        synchronized (ML) {
            return ML.state.isFirmwareUpgradeInProgress();
        }
    }

    /**
     * Left empty: this class keeps no listener references of its own.
     */
    @Override
    protected void clearListeners() {
    }

    @Override
    protected void onDeviceConnected() {
        // Connect and disconnect events drive the DFU flow. A disconnect in RESTARTING leads to
        // WAIT_DFU_CHARS, and a connect there decides whether DFU can start.
        handleEvent(Event.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only responses to the firmware and DFU commands reach the state machine, with the packet
        // passed as args[0]. Every other packet type falls to the default branch and is dropped
        // here.
        switch (packet.getType()) {

            case FCPR_GoToDfuModePacket:
            case DFUCPR_StartDfuPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
                L.i("processPacket", packet);
                handleEvent(Event.command_response_received, packet);
                break;

            default:
                break;
        }
    }

    /**
     * Called when the device exposes the DFU characteristics. In WAIT_DFU_CHARS this sets the flag
     * the next connect checks. In READY, DOWNLOADING and RECOVERING it is logged as unexpected and
     * answered with an exit DFU command.
     */
    public void setDfuCharacteristicsRcvd() {
        L.i("setDfuCharacteristicsRcvd");
        handleEvent(Event.dfu_characteristics_received);
    }

    @NonNull
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion requestedCloudFirmwareVersion) {
        L.i("upgradeFirmware", requestedCloudFirmwareVersion);

        // Every state answers user_upgrade with a non-null value, so result is never null here.
        // READY either starts work or reports a failure, and the other states return
        // UPGRADE_ALREADY_IN_PROGRESS.
        FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, requestedCloudFirmwareVersion);

        synchronized (ML) {
            // An accepted request clears lastResult. A refused one stores its result, so a
            // duplicate request while an upgrade is running leaves UPGRADE_ALREADY_IN_PROGRESS as
            // the last result.
            if (result.success()) {
                ML.lastResult = null;
            } else {
                ML.lastResult = result;
            }
        }

        return result;
    }

    //
    // PRIVATE
    //

    private enum Event {
        user_upgrade,
        user_cancel,
        device_disconnected,
        /**
         * Carries the download percentage as an Integer in args[0].
         */
        download_progress,
        /**
         * Carries the downloaded File in args[0].
         */
        download_complete,
        /**
         * Carries the Result that describes the download failure in args[0].
         */
        download_failed,
        /**
         * Posted by mPoller on every period. Each state's timeouts count these ticks through
         * getPollCountSec.
         */
        timer_tick,
        /**
         * Carries the response Packet in args[0]; only the types listed in processPacket arrive
         * here.
         */
        command_response_received,
        dfu_characteristics_received,
        device_connected,
    }

    /**
     * Base of every state. Constructing a state has side effects: it logs, sets the log prefix and
     * restarts the poller at the normal period, and the per-state timeouts rely on this to count
     * from entry. States are created inside handleEvent while ML is held and are installed with
     * setState.
     */
    private abstract class State {
        @NonNull
        final StateData stateData;

        public State(@NonNull StateData stateData, @NonNull String name) {
            L.i("goto", name);
            L.setPrefix(name);
            this.stateData = stateData;
            mPoller.restart();
            mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
        }

        /**
         * Overridden only by READY.
         */
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }

        abstract int getFirmwareDownloadProgress();

        abstract int getFirmwareFlashProgress();

        /**
         * Returns a FirmwareUpgradeResult only for user_upgrade. All other events return null,
         * whether or not they caused a transition.
         */
        @Nullable
        abstract FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object args[]);

    }

    // State1_READY
    private class State1_READY extends State {

        /**
         * The initial idle state. The base constructor has just restarted the poller, so it is
         * stopped again straight after.
         */
        public State1_READY(@NonNull StateData stateData) {
            super(stateData, "READY");
            mPoller.stop();
        }

        /**
         * Entry into READY that ends an attempt. The new READY gets a fresh StateData; the
         * finished attempt's stateData passed in is used only for the cleanup and report below.
         */
        public State1_READY(@NonNull Result result, @NonNull StateData stateData) {
            super(new StateData(), "READY");

            L.ie(result.success(), "goto READY", result);

            // Records the outcome and clears the DFU flag, so the next attempt must see DFU
            // characteristics again before it can start DFU.
            synchronized (ML) {
                ML.lastResult = result.asFirmwareUpgradeResult();
                ML.dfuCharsRcvd = false;
            }

            // Stops a download still running when the attempt ends early, for example on cancel or
            // disconnect during DOWNLOADING. The CANCELLED callback that follows is dropped in
            // startDownload's observer.
            if (stateData.downloader != null) {
                stateData.downloader.cancel();
            }

            {
                // The Result name goes to analytics because several Results share one
                // FirmwareUpgradeResult. For example, DISCON_DOWNLOADING and DISCON_FLASHING both
                // map to DEVICE_CONNECTION_ERROR.
                String point = result.name();
                L.i("goto READY dfuMisses=", stateData.dfuMisses);
                GoogleAnalytics.firmwareUpgradeResultDfu(mContext, getObserver().getProductType(), point, stateData.dfuMisses, 0);
            }

            mPoller.stop();

            // Success is reported as flash progress 100 with the done flag set. Any other Result
            // reaches the observer as its mapped failure.
            if (result.success()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
            }
        }

        @Override
        int getFirmwareDownloadProgress() {
            return -1;
        }

        @Override
        int getFirmwareFlashProgress() {
            return -1;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    // args[0] is the FirmwareVersion. If a BIN file is already on disk the
                    // download is skipped; otherwise the image is fetched from the version's URL
                    // into that same file.
                    FirmwareVersion version = (FirmwareVersion) args[0];
                    File downloadFile = version.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.BIN);
                    if (downloadFile.isFile()) {
                        FlashHelper firmwareData = readFirmwareData(downloadFile);
                        // An existing file that is unreadable or two bytes or shorter ends the
                        // attempt with FW_FILE_ERROR; it is not downloaded again.
                        if (firmwareData != null) {
                            stateData.flashHelper = firmwareData;
                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);
                            // The go-to-DFU request is sent before the state changes, and the new
                            // WAIT_COMMAND_RSP state waits for exactly that response type.
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
                            return FirmwareUpgradeResult.SUCCESS;
                        } else {
                            L.e("failed to read bytes from", downloadFile);
                            setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                            return FirmwareUpgradeResult.FILE_ERROR;
                        }
                    }

                    String url = version.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                    // This runs inside handleEvent with ML held. A download callback delivered on
                    // another thread therefore waits for the lock and finds DOWNLOADING already
                    // installed.
                    Result result = startDownload(url, downloadFile, stateData);
                    if (result.success()) {
                        setState(new State2_DOWNLOADING(stateData));
                    } else {
                        L.e("startDownload FAILED", result);
                        setState(new State1_READY(result, stateData));
                    }
                    // SUCCESS once the download has started; otherwise the mapping of
                    // DOWNLOAD_START_FAILED, which is DOWNLOAD_CONNECTION_ERROR.
                    return result.asFirmwareUpgradeResult();

                case user_cancel:
                    ignore(event);
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    break;

                case device_disconnected:
                    ignore(event);
                    break;

                case timer_tick:
                    error(event);
                    break;

                case command_response_received:
                    error(event);
                    break;

                case dfu_characteristics_received:
                    error(event);
                    // DFU characteristics seen while idle are answered with an exit DFU command on
                    // the DFU control point.
                    sendExitDfu();
                    break;

                case device_connected:
                    ignore(event);
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }
    }

    // State2_DOWNLOADING
    private class State2_DOWNLOADING extends State {

        /**
         * Last percentage passed to the observer; only a change in the value is reported.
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
            return -1;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
                    break;

                case download_progress:
                    Integer progressPct = (Integer) args[0];
                    // progressPct is unboxed for the != comparison, so a repeated percentage is
                    // not reported again.
                    if (progressPct != progressPercent) {
                        progressPercent = progressPct;
                        notifyFirmwareDownloadProgressChanged(progressPercent, false);
                    }
                    break;

                case download_complete:
                    File file = (File) args[0];
                    FlashHelper firmwareData = readFirmwareData(file);
                    if (firmwareData != null) {
                        // Same path as a cached file in READY. On a good read the downloader
                        // reference is cleared because the download has finished, so READY's
                        // outcome constructor will not cancel it later.
                        stateData.downloader = null;
                        stateData.flashHelper = firmwareData;
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);
                        sendGoToDfuModeRequest();
                        setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
                    } else {
                        L.e("failed to read bytes from", file);
                        setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                    }
                    break;

                case download_failed:
                    // args[0] is the Result chosen in startDownload's failure callback, either
                    // DOWNLOAD_CONNECTION_ERR or DOWNLOAD_SERVER_ERR.
                    Result point = (Result) args[0];
                    notifyFirmwareUpgradeFailed(point.asFirmwareUpgradeResult());
                    setState(new State1_READY(point, stateData));
                    break;

                case device_disconnected:
                    setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
                    break;

                case timer_tick:
                    // With one-second ticks this logs about every five seconds while the download
                    // runs.
                    if (mPoller.getPollCountSec() % 5 == 0) {
                        L.i("Still DOWNLOADING...");
                    }
                    break;

                case command_response_received:
                    error(event);
                    break;

                case dfu_characteristics_received:
                    error(event);
                    sendExitDfu();
                    break;

                case device_connected:
                    error(event);
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

    }

    // State3_RESTARTING
    private class State3_RESTARTING extends State {

        /**
         * Warns the BTLE device that its characteristics are about to change, then sends the
         * reboot command on the firmware control point. The device's disconnect is the signal to
         * move on to WAIT_DFU_CHARS.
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
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Cancelling here sends the reboot request again and goes straight to READY
                    // rather than through RECOVERING.
                    sendRebootRequest();
                    setState(new State1_READY(Result.CANCEL_RESTARTING, stateData));
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    break;

                case dfu_characteristics_received:
                    error(event);
                    break;

                case device_disconnected:
                    // Ready to go into DFU mode now
                    setState(new State4_WAIT_DFU_CHARS(stateData));
                    break;

                case timer_tick:
                    // Timeline from entry: at 20 s the link is interrupted to force the
                    // disconnect, and at 60 s the attempt moves to RECOVERING with
                    // DFU_MODE_FAILED. Other multiples of 5 only log. Each == test fires on
                    // exactly one tick.
                    long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec == WAIT_DFU_CHAR_TIMEOUT_SEC) {
                        L.e("TIMEOUT, recovering");
                        setState(new State6_RECOVERING(Result.DFU_MODE_FAILED, stateData));
                    }
                    // If we wait 20s then we interrupt
                    else if (pollCountSec == WAIT_DFU_CHAR_TIMEOUT_SEC / 3) {
                        L.e("TIMEOUT waiting for disconnect, interrupt", pollCountSec);
                        getObserver().getBtleDevice().interrupt("FWU RESTART TIMEOUT");
                    } else if (pollCountSec % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }
                    break;

                case command_response_received:
                    error(event);
                    break;

                case device_connected:
                    ignore(event);
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

    }

    // State4_WAIT_DFU_CHARS
    private class State4_WAIT_DFU_CHARS extends State {

        /**
         * Entered after the device drops the link for its restart. It waits for DFU
         * characteristics and then for a connect, within WAIT_DFU_CHAR_TIMEOUT_SEC.
         */
        public State4_WAIT_DFU_CHARS(@NonNull StateData stateData) {
            super(stateData, "WAIT_DFU_CHARS");
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Cancel goes through RECOVERING, which sends exit DFU or a reboot depending
                    // on whether DFU characteristics have arrived.
                    setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    break;

                case dfu_characteristics_received:
                    synchronized (ML) {
                        // Only records the flag. DFU starts when device_connected follows.
                        ML.dfuCharsRcvd = true;
                    }
                    L.i("handleEvent", event, "wait for device_connected");
                    break;

                case device_disconnected:
                    ignore(event);
                    break;

                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();

                    if (pollCountSec % 5 == 0) {
                        L.i("Still waiting...");
                    }

                    // Uses >= so the timeout still fires if the tick at exactly 60 s was missed.
                    // RECOVERING then picks exit DFU or reboot from dfuCharsRcvd.
                    if (pollCountSec >= WAIT_DFU_CHAR_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
                    }

                    break;

                case command_response_received:
                    error(event);
                    break;

                case device_connected:
                    boolean dfuCharsRcvd;
                    long imageSize;
                    // Reads the flag and the image length under ML. flashHelper was set before
                    // leaving READY or DOWNLOADING.
                    synchronized (ML) {
                        dfuCharsRcvd = ML.dfuCharsRcvd;
                        imageSize = stateData.flashHelper.data.length;
                    }

                    L.ie(dfuCharsRcvd, "dfuCharsDelivered", dfuCharsRcvd);

                    if (dfuCharsRcvd) {
                        // Start DFU goes to the control point and the 4-byte image size to the
                        // packet characteristic, in that order, before waiting for the start
                        // response.
                        sendStartDFU();
                        sendImageSize(imageSize);
                        setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_StartDfuPacket, stateData));
                    } else {
                        // Not in DFU mode, try again
                        stateData.dfuMisses++;
                        // Worked case: misses 1 to 5 send a new go-to-DFU request, so RESTARTING
                        // runs again after its response. The sixth miss gives up with
                        // DFU_MODE_FAILED.
                        if (stateData.dfuMisses <= MAX_DFU_MISSES) {
                            L.e("not in DFU mode, restart procedure", stateData.dfuMisses);
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
                        } else {
                            L.e("not in DFU mode, max retries reached", stateData.dfuMisses);
                            setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
                        }
                    }
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

    }

    // State5_FLASHING
    private class State5_FLASHING extends State {

        /**
         * Percentage of the image sent so far, computed from bytesSent after each chunk.
         */
        private int progressPercent;

        public State5_FLASHING(@NonNull StateData stateData) {
            // The base constructor has just set the normal period, so the flash rate is applied
            // afterwards. The next state's constructor sets the period back.
            super(stateData, "FLASHING");

            L.i("setPollTimeMs", FLASH_POLL_PERIOD_MS);
            mPoller.setPollTimeMs(FLASH_POLL_PERIOD_MS);
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Cancel and disconnect mid-flash both go through RECOVERING, not straight to
                    // READY.
                    setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    break;

                case dfu_characteristics_received:
                    error(event);
                    break;

                case device_disconnected:
                    setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
                    break;

                case timer_tick:

                    // Each tick sends at most one chunk from the shared FlashHelper.
                    FlashHelper firmwareData = stateData.flashHelper;
                    if (firmwareData == null) {
                        L.e("handleEvent", event, "no flashHelper");
                        break;
                    }

                    // Skips this tick while an earlier data write is still queued, so at most one
                    // DFU_DataPacket is waiting in the BTLE queue at a time.
                    if (getObserver().getBtleDevice().isPacketTypeQueued(Packet.Type.DFU_DataPacket)) {
                        L.v("handleEvent wait for DFU_DataPacket send");
                        break;
                    }

                    if (firmwareData.bytesRemaining > 0) {
                        int numBytesToCopy;
                        // The chunk size is the smaller of bytesRemaining and DFU_MAX_PACKET_SIZE.
                        // Worked example: a 45-byte image goes out as 20, 20 and 5 bytes over
                        // three free ticks, with progress 44, 88 and 100.
                        if (firmwareData.bytesRemaining > DFU_MAX_PACKET_SIZE) {
                            numBytesToCopy = DFU_MAX_PACKET_SIZE;
                        } else {
                            numBytesToCopy = firmwareData.bytesRemaining;
                        }

                        byte[] packetBytes = Arrays.copyOfRange(firmwareData.data, firmwareData.bytesSent, firmwareData.bytesSent + numBytesToCopy);
                        firmwareData.bytesSent += numBytesToCopy;
                        firmwareData.bytesRemaining -= numBytesToCopy;

                        sendDfuDataPacket(packetBytes);

                        // Integer percentage. data.length is at least 1 because readFirmwareData
                        // rejects files of two bytes or fewer, so this never divides by zero.
                        int progress = 100 * firmwareData.bytesSent / firmwareData.data.length;
                        if (progress != progressPercent) {
                            progressPercent = progress;
                            notifyFirmwareFlashProgressChanged(progressPercent, false);
                        }
                    }

                    // Checked after sending, so the tick that sends the last chunk also moves on
                    // to waiting for the receive-image response.
                    if (firmwareData.bytesRemaining == 0) {
                        setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, stateData));
                    }

                    break;

                case command_response_received:
                    // A response during flashing ends the flash only when receive image or start
                    // DFU reports failure. Successes and other types are logged and ignored.
                    Packet packet = (Packet) args[0];
                    Packet.Type type = packet.getType();
                    switch (type) {
                        case DFUCPR_RecieveFirmwareImagePacket:
                            if (((DFUCPR_RecieveFirmwareImagePacket) packet).successfull()) {
                                error(packet);
                            } else {
                                L.e("recieveFirmwareImage failed");
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
                            }
                            break;

                        case DFUCPR_StartDfuPacket:
                            DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                            if (startDfuPacket.successfull()) {
                                error(packet);
                            } else {
                                L.e("startDfuPacket failed");
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
                            }
                            break;

                        default:
                            error(packet);
                            break;
                    }
                    break;

                case device_connected:
                    error(event);
                    break;


                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

    }

    // State6_RECOVERING
    private class State6_RECOVERING extends State {

        /**
         * The Result held through recovery and handed to READY when the link drops, the device
         * reconnects or the wait times out.
         */
        @NonNull
        final Result upgradeResult;

        public State6_RECOVERING(@NonNull Result upgradeResult, @NonNull StateData stateData) {
            super(stateData, "RECOVERING-" + upgradeResult);
            this.upgradeResult = upgradeResult;

            // Warns the BTLE device of the characteristic change, then sends exactly one command.
            // On success it sends activate and reset. On failure it sends exit DFU if DFU
            // characteristics were seen, otherwise the reboot request on the firmware control
            // point.
            L.i("State6_RECOVERING setCharChangeImminent");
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
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 100;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    ignore(event);
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    break;

                case dfu_characteristics_received:
                    error(event);
                    // DFU characteristics appearing during recovery get another exit DFU command,
                    // whatever the stored Result is.
                    sendExitDfu();
                    break;

                case device_disconnected:
                    // A disconnect, a connect or the 60 s timeout each end recovery with the
                    // stored Result. At 20 s the link is interrupted, as in RESTARTING.
                    setState(new State1_READY(upgradeResult, stateData));
                    break;

                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec == WAIT_DFU_CHAR_TIMEOUT_SEC) {
                        L.e("TIMEOUT, recovering");
                        setState(new State1_READY(upgradeResult, stateData));
                    }
                    // If we wait 20s then we interrupt
                    else if (pollCountSec == WAIT_DFU_CHAR_TIMEOUT_SEC / 3) {
                        L.e("TIMEOUT waiting for disconnect, interrupt", pollCountSec);
                        getObserver().getBtleDevice().interrupt("FWU RECOVERY TIMEOUT");
                    } else if (pollCountSec % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }
                    break;

                case command_response_received:
                    error(event);
                    break;

                case device_connected:
                    setState(new State1_READY(upgradeResult, stateData));
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

    }

    // State7_WAIT_COMMAND_RSP
    private class State7_WAIT_COMMAND_RSP extends State {

        /**
         * The one response type that moves this state forward. The constructor is only called with
         * the six types listed in the switches below, so their default branches are never reached.
         */
        @NonNull
        final Packet.Type expectedCommandResponse;

        public State7_WAIT_COMMAND_RSP(@NonNull Packet.Type expectedCommandResponse, @NonNull StateData stateData) {
            super(stateData, "WAIT_COMMAND_RSP-" + expectedCommandResponse);
            this.expectedCommandResponse = expectedCommandResponse;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                // Cancel while waiting always goes through RECOVERING with CANCEL_WAITING_RSP,
                // whatever response is expected.
                case user_cancel:
                    switch (expectedCommandResponse) {
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
                            break;

                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    break;

                case dfu_characteristics_received:
                    error(event);
                    break;

                case device_disconnected:
                    // A disconnect while waiting goes straight to READY with DISCON_WAITING_RSP;
                    // no recovery command is sent.
                    switch (expectedCommandResponse) {
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
                            break;

                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    break;

                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();

                    // Every 5 s the wait is logged. When the awaited response is the receive-image
                    // one, that request is also sent again.
                    if (pollCountSec % 5 == 0) {
                        L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");
                        if (expectedCommandResponse == Packet.Type.DFUCPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage();
                        }
                    }

                    // On timeout the awaited type is mapped to its Result and the state moves to
                    // RECOVERING; for example, FCPR_GoToDfuModePacket gives CMD_GOTODFU_TIMEOUT.
                    if (pollCountSec >= WAIT_COMMAND_RSP_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        switch (expectedCommandResponse) {
                            case DFUCPR_StartDfuPacket:
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT, stateData));
                                break;

                            case DFUCPR_RecieveFirmwareImagePacket:
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT, stateData));
                                break;

                            case FCPR_GoToDfuModePacket:
                                setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT, stateData));
                                break;

                            case DFUCPR_InitDfuParamsPacket:
                                setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT, stateData));
                                break;

                            case DFUCPR_ReportReceivedSizePacket:
                                setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT, stateData));
                                break;

                            case DFUCPR_ValidateFirmwarePacket:
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT, stateData));
                                break;

                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }

                    break;

                case command_response_received:
                    Packet packet = (Packet) args[0];
                    // A response of any other type is logged and changes nothing, including the
                    // timeout count.
                    if (packet.isType(expectedCommandResponse)) {
                        switch (expectedCommandResponse) {
                            case DFUCPR_StartDfuPacket:
                                DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) args[0];
                                // After start DFU succeeds: send init params, then write the two
                                // CRC bytes as a data packet, then wait for the init params
                                // response.
                                if (startDfuPacket.successfull()) {
                                    sendInitDfuParams();
                                    byte[] crcBytes = stateData.flashHelper.crc;
                                    sendDfuDataPacket(crcBytes);
                                    setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_InitDfuParamsPacket, stateData));
                                } else {
                                    L.e("startDfuPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
                                }
                                break;

                            case DFUCPR_RecieveFirmwareImagePacket:
                                DFUCPR_RecieveFirmwareImagePacket receiveFWIPacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                                // The whole image has been accepted, so validation is requested
                                // next.
                                if (receiveFWIPacket.successfull()) {
                                    L.i("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_ValidateFirmwarePacket, stateData));
                                } else {
                                    L.e("receiveFirmwarePacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED, stateData));
                                }
                                break;

                            case FCPR_GoToDfuModePacket:
                                FCPR_GoToDfuModePacket goToDfuModePacket = (FCPR_GoToDfuModePacket) args[0];
                                // Success moves to RESTARTING, which sends the reboot. Failure
                                // ends in READY with CMD_GOTODFU_FAILED and no recovery command.
                                if (goToDfuModePacket.successfull()) {
                                    setState(new State3_RESTARTING(stateData));
                                } else {
                                    setState(new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
                                }
                                break;

                            case DFUCPR_InitDfuParamsPacket:
                                DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) packet;
                                // Init accepted: send the receive-image request and start sending
                                // data in FLASHING at the faster tick rate.
                                if (initDfuParamsPacket.successfull()) {
                                    sendReceiveFirmwareImage();
                                    setState(new State5_FLASHING(stateData));
                                } else {
                                    L.e("initDfuParamsPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
                                }
                                break;

                            case DFUCPR_ReportReceivedSizePacket:
                                DFUCPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFUCPR_ReportReceivedSizePacket) packet;
                                // Only logged. The state is not replaced, so the poller is not
                                // restarted and the timeout keeps counting from the original
                                // entry.
                                L.i(reportReceivedSizePacket);
                                break;

                            case DFUCPR_ValidateFirmwarePacket:
                                DFUCPR_ValidateFirmwarePacket validateFirmwarePacket = (DFUCPR_ValidateFirmwarePacket) packet;
                                // Validation success becomes RECOVERING with SUCCESS, which sends
                                // activate and reset. A CRC_ERROR code is reported apart from
                                // other validation failures.
                                if (validateFirmwarePacket.successfull()) {
                                    setState(new State6_RECOVERING(Result.SUCCESS, stateData));
                                } else {
                                    L.e(validateFirmwarePacket);
                                    if (validateFirmwarePacket.getRspCode() == DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR) {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_CRC_FAILED, stateData));
                                    } else {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_FAILED, stateData));
                                    }
                                }
                                break;

                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        error(packet);
                    }
                    break;

                case device_connected:
                    error(event);
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

    }

    /**
     * Internal outcome of an attempt. Each value maps to a public FirmwareUpgradeResult, and its
     * name is what analytics receives.
     */
    private enum Result {
        SUCCESS(FirmwareUpgradeResult.SUCCESS),

        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),

        CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),

        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),
        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),

        CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),
        ;

        @NonNull
        private final FirmwareUpgradeResult firmwareUpgradeResult;

        Result(@NonNull FirmwareUpgradeResult firmwareUpgradeResult) {
            this.firmwareUpgradeResult = firmwareUpgradeResult;
        }

        @NonNull
        FirmwareUpgradeResult asFirmwareUpgradeResult() {
            return firmwareUpgradeResult;
        }

        /**
         * SUCCESS is the only value that counts as success; READY and RECOVERING both branch on
         * this.
         */
        boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Single entry point for events from public calls, the poller, download callbacks and packets.
     * The whole dispatch runs inside synchronized(ML), and setState takes the same monitor again,
     * which Java allows for the thread that already holds it.
     */
    @Nullable
    private FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object... args) {

        // Ticks are left out of the log because they arrive every 8 ms while flashing.
        if (event != Event.timer_tick) {
            L.v("handleEvent", event);
        }

        synchronized (ML) {
            return ML.state.handleEvent(event, args);
        }
    }

    /**
     * Replaces the current state. By the time this runs, the new state's constructor has already
     * sent its commands and reset the poller.
     */
    private void setState(@NonNull State newState) {
        synchronized (ML) {
            ML.state = newState;
        }
    }

    private void ignore(Event event) {
        L.d("Ignoring event", event);
    }

    private void error(Packet packet) {
        L.e("Unexpected packet", packet);
    }

    private void error(Event event) {
        L.e("Unexpected event", event);
    }

    /**
     * Packs the length into 4 bytes, least significant first, and writes them to the packet
     * characteristic. Example: 70000 (0x00011170) becomes 0x70, 0x11, 0x01, 0x00; bits above 32
     * are dropped.
     */
    private boolean sendImageSize(long aBytesRemaining) {
        L.i("sendImageSize", aBytesRemaining);
        byte imageSize[] = new byte[4];
        imageSize[0] = (byte) aBytesRemaining;
        imageSize[1] = (byte) (aBytesRemaining >> 8);
        imageSize[2] = (byte) (aBytesRemaining >> 16);
        imageSize[3] = (byte) (aBytesRemaining >> 24);
        BTLEQueueResult result = executeWriteCommand(DFU_PACKET, imageSize, Packet.Type.DFU_SizePacket);
        return result.success();
    }

    private boolean sendGoToDfuModeRequest() {
        L.i("sendGoToDfuModeRequest");
        // A single opcode byte sent through the executeWriteCommand overload that takes no
        // characteristic, unlike the DFU writes below. The reply is expected as
        // FCPR_GoToDfuModePacket.
        BTLEQueueResult result = executeWriteCommand((byte) 0x80, Packet.Type.FCP_GoToDfuModePacket);
        return result.success();
    }

    private boolean sendInitDfuParams() {
        L.i("sendInitDfuParams");
        // Like the other send methods, this returns result.success(), and every caller in this
        // class ignores that value.
        byte encodeRequest = DFUCPR_InitDfuParamsPacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, Packet.Type.DFUCPR_InitDfuParamsPacket);
        L.ve(result.success(), "sendEndInitDfuParams", result);
        return result.success();
    }

    private boolean sendReceiveFirmwareImage() {
        L.i("sendReceiveFirmwareImage");
        byte encodeRequest = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, Packet.Type.DFUCPR_RecieveFirmwareImagePacket);
        L.ve(result.success(), "sendReceiveFirmwareImage", result);
        return result.success();
    }

    /**
     * Builds its request the same way as the control point commands but writes it to the packet
     * characteristic.
     */
    private boolean sendReportReceivedSize() {
        L.i("sendReportReceivedSize");
        byte encodeRequest = DFUCPR_ReportReceivedSizePacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(DFU_PACKET, encodeRequest, Packet.Type.DFUCPR_ReportReceivedSizePacket);
        L.ve(result.success(), "sendReportReceivedSize", result);
        return result.success();
    }

    private boolean sendStartDFU() {
        L.i("sendStartDFU");
        byte encodeRequest = DFUCPR_StartDfuPacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, Packet.Type.DFUCPR_StartDfuPacket);
        L.ve(result.success(), "sendStartDFU", result);
        return result.success();
    }

    private boolean sendValidateFirmware() {
        L.i("sendValidateFirmware");
        byte encodeRequest = DFUCPR_ValidateFirmwarePacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, Packet.Type.DFUCPR_ValidateFirmwarePacket);
        L.ve(result.success(), "sendValidateFirmware", result);
        return result.success();
    }

    private boolean sendRebootRequest() {
        L.i("sendRebootRequest");
        // Uses the same overload without a characteristic as the go-to-DFU request. It is sent
        // from RESTARTING and from RECOVERING when no DFU characteristics were seen.
        BTLEQueueResult result = executeWriteCommand((byte) 0x08, Packet.Type.FCP_RebootPacket);
        L.ve(result.success(), "sendRebootRequest", result);
        return result.success();
    }

    private boolean sendActivateAndReset() {
        L.i("sendActivateAndReset");
        // Sent only from RECOVERING after validation succeeds.
        BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, (byte) 0x05, Packet.Type.DFUCP_ActivateAndResetPacket);
        L.ve(result.success(), "sendActivateAndReset", result);
        return result.success();
    }

    private boolean sendExitDfu() {
        L.i("sendExitDfu");
        // Used when DFU characteristics turn up outside WAIT_DFU_CHARS, and when a failed attempt
        // recovers after they were seen.
        return executeWriteCommand(DFU_CONTROL_POINT, (byte) 0x31, Packet.Type.DFUCP_ExitDfuPacket).success();
    }

    private boolean sendDfuDataPacket(@NonNull byte[] data) {
        // Each chunk carries the next mSequence value and the DFU_DataPacket type, which FLASHING
        // checks in the queue to pace itself.
        BTLEQueueResult result = executeWriteCommand(DFU_PACKET, data, Packet.Type.DFU_DataPacket, mSequence.incrementAndGet());
        L.ve(result.success(), "sendDfuDataPacket", result);
        return result.success();
    }

    @NonNull
    private Result startDownload(@NonNull final String url, @NonNull final File file, @NonNull final StateData stateData) {
        L.i("startDownload", url, file);

        AsyncFileDownload downloader = new AsyncFileDownload(url, file, mContext, new AsyncFileDownload.Observer() {
            @Override
            public void onDownloadComplete(@NonNull AsyncFileDownload downloader, @NonNull File localFile) {
                L.i("onDownloadComplete", localFile);
                handleEvent(Event.download_complete, localFile);
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncFileDownload downloader, @NonNull AsyncDownload.AsyncDownloadError error) {
                L.i("onDownloadFailed", error);
                // Connection errors and connection timeouts both become DOWNLOAD_CONNECTION_ERR,
                // and server errors become DOWNLOAD_SERVER_ERR.
                switch (error) {
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                        break;

                    case SERVER_ERROR:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                        break;

                    case CANCELLED:
                        // Dropped because the only cancel() in this class is in READY's outcome
                        // constructor, which has already reported the result.
                        break;

                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadProgressChanged(@NonNull AsyncFileDownload downloader, int progressPct) {
                L.i("onDownloadProgressChanged", progressPct);
                // DOWNLOADING forwards only changed percentages; other states log this event as
                // unexpected.
                handleEvent(Event.download_progress, progressPct);
            }
        });

        // Keeps any existing reference. A new attempt always starts from a fresh StateData whose
        // downloader is null.
        if (stateData.downloader == null) {
            stateData.downloader = downloader;
        }

        // Even when begin fails, the downloader stays in stateData, so READY's outcome constructor
        // then calls cancel on it.
        if (!downloader.begin().success()) { // start the download
            L.e("startDownload the request to start download FAILED");
            return Result.DOWNLOAD_START_FAILED;
        } else {
            return Result.SUCCESS;
        }
    }

    @Nullable
    private static FlashHelper readFirmwareData(@NonNull File file) {
        L.i("readFirmwareData", file);
        byte[] fileBytes = FileHelper.readBytes(file);

        // The <= 2 test guarantees at least one image byte, which the flash progress division
        // depends on.
        if ((fileBytes == null) || (fileBytes.length <= 2)) {
            L.e("readFirmwareData file read failed or file empty");
            return null;
        }

        // with Nordic fw last 2 bytes are CRC

        byte[] crc = new byte[]{fileBytes[fileBytes.length - 2], fileBytes[fileBytes.length - 1]};
        L.i("readFirmwareData CRC", Convert.bytesToHexString(crc));
        // Example: a 10-byte file gives an 8-byte image from bytes 0 to 7 and a CRC from bytes 8
        // and 9.
        byte[] firmwareBytes = Arrays.copyOfRange(fileBytes, 0, fileBytes.length - 2);
        return new FlashHelper(firmwareBytes, crc);
    }

}
