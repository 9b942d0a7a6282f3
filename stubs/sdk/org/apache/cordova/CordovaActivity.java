// Stand-in for Apache Cordova 3.x's CordovaActivity: the fields its subclasses hand to
// CordovaWebView.init, filled from res/xml/config.xml.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaActivity extends Activity implements CordovaInterface {
    public static String TAG = "CordovaActivity";

    protected List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
    protected Whitelist internalWhitelist;
    protected Whitelist externalWhitelist = new Whitelist();
    protected CordovaPreferences preferences = new CordovaPreferences();
    protected boolean activityResultKeepRunning;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);
        internalWhitelist = Config.getWhitelist();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
