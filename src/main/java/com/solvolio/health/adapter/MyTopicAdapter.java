/*
 * Backs a list of {"id","name"} rows and keeps a map of the rows picked by id. setList replaces or
 * extends the rows. addSelect, selectAll and deleteAll change the picks, and each call redraws the
 * list. getView shows a checkbox only in mode 2, and ticks it when the row's id is in the map.
 */
package com.solvolio.health.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Followed topics ({"id","name"} rows). Mode 1 is the plain list, mode 2 the edit list whose rows
 * are selected by id.
 */
public class MyTopicAdapter extends BaseAdapter {
	private final int mode;
	private final ArrayList<BaseInfo> list = new ArrayList<BaseInfo>();
	/**
	 * The map is keyed by each row's "id" value, so two rows sharing an id count as one pick.
	 */
	private final Map<String, BaseInfo> selectMap = new HashMap<String, BaseInfo>();

	public MyTopicAdapter(int mode) {
		this.mode = mode;
	}

	public void setList(List<BaseInfo> rows, boolean append) {
		// On a replace, the old picks are cleared too, because their ids may not exist in the new
		// rows; an append keeps them.
		if (!append) {
			list.clear();
			selectMap.clear();
		}
		if (rows != null) {
			list.addAll(rows);
		}
		notifyDataSetChanged();
	}

	/**
	 * This returns the live list, not a copy, so a caller that changes it must also call
	 * notifyDataSetChanged.
	 */
	public List<BaseInfo> getList() {
		return list;
	}

	/**
	 * Selects the row, or deselects it when it is already selected.
	 */
	public void addSelect(String id, BaseInfo row) {
		// The entry is removed if present, and put only when nothing was removed, so each call
		// toggles; a first call on id "7" picks it and a second call unpicks it.
		if (selectMap.remove(id) == null) {
			selectMap.put(id, row);
		}
		notifyDataSetChanged();
	}

	public Map<String, BaseInfo> getSelectMap() {
		return selectMap;
	}

	public void selectAll() {
		for (BaseInfo row : list) {
			selectMap.put((String) row.getInfo("id"), row);
		}
		notifyDataSetChanged();
	}

	/**
	 * deleteAll only clears the picks; the rows stay.
	 */
	public void deleteAll() {
		selectMap.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected int getLayout() {
		return R.layout.my_topic_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled row views are reused, so every field below is set on each call to avoid showing
		// a previous row's state.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(getLayout(), parent, false);
		}
		BaseInfo row = list.get(position);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.checkBox);
		check.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		check.setChecked(selectMap.containsKey(row.getInfo("id")));
		((TextView) convertView.findViewById(R.id.textViewName)).setText((String) row.getInfo("name"));
		bind(convertView, row);
		return convertView;
	}

	protected void bind(View view, BaseInfo row) {
	}
}
