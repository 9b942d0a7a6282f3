/*
 * Loads the user's posts into a pull-to-refresh list from userAjax/post through the shared
 * SimpleVolley observable. A refresh asks from the start (act=rm, fid=-1) and a load-more asks
 * past lid (act=mm). A reply's datas.list is a keyed BaseInfo rather than a list. Its non-null map
 * values are gathered into a list before display. isLoadMore decides whether that list replaces or
 * extends the adapter's and which spinner hides. View changes are posted through
 * ZUIThread.postRunnable.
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
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

/**
 * Page of the user's posts, loaded with event id MY_POST_KEY_1 and paged by lid taken from the last
 * item shown.
 */
public class MyPostChild1 extends Activity implements OnRefreshListener, Observer{
	
	private RefreshListView listview;
	private MyPostAdapter adapter;
	private ProgressView progressView;
	private TextView noData;
	
	/**
	 * Set by the request sent last and read when its reply arrives; a refresh and a load-more in
	 * flight together are both handled in the latest mode.
	 */
	private boolean isLoadMore;
	/**
	 * Starts at 0 and is set in the posted runnable to the id of the last gathered post, which is
	 * the next loadMore's lid.
	 */
	private int lid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_layout);
		// Observes the shared SimpleVolley; only events with id MY_POST_KEY_1 are handled.
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		initData();
	}

	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		adapter = new MyPostAdapter(1);
		listview.setAdapter(adapter);
		
		progressView = (ProgressView) findViewById(R.id.progress);
		noData = (TextView) findViewById(R.id.no_data);
	}

	private void initData() {
		refersh();
	}
	
	/**
	 * Private here; nothing outside this page reloads it.
	 */
	private void refersh(){
		isLoadMore = false;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "rm");
		getMap.put("fid", "-1");
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_POST_KEY_1,
				HttpContants.getRootUrl() + "userAjax/post", null, getMap);
	}
	
	private void loadMore(){
		isLoadMore = true;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "mm");
		getMap.put("lid", lid+"");
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_POST_KEY_1,
				HttpContants.getRootUrl() + "userAjax/post", null, getMap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Null events are dropped; other events share the observable and are filtered by id below.
		Evt evt = (Evt) data;
		if (evt == null) {
			return;
		}
		// The spinner is hidden on every MY_POST_KEY_1 reply so it never stays showing after a
		// failure.
		if (evt.mEvt == MsgKey.MY_POST_KEY_1) {
			ZUIThread.postRunnable(new Runnable() {
				@Override
				public void run() {
					if(isLoadMore){
						listview.hideFooterView();
					}else{
						listview.hideHeaderView();
					}
					progressView.dismiss();
				}
			});
			if (evt.mArg == SimpleVolley.SUCCESS) {
				BaseInfo info = evt.mMapData;
				if (info.getInfo("datas") instanceof BaseInfo) {
					final List<BaseInfo>  dataList = new ArrayList<BaseInfo>();
					// The list arrives as a BaseInfo; if it is missing, noData runs and the method
					// returns.
					BaseInfo infoList = (BaseInfo)(((BaseInfo)(info.getInfo("datas"))).getInfo("list"));
					if(infoList == null){
						noData();
						return;
					}
					// Posts are taken from the map's values, so their order is that map's
					// iteration order; null values are skipped, e.g. values A, null, C give [A,
					// C].
					Map map = infoList.getInfoMap();
					if(map!=null && map.size()>0){
						for(Object baseInfo : map.values()){
							if(baseInfo != null){
								dataList.add((BaseInfo) baseInfo);
							}
						}
					}
					// The list is never null here; the size check alone sends an empty reply to
					// noData.
					if (dataList != null && dataList.size()>0) {
						ZUIThread.postRunnable(new Runnable() {
							@Override
							public void run() {
								hasData();
								// The cursor comes from the last row in gathered order, e.g. rows
								// with ids "40" and "12" give lid 12.
								lid = Integer.parseInt((String)dataList.get(dataList.size()-1).getInfo("id"));
								// setList gets false for a refresh and true for a load-more.
								if (!isLoadMore) {
									adapter.setList(dataList,false);
								}else{
									adapter.setList(dataList,true);
								}
								adapter.notifyDataSetChanged();
							}
						});
					}else{
						noData();
					}
				}else{
					// A reply without a BaseInfo datas counts as no data here, unlike the
					// attention page, which ignores it.
					noData();
				}
			}else if(evt.mArg == SimpleVolley.ERROR){
				// A failed request shows the empty message only in refresh mode, through noData's
				// check.
				noData();
			}
		}

	}
	
	private void hasData(){
		listview.setVisibility(View.VISIBLE);
		noData.setVisibility(View.GONE);
	}
	
	private void noData(){
		// During load-more the rows already shown are kept, so a failed or empty page does not
		// blank the list.
		if(!isLoadMore){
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

	/**
	 * Pulling down always restarts from the first page, resetting isLoadMore.
	 */
	@Override
	public void onDownPullRefresh() {
		refersh();
	}
	@Override
	public void onLoadMoring() {
		loadMore();
	}
}
