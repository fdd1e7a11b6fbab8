/*
 * Floating action button that opens a column of option rows over a background view. init inflates
 * the layout, builds options from up to five string attributes and two icons, wires the button to
 * toggle, and starts closed without animation. open fades in the background and rows, swaps in the
 * open icon and takes focus so Back closes the menu; close reverses each of these steps.
 * refreshItems rebuilds the rows from mOptions when setStdFloatingMenuOptions replaces them. A row
 * click reports the row's index and option to the listener, then closes the menu.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.R;

import java.util.Collection;

public class StdFloatingMenuButton extends FrameLayout {

    @NonNull
    private static final Logger L = new Logger("StdFloatingMenuLauncher2");

    public interface OnStdFloatingMenuOptionSelectedListener {
        void onStdFloatingMenuOptionSelected(int position, @NonNull StdFloatingMenuOption item);
    }

    public interface StdFloatingMenuOption {
        @NonNull
        View getView(@NonNull final Context context, ViewGroup parent);
    }

    /**
     * Option whose row text comes from ToString.fromStrOrId applied to the title, with a tag the
     * caller can read back when the option is selected.
     */
    public static class StdFloatingMenuOptionSimple implements StdFloatingMenuOption {

        @NonNull
        private final Object title;
        private Object tag;

        public StdFloatingMenuOptionSimple(@NonNull final Object title) {
            this.title = title;
        }

        @Nullable
        public Object getTag() {
            return tag;
        }

        @NonNull
        @Override
        public View getView(@NonNull Context context, @NonNull ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.std_floating_menu_option_simple, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.sfmos_text);
            textView.setText(ToString.fromStrOrId(context, title));
            return view;
        }

        @NonNull
        public StdFloatingMenuOption setTag(Object tag) {
            this.tag = tag;
            return this;
        }

    }

    public StdFloatingMenuButton(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public StdFloatingMenuButton(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StdFloatingMenuButton(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The new closed icon is shown at once, even if the menu is open; open still swaps to
     * mOpenIcon.
     */
    public void setClosedIcon(@DrawableRes int iconRes) {
        mClosedIcon = getResources().getDrawable(iconRes);
        mButton.setImageDrawable(mClosedIcon);
    }

    /**
     * This replaces the toggle listener set in init, so button clicks no longer open or close the
     * menu unless the new listener does so.
     */
    public void setOnStdFloatingMenuClickListener(OnClickListener onClickListener) {
        mButton.setOnClickListener(onClickListener);
    }

    public void setOnStdFloatingMenuOptionSelectedListener(@Nullable OnStdFloatingMenuOptionSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Existing options are dropped and the rows are rebuilt, so indexes reported to the listener
     * refer to the new list.
     */
    public void setStdFloatingMenuOptions(@NonNull Collection<StdFloatingMenuOption> options) {
        L.i("setStdFloatingMenuOptions");
        mOptions.clear();
        mOptions.addAll(options);
        refreshItems();
    }

    /**
     * With animated false (as init uses), the menu starts hidden without a fade. Dropping
     * focusability and the key listener stops Back from reaching this view.
     */
    private void close(boolean animated) {
        L.i("close");
        AnimationHelper.fadeOutGone(animated, new View[]{mBackground, mLinearLayout});
        if (mClosedIcon != null) {
            mButton.setImageDrawable(mClosedIcon);
        }
        setFocusableInTouchMode(false);
        setOnKeyListener(null);
        mOpen = false;
    }

    private boolean mOpen = false;
    private View mBackground;
    @Nullable
    private OnStdFloatingMenuOptionSelectedListener mListener;
    @NonNull
    private final Array<StdFloatingMenuOption> mOptions = new Array<>();
    private FloatingActionButton mButton;
    private LinearLayout mLinearLayout;

    private Drawable mClosedIcon, mOpenIcon;

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.std_floating_menu_launcher2, this, true);

        mButton = (FloatingActionButton) findViewById(R.id.sfml2_button);
        mLinearLayout = (LinearLayout) findViewById(R.id.sfml2_options);
        mBackground = findViewById(R.id.sfml2_background);

        // Options are added only for attributes that are present, in order 0 to 4, so a missing
        // one shifts the later options down by one index.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdFloatingMenu, defStyleAttr, 0);

            String opt0 = a.getString(R.styleable.StdFloatingMenu_sfm_option0);
            String opt1 = a.getString(R.styleable.StdFloatingMenu_sfm_option1);
            String opt2 = a.getString(R.styleable.StdFloatingMenu_sfm_option2);
            String opt3 = a.getString(R.styleable.StdFloatingMenu_sfm_option3);
            String opt4 = a.getString(R.styleable.StdFloatingMenu_sfm_option4);

            if (opt0 != null) {
                mOptions.add(new StdFloatingMenuOptionSimple(opt0));
            }
            if (opt1 != null) {
                mOptions.add(new StdFloatingMenuOptionSimple(opt1));
            }
            if (opt2 != null) {
                mOptions.add(new StdFloatingMenuOptionSimple(opt2));
            }
            if (opt3 != null) {
                mOptions.add(new StdFloatingMenuOptionSimple(opt3));
            }
            if (opt4 != null) {
                mOptions.add(new StdFloatingMenuOptionSimple(opt4));
            }
            mOpenIcon = a.getDrawable(R.styleable.StdFloatingMenu_sfm_open_icon);
            mClosedIcon = a.getDrawable(R.styleable.StdFloatingMenu_sfm_closed_icon);
            a.recycle();
        }

        // Default icons cover both the case with no attributes at all and attributes that omit an
        // icon.
        if (mOpenIcon == null) {
            mOpenIcon = getResources().getDrawable(R.drawable.ic_expand_more_white_48dp);
        }

        if (mClosedIcon == null) {
            mClosedIcon = getResources().getDrawable(R.drawable.ic_add_white_48dp);
        }

        mButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle();
                    }
                }
        );

        // Rows are built before close runs, so they exist and are hidden together with the
        // background.
        refreshItems();
        close(false);
    }

    private void open() {
        L.i("open");
        AnimationHelper.fadeIn(true, new View[]{mBackground, mLinearLayout});

        if (mOpenIcon != null) {
            mButton.setImageDrawable(mOpenIcon);
        }
        // The view must be focusable in touch mode and hold focus to receive key events; the
        // listener consumes only Back and lets every other key pass through by returning false.
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(
                new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            close(true);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
        );
        mOpen = true;
    }

    private void refreshItems() {
        Context context = getContext();
        mLinearLayout.removeAllViews();
        final int size = mOptions.size();
        for (int i = 0; i < size; i++) {
            // The anonymous listener can capture only final locals, so each row keeps its own
            // index as built in this pass.
            final int finalI = i;
            final StdFloatingMenuOption option = mOptions.get(i);
            View view = option.getView(context, mLinearLayout);
            view.setBackgroundResource(R.drawable.std_listview_row_selector);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The 10 px margins above and below each row are raw pixels, not dp.
            params.setMargins(0, 10, 0, 10);
            view.setLayoutParams(params);
            view.setClickable(true);
            view.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no listener set, a row click still closes the menu.
                            if (mListener != null) {
                                mListener.onStdFloatingMenuOptionSelected(finalI, option);
                            }
                            close(true);
                        }
                    }
            );
            mLinearLayout.addView(view);
        }
    }

    /**
     * mOpen, set at the end of open and close, decides which of the two runs next.
     */
    private void toggle() {
        if (mOpen) {
            close(true);
        } else {
            open();
        }
    }

}
