/*
 * Declares a display device capability. It loads a DisplayConfiguration, reads and sets page
 * index, backlight, colour inversion, notifications and date display options, and sets values,
 * visibility and sounds for named elements. Most commands return a boolean. Listener methods carry
 * received values, button presses and load progress, while the getters expose current values. A
 * config load reports progress as a percent, then completion, or failure with a LoadConfigResult.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.Calendar;

public interface Rflkt extends Capability {
    
    /**
     * Second argument of onButtonPressed, telling a single press from a double or long press.
     */
    enum ButtonPressType {
        DOUBLE,
        LONG,
        SINGLE
    }

    public enum LoadConfigResult {
        BUSY,
        CONFIG_ERROR, 
        CONNECTION_ERROR, 
        DEVICE_ERROR, 
        LOAD_ALREADY_IN_PROGRESS,
        SUCCESS,
        TIMEOUT;

        /**
         * Only SUCCESS returns true. BUSY, TIMEOUT, LOAD_ALREADY_IN_PROGRESS and every other
         * constant return false.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }
    
    public interface Listener {
        
        void onLoadProgressChanged(int percent);
        void onLoadComplete();
        /**
         * Receives a LoadConfigResult naming the cause, such as TIMEOUT or CONNECTION_ERROR.
         */
        void onLoadFailed(LoadConfigResult result);
        
        @Deprecated
        void onDateReceived(Calendar calendar);
        void onPageIndexReceived(int index);
        void onColorInvertedReceived(boolean inverted);
        void onBacklightPercentReceived(int percent);
        /**
         * Carries no value, unlike the other received callbacks. The delay is read through
         * getAutoPageScrollDelay.
         */
        void onAutoPageScrollRecieved();
        void onConfigVersionsReceived(int[] versions);
        void onNotificationDisplayReceived(boolean show);
        /**
         * buttonPosition is one of the DisplayButtonPosition bits, as isButtonPressed takes it.
         */
        void onButtonPressed(int buttonPosition, ButtonPressType type);
        void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle);
    }
    
    void addListener(@NonNull Listener listener);
    void removeListener(@NonNull Listener listener);

    boolean isButtonPressed(@DisplayButtonPosition.DisplayButtonPositionEnum int buttonPosition);

    int getPageIndex();

    DisplayPage getPage();

    int getLoadProgressPercent();

    /**
     * In milliseconds, matching sendSetAutoPageScrollDelay.
     */
    int getAutoPageScrollDelay();
    
    DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat();
    
    DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat();
    
    DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle();
    
    DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek();

    int getBacklightPercent();

    /**
     * @return configuration versions like {major, minor, patch, build}
     */
    int[] getConfigVersions();

    boolean isColorInverted();

    boolean isLoading();

    @Deprecated 
    Calendar getDate();

    DisplayConfiguration getDisplayConfiguration();

    /** The result of the last config load, null before the first load ended. */
    @Nullable
    LoadConfigResult getLastLoadConfigResult();

    // Sent Commands
    
    @Nullable
    LoadConfigResult loadConfig(DisplayConfiguration loadConfig);
    
    boolean sendGetNotificationDisplay();
    
    boolean sendSetNotificationDisplay(boolean enabled);

    boolean sendGetPageIndex();

    boolean sendGetColorInverted();

    boolean sendGetDate();

    /**
     * Deprecated together with getDate and onDateReceived, while sendGetDate is not deprecated.
     */
    @Deprecated
    boolean sendSetDate(Calendar date);
    
    boolean sendGetDisplayOptions();

    /**
     * Takes the same four values that onDisplayOptionsReceived delivers and that the four format
     * getters expose, in the order date format, time format, start day of week, watch face style.
     */
    boolean sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle);    

    boolean sendGetBacklightPercent();

    /**
     * Moves relative to the current page, whereas sendSetPageIndex jumps to an absolute index.
     * getPageIndex and onPageIndexReceived give the index.
     */
    boolean sendShowPreviousPage();

    boolean sendShowNextPage();

    boolean sendSetPageIndex(int index);

    boolean sendSetPageIndex(int pageIndex, int navigationPopIndex);

    boolean sendSetColorInverted(boolean invert);

    /**
     * The percent matches getBacklightPercent and onBacklightPercentReceived.
     */
    boolean sendSetBacklightPercent(int percent);

    boolean sendSetAutoPageScrollDelay(int autoPageScrollDelayMs);

    boolean sendPlaySound(String soundName);

    /**
     * Element calls address display elements by string name, while setPageHiddenProperty addresses
     * a page by int index.
     */
    boolean setVisisble(String elementName, boolean visible);

    boolean setPageHiddenProperty(int pageIndex, boolean hidden);

    boolean setValue(String elementName, String value);
}
