/*
 * Shows a flat list of either articles (type 1) or asks (type 2) in one recycled row layout.
 * setList fills or replaces the backing list, getView binds title, time and reply count, and a tap
 * opens the article or ask screen with the item's aid or qid.
 */
package com.solvolio.health.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.huati.ArticleDetailActivity;
import com.solvolio.health.huati.AskActivity;
import com.solvolio.health.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpertMoreAdapter extends BaseAdapter {
    private List<BaseInfo> list;
    private int type;
    private Context context;

    public ExpertMoreAdapter(int type){
        this.type = type;
    }

    /**
     * isAdd appends to the rows already held; otherwise the list is replaced, but null data leaves
     * the old rows in place in both modes.
     */
    public void setList(List<BaseInfo> data,boolean isAdd){
        if(list == null){
            list = new ArrayList<>();
        }
        if(isAdd){
            if(data != null){
                list.addAll(data);
            }
        }else{
            if(data != null){
                list.clear();
                list.addAll(data);
            }
        }
    }

    @Override
    public int getCount() {
        // Zero until the first setList call creates the list.
        return list == null ? 0 : list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if(context == null){
            context = parent.getContext();
        }
        ViewHolder holder;
        // All rows share one layout, so any recycled view can be reused with the holder kept in
        // its tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_for_ask_layout, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_1);
            holder.time  = (TextView) convertView.findViewById(R.id.post_comment_time);
            holder.commentNum = (TextView) convertView.findViewById(R.id.post_comment_num);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        final BaseInfo info = list.get(position);
        holder.title.setText((String)info.getInfo("title"));
        // timeCreate is epoch seconds as a String, scaled to milliseconds in long.
        holder.time.setText(Utils.getTimeForDisplay(new Date(Long.parseLong((String) info.getInfo("timeCreate")) * 1000), context));
        holder.commentNum.setText((String)info.getInfo("countReply"));

        // The listener is set on every bind so a recycled row opens its current item rather than
        // the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                if(type == 1){
                    intent = new Intent(context, ArticleDetailActivity.class);
                    // IDs are stored as Strings and parsed only when the row is tapped; a
                    // non-numeric value throws then.
                    intent.putExtra("ID", Integer.parseInt((String)info.getInfo("aid")));
                }else if(type == 2){
                    intent = new Intent(context, AskActivity.class);
                    intent.putExtra("ID", Integer.parseInt((String)info.getInfo("qid")));
                }
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder{
        TextView title;
        TextView time;
        TextView commentNum;
    }
}
