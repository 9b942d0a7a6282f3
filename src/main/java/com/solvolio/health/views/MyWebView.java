package com.solvolio.health.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The article body inside a list header.
 */
public class MyWebView extends WebView {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
