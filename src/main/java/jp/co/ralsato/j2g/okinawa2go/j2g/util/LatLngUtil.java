/*
 * Map coordinate helpers: one rounds a degree value to six decimals, the other grows a bounds box
 * so that each side gains a margin of three quarters of its span.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class LatLngUtil {

    /**
     * 小数点以下桁数を丸めたLatLngを返す。
     *
     * @param latLng 丸めるLatLng
     * @return latLng 丸めたLatLng
     */
    public static double roundLatLng(double latLng) {

        // 小数点6位までとする。
        return Math.round(latLng * 1E6) / 1E6;
    }

    /**
     * Corners are normalized with min/max first, then each side is padded by half of 1.5 times the
     * span, so the result spans 2.5 times the input; e.g. latitudes 26.0 to 26.2 give a span of
     * 0.2, a total pad of 0.3, 0.15 per side, so 25.85 to 26.35.
     */
    public static LatLngBounds getEmotionalItemArea(LatLngBounds orgLatLngBounds) {

        // 緯度の幅の最小値
        double minLat = Math.min(orgLatLngBounds.northeast.latitude, orgLatLngBounds.southwest.latitude);

        // 経度の幅の最小値
        double minLng = Math.min(orgLatLngBounds.northeast.longitude, orgLatLngBounds.southwest.longitude);

        // 緯度の幅の最大値
        double maxLat = Math.max(orgLatLngBounds.northeast.latitude, orgLatLngBounds.southwest.latitude);

        // 経度の幅の最大値
        double maxLng = Math.max(orgLatLngBounds.northeast.longitude, orgLatLngBounds.southwest.longitude);

        // 緯度の幅の1.5倍の半分の値
        double diffLat = LatLngUtil.roundLatLng((maxLat - minLat) * 1.5) / 2;

        // 経度の幅の1.5倍の半分の値
        double diffLng = LatLngUtil.roundLatLng((maxLng - minLng) * 1.5) / 2;

        LatLng southwest = new LatLng(minLat - diffLat, minLng - diffLng);
        LatLng northeast = new LatLng(maxLat + diffLat, maxLng + diffLng);

        return new LatLngBounds(southwest, northeast);
    }
}
