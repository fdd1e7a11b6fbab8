/*
 * Runs as LayerManager's worker thread. redrawLayers raises a flag and wakes the thread, hasWork
 * reports the flag, and doWork draws one frame, then sleeps out the rest of a 30 ms slot. doWork
 * clears the flag before drawing, so a redrawLayers that arrives mid-frame leaves it set and
 * causes one more pass. A frame drawn while an animation runs sets the flag again instead of being
 * shown.
 */
package org.mapsforge.map.layer;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.util.MapPositionUtil;
import org.mapsforge.map.view.FrameBuffer;
import org.mapsforge.map.view.MapView;

/**
 * The app's own layer manager. It sits in mapsforge's package because the layer list and the
 * layer assignment are package-private there, and LayerManager keeps its fields private.
 * <p>
 * Every visible layer is drawn into the frame buffer's drawing bitmap and is handed the current
 * map rotation, so labels and markers can keep themselves upright. The drawing canvas itself is
 * never turned: the frame buffer holds the map north-up, and MapsforgeView turns the finished
 * frame on screen by the rotation the frame was drawn with.
 */
public class BLayerManager extends LayerManager {

	/**
	 * Target length of one pass: a pass that draws in 12 ms sleeps 18 ms, which holds redraws to
	 * about 33 per second.
	 */
	private static final int MILLISECONDS_PER_FRAME = 30;

	private final Canvas mDrawingCanvas;

	private final MapView mMapView;

	private final MapViewPosition mMapViewPosition;

	/**
	 * Replaces LayerManager's private flag, which this class can neither read nor clear.
	 */
	private boolean mRedrawNeeded;

	public BLayerManager(MapView mapView, MapViewPosition mapViewPosition, GraphicFactory graphicFactory) {
		super(mapView, mapViewPosition, graphicFactory);
		mMapView = mapView;
		mMapViewPosition = mapViewPosition;
		mDrawingCanvas = graphicFactory.createCanvas();
	}

	@Override
	public synchronized void redrawLayers() {
		// Set under the lock, with notify, so a worker waiting for work wakes at once.
		mRedrawNeeded = true;
		notify();
	}

	@Override
	protected void doWork() throws InterruptedException {
		final long startTimeNs = System.nanoTime();
		mRedrawNeeded = false;

		final FrameBuffer frameBuffer = mMapView.getFrameBuffer();
		final Bitmap bitmap = frameBuffer.getDrawingBitmap();
		// No bitmap until the view has a size.
		if (bitmap != null) {
			// Rebound every pass, because the drawing bitmap is fetched anew from the frame buffer
			// each time.
			mDrawingCanvas.setBitmap(bitmap);

			final MapPosition mapPosition = mMapViewPosition.getMapPosition();
			final Rotation rotation = mMapView.getMapRotation();
			final Dimension canvasDimension = mDrawingCanvas.getDimension();
			final int tileSize = mMapView.getModel().displayModel.getTileSize();
			// The box covers the turned view, so no corner stays empty once the frame is turned.
			final BoundingBox boundingBox = MapPositionUtil.getBoundingBox(mapPosition, rotation, tileSize,
					canvasDimension, mMapView.getMapViewCenterX(), mMapView.getMapViewCenterY());
			// Uses the canvas size without rotation, matching the north-up frame that is drawn.
			final Point topLeftPoint = MapPositionUtil.getTopLeftPoint(mapPosition, canvasDimension, tileSize);

			final Layers layers = getLayers();
			// The list is locked while drawing, so layers added or removed from other threads
			// cannot change it mid-loop.
			synchronized (layers) {
				for (Layer layer : layers) {
					if (layer.isVisible()) {
						layer.draw(boundingBox, mapPosition.zoomLevel, mDrawingCanvas, topLeftPoint, rotation);
					}
				}
			}

			// While an animation runs the frame is not shown; the next pass draws it again.
			if (!mMapViewPosition.animationInProgress()) {
				frameBuffer.frameFinished(mapPosition);
				mMapView.repaint();
			} else {
				mRedrawNeeded = true;
			}
		}

		final long elapsedMs = (System.nanoTime() - startTimeNs) / 1000000;
		final long sleepMs = MILLISECONDS_PER_FRAME - elapsedMs;
		// A pass of 29 ms or more gives 1 or less and no sleep, so slow frames run back to back.
		// An interrupted thread skips the sleep so it can stop at once.
		if (sleepMs > 1 && !isInterrupted()) {
			sleep(sleepMs);
		}
	}

	@Override
	protected boolean hasWork() {
		return mRedrawNeeded;
	}
}
