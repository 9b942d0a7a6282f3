/*
 * Lists the experts the user follows in a pull-to-refresh list, fetched from userAjax/att through
 * the shared SimpleVolley observable. refersh asks from the start (act=ru, fid=-1) and loadMore
 * asks past the stored lid (act=mu), and each first sets isLoadMore. update reads that flag to
 * choose which spinner to hide and whether the reply replaces or extends the adapter list. View
 * changes are posted through ZUIThread.postRunnable. The parent page calls refersh and getDataList
 * directly.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.MyExpertsAdapter;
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
 * Page of followed experts shown inside MyAttentionActivity; it lists results of the "att" request
 * that carries event id MsgKey.MY_ATTEN_KEY_2 and pages them by lid.
 */
public class MyAttenChild2 extends Activity implements OnRefreshListener, Observer{
	
	private RefreshListView listview;
	private MyExpertsAdapter adapter;
	private ProgressView progressView;
	private TextView noData;
	
	/**
	 * Records only the mode of the latest request sent, and update, noData and the posted
	 * runnables all read it, so a reply is handled as whichever request was sent last.
	 */
	private boolean isLoadMore;
	/**
	 * Paging cursor sent as lid by loadMore. A reply first sets it from datas.lid, then the posted
	 * runnable overwrites it with the id of the last row; for rows with ids "31" and "27" the next
	 * loadMore sends lid=27.
	 */
	private int lid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_layout);
		// Registers on the shared SimpleVolley observable, so update() also sees events from other
		// screens; the check on its event id keeps only this screen's replies.
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		initData();
	}

	private void initViews() {
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		adapter = new MyExpertsAdapter(1);
		listview.setAdapter(adapter);

		progressView = (ProgressView) findViewById(R.id.progress);
		noData = (TextView) findViewById(R.id.no_data);
	}

	private void initData() {
		refersh();
	}
	/**
	 * Public because MyAttentionActivity calls it after the editor reports a change; it resets
	 * isLoadMore so the reply replaces the list and hides the header.
	 */
	public void refersh(){
		isLoadMore = false;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "ru");
		getMap.put("fid", "-1");
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_ATTEN_KEY_2,
				HttpContants.getRootUrl() + "userAjax/att", null, getMap);
	}
	
	/**
	 * Relies on lid from an earlier reply; before any reply it is 0.
	 */
	private void loadMore(){
		isLoadMore = true;
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("act", "mu");
		getMap.put("lid", lid+"");
		progressView.show();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.MY_ATTEN_KEY_2,
				HttpContants.getRootUrl() + "userAjax/att", null, getMap);
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		Evt evt = (Evt) data;
		// A null event carries nothing to handle.
		if (evt == null) {
			return;
		}
		if (evt.mEvt == MsgKey.MY_ATTEN_KEY_2) {
			// Posted before the reply is parsed, so the spinner closes on success, error and any
			// other status alike.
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
			// SUCCESS is a parsed reply and ERROR a failure; any other value is ignored.
			if (evt.mArg == SimpleVolley.SUCCESS) {
				BaseInfo info = evt.mMapData;
				// When datas is not a BaseInfo, nothing changes on screen beyond closing the
				// spinner.
				if (info.getInfo("datas") instanceof BaseInfo) {
					lid = Integer.parseInt((String) ((BaseInfo)info.getInfo("datas")).getInfo("lid"));
					final List<BaseInfo> dataList = (List<BaseInfo>) ((BaseInfo)info.getInfo("datas")).getInfo("list");
					// An empty list goes to noData, which does nothing during load-more, so rows
					// already shown stay.
					if (dataList != null && dataList.size()>0) {
						ZUIThread.postRunnable(new Runnable() {
							@Override
							public void run() {
								hasData();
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
				}
			}else if(evt.mArg == SimpleVolley.ERROR){
				noData();
			}
		}

	}
	
	private void hasData(){
		listview.setVisibility(View.VISIBLE);
		noData.setVisibility(View.GONE);
	}
	
	/**
	 * Only a refresh swaps the list for the empty message; a load-more that finds nothing keeps
	 * the list visible.
	 */
	private void noData(){
		if(!isLoadMore){
			ZUIThread.postRunnable(new Runnable() {
				@Override
				public void run() {
					listview.setVisibility(View.GONE);
					noData.setVisibility(View.VISIBLE);
					noData.setText(getString(R.string.my_atten_nodata2));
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
	 * Returns null if called before initViews has made the adapter.
	 */
	public List<BaseInfo> getDataList(){
		return adapter!=null?adapter.getList():null;
	}
}
