// Stand-in for the Baidu search SDK's GeoCoder: answers from the place table, on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Finds the first place of the option's city whose name or street address the address holds, or that the address names part of. */
    public void geocode(GeoCodeOption option) {
        PlaceTable.Place found = null;
        for (PlaceTable.Place place : PlaceTable.all()) {
            if (place.inCity(option.city) && (option.address.contains(place.name) || option.address.contains(place.address)
                    || place.fullAddress().contains(option.address))) {
                found = place;
                break;
            }
        }
        final GeoCodeResult result = new GeoCodeResult(found == null ? null : found.location);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetGeoCodeResult(result);
            }
        });
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(PlaceTable.nearest(option.location));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetReverseGeoCodeResult(result);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
