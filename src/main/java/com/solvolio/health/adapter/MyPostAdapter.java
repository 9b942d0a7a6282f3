/*
 * Lists items in three row styles: three thumbnails, one thumbnail, or text only. The adapter's
 * type (1, 2 or 3) picks which reply-count key is shown and which detail screen a tap opens, and
 * type 3 always uses the text-only style with a reply prefix on the title. getView picks the style
 * per item, reuses a recycled row only if its stored style matches, and stores the item on the row
 * so the shared onClick can read its id.
 */
package com.solvolio.health.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.huati.AskActivity;
import com.solvolio.health.huati.PostDetailActivity;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.tools.ScreenUtil;
import com.solvolio.health.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyPostAdapter extends BaseAdapter implements View.OnClickListener{
    private List<BaseInfo> list;
    private int type;
    private Context context;
    /**
     * Thumbnail sizes are computed once from the screen width on first inflate and then set on
     * every matching image view, so all rows share one LayoutParams object.
     */
    private LinearLayout.LayoutParams lp;
    private RelativeLayout.LayoutParams lp2;

    public MyPostAdapter(int type){
        this.type = type;
    }

    /**
     * isAdd appends; otherwise the list is replaced, and null data changes nothing in either mode.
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
        BaseInfo info = list.get(position);
        // Image paths relative to the root URL; may be null, which getTagType counts as no
        // pictures.
        List<String> picList = (List<String>) info.getInfo("pic");
        int typeTag;
        if(type == 3){
            typeTag = 3;
        }else{
            typeTag = getTagType(picList);
        }
        ViewHolder holder;
        // A recycled row is reused only when the style in its type_tag matches; e.g. a row built
        // for 1 picture (style 2) shown for a 4-picture item (style 1) is inflated anew, because
        // its holder has no icon1..3.
        if(convertView == null || typeTag == 0 || ((Integer)convertView.getTag(R.string.type_tag)) != typeTag){
            holder = new ViewHolder();
            switch (typeTag){
                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.my_post_item1_layout,null);
                    holder.icon1 = (NetworkImageView) convertView.findViewById(R.id.imageViewIcon1);
                    holder.icon2 = (NetworkImageView) convertView.findViewById(R.id.imageViewIcon2);
                    holder.icon3 = (NetworkImageView) convertView.findViewById(R.id.imageViewIcon3);
                    holder.groupView = (RelativeLayout) convertView.findViewById(R.id.group_view);
                    if(lp == null){
                        lp  = (LinearLayout.LayoutParams) holder.icon1.getLayoutParams();
                        // Three thumbnails share the screen width less 100 at a 4:3 ratio, with
                        // leftMargin spacing them: width 1080 gives w = 980/3 = 326 and h = 978/4
                        // = 244 by integer division; the single icon in case 2 gets the same size
                        // but no margin.
                        int w = (ScreenUtil.getWidth(context)-100)/3;
                        int h = w*3/4;
                        lp.width = w;
                        lp.height = h;
                        lp.leftMargin = 10;
                    }
                    holder.icon1.setLayoutParams(lp);
                    holder.icon2.setLayoutParams(lp);
                    holder.icon3.setLayoutParams(lp);
                    break;
                case 2:
                    convertView = LayoutInflater.from(context).inflate(R.layout.my_post_item2_layout,null);
                    holder.icon = (NetworkImageView) convertView.findViewById(R.id.imageViewIcon);
                    if(lp2 == null){
                        lp2 = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                        int w = (ScreenUtil.getWidth(context)-100)/3;
                        int h = w*3/4;
                        lp2.width = w;
                        lp2.height = h;
                    }
                    holder.icon.setLayoutParams(lp2);
                    break;
                case 3:
                    convertView = LayoutInflater.from(context).inflate(R.layout.my_post_item3_layout,null);
                    break;
            }
            holder.title = (TextView) convertView.findViewById(R.id.tv_1);
            holder.commentNum = (TextView) convertView.findViewById(R.id.post_comment_num);
            holder.time = (TextView) convertView.findViewById(R.id.post_comment_time);
            // The holder goes in the plain tag and the style in a keyed tag; setTag with a key
            // needs an app resource id, which the R.string ids provide.
            convertView.setTag(holder);
            convertView.setTag(R.string.type_tag, typeTag);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Style 3 binds no images; style 1 uses only the first three paths even when more exist,
        // and style 2 only the first.
        switch (typeTag) {
            case 1:
                holder.icon1.setImageUrl(HttpContants.getRootUrl()+picList.get(0), HealthApplication.instance.getImageLoader());
                holder.icon2.setImageUrl(HttpContants.getRootUrl()+picList.get(1), HealthApplication.instance.getImageLoader());
                holder.icon3.setImageUrl(HttpContants.getRootUrl() + picList.get(2), HealthApplication.instance.getImageLoader());
                break;
            case 2:
                holder.icon.setImageUrl(HttpContants.getRootUrl() + picList.get(0), HealthApplication.instance.getImageLoader());
                break;
        }
        convertView.setOnClickListener(this);
        convertView.setTag(R.string.baseinfo_tag, info);
        if(type == 3){
            // Type 3 prefixes the reply string; string concatenation converts the title Object, so
            // no cast is needed here.
            holder.title.setText(context.getString(R.string.reply) + info.getInfo("title"));
        }else{
            holder.title.setText((String)info.getInfo("title"));
        }
        // Types 1 and 2 read the count from different keys; type 3 leaves the count view as the
        // layout supplies it.
        if(type == 1){
            holder.commentNum.setText((String)info.getInfo("count_reply"));
        }else if(type == 2){
            holder.commentNum.setText((String)info.getInfo("count_r"));
        }
        // time_create is epoch seconds as a String, scaled to milliseconds in long.
        holder.time.setText(Utils.getTimeForDisplay(new Date(Long.parseLong((String) info.getInfo("time_create")) * 1000), context));
        return convertView;
    }

    /**
     * Three or more pictures give style 1, one or two give style 2, none or null give style 3;
     * e.g. 2 pictures give 2.
     */
    private int getTagType(List<String> picList){
        int type;
        if(picList != null && picList.size() >= 3){
            type = 1;
        }else if(picList != null && picList.size() < 3 && picList.size() > 0){
            type = 2;
        }else{
            type = 3;
        }
        return type;
    }

    class ViewHolder{
        private NetworkImageView icon;
        private TextView time;
        private TextView title;
        private TextView commentNum;
        private RelativeLayout groupView;
        private NetworkImageView icon1;
        private NetworkImageView icon2;
        private NetworkImageView icon3;
    }

    @Override
    public void onClick(View v) {
        // Types 1 and 3 open PostDetailActivity under its ID key and type 2 opens AskActivity
        // under "ID"; each passes the item's id field, stored on the row under baseinfo_tag and
        // parsed from a String.
        switch (type) {
            case 1:
                Intent intent2 = new Intent(context, PostDetailActivity.class);
                intent2.putExtra(PostDetailActivity.ID, Integer.parseInt((String)((BaseInfo)v.getTag(R.string.baseinfo_tag)).getInfo("id")));
                context.startActivity(intent2);
                break;
            case 2:
                Intent intent = new Intent(context, AskActivity.class);
                intent.putExtra("ID", Integer.parseInt((String)((BaseInfo)v.getTag(R.string.baseinfo_tag)).getInfo("id")));
                context.startActivity(intent);
                break;
            case 3:
                Intent intent3 = new Intent(context, PostDetailActivity.class);
                intent3.putExtra(PostDetailActivity.ID, Integer.parseInt((String)((BaseInfo)v.getTag(R.string.baseinfo_tag)).getInfo("id")));
                context.startActivity(intent3);
                break;
        }
    }
}
