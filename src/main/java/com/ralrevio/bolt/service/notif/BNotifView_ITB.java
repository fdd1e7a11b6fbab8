/*
 * Notification body with an icon at the top left, a title to its right and wrapping body text
 * below. The title and body are resolved once in the constructor and cut to fixed maximum lengths
 * with an ellipsis. onDrawNotif sizes the icon row from the body height on each draw and places
 * the title and body relative to the icon's bounds.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.log.ToString;

/**  Quick and dirty */
public class BNotifView_ITB extends BNotifView {

    /**
     * A title longer than 12 characters keeps its first 12 and gains "...", so the drawn title is
     * at most 15 characters.
     */
    private static final int MAX_TITLE_LEN = 12;

    /**
     * The body follows the same rule. A 130-character body becomes its first 120 characters plus
     * "...".
     */
    private static final int MAX_BODY_LEN = 120;

    @NonNull
    private Drawable mIcon;

    @NonNull
    private final BBounds mIconBounds = new BBounds();

    @NonNull
    private final BBounds mTitleBounds = new BBounds();

    @NonNull
    private final BTextPaint mTitlePaint;

    @NonNull
    private final BBounds mBodyBounds = new BBounds();

    @NonNull
    private final BTextPaint mBodyPaint;

    public BNotifView_ITB(
            @NonNull Context context,
            int icon,
            @NonNull Object title,
            @NonNull Object body) {
        super(context);

        // Loaded with the theme-less Resources.getDrawable(int). The id must name an existing
        // drawable, or Resources.NotFoundException is thrown.
        mIcon = context.getResources().getDrawable(icon);

        mTitlePaint = new BTextPaint(2, 3).setWhite();

        String titleStr = ToString.fromStrOrId(context, title);
        titleStr = titleStr.length() > MAX_TITLE_LEN ? titleStr.substring(0, MAX_TITLE_LEN) + "..." : titleStr;
        mTitlePaint.setText(titleStr);

        // The body wraps to at most 5 lines, and its text size is capped at 30.
        mBodyPaint = new BTextPaint(2, 4)
                .setWhite()
                .setMultiline(5)
                .setMaxTextSize(30);

        String bodyStr = ToString.fromStrOrId(context, body);
        bodyStr = bodyStr.length() > MAX_BODY_LEN ? bodyStr.substring(0, MAX_BODY_LEN) + "..." : bodyStr;
        mBodyPaint.setText(bodyStr);
    }

    @Override
    protected void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds notifBounds) {
        // The icon box is one fifth of the body height tall and 1.2 times that wide. For a 200 px
        // body that is 40 by 48 px.
        int iconSize = notifBounds.h() / 5;

        mIconBounds.set(notifBounds)
                .setH(iconSize)
                .setW((int) (iconSize * 1.2))
                .drawDrawable(canvas, mIcon);

        // The title uses the icon row's height and starts at the icon's right edge.
        mTitleBounds.set(notifBounds)
                .setL(mIconBounds.r())
                .setH(iconSize)
                .drawText(canvas, mTitlePaint);

        // The body starts 10 px below the icon row and runs to the bottom of the notif bounds.
        mBodyBounds.set(notifBounds)
                .setT(mIconBounds.b() + 10)
                .drawText(canvas, mBodyPaint);
    }

    /**
     * Caps the body text size. It takes effect the next time the view draws.
     */
    @NonNull
    public BNotifView_ITB setBody_MaxTextSize(int sizePx) {
        mBodyPaint.setMaxTextSize(sizePx);
        return this;
    }


}
