/*
 * Draws a three-slot footer: a black strip with up to two slanted white separators and an
 * upper-cased white label in the left, center and right slots. Callers pass a FooterInfo holding
 * three IFooterAction values and a separator flag. setFooterInfo resolves each action's text into
 * the matching BTextPaint and calls invalidate, and onDraw later draws the three paints into
 * padded bounds taken from the canvas. The text can be a literal String or a string resource id.
 * FooterAction is the enum of actions a slot can offer and maps each constant to a resource id.
 * FooterInfo equality decides whether a new set of actions changes anything.
 */
package com.ralrevio.bolt.ui.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.app.Hockey;

public class BFooterView extends View {

    @NonNull
    private static final Logger L = new Logger("FooterView");

    /**
     * Pixel insets around the label areas. The top inset of 4 and bottom inset of 2 apply to all
     * three slots. The side inset of 5 applies only to the outer side of the left and right labels
     * (see onDraw).
     */
    private static final int TOP_PADD_PX = 4;
    private static final int BOTTOM_PADD_PX = 2;
    private static final int LR_PADD_PX = 5;
    /**
     * Stroke width of the two separator lines, applied to mLinePaint in init().
     */
    private static final int LINE_THICKNESS_PX = 2;

    /**
     * Shared by both separator lines. It is configured once in init() and reused on every draw.
     */
    @NonNull
    private final Paint mLinePaint;
    /**
     * Reused for each separator. onDraw resets it before building each line, so no segment from an
     * earlier line or frame is stroked again.
     */
    @NonNull
    private final Path mLinePath;

    /**
     * Kept as fields and refilled from the canvas on every onDraw, so drawing allocates no new
     * bounds objects.
     */
    @NonNull
    private final BBounds mLeftBounds = new BBounds();
    @NonNull
    private final BBounds mCenterBounds = new BBounds();
    @NonNull
    private final BBounds mRightBounds = new BBounds();

    /**
     * Label paints for the three slots, set up as white with upper-casing on. Their text changes
     * only in setFooterInfo; onDraw just draws whatever each paint holds.
     */
    @NonNull
    private final BTextPaint mLeftText = new BTextPaint(2, 4).setWhite().setUpper(true);
    @NonNull
    private final BTextPaint mCenterText = new BTextPaint(2, 3).setWhite().setUpper(true);
    @NonNull
    private final BTextPaint mRightText = new BTextPaint(2, 5).setWhite().setUpper(true);

    /**
     * Starts as an all-NONE info with lines shown, and no label text is assigned until
     * setFooterInfo applies an info. Because this initial value equals an all-NONE info such as
     * FooterInfo.NONE, passing one of those first is skipped unless force is true.
     */
    @NonNull
    private FooterInfo mFooterInfo = new FooterInfo(FooterAction.NONE, FooterAction.NONE, FooterAction.NONE);

    //--------------------------------------------------------------------------
    // Life cycle
    //--------------------------------------------------------------------------

    public BFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Every constructor must create mLinePaint and mLinePath itself before calling init().
        // Both fields are final, and init() configures the paint.
        mLinePaint = new Paint();
        mLinePath = new Path();

        init();
    }

    public BFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint = new Paint();
        mLinePath = new Path();

        init();
    }

    public BFooterView(Context context) {
        super(context);
        mLinePaint = new Paint();
        mLinePath = new Path();

        init();
    }

    //--------------------------------------------------------------------------
    // Access
    //--------------------------------------------------------------------------

    @NonNull
    public FooterInfo getFooterInfo() {
        // Returns the held instance itself: the object last applied by setFooterInfo, or the
        // initial all-NONE info.
        return mFooterInfo;
    }

    //--------------------------------------------------------------------------
    // Updaters
    //--------------------------------------------------------------------------

    public void setFooterInfo(@NonNull FooterInfo footerInfo) {
        // Non-forced form: does nothing when the new info equals the current one.
        setFooterInfo(footerInfo, false);
    }

    public void setFooterInfo(@NonNull FooterInfo footerInfo, boolean force) {
        // Equality covers only the three actions, not showLines, so an info that differs only in
        // showLines is ignored here unless force is true. force also reapplies the labels for an
        // equal info, reading the resource strings again through the current context.
        if (force || !mFooterInfo.equals(footerInfo)) {
            L.i("setFooterInfo", footerInfo);
            mFooterInfo = footerInfo;

            Context context = getContext();

            // Each slot's text goes through resolveText, so an IFooterAction may supply either a
            // literal String or a resource id. FooterAction constants always supply an id.
            mLeftText.setText(resolveText(context, mFooterInfo.left.getFooterText()));
            mCenterText.setText(resolveText(context, mFooterInfo.center.getFooterText()));
            mRightText.setText(resolveText(context, mFooterInfo.right.getFooterText()));

            // Setting the text alone does not repaint. invalidate schedules onDraw so the new
            // labels and the showLines setting appear.
            invalidate();
        }
    }

    //--------------------------------------------------------------------------
    // View
    //--------------------------------------------------------------------------

    @SuppressLint("CanvasSize")
    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        // The width is split into thirds by integer division. For a width of 240, centerX is 80
        // and rightX is 160. A width of 241 gives the same values, so the extra pixel falls into
        // the right third.
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        final int centerX = width / 3;
        final int rightX = centerX * 2;

        // Horizontal offsets of the slanted separator lines at the top and bottom
        final int topOffset;
        final int bottomOffset;
        // Each separator leans by the difference between the two offsets. On the model matched
        // here, the left line runs from 10 px left of centerX at the top to centerX at the bottom.
        // On other devices it runs from 9 px left to 5 px left. With centerX 80 that gives
        // (70,0)-(80,h) versus (71,0)-(75,h).
        if (Build.MODEL.equals("ELEMNT")) {
            topOffset = 10;
            bottomOffset = 0;
        } else {
            topOffset = 9;
            bottomOffset = 5;
        }

        // The right separator mirrors the left one. With rightX 160 and the default offsets it
        // runs from (169,0) to (165,h), so the two lines spread apart toward the top.
        if (mFooterInfo.showLines) {
            // Reset drops the previous segment so each drawPath call strokes a single line.
            mLinePath.reset();
            mLinePath.moveTo(centerX - topOffset, 0.0F);
            mLinePath.lineTo(centerX - bottomOffset, height);
            canvas.drawPath(mLinePath, mLinePaint);

            mLinePath.reset();
            mLinePath.moveTo(topOffset + rightX, 0.0F);
            mLinePath.lineTo(rightX + bottomOffset, height);
            canvas.drawPath(mLinePath, mLinePaint);
        }

        // All three bounds are set from the same whole canvas, not from the thirds computed above,
        // and differ only by padding. Where each label lands inside that area is decided by
        // drawText and the slot's paint.
        mLeftBounds.set(canvas).addPadd(LR_PADD_PX, TOP_PADD_PX, 0, BOTTOM_PADD_PX).drawText(canvas, mLeftText);
        mCenterBounds.set(canvas).addPadd(0, TOP_PADD_PX, 0, BOTTOM_PADD_PX).drawText(canvas, mCenterText);
        mRightBounds.set(canvas).addPadd(0, TOP_PADD_PX, LR_PADD_PX, BOTTOM_PADD_PX).drawText(canvas, mRightText);
    }

    //--------------------------------------------------------------------------
    // Impl
    //--------------------------------------------------------------------------

    private void init() {
        L.i("init");
        // Opaque black background. The separator paint below is opaque white, matching the white
        // label paints.
        setBackgroundColor(0xFF000000);

        // STROKE makes drawPath draw the open two-point paths as lines LINE_THICKNESS_PX wide. A
        // plain fill style would draw nothing for a path with no area.
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_THICKNESS_PX);
        mLinePaint.setColor(0xFFFFFFFF);
    }

    /**
     * Turns a footer text into a displayable string. A String is used as is. An Integer is looked
     * up as a string resource id through the context, and getString throws if the id does not
     * exist. Any other type is reported through Logger.assert_ with its class name and shown as an
     * empty label. footerText must be non-null: null fails both instanceof tests, and getClass()
     * would then throw.
     */
    private static String resolveText(@NonNull Context context, @NonNull Object footerText) {
        if (footerText instanceof String) {
            return (String) footerText;
        } else if (footerText instanceof Integer) {
            return context.getString((Integer) footerText);
        } else {
            Logger.assert_(footerText.getClass().getSimpleName());
            return "";
        }
    }

    //--------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------

    public interface IFooterAction {

        /**
         * The action this slot stands for. FooterAction returns itself, so enum constants can be
         * used directly.
         */
        @NonNull
        FooterAction getFooterAction();

        /**
         * Either a String shown as is or an Integer string resource id; resolveText handles no
         * other type.
         */
        @NonNull
        Object getFooterText();

    }

    /**
     * Immutable set of the three slot actions plus the separator flag. It is the unit of change
     * for BFooterView.setFooterInfo and is compared there to skip needless updates.
     */
    public static class FooterInfo { // The 3 footer actions on a page

        /**
         * Shared all-NONE instance with separators shown. It equals the view's initial info.
         */
        @NonNull
        public static final FooterInfo NONE = new FooterInfo(FooterAction.NONE, FooterAction.NONE, FooterAction.NONE);

        @NonNull
        private final IFooterAction left;
        @NonNull
        private final IFooterAction center;
        @NonNull
        private final IFooterAction right;

        /**
         * Whether onDraw draws the two separators. The constructors that take no such argument set
         * it to true.
         */
        private final boolean showLines;

        //----------------------------------------------------------------------
        // Life cycle
        //----------------------------------------------------------------------

        public FooterInfo(@NonNull IFooterAction left, @NonNull IFooterAction center, @NonNull IFooterAction right) {
            this.left = left;
            this.center = center;
            this.right = right;
            this.showLines = true;
        }

        public FooterInfo(@NonNull IFooterAction left, @NonNull IFooterAction center, @NonNull IFooterAction right, boolean showLines) {
            this.left = left;
            this.center = center;
            this.right = right;
            this.showLines = showLines;
        }

        /**
         * Overload for enum arguments. It stores exactly what the IFooterAction overload stores;
         * Java picks this one when FooterAction constants are passed with a flag.
         */
        public FooterInfo(@NonNull FooterAction left, @NonNull FooterAction center, @NonNull FooterAction right, boolean showLines) {
            this.left = left;
            this.center = center;
            this.right = right;
            this.showLines = showLines;
        }

        /**
         * Shortcut for a page with only a center action: left and right are NONE and separators
         * are shown.
         */
        public static FooterInfo center(@NonNull FooterAction center) {
            return new FooterInfo(FooterAction.NONE, center, FooterAction.NONE);
        }

        //----------------------------------------------------------------------
        // Object overrides
        //----------------------------------------------------------------------

        @Override
        public boolean equals(Object o) {
            // Compares the three actions in the order center, left, right, using their own equals.
            // For enum constants that means identity. showLines is not compared.
            if (this == o)
                return true;

            if (o == null)
                return false;
            // Uses getClass rather than instanceof, so an instance of a FooterInfo subclass never
            // equals a plain FooterInfo.
            if (!(this.getClass().equals(o.getClass())))
                return false;

            FooterInfo other = (FooterInfo) o;

            if (!this.center.equals(other.center))
                return false;
            if (!this.left.equals(other.left))
                return false;
            if (!this.right.equals(other.right))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields in the same order as equals, so equal infos always get
            // equal hash codes.
            final int prime = 31;
            int result = 1;

            result = prime * result + center.hashCode();
            result = prime * result + left.hashCode();
            result = prime * result + right.hashCode();

            return result;
        }

        @Override
        public String toString() {
            // Omits showLines, so two infos that print the same can still draw differently.
            return "FooterActions [left=" + left + ", center=" + center + ", right=" + right + "]";
        }

        //----------------------------------------------------------------------
        // Accessors
        //----------------------------------------------------------------------

        @NonNull
        public FooterAction getLeft() {
            // Unwraps the slot to its FooterAction. For enum constants that is the constant
            // itself; for other IFooterAction implementations it is whatever they report, while
            // their label may come from their own text.
            return left.getFooterAction();
        }

        @NonNull
        public FooterAction getCenter() {
            return center.getFooterAction();
        }

        @NonNull
        public FooterAction getRight() {
            return right.getFooterAction();
        }

    }

    /**
     * Each constant is its own IFooterAction: getFooterAction returns the constant, and
     * getFooterText maps it to a string resource id.
     */
    public enum FooterAction implements IFooterAction {

        BACK,
        BACK_TO_BASE,
        PUSH_DEBUG_MENU, // Push the debug menu
        DELETE,
        DOWNLOAD,
        PUSH_HISTORY, // Push the workout history menu
        PUSH_HISTORY_TOTALS, // Push the history totals view
        DIGIT_SELECT, // Change digit when entering a value
        KICKR_DECREASE,
        KICKR_INCREASE,
        KICKR_MODE,
        LAP,
        MANUAL_ZERO_CANCEL,
        MANUAL_ZERO_CLOSE_NO_RETRY, // User cancels manual zero and says NO they do not want to retry
        MANUAL_ZERO_START,
        PUSH_MAP_MENU,
        NONE,
        NOTIF_DISMISS,
        NOTIF_NO,
        NOTIF_YES,
        NOTIF_BACK,
        NOTIF_CANCEL,
        NOTIF_DND,
        PAGE,
        PAUSE,
        RESUME,
        PUSH_ROUTES_MENU, // Push the list of routes
        SELECT, // Use selected menu item
        END,
        ROUTE_UNMUTE,
        ROUTE_MUTE,
        ROUTE_SORT,
        ROUTE_REVERSE,
        SYNC,
        SORT,
        SETTINGS_BACKLIGHT_BUTTON,
        SETTINGS_ENGLISH_UNITS,
        SETTINGS_PAIR_PHONE,
        SETTINGS_PAIR_SENSOR,
        SETTINGS_PAIR_ALL_SENSORS,
        SETTINGS_UNPAIR_SENSOR,
        SETTINGS_ADD,
        SETTINGS_LEFT,
        SETTINGS_METRIC_UNITS,
        SETTINGS_OFF,
        SETTINGS_ON,
        SETTINGS_RESET,
        SETTINGS_SETUP,
        SETTINGS_RIGHT,
        SETTINGS_INDOOR,
        SETTINGS_OUTDOOR,
        SETTINGS_SAVE,
        SETTINGS_TOGGLE,
        FIRST_RUN_NO_PHONE,
        FIRST_RUN_NO_PHONE_CONFIRM,
        FIRST_RUN_NEXT,
        FIRST_RUN_DONE,
        SPINDOWN_CANCEL,
        SPINDOWN_CLOSE_AND_START, // Close and start the workout
        SPINDOWN_CLOSE,
        SPINDOWN_SKIP,
        SPINDOWN_START,
        START,
        STOP,
        PUSH_QR_PAGE, // Push the QR code page for pairing a phone
        FORGET_PHONE,
        PUSH_SYSINFO_MENU,
        MORE,
        CHECK_UPDATES,
        INSTALL_UPDATES,
        FIRST_RUN_LANG,
        SAVE,
        RETRY,
        WORKOUT_DETAILS_PREV,
        WORKOUT_DETAILS_NEXT,
        SEGMENT,
        SEGMENTS_UNMUTE,
        SEGMENTS_MUTE,
        SENSOR_UPGRADE_MORE,
        MANUAL_ZERO_RETRY, // User cancels manual zero and says YES they want to retry
        DISCARD_WORKOUT,
        FREE_SPACE_MORE,
        DELETE_US_MAP,
        DELETE_EUR_MAP,
        NEXT_SEGMENT_GOAL_TYPE,
        CANCEL_RECOVERY,
        SETTINGS_LED_MODE_HR,
        SETTINGS_LED_MODE_PWR,
        SETTINGS_LED_MODE_SPD,
        SETTINGS_LED_MODE_OFF,
        NOTIF_REMOTE_MORE,
        PLAN,
        _100PERCENT,
        INFO,
        PLAN_REWIND,
        PLAN_FAST_FORWARD,
        PLAN_GOTO,
        IMPORT,
        EXPORT,
        SENSOR_LOCATION_FRONT,
        SENSOR_LOCATION_REAR,
        PIONEER_PM_MANUAL_ZERO_START,
        PIONEER_PM_SET_MODE,
        PIONEER_PM_SET_MODE_SINGLE,
        PIONEER_PM_SET_MODE_DUAL,
        PIONEER_PM_SET_MODE_PEDAL_MONITOR,
        PIONEER_PM_MAGNET_CALIBRATION_START,
        PIONEER_PM_MAGNET_CALIBRATION_SAVE,

        ;

        @Override
        @NonNull
        public Object getFooterText() {
            // Returns R.string ids, which are boxed to Integer here; resolveText then loads them
            // through the context. Several constants share one label. For example, BACK,
            // BACK_TO_BASE, NOTIF_BACK, SPINDOWN_CANCEL and MANUAL_ZERO_CANCEL all show
            // ba_fa_back, so the label alone does not identify the action.
            switch (this) {
                case MORE:
                case SENSOR_UPGRADE_MORE:
                case FREE_SPACE_MORE:
                case NOTIF_REMOTE_MORE:
                    return R.string.ba_fa_more;

                case LAP:
                    return R.string.ba_fa_lap;

                case PAGE:
                    return R.string.ba_fa_page;

                case INFO:
                    return R.string.INFO;

                case PAUSE:
                    return R.string.ba_fa_pause;
                case RESUME:
                    return R.string.ba_fa_resume;

                case PUSH_HISTORY:
                    return R.string.ba_fa_history;
                case PUSH_ROUTES_MENU:
                    return R.string.ba_fa_route;
                case PUSH_DEBUG_MENU:
                    return R.string.ba_fa_debug;
                case PUSH_HISTORY_TOTALS:
                    return R.string.ba_fa_history_totals;
                case PUSH_MAP_MENU:
                    return R.string.ba_fa_map_pack;

                case START:
                    return R.string.ba_fa_start;
                case STOP:
                    return R.string.STOP;

                case NONE:
                    return R.string.ba_fa_none;

                case SETTINGS_ON:
                    return R.string.ba_fa_on;
                case SETTINGS_OFF:
                    return R.string.ba_fa_off;
                case SETTINGS_TOGGLE:
                    return R.string.ba_fa_toggle;
                case SETTINGS_PAIR_PHONE:
                    return R.string.ba_fa_pair_phone;
                case SETTINGS_PAIR_SENSOR:
                    return R.string.ba_fa_pair_sensor;
                case SETTINGS_UNPAIR_SENSOR:
                    return R.string.ba_fa_unpair_sensor;
                case SETTINGS_PAIR_ALL_SENSORS:
                    return R.string.ba_fa_pair_all_sensors;
                case SETTINGS_BACKLIGHT_BUTTON:
                    return R.string.ba_fa_backlight_press;
                case SETTINGS_ENGLISH_UNITS:
                    return R.string.ba_fa_units_distance_miles;
                case SETTINGS_METRIC_UNITS:
                    return R.string.ba_fa_units_distance_km;
                case SETTINGS_RESET:
                    return R.string.ba_fa_reset;
                case SETTINGS_SETUP:
                    return R.string.ba_fa_setup;
                case SETTINGS_LEFT:
                    return R.string.ba_fa_left;
                case SETTINGS_RIGHT:
                    return R.string.ba_fa_right;
                case SETTINGS_SAVE:
                    return R.string.ba_fa_save;
                case SETTINGS_ADD:
                    return R.string.ba_fa_add;
                case SETTINGS_INDOOR:
                    return R.string.ba_settings_indoor;
                case SETTINGS_OUTDOOR:
                    return R.string.ba_settings_outdoor;
                case SETTINGS_LED_MODE_OFF:
                    return R.string.ba_settings_off;
                case SETTINGS_LED_MODE_SPD:
                    return R.string.SPEED;
                case SETTINGS_LED_MODE_PWR:
                    return R.string.POWER;
                case SETTINGS_LED_MODE_HR:
                    return R.string.HR;

                case KICKR_DECREASE:
                    return R.string.ba_fa_decrease;
                case KICKR_INCREASE:
                    return R.string.ba_fa_increase;
                case KICKR_MODE:
                    return R.string.ba_fa_mode;

                case NOTIF_CANCEL:
                    return R.string.ba_fa_notif_cancel;
                case NOTIF_NO:
                    return R.string.ba_fa_no;
                case NOTIF_YES:
                    return R.string.ba_fa_yes;
                case NOTIF_DISMISS:
                    return R.string.ba_fa_dismiss;
                case NOTIF_DND:
                    return R.string.ba_fa_dnd;
                case NOTIF_BACK:
                    return R.string.ba_fa_back;

                case DIGIT_SELECT:
                    return R.string.ba_fa_change_digit;

                case SELECT:
                    return R.string.ba_fa_select;

                case FORGET_PHONE:
                    return R.string.ba_fa_forget_phone;

                case END:
                    return R.string.ba_fa_route_end;

                case ROUTE_UNMUTE:
                    return R.string.ba_fa_route_unmute;
                case ROUTE_MUTE:
                    return R.string.ba_fa_route_mute;
                case ROUTE_SORT:
                    return R.string.ba_fa_sort;
                case ROUTE_REVERSE:
                    return R.string.ba_fa_reverse;

                case SORT:
                    // SORT uses ba_fa_Sort, a different resource from the ba_fa_sort used by
                    // ROUTE_SORT above.
                    return R.string.ba_fa_Sort;

                case SYNC:
                    return R.string.ba_fa_sync;

                case BACK:
                case BACK_TO_BASE:
                    return R.string.ba_fa_back;

                case DOWNLOAD:
                    return R.string.ba_fa_download;

                case DELETE:
                    return R.string.ba_fa_delete;

                // Shares the pair-phone label with SETTINGS_PAIR_PHONE.
                case PUSH_QR_PAGE:
                    return R.string.ba_fa_pair_phone;

                case SPINDOWN_CANCEL:
                    return R.string.ba_fa_back;
                case SPINDOWN_CLOSE:
                case SPINDOWN_CLOSE_AND_START:
                    return R.string.ba_fa_spindown_close;
                case SPINDOWN_SKIP:
                    return R.string.ba_fa_skip;
                case SPINDOWN_START:
                    return R.string.ba_fa_spin;
                case MANUAL_ZERO_START:
                    return R.string.ba_fa_calib;
                case MANUAL_ZERO_CLOSE_NO_RETRY:
                    return R.string.ba_fa_no;
                case MANUAL_ZERO_RETRY:
                    return R.string.ba_fa_yes;
                case MANUAL_ZERO_CANCEL:
                    return R.string.ba_fa_back;

                case FIRST_RUN_NO_PHONE:
                    return R.string.ba_fa_no_phone;
                case FIRST_RUN_NO_PHONE_CONFIRM:
                    return R.string.ba_fa_no_phone_confirm;
                case FIRST_RUN_NEXT:
                    return R.string.ba_fa_next;
                case FIRST_RUN_LANG:
                    return R.string.ba_fa_lang;
                case FIRST_RUN_DONE:
                    return R.string.ba_fa_done;

                case PUSH_SYSINFO_MENU:
                    return R.string.ba_fa_open_sysinfo;
                case CHECK_UPDATES:
                    return R.string.ba_fa_check;
                case INSTALL_UPDATES:
                    return R.string.ba_fa_update;
                case WORKOUT_DETAILS_PREV:
                    return R.string.ba_fa_prev;
                case WORKOUT_DETAILS_NEXT:
                    return R.string.ba_fa_next;
                case RETRY:
                    return R.string.ba_fa_retry;
                case SAVE:
                    return R.string.ba_fa_save;

                case SEGMENT:
                    return R.string.ba_fa_segment;
                case SEGMENTS_MUTE:
                    return R.string.ba_fa_route_mute;
                case SEGMENTS_UNMUTE:
                    return R.string.ba_fa_route_unmute;

                case DISCARD_WORKOUT:
                    return R.string.ba_fa_discard;

                case DELETE_US_MAP:
                    return R.string.ba_fa_delete_map_us;
                case DELETE_EUR_MAP:
                    return R.string.ba_fa_delete_map_eur;

                case NEXT_SEGMENT_GOAL_TYPE:
                    return R.string.ba_fa_segment_versus;

                case IMPORT:
                    return R.string.IMPORT;
                case EXPORT:
                    return R.string.EXPORT;
                case CANCEL_RECOVERY:
                    return R.string.ba_fa_recovery_cancel;

                case PLAN:
                    return R.string.PLAN;
                case _100PERCENT:
                    return R.string._100PERCENT;

                case PLAN_REWIND:
                    return R.string.ba_fa_plan_rewind;
                case PLAN_FAST_FORWARD:
                    return R.string.ba_fa_plan_fast_forward;
                case PLAN_GOTO:
                    return R.string.ba_fa_plan_goto;

                case SENSOR_LOCATION_FRONT:
                    return R.string.sensor_location_FRONT;
                case SENSOR_LOCATION_REAR:
                    return R.string.sensor_location_REAR;

                // These three setup actions share the generic select label, and the three mode
                // choices below share one switch label.
                case PIONEER_PM_MANUAL_ZERO_START:
                case PIONEER_PM_MAGNET_CALIBRATION_START:
                case PIONEER_PM_SET_MODE:
                    return R.string.ba_fa_select;
                case PIONEER_PM_MAGNET_CALIBRATION_SAVE:
                    return R.string.SAVE;

                case PIONEER_PM_SET_MODE_DUAL:
                case PIONEER_PM_SET_MODE_SINGLE:
                case PIONEER_PM_SET_MODE_PEDAL_MONITOR:
                    return R.string.SWITCH;

                default:
                    // Reached only by a constant with no case above. It is reported through the
                    // assert helper and still returns a valid resource id, so the caller always
                    // gets a non-null text.
                    Hockey.assert_(this);
                    return R.string.ba_fa_decrease;
            }
        }

        @Override
        @NonNull
        public FooterAction getFooterAction() {
            // Lets an enum constant stand wherever an IFooterAction is expected, with no wrapper
            // object.
            return this;
        }

    }

}
