/*
 * List entry pairing an AMap offline-map city with the text for its button, for a multi-type list
 * adapter.
 */
package com.company.project.model;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class CityItem implements MultiItemEntity {

    private OfflineMapCity offlineMapCity;

    private String btnStr;

    public String getBtnStr() {
        return btnStr;
    }

    public void setBtnStr(String btnStr) {
        this.btnStr = btnStr;
    }

    public OfflineMapCity getOfflineMapCity() {
        return offlineMapCity;
    }

    public void setOfflineMapCity(OfflineMapCity offlineMapCity) {
        this.offlineMapCity = offlineMapCity;
    }

    @Override
    public int getItemType() {
        // Every instance reports item type 1, so the adapter gives all city entries the one view
        // type mapped to 1.
        return 1;
    }
}
