/*
 * Handles the WeChat SDK callback after a login authorization, reports the outcome through the
 * application's shared WebViewUtil, and then closes. Both onCreate and onNewIntent pass the
 * launching intent to the IWXAPI, which calls back into onResp. onResp sends a null result for
 * denial, cancellation or any other error code. On success it hands the auth code to updateCode,
 * which stores it in a content provider row named 'wechatCode' and passes that provider's URI as
 * the result.
 */
package com.solvolio.health.wxapi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.tools.WebViewUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	IWXAPI api;
	boolean mStarted = false;
	public final static String STATUS = "STATUS";
	WebViewUtil mWebViewUtil;
	HealthApplication mApp; 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wechat_login_layout);
	       
        mApp = (HealthApplication)getApplication(); 
        // The result is set on the instance held by the application, not on one owned by this
        // activity, so it outlives the finish() below.
        mWebViewUtil = mApp.getWebViewUtil();
        
        Utils.writeErrorLogD("WXEntry craeted");
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
        // handleIntent parses the intent and dispatches to onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }
    
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the newest callback, not
		// the one that first created the activity.
		this.setIntent(intent);
		api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:{
				mWebViewUtil.setResult(WebViewUtil.WECHAT_LOGIN, null); 
				break;
			}
				
			case BaseResp.ErrCode.ERR_USER_CANCEL:{
				mWebViewUtil.setResult(WebViewUtil.WECHAT_LOGIN, null); 
				break;
			}
				
			case BaseResp.ErrCode.ERR_OK:{
				// The cast assumes a successful response here is always an auth response.
				SendAuth.Resp sResp = (SendAuth.Resp)resp;
				String strCode = sResp.code;
				updateCode(strCode);
				break;
			}
				
			default:{
				mWebViewUtil.setResult(WebViewUtil.WECHAT_LOGIN, null); 
				break;
			}
				
		}
		// Every branch reaches this, so the activity closes after any outcome.
		finish();
	}
	
	private void updateCode(String code) {
		ContentResolver cr = getContentResolver();
		Uri uriNum = Uri.parse("content://com.solvolio.info/UrlProvider");
		
		// 先删除，再插入
		cr.delete(uriNum, "NAME='wechatCode'", null);

		ContentValues newNum = new ContentValues();
		newNum.put("NAME", "wechatCode");
		newNum.put("INFO", code);

		cr.insert(uriNum, newNum);
		// Passing the provider URI signals success; failure paths pass null with the same result
		// value WECHAT_LOGIN.
		mWebViewUtil.setResult(WebViewUtil.WECHAT_LOGIN, uriNum); 
	}

}
