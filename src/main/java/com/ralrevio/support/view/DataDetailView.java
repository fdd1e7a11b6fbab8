/*
 * Compound view that inflates data_detail_view into itself and shows an icon, a name and a value.
 * Every constructor goes through init, which looks up the three child views and then fills them
 * from the DataDetailView styleable attributes dataImage, dataName and dataValue, so the initial
 * content can be set in XML.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevio.support.R;

public class DataDetailView extends RelativeLayout {

	private ImageView mIcon;
	private TextView mName;
	private TextView mValue;

	public DataDetailView(@NonNull Context context) {
		super(context);
		init(null, 0);
	}

	public DataDetailView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public DataDetailView(@NonNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(@Nullable AttributeSet attrs, int defStyle) {
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.data_detail_view, this, true);

		mIcon = (ImageView) findViewById(R.id.imageView_data_icon);
		mName = (TextView) findViewById(R.id.textView_data_name);
		mValue = (TextView) findViewById(R.id.textView_data_value);

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DataDetailView, defStyle, 0);

		// With no attributes, or when one is missing, the getter returns null, which leaves that
		// child empty.
		setIcon(a.getDrawable(R.styleable.DataDetailView_dataImage));
		setName(a.getString(R.styleable.DataDetailView_dataName));
		setValue(a.getString(R.styleable.DataDetailView_dataValue));

		// The TypedArray is recycled only after all three reads and must not be used afterwards.
		a.recycle();
	}

	public void setIcon(@Nullable Drawable drawable) {
		mIcon.setImageDrawable(drawable);
	}

	public void setName(String nameString) {
		mName.setText(nameString);
	}
	
	/**
	 * The int is a string resource id, not a number to show; an id with no matching resource
	 * throws Resources.NotFoundException.
	 */
	public void setName(int nameInt) {
		mName.setText(nameInt);
	}

	public void setValue(String valueString) {
		mValue.setText(valueString);
	}
	
	/**
	 * Like setName(int), valueInt must be a string resource id.
	 */
	public void setValue(int valueInt) {
		mValue.setText(valueInt);
	}
}
