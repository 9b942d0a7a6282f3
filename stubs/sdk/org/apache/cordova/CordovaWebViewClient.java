// Stand-in for Apache Cordova 3.x's CordovaWebViewClient: lets every link load in the view.
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {
    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
