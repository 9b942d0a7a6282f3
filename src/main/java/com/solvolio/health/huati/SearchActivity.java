/*
 * Hosts four search-result screens as pages of a ViewPager and runs one keyword search across all
 * of them. Each page is a child activity started through the local activity manager, whose decor
 * view becomes the page and whose instance is kept so search can call it directly. The button bar
 * and the pager drive each other: a button press selects page 0 to 3, and a swipe reports the new
 * page back to the bar. The activity registers with SimpleVolley in onCreate and unregisters in
 * onDestroy, but its update handler does nothing.
 */
package com.solvolio.health.huati;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.solvolio.health.R;
import com.solvolio.health.adapter.MyViewPagerAdapter;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.views.BtnFiveView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchActivity extends ActivityGroup implements
		OnRefreshListener, BtnFiveView.OnButtonActed, Observer,
		ViewPager.OnPageChangeListener {
	private BtnFiveView btnFiveView;
	private ViewPager viewPager;
	private List<View> mViews;
	/**
	 * Ids for the child activities; index i is both the page index and the bar button that selects
	 * it.
	 */
	String[] TAG = { "article", "post", "ask", "production" };
	private EditText editText;
	private SearchArticleAct searchArticleAct;
	private SearchPostAct searchPostAct;
	private SearchAskAct searchAskAct;
	private SearchProductionAct searchProductionAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		initViews();
		initData();
		// Must run after initViews, since it sets the adapter on the pager found there.
		initViewPagerView();
		SimpleVolley.getInstance(this).addObserver(SearchActivity.this);
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		editText = (EditText) findViewById(R.id.edittext);
		btnFiveView = (BtnFiveView) findViewById(R.id.change_bfv);
		btnFiveView.flagStatus(true, true, false);
		btnFiveView.setBtnString(getString(R.string.serach_btn_1),
				getString(R.string.serach_btn_2),
				getString(R.string.serach_btn_3),
				getString(R.string.serach_btn_4), "");
		btnFiveView.setOnBtnActed(this);

		// Starts the bar on the first button to match the pager's initial page 0.
		btnFiveView.setPosition(0);

	}

	private void initData() {

	}

	private void initViewPagerView() {
		mViews = new ArrayList<View>();
		Intent intent1 = new Intent(SearchActivity.this,
				SearchArticleAct.class);
		Intent intent2 = new Intent(SearchActivity.this, SearchPostAct.class);
		Intent intent3 = new Intent(SearchActivity.this, SearchAskAct.class);
		Intent intent4 = new Intent(SearchActivity.this,
				SearchProductionAct.class);
		// startActivity with a tag creates the child activity and getActivity with the same tag
		// returns that instance, so each pair must use the same TAG entry.
		View view01 = getLocalActivityManager().startActivity(TAG[0], intent1)
				.getDecorView();
		searchArticleAct = (SearchArticleAct) getLocalActivityManager()
				.getActivity(TAG[0]);
		View view02 = getLocalActivityManager().startActivity(TAG[1], intent2)
				.getDecorView();
		searchPostAct = (SearchPostAct) getLocalActivityManager().getActivity(
				TAG[1]);
		View view03 = getLocalActivityManager().startActivity(TAG[2], intent3)
				.getDecorView();
		searchAskAct = (SearchAskAct) getLocalActivityManager().getActivity(
				TAG[2]);
		View view04 = getLocalActivityManager().startActivity(TAG[3], intent4)
				.getDecorView();
		searchProductionAct = (SearchProductionAct) getLocalActivityManager()
				.getActivity(TAG[3]);
		// Add order fixes page indexes, which must stay in step with TAG and the button callbacks.
		mViews.add(view01);
		mViews.add(view02);
		mViews.add(view03);
		mViews.add(view04);

		viewPager.setAdapter(new MyViewPagerAdapter(mViews));
	}

	public void handleCancleClick(View v) {
		this.finish();
	}

	/**
	 * Offline shows a toast and sends nothing; empty text is ignored. Otherwise every child
	 * restarts its own paged search from offset 0.
	 */
	public void search(View v) {
		if (!NetTools.isNetworkConnected(this)) {
			ToastUtil.showMessage(this, getString(R.string.common_net_error));
		} else {
			String keywords = editText.getText().toString();
			// Only the empty string is skipped, so whitespace such as " " is still sent.
			if (keywords != null && !keywords.equals("")) {
				searchArticleAct.search(keywords);
				searchPostAct.search(keywords);
				searchAskAct.search(keywords);
				searchProductionAct.search(keywords);
			}
		}
	}

	/**
	 * Clears the text only; results already shown remain.
	 */
	public void cancle(View v) {
		editText.setText("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimpleVolley.getInstance(this).deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	@Override
	public void onDownPullRefresh() {

	}

	@Override
	public void onLoadMoring() {

	}

	@Override
	public void onLeftBtn() {
		// Left button shows page 0, the next two show 1 and 2, and the right button shows 3.
		viewPager.setCurrentItem(0);
	}

	@Override
	public void onMidLeftBtn() {
		viewPager.setCurrentItem(1);
	}

	@Override
	public boolean onMidRightBtn() {
		viewPager.setCurrentItem(2);
		return true;
	}

	@Override
	public void onRightBtn() {
		viewPager.setCurrentItem(3);
	}

	@Override
	public void onFiveBtn() {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the bar's selection in step when the user swipes instead of tapping.
		btnFiveView.pageSelect(arg0);
	}

}
