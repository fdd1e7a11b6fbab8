/*
 * Renders a DisplayPage into a 128x128 buffer of device colour codes and converts the buffer to an
 * Android Bitmap. The constructor draws every element, so render only has to build the renderer
 * for the device type and call getBitmap. Rectangles and packed bitmaps are drawn here, and
 * strings are drawn by the subclass's drawElementString. Every drawing path ends in
 * lib_lcd_setPixel, and later elements overwrite earlier ones.
 */
package com.ralrevio.support.rflkt.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.display.DisplayColor;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementBitmap;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementRect;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.rflkt.DisplayCfgType;
import com.ralrevio.support.rflkt.render.rflkt_echo.DisplayPageEchoRenderer;
import com.ralrevio.support.rflkt.render.rflkt_echo.DisplayPageRflktRenderer;
import com.ralrevio.support.rflkt.render.timex.DisplayPageTimexRender;

import java.util.Collection;

public abstract class DisplayPageRenderer {

    private static final int DISPLAY_WIDTH_PIXEL = 128;

    private static final int DISPLAY_HEIGHT_PIXEL = 128;

    protected static final Logger L = new Logger("DisplayPageRenderer");

    @NonNull
    private final Context mContext;

    /**
     * Called from this class's constructor, so it runs before the subclass's field initializers
     * and constructor body. If it assigns a field that has an initializer, that field is reset
     * afterwards. drawDisplayElements ignores the result.
     */
    protected abstract boolean drawElementString(DisplayElementString element);

    /**
     * Indexed [x][y]. A null entry marks a pixel that nothing drew, and getBitmap leaves that
     * pixel at the new bitmap's initial value.
     */
    private final Integer[][] buffer = new Integer[DISPLAY_WIDTH_PIXEL][DISPLAY_HEIGHT_PIXEL];

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    protected DisplayPageRenderer(@NonNull Context context, @NonNull DisplayPage displayPage) {
        mContext = context;
        drawDisplayElements(displayPage.getElements());
    }

    /**
     * Walks the elements in order and recurses into groups, so paint order is depth-first. Element
     * types not matched here are skipped.
     */
    private void drawDisplayElements(@NonNull Collection<DisplayElement> elements) {
        for (DisplayElement element : elements) {
            if (element instanceof DisplayElementString) {
                DisplayElementString e = (DisplayElementString) element;
                drawElementString(e);
            } else if (element instanceof DisplayElementBitmap) {
                DisplayElementBitmap e = (DisplayElementBitmap) element;
                drawDisplayElementBitmap(e);
            } else if (element instanceof DisplayElementRect) {
                DisplayElementRect e = (DisplayElementRect) element;
                drawDisplayElementRect(e);
            } else if (element instanceof DisplayElementGroup) {
                DisplayElementGroup e = (DisplayElementGroup) element;
                drawDisplayElements(e.getElements());
            }
        }
    }

    private void drawDisplayElementBitmap(@NonNull DisplayElementBitmap element) {
        if (!element.isVisible()) {
            return;
        }

        // Two bits per pixel, row by row across the frame width. A null or empty array draws
        // nothing.
        final byte[] str = element.encodeBitmapString();
        if (str != null && (str.length > 0)) {
            DisplayFrame frame = element.getDisplayFrame();

            for (int y = 0; y < frame.getHeight(); y++) {
                for (int x = 0; x < frame.getWidth(); x++) {

                    // two bits per pixel
                    int start = y * frame.getWidth() * 2 + x * 2;
                    // start is the pixel's bit offset: the pixel sits in byte start>>3, at bit
                    // start&7 counted from the low end. Example: frame width 10 and pixel (3,1)
                    // give start 26, which is bits 2..3 of byte 3. Masking before shifting keeps
                    // the result in 0..3 even when the byte is negative.
                    byte tmp = str[start >> 3];
                    int shift = start & 7;
                    int displayColor = (tmp & (3 << shift)) >> shift;

                    // Pixels in the transparent colour are skipped, which leaves whatever lies
                    // beneath them.
                    if (displayColor == element.getTransparentDisplayColor())
                        continue;

                    lib_lcd_setPixel(frame.getX() + x, frame.getY() + y, displayColor);
                }
            }
        }
    }

    private void drawDisplayElementRect(@NonNull DisplayElementRect rect) {
        final DisplayFrame displayFrame = rect.getDisplayFrame();
        final int fillDisplayColor = rect.getFillDisplayColor();
        // fill color 4 means no fill
        if (fillDisplayColor != 4) {
            lib_lcd_fillRect(displayFrame, fillDisplayColor);
        }
        final int displayColor = rect.getDisplayColor();
        // The outline is drawn after the fill, and also when there is no fill, so it stays on top.
        lib_lcd_drawRect(displayFrame, displayColor);
    }

    /**
     * Out-of-range coordinates throw ArrayIndexOutOfBoundsException, which is caught and logged.
     * Off-screen pixels are therefore dropped without ending the drawing.
     */
    protected final void lib_lcd_setPixel(int x, int y, int color) {
        try {
            buffer[x][y] = Integer.valueOf(color);
        } catch (Exception e) {
            L.e("lib_lcd_setPixel", e.getMessage());
        }
    }

    private void lib_lcd_drawRect(@NonNull DisplayFrame displayFrame, int color) {
        lib_lcd_drawRect(displayFrame.getX(), displayFrame.getY(), displayFrame.getWidth(), displayFrame.getHeight(), color);
    }

    /**
     * Draws four one-pixel strips: the top row, the bottom row at y+height-1, the right column at
     * x+width-1 and the left column. Example: x 10, y 20, width 5, height 3 gives rows 20 and 22
     * over x 10..14, and columns 10 and 14 over y 20..22.
     */
    private void lib_lcd_drawRect(int x, int y, int width, int height, int color) {
        lib_lcd_fillRect(x, y, width, 1, color);
        lib_lcd_fillRect(x, y + (height - 1), width, 1, color);
        lib_lcd_fillRect(x + (width - 1), y, 1, height, color);
        lib_lcd_fillRect(x, y, 1, height, color);
    }

    private void lib_lcd_fillRect(@NonNull DisplayFrame displayFrame, int color) {
        lib_lcd_fillRect(displayFrame.getX(), displayFrame.getY(), displayFrame.getWidth(), displayFrame.getHeight(), color);
    }

    private void lib_lcd_fillRect(int x, int y, int width, int height, int color) {
        // Sorting start and end keeps both loops ascending. A negative extent covers the same span
        // as a positive one; for example, y 10 with height -3 fills rows 10..12. A zero extent
        // fills nothing.
        int ystart = Math.min(y, (height > 0) ? y + height : y - height);
        int yend = Math.max(y, (height > 0) ? y + height : y - height);
        int xstart = Math.min(x, (width > 0) ? x + width : x - width);
        int xend = Math.max(x, (width > 0) ? x + width : x - width);
        for (y = ystart; y < yend; y++) {
            for (x = xstart; x < xend; x++) {
                if (x >= 0 && y >= 0 && x < getWidth() && y < getHeight()) {
                    lib_lcd_setPixel(x, y, color);
                }
            }
        }
    }

    @Nullable
    public final Bitmap getBitmap() {

        int w = getWidth();
        int h = getHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                Integer color = buffer[x][y];
                if (bitmap != null && color != null) {
                    bitmap.setPixel(x, y, DisplayColor.getAndroidColorCode(color));
                }
            }
        }
        return bitmap;
    }

    /**
     * Each call makes a new renderer with its own buffer, and the page is drawn while it is
     * constructed. An enum value not listed here raises AssertionError.
     */
    public static Bitmap render(@NonNull Context context, @NonNull DisplayPage displayPage, @NonNull DisplayCfgType cfgType) {
        switch (cfgType) {
            case ECHO:
                return new DisplayPageEchoRenderer(context, displayPage).getBitmap();
            case RFLKT:
                return new DisplayPageRflktRenderer(context, displayPage).getBitmap();
            case TIMEX:
                return new DisplayPageTimexRender(context, displayPage).getBitmap();
            default:
                throw new AssertionError();
        }
    }

    private int getHeight() {
        return DISPLAY_HEIGHT_PIXEL;
    }

    private int getWidth() {
        return DISPLAY_WIDTH_PIXEL;
    }

}
