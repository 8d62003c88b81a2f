// Stand-in for the Baidu search SDK's PoiDetailResult: details of one place (the app asks for none, so none are made).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
    private String address;

    public String getAddress() {
        return address;
    }
}
