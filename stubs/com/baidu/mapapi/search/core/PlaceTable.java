// Stand-in data of the Baidu search and location services: the places listed in stubs/baidu-places.csv,
// or in the file named by the system property baidu.places.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PlaceTable {
    private static List<Place> places;

    /** Rows of name,address,city,latitude,longitude,province,district,business; business may hold commas. */
    public static synchronized List<Place> all() {
        if (places == null) {
            String file = System.getProperty("baidu.places", "stubs/baidu-places.csv");
            List<Place> rows = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                    String[] f = line.split(",", 8);
                    if (f.length < 8 || f[0].equals("name")) continue;
                    rows.add(new Place(f[0], f[1], f[2], new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4])),
                            f[5], f[6], f[7]));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the place table " + file, e);
            }
            places = rows;
        }
        return places;
    }

    /** The place closest to point, or null when the table is empty. */
    public static Place nearest(LatLng point) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        double scale = Math.cos(Math.toRadians(point.latitude));
        for (Place place : all()) {
            double dLat = place.location.latitude - point.latitude;
            double dLng = (place.location.longitude - point.longitude) * scale;
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    public static class Place {
        public final String name, address, city, province, district, business;
        public final LatLng location;

        Place(String name, String address, String city, LatLng location, String province, String district, String business) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.location = location;
            this.province = province;
            this.district = district;
            this.business = business;
        }

        /** Whether a city name as the app gives it ("重庆" or "重庆市") names this place's city. */
        public boolean inCity(String cityName) {
            return cityName.contains(city.replace("市", ""));
        }

        /** Province, city and street address, e.g. 重庆市渝中区民族路177号. */
        public String fullAddress() {
            return (province.equals(city) ? "" : province) + city + address;
        }

        public PoiInfo toPoiInfo() {
            PoiInfo info = new PoiInfo();
            info.name = name;
            info.address = address;
            info.city = city;
            info.location = location;
            return info;
        }
    }
}
