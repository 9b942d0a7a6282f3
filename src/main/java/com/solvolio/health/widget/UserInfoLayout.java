/*
 * Fills an author card from an Author and a Volley image loader. For verified authors only, a
 * click opens the expert detail screen with the author's id. Clicks do nothing until setAuthor
 * runs, since it stores the author and registers the click handler.
 */
package com.solvolio.health.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.solvolio.health.Doc.Author;
import com.solvolio.health.R;
import com.solvolio.health.huati.ExpertsDetailActivity;

public class UserInfoLayout extends RelativeLayout implements View.OnClickListener {
	
	Author mAuthor;
	
	public UserInfoLayout(Context context) {
		super(context);
	}

	public UserInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UserInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAuthor(Author author, ImageLoader imgLoader) {
		mAuthor = author;
		
		// Child views are looked up by id, so the card layout must already be inflated into this
		// group.
		NetworkImageView imgHead = (NetworkImageView) findViewById(R.id.imageViewIcon);
		imgHead.setImageUrl(mAuthor.getAvatar(), imgLoader);
		imgHead.setErrorImageResId(R.drawable.user_head_failed_icon);
		// The gender-specific placeholder shows until the avatar loads, and the error image
		// replaces it if the load fails.
		if (mAuthor.gender == Author.GENDER_FEMALE) {
			imgHead.setDefaultImageResId(R.drawable.user_head_default_female);
		} else {
			imgHead.setDefaultImageResId(R.drawable.user_head_default_male);
		}
		
		TextView textViewName = (TextView) findViewById(R.id.textViewName);
		TextView textViewDesc = (TextView) findViewById(R.id.textViewDesc);
		textViewName.setText(mAuthor.name);
		textViewDesc.setText(mAuthor.description);
		
		Drawable iconDrawable;
		// status 4: verified expert
		if (mAuthor.status == Author.STATUS_V) {
			iconDrawable = getContext().getResources().getDrawable(R.drawable.v_icon);
		} else {
			if (mAuthor.gender == Author.GENDER_FEMALE) {
				iconDrawable = getContext().getResources().getDrawable(R.drawable.female_icon);
			} else {
				iconDrawable = getContext().getResources().getDrawable(R.drawable.male_icon);
			}
		}
		// The badge sits to the right of the name, and a verified mark takes the place of the
		// gender icon.
		textViewName.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// For other authors the click is ignored, though the listener is still registered.
		if (mAuthor.status == Author.STATUS_V) {
			Intent it = new Intent(getContext(), ExpertsDetailActivity.class);
			it.putExtra("ID", mAuthor.id);
			getContext().startActivity(it);
		}
	}

	PopupWindow  popupWindow;
}
