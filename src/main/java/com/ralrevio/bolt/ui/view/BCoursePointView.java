/*
 * Renders one course-point row. At the left is a turn icon above the distance with its unit. A
 * vertical line at x = 70 separates that column from the instruction text on the right. Optional
 * dividers run along the top and bottom. updateValues and setDistance fill the text paints and the
 * icon, then invalidate the view. onDraw then lays everything out from the canvas height. setWhite
 * and setBlack recolour all paints and record the theme in mInverted, so an icon created later by
 * updateValues is inverted to match.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BDrawable;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.stdworkout.StdFormatter;

public class BCoursePointView extends View {

	@NonNull
	private final BBounds mIconBounds = new BBounds();
	
	@Nullable
	private BDrawable mIconDrawable;

	@Nullable
	private CoursePoint.Type mType;

	/**
	 * Both dividers start on; setTopDivider and setBottomDivider only change these flags.
	 */
	private boolean mShowTopDivider = true;
	private boolean mShowBottomDivider = true;
	private boolean mInverted;

	@NonNull
	private final Path mLinePath = new Path();
	@NonNull
	private final Paint mLinePaint = new Paint();
	
	@NonNull
	private final BBounds mUnitBounds = new BBounds();
	@NonNull
	private final BTextPaint mUnitText = new BTextPaint(3, 1).setFixedTextSize(16);

	@NonNull
	private final BBounds mDistanceBounds = new BBounds();
	@NonNull
	private final BTextPaint mDistanceText = new BTextPaint(3, 1);

	@NonNull
	private final BBounds mExitBounds = new BBounds();
	@NonNull
	private final BTextPaint mExitText = new BTextPaint(3, 3).setFixedTextSize(16);

	@NonNull
	private final BBounds mInstructionBounds = new BBounds();
	@NonNull
	private final BTextPaint mInstructionText = new BTextPaint(3, 3).setMaxTextSize(30);

	/**
	 * Defaults to an OTHER point at 0 m with no instruction and no exit.
	 */
	public BCoursePointView(@NonNull Context context) {
		this(context, CoursePoint.Type.OTHER, 0, null, null);
	}

	public BCoursePointView(Context context, @NonNull CoursePoint.Type type, double distanceM, @Nullable String instruction, @Nullable String exit) {
		super(context);

		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2);
		
		mInstructionText.setMultiline();
		
		updateValues(type, distanceM, instruction, exit);
		setDistance(distanceM);
		// Every new view starts in the black theme, which leaves mInverted true.
		setBlack();
	}
	
	public void setWhite() {
		setBackgroundColor(Color.WHITE);
		mInstructionText.setBlack();
		mDistanceText.setBlack();
		mExitText.setBlack();
		mLinePaint.setColor(Color.BLACK);
		mUnitText.setBlack();
		mInverted = false;

		if (mIconDrawable != null)
			mIconDrawable.setInverted(false);
	}

	public void setBlack() {
		setBackgroundColor(Color.BLACK);
		mInstructionText.setWhite();
		mDistanceText.setWhite();
		mExitText.setWhite();
		mUnitText.setWhite();
		mLinePaint.setColor(Color.WHITE);
		mInverted = true;

		if (mIconDrawable != null)
			mIconDrawable.setInverted(true);
	}
	
	public void updateValues(@NonNull CoursePoint.Type type, double distanceM, @Nullable String instruction, @Nullable String exit) {
		// The bitmap is decoded only when the type changes, and the new drawable takes the current
		// theme's inversion.
		if (mType != type) {
			final int resourceId = coursePointTypeResourceId(type);
			final Resources resources = getResources();
			final Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
			mIconDrawable = new BDrawable(new BitmapDrawable(resources, bitmap));
			mIconDrawable.setInverted(mInverted);
			mType = type;
		}

		final String fixedExit;
		if ((exit != null) && (exit.length() > 1)) {
			// Only single-character exits are displayed
			fixedExit = null;
		} else {
			fixedExit = exit;
		}

		mInstructionText.setText(instruction);
		mExitText.setText(fixedExit);
		setDistance(distanceM);
		invalidate();
	}

	public void setDistance(double distanceM) {
		
		final int unitNameResourceId;
		
		// Picks one of two unit ids for each unit system, switching at a magnitude of 1000 in the
		// user's unit. In metric, 999 m keeps the second id, while 1000 m or -1000 m uses the
		// first. The imperial test is made on the value converted to feet.
		if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
			if ((distanceM >= 1000.0) || (distanceM <= -1000.0)) {
				unitNameResourceId = 11;
			} else {
				unitNameResourceId = 20;
			}
		} else {
			double distanceFt = Distance.m_to_ft(distanceM);
			if ((distanceFt >= 1000.0) || (distanceFt <= -1000.0)) {
				unitNameResourceId = 12;
			} else {
				unitNameResourceId = 21;
			}
		}
		
		final Context context = getContext();
		
		// The same unit id drives both the label and the formatter, so the number and its unit
		// always agree.
		mUnitText.setText(CruxUnitsUtils.getString(context, unitNameResourceId));
		mDistanceText.setText(StdFormatter.get().fmtDistance(distanceM, unitNameResourceId));
		
		invalidate();
	}

	/**
	 * Takes effect on the next draw; no invalidate is issued here.
	 */
	public void setBottomDivider(boolean value) {
		mShowBottomDivider = value;
	}

	public void setTopDivider(boolean value) {
		mShowTopDivider = value;
	}

	@Override
	protected final void onDraw(@NonNull Canvas canvas) {
		final int tinyMod;
		final int tinyYAdj;
		final int canvasWidth = canvas.getWidth();
		final int canvasHeight = canvas.getHeight();

		// Canvases 70 px high or smaller move the icon down 4 px, move the distance up 4 px, and
		// add 6 px top padding to the distance text.
		if (canvasHeight <= 70) {
			tinyMod = 6;
			tinyYAdj = 4;
		} else {
			tinyMod = 0;
			tinyYAdj = 0;
		}
		
		if (mShowBottomDivider) {
			mLinePath.reset();
			// The bottom divider runs along y = canvasHeight and the top one along y = 1.
			mLinePath.moveTo(0, canvasHeight);
			mLinePath.lineTo(canvasWidth, canvasHeight);
			canvas.drawPath(mLinePath, mLinePaint);
		}
		
		if (mShowTopDivider) {
			mLinePath.reset();
			mLinePath.moveTo(0, 1);
			mLinePath.lineTo(canvasWidth, 1);
			canvas.drawPath(mLinePath, mLinePaint);
		}
		
		// The column separator is always drawn at x = 70, inset 4 px from the top and the bottom.
		mLinePath.reset();
		mLinePath.moveTo(70, 4);
		mLinePath.lineTo(70, canvasHeight - 4);
		canvas.drawPath(mLinePath, mLinePaint);

		// Offsets the icon and distance vertically relative to a 70 px block. A 100 px canvas
		// gives 15, a 70 px canvas gives 0, and a 60 px canvas gives -5.
		final int canvasCenterY = (canvasHeight - 70) / 2;

		// Without an icon the bounds are zeroed, so the exit text placed inside them gets no area.
		if (mIconDrawable != null)
			mIconBounds.set(19, 3 + canvasCenterY + tinyYAdj, 34, 32).drawDrawable(canvas, mIconDrawable);
		else
			mIconBounds.set(0, 0, 0, 0);
		
		// The exit character is drawn over the icon only for roundabout types, and only when a
		// single-character exit was kept.
		if ((mType != null) && mType.isRoundabout() && (mExitText.getText() != null)) {
			mExitBounds.set(mIconBounds).addPadd(0, 0, 1, 0).drawText(canvas, mExitText);
			// The exit text is drawn a second time, one pixel to the right.
			mExitBounds.setL(mExitBounds.l() + 1).drawText(canvas, mExitText);
		}
		
		final String distanceText = mDistanceText.getText();
		final String unitText = mUnitText.getText();
		
		mDistanceBounds.set(5, canvasCenterY + 38 - tinyYAdj, 60, 27);
		
		if ((distanceText != null) && (unitText != null)) {
			// The unit is fitted first, and its text width plus 1 px is taken off the right of the
			// distance box. The distance number is then fitted into the rest.
			mUnitBounds.set(mDistanceBounds);
			mUnitBounds.fitTextSL(mUnitText, unitText);
			
			final int unitsTextWidth = mUnitBounds.tw();
			
			mDistanceBounds.addPadd(0, 0, unitsTextWidth + 1, 0);
			mDistanceBounds.fitTextSL(mDistanceText, distanceText);
			
			// The leftover width is split evenly to centre the number. For example, with a 39 px
			// area and a 25 px number, 14 px is left over, giving 7 px on each side. The unit is
			// then placed starting at the number's right edge.
			final int unusedW = mDistanceBounds.w() - mDistanceBounds.tw();
			final int padding = unusedW / 2;
			mDistanceBounds.addPadd(padding, tinyMod, padding, 0);
			
			mUnitBounds.setL(mDistanceBounds.r(), true);
			mUnitBounds.drawText(canvas, mUnitText);
		}
		
		// The distance is drawn even when there is no unit text; it then uses the unshrunk box.
		mDistanceBounds.drawText(canvas, mDistanceText);

		// The instruction fills the whole canvas right of the x = 70 separator, inset 4 px at the
		// sides and bottom and 8 px at the top.
		mInstructionBounds.set(canvas).setL(70).addPadd(4, 8, 4, 4).drawText(canvas, mInstructionText);
	}
	
	/**
	 * Several types share an image, such as the map_other and roundabout images. Any value not
	 * listed falls through to map_other.
	 */
	private static int coursePointTypeResourceId(@NonNull CoursePoint.Type type) {
		
		switch (type) {
		case OTHER:          return R.drawable.map_other; 
		case CONTINUE:		 return R.drawable.map_continue; 
		case SLIGHT_RIGHT:	 return R.drawable.map_slight_right; 
		case RIGHT:			 return R.drawable.map_right; 
		case SHARP_RIGHT:	 return R.drawable.map_sharp_right; 
		case U_TURN:		 return R.drawable.map_other; 
		case SLIGHT_LEFT:	 return R.drawable.map_slight_left; 
		case LEFT:			 return R.drawable.map_left; 
		case SHARP_LEFT:	 return R.drawable.map_sharp_left; 
		case DEPART:		 return R.drawable.map_other; 
		case ARRIVE:		 return R.drawable.map_finish_square;
		case ROUNDABOUT:	 return R.drawable.map_roundabout; 
		case ROUNDABOUT_LEFT:return R.drawable.map_roundabout; 
		case ROUNDABOUT_RIGHT:return R.drawable.map_roundabout; 
		case WAY_POINT:		 return R.drawable.map_other; 
		case WARNING:		 return R.drawable.map_warning;
		case SUMMIT:         return R.drawable.map_summit;
		case VALLY:          return R.drawable.map_valley;
		case WATER:          return R.drawable.map_water;
		case FOOD:           return R.drawable.map_food;
		case FIRST_AID:      return R.drawable.map_first_aid; 
		case CLIMB_4TH_CAT:  return R.drawable.map_4th_category;
		case CLIMB_3RD_CAT:  return R.drawable.map_3rd_category;
		case CLIMB_2ND_CAT:  return R.drawable.map_2nd_category;
		case CLIMB_1ST_CAT:  return R.drawable.map_1st_category;
		case CLIMB_HORS_CAT: return R.drawable.map_hors_category;
		case SPINT:          return R.drawable.map_sprint; 
		}
		
		return R.drawable.map_other; 
	}
}
