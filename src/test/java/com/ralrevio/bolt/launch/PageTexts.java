package com.ralrevio.bolt.launch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the page shows as text: the text views, and the texts the page's own views draw. */
final class PageTexts {

    private PageTexts() {
    }

    /** The texts the page shows. */
    static List<String> of(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof ViewGroup) && view.getWidth() > 0 && view.getHeight() > 0) {
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }

                @Override
                public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                    texts.add(text.subSequence(start, end).toString());
                }

                @Override
                public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                    texts.add(new String(text, index, count));
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
