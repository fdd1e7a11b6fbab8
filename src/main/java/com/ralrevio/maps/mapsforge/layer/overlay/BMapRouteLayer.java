/*
 * Draws a navigation route as a map layer. Without navigation info, the full crumb list becomes a
 * patterned line over a black casing. With it, the stretch up to 3 km ahead of the current route
 * location is drawn as a band of chevrons, the crumbs beyond as the patterned line, and a rotated
 * finish marker appears once the end is under 3 km away. The three Paint objects are built once,
 * and their widths and chevron effect are rewritten on every draw to suit the zoom, so they are
 * shared state guarded by the synchronized draw and navigation-info methods.
 */
package com.ralrevio.maps.mapsforge.layer.overlay;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SizeF;

import com.ralrevio.bolt.service.routes.BNavigationInfo;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.maps.mapsforge.graphics.BMapGraphicsFactory;
import com.ralrevio.maps.mapsforge.graphics.BMapLocationPath;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.RouteImplem;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;

public class BMapRouteLayer extends Layer {

    /**
     * Phase passed to the chevron PathDashPathEffect, which shifts where along the line the first
     * chevron is stamped.
     */
    private static final float OFFSET = 50.f;

    @NonNull
    private final RouteImplem                  mRouteImplem;
    @NonNull
    private final BMapGraphicsFactory mGraphicFactory;

    @NonNull
    private final Paint activePaintStroke;
    @NonNull
    private final Paint inactivePaintStroke;
    @NonNull
    private final Paint inactiveCastingPaintStroke;
    @NonNull
    private final Bitmap finishBitmap;
    /**
     * Built on the first call to getFinishMarker and reused afterwards, so later changes to the
     * route's crumbs do not move it.
     */
    private Marker mFinishMarker;

    @Nullable
    private BNavigationInfo mNavigationInfo;

    public BMapRouteLayer(@NonNull RouteImplem routeImplem,
                          @NonNull BMapGraphicsFactory graphicFactory,
                          @NonNull Bitmap finishBitmap) {
        this.mRouteImplem = routeImplem;
        this.mGraphicFactory = graphicFactory;
        this.activePaintStroke = createChevronPaintStroke();
        this.inactivePaintStroke = makeInactivePaintStroke(mGraphicFactory);
        this.inactiveCastingPaintStroke = makePaintStroke(Color.BLACK);
        this.finishBitmap = finishBitmap;
    }

    /**
     * Returns null while the route has fewer than two crumbs, because the rotation needs a
     * bearing. The bitmap is rotated by the bearing from the second-last to the last crumb; a
     * route ending due east (bearing 90) turns the icon a quarter turn clockwise. The Marker is
     * then placed on the last crumb with zero offsets.
     */
    @Nullable
    public Marker getFinishMarker() {
        if (mFinishMarker == null) {
            int nStdCrumbs = mRouteImplem.getStdCrumbCount();
            if (nStdCrumbs < 2) return null;

            GeoLocation lastGeoLocation = mRouteImplem.getStdCrumb(nStdCrumbs - 1).getGeoLocation();

            GeoLocation prevLocation = mRouteImplem.getStdCrumb(nStdCrumbs - 2).getGeoLocation();
            double bearing = prevLocation.bearingTo(lastGeoLocation).asDegrees();

            LatLong latLong = new LatLong(lastGeoLocation.getLatDeg(), lastGeoLocation.getLonDeg());

            android.graphics.Bitmap bmp = AndroidGraphicFactory.getBitmap(this.finishBitmap);
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate((float) bearing, 22f, 45f);
            android.graphics.Bitmap rotatedBitmap = android.graphics.Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

            mFinishMarker = new Marker(latLong, mGraphicFactory.convertToBitmap(rotatedBitmap), 0, 0);
            mFinishMarker.setDisplayModel(displayModel);
        }
        return mFinishMarker;
    }

    /**
     * Builds an arrow-shaped stamp pointing along +x, with a notch at 0.3w on the axis, corners at
     * half height above and below, and the tip at (w, 0). Stamps repeat every 1.5 widths, and
     * ROTATE turns each one to follow the path direction; for a 10 by 12 size, the tip is 10 px
     * ahead of the left edge and arrows start 15 px apart.
     */
    @NonNull
    private static PathEffect makeChevronPathEffect(@NonNull SizeF chevronSize) {
        Path chPath = new Path();
        chPath.moveTo(0.3f * chevronSize.getWidth(), 0.f);
        chPath.lineTo(0.f, -0.5f * chevronSize.getHeight());
        chPath.lineTo(0.7f * chevronSize.getWidth(), -0.5f * chevronSize.getHeight());
        chPath.lineTo(chevronSize.getWidth(), 0);
        chPath.lineTo(0.7f * chevronSize.getWidth(), 0.5f * chevronSize.getHeight());
        chPath.lineTo(0, 0.5f * chevronSize.getHeight());
        return new PathDashPathEffect(chPath, 1.5f * chevronSize.getWidth(), OFFSET, PathDashPathEffect.Style.ROTATE);
    }

    @NonNull
    private static Paint createChevronPaintStroke() {
        Paint paintStroke = BMapGraphicsFactory.INSTANCE.createPaint();
        paintStroke.setStrokeWidth(12);
        paintStroke.setStyle(Style.FILL);
        paintStroke.setColor(Color.BLACK);
        android.graphics.Paint pathEffectPaint = AndroidGraphicFactory.getPaint(paintStroke);
        pathEffectPaint.setPathEffect(makeChevronPathEffect(new SizeF(10.f, 12.f)));
        return paintStroke;
    }

    @NonNull
    private static Paint makeInactivePaintStroke(@NonNull BMapGraphicsFactory graphicsFactory) {
        Paint paintStroke = BMapGraphicsFactory.INSTANCE.createPaint();
        paintStroke.setStrokeWidth(12.0f);
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setBitmapShader(graphicsFactory.createPattern(3));
        paintStroke.setBitmapShaderShift(new Point(0, 0));
        return paintStroke;
    }

    @NonNull
    private static Paint makePaintStroke(Color color) {
        Paint paintStroke = BMapGraphicsFactory.INSTANCE.createPaint();
        paintStroke.setStrokeWidth(12);
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setColor(color);
        return paintStroke;
    }

    /**
     * Mutates and returns the single active Paint. Zoom up to 13 gives width 12 and a 9.6 by 12
     * chevron, while higher zooms give width 20 and a 16 by 20 chevron. A new PathDashPathEffect
     * is built on each call.
     */
    private Paint getActivePaintStroke(byte zoom) {
        float strokeWidth = zoom <= 8 ? 10.f : 20.f;
        if (zoom <= 13) {
            strokeWidth = 12.f;
        }
        activePaintStroke.setStrokeWidth(strokeWidth);
        android.graphics.Paint pathEffectPaint = AndroidGraphicFactory.getPaint(activePaintStroke);
        pathEffectPaint.setPathEffect(makeChevronPathEffect(new SizeF(0.8f * strokeWidth, strokeWidth)));
        return activePaintStroke;
    }

    private Paint getInactivePaintStroke(byte zoom) {
        float strokeWidth = zoom <= 13 ? 5.f : 10.f;
        inactivePaintStroke.setStrokeWidth(strokeWidth);
        return inactivePaintStroke;
    }

    /**
     * The black casing is one pixel wider than the inactive line at zoom up to 13 (6 vs 5) and two
     * wider above it (12 vs 10). Drawn first, it leaves a thin dark edge around the pattern.
     */
    private Paint getInactiveCastingPaintStrokePaintStroke(byte zoom) {
        float strokeWidth = zoom <= 13 ? 6.f : 12.f;
        inactiveCastingPaintStroke.setStrokeWidth(strokeWidth);
        return inactiveCastingPaintStroke;
    }

    // Set the navigationInfo with every location update, it is used to trim the active route;
    // setting it to null draws the whole route as inactive
    @Nullable
    public synchronized BNavigationInfo getNavigationInfo() {
        return mNavigationInfo;
    }

    public synchronized void setNavigationInfo(@Nullable BNavigationInfo navigationInfo) {
        mNavigationInfo = navigationInfo;
    }

    /**
     * Besides storing the model, this may build the finish marker on the spot, and it passes the
     * model on so the marker can be drawn.
     */
    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);

        Marker finishMarker = getFinishMarker();
        if (finishMarker != null) {
            finishMarker.setDisplayModel(displayModel);
        }
    }

    /**
     * Connects crumbs in the half-open range [start, end) in screen pixels relative to tileCorner.
     * It returns null when the range is empty, and a single crumb yields a path with only a
     * moveTo.
     */
    @Nullable
    private org.mapsforge.core.graphics.Path pathForSection(int start, int end, byte zoomLevel, @NonNull Point tileCorner) {
        org.mapsforge.core.graphics.Path path = null;
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.getTileSize());
        for (int i = start; i < end; i++) {
            StdCrumb stdCrumb = mRouteImplem.getStdCrumb(i);
            GeoLocation geoLoc = stdCrumb.getGeoLocation();
            float currentX = (float)(MercatorProjection.longitudeToPixelX(geoLoc.getLonDeg(), mapSize) - tileCorner.x);
            float currentY = (float)(MercatorProjection.latitudeToPixelY(geoLoc.getLatDeg(), mapSize) - tileCorner.y);
            if (path == null) {
                path = mGraphicFactory.createPath();
                path.moveTo(currentX, currentY);
            } else {
                path.lineTo(currentX, currentY);
            }
        }
        return path;
    }

    /**
     * Falls back to 0 before a display model is set, and that value is then passed to getMapSize
     * as the tile size.
     */
    private int getTileSize() {
        if (displayModel != null) {
            return displayModel.getTileSize();
        } else {
            return 0;
        }
    }

    // Without BNavigationInfo the whole route is drawn as an inactive line.
    // With BNavigationInfo the next 3 km from the current route location are drawn as active chevrons,
    // the remaining crumbs ahead are drawn as inactive, and the finish marker is shown near the end.
    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, @NonNull Canvas canvas, @NonNull Point tileCorner, Rotation rotation) {

        final int numStdCrumbs = mRouteImplem.getStdCrumbCount();
        // An empty route has nothing to draw; the branch without navigation info also needs at
        // least two crumbs to form a line.
        if (numStdCrumbs == 0) return;

        final BNavigationInfo navigationInfo = getNavigationInfo();

        if (null == navigationInfo) {
            if (numStdCrumbs >= 2) {
                org.mapsforge.core.graphics.Path path = this.pathForSection(0, numStdCrumbs, zoomLevel, tileCorner);
                if (null != path) {
                    canvas.drawPath(path, getInactiveCastingPaintStrokePaintStroke(zoomLevel));
                    canvas.drawPath(path, getInactivePaintStroke(zoomLevel));
                }
            }
        } else {
            //We have a route and a location so do the fancy stuff
            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.getTileSize());
            BMapLocationPath activeLocationPath = new BMapLocationPath(mapSize, tileCorner, mGraphicFactory.createPath());
            BMapLocationPath inactiveLocationPath = new BMapLocationPath(mapSize, tileCorner, mGraphicFactory.createPath());

            int stdCrumbIndex = navigationInfo.getNextLocationIndex();
            // Distances below are measured from this crumb: dist is each crumb's getDistanceM(0)
            // minus this one's. With the next crumb at 5200, a crumb at 8000 gives 2800 and is
            // active, while one at 8300 gives 3100 and is not.
            double distToStdCrumbStart = mRouteImplem.getStdCrumb(stdCrumbIndex).getDistanceM(0);
            for (int i = 0; i < numStdCrumbs; i++) {
                StdCrumb stdCrumb = mRouteImplem.getStdCrumb(i);
                GeoLocation geoLoc = stdCrumb.getGeoLocation();
                double dist = stdCrumb.getDistanceM(0) - distToStdCrumbStart;
                boolean willDrawActive = false;
                // The active line begins at the current route location rather than at the next
                // crumb, then runs through every crumb within 3 km ahead.
                if (i >= stdCrumbIndex && dist < 3000.0) { // Max 3 km for active course
                    willDrawActive = true;
                    if (i == stdCrumbIndex) {
                        activeLocationPath.moveTo(navigationInfo.getRouteLocation());
                    }
                    activeLocationPath.lineTo(geoLoc);
                }
                // moveTo only lifts the pen, so crumbs behind the next index and those in the
                // active stretch add no inactive segment. The last active crumb becomes the start
                // point, which joins the inactive line to the end of the chevrons. For example,
                // with next index 4 and crumbs active through 9, the inactive line runs from crumb
                // 9 to the last crumb.
                if (i == 0 || willDrawActive || i <= stdCrumbIndex) {
                    inactiveLocationPath.moveTo(geoLoc);
                } else {
                    inactiveLocationPath.lineTo(geoLoc);
                }
            }

            // casting & actual route
            canvas.drawPath(inactiveLocationPath.getInternalPath(), getInactiveCastingPaintStrokePaintStroke(zoomLevel));
            canvas.drawPath(inactiveLocationPath.getInternalPath(), getInactivePaintStroke(zoomLevel));
            // Chevrons are drawn last so they sit on top where the inactive line meets them.
            canvas.drawPath(activeLocationPath.getInternalPath(), getActivePaintStroke(zoomLevel));

            // The marker is drawn directly on this layer's canvas with the same tileCorner, not as
            // a separate layer, and is built here on first need.
            int navState = navigationInfo.getState();
            if (navigationInfo.getDistanceToEnd().asMeters() < 3000.0 && navState != 4) {
                Marker finishMarker = getFinishMarker();
                if (null != finishMarker) {
                    finishMarker.draw(boundingBox, zoomLevel, canvas, tileCorner, rotation);
                }
            }

        }

    }
}
