/*
 * Drives a connected display device from live workout data and sends its button presses back into
 * the app. The constructor picks a display configuration family from the parent's product type,
 * and the device capability `mCap` carries every command. `onPoll` alternates between slow and
 * fast polls. Slow polls (re)load the configuration when needed and refresh every data value. Fast
 * polls refresh only the clock-type values and the backlight timer, and every poll re-checks
 * heart-rate availability. `prepDisplayConfig` builds the shared state (`mValues`, the visibility
 * lists, `mTriggers`, `mDisplaySettings`) that `refreshPages`, the page-switching methods and the
 * listener read, so nothing is shown until a configuration has been prepared.
 */
package com.ralrevio.support.stdprocessors;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import com.ralrevio.common.display.DisplayButtonCfg;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.app.StdAnalyticsManager;
import com.ralrevio.support.audio.MusicControl;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.rflkt.DisplayButtonFunction;
import com.ralrevio.support.rflkt.DisplayCfgType;
import com.ralrevio.support.rflkt.DisplayDataType;
import com.ralrevio.support.rflkt.DisplaySettings;
import com.ralrevio.support.rflkt.DisplayTrigger;
import com.ralrevio.support.rflkt.RflktDisplayCfgManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Std processor for Rflkt and compatible display devices.
 */
public class StdRflktProcessor extends StdProcessor {

    /**
     * Adds the product type and capability lookup to the base parent. The constructor reads the
     * product type once, and `checkForConfirmedConnection` casts `getParent()` to this interface
     * to fetch the ConfirmConnection capability.
     */
    public interface Parent extends StdProcessor.Parent {
        @NonNull
        ProductType getProductType();

        Capability getCapability(Capability.CapabilityType capabilityType);
    }

    /**
     * `onPoll` treats poll numbers divisible by this as slow polls. With 2, polls 0, 2, 4 are slow
     * and 1, 3, 5 are fast, so the two kinds of work alternate.
     */
    private final static int SLOW_POLL_COUNT = 2;

    /**
     * An element whose "workoutState" custom field equals this text, ignoring case, is shown only
     * while a live workout is active.
     */
    @NonNull
    private final static String RFLKT_ACTIVE = "ACTIVE";

    /**
     * An element whose "workoutState" custom field equals this text, ignoring case, is shown only
     * while no live workout is active.
     */
    @NonNull
    private final static String RFLKT_NOT_ACTIVE = "RFLKT_NOT_ACTIVE";

    /**
     * Group key which is translated in the config to use the following Std Display Data...
     *
     * @see DisplayDataType#TIME_CURRENT_24H
     */
    @NonNull
    private final static String RFLKT_SYSTEM_TIME_WITHOUT_AM_OR_PM = "SystemTimeWithoutAMorPM";

    /**
     * Keys refreshed on fast polls: lap, workout and clock times that change every second. Slow
     * polls refresh all keys, including these, so time values are updated on every poll.
     */
    @NonNull
    private final static Collection<DisplayDataType> FAST_POLL_DATA = Arrays.asList(
            DisplayDataType.TIME_LAP,
            DisplayDataType.TIME_PREVLAP,
            DisplayDataType.TIME_WORKOUT,
            DisplayDataType.TIME_CURRENT_HHMMSS,
            DisplayDataType.TIME_CURRENT_12H,
            DisplayDataType.TIME_CURRENT_12H_NOAMPM,
            DisplayDataType.TIME_CURRENT_24H,
            DisplayDataType.TIME_CURRENT_SYS);

    /**
     * Returned by the `L()` override so the base class logs under this tag.
     */
    @NonNull
    private static final Logger L = new Logger("StdRflktProcessor");

    /**
     * Read once from the parent. It is used for the configuration family choice and for dropping
     * long presses from some devices.
     */
    @NonNull
    private final ProductType mProductType;

    /**
     * Tells the configuration manager which family of configurations to select or build. Unknown
     * product types fall back to RFLKT.
     */
    @NonNull
    private final DisplayCfgType mDisplayCfgType;

    /**
     * Looked up by sensor id at construction. When null, every `onPoll` returns before doing any
     * work, because the profile lookup in `onPoll` needs it.
     */
    @Nullable
    private final StdSensor mStdSensor;

    /**
     * Every device command is sent through this object. It also holds the configuration currently
     * on the device, which `checkForConfigUpdate` compares by name.
     */
    @NonNull
    private final Rflkt mCap;

    /**
     * Source of selected, simple and empty configurations, fetched once at construction.
     */
    @NonNull
    private final RflktDisplayCfgManager mRflktDisplayCfgManager;

    /**
     * Filled by `prepDisplayConfig`. Each `refreshPages` call sets every element here visible
     * exactly when the live workout is active.
     */
    @NonNull
    private final Array<DisplayElement> mVisibleWhenActive = new Array<>();

    /**
     * Filled by `prepDisplayConfig`. Each `refreshPages` call sets every element here visible
     * exactly when the live workout is not active.
     */
    @NonNull
    private final Array<DisplayElement> mVisibleWhenNotActive = new Array<>();

    /**
     * Holds the last value sent for each data key. Its key set decides which keys `refreshPages`
     * computes at all. Only keys whose group has a string "value" element enter it, starting as
     * "". A key is sent again only when its new string differs.
     */
    @NonNull
    private final Map<DisplayDataType, String> mValues = new HashMap<>();

    /**
     * Maps a page trigger to the page index declared for it. If two pages name the same trigger,
     * the later page wins. The map is empty until the first `prepDisplayConfig`, so popups and
     * heart-rate page switching do nothing before then.
     */
    @NonNull
    private final Map<DisplayTrigger, Integer> mTriggers = new HashMap<>();

    /**
     * Locale.US fixes the AM/PM marker text regardless of the phone locale. For example, 14:05
     * formats as "02:05 PM".
     */
    @NonNull
    private final SimpleDateFormat mTimeFormat_12hr = new SimpleDateFormat("hh:mm a", Locale.US);

    /**
     * 12-hour clock without a marker. For example, 14:05 formats as "02:05".
     */
    @NonNull
    private final SimpleDateFormat mTimeFormat_12hr_noampm = new SimpleDateFormat("hh:mm", Locale.US);

    /**
     * 24-hour clock. For example, 14:05 formats as "14:05".
     */
    @NonNull
    private final SimpleDateFormat mTimeFormat_24hr = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * 24-hour clock with seconds. For example, 14:05:09 formats as "14:05:09".
     */
    @NonNull
    private final SimpleDateFormat mTimeFormat_hhmmss = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * While true, the next `checkForConfigUpdate` reloads even if the device already shows a
     * configuration with the same name. It is set on CONNECTED and in `onLoadFailed`.
     */
    private boolean mForceConfigDownload = false; // set false once a config load has been requested
    /**
     * Compared with the freshness of the heart-rate value so the HR pages are switched only on a
     * change. `onLoadComplete` resets it to false.
     */
    private boolean mHeartrateAvailable; // Most recent value of whether HR is being sent

    /**
     * Wall-clock milliseconds at which the backlight must be turned off; 0 means no timer. Button
     * presses set it when backlight-on-press is enabled. Fast polls check it, and TOGGLE_BACKLIGHT
     * clears it.
     */
    private long mBacklightOffTime;

    /**
     * Reassigned by every `checkForConfigUpdate` that runs while the device is not loading.
     * `prepDisplayConfig` and the button handler read it.
     */
    @Nullable
    private DisplayConfiguration mDisplayConfiguration;

    /**
     * Built from the configuration in `prepDisplayConfig`. While it is null, button presses and
     * load completion are ignored.
     */
    @Nullable
    private DisplaySettings mDisplaySettings;

    /**
     * Registered only in `checkForConfigUpdate`, when a selected configuration is loaded. It acts
     * on button presses, load completion and load failure. The remaining callbacks are ignored.
     */
    @NonNull
    private final Rflkt.Listener mRflktListener = new Rflkt.Listener() {

        @Override
        public void onLoadProgressChanged(int percent) {
            // DO NOTHING
        }

        /**
         * @see StdProcessor#onSessionEvent
         * @see #showPopupPage
         */
        @Override
        @SuppressLint("NewApi")
        public void onButtonPressed(int buttonId, @NonNull Rflkt.ButtonPressType buttonPressType) {
            // Resolves what the pressed button does. The current page's button mapping is used
            // first, then the configuration-wide mapping. Long and double presses switch to the
            // secondary function. After the action runs, the backlight may be turned on for the
            // configured on-press period.
            L.d("onButtonPressed", buttonId, buttonPressType);

            // Decided before the action and applied after it. TOGGLE_BACKLIGHT clears it so the
            // manual toggle is not overridden.
            boolean turnOnBacklightNeeded = false;

            // Long presses from the two product types mapped to the ECHO family are dropped before
            // any lookup. Those devices reach secondary functions only by double press.
            if ((mProductType == ProductType.MAGELLAN_BOISE || mProductType == ProductType.MAGELLAN_ECHO)
                    && (buttonPressType == Rflkt.ButtonPressType.LONG)) {
                L.e("onButtonPressed ignoring long press from Magellan");
                return;
            }

            // The page the device is showing. A null page means the press has nothing to resolve
            // against.
            DisplayPage dPage = mCap.getPage();
            if (dPage == null) {
                L.e("onButtonPressed page is null");
                return;
            }

            DisplayButtonCfg buttonCfg = dPage.getButtonCfg();
            if (buttonCfg == null) {
                L.e("onButtonPressed buttonCfg is null");
                return;
            }

            // The configuration supplies the fallback button mapping, and the settings supply the
            // backlight period used below.
            if (mDisplayConfiguration == null || mDisplaySettings == null) {
                // Names only the first null field. When both are null, the message names
                // `mDisplayConfiguration`.
                String whichOnesNull = mDisplayConfiguration == null ? "mDisplayConfiguration" : "mDisplaySettings";

                L.e("onButtonPressed " + whichOnesNull + " is null");
                return;
            }

            // A page-level mapping takes precedence, so a page can override a button's default
            // function.
            String buttonFuncStr = buttonCfg.getButtonFunction(buttonId);

            if (buttonFuncStr == null) {
                buttonFuncStr = mDisplayConfiguration.getButtonCfg().getButtonFunction(buttonId);

                if (buttonFuncStr == null) {
                    L.e("onButtonPressed Display Configuration buttonFuncStr is null");
                    return;
                }
            }

            // A function string that `fromString` does not recognize yields null, and the press is
            // ignored.
            DisplayButtonFunction displayBtnFunc = DisplayButtonFunction.fromString(buttonFuncStr);
            if (displayBtnFunc == null) {
                L.e("onButtonPressed Display Configuration buttonCfg is null");
                return;
            }

            // Check what kind of press was used to determine which button function to call
            if (buttonPressType == Rflkt.ButtonPressType.LONG ||
                    buttonPressType == Rflkt.ButtonPressType.DOUBLE) {
                // The secondary function replaces the primary one for long and double presses; a
                // short press keeps the primary.
                displayBtnFunc = displayBtnFunc.getSecondaryFunction();
            }

            // Backlight settings stuff
            if (mDisplaySettings.getBacklightOnPressPeriod() > 0) { // BacklightOnPress is enabled
                // Applies when the backlight is at 0% or an earlier on-press timer is still
                // pending. In the second case the press extends the timer instead of leaving the
                // earlier deadline in place.
                if (mCap.getBacklightPercent() == 0 || mBacklightOffTime > 0) { // BacklightOnPress will need to be enabled
                    turnOnBacklightNeeded = true; // turn on backlight at the end
                }
            }

            StdSessionManager wm = StdSessionManager.get();
            switch (displayBtnFunc) {
                case PAGE_LEFT:
                    // The boolean only reports whether the page change was scheduled. A failure is
                    // logged and nothing is retried.
                    boolean showPrevPageScheduled = mCap.sendShowPreviousPage();
                    L.ie(showPrevPageScheduled,
                            "onButtonPressed rflkt.sendShowPreviousPage()",
                            showPrevPageScheduled ? "OK" : "FAILED");
                    break;

                case PAGE_RIGHT:
                    boolean showNextPageScheduled = mCap.sendShowNextPage();
                    L.ie(showNextPageScheduled,
                            "onButtonPressed rflkt.sendShowNextPage()",
                            showNextPageScheduled ? "OK" : "FAILED");
                    break;

                case START_STOP_WORKOUT:
                    // A null state means stopped, true means running and false means paused. One
                    // button therefore cycles start, then pause, then resume, then pause again.
                    Boolean running = StdSessionManager.get().getWorkoutState();
                    if (running == null) { // Stopped
                        L.d("onButtonPressed STOPPED calling onWorkoutStart");
                        wm.startWorkout();
                    } else if (running) {
                        L.d("onButtonPressed RUNNING calling onWorkoutPause");
                        wm.pauseWorkout();
                    } else { // Paused
                        L.d("onButtonPressed PAUSED calling onWorkoutResume");
                        wm.resumeWorkout();
                    }
                    break;

                case LAP:
                    L.d("onButtonPressed calling onWorkoutLap");
                    wm.lap();
                    break;

                case PLAY_PAUSE_SONG:
                    // Play/pause and skip are sent to the phone's media playback. Only success or
                    // failure is logged.
                    if (MusicControl.sendPlayPause(getContext())) {
                        L.i("onButtonPressed sendPlayPause OK");
                    } else {
                        L.e("onButtonPressed sendPlayPause FAILED");
                    }
                    break;

                case SKIP_SONG:
                    if (MusicControl.sendSkip(getContext())) {
                        L.i("onButtonPressed sendSkip OK");
                    } else {
                        L.e("onButtonPressed sendSkip FAILED");
                    }
                    break;

                case TOGGLE_BACKLIGHT:
                    // Plays a sound, then flips the backlight between 0 and 100 percent. Any
                    // nonzero level counts as on, so 50% goes to 0.
                    mCap.sendPlaySound("DEFAULT"); // Let the user know the backlight state has changed

                    if (mCap.getBacklightPercent() == 0) {
                        mCap.sendSetBacklightPercent(100);
                    } else {
                        mCap.sendSetBacklightPercent(0);
                    }

                    // Make sure to clear backlight timer since the backlight has just been manually toggled
                    mBacklightOffTime = 0;
                    // Clearing both the timer and the flag makes the manual toggle final, with no
                    // timed switch-off afterwards.
                    turnOnBacklightNeeded = false;
                    break;
            }

            if (turnOnBacklightNeeded) {
                mCap.sendSetBacklightPercent(100); // Turn on backlight
                // The period is in seconds, and 1000L keeps the product in long arithmetic. For
                // example, a 10-second period pressed at 100000 ms sets an off time of 110000. A
                // fast poll at or after that time switches the backlight off.
                mBacklightOffTime = System.currentTimeMillis() + (mDisplaySettings.getBacklightOnPressPeriod() * 1000L); // Calculate when backlight should be turned back off
            }
        }

        /**
         * @see #showHeartratePageForTrigger
         */
        @Override
        public void onLoadComplete() {
            // Runs after the device finishes loading a configuration and pushes the settings
            // prepared for it.
            if (mDisplaySettings == null) {
                L.e("onLoadComplete mDisplaySettings is null");
                return;
            }

            // Apply the display settings
            if (mDisplaySettings.getBacklightDefaultOn()) {
                // A false default-on setting sends nothing, so the backlight keeps whatever level
                // it has.
                L.i("onLoadComplete settings getBacklightDefaultOn true");
                mCap.sendSetBacklightPercent(100); // Turn on backlight
            }

            L.i("onLoadComplete settings getColorInvert", mDisplaySettings.getColorInvert());
            // Sent on every load, for true and false alike, so a previous inversion does not carry
            // over.
            mCap.sendSetColorInverted(mDisplaySettings.getColorInvert());

            // Seconds converted to milliseconds, so 4 becomes 4000. A zero or negative delay sends
            // nothing and leaves the device's own delay unchanged.
            int autoscrollDelay = mDisplaySettings.getAutoscrollDelay() * 1000;
            if (autoscrollDelay > 0) {
                L.i("onLoadComplete settings sendSetAutoPageScrollDelay", autoscrollDelay);
                mCap.sendSetAutoPageScrollDelay(autoscrollDelay);
            }

            // Resetting to false makes the next check treat fresh heart rate as a change. Without
            // it, a flag left true from the previous configuration would keep the newly loaded "No
            // HR" page in place.
            mHeartrateAvailable = false; // Force logic to re-show correct page

            // The "No HR" page is shown first. The check that follows switches to the HR page if
            // heart rate is already fresh.
            showHeartratePageForTrigger(DisplayTrigger.NO_HR_PRESENT); // Show "No HR" page after a config load
            checkForHeartrateCapability(); // See if need to change "No HR" to "Connected" or vice versa

            mCap.sendSetNotificationDisplay(false); // Disable notification display on the device
        }

        @Override
        public void onLoadFailed(Rflkt.LoadConfigResult result) {
            L.i("onLoadFailed", result);
            // The next slow poll will reload even if the configuration names match.
            mForceConfigDownload = true; // Retry again in next checkForConfigUpdate call
        }

        @Override
        public void onAutoPageScrollRecieved() {
            // DO NOTHING
        }

        @Override
        public void onBacklightPercentReceived(int backlightPercent) {
            // DO NOTHING
        }

        @Override
        public void onColorInvertedReceived(boolean invert) {
            // DO NOTHING
        }

        @Override
        public void onPageIndexReceived(int i) {
            // DO NOTHING
        }

        @Override
        public void onNotificationDisplayReceived(boolean show) {
            // DO NOTHING
        }

        @Override
        public void onConfigVersionsReceived(int[] ints) {
            // DO NOTHING
        }

        @Override
        public void onDateReceived(Calendar calendar) {
            // DO NOTHING
        }

        @Override
        public void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat
                                                     displayDateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek
                                                     displayDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle displayWatchFaceStyle) {
            // DO NOTHING
        }
    };

    /**
     * The constructor maps the product type to a configuration family and fetches the sensor by
     * the id the base processor provides. A null sensor leaves the processor inactive, because
     * `onPoll` stops early.
     */
    public StdRflktProcessor(@NonNull Parent parent, @NonNull Rflkt rflkt) {
        super(parent);
        mCap = rflkt;
        mRflktDisplayCfgManager = RflktDisplayCfgManager.get();

        mProductType = parent.getProductType();
        if (mProductType == ProductType.WAHOO_RFLKT || mProductType == ProductType.WAHOO_RFLKT_PLUS) {
            mDisplayCfgType = DisplayCfgType.RFLKT;
        } else if (mProductType == ProductType.MAGELLAN_ECHO || mProductType == ProductType.MAGELLAN_BOISE) {
            mDisplayCfgType = DisplayCfgType.ECHO;
        } else if (mProductType == ProductType.TIMEX_M054) {
            mDisplayCfgType = DisplayCfgType.TIMEX;
        } else {
            // An unexpected product type is reported to analytics and then handled as RFLKT, so
            // the processor still works.
            StdAnalyticsManager.reportError("StdRflktProcessor",
                    "StdRflktProcessor",
                    "Unexpected display device", mProductType);
            mDisplayCfgType = DisplayCfgType.RFLKT;
        }

        mStdSensor = StdSensorManager.get().getSensor(getSensorId());
    }

    /**
     * Delegates to the device capability. The result is null when the capability has none.
     */
    @Nullable
    public Rflkt.LoadConfigResult getLastLoadConfigResult() {
        return mCap.getLastLoadConfigResult();
    }

    /**
     * Delegates to the device capability's load progress.
     */
    public int getLoadProgressPercent() {
        return mCap.getLoadProgressPercent();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // SensorProcessor METHODS
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public String toString() {
        return "StdRflktProcessor";
    }

    /**
     * This processor supplies no data, so every definition is reported as not sourced.
     */
    @Override
    public StdValue getValue(@NonNull CruxDefn dfn) {
        return StdValue.NotSourced(dfn);
    }

    @Override
    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState connectionState) {
        L.i("onConnectionStateChanged", connectionState);

        // After each reconnection the configuration is reloaded, even if the device still shows
        // one with the same name. Other states leave the flag alone.
        if (connectionState == HardwareConnectorEnums.SensorConnectionState.CONNECTED) {
            // Force a config download
            mForceConfigDownload = true;
        }
    }

    @Override
    public void onPoll(long pollNumber) {
        // The base poll handling runs before any early return below.
        super.onPoll(pollNumber);

        // For example, poll 6 is a slow poll and poll 7 is a fast one.
        boolean slowOnly = pollNumber % SLOW_POLL_COUNT == 0;

        if (mStdSensor == null) {
            L.e("onPoll mStdSensor is null");
            return;
        }

        // The check may itself send a confirmation request. Until the connection is accepted,
        // polls do no further work.
        if (!checkForConfirmedConnection()) {
            L.e("onPoll connection not confirmed");
            return;
        }

        if (slowOnly) {
            // A sensor with at least one profile gets the selected configuration; otherwise a
            // simple built configuration is used.
            checkForConfigUpdate(!StdSensorProfileManager.get().getProfiles(mStdSensor).isEmpty());
            // Passing null refreshes every key in `mValues`.
            refreshPages(null); // Update all pages
        } else {
            // Only the time keys are refreshed here. The backlight timer is checked only on fast
            // polls, so a switch-off can come up to two polls late.
            refreshPages(FAST_POLL_DATA);  // Update time
            checkForBacklightOff();
        }

        // Runs on every poll, slow or fast, so heart-rate page switching is not delayed by the
        // configuration work.
        checkForHeartrateCapability();
    }

    @Override
    public void onSessionEvent(@NonNull StdWorkoutId sessionId, @NonNull StdSessionManager.Event evt) {
        super.onSessionEvent(sessionId, evt);
        // Values are refreshed before any popup so the popup page already shows the new state,
        // such as "PAUSED".
        refreshPages(null); // Call the update method to update the page with the most current data

        // Show popup page when workout state changes or a lap is recorded
        switch (evt) {
            // A lap shows the LAP trigger page. Start, stop, pause and resume, whether user or
            // automatic, show the WORKOUT_STATE page. Any other event only refreshes.
            case LAP:
                showPopupPage(DisplayTrigger.LAP);
                break;
            case PAUSE_AUTO:
            case PAUSE_USER:
            case RESUME_AUTO:
            case RESUME_USER:
            case START:
            case STOP:
                showPopupPage(DisplayTrigger.WORKOUT_STATE);
                break;
        }
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // UTILITY METHODS
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks whether backlightOffTime is set, and turns off the backlight if it is time to
     */
    private void checkForBacklightOff() {
        // For example, with an off time of 105000 and a current time of 104000, 1000 ms remain and
        // nothing happens. At 106000 the remainder is -1000, so the backlight goes off and the
        // timer is cleared.
        if (mBacklightOffTime > 0) { // backlight needs to be turned off
            long timeRemaining = mBacklightOffTime - System.currentTimeMillis();
            L.i("checkForBacklightOff timeRemaining", timeRemaining);

            if (timeRemaining <= 0) {
                mCap.sendSetBacklightPercent(0); // Turn off
                mBacklightOffTime = 0;
            }
        }
    }

    /**
     * Checks whether the Display Configuration from the manager is different from the one currently
     * being displayed.
     * <p>
     * If it is different, prepares the Display Configuration then loads it on the Rflkt.
     */
    private void checkForConfigUpdate(boolean bSelected) {
        // Returning while the device loads avoids starting a second load and keeps the
        // configuration unchanged while the load runs.
        if (mCap.isLoading()) {
            return;
        }

        // A profile-backed sensor uses the user's selected configuration for this family;
        // otherwise a simple configuration is built.
        if (bSelected) {
            mDisplayConfiguration = mRflktDisplayCfgManager.getSelectedDisplayConfiguration(mDisplayCfgType);
        } else {
            mDisplayConfiguration = mRflktDisplayCfgManager.buildSimpleConfiguration(mDisplayCfgType);
        }

        // A configuration with no visible pages is replaced by the manager's default empty
        // configuration for the same family.
        if (mDisplayConfiguration.getVisiblePages().isEmpty()) {
            L.w("checkForConfigUpdate config not found or has no pages, sending simple configuration");
            mDisplayConfiguration = mRflktDisplayCfgManager.buildDefaultEmptyConfiguration(mDisplayCfgType);
        }

        String displayConfigurationName = mDisplayConfiguration.getName();

        // Compare Rflkt Configuration
        DisplayConfiguration rDisplayConfiguration = mCap.getDisplayConfiguration();

        // Reloads when forced, when the device holds no configuration, or when the names differ.
        // Because only names are compared, two different configurations with the same name are not
        // reloaded unless forced.
        if (mForceConfigDownload || rDisplayConfiguration == null || !displayConfigurationName.equals(rDisplayConfiguration.getName())) {
            // Preparing first rebuilds the settings, values, visibility lists and triggers from
            // this configuration, and adjusts its values and units, before it is sent to the
            // device.
            prepDisplayConfig(); // Prepare Display configuration for Rflkt

            L.i("checkForConfigUpdate Display Configuration has changed");

            Rflkt.LoadConfigResult loadConfigResult = mCap.loadConfig(mDisplayConfiguration);

            // A null result is only skipped, and a failed result is only logged here. Failures
            // reported later arrive through `onLoadFailed`.
            if (loadConfigResult != null) {
                L.ie(loadConfigResult.success(),
                        "checkForConfigUpdate loadConfig", loadConfigResult);
            }

            if (bSelected) {
                // `addListener` is called only when a selected configuration is loaded; loading a
                // simple configuration does not register the listener.
                mCap.addListener(mRflktListener); // Receive listener events from this Rflkt device
            }

            // Cleared as soon as a load has been requested, whatever its result. `onLoadFailed`
            // sets it again.
            mForceConfigDownload = false;
        } else {
            L.d("checkForConfigUpdate mDisplayConfiguration already Loaded");
        }
    }

    /**
     * Returns true only when the capability reports ACCEPTED or is not supported at all. READY
     * sends a confirmation request and FAILED requests reconfirmation. Both of those, and any
     * other state, return false.
     */
    private boolean checkForConfirmedConnection() {
        boolean connectionConfirmed = false;

        ConfirmConnection confirmConnection = (ConfirmConnection) ((Parent) getParent()).getCapability(Capability.CapabilityType.ConfirmConnection);

        if (confirmConnection != null) {
            ConfirmConnection.State state = confirmConnection.getState();
            L.i("checkForConfirmedConnection", state);

            if (state == ConfirmConnection.State.READY) {
                String localBluetoothName = getLocalBluetoothName();
                UUID persistentAppUuid = getPersistentAppUuid(getContext());
                String localAppName = getLocalAppName(getContext());

                // The request carries this phone's Bluetooth name, an app UUID that stays the same
                // across launches, and the app label.
                confirmConnection.requestConfirmation(ConfirmConnection.Role.MASTER, localBluetoothName, persistentAppUuid, localAppName);
            } else if (state == ConfirmConnection.State.ACCEPTED) {
                connectionConfirmed = true;
            } else if (state == ConfirmConnection.State.FAILED) {
                confirmConnection.requestReconfirmation();
            }
        } else {
            L.w("checkForConfirmedConnection ConfirmConnection capability not supported. Connection confirmed.");
            connectionConfirmed = true;
        }

        return connectionConfirmed;
    }

    /**
     * Check to see if there is an available way to support HR pages. If yes, turn on HR pages, if no, turn off HR pages.
     *
     * @see #showHeartratePageForTrigger
     */
    private void checkForHeartrateCapability() {
        // Only changes in freshness switch pages. An unchanged state, true or false, sends
        // nothing.
        StdValue v = StdApp.getValue(CruxDefn.instant(CruxDataType.HEARTRATE));

        if (v.isFresh()) { // HR is available...
            if (!mHeartrateAvailable) { // HR WAS NOT represented, update pages...
                mHeartrateAvailable = true;

                // Switch to data page
                showHeartratePageForTrigger(DisplayTrigger.HR_PRESENT);
            }
        } else {   // HR is NOT available...
            if (mHeartrateAvailable) { // HR WAS represented, update pages...
                mHeartrateAvailable = false;

                // Switch to no HR page
                showHeartratePageForTrigger(DisplayTrigger.NO_HR_PRESENT);
            }
        }
    }

    /**
     * Generic method to format a string using sdf.format(date)
     */
    @NonNull
    private String format(@NonNull SimpleDateFormat sdf, @NonNull Date date) {
        // Used by the clock keys so all of them share the same Date taken once per
        // `getValueForDisplayKey` call.
        return sdf.format(date);
    }

    /**
     * Get value for the corresponding DisplayDataType.
     * <p>
     * This method is called in refreshPages for the key and getValueForDisplayKey(key) is set to the
     * string.
     */
    @NonNull
    private String getValueForDisplayKey(@NonNull DisplayDataType key) {
        // Each key reads one or two live values and formats them with the shared formatter.
        // Averages read ACCUM_OVER_TIME of a counted type: REVS for cadence, HEART_BEATS for heart
        // rate, DISTANCE for speed. Maximums read MAX of the matching rate type. AVMAX keys join
        // the two with " / ".
        final StdFormatter fmt = StdFormatter.get();
        final StdSessionManager wm = StdSessionManager.get();
        final Date date = Calendar.getInstance().getTime();

        switch (key) {
            case BIKE_CAD_CURRENT:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.CADENCE_BIKE)).fmtValue(fmt);
            case BIKE_CAD_LAP_AV:
                return StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME)).fmtValue(fmt);
            case BIKE_CAD_LAP_AVMAX:
                StdValue av = StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME));
                StdValue max = StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX));
                // For example, an average that formats as "85" and a maximum that formats as "102"
                // give "85 / 102". `refreshPages` later cuts values longer than 13 characters.
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case BIKE_CAD_LAP_MAX:
                return StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX)).fmtValue(fmt);
            case BIKE_CAD_PREVLAP_AV:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case BIKE_CAD_PREVLAP_AVMAX:
                av = StdApp.getValue(CruxDefn.overPeriod(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP));
                max = StdApp.getValue(CruxDefn.overPeriod(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case BIKE_CAD_PREVLAP_MAX:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case BIKE_CAD_WORKOUT_AV:
                return StdApp.getValue(CruxDefn.overWorkout(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME)).fmtValue(fmt);
            case BIKE_CAD_WORKOUT_AVMAX:
                av = StdApp.getValue(CruxDefn.overWorkout(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME));
                max = StdApp.getValue(CruxDefn.overWorkout(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case BIKE_CAD_WORKOUT_MAX:
                return StdApp.getValue(CruxDefn.overWorkout(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX)).fmtValue(fmt);

            case DISTANCE_LAP:
                return StdApp.getValue(CruxDefn.overLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM)).fmtValue(fmt);
            case DISTANCE_PREVLAP:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case DISTANCE_WORKOUT:
                return StdApp.getValue(CruxDefn.accumOverWorkout(CruxDataType.DISTANCE)).fmtValue(fmt);

            case HR_CURRENT:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.HEARTRATE)).fmtValue(fmt);
            case HR_LAP_AV:
                return StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME)).fmtValue(fmt);
            case HR_LAP_AVMAX:
                av = StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME));
                max = StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.HEARTRATE, CruxAvgType.MAX));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case HR_LAP_MAX:
                return StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.HEARTRATE, CruxAvgType.MAX)).fmtValue(fmt);
            case HR_PREVLAP_AV:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case HR_PREVLAP_AVMAX:
                av = StdApp.getValue(CruxDefn.overPeriod(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP));
                max = StdApp.getValue(CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case HR_PREVLAP_MAX:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case HR_WORKOUT_AV:
                return StdApp.getValue(CruxDefn.overWorkout(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME)).fmtValue(fmt);
            case HR_WORKOUT_AVMAX:
                av = StdApp.getValue(CruxDefn.overWorkout(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME));
                max = StdApp.getValue(CruxDefn.overWorkout(CruxDataType.HEARTRATE, CruxAvgType.MAX));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case HR_WORKOUT_MAX:
                return StdApp.getValue(CruxDefn.overWorkout(CruxDataType.HEARTRATE, CruxAvgType.MAX)).fmtValue(fmt);

            case LAP_NUMBER:
                StdSessionWorkout activeSession = wm.getLiveWorkout();
                // The live workout's lap count, or "n/a" without a live workout; `refreshPages`
                // turns "n/a" into "--".
                return activeSession != null ? String.valueOf(activeSession.getLapCount()) : "n/a";
            case PREVLAP_NUMBER:
                activeSession = wm.getLiveWorkout();
                // The previous lap exists only when the count is above 1. A count of 3 gives "2",
                // and a count of 1 gives "n/a".
                if (activeSession != null && activeSession.getLapCount() > 1) {
                    return String.valueOf(activeSession.getLapCount() - 1);
                }
                return "n/a";

            case SPEED_CURRENT:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.SPEED)).fmtValue(fmt);
            case SPEED_LAP_AV:
                return StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME)).fmtValue(fmt);
            case SPEED_LAP_AVMAX:
                av = StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME));
                max = StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.SPEED, CruxAvgType.MAX));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case SPEED_LAP_MAX:
                return StdApp.getValue(CruxDefn.overCurrentLap(CruxDataType.SPEED, CruxAvgType.MAX)).fmtValue(fmt);
            case SPEED_PREVLAP_AV:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case SPEED_PREVLAP_AVMAX:
                av = StdApp.getValue(CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP));
                max = StdApp.getValue(CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case SPEED_PREVLAP_MAX:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case SPEED_WORKOUT_AV:
                return StdApp.getValue(CruxDefn.overWorkout(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME)).fmtValue(fmt);
            case SPEED_WORKOUT_AVMAX:
                av = StdApp.getValue(CruxDefn.overWorkout(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME));
                max = StdApp.getValue(CruxDefn.overWorkout(CruxDataType.SPEED, CruxAvgType.MAX));
                return av.fmtValue(fmt) + " / " + max.fmtValue(fmt);
            case SPEED_WORKOUT_MAX:
                return StdApp.getValue(CruxDefn.overWorkout(CruxDataType.SPEED, CruxAvgType.MAX)).fmtValue(fmt);

            case TIME_LAP:
                return StdApp.getValue(CruxDefn.activeTimeCurrentLap()).fmtValue(fmt);
            case TIME_PREVLAP:
                return StdApp.getValue(CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP)).fmtValue(fmt);
            case TIME_WORKOUT:
                return StdApp.getValue(CruxDefn.activeTimeWorkout()).fmtValue(fmt);

            case BIKE_POWER_CURRENT:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.POWER_BIKE)).fmtValue(fmt);
            case CALORIES:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.CALORIES)).fmtValue(fmt);
            case CALORIES_PER_HR:
                return StdApp.getValue(CruxDefn.overWorkout(CruxDataType.CALORIES, CruxAvgType.ACCUM_OVER_TIME)).fmtValue(fmt);

            // Always "n/a", which is shown as "--".
            case ANCS_NOTIF_COUNT:
                return "n/a";
            case WORKOUT_STATE:
                // Uses the same null/true/false encoding as START_STOP_WORKOUT and yields STOPPED,
                // RUNNING or PAUSED.
                Boolean running = wm.getWorkoutState();
                if (running != null) {
                    if (running) {
                        return "RUNNING";
                    }
                    return "PAUSED";
                }
                return "STOPPED";

            case TIME_CURRENT_12H:
                return format(mTimeFormat_12hr, date);
            case TIME_CURRENT_12H_NOAMPM:
                return format(mTimeFormat_12hr_noampm, date);
            case TIME_CURRENT_24H:
                return format(mTimeFormat_24hr, date);
            case TIME_CURRENT_HHMMSS:
                return format(mTimeFormat_hhmmss, date);
            case TIME_CURRENT_SYS:
                // Follows the phone's 24-hour setting. In 12-hour mode it uses the format without
                // a marker, so 14:05 shows as "02:05".
                if (DateFormat.is24HourFormat(getContext())) {
                    return format(mTimeFormat_24hr, date);
                } else {
                    return format(mTimeFormat_12hr_noampm, date);
                }

            case CLIMB:
                return StdApp.getValue(CruxDefn.accumOverWorkout(CruxDataType.ASCENT)).fmtValue(fmt);
            case ELEVATION:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.ELEVATION)).fmtValue(fmt);
            case GRADE:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.GRADE)).fmtValue(fmt);
            case TEMPERATURE:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.TEMPERATURE)).fmtValue(fmt);

            case GCT:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.MA_GCT_MS)).fmtValue(fmt);
            case SMOOTHNESS:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.MA_SMOOTHNESS)).fmtValue(fmt);
            case VERTOSC:
                return StdApp.getValue(CruxDefn.instant(CruxDataType.MA_VERT_OCS_CM)).fmtValue(fmt);

            // `prepDisplayConfig` never adds PLAIN_TEXT to `mValues`, so `refreshPages` does not
            // ask for it.
            case PLAIN_TEXT:
                return "n/a";

            default:
                // Any key not handled above yields "ERR", which `refreshPages` would send like any
                // other value.
                L.e("getValueForDisplayKey unexpected enum constant", key);
                return "ERR";
        }
    }

    /**
     * Prepares the display configuration: collects the elements whose visibility depends on the
     * "workoutState" custom field, resets the data values, adjusts the units to the user settings
     * and collects the page "trigger" custom fields.
     *
     * @see #mVisibleWhenActive
     * @see #mVisibleWhenNotActive
     */
    private void prepDisplayConfig() {
        // Read once per prepare, so a changed unit setting appears only after the next
        // configuration load.
        final boolean isUserMetric = StdCfgManager.get().isUserMetric_SpeedDistance();

        // The settings always describe the configuration about to be loaded.
        mDisplaySettings = new DisplaySettings(mDisplayConfiguration);

        // All derived state is rebuilt from scratch, so no element, page index or value from the
        // previous configuration survives.
        mValues.clear();
        mVisibleWhenActive.clear();
        mVisibleWhenNotActive.clear();
        mTriggers.clear();

        for (DisplayPage dPage : mDisplayConfiguration.getPages()) {
            // For all elements aside from data, set show / hide
            for (DisplayElement ele : dPage.getAllElements()) {
                // Elements without a workoutState field are left alone. Unrecognized values are
                // logged and the element gets no visibility control.
                String workoutState = ele.getCustom("workoutState");

                if (workoutState != null) {
                    if (workoutState.equalsIgnoreCase(RFLKT_ACTIVE)) {
                        L.i("prepDisplayConfig visibleWhenActive", ele);
                        mVisibleWhenActive.add(ele);
                    } else if (workoutState.equalsIgnoreCase(RFLKT_NOT_ACTIVE)) {
                        L.i("prepDisplayConfig visibleWhenNotActive", ele);
                        mVisibleWhenNotActive.add(ele);
                    } else {
                        L.e("prepDisplayConfig unexpected workoutState", workoutState);
                    }
                }
            }

            // Initially only set the text value and set the unit based on user settings
            for (DisplayElementGroup dEleGroup : dPage.getGroups()) {
                String key = dEleGroup.getKey();

                // The group key SystemTimeWithoutAMorPM is rewritten in the group itself to the
                // name of TIME_CURRENT_24H, so the loaded configuration carries that key and the
                // clock is refreshed as 24-hour time.
                if (key.equalsIgnoreCase(RFLKT_SYSTEM_TIME_WITHOUT_AM_OR_PM)) {
                    // Replace the invalid "SystemTimeWithoutAMorPM"
                    // with "TIME_CURRENT_24H"
                    key = DisplayDataType.TIME_CURRENT_24H.toString();
                    dEleGroup.setKey(key);
                }

                // An unrecognized key leaves the group untouched and never refreshed.
                DisplayDataType dKey = DisplayDataType.fromString(key);

                if (dKey == null) {
                    L.d("prepDisplayConfig unrecognized group key", key);
                } else if (dKey == DisplayDataType.PLAIN_TEXT) {
                    // PLAIN_TEXT does not need any additional processing
                } else {
                    // The string "value" element is blanked and its key registered with "", so the
                    // first refresh sends any non-empty value. A group without such an element is
                    // never added to `mValues` and never refreshed.
                    DisplayElement ele = dEleGroup.getElement("value");
                    if (ele != null && ele instanceof DisplayElementString) {
                        ((DisplayElementString) ele).setValue("");
                        mValues.put(dKey, "");
                    }

                    // The units text of the "units" string element is rewritten for the user's
                    // settings by whole-word replacement.
                    ele = dEleGroup.getElement("units");
                    if (ele != null && ele instanceof DisplayElementString) {
                        DisplayElementString eleUnit = (DisplayElementString) ele;

                        switch (dKey) {
                            case BIKE_CAD_CURRENT:
                            case BIKE_CAD_LAP_AV:
                            case BIKE_CAD_LAP_AVMAX:
                            case BIKE_CAD_LAP_MAX:
                            case BIKE_CAD_PREVLAP_AV:
                            case BIKE_CAD_PREVLAP_AVMAX:
                            case BIKE_CAD_PREVLAP_MAX:
                            case BIKE_CAD_WORKOUT_AV:
                            case BIKE_CAD_WORKOUT_AVMAX:
                            case BIKE_CAD_WORKOUT_MAX:
                                // For run workouts, cadence units switch from RPM to SPM.
                                if (CruxWorkoutType.isRun(StdCfgManager.get().getAppWorkoutType(null, null))) {
                                    eleUnit.setValue(smartFindAndReplace(eleUnit.getValue(), "RPM", "SPM"));
                                }
                                break;

                            case HR_CURRENT:
                            case HR_LAP_AV:
                            case HR_LAP_AVMAX:
                            case HR_LAP_MAX:
                            case HR_PREVLAP_AV:
                            case HR_PREVLAP_AVMAX:
                            case HR_PREVLAP_MAX:
                            case HR_WORKOUT_AV:
                            case HR_WORKOUT_AVMAX:
                            case HR_WORKOUT_MAX:
                                // Heart-rate units are left as configured.
                                break;

                            case DISTANCE_LAP:
                            case DISTANCE_PREVLAP:
                            case DISTANCE_WORKOUT:
                                // For users not on metric units, distance units switch from KM to
                                // MI.
                                if (!isUserMetric) {
                                    eleUnit.setValue(smartFindAndReplace(eleUnit.getValue(), "KM", "MI"));
                                }
                                break;

                            case SPEED_CURRENT:
                            case SPEED_LAP_AV:
                            case SPEED_LAP_AVMAX:
                            case SPEED_LAP_MAX:
                            case SPEED_PREVLAP_AV:
                            case SPEED_PREVLAP_AVMAX:
                            case SPEED_PREVLAP_MAX:
                            case SPEED_WORKOUT_AV:
                            case SPEED_WORKOUT_AVMAX:
                            case SPEED_WORKOUT_MAX:
                                // Check if need to switch from Bike Speed/SPEED_KPH to Run Pace
                                if (CruxWorkoutType.isRun(StdCfgManager.get().getAppWorkoutType(null, null))) {
                                    eleUnit.setValue(smartFindAndReplace(eleUnit.getValue(), "SPEED", "PACE"));

                                    // Format pace
                                    if (isUserMetric) {
                                        eleUnit.setValue(smartFindAndReplace(eleUnit.getValue(), "KPH", "/KM"));
                                    } else { // Format inverse of pace for Mph
                                        eleUnit.setValue(smartFindAndReplace(eleUnit.getValue(), "KPH", "/MI"));
                                    }

                                } else if (!isUserMetric) {
                                    // Use MPH
                                    eleUnit.setValue(smartFindAndReplace(eleUnit.getValue(), "KPH", "MPH"));
                                }
                                break;

                            case TIME_LAP:
                            case TIME_PREVLAP:
                            case TIME_WORKOUT:
                                // Time units and every other key keep their configured units text.
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            // Unrecognized trigger names are ignored. `put` returns the previous index when a
            // trigger repeats, which triggers the warning while the later page is kept.
            String trigger = dPage.getCustom("trigger");
            if (trigger != null) {
                DisplayTrigger dt = DisplayTrigger.fromString(trigger);
                if (dt != null && mTriggers.put(dt, dPage.getPageIndex()) != null) {
                    L.w("prepDisplayConfig trigger", dt, "defined multiple times");
                }
            }
        }
    }

    /**
     * Updates the changed data values (only the given keys, or all when null) and the element
     * visibility on the device.
     */
    private void refreshPages(@Nullable Collection<DisplayDataType> keys) {
        // Nothing is sent while the device has no configuration or is still loading. `mValues` is
        // left untouched, so the values are computed and sent on a later refresh.
        if (mCap.getDisplayConfiguration() == null || mCap.isLoading()) {
            // if config is not loaded OR a config is currently loading
            L.i("refreshPages load in progress");
            return;
        }

        Map<DisplayDataType, String> updates = new HashMap<DisplayDataType, String>();

        // Update the changed pages
        for (Map.Entry<DisplayDataType, String> es : mValues.entrySet()) {
            DisplayDataType key = es.getKey();

            // A null key collection means every key; otherwise only keys in the collection are
            // recomputed.
            if (keys == null || keys.contains(key)) {
                String old = es.getValue();
                String val = getValueForDisplayKey(key);

                // "n/a" in any letter case is shown as "--".
                if (val.equalsIgnoreCase("n/a")) {
                    // Prefer --
                    val = "--";
                }

                // Only changed values are collected and sent, and `mValues` stores the full
                // untruncated string for the next comparison.
                if (!val.equals(old)) {
                    updates.put(key, val);
                    mValues.put(key, val);
                }
            }
        }

        if (updates.size() > 0) {
            for (Map.Entry<DisplayDataType, String> es : updates.entrySet()) {
                DisplayDataType key = es.getKey();
                String value = es.getValue();
                if (value != null && key != null) {
                    // The data type's update key names the field on the device that receives the
                    // value.
                    String updateKey = key.getUpdateKey();

                    // Values longer than 13 characters are cut to their first 13, so a
                    // 16-character string loses its last 3.
                    if (value.length() > 13) {
                        value = value.substring(0, 13);
                    }

                    boolean success = mCap.setValue(updateKey, value);
                    L.ve(success, "refreshPages setValue", updateKey, value);
                }
            }

        }

        // Update visibility
        boolean active = StdSessionManager.get().isLiveActive();

        // Visibility is sent for every listed element on each refresh, not only when the active
        // state changes. Elements without an update key are skipped.
        for (DisplayElement ele : mVisibleWhenActive) {
            String updateKey = ele.getUpdateKey();

            if (updateKey != null) {
                mCap.setVisisble(updateKey, active);
            }
        }

        // The mirror of the loop above: these elements show only while no live workout is active.
        for (DisplayElement ele : mVisibleWhenNotActive) {
            String updateKey = ele.getUpdateKey();
            if (updateKey != null) {
                mCap.setVisisble(updateKey, !active);
            }
        }
    }

    /**
     * Shows the page of the given HR trigger and hides the page of the opposite HR trigger.
     */
    private void showHeartratePageForTrigger(@NonNull DisplayTrigger trigger) {
        L.d("showHeartratePageForTrigger", trigger);

        // Nothing happens unless the trigger has a page. When both HR pages exist, the trigger's
        // page is unhidden and the opposite one hidden. For example, with HR_PRESENT on page 2 and
        // NO_HR_PRESENT on page 3, fresh heart rate unhides 2 and hides 3. If the opposite page is
        // missing, only the refresh and an error log happen.
        Integer pageIndex = mTriggers.get(trigger);
        if (pageIndex != null) { // Trigger is valid for page...
            // Contents are refreshed first so the page is current when it becomes visible.
            refreshPages(null);     // Refresh the page contents before showing it

            if (trigger.equals(DisplayTrigger.HR_PRESENT)) {
                Integer pageIndexNotPresent = mTriggers.get(DisplayTrigger.NO_HR_PRESENT);

                if (pageIndexNotPresent != null) {
                    // if there is a Page with NO_HR_PRESENT, then make it hidden.
                    mCap.setPageHiddenProperty(pageIndex, false);                   // Make the trigger page available
                    mCap.setPageHiddenProperty(pageIndexNotPresent, true);          // Make the NO_HR_PRESENT page NOT available (hidden)
                } else {
                    L.e("showHeartratePageForTrigger", trigger, "pageIndexNotPresent integer is null");
                }
            } else if (trigger.equals(DisplayTrigger.NO_HR_PRESENT)) {
                Integer pageIndexPresent = mTriggers.get(DisplayTrigger.HR_PRESENT);

                if (pageIndexPresent != null) {
                    // if there is a Page with HR_PRESENT, then make it hidden.
                    mCap.setPageHiddenProperty(pageIndex, false);                   // Make the trigger page available
                    mCap.setPageHiddenProperty(pageIndexPresent, true);             // Make the HR_PRESENT page NOT available (hidden)
                } else {
                    L.e("showHeartratePageForTrigger", trigger, "pageIndexPresent integer is null");
                }
            }
        }
    }

    private void showPopupPage(@NonNull DisplayTrigger trigger) {
        L.i("showPopupPage");

        // Pages are shown only for triggers the configuration declares. Without a matching page,
        // nothing is sent.
        Integer pageIndex = mTriggers.get(trigger);
        if (pageIndex != null) { // Trigger is valid for page...
            mCap.sendSetPageIndex(pageIndex, 5);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC HELPER METHODS
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the app label, or an empty string if it is not available.
     */
    @NonNull
    @SuppressWarnings("WeakerAccess")
    public static String getLocalAppName(@NonNull Context context) {
        // Prefers the label resource, then the non-localized label. Returns "" when neither exists
        // or when there is no ApplicationInfo.
        String localAppName = "";

        ApplicationInfo rai = context.getApplicationInfo();

        if (rai != null) {
            int labelResId = rai.labelRes;
            CharSequence nonLocalizedLabelCs = rai.nonLocalizedLabel;

            if (labelResId != 0) {
                localAppName = context.getString(labelResId);
            } else if (nonLocalizedLabelCs != null) {
                localAppName = nonLocalizedLabelCs.toString();
            } else {
                L.e("getLocalAppName", "NonLocalizedLabel is null");
            }
        } else {
            L.e("getLocalAppName", "ApplicationInfo is null");
        }

        return localAppName;
    }

    /**
     * Returns the Bluetooth default adapter name, or the device model if that name is missing or
     * empty.
     */
    @NonNull
    @SuppressWarnings("WeakerAccess")
    public static String getLocalBluetoothName() {
        // The adapter name is trimmed. A null name or one that is blank after trimming falls back
        // to the device model, so "  " becomes Build.MODEL.
        String localBtName = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        String adaName = adapter.getName();
        if (adaName != null) {
            localBtName = adaName.trim();
        } else {
            L.e("getLocalBluetoothName name is null");
        }

        // Fall back to the device model
        String fallBackBluetoothName = Build.MODEL;

        if (localBtName == null || localBtName.isEmpty()) {
            localBtName = fallBackBluetoothName;
        }

        return localBtName;
    }

    /**
     * Returns the app UUID sent when confirming the connection. It is stored in the shared
     * preferences and created on first use.
     */
    @NonNull
    @SuppressWarnings("WeakerAccess")
    public static UUID getPersistentAppUuid(@NonNull Context context) {
        // Stored under this key in a private preferences file named after the class, so the same
        // UUID is returned across launches once it has been saved.
        final String PREF_APP_UUID = "appUuid";

        SharedPreferences prefs = context.getSharedPreferences("StdRflktProcessor", Context.MODE_PRIVATE);

        UUID appUuid = null;

        String appUuidStr = prefs.getString(PREF_APP_UUID, null);

        if (appUuidStr != null) {
            try {
                // A stored string that fails to parse is logged and treated as absent, so a new
                // UUID replaces it.
                appUuid = UUID.fromString(appUuidStr);
            } catch (Exception e) {
                L.e("getPersistentAppUuid", e.getMessage());
                e.printStackTrace();
            }

        }

        if (appUuid == null) {
            // A new random UUID is written with `apply`, which saves in the background and returns
            // at once.
            appUuid = UUID.randomUUID();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_APP_UUID, appUuid.toString());
            editor.apply();

        }

        return appUuid;

    }

    /**
     * Find and replace displayed units with the new unit between spaces and end of string
     */
    @NonNull
    private static String smartFindAndReplace(@NonNull String unit, @NonNull String oldUnit, @NonNull String newUnit) {
        // The four replacements cover the unit as a middle word, the last word, the first word or
        // the whole string, so matches inside longer words are untouched. For example, "AVG KPH"
        // becomes "AVG MPH" while "KPHX" is left as is. The old unit is used as a regular
        // expression pattern.
        String str = unit;
        str = str.replaceAll(" " + oldUnit + " ", " " + newUnit + " ");
        str = str.replaceAll(" " + oldUnit + "$", " " + newUnit);
        str = str.replaceAll("^" + oldUnit + " ", newUnit + " ");
        str = str.replaceAll("^" + oldUnit + "$", newUnit);
        return str;
    }
}
