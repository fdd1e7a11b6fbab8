/*
 * Maps points between a 128-by-128 device display coordinate space and pixel coordinates in a
 * device background image, and pastes a rendered display image into that background. Each
 * ScreenPosWrtBackground gives the display's rectangle inside a background image, in the
 * background's pixels. The two point conversions scale linearly across that rectangle in opposite
 * directions. create scales the rendered screen to the rectangle and copies its pixels through
 * FastBitmap, which buffers all pixels in an int array and writes them back in one call.
 */
package com.ralrevio.support.rflkt;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * Utility class to work Rflkt background images.
 */
public class RflktBitmap {
    
    // Rflkt background image (wrt to the screen)
    public static final ScreenPosWrtBackground RFLKT_BACKROUND_SCREEN_POS = new ScreenPosWrtBackground(52, 53, 277, 387);
    public static final ScreenPosWrtBackground RFLKT_BACKROUND_BUTTONS_SCREEN_POS = new ScreenPosWrtBackground(82, 69, 300, 392);
    
    // Echo background image (wrt to the screen)
    public static final ScreenPosWrtBackground ECHO_BACKROUND_SCREEN_POS = new ScreenPosWrtBackground(52, 143, 279, 371);
    public static final ScreenPosWrtBackground ECHO_BACKROUND_BUTTONS_SCREEN_POS = new ScreenPosWrtBackground(77, 155, 283, 361);

    // Timex background image
    public static final ScreenPosWrtBackground TIMEX_BACKROUND_BUTTONS_SCREEN_POS = new ScreenPosWrtBackground(102, 154, 270, 344);
    public static final ScreenPosWrtBackground TIMEX_BACKROUND_SCREEN_POS = new ScreenPosWrtBackground(102, 154, 270, 344);

    /**
     * Rectangle of the display inside a background image, with width and height derived once; for
     * RFLKT_BACKROUND_SCREEN_POS that is 277 - 52 = 225 by 387 - 53 = 334.
     */
    public static class ScreenPosWrtBackground {

        final float left;
        final float top;
        final float right;
        final float bottom;
        final float width;
        final float height;

        public ScreenPosWrtBackground(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.width = right - left;
            this.height = bottom - top;
        }
    }
    
    private final static Logger L = new Logger("RflktBitmap");
    
    /**
     * Convert a point on a bitmap to a point on the screen.
     */
    @Nullable
    public static Point bitmapPointToScreenPoint(int x, int y, @NonNull ScreenPosWrtBackground sp) {
        // Edges count as inside, so x equal to left or right is accepted; any point outside logs
        // which side it left by and the method returns null.
        if (x < sp.left)
            L.i("bitmapPointToScreenPoint off screen left");
        else if (x > sp.right)
            L.i("bitmapPointToScreenPoint off screen right");
        else if (y < sp.top)
            L.i("bitmapPointToScreenPoint off screen top");
        else if (y > sp.bottom)
            L.i("bitmapPointToScreenPoint off screen bottom");
        else {
            // Fraction of the way across the rectangle, in 0..1; with the RFLKT rectangle, x = 164
            // gives (164 - 52) / 225 = 0.4977.
            float x0 = (x - sp.left) / sp.width;
            float y0 = (y - sp.top) / sp.height;
            Point p = new Point();
            // The cast truncates, so 0.4977 * 128 = 63.7 becomes 63, and a point on the right or
            // bottom edge maps to 128, one past the last pixel of a 128-wide grid.
            p.x = (int)(x0 * 128);
            p.y = (int)(y0 * 128);
            return p;
        }
        return null;
    }
    
    /**
     * Convert a point on a bitmap to a point on the screen.
     */
    @Nullable
    public static Point bitmapPointToScreenPoint(@NonNull Point bmp, @NonNull ScreenPosWrtBackground sp) {
        return bitmapPointToScreenPoint(bmp.x, bmp.y, sp);
    }

    /**
     * Convert a point on the screen to a point on the bitmap.
     */
    @NonNull
    public static Point screenPointToBitmapPoint(int x, int y, @NonNull ScreenPosWrtBackground sp) {
        // Inputs are clamped to 0..128 first, so out-of-range screen points land on the
        // rectangle's border instead of failing.
        x = Math.min(128, Math.max(0, x));
        y = Math.min(128, Math.max(0, y));
        Point p = new Point();
        // Example with the RFLKT rectangle: x = 64 gives 52 + 225 * 0.5 = 164.5, truncated to 164.
        p.x = (int)(sp.left + sp.width * (x / 128.0f));
        p.y = (int)(sp.top + sp.height * (y / 128.0f));
        return p;
    }
    
    /**
     * Create the overlay of renderedScreen onto background, where background is commonly a device background image.
     */
    public static Bitmap create(Bitmap renderedScreen, Bitmap background, ScreenPosWrtBackground sp) {
        // Works on a mutable ARGB_8888 copy so the caller's background bitmap is not written to.
        FastBitmap newImage = new FastBitmap(background.copy(Bitmap.Config.ARGB_8888, true));

        int w = newImage.getWidth();
        int h = newImage.getHeight();
        
        // The rectangle is expressed as a fraction of the background's size and then multiplied by
        // the copy's size.
        int x = (int)((sp.left / background.getWidth()) * w);
        int y = (int)((sp.top / background.getHeight()) * h);

        int width = (int)((sp.width / background.getWidth()) * w);
        int height = (int)((sp.height / background.getHeight()) * h);


        // The rendered screen is resized to exactly the rectangle, so the loops below stay inside
        // it.
        FastBitmap scaledScreen = new FastBitmap(Bitmap.createScaledBitmap(renderedScreen, width, height, true));

        for (int xDst = 0; xDst < scaledScreen.getWidth(); xDst++) {
            for (int yDst = 0; yDst < scaledScreen.getHeight(); yDst++) {
                int pixel = scaledScreen.getPixel(xDst, yDst);
                // A pixel value of 0 is fully transparent black in ARGB; every other background
                // pixel, including any opaque frame drawn over the display area, stays on top of
                // the screen.
                if (newImage.getPixel(x + xDst, y + yDst) == 0) { // Only overwrite transparent pixels
                    newImage.setPixel(x + xDst, y + yDst, pixel);
                }
            }
        }
        return newImage.getBimap();
    }


    /**
     * Reads every pixel into an array once, because per-pixel calls on Bitmap are slow; setPixel
     * changes only the array until getBimap writes it back. Indexing is row-major, x + y * width.
     */
    private static class FastBitmap {
        private final Bitmap image;
        private final int width;
        private final int height;
        private final int[] pixels;

        private FastBitmap(Bitmap image) {
            this.image = image;

            width = this.image.getWidth();
            height = this.image.getHeight();

            pixels = new int[width * height];
            this.image.getPixels(pixels, 0, width, 0, 0, width, height);
        }

        private int getPixel(int x, int y) {
            return pixels[x + y * width];
        }

        private void setPixel(int x, int y, int value) {
            pixels[x + y * width] = value;
        }

        private Bitmap getBimap() {
            this.image.setPixels(pixels, 0, width, 0, 0, width, height);
            return this.image;
        }

        private int getWidth() { return this.image.getWidth(); }

        private int getHeight() { return this.image.getHeight(); }
    }
}
