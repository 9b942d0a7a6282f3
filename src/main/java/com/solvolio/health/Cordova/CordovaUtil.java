/*
 * Bridge object exposed to page scripts that performs a blocking GET for a path under the server
 * root and returns the body as a string, or an empty string when the request throws IOException.
 */
package com.solvolio.health.Cordova;

import android.webkit.JavascriptInterface;

import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.HttpRequest;
import com.solvolio.health.tools.Utils;

import java.io.IOException;

public class CordovaUtil {
    @JavascriptInterface
    public String getRequest(String url){
        Utils.writeErrorLogD("getRequest:\t" + url);

        // The argument is appended to the root unchanged, so scripts must pass a path relative to
        // it.
        String realUrl = HttpContants.getRootUrl() + url;
        try {
            String response = HttpRequest.sendGet(realUrl);
            Utils.writeErrorLogD("getRequest:\t" + response);
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            Utils.writeErrorLog(e);
            return "";
        }
    }
}
