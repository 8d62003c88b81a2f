// Stand-in for the Baidu location SDK's LocationClient: reports the location set by the system properties
// baidu.location.lat, baidu.location.lng and baidu.location.city (default: the first place of that city, or of the
// place table), on the main thread, every scan span while started.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    /**
     * The context is ignored in this stub, while the real client uses it to reach its location
     * service.
     */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = currentLocation();
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
            // A scan span under one second means a single fix.
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    private BDLocation currentLocation() {
        String lat = System.getProperty("baidu.location.lat");
        String lng = System.getProperty("baidu.location.lng");
        String city = System.getProperty("baidu.location.city");
        LatLng point = null;
        if (lat != null && lng != null) {
            point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        } else {
            PlaceTable.Place start = PlaceTable.all().get(0);
            for (PlaceTable.Place place : PlaceTable.all()) {
                if (city != null && place.inCity(city)) {
                    start = place;
                    break;
                }
            }
            point = start.location;
        }
        PlaceTable.Place nearest = PlaceTable.nearest(point);
        if (!option.needAddress) {
            // The location type is always network in this stub, whereas the real SDK also reports
            // GPS and other kinds of fix.
            return new BDLocation(BDLocation.TypeNetWorkLocation, point.latitude, point.longitude, null, null);
        }
        return new BDLocation(BDLocation.TypeNetWorkLocation, point.latitude, point.longitude,
                city != null ? city : nearest.city, "中国" + nearest.fullAddress());
    }
}
