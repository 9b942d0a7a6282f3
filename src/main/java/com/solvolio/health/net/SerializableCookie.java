/*
 * Copies seven fields of an Apache HttpClient Cookie into plain fields so the cookie can go
 * through Java serialization, and getCookie rebuilds a BasicClientCookie from them. No other
 * attribute is kept, the expiry date included, so a restored cookie has no expiry.
 */
package com.solvolio.health.net;

import java.io.Serializable;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie implements Serializable {
	private String name;
    private String value;
    private String comment;
    private String domain;
    private String path;
    private Integer version;
    private Boolean secure;

    public SerializableCookie(Cookie cookie) {
        this.name = cookie.getName();
        this.path = cookie.getPath();
        this.domain = cookie.getDomain();
        this.value = cookie.getValue();
        this.version = cookie.getVersion();
        this.comment = cookie.getComment();
        this.secure = cookie.isSecure();
    }
    
    public Cookie getCookie() {
        BasicClientCookie ret = new BasicClientCookie(this.name, this.value);
        ret.setDomain(this.domain);
        ret.setPath(this.path);
        ret.setVersion(this.version);
        ret.setComment(this.comment);
        ret.setSecure(this.secure);
        return ret;
    }
}
