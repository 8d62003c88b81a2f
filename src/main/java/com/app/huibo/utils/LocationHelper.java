/*
 * Gets the device location through the Baidu location client after a location permission request,
 * stores it in StatParams, and converts between addresses and coordinates with the Baidu geocoder.
 * requestLocation first checks whether the timestamp under StatParams key 4 is under fifteen
 * minutes old. If so it reports success at once. Otherwise it registers a permission callback and
 * requests the permission. On grant it starts a fresh client whose listener stores the fix and
 * then calls notifyResult, which stops the client. One LocationClient field is shared across
 * requests, and two static flags are only ever set to true, so each prompt branch runs at most
 * once per process. The distance methods use the haversine formula on stored or given coordinates.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.app.huibo.R;
import com.app.huibo.model.AppContextHolder;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.List;

public class LocationHelper {
    /**
     * Set once the first prompt branch in the listener has run, so later failed fixes in this
     * process skip it; it is static, so all requests share it.
     */
    private static boolean settingsPrompted;
    /**
     * Set once a location-settings dialog has been shown from the listener, which blocks the
     * second prompt branch for the rest of the process.
     */
    private static boolean permissionPrompted;
    /**
     * Each startLocation replaces this client and notifyResult stops it, so only one client is
     * live through this field at a time.
     */
    private LocationClient locationClient;

    private LocationHelper() {
    }

    /**
     * Returns the holder's instance, created when SingletonHolder is first loaded; class
     * initialization makes that creation happen once even with concurrent callers.
     */
    public static LocationHelper getInstance() {
        return LocationHelper.SingletonHolder.instance;
    }

    /**
     * Must run after locationClient is assigned, because it dereferences it. It asks for
     * high-accuracy fixes with GPS on, addresses included, coordinates in bd09ll form and a 5000
     * ms scan span. Repeat fixes are cut off because notifyResult stops the client when the first
     * non-null location arrives.
     */
    private void configureOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setOpenGps(true);
        option.setAddrType("all");
        this.locationClient.setLocOption(option);
    }

    /**
     * Stops any earlier client first so two never run at once. It then builds a new client on the
     * application context and registers the listener and options before start, so the first fix
     * reaches this listener with these settings.
     */
    private void startLocation(BDLocationListener bdLocationListener) {
        if (this.locationClient != null) {
            this.locationClient.stop();
        }
        this.locationClient = new LocationClient(AppContextHolder.getContext());
        this.locationClient.registerLocationListener(bdLocationListener);
        this.configureOption();
        this.locationClient.start();
    }

    /**
     * Reports true when a recent location is already stored, or when a new fix with nonzero
     * coordinates and an address arrives. Reports false when permission is denied or the fix lacks
     * these. A null fix reports nothing, and the client keeps running until a non-null one comes.
     */
    public synchronized void requestLocation(final Activity activity, final LocationHelper.LocationCallback callback) {
        if (!this.isLocationFresh()) {
            // The callback is registered before requestPermission, so it is in place when the
            // result comes back; the prompts below use the target it receives.
            PermissionManager.getInstance().setCallback(new PermissionManager.PermissionCallback() {
                public void checkPermissionCallBack(Object target, List<String> permissions, boolean granted) {
                    if (granted) {
                        LocationHelper.this.startLocation(new BDLocationListener() {
                            // Each request gets its own listener state; zero coordinates or an
                            // empty address mean no usable fix.
                            private double latitude;
                            private double longitude;
                            private String address = "";
                            private boolean locationFound = false;

                            public void onReceiveLocation(BDLocation bdLocation) {
                                if (bdLocation != null) {
                                    this.latitude = bdLocation.getLatitude();
                                    this.longitude = bdLocation.getLongitude();
                                    // The city is stored under key 15 for every non-null fix,
                                    // whether or not the fix counts as a success.
                                    StatParams.put("15", bdLocation.getCity());
                                    // Only types 61 and 161 set the address, from the city and
                                    // from the full address string respectively. For any other
                                    // type the address keeps its earlier value, which is empty on
                                    // the first fix, so the fix fails.
                                    if (bdLocation.getLocType() == 61) {
                                        this.address = bdLocation.getCity();
                                    } else if (bdLocation.getLocType() == 161) {
                                        this.address = bdLocation.getAddrStr();
                                    }

                                    // For example, 24.48, 118.09 with type 161 and a street
                                    // address succeeds, while a 0.0 latitude fails even with an
                                    // address.
                                    if (this.latitude != 0.0D && this.longitude != 0.0D && !TextUtils.isEmpty(this.address)) {
                                        this.locationFound = true;
                                        StatParams.putLocation(this.latitude, this.longitude, this.address);
                                    } else if (CommonUtils.isNetworkConnected()) {
                                        if (!LocationHelper.settingsPrompted) {
                                            // Above API 23 the settings dialog depends on
                                            // checkLocationPermission(target, true) and also sets
                                            // permissionPrompted. At 23 or below, a message dialog
                                            // with the request_location_setting text is shown
                                            // instead. Either way the flag is set.
                                            if (Build.VERSION.SDK_INT > 23) {
                                                LocationHelper.settingsPrompted = true;
                                                if (PermissionManager.getInstance().checkLocationPermission(target, true)) {
                                                    LocationHelper.permissionPrompted = true;
                                                    PermissionManager.getInstance().showLocationSettingsDialog(target);
                                                }
                                            } else {
                                                PermissionManager.getInstance().showMessageDialog(target, CommonUtils.getActivity(target).getResources().getString(R.string.request_location_setting));
                                                LocationHelper.settingsPrompted = true;
                                            }
                                        }

                                        // Above API 23 this is a second chance when no settings
                                        // dialog has been shown yet, using
                                        // checkLocationPermission(target, false).
                                        if (!LocationHelper.permissionPrompted && Build.VERSION.SDK_INT > 23) {
                                            if (PermissionManager.getInstance().checkLocationPermission(target, false)) {
                                                PermissionManager.getInstance().showLocationSettingsDialog(target);
                                                LocationHelper.permissionPrompted = true;
                                            }
                                        }
                                    }

                                    // Runs for every non-null fix, success or not; stopping the
                                    // client here ends updates for this request.
                                    LocationHelper.this.notifyResult(callback, this.locationFound);
                                }

                            }
                        });
                    } else {
                        // When permission is denied, false is reported without starting a client.
                        LocationHelper.this.notifyResult(callback, false);
                    }

                }
            });
            PermissionManager.getInstance().requestPermission(activity, PermissionManager.REQUEST_LOCATION, true);
        } else {
            // A stored location under fifteen minutes old skips both the permission request and a
            // new fix.
            this.notifyResult(callback, true);
        }

    }

    /**
     * Stops the current client, if any, before reporting; a null callback is allowed and the
     * client is still stopped.
     */
    private void notifyResult(LocationHelper.LocationCallback callback, boolean isSuccess) {
        if (this.locationClient != null) {
            this.locationClient.stop();
        }

        if (callback != null) {
            callback.onLocationResult(isSuccess);
        }

    }

    /**
     * Looks up an address for coordinates with a GeoCoder used for one lookup and destroyed after
     * its result. If either coordinate is 0.0, nothing is requested and no callback is made. On a
     * null or error result, isSuccess is false and the name is empty; the input coordinates are
     * always echoed back.
     */
    public void reverseGeocode(final double latitude, final double longitude, final LocationHelper.ReverseGeocodeCallback callback) {
        if (latitude != 0.0D && longitude != 0.0D) {
            final GeoCoder geoCoder = GeoCoder.newInstance();
            ReverseGeoCodeOption option = (new ReverseGeoCodeOption()).location(new LatLng(latitude, longitude));
            geoCoder.reverseGeoCode(option);
            geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                // Only reverse lookups are issued here, so the forward handler does nothing.
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                }

                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                    String locationName = "";
                    boolean isSuccess = false;
                    if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                        locationName = reverseGeoCodeResult.getAddress();
                        isSuccess = true;
                    }

                    if (callback != null) {
                        callback.onReverseGeocoded(isSuccess, latitude, longitude, locationName);
                    }

                    geoCoder.destroy();
                }
            });
        }

    }

    /**
     * Looks up coordinates for an address, passing the same string as both city and address. An
     * empty or null address makes no request and no callback. The callback gets the input address
     * back, with 0.0, 0.0 when the lookup fails.
     */
    public void geocode(final String address, final LocationHelper.ReverseGeocodeCallback callback) {
        if (!TextUtils.isEmpty(address)) {
            GeoCodeOption option = (new GeoCodeOption()).city(address).address(address);
            final GeoCoder geoCoder = GeoCoder.newInstance();
            geoCoder.geocode(option);
            geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                public void onGetGeoCodeResult(GeoCodeResult result) {
                    boolean isSuccess = false;
                    double latitude = 0.0D;
                    double longitude = 0.0D;
                    if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                        isSuccess = true;
                        LatLng latLng = result.getLocation();
                        longitude = latLng.longitude;
                        latitude = latLng.latitude;
                    }

                    if (callback != null) {
                        callback.onReverseGeocoded(isSuccess, latitude, longitude, address);
                    }

                    // Destroyed after the callback, so each call frees its own GeoCoder.
                    geoCoder.destroy();
                }

                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                }
            });
        }

    }

    /**
     * Measures the distance from the location stored under StatParams keys 1 and 2 to the given
     * point, truncated to whole metres. Returns 0 when a stored value is empty or when either
     * point has a zero latitude or longitude.
     */
    public int calcDistanceMeters(double latitude, double longitude) {
        String mylat = StatParams.get("1");
        String mylng = StatParams.get("2");
        double myLatitude = !TextUtils.isEmpty(mylat) ? Double.valueOf(mylat) : 0.0D;
        double myLongitude = !TextUtils.isEmpty(mylng) ? Double.valueOf(mylng) : 0.0D;
        if (myLatitude != 0.0D && myLongitude != 0.0D && latitude != 0.0D && longitude != 0.0D) {
            double radLat1 = toRadians(myLatitude);
            double radLat2 = toRadians(latitude);
            double a = radLat1 - radLat2;
            double b = toRadians(myLongitude) - toRadians(longitude);
            // Haversine: s is the central angle in radians, scaled by the Earth's equatorial
            // radius of 6378.137 km and then by 1000. For example, 0.01° of latitude along one
            // meridian is 0.000174533 rad, which gives 1.113 km, so 1113 m.
            double s = 2.0D * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2.0D), 2.0D) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2.0D), 2.0D)));
            s *= 6378.137D;
            return (int)(s * 1000.0D);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same haversine on string coordinates, then formats the result. 1000 m and above is
     * truncated to whole kilometres, so 1999 m gives 1km; 850 m gives 850m; 0 or any empty input
     * gives an empty string. Here only empty strings are rejected, not zero coordinates.
     */
    public String formatDistance(String latitude1, String longitude1, String latitude2, String longitude2) {
        int distance;
        if (!TextUtils.isEmpty(latitude1) && !TextUtils.isEmpty(longitude1) && !TextUtils.isEmpty(latitude2) && !TextUtils.isEmpty(longitude2)) {
            double radLat1 = toRadians(Double.valueOf(latitude1));
            double radLat2 = toRadians(Double.valueOf(latitude2));
            double a = radLat1 - radLat2;
            double b = toRadians(Double.valueOf(longitude1)) - toRadians(Double.valueOf(longitude2));
            double s = 2.0D * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2.0D), 2.0D) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2.0D), 2.0D)));
            s *= 6378.137D;
            distance = (int)(s * 1000.0D);
        } else {
            distance = 0;
        }

        return distance >= 1000 ? (int)((double)distance / 1000.0D) + "km" : (distance <= 0 ? "" : distance + "m");
    }

    /**
     * Measures from the stored location through calcDistanceMeters with the same km and m rules;
     * the result is empty when either input is empty or the distance is 0.
     */
    public String formatDistance(String latitude2, String longitude2) {
        String distance = "";
        if (!TextUtils.isEmpty(latitude2) && !TextUtils.isEmpty(longitude2)) {
            int distanceMeters = this.calcDistanceMeters(Double.valueOf(latitude2), Double.valueOf(longitude2));
            distance = distanceMeters >= 1000 ? (int)((double)distanceMeters / 1000.0D) + "km" : (distanceMeters <= 0 ? "" : distanceMeters + "m");
        }

        return distance;
    }

    /**
     * True when key 4 holds a millisecond timestamp less than 900000 ms (9000 × 100, fifteen
     * minutes) before now. An empty value yields false; an unparsable one yields false and its
     * exception is logged.
     */
    private boolean isLocationFresh() {
        boolean isFresh = false;

        try {
            String lastRequestTime = StatParams.get("4");
            if (!TextUtils.isEmpty(lastRequestTime)) {
                double latestLocationTime = Double.valueOf(lastRequestTime);
                if ((double)System.currentTimeMillis() - latestLocationTime < 9000.0D * 100.0D) {
                    isFresh = true;
                }
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }

        return isFresh;
    }

    private static double toRadians(double degrees) {
        return degrees * 3.141592653589793D / 180.0D;
    }

    private static class SingletonHolder {
        private static LocationHelper instance = new LocationHelper();
    }

    public interface LocationCallback {
        void onLocationResult(boolean isSuccess);
    }

    /**
     * Both lookup directions share this callback: the name is the found address for reverseGeocode
     * and the caller's own address for geocode.
     */
    public interface ReverseGeocodeCallback {
        void onReverseGeocoded(boolean isSuccess, double latitude, double longitude, String locationName);
    }
}
