/*
 * Static drawing helpers that size a main number and its superscript to a box, draw text over up
 * to two lines, draw triangles, and split a formatted value into main and superscript parts. They
 * hold no state of their own. Results go into objects the caller passes in, so the BBounds,
 * BTextPaint, Path and result-holder arguments are changed in place.
 */
package com.ralrevio.bolt.ui.pages;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrevio.crux.track.CruxDefnType;

public class BRenderUtils {

    /**
     * Out-parameter filled by calculateMainAndSuperHeights, so one instance can be reused across
     * calls.
     */
    public static class BMainSuperHeights {
        public int mainHeight;
        public int superHeight;
    }

    public static void calculateMainAndSuperHeights(@NonNull BBounds b, @NonNull String sMain, @NonNull String sSup, @NonNull BMainSuperHeights r) {

        double chars = sMain.length();
        double superCharsD = sSup.length();

        if (sSup.equals("%")) {
            superCharsD *= 2.0;
        }

        double mainAveCharWidth = 5.0;

        // The width is shared by main and superscript characters, with a superscript character
        // counted as 3.75 units against 5 for a main one. For w 100, main "12" and superscript
        // "5": 800 / (10 + 3.75) ≈ 58.2, which rounds up to 59. A "%" counts double: 800 / (10 +
        // 7.5) ≈ 45.7, which gives 46.
        double szD = b.w() * 8.0 / (mainAveCharWidth * chars + superCharsD * 15.0 / 4.0);
        r.mainHeight = (int) Math.ceil(szD);

        // Height caps the result. If both strings are empty the divisor is 0 and szD is infinite;
        // the cast then yields Integer.MAX_VALUE, and this min clamps it to b.h(). The superscript
        // is then three quarters of the capped main height, rounded up: 59 gives 45.
        r.mainHeight = Math.min(r.mainHeight, b.h());
        r.superHeight = (int) Math.ceil(r.mainHeight * 0.75);
    }

    public static void drawLines2(@NonNull Canvas canvas, @NonNull BBounds bounds, @NonNull BTextPaint paint, @Nullable String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Each line gets half the box minus a 2 px gap. For a height of 40, each line gets 18 px
        // and the second line starts 24 px down.
        int halfHeight = bounds.h() / 2;
        int h = halfHeight - 2; // Provide 2 pixel gap between the 2 lines

        paint.setUseEllipses(false);
        paint.wordSplit(true);

        boolean singleWord = text.indexOf(' ') == -1;

        if (singleWord) {

            // A single word cannot be split, so the minimum size drops to 0 and the word may
            // shrink until it fits.
            paint.setMinTextSize(0);
            paint.setText(text);
            bounds.drawText(canvas, paint);

        } else {

            // do word split
            paint.setMinTextSize(h);
            if (bounds.fitTextSL(paint, text).getTrimmedText() == null) { // Whole text fits, no second line needed

                paint.setText(text);
                bounds.drawText(canvas, paint);

            } else { // we have the 1st line

                // The first line is drawn in the top h pixels. setH and the later addT change the
                // caller's bounds, which stays changed after this call.
                bounds.setH(h).drawText(canvas, paint).drawBoundsIf(canvas, false);

                String trimmedText = bounds.getAutoFitTextData().getTrimmedText();
                if (trimmedText == null) {
                    return;
                }

                paint.setUseEllipses(true);
                paint.setText(trimmedText);

                int top = halfHeight + 4; // Second line starts below the first

                // addT offsets the top by halfHeight + 4, leaving a gap under the first line.
                // Ellipses were turned on above for text that still does not fit.
                bounds.addT(top, false).drawText(canvas, paint).drawBoundsIf(canvas, false);
            }
        }
    }

    public static void drawTriangle(@NonNull Canvas canvas, boolean up, @NonNull BBounds b, @NonNull Path path, @NonNull Paint paint) {
        if (up) {
            drawTriangleUp(canvas, b, path, paint);
        } else {
            drawTriangleDn(canvas, b, path, paint);
        }
    }

    /**
     * Base along the bottom edge, apex at the horizontal center of the top edge. The caller's path
     * is reset first and holds this triangle afterwards.
     */
    public static void drawTriangleUp(@NonNull Canvas canvas, @NonNull BBounds b, @NonNull Path path, @NonNull Paint paint) {
        final int bot = b.b();
        final int rgt = b.r();
        final int cen = b.hc();
        final int lft = b.l();
        final int top = b.t();

        path.reset();
        path.moveTo(rgt, bot); // right bot
        path.lineTo(lft, bot); // left bot
        path.lineTo(cen, top); // center top
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Mirror of drawTriangleUp: base along the top edge, apex at the bottom center.
     */
    public static void drawTriangleDn(@NonNull Canvas canvas, @NonNull BBounds b, @NonNull Path path, @NonNull Paint paint) {
        final int bot = b.b();
        final int rgt = b.r();
        final int cen = b.hc();
        final int lft = b.l();
        final int top = b.t();

        path.reset();
        path.moveTo(lft, top); // left top
        path.lineTo(rgt, top); // right top
        path.lineTo(cen, bot); // center bot
        path.close();
        canvas.drawPath(path, paint);
    }

    public static void splitValueIntoMainAndSuperscript(@NonNull CruxDefnType cruxDefnType, @NonNull String formattedValue,
                                                        @NonNull BTextPaint mainValueTextPaint,
                                                        @NonNull BTextPaint superscriptTextPaint) {

        // Time values are never split here, even though they contain colons. The colon cases below
        // only apply to other types.
        if (cruxDefnType == CruxDefnType.TIME) {
            mainValueTextPaint.setText(formattedValue);
            superscriptTextPaint.setText(null);
            return;
        }

        // E.G. 12.1 or 12,1
        String[] a1 = formattedValue.split("[,.]");

        // Splits only when there is exactly one separator and one character after it: "12.1" gives
        // "12" and "1", while "12.34" falls through. "12.1%" also falls through, since its tail
        // "1%" has two characters, and the % case then gives "12.1" and "%".
        if ((a1.length == 2) && (a1[1].length() == 1)) {
            mainValueTextPaint.setText(a1[0]);
            superscriptTextPaint.setText(a1[1]);
            return;
        }

        // E.G. 100%
        if (formattedValue.endsWith("%")) {
            // The %$ pattern removes only a trailing %.
            mainValueTextPaint.setText(formattedValue.replaceAll("%$", ""));
            superscriptTextPaint.setText("%");
            return;
        }

        // E.G. 01:30:30
        String[] a2 = formattedValue.split("[:]");
        // "01:30:30" gives "01:30" and ":30"; "5:07" gives "5" and ":07". Any other count leaves
        // the whole value as the main text with no superscript.
        if (a2.length == 3) {
            mainValueTextPaint.setText(a2[0] + ":" + a2[1]);
            superscriptTextPaint.setText(":" + a2[2]);
            return;
        } else if (a2.length == 2) {
            mainValueTextPaint.setText(a2[0]);
            superscriptTextPaint.setText(":" + a2[1]);
            return;
        }

        mainValueTextPaint.setText(formattedValue);
        superscriptTextPaint.setText(null);
    }

}
