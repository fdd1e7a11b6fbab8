package com.ralrevio.bolt.service.notif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.log.ToString;

@SuppressLint("ViewConstructor")
public class BNotifView_2Line extends BNotifView {

    private static final int FONT_TYPE = 4;

    @NonNull
    private final BBounds mLine1Bounds = new BBounds();
    @NonNull
    private final BTextPaint mLine1Paint;

    @NonNull
    private final BBounds mLine2Bounds = new BBounds();
    @NonNull
    private final BTextPaint mLine2Paint;

    // Line 1 takes up a proportion of the notif determined by mLine1Weight
    private float mLine1Weight = 0.5f;

    public BNotifView_2Line(
            @NonNull Context context,
            @NonNull Object titlePrompt,
            @NonNull Object message) {
        super(context);

        mLine1Paint = new BTextPaint(FONT_TYPE, 3).setWhite();

        mLine2Paint = new BTextPaint(FONT_TYPE, 3).setWhite();

        setLine1_Text(titlePrompt);
        setLine2_Text(message);
    }

    @NonNull
    public BNotifView_2Line setLine1_Multiline() {
        mLine1Paint.setMultiline();
        invalidate();
        return this;
    }

    @NonNull
    public BNotifView_2Line setLine1_Text(@NonNull Object obj) {
        return setLineX_Text(mLine1Paint, obj);
    }

    /**
     * Both 0 and 1 are accepted. Anything outside [0, 1] throws IllegalArgumentException and
     * leaves the old weight in place.
     */
    @NonNull
    public BNotifView_2Line setLine1_Weight(float line1Weight) {
        if (line1Weight < 0.0f || line1Weight > 1.0f)
            throw new IllegalArgumentException("invalid weight arg " + line1Weight);
        mLine1Weight = line1Weight;
        return this;
    }

    @NonNull
    public BNotifView_2Line setLine2_MaxTextSize(int sizePx) {
        mLine2Paint.setMaxTextSize(sizePx);
        invalidate();
        return this;
    }

    @NonNull
    public BNotifView_2Line setLine2_Multiline() {
        mLine2Paint.setMultiline();
        invalidate();
        return this;
    }

    public BNotifView_2Line setLine2_Text(@NonNull Object obj) {
        return setLineX_Text(mLine2Paint, obj);
    }

    @Override
    protected void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds bounds) {
        float height = bounds.h();
        int line1Height = (int) (mLine1Weight * height);
        int padding = (int) (height * 0.1f);

        mLine1Bounds
                .set(bounds)
                .setH(line1Height - (padding / 2))
                .addPadd(padding, padding, padding, 0)
                .drawText(canvas, mLine1Paint);
        mLine2Bounds
                .set(bounds)
                .setT(mLine1Bounds.b() + padding)
                .addPadd(padding, 0, padding, padding)
                .drawText(canvas, mLine2Paint);
    }

    @NonNull
    private BNotifView_2Line setLineX_Text(@NonNull BTextPaint linePaint, @NonNull Object messageObj) {
        String message = ToString.fromStrOrId(getContext(), messageObj);
        // Replaces the literal two-character backslash-n sequence, not a real newline character,
        // with a tilde marker.
        message = message.replace("\\n", "~"); // If message contains escaped-newlines
        // The segment count sets the wrap limit. For example, "A\nB\nC" gives 3. Any tilde already
        // in the text also counts as a break, and split drops trailing empty pieces, so "A\n"
        // gives 1.
        int lineCount = message.split("~").length;
        // The markers become spaces, so the line breaks themselves are left to the paint's
        // wrapping within the line count set below.
        message = message.replaceAll("~", " ");
        linePaint.setMultiline(lineCount);
        linePaint.setText(message);
        invalidate();
        return this;
    }
}
