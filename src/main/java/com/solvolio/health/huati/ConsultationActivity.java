/*
 * Form for asking a question, in one of two layouts chosen by the "type" intent extra. Type 1
 * addresses a user given by the "uid" and "name" extras; type 2 hides that part and shows a count
 * of characters left. A topic can be picked in TabActivity, whose result fills tagId. The right
 * title button checks the input and posts it through the shared SimpleVolley instance. This
 * activity observes that instance from onCreate until onDestroy and closes its progress dialog
 * when the reply event arrives.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolio.health.R;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.views.ProgressDialog;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;

/**
 * 我要咨询
 */
public class ConsultationActivity extends Activity implements TitleViewSimple.OnSimpleTitleActed, Observer
{

	private EditText et_title;
	private EditText et_content;
	private RelativeLayout rel1;
	private RelativeLayout rel2;

	private TextView who;
	private TextView tab;
	private TextView text_num;

	private TitleViewSimple title;
	private int type;

	private ProgressDialog progressDialog;

	private String name;
	private int uid;

	/**
	 * Request code for TabActivity, matched again in onActivityResult.
	 */
	private int requestCode = 100;
	/**
	 * Sent as topic_id, and stays empty until a topic is picked.
	 */
	private String tagId = "";
	private String tabName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultation_layout);
		SimpleVolley.getInstance(this).addObserver(this);
		// A missing or other type gives -1, which matches neither layout branch below.
		type = this.getIntent().getIntExtra("type", -1);
		initViews();
		initData();
	}

	private void initViews()
	{
		title = (TitleViewSimple) findViewById(R.id.title);
		title.setOnTitleActed(this);

		et_title = (EditText) findViewById(R.id.edit_text_title);
		et_content = (EditText) findViewById(R.id.edit_text_content);

		et_content.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// text_num is looked up only for type 2, so this check also keeps it from being
				// used while null. The count goes down from 5000 by the content's length: 12
				// characters shows 4988 followed by the text_num string.
				if (type == 2)
					text_num.setText(5000 - et_content.getText().toString().length()
							+ getString(R.string.text_num));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		who = (TextView) findViewById(R.id.who);
		tab = (TextView) findViewById(R.id.tab);

		rel1 = (RelativeLayout) findViewById(R.id.type1_rel);
		rel2 = (RelativeLayout) findViewById(R.id.type2_rel);
		if (type == 1)
		{
			rel2.setVisibility(View.GONE);
		} else if (type == 2)
		{
			rel1.setVisibility(View.GONE);
			text_num = (TextView) findViewById(R.id.text_num);
			text_num.setText(5000 + getString(R.string.text_num));
		}
	}

	private void initData()
	{
		if (type == 1)
		{
			// uid is -1 when the extra is absent. The who line is set only when a non-empty name
			// is passed.
			uid = this.getIntent().getIntExtra("uid", -1);
			name = this.getIntent().getStringExtra("name");
			if (name != null && !"".equals(name))
				who.setText(getString(R.string.who) + name + getString(R.string.who1));
		}

		title.setTitleInfo(getString(R.string.add_ask_title), getString(R.string.reply_recommend));
		et_title.setHint(getString(R.string.add_ask_hint_title));
		et_content.setHint(getString(R.string.add_ask_hint_content));
	}

	/**
	 * Creates the dialog on the first submit and reuses it on later ones.
	 */
	public void initDialog()
	{
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
	}

	/**
	 * Called from the layout. The chosen topic comes back through onActivityResult.
	 */
	public void chooseTab(View view)
	{
		Intent intent = new Intent(this, TabActivity.class);
		this.startActivityForResult(intent, this.requestCode);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
		// The dismiss is skipped when no submit ever created the dialog.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClickLeftButton()
	{
		finish();
	}

	/**
	 * Checks, in order, the network, a non-empty title and non-empty content, then posts to
	 * question/add. The result comes back as event QUESTION_ADD_KEY in update.
	 */
	@Override
	public void onClickRightButton()
	{
		if (!NetTools.isNetworkConnected(this))
		{
			ToastUtil.showMessage(this, getString(R.string.common_net_error));
		} else
		{
			String title = et_title.getText().toString();
			if (title == null || title.equals(""))
			{
				ToastUtil.showMessage(this, getString(R.string.title_tip));
			} else
			{
				String content = et_content.getText().toString();
				if (content == null || content.equals(""))
				{
					ToastUtil.showMessage(this, getString(R.string.content_tip));
				} else
				{
					initDialog();
					progressDialog.show();
					Map<String, String> postMap = new HashMap<String, String>();
					Map<String, String> getMap = new HashMap<String, String>();
					postMap.put("title", title);
					postMap.put("content", content);
					// Type 1 targets the given user and type 2 sends target_id 0. Both send
					// topic_id, which is empty if no topic was chosen. Any other type sends no
					// query values.
					if (type == 1)
					{
						getMap.put("target_id", uid + "");
						getMap.put("topic_id", tagId);
					} else if (type == 2)
					{
						getMap.put("target_id", "0");
						getMap.put("topic_id", tagId);
					}
					SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.QUESTION_ADD_KEY,
							HttpContants.getRootUrl() + "question/add", postMap, getMap);
				}
			}
		}

	}

	/**
	 * update can be called from a thread other than the UI thread, so the dialog is closed via
	 * ZUIThread. Any QUESTION_ADD_KEY event closes it, whatever the outcome.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		if(data!=null && data instanceof Evt){
			Evt evt = (Evt)data;
			switch (evt.mEvt){
				case MsgKey.QUESTION_ADD_KEY:
					ZUIThread.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to this request is used, and its data carries tab_id and
		// tab_name.
		if (requestCode == this.requestCode && resultCode == RESULT_OK)
		{
			tagId = data.getStringExtra("tab_id");
			tabName = data.getStringExtra("tab_name");
			tab.setText(tabName);
		}
	}
}
