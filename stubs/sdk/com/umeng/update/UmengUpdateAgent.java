// Stand-in for Umeng's app-update check (an outside update service, not served by any registry):
// there is no update server, so the check finds nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void update(Context context) {
    }
}
