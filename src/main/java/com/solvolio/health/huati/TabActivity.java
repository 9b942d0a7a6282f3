/*
 * Lets the user pick a topic. onCreate registers for network events and then asks for the topic
 * list. When the list arrives, update rebuilds two parallel lists on the UI thread: the BaseInfo
 * rows and their names for display. A tap looks up the row at the same position and returns it to
 * the caller.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.SimpleVolley;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

/**
 * Lists the topics of API/topic/list; a tap returns the topic as String extras "tab_id" and
 * "tab_name".
 */
public class TabActivity extends Activity implements Observer, AdapterView.OnItemClickListener {
	/**
	 * Kept in the same order as the adapter's strings, so a list position indexes both.
	 */
	private final List<BaseInfo> topics = new ArrayList<BaseInfo>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activity_layout);
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(this, R.layout.tab_item, R.id.tab_text);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The observer is added before the request is sent, so a reply that comes back quickly is
		// still received.
		SimpleVolley.getInstance(this).addObserver(this);
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.TOPIC_LIST_KEY,
				HttpContants.getRootUrl() + HttpContants.TOPIC_LIST, null, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the shared SimpleVolley instance from holding on to this finished
		// activity and calling it again.
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		final Evt evt = (Evt) data;
		// The shared SimpleVolley notifies every observer of every request, so only a successful
		// topic-list reply whose "datas" is a List is used.
		if (evt.mEvt != MsgKey.TOPIC_LIST_KEY || evt.mArg != SimpleVolley.SUCCESS || evt.mMapData == null
				|| !(evt.mMapData.getInfo("datas") instanceof List)) {
			return;
		}
		// The adapter may only be changed on the UI thread, and update can arrive on another
		// thread.
		ZUIThread.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Both lists are cleared before filling, so a repeated reply replaces the rows
				// instead of doubling them.
				topics.clear();
				adapter.clear();
				for (Object row : (List<?>) evt.mMapData.getInfo("datas")) {
					topics.add((BaseInfo) row);
					adapter.add((String) ((BaseInfo) row).getInfo("name"));
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseInfo topic = topics.get(position);
		Intent data = new Intent();
		data.putExtra("tab_id", (String) topic.getInfo("id"));
		data.putExtra("tab_name", (String) topic.getInfo("name"));
		setResult(RESULT_OK, data);
		finish();
	}
}
