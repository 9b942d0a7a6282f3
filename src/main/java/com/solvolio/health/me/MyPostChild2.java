/*
 * Activity that fills a pull-to-refresh list from the userAjax/post endpoint and pages through it.
 * The first load and a downward pull call refersh, which sends act rr with fid -1. Reaching the
 * end calls loadMore, which sends act mr with lid. Replies come back through the shared
 * SimpleVolley observer into update. It stops the header or footer spinner and the progress view,
 * collects the entries under datas.list, and posts a UI task that either replaces or appends them
 * in the adapter. The isLoadMore flag is set by whichever request went last, and it picks both the
 * spinner to stop and replace versus append.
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
 * 我的帖子
 * 
 */
public class MyPostChild2 extends Activity implements OnRefreshListener, Observer {

	private RefreshListView listview;
	private TextView noData;
	private MyPostAdapter adapter;
	private ProgressView progressView;
	
	/**
	 * Id of the last entry of the most recent non-empty page, parsed from that entry's "id" string
	 * on the UI thread. loadMore sends it as lid. It stays 0 until a page arrives.
	 */
	private int lid;
    /**
     * True while the latest request is a load-more. update and noData read it later, so a refresh
     * and a load-more in flight at the same time share this one flag.
     */
    private boolean isLoadMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_layout);
		
		// SimpleVolley is shared, so this observer sees every event. update keeps only mEvt
		// MY_POST_KEY_2.
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		
		// The first refresh runs 300 ms later through ZUIThread instead of inside onCreate.
		ZUIThread.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initData();
			}
		}, 300L);
		
	}
	
	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		// Adapter mode 3. The question tabs pass 2 to the same adapter class.
		adapter = new MyPostAdapter(3);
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
		getMap.put("act", "rr");
		getMap.put("fid", "-1");
		
		progressView.show();
		
		// Request id MY_POST_KEY_2 is the key update matches on. Load-more reuses it, so only
		// isLoadMore tells the two replies apart.
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_POST_KEY_2, HttpContants.getRootUrl() + "userAjax/post", null, getMap);
	}
	
	private void loadMore() {
		isLoadMore = true;
		
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "mr");
		getMap.put("lid", lid + "");
		
		progressView.show();
		
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_POST_KEY_2, HttpContants.getRootUrl() + "userAjax/post", null, getMap);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the shared SimpleVolley from calling update and touching this
		// activity's views after it is destroyed.
		SimpleVolley.getInstance(this).deleteObserver(this);
	}


	@Override
	public void update(Observable observable, Object data) {
		// The cast assumes every notification from SimpleVolley carries an Evt.
		Evt evt = (Evt)data;
		if (evt != null && evt.mEvt == MsgKey.MY_POST_KEY_2) {
			// This task is posted for every MY_POST_KEY_2 reply, before the result is examined, so
			// a failed or empty reply still stops the header or footer animation.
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
			// SUCCESS means a parsed reply. ERROR means a failed one. Any other value only closes
			// the spinners.
			if (evt.mArg == SimpleVolley.SUCCESS) {
				BaseInfo info = evt.mMapData;
				if (info.getInfo("datas") instanceof BaseInfo) {
					
					// Entries are taken from the values of the list map in its iteration order,
					// and null values are skipped. A map of three values with one null gives a
					// dataList of two.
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
									// lid takes the id of the last collected entry. For entries
									// with ids "41", "40", "39", lid becomes 39 for the next
									// loadMore.
									lid = Integer.parseInt((String)dataList.get(dataList.size()-1).getInfo("id"));
									// A refresh passes false to setList and a load-more passes
									// true. The flag is read when this task runs on the UI thread,
									// not when the reply arrived.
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
	 * The empty message is shown only after a refresh. After a load-more that returns nothing, the
	 * list already on screen stays visible.
	 */
	private void noData() {
		if (!isLoadMore) {
			ZUIThread.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					listview.setVisibility(View.GONE);
					noData.setVisibility(View.VISIBLE);
					noData.setText(getString(R.string.my_post_nodata));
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
