/*
 * Renders a notification preview card: a fixed header string across the top, then a content area
 * with the time, the app icon, a title beside the icon and the body below it. showNotification
 * loads the icon and the shortened texts into the paints. setDark switches the text colors and
 * sets the flag that makes onDraw fill the content area black. onDraw works out every rectangle
 * from the canvas on each pass, and init must run from every constructor because it supplies the
 * header text and the fill color.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BSettingsNotif;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

/**
 * The notification view holder
 */
public class BSettingsNotifView extends RelativeLayout {
	/**
	 * A longer title is cut to this many characters plus "...", so a 20-character title becomes 15
	 * characters.
	 */
	private static final int MAX_TITLE_LEN = 12;
	/**
	 * The same rule applies to the body, so a 130-character body becomes its first 120 characters
	 * followed by "...".
	 */
	private static final int MAX_BODY_LEN = 120;
	
	@NonNull
	private final BBounds mContentBounds = new BBounds();
    
	@NonNull
	private final BBounds mNotifTxtBounds = new BBounds();
	
	@NonNull
	private final BTextPaint mNotifTxtPaint = new BTextPaint(2, 5);
    
	@NonNull
	private final BBounds mSelectionBounds = new BBounds();
	
	@NonNull
	private final Paint mFillSelectionPaint = new Paint();
    
	@NonNull
	private final BBounds mTimeBounds = new BBounds();
    
	@NonNull
	private final BTextPaint mTimePaint = new BTextPaint(2, 7).setWhite().setMaxTextSize(30);
    
	@NonNull
	private final BBounds mBodyBounds = new BBounds();
    
    @NonNull
	private final BTextPaint mBodyPaint = new BTextPaint(2, 4).setWhite().setMultiline(5).setMaxTextSize(30);

	@NonNull
	private final BBounds mIconBounds = new BBounds();
    private Drawable mIcon;
    
	@NonNull
	private final BBounds mTitleBounds = new BBounds();
    
	@NonNull
	private final BTextPaint mTitlePaint = new BTextPaint(2, 3);
	
	private String mNotifText;
	private boolean mDark = false;
	
	public BSettingsNotifView(@NonNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BSettingsNotifView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BSettingsNotifView(@NonNull Context context) {
		super(context);
		init(context);
	}

	/**
	 * Set the text color 
	 * 
	 * @param dark - true if dark
	 */
	public void setDark(boolean dark) {
		
		// The view background stays white in both modes. The dark look comes from the black
		// rectangle that onDraw fills under the content when mDark is set, which is why dark
		// selects white text.
		setBackgroundColor(Color.WHITE);
		
		if (dark) {
            mTitlePaint.setWhite();
            mBodyPaint.setWhite();
            mTimePaint.setWhite();
        } else {
            mTitlePaint.setBlack();
            mBodyPaint.setBlack();
            mTimePaint.setBlack();
        }
		
		mDark = dark;

		invalidate();
	}
	
    public void showNotification(@NonNull BSettingsNotif notification){
        mIcon = this.getContext().getResources().getDrawable(notification.getIcon());
        
        String title = notification.getTitle();
        if (title.length() > MAX_TITLE_LEN) {
        	title = title.substring(0, MAX_TITLE_LEN) + "...";
        }
        mTitlePaint.setText(title);
        
        String body = notification.getContent();
        if (body.length() > MAX_BODY_LEN) {
        	body = body.substring(0, MAX_BODY_LEN) + "...";
        }
        mBodyPaint.setText(body);
        
        mTimePaint.setText(notification.getTime().format("HH:mm"));
    }
	
	@Override
	protected void onDraw(@NonNull Canvas canvas) {

		// The header band is padded on three sides and fixed at 25 pixels tall, and its text
		// starts 80 pixels in.
		mContentBounds
			.set(canvas)
			.addPadd(5, 5, 5, 0)
			.setH(25);
		mNotifTxtBounds
			.set(mContentBounds);
		mNotifTxtPaint.setText(mNotifText);
		mNotifTxtBounds
			.setL(80)			
			.drawText(canvas, mNotifTxtPaint);
		
		// The content area is rebuilt from the full canvas and starts 5 pixels below the header,
		// so the dark fill spans the whole width before padding is applied.
		mContentBounds
			.set(canvas)
			.setT(mNotifTxtBounds.b() + 5);
				
		if (mDark){
			mSelectionBounds
				.set(mContentBounds)
				.drawFill(canvas, mFillSelectionPaint);			
		}
		
		mContentBounds
			.addPadd(5, 5, 5, 0);
		
		// A block is a fifth of the content width
		int block_height = mContentBounds.w() / 5;
			
		// With a padded content width of 400, a block is 80 pixels and the time column is 104
		// pixels wide; the icon reuses both sizes.
		int time_width = (int) (block_height * 1.3);
		mTimeBounds
				.set(mContentBounds)
				.setW(time_width)				
				.drawText(canvas, mTimePaint);
			
		// Add the icon
		if (mIcon != null) {
			// The title and body below are placed from mIconBounds even when no icon is set, so
			// they use whatever rectangle it last held.
			mIconBounds					
					.set(mContentBounds)
					.setT(65)
					.setH(block_height)
					.setW(time_width)
					.drawDrawable(canvas, mIcon);
		}
		
		// Add the title
		mTitleBounds
			.set(mContentBounds)
			.setL(mIconBounds.r() + 5 )
			.setH(block_height)
			.drawText(canvas, mTitlePaint);
		
		// Add the body of the message
		mBodyBounds
			.set(mContentBounds)
			.setT(mIconBounds.b() + 5)
			.drawText(canvas, mBodyPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width  = MeasureSpec.getSize(widthMeasureSpec);
		// The height is fixed at 180 whatever the parent offers; only the width follows the
		// measure spec.
		int height = 180;

		setMeasuredDimension(width, height);
	}

	private void init(@NonNull Context context) {			
		
		mNotifText = context.getString(R.string.ba_notif_header_title);
		
		mFillSelectionPaint.setColor(Color.BLACK);				
	}
	
}
