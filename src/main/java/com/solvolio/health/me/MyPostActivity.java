/*
 * Shows two child activities as ViewPager pages through LocalActivityManager, with a BtnFiveView
 * tab bar. Tab taps set the pager page, and swipes set the tab position through onPageSelected, so
 * the two always match. Unlike the attention screen, it keeps no references to the children and
 * the right title button does nothing.
 */
package com.solvolio.health.me;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solvolio.health.R;
import com.solvolio.health.adapter.MyViewPagerAdapter;
import com.solvolio.health.views.BtnFiveView;
import com.solvolio.health.views.TitleViewSimple;

import java.util.ArrayList;
import java.util.List;

public class MyPostActivity extends ActivityGroup implements ViewPager.OnPageChangeListener, BtnFiveView.OnButtonActed, TitleViewSimple.OnSimpleTitleActed{
	private TitleViewSimple title;
	private ViewPager viewPager;
	private List<View> mViews;
	private BtnFiveView btnFiveView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_post_layout);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		title = (TitleViewSimple) findViewById(R.id.title);
		title.setTitleInfo(getString(R.string.my_post_title),true);
		title.setOnTitleActed(this);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		btnFiveView = (BtnFiveView) findViewById(R.id.change_bfv);
		btnFiveView.flagStatus(true, true, false);
		btnFiveView.setBtnString(getString(R.string.my_post_title_1), getString(R.string.comment_item_reply), "", "", "");
		btnFiveView.setOnBtnActed( this);
		btnFiveView.setPosition(0);
		initViewPagerView();
	}

	/**
	 * The ViewPager shows each child's decor view, so the children keep their own lifecycle under
	 * this group.
	 */
	private void initViewPagerView() {
		mViews = new ArrayList<View>();
		Intent intent1 = new Intent(this, MyPostChild1.class);
		Intent intent2 = new Intent(this, MyPostChild2.class);
		// Each child gets its own id; reusing an id would destroy the first child.
		View view01 = getLocalActivityManager().startActivity("child1",intent1).getDecorView();
		View view02 = getLocalActivityManager().startActivity("child2",intent2).getDecorView();
		mViews.add(view01);
		mViews.add(view02);
		viewPager.setAdapter(new MyViewPagerAdapter(mViews));
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Syncs the tab bar after a swipe; a tap also passes through here once the pager moves.
		btnFiveView.setPosition(arg0);
	}

	@Override
	public void onLeftBtn() {
		// The first tab shows page 0 (MyPostChild1) and the second shows page 1 (MyPostChild2).
		viewPager.setCurrentItem(0);
	}

	@Override
	public void onMidLeftBtn() {
		viewPager.setCurrentItem(1);
	}

	@Override
	public boolean onMidRightBtn() {
		return false;
	}

	@Override
	public void onRightBtn() {
		
	}

	@Override
	public void onFiveBtn() {
		
	}

	@Override
	public void onClickLeftButton() {
		// Only the left title button has an action; it closes the whole group along with both
		// children.
		finish();
	}

	@Override
	public void onClickRightButton() {
		
	}

}
