/*
 * Minimal activity whose only content is a text view reading UNIT TEST, set in onCreate, with no
 * other state or behavior.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class StdUnitTestActivity extends Activity {

    /**
     * The fixed text is not meant for translation, so the lint warning is suppressed.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView = new TextView(this);
        textView.setText("UNIT TEST");
        setContentView(textView);
    }

}
