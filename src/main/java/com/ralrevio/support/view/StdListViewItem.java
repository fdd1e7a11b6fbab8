/*
 * Builds a list row with an optional icon, up to two text lines and one trailing control chosen by
 * a mode: a launch arrow, option buttons, a signal-strength view, a switch or a value text. Each
 * mode setter other than setModeNone creates its control once, adds it to the shared controls
 * container and calls showControl, so only that control is visible. mMode then decides what a
 * click on the whole row does. All text goes through setText, which fades lines out and in and
 * tracks one animator per text view id; init must inflate the layout before any setter runs, since
 * the setters use the views it looks up.
 */
package com.ralrevio.support.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrevio.common.android.Screen;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.R;

public class StdListViewItem extends StdCardView {
	
	/**
	 * Callback for a click on the whole row; init's click listener fires it only in the Launch,
	 * Value and SwitchAndSelect modes.
	 */
	public static interface OnStdListViewItemClickListener {
		public void onClick(@NonNull StdListViewItem view);
	}
	
	public static interface OnStdListViewItemCheckedChangedListener {
		public void onCheckedChanged(@NonNull StdListViewItem view, boolean isChecked);
	}
	
	/**
	 * Receives the zero-based button position that was passed to setOption.
	 */
	public static interface OnStdListViewItemOptionSelectedListener {
		public void onOptionSelected(@NonNull StdListViewItem view, int index);
	}
	
	/**
	 * Read at click time, so it can be set before or after the mode is chosen.
	 */
	private OnStdListViewItemClickListener mOnStdListViewItemClickListener;
	
	/**
	 * Read by the switch's change listener each time it fires; setCheckedNoCallback nulls it
	 * briefly to suppress one notification.
	 */
	@Nullable
	private OnStdListViewItemCheckedChangedListener mOnStdListViewItemCheckedChangedListener;
	
	private OnStdListViewItemOptionSelectedListener mOnStdListViewItemOptionSelectedListener;
	
	/**
	 * Codes are the integer values of the XML mode attribute read in init, not the declaration
	 * order; for example code 4 maps to Options.
	 */
	private enum Mode {
        None(0), Launch(1), Options(4), Sensor(5), SwitchAndSelect(6), Value(2), Switch(3);

        /**
         * Cached because values() returns a new array on every call, which fromCode would
         * otherwise allocate per lookup.
         */
        @NonNull
		public static final Mode[] VALUES;

		static { VALUES = Mode.values(); } 

        private final int code;

        private Mode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search that returns null for a code with no constant, such as 7.
         */
        @Nullable
        public static Mode fromCode(int code ) {
            for (Mode item : VALUES )
                if (item.code == code) 
                    return item;
            return null;
        }
        
        /**
         * Example: fromCode(7, None) gives None, while fromCode(3, None) gives Switch.
         */
        @NonNull
        public static Mode fromCode(int code, @NonNull Mode dflt) {
            Mode item = fromCode(code);
            return (item == null) ? dflt : item;
        }
	}

	/**
	 * Chooses how init's click listener handles a row click; each mode setter overwrites it.
	 */
	@NonNull
	private Mode mMode = Mode.None;

	/**
	 * This and the other control fields stay null until their mode setter first runs; after that
	 * the same view is kept and only shown or hidden.
	 */
	private LinearLayout mOptionsLayout;

	private ImageView mLaunchIcon;
	
	/**
	 * Running fade per text view, keyed by view id; setText ends the entry before starting a new
	 * change, and the end callbacks remove it.
	 */
	@NonNull
	private final SparseArray<ObjectAnimator> mObjectAnimators = new SparseArray<ObjectAnimator>();

	private ImageView mIcon;
	private TextView mLine1;
	private TextView mLine2;
	private StdTextView mValue;
	private Switch mSwitch;
	private SignalStrengthView mSensorRssi;
	
	/**
	 * Holds every control created so far as children; showControl keeps just one of them visible.
	 */
	private ViewGroup mControls;

	/**
	 * Read from attributes and kept so a value view created later by setModeValue gets the same
	 * caps setting.
	 */
	private boolean mValueCaps;

	public StdListViewItem(@NonNull Context context) {
		super(context);
		init(context, null, 0);
	}
	
	public StdListViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public StdListViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	/**
	 * Runs init without attributes, which sets non-card mode, then overrides that with the
	 * requested card mode.
	 */
	public StdListViewItem(@NonNull Context context, boolean cardMode) {
		this(context);
		setCardMode(cardMode);
	}
	
	@NonNull
	public String getLine1() {
		// During a running fade this can still be the previous text, and it is empty once a
		// fade-out has cleared the line.
		return mLine1.getText().toString();
	}

	@NonNull
	public String getString(@StringRes int stringId) {
		return getResources().getString(stringId);
	}

	/**
	 * False when no switch exists yet, that is before setModeSwitch or setModeSwitchAndSelect.
	 */
	public boolean isChecked() {
		return mSwitch != null && mSwitch.isChecked();
	}

	/**
	 * Skips the call when the state already matches, so the checked-changed callback fires only on
	 * a real change.
	 */
	public void setChecked(boolean isChecked) {
		if (mSwitch != null && mSwitch.isChecked() != isChecked) {
			mSwitch.setChecked(isChecked);
		}
	}

	/**
	 * Works because CompoundButton notifies its listener synchronously inside setChecked, and the
	 * listener from setModeSwitch reads the field at that moment.
	 */
	public void setCheckedNoCallback(boolean checked) {
		if (mSwitch != null && mSwitch.isChecked() != checked) {
			// disconnect the listener
			OnStdListViewItemCheckedChangedListener listener = mOnStdListViewItemCheckedChangedListener;
			mOnStdListViewItemCheckedChangedListener = null;

			mSwitch.setChecked(checked);

			// re-connect the listener
			mOnStdListViewItemCheckedChangedListener = listener;
		}
	}

	/**
	 * A resource id of 0 hides the icon instead of loading an image.
	 */
	public void setIcon(@DrawableRes int drawableId) {
		if (mIcon == null)
			return;

		if (drawableId == 0) {
			mIcon.setVisibility(View.GONE);
		} else {
			mIcon.setVisibility(View.VISIBLE);
			mIcon.setImageResource(drawableId);
		}
	}
	
	public void setIconTint(@ColorRes int colorId) {
		if (mIcon != null) {
			// The colour resource is resolved to a colour int first; MULTIPLY tints the drawable
			// while keeping its transparent areas.
			mIcon.setColorFilter(ContextCompat.getColor(getContextNonNull(), colorId), PorterDuff.Mode.MULTIPLY);
		}
	}
	
	public void setIconSizeDp(int dp) {
		if (mIcon == null)
			return;
		
		// The same pixel size is used for width and height, and the new params replace any the
		// layout gave the icon.
		int px = Screen.dpToPx(getContext(), dp);
		mIcon.setLayoutParams(new RelativeLayout.LayoutParams(px, px));
	}

	
	/**
	 * The one-argument text setters animate; pass false to the two-argument form to change the
	 * text at once.
	 */
	public void setLine1(@Nullable Object line1) {
		setLine1(line1, true);
	}

	public void setLine1(@Nullable Object line1, boolean animate) {
		setText(mLine1, line1, animate);
	}
	
	public void setLine2(@Nullable Object line2, boolean animate) {
		setText(mLine2, line2, animate);
	}

	public void setLine2(@Nullable Object line2) {
		setLine2(line2, true);
	}

	/**
	 * The arrow view is created on the first call only; later calls just show it again.
	 */
	public void setModeLaunch() {
		mMode = Mode.Launch;

		if (mLaunchIcon == null) {
			mLaunchIcon = new ImageView(getContextNonNull());
			mLaunchIcon.setImageResource(R.drawable.ic_action_next_item);
			addControlView(mLaunchIcon);
		}

		showControl(mLaunchIcon);

		setClickable(true);
	}
	
	public void setModeNone() {
		mMode = Mode.None;
		
		// Hides the whole container but keeps its children, so a later mode setter can show one
		// again.
		setVisibility(mControls, View.GONE);
		
		setClickable(false);
	}
	
	public void setModeOptions() {
		mMode = Mode.Options;
		
		if (mOptionsLayout == null) {
			// With attachToRoot false the inflater returns the options layout itself, which the
			// cast needs, and adding it is left to addControlView.
			mOptionsLayout = (LinearLayout) LayoutInflater.from(getContextNonNull()).inflate(R.layout.std_listview_item_options, mControls,
					false);
			final int nKids = mOptionsLayout.getChildCount();
			
			for (int i = 0; i < nKids; i++) {
				Button option = (Button) mOptionsLayout.getChildAt(i);
				// Every button starts hidden until setOption gives it text.
				setVisibility(option, View.GONE);
			}
			
			addControlView(mOptionsLayout);
		}
		
		showControl(mOptionsLayout);
		
		// The option buttons handle their own clicks, and init's row listener ignores Options
		// mode.
		setClickable(false);
	}

	public void setModeSensor() {
		mMode = Mode.Sensor;
		
		if (mSensorRssi == null) {
			mSensorRssi = (SignalStrengthView) LayoutInflater.from(getContextNonNull()).inflate(R.layout.std_listview_item_sensor,
					mControls, false);
			addControlView(mSensorRssi);
		}
		
		showControl(mSensorRssi);
		
		setClickable(true);
	}

	public void setModeSwitch() {
		mMode = Mode.Switch;
		
		if (mSwitch == null) {
			mSwitch = new Switch(getContextNonNull());
			addControlView(mSwitch);
			// Installed once with the switch; it forwards to whichever listener the field holds
			// when the state changes.
			mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					if (mOnStdListViewItemCheckedChangedListener != null) {
						mOnStdListViewItemCheckedChangedListener.onCheckedChanged(StdListViewItem.this, isChecked);
					}
				}
			});
		}
		
		showControl(mSwitch);
		
		setClickable(true);				
	}
	
	public void setModeSwitchAndSelect() {
		setModeSwitch();
		// Must follow setModeSwitch, which sets Switch; this value makes a row click reach the
		// click listener instead of toggling the switch.
		mMode = Mode.SwitchAndSelect;
	}

	public void setModeValue() {
		mMode = Mode.Value;
		
		if (mValue == null) {
			mValue = (StdTextView) LayoutInflater.from(getContextNonNull()).inflate(R.layout.std_listview_item_value, mControls, false);
			addControlView(mValue);
			// init also reapplies the flag after reading attributes, because its mode setter runs
			// before the flag is read.
			mValue.setAllCaps(mValueCaps);
		}
		
		showControl(mValue);
		
		setClickable(true);
	}

	public void setOnStdListViewItemCheckedChangedListener(
			@Nullable OnStdListViewItemCheckedChangedListener  listener) {
		mOnStdListViewItemCheckedChangedListener = listener;
	}

	public void setOnStdListViewItemClickListener(
			@Nullable OnStdListViewItemClickListener listener) {
		mOnStdListViewItemClickListener = listener;
	}

	public void setOnStdListViewItemOptionSelectedListener(OnStdListViewItemOptionSelectedListener listener) {
		mOnStdListViewItemOptionSelectedListener = listener;
	}
	
	/**
	 * Does nothing before setModeOptions, and index must be a child position of the options
	 * layout. A null option, or one that converts to an empty string, hides the button and drops
	 * its click listener.
	 */
	public void setOption(final int index, @Nullable Object option) {
		if (mOptionsLayout == null)
			return;
		
		Context context = getContextNonNull();
		
		String optionStr = (option != null) ? ToString.fromStrOrId(context, option) : null;

		Button optionButton = (Button) mOptionsLayout.getChildAt(index);

		if (TextUtils.isEmpty(optionStr)) {
			optionButton.setVisibility(View.GONE);
			optionButton.setOnClickListener(null);
		} else {
			optionButton.setVisibility(View.VISIBLE);
			optionButton.setText(optionStr);
			// The listener captures index, so the callback reports the button position rather than
			// its text.
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnStdListViewItemOptionSelectedListener != null) {							
						mOnStdListViewItemOptionSelectedListener.onOptionSelected(StdListViewItem.this, index);
					}
				}
			});
		}
	}

	/**
	 * Example: setOptions("A", "B") first hides buttons 0 to 3, then shows A on button 0 and B on
	 * button 1, leaving 2 and 3 hidden.
	 */
	public void setOptions(@NonNull Object... options) {
		setModeOptions();
		
		// Number of buttons cleared; it is fixed here rather than read from the layout.
		final int nButtons = 4;
		
		for (int i=0; i < nButtons; i++) {
			setOption(i, null);
		}
		
		for (int i=0; i < options.length; i++) {
			setOption(i, options[i]);
		}
	}
	
	/**
	 * Marks only the button at index as selected; an index such as -1 deselects all of them.
	 */
	public void setSelectedOption(int index) {
		if (mOptionsLayout == null)
			return;
		
		final int nKids = mOptionsLayout.getChildCount();
		
		for (int i = 0; i < nKids; i++) {
			Button option = (Button) mOptionsLayout.getChildAt(i);
			option.setSelected(i == index);
		}
	}

	/**
	 * Has no effect until setModeValue has created the value view, since setText returns on a null
	 * view.
	 */
	public void setValue(@Nullable Object value, boolean animate) {
		setText(mValue, value, animate);
	}

	public void setValue(@Nullable Object value) {
		setValue(value, true);
	}

	/**
	 * Gives each control wrap-content RelativeLayout params centred in the container.
	 */
	private void addControlView(@NonNull View view) {
		mControls.addView(view);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		view.setLayoutParams(lp);

	}

	@NonNull
	private Context getContextNonNull() {
		return getContext();
	}

	/**
	 * Inflates into this view, then hides and empties the icon and both lines so only attributes
	 * or later setters reveal them.
	 */
	private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(R.layout.std_listview_item, this, true);

		mIcon = (ImageView) findViewById(R.id.slvi_icon);
		mLine1 = (TextView) findViewById(R.id.slvi_line1);
		mLine2 = (TextView) findViewById(R.id.slvi_line2);
		mControls = (ViewGroup) findViewById(R.id.slvi_controls);

		setVisibility(mIcon, View.GONE);
		setVisibility(mLine1, View.GONE);
		setVisibility(mLine2, View.GONE);

		// Empty text with animation off sets each line GONE and blank without creating an
		// animator.
		setText(mLine1, "", false);
		setText(mLine2, "", false);

		if (attrs != null) {
			// Load attributes
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdListViewItem, defStyle, 0);

			// getText returns null for a missing attribute, which setText treats as empty, so the
			// line stays hidden.
			setLine1(a.getText(R.styleable.StdListViewItem_line1), false);
			setLine2(a.getText(R.styleable.StdListViewItem_line2), false);

			// An absent or unknown mode value falls back to None.
			mMode = Mode.fromCode(a.getInt(R.styleable.StdListViewItem_mode, 0), Mode.None);
 
			switch (mMode) {
			default:
				break;
			case None:
				setModeNone();
				break;
			case Launch:
				setModeLaunch();
				break;
			case Value:
				setModeValue();
				break;
			case Switch:
				setModeSwitch();
				break;
			case Options:
				setModeOptions();

				// Only Options mode reads these four attributes; a missing one leaves its button
				// hidden.
				final int[] options = new int[] {
						R.styleable.StdListViewItem_option0,
						R.styleable.StdListViewItem_option1,
						R.styleable.StdListViewItem_option2,
						R.styleable.StdListViewItem_option3 };

				for (int i=0; i < options.length; i++) {
					CharSequence option = a.getText(options[i]);
					setOption(i, option != null ? option.toString() : null);
				}
				break;
			case Sensor:
				setModeSensor();
				break;
			case SwitchAndSelect:
				setModeSwitchAndSelect();
				break;
			}

			// These flags are read after the mode setup, which is why the value view needs the
			// check below.
			boolean line1Caps = a.getBoolean(R.styleable.StdListViewItem_slvi_line1_all_caps, false);
			boolean line2Caps = a.getBoolean(R.styleable.StdListViewItem_slvi_line2_all_caps, false);
			mValueCaps = a.getBoolean(R.styleable.StdListViewItem_slvi_value_all_caps, false);
			mLine1.setAllCaps(line1Caps);
			mLine2.setAllCaps(line2Caps);
			// the value view is already created when the mode is Value
			if (mValue != null) {
				mValue.setAllCaps(mValueCaps);
			}

			// A TypedArray must be recycled once its values have been read.
			a.recycle();
		} else {
			setCardMode(false);
		}

		// Installed on every row; None, Options and Sensor have no case here, so a click in those
		// modes does nothing.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mMode) {
				default:
					break;
				case Switch:
					if (mSwitch != null) {
						// Toggling through the switch lets its change listener report the new
						// state.
						mSwitch.setChecked(!mSwitch.isChecked());						
					}	
					break;
				case SwitchAndSelect:
				case Launch:
				case Value:
					if (mOnStdListViewItemClickListener != null) {						
						mOnStdListViewItemClickListener.onClick(StdListViewItem.this);
					}
					break;
				}
			}
		});
	}
	
	private void setText(@Nullable final TextView textView, @Nullable Object text, boolean animate) {
		if (textView == null)
			return;

		final int id = textView.getId();

		// end() runs the end callbacks at once, so finishing the old fade first means a new change
		// never overlaps an old one.
		ObjectAnimator a = mObjectAnimators.get(id);
		
		// Example: setLine1("C") during a fade-out from "B" to "A" ends the fade-out, whose
		// callback sets "A" and tracks a fade-in; the loop ends that too, then "A" fades out and
		// "C" fades in.
		while (a != null) {
			// Removed before end() so any entry present afterwards can only be one the callbacks
			// added.
			mObjectAnimators.remove(id);
			a.end();
			// a fade-out's end callback may have started and tracked a fade-in
			a = mObjectAnimators.get(id);
		}
		
		String textStr = text == null ? "" : ToString.fromStrOrId(getContextNonNull(), text);
		
		if (TextUtils.isEmpty(textStr)) {
			// make the textView GONE
			if (animate == false) {
				textView.setVisibility(View.GONE);
				textView.setText("");
			} else {
				// The old text stays visible while it fades; it is cleared and hidden only when
				// the fade finishes.
				ObjectAnimator oa = ObjectAnimator.ofFloat(textView, View.ALPHA, 0.0f);
				oa.addListener(new AnimationHelper.AnimListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						textView.setText("");
						textView.setVisibility(View.GONE);
						mObjectAnimators.remove(id);
					}
				});
				oa.start();
				mObjectAnimators.put(id, oa);
			}
		} else {
			// make the textView VISIBLE
			if (animate == false) {
				textView.setVisibility(View.VISIBLE);
				// Alpha is reset because a finished fade-out leaves the view at 0.
				textView.setAlpha(1.0f);
				textView.setText(textStr);
			} else {
				// Change text using an animation
				if (!textView.getText().toString().equals(textStr)) {
					ObjectAnimator oa1 = ObjectAnimator.ofFloat(textView, View.ALPHA, 0.0f);
					final String fileTextStr = textStr;
					
					oa1.addListener(new AnimationHelper.AnimListener() {
						@Override
						public void onAnimationEnd(Animator animation1) {
							textView.setText(fileTextStr);
							textView.setVisibility(View.VISIBLE);
							
							// Second stage fades the new text back in; it replaces the fade-out in
							// the map so a later setText can end it.
							ObjectAnimator oa2 = ObjectAnimator.ofFloat(textView, View.ALPHA, 1.0f);
							oa2.addListener(new AnimationHelper.AnimListener() {
								@Override
								public void onAnimationEnd(Animator animation2) {
									mObjectAnimators.remove(id);
								}
							});
							oa2.start();
							mObjectAnimators.put(id, oa2);
						}
					});
					oa1.start();
					// Put after start(); the put inside the callback happens later, when the
					// fade-out finishes or is ended.
					mObjectAnimators.put(id, oa1);
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setAlpha(1.0f);
				}
			}
		}
	}

	private void showControl(@NonNull View view) {
		// The container may have been hidden by setModeNone.
		mControls.setVisibility(View.VISIBLE);
		
		final int nKids = mControls.getChildCount();

		for (int i=0; i < nKids; i++) {
			mControls.getChildAt(i).setVisibility(View.GONE);
		}
		
		// Leaves only the given view visible among the controls.
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Null-tolerant because lazily created controls may not exist yet.
	 */
	private static void setVisibility(@Nullable View v, int visibility) {
		if (v != null)
			v.setVisibility(visibility);
	}
}
