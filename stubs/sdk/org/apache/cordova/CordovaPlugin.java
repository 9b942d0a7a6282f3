// Stand-in for Apache Cordova 3.x's CordovaPlugin: only the members this app calls.
package org.apache.cordova;

import android.content.Intent;

public class CordovaPlugin {
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
