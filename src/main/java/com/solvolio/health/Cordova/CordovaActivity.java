/*
 * Hosts a Cordova web view inside an activity. onCreate inflates a layout and initialises the web
 * view with custom web and chrome clients and with the plugin, whitelist and preference settings
 * inherited from the Cordova base activity. It then exposes a CordovaUtil object to page scripts
 * and loads the page whose address arrives in the launching intent's URL extra. The class also
 * acts as the CordovaInterface that plugins call back into: it hands out one shared cached thread
 * pool and remembers which plugin should receive an activity result. Page console messages are
 * copied to the app's JavaScript log.
 */
package com.solvolio.health.Cordova;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.solvolio.health.R;
import com.solvolio.health.tools.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class CordovaActivity extends org.apache.cordova.CordovaActivity implements CordovaInterface {
    /**
     * Intent extra key under which callers pass the page address; onCreate reads it with
     * getStringExtra and passes the value straight to loadUrl.
     */
    public static final String URL = "URL";
    /**
     * Plugin that started the latest activity for result; both setActivityResultCallback and
     * startActivityForResult overwrite it.
     */
    CordovaPlugin activityResultCallback;
    private boolean keepRunning = false;

    /**
     * Returned by getThreadPool, so every plugin shares this one pool, which creates threads on
     * demand and reuses idle ones.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private CordovaUtil mCordovaUtil = new CordovaUtil();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cordova_layout);

        // The web view comes from the layout instead of being built by the base class, so it must
        // be initialised by hand with the base class's plugin entries, whitelists and preferences
        // before any page loads.
        CordovaWebView cwv = (CordovaWebView) findViewById(R.id.tutorialView);
        cwv.init(this, new TlWebViewClient(cwv), new TlChromeClient(cwv),
                pluginEntries, internalWhitelist, externalWhitelist, preferences);
        // Page scripts reach the Java object under the global name CordovaUtil; only its methods
        // annotated with JavascriptInterface are callable.
        cwv.addJavascriptInterface(mCordovaUtil, "CordovaUtil");

        // Config.init loads the Cordova configuration so the whitelist query below has data to
        // check; its result is only logged as WHITE or BLACK.
        Config.init(this);
        boolean b = Config.getWhitelist().isUrlWhiteListed("http://sns.wellness.example//API/post/getReplies?posts_id=1&start_id=10067&type=more");
        if (b)
            Log.d("DBG","WHITE");
        else
            Log.d("DBG","BLACK");
        String url = getIntent().getStringExtra(URL);
        cwv.loadUrl(url);
    }

    @Override
    public Activity getActivity(){
        return this;
    }

    @Override
    public Object onMessage(String s, Object o) { return null; }

    @Override
    public ExecutorService getThreadPool(){
        return threadPool;
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;
        // The current keepRunning flag is saved into the base class field before being cleared,
        // and it is cleared only when a plugin is waiting for the result.
        this.activityResultKeepRunning = this.keepRunning;

        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Forwards page events to the Cordova base client unchanged, except load errors, which stop
     * here.
     */
    private class TlWebViewClient extends CordovaWebViewClient {
        String mPreUrl = "";

        public TlWebViewClient(CordovaWebView cwv) {
            super(CordovaActivity.this, cwv);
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
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Empty override: load errors reach neither the base client nor any view.
         */
        @Override
        public void onReceivedError(WebView wv, int errCode, String description, String failedUrl) {
        }
    }

    private class TlChromeClient extends CordovaChromeClient {
        public TlChromeClient(CordovaWebView cwv) {
            super(CordovaActivity.this, cwv);
        }

        /**
         * Each console message is written to the app log first and is then handled by the Cordova
         * client as usual.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            Utils.writeJSLog(msg);
            return super.onConsoleMessage(msg);
        }

        /**
         * Empty override, so progress updates are not passed to the base client.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
        }
    }
}
