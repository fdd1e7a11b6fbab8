/*
 * Runs a firmware upgrade over the Bluetooth LE firmware control point as an event-driven state
 * machine. Public calls, device packets, connection changes, download callbacks, confirmation
 * callbacks and a poller tick each become an Event, which handleEvent passes to the current State
 * while holding mustLock. A user upgrade in READY takes exclusive mode, then uses an existing
 * firmware file or downloads one, and parses it in prepareRestart. For Rflkt products it goes
 * straight to INITIALIZING_FLASH and then FLASHING; for other products it passes through
 * RESTARTING, and possibly RECONFIRMING_CONNECTION, first. Within a run, every return to READY
 * goes through gotoReadyState, which clears the shared firmware and download, records the result
 * and releases exclusive mode.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.nio.ByteBuffer;

// Helper class that performs FCP operations to upgrade the devices firmware - V2
class FCP_HelperGen2 extends FCP_Helper {

    /**
     * Per-instance logger; setState changes its prefix to the new state's toString so every later
     * line shows the state it came from.
     */
    @NonNull
    private final Logger logger = new Logger("FCP_HelperGen2");

    /**
     * One tag shared by the BTLEToggler and by every exclusive-mode request and release, so a
     * release matches the request made under the same id.
     */
    @NonNull
    private static final String EXCLUSIVE_MODE_ID = "FCP_HelperGen2";

    /**
     * Compared against the poller's second count in the RESTARTING tick handler. setState restarts
     * the poller each time the machine changes into an in-progress state, so the count runs from
     * entry into RESTARTING.
     */
    private static final long RESTARTING_TIMEOUT_SEC = 30; // sec - wait 30 sec max in RESTARTING state

    /**
     * Event sources: user_* from the public API, device_* from the connection callbacks, *_req_rsp
     * from processPacket, download_* from the AsyncFileDownload observer, confirmation_* from the
     * ConfirmConnection listener, timer_tick from mPoller, and entry from setState for the state
     * being entered.
     */
    private enum Event {
        user_upgrade, user_cancel, download_progress, download_complete, download_failed,
        device_connected, device_disconnected, timer_tick, init_transfer_req_rsp, data_packet_req_rsp, end_transfer_req_rsp,
        confirmation_accepted, confirmation_failed, entry
    }

    /**
     * Posts timer_tick through handleEvent. setState runs it only while the state reports an
     * upgrade in progress. Its counts drive the "Still ..." logs, the RESTARTING timeout and the
     * upgrade time reported on a successful flash.
     */
    @NonNull
    private final RunPoller mPoller = RunPoller.main(1000, "FCP_HelperGen2", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    @NonNull
    private final Context mContext;

    @NonNull
    private final BTLEToggler mBtleToggler;

    /**
     * The mustLock field initializer has already run before this body, so the two cached packets
     * can be stored at once. processPacket replaces them later when newer ones arrive.
     */
    public FCP_HelperGen2(@NonNull Context context, @NonNull FCP_Helper.Observer observer,
                          FCPR_ReadDeviceInfoPacket readDeviceInfoPacket, FirmwareRevisionPacket firmwareRevisionPacket) {
        super(observer, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);

        mContext = context;
        mBtleToggler = new BTLEToggler(mContext, 1000, EXCLUSIVE_MODE_ID);

        // Read later by sendInitTransferRequest to build the init-transfer request.
        mustLock.readDeviceInfoPacket = readDeviceInfoPacket;
        // Read by getCurrentFirmwareLocation to decide which side to flash.
        mustLock.firmwareRevisionPacket = firmwareRevisionPacket;

        // mustLock.state already holds a State_READY, so setState sees the same class and installs
        // nothing. The poller is left untouched and only the entry event is delivered.
        setState(new State_READY());
    }

    //
    // Overrides
    //
    @Override
    public void cancelFirmwareUpgrade() {
        // Only the non-READY states act on this event. READY logs it at debug level and ignores
        // it.
        logger.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    @Override
    protected void clearListeners() {
    }

    /**
     * READY and INITIALIZING_FLASH/FLASHING/RESTARTING/RECONFIRMING_CONNECTION report -1 and 100
     * respectively; only DOWNLOADING reports live progress.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (mustLock) {
            return mustLock.state.getFirmwareDownloadProgress();
        }
    }

    /**
     * READY and DOWNLOADING report -1, RESTARTING, INITIALIZING_FLASH and RECONFIRMING_CONNECTION
     * report 0, and FLASHING reports the last data-packet block percent.
     */
    @Override
    public int getFirmwareFlashProgress() {
        synchronized (mustLock) {
            return mustLock.state.getFirmwareFlashProgress();
        }
    }

    /**
     * Null while a successful start is in progress; otherwise the result of the last run's exit or
     * of a failed start.
     */
    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (mustLock) {
            return mustLock.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // False only in READY, because State's default of true is overridden by State_READY alone.
        synchronized (mustLock) {
            return mustLock.state.isFirmwareUpgradeInProgress();
        }
    }

    @Override
    protected void onDeviceConnected() {
        logger.i("onDeviceConnected");
        handleEvent(Event.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        logger.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    /**
     * Device info and firmware revision packets are only cached for later requests. The three
     * firmware-control responses are turned into events for the current state, and any other
     * packet type is ignored.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case FCPR_ReadDeviceInfoPacket:
                synchronized (mustLock) {
                    // Cached under the lock because sendInitTransferRequest reads it from another
                    // call path.
                    mustLock.readDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                }
                break;
            case FirmwareRevisionPacket:
                synchronized (mustLock) {
                    mustLock.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            case FCPR_InitDataTansferPacket:
                logger.v("processPacket", packet);
                // The packet itself travels as args[0], and the state handler casts it back to
                // FCPR_InitDataTansferPacket.
                handleEvent(Event.init_transfer_req_rsp, packet);
                break;
            case FCP_PacketResponsePacket:
                logger.v("processPacket", packet);
                handleEvent(Event.data_packet_req_rsp, packet);
                break;
            case FCPR_EndTransferPacket:
                logger.v("processPacket", packet);
                handleEvent(Event.end_transfer_req_rsp, packet);
                break;
            default:
                break;
        }
    }

    //
    // API
    //
    @NonNull
    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
        // Never null: READY answers user_upgrade with BUSY, the prepareRestart result or the
        // startDownload result, and every other state answers UPGRADE_ALREADY_IN_PROGRESS.
        FirmwareUpgrade.FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, firmwareVersion);
        // A successful start clears lastResult so a stale outcome is not reported during the new
        // run. A failure is stored, which also covers BUSY, where gotoReadyState is not called.
        if (result.success())
            setLastResult(null);
        else
            setLastResult(result);
        return result;
    }

    //
    // Implementation
    //

    private FirmwareLocation getCurrentFirmwareLocation() {
        // If no FirmwareRevisionPacket has been seen, this returns UNKNOWN. prepareRestart then
        // rejects the run unless UNKNOWN.opposite() happens to be A_SIDE or B_SIDE.
        synchronized (mustLock) {
            if (mustLock.firmwareRevisionPacket != null)
                return mustLock.firmwareRevisionPacket.getCurrentFirmwareLocation();
        }

        logger.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
        return FirmwareLocation.UNKNOWN;
    }

    //
    // MustLock
    //

    // Holds fields that can only be accessed from a synchronized block
    private class MustLock {
        WBFirmware firmware = null; // Firmware package containing FCP commands and data packets
        /**
         * Starts as READY so the progress getters have a state to ask even before the
         * constructor's setState runs.
         */
        State state = new State_READY(); // Firmware upgrade state
        AsyncFileDownload firmwareDownload = null; // Firmware download object
        FirmwareRevisionPacket firmwareRevisionPacket = null; // Packet returned by device
        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket = null; // Packet returned by device
        /**
         * Read through getLastFirmwareResult. gotoReadyState and upgradeFirmware write it.
         */
        FirmwareUpgrade.FirmwareUpgradeResult lastResult = null;
        /**
         * Counts failed init-transfer responses in the current run. Trace: the first failure makes
         * it 1 and retries, the second makes it 2 and retries, and the third makes it 3, which is
         * above 2, so the upgrade ends with DEVICE_ERROR. gotoReadyState resets it to 0.
         */
        int initTransferReqAttempts = 0;
    }

    /**
     * The single monitor for all shared fields and for event dispatch. State handlers run inside
     * handleEvent's synchronized block, so their own nested synchronized blocks re-enter this same
     * monitor.
     */
    @NonNull
    private final MustLock mustLock = new MustLock();

    //
    // Helpers
    //

    private FCP_Helper.Observer getFcpObserver() {
        return getObserver();
    }

    /**
     * Switches to READY first, so the poller stops and any later events are judged by READY. Then
     * it clears the firmware slot so prepareRestart can claim it again, and detaches the download
     * inside the lock. The download is cancelled outside the lock. If the download later reports
     * CANCELLED, its callback sends no event.
     */
    private void gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult result) {
        logger.ie(result.success(), "gotoReadyState", result);

        setState(new State_READY());

        AsyncFileDownload firmwareDownload;

        synchronized (mustLock) {
            mustLock.firmware = null;

            firmwareDownload = mustLock.firmwareDownload;
            mustLock.firmwareDownload = null;

            mustLock.lastResult = result;

            mustLock.initTransferReqAttempts = 0;
        }

        if (firmwareDownload != null) {
            firmwareDownload.cancel();
        }

        // Reports every exit, including SUCCESS, by the result's enum name.
        GoogleAnalytics.firmwareUpgradeResultCp(mContext, getObserver().getProductType(), result.name());

        // Passes false, so a failed release is only logged and not thrown. Some paths arrive here
        // without holding exclusive mode, for example a cancel in RECONFIRMING_CONNECTION after
        // RESTARTING already released it.
        releaseExclusiveMode(false);
    }

    /**
     * Holding the lock for the whole dispatch serializes events coming from the poller, BLE
     * callbacks, download callbacks and API callers. The return value is the handler's result,
     * which is null for most events.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
        synchronized (mustLock) {
            // Ticks arrive every poll period and are left out of the verbose log.
            if (event != Event.timer_tick) {
                logger.v("handleEvent", event, "in", mustLock.state);
            }
            return mustLock.state.handleEvent(event, args);
        }
    }

    /**
     * Parses the downloaded or cached file into the firmware for the side opposite the one
     * currently running. It prefers the encrypted image and falls back to the plain one, then
     * claims mustLock.firmware. Each failure returns a specific result and leaves the shared state
     * untouched.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult prepareRestart(File file) {
        logger.i("prepareRestart", file);

        // The target side depends on the connected device's revision, so a disconnected device
        // fails before parsing.
        if (!getFcpObserver().isConnected()) {
            logger.e("prepareRestart device is not connected");
            return FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        FirmwareLocation currentFirmwareLocation = getCurrentFirmwareLocation();
        FirmwareLocation targetFirmwareLocation = currentFirmwareLocation.opposite();

        // Only A_SIDE and B_SIDE are flashable targets; any other location ends the attempt here.
        if (targetFirmwareLocation == FirmwareLocation.A_SIDE ||
                targetFirmwareLocation == FirmwareLocation.B_SIDE) {
            // OK
        } else  {
            logger.e("prepareRestart invalid target firmware location", targetFirmwareLocation);
            return FirmwareUpgrade.FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
        }

        // The second argument is true only when the target is A_SIDE, which selects the image
        // built for that side.
        WBFirmwarePackage firmwarePackage = WBFirmwarePackage.fromFile(file, targetFirmwareLocation == FirmwareLocation.A_SIDE);
        if (firmwarePackage == null) {
            logger.e("prepareRestart package creation from file FAILED", file);
            return FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
        }

        logger.i("upgradeFirmware package creation from file OK", targetFirmwareLocation);
        WBFirmware firmware = firmwarePackage.getFirmwareEncrypted();

        if (firmware == null) {
            logger.e("prepareRestart encrypted not found, using plain");
            firmware = firmwarePackage.getFirmwarePlain();
        }

        if (firmware == null) {
            logger.e("prepareRestart neither encrypted not plain firmware found");
            return FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        boolean assigned = false;

        synchronized (mustLock) {
            // Claims the slot only if it is empty, so a second run cannot overwrite the firmware
            // of one already in progress. gotoReadyState empties it again.
            assigned = mustLock.firmware == null;
            if (assigned) {
                mustLock.firmware = firmware;
            }
        }

        if (assigned) {
            // Rewinds the firmware's read position so the transfer starts from its beginning even
            // if this object was used before.
            firmware.resetCodePointer();
            return FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
        } else {
            logger.e("prepareRestart firmware procedure already in progress");
            return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    /**
     * With assertOk true, a failed release throws AssertionError. RESTARTING uses that before
     * handing the connection over for reconfirmation.
     */
    private boolean releaseExclusiveMode(boolean assertOk) {
        boolean ok = releaseExclusiveMode(EXCLUSIVE_MODE_ID);
        logger.ie(ok, "releaseExclusiveMode assert=", assertOk, "ok=", ok);
        if (assertOk && !ok) throw new AssertionError();
        return ok;
    }

    private boolean requestExclusiveMode(boolean assertOk) {
        boolean ok;

        // Rflkt products also lock the display control point for the duration of the upgrade.
        if (getFcpObserver().getProductType().isRflkt()) {
            ok = requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
                    BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
        } else {
            ok = requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        }

        logger.ie(ok, "requestExclusiveMode assert=", assertOk, "ok=", ok);
        if (assertOk && !ok) throw new AssertionError();
        return ok;
    }

    @Nullable // Flash block percent value so UI can show upgrade progress
    private Integer sendDataPacket(WBFirmware firmware) {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(WF_WFCP_MAX_PACKET_SIZE);

        byte opcode = firmware.encodeDataPacket(byteBuffer);

        Integer percent = null;

        switch (opcode) {
            default:
                logger.e("sendDataPacket unexpected opcode", (int) opcode, opcode);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (opcode == 5)
                    percent = firmware.blockPercent();

                // position() is the number of bytes the encoder wrote. For example, 13 written
                // bytes give a 13-byte array copied from offsets 0 to 12, so unused buffer space
                // is not transmitted.
                byte[] data = new byte[byteBuffer.position()];
                byteBuffer.position(0);
                for (int i = 0; i < data.length; i++) {
                    data[i] = byteBuffer.get();
                }

                executeWriteCommand(data, Packet.Type.FCP_DataPacket);
                break;
        }

        return percent;
    }

    /**
     * Needs mustLock.firmware to be set, so every caller runs only after a successful
     * prepareRestart. The device-info and firmware references are read under the lock, and the
     * request is encoded and written outside it.
     */
    private void sendInitTransferRequest() {
        logger.i("sendInitTransferRequest");

        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;

        WBFirmware firmware;

        synchronized (mustLock) {
            readDeviceInfoPacket = mustLock.readDeviceInfoPacket;
            firmware = mustLock.firmware;
        }

        byte[] data = FCPR_InitDataTansferPacket.encodeRequest(
                firmware.ulBaseAddress(),
                firmware.getEncryptedByte(),
                readDeviceInfoPacket);

        executeWriteCommand(data, Packet.Type.FCPR_InitDataTansferPacket);
    }

    /**
     * Sent when a device-side state is cancelled, and after every end-transfer response whether it
     * succeeded or failed.
     */
    private void sendRebootRequest() {
        logger.i("sendRebootRequest");

        byte data = (byte) 8;

        executeWriteCommand(data, Packet.Type.FCP_RebootPacket);
    }

    private void setLastResult(FirmwareUpgrade.FirmwareUpgradeResult lastResult) {
        synchronized (mustLock) {
            mustLock.lastResult = lastResult;
        }
    }

    /**
     * Installs newState only when its class differs from the current one. Changing to the same
     * class keeps the existing instance and its progress.
     */
    private void setState(State newState) {
        State oldState;
        boolean changed = false;

        synchronized (mustLock) {
            oldState = mustLock.state;

            // The same-class check is what lets the constructor's initial READY leave the field's
            // READY instance in place.
            if (!mustLock.state.getClass().equals(newState.getClass())) {
                mustLock.state = newState;
                changed = true;
            }

            if (changed) {
                logger.i("setState", oldState, ">>", newState);
                logger.setPrefix(newState.toString());

                // Entering any in-progress state restarts the poller, so its counts measure time
                // since that state was entered. Returning to READY stops it.
                if (newState.isFirmwareUpgradeInProgress()) {
                    mPoller.restart();
                } else {
                    mPoller.stop();
                }
            }

            // Entry is delivered to newState whether or not it was installed. Every shown state
            // does nothing for entry.
            newState.handleEvent(Event.entry);
        }
    }

    @NonNull
    private FirmwareUpgrade.FirmwareUpgradeResult startDownload(String url, File userFile) {
        logger.i("startDownload", url, userFile);

        AsyncFileDownload asyncFileDownload = new AsyncFileDownload(url, userFile, mContext, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadComplete(@NonNull AsyncFileDownload caller, @NonNull File file) {
                logger.i("onDownloadComplete", file);
                handleEvent(Event.download_complete, file);
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncFileDownload caller, @NonNull AsyncDownload.AsyncDownloadError error) {
                logger.i("onDownloadFailed", error);

                FirmwareUpgrade.FirmwareUpgradeResult result;

                // Connection errors and timeouts share one result. CANCELLED sends no event,
                // because the cancel calls shown here are already on a path back to READY.
                switch (error) {
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        result = FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR;
                        handleEvent(Event.download_failed, result);
                        break;
                    case SERVER_ERROR:
                        result = FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
                        handleEvent(Event.download_failed, result);
                        break;
                    case CANCELLED:
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadProgressChanged(@NonNull AsyncFileDownload caller, int percent) {
                logger.i("onDownloadProgressChanged", percent);
                // The Integer percent becomes args[0], which DOWNLOADING unboxes and compares with
                // its last value.
                handleEvent(Event.download_progress, percent);
            }

        });

        boolean assigned = false;

        synchronized (mustLock) {
            // Only one download may be registered at a time. A second request while one is
            // registered returns UPGRADE_ALREADY_IN_PROGRESS without starting anything.
            assigned = mustLock.firmwareDownload == null;
            if (assigned) {
                mustLock.firmwareDownload = asyncFileDownload;
            }
        }

        if (assigned) {
            if (asyncFileDownload.begin().success()) {
                return FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
            } else {
                logger.e("startDownload the request to start download FAILED");
                return FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            logger.e("startDownload download already in progress");
            return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    /**
     * Attached in RESTARTING when the device offers the ConfirmConnection capability. It turns the
     * ACCEPTED, REJECTED and FAILED outcomes into events, and the waiting states pass without
     * action.
     */
    private final ConfirmConnection.Listener mConfirmConnectionListener = new ConfirmConnection.Listener() {

        @Override
        public void onUserAccept() {
        }

        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state, ConfirmConnection.Error error) {
            logger.i("onConfirmationProcedureStateChange", state, error);

            switch (state) {
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                case ACCEPTED:
                    handleEvent(Event.confirmation_accepted);
                    break;
                case REJECTED:
                case FAILED:
                    handleEvent(Event.confirmation_failed);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }
    };

    //
    // States
    //

    private abstract class State {

        /**
         * -1 means there is no download phase to report in this state.
         */
        abstract int getFirmwareDownloadProgress(); // Percentage download progress

        abstract int getFirmwareFlashProgress(); // Percentage flash progress

        @Override
        public abstract String toString(); // For logging only

        /**
         * args carry the event's payload, cast by each handler according to the event. The value
         * returned only reaches a caller for API-originated events.
         */
        abstract FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args); // Eg. FirmwareUpgradeResult | File
        
        /**
         * Default for every state except READY. setState uses it to decide whether the poller
         * runs.
         */
        boolean isFirmwareUpgradeInProgress() {
            return true;
        }

    }

    private class State_READY extends State {

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            FirmwareUpgrade.FirmwareUpgradeResult result;

            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    //
                    // GOTO State_INITIALIZING_FLASH, State_RESTARTING or State_DOWNLOADING
                    //
                    if (requestExclusiveMode(false)) {
                        // Reached only after exclusive mode was obtained. args[0] is the
                        // FirmwareVersion passed to upgradeFirmware.
                        FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
                        File file = firmwareVersion.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                        // A file already present at the download path skips the download, so
                        // download progress is reported as complete at once.
                        if (file.isFile()) {
                            result = prepareRestart(file);
                            if (result.success()) {
                                notifyFirmwareDownloadProgressChanged(100, true);

                                // Rflkt products start the transfer on the current connection.
                                // Other products post an interrupt and wait in RESTARTING for the
                                // device to reconnect.
                                if (getObserver().getProductType().isRflkt()) {
                                    sendInitTransferRequest();
                                    setState(new State_INITIALIZING_FLASH());
                                } else {
                                    postInterupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");
                                    notifyFirmwareFlashProgressChanged(0, false);
                                    setState(new State_RESTARTING());
                                }

                            } else {
                                // No observer failure notification is sent here, because
                                // upgradeFirmware returns this result to its caller.
                                // gotoReadyState also releases the exclusive mode taken above.
                                logger.e("prepareRestart FAILED", result);
                                gotoReadyState(result);
                            }
                        } else {
                            String firmwareUrl = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                            result = startDownload(firmwareUrl, file);
                            if (result.success()) {
                                setState(new State_DOWNLOADING());
                            } else {
                                logger.e("startDownload FAILED", result);
                                gotoReadyState(result);
                            }
                        }
                        break;
                    } else {
                        // Exclusive mode was not obtained, so there is nothing to release and no
                        // gotoReadyState is called.
                        result = FirmwareUpgrade.FirmwareUpgradeResult.BUSY;
                    }
                    break;
                // These events can arrive harmlessly while idle, so they are logged only at debug
                // level.
                case user_cancel:
                case device_connected:
                case device_disconnected:
                case confirmation_accepted:
                    logger.d("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                // These events belong only to a running upgrade, so they are logged as errors but
                // otherwise ignored.
                case download_progress:
                case download_complete:
                case download_failed:
                case timer_tick:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return result;
        }

        @Override
        public String toString() {
            return "READY";
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return -1;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }
    }

    /**
     * Waits for the device's answer to the init-transfer request sent just before this state was
     * entered. The answer either starts the data transfer, is retried, or ends the run.
     */
    private class State_INITIALIZING_FLASH extends State {

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            FirmwareUpgrade.FirmwareUpgradeResult result;

            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                // The cancel sends a reboot request and notifies the observer before returning to
                // READY. The null result means cancelFirmwareUpgrade gets no value back.
                case user_cancel:
                    //
                    // GOTO state_READY
                    //
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    result = null;
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                case init_transfer_req_rsp:
                    // The packet cast here is the one forwarded by processPacket.
                    FCPR_InitDataTansferPacket responsePacket = (FCPR_InitDataTansferPacket) args[0];
                    WBFirmware firmware;

                    synchronized (mustLock) {
                        firmware = mustLock.firmware;
                    }

                    if (responsePacket.successfull()) {
                        //
                        // GOTO state_FLASHING
                        //
                        logger.i("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");
                        // The bootloader command version is passed to the firmware only when the
                        // device reported one.
                        if (responsePacket.isBootloaderCommandVersionKnown()) {
                            logger.i("setBootloadCommandVersion", responsePacket.getBootloaderCommandVersion());
                            firmware.setBootloadCommandVersion(responsePacket.getBootloaderCommandVersion());
                        }
                        // The run is aborted only when the response definitely reports no
                        // encryption support. An unknown answer lets the transfer continue.
                        if (responsePacket.isSupportsEncryptionKnown() && !responsePacket.isSupportsEncryption()) {
                            logger.e("device does not support encrypted firmware");
                            postInterupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");
                            notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            result = null;
                        } else {
                            // Sends the first data packet before the state change. A response
                            // arriving on another thread waits for the held lock and so is handled
                            // by FLASHING, which sends each following packet.
                            sendDataPacket(firmware); // The 1st one
                            setState(new State_FLASHING());
                            result = null;
                        }
                    } else {
                        synchronized (mustLock) {
                            // Pre-increment, so two retries are made before the third failure ends
                            // the run.
                            if (++mustLock.initTransferReqAttempts > 2) {
                                logger.e("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                            } else {
                                logger.w("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                // Restarts the poller for the retry. Ticks in this state only log,
                                // so there is no timeout here.
                                mPoller.restart();
                            }
                        }
                        result = null;
                    }
                    break;
                case timer_tick:
                    // The poll count is in seconds, so a count that is a multiple of 5 logs about
                    // once every five seconds.
                    if (mPoller.getPollCountSec() % 5 == 0) {
                        logger.i("Still INITIALIZING FLASH...");
                    }
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return result;
        }

        @Override
        public String toString() {
            return "INIT_FLASH";
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }
    }

    private class State_FLASHING extends State {

        /**
         * The last flash percent reported to the observer, returned by getFirmwareFlashProgress.
         */
        private int progressPercent = 0;

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            FirmwareUpgrade.FirmwareUpgradeResult result;

            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                case user_cancel:
                    //
                    // GOTO state_READY
                    //
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    result = null;
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                case data_packet_req_rsp:
                    WBFirmware firmware;

                    synchronized (mustLock) {
                        firmware = mustLock.firmware;
                    }

                    // Each data-packet response triggers the next packet. When the firmware has no
                    // data left, nothing is sent and the state waits for end_transfer_req_rsp.
                    if (firmware.hasDataToSend()) {
                        Integer percent = sendDataPacket(firmware);
                        // Only a change is reported. For example, 42 after a stored 41 notifies
                        // and stores 42, while null, from opcodes other than 5, or a repeated 42
                        // does not.
                        if ((percent != null) && (percent != progressPercent)) {
                            progressPercent = percent;
                            notifyFirmwareFlashProgressChanged(progressPercent, false);
                        }
                    } else {
                        logger.i("firmware has no more data");
                    }

                    result = null;
                    break;
                case end_transfer_req_rsp:
                    FCPR_EndTransferPacket responsePacket = (FCPR_EndTransferPacket) args[0];
                    // The reboot request goes out before the response is checked, so the device is
                    // asked to reboot on both success and failure.
                    sendRebootRequest();
                    if (responsePacket.successfull()) {
                        //
                        // GOTO State_READY
                        //
                        GoogleAnalytics.firmwareUpgradeTime(mContext, getObserver().getProductType(), mPoller.getPollCountMs());
                        notifyFirmwareFlashProgressChanged(100, true);

                        // Toggle BTLE off and on after the reboot request
                        mBtleToggler.toggleOffOn(1000);

                        // Success is signalled to the observer by the completed flash progress
                        // above, not by a failure callback. gotoReadyState stores SUCCESS and
                        // releases exclusive mode.
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS);
                    } else {
                        logger.e("FCPR_EndTransferPacket failed");
                        notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    result = null;
                    break;
                // Ticks only log here, so a device that stops responding is left to the disconnect
                // event.
                case timer_tick:
                    if (mPoller.getPollCountSec() % 5 == 0) {
                        logger.i("Still FLASHING...");
                    }
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return result;
        }

        @Override
        public String toString() {
            return "FLASH";
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }
    }

    /**
     * Forwards download progress and waits for the download to finish or fail.
     * mustLock.firmwareDownload was set by startDownload before this state was entered.
     */
    private class State_DOWNLOADING extends State {

        private int progressPercent = 0; // Current download percentage progress

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            FirmwareUpgrade.FirmwareUpgradeResult result;

            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                // This is the only state whose cancel returns USER_CANCELLED instead of null.
                case user_cancel:
                    //
                    // GOTO state_READY
                    //
                    AsyncFileDownload asyncFileDownload;

                    synchronized (mustLock) {
                        asyncFileDownload = mustLock.firmwareDownload;
                    }

                    asyncFileDownload.cancel();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    result = FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED;
                    break;
                case download_progress:
                    //
                    // State_DOWNLOADING
                    //
                    int newProgressPercent = (int) args[0];
                    if (newProgressPercent != progressPercent) {
                        progressPercent = newProgressPercent;
                        notifyFirmwareDownloadProgressChanged(progressPercent, false);
                    }
                    result = null;
                    break;
                case download_complete:
                    //
                    // GOTO State_INITIALIZING_FLASH or State_RESTARTING
                    //
                    File file = (File) args[0];

                    // Detached before parsing, so gotoReadyState on a later failure does not
                    // cancel a download that already finished.
                    synchronized (mustLock) {
                        mustLock.firmwareDownload = null;
                    }

                    // This is the same continuation as READY's cached-file path. Here a failure is
                    // also sent to the observer, because no caller is waiting for this result.
                    result = prepareRestart(file);
                    if (result.success()) {
                        progressPercent = 100;
                        notifyFirmwareDownloadProgressChanged(progressPercent, true);

                        if (getObserver().getProductType().isRflkt()) {
                            sendInitTransferRequest();
                            setState(new State_INITIALIZING_FLASH());
                        } else {
                            postInterupt("FCP_HelperGen2 DOWNLOAD COMPLETE");
                            notifyFirmwareFlashProgressChanged(0, false);
                            setState(new State_RESTARTING());
                        }

                    } else {
                        logger.e("prepareRestart FAILED", result);
                        notifyFirmwareUpgradeFailed(result);
                        gotoReadyState(result);
                    }
                    result = null;
                    break;
                case download_failed:
                    //
                    // GOTO state_READY
                    //
                    FirmwareUpgrade.FirmwareUpgradeResult error = (FirmwareUpgrade.FirmwareUpgradeResult) args[0];
                    notifyFirmwareUpgradeFailed(error);
                    gotoReadyState(error);
                    result = null;
                    break;
                // A device disconnect fails the upgrade even while only the file is downloading.
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                case device_connected:
                    logger.d("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                case timer_tick:
                    if (mPoller.getPollCountSec() % 5 == 0) {
                        logger.i("Still DOWNLOADING...");
                    }
                    result = null;
                    break;
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return result;
        }

        @Override
        public String toString() {
            return "DOWNLOAD";
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return progressPercent;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return -1;
        }
    }

    /**
     * Waits for a non-Rflkt device to reconnect after the interrupt posted on entry. It either
     * continues to the transfer, asks for the connection to be reconfirmed first, or times out.
     */
    private class State_RESTARTING extends State {

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            FirmwareUpgrade.FirmwareUpgradeResult result;

            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                // Unlike the other device-side states, a cancel here sends no reboot request.
                case user_cancel:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    result = null;
                    break;
                case device_connected:
                    // The device's ConfirmConnection capability, if present, decides whether
                    // reconfirmation must happen before flashing.
                    ConfirmConnection confirmConnection = (ConfirmConnection) getObserver()
                            .getCurrentCapability(Capability.CapabilityType.ConfirmConnection);
                    if (confirmConnection != null) {
                        // The "restarter" wants the device connection to have been confirmed
                        releaseExclusiveMode(true);
                        confirmConnection.addListener(mConfirmConnectionListener);
                        confirmConnection.requestReconfirmation();
                        setState(new State_RECONFIRMING_CONNECTION());
                    } else {
                        // The "restarter" is not interested in connection confirmation
                        sendInitTransferRequest();
                        setState(new State_INITIALIZING_FLASH());
                    }
                    result = null;
                    break;
                // Disconnects are ignored because this state is waiting for the next
                // device_connected.
                case device_disconnected:
                    logger.d("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec % 5 == 0) {
                        logger.i("Still RESTARTING...");
                    }
                    // Example: on entry the poller restarts, and the tick whose count reaches 30
                    // meets the limit of 30 and ends the run with DEVICE_CONNECTION_ERROR.
                    if (pollCountSec >= RESTARTING_TIMEOUT_SEC) {
                        logger.e("TIMEOUT");
                        notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    }
                    result = null;
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return result;
        }

        @Override
        public String toString() {
            return "RESTART";
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }
    }

    /**
     * Waits for the ConfirmConnection listener to report the outcome of the reconfirmation
     * requested in RESTARTING. Acceptance leads to INITIALIZING_FLASH, and rejection, failure,
     * disconnect or cancel lead back to READY.
     */
    private class State_RECONFIRMING_CONNECTION extends State {
        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            FirmwareUpgrade.FirmwareUpgradeResult result;

            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                    break;
                // A cancel here sends a reboot request before returning to READY. Exclusive mode
                // is not held at this point, so the release in gotoReadyState only logs.
                case user_cancel:
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    result = null;
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                // There is no timeout in this state; ticks only log progress.
                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec % 5 == 0) {
                        logger.i("Still RECONFIRMING_CONNECTION...");
                    }
                    result = null;
                    break;
                // Regains the exclusive mode released in RESTARTING. A failure throws
                // AssertionError to whoever delivered the confirmation callback.
                case confirmation_accepted:
                    // Confirmation was given in answer to a reboot
                    requestExclusiveMode(true);
                    sendInitTransferRequest();
                    setState(new State_INITIALIZING_FLASH());
                    result = null;
                    break;
                case confirmation_failed:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    result = null;
                    break;
                // A reconnect is not expected while waiting for confirmation, so it is logged as
                // an error and ignored.
                case device_connected:
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    logger.e("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return result;
        }

        @Override
        public String toString() {
            return "CONF_CONN";
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }
    }

    /**
     * Sizes the buffer in sendDataPacket, which caps each written data packet at 20 bytes.
     */
    public  final static int   WF_WFCP_MAX_PACKET_SIZE                  = 20; // BTLE restriction
}
