/*
 * Hosts a Cordova web view and a bottom bar of four tabs. Two tabs load bundled HTML pages into
 * the shared web view; the other two show fragments in a container, and switchTab toggles which of
 * the two areas is visible. The web view client intercepts every page navigation. It matches the
 * URL against regexes from string resources and opens a native activity or the topic page;
 * anything else is logged and blocked. The class also serves as the CordovaInterface for plugins,
 * tracking which plugin receives activity results.
 */
package com.solvolio.health;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.baidu.android.pushservice.PushManager;
import com.solvolio.health.Cordova.CordovaUtil;
import com.solvolio.health.huati.ArticleDetailActivity;
import com.solvolio.health.huati.AskActivity;
import com.solvolio.health.huati.NewTopicChooseActivity;
import com.solvolio.health.huati.PostDetailActivity;
import com.solvolio.health.huati.SearchActivity;
import com.solvolio.health.me.MeFragment;
import com.solvolio.health.shangcheng.ShangchengFragment;
import com.solvolio.health.tools.BaiduPushReceiver;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.widget.BottomView;
import com.solvolio.health.widget.SolvolioWebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class MainActivity extends CordovaActivity implements View.OnClickListener,
		CordovaInterface, SolvolioWebView.SolvolioWebViewObserver {

	public static final String TOPIC_ID = "TOPIC_ID";
	public static final String TYPE = "TYPE";
	public static final int TYPE_TOPIC = 1;
	private static final String TAG_ME = "me";
	private static final String TAG_SHOP = "shop";

	SolvolioWebView cwv;
	View mContainer;
	BottomView mActiveBottomView;
	CordovaPlugin activityResultCallback;

	MeFragment mMeFragment;
	ShangchengFragment mShangchengFragment;
	private FragmentManager mFragmentManager;
	/**
	 * Copied into the inherited activityResultKeepRunning on each startActivityForResult call,
	 * then cleared when a plugin is waiting for a result.
	 */
	private boolean keepRunning = false;
	/**
	 * Handed to Cordova plugins through getThreadPool for background work.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private CordovaUtil mCordovaUtil = new CordovaUtil();

	private void initTab(int id, int label, int icon_inactive, int icon_active) {
		BottomView bv = (BottomView) findViewById(id);
		bv.setLabel(label);
		bv.setOnClickListener(this);
		// setIcon takes the active icon first, so the parameters are passed in reverse of their
		// declared order. Every tab starts inactive until switchTab marks one.
		bv.setIcon(icon_active, icon_inactive);
		bv.setActive(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		mFragmentManager = getFragmentManager();
		// On recreation the system has restored the fragments; they are found again by tag.
		mMeFragment = (MeFragment) mFragmentManager.findFragmentByTag(TAG_ME);
		mShangchengFragment = (ShangchengFragment) mFragmentManager.findFragmentByTag(TAG_SHOP);
		mContainer = findViewById(R.id.container);

		initTab(R.id.buttonJingxuan, R.string.main_jingxuan_label,
				R.drawable.main_home, R.drawable.main_home_active);
		initTab(R.id.buttonShangcheng, R.string.main_shangcheng_label,
				R.drawable.main_shop, R.drawable.main_shop_active);
		initTab(R.id.buttonHuati, R.string.main_huati_label,
				R.drawable.main_selected, R.drawable.main_selected_active);
		initTab(R.id.buttonWo, R.string.main_wo_label, R.drawable.main_me,
				R.drawable.main_me_active);

		cwv = (SolvolioWebView) findViewById(R.id.tutorialView);
		cwv.setObserver(this);
		cwv.init(this, new TlWebViewClient(cwv),
				new TlChromeClient(cwv),
				pluginEntries, internalWhitelist, externalWhitelist,
				preferences);
		// Page JavaScript can call mCordovaUtil under the global name CordovaUtil.
		cwv.addJavascriptInterface(mCordovaUtil, "CordovaUtil");
		Config.init(this);
		Config.getWhitelist();
		// 启动百度推送服务
		if (savedInstanceState == null) {
			PushManager.startWork(getApplicationContext(),
					0,
					BaiduPushReceiver.getMetaValue(getApplicationContext(), "api_key"));
		}
		// Every creation, including recreation, lands on the home tab.
		switchTab(R.id.buttonJingxuan);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		// All four tab ids lead to switchTab; clicks from any other view are ignored.
		switch (viewId) {
		case R.id.buttonJingxuan:
			switchTab(viewId);
			break;
		case R.id.buttonHuati:
			switchTab(viewId);
			break;
		case R.id.buttonShangcheng:
			switchTab(viewId);
			break;
		case R.id.buttonWo:
			switchTab(viewId);
			break;
		}
	}

	private void gotoTopic(int id) {
		if (mActiveBottomView != null) {
			mActiveBottomView.setActive(false);
		}
		String url = String.format("%1$s?topic_id=%2$d",
				"file:///android_asset/www/topic.html", id);
		cwv.setVisibility(View.VISIBLE);
		mContainer.setVisibility(View.GONE);
		cwv.loadUrl(url);
		mActiveBottomView = (BottomView) findViewById(R.id.buttonHuati);
		mActiveBottomView.setActive(true);
	}

	/**
	 * Web tabs reload their page on every call, even when already active. Fragment tabs are
	 * created once, added with a tag so onCreate can find them after recreation, and afterwards
	 * only shown. Both fragments are hidden first, so at most one is visible.
	 */
	public void switchTab(int viewId) {

		if (mActiveBottomView != null) {
			mActiveBottomView.setActive(false);
		}
		// Pops the top back-stack entry, if any, before the new transaction is built.
		mFragmentManager.popBackStack();
		final FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();
		if (mMeFragment != null) {
			fragmentTransaction.hide(mMeFragment);
		}
		if (mShangchengFragment != null) {
			fragmentTransaction.hide(mShangchengFragment);
		}
		switch (viewId) {
		case R.id.buttonJingxuan:
			cwv.setVisibility(View.VISIBLE);
			mContainer.setVisibility(View.GONE);
			cwv.loadUrl("file:///android_asset/www/index.html");
			break;
		case R.id.buttonHuati:
			cwv.setVisibility(View.VISIBLE);
			mContainer.setVisibility(View.GONE);
			cwv.loadUrl("file:///android_asset/www/essence.html");
			break;
		case R.id.buttonShangcheng:
			cwv.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
			if (null == mShangchengFragment) {
				mShangchengFragment = new ShangchengFragment();
				fragmentTransaction.add(R.id.container, mShangchengFragment, TAG_SHOP);
			} else {
				fragmentTransaction.show(mShangchengFragment);
			}
			break;
		case R.id.buttonWo:
			cwv.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
			if (null == mMeFragment) {
				mMeFragment = new MeFragment();
				fragmentTransaction.add(R.id.container, mMeFragment, TAG_ME);
			} else {
				fragmentTransaction.show(mMeFragment);
			}
			break;
		}
		fragmentTransaction.commit();
		// viewId must be one of the four BottomView ids; any other id yields null or a cast
		// failure here.
		mActiveBottomView = (BottomView) findViewById(viewId);
		mActiveBottomView.setActive(true);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {

		return null;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	/**
	 * Records the plugin that will receive the result. For a plugin request it turns off
	 * keepRunning while saving the previous value for the base class.
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return
		// results
		if (command != null) {
			this.keepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onTlKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTlKeyUp(int keyCode, KeyEvent event) {

		// Consumes only the back key's release, matching onTlKeyDown.
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}

	/**
	 * The patterns are compiled once from string resources, case-insensitive. matches() requires
	 * the whole URL to match, not a substring.
	 */
	private class TlWebViewClient extends CordovaWebViewClient {
		private Pattern mPatternQuestion;
		private Pattern mPatternPost;
		private Pattern mPatternArticle;
		private Pattern mPatternSearch;
		private Pattern mPatternTopic;
		private Pattern mPatternChoose;
		String mPreUrl = "";

		public TlWebViewClient(CordovaWebView cwv) {
			super(MainActivity.this, cwv);
			mPatternQuestion = getPattern(R.string.question_reg_url);
			mPatternPost = getPattern(R.string.post_reg_url);
			mPatternArticle = getPattern(R.string.article_reg_url);
			mPatternSearch = getPattern(R.string.search_reg_url);
			mPatternTopic = getPattern(R.string.topic_reg_url);
			mPatternChoose = getPattern(R.string.choose_reg_url);
		}

		@Override
		public void onPageStarted(WebView wv, String url, Bitmap favicon) {
			super.onPageStarted(wv, url, favicon);
		}

		@Override
		public void onPageFinished(WebView wv, String url) {
			super.onPageFinished(wv, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (mPatternPost.matcher(url).matches()) {
				final Intent intent = new Intent(MainActivity.this,
						PostDetailActivity.class);
				final int id = getIdFromUrl(url, "/");
				if (id != -1) {
					intent.putExtra(PostDetailActivity.ID, id);
					startActivity(intent);
					return true;
				}
			} else if (mPatternQuestion.matcher(url).matches()) {
				final Intent intent = new Intent(MainActivity.this,
						AskActivity.class);
				final int id = getIdFromUrl(url, "/");
				if (id != -1) {
					intent.putExtra("ID", id);
					startActivity(intent);
					return true;
				}
			} else if (mPatternChoose.matcher(url).matches()) {
				int id = getIdFromUrl(url, "=");
				if (id != -1) {
					Intent intent = new Intent(MainActivity.this,
							NewTopicChooseActivity.class);
					intent.putExtra("ID", id);
					startActivity(intent);
					return true;
				}
			} else if (mPatternTopic.matcher(url).matches()) {
				int id = getIdFromUrl(url, "=");
				if (id != -1) {
					gotoTopic(id);
					return true;
				}

			} else if (mPatternSearch.matcher(url).matches()) {
				Intent intent = new Intent(MainActivity.this,
						SearchActivity.class);
				startActivity(intent);
				return true;
			} else if (mPatternArticle.matcher(url).matches()) {
				final Intent intent = new Intent(MainActivity.this,
						ArticleDetailActivity.class);
				final int id = getIdFromUrl(url, "/");
				if (id != -1) {
					intent.putExtra("ID", id);
					startActivity(intent);
					return true;
				}

			}
			// Reached by unmatched URLs and by matched ones that had no numeric id.
			Utils.writeErrorLog("UNEXPECTEDURL:\t" + url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView wv, int errCode, String description,
									String failedUrl) {

		}

		private Pattern getPattern(int reg) {
			return Pattern.compile(getString(reg),
					Pattern.CASE_INSENSITIVE);
		}

		/**
		 * Splits on a regex separator and parses the last segment. For example, "...?topic_id=7"
		 * split on "=" gives 7. A trailing "/" is harmless because split drops trailing empty
		 * strings. A non-numeric tail such as "7&x=1" is logged and gives -1, and so does a URL
		 * made only of separators.
		 */
		private int getIdFromUrl(String url, String sep) {
			int result = -1;
			final String[] segs = url.split(sep);
			if (segs.length != 0) {
				try {
					result = Integer.parseInt(segs[segs.length - 1]);
				} catch (NumberFormatException e) {
					Utils.writeErrorLog(e);
					e.printStackTrace();
				}
			}

			return result;
		}
	}

	private class TlChromeClient extends CordovaChromeClient {

		public TlChromeClient(CordovaWebView cwv) {
			super(MainActivity.this, cwv);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Every JavaScript console line is written to the app log before the default handling
			// runs.
			Utils.writeJSLog(cm);
			return super.onConsoleMessage(cm);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}
	}
}
