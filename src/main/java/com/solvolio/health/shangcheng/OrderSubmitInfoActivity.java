/*
 * Shows the order_submit_info_layout layout when the activity is created and adds no other
 * behavior of its own.
 */
package com.solvolio.health.shangcheng;

import android.app.Activity;
import android.os.Bundle;

import com.solvolio.health.R;

public class OrderSubmitInfoActivity extends Activity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_submit_info_layout);
	}
}
