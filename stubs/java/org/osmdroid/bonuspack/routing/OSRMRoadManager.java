// Stand-in for org.osmdroid.bonuspack.routing.OSRMRoadManager (MKergall/osmbonuspack, served only
// by JitPack). Only the constructor the app calls.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Roads from an OSRM server (route service v1, GeoJSON geometry).
 */
public class OSRMRoadManager extends RoadManager {

    static final String DEFAULT_SERVICE = "https://router.project-osrm.org/route/v1/driving/";

    protected Context mContext;

    public OSRMRoadManager(Context context) {
        mContext = context;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(DEFAULT_SERVICE);
        for (int i = 0; i < waypoints.size(); i++) {
            if (i > 0) url.append(';');
            url.append(waypoints.get(i).getLongitude()).append(',').append(waypoints.get(i).getLatitude());
        }
        // The profile is fixed to driving and no steps are asked for; the library can switch the
        // mean of transport and builds road nodes from the steps.
        url.append("?overview=full&geometries=geojson").append(mOptions);
        try {
            JSONObject json = getJSON(url.toString());
            if (json == null || !"Ok".equals(json.optString("code"))) {
                return new Road(waypoints);
            }
            JSONObject route = json.getJSONArray("routes").getJSONObject(0);
            Road road = new Road();
            road.mLength = route.optDouble("distance", 0) / 1000.0;
            road.mDuration = route.optDouble("duration", 0);
            JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates");
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray lonLat = coordinates.getJSONArray(i);
                road.mRouteHigh.add(new GeoPoint(lonLat.getDouble(1), lonLat.getDouble(0)));
            }
            road.mStatus = Road.STATUS_OK;
            return road;
        } catch (Exception e) {
            return new Road(waypoints);
        }
    }
}
