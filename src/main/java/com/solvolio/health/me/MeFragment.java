/*
 * Builds the "me" tab: a list of six entries under a header that depends on whether the
 * application holds a user id. onResume rebuilds the list and swaps the header each time, so
 * returning from login switches the screen into its logged-in state. In that state the header
 * shows the cached profile or fetches it from the userinfo path. The reply arrives in update(), is
 * stored in HealthDoc, and a Handler message tells the fragment to redraw the header.
 */
package com.solvolio.health.me;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.solvolio.health.Doc.HealthDoc;
import com.solvolio.health.Doc.UserInfoBean;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.MainActivity;
import com.solvolio.health.R;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.GsonUtil;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.views.TitleViewSimple;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MeFragment extends Fragment implements AdapterView.OnItemClickListener, Observer{

	HealthApplication mApp = null;
	HealthDoc mDoc = null;
	LayoutInflater mInflater = null;

	/**
	 * One row of the entry list: a label resolved from a string id, an icon, the activity to open,
	 * and a badge count.
	 */
	private class ConfItem {
		String name = null;
		int icon = 0;
		Class cls;
		/**
		 * Every item built in this fragment passes 0, so the badge stays hidden.
		 */
		int messageNum = 0;

		public ConfItem(int resName,int iconRes,Class targetCls,int num) {
			// Resolves the label when the item is built, so items are created only while the
			// fragment is attached, in onResume.
			name = getString(resName);
			icon = iconRes;
			cls = targetCls;
			messageNum = num;
		}

		public void startItem() {
			Intent it = new Intent(getActivity(), cls);
			startActivity(it);
		}
	}

	private class ConfAdapter extends ArrayAdapter<ConfItem> 
	{
		public ConfAdapter(List<ConfItem> lst) {
			super(MeFragment.this.getActivity(), R.layout.me_fragment_conf_item, lst);
		}

		@Override
		public View getView(int position, View root, ViewGroup vg) {
			// Rows are recycled; every field, including the badge's visibility in both branches,
			// is set again so a reused row keeps no stale value.
			if(root==null)
				root = mInflater.inflate(R.layout.me_fragment_conf_item, null);
			ConfItem ci = getItem(position);
			TextView textViewTitle = (TextView)root.findViewById(R.id.textViewTitle);
			textViewTitle.setText(ci.name);

			ImageView imageViewIcon = (ImageView)root.findViewById(R.id.imageViewIcon);
			imageViewIcon.setImageResource(ci.icon);

			TextView textViewNum = (TextView)root.findViewById(R.id.textViewNum);
			if (ci.messageNum > 0) {
				textViewNum.setVisibility(View.VISIBLE);
				textViewNum.setText(""+ci.messageNum);
			}
			else {
				textViewNum.setVisibility(View.INVISIBLE);
			}
			return root;
		}
	}

	ListView mListView;

	List<ConfItem> list = new ArrayList<MeFragment.ConfItem>();

	ConfAdapter mConfAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.me_fragment, container, false);
		mApp = (HealthApplication)getActivity().getApplication();
		mDoc = mApp.getHealthDoc();
		// Built on the thread running onCreateView, so its messages are handled there and
		// updateUserInfo() touches views on that thread.
		mHdl = new MsgHandler(this);

		TitleViewSimple title = (TitleViewSimple)rootView.findViewById(R.id.headTitle);
		title.setTitleInfo(getString(R.string.main_wo_label), true);
		title.findViewById(R.id.imageViewBack).setVisibility(View.INVISIBLE);
		mListView = (ListView)rootView.findViewById(R.id.listViewEntry);
		mListView.setOnItemClickListener(this);

		// Kept for ConfAdapter and header inflation, which happen later in onResume.
		mInflater = (LayoutInflater)mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null uid means logged out; LoginActivity sets the uid before it finishes, so the next
		// onResume takes the logged-in branch.
		if(mApp.getUid()==null){
			initAsLogout();
		}else{
			initAsLogin();
		}
	}

	/**
	 * The header currently attached to the list; kept so the next rebuild can remove it and
	 * exactly one header stays in place.
	 */
	View headView = null;

	private void initAsLogout(){
		// Post and question open LoginActivity while logged out, so tapping them leads to sign-in;
		// the other four targets match the logged-in list.
		list.clear();
		list.add(new ConfItem(R.string.me_fragment_post, R.drawable.me_fragment_post, LoginActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_question, R.drawable.me_fragment_question, LoginActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_fav, R.drawable.me_fragment_fav, MyAttentionActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_order, R.drawable.me_fragment_order, MainActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_msg, R.drawable.me_fragment_msg, MainActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_conf, R.drawable.me_fragment_conf, MySetupActivity.class, 0));
		mConfAdapter = new ConfAdapter(list);
		if(headView!=null)
			mListView.removeHeaderView(headView);
		headView = mInflater.inflate(R.layout.me_fragment_logout, null);
		// The header is added before setAdapter so the list wraps the new adapter together with
		// the new header.
		mListView.addHeaderView(headView);
		mListView.setAdapter(mConfAdapter);
		headView.findViewById(R.id.textViewLogin).setOnClickListener(new LoginListener());
		headView.findViewById(R.id.textViewRegister).setOnClickListener(new LoginListener());
	}

	private void initAsLogin(){
		list.clear();
		list.add(new ConfItem(R.string.me_fragment_post, R.drawable.me_fragment_post, MyPostActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_question, R.drawable.me_fragment_question, MyQuestionActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_fav, R.drawable.me_fragment_fav, MyAttentionActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_order, R.drawable.me_fragment_order, MainActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_msg, R.drawable.me_fragment_msg, MainActivity.class, 0));
		list.add(new ConfItem(R.string.me_fragment_conf, R.drawable.me_fragment_conf, MySetupActivity.class, 0));
		mConfAdapter = new ConfAdapter(list);
		if(headView!=null)
			mListView.removeHeaderView(headView);
		headView = mInflater.inflate(R.layout.me_fragment_login, null);
		mListView.addHeaderView(headView);
		mListView.setAdapter(mConfAdapter);
		headView.setOnClickListener(new StartMeActivityListener());
		//更新数据
		UserInfoBean uib = mApp.getHealthDoc().getUserInfo();
		// The cached profile is used when present; a network fetch happens only when HealthDoc
		// holds none.
		if(uib!=null){
			updateUserInfo(headView,uib);
		}else{
			fetchUserInfo();
		}
	}

	private void fetchUserInfo(){
		Map<String,String> getMap = new HashMap<String,String>();
		getMap.put("act", "get");
		Map<String,String> postMap = new HashMap<String,String>();
		// The profile is requested for the uid held by the application plus this device's serial.
		postMap.put("uid", mApp.getUid());
		postMap.put("did", Utils.getSerial(mApp));
		SimpleVolley.getInstance(mApp).addObserver(this);
		// The event id is the hash of the path with its act, and update() filters on the same key;
		// the settings screen's phone request uses the bare path's hash.
		SimpleVolley.getInstance(mApp).doRequest(SimpleVolley.POST, USER_INFO_KEY, HttpContants.getRootUrl()+"/API/v1/userinfo", postMap, getMap);
	}

	/**
	 * Entry point for the handler: redraws the header from the profile stored in HealthDoc, and
	 * only logs if there is no profile or no header yet.
	 */
	void updateUserInfo(){
		UserInfoBean uib = mApp.getHealthDoc().getUserInfo();
		if(uib!=null&&headView!=null)
			updateUserInfo(headView, uib);
		else
			Utils.writeErrorLog("Wrong invoke:\t updateUserInfo");
	}

	private void updateUserInfo(View headView,UserInfoBean uib){
		NetworkImageView imageView = (NetworkImageView)headView.findViewById(R.id.imageViewIcon);
		TextView textViewName = (TextView)headView.findViewById(R.id.textViewTitle);
		ImageView imageViewV = (ImageView)headView.findViewById(R.id.imageViewVStatus);
		// The avatar field is a path joined onto the root URL; the default image shows while it
		// loads and the error image if it fails.
		String avatar = HttpContants.getRootUrl()+uib.datas.avatar;
		String name = uib.datas.nick_name;
		if(uib.datas.is_v){
			imageViewV.setVisibility(View.VISIBLE);
		}else{
			imageViewV.setVisibility(View.INVISIBLE);
		}
		textViewName.setText(name);
		// A gender_id of 0 picks the female placeholder; any other value picks the male one.
		if(uib.datas.gender_id==0){
			imageView.setDefaultImageResId(R.drawable.user_head_default_female);
		}else{
			imageView.setDefaultImageResId(R.drawable.user_head_default_male);
		}
		imageView.setErrorImageResId(R.drawable.user_head_failed_icon);
		imageView.setImageUrl(avatar, mApp.getImageLoader());
	}

	private class LoginListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			switch (id) {
			case R.id.textViewRegister:
				startRegister();
				break;
			case R.id.textViewLogin:
				startLogin();
				break;
			default:
				break;
			}
		}
		private void startLogin(){
			Intent it = new Intent(getActivity(),LoginActivity.class);
			startActivity(it);
		}
		private void startRegister(){
			Intent it = new Intent(getActivity(),Register1Act.class);
			startActivity(it);
		}
	}

	private class StartMeActivityListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent it = new Intent(getActivity(),MeActivity.class);
			startActivity(it);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Positions count the header as row 0, so the list's own adapter is asked; the header's
		// item is not a ConfItem and is skipped, while position 1 opens the first entry, post.
		HeaderViewListAdapter hvla = (HeaderViewListAdapter)mListView.getAdapter();
		Object o = hvla.getItem(position);
		if(o instanceof ConfItem){
			ConfItem ci = (ConfItem)o;
			ci.startItem();
		}
	}

	/* 
	 *        地址：/API/v1/userinfo
	 *              方式：POST
	 *              参数 GET：
	 *                -act  string  act值：get
	 *              参数POST：
	 *                uid  string  用户id
	 *                did  string  设备id
	 */
	@Override
	public void update(Observable observable, Object data) {
		Evt evt = (Evt)data;
		if(evt.mEvt == USER_INFO_KEY){
			// The profile has arrived; the settings screen's phone reply to the same path is not
			// this fragment's.
			SimpleVolley.getInstance(mApp).deleteObserver(this);
			if(evt.mArg == SimpleVolley.SUCCESS){
				UserInfoBean userInfoBean = GsonUtil.json2bean(evt.mObject.toString(), UserInfoBean.class);
				// A reply that fails to parse or carries a code other than 20000 is dropped,
				// leaving the header without profile data.
				if (userInfoBean != null && 20000 == userInfoBean.code) {
					mApp.getHealthDoc().setUserInfo(userInfoBean);
					// The redraw goes through the handler rather than being done here, so the
					// views change on the handler's thread.
					mHdl.sendEmptyMessage(MSG_UPDTAE_USERINFO);
				}
			}else{
				Log.d("DBG", "Failed");
			}
		}
	}

	Handler mHdl;
	private static final int MSG_UPDTAE_USERINFO = 1;
	/**
	 * Hash of the path with its query, used both as the request's event id and as update()'s
	 * filter.
	 */
	private static final int USER_INFO_KEY = "/API/v1/userinfo?act=get".hashCode();

	static class MsgHandler extends Handler {

		/**
		 * Softly held, so the handler does not keep the fragment reachable by itself.
		 */
		private SoftReference<MeFragment> mUi;

		public MsgHandler(MeFragment ui) {
			mUi = new SoftReference<MeFragment>(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDTAE_USERINFO:
				mUi.get().updateUserInfo();
				break;
			default:
				break;
			}
		}
	}
}
