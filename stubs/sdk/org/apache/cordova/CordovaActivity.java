// Stand-in for Apache Cordova 3.x's CordovaActivity: the fields its subclasses hand to
// CordovaWebView.init, filled from res/xml/config.xml. The subclasses implement CordovaInterface.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class CordovaActivity extends Activity implements CordovaInterface {
    public static String TAG = "CordovaActivity";

    protected List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
    protected Whitelist internalWhitelist;
    protected Whitelist externalWhitelist = new Whitelist();
    protected CordovaPreferences preferences = new CordovaPreferences();
    protected boolean activityResultKeepRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);
        internalWhitelist = Config.getWhitelist();
    }
}
