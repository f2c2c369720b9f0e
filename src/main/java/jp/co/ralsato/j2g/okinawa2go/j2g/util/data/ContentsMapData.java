/*
 * Marker data for one content item on the map, with string fields defaulting to "" and latlng to
 * null. Equality uses itemId alone.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * 地図表示用コンテンツデータクラス
 */
public class ContentsMapData {

    public String searchableId = "";
    public int searchableType = 0;
    public String itemId = "";
    public String title = "";
    public String detail = "";
    public LatLng latlng = null;
    public String icon = "";
    public String photo1 = "";
    public String tagId = "";
    public boolean isGPS = false;
    public boolean isStamped = false;
    public String searchText = "";

    @Override
    public boolean equals(Object obj) {

        // obj must be a ContentsMapData, or the cast throws ClassCastException.
        ContentsMapData other_obj = (ContentsMapData)obj;

        return itemId.equals(other_obj.itemId);
    }

}
