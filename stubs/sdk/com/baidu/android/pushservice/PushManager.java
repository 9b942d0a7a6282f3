// Stand-in for Baidu's push service (not served by any registry): there is no push server here,
// so starting and stopping push do nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void stopWork(Context context) {
    }
}
