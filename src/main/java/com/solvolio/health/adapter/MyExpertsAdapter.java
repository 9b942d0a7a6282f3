package com.solvolio.health.adapter;

import android.view.View;
import android.widget.TextView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;

/**
 * Followed experts ({"id","name","description"} rows), with the same modes and selection as the
 * topic list.
 */
public class MyExpertsAdapter extends MyTopicAdapter {

	public MyExpertsAdapter(int mode) {
		super(mode);
	}

	@Override
	protected int getLayout() {
		return R.layout.my_experts_item;
	}

	/**
	 * Name and check box are bound by MyTopicAdapter.getView; this adds only the description, so
	 * the expert layout must also hold textViewDesc.
	 */
	@Override
	protected void bind(View view, BaseInfo row) {
		((TextView) view.findViewById(R.id.textViewDesc)).setText((String) row.getInfo("description"));
	}
}
