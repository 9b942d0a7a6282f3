/*
 * Builds a two-section list, articles then asks, each led by a header row whose more link opens
 * ExpertsMoreActivity for that section. An empty section shows one no-data row in place of its
 * items, so getCount and getView must agree on where each header falls. Each item row opens the
 * article or ask screen for the item's aid or qid. The Context is taken from the parent on the
 * first getView call and reused by every click handler.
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
import com.solvolio.health.huati.ExpertsMoreActivity;
import com.solvolio.health.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpertDetailAdapter extends BaseAdapter implements View.OnClickListener{
    private List<BaseInfo> articleList = new ArrayList<>();
    private List<BaseInfo> askList = new ArrayList<>();
    /**
     * Expert id sent as the id extra to ExpertsMoreActivity; stays -1 until setId is called.
     */
    private int id = -1;
    private Context context;
    /**
     * Item of the row being bound; overwritten on every getView, so click handlers capture a final
     * local copy instead.
     */
    private BaseInfo info;

    /**
     * Appends to the current lists and never clears them, so calling twice with the same data
     * shows it twice; a null argument leaves that list alone.
     */
    public void setList(List<BaseInfo> articles,List<BaseInfo> asks){
        if(articles != null){
            articleList.addAll(articles);
        }
        if(asks != null){
            askList.addAll(asks);
        }
    }

    public void setId(int id){
        this.id = id;
    }

    @Override
    public int getCount() {
        // Rows are a header per section plus either its items or one no-data row. Both empty: 4.
        // Articles only: 1 + A + 1 + 1 = A+3; asks only likewise Q+3. Both: A+Q+2, e.g. 2 articles
        // and 3 asks give 7.
        if(articleList.size() == 0 && askList.size() == 0) {
            return 4;
        }else if(articleList.size() != 0 &&  askList.size() == 0){
            return articleList.size()+askList.size()+3;
        }else if(articleList.size() == 0 &&  askList.size() != 0){
            return articleList.size()+askList.size()+3;
        }else{
            return articleList.size()+askList.size()+2;
        }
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
    public View getView(int position, View convertView, final ViewGroup parent) {
        if(context == null){
            context = parent.getContext();
        }
        // Every branch inflates a new view and ignores convertView, so there is no need to check
        // that a recycled row has the right layout.
        if(position == 0){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.experts_detail_item1,null);
            TextView more = (TextView) convertView.findViewById(R.id.more_article);
            more.setOnClickListener(this);
        }else if(position == articleList.size() + 1 && articleList.size() == 0){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.experts_no_data_item,null);
            TextView no_data = (TextView) convertView.findViewById(R.id.expert_no_data);
            no_data.setText(context.getResources().getString(R.string.no_article));
        }else if(position == articleList.size() + 2 && articleList.size() == 0){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.experts_detail_item2,null);
            TextView more = (TextView) convertView.findViewById(R.id.more_ask);
            more.setOnClickListener(this);
        }else if(position == articleList.size() + 1 && articleList.size() != 0){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.experts_detail_item2,null);
            TextView more = (TextView) convertView.findViewById(R.id.more_ask);
            more.setOnClickListener(this);
        }else if(position == articleList.size() + 3 && askList.size() == 0 && articleList.size() == 0){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.experts_no_data_item,null);
            TextView no_data = (TextView) convertView.findViewById(R.id.expert_no_data);
            no_data.setText(context.getResources().getString(R.string.no_ask));
        }else if(position == articleList.size() + 2 && askList.size() == 0 && articleList.size() != 0){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.experts_no_data_item,null);
            TextView no_data = (TextView) convertView.findViewById(R.id.expert_no_data);
            no_data.setText(context.getResources().getString(R.string.no_ask));
        }else{
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_for_ask_layout, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_1);
            holder.time  = (TextView) convertView.findViewById(R.id.post_comment_time);
            holder.commentNum = (TextView) convertView.findViewById(R.id.post_comment_num);
            convertView.setTag(holder);
            // Positions 1..A map to articleList index position-1.
            if(position > 0 && position <= articleList.size()){
                info = articleList.get(position - 1);
                final BaseInfo article = info;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,ArticleDetailActivity.class);
                        // aid is stored as a String; a non-numeric value makes parseInt throw when
                        // the row is tapped.
                        intent.putExtra("ID", Integer.parseInt((String) article.getInfo("aid")));
                        context.startActivity(intent);
                    }
                });
            }else{
                // with no articles an extra "no article" row sits before the ask header
                info = askList.get(position - articleList.size() - (articleList.size() == 0 ? 3 : 2));
                final BaseInfo ask = info;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,AskActivity.class);
                        intent.putExtra("ID", Integer.parseInt((String) ask.getInfo("qid")));
                        context.startActivity(intent);
                    }
                });
            }
            if(info != null){
                holder.title.setText((String)info.getInfo("title"));
                // timeCreate holds epoch seconds as a String and is multiplied by 1000 in long to
                // build the Date.
                holder.time.setText(Utils.getTimeForDisplay(new Date(Long.parseLong((String) info.getInfo("timeCreate")) * 1000), context));
                holder.commentNum.setText((String)info.getInfo("countReply"));
            }
        }
        return convertView;
    }

    class ViewHolder{
        TextView title;
        TextView time;
        TextView commentNum;
    }

    @Override
    public void onClick(View v) {
        // Only the two header links register this listener; type 1 asks for articles and type 2
        // for asks, the same codes ExpertMoreAdapter uses.
        switch (v.getId()){
            case R.id.more_article:
                Intent intent = new Intent();
                intent.setClass(context,ExpertsMoreActivity.class);
                intent.putExtra("id",id);
                intent.putExtra("type",1);
                context.startActivity(intent);
                break;
            case R.id.more_ask:
                Intent intent2 = new Intent();
                intent2.setClass(context,ExpertsMoreActivity.class);
                intent2.putExtra("id",id);
                intent2.putExtra("type",2);
                context.startActivity(intent2);
                break;
        }
    }
}
