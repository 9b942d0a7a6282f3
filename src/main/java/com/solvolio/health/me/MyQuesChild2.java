/*
 * Activity that fills a pull-to-refresh list from userAjax/ques using act rr for a refresh, with
 * fid -1, and act mr for the next page, with lid. Both go through the shared SimpleVolley under
 * MY_QUES_KEY_2. update takes the reply, closes the header or footer spinner and the progress
 * view, gathers the entries under datas.list and, on the UI thread, replaces or appends them in
 * the adapter depending on isLoadMore. An empty or failed refresh shows the my_ques_nodata2
 * message in place of the list.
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
public class MyQuesChild2 extends Activity implements OnRefreshListener, Observer {

	/**
	 * Second question tab, the user's answers: act rr / mr under its own event id.
	 */
	private RefreshListView listview;
	private TextView noData;
	private MyPostAdapter adapter;
	private ProgressView progressView;
	
	/**
	 * Id of the last entry of the most recent non-empty page. It is parsed from that entry's "id"
	 * string and sent as lid by loadMore, and starts at 0.
	 */
	private int lid;
    /**
     * Records whether the latest request was a load-more. update and noData read it when the reply
     * comes, so overlapping requests share it.
     */
    private boolean isLoadMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_layout);
		
		// Registers on the shared SimpleVolley. Only mEvt MY_QUES_KEY_2 is handled.
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		
		// The first refresh is posted 100 ms later through ZUIThread rather than run within
		// onCreate.
		ZUIThread.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initData();
			}
		}, 100L);
		
	}
	
	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		// Mode 2, as in MyQuesChild1. MyPostChild2 passes 3.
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
		getMap.put("act", "rr");
		getMap.put("fid", "-1");
		
		progressView.show();
		
		// MY_QUES_KEY_2 separates these replies from MyQuesChild1's MY_QUES_KEY_1.
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_QUES_KEY_2, HttpContants.getRootUrl() + "userAjax/ques", null, getMap);
	}
	
	private void loadMore() {
		isLoadMore = true;
		
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "mr");
		getMap.put("lid", lid + "");
		
		progressView.show();
		
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_QUES_KEY_2, HttpContants.getRootUrl() + "userAjax/ques", null, getMap);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the shared SimpleVolley from calling update on this activity once it is destroyed.
		SimpleVolley.getInstance(this).deleteObserver(this);
	}


	@Override
	public void update(Observable observable, Object data) {
		// The cast relies on every notification from SimpleVolley being an Evt.
		Evt evt = (Evt)data;
		if (evt != null && evt.mEvt == MsgKey.MY_QUES_KEY_2) {
			// Posted for every MY_QUES_KEY_2 reply before the result is checked, so errors and
			// empty pages also stop the spinners.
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
			// SUCCESS means success with parsed data. ERROR means failure.
			if (evt.mArg == SimpleVolley.SUCCESS) {
				BaseInfo info = evt.mMapData;
				if (info.getInfo("datas") instanceof BaseInfo) {
					
					// Entries are copied from the list map's values in iteration order, with null
					// values dropped. Four values with one null give three entries.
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
									// lid becomes the last collected entry's id. A page ending in
									// id "8" makes the next loadMore request lid=8.
									lid = Integer.parseInt((String)dataList.get(dataList.size()-1).getInfo("id"));
									// A refresh passes false and a load-more passes true to
									// setList. The flag is read when this task runs on the UI
									// thread.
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
	 * Nothing changes for a load-more, so an empty further page keeps the existing list shown.
	 */
	private void noData() {
		if (!isLoadMore) {
			ZUIThread.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					listview.setVisibility(View.GONE);
					noData.setVisibility(View.VISIBLE);
					noData.setText(getString(R.string.my_ques_nodata2));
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
