package com.solvolio.health.widget;

/**
 * Called by RefreshableView off the UI thread when a pull-down refresh starts; the refresh ends
 * when it returns.
 */
public interface PullToRefreshListener {
	/**
	 * Runs on an AsyncTask worker thread, so views must not be touched here; the header hides only
	 * after this returns.
	 */
	void onRefresh();
}
