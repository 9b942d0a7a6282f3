// Stand-in for Apache Cordova 3.x's CordovaWebView: a WebView that installs the given clients and
// loads only the URLs its whitelist allows (plus local files and javascript: calls).
package org.apache.cordova;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.List;

public class CordovaWebView extends WebView {
    private Whitelist whitelist;

    public CordovaWebView(Context context) {
        super(context);
    }

    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CordovaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CordovaWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle);
    }

    /**
     * Plugin entries and preferences go unused here, while Cordova's init builds its plugin
     * manager from the entries.
     */
    public void init(CordovaInterface cordova, CordovaWebViewClient webViewClient,
            CordovaChromeClient webChromeClient, List<PluginEntry> pluginEntries,
            Whitelist internalWhitelist, Whitelist externalWhitelist, CordovaPreferences preferences) {
        whitelist = internalWhitelist;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith("file://") || url.startsWith("javascript:")
                || (whitelist != null && whitelist.isUrlWhiteListed(url))) {
            super.loadUrl(url);
        } else {
            Log.w("CordovaWebView", "not whitelisted: " + url);
        }
    }

    public void handleDestroy() {
        destroy();
    }
}
