/*
 * Runs a device's first-run setup as a chain of full-screen pages. The pages are a QR code page
 * that waits for a companion phone over Bluetooth LE, an optional language page, a confirmation
 * for going on without a phone, unit choices, and time zone, date and clock pages that write
 * straight to the system. Each page is a fragment whose advancing footer actions all go through
 * one shared routine, which picks the next page from the current page's class and pushes it with a
 * rerun flag held in the fragment's arguments. Pages with a value draw it with one shared two-part
 * view and change it with the up and down buttons, each press writing the new value to config or
 * the system clock. Setup ends when the minute page is done or a companion connects; both set the
 * first-run state to 1 and show the workout page.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BBacklightManager;
import com.ralrevio.bolt.service.sys.BSystemManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.bolt.ui.view.BQRView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BLocale;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.database.StdCfgManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds no state of its own; it groups the page classes, the shared footers and the routine that
 * orders the pages.
 */
public class BFirstRunFragments {
    
    private final static Logger logger = new Logger("BFirstRunFragments");
    
    /**
     * Footer shared by the middle pages: back on the left and a next action that advances through
     * pushNextNoPhoneFragment.
     */
    private static final BFooterView.FooterInfo FI_BACK_NEXT = 
            new BFooterView.FooterInfo(BFooterView.FooterAction.BACK, BFooterView.FooterAction.NONE, BFooterView.FooterAction.FIRST_RUN_NEXT); 

    /**
     * Same as FI_BACK_NEXT but ends with done; only the minute page, the last one in the chain,
     * uses it.
     */
    private static final BFooterView.FooterInfo FI_BACK_DONE = 
            new BFooterView.FooterInfo(BFooterView.FooterAction.BACK, BFooterView.FooterAction.NONE, BFooterView.FooterAction.FIRST_RUN_DONE); 
    
    /**
     * Picks the entry page. A rerun with more than one locale in the user profile starts at the
     * language page, whose next step on a rerun is the distance units page, so the QR and no-phone
     * pages are skipped. With one locale, or on a first run, it starts at the QR page. The flag is
     * set on the fragment before it is returned so each later page can copy it.
     */
    @NonNull
    public static BBaseFragment createFirstRunFragment(boolean isRerun) {
        final FirstRunFragment fragment;
        
        if (isRerun) {
            final StdCfgManager.StdUserProfile userProfile = BCfgManager.get().getUserProfile();
            final int locales = BLocale.size(userProfile);
            if (locales > 1) {
                fragment = new FirstRun_Language();
            } else {
                fragment = new FirstRun_QRPage();
            }
        } else {
            fragment = new FirstRun_QRPage(); 
        }

        fragment.setReRun(isRerun);
        return fragment;
    }

    /**
     * Next-page routine behind every advancing footer action. The chain is QR page, no-phone
     * confirm, distance, elevation, temperature, time zone, year, month, day, hour, minute. The
     * language page leads to the QR page on a first run and to distance units on a rerun. When
     * there is no next page, first-run state is set to 1 and the activity shows the workout page
     * instead of pushing anything.
     */
    private static void pushNextNoPhoneFragment(@NonNull FirstRunFragment fragment) {
        final boolean isRerun = fragment.isRerun();
        final BHomeActivity activity = fragment.getHomeActivity();
        
        final FirstRunFragment nextFragment;
        
        // Checks go by page class. A page not listed here logs an error and falls through to the
        // finishing branch below.
        if (fragment instanceof FirstRun_Language) {
            // If rerun then next is units.
            // Otherwise next is QRPage.
            if (isRerun) {
                nextFragment = new FirstRun_DistanceUnits();
            } else {
                nextFragment = new FirstRun_QRPage();
            }
        } else if (fragment instanceof FirstRun_QRPage) {
            nextFragment = new FirstRun_NoPhoneConfirm();
            
        } else if (fragment instanceof FirstRun_NoPhoneConfirm) {
            nextFragment = new FirstRun_DistanceUnits();
            
        } else if (fragment instanceof FirstRun_DistanceUnits) {
            nextFragment = new FirstRun_ElevationUnits();
            
        } else if (fragment instanceof FirstRun_ElevationUnits) {
            nextFragment = new FirstRun_TemperatureUnits();
            
        } else if (fragment instanceof FirstRun_TemperatureUnits) {
            nextFragment = new FirstRun_TimeZone();
            
        } else if (fragment instanceof FirstRun_TimeZone) {
            nextFragment = new FirstRun_Year();
            
        } else if (fragment instanceof FirstRun_Year) {
            nextFragment = new FirstRun_Month();
            
        } else if (fragment instanceof FirstRun_Month) {
            nextFragment = new FirstRun_Day();
            
        } else if (fragment instanceof FirstRun_Day) {
            nextFragment = new FirstRun_Hour();
            
        } else if (fragment instanceof FirstRun_Hour) {
            nextFragment = new FirstRun_Minute();
            
        } else if (fragment instanceof FirstRun_Minute) {
            // Done
            nextFragment = null;
            
        } else {
            // This should not happen
            logger.e("pushNextNoPhoneFragment unexpected fragment");
            nextFragment = null;
        }
        
        if (nextFragment != null){
            // The new page gets the flag before it is pushed, because it reads the flag from its
            // arguments later.
            nextFragment.setReRun(isRerun);
            activity.pushFragment(nextFragment);
        } else {
            // Done
            final BACfgManager acfg = BACfgManager.get();
            // Same end step as a companion connecting on the QR page.
            acfg.setFirstRunState(1);
            activity.showWorkoutPage();
        }
    }
    
    /**
     * Base of every page. It keeps the rerun flag in the fragment's arguments Bundle, which
     * Android restores when a fragment is recreated. It also holds a wake lock while the page is
     * shown and routes footer actions into the page chain.
     */
    private abstract static class FirstRunFragment extends BBaseFragment {
        /**
         * Reuses an existing arguments Bundle, so any other arguments already on it stay. Here it
         * is called on new fragments before they are pushed.
         */
        public void setReRun(boolean isRerun) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("rerun", isRerun);
            setArguments(args);
        }
        
        /**
         * Reads the flag written by setReRun; a Bundle without the key reads as false.
         */
        public boolean isRerun() {
            Bundle args = getArguments();
            return args.getBoolean("rerun");
        }
        
        @Override
        @NonNull
        protected Logger L() {
            return BFirstRunFragments.logger;
        }
        
        @Override
        public void onResume() {
            // Registers here and deregisters in onPause with the same argument, so the calls stay
            // paired as pages are pushed and popped.
            super.onResume();
            final BBacklightManager backlightMgr = BBacklightManager.get();
            backlightMgr.registerWakeLock(1);
        }

        @Override
        public void onPause() {
            super.onPause();
            final BBacklightManager backlightMgr = BBacklightManager.get();
            backlightMgr.deregisterWakeLock(1);
        }
        
        @Override
        public final boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
            switch (action) {
                case FIRST_RUN_NEXT:
                case FIRST_RUN_DONE:
                case FIRST_RUN_NO_PHONE:
                case FIRST_RUN_NO_PHONE_CONFIRM:
                    pushNextNoPhoneFragment(this);
                    return true;
                    
                case FIRST_RUN_LANG:
                    BHomeActivity activity = getHomeActivity();
                    FirstRun_Language fragment = new FirstRun_Language();
                    fragment.setReRun(isRerun());
                    activity.pushFragment(fragment);
                    return true;
                    
                default:
                    return false;
            }
        }
        
        @Override
        public void onUpButtonPressed() { }

        @Override
        public void onDownButtonPressed() { }
    }
    
    @SuppressLint("ViewConstructor")
    private static class FirstRunSettingView extends View {

        final BBounds           mTitleBounds = new BBounds();
        final BTextPaint        mTitlePaint = new BTextPaint(2, 3).setMaxTextSize(30);
        
        final BBounds           mInfoBounds = new BBounds();
        final BTextPaint        mInfoPaint = new BTextPaint(3, 3).setWhite().setMaxTextSize(30);
        
        final BBounds           mUpBounds = new BBounds();
        /**
         * getDrawable with a null theme loads each icon from resources once per view.
         */
        final Drawable          mUpDrawable = getResources().getDrawable(R.drawable.ic_up, null);
        
        final BBounds           mDownBounds = new BBounds();
        final Drawable          mDownDrawable = getResources().getDrawable(R.drawable.ic_dn, null);

        final Paint             mBackgroundPaint;
        
        /**
         * title and info may each be a String or an Integer string resource id, resolved by
         * getLocalString; the title may wrap over several lines.
         */
        public FirstRunSettingView(Context context, Object title, Object info) {
            super(context);
            mTitlePaint.setText(getLocalString(context, title));
            mTitlePaint.setMultiline();
            mInfoPaint.setText(getLocalString(context, info));
            
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(Color.BLACK);
        }

        /**
         * Called from the pages' refreshView to show a new value; invalidate makes the view draw
         * again with it.
         */
        void setInfoText(Object info) {
            mInfoPaint.setText(getLocalString(getContext(), info));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The arrows are centred vertically on arrowsMidY, three quarters down the view. With height
            // 200 and the values below, midY is 100, arrowsMidY is 150, the up arrow's top is 110, the
            // down arrow's top is 175, and both start at width minus 30.
            int midY = getHeight() / 2;
            int arrowsMidY = (getHeight() * 3) / 4;
            
            final int size = 15;
            final int padding = 10;
            final int divider = 25;
            
            // The black fill of the lower half goes first, so the white value text is drawn over
            // it.
            canvas.drawRect(0, getHeight() / 2, getWidth(), getHeight(), mBackgroundPaint);
            
            // The title and value bounds are each inset by midY on one side, which splits the view
            // at its middle between them.
            mTitleBounds.set(canvas).addPadd(padding, padding, padding, midY).drawText(canvas, mTitlePaint);
            
            mInfoBounds.set(canvas).addPadd(padding, midY, padding, padding).drawText(canvas, mInfoPaint);
            
            // Both arrows share one left edge, two sizes in from the right, so they line up in a
            // column beside the value.
            mUpBounds.setT(arrowsMidY - size - divider).setL(getWidth() - size - size).setW(size).setH(size);
            mDownBounds.setT(arrowsMidY + divider).setL(getWidth() - size - size).setW(size).setH(size);
            
            mUpBounds.drawDrawable(canvas, mUpDrawable);
            mDownBounds.drawDrawable(canvas, mDownDrawable);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the full size from both specs whatever their mode, so the view fills the space
            // it is offered.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    };
    
    /**
     * Resolves a page text: a String is returned as is, and an Integer is looked up as a string
     * resource. Any other type throws an AssertionError naming the type. Null fails both checks
     * and throws a NullPointerException from getClass.
     */
    private static String getLocalString(Context context, Object textid) {
        if (textid instanceof String) {
            return (String) textid;
        }
        
        if (textid instanceof Integer) {
            return context.getString((int) textid);
        }
        
        throw new AssertionError("Invalid type " + textid.getClass().getSimpleName());
    }

    /**
     * Fixed GMT offsets selectable on the first-run time zone page.
     */
    private enum BTimeZone {
        /**
         * Entries run from the most positive offset down to the most negative, and the time zone
         * page steps through them in that order. The second value is the offset in milliseconds,
         * hours times 3600000, so +14:00 is 50400000.
         */
        GMT_p1400("GMT+14:00",  50400000),
        GMT_p1300("GMT+13:00",  46800000),
        GMT_p1245("GMT+12:45",  45900000),
        GMT_p1200("GMT+12:00",  43200000),
        GMT_p1130("GMT+11:30",  41400000),
        GMT_p1100("GMT+11:00",  39600000),
        GMT_p1030("GMT+10:30",  37800000),
        GMT_p1000("GMT+10:00",  36000000),
        GMT_p0930("GMT+09:30",  34200000),
        GMT_p0900("GMT+09:00",  32400000),
        GMT_p0845("GMT+08:45",  31500000),
        GMT_p0830("GMT+08:30",  30600000),
        GMT_p0800("GMT+08:00",  28800000),
        GMT_p0700("GMT+07:00",  25200000),
        GMT_p0630("GMT+06:30",  23400000),
        GMT_p0600("GMT+06:00",  21600000),
        GMT_p0545("GMT+05:45",  20700000),
        GMT_p0530("GMT+05:30",  19800000),
        GMT_p0500("GMT+05:00",  18000000),
        GMT_p0430("GMT+04:30",  16200000),
        GMT_p0400("GMT+04:00",  14400000),
        GMT_p0330("GMT+03:30",  12600000),
        GMT_p0300("GMT+03:00",  10800000),
        GMT_p0200("GMT+02:00",   7200000),
        GMT_p0100("GMT+01:00",   3600000),
        GMT       ("GMT",              0),
        GMT_n0100("GMT-01:00",  -3600000),
        GMT_n0200("GMT-02:00",  -7200000),
        GMT_n0300("GMT-03:00", -10800000),
        GMT_n0330("GMT-03:30", -12600000),
        GMT_n0400("GMT-04:00", -14400000),
        GMT_n0430("GMT-04:30", -16200000),
        GMT_n0500("GMT-05:00", -18000000),
        GMT_n0600("GMT-06:00", -21600000),
        GMT_n0700("GMT-07:00", -25200000),
        GMT_n0800("GMT-08:00", -28800000),
        GMT_n0900("GMT-09:00", -32400000),
        GMT_n0930("GMT-09:30", -34200000),
        GMT_n1000("GMT-10:00", -36000000),
        GMT_n1100("GMT-11:00", -39600000),
        GMT_n1200("GMT-12:00", -43200000);

        /**
         * Cached once, because values() returns a new array on every call.
         */
        public static final BTimeZone[] VALUES = BTimeZone.values(); 
        
        /**
         * Zone id in the GMT+hh:mm form, which TimeZone.getTimeZone accepts as a custom id; it is
         * also the text shown on the page.
         */
        private final String name;
        /**
         * Milliseconds from GMT, the same unit as TimeZone.getRawOffset.
         */
        private final int offset;
        
        BTimeZone(String name, int offset) {
            this.name = name;
            this.offset = offset;
        }
        
        /**
         * Returns the entry nearest to a raw offset in milliseconds, starting from GMT with an
         * unbounded distance. An exact match returns at once. On a tie the earlier, more positive
         * entry stays, because only a strictly smaller distance replaces it: +5:15 is 900000 ms
         * from both +5:30 and +5:00 and gives +5:30. Offsets beyond the ends map to +14:00 or
         * -12:00.
         */
        public static BTimeZone fromOffset(int offset) {
            BTimeZone btimezone = GMT;
            int closestdiff = Integer.MAX_VALUE;
            
            for (BTimeZone current : VALUES) {
                int diff = Math.abs(offset - current.offset);
                if (diff == 0) {
                    return current;
                }
                if (diff < closestdiff) {
                    btimezone = current;
                    closestdiff = diff;
                }
            }
            
            return btimezone;
        }
    }
    
    /**
     * Shown when the QR page is left by its no-phone action, to confirm going on without a phone;
     * its next step is the distance units page.
     */
    public static class FirstRun_NoPhoneConfirm extends FirstRunFragment {

        public FirstRun_NoPhoneConfirm() {}

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            // The view is built in code, so the inflater is not used.
            return new NoPhoneConfirmView(getActivity());
        }
        
        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_NOPHONECONFIRM, 0);
        }

        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            // The right action advances to the distance units page through the shared routine.
            return new BFooterView.FooterInfo(BFooterView.FooterAction.BACK, BFooterView.FooterAction.NONE, BFooterView.FooterAction.FIRST_RUN_NO_PHONE_CONFIRM, false);
        }
       
        /**
         * An inner class, so it can read this fragment's strings. It draws a title in the top half
         * and a multi-line message in the bottom half.
         */
        class NoPhoneConfirmView extends View {
            
            final BBounds           mTitleBounds = new BBounds();
            final BTextPaint        mTitlePaint = new BTextPaint(2, 3).setMaxTextSize(40);
            
            final BBounds           mInfoBounds = new BBounds();
            final BTextPaint        mInfoPaint = new BTextPaint(3, 6).setMaxTextSize(30);

            public NoPhoneConfirmView(Context context) {
                super(context);
                mTitlePaint.setText(FirstRun_NoPhoneConfirm.this.getString(R.string.ba_firstlaunch_confirm_1));
                mInfoPaint.setText(FirstRun_NoPhoneConfirm.this.getString(R.string.ba_firstlaunch_confirm_2));
                mInfoPaint.setMultiline();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                int midY = getHeight() / 2;
                // Both texts start from the full canvas with 10 px padding; the title is cut to
                // midY in height and the message begins at midY.
                mTitleBounds.set(canvas).addPadd(10).setH(midY).drawText(canvas, mTitlePaint);
                mInfoBounds.set(canvas).addPadd(10).setT(midY).drawText(canvas, mInfoPaint);
            }
            
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            }
        };
    }

    public static class FirstRun_QRPage extends FirstRunFragment {

        /**
         * Hears about a companion phone only while this page is resumed. A connection ends setup
         * at once, with the same steps as finishing the last page.
         */
        private final BBtleManager.Listener mBtleManagerListener = new BBtleManager.Listener() {

            @Override
            protected void onCompanionConnected(BluetoothDevice btDevice) {
                logger.i("onCompanionConnected");
                final BACfgManager acfg = BACfgManager.get();
                acfg.setFirstRunState(1);
                getHomeActivity().showWorkoutPage();
            }
        };
        
        public FirstRun_QRPage() { }
        
        @Override
        public void onResume() {
            super.onResume();
            // Started in onResume and stopped in onPause, so callbacks cannot arrive while another
            // page is on top.
            mBtleManagerListener.start(getActivity());
        }
        
        @Override
        public void onPause() {
            super.onPause();
            mBtleManagerListener.stop();
        }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            final Context context = getActivity();
            final BBtleManager btleMgr = BBtleManager.get();
            // The QR code is built once, when the view is created, from the URL the Bluetooth LE
            // manager gives at that moment.
            String qrUrl = btleMgr.getQrUrl();
            return new BQRView(context, qrUrl);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_QRPAGE, 0);
        }
        
        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            // The left language button appears only when the profile offers more than one locale;
            // the right action leads to the no-phone confirmation.
            final StdCfgManager.StdUserProfile profile = BCfgManager.get().getUserProfile();
            final int locales = BLocale.size(profile);
            
            if (locales > 1) {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.FIRST_RUN_LANG, BFooterView.FooterAction.NONE, BFooterView.FooterAction.FIRST_RUN_NO_PHONE, false);
            } else {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.FIRST_RUN_NO_PHONE, false);
            }
        }
    }
    
    /**
     * Cycles the interface locale among those of the user profile. It is reached from the QR page
     * on a first run, or is the entry page of a rerun.
     */
    public static class FirstRun_Language extends FirstRunFragment {

        public FirstRun_Language() { }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            return new FirstRunSettingView(getActivity(), R.string.ba_firstlaunch_language, "");
        }

        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            // On a rerun the page gets back and next; on a first run, reached from the QR page,
            // its left slot is empty.
            if (isRerun()) {
                return FI_BACK_NEXT;
            } else {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.FIRST_RUN_NEXT);
            }
        }
        
        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);

            final BCfgManager cfg = BCfgManager.get();
            final StdCfgManager.StdUserProfile profile = cfg.getUserProfile(); 
            
            // A locale the profile does not list comes back as null and falls back to US, here and
            // in increment, so the page always has a name to show.
            BLocale bLocale = BLocale.fromLocale(profile, cfg.getLocale());
            if (bLocale == null) {
                bLocale = BLocale.US;
            }

            // The name is resolved to a String here, so the view receives text, not an id.
            final int id = bLocale.getNameId();
            ((FirstRunSettingView) getContentView()).setInfoText(getActivity().getString(id));
        }
        
        @Override
        public void onUpButtonPressed() {
            increment(true);
        }
        
        @Override
        public void onDownButtonPressed() {
            increment(false);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_LANGUAGE, 0);
        }
        
        /**
         * increase true comes from the up button and moves to the next locale. The move wraps from
         * the last back to 0, and false wraps from 0 to the last. The locale's ordinal is used as
         * its position in the profile's list.
         */
        void increment(boolean increase) {
            final BCfgManager cfg = BCfgManager.get();
            final StdCfgManager.StdUserProfile profile = cfg.getUserProfile(); 
            
            BLocale bLocale = BLocale.fromLocale(profile, cfg.getLocale());
            if (bLocale == null) {
                bLocale = BLocale.US;
            }
            
            final BLocale[] VALUES = BLocale.values(profile);
            final int ordinal = bLocale.ordinal();
            final int max = VALUES.length - 1;
            final int newordinal;
            
            if (increase) {
                // Example with three locales, so max is 2: ordinal 2 up gives 0, and ordinal 0
                // down gives 2.
                if (ordinal + 1 <= max) {
                    newordinal = ordinal + 1;
                } else {
                    newordinal = 0;
                }
            } else {
                if (ordinal - 1 >= 0) {
                    newordinal = ordinal - 1;
                } else {
                    newordinal = max;
                }
            }
            
            bLocale = VALUES[newordinal];

            // Save change
            cfg.setLocale(bLocale.getLocale());
        }
    }

    /**
     * Base for pages that pick one text from a fixed list. Subclasses map a config setting to an
     * index into vals and write it back in onToggle. The page then redraws from the config, so the
     * shown value is always what getSelected reads back.
     */
    private static abstract class FirstRunToggleFragment extends FirstRunFragment {

        /**
         * Title text and choice texts, each a String or an Integer string resource id for
         * getLocalString.
         */
        final Object txt;
        final Object[] vals;
        
        FirstRunToggleFragment(Object txt, Object[] vals) {
            this.txt = txt;
            this.vals = vals;
        }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            // The first value shown is the current setting, so getSelected must return an index
            // valid for vals.
            return new FirstRunSettingView(getActivity(), txt, vals[getSelected()]);
        }
        
        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            return FI_BACK_NEXT;
        }

        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);
            final int selected = getSelected();
            ((FirstRunSettingView) getContentView()).setInfoText(vals[selected]);
        }
        
        @Override
        public void onUpButtonPressed() {
            // Up moves to the lower index and wraps from 0 to the last. With the two-entry lists
            // below, either button just flips the choice: 0 up gives -1, which wraps to 1.
            int selected = getSelected();
            
            int newselected = selected - 1;
            if (newselected < 0) {
                newselected = vals.length - 1;
            }

            // Writes first and refreshes after, because refreshView reads the selection back from
            // config.
            onToggle(newselected);
            refreshView("Up");
        }
        
        @Override
        public void onDownButtonPressed() {
            int selected = getSelected();

            // Down moves to the higher index and wraps from the last to 0.
            int newselected = selected + 1;
            if (newselected >= vals.length) {
                newselected = 0;
            }

            onToggle(newselected);
            refreshView("Down");
        }

        /**
         * Index of the current setting in vals.
         */
        abstract int getSelected();
        
        /**
         * Saves the choice at the given index; it is always called with an index already wrapped
         * into range.
         */
        abstract void onToggle(int selected);
    }
    
    /**
     * Imperial is index 0 and metric is index 1, matching the order of the choice array.
     */
    public static class FirstRun_DistanceUnits extends FirstRunToggleFragment {

        public FirstRun_DistanceUnits() {
            super(R.string.ba_firstlaunch_units_distance_title, 
                    new Integer[]{R.string.ba_firstlaunch_units_distance_imperial, R.string.ba_firstlaunch_units_distance_metric});
        }

        @Override
        protected int getSelected() {
            final BCfgManager cfg = BCfgManager.get();
            return  cfg.isUserMetric_SpeedDistance() ? 1 : 0;
        }
        
        @Override
        void onToggle(int selected) {
            // Sets speed and distance, elevation, temperature and weight together. The elevation
            // and temperature pages that follow then open on the same system, and each can still
            // be changed on its own; weight has no page in this chain.
            final BCfgManager cfg = BCfgManager.get();
            final boolean val = selected == 1;
            cfg.setUserMetric_SpeedDistance(val);
            cfg.setUserMetric_Elevation(val);
            cfg.setUserMetric_Temperature(val);
            cfg.setUserMetric_Weight(val);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_DISTANCEUNITS, 0);
        }
    }
    
    public static class FirstRun_ElevationUnits extends FirstRunToggleFragment {
        
        public FirstRun_ElevationUnits() {
            super(R.string.ba_firstlaunch_units_elevation_title, 
                    new Integer[]{R.string.ba_firstlaunch_units_elevation_imperial, R.string.ba_firstlaunch_units_elevation_metric});
        }

        @Override
        protected int getSelected() {
            final BCfgManager cfg = BCfgManager.get();
            return  cfg.isUserMetric_Elevation() ? 1 : 0;
        }
        
        @Override
        void onToggle(int selected) {
            final BCfgManager cfg = BCfgManager.get();
            final boolean val = selected == 1;
            // Writes only elevation, so it overrides the value set on the distance page.
            cfg.setUserMetric_Elevation(val);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_ELEVATIONUNITS, 0);
        }
    }
    
    public static class FirstRun_TemperatureUnits extends FirstRunToggleFragment {
        
        public FirstRun_TemperatureUnits() {
            super(R.string.ba_firstlaunch_units_temperature_title, 
                    new Integer[]{R.string.ba_firstlaunch_units_temperature_imperial, R.string.ba_firstlaunch_units_temperature_metric});
        }

        @Override
        protected int getSelected() {
            final BCfgManager cfg = BCfgManager.get();
            return  cfg.isUserMetric_Temperature() ? 1 : 0;
        }
        
        @Override
        void onToggle(int selected) {
            final BCfgManager cfg = BCfgManager.get();
            final boolean val = selected == 1;
            // Writes only temperature, overriding the distance page's choice for it.
            cfg.setUserMetric_Temperature(val);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_TEMPERATUREUNITS, 0);
        }
    }

    /**
     * Sets the system time zone from the fixed GMT offsets. The down button moves toward more
     * negative offsets, following the list order.
     */
    public static class FirstRun_TimeZone extends FirstRunFragment {

        public FirstRun_TimeZone() { }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            return new FirstRunSettingView(getActivity(), R.string.ba_firstlaunch_timezone, "");
        }
        
        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            return FI_BACK_NEXT;
        }
        
        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);

            // Shows the entry nearest to the default zone's raw offset. A raw offset leaves out
            // daylight saving, so a zone in summer time shows its standard offset.
            final TimeZone timeZone = TimeZone.getDefault();
            final int timeOffset = timeZone.getRawOffset();
            
            final BTimeZone btimezone = BTimeZone.fromOffset(timeOffset);
            ((FirstRunSettingView) getContentView()).setInfoText(btimezone.name);
        }
        
        @Override
        public void onUpButtonPressed() {
            // Up calls increment(false), which gives the earlier entry in the list, the more
            // positive offset.
            increment(false);
        }

        @Override
        public void onDownButtonPressed() {
            increment(true);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_TIMEZONE, 0);
        }
        
        // increase == true == down button
        void increment(boolean increase) {
            // Starts from the entry nearest the current raw offset, not from a stored choice. A
            // zone not in the list first snaps to its nearest entry and then moves one step: from
            // +5:40, which is nearest +5:45, the down button lands on +5:30.
            final TimeZone timeZone = TimeZone.getDefault();
            final int now = timeZone.getRawOffset();

            final BTimeZone btimezone = BTimeZone.fromOffset(now);
            
            final BTimeZone[] VALUES = BTimeZone.VALUES;
            final int ordinal = btimezone.ordinal();
            final int max = VALUES.length - 1;
            final int newordinal;
            
            if (increase) {
                // Wraps at both ends: down from -12:00 gives +14:00, and up from +14:00 gives
                // -12:00.
                if (ordinal + 1 <= max) {
                    newordinal = ordinal + 1;
                } else {
                    newordinal = 0;
                }
            } else {
                if (ordinal - 1 >= 0) {
                    newordinal = ordinal - 1;
                } else {
                    newordinal = max;
                }
            }
            
            final BTimeZone newBtimezone = VALUES[newordinal];
            // Builds a fixed-offset zone from the entry's id, with no daylight saving rules, and
            // hands it to the system manager.
            final TimeZone systemtz = TimeZone.getTimeZone(newBtimezone.name);
            
            // Save change
            final BSystemManager manager = BSystemManager.get();
            manager.setTimeZone(systemtz);
        }
    }

    /**
     * Changes the year of the system clock by one per press.
     */
    public static class FirstRun_Year extends FirstRunFragment {

        public FirstRun_Year() { }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            return new FirstRunSettingView(getActivity(), R.string.ba_firstlaunch_year, "");
        }

        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            return FI_BACK_NEXT;
        }
        
        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);
            final TimeInstant now = TimeInstant.now();
            // Reads the current time on each refresh, so the shown year follows the clock.
            final int year = now.asCalandar().get(Calendar.YEAR);
            ((FirstRunSettingView) getContentView()).setInfoText(year + "");
        }

        @Override
        public void onUpButtonPressed() {
            increment(true);
        }
        
        @Override
        public void onDownButtonPressed() {
            increment(false);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_YEAR, 0);
        }
        
        void increment(boolean increase) {
            // Each press reads the live clock, changes only the year field and writes the whole
            // instant back, so month, day and time of day are kept.
            final TimeInstant now = TimeInstant.now();
            final Calendar calandar = now.asCalandar();
            int year = calandar.get(Calendar.YEAR);
            if (increase) {
                year++;
            } else {
                year--;
            }
            // 2015 is the floor: down at 2015 computes 2014, which is pushed back to 2015. There
            // is no upper bound.
            year = Math.max(year, 2015);
            calandar.set(Calendar.YEAR, year);
            BSystemManager.get().setTime(TimeInstant.fromCalendar(calandar));
        }
    }
    
    public static class FirstRun_Month extends FirstRunFragment {

        /**
         * String ids for the month names, indexed by Calendar.MONTH, which is 0 for January.
         */
        static int MONTHS[] = {  
            R.string.ba_firstlaunch_jan, R.string.ba_firstlaunch_feb, R.string.ba_firstlaunch_mar,
            R.string.ba_firstlaunch_apr, R.string.ba_firstlaunch_may, R.string.ba_firstlaunch_jun,
            R.string.ba_firstlaunch_jul, R.string.ba_firstlaunch_aug, R.string.ba_firstlaunch_sep,
            R.string.ba_firstlaunch_oct, R.string.ba_firstlaunch_nov, R.string.ba_firstlaunch_dec
            };

        public FirstRun_Month() { }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            return new FirstRunSettingView(getActivity(), R.string.ba_firstlaunch_month, "");
        }

        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            return FI_BACK_NEXT;
        }

        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);
            
            final TimeInstant now = TimeInstant.now();
            final Calendar calandar = now.asCalandar();
            // Clamped into 0 to 11, so the index always falls inside MONTHS.
            final int month = Math.max(Math.min(calandar.get(Calendar.MONTH), 11), 0);
            ((FirstRunSettingView) getContentView()).setInfoText(MONTHS[month]);
        }
        
        @Override
        public void onUpButtonPressed() {
            increment(true);
        }

        @Override
        public void onDownButtonPressed() {
            increment(false);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_MONTH, 0);
        }

        /**
         * Wraps within the calendar's actual month range, 0 to 11 for Gregorian. December up gives
         * January of the same year, because only the month field is set and the year is left
         * alone.
         */
        void increment(boolean increase) {
            final TimeInstant now = TimeInstant.now();
            final Calendar calandar = now.asCalandar();
            final int month = calandar.get(Calendar.MONTH);
            
            final int min = calandar.getActualMinimum(Calendar.MONTH);

            final int max = calandar.getActualMaximum(Calendar.MONTH);
            final int newmonth;
            
            if (increase) {
                if (month + 1 <= max) {
                    newmonth = month + 1;
                } else {
                    newmonth = min;
                }
            } else {
                if (month - 1 >= min) {
                    newmonth = month - 1;
                } else {
                    newmonth = max;
                }
            }
            
            calandar.set(Calendar.MONTH, newmonth);
            BSystemManager.get().setTime(TimeInstant.fromCalendar(calandar));
        }
    }
    
    public static class FirstRun_Day extends FirstRunFragment {
        
        /**
         * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 holds a
         * placeholder and the weekdays start at index 1.
         */
        static int DAYS[] = {  
            R.string.ba_firstlaunch_dummy,
            R.string.ba_firstlaunch_sun, R.string.ba_firstlaunch_mon, R.string.ba_firstlaunch_tue, 
            R.string.ba_firstlaunch_wed, R.string.ba_firstlaunch_thur, R.string.ba_firstlaunch_fri, 
            R.string.ba_firstlaunch_sat};

        public FirstRun_Day() { }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            return new FirstRunSettingView(getActivity(), R.string.ba_firstlaunch_day, "");
        }
        
        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            return FI_BACK_NEXT;
        }

        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);
            
            final TimeInstant now = TimeInstant.now();
            final Calendar calandar = now.asCalandar();
            // Shown as the weekday name, a space, then the day of the month, both read from the
            // same Calendar.
            final int date = calandar.get(Calendar.DATE);
            final int dayOfWeek = calandar.get(Calendar.DAY_OF_WEEK);
            
            ((FirstRunSettingView) getContentView()).setInfoText(getActivity().getString(DAYS[dayOfWeek]) + " " + date);
        }
        
        @Override
        public void onUpButtonPressed() {
            increment(true);
        }
        
        @Override
        public void onDownButtonPressed() {
            increment(false);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_DAY, 0);
        }
        
        /**
         * Wraps within the days of the current month, which getActualMaximum gives for that month:
         * in a 30-day month, 30 up gives 1 and 1 down gives 30. Month and year do not change, and
         * the weekday shown follows the new date.
         */
        void increment(boolean increase) {
            final TimeInstant now = TimeInstant.now();
            final Calendar calandar = now.asCalandar();
            int date = calandar.get(Calendar.DATE);
            
            final int min = calandar.getActualMinimum(Calendar.DATE);

            final int max = calandar.getActualMaximum(Calendar.DATE);
            final int newdate;
            
            if (increase) {
                if (date + 1 <= max) {
                    newdate = date + 1;
                } else {
                    newdate = min;
                }
            } else {
                if (date - 1 >= min) {
                    newdate = date - 1;
                } else {
                    newdate = max;
                }
            }
            
            calandar.set(Calendar.DATE, newdate);
            BSystemManager.get().setTime(TimeInstant.fromCalendar(calandar));
        }
    }
    
    /**
     * Sets the hour of the system clock; the display shows both hour and minute.
     */
    public static class FirstRun_Hour extends FirstRunFragment {

        public FirstRun_Hour() { }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            return new FirstRunSettingView(getActivity(), R.string.ba_firstlaunch_hour, "");
        }

        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            return FI_BACK_NEXT;
        }

        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);
            // Same HH:mm text as the minute page, so the user sees the full time while changing
            // either part.
            final TimeInstant now = TimeInstant.now();
            ((FirstRunSettingView) getContentView()).setInfoText(now.format("HH:mm"));
        }
        
        @Override
        public void onUpButtonPressed() {
            increment(true);
        }
        
        @Override
        public void onDownButtonPressed() {
            increment(false);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_HOUR, 0);
        }

        /**
         * Steps HOUR_OF_DAY through 0 to 23 with wrap. 23 up gives 0 on the same day, because only
         * that field is set and nothing carries into the date.
         */
        void increment(boolean increase) {
            final TimeInstant now = TimeInstant.now();
            final Calendar calandar = now.asCalandar();
            int hour = calandar.get(Calendar.HOUR_OF_DAY);
            
            final int min = calandar.getActualMinimum(Calendar.HOUR_OF_DAY);
            final int max = calandar.getActualMaximum(Calendar.HOUR_OF_DAY);
            final int newhour;
            
            if (increase) {
                if (hour + 1 <= max) {
                    newhour = hour + 1;
                } else {
                    newhour = min;
                }
            } else {
                if (hour - 1 >= min) {
                    newhour = hour - 1;
                } else {
                    newhour = max;
                }
            }
            
            calandar.set(Calendar.HOUR_OF_DAY, newhour);
            BSystemManager.get().setTime(TimeInstant.fromCalendar(calandar));
        }
    }
    
    /**
     * Last page of the chain; its done action finishes setup through pushNextNoPhoneFragment.
     */
    public static class FirstRun_Minute extends FirstRunFragment {

        public FirstRun_Minute() {
        }

        @Override
        protected View onCreateContentView(@NonNull LayoutInflater inflater) {
            return new FirstRunSettingView(getActivity(), R.string.ba_firstlaunch_minute, "");
        }
        
        @Override
        @NonNull
        public BFooterView.FooterInfo getFooterInfo() {
            return FI_BACK_DONE;
        }

        @Override
        public void refreshView(@Nullable String reason) {
            super.refreshView(reason);
            final TimeInstant now = TimeInstant.now();
            ((FirstRunSettingView) getContentView()).setInfoText(now.format("HH:mm"));
        }

        @Override
        public void onUpButtonPressed() {
            increment(true);
        }
        
        @Override
        public void onDownButtonPressed() {
            increment(false);
        }

        @Override
        @NonNull
        public BPageDefn getPageDefn() {
            return new BPageDefn(BPageDefn.BPageType.FIRSTRUN_MINUTE, 0);
        }
        
        /**
         * Here min is the current minute and actualmin is the lowest allowed value, 0. Minutes
         * wrap without carry: 10:59 up gives 10:00, and 10:00 down gives 10:59.
         */
        void increment(boolean increase) {
            final TimeInstant now = TimeInstant.now();
            final Calendar calandar = now.asCalandar();
            int min = calandar.get(Calendar.MINUTE);
            
            final int actualmin = calandar.getActualMinimum(Calendar.MINUTE);
            final int max = calandar.getActualMaximum(Calendar.MINUTE);
            final int newmin;
            
            if (increase) {
                if (min + 1 <= max) {
                    newmin = min + 1;
                } else {
                    newmin = actualmin;
                }
            } else {
                if (min - 1 >= actualmin) {
                    newmin = min - 1;
                } else {
                    newmin = max;
                }
            }
            
            calandar.set(Calendar.MINUTE, newmin);
            // Seconds and the hour are kept from the clock's reading, because only the minute
            // field is changed before the instant is written back.
            BSystemManager.get().setTime(TimeInstant.fromCalendar(calandar));
        }
    }
}
