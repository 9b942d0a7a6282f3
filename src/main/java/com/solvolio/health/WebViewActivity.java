/*
 * Hosts the app's web pages in Cordova web views, with a stack of visited URLs (mUrls) and a cache
 * of finished views keyed by lowercased URL (mWebViews). A new URL goes through stackLoadUrl and
 * addWebView into a hidden loading container; when TlWebViewClient sees the page finish, it swaps
 * that view into the visible container, pushes the URL, and handlePageFinish may save a web
 * archive and cache the view. Back navigation pops the stack, skipping ignored or off-site
 * entries, and reuses a cached view when its key matches. Offline, a saved archive is shown or
 * WebFailedActivity is started, and its result either steps back or retries. Page script talks to
 * WebViewUtil, which posts the message codes below to UiHandler to show dialogs, alerts, toasts
 * and key-driven navigation.
 */
package com.solvolio.health;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.LocationClient;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.solvolio.health.me.MeActivity;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.tools.AlertTools;
import com.solvolio.health.tools.BaiduPushReceiver;
import com.solvolio.health.tools.ProgressDialog;
import com.solvolio.health.tools.ShortCutUtils;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.tools.WebViewUtil;
import com.solvolio.health.widget.SolvolioWebView;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the observer of every SolvolioWebView it shows, so back-key events from the page
 * reach onTlKeyDown and onTlKeyUp.
 */
public class WebViewActivity extends CordovaActivity implements CordovaInterface, SolvolioWebView.SolvolioWebViewObserver {
    /**
     * Message codes dispatched by UiHandler.handleMessage; the CANCEL_* values also travel back as
     * the cancel message of a progress dialog.
     */
    public static final int DISMISS_PROGRESS_DLG = 1;
    public static final int SHOW_PIC_UPLOAD_PROGRESS_DLG = 2;
    public static final int CANCEL_PIC_UPLOAD_PROGRESS_DLG = 3;
    public static final int CANCEL_PAGE_LOAD = 4;
    public static final int SHOW_ALERT = 5;
    public static final int EXIT_ALERT = 6;
    public static final int BACK_WEBVIEW = 7;
    public static final int SHOW_TOAST = 8;
    public static final int REMOVE_FAKE_PROGRESS = 9;
    public static final int SHOW_ALERT_NO = 10;
    public static final int SHOW_ALERT_YES = 11;
    public static final int MSG_RESET_WEBVIEWS = 12;

    /**
     * Intent extra key used both for the start URL of this activity and for the URL passed to and
     * returned by WebFailedActivity.
     */
    public static final String URL = "URL";

    /**
     * Bundle key under which onSaveInstanceState stores mUrls and onRestoreInstanceState reads it
     * back.
     */
    private static final String URL_STACK = "URL_STACK";

    /**
     * View tag set by getWebView on a new view; addWebView sees it and calls initWebView, which
     * clears it.
     */
    private static final String NEED_INIT = "NEED_INIT";
    /**
     * Tag set by handlePageFinish after the archive is saved; addWebView only skips reloading a
     * cached view that still carries it.
     */
    private static final String FINISH = "FINISH";
    /**
     * Tag set by addWebView before loading; onPageFinished pushes the URL onto mUrls only when it
     * sees this tag, then clears it.
     */
    private static final String FINISH_ADD = "FINISH_ADD";

    FrameLayout mVgWebView;
    FrameLayout mVgLoading;
    ProgressBar mProgressBar;

    /**
     * Compiled case-insensitively from string resources in onCreate.
     */
    Pattern mPatternQuestion;
    Pattern mPatternPost;
    Pattern mPatternArticle;
    Pattern mPatternSearch;

    private SharedPreferences.Editor editor;
    /**
     * Mirrors the "CreateShortCut" preference; defaults to true and becomes false once the user
     * declines the shortcut prompt.
     */
    private Boolean isCreateShortCut;

    /**
     * Asks once per launch, while no shortcut exists, whether to add one; message 1 (yes) adds it,
     * any other message stores false so onCreate stops asking on later launches.
     */
    private void CreateShortCut()
    {
        if (!ShortCutUtils.hasShortcut(this)) {
            Handler handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == 1)
                    {
                        ShortCutUtils.addShortcut(WebViewActivity.this);
                    }
                    else
                    {
                        //不再询问
                        isCreateShortCut = false;
                        // editor comes from onCreate; commit writes the change to disk at once.
                        editor.putBoolean("CreateShortCut", isCreateShortCut);
                        editor.commit();
                    }
                }
            };
            Message msgYes = new Message();
            msgYes.what = 1;
            msgYes.setTarget(handler);
            Message msgNo = new Message();
            msgNo.what = 0;
            msgNo.setTarget(handler);
            AlertTools.showAlert(this, R.string.app_name,
                    R.string.CreateShortCut, msgYes, msgNo);
        }
    }

    /**
     * Clears the list first so a second call replaces the patterns instead of appending
     * duplicates; every entry is compiled case-insensitively and later tested with matches(), so
     * it must cover the whole URL.
     */
    private void addRegUrls(List<Pattern> patterns, int array) {
        patterns.clear();

        String[] patternArray = getResources().getStringArray(array);

        for (String regex : patternArray) {
            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            patterns.add(p);
        }
    }

    /**
     * Compiles one string resource as a case-insensitive pattern.
     */
    private Pattern getPattern(int reg) {
        return Pattern.compile(getString(reg), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Order matters: mHdl must exist before WebViewUtil.init receives it, and WebViewUtil is
     * registered as location listener before the client starts. The URL pattern lists are filled
     * before the first stackLoadUrl. Only a fresh start loads a page here; after recreation
     * onRestoreInstanceState reloads the top of the restored stack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        //获得SharedPreferences
        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
        // The editor is kept for the shortcut prompt's "no" branch.
        editor = sp.edit();
        isCreateShortCut = sp.getBoolean("CreateShortCut", true);

        if(isCreateShortCut)
        {
            CreateShortCut();
        }

        mVgWebView = (FrameLayout) findViewById(R.id.vgWebView);
        mVgLoading = (FrameLayout) findViewById(R.id.vgLoading);

        mApp = (HealthApplication) getApplication();

        mLocationClient = mApp.getBaiduLocationClient();

        mHdl = new UiHandler(this);

        // WebViewUtil belongs to the application object and is rebound to this activity and
        // handler on each create.
        mWebViewUtil = mApp.getWebViewUtil();
        mWebViewUtil.init(this, mHdl);

        mLocationClient.registerLocationListener(mWebViewUtil);
        mLocationClient.start();

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching (false); the overlay is added to and removed from mVgWebView
        // as pages start and finish.
        mProgressView = inflater.inflate(R.layout.webview_progress_layout, mVgWebView, false);

        mProgressBar = (ProgressBar) mProgressView.findViewById(R.id.progressBar);

        String serial = Utils.getSerial(this);

        Utils.writeErrorLogD("Serail:\t" + serial);

        mPatternQuestion = getPattern(R.string.question_reg_url);
        mPatternPost = getPattern(R.string.post_reg_url);
        mPatternArticle = getPattern(R.string.article_reg_url);
        mPatternSearch = getPattern(R.string.search_reg_url);

        // Triggers the update check.
        UmengUpdateAgent.update(this);

        // Timer used only for the back-key window in exitAlertStart; onDestroy cancels it.
        mTimer = new Timer();

        // mRefreshUrl forces a reload of cached views, mIgnoreUrl keeps URLs out of back
        // navigation and the view cache, mReplyUrl selects pages that get refreshTopicAttention()
        // when shown from cache.
        addRegUrls(mRefreshUrl, R.array.refresh_url);
        addRegUrls(mIgnoreUrl, R.array.ignore_url);
        addRegUrls(mReplyUrl, R.array.reply_url);

        // A null bundle means a fresh start, so the push service starts and the initial page loads
        // only then.
        if (savedInstanceState == null) {
            PushManager.startWork(getApplicationContext(),
                    0,
                    BaiduPushReceiver.getMetaValue(getApplicationContext(), "api_key"));

            String url = getIntent().getStringExtra(URL);

            Utils.writeErrorLogD("Create:\t" + url);

            // Without a URL extra the root URL of the site is opened.
            if (url == null) {
                url = HttpContants.getRootUrl();
            }

            stackLoadUrl(url);

            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

            // 将该app注册到微信
            api.registerApp("YOUR_WECHAT_APP_ID");
        }

        if (!mWebSitePattern.matcher(HttpContants.getRootUrl()).matches()) {
            mWebSitePattern = Pattern.compile(Pattern.quote(HttpContants.getRootUrl()) + ".*",
                    Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * Prepares a view created by getWebView: clears the NEED_INIT tag, gives the view its own web
     * and chrome clients bound to it, and runs Cordova init with the plugin entries, whitelists
     * and preferences inherited from CordovaActivity.
     */
    @SuppressWarnings("ResourceType")
    private void initWebView(SolvolioWebView webView) {
        webView.setTag(null);

        TlWebViewClient tlWebViewClient = new TlWebViewClient(webView);
        TlChromeClient tlChromeClient = new TlChromeClient(webView);

        webView.init(this, tlWebViewClient, tlChromeClient,
                pluginEntries, internalWhitelist, externalWhitelist, preferences);

        // Queries history with an offset of 0; the boolean result is not used.
        webView.canGoBackOrForward(0);

        WebSettings webseting = webView.getSettings();

        webseting.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of application cache, stored in the app's private
        // "cache" directory.
        webseting.setAppCacheMaxSize(8 * 1024 * 1024);
        String appCacheDir = this.getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath();
        webseting.setAppCachePath(appCacheDir);
        webseting.setAllowFileAccess(true);
        webseting.setAppCacheEnabled(true);
        webseting.setJavaScriptEnabled(true);
        webseting.setSupportZoom(true);

        webView.setSaveEnabled(true);

        // Connectivity is read once, at init time; a view created offline keeps LOAD_CACHE_ONLY
        // even after the network returns.
        if (NetTools.isNetworkConnected(this)) {
            webseting.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webseting.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        webView.setObserver(this);
        // Exposes WebViewUtil to page script as the global object "WebViewUtil"; this is the
        // bridge through which pages post messages to UiHandler.
        webView.addJavascriptInterface(mWebViewUtil, "WebViewUtil");
    }

    /**
     * Each cached view writes its state into the same bundle; the URL stack is copied into an
     * ArrayList because Bundle stores string lists only in that type.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        for (String k : mWebViews.keySet()) {
            SolvolioWebView twv = mWebViews.get(k);
            twv.saveState(outState);
        }

        ArrayList<String> urlArray = new ArrayList<String>();
        urlArray.addAll(mUrls);
        outState.putStringArrayList(URL_STACK, urlArray);
    }

    /**
     * Restored URLs are appended to mUrls and the top one (or the root URL when empty) is loaded
     * again. addUrlToStack does not push it twice, because it already equals the last entry.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        for (String k : mWebViews.keySet()) {
            SolvolioWebView twv = mWebViews.get(k);
            twv.restoreState(savedInstanceState);
        }

        ArrayList<String> urlArray = savedInstanceState.getStringArrayList(URL_STACK);
        mUrls.addAll(urlArray);

        String currentUrl = HttpContants.getRootUrl();

        if (mUrls.size() > 0) {
            currentUrl = mUrls.getLast();
        }

        stackLoadUrl(currentUrl);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Cordova plugin messages are not handled here; null is always returned.
     */
    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Cached pool handed to Cordova plugins that run work off the UI thread.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    CordovaPlugin activityResultCallback;

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    private boolean keepRunning = false;

    /**
     * Records the plugin that receives the result and copies keepRunning into the inherited
     * activityResultKeepRunning before the flag is cleared for a non-null plugin.
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent,
                                       int requestCode) {
        activityResultCallback = command;
        activityResultKeepRunning = this.keepRunning;

        if (command != null) {
            this.keepRunning = false;
        }

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Shows the current view's URL as a toast. When WebViewUtil is waiting for a WECHAT_LOGIN
     * result, returning to this activity delivers that result with null data.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (cwv != null) {
            Toast.makeText(this, cwv.getUrl(), Toast.LENGTH_SHORT).show();
        }

        mActivityReady = true;

        switch (mWebViewUtil.getCurrentStatus()) {
        case WebViewUtil.WECHAT_LOGIN:
            mWebViewUtil.setResult(WebViewUtil.WECHAT_LOGIN, null);
            break;
        default:
            break;
        }
    }

    /**
     * Marks the activity as paused: mStartActivitySuccess becomes 1 until
     * resetStartActivitySuccess sets it back to 0, any progress dialog is dismissed, and the
     * back-key window ends.
     */
    @Override
    public void onPause() {
        super.onPause();

        mActivityReady = false;
        mStartActivitySuccess = 1;

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        mTimerTaskBack = null;
    }

    /**
     * Each cached view is destroyed. After mTimer.cancel no further tasks can be scheduled on it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        for (String k : mWebViews.keySet()) {
            SolvolioWebView twv = mWebViews.get(k);
            twv.handleDestroy();
        }

        mLocationClient.stop();
        mTimer.cancel();
    }

    /**
     * Back steps down the URL stack while it has more than one entry and closes the activity at
     * the last one; other keys return false so default handling runs.
     */
    @Override
    public boolean onTlKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mUrls.size() > 1) {
                stackPop();
            } else {
                finish();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Consumes only the back key-up, matching the key-down handled above.
     */
    @Override
    public boolean onTlKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void onBackPressed() {
        webViewBack(null);
    }

    /**
     * Steps back like the back key, then can run a callback in the view now current. data is JSON
     * of the form {"FUNCTION":"app.refresh","PARAM":"x"}, which loads javascript:app.refresh("x").
     * Without FUNCTION nothing runs; with FUNCTION but no PARAM, param stays null and the call
     * gets the string "null".
     */
    private void webViewBack(String data) {
        if (mUrls.size() > 1) {
            stackPop();
        } else {
            finish();
        }

        if (data != null) {
            String fun = null;
            String param = null;

            try {
                JSONObject jo = new JSONObject(data);
                fun = jo.getString("FUNCTION");
                param = jo.getString("PARAM");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The name must be a dotted identifier path, so only a function reference, not
            // arbitrary script, reaches loadUrl.
            if (cwv != null && fun != null && JS_FUNCTION_NAME.matcher(fun).matches()) {
                String jsInvoke = String.format("javascript:%s(%s)", fun,
                        toJsStringLiteral(String.valueOf(param)));
                cwv.loadUrl(jsInvoke);
            }
        }
    }

    /**
     * Accepts names such as "a", "$x" or "app.page_refresh"; "a(1)" or "a.b()" fail the full
     * match.
     */
    private static final Pattern JS_FUNCTION_NAME =
            Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * The Cordova plugin callback sees every result first; the branches below then pass picture
     * results to WebViewUtil and handle the return from WebFailedActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        CordovaPlugin callback = this.activityResultCallback;

        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }

        // Gallery: the picked content Uri on success, null otherwise.
        if (WebViewUtil.INTENT_GALLERY == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                mWebViewUtil.setResult(requestCode, uri);
            } else {
                mWebViewUtil.setResult(requestCode, null);
            }
        } else if (WebViewUtil.INTENT_CAMERA == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera: the picture path arrives in the "FILE_PATH" extra and is reported only
                // if that file exists.
                String fn = intent.getStringExtra("FILE_PATH");
                File file = new File(fn);
                if (file.exists()) {
                    mWebViewUtil.setResult(requestCode, Uri.fromFile(file));
                } else {
                    mWebViewUtil.setResult(requestCode, null);
                }
            } else {
                mWebViewUtil.setResult(requestCode, null);
            }
        } else if (WebViewUtil.INTENT_CHOOSE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Crop or choose: the result is always the fixed file "defpicname.jpg" in the
                // external cache directory.
                File file = new File(this.getExternalCacheDir(), "defpicname.jpg");
                mWebViewUtil.setResult(requestCode, Uri.fromFile(file));
            } else {
                mWebViewUtil.setResult(requestCode, null);
            }
        } else if (WebViewUtil.INTENT_WEBVIEW_FAILED == requestCode) {
            // Result of WebFailedActivity
            int code = 0;
            String url = null;

            if (resultCode == Activity.RESULT_OK) {
                code = intent.getIntExtra("STATUS", 0);
                url = intent.getStringExtra(URL);
            }

            // Any non-OK result or a STATUS of 0 steps back (or closes at the last page); a
            // nonzero STATUS retries the URL returned in the extra as a new stacked load.
            if (code == 0) {
                if (mUrls.size() > 1) {
                    stackPop();
                } else {
                    finish();
                }
            } else {
                stackLoadUrl(url);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    ProgressDialog mProgressDialog;
    private LocationClient mLocationClient;

    private Handler mHdl;

    HealthApplication mApp;

    WebViewUtil mWebViewUtil;

    /**
     * Shows at most one progress dialog; an existing one is dismissed and logged. Cancelling sends
     * a message with cancelMsgId to mHdl, which UiHandler routes to cancelProgressDlg.
     */
    private void showProgressDlg(int cancelMsgId, String info) {
        Message msg = new Message();
        msg.setTarget(mHdl);
        msg.what = cancelMsgId;

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            Log.e(TAG, "Duplicated progress dialog");
        }

        mProgressDialog = ProgressDialog.ShowDialog(info, this, msg);
    }

    /**
     * 1 after any onPause since the last reset, otherwise 0.
     */
    public Integer getStartActivitySuccess() {
        return mStartActivitySuccess;
    }

    public void resetStartActivitySuccess() {
        mStartActivitySuccess = 0;
    }

    /**
     * Cancelling the picture-upload dialog stops the upload in WebViewUtil; cancelling a page-load
     * dialog closes the activity.
     */
    private void cancelProgressDlg(int cancelMsgId) {
        switch (cancelMsgId) {
        case CANCEL_PIC_UPLOAD_PROGRESS_DLG:
            mWebViewUtil.cancelPictureUpload();

            break;
        case CANCEL_PAGE_LOAD:
            finish();

            break;
        default:
            break;
        }
    }

    /**
     * Nulling the reference keeps the next showProgressDlg from logging a duplicate.
     */
    private void dismissProgressDlg() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * msg is JSON with "Message", "Yes" and "No"; a button gets a callback message only when its
     * value is exactly 1. Parsing stops at the first missing key, so {"Message":"Sure?"} leaves
     * both at 0. With no buttons, a plain alert is shown and the result is reported at once under
     * SHOW_ALERT.
     */
    private void showAlert(String msg) {
        String alertMsg = null;
        int yes = 0;
        int no = 0;

        try {
            JSONObject jo = new JSONObject(msg);
            alertMsg = jo.getString("Message");
            yes = jo.getInt("Yes");
            no = jo.getInt("No");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message msgYes = null;
        Message msgNo = null;

        if (yes == 1) {
            msgYes = new Message();
            msgYes.what = SHOW_ALERT_YES;
            msgYes.setTarget(mHdl);
        }

        if (no == 1) {
            msgNo = new Message();
            msgNo.what = SHOW_ALERT_NO;
            msgNo.setTarget(mHdl);
        }

        if (msgYes == null && msgNo == null) {
            AlertTools.showAlert(this, getString(R.string.app_name), alertMsg);

            Uri uri = Uri.parse("content://com.solvolio.info/UrlProvider");
            mWebViewUtil.setResult(SHOW_ALERT, uri);
        } else {
            AlertTools.showAlert(this, getString(R.string.app_name), alertMsg,
                    msgYes, msgNo);
        }
    }

    /**
     * Keeps a single "alertResult" row in the content provider (old row deleted, new one inserted)
     * holding "1" for yes or "0" for no, then reports the provider Uri to WebViewUtil under the
     * code CANCEL_PAGE_LOAD.
     */
    private void showAlertResult(int alertResult) {
        ContentResolver cr = getContentResolver();

        Uri uri = Uri.parse("content://com.solvolio.info/UrlProvider");
        cr.delete(uri, "NAME=?", new String[] { "alertResult" });

        ContentValues values = new ContentValues();
        values.put("NAME", "alertResult");
        values.put("INFO", "" + alertResult);

        cr.insert(uri, values);

        Utils.writeErrorLogD("showAlertResult Url set:\t" + uri);

        mWebViewUtil.setResult(CANCEL_PAGE_LOAD, uri);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a two-second window: mTimerTaskBack stays non-null until BackTimeTask clears it 2000
     * ms later; ErrorListener closes the activity on back only while it is null.
     */
    private void exitAlertStart() {
        mTimerTaskBack = new BackTimeTask();
        mTimer.schedule(mTimerTaskBack, 2000);

        Toast.makeText(this, R.string.comon_back_alert, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Drops all cached views. An empty uid also clears every notification and removes from
     * mIgnoreUrl each pattern whose source equals an ignore_reg_url entry; the iterator removal
     * drops every copy. A non-empty uid appends those patterns again, so repeated calls can add
     * copies.
     */
    private void resetWebViews(String uid) {
        mWebViews.clear();

        String[] regUrls = getResources().getStringArray(R.array.ignore_reg_url);

        if (uid.length() == 0) {
            //清除消息缓冲条
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancelAll();

            for (String regStr : regUrls) {
                Iterator<Pattern> pi = mIgnoreUrl.iterator();

                while (pi.hasNext()) {
                    Pattern p = pi.next();

                    if (regStr.equals(p.pattern()))
                        pi.remove();
                }
            }
        } else {
            for (String regStr : regUrls) {
                Pattern p = Pattern.compile(regStr, Pattern.CASE_INSENSITIVE);
                mIgnoreUrl.add(p);
            }
        }
    }

    /**
     * Ends the short progress display that addWebView starts for a view shown from cache.
     */
    private void removeFakeProgress() {
        mVgWebView.removeView(mProgressView);
    }

    /**
     * Archive path is the URL's hashCode plus ".mht" in the external cache directory; the hash is
     * case-sensitive and can be negative, giving names such as "-1234.mht".
     */
    private String getCacheName(String url) {
        String fn = url.hashCode() + ".mht";
        File cacheFn = new File(this.getExternalCacheDir(), fn);
        return cacheFn.getAbsolutePath();
    }

    /**
     * Always uses a new view. The URL is pushed here, but addWebView's loading path removes it
     * again, so it stays on the stack only once onPageFinished sees FINISH_ADD.
     */
    private void stackLoadUrl(String url) {
        Log.d("DBG", "StackLoad:\t" + url);

        SolvolioWebView wv = getWebView(url, false);

        addUrlToStack(url);
        addWebView(wv, url);
    }

    /**
     * Skips only a consecutive duplicate, compared case-sensitively: with [A, B], adding B changes
     * nothing while adding A gives [A, B, A].
     */
    private void addUrlToStack(String url) {
        String lastest = null;

        if (mUrls.size() > 0) {
            lastest = mUrls.getLast();
        }

        if (!url.equals(lastest)) {
            mUrls.add(url);
        }
    }

    /**
     * Callers ensure at least two entries. Removes the top, then also drops entries that are
     * ignored, equal to the popped URL or off-site; with [root, X (ignored), P] popping P skips X
     * and shows root. The target stays on the stack and a cached view for it is reused when one
     * exists.
     */
    private void stackPop() {
        String popUrl = mUrls.getLast();
        mUrls.removeLast();

        String url = mUrls.getLast();

        while (checkContain(mIgnoreUrl, url) ||
                popUrl.equals(url) ||
                !mWebSitePattern.matcher(url).matches()) {
            mUrls.removeLast();

            if (mUrls.size() == 0) {
                break;
            }

            url = mUrls.getLast();
        }

        Log.d("DBG", "StackPop:\t" + url + ", " + popUrl);

        SolvolioWebView wv = getWebView(url, true);
        addWebView(wv, url);
    }

    /**
     * Needs a full match with at least one pattern; a null URL or an empty list gives false.
     */
    private boolean checkContain(List<Pattern> patterns, String url) {
        boolean found = false;

        if (url != null) {
            for (Pattern pattern : patterns) {
                if (pattern.matcher(url).matches()) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Milliseconds the progress overlay stays up for a page shown from cache.
     */
    private static final int FAKE_PROGRESS_TIME = 300;

    /**
     * Two paths. When the view's key differs from the lowercased URL, the view loads in the hidden
     * mVgLoading while the previous view stays visible as mPreCwv until onPageFinished swaps them.
     * When the key matches, the cached view is shown at once and only reloaded if needed.
     */
    @SuppressWarnings("deprecation")
    private void addWebView(SolvolioWebView wv, String url) {
        int mm = FrameLayout.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mm, mm);

        wv.setObserver(this);

        String urlLower = url.toLowerCase();
        String urlKey = wv.getKey();

        if (!urlLower.equals(urlKey)) {
            mVgLoading.removeAllViews();
            mVgLoading.addView(wv, lp);

            // On the first load there is no current view, so the new view is also recorded as the
            // pending one; onPageFinished needs a non-null mPreCwv to move the view into
            // mVgWebView.
            if (cwv != null) {
                mPreCwv = cwv;
            } else {
                mPreCwv = wv;
            }

            cwv = wv;

            String tag = null;

            if (wv.getTag() != null) {
                tag = (String) wv.getTag();
            }

            if (NEED_INIT.equals(tag)) {
                initWebView(wv);
            }

            // Removes the entry stackLoadUrl or stackPop left on top; onPageFinished pushes the
            // finished URL back under the FINISH_ADD tag.
            if (mUrls.size() > 0) {
                mUrls.removeLast();
            }

            cwv.setTag(FINISH_ADD);
            cwv.loadUrl(url);
        } else {
            mVgLoading.removeAllViews();
            mVgWebView.removeAllViews();

            mVgWebView.addView(wv, lp);
            mPreCwv = null;
            cwv = wv;

            String tag = null;

            if (wv.getTag() != null) {
                tag = (String) wv.getTag();
            }

            // A cached view is reloaded when it shows another URL (case-insensitive compare), when
            // the URL is in the refresh list, or when its tag is no longer FINISH because a later
            // load started.
            if (!urlLower.equals(wv.getUrl().toLowerCase())) {
                wv.loadUrl(url);
            } else if (checkContain(mRefreshUrl, url)) {
                wv.reload();
            } else if (!FINISH.equals(tag)) {
                wv.reload();
            } else {
                // Removed before adding because a view that already has a parent cannot be added
                // again; re-adding also puts the overlay on top.
                mVgWebView.removeView(mProgressView);
                mVgWebView.addView(mProgressView);

                mHdl.sendEmptyMessageDelayed(REMOVE_FAKE_PROGRESS, FAKE_PROGRESS_TIME);

                // Offline, the cached page is left as is; online, reply pages refresh their
                // attention state and post pages matching mPatternHidePhoto hide photos.
                if (NetTools.isNetworkConnected(mApp)) {
                    if (checkContain(mReplyUrl, wv.getUrl())) {
                        wv.loadUrl("javascript:refreshTopicAttention()");
                    } else if (mPatternHidePhoto.matcher(url).matches()) {
                        wv.loadUrl("javascript:hidePhotos()");
                    }
                }
            }
        }
    }

    /**
     * Key observer under which back closes the activity only when no exit window from
     * exitAlertStart is open; other keys pass through.
     */
    private class ErrorListener implements SolvolioWebView.SolvolioWebViewObserver {
        @Override
        public boolean onTlKeyDown(int keyCode, KeyEvent event) {
            boolean handled = true;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mTimerTaskBack == null) {
                    finish();
                }
            } else {
                handled = false;
            }

            return handled;
        }

        @Override
        public boolean onTlKeyUp(int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    /**
     * Key observer under which back opens the exit window and toast instead of navigating.
     */
    private class ExitAlertListener implements SolvolioWebView.SolvolioWebViewObserver {
        @Override
        public boolean onTlKeyDown(int keyCode, KeyEvent event) {
            boolean handled = true;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                exitAlertStart();
            } else {
                handled = false;
            }

            return handled;
        }

        @Override
        public boolean onTlKeyUp(int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    /**
     * With cache true, returns the view cached under the lowercased URL; otherwise, or on a miss,
     * a new view tagged NEED_INIT. An application-wide cache clear empties mWebViews first.
     */
    private SolvolioWebView getWebView(String urlOri, boolean cache) {
        if (mApp.isCacheCleared()) {
            mWebViews.clear();
        }

        String url = urlOri.toLowerCase();

        SolvolioWebView wv = null;

        if (cache) {
            wv = mWebViews.get(url);
        }

        if (wv == null) {
            wv = new SolvolioWebView(this);
            wv.setTag(NEED_INIT);
        }

        return wv;
    }

    /**
     * Both keyboard methods act on the current view, cwv.
     */
    public void turnOnKeyboard() {
        imm.showSoftInput(cwv, InputMethodManager.SHOW_FORCED);
    }

    public void turnOffKeyboard() {
        imm.hideSoftInputFromWindow(cwv.getWindowToken(), 0);
    }

    /**
     * Web client attached to one view by initWebView; it handles only events from the current or
     * pending view, and only for URLs starting with "http", which covers https too.
     */
    @SuppressLint("NewApi")
    private class TlWebViewClient extends CordovaWebViewClient
            implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }

        /**
         * URL the view showed when the last link was intercepted.
         */
        String mPreUrl = "";

        public TlWebViewClient(CordovaWebView cwv) {
            super(WebViewActivity.this, cwv);
        }

        /**
         * A new load resets the page's resource count and, if the view had finished before, its
         * errors and finish time, so handlePageFinish judges this load alone. startFailedActivity
         * may have hidden the view, so it is made visible again.
         */
        @Override
        public void onPageStarted(WebView wv, String url, Bitmap favicon) {
            super.onPageStarted(wv, url, favicon);
            if ((wv == mPreCwv || wv == cwv) && url.startsWith("http")) {
                Utils.writeErrorLogD("PageStarted:\t" + url);

                wv.setVisibility(View.VISIBLE);

                mLoadProgressEntry.put(url, 0);

                SolvolioWebView twv = (SolvolioWebView) wv;

                if (twv.getFinishTime() > 0) {
                    twv.clearError();
                    twv.setFinishTime(0);
                }

                String tag = null;

                if (wv.getTag() != null) {
                    tag = (String) wv.getTag();
                }

                // Any tag but FINISH_ADD becomes "", which drops a FINISH mark so addWebView
                // reloads this view next time it is shown from cache.
                if (!FINISH_ADD.equals(tag)) {
                    wv.setTag("");
                }

                mVgWebView.removeView(mProgressView);
                mVgWebView.addView(mProgressView);

                // A click listener makes the overlay clickable, so taps on it do not reach the
                // page underneath while it loads.
                mProgressView.setOnClickListener(this);

                mProgressBar.setMax(100);
                mProgressBar.setProgress(0);
            }
        }

        /**
         * Finishing pushes the URL (the finished one, which may differ from the requested one
         * after a redirect) when the view was loaded by addWebView, and moves a pending view into
         * the visible container. The finish time is then stored for onReceivedError's 500 ms
         * check.
         */
        @Override
        public void onPageFinished(WebView wv, String url) {
            super.onPageFinished(wv, url);
            if ((wv == mPreCwv || wv == cwv) && url.startsWith("http")) {
                Utils.writeErrorLogD("PageFinished:\t" + url);

                String tag = null;

                if (wv.getTag() != null) {
                    tag = (String) wv.getTag();
                }

                if (FINISH_ADD.equals(tag)) {
                    addUrlToStack(url);
                    wv.setTag(null);
                }

                if (mPreCwv != null) {
                    int mm = FrameLayout.LayoutParams.MATCH_PARENT;
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mm, mm);
                    mVgWebView.removeAllViews();
                    mVgLoading.removeAllViews();
                    mVgWebView.addView(cwv, lp);
                    mPreCwv = null;
                }

                mVgWebView.removeView(mProgressView);

                SolvolioWebView twv = (SolvolioWebView) wv;
                twv.setFinishTime((new Date()).getTime());

                handlePageFinish((SolvolioWebView) wv, url);
            }
        }

        /**
         * A page is archived and cached only when it has no error, more than one resource was
         * counted, progress is 100, it is on site and the device is online; start puts 0 and each
         * resource adds 1, so two resources give 2. Caching needs API 11 for saveWebArchive and
         * skips refresh and ignore URLs. On error, the saved archive is shown, else
         * WebFailedActivity starts.
         */
        @SuppressLint("NewApi")
        private void handlePageFinish(SolvolioWebView twv, String url) {
            Integer i = null;

            if (url.startsWith("http")) {
                i = mLoadProgressEntry.get(url);
            }

            if (i == null) {
                i = 0;
            }

            if (!twv.hasError() && i > 1 && twv.getProgress() == 100 &&
                    mWebSitePattern.matcher(url).matches() &&
                    NetTools.isNetworkConnected(getApplicationContext())) {
                String fn = getCacheName(url);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    twv.saveWebArchive(fn);

                    twv.setTag(FINISH);

                    if (!checkContain(mRefreshUrl, url) &&
                            !checkContain(mIgnoreUrl, url)) {
                        twv.setKey(url);
                        mWebViews.put(twv.getKey(), twv);
                    }
                }
            }

            if (twv.hasError()) {
                String fn = getCacheName(url);
                File f = new File(fn);

                if (f.exists()) {
                    Toast.makeText(WebViewActivity.this, R.string.webview_offline_alert,
                            Toast.LENGTH_SHORT).show();

                    // From API 19 the archive file loads directly; older versions get its text as
                    // data with the web-archive MIME type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        twv.loadUrl("file://" + fn);
                    } else {
                        try {
                            String str = Utils.readFileAsString(fn);

                            twv.loadDataWithBaseURL("file://" + fn,
                                    str, "application/x-webarchive-xml", "UTF-8", null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            startFailedActivity(twv, url);
                        }
                    }
                } else {
                    startFailedActivity(twv, url);
                }
            }
        }

        /**
         * Returning true keeps the WebView from loading the URL itself, so the activity decides.
         * Only the current view is routed here; other views fall back to Cordova.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mPreUrl = view.getUrl();

            boolean res = true;

            if (view != WebViewActivity.this.cwv) {
                Utils.writeErrorLogD("ShouldOverrideUrlLoading:\t" + url + ", " +
                        view.getUrl());

                res = super.shouldOverrideUrlLoading(view, url);
            } else {
                Pattern p = Pattern.compile("https?://.+/User/info", Pattern.CASE_INSENSITIVE);

                if (p.matcher(url).matches()) {
                    Intent intent = new Intent(WebViewActivity.this, MeActivity.class);
                    WebViewActivity.this.startActivity(intent);
                } else {
                    String fn = getCacheName(url);

                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        WebViewActivity.this.startActivity(intent);
                    } else if (!mWebSitePattern.matcher(url).matches()) {
                        // Pages of other sites open in the browser, away from the app's bridge.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        WebViewActivity.this.startActivity(intent);
                    } else if (NetTools.isNetworkConnected(getApplicationContext())) {
                        stackLoadUrl(url);
                    } else if (mWebViews.get(url.toLowerCase()) != null) {
                        stackLoadUrl(url);
                    } else {
                        File f = new File(fn);

                        if (f.exists()) {
                            Toast.makeText(WebViewActivity.this, R.string.webview_offline_alert,
                                    Toast.LENGTH_SHORT).show();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.loadUrl("file://" + fn);
                            } else {
                                try {
                                    String str = Utils.readFileAsString(fn);

                                    // On older versions the view first goes back, then shows the
                                    // archive text as data.
                                    view.goBack();
                                    view.loadDataWithBaseURL("file://" + fn,
                                            str, "application/x-webarchive-xml", "UTF-8",
                                            null);
                                } catch (IOException e) {
                                    // After a read failure the method returns false and
                                    // WebFailedActivity is started.
                                    res = false;

                                    e.printStackTrace();
                                    startFailedActivity(view, url);
                                }
                            }
                        } else {
                            stackLoadUrl(url);
                        }
                    }
                }
            }

            return res;
        }

        /**
         * Counts resources per page URL (the view's URL, not the resource's). The first count on
         * an unseen page stores 0, and each later one adds 1.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            String webUrl = view.getUrl();

            if (webUrl != null && webUrl.startsWith("http")) {
                synchronized (mLoadProgressEntry) {
                    Integer i = mLoadProgressEntry.get(webUrl);

                    if (i == null) {
                        i = 0;
                    } else {
                        i += 1;
                    }

                    mLoadProgressEntry.put(webUrl, i);
                }
            }
        }

        /**
         * Every error is recorded on its view, but only the current or pending view is logged and
         * handled further.
         */
        @Override
        public void onReceivedError(WebView wv, int errCode,
                                    String description, String failedUrl) {
            SolvolioWebView twv = (SolvolioWebView) wv;
            twv.addError(errCode, description, failedUrl);

            if (wv == mPreCwv || wv == cwv) {
                Integer i = mLoadProgressEntry.get(failedUrl);

                if (i == null) {
                    i = 0;
                }

                Utils.writeErrorLogD("Error:\t" + failedUrl + ", " +
                        errCode + ", " + description + ", " + wv.getUrl() + ", " +
                        i + ", " + wv.getProgress());

                Log.d("DBG", "Error:\t" + failedUrl + ", " +
                        errCode + ", " + description + ", " + wv.getUrl() + ", " +
                        i + ", " + wv.getProgress());

                // Handles main-page errors that arrive within 500 ms after onPageFinished.
                // handlePageFinish ran there before the error was recorded, so it runs again to
                // reach the offline or failure path. An error before finishing finds the finish
                // time at 0, which fails the check, and onPageFinished later sees the error.
                if ((wv.getUrl() == null || failedUrl.equals(wv.getUrl())) &&
                        failedUrl.startsWith("http")) {
                    long now = (new Date()).getTime();

                    if (now - twv.getFinishTime() < 500) {
                        twv.setFinishTime((new Date()).getTime());
                        handlePageFinish((SolvolioWebView) wv, failedUrl);
                    }
                }
            }
        }

        /**
         * Removes the id="scroller" and id="wrap" attributes, in their encoded form in the saved
         * archive text, and rewrites the file in place with the platform default charset.
         */
        private void preProcess(String fn) {
            try {
                String fs = Utils.readFileAsString(fn).replace("id=3D\"scroller\"", "     ");
                fs = fs.replace("id=3D\"wrap\"", "     ");

                FileOutputStream fos = new FileOutputStream(new File(fn));
                fos.write(fs.getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chrome client that sends page console output to the JS log and drives the single shared
     * progress bar.
     */
    private class TlChromeClient extends CordovaChromeClient {
        public TlChromeClient(CordovaWebView cwv) {
            super(WebViewActivity.this, cwv);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            Utils.writeJSLog(msg);

            return super.onConsoleMessage(msg);
        }

        /**
         * Any handled view with a URL updates the same bar, so the current and pending views can
         * both move it.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            String url = view.getUrl();

            if (url != null) {
                mProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Static with a weak reference, so messages still queued do not keep a finished activity in
     * memory.
     */
    private static class UiHandler extends Handler {
        WeakReference<WebViewActivity> mActivity = null;

        public UiHandler(WebViewActivity wva) {
            mActivity = new WeakReference<WebViewActivity>(wva);
        }

        @Override
        public void handleMessage(Message msg) {
            // String payloads arrive in msg.obj for the dialog text, alert JSON, back-callback
            // JSON, uid and toast text.
            int msgId = msg.what;

            switch (msgId) {
            case DISMISS_PROGRESS_DLG:
                mActivity.get().dismissProgressDlg();
                break;
            case SHOW_PIC_UPLOAD_PROGRESS_DLG:
                mActivity.get().showProgressDlg(CANCEL_PIC_UPLOAD_PROGRESS_DLG, (String) msg.obj);
                break;
            case CANCEL_PIC_UPLOAD_PROGRESS_DLG:
                mActivity.get().cancelProgressDlg(CANCEL_PIC_UPLOAD_PROGRESS_DLG);
                break;
            case CANCEL_PAGE_LOAD:
                mActivity.get().cancelProgressDlg(CANCEL_PAGE_LOAD);
                break;
            case SHOW_ALERT:
                mActivity.get().showAlert((String) msg.obj);
                break;
            case EXIT_ALERT:
                mActivity.get().exitAlertStart();
                break;
            case BACK_WEBVIEW:
                mActivity.get().webViewBack((String) msg.obj);
                break;
            case SHOW_ALERT_NO:
                mActivity.get().showAlertResult(0);
                break;
            case SHOW_ALERT_YES:
                mActivity.get().showAlertResult(1);
                break;
            case MSG_RESET_WEBVIEWS:
                mActivity.get().resetWebViews((String) msg.obj);
                break;
            case SHOW_TOAST:
                mActivity.get().showToast((String) msg.obj);
                break;
            case REMOVE_FAKE_PROGRESS:
                mActivity.get().removeFakeProgress();
                break;
            default:
                break;
            }

        }
    }

    /**
     * Runs on the Timer's thread 2000 ms after exitAlertStart and ends the exit window.
     */
    class BackTimeTask extends TimerTask {
        @Override
        public void run() {
            mTimerTaskBack = null;
        }
    }

    /**
     * True between onResume and onPause.
     */
    private boolean mActivityReady = false;

    /**
     * cwv is the view being shown or loaded now; mPreCwv is the previous view kept visible while
     * cwv loads, or null when no swap is pending.
     */
    SolvolioWebView cwv = null;
    SolvolioWebView mPreCwv = null;

    /**
     * Loading overlay holding mProgressBar, inflated once in onCreate.
     */
    View mProgressView = null;

    InputMethodManager imm = null;

    /**
     * mUrls is the back stack, last entry on top. mWebViews holds finished, archived views keyed
     * by lowercased URL.
     */
    LinkedList<String> mUrls = new LinkedList<String>();
    Map<String, SolvolioWebView> mWebViews = new HashMap<String, SolvolioWebView>();

    Timer mTimer = null;
    BackTimeTask mTimerTaskBack = null;

    Integer mStartActivitySuccess = 0;

    private static final int MAX_WEBVIEW_CACHE = 5;

    /**
     * Resource count per page URL, read by handlePageFinish.
     */
    Map<String, Integer> mLoadProgressEntry = new HashMap<String, Integer>();

    List<Pattern> mRefreshUrl = new ArrayList<Pattern>();
    List<Pattern> mIgnoreUrl = new ArrayList<Pattern>();
    List<Pattern> mReplyUrl = new ArrayList<Pattern>();

    /**
     * Default site pattern: plain http with one subdomain label of a single domain; onCreate
     * widens it to the root URL when needed.
     */
    Pattern mWebSitePattern = Pattern.compile("http://\\w+\\.healthsite\\.example.*");
    Pattern mPatternHidePhoto = Pattern.compile("https?://.+/post/\\d+");

    /**
     * Hides the view (onPageStarted shows it again) and starts WebFailedActivity by explicit
     * component with the failed URL; onActivityResult handles the answer under
     * INTENT_WEBVIEW_FAILED.
     */
    private void startFailedActivity(WebView wv, String url) {
        wv.setVisibility(View.INVISIBLE);

        Intent it = new Intent();
        ComponentName cn = new ComponentName("com.solvolio.health",
                "com.solvolio.health.WebFailedActivity");
        it.setComponent(cn);
        it.putExtra(URL, url);
        startActivityForResult(it, WebViewUtil.INTENT_WEBVIEW_FAILED);
    }

    /**
     * Parses the last path segment as an int, or returns -1. "…/post/42/" gives 42 because split
     * drops trailing empty strings; "/" splits into nothing, and a non-numeric segment fails
     * parsing, so both give -1.
     */
    private int getIdFromUrl(String url) {
        int id = -1;
        String[] segs = url.split("/");

        if (segs.length != 0) {
            try {
                id = Integer.parseInt(segs[segs.length - 1]);
            } catch (NumberFormatException e) {
                Utils.writeErrorLog(e);
                e.printStackTrace();
            }
        }

        return id;
    }
}
