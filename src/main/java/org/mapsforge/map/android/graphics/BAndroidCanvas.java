/*
 * A public subclass placed in mapsforge's package; its two constructors only pass through to
 * AndroidCanvas, with or without a platform canvas to wrap.
 */
package org.mapsforge.map.android.graphics;

/**
 * Opens mapsforge's package-private AndroidCanvas to the app's own canvas (BMapCanvas), which
 * draws through it with a colour filter on its bitmap paint. Adds nothing else.
 */
public class BAndroidCanvas extends AndroidCanvas {

	public BAndroidCanvas() {
		super();
	}

	public BAndroidCanvas(android.graphics.Canvas canvas) {
		super(canvas);
	}
}
