/*
 * Shows a pull-to-refresh list of topics from the "att" endpoint, with paging. onCreate registers
 * for SimpleVolley events and starts the first refresh after a 100 ms delay; onDestroy
 * unregisters. A refresh asks for everything with act=rt, and load-more asks for the next page
 * with act=mt and the last lid received. update() reads both replies under one event id, stores
 * the new lid, and either replaces or appends the adapter's list depending on isLoadMore.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.MyTopicAdapter;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.views.ProgressView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

public class MyAttenChild1 extends Activity implements OnRefreshListener,
		Observer {
	private RefreshListView listview;
	private ProgressView progressView;
	private TextView noData;// 暂无数据

	/**
	 * Set by the request just sent and read when its reply arrives; a second request before the
	 * reply changes how that reply is handled.
	 */
	private boolean isLoadMore;// 是否是加载更多

	private MyTopicAdapter adapter;
	/**
	 * Paging cursor: taken from each reply's datas.lid and sent back as the lid of the next
	 * load-more.
	 */
	private int lid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_layout);
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		ZUIThread.postDelayed(new Runnable() {

			@Override
			public void run() {
				initData();
			}
		}, 100);

	}

	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		// The adapter is set before any data arrives, so the list starts empty until the first
		// refresh returns.
		adapter = new MyTopicAdapter(1);
		listview.setAdapter(adapter);
		progressView = (ProgressView) findViewById(R.id.progress);
		noData = (TextView) findViewById(R.id.no_data);
	}

	private void initData() {
		refersh();
	}

	public void refersh() {
		isLoadMore = false;

		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "rt");
		getMap.put("fid", "-1");// –1为全部
		// Refresh and load-more both use event id MY_ATTEN_KEY_1; isLoadMore is the only thing that
		// tells their replies apart.
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(Request.Method.GET, MsgKey.MY_ATTEN_KEY_1,
				HttpContants.getRootUrl() + "userAjax/att", null, getMap);
	}

	private void loadMore() {
		isLoadMore = true;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "mt");
		getMap.put("lid", "" + lid);
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(Request.Method.GET, MsgKey.MY_ATTEN_KEY_1,
				HttpContants.getRootUrl() + "userAjax/att", null, getMap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		final Evt evt = (Evt) data;
		if (evt != null && evt.mEvt == MsgKey.MY_ATTEN_KEY_1) {
			ZUIThread.postRunnable(new Runnable() {
				@Override
				public void run() {
					// Whichever indicator the pending request showed is hidden, and the progress
					// view is dismissed for success and error alike.
					if (isLoadMore)
						listview.hideFooterView();
					else
						listview.hideHeaderView();
					progressView.dismiss();

				}
			});

			if (evt.mArg == SimpleVolley.SUCCESS) {
				BaseInfo info = evt.mMapData;

				// A reply whose datas is not a BaseInfo changes nothing beyond hiding the
				// indicators.
				if (info.getInfo("datas") instanceof BaseInfo) {
					// lid arrives as a string and is parsed to int; for example datas.lid "57"
					// makes the next load-more send lid=57.
					lid = Integer.parseInt((String) ((BaseInfo) info
							.getInfo("datas")).getInfo("lid"));
					final List<BaseInfo> dataList = (List<BaseInfo>) ((BaseInfo) info
							.getInfo("datas")).getInfo("list");

					if (dataList != null && dataList.size() > 0) {
						ZUIThread.postRunnable(new Runnable() {

							@Override
							public void run() {
								hasData();
								if (!isLoadMore) {// 下拉刷新
									// false replaces the list on refresh and true appends the page
									// on load-more.
									adapter.setList(dataList, false);
								} else {
									adapter.setList(dataList, true);
								}
								adapter.notifyDataSetChanged();
							}
						});

					} else {
						noData();
					}
				}

			} else if (evt.mArg == SimpleVolley.ERROR) {
				noData();
			}

		}
	}

	private void hasData() {
		listview.setVisibility(View.VISIBLE);
		noData.setVisibility(View.GONE);
	}

	private void noData() {
		// An empty or failed load-more leaves the current list visible; only a refresh swaps in
		// the empty-state text.
		if (!isLoadMore) {
			ZUIThread.postRunnable(new Runnable() {
				@Override
				public void run() {
					listview.setVisibility(View.GONE);
					noData.setVisibility(View.VISIBLE);
					noData.setText(getString(R.string.my_atten_nodata1));
				}
			});
		}
	}

	@Override
	public void onDownPullRefresh() {
		refersh();
	}

	@Override
	public void onLoadMoring() {
		loadMore();
	}

	/**
	 * Returns null until initViews has created the adapter.
	 */
	public List<BaseInfo> getDataList() {
		if (adapter != null) {
			return adapter.getList();
		} else {
			return null;
		}
	}
}
