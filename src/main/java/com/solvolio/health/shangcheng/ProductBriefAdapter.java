/*
 * Binds Product entries to product_item rows for a list. Each row shows the title, a
 * struck-through price, the bargin value, a star rating, a buy count and a network image. Tapping
 * a row opens ProductDetailActivity with that Product serialized into the intent extras. Images
 * load through a Volley ImageLoader that each adapter builds over the cache returned by
 * SystemUtils.getImageCache(). The class is abstract, though it declares no abstract method here.
 */
package com.solvolio.health.shangcheng;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.solvolio.health.Doc.Product;
import com.solvolio.health.R;
import com.solvolio.health.SystemUtils;

public abstract class ProductBriefAdapter extends ArrayAdapter<Product> {
	LayoutInflater mInflater;
	ImageLoader mImageLoader;
	
	public ProductBriefAdapter(Context context) {
		this(context, new Product[1]);
	}

	public ProductBriefAdapter(final Context context, Product[] objects) {
		super(context, R.layout.product_item, objects);
		// The inflater is fetched once here so getView can reuse it for every new row.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every adapter instance creates its own request queue, and the ImageLoader pairs that
		// queue with the image cache for the rows' NetworkImageViews.
		RequestQueue requestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(requestQueue, SystemUtils.getImageCache());
 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the contents of its previous position, so every field below is set
		// again on each call to overwrite them.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.product_item, parent, false);
		}
		
		final Context context = getContext();
		final Product p = getItem(position);
		
		String string = String.format(context.getString(R.string.shangcheng_zongjia_fmt), p.getPrice());
		SpannableString sp=new SpannableString(string);
		// The span runs from 0 to the full length, so the whole price string is crossed out; the
		// bargin text uses the same format but gets no span.
		sp.setSpan(new StrikethroughSpan(), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView textViewPrice = (TextView)convertView.findViewById(R.id.textViewPrice);
		textViewPrice.setText(sp);
		
		TextView textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(p.getTitle());
		
		RatingBar rb = (RatingBar)convertView.findViewById(R.id.ratingBar);
		// The maximum is fixed at 5 before the rating is set; a star value of 3.5 becomes 3.5f.
		rb.setMax(5);
		rb.setRating((float)p.getStar());
		
		String barginText = String.format(context.getString(R.string.shangcheng_zongjia_fmt), p.getBargin());
		TextView textViewBargin = (TextView)convertView.findViewById(R.id.textViewBargin);
		textViewBargin.setText(barginText);
		
		String buyText = String.format(context.getString(R.string.shangcheng_buy_fmt), p.getStartCount());
		TextView textViewBuy = (TextView)convertView.findViewById(R.id.textViewBuy);
		textViewBuy.setText(buyText);
		
		NetworkImageView imageView = (NetworkImageView) convertView.findViewById(R.id.imageViewProduct);
        // NetworkImageView swaps in this row's URL, so a recycled view stops showing the image of
        // its earlier position.
        imageView.setImageUrl(p.getPicture(), mImageLoader);
        
		// The listener is replaced on every bind, so a recycled view opens the product at its
		// current position through the captured final p and context.
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, ProductDetailActivity.class);
				Bundle bundle = new Bundle();
				// This uses the same PRODUCT key that ProductDetailActivity reads in onCreate, so
				// Product must be Serializable.
				bundle.putSerializable(ProductDetailActivity.PRODUCT, p);
				it.putExtras(bundle);
				context.startActivity(it);
			}
			
		});
		return convertView;
	}
}
