/*
 * Shows network images full screen in a swipeable pager with a page counter. onCreate reads the
 * extras "picposition" (zero-based), "totalsize" and "image" (the URL list), builds one
 * NetworkImageView per URL through the application's ImageLoader, and opens the pager at the given
 * position. MyAdapter hands those prebuilt views to the pager, and MyPageChangeListener updates
 * the counter from precomputed labels. getCount uses totalsize while views are indexed by
 * position, so totalsize must not exceed the number of URLs.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图预览
 */
public class GalleryActivity extends Activity {

	HealthApplication mApp;
	private String nums[];
	private ViewPager viewPager;
	private List<ImageView> imageViews;
	private ArrayList<String> imagelist;

	private TextView tv_num;
	private TextView tv_totalnum;
	private int totalsize;
	private int postion;
	private ImageLoader imgLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pic_gallery);
		mApp = (HealthApplication) getApplication();
		tv_totalnum = (TextView) findViewById(R.id.tv_totalnum);
		tv_num = (TextView) findViewById(R.id.tv_num);

		Bundle mbundle = getIntent().getExtras();
		postion = mbundle.getInt("picposition");
		// The counter is one-based: picposition 2 shows "3".
		int newpostion = postion + 1;
		totalsize = mbundle.getInt("totalsize");
		imagelist = mbundle.getStringArrayList("image");
		tv_num.setText("" + newpostion);

		// Example: totalsize 4 gives labels {"1","2","3","4"}, so selecting page 2 shows "3".
		nums = new String[totalsize];
		for (int i = 0; i < totalsize; i++) {
			int j = i + 1;
			nums[i] = "" + j;
		}

		imageViews = new ArrayList<ImageView>();

		for (int i = 0; i < imagelist.size(); i++) {
			NetworkImageView imageView = new NetworkImageView(this);
			imgLoader = mApp.getImageLoader();
			imageView.setImageUrl(imagelist.get(i),imgLoader);
			// Fills each page by cropping the image to the view's size.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);

		}

		tv_totalnum.setText("" + totalsize);

		viewPager = (ViewPager) findViewById(R.id.vp);
		viewPager.setAdapter(new MyAdapter());
		// Set before the listener is attached, so the first page's number comes from the setText
		// above, not from onPageSelected.
		viewPager.setCurrentItem(postion);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return totalsize;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(imageViews.get(position));

			return imageViews.get(position);
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			// Pages are keyed by the views themselves, so a view matches only its own object.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {

			// Saves no pager state.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {

			tv_num.setText(nums[position]);
		}

	}

}
