/*
 * Shows a failure screen for the URL passed in the URL extra. Each button and the back key return
 * RESULT_OK to the caller, with STATUS set to BACK or REFRESH and the same URL echoed, then
 * finish.
 */
package com.solvolio.health;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class WebFailedActivity extends Activity implements View.OnClickListener {

	public static final String STATUS="STATUS";
	public static final String URL="URL";
	
	public static final int BACK=0;
	public static final int REFRESH=1;
	
	private String mUrl;
	
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		
		setContentView(R.layout.web_failed_layout);
		findViewById(R.id.buttonBack).setOnClickListener(this);
		findViewById(R.id.buttonReload).setOnClickListener(this);
		mUrl=getIntent().getStringExtra(URL);
	}

	@Override
	public void onClick(View v) {
		final int vid=v.getId();
		switch (vid) {
		case R.id.buttonBack:
			setResult(Activity.RESULT_OK, BACK);
			break;
		case R.id.buttonReload:
			setResult(Activity.RESULT_OK, REFRESH);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK, BACK);
	}
	
	/**
	 * finish() right after setResult delivers the Intent to the caller; every exit path goes
	 * through here.
	 */
	private void setResult(int resultCode,int status){
		Intent it=new Intent();
		it.putExtra(STATUS, status);
		it.putExtra(URL, mUrl);
		setResult(resultCode, it);
		finish();
	}
}
