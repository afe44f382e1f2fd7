/*
 * Receives geo data as it arrives; in WSIMapAPI each kind gets onPreGeoDataUpdate first, then
 * either its own update method or onGeoDataUpdateFailed, all from a background thread.
 */
package com.belronor.android.framework.wxdata.controller.helpers;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.Earthquake;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncident;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBoxCollection;

import java.util.List;

/** Told when geo data arrive; lists per zoom level are indexed by the zoom. */
public interface GeoDataUpdateListener {

    void onUpdateWatchWarningBoxes(WatchWarningBoxCollection watchWarningBoxCollection);

    void onUpdateTrafficIncidents(List<TrafficIncident> trafficIncidentList);

    /**
     * The outer index is the zoom level; WSIMapAPI fills 23 slots with one shared list.
     */
    void onUpdateStormCells(List<List<StormCell>> stormCellLists);

    void onUpdateHurricanes(List<Hurricane> hurricaneList);

    void onUpdateEarthquakes(List<List<Earthquake>> earthquakeLists);

    void onPreGeoDataUpdate(GeoDataType geoDataType);

    /**
     * In WSIMapAPI this comes when fetching or parsing that kind throws, including a throw from
     * the update callback itself.
     */
    void onGeoDataUpdateFailed(GeoDataType geoDataType);

    void onGeoDataTypeDisabled(GeoDataType geoDataType);
}
