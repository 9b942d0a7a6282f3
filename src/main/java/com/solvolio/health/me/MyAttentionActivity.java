/*
 * Hosts two child activities as the pages of a ViewPager through LocalActivityManager, with a
 * BtnFiveView tab bar kept on the same page both ways. It keeps references to both children so it
 * can read their loaded lists. Those lists decide whether the title button is enabled, and the
 * right title button passes the current page's list to MyAttenEditAct as type 1 or 2. When the
 * editor returns result 100, the child matching the returned type reloads.
 */
package com.solvolio.health.me;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.adapter.MyViewPagerAdapter;
import com.solvolio.health.views.BtnFiveView;
import com.solvolio.health.views.TitleViewSimple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyAttentionActivity extends ActivityGroup implements ViewPager.OnPageChangeListener, BtnFiveView.OnButtonActed, TitleViewSimple.OnSimpleTitleActed{
	private TitleViewSimple title;
	private ViewPager viewPager;
	private List<View> mViews;
	private BtnFiveView btnFiveView;
	
	/**
	 * Needed to read each page's rows and to call refersh on it after editing.
	 */
	private MyAttenChild1 child1;
	private MyAttenChild2 child2;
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
		title.setRightType(TitleViewSimple.RIGHT_TYPE_TEXT);
		title.setTitleInfo(getString(R.string.my_attention_title), getString(R.string.my_attention_title_edit));
		title.setOnTitleActed(this);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		btnFiveView = (BtnFiveView) findViewById(R.id.change_bfv);
		btnFiveView.flagStatus(true, true, false);
		btnFiveView.setBtnString(getString(R.string.my_attention_title_1), getString(R.string.my_attention_title_2), "", "", "");
		btnFiveView.setOnBtnActed( this);
		btnFiveView.setPosition(0);
		initViewPagerView();
	}

	private void initViewPagerView() {
		mViews = new ArrayList<View>();
		Intent intent1 = new Intent(this, MyAttenChild1.class);
		Intent intent2 = new Intent(this, MyAttenChild2.class);
		// getActivity is read right after startActivity under the same id to get the child
		// instance; the two ids must differ or the second start would replace the first child.
		View view01 = getLocalActivityManager().startActivity("child1",intent1).getDecorView();
		child1 = (MyAttenChild1) getLocalActivityManager().getActivity("child1");
		View view02 = getLocalActivityManager().startActivity("child2",intent2).getDecorView();
		child2 = (MyAttenChild2) getLocalActivityManager().getActivity("child2");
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
		// Keeps the tab bar in step when the user swipes instead of tapping.
		btnFiveView.setPosition(arg0);
		List<BaseInfo> data = null;
		if(arg0 == 0){
			data = child1.getDataList();
		}else if(arg0 ==1){
			data = child2.getDataList();
		}
		// The title is enabled only when the selected page has rows; it is not set here until the
		// first page change.
		if(data != null && data.size()>0){
			title.setEnabled(true);
		}else{
			title.setEnabled(false);
		}
	}

	@Override
	public void onLeftBtn() {
		// Tab taps move the pager, whose onPageSelected then updates the tab and the title.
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
		Intent i = new Intent();
		i.setClass(this, MyAttenEditAct.class);
		Bundle b = new Bundle();
		List<BaseInfo> data = null;
		// Page 0 goes to the editor as type 1 and page 1 as type 2, matching the editor's adapter
		// choice.
		if(viewPager.getCurrentItem() == 0){
			i.putExtra("type", 1);
			data = child1.getDataList();
			if(data != null){
				b.putSerializable("data", (Serializable) data);
			}
			i.putExtras(b);
		}else if(viewPager.getCurrentItem() ==1){
			i.putExtra("type", 2);
			data = child2.getDataList();
			if(data != null){
				b.putSerializable("data", (Serializable) data);
			}
			i.putExtras(b);
		}
		// The editor opens only when there are rows to edit, under request code 110.
		if(data != null && data.size()>0){
			startActivityForResult(i, 110);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; 100 is what MyAttenEditAct sets after a successful
		// unfollow.
		if(resultCode == 100){
			int type = data.getIntExtra("type", -1);
			if(type == 1){
				child1.refersh();
			}else if(type ==2){
				child2.refersh();
			}
		}
	}
}
