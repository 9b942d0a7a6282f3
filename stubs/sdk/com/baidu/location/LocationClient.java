// Stand-in for Baidu's location SDK client (a device service, not served by any registry): on
// start() it hands the listeners the device's last known fix from Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Reports at most one fix, synchronously, and none without a fix or permission; the Baidu
     * client reports asynchronously and repeats at the scan span.
     */
    public void start() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (fix == null || l.getTime() > fix.getTime())) {
                    fix = l;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (fix != null) {
            BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(location);
            }
        }
    }

    public void stop() {
    }
}
