/*
 * Lets the user pick rows handed in by the caller and stop following them. The Intent extra "type"
 * picks the kind (1 uses MyTopicAdapter, 2 uses MyExpertsAdapter), and each handler branches on
 * it. The extra "data" supplies the rows. The right title button shows a CancleAttentionView only
 * when something is selected. Confirming posts the selected ids, joined with commas, to User/att
 * under USER_ATTEN_KEY. A reply with code 20000 returns result 100 and the type to the caller,
 * then closes.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.MyExpertsAdapter;
import com.solvolio.health.adapter.MyTopicAdapter;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.views.CancleAttentionView;
import com.solvolio.health.views.ProgressDialog;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

public class MyAttenEditAct extends Activity implements TitleViewSimple.OnSimpleTitleActed, CancleAttentionView.OnCancleAttentionListener, Observer{

	private TitleViewSimple title;
	private ListView listView;
	private MyTopicAdapter adapter1;
	private MyExpertsAdapter adapter2;
	private CheckBox checkAll;
	
	private CancleAttentionView cancleAttentionView;
	private RelativeLayout parent;
	
	/**
	 * 1 or 2 from the Intent; -1 if the extra is missing, in which case neither adapter is created
	 * and the branches do nothing.
	 */
	private int type;
	private ProgressDialog dialog;
	
	/**
	 * Rows passed by MyAttentionActivity; it is null if the caller put no "data" extra, and it
	 * goes to setList as is.
	 */
	private List<BaseInfo> data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_my_atten_layout);
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		initData();
	}

	private void initViews() {
		title = (TitleViewSimple) findViewById(R.id.title);
		title.setType(TitleViewSimple.TYPE_LEFT_TEXT);
		title.setRightType(TitleViewSimple.RIGHT_TYPE_TEXT);
		title.setTitleInfo(getString(R.string.my_attention_title), getString(R.string.my_attention_title_edit_1),getString(R.string.my_attention_title_edit_2));
		title.setOnTitleActed(this);
		cancleAttentionView = new CancleAttentionView(this);
		cancleAttentionView.setOnCancleAttentionListener(this);
		parent = (RelativeLayout) findViewById(R.id.parent);
		checkAll = (CheckBox) findViewById(R.id.cb_select);
		dialog = new ProgressDialog(this);
		
		// Checking the box calls selectAll on the adapter for the current type; unchecking calls
		// deleteAll.
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(type == 1){
					if(isChecked){
						adapter1.selectAll();
					}else {
						adapter1.deleteAll();
					}
				}else if(type == 2){
					if(isChecked){
						adapter2.selectAll();
					}else {
						adapter2.deleteAll();
					}
				}
			}
		});
		
		listView = (ListView) findViewById(R.id.listview);
	}

	private void initData() {
		type = getIntent().getIntExtra("type", -1);
		data = (List<BaseInfo>) getIntent().getExtras().getSerializable("data");
		if(type == 1){
			adapter1 = new MyTopicAdapter(2);
			adapter1.setList(data,false);
			listView.setAdapter(adapter1);
		}else if(type ==2){
			adapter2 = new MyExpertsAdapter(2);
			adapter2.setList(data,false);
			listView.setAdapter(adapter2);
		}
		// A tap passes the row and its "id" to addSelect, so the selection map is keyed by id; the
		// size guard keeps get(position) off an empty list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(type == 1){
					if(adapter1 != null && adapter1.getList()!= null && adapter1.getList().size()>0){
						BaseInfo info = adapter1.getList().get(position);
						String id1 = (String) info.getInfo("id"); 
						adapter1.addSelect(id1, info);
					}
				}else if(type == 2){
					if(adapter2 != null && adapter2.getList()!= null && adapter2.getList().size()>0){
						BaseInfo info = adapter2.getList().get(position);
						String id1 = (String) info.getInfo("id"); 
						adapter2.addSelect(id1, info);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void onClickLeftButton() {
		finish();
	}

	@Override
	public void onClickRightButton() {
		// Stays null for any type other than 1 or 2, so no confirmation is shown.
		Map<String, BaseInfo> selectMap = null;
		if(type == 1){
			selectMap = adapter1.getSelectMap();
		}else if(type == 2){
			selectMap = adapter2.getSelectMap();
		}
		// Nothing selected means no confirmation, so an empty id list is never posted.
		if(selectMap != null && !selectMap.isEmpty()){
			cancleAttentionView.show(parent);
		}
	}


	@Override
	public void onCancleAttention() {
		cancleAttentionView.dismiss();
		Map<String, String> postMap = new HashMap<String, String>();
		Map<String, String> getMap = new HashMap<String, String>();
		
		String id = "";
		Map<String, BaseInfo> selectMap = null;
		// The act query value tells the server what to unfollow: untopic for type 1, unuser for
		// type 2.
		if(type == 1){
			getMap.put("act", "untopic");
			selectMap = adapter1.getSelectMap();
		}else if(type == 2){
			getMap.put("act", "unuser");
			selectMap = adapter2.getSelectMap();
		}
		// Each key gets a trailing comma, e.g. keys "5" and "9" give "5,9,"; their order is the
		// iteration order of the adapter's map.
		for (String key : selectMap.keySet()) {
			id += key+",";
		}
		postMap.put("id", id);
		// The dialog stays up until update sees a USER_ATTEN_KEY reply.
		dialog.showDialog();
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.USER_ATTEN_KEY,
				HttpContants.getRootUrl() + "/User/att", postMap, getMap);
	}

	@Override
	public void onCancle() {
		cancleAttentionView.dismiss();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The observable is shared, so anything that is not an Evt is ignored.
		if(data == null || !(data instanceof Evt)){
			return ;
		}
		Evt evt = (Evt) data;
		if (evt.mEvt != MsgKey.USER_ATTEN_KEY) {
			return;
		}
		// Dismissed for every reply under this key, before its status is checked.
		ZUIThread.postRunnable(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
		if(evt.mArg == SimpleVolley.SUCCESS){
			String code = (String) evt.mMapData.getInfo("code");
			// Only code 20000 closes the screen; any other code or an ERROR reply leaves it open
			// for another try.
			if("20000".equals(code)){
				ZUIThread.postRunnable(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent();
						i.putExtra("type", type);
						// MyAttentionActivity checks for result 100 and reads "type" to know which
						// page to reload.
						setResult(100, i);
						finish();
					}
				});
				
			}
		}else if (evt.mArg == SimpleVolley.ERROR) {
		}
	}
}
