/*
 * Draws a named map marker whose image is a speech-bubble TextView rendered into a mapsforge
 * bitmap. createMarker() builds the TextView, converts it through viewToBitmap() and stores the
 * name, which getName() returns under the same lock as draw().
 */
package com.ralrevio.bolt.ui.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.bolt.R;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class BPosseMarker extends Marker {

    private final Paint circlePaint;
    private String name;

    BPosseMarker(GraphicFactory graphicFactory,
                 LatLong latLong,
                 Bitmap bitmap,
                 int horizontalOffset,
                 int verticalOffset,
                 boolean keepAspectRatio) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);

        // Creates a solid black fill paint for this marker.
        circlePaint = graphicFactory.createPaint();
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStyle(Style.FILL);
    }

    @NonNull
    public static BPosseMarker createMarker(GraphicFactory graphicFactory, Context context, LatLong latLong, String name) {
        TextView view = new TextView(context);
        view.setBackground(context.getDrawable(R.drawable.map_bubble));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(30f);
        view.setTextColor(Color.BLACK);

        // include padding
        view.setText(" " + name + " ");

        Bitmap bitmap = viewToBitmap(context, view);
        // Takes an extra reference on the bitmap so the marker keeps it.
        bitmap.incrementRefCount();

        // A vertical offset of minus half the bitmap height shifts the bubble up; e.g. a 60 px
        // bitmap is offset by -30 px.
        BPosseMarker marker = new BPosseMarker(graphicFactory, latLong, bitmap, 0, -bitmap.getHeight() / 2, true);
        marker.name = name;
        return marker;
    }

    /**
     * Renders the given view into a mapsforge bitmap.
     */
    static Bitmap viewToBitmap(Context context,@NonNull View view) {

        // needs to be laid out before rendering
        view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
        // Lays the view out at its measured size so the drawing cache has content to capture.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // Render to a BitmapDrawable
        view.setDrawingCacheEnabled(true);
        // Copies the drawing cache with createBitmap before the cache is disabled on the next
        // line.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), android.graphics.Bitmap.createBitmap(view.getDrawingCache()));
        view.setDrawingCacheEnabled(false);

        return AndroidGraphicFactory.convertToBitmap(drawable);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotation) {
        super.draw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation);
    }

    public synchronized String getName() {
        return name;
    }
}
