/*
 * TextView that applies a typeface registered in StdTypefaces, either from the StdTypeface XML
 * attribute at inflation or later through setStdTypeface. The attribute is skipped in the layout
 * editor. A typeface must be registered before a view using the attribute is inflated, or
 * StdTypefaces.get throws.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrevio.support.R;

/**
 * A std TextView.
 * <p/>
 * Use StdTypeface to change typefaces.
 */
public class StdTextView extends TextView {

	public StdTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public StdTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public StdTextView(@NonNull Context context) {
		super(context);
		init(null, 0);
	}

	/**
	 * Throws AssertionError through StdTypefaces.get if no typeface was registered for this key.
	 */
	public void setStdTypeface(@NonNull StdTypefaces.StdTypeface stdTypeface) {
		Typeface typeface = StdTypefaces.get(stdTypeface);
		setTypeface(typeface);
	}

	private void init(@Nullable AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StdTextView, defStyle, 0);
            if (!isInEditMode()) {
                // -1 is the default when the attribute is absent; no StdTypeface uses code -1, so
                // fromCode returns null and the typeface is left as is.
                int typefaceCode = a.getInt(R.styleable.StdTextView_StdTypeface, -1);
                StdTypefaces.StdTypeface stdTypeface = StdTypefaces.StdTypeface.fromCode(typefaceCode);
                if (stdTypeface != null) {
                    setStdTypeface(stdTypeface);
                }
            }
			// Recycled whether or not edit mode skipped the lookup.
			a.recycle();
		}
	}
}
