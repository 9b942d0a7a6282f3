/*
 * Shows the order-submission layout; the screen only sets its content view and has no behaviour of
 * its own.
 */
package com.solvolio.health.shangcheng;

import android.app.Activity;
import android.os.Bundle;

import com.solvolio.health.R;

public class SubmitOrderActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_submit_order);
	}
}
