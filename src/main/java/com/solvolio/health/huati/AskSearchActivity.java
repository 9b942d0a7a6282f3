/*
 * Searches questions by keyword and lists the results in pages of 10. Requests go through the
 * shared SimpleVolley instance, which this activity observes from onCreate until onDestroy; update
 * picks out SEARCH_ASK_KEY events. search stores the typed keyword and refersh asks for the first
 * page, while onLoadMoring calls loadMore with the offset returned by the previous response.
 * isLoadMore decides whether results replace or extend the list and whether an empty result hides
 * it. The ask button opens ConsultationActivity.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.SearchAdapter;
import com.solvolio.health.adapter.SearchItemAdapter;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.views.ProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

public class AskSearchActivity extends Activity implements OnRefreshListener,
		Observer, View.OnClickListener {
	public static final String TOPIC_ID = "TOPIC_ID";
	private RefreshListView listview;
	/**
	 * Holds the "offset" string from the last response's datas; only loadMore sends it, while
	 * refersh always starts from 0.
	 */
	private String offset = "0";
	private SearchAdapter adapter;
	/**
	 * Set only by search; refersh and loadMore return without a request while it is null or empty.
	 */
	private String keywords;
	private TextView searchtext;
	private RelativeLayout rel;
	private ProgressDialog dialog;
	private EditText editText;
	private TextView addask;
	/**
	 * Set before each request so the UI runnables in update and noData know whether the response
	 * is a new search or a further page.
	 */
	private boolean isLoadMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_search_layout);
		// Subscribes to every SimpleVolley event; onDestroy removes the subscription.
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
	}

	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		// Pull-down is disabled, so only the footer load-more goes through the refresh listener.
		listview.setHasPullToRefresh(false);
		adapter = new SearchAdapter(SearchItemAdapter.ASK);
		listview.setAdapter(adapter);
		searchtext = (TextView) findViewById(R.id.searchtext);
		rel = (RelativeLayout) findViewById(R.id.rel);
		dialog = new ProgressDialog(this);
		editText = (EditText) findViewById(R.id.edittext);
		addask = (TextView) findViewById(R.id.addask);
		addask.setOnClickListener(this);
	}

	private void addAsk() {
		Intent intent = new Intent(this, ConsultationActivity.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}

	public void search(View view) {
		isLoadMore = false;
		// When offline, the previous keyword and results are left untouched.
		if (!NetTools.isNetworkConnected(this)) {
			ToastUtil.showMessage(this, getString(R.string.common_net_error));
		} else {
			keywords = editText.getText().toString();
			refersh();
		}
	}

	private void refersh() {
		if (keywords == null || keywords.equals(""))
			return;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("keyword", keywords);
		getMap.put("offset", 0 + "");
		getMap.put("limit", 10 + "");
		dialog.show();
		// Request id SEARCH_ASK_KEY is the same one update() checks, which is how this screen
		// matches its search responses.
		SimpleVolley
				.getInstance(this)
				.doRequest(
						SimpleVolley.GET,
						MsgKey.SEARCH_ASK_KEY,
						HttpContants.getRootUrl() + "API/search/question",
						null, getMap);
	}

	/**
	 * Sends the same request key as refersh, so update can tell the two apart only through
	 * isLoadMore.
	 */
	private void loadMore() {
		if (keywords == null || keywords.equals(""))
			return;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("keyword", keywords);
		getMap.put("offset", offset);
		getMap.put("limit", 10 + "");
		dialog.show();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET,
				MsgKey.SEARCH_ASK_KEY,
				HttpContants.getRootUrl() + "API/search/question", null,
				getMap);
	}

	/**
	 * Clears only the input field; the stored keyword and the shown results stay.
	 */
	public void cancle(View view) {
		editText.setText("");
	}

	@Override
	public void onDownPullRefresh() {
		isLoadMore = false;
		refersh();
	}

	@Override
	public void onLoadMoring() {
		isLoadMore = true;
		loadMore();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unsubscribes so that no further events reach this destroyed activity's views.
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		Evt evt = (Evt) data;
		// update() is called for every SimpleVolley event, so only SEARCH_ASK_KEY is handled. Views
		// are touched only inside runnables posted to the UI thread.
		if (evt != null && evt.mEvt == MsgKey.SEARCH_ASK_KEY) {
			ZUIThread.postRunnable(new Runnable() {

				@Override
				public void run() {
					listview.hideFooterView();
					listview.hideHeaderView();
					dialog.dismiss();
				}
			});
			// SUCCESS carries data and ERROR marks a network failure. Other values only dismiss the
			// spinners.
			if (evt.mArg == SimpleVolley.SUCCESS) {
				BaseInfo info = evt.mMapData;
				// Expects datas to hold a "question" list and an "offset" string; if datas is not
				// a BaseInfo, only the spinners are dismissed.
				if (info.getInfo("datas") instanceof BaseInfo) {
					final List<BaseInfo> dataList = (List<BaseInfo>) ((BaseInfo) info
							.getInfo("datas")).getInfo("question");
					if (dataList != null && dataList.size() > 0) {
						ZUIThread.postRunnable(new Runnable() {

							@Override
							public void run() {
								hasData();
								// Passes false for a fresh search and true for a further page,
								// along with the keyword.
								if (!isLoadMore) {
									adapter.setList(dataList, false,
											keywords);
								} else {
									adapter.setList(dataList, true,
											keywords);
								}
								adapter.notifyDataSetChanged();
							}
						});

					} else {
						noData();
					}
					// The offset is stored even when the page came back empty, ready for the next
					// loadMore.
					offset = (String) ((BaseInfo) info.getInfo("datas"))
							.getInfo("offset");
				}
			} else if (evt.mArg == SimpleVolley.ERROR) {// 网络失败
				noData();
			}
		}
	}

	/**
	 * Swaps the no-data text for the result list.
	 */
	private void hasData() {
		searchtext.setVisibility(View.GONE);
		rel.setVisibility(View.VISIBLE);
		listview.setVisibility(View.VISIBLE);
	}

	/**
	 * A search that finds nothing, or fails, says so in place of the last keyword's questions; the
	 * ask button stays. An empty or failed load-more keeps the rows shown.
	 */
	private void noData() {
		ZUIThread.postRunnable(new Runnable() {

			@Override
			public void run() {
				if (!isLoadMore) {
					searchtext.setText(R.string.search_no_data);
					searchtext.setVisibility(View.VISIBLE);
					rel.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// addask is the only view that registers this listener.
		if (v.getId() == R.id.addask) {
			addAsk();
		}
	}
}
