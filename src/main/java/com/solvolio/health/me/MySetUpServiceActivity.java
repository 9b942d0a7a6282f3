/*
 * Static screen that shows the layout_setup_service layout under a simple title bar. The left
 * title button closes the screen and the right one does nothing, so no data is loaded or sent.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;

import com.solvolio.health.R;
import com.solvolio.health.views.TitleViewSimple;

public class MySetUpServiceActivity extends Activity implements
		TitleViewSimple.OnSimpleTitleActed {
	private TitleViewSimple title;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setup_service);
		initView();
	}

	private void initView() {
		title = (TitleViewSimple) findViewById(R.id.setuptitle);
		title.setOnTitleActed(this);
		title.setTitleInfo(getString(R.string.mysetup_service), true);
	}

	@Override
	public void onClickLeftButton() {
		finish();
		
	}

	@Override
	public void onClickRightButton() {
		
	}
}
