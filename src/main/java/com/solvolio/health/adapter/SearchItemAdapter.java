/*
 * Builds list rows for search results of one kind, chosen by type. getView inflates that kind's
 * layout, getHolder finds its subviews into a ViewHolder, and ViewHolder.setData fills them from a
 * BaseInfo, coloring the first occurrence of the search keyword in the title. The inner holder
 * reads this instance's type, context, span and application, so a holder works only with the
 * instance that made it and with rows of the same type.
 */
package com.solvolio.health.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.solvolio.health.Doc.Author;
import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.tools.Utils;

import java.util.Date;
import java.util.List;

public class SearchItemAdapter {
	private Context context;
	private LayoutInflater inflater;
	private int type;//1 表示文章类型，2表示帖子类型,3表示问答类型，4表示商品类型
	/**
	 * Values for type; SearchAdapter uses the same constants to pick the detail screen.
	 */
	public final static int ARTICLE=1;
	public final static int POST=2;
	public final static int ASK=3;
	public final static int PRODUCTION=4;
	/**
	 * One color span per instance, applied to the keyword range of each title.
	 */
	private ForegroundColorSpan span;
	private ViewHolder holder;
	HealthApplication mApp;
	public SearchItemAdapter(Context context, int type) {
		this.type=type;
		this.context=context;
		// The application supplies the image loader passed to every NetworkImageView.
		mApp=(HealthApplication)context.getApplicationContext();
		inflater=LayoutInflater.from(context);
		span=new ForegroundColorSpan(context.getResources().getColor(R.color.chengse));
	}
	public View getView(){
		View convertView=null;
		switch (type) {
		case ARTICLE:
			// Inflated without a parent; a type outside the four constants leaves the result null.
			convertView=inflater.inflate(R.layout.search_item_for_article_layout, null);
			break;
		case POST:
			convertView=inflater.inflate(R.layout.search_item_for_post_layout, null);
			break;
		case ASK:
			convertView=inflater.inflate(R.layout.search_item_for_ask_layout, null);
			break;
		case PRODUCTION:
			convertView=inflater.inflate(R.layout.search_item_for_production_layout, null);
			break;
		default:
			break;
		}
		return convertView;
	}
	public ViewHolder getHolder(View converView){
		// The holder is created once per instance and reused on later calls; only the fields of
		// this type are looked up, so the others stay null and setData must take the same branch.
		if(holder==null)
			holder=new ViewHolder();
		switch (type) {
			case ARTICLE:
				holder.icon=(NetworkImageView)converView.findViewById(R.id.imageViewIcon);
				holder.articleTile=(TextView)converView.findViewById(R.id.tv_2);
				holder.articleName=(TextView)converView.findViewById(R.id.name);
				holder.commentNum=(TextView)converView.findViewById(R.id.post_comment_num);
				holder.time=(TextView)converView.findViewById(R.id.post_comment_time);
				break;
			case POST:
				// Post and question layouts share the id tv_1 for their title.
				holder.postTitle=(TextView)converView.findViewById(R.id.tv_1);
				holder.postName=(TextView)converView.findViewById(R.id.post_comment_name);
				holder.commentNum=(TextView)converView.findViewById(R.id.post_comment_num);
				holder.time=(TextView)converView.findViewById(R.id.post_comment_time);
				break;
			case ASK:
				holder.askTitle=(TextView)converView.findViewById(R.id.tv_1);
				holder.commentNum=(TextView)converView.findViewById(R.id.post_comment_num);
				holder.time=(TextView)converView.findViewById(R.id.post_comment_time);
				break;
			case PRODUCTION:
				holder.productionIcon=(NetworkImageView)converView.findViewById(R.id.imageViewIcon);
				holder.productionName=(TextView)converView.findViewById(R.id.production_name);
				holder.buyNum=(TextView)converView.findViewById(R.id.buy_num);
				holder.address=(TextView)converView.findViewById(R.id.address);
				holder.oldPrice=(TextView)converView.findViewById(R.id.old_price);
				holder.newPrice=(TextView)converView.findViewById(R.id.new_price);
				holder.goodStar=(RatingBar)converView.findViewById(R.id.rating_star);
				break;
		default:
			break;
		}
		
		return holder;
	}
	
	/**
	 * Non-static so its fill methods can read the outer type, span, context and mApp.
	 */
	class ViewHolder{
		private TextView articleTile;
		private TextView articleName;
		private TextView time;
		private TextView commentNum;
		private TextView productionName;//商品名称
		private TextView buyNum;//购买人数
		private TextView address;//所属商家
		private TextView oldPrice;//原来的价格
		private TextView newPrice;//特惠价格
		private RatingBar goodStar;//商品五角星
		private TextView postTitle;
		private TextView postName;
		private TextView askTitle;
		private NetworkImageView icon;
		private NetworkImageView productionIcon;
		public ViewHolder() {
			super();
		}
		/**
		 * @param data  全部的数据
		 * @param index 对应的位置
		 * @param keyword 关键词
		 */
		public void setData(List<BaseInfo> data,int index,String keyword){
			// A null list or an index at or past its end leaves the row's views as they were,
			// which on a recycled row means the previous item's content.
			if(data==null||data.size()<=index)return;
			BaseInfo baseinfo=data.get(index);
			switch (type) {
			case ARTICLE:
				adapterArticle(baseinfo,keyword);
				break;
			case ASK:
				adapterAsk(baseinfo,keyword);
				break;
			case POST:
				adapterPost(baseinfo,keyword);
				break;
			case PRODUCTION:
				adapterProduction(baseinfo,keyword);
				break;
			default:
				break;
		}
		}
		
		private void adapterArticle(BaseInfo baseInfo, String keyword){
			if(baseInfo==null)return;
			String text=(String)baseInfo.getInfo("title");
			SpannableStringBuilder style=new SpannableStringBuilder(text);
			// Only the first match is colored: title "cold and flu" with keyword "flu" gives start
			// 9 and end 12, covering the three letters of "flu"; no match leaves the plain title.
			int start=text.indexOf(keyword);
			if(start>=0){
				int end=start+keyword.length();
				style.setSpan(span, start, end,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			articleTile.setText(style);
			// The image value is a path appended to the root URL, unlike products, whose image is
			// used as given.
			icon.setImageUrl(HttpContants.getRootUrl()+baseInfo.getInfo("image"), mApp.getImageLoader());
			// The error image replaces a failed load; the default image, chosen by gender below,
			// shows until the load finishes.
			icon.setErrorImageResId(R.drawable.user_head_failed_icon);
			if(Integer.parseInt((String)baseInfo.getInfo("gender"))==Author.GENDER_FEMALE){
				icon.setDefaultImageResId(R.drawable.user_head_default_female);
			}else{
				icon.setDefaultImageResId(R.drawable.user_head_default_male);
			}
				
			articleName.setText((String)baseInfo.getInfo("author"));
			commentNum.setText((String)baseInfo.getInfo("countReply"));
			// timeCreate holds seconds; multiplying the parsed long by 1000 gives the milliseconds
			// Date expects, so "1500" becomes 1500000.
			time.setText(Utils.getTimeForDisplay(new Date(Long.parseLong((String)baseInfo.getInfo("timeCreate"))*1000), context));
		}
		
		/**
		 * Same title, reply count and time handling as articles, with an author name but no icon.
		 */
		private void adapterPost(BaseInfo baseInfo, String keyword){
			if(baseInfo==null)return;
			String text=(String)baseInfo.getInfo("title");
			SpannableStringBuilder style=new SpannableStringBuilder(text);
			int start=text.indexOf(keyword);
			if(start>=0){
				int end=start+keyword.length();
				style.setSpan(span, start, end,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			postTitle.setText(style);
			postName.setText((String)baseInfo.getInfo("author"));
			commentNum.setText((String)baseInfo.getInfo("countReply"));
			time.setText(Utils.getTimeForDisplay(new Date(Long.parseLong((String)baseInfo.getInfo("timeCreate"))*1000), context));
		}
		
		/**
		 * Questions show only the title, reply count and time.
		 */
		private void adapterAsk(BaseInfo baseInfo, String keyword){
			if(baseInfo==null)return;
			String text=(String)baseInfo.getInfo("title");
			SpannableStringBuilder style=new SpannableStringBuilder(text);
			int start=text.indexOf(keyword);
			if(start>=0){
				int end=start+keyword.length();
				style.setSpan(span, start, end,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			askTitle.setText(style);
			commentNum.setText((String)baseInfo.getInfo("countReply"));
			time.setText(Utils.getTimeForDisplay(new Date(Long.parseLong((String)baseInfo.getInfo("timeCreate"))*1000), context));
		}
		
		private void adapterProduction(BaseInfo baseInfo, String keyword){
			if(baseInfo==null)return;
			String title=(String)baseInfo.getInfo("title");
			SpannableStringBuilder style=new SpannableStringBuilder(title);
			int start=title.indexOf(keyword);
			if(start>=0){
				int end=start+keyword.length();
				style.setSpan(span, start, end,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			productionName.setText(style);
			productionIcon.setImageUrl((String)baseInfo.getInfo("image"), mApp.getImageLoader());
			// The sold count is shown followed by a text from resources.
			buyNum.setText(baseInfo.getInfo("countSold")+context.getResources().getString(R.string.search_production_1));
			address.setText((String)baseInfo.getInfo("shop"));
			// Both prices get the yen/yuan sign in front of the raw value.
			oldPrice.setText("\u00a5"+baseInfo.getInfo("originPrice"));
			newPrice.setText("\u00a5"+baseInfo.getInfo("nowPrice"));
			// The rating comes from the starts field, parsed as a float.
			goodStar.setRating(Float.parseFloat((String)baseInfo.getInfo("starts")));
		}
		
	}
}
