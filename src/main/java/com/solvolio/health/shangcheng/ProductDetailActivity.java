/*
 * Shows a single Product that arrives in the launching intent under PRODUCT. onCreate reads the
 * product, wires the four buttons and builds an ImageLoader. Each onResume calls update, which
 * fills the fixed fields and then starts two AsyncTasks that fetch the product's HTML detail and
 * its comments over HTTP. Each of the three sections layoutToKnow, layoutDetail and layoutComment
 * keeps a progress indicator as its first child. showProgressBar brings that indicator up before
 * fetching, and removeProgressBar swaps the content back once the JSON parses. A popup menu offers
 * back, share, refresh and cancel.
 */
package com.solvolio.health.shangcheng;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.solvolio.health.Doc.DataFetchFunc;
import com.solvolio.health.Doc.Product;
import com.solvolio.health.R;
import com.solvolio.health.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ProductDetailActivity";
	public static final String PRODUCT = "PRODUCT";
	
	private Product mProduct;
	ImageLoader mImageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_product_detail);
		Intent it = getIntent();
		mProduct = (Product) it.getExtras().getSerializable(PRODUCT);
		if(mProduct == null){
			Log.e(TAG, "Null Product:\t");
		}
		
		// The activity itself is the listener for all four views, and onClick tells them apart by
		// id.
		findViewById(R.id.imageViewMore).setOnClickListener(this);
		findViewById(R.id.buttonEnter).setOnClickListener(this);
		findViewById(R.id.buttonBack).setOnClickListener(this);
		findViewById(R.id.buttonBuyNow).setOnClickListener(this);
		
		RequestQueue requestQueue = Volley.newRequestQueue(getBaseContext());
        // The ImageLoader is built once here, and update uses it for both NetworkImageViews.
        mImageLoader = new ImageLoader(requestQueue, SystemUtils.getImageCache());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Because update runs on every resume, coming back to this screen resets the sections and
		// fetches the detail and the comments again.
		update();
	}
	
	private void update() {
		String imgUrl = mProduct.getPicture();
		NetworkImageView imageViewProduct = (NetworkImageView) findViewById(R.id.imageViewProduct);
		imageViewProduct.setImageUrl(imgUrl, mImageLoader);
		
		NetworkImageView imageViewShop = (NetworkImageView)findViewById(R.id.imageViewShopIcon);
		// The shop icon is loaded from the product's own picture URL, the same one as the main
		// image.
		imageViewShop.setImageUrl(mProduct.getPicture(), mImageLoader);
		
		setText(R.id.textViewTitle, R.string.shangcheng_detail_title);
		setText(R.id.textViewProductName, mProduct.getTitle());
		setText(R.id.textViewShopName, mProduct.getShopName());

		String string = String.format(getString(R.string.shangcheng_zongjia_fmt), mProduct.getPrice());
		SpannableString sp=new SpannableString(string);
		sp.setSpan(new StrikethroughSpan(), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView textViewPrice = (TextView)findViewById(R.id.textViewPrice);
		textViewPrice.setText(sp);
		
		setText(R.id.textViewBargin, String.format(getString(R.string.shangcheng_zongjia_fmt), mProduct.getBargin()));
		setText(R.id.textViewNumberOfComment, String.format(getString(R.string.shangcheng_number_comment_fmt), mProduct.getStartCount()));
		RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		ratingBar.setRating((float)mProduct.getStar());
		// The cast cuts off the fraction, so a star value of 4.7 shows as 4 in the text while the
		// rating bar shows 4.7.
		setText(R.id.textViewRating, String.format(getString(R.string.shangcheng_product_score_fmt), (int)mProduct.getStar()));
		
		// All three sections hide their content behind the indicator before the tasks start, and
		// the parse callbacks reveal them again; a failed fetch leaves the indicator showing.
		showProgressBar(R.id.layoutToKnow);
		showProgressBar(R.id.layoutDetail);
		showProgressBar(R.id.layoutComment);
		// Each task returns its result on the UI thread in onPostExecute, which passes it to the
		// matching parse or error method.
		new FetchDetailTask().execute();
		new FetchCommentTask().execute();
	}
	
	/**
	 * The layout must be a LinearLayout whose child 0 is the indicator. The other children are set
	 * to GONE so that they take up no space.
	 */
	private void showProgressBar(int resid){
		LinearLayout parent = (LinearLayout) findViewById(resid);
		parent.getChildAt(0).setVisibility(View.VISIBLE);
		for(int i=1;i<parent.getChildCount();i++){
			parent.getChildAt(i).setVisibility(View.GONE);
		}
	}
	/**
	 * This reverses showProgressBar, showing every child after index 0 and then hiding the
	 * indicator.
	 */
	private void removeProgressBar(int resid){
		LinearLayout parent = (LinearLayout) findViewById(resid);
		for(int i=1;i<parent.getChildCount();i++){
			parent.getChildAt(i).setVisibility(View.VISIBLE);
		}
		parent.getChildAt(0).setVisibility(View.GONE);
	}
	private void funcShowClassMenu(View v){
		RelativeLayout popupView;
		popupView = (RelativeLayout) getLayoutInflater().inflate(R.layout.product_detail_popup_layout,null);
		final ViewGroup vgMenu = (ViewGroup) popupView.findViewById(R.id.viewGroupMenu);
		// The final true makes the popup focusable, so it receives key events such as back while
		// it is open.
		final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		vgMenu.addView(addPopupView(R.string.shangcheng_detail_menu_back_label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProductDetailActivity.this.finish();
			}			
		}));
		vgMenu.addView(addPopupView(R.string.shangcheng_detail_menu_share_label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				String htmlStr = "<html><body><h1>Hello World</h1></body><html>";
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.webview_share_label));
				intent.putExtra(Intent.EXTRA_TEXT, "a");
				intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlStr);
				intent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ProductDetailActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.webview_share_title)));

			}			
		}));
		vgMenu.addView(addPopupView(R.string.shangcheng_detail_menu_refresh_label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh re-runs update, which shows the indicators again and starts both fetches
				// anew.
				update();
				mPopupWindow.dismiss();
			}			
		}));
		vgMenu.addView(addPopupView(R.string.shangcheng_detail_menu_cancel_label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}			
		}));
		
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A non-null background drawable lets outside touches and the back key dismiss the popup
		// on older platform versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));  
		View title = findViewById(R.id.textViewTitle);
		// The y offset is minus the title's height, so a 48-pixel title gives y = -48, with x at 0
		// and no gravity.
		mPopupWindow.showAtLocation(title, Gravity.NO_GRAVITY, 0, -1 * title.getHeight());
	}
	
	/**
	 * Each menu entry inflates its own item layout, and only its TextView gets the click listener.
	 */
	private View addPopupView(int id, View.OnClickListener listener){
		View v = getLayoutInflater().inflate(R.layout.product_detail_popup_item_layout, null);
		TextView tv = (TextView) v.findViewById(R.id.textView);
		tv.setText(id);
		tv.setOnClickListener(listener);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imageViewMore:
			funcShowClassMenu(v);
			break;
		case R.id.buttonEnter:
			// Enter finishes this activity after starting ShopDetailActivity, while Buy Now leaves
			// it on the back stack.
			startActivity(new Intent(this, ShopDetailActivity.class));
			finish();
			break;
		case R.id.buttonBack:
			finish();
			break;
		
		case R.id.buttonBuyNow:
			startActivity(new Intent(this, SubmitOrderActivity.class));
			break;
		}
	}

	/**
	 * The int overload passes a string resource id for TextView to resolve, and the String
	 * overload sets the text as given.
	 */
	private void setText(int id, int txt){
		TextView txtView = (TextView) findViewById(id);
		txtView.setText(txt);
	}
	private void setText(int id, String txt){
		TextView txtView = (TextView) findViewById(id);
		txtView.setText(txt);
	}
	
	private void onDetailFetched(String ret){

		try {
			JSONObject jo = new JSONObject(ret);
			WebView detail = (WebView) findViewById(R.id.webViewDetail);
			// The base URL is null and the field's value is loaded as UTF-8 HTML. A missing
			// goods_body or goods_body2 key throws, and the catch sends control to
			// onDetailFetchError.
			detail.loadDataWithBaseURL(null, jo.getString("goods_body"), "text/html", "utf-8", null);
			WebView toKnow = (WebView) findViewById(R.id.webViewToKnow);
			toKnow.loadDataWithBaseURL(null, jo.getString("goods_body2"), "text/html", "utf-8", null);
			
			// Both indicators are removed only after both WebViews have been given their content.
			removeProgressBar(R.id.layoutDetail);
			removeProgressBar(R.id.layoutToKnow);
		} catch (Exception e) {

			onDetailFetchError();
		}
	}

	private void onDetailFetchError(){
		WebView view = (WebView) findViewById(R.id.webViewDetail);
	}
	
	private void onCommentFetched(String ret){

		try {
			JSONObject jo = new JSONObject(ret);
			// The expected shape is an object with datas holding an evaluate_list array.
			JSONArray arr = jo.getJSONObject("datas").getJSONArray("evaluate_list");
			
			LinearLayout parent = (LinearLayout) findViewById(R.id.layoutComment);
			// Every child except the indicator at index 0 is removed, so a refresh does not
			// duplicate comments; with 4 children, 3 are removed starting at index 1.
			parent.removeViews(1, parent.getChildCount()-1);
			
			for(int i=0;i<arr.length();i++){
				JSONObject obj = arr.getJSONObject(i);
				View v = getLayoutInflater().inflate(R.layout.product_comment_item, null);
				
				TextView name = (TextView) v.findViewById(R.id.textViewName);
				name.setText(obj.getString("geval_goodsname"));
				
				TextView date = (TextView) v.findViewById(R.id.textViewDate);
				date.setText(obj.getString("geval_addtime"));
				
				RatingBar rb = (RatingBar) v.findViewById(R.id.ratingBar);
				// The score arrives as a string and is parsed, so a non-numeric value throws and
				// falls into the catch below.
				rb.setRating(Float.parseFloat(obj.getString("geval_scores")));
				
				TextView comment = (TextView) v.findViewById(R.id.textViewComment);
				comment.setText(obj.getString("geval_content"));
				
				parent.addView(v);
			}
			
			removeProgressBar(R.id.layoutComment);
		} catch (Exception e) {

			onCommentFetchError();
		}
	}

	private void onCommentFetchError(){
		WebView view = (WebView) findViewById(R.id.webViewDetail);
	}
	
	/**
	 * The Integer params go unused, and the product id is taken from mProduct instead.
	 */
	class FetchDetailTask extends AsyncTask<Integer, Void, String>{

		@Override
		protected String doInBackground(Integer... params) {
			
			return DataFetchFunc.doHttp("http://shop.example/mobile/goods-goods_body.html?goods_id="+mProduct.getProductId());
		}

		@Override
		protected void onPostExecute(String ret) {
			// A null from doHttp counts as a failed fetch and goes to the error method.
			if(ret != null){
				onDetailFetched(ret);
			}else{
				onDetailFetchError();
			}
		}
	}
	class FetchCommentTask extends AsyncTask<Integer, Void, String>{

		@Override
		protected String doInBackground(Integer... params) {
			
			// The query uses the same product id as the detail fetch.
			return DataFetchFunc.doHttp("http://shop.example/mobile/evaluate_goods-get_evaluate.html?goods_id="+mProduct.getProductId());
		}

		@Override
		protected void onPostExecute(String ret) {
			// A null response skips parsing and goes to onCommentFetchError.
			if(ret != null){
				onCommentFetched(ret);
			}else{
				onCommentFetchError();
			}
		}
	}
}
