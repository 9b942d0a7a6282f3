// Stand-in for Baidu's location SDK listener (not served by any registry).
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
