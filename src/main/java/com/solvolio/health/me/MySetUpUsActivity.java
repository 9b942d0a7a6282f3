/*
 * Static screen that shows the layout_myset_us layout under a simple title bar titled from the
 * aboutus string. The left title button closes the screen and the right one does nothing.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;

import com.solvolio.health.R;
import com.solvolio.health.views.TitleViewSimple;

public class MySetUpUsActivity extends Activity implements TitleViewSimple.OnSimpleTitleActed {
	private TitleViewSimple title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_myset_us);
		initView();
	}

	private void initView() {
		title = (TitleViewSimple) findViewById(R.id.setuptitle);
		title.setOnTitleActed(this);
		title.setTitleInfo(getString(R.string.aboutus), true);
	}

	@Override
	public void onClickLeftButton() {
		finish();
	}

	@Override
	public void onClickRightButton() {

	}

}
