// Stand-in for Apache Cordova 3.x's CordovaChromeClient: the plain WebChromeClient.
package org.apache.cordova;

import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {
    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
    }
}
