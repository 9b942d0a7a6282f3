/*
 * The header sits above the list with a negative top margin equal to its measured height, which
 * keeps it hidden, and a touch listener on the list moves that margin as the finger pulls down
 * while the list is at its top. The state goes from PULL to RELEASE once the margin passes zero.
 * Letting go in RELEASE runs the listener on an AsyncTask, then saves the time under "updated_at"
 * plus the id and hides the header again.
 */
package com.solvolio.health.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvolio.health.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps a ListView (its child) under a pull-down header. Pulled down past the header and let go,
 * it calls the listener's onRefresh() off the UI thread and hides the header when that returns.
 * The last refresh time is kept per id.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {
	private static final int PULL = 0;
	private static final int RELEASE = 1;
	private static final int REFRESHING = 2;

	private final View header;
	private final ImageView arrow;
	private final ProgressBar progressBar;
	private final TextView description;
	private final TextView updatedAt;
	private final SharedPreferences prefs;
	private LayoutParams headerParams;
	private int hideHeaderHeight;
	private PullToRefreshListener listener;
	/**
	 * Stays -1 until setOnRefreshListener runs, so a refresh before that saves its time under
	 * "updated_at-1".
	 */
	private int mId = -1;
	private int status = PULL;
	/**
	 * -1 means no press has been seen; ACTION_MOVE then takes its first y as the start, which
	 * covers a drag that began while the list was not yet at its top.
	 */
	private float yDown = -1;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		prefs = context.getSharedPreferences("RefreshableView", Context.MODE_PRIVATE);
		header = inflate(context, R.layout.widget_pull_to_refresh_view, null);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		description = (TextView) header.findViewById(R.id.description);
		updatedAt = (TextView) header.findViewById(R.id.updated_at);
		// Measuring with unspecified specs gives the header's natural height before any layout,
		// and that height becomes the hidden offset.
		header.measure(0, 0);
		hideHeaderHeight = -header.getMeasuredHeight();
		headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.topMargin = hideHeaderHeight;
		addView(header, 0, headerParams);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the second child, the one after the header added at index 0, is watched, and only
		// when it is a ListView, because onTouch casts its view to ListView.
		if (getChildCount() > 1 && getChildAt(1) instanceof ListView) {
			getChildAt(1).setOnTouchListener(this);
		}
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		this.listener = listener;
		mId = id;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ListView list = (ListView) v;
		View first = list.getChildAt(0);
		// An empty list has no first child and counts as being at the top.
		boolean atTop = first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() == 0);
		// Returning false leaves the event to the list's own scrolling; while a refresh runs,
		// pulls are ignored.
		if (!atTop || status == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (yDown < 0) {
				yDown = event.getRawY();
			}
			int distance = (int) (event.getRawY() - yDown);
			if (distance <= 0) {
				return false;
			}
			// The header moves half as far as the finger: with a 100 px header (margin -100) it is
			// fully shown after 200 px of travel, and only past 200 px does the margin go above
			// zero and the state become RELEASE.
			setHeaderMargin(distance / 2 + hideHeaderHeight);
			setStatus(headerParams.topMargin > 0 ? RELEASE : PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			yDown = -1;
			if (status == RELEASE) {
				refresh();
			} else {
				setHeaderMargin(hideHeaderHeight);
			}
			break;
		}
		// Down and up events still reach the list, so its own tap and scroll handling sees them.
		return false;
	}

	private void refresh() {
		setStatus(REFRESHING);
		// A margin of 0 keeps the header fully shown for the whole refresh.
		setHeaderMargin(0);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (listener != null) {
					listener.onRefresh();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// commit() writes synchronously on the UI thread, so the setStatus call just below
				// already reads the new time for the label.
				prefs.edit().putLong("updated_at" + mId, System.currentTimeMillis()).commit();
				setStatus(PULL);
				setHeaderMargin(hideHeaderHeight);
			}
		}.execute();
	}

	private void setHeaderMargin(int margin) {
		headerParams.topMargin = margin;
		header.setLayoutParams(headerParams);
	}

	private void setStatus(int newStatus) {
		status = newStatus;
		arrow.setVisibility(newStatus == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(newStatus == RELEASE ? 180 : 0);
		progressBar.setVisibility(newStatus == REFRESHING ? View.VISIBLE : View.GONE);
		description.setText(newStatus == PULL ? R.string.pull_pull_to_refresh
				: newStatus == RELEASE ? R.string.pull_release_to_refresh : R.string.pull_refreshing);
		// A missing key gives -1 and the not-updated text; otherwise the time is shown as
		// month-day hour:minute in the default locale and time zone.
		long last = prefs.getLong("updated_at" + mId, -1);
		updatedAt.setText(last < 0 ? getContext().getString(R.string.pull_not_updated_yet)
				: new SimpleDateFormat("MM-dd HH:mm").format(new Date(last)));
	}
}
