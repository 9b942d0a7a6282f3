/*
 * Shows the me_info_layout screen; the activity holds no state or logic of its own.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;

import com.solvolio.health.R;

public class MeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.me_info_layout);
	}

}
