/*
 * Hosts a mapsforge map in an Android ViewGroup: the constructor builds the FPS counter, frame
 * buffer, layer manager, controllers and scale bar around one shared Model. Centre, zoom and
 * rotation live in the Model's mapViewPosition; the setters here only forward to it, and the
 * controllers created in the constructor react to those changes. onDraw shifts by a pixel offset
 * set through setOffset, turns the canvas by the frame buffer's rotation, draws the frame buffer,
 * then draws the scale bar and FPS counter without that shift or turn. The frame buffer's overdraw
 * factor is recomputed whenever the size or the offset changes. destroy and destroyAll release
 * these parts.
 */
package com.ralrevio.maps.mapsforge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.maps.mapsforge.graphics.BMapGraphicsFactory;
import com.ralrevio.support.app.Hockey;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.controller.FrameBufferController;
import org.mapsforge.map.controller.LayerManagerController;
import org.mapsforge.map.controller.MapViewController;
import org.mapsforge.map.layer.BLayerManager;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.labels.LabelStore;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.scalebar.MapScaleBar;
import org.mapsforge.map.util.MapPositionUtil;
import org.mapsforge.map.util.MapViewProjection;
import org.mapsforge.map.view.FpsCounter;
import org.mapsforge.map.view.FrameBuffer;
import org.mapsforge.map.view.FrameBufferHA3;
import org.mapsforge.map.view.MapView;

public class MapsforgeView extends ViewGroup implements MapView {

	@NonNull
	private static final Logger L = new Logger("MapsforgeView");

	@NonNull
	private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;

	@NonNull
	private final Model mModel;

	@NonNull
	private final FpsCounter mFpsCounter;

	@NonNull
	private final FrameBuffer mFrameBuffer;

	@NonNull
	private final FrameBufferController mFrameBufferController;

	@NonNull
	private final BLayerManager mLayerManager;

	@NonNull
	private MapScaleBar mMapScaleBar;

	/**
	 * Screen/geo conversions go through this projection, which reads this view's current position
	 * and size.
	 */
	@NonNull
	private final MapViewProjection mMapViewProjection = new MapViewProjection(this);

	/**
	 * Extra pixel shift of the whole drawn map, applied in onDraw and counted in the overdraw
	 * factor; zero until setOffset changes it.
	 */
	@NonNull
	private Point mOffset = new Point(0, 0);

	/**
	 * Last value given to setHeading; the model rotation is its negation, and rotate() does not
	 * update it.
	 */
	private float mHeading = 0;

	public MapsforgeView(@NonNull Context context, @Nullable AttributeSet attrs, @NonNull Model model) {
		super(context, attrs);

		// child views never take focus
		this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		// A ViewGroup skips onDraw by default; clearing this flag makes onDraw run.
		this.setWillNotDraw(false);

		mModel = model;
		mFpsCounter = new FpsCounter(GRAPHIC_FACTORY, mModel.displayModel);
		mFpsCounter.setVisible(false);
		// onDraw turns the frame itself, so the frame buffer must not turn it as well.
		Parameters.ROTATION_MATRIX = false;
		mFrameBuffer = new FrameBufferHA3(mModel.frameBufferModel, mModel.displayModel, GRAPHIC_FACTORY);
		mFrameBufferController = FrameBufferController.create(mFrameBuffer, mModel);
		mLayerManager = new BLayerManager(this, mModel.mapViewPosition, GRAPHIC_FACTORY);
		// The layer manager is started here, and destroy() stops it by interrupting it.
		mLayerManager.start();
		LayerManagerController.create(mLayerManager, mModel);
		MapViewController.create(this, mModel);
		ViewConfiguration.get(context);
		final BMapScaleBar mapScaleBar = new BMapScaleBar(mModel.mapViewPosition, mModel.mapViewDimension, GRAPHIC_FACTORY, mModel.displayModel);
		mapScaleBar.setScaleBarMode(BMapScaleBar.ScaleBarMode.SINGLE);
		mMapScaleBar = mapScaleBar;
	}
	
	/**
	 * Creates the view with no XML attributes and its own new Model.
	 */
	public MapsforgeView(@NonNull Context context) {
        this(context, (AttributeSet) null, new Model());
    }	

	@Override
	public void addLayer(Layer layer) {
		getLayerManager().getLayers().add(layer);
	}

	@Override
	public void destroy() {
		mLayerManager.interrupt();
		mFrameBufferController.destroy();
		mFrameBuffer.destroy();
		mMapScaleBar.destroy();
		getModel().mapViewPosition.destroy();
	}

	@Override
	public void destroyAll() {
		// Each layer is removed and destroyed, and its tile cache and label store are released
		// where it has them; then destroy() runs and the graphic factory's static resource cache
		// is cleared.
		for (Layer layer : mLayerManager.getLayers()) {
			// destroy the layer
			mLayerManager.getLayers().remove(layer);
			layer.onDestroy();

			// if the layer is a tile layer, destroy its tile cache and label
			// store
			if (layer instanceof TileLayer) {
				TileLayer tileLayer = (TileLayer) layer;
				tileLayer.getTileCache().destroy();
			}
			if (layer instanceof TileRendererLayer) {
				LabelStore labelStore = ((TileRendererLayer) layer).getLabelStore();
				if (labelStore != null) {
					labelStore.clear();
				}
			}
		}
		destroy();
		AndroidGraphicFactory.clearResourceMemoryCache();
	}
	
	@Override
	public BoundingBox getBoundingBox() {
		// Computed from the model position, current rotation, tile size, view size and the centre
		// fractions.
		return MapPositionUtil.getBoundingBox(mModel.mapViewPosition.getMapPosition(), getMapRotation(), getModel().displayModel.getTileSize(), getDimension(), getMapViewCenterX(), getMapViewCenterY());
	}
	
	public float getHeading() {
		return mHeading;
	}
	
	public void setHeading(float heading) {
		mHeading = heading;
		// The map turns opposite to the heading: a heading of 90 gives a rotation of -90 degrees
		// about the fixed pivot given here, not about the view centre.
		Rotation rotation = new Rotation(-heading, 384, 384);
		getModel().mapViewPosition.setRotation(rotation);
	}

	@Override
	public Dimension getDimension() {
		// Reflects the current layout, so it is 0 x 0 until the view has been measured.
		return new Dimension(getWidth(), getHeight());
	}

	@Override
	@NonNull
	public FpsCounter getFpsCounter() {
		return mFpsCounter;
	}

	@Override
	@NonNull
	public FrameBuffer getFrameBuffer() {
		return mFrameBuffer;
	}

	@Override
	@NonNull
	public LayerManager getLayerManager() {
		return mLayerManager;
	}

	@Override
	@NonNull
	public MapScaleBar getMapScaleBar() {
		return mMapScaleBar;
	}

	@Override
	public Rotation getMapRotation() {
		return getModel().mapViewPosition.getRotation();
	}

	@Override
	public void setMapScaleBar(@NonNull MapScaleBar mapScaleBar) {
		// The previous scale bar is destroyed before it is replaced.
		mMapScaleBar.destroy();
		mMapScaleBar = mapScaleBar;
	}

	@Override
	public void setZoomLevel(byte zoomLevel) {
		mModel.mapViewPosition.setZoomLevel(zoomLevel);
	}

	@Override
	@NonNull
	public Model getModel() {
		return mModel;
	}

	@Override
	public float getMapViewCenterX() {
		return mModel.mapViewPosition.getMapViewCenterX();
	}

	@Override
	public float getMapViewCenterY() {
		return mModel.mapViewPosition.getMapViewCenterY();
	}

	@Override
	public void setMapViewCenterX(float mapViewCenterX) {
		mModel.mapViewPosition.setMapViewCenterX(mapViewCenterX);
	}

	@Override
	public void setMapViewCenterY(float mapViewCenterY) {
		mModel.mapViewPosition.setMapViewCenterY(mapViewCenterY);
	}

	/**
	 * mapsforge's own shift of the map centre (zero at the default centre); mOffset is applied
	 * separately, in onDraw.
	 */
	@Override
	public float getOffsetX() {
		// For a width of 1000 and a centre X of 0.6, this gives 1000 * 0.1 = 100 px; the default
		// centre of 0.5 gives 0.
		return getWidth() * (getMapViewCenterX() - 0.5f);
	}

	@Override
	public float getOffsetY() {
		return getHeight() * (getMapViewCenterY() - 0.5f);
	}

	@Override
	@NonNull
	public MapViewProjection getMapViewProjection() {
		return mMapViewProjection;
	}

	@Override
	public void setZoomLevelMax(byte zoomLevelMax) {
		mModel.mapViewPosition.setZoomLevelMax(zoomLevelMax);
	}

	@Override
	public void setZoomLevelMin(byte zoomLevelMin) {
		mModel.mapViewPosition.setZoomLevelMin(zoomLevelMin);
	}

	public void setOffset(double x, double y) {
		Point offset = new Point(x, y);
		// An equal offset does nothing, so repeated calls do not recompute the overdraw factor.
		if (!mOffset.equals(offset)) {
			L.d("setOffset", offset);
			mOffset = offset;
			updateOverdrawFactor();
		}
	}

	@Override
	public void repaint() {
		// invalidate() may only be called on the UI thread; other threads, such as the layer
		// manager, must post it.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	public void rotate(Rotation rotation) {
		getModel().mapViewPosition.setRotation(rotation);
		repaint();
	}

	@Override
	public void setCenter(LatLong latLong) {
		getModel().mapViewPosition.setCenter(latLong);
	}
	
	@Override
	public void invalidate()
	{
		super.invalidate();
	}

	@Override
	protected void onDraw(@NonNull Canvas androidCanvas) {

		org.mapsforge.core.graphics.Canvas mapCanvas = BMapGraphicsFactory.createGraphicContext(androidCanvas);
		
		// The save/restore pair limits the shift and turn to the frame buffer, so the scale bar
		// and FPS counter stay upright and in place.
		androidCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		// The rotation of the position the buffered frame was drawn at, not the live model
		// rotation; it is null while the frame buffer has no position.
		Rotation modelRotation = getModel().frameBufferModel.getMapPosition() == null ? null : getModel().frameBufferModel.getMapPosition().rotation;
		// Translating before rotating puts the pivot at the view centre plus mOffset, so the map
		// turns about the shifted centre.
		androidCanvas.translate((float) mOffset.x, (float) mOffset.y);
		if (!Rotation.noRotation(modelRotation)) {
			androidCanvas.rotate(modelRotation.degrees, (float)getWidth() / 2, (float)getHeight() / 2);
		}
		mFrameBuffer.draw(mapCanvas, getMapRotation());
		androidCanvas.restore();
		// A scale bar failure is logged and reported, and the frame still finishes with the FPS
		// counter.
		try
		{
			mMapScaleBar.draw(mapCanvas);
		}
		catch (Exception e)
		{
			L.e("onDraw Exception", e);
			Hockey.assert_(e.getMessage());
		}

		mFpsCounter.draw(mapCanvas);
		mapCanvas.destroy();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		L.d("onSizeChanged", w, h);
		// Pushing the size into the model lets the mapsforge controllers resize the frame buffer.
		mModel.mapViewDimension.setDimension(new Dimension(w, h));
		updateOverdrawFactor();
	}

	/**
	 * Works on a square of side d = max(w, h) whose centre is moved by mOffset. It takes the
	 * corner farthest from that centre and sets the factor to 0.2 + 2 * distance / d. For 800x600
	 * with no offset: centre (400,400), corner (0,0), distance 565.7, factor 0.2 + 1.414 = 1.614.
	 * With offset (100,0): centre (500,400), distance 640.3, factor 1.8.
	 */
	private void updateOverdrawFactor() {
		final int w = getWidth();
		final int h = getHeight();
		final int d = Math.max(w, h);
		// d / 2 is integer division, so an odd d drops the half pixel.
		Point c = new Point(d / 2 + mOffset.x, d / 2 + mOffset.y);

		// Corner farthest from the offset direction
		double x = mOffset.x < 0 ? d : 0;
		double y = mOffset.y < 0 ? d : 0;
		Point b = new Point(x, y);

		double do_ = c.distance(b); // OffsetOverdraw
		double of = 2 * do_ / d; // OffsetFactor

		double f = 0.2;
		f += of;
		
		mModel.frameBufferModel.setOverdrawFactor(f);
		L.d("updateOverdrawFactor", f, w, h, w * f, h * f);
	}
}
