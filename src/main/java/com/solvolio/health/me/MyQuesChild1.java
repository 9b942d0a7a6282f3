/*
 * Activity that fills a pull-to-refresh list from userAjax/ques using act rm for a refresh, with
 * fid -1, and act mm for the next page, with lid. Both requests go through the shared SimpleVolley
 * under MY_QUES_KEY_1. update receives the reply, stops the matching spinner, gathers the entries
 * under datas.list and, on the UI thread, replaces or appends them in the adapter according to
 * isLoadMore. An empty or failed refresh swaps the list for the my_ques_nodata1 message.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.MyPostAdapter;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.views.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

/**
 * 我的提问
 * 
 */
public class MyQuesChild1 extends Activity implements OnRefreshListener, Observer {

	private RefreshListView listview;
	private TextView noData;
	private MyPostAdapter adapter;
	private ProgressView progressView;
	
	/**
	 * Id of the last entry of the latest non-empty page, parsed on the UI thread. loadMore sends
	 * it as lid, and it is 0 before any page arrives.
	 */
	private int lid;
    /**
     * Set by refersh and loadMore and read later by update and noData. Only the request sent last
     * decides how a reply is shown.
     */
    private boolean isLoadMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_layout);
		
		// Shared SimpleVolley. update filters on mEvt MY_QUES_KEY_1.
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		// Loads at once in onCreate. The other two list tabs instead delay their first request.
		initData();
	}
	
	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		// Mode 2, the same value MyQuesChild2 uses. MyPostChild2 uses 3.
		adapter = new MyPostAdapter(2);
		listview.setAdapter(adapter);
		
		progressView = (ProgressView) findViewById(R.id.progress);
		
		noData = (TextView) findViewById(R.id.no_data);
		
	}
	
	private void initData() {
		refersh();
	}
	
	private void refersh() {
		isLoadMore = false;
		
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "rm");
		getMap.put("fid", "-1");
		
		progressView.show();
		
		// MY_QUES_KEY_1 keeps these replies apart from MyQuesChild2's MY_QUES_KEY_2, even though
		// both hit userAjax/ques.
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_QUES_KEY_1, HttpContants.getRootUrl() + "userAjax/ques", null, getMap);
	}
	
	private void loadMore() {
		isLoadMore = true;
		
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "mm");
		getMap.put("lid", lid + "");
		
		progressView.show();
		
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_QUES_KEY_1, HttpContants.getRootUrl() + "userAjax/ques", null, getMap);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the shared SimpleVolley so update no longer reaches destroyed
		// views.
		SimpleVolley.getInstance(this).deleteObserver(this);
	}


	@Override
	public void update(Observable observable, Object data) {
		// The cast expects every SimpleVolley notification to carry an Evt.
		Evt evt = (Evt)data;
		if (evt != null && evt.mEvt == MsgKey.MY_QUES_KEY_1) {
			// Both spinners close for every MY_QUES_KEY_1 reply, whatever the result.
			ZUIThread.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					if(isLoadMore) {
						listview.hideFooterView();
					}else {
						listview.hideHeaderView();
					}
					progressView.dismiss();
				}
			});
			// SUCCESS is a parsed reply and ERROR is a failure. Other values only stop the
			// spinners.
			if (evt.mArg == SimpleVolley.SUCCESS) {
				BaseInfo info = evt.mMapData;
				if (info.getInfo("datas") instanceof BaseInfo) {
					
					// Only non-null values of the list map are kept, in the map's iteration order.
					// Five values with two nulls yield three entries.
					final List<BaseInfo> dataList = new ArrayList<BaseInfo>();
					BaseInfo datas = (BaseInfo) info.getInfo("datas");
					BaseInfo listInfo = (BaseInfo) datas.getInfo("list");
					if (listInfo == null) {
						noData();
					}else {
						Map map = listInfo.getInfoMap();
						if (map != null && map.size() > 0) {
							Iterator iterator = map.values().iterator();
							while (iterator.hasNext()) {
								BaseInfo temp = (BaseInfo) iterator.next();
								if (temp != null) {
									dataList.add(temp);
								}
							}
						}
						if (dataList != null && dataList.size() > 0) {
							
							ZUIThread.postRunnable(new Runnable() {
								
								@Override
								public void run() {
									hasData();
									// The last kept entry's "id" becomes lid. A page ending with
									// id "17" makes the next loadMore send lid=17.
									lid = Integer.parseInt((String)dataList.get(dataList.size()-1).getInfo("id"));
									// false replaces the adapter contents on a refresh, and true
									// appends on a load-more. isLoadMore is read when this UI task
									// runs.
									if(!isLoadMore) {
										adapter.setList(dataList, false);
									}else {
										adapter.setList(dataList, true);
									}
									adapter.notifyDataSetChanged();
								}
							});
						}else {
							noData();
						}
					}
					
				}else {
					noData();
				}
				
			}else if (evt.mArg == SimpleVolley.ERROR) {
				noData();
			}
		
		}
	}
	
	private void hasData() {
		listview.setVisibility(View.VISIBLE);
		noData.setVisibility(View.GONE);
	}
	
	/**
	 * Skipped for a load-more, so an empty next page leaves the current list on screen instead of
	 * replacing it with the message.
	 */
	private void noData() {
		if (!isLoadMore) {
			ZUIThread.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					listview.setVisibility(View.GONE);
					noData.setVisibility(View.VISIBLE);
					noData.setText(getString(R.string.my_ques_nodata1));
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
}
