package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

/**
 * Draws a fixed-height menu header: the text is centred in upper case, with a 3 px black bar on
 * each side filling the width up to a small gap. onDraw measures the drawn text width and derives
 * both bars from it, and onMeasure fixes the height at 30 px.
 */
public class BMenuHeaderView extends View {
	@NonNull
	private final BBounds bounds = new BBounds();

	@NonNull
	private final BTextPaint txtPaint = new BTextPaint(4, 3);
	
	@NonNull
	private final BBounds contentBounds = new BBounds();
	
	@NonNull
	private final Paint linePaint = new Paint();
	
	
	public BMenuHeaderView(@NonNull Context context) {
		super(context);
		init();
	}

	public BMenuHeaderView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BMenuHeaderView(@NonNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		linePaint.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		contentBounds.set(canvas).addPadd(0, 4, 0, 5);
		
        final int h = contentBounds.h();
        final int w = contentBounds.w();
		
    	bounds.set(contentBounds).drawText(canvas, txtPaint);
    	int textWidth = bounds.tw();
        
        int adj = 5;
        // Each bar gets half the width left beside the text, minus a 5 px gap. For example, w =
        // 200 and textWidth = 60 give 65.
        final int widthEitherSideOfText = (w - textWidth) / 2 - adj;
		int lineY = (h - 3) / 2;
		bounds
			.set(contentBounds)
			.setW(widthEitherSideOfText)
			.addT(lineY)
			.setH(3)
			.drawFill(canvas, linePaint);
		
		// The right bar starts after the left bar, both 5 px gaps and the text. In the example
		// that is 65 + 10 + 60 = 135, so it ends exactly at 200.
		adj = 10;
		bounds
			.set(contentBounds)
			.addL(widthEitherSideOfText + adj + textWidth)
			.setW(widthEitherSideOfText)
			.addT(lineY)
			.setH(3)
			.drawFill(canvas, linePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored; the width is taken from the spec and the height is always 30
		// px.
		final int h = 30;
		setMeasuredDimension(w, h);
	}
	

	public void setText(@NonNull String text) {
		txtPaint.setText(text.toUpperCase());
	}
	
}
