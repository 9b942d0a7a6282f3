package com.solvolio.health.net;

import com.solvolio.health.Doc.BaseInfo;

/**
 * The event every Observer receives: the request key, SimpleVolley.SUCCESS or ERROR, the raw reply
 * (a String) or the VolleyError, and the reply parsed by JsonUtil.
 */
public class Evt {
	public int mEvt;
	/**
	 * UploadControl never sets this, so its events carry 0.
	 */
	public int mArg;
	public Object mObject;
	public BaseInfo mMapData;
}
