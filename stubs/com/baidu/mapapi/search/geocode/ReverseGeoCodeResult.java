// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the address of the place nearest a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    private String address;
    private String businessCircle;
    private AddressComponent addressDetail;

    ReverseGeoCodeResult(PlaceTable.Place place) {
        super(place == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR);
        if (place != null) {
            address = place.fullAddress();
            businessCircle = place.business;
            addressDetail = new AddressComponent();
            addressDetail.province = place.province;
            addressDetail.district = place.district;
        }
    }

    public String getAddress() {
        return address;
    }

    /** Comma-separated business areas, e.g. "解放碑,较场口". */
    public String getBusinessCircle() {
        return businessCircle;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /**
     * Only province and district are filled in this stub; the real component also carries city,
     * street and street number.
     */
    public static class AddressComponent {
        public String province;
        public String district;
    }
}
