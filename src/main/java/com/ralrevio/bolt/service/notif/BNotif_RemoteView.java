/*
 * Custom View that draws one remote notification. It puts an icon and a title that can wrap onto a
 * second line at the top, then a separator bar, then as many content lines as fit in the remaining
 * height. refreshView must be called first: it stores the notification, the dark or light scheme
 * and the live flag, sets the colours and asks for a redraw. Until then onDraw draws nothing.
 * After each draw, getTotalHeight reports the bottom of the last content box. setMenuItemHeight
 * can fix the measured height.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

public class BNotif_RemoteView extends View {

    /**
     * Pixel sizes used by the layout. A content row advances by CONTENT_LINE_H (28) but its text
     * box is only CONTENT_LINE_TEXT_H (22) high.
     */
    private static final int PAD = 10;
    private static final int ICON_W = 30;
    private static final int CONTENT_LINE_H = 28;
    private static final int CONTENT_LINE_TEXT_H = 22;

    private static final int TITLE_LINE_TEXT_H = 26;

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // VARS
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private BNotif_Remote mBNotif;
    private boolean mIsDark;
    private boolean mIsLive;

    /**
     * Set only at the end of onDraw. It stays 0 until the first full draw has happened.
     */
    private int mTotalHeight;

    /**
     * Both bounds objects are reused on every onDraw call instead of being created during drawing.
     * mBounds is reset with set() before each section.
     */
    @NonNull
    private final BBounds mDrawableBounds = new BBounds();
    @NonNull
    private final BBounds mBounds = new BBounds();

    @NonNull
    private final BTextPaint mTitleTextPaint;
    @NonNull
    private final BTextPaint mContentTextPaint;
    @NonNull
    private Paint mPaint;

    /**
     * When this is non-null, onMeasure uses it as the exact height. When it is null, normal View
     * measuring applies.
     */
    @Nullable
    private Integer mHeightPx;


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public BNotif_RemoteView(@NonNull Context context) {
        super(context);

        // The content paint starts at the title's text size. onDraw sets its size again on every
        // pass, depending on how much height is available.
        mTitleTextPaint = new BTextPaint(4, 7).setSingleLine().setFixedTextSize(TITLE_LINE_TEXT_H).setUseEllipses(false).wordSplit(true);
        mContentTextPaint = new BTextPaint(3, 7).setSingleLine().setFixedTextSize(TITLE_LINE_TEXT_H).setUseEllipses(false).wordSplit(true);
        mPaint = new Paint();
    }

    public BNotif_RemoteView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        mTitleTextPaint = new BTextPaint(4, 7).setSingleLine().setFixedTextSize(TITLE_LINE_TEXT_H).setUseEllipses(false).wordSplit(true);
        mContentTextPaint = new BTextPaint(3, 7).setSingleLine().setFixedTextSize(TITLE_LINE_TEXT_H).setUseEllipses(false).wordSplit(true);
        mPaint = new Paint();
    }

    public BNotif_RemoteView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mTitleTextPaint = new BTextPaint(4, 7).setSingleLine().setFixedTextSize(TITLE_LINE_TEXT_H).setUseEllipses(false).wordSplit(true);
        mContentTextPaint = new BTextPaint(3, 7).setSingleLine().setFixedTextSize(TITLE_LINE_TEXT_H).setUseEllipses(false).wordSplit(true);
        mPaint = new Paint();
    }

    public int getTotalHeight() {
        return mTotalHeight;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // API
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public void refreshView(@NonNull BNotif_Remote bNotif, boolean isDark, boolean isLive) {
        mBNotif = bNotif;
        mIsDark = isDark;
        mIsLive = isLive;

        // The background, the separator paint and both text paints are always switched together,
        // so the text always contrasts with the background.
        setBackgroundColor(mIsDark ? Color.BLACK : Color.WHITE);

        mPaint.setColor(mIsDark ? Color.WHITE : Color.BLACK);

        if (mIsDark) {
            mTitleTextPaint.setWhite();
            mContentTextPaint.setWhite();
        } else {
            mTitleTextPaint.setBlack();
            mContentTextPaint.setBlack();
        }

        // Schedules onDraw. Without this call a new notification or colour scheme would not appear
        // until some other redraw happened.
        invalidate();
    }

    public void setMenuItemHeight(int heightPx) {
        mHeightPx = heightPx;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Override - View
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        //@formatter:off
        if (mBNotif == null) {
            return; // Not initialized yet
        }
        // The padded area shared by all sections. Three sides get PAD and one gets 0.
        mDrawableBounds.set(canvas)
        					   .addPadd(PAD, PAD, PAD, 0); 
        final int w = mDrawableBounds.w();
        // TITLE
        		   mBounds.set(mDrawableBounds)
        		   					.setW(ICON_W, true)
        		   					.setH(TITLE_LINE_TEXT_H, false);
        		   // The icon box is ICON_W wide and one title line high.
        		   mBounds.drawDrawable(canvas, mBNotif.getIcon(mIsDark));
        mTitleTextPaint.setUseEllipses(false);
        		   // The first title line leaves ICON_W + PAD for the icon. With a padded width of
        		   // 200 it gets 200 - 30 - 10 = 160 px. Ellipses are off so that the text that
        		   // does not fit is kept rather than cut.
        		   mBounds.set(mDrawableBounds)
		   					.setW(w - ICON_W - PAD, false)
		   					.setH(TITLE_LINE_TEXT_H, false);
        mTitleTextPaint.setText(mBNotif.getTitle());
        		   mBounds.drawText(canvas, mTitleTextPaint);
        // Text that did not fit on the first title line. If there is any, it is drawn once more,
        // ICON_W + 1 lower and across the full width, with ellipses on this final title line.
        String line = mBounds.getAutoFitTextData().getTrimmedText();
        if (line != null) {
        	mTitleTextPaint.setUseEllipses(true);
    		   mBounds.addT(ICON_W + 1, false)
			   			.setW(w);
            mTitleTextPaint.setText(line);
    		   mBounds.drawText(canvas, mTitleTextPaint);
        }
        
        // LINE
              mBounds.setT(mBounds.b() + 5)
			   				 .setH(2)
			   				 .setW(w);
		   mBounds.drawFill(canvas, mPaint);

		   // CONTENT
		   int t = mBounds.b() + 10;
		   mBounds.set(mDrawableBounds)
		   					.setT(t, true);
		   int availH = mBounds.h();
		   // The number of content rows that fit. For example, 90 px available gives floor(90 /
		   // 28) = 3 rows. 20 px available gives 0, so the single-row branch shrinks the text to
		   // 20 px instead of drawing nothing.
		   int lines = (int) Math.floor(availH * 1.0 / CONTENT_LINE_H);
		   if (lines == 0) {
			   mBounds.setH(availH, false);
			   mContentTextPaint.setFixedTextSize(availH);
		   	lines = 1;
		   } else {
	           mBounds.setH(CONTENT_LINE_TEXT_H, false);
	           mContentTextPaint.setFixedTextSize(TITLE_LINE_TEXT_H);
		   }  
           String text0 = mBNotif.getContent0(mIsLive);
           String text1 = mBNotif.getContent1(mIsLive);

		   mContentTextPaint.setText(text0);
		   
		   // Only the last row gets ellipses. Earlier rows hand their leftover text to the next
		   // row, and when getContent0's text is used up, getContent1 follows. The loop ends early
		   // once both are exhausted.
		   for (int i = 0; i < lines; i++) {
		       mContentTextPaint.setUseEllipses(i == lines - 1);
			   mBounds.drawText(canvas, mContentTextPaint);
			   
		       line = mBounds.getAutoFitTextData().getTrimmedText();
		       if ((line == null) && (text1 == null)) {
		    	   break;
		       }
		       // Continue with the overflow of the current text first, then with the second content
		       if (line != null) {
		           text0 = line;
		       } else {
		           text0 = text1;
		           text1 = null;
		       }
						
				mContentTextPaint.setText(text0);
			   // Moves the box down one row pitch (28 px) for the next line.
			   mBounds.addT(CONTENT_LINE_H, false);
		   }
        
        mTotalHeight = mBounds.b();
        
        //@formatter:on
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed height ignores the height spec but takes the width from the spec's size.
        if (mHeightPx != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, mHeightPx);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
