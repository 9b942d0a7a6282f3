/*
 * ActivityGroup that runs MyQuesChild1 and MyQuesChild2 as the two pages of a ViewPager under a
 * simple title bar, with a BtnFiveView serving as tab buttons. Swiping calls onPageSelected, which
 * moves the button highlight. Pressing the first or second button sets the pager page, so the
 * buttons and pages stay in step both ways. The title's left button finishes the activity.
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

public class MyQuestionActivity extends ActivityGroup implements ViewPager.OnPageChangeListener, BtnFiveView.OnButtonActed,TitleViewSimple.OnSimpleTitleActed {

	private TitleViewSimple title;
	private ViewPager viewPager;
	private BtnFiveView btnFiveView;
	private List<View> mViews;
	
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
		title.setTitleInfo(getString(R.string.my_question_title), true);
		title.setOnTitleActed(this);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);

		btnFiveView = (BtnFiveView) findViewById(R.id.change_bfv);
		btnFiveView.flagStatus(true, true, false);
		// Only the first two buttons get labels. The other three get empty strings, and onRightBtn
		// and onFiveBtn do nothing.
		btnFiveView.setBtnString(getString(R.string.my_question_title_1), getString(R.string.my_question_title_2),
				"", "", "");
		btnFiveView.setOnBtnActed(this);
		// Starts on the first button, matching the pager's initial page 0.
		btnFiveView.setPosition(0);
		
		initViewPagerView();
		
	}

	private void initViewPagerView() {
		mViews = new ArrayList<View>();
		// Both children are started here, so each registers with SimpleVolley and begins loading
		// as soon as the group is built, not when its page is first shown.
		Intent intent1 = new Intent(this, MyQuesChild1.class);
		Intent intent2 = new Intent(this, MyQuesChild2.class);
		// Each child gets its own id; reusing an id would destroy the first child.
		View view01 = getLocalActivityManager().startActivity("child1", intent1).getDecorView();
		View view02 = getLocalActivityManager().startActivity("child2", intent2).getDecorView();
		mViews.add(view01);
		mViews.add(view02);
		// Page 0 is child1's decor view and page 1 is child2's, which is the order onLeftBtn and
		// onMidLeftBtn rely on.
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
		// Keeps the button highlight on the page the user swiped to.
		btnFiveView.setPosition(arg0);
	}

	@Override
	public void onLeftBtn() {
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
		finish();
	}

	@Override
	public void onClickRightButton() {
	}
}
