/*
 * Chooser that opens either a new post or a new question for the topic passed as the "ID" extra,
 * sending it on as "TOPIC_ID" and closing itself. Back is ignored, so the close button is the way
 * out.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solvolio.health.R;
import com.solvolio.health.WebViewActivity;

/*用于发贴或发问题选择界面*/
public class NewTopicChooseActivity extends Activity implements View.OnClickListener {

	public static final String ID = "ID";
	int mId = 0;
	String mUrl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_topic_activity_layout);
		
		Intent it = getIntent();
		mUrl = it.getStringExtra("URL");
		// -1 when the extra is absent, passed on unchanged.
		mId = it.getIntExtra(ID, -1);
		
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonNewPost).setOnClickListener(this);
		findViewById(R.id.buttonNewQuestion).setOnClickListener(this);
	}
	
	//返回
	private void funcBack() {
		// Reopens the given URL in WebViewActivity, as a new task, before closing.
		if(mUrl != null) {
			Intent it = new Intent(this, WebViewActivity.class);
			it.putExtra("URL", mUrl);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}
		finish();
	}
	
	/**
	 * Empty body ignores the back key.
	 */
	@Override
	public void onBackPressed() {
		
	} 
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.buttonClose:
			finish();
			break;
		case R.id.buttonNewPost://发帖
			funcNewPost();
			break;
		case R.id.buttonNewQuestion://发问
			funcNewQuestion();
			break;
		}
	}
	
	private void funcNewPost() {
		Intent it = new Intent(this, ReleasePostActivity.class);
		it.putExtra("TOPIC_ID", mId);
		startActivity(it);
		// Finishing keeps the chooser from staying on the back stack beneath the new screen.
		finish();
	}
	
	private void funcNewQuestion() {
		Intent it = new Intent(this, AskSearchActivity.class);
		it.putExtra("TOPIC_ID", mId);
		startActivity(it);
		finish();
	}
	
}
