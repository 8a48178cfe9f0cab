/*
 * Runs a route search between two trail points off the main thread and reports back through a
 * Callback. doInBackground calls the finder and wraps the trails, endpoints and debug info in a
 * RouteResult. On any exception it records a message and details and returns null. onPostExecute
 * then calls onSuccess or onError depending on whether the result is null.
 */
package eu.branevex.peakfinder.pathfinding;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.PathFinder;
import eu.branevex.peakfinder.model.Trail;

import java.util.ArrayList;

public class PathFinderTask extends AsyncTask<Void, Integer, PathFinder.RouteResult> {

	private String errorMessage = "";
	private String defaultError = "";
	private PathFinder.RouteResult.DebugInfo errorDetails = new PathFinder.RouteResult.DebugInfo();
	private PathFinder finder;
	private Trail.TrailPoint start;
	private Trail.TrailPoint end;
	private Callback callback;

	public PathFinderTask(Context context, PathFinder finder, Trail.TrailPoint start, Trail.TrailPoint end, Callback callback) {
		// The fallback error text is read from resources here, so the Context does not need to be
		// kept for the background step.
		this.defaultError = context.getString(R.string.Path_finder_error);

		this.finder = finder;
		this.start = start;
		this.end = end;
		this.callback = callback;
	}

	@Override
	protected PathFinder.RouteResult doInBackground(Void... unused) {
		try {
			ArrayList<Trail> routes = finder.findPath(start, end);
			PathFinder.RouteResult result = new PathFinder.RouteResult();
			result.source = this.start;
			result.destination = this.end;
			result.trails = routes;
			result.debug = this.finder.buildDebugInfo();
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			// The exception's own message is preferred; the resource string is used only when that
			// message is null.
			this.errorMessage = e.getMessage() != null ? e.getMessage() : this.defaultError;
			if(e instanceof PathFinder.RoutingException){
				PathFinder.RoutingException routingException = (PathFinder.RoutingException)e;
				// Only routing exceptions carry debug details; any other exception leaves the
				// empty DebugInfo the field started with.
				this.errorDetails = routingException.debugInfo;
				Log.e("PathFinder", routingException.detail);
			}
			return null;
		}
	}

	@Override
	protected void onPostExecute(PathFinder.RouteResult result) {
		super.onPostExecute(result);

		if (callback != null) {

			// A null result is the error signal, so onError receives the message and details
			// recorded in doInBackground.
			if (result == null) {

				callback.onError(this.errorMessage, this.errorDetails);

			} else {
				callback.onSuccess(result);
			}
		}
	}

	public interface Callback {
		void onError(String message, PathFinder.RouteResult.DebugInfo details);

		void onSuccess(PathFinder.RouteResult result);
	}

}
