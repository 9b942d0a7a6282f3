/*
 * Shows one expert's list of articles (type 1) or questions (type 2), page by page, through the
 * shared SimpleVolley singleton. initData reads the intent extras, sets the title and adapter,
 * then calls refersh, which sends a GET with uid, flag and id. update picks this screen's events,
 * takes the new rows and the next cursor from the reply's "datas", and hands both to the adapter
 * on the UI thread. A pull-down resets flag and cursor to fetch the first page, while load-more
 * keeps the cursor from the last reply. The flag value also decides the second argument passed to
 * the adapter's setList.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.ExpertMoreAdapter;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.views.ProgressDialog;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

/**
 * 专家更多文章/问答列表
 */
public class ExpertsMoreActivity extends Activity implements Observer,OnRefreshListener, TitleViewSimple.OnSimpleTitleActed{
	/**
	 * "false" asks for the first page and "true" asks for the page after id; the same value picks
	 * setList's second argument.
	 */
	private String flag = "false";
	private List<BaseInfo> dataList;
	private int type;
	/**
	 * Cursor sent as "id"; "0" for the first page, then replaced by the "laid" or "lqid" of each
	 * reply.
	 */
	private String id = "0";
	private RefreshListView listview;
	private ExpertMoreAdapter adapter;
	private TitleViewSimple title;
	private int uid;
	private ProgressDialog dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_more_layout);
		// Registers with the shared SimpleVolley observable, so update() receives every network
		// event, not just this screen's; events are told apart by mEvt EXPERTS_MORE_ARTICLE_KEY or
		// EXPERTS_MORE_ASK_KEY.
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		initData();
	}

	private void initViews(){
		listview = (RefreshListView) findViewById(R.id.listView);
		listview.setOnRefreshListener(this);
		title = (TitleViewSimple)findViewById(R.id.title);
		title.setOnTitleActed(this);
		dialog = new ProgressDialog(this);
	}

	private void initData(){
		// With -1 or any value other than 1 or 2, no title is set and refersh sends no request.
		type = getIntent().getIntExtra("type", -1);
		if(type == 1){
			title.setTitleInfo(getString(R.string.more_article_title), true);
		}else if(type == 2){
			title.setTitleInfo(getString(R.string.more_ask_title), true);	
		}
		// Falls back to 84 when the "id" extra is absent; sent as the "uid" parameter.
		uid = getIntent().getIntExtra("id", 84);
		adapter = new ExpertMoreAdapter(type);
		listview.setAdapter(adapter);
		refersh();
	}

	private void refersh(){
		// Shown before each request; update closes it once an event with this screen's key
		// arrives.
		dialog.showDialog();
		Map<String,String> getMap = new HashMap<String,String>();
		getMap.put("uid", ""+uid);
		getMap.put("flag", flag);
		getMap.put("id", id);
		if(type == 1){
			SimpleVolley.getInstance(this).doRequest(Request.Method.GET,
					MsgKey.EXPERTS_MORE_ARTICLE_KEY, HttpContants.getRootUrl()+"API/vuser/articleList", null, getMap);
		}else if(type == 2){
			SimpleVolley.getInstance(this).doRequest(Request.Method.GET,
					MsgKey.EXPERTS_MORE_ASK_KEY, HttpContants.getRootUrl()+"API/vuser/questionList", null, getMap);
		}
	}
	
	public void consultation(View v){
		
	}
	
	public void attention(View v){
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addObserver in onCreate, so a finished screen no longer gets network
		// events.
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable arg0, Object arg1) {
		// The cast expects every notification from the observable to carry an Evt.
		Evt evt = (Evt) arg1;
		if(evt != null&&(evt.mEvt == MsgKey.EXPERTS_MORE_ARTICLE_KEY||evt.mEvt == MsgKey.EXPERTS_MORE_ASK_KEY)){
			// Closes the dialog for any outcome of this screen's request, through ZUIThread like
			// every view change here.
			ZUIThread.postRunnable(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
			// SUCCESS is handled as a reply carrying data, and ERROR only closes the refresh
			// header and footer; with any other mArg the list stays open.
			if(evt.mArg == SimpleVolley.SUCCESS){
				BaseInfo info = evt.mMapData;			
				// A reply whose "datas" is not a BaseInfo leaves the list and the id untouched and
				// only closes the header and footer.
				if(info.getInfo("datas") instanceof BaseInfo){
					// Example: a type 1 reply with laid "57" stores its "article" list, and the
					// next load-more sends id=57 with flag=true.
					if(type == 1){
						dataList = (List<BaseInfo>) ((BaseInfo) info.getInfo("datas")).getInfo("article");
						id = (String) ((BaseInfo) info.getInfo("datas")).getInfo("laid");
					}else if(type == 2){
						dataList = (List<BaseInfo>) ((BaseInfo) info.getInfo("datas")).getInfo("question");
						id = (String) ((BaseInfo) info.getInfo("datas")).getInfo("lqid");
					}

					// dataList and flag are read when the runnable runs, not when it is posted.
					ZUIThread.postRunnable(new Runnable() {
						@Override
						public void run() {
							refershComplete();
							if(flag.equals("false")){
								adapter.setList(dataList,false);
							}else{
								adapter.setList(dataList,true);
							}
							adapter.notifyDataSetChanged();
						}
					});
				}else{
					refershComplete();
				}
			}else if(evt.mArg == SimpleVolley.ERROR){
				refershComplete();
			}
		}
	}

	/**
	 * Hides both the header and the footer whichever gesture started the request.
	 */
	private void refershComplete(){
		ZUIThread.postRunnable(new Runnable() {
			@Override
			public void run() {
				listview.hideHeaderView();
				listview.hideFooterView();
			}
		});
	}

	@Override
	public void onDownPullRefresh() {
		flag = "false";
		// Starting over drops the cursor so the server returns the first page.
		id = "0";
		refersh();
	}

	@Override
	public void onLoadMoring() {
		// id is left as the last reply set it, so the request continues from there.
		flag = "true";
		refersh();
	}

	@Override
	public void onClickLeftButton() {
		finish();
	}

	@Override
	public void onClickRightButton() {
	}

}
