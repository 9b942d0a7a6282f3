/*
 * A ListView that hides a header view and a footer view behind negative top padding. Dragging down
 * from the top reveals the header, and releasing past its full height calls onDownPullRefresh.
 * Reaching the end of the list reveals the footer and calls onLoadMoring. The states PULL_DOWN,
 * RELEASE and REFRESHING drive the header's arrow, spinner and text. hideHeaderView and
 * hideFooterView must be called to end each load, because until then touches and further loads are
 * held back.
 */
package com.solvolio.health.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvolio.health.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView that refreshes when pulled down past its header and loads more when scrolled to its
 * end. The owner ends each with hideHeaderView() / hideFooterView().
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	private static final int PULL_DOWN = 0;
	private static final int RELEASE = 1;
	private static final int REFRESHING = 2;

	private final View headerView;
	private final View footerView;
	private final ImageView arrow;
	private final ProgressBar headerProgress;
	private final TextView stateText;
	private final TextView timeText;
	private final int headerHeight;
	private final int footerHeight;

	private OnRefreshListener listener;
	private boolean hasPullToRefresh = true;
	private int state = PULL_DOWN;
	private boolean loadingMore;
	/**
	 * The value -1 means no touch has started; a move without a recorded down takes its own
	 * position as the start.
	 */
	private float downY = -1;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = View.inflate(context, R.layout.listview_header, null);
		arrow = (ImageView) headerView.findViewById(R.id.iv_listview_header_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pb_listview_header);
		stateText = (TextView) headerView.findViewById(R.id.tv_listview_header_state);
		timeText = (TextView) headerView.findViewById(R.id.tv_listview_header_last_update_time);
		// measure(0, 0) measures with UNSPECIFIED specs, so the height is known before layout and
		// can be used for the hiding padding.
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(headerView);

		footerView = View.inflate(context, R.layout.listview_footer, null);
		footerView.measure(0, 0);
		footerHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerHeight, 0, 0);
		addFooterView(footerView);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setHasPullToRefresh(boolean hasPullToRefresh) {
		this.hasPullToRefresh = hasPullToRefresh;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, the drag logic is skipped, so a second refresh cannot start before
		// hideHeaderView is called.
		if (!hasPullToRefresh || state == REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0) {
				downY = ev.getY();
			}
			// The header follows half the finger's travel: with headerHeight 100, a 300 px drag
			// gives 150 - 100 = 50 (fully shown, RELEASE) and a 100 px drag gives -50 (PULL_DOWN).
			int padding = (int) ((ev.getY() - downY) / 2) - headerHeight;
			// This only runs at the very top and for a downward drag; otherwise the move falls
			// through to normal scrolling.
			if (getFirstVisiblePosition() == 0 && padding > -headerHeight) {
				headerView.setPadding(0, padding, 0, 0);
				setState(padding > 0 ? RELEASE : PULL_DOWN);
				// The event is consumed so the list does not scroll while the header is being
				// pulled.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == RELEASE) {
				// Zero padding keeps the whole header visible as the loading indicator until
				// hideHeaderView.
				headerView.setPadding(0, 0, 0, 0);
				setState(REFRESHING);
				if (listener != null) {
					listener.onDownPullRefresh();
				}
			} else {
				// A release before the threshold puts the header back out of sight without
				// refreshing.
				headerView.setPadding(0, -headerHeight, 0, 0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		state = newState;
		arrow.setVisibility(newState == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(newState == RELEASE ? 180 : 0);
		headerProgress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		stateText.setText(newState == PULL_DOWN ? R.string.xlistview_header_hint_normal
				: newState == RELEASE ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_loading);
	}

	public void hideHeaderView() {
		headerView.setPadding(0, -headerHeight, 0, 0);
		// The visible time is stamped when a refresh ends, in HH:mm:ss.
		timeText.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
		setState(PULL_DOWN);
	}

	public void hideFooterView() {
		footerView.setPadding(0, -footerHeight, 0, 0);
		loadingMore = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so more than 2 means there is at least one data
		// row; loading starts when scrolling stops or flings, not while the finger drags.
		if (scrollState != SCROLL_STATE_TOUCH_SCROLL && !loadingMore && state != REFRESHING
				&& getLastVisiblePosition() == getCount() - 1 && getCount() > 2) {
			// The flag blocks repeat triggers until hideFooterView clears it.
			loadingMore = true;
			footerView.setPadding(0, 0, 0, 0);
			// Jumps to the last position so the footer that was just shown is on screen.
			setSelection(getCount() - 1);
			if (listener != null) {
				listener.onLoadMoring();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
