// Stand-in for the WeChat SDK's factory (a sign-in service, not served by any registry): the
// WeChat app is not on this device, so the handle says so and sends nothing. Only a test's own
// call sets the two flags, to play an installed (and recent) WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static boolean sAppInstalled;
    public static boolean sApiSupported;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return sAppInstalled;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return sApiSupported;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return sAppInstalled && sApiSupported;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }
}
