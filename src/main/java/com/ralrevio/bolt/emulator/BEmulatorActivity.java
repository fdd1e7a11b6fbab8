/*
 * Emulated device screen built on BHomeActivity. init places transparent buttons and coloured LED
 * views on a layout, scaled from a 600×900 reference frame to the screen width. Button taps go out
 * as broadcast intents. LED and buzzer broadcasts come back through a BLedBuzzerDriver, whose
 * callbacks recolour the LED views and start or stop a tone. The driver runs between onResume and
 * onPause, and onPoll recolours a Bluetooth status view on each poll.
 */
package com.ralrevio.bolt.emulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.notif.BLedManager.BLedType;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.boltcommon.sys.BButtonListener;
import com.ralrevio.boltcommon.sys.BButtonListener.BButtonAction;
import com.ralrevio.boltcommon.sys.BButtonListener.BButtonPosition;
import com.ralrevio.common.android.Screen;
import com.ralrevio.common.log.Log;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.view.UserRequest;

import java.util.HashMap;
import java.util.Map;

public class BEmulatorActivity extends BHomeActivity {

    private static final @NonNull String TAG = "BEmulatorActivity";

    /**
     * The callbacks read mLeds only when they run, so it does not matter that mLeds is declared
     * after this field. An LED key that init never registered is logged and ignored.
     */
    private final BLedBuzzerDriver mBLedBuzzerDriver = new BLedBuzzerDriver() {

        @Override
        protected void setBuzz(int buzz) {
            genTone(buzz);
        }

        @Override
        protected void setLed(@NonNull String ledName, int color) {
            View ledView = mLeds.get(ledName);
            if (ledView == null) {
                Log.w(TAG, "setLed no led", ledName);
            } else {
                ledView.setBackgroundColor(color);
            }
        }
    };

    /**
     * Maps the key from BLedType.getKey for ids 0–11 to the view that init created for that LED.
     */
    private @NonNull
    final Map<String, View> mLeds = new HashMap<>();

    private RelativeLayout view;
    /**
     * Created in the constructor on the alarm stream at volume 40 on the 0–100 scale; onPause
     * stops any tone still playing.
     */
    private final ToneGenerator mToneGenerator;
    /**
     * Scale factors from the 600×900 reference frame to pixels; init sets them before it positions
     * any view.
     */
    private double mWidthFactor;
    private double mHeightFactor;

    /**
     * Action name is "com.ralrevio.bolt.buttons." plus the position key and the action key,
     * joined by dots.
     */
    public void notifyButtonEvent(@NonNull BButtonListener.BButtonPosition position, @NonNull BButtonListener.BButtonAction action) {
        String buttonId = "com.ralrevio.bolt.buttons." + position.getKey() + "." + action.getKey();
        Intent intent = new Intent(buttonId);
        // The broadcast carries only the action name and no extras.
        sendBroadcast(intent);
    }

    public BEmulatorActivity() {
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 40);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Must be assigned before init, because newButton and newLed add their views to this
        // layout.
        view = (RelativeLayout) findViewById(R.id.haea_layout);

        init();

        final View menuView = findViewById(R.id.ma_menu);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEmulatorMenuClick();
            }
        });
    }

    protected void onEmulatorMenuClick() {
        UserRequest.Option[] options = new UserRequest.Option[]{
                new UserRequest.Option(0, "Exit"),
        };
        UserRequest.requestOptions(this, 0, "Select", options, new UserRequest.OptionListener() {
            @Override
            public void onOptionSelected(int id) {
                // Exit is the only option offered, so id 0 both ends the app through StdApp.exit
                // and closes this activity.
                if (id == 0) {
                    StdApp.exit();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // Undoes the start done in onResume; stopTone then silences any tone left from the last
        // buzzer pattern.
        mBLedBuzzerDriver.stop();
        mToneGenerator.stopTone();
    }

    @Override
    protected void onPoll() {
        super.onPoll();

        BBtleManager btleManager = BBtleManager.get();
        View tvSnsrSpd = findViewById(R.id.ma_bt_status);
        // The checks run in priority order, so a connected manager shows green even if it would
        // also report advertising or enabled; black means none of the three states applies.
        if (btleManager.isConnected()) {
            tvSnsrSpd.setBackgroundColor(Color.GREEN);

        } else if (btleManager.isAdvertising()) {
            tvSnsrSpd.setBackgroundColor(Color.BLUE);

        } else if (btleManager.isEnabled()) {
            tvSnsrSpd.setBackgroundColor(Color.RED);

        } else {
            tvSnsrSpd.setBackgroundColor(Color.BLACK);

        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        mBLedBuzzerDriver.start(this);
    }

    public static void launch(@NonNull Activity callerActivity) {
        Intent intent = new Intent(callerActivity, BEmulatorActivity.class);
        callerActivity.startActivity(intent);
    }

    Context getContext() {
        return this;
    }

    private void genTone(int pattern) {
        Log.i(TAG, "genTone", pattern);

        // Stopping first makes each call restart the tone from the beginning. Pattern 0 leaves the
        // tone off, and every nonzero value plays the same DTMF 0 tone.
        mToneGenerator.stopTone();
        if (pattern == 0) {
            return;
        }

        mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.emulator_activity;
    }

    private void init() {
        Log.i(TAG, "init");

        int width = Screen.getWidthPixels(getContext());
        // The height is assumed to be 1.5 times the width, so both factors come out the same apart
        // from integer rounding; for example, width 1080 gives height 1620 and 1.8 for both
        // factors.
        int height = (width * 3 / 2);

        mWidthFactor = 1.0 * width / 600;
        mHeightFactor = 1.0 * height / 900;

        // Arguments are the left, top, right and bottom corners in the 600×900 reference frame.
        newButton(BButtonPosition.POWER, 0, 150, 50, 340);

        newButton(BButtonPosition.UP, 550, 300, 900, 538);
        newButton(BButtonPosition.DOWN, 550, 538, 900, 780);

        newButton(BButtonPosition.LEFT, 23, 746, 214, 900);
        newButton(BButtonPosition.CENTER, 215, 746, 374, 900);
        newButton(BButtonPosition.RIGHT, 375, 746, 565, 900);

        // LED ids 0–6 form a vertical column, and ids 7–11 a horizontal row above it.
        newLed(0, 73, 97, 104, 175);
        newLed(1, 73, 175, 104, 252);
        newLed(2, 73, 252, 104, 329);
        newLed(3, 73, 329, 104, 407);
        newLed(4, 73, 407, 104, 483);
        newLed(5, 73, 483, 104, 560);
        newLed(6, 73, 560, 104, 637);

        newLed(7, 93, 61, 174, 88);
        newLed(8, 174, 61, 254, 88);
        newLed(9, 254, 61, 335, 88);
        newLed(10, 335, 61, 413, 88);
        newLed(11, 413, 61, 493, 88);

        View ha_layout = findViewById(R.id.ha_layout);
        // Moves the existing home layout into the screen area of the reference frame.
        move(ha_layout, 116, 98, 474, 688);
    }

    private void move(@NonNull View view, int wx0, int wy0, int wx1, int wy1) {
        // The corners become a top-left margin plus a size. For example, with both factors at 1.8,
        // LED 0 at (73,97)–(104,175) gets margins 131,174 and a size of 55×140 after truncation.
        int x0 = (int) (wx0 * mWidthFactor);
        int y0 = (int) (wy0 * mHeightFactor);
        int w = (int) ((wx1 - wx0) * mHeightFactor);
        int h = (int) ((wy1 - wy0) * mHeightFactor);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x0, y0, 0, 0);
        view.setLayoutParams(params);
    }

    private void newButton(final @NonNull BButtonPosition position, int x0, int y0, int x1, int y1) {
        Button view = new Button(this);
        move(view, x0, y0, x1, y1);
        // Buttons are appended last, so they sit above the LED views and the home layout.
        this.view.addView(view);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "onClick", position);
                // A tap sends DOWN and then PRESS. A long press sends only LONG_PRESS, and
                // returning true keeps the tap handler from also firing.
                notifyButtonEvent(position, BButtonAction.DOWN);
                notifyButtonEvent(position, BButtonAction.PRESS);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                Log.i(TAG, "onLongClick ", position);
                notifyButtonEvent(position, BButtonAction.LONG_PRESS);
                return true;
            }
        });
    }

    private void newLed(final int ledId, int x0, int y0, int x1, int y1) {
        Context context = getContext();
        View view = new View(context);
        move(view, x0, y0, x1, y1);
        // Index 0 places each LED beneath the children already in the layout.
        this.view.addView(view, 0);

        String ledKey = BLedType.getKey(ledId);
        mLeds.put(ledKey, view);

        view.setBackgroundColor(Color.BLACK);
    }

}
