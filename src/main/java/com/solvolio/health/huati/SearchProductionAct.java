package com.solvolio.health.huati;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.SearchAdapter;
import com.solvolio.health.adapter.SearchItemAdapter;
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

/**
 * Product search page, hosted by SearchActivity; it loads results 10 at a time and appends more on
 * load-more.
 */
public class SearchProductionAct extends Activity implements
		OnRefreshListener, Observer {
	private RefreshListView listview;
	private SearchAdapter adapter;
	private ProgressView progressView;
	private TextView noData;
	private String keywords;
	/**
	 * Server-supplied paging cursor, sent with the next load-more; isLoadMore, not the cursor,
	 * decides whether a reply replaces the list or appends to it.
	 */
	private String offset = "0"; // 偏移数量
	private boolean isLoadMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_layout);
		// This observer sees every SimpleVolley event, so update filters on event id
		// SEARCH_PRODUCTION_KEY.
		SimpleVolley.getInstance(this).addObserver(SearchProductionAct.this);
		initViews();
	}

	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setHasPullToRefresh(false);
		listview.setOnRefreshListener(this);
		adapter = new SearchAdapter(SearchItemAdapter.PRODUCTION);
		listview.setAdapter(adapter);
		progressView = (ProgressView) findViewById(R.id.progress);
		noData = (TextView) findViewById(R.id.no_data);
	}

	public void search(String keywords) {
		this.keywords = keywords;
		// A new keyword resets paging so the first page replaces old results.
		this.offset = "0";
		isLoadMore = false;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("keyword", keywords);
		getMap.put("offset", "0");
		getMap.put("limit", "10");
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET,
				MsgKey.SEARCH_PRODUCTION_KEY,
				HttpContants.getRootUrl() + "API/search/goods",
				null, getMap);
	}

	/**
	 * Next page for the current keyword, starting from the offset returned by the last response.
	 */
	private void loadMore() {
		isLoadMore = true;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("keyword", keywords);
		getMap.put("offset", offset);
		getMap.put("limit", "10");
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET,
				MsgKey.SEARCH_PRODUCTION_KEY,
				HttpContants.getRootUrl() + "API/search/goods",
				null, getMap);
	}

	@Override
	public void onDownPullRefresh() {

	}

	@Override
	public void onLoadMoring() {
		loadMore();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		final Evt evt = (Evt) data;
		// Events for other search pages share the same observable and are ignored here.
		if (evt != null && evt.mEvt == MsgKey.SEARCH_PRODUCTION_KEY) {
			ZUIThread.postRunnable(new Runnable() {
				@Override
				public void run() {
					listview.hideFooterView();
					progressView.dismiss();
				}
			});
			switch (evt.mArg) {
			// SUCCESS and ERROR are the two outcomes; any other value only hides the progress view.
			case SimpleVolley.SUCCESS: {
				BaseInfo mapData = evt.mMapData;
				if (mapData.getInfo("datas") instanceof BaseInfo) {
					final List<BaseInfo> dataList = (List<BaseInfo>) ((BaseInfo) mapData
							.getInfo("datas")).getInfo("product");
					if (dataList != null && dataList.size() > 0) {
						ZUIThread.postRunnable(new Runnable() {
							@Override
							public void run() {
								hasData();
								// A new keyword replaces the list and a load-more appends to it.
								if (!isLoadMore)
									adapter.setList(dataList, false, keywords);
								else
									adapter.setList(dataList, true, keywords);
								adapter.notifyDataSetChanged();
							}
						});
					} else if (!isLoadMore) {
						// An empty first page hides the list; an empty load-more keeps the rows shown.
						noData();
					}
					// Updated even when no items came back, so the next load-more continues from
					// the server's value.
					this.offset = (String) ((BaseInfo) mapData.getInfo("datas"))
							.getInfo("offset");// 偏移
				}
				break;
			}
			case SimpleVolley.ERROR: {
				noData();
				break;
			}
			}
		}
	}

	private void hasData() {
		listview.setVisibility(View.VISIBLE);
		noData.setVisibility(View.GONE);
	}

	private void noData() {
		ZUIThread.postRunnable(new Runnable() {
			@Override
			public void run() {
				listview.setVisibility(View.GONE);
				noData.setVisibility(View.VISIBLE);
			}
		});
	}
}
