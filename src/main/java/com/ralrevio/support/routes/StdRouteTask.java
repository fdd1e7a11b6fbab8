package com.ralrevio.support.routes;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

/**
 * Route-loading task whose subclasses get a single onComplete() callback, whether the task
 * finishes or is cancelled.
 */
public abstract class StdRouteTask extends AsyncTask<Void,Void,StdRouteTaskResult> {

	// - onComplete() is called for both onPostExecute() & onCancelled()
	
	/**
	 * Do not override
	 */
	@Override
	protected final void onCancelled(@NonNull StdRouteTaskResult result) {
		onComplete(result);
	}
	
	/**
	 * Do not override
	 */
	@Override
	protected final void onPostExecute(@NonNull StdRouteTaskResult result) {
		onComplete(result);
	}

	/**
	 * onComplete() is called for both onPostExecute() & onCancelled()
	 * @param result
	 */
	protected abstract void onComplete(@NonNull StdRouteTaskResult result);
}
