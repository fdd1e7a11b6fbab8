/*
 * Map card that shows the workout's map bitmap taken from its parent, or a loading view while the
 * parent has no bitmap yet.
 */
package com.ralrevio.support.history;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

public class StdWorkoutDetailsCardMap extends StdWorkoutDetailsCard {

	public StdWorkoutDetailsCardMap(@NonNull Parent parent) {
		super(parent, StdWorkoutDetailsCardType.MAP);
	}

	@Override
	public void populateView(@NonNull View view) {
		final AppCompatImageView mapView = (AppCompatImageView) view.findViewById(R.id.swdcm_map);
		final View loadingView = view.findViewById(R.id.swdcm_loading);

		Bitmap mapBitmap = getParent().getMapBitMap();

		// Both views are toggled on every call, so repopulating after the bitmap arrives swaps the
		// loading view for the map. Taps on the map go to the parent's onMapClicked.
		if (mapBitmap != null) {
			mapView.setImageBitmap(mapBitmap);
			mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getParent().onMapClicked();
				}
			});
			mapView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		} else {
			mapView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	private final static Logger L = new Logger("StdWorkoutDetailsCardMap");
}
