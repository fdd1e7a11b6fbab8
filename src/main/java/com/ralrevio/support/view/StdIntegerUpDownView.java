/*
 * Compound view that shows an integer between a down button and an up button. Each tap changes the
 * value by one, redraws the text and reports the new value to the listener if one is set. setValue
 * only redraws and does not call the listener.
 */
package com.ralrevio.support.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevio.support.R;

public class StdIntegerUpDownView extends LinearLayout {
    
    public interface Listener {
        void onChange(int newValue);
    }

    /**
     * No range is enforced; an up tap at Integer.MAX_VALUE wraps to Integer.MIN_VALUE under Java
     * int arithmetic.
     */
    private int mValue = 0;

    private TextView mText;
    
    @Nullable private Listener mListener;

    public StdIntegerUpDownView(Context context) {
        super(context);
        init(null, 0);
    }

    public StdIntegerUpDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public StdIntegerUpDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
    
    public int getValue() {
        return mValue;
    }
    
    /**
     * Does not notify the listener, so setting the value from code does not echo back through
     * onChange.
     */
    public void setValue(int val) {
        mValue = val;
        
        refreshView();
    }
    
    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflates into this view itself, so the ids below are found among this view's own
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.std_integer_up_down_view, this, /*attachToRoot*/ true);

        ImageButton downButton = (ImageButton) findViewById(R.id.siudv_down);
        
        downButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is updated before the listener runs, so the listener sees the display
                // already showing the new value.
                mValue--;
                refreshView();
                if (mListener != null) {
                    mListener.onChange(mValue);
                }
            }
        });

        ImageButton upButton = (ImageButton) findViewById(R.id.siudv_up);
        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mValue++;
                refreshView();
                if (mListener != null) {
                    mListener.onChange(mValue);
                }
            }
        });

        // Assigned last; refreshView depends on it, and the text keeps the layout's initial
        // content until the first setValue or tap.
        mText = (TextView) findViewById(R.id.siudv_text);
    }
    
    @SuppressLint("SetTextI18n")
    private void refreshView() {
        mText.setText(mValue + "");
    }
}
