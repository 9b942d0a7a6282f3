/*
 * Shows the profile of one user, whose id arrives in the ID extra. The profile is a list with a
 * header of counts, description and picture above that user's articles and questions. initData
 * sends the profile request, and update posts the header and list filling to the UI thread. The
 * name read from the profile is used for the title and is passed on by consultation, which opens
 * ConsultationActivity in its type 1 form addressed to this user. The SimpleVolley observer is
 * removed on the first profile event or in onDestroy.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.adapter.ExpertDetailAdapter;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.views.ProgressDialog;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

/**
 * 专家/红人详情页面
 */
public class ExpertsDetailActivity extends Activity implements Observer, TitleViewSimple.OnSimpleTitleActed
{

	public static final String ID = "ID";
	/**
	 * Holds -1 when the extra is missing, and that value is still sent as the id.
	 */
	private int id;

	private ListView listview;
	private TextView textViewTitle;

	private TitleViewSimple title;

	private TextView article_num1;
	private TextView article_num2;
	private TextView article_num3;
	private TextView description;
	private NetworkImageView icon;

	private ExpertDetailAdapter adapter;

	private ProgressDialog dialog;

	private String name;

	private HealthApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_detail_layout);
		SimpleVolley.getInstance(this).addObserver(this);
		initViews();
		initData();
	}

	private void initViews()
	{
		listview = (ListView) findViewById(R.id.listView);
		// The header is added here, before initData sets the adapter, because initViews runs
		// first.
		View view = LayoutInflater.from(this).inflate(R.layout.experts_list_header, null);
		listview.addHeaderView(view);
		article_num1 = (TextView) view.findViewById(R.id.article_num1);
		article_num2 = (TextView) view.findViewById(R.id.article_num2);
		article_num3 = (TextView) view.findViewById(R.id.article_num3);
		description = (TextView) view.findViewById(R.id.description);
		icon = (NetworkImageView) view.findViewById(R.id.imageViewIcon);

		title = (TitleViewSimple) findViewById(R.id.title);
		title.setOnTitleActed(this);
		title.setTitleInfo("",getString(R.string.expert_4));

		dialog = new ProgressDialog(this);
	}

	private void initData()
	{
		mApp = (HealthApplication)getApplication();
		adapter = new ExpertDetailAdapter();
		listview.setAdapter(adapter);
		id = this.getIntent().getIntExtra(ID, -1);
		Map<String, String> getMap = new HashMap<String, String>();
		getMap.put("id", id + "");
		dialog.showDialog();
		// The profile arrives as event EXPERTS_DETAIL_KEY in update.
		SimpleVolley.getInstance(this).doRequest(SimpleVolley.GET, MsgKey.EXPERTS_DETAIL_KEY,
				HttpContants.getRootUrl() + "API/vuser/profile", null, getMap);
	}

	public void consultation(View view)
	{
		// name is set only by initHeader, so it is null until the profile has loaded.
		Intent intent = new Intent();
		intent.setClass(this, ConsultationActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("uid", id);
		intent.putExtra("name", name);
		startActivity(intent);
	}

	public void attention(View view)
	{

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		Evt evt = (Evt)data;
		if (evt != null)
		{
			switch (evt.mEvt)
			{
			case MsgKey.EXPERTS_DETAIL_KEY:
				// The first EXPERTS_DETAIL_KEY event is this profile's own reply; a profile opened
				// above this one asks with the same key.
				observable.deleteObserver(this);
				ZUIThread.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.dismiss();
					}
				});
				
				// SUCCESS carries the data. Nothing is done for ERROR. The dialog is closed in
				// either case.
				if (evt.mArg == SimpleVolley.SUCCESS)
				{

					BaseInfo info = evt.mMapData;
					// The header data and both lists come from the "datas" object. If that object
					// is missing or not a BaseInfo, nothing is shown. The values are read in
					// update, and only the view changes are posted to the UI thread.
					if (info.getInfo("datas") instanceof BaseInfo)
					{
						final List<BaseInfo> articles = (List<BaseInfo>) ((BaseInfo) info.getInfo("datas")).getInfo("article");
						final List<BaseInfo> questions = (List<BaseInfo>) ((BaseInfo) info.getInfo("datas")).getInfo("question");
						final BaseInfo dataInfo = (BaseInfo) info.getInfo("datas");
						ZUIThread.postRunnable(new Runnable()
						{
							@Override
							public void run()
							{
								initHeader(dataInfo);
								adapter.setList(articles, questions);
								adapter.setId(id);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
				
				else if (evt.mArg == SimpleVolley.ERROR)
				{
				}
				break;
			}
		}
	}

	private void initHeader(BaseInfo info)
	{
		// Every profile value is cast to String. headImage is appended to the root URL, and name
		// is kept for consultation.
		String description_text = (String) info.getInfo("description");
		description.setText(description_text);

		String numOfArticle = (String) info.getInfo("numOfArticle");
		article_num1.setText(numOfArticle);

		String numOfAnswer = (String) info.getInfo("numOfAnswer");
		article_num2.setText(numOfAnswer);

		String numOfFun = (String) info.getInfo("numOfFun");
		article_num3.setText(numOfFun);

		icon.setImageUrl(HttpContants.getRootUrl() + (String) info.getInfo("headImage"), mApp.getImageLoader());

		name = (String) info.getInfo("name");

		title.setTitle(name);
	}

	@Override
	public void onClickLeftButton()
	{
		finish();
	}

	@Override
	public void onClickRightButton()
	{
		
	}
}
