/*
 * Stand-in for the Baidu location SDK's LocationClient (a device stand-in, no GPS or network
 * positioning). start() reports once, on the main thread, the position given in the system
 * property "jiajiabang.location" ("lat,lng"), and reports nothing when the property is unset.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            String setting = System.getProperty("jiajiabang.location");
            if (setting == null) {
                return;
            }
            String[] latLng = setting.split(",");
            BDLocation location = new BDLocation(Double.parseDouble(latLng[0].trim()),
                    Double.parseDouble(latLng[1].trim()));
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }
}
