// Stand-in for the WeChat SDK's request base type (a sign-in service, not served by any registry).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
