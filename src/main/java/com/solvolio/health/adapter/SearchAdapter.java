/*
 * Shows search results of one kind (article, post, question or product, fixed by type) in a list
 * and opens the matching detail screen on tap. setList fills the list, getView binds each row
 * through a SearchItemAdapter holder, and onClick reads the item stored on the tapped row.
 */
package com.solvolio.health.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.huati.ArticleDetailActivity;
import com.solvolio.health.huati.AskActivity;
import com.solvolio.health.huati.PostDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter implements OnClickListener{
	/**
	 * Taken from the first parent seen in getView; onClick uses it to start the detail screen.
	 */
	private Context context;
	private List<BaseInfo> data;
	private int type;
	private String keywords;
	public SearchAdapter(int type){
		this.type=type;
	}
	/**
	 * addType true appends (10 held plus 5 new gives 15), false replaces (5 left); a null arrTemp
	 * leaves the list as is either way, yet keywords is always replaced.
	 */
	public void setList(List<BaseInfo> arrTemp,boolean addType,String keywords){
		if(data==null)
		data=new ArrayList<BaseInfo>();
		if(addType){//添加数据
			if(arrTemp!=null)
				data.addAll(arrTemp);
		}else{//不添加数据，只是替换数据
			if(arrTemp!=null){
				data.clear();
				data.addAll(arrTemp);
			}
		}
		this.keywords=keywords;
	}
	@Override
	public int getCount() {
		return data==null?0:data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if(context==null)
			context=parent.getContext();
		SearchItemAdapter.ViewHolder holder=null;
		if(convertView==null){
			// Each new row gets its own SearchItemAdapter, whose type and context its holder then
			// uses.
			SearchItemAdapter itemBll=new SearchItemAdapter(parent.getContext(),type);
			convertView=itemBll.getView();
			holder=itemBll.getHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder=(SearchItemAdapter.ViewHolder)convertView.getTag();
		}
		convertView.setOnClickListener(this);
		BaseInfo baseinfo=data.get(index);
		// Recycled rows keep their holder tag, but this keyed tag is rewritten on each bind so a
		// click opens the row's current item.
		convertView.setTag(R.string.baseinfo_tag, baseinfo);
		holder.setData(data, index,keywords);
		return convertView;
	}
	@Override
	public void onClick(View v) {
		Intent intent=null;
		// The id key follows type (aid, pid or qid), read as a string and parsed to int; products
		// and unknown types open nothing.
		switch(type){
			case SearchItemAdapter.ARTICLE:
				intent=new Intent(context,ArticleDetailActivity.class);
				intent.putExtra("ID", Integer.parseInt((String)((BaseInfo)v.getTag(R.string.baseinfo_tag)).getInfo("aid")));
				context.startActivity(intent);
				break;
			case SearchItemAdapter.POST:
				intent= new Intent(context,PostDetailActivity.class);
				intent.putExtra(PostDetailActivity.ID, Integer.parseInt((String)((BaseInfo)v.getTag(R.string.baseinfo_tag)).getInfo("pid")));
				context.startActivity(intent);
				break;
			case SearchItemAdapter.ASK:
				intent=new Intent(context,AskActivity.class);
				intent.putExtra("ID", Integer.parseInt((String)((BaseInfo)v.getTag(R.string.baseinfo_tag)).getInfo("qid")));
				context.startActivity(intent);
				break;
			default:
				break;
		}
		
	}

}
