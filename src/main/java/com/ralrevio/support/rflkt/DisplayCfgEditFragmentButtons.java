/*
 * Shows the device's button image with up to five buttons around it, each labelled with the
 * function assigned to its position in the configuration's button settings. refresh maps each
 * on-screen button to a numeric position for the device type, shows that position's function and
 * stores the position as the view's tag. A click reads that tag back, refuses buttons whose
 * current function is hardware-bound, and otherwise opens a picker; the chosen function is
 * written, saved through the data store and shown again.
 */
package com.ralrevio.support.rflkt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.support.R;
import com.ralrevio.support.view.UserRequest;

public class DisplayCfgEditFragmentButtons extends DisplayCfgEditFragment {

	private Button mButtonTopLeft;
	private Button mButtonTopRight;
	private Button mButtonBottomLeft;
	private Button mButtonBottomRight;
	private Button mButtonCenter;

	// LISTENERS

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag set by refresh is the position used both to read the current function and to
			// write the new one.
			final int buttonPosition = (Integer) v.getTag();

			final DisplayConfiguration displayConfiguration = getDisplayConfiguration();

			final DisplayButtonFunction existingFunction = DisplayButtonFunction.fromString(displayConfiguration.getButtonCfg().getButtonFunction(buttonPosition));

			final DisplayCfgType displayConfigurationType = getDisplayConfigurationType();

			// A hardware function cannot be reassigned, so only a message is shown.
			if (existingFunction != null && existingFunction.isHardware()) {
				UserRequest.showMessage(getActivity(), 0, R.string.display_dlg_locked_button_title, R.string.display_dlg_locked_button_desc);

			} else {
				// The picker is told whether the slot is already assigned; an onSelect with null
				// clears the slot.
				boolean hasExistingFunction = existingFunction != null;

				DisplayButtonFunctionDlg.requestDisplayButtonFunction(v.getContext(), displayConfigurationType, hasExistingFunction, new DisplayButtonFunctionDlg.Listener() {

					@Override
					public void onSelect(DisplayButtonFunction buttonFunction) {
						if (buttonFunction != null) {
							displayConfiguration.getButtonCfg().setButtonFunction(buttonPosition, buttonFunction.toString());

						} else {
							displayConfiguration.getButtonCfg().setButtonFunction(buttonPosition, null);
						}

						// Each choice is saved at once, and refresh then redraws every button's
						// label and icon.
						getDisplayConfigurationDataStore().saveConfiguration(displayConfiguration);
						refresh();
					}

				});
			}
		}

	};

	// OVERRIDDEN METHODS

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.display_cfg_edit_fragment_buttons, null);

		// assign button views
		mButtonTopLeft = (Button) rootView.findViewById(R.id.dcefb_topleft);
		mButtonTopRight = (Button) rootView.findViewById(R.id.dcefb_topright);
		mButtonBottomLeft = (Button) rootView.findViewById(R.id.dcefb_bottomleft);
		mButtonBottomRight = (Button) rootView.findViewById(R.id.dcefb_bottomright);
		mButtonCenter = (Button) rootView.findViewById(R.id.dcefb_center);

		final DisplayCfgType displayConfigurationType = getDisplayConfigurationType();
		// Timex buttons get no click listener, so they can never open the picker.
		if (displayConfigurationType.isTimex()) {
			mButtonTopLeft.setEnabled(false);
			mButtonTopRight.setEnabled(false);
			mButtonBottomLeft.setEnabled(false);
			mButtonBottomRight.setEnabled(false);
			mButtonCenter.setEnabled(false);
			
		} else {
			mButtonTopLeft.setOnClickListener(mOnClickListener);
			mButtonTopRight.setOnClickListener(mOnClickListener);
			mButtonBottomLeft.setOnClickListener(mOnClickListener);
			mButtonBottomRight.setOnClickListener(mOnClickListener);
			mButtonCenter.setOnClickListener(mOnClickListener);
		}

		ImageView imageView = (ImageView) rootView.findViewById(R.id.dcefb_image);
		imageView.setImageBitmap(getButtonImage());

		// The center button is hidden for Rflkt and Timex but is still filled in and tagged by
		// refresh.
		if (displayConfigurationType.isRflkt() || displayConfigurationType.isTimex())
			mButtonCenter.setVisibility(View.GONE);

		// This runs before the view is returned, so every button has its position tag before any
		// click can arrive.
		refresh();

		return rootView;
	}

	// PRIVATE METHODS

	private void refresh() {
		// The top and center positions are the same for every type, while bottom left and bottom
		// right swap: for ECHO and RFLKT bottom left reads position 8, for TIMEX it reads 4.
		final DisplayConfiguration displayConfiguration = getDisplayConfiguration();
		final DisplayCfgType displayConfigurationType = getDisplayConfigurationType();

		final int buttonTopLeft = 2;
		final int buttonTopRight = 1;
		final int buttonCenter = 16;
		int buttonBottomLeft;
		int buttonBottomRight;

		switch (displayConfigurationType) {
		case ECHO:
		case RFLKT:
			buttonBottomLeft = 8;
			buttonBottomRight = 4;
			break;
		case TIMEX:
			buttonBottomLeft = 4;
			buttonBottomRight = 8;
			break;
		default:
			// Any other type throws, matching the image switch in DisplayCfgEditActivity.
			throw new AssertionError(displayConfigurationType);
		}

		final DisplayButtonFunction functionTopLeft = DisplayButtonFunction.fromString(displayConfiguration.getButtonCfg().getButtonFunction(buttonTopLeft));
		final DisplayButtonFunction functionTopRight = DisplayButtonFunction.fromString(displayConfiguration.getButtonCfg().getButtonFunction(buttonTopRight));
		final DisplayButtonFunction functionBottomLeft = DisplayButtonFunction.fromString(displayConfiguration.getButtonCfg().getButtonFunction(buttonBottomLeft));
		final DisplayButtonFunction functionBottomRight = DisplayButtonFunction.fromString(displayConfiguration.getButtonCfg().getButtonFunction(buttonBottomRight));
		final DisplayButtonFunction functionCentre = DisplayButtonFunction.fromString(displayConfiguration.getButtonCfg().getButtonFunction(buttonCenter));

		// Icons sit on the side facing the screen edge: left for the left buttons, right for the
		// right buttons and on top for the center button.
		mButtonTopLeft.setText(DisplayValueResourceMapper.toString(getActivity(), functionTopLeft, displayConfigurationType));
		mButtonTopLeft.setCompoundDrawablesWithIntrinsicBounds(DisplayValueResourceMapper.toIcon(functionTopLeft), 0, 0, 0);
		mButtonTopLeft.setTag(buttonTopLeft);
		mButtonTopLeft.setTag(buttonTopLeft);

		mButtonTopRight.setText(DisplayValueResourceMapper.toString(getActivity(), functionTopRight, displayConfigurationType));
		mButtonTopRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, DisplayValueResourceMapper.toIcon(functionTopRight), 0);
		mButtonTopRight.setTag(buttonTopRight);

		mButtonBottomLeft.setText(DisplayValueResourceMapper.toString(getActivity(), functionBottomLeft, displayConfigurationType));
		mButtonBottomLeft.setCompoundDrawablesWithIntrinsicBounds(DisplayValueResourceMapper.toIcon(functionBottomLeft), 0, 0, 0);
		mButtonBottomLeft.setTag(buttonBottomLeft);

		mButtonBottomRight.setText(DisplayValueResourceMapper.toString(getActivity(), functionBottomRight, displayConfigurationType));
		mButtonBottomRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, DisplayValueResourceMapper.toIcon(functionBottomRight), 0);
		mButtonBottomRight.setTag(buttonBottomRight);

		mButtonCenter.setText(DisplayValueResourceMapper.toString(getActivity(), functionCentre, displayConfigurationType));
		mButtonCenter.setCompoundDrawablesWithIntrinsicBounds(0, DisplayValueResourceMapper.toIcon(functionCentre), 0, 0);
		mButtonCenter.setTag(buttonCenter);
	}

}
